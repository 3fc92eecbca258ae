/*
 * Checks what a plain launch sets up: all six plugins are registered, Bundles reports the built-in
 * copy as current and confirmed, the binary record is saved, no server base path is set, and the
 * notice channel exists. It also checks that the content view pads itself by the system bar
 * insets.
 */
package ke.co.suds.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test
  public void launchBringsUpTheBridgeWithTheBuiltInCopy() throws Exception {
    Page page = Page.launch();
    for (String plugin : new String[] {"Printer", "Files", "Sms", "Push", "Bundles", "Phone"}) {
      assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
    }
    JSONObject info = Page.data(page.call("Bundles", "info", "{}"));
    assertTrue(info.isNull("current"));
    assertTrue(info.getBoolean("confirmed"));
    assertEquals(1, info.getLong("nativeVersion"));
    assertEquals("1.0", info.getString("builtinVersion"));

    Context context = page.activity;
    // The record joins the native version and the built-in version with "/", so 1 and "1.0" give
    // "1/1.0".
    assertEquals("1/1.0", context.getSharedPreferences("SudsBundles", 0).getString("binary", null));
    assertTrue(context.getSharedPreferences("CapWebViewSettings", 0).getString("serverBasePath", "").isEmpty());
    assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("suds_notices"));

    View content = page.activity.findViewById(android.R.id.content);
    // Top and bottom insets of 24 and 48 should come back as the content view's top and bottom
    // padding.
    ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
    assertEquals(24, content.getPaddingTop());
    assertEquals(48, content.getPaddingBottom());
  }
}
