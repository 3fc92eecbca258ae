/*
 * Keeps one State record in SharedPreferences and uses it to choose which unpacked release folder
 * Capacitor serves, both at launch and mid-session. prepareLaunch makes the start-up decision and
 * writes Capacitor's serverBasePath. begin starts a trial, and if ready is never heard,
 * armWatchdog or the next prepareLaunch calls fail, which drops back to the last confirmed release
 * or the built-in assets. download checks a zip's size and SHA-256, unpacks it into a temporary
 * folder and renames it into place only once it holds index.html and .verified. The synchronized
 * methods share the BundleStore.class lock with the plugin's blocks, so each load, change and save
 * of State is one step.
 */
package ke.co.suds.counter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.Bridge;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;

import org.json.JSONObject;

/**
 * Keeps the files of downloaded web releases, and decides which release the tablet
 * shows.
 *
 * A release that will not unpack, or that does not start, has to leave the
 * counter working: it is rolled back to the last confirmed release or to the
 * built-in copy.
 *
 * Layout of one release on the device:
 * <pre>files/bundles/
 *   &lt;releaseId&gt;/          the unpacked dist, exactly as built
 *   &lt;releaseId&gt;/index.html
 *   &lt;releaseId&gt;/.verified  written after a successful download
 *   .dl-&lt;releaseId&gt;.zip    download in progress
 *   .tmp-&lt;releaseId&gt;/     unpacking in progress, never served
 * </pre>
 *
 * Switching is a pointer swap: load a different folder, then reload the page.
 * If it does not start, the pointer swings back.
 */
final class BundleStore {

    /** A full web release cannot be larger than this. */
    private static final long MAX_DOWNLOAD = 15L * 1024 * 1024;

    /** Unpacked size ceiling, so a bad release cannot fill the tablet's storage. */
    private static final long MAX_UNPACKED = 80L * 1024 * 1024;

    /** Files allowed in one release. */
    private static final int MAX_ENTRIES = 3000;

    /** Capacitor's asset folder holding the built-in copy. */
    static final String BUILTIN_ASSETS = "public";

    /** Where Capacitor learns which folder to start from. */
    private static final String CAP_PREFS = "CapWebViewSettings";
    /**
     * Key in Capacitor's own preferences; writeServerPath sets it to an absolute release folder,
     * or removes it so the built-in assets load.
     */
    private static final String CAP_SERVER_PATH = "serverBasePath";

    /**
     * Preferences file holding the State record, kept apart from CAP_PREFS so save and load never
     * touch Capacitor's keys.
     */
    private static final String PREFS = "SudsBundles";
    private static final String TAG = "SudsBundles";

    /**
     * Bundle ids become folder names and arrive from a server. Allowing anything else would
     * let a crafted id point outside the bundles folder, which is where wiping happens.
     */
    private static final java.util.regex.Pattern ID =
        java.util.regex.Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    /**
     * Accepts only lowercase hex in the 8-4-4-4-12 shape, e.g.
     * "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0"; uppercase letters or braces fail, and null gives
     * false rather than an exception.
     */
    static boolean validId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /** The marker that proves a download finished unpacking and passed its checksum. */
    private static final String VERIFIED = ".verified";

    /** How long a bundle may fail to confirm itself before the tablet falls back. */
    private static final long TRIAL_MS = 30_000;

    /**
     * Everything the store needs to remember. One unit, read and written together,
     * so a launch cannot see half an update.
     */
    static final class State {
        /** versionCode and versionName of the binary these releases were built for. */
        String binary = "";

        /** Bundle id now being served, or "" for the binary's own starting page. */
        String current = "";
        /**
         * Version label for current; begin blanks it whenever current is the built-in copy.
         */
        String currentVersion = "";

        /** False until the running release has answered "I started" once. */
        boolean confirmed = true;
        /** Launches that restarted before confirming. */
        int tries = 0;

        /** Bundle to use from the next launch, staged by the page. */
        String next = null;
        /**
         * Version label for next, handed to begin when the staged id is taken, and blanked once
         * next has been consumed either way.
         */
        String nextVersion = "";

