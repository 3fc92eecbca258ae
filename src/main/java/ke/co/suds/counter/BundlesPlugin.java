/*
 * Gives the page the calls that take a release through its life. A release is first downloaded on
 * one background thread, then staged for the next launch or applied at once, and the page that
 * loads from it calls ready to end its trial. Every read, change and save of BundleStore.State
 * happens under the BundleStore.class lock that BundleStore's synchronized methods also hold, so
 * plugin calls, the watchdog and the launch decision do not interleave. Failures come back as
 * rejections whose message the page can show.
 */
package ke.co.suds.counter;

import android.content.pm.PackageInfo;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads web releases and switches the running page to them.
 *
 * The page cannot unpack a zip or start a new copy of itself, so that work
 * belongs here. Switching to a release is writing a folder path and pointing
 * the bridge at it.
 */
@CapacitorPlugin(name = "Bundles")
public class BundlesPlugin extends Plugin {

    /**
     * A single worker thread, so downloads never overlap and the plugin call returns while one
     * runs.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Set while a download is queued or running; compareAndSet lets only one caller win, and the
     * worker clears it in finally.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    /** A new plugin comes with a new activity, so this one's thread ends with its activity. */
    @Override
    protected void handleOnDestroy() {
        work.shutdown();
    }

    /** What the device has, what it is running, and which builds have broken. */
    @PluginMethod
    public void info(PluginCall call) {
        // load is synchronized itself, so this snapshot is whole even without a surrounding lock.
        BundleStore.State s = BundleStore.load(getContext());
        JSObject ret = new JSObject();
        // null tells the page the built-in copy is being served.
        ret.put("current", s.current.isEmpty() ? null : s.current);
        ret.put("currentVersion", s.currentVersion);
        ret.put("confirmed", s.confirmed);
        // Present only while something is staged; next "" here means a revert to the built-in copy
        // is staged.
        if (s.next != null) {
            ret.put("next", s.next);
            ret.put("nextVersion", s.nextVersion);
        }
        JSArray failed = new JSArray();
        for (String id : s.failed) failed.put(id);
        ret.put("failed", failed);

        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0);
            // nativeVersion is the long versionCode and builtinVersion the versionName, the same
            // pair binaryVersion joins.
            ret.put("nativeVersion", PackageInfoCompat.getLongVersionCode(pi));
            ret.put("builtinVersion", pi.versionName != null ? pi.versionName : "");
        } catch (Exception e) {
            ret.put("nativeVersion", 0);
            ret.put("builtinVersion", "");
        }
        call.resolve(ret);
    }

    /**
     * Downloads and unpacks one release. Does not switch to it.
     *
     * The Promise waits for the whole download, so it runs on its own thread;
     * another download that arrives meanwhile is turned away with BUSY.
     *
     * Expects: id, url, sha256.
     */
    @PluginMethod
    public void download(PluginCall call) {
        String id = call.getString("id");
        String url = call.getString("url");
        String sha = call.getString("sha256");

        // sha256 must be 64 characters, the length of a SHA-256 in hex; only the "http" prefix of
        // url is checked, so both http and https pass.
        if (!BundleStore.validId(id) || url == null || !url.startsWith("http") || sha == null || sha.length() != 64) {
            call.reject("bad download request");
            return;
        }
        // Answered without taking the busy flag, so asking for a release that is already on the
        // device never gets BUSY.
        if (BundleStore.installed(getContext(), id)) {
            JSObject ret = new JSObject();
            ret.put("already", true);
            call.resolve(ret);
            return;
        }
        if (!downloading.compareAndSet(false, true)) {
            call.reject("a download is already running", "BUSY");
            return;
        }

        // The call is resolved or rejected from the worker thread, using the id, url and sha
        // checked above.
        work.execute(() -> {
            try {
                BundleStore.download(getContext(), id, url, sha);
                JSObject ret = new JSObject();
                ret.put("already", false);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject(e.getMessage() != null ? e.getMessage() : "the download failed");
            } finally {
                downloading.set(false);
            }
        });
    }

    /**
     * Marks a release to be switched to on the next launch.
     * Switching mid-session is what applyNow is for.
     *
     * Expects: id (empty to revert to the binary's own copy), version.
     */
    @PluginMethod
    public void stage(PluginCall call) {
        String id = call.getString("id", "");
        String version = call.getString("version", "");
        // An id that still comes back null is treated like the default, as the built-in copy.
        if (id == null) id = "";

        // Checked before taking the lock; installed also fails for any id that does not match
        // validId.
        if (!id.isEmpty() && !BundleStore.installed(getContext(), id)) {
            call.reject("that release has not been downloaded");
            return;
        }

        synchronized (BundleStore.class) {
            BundleStore.State s = BundleStore.load(getContext());
            if (!id.isEmpty() && s.failed.contains(id)) {
                call.reject("that release failed to start on this tablet");
                return;
            }
            // Staging the release already running clears next instead, so the next launch changes
            // nothing: current X, stage X gives next null.
            s.next = id.equals(s.current) ? null : id;
            s.nextVersion = id.isEmpty() ? "" : version;
            BundleStore.save(getContext(), s);
            // tidy runs with the new next in place, so a release staged earlier and now replaced
            // is deleted, while current, good and the new next stay.
            BundleStore.tidy(getContext(), s);
        }
        call.resolve();
    }

    /**
     * Switches to the staged release now and starts its trial.
     */
    @PluginMethod
    public void applyNow(PluginCall call) {
        BundleStore.State s;
        synchronized (BundleStore.class) {
            s = BundleStore.load(getContext());
            if (s.next == null) {
                JSObject ret = new JSObject();
                ret.put("applied", false);
                call.resolve(ret);
                return;
            }
            String want = s.next;
            s.next = null;
            // The built-in copy ("") is always accepted; a release must still be installed and not
            // in failed. A refused staging is cleared and saved, so the next launch does not try
            // it either.
            if (!want.isEmpty() && (!BundleStore.installed(getContext(), want) || s.failed.contains(want))) {
                s.nextVersion = "";
                BundleStore.save(getContext(), s);
                call.reject("that release cannot be used on this tablet");
                return;
            }
            // begin promotes a confirmed current to good and starts the trial; for "" it leaves
            // confirmed true, so no timer is armed below.
            BundleStore.begin(s, want, s.nextVersion);
            s.nextVersion = "";
            // With tries at 1, a restart before ready makes prepareLaunch call fail at once rather
            // than allow another try.
            if (!s.confirmed) s.tries = 1; // a restart before confirming counts as a failure
            BundleStore.save(getContext(), s);
        }
        // Resolved before serve, so this reply is sent before the bridge is pointed at the new
        // folder.
        JSObject ret = new JSObject();
        ret.put("applied", true);
        call.resolve(ret);

        // Uses s as saved inside the lock; serve and armWatchdog run after it is released, and
        // armWatchdog loads State again itself.
        BundleStore.serve(getContext(), bridge, s);
        BundleStore.armWatchdog(getContext(), bridge);
    }

    /**
     * Called by the running release once it has started. Ends the trial: this
     * release becomes the safety net for the next update.
     *
     * Also returns and clears the events recorded since the last call.
     */
    @PluginMethod
    public void ready(PluginCall call) {
        JSObject ret = new JSObject();
        synchronized (BundleStore.class) {
            // The trial timer is cancelled first, inside the lock; a timer that already fired
            // waits for this lock and then finds confirmed set.
            BundleStore.disarmWatchdog();
            BundleStore.State s = BundleStore.load(getContext());
            // Only the first ready after a switch records "applied"; later calls just drain the
            // queued events.
            if (!s.confirmed) {
                s.confirmed = true;
                s.tries = 0;
                // The same promotion begin performs, done here so a rollback during the next
                // update returns to this release.
                s.good = s.current;
                s.goodVersion = s.currentVersion;
                BundleStore.addEvent(s, "applied", s.current, s.currentVersion, null);
            }
            // Returned as JSON text, "[]" when nothing is queued, then cleared and saved so each
            // event reaches the page once.
            ret.put("events", s.events != null ? s.events : "[]");
            s.events = null;
            BundleStore.save(getContext(), s);
        }
        call.resolve(ret);
    }
}
