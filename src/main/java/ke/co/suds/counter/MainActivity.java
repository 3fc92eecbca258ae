/*
 * Wires the native side of the app: the plugins are registered, then the launch bundle is chosen,
 * the bridge is built, the watchdog is armed and the notice channel is made. Plugins must be
 * registered before super.onCreate, which builds the bridge, and getBridge has a value only after
 * it.
 */
package ke.co.suds.counter;

import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(PrinterPlugin.class);
    registerPlugin(FilesPlugin.class);
    registerPlugin(SmsPlugin.class);
    registerPlugin(PushPlugin.class);
    registerPlugin(BundlesPlugin.class);
    registerPlugin(PhonePlugin.class);

    // Decide which bundle this launch renders before anything renders it.
    BundleStore.prepareLaunch(this);

    super.onCreate(savedInstanceState);

    BundleStore.armWatchdog(this, getBridge());

    NoticeNotifier.ensureChannel(this);
    // Pad the content clear of the system bars and the cutout, and consume
    // those insets.
    View content = findViewById(android.R.id.content);
    ViewCompat.setOnApplyWindowInsetsListener(content, (v, windowInsets) -> {
      int types = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
      Insets bars = windowInsets.getInsets(types);
      v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      // Consuming the padded insets keeps child views from padding for the bars a second time.
      return new WindowInsetsCompat.Builder(windowInsets).setInsets(types, Insets.NONE).build();
    });
  }
}