        /** The last release that did confirm, kept so a rollback lands somewhere known good. */
        String good = "";
        /**
         * Version label for good, copied back into currentVersion when fail falls back to good.
         */
        String goodVersion = "";

        /** Ids that failed to start on this tablet and must never be retried. */
        final Set<String> failed = new LinkedHashSet<>();

        /** JSON array of applied and failed events, oldest first, not yet handed to the page. */
        String events = null;
    }

    /**
     * No instances: every member is static, and state lives in preferences, on disk and in the
     * static watchdog field.
     */
    private BundleStore() {}

    static File root(Context context) {
        // All releases live under the app's private files directory, as <filesDir>/bundles/<id>.
        return new File(context.getFilesDir(), "bundles");
    }

    static File dir(Context context, String id) {
        // Does not check the id itself; installed and download run validId before using the folder
        // it names.
        return new File(root(context), id);
    }

    static boolean installed(Context context, String id) {
        // Rejecting malformed ids first keeps dir from resolving a value such as "../x" to a path
        // outside the bundles folder.
        if (!validId(id)) return false;
        File folder = dir(context, id);
        // Both files must exist: a folder with index.html but no marker is incomplete, because
        // download writes .verified only after every check has passed.
        return new File(folder, "index.html").isFile() && new File(folder, VERIFIED).isFile();
    }

    // --- State on disk ---------------------------------------------------

    static synchronized State load(Context context) {
        // Each default matches a fresh State, so an empty preferences file loads as the built-in
        // copy, confirmed, with nothing staged.
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        State s = new State();
        s.binary = prefs.getString("binary", "");
        s.current = prefs.getString("current", "");
        s.currentVersion = prefs.getString("currentVersion", "");
        s.confirmed = prefs.getBoolean("confirmed", true);
        s.tries = prefs.getInt("tries", 0);
        // save passes a null next to putString, which removes the key, so contains tells "nothing
        // staged" (null) apart from "stage the built-in copy" ("").
        s.next = prefs.contains("next") ? prefs.getString("next", "") : null;
        s.nextVersion = prefs.getString("nextVersion", "");
        s.good = prefs.getString("good", "");
        s.goodVersion = prefs.getString("goodVersion", "");
        String failed = prefs.getString("failed", "");
        // The isEmpty guard is needed because "".split(",") yields one empty string, which would
        // put "" into failed; "a,b" loads as {a, b} in stored order.
        if (!failed.isEmpty()) s.failed.addAll(Arrays.asList(failed.split(",")));
        s.events = prefs.getString("events", null);
        return s;
    }

    /**
     * All fields go through one editor, so the whole State lands in a single commit; failed is
     * joined with commas, which validId-shaped ids cannot contain.
     */
    static synchronized void save(Context context, State s) {
        // commit(), not apply(): the record is written before this returns, since it
        // decides what the tablet shows when it starts.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("binary", s.binary)
            .putString("current", s.current)
            .putString("currentVersion", s.currentVersion)
            .putBoolean("confirmed", s.confirmed)
            .putInt("tries", s.tries)
            .putString("next", s.next)
            .putString("nextVersion", s.nextVersion)
            .putString("good", s.good)
            .putString("goodVersion", s.goodVersion)
            .putString("failed", String.join(",", s.failed))
            .putString("events", s.events)
            .commit();
    }

