package ke.co.suds.counter;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;

/**
 * Keeps this phone able to hear a push, and tells the page whose
 * notification was tapped.
 */
@CapacitorPlugin(name = "Push")
public class PushPlugin extends Plugin {

    /**
     * load runs before the page can add a "tap" listener, which is why the event below is
     * retained.
     */
    @Override
    public void load() {
        if (getActivity() != null) {
            // The intent that brought the app up may carry a tapped
            // notification too.
            opened(getActivity().getIntent());
        }
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        opened(intent);
    }

    /** Hand the page the destination the notification was carrying. */
    private void opened(Intent intent) {
        if (intent == null) {
            return;
        }
        // The key must match the extra set on the notification's tap intent.
        String open = intent.getStringExtra(NoticeNotifier.EXTRA_OPEN);
        if (open == null) {
            return;
        }
        // Once it has gone, coming back to the app is never a second trip
        // to the same page.
        intent.removeExtra(NoticeNotifier.EXTRA_OPEN);

        JSObject data = new JSObject();
        data.put("open", open);
        // With retain set to true, Capacitor holds the event until a listener is added, so a tap
        // on a cold start is not lost.
        notifyListeners("tap", data, true);
    }

    /**
     * The phone's current push token; an empty result when it cannot be had.
     */
    @PluginMethod
    public void token(PluginCall call) {
        try {
            // Both success and failure resolve, never reject. The page checks whether "token" is
            // present.
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    JSObject result = new JSObject();
                    result.put("token", token);
                    call.resolve(result);
                })
                .addOnFailureListener(e -> call.resolve(new JSObject()));
        } catch (Exception e) {
            call.resolve(new JSObject());
        }
    }

    /**
     * Agree to show notices for this device.
     */
    @PluginMethod
    public void enable(PluginCall call) {
        String deviceId = call.getString("deviceId");
        if (deviceId == null) {
            call.reject("No device.");
            return;
        }
        PushStore.add(getContext(), deviceId);
        call.resolve();
    }

    /**
     * Stop showing notices for this device.
     *
     * <p>The token is removed from the phone too, but only once nothing this
     * app uses it for remains: no device left and the sender off.
     */
    @PluginMethod
    public void disable(PluginCall call) {
        String deviceId = call.getString("deviceId");
        // With no deviceId, nothing is removed and this only asks whether any device remains.
        // remove returns true while others remain, so "gone" means the list is now empty.
        boolean gone = deviceId == null
            ? !PushStore.any(getContext())
            : !PushStore.remove(getContext(), deviceId);
        // The same token also serves the SMS sender, so it is deleted only when neither uses it.
        if (gone && !SenderStore.isOn(getContext())) {
            try {
                FirebaseMessaging.getInstance().deleteToken();
            } catch (Exception ignored) {
            }
        }
        call.resolve();
    }

    /**
     * Take the ids of notifications this phone has shown. Reading the list
     * empties it, so each is reported once.
     */
    @PluginMethod
    public void shown(PluginCall call) {
        JSObject result = new JSObject();
        try {
            // The list is already emptied by takeShown. If the text fails to parse, those ids are
            // lost and the page gets an empty array.
            JSONArray ids = new JSONArray(PushStore.takeShown(getContext()));
            result.put("deliveryIds", ids);
        } catch (Exception e) {
            result.put("deliveryIds", new JSONArray());
        }
        call.resolve(result);
    }
}
