package ke.co.suds.counter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "Sms",
    permissions = {
        @Permission(alias = "sms", strings = { Manifest.permission.SEND_SMS })
    }
)
public class SmsPlugin extends Plugin {

    /** One worker thread, so sends go one at a time. */
    private final ExecutorService sends = Executors.newSingleThreadExecutor();

    /** A new plugin comes with a new activity, so this one's thread ends with its activity. */
    @Override
    protected void handleOnDestroy() {
        sends.shutdown();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject out = new JSObject();
        out.put("sim", SmsSender.simReady(getContext()));
        out.put("permission", getPermissionState("sms") == PermissionState.GRANTED ? "granted" : "not_granted");
        // Always reported as true.
        out.put("background", true);
        // The device id is given only while the service is alive and sending is on. Otherwise the
        // value is null.
        out.put("runningFor", SmsSenderService.alive ? SenderStore.deviceIdOn(getContext()) : null);
        out.put("batteryExempt", batteryExempt());
        call.resolve(out);
    }

    /** Send one SMS off the plugin thread and report whether it went. */
    @PluginMethod
    public void send(PluginCall call) {
        // Both values are passed on as given, null included, with no check here.
        final String to = call.getString("to");
        final String body = call.getString("body");

        // The call stays pending until the worker finishes, then resolves from that thread. A
        // failed send still resolves, with "sent" false.
        sends.execute(() -> {
            SmsSender.Result result = SmsSender.send(getContext(), to, body);

            JSObject out = new JSObject();
            out.put("sent", result.sent);
            if (!result.sent) {
                out.put("error", result.error);
            }
            call.resolve(out);
        });
    }

    /**
     * Hand the app everything it needs to send without the page open. The
     * secrets are sealed before the service is woken.
     */
    @PluginMethod
    public void startSender(PluginCall call) {
        String api = call.getString("api");
        String deviceId = call.getString("deviceId");
        String deviceToken = call.getString("deviceToken");
        String privateKey = call.getString("privateKey");

        // "carwash" is optional and defaults to "".
        if (api == null || deviceId == null || deviceToken == null || privateKey == null) {
            call.reject("Missing what the sender needs.");
            return;
        }

        try {
            // Saving comes before waking. apply updates the in-memory preferences at once, so the
            // service can load what was just saved.
            SenderStore.save(getContext(), api, deviceId, deviceToken, privateKey, call.getString("carwash", ""));
            SmsSenderService.wake(getContext());
            call.resolve();
        } catch (Exception e) {
            // A Keystore failure in save and a failure to wake give the same rejection.
            call.reject("Could not start sending in the background.");
        }
    }

    /** Forget the key and stop. */
    @PluginMethod
    public void stopSender(PluginCall call) {
        // The store is cleared before the service stops, so a late load finds sending off.
        SenderStore.clear(getContext());
        SmsSenderService.stop(getContext());
        // Keep the token only while notices still use it.
        if (!PushStore.any(getContext())) {
            try {
                FirebaseMessaging.getInstance().deleteToken();
            } catch (Exception ignored) {
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void askBatteryExemption(PluginCall call) {
        // If the app is already exempt, no settings page opens.
        if (batteryExempt()) {
            call.resolve();
            return;
        }

        // Straight to the dialog for this app; falls back to the app's
        // settings page where that intent is refused.
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        // This resolves before any choice is made. The page reads batteryExempt again through
        // status.
        call.resolve();
    }

    private boolean batteryExempt() {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }
}
