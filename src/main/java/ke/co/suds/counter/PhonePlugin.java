package ke.co.suds.counter;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Caller ID: whether the app can hold the call screening role, may draw over
 * other apps, may read contacts, hears WhatsApp's call alerts, and whether
 * the card set is on.
 */
@CapacitorPlugin(
    name = "Phone",
    permissions = {
        @Permission(alias = "contacts", strings = { Manifest.permission.READ_CONTACTS }),
        @Permission(
            alias = "location",
            strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }
        )
    }
)
public class PhonePlugin extends Plugin {

    // The card set is kept in this file in the app's files dir. setCards writes it through a
    // ".tmp" sibling, and turnOff deletes it.
    static final String FILE = "caller_cards.json";
    // prefs() is package-visible, so anything reading "on" or "business" must use this same file
    // name.
    static final String PREFS = "suds_caller_id";

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status());
    }

    /** Ask the system to make us the app that screens calls. */
    @PluginMethod
    public void askRole(PluginCall call) {
        // status() reports unsupported below API 29, where RoleManager does not exist. This check
        // must come before RoleManager is fetched.
        if (!Boolean.TRUE.equals(status().getBool("supported"))) {
            call.resolve(status());
            return;
        }

        RoleManager rm = getContext().getSystemService(RoleManager.class);
        // If the role is already held, no dialog is shown and the call resolves with the current
        // state.
        if (rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
            call.resolve(status());
            return;
        }

        Intent ask = rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
        // The answer comes back to the method named here, so the name must match roleAnswered
        // exactly.
        startActivityForResult(call, ask, "roleAnswered");
    }

    @ActivityCallback
    private void roleAnswered(PluginCall call, ActivityResult result) {
        // A null call leaves nothing to answer.
        if (call == null) {
            return;
        }

        // Resolve whatever the answer was; a refusal is not an error.
        call.resolve(status());
    }

    /** Let the app put the card on screen over his dialler. */
    @PluginMethod
    public void askOverlay(PluginCall call) {
        Intent open = new Intent(
            android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getContext().getPackageName())
        );
        // NEW_TASK lets the settings page start from a context that need not be an Activity.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        getContext().startActivity(open);
        // This resolves at once, before any choice is made. The page learns the outcome by asking
        // status again.
        call.resolve();
    }

    /** Let the app read WhatsApp's own call alerts. */
    @PluginMethod
    public void askWhatsApp(PluginCall call) {
        Intent open;

        // API 30 is where the detail page that takes a single listener component exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Straight to our tick box, rather than a list to hunt through.
            open = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                .putExtra(
                    android.provider.Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                    new ComponentName(getContext(), WhatsAppCallListener.class).flattenToString()
                );
        } else {
            open = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        }

        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getContext().startActivity(open);
        } catch (Exception noDetailPage) {
            // Where the detail page is missing, fall back to the list.
            getContext().startActivity(
                new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            );
        }
        call.resolve();
    }

    /** Open this app's page in the system settings. */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent open = new Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName())
        );
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(open);
        call.resolve();
    }

    /**
     * Keep his card set — and turn it on, which is what saving it means.
     * Written to a temporary and renamed, so a card half-written is never
     * the one that is read.
     */
    @PluginMethod
    public void setCards(PluginCall call) {
        String json = call.getString("cards");
        if (json == null) {
            call.reject("No cards.");
            return;
        }

        // The temporary file sits in the same directory so the rename stays on one filesystem.
        File tmp = new File(getContext().getFilesDir(), FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            // The cards are stored as UTF-8, so whoever reads the file must decode UTF-8.
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            call.reject("Could not keep the cards.");
            return;
        }

        // If the rename fails, the previous cards file and the "on" flag are left as they were.
        if (!tmp.renameTo(new File(getContext().getFilesDir(), FILE))) {
            call.reject("Could not keep the cards.");
            return;
        }

        // "on" is set only once the file is in place. A missing "business" is kept as "".
        prefs(getContext()).edit()
            .putBoolean("on", true)
            .putString("business", call.getString("business", ""))
            .apply();

        call.resolve();
    }

    /** Take the cards out and step back from calls. */
    @PluginMethod
    public void turnOff(PluginCall call) {
        new File(getContext().getFilesDir(), FILE).delete();
        // clear() wipes every key in this file, including "business", not just "on".
        prefs(getContext()).edit().clear().apply();
        call.resolve();
    }

    private JSObject status() {
        Context c = getContext();

        // Because of &&, getSystemService(RoleManager.class) is never reached below Q.
        boolean supported =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            c.getSystemService(RoleManager.class).isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);

        JSObject out = new JSObject();
        out.put("supported", supported);
        // The role is checked only when supported, so older devices never touch RoleManager.
        out.put("role", supported && c.getSystemService(RoleManager.class).isRoleHeld(RoleManager.ROLE_CALL_SCREENING));
        out.put("overlay", android.provider.Settings.canDrawOverlays(c));
        // Only the "contacts" alias is reported here. "location" is declared but not included in
        // status.
        out.put("contacts", getPermissionState("contacts") == PermissionState.GRANTED);
        out.put("on", prefs(c).getBoolean("on", false));
        out.put(
            "whatsapp",
            NotificationManagerCompat.getEnabledListenerPackages(c).contains(c.getPackageName())
        );
        return out;
    }

    static SharedPreferences prefs(Context c) {
        // The application context keeps the preferences lookup from holding on to an Activity.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
