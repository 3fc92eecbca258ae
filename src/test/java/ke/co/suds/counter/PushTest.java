/*
 * Robolectric tests of the push path: the page enables a device through its Push plugin calls,
 * notice() hands a Firebase-shaped message straight to SmsPushService.onMessageReceived, and the
 * tests read what the shadow NotificationManager holds and what the page's Push calls return. Each
 * tap is the Intent saved inside a notification's content PendingIntent. That Intent is either
 * replayed into the running activity or used to launch a fresh one.
 */
package ke.co.suds.counter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  final Context app = RuntimeEnvironment.getApplication();
  /**
   * The shadow of the application's NotificationManager, so every notification posted during a
   * test can be counted and read back.
   */
  final ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));

  /** Hands the push service a notice as Firebase would; pairs are key, value. */
  static void notice(String... pairs) {
    Bundle data = new Bundle();
    data.putString("type", "notice");
    // Keys and values alternate, so an odd count throws at pairs[i + 1]; "type" is set first, and
    // a pair named "type" would overwrite it.
    for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
    // Each call builds a new service object, so anything that links one notice to the next, such
    // as a repeated delivery id, has to live outside that object.
    Robolectric.buildService(SmsPushService.class).create().get().onMessageReceived(new RemoteMessage(data));
  }

  static Intent tap(Notification notice) {
    // The saved Intent is what the system would deliver when the notification is tapped.
    return shadowOf(notice.contentIntent).getSavedIntent();
  }

  @Test
  public void aNoticeForAnEnabledDeviceIsShownReportedOnceAndItsTapReachesThePage() throws Exception {
    Page page = Page.launch();
    Page.data(page.call("Push", "enable", "{deviceId:'dev-1'}"));
    notice("deviceId", "dev-1", "deliveryId", "d1", "title", "Wash done", "body", "KBX 123 is ready",
        "link", "suds:orders/9", "carwash", "Splash");
    assertEquals(1, notices.getAllNotifications().size());
    Notification shown = notices.getAllNotifications().get(0);
    assertEquals(NoticeNotifier.CHANNEL, shown.getChannelId());
    assertEquals("Wash done", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("KBX 123 is ready", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Splash", shown.extras.getString(Notification.EXTRA_SUB_TEXT));
    // The first "shown" call returns d1 and the second returns nothing, so shown ids are reported
    // once and then cleared.
    assertEquals("[\"d1\"]", Page.data(page.call("Push", "shown", "{}")).getJSONArray("deliveryIds").toString());
    assertEquals(0, Page.data(page.call("Push", "shown", "{}")).getJSONArray("deliveryIds").length());

    // Delivering the tap through newIntent stands for a tap while the activity is already running.
    page.controller.newIntent(tap(shown));
    assertEquals("suds:orders/9", Page.data(page.call("Push", "addListener", "{eventName:'tap'}")).getString("open"));
  }

  @Test
  public void onlyWholeNoticesForEnabledDevicesShowAndATapStartsTheAppCold() throws Exception {
    Page page = Page.launch();
    assertEquals("No device.", Page.error(page.call("Push", "enable", "{}")));
    Page.data(page.call("Push", "enable", "{deviceId:'dev-1'}"));
    // Of these four notices, one is for another device and one lacks a deliveryId; the last two
    // share d2, and only one notification results.
    notice("deviceId", "dev-2", "deliveryId", "d1", "title", "Not for this phone");
    notice("deviceId", "dev-1", "title", "No delivery id");
    notice("deviceId", "dev-1", "deliveryId", "d2", "title", "First", "link", "orders/9");
    notice("deviceId", "dev-1", "deliveryId", "d2", "title", "Again");
    assertEquals(1, notices.getAllNotifications().size());
    Notification shown = notices.getAllNotifications().get(0);
    // The later d2 notice replaces the earlier one instead of adding a second.
    assertEquals("Again", shown.extras.getString(Notification.EXTRA_TITLE));
    // The notice shown is "Again", which has no link, and its tap opens "notices".
    assertEquals("notices", tap(shown).getStringExtra(NoticeNotifier.EXTRA_OPEN));
    // Launching a new page with the tap's Intent is the cold-start case.
    Page cold = Page.launch(tap(shown));
    assertEquals("notices", Page.data(cold.call("Push", "addListener", "{eventName:'tap'}")).getString("open"));

    Page.data(page.call("Push", "disable", "{deviceId:'dev-1'}"));
    notice("deviceId", "dev-1", "deliveryId", "d3", "title", "After");
    // After disable, d3 adds no notification, and the token call answers with an object that has
    // no keys.
    assertEquals(1, notices.getAllNotifications().size());
    assertEquals(0, Page.data(page.call("Push", "token", "{}")).length());
  }
}
