package ke.co.suds.counter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

/**
 * Which devices' notifications this phone agrees to show, and the ids of
 * the notifications it has shown.
 */
final class PushStore {

    private static final String PREFS = "suds_push";

    private PushStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static java.util.Set<String> devices(Context context) {
        // The set from getStringSet must not be modified, so edits go to this copy, which is then
        // stored back.
        return new HashSet<>(prefs(context).getStringSet("devices", new HashSet<>()));
    }

    static boolean has(Context context, String deviceId) {
        return deviceId != null && devices(context).contains(deviceId);
    }

    static void add(Context context, String deviceId) {
        java.util.Set<String> set = devices(context);
        set.add(deviceId);
        prefs(context).edit().putStringSet("devices", set).apply();
    }

    static boolean remove(Context context, String deviceId) {
        java.util.Set<String> set = devices(context);
        set.remove(deviceId);
        prefs(context).edit().putStringSet("devices", set).apply();
        // This says whether any devices remain, not whether deviceId was present.
        return !set.isEmpty();
    }

    static boolean any(Context context) {
        return !devices(context).isEmpty();
    }

    /** Keeps the list from growing without end while nobody reports. */
    private static final int SHOWN_KEEP = 100;

    /** Remember that this delivery was put up on his screen. */
    static synchronized void markShown(Context context, String deliveryId) {
        try {
            org.json.JSONArray list = new org.json.JSONArray(
                prefs(context).getString("shown", "[]")
            );
            list.put(deliveryId);
            org.json.JSONArray kept = new org.json.JSONArray();
            // Only the newest SHOWN_KEEP entries are kept. For example, 101 entries start at index
            // 1, dropping the oldest.
            for (int i = Math.max(0, list.length() - SHOWN_KEEP); i < list.length(); i++) {
                kept.put(list.get(i));
            }
            prefs(context).edit().putString("shown", kept.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** Hand over the list and empty it, so nothing is reported twice. */
    static synchronized String takeShown(Context context) {
        String list = prefs(context).getString("shown", "[]");
        // The list is reset to "[]" rather than removed, so the read default and the stored value
        // look the same.
        prefs(context).edit().putString("shown", "[]").apply();
        return list;
    }
}