    /** The installed binary's versions, or blanks if the package manager will not say. */
    static String binaryVersion(Context context) {
        // Joins the long versionCode and the versionName; code 42 with name "1.3.0" gives
        // "42/1.3.0", and a null name gives "42/".
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long code = PackageInfoCompat.getLongVersionCode(pi);
            return code + "/" + (pi.versionName != null ? pi.versionName : "");
        } catch (Exception e) {
            // A blank result equals a never-saved State.binary but differs from any stored
            // version, which prepareLaunch then treats as a new binary.
            return "";
        }
    }

    // --- The start-up decision ---------------------------------------------

    /**
     * Decides what this launch serves, and records that the attempt has started.
     *
     * In order:
     * <ol>
     *   <li>The binary changed: the releases are useless now. Clear them.</li>
     *   <li>A usable release is waiting to be switched to: switch now, remember where we came from.</li>
     *   <li>The running release's files are missing, or it has already had its one
     *       unconfirmed launch: roll back.</li>
     *   <li>Otherwise, serve what is running and count this launch as a try.</li>
     * </ol>
     */
    static synchronized void prepareLaunch(Context context) {
        // The whole decision works on this one copy, which is saved once at the end; only the
        // new-binary path saves early and returns.
        State s = load(context);
        String binary = binaryVersion(context);

        // Any difference takes this path, including the very first launch, where the stored value
        // is still "".
        if (!binary.equals(s.binary)) {
            // New binary: everything bundled with it is the truth again.
            State fresh = new State();
            fresh.binary = binary;
            // Saved before the folders are deleted, so a crash between the two leaves a record
            // that points at no release.
            save(context, fresh);
            deleteTree(root(context));
            // Removing Capacitor's key makes this launch serve the assets built into the new
            // binary.
            writeServerPath(context, null);
            return;
        }

        // A staged release becomes the one we try, unless it is missing or known broken.
        if (s.next != null) {
            String want = s.next;
            // next is cleared whether or not it is taken, so a staging that is refused here is not
            // looked at again on later launches.
            s.next = null;
            // Skipped when the staged id is already current, lacks index.html or .verified, or
            // failed before; "" passes the installed test by the isEmpty branch because it means
            // the built-in copy.
            if (!want.equals(s.current) && (want.isEmpty() || installed(context, want))
                    && !s.failed.contains(want)) {
                // begin leaves tries at 0, and the health check below raises it to 1 on this same
                // launch: staged X becomes current X, unconfirmed, tries 1.
                begin(s, want, s.nextVersion);
            }
            s.nextVersion = "";
        }

        // Is the release we are about to serve healthy?
        if (!s.current.isEmpty()) {
            if (!installed(context, s.current)) {
                // Its files vanished (storage cleared, interrupted tidy).
                fail(context, s, "its files are missing");
            } else if (!s.confirmed) {
                // The previous launch never confirmed: it crashed before its page loaded.
                if (s.tries >= 1) {
                    // A release gets one unconfirmed launch. tries reaches 1 on the launch that
                    // switched to it, so the next launch that still has no ready call lands here.
                    fail(context, s, "it did not start");
                } else {
                    // First launch of a trial; the count saved here is what the next launch
                    // checks.
                    s.tries++;
                }
            }
        }

        // State is committed first; the following write points Capacitor at the chosen folder, or
        // removes the key when current is "" after a new binary or a fall back.
        save(context, s);
        writeServerPath(context, s.current.isEmpty() ? null : dir(context, s.current).getAbsolutePath());
    }

    /**
     * Tells Capacitor which folder to serve; null means its built-in assets.
     */
    static void writeServerPath(Context context, String path) {
        // Uses commit, like save, so the folder choice is stored before this returns; it writes
        // only Capacitor's preferences, never State.
        SharedPreferences.Editor e = context.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit();
        if (path == null) e.remove(CAP_SERVER_PATH); else e.putString(CAP_SERVER_PATH, path);
        e.commit();
    }

    /**
     * Sets which bundle this launch should show, writing the page path Capacitor
     * already understands, and points the running bridge at it.
     */
    static void serve(Context context, Bridge bridge, State state) {
        // One basePath feeds both the stored key and the bridge, so the two cannot name different
        // folders.
        String basePath = state.current.isEmpty() ? null : dir(context, state.current).getAbsolutePath();
        writeServerPath(context, basePath);

        // The bridge must be told too, on the main thread.
        MAIN.post(() -> {
            // The built-in copy goes through setServerAssetPath with the "public" asset folder,
            // and a release through setServerBasePath with its absolute folder; the lambda
            // captures basePath, so later edits to state do not reach it.
            if (basePath == null) {
                bridge.setServerAssetPath(BUILTIN_ASSETS);
            } else {
                bridge.setServerBasePath(basePath);
            }
        });
    }

    /**
     * Bound to the main looper when the class loads, so the watchdog and the bridge calls in serve
     * run on the UI thread whichever thread posts them.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The one pending trial timer, or null; only the synchronized armWatchdog and disarmWatchdog
     * assign it.
     */
    private static Runnable watchdog;

    /**
     * Starts the clock on a release that has just been switched to. If it has
     * not confirmed by the deadline, it goes back and the tablet reloads.
     * Catches the case where the page loads, shows something broken, and never
     * says anything.
     */
    static synchronized void armWatchdog(Context context, Bridge bridge) {
        // Cancels any earlier timer first, so at most one trial deadline is pending.
        disarmWatchdog();
        State state = load(context);
        // No timer is set for a confirmed release, for the built-in copy, or when there is no
        // bridge to repoint.
        if (state.confirmed || state.current.isEmpty() || bridge == null) return;
        // Captured so that a later switch to another release turns this timer into a no-op.
        String armedFor = state.current;
        // The runnable keeps the application context, which lives as long as the process, not the
        // passed one.
        Context app = context.getApplicationContext();
        watchdog = () -> {
            // Runs later on the main thread, so it takes the same class lock as the synchronized
            // methods and the plugin, then loads fresh State rather than trusting the copy above.
            synchronized (BundleStore.class) {
                State s = load(app);
                // Only act if this is still the release that was on trial.
                if (s.confirmed || !armedFor.equals(s.current)) return;
                // With TRIAL_MS at 30000, the reason reads "it did not start within 30 seconds".
                fail(app, s, "it did not start within " + (TRIAL_MS / 1000) + " seconds");
                save(app, s);
                // Saved first, then served: the fallback chosen by fail is written to Capacitor's
                // key and the bridge is repointed to it.
                serve(app, bridge, s);
            }
        };
        MAIN.postDelayed(watchdog, TRIAL_MS);
    }

    static synchronized void disarmWatchdog() {
        // removeCallbacks cancels the runnable only if it has not run yet; after it has run this
        // does nothing.
        if (watchdog != null) MAIN.removeCallbacks(watchdog);
        watchdog = null;
    }

    /** Records a release that did not start and picks the one to serve instead. */
    static void fail(Context context, State s, String reason) {
        // Edits only the passed State. Callers hold the class lock and save afterwards.
        String broke = s.current;
        String brokeVersion = s.currentVersion;
        // Only real releases are recorded; prepareLaunch, stage and applyNow check failed before
        // choosing an id.
        if (!broke.isEmpty()) s.failed.add(broke);
        addEvent(s, "failed", broke, brokeVersion, reason);
        // Fall back to the last confirmed release if it is still usable, else to the built-in copy.
        boolean haveGood = !s.good.isEmpty() && installed(context, s.good) && !s.failed.contains(s.good);
        s.current = haveGood ? s.good : "";
        s.currentVersion = haveGood ? s.goodVersion : "";
        // The fallback counts as already confirmed, so no trial, try count or timer follows it.
        s.confirmed = true;
        s.tries = 0;
        Log.w(TAG, "bundle " + broke + " failed (" + reason + "), back to " +
            (haveGood ? s.current : "the built-in copy"));
    }

    // --- Confirmation and rollback ---------------------------------------

    /** Arms the trial for a release that is about to be served. */
    static void begin(State s, String id, String version) {
        // Only a confirmed current becomes good, so a release still on trial never does. With good
        // A and current B confirmed, begin C gives good B; with B unconfirmed, good stays A. A
        // confirmed built-in copy sets good to "".
        if (s.confirmed) {
            // Remember a release that finished its trial before moving on: it is
            // the safety net for the update that follows.
            s.good = s.current;
            s.goodVersion = s.currentVersion;
        }
        s.current = id;
        s.currentVersion = id.isEmpty() ? "" : version;
        // The built-in copy needs no trial and starts confirmed; a release starts unconfirmed
        // until the page calls ready.
        s.confirmed = id.isEmpty();
        s.tries = 0;
    }

    // --- Events bound for the page ----------------------------------------

    static void addEvent(State s, String type, String id, String version, String reason) {
        // Any JSON error is swallowed, leaving s.events as it was and dropping this event.
        try {
            // Stored as JSON text and parsed again on each add, so pending events survive in
            // preferences across launches.
            org.json.JSONArray events = s.events != null ? new org.json.JSONArray(s.events) : new org.json.JSONArray();
            JSONObject e = new JSONObject();
            e.put("type", type);
            e.put("id", id);
            e.put("version", version);
            if (reason != null) e.put("reason", reason);
            // at is epoch milliseconds from the device clock.
            e.put("at", System.currentTimeMillis());
            events.put(e);
            while (events.length() > 10) events.remove(0);
            s.events = events.toString();
        } catch (Exception ignored) {
        }
    }

    // --- Downloading and staging -----------------------------------------

    /** Deletes everything under the bundles folder that the state does not point at. */
    static void tidy(Context context, State s) {
        // listFiles gives null when the bundles folder does not exist yet, and then there is
        // nothing to remove.
        File[] files = root(context).listFiles();
        if (files == null) return;
        // Any of the three may be "", which matches no file name, so that slot keeps nothing.
        Set<String> kept = new HashSet<>(Arrays.asList(s.current, s.good, s.next == null ? "" : s.next));
        for (File file : files) {
            // Every other entry goes, files and folders alike, judged by name alone.
            if (!kept.contains(file.getName())) deleteTree(file);
        }
    }

    /**
     * Downloads one release, checks it, and unpacks it into place.
     *
     * Nothing becomes visible to the app until the unpacked folder has been
     * counted, size-checked and marked verified, then renamed into place. A
     * crash part-way leaves only a `.dl-` file or `.tmp-` folder, which the next
     * tidy removes.
     *
     * @throws IOException on a bad id, a size or checksum mismatch, or a malformed file
     */
    static void download(Context context, String id, String url, String sha256) throws IOException {
        if (!validId(id)) throw new IOException("bad release id");
        // An already verified release is left as it is and no request is made.
        if (installed(context, id)) return;

        File root = root(context);
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("cannot make " + root);
        }

        File downloading = new File(root, ".dl-" + id + ".zip");
        File unpacking = new File(root, ".tmp-" + id);
        // Leftovers from an earlier attempt at the same id are cleared; unpack needs its mkdirs to
        // succeed, and that fails if the .tmp- folder already exists.
        deleteTree(downloading);
        deleteTree(unpacking);

        try {
            fetch(url, downloading, sha256);
            unpack(downloading, unpacking);

            // A bundle without a starting page cannot be shown.
            if (!new File(unpacking, "index.html").isFile()) {
                throw new IOException("the bundle has no index.html");
            }
            // The marker is written only after the checksum in fetch, the limits in unpack and the
            // index.html check have all passed.
            if (!new File(unpacking, VERIFIED).createNewFile()) {
                throw new IOException("cannot mark the bundle checked");
            }
            File target = dir(context, id);
            // Clears a same-named folder left without its marker, so the rename has an empty slot
            // to move into.
            deleteTree(target);
            // Source and target sit side by side in the bundles folder, so this is a rename rather
            // than a copy.
            if (!unpacking.renameTo(target)) {
                throw new IOException("cannot move the bundle into place");
            }
        } finally {
            // Runs on success too. After a successful rename the .tmp- path no longer exists and
            // deleteTree returns at once; the zip is always removed.
            deleteTree(downloading);
            deleteTree(unpacking);
        }
    }

    /**
     * Streams the file to disk, counting bytes and hashing as it goes.
     * The size limit is enforced while reading, because the Content-Length the
     * server reports cannot be trusted to be true.
     */
    private static void fetch(String url, File into, String sha256) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Allows 20 s to connect, then up to 60 s of silence on each read.
        c.setConnectTimeout(20_000);
        c.setReadTimeout(60_000);
        c.setInstanceFollowRedirects(true);
        try {
            int code = c.getResponseCode();
            // Any status but 200 ends the download before the output file is even created.
            if (code != 200) throw new IOException("the server answered " + code);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (var in = new BufferedInputStream(c.getInputStream());
                 var out = new FileOutputStream(into)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    // Checked before the write, so the file on disk never exceeds 15 MiB
                    // (15,728,640 bytes); the message uses >>20 to show "15 MB".
                    if (total > MAX_DOWNLOAD) {
                        throw new IOException("the bundle is larger than " + (MAX_DOWNLOAD >> 20) + " MB");
                    }
                    // The hash covers exactly the bytes written to the file, so the comparison
                    // below vouches for the zip that unpack reads.
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // hex gives lowercase; equalsIgnoreCase also accepts an expected value written in
            // uppercase.
            if (!hex(digest.digest()).equalsIgnoreCase(sha256)) {
                throw new IOException("the download does not match its checksum");
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            // Wrapped as an IOException so callers handle a single failure type.
            throw new IOException("no SHA-256 on this device");
        } finally {
            c.disconnect();
        }
    }

    /**
     * Unpacks the zip, refusing anything that is not a plain file under the
     * target folder. Zip entries choose their own names, so "../" is a well-known
     * way to write a file somewhere the app must never write.
     */
    private static void unpack(File zip, File into) throws IOException {
        // mkdirs returns false if the folder already exists, which is why download clears it
        // first.
        if (!into.mkdirs()) throw new IOException("cannot make " + into);
        // The trailing separator matters: without it, the prefix ".../.tmp-x" would also match
        // ".../.tmp-xy/file".
        String base = into.getCanonicalPath() + File.separator;

        int entries = 0;
        long total = 0;
        try (var in = new java.util.zip.ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            byte[] buffer = new byte[64 * 1024];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Counts every entry, directories included, so the 3001st entry aborts.
                if (++entries > MAX_ENTRIES) throw new IOException("too many files in the bundle");
                String name = entry.getName();
                if (!safeName(name)) throw new IOException("unsafe file name in the bundle: " + name);

                // The canonical path resolves "." segments and symbolic links, catching forms that
                // the string check in safeName cannot see.
                File file = new File(into, name);
                if (!file.getCanonicalPath().startsWith(base)) {
                    throw new IOException("unsafe file name in the bundle: " + name);
                }
                if (entry.isDirectory()) {
                    if (!file.isDirectory() && !file.mkdirs()) throw new IOException("cannot make " + file);
                    continue;
                }
                // Parents are made on demand because a zip need not list directory entries before
                // the files inside them.
                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot make " + parent);
                }
                try (var out = new FileOutputStream(file)) {
                    int read;
                    // ZipInputStream.read returns -1 at the end of the current entry, which ends
                    // this loop and goes back to getNextEntry.
                    while ((read = in.read(buffer)) > 0) {
                        // total sums every entry, so the 80 MiB ceiling (83,886,080 bytes) is for
                        // the whole bundle, not for each file.
                        total += read;
                        if (total > MAX_UNPACKED) {
                            throw new IOException("the bundle unpacks to more than " + (MAX_UNPACKED >> 20) + " MB");
                        }
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        // A zip with no entries is refused here; download still checks for index.html afterwards.
        if (entries == 0) throw new IOException("the bundle is empty");
    }

    static boolean safeName(String name) {
        if (name == null || name.isEmpty() || name.length() > 300) return false;
        // Refuses absolute names, backslash separators and NUL characters.
        if (name.startsWith("/") || name.contains("\\") || name.contains("\0")) return false;
        // Refuses a drive prefix, e.g. "C:/x" has ':' at index 1.
        if (name.length() > 1 && name.charAt(1) == ':') return false;
        // Compares whole segments only: "a/../b" is refused, while "..a/b" and "a..b" pass.
        for (String part : name.split("/")) {
            if (part.equals("..")) return false;
        }
        return true;
    }

    // --- Housekeeping ----------------------------------------------------

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x on a byte formats its unsigned value, so (byte) -1 becomes "ff" and 10 becomes
        // "0a"; a 32-byte SHA-256 gives 64 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Deletes a folder or a file and everything under it. */
    static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        // listFiles gives null for a plain file, so a file goes straight to delete; folders are
        // emptied first because delete removes only empty ones.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        // A failed delete is not reported.
        file.delete();
    }
}
