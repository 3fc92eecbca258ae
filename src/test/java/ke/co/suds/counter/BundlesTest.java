/*
 * Robolectric tests for over-the-air web bundles, driven through the Bundles plugin as the page
 * would call it and through BundleStore directly. A local HTTP server serves zip archives from the
 * files map, and options builds each download request with that archive's real SHA-256 and URL.
 * The tests cover several things: downloading, verifying and unpacking; staging; the switch on the
 * next launch or at once; confirmation through ready; rollback of a release that never confirms;
 * wiping on a new app binary; refusing bad input; and tidying the bundle directory. The server
 * runs from serve to stop around every test, and the gate latch can hold /slow.zip requests open
 * until a test releases them.
 */
package ke.co.suds.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BundlesTest {
  /**
   * Release ids in lowercase UUID form, differing only in the first character; the download test
   * shows the uppercase form of A is refused as a bad request.
   */
  static final String A = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
  static final String B = "1f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
  /**
   * Archive bodies keyed by their path without the leading slash. The map is concurrent because
   * the server's own thread reads it while a test may still be adding archives.
   */
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  /**
   * Holds every /slow.zip request until counted down. After one count it stays open for the rest
   * of the test.
   */
  final CountDownLatch gate = new CountDownLatch(1);
  HttpServer server;

  @Before
  public void serve() throws Exception {
    files.put("a.zip", zip("index.html", "js/app.js"));
    files.put("b.zip", zip("index.html"));
    // Port 0 lets the system pick a free port, which options and the tests read back through
    // getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try {
        // Only the slow archive waits. If the wait is interrupted, it falls through and serves the
        // body anyway.
        if (exchange.getRequestURI().getPath().equals("/slow.zip")) gate.await();
      } catch (InterruptedException ignored) {
      }
      // Dropping the leading slash turns "/a.zip" into the map key "a.zip".
      byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
      // Sends a fixed Content-Length equal to the body, so the client reads exactly these bytes.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stop() {
    // Releasing the gate first lets a handler still parked on /slow.zip finish, so stopping does
    // not leave it blocked.
    gate.countDown();
    server.stop(0);
  }

  /**
   * Builds an archive in memory with one entry per name, each holding "<p>name</p>"; for example,
   * zip("index.html") yields a single entry with body "<p>index.html</p>".
   */
  static byte[] zip(String... names) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the zip stream writes the archive's central directory, so toByteArray is read only
    // after the try block ends.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String name : names) {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(("<p>" + name + "</p>").getBytes());
      }
    }
    return bytes.toByteArray();
  }

  /**
   * Hashes the exact bytes the server will send and writes them as lowercase hex, two characters
   * per byte (64 in all). It returns single-quoted JSON that org.json accepts, pointing at this
   * server's port and the named file.
   */
  String options(String id, String file) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(files.get(file))) hex.append(String.format("%02x", b));
    return "{id:'" + id + "', sha256:'" + hex + "', url:'http://127.0.0.1:" + server.getAddress().getPort() + "/"
        + file + "'}";
  }

  JSONObject download(Page page, String id, String file) throws Exception {
    return page.call("Bundles", "download", options(id, file));
  }

  /**
   * The ready call answers with its events as a JSON string, so the string is parsed into an
   * array. The first test shows events come back only once: a second ready returns none, and ready
   * also marks the running release confirmed.
   */
  static JSONArray events(Page page) throws Exception {
    return new JSONArray(Page.data(page.call("Bundles", "ready", "{}")).getString("events"));
  }

  /** Downloads and stages a release, then relaunches and confirms it: it becomes the good one. */
  Page install(Page page, String id, String file) throws Exception {
    Page.data(download(page, id, file));
    Page.data(page.call("Bundles", "stage", "{id:'" + id + "', version:'2.0'}"));
    // A new activity is the point where a staged release gets applied.
    page = Page.launch();
    // Calling ready is what confirms the release, making it the good one to fall back to.
    events(page);
    return page;
  }

  @Test
  public void aReleaseIsDownloadedStagedServedOnTheNextLaunchAndConfirmed() throws Exception {
    Page page = Page.launch();
    // The first download of an id answers already=false, and a repeat of the same id answers
    // already=true without redoing it.
    assertFalse(Page.data(download(page, A, "a.zip")).getBoolean("already"));
    // A successful download leaves a .verified marker beside the unpacked files, including nested
    // paths such as js/app.js.
    assertTrue(new File(BundleStore.dir(page.activity, A), ".verified").isFile());
    assertTrue(new File(BundleStore.dir(page.activity, A), "js/app.js").isFile());
    assertTrue(Page.data(download(page, A, "a.zip")).getBoolean("already"));
    Page.data(page.call("Bundles", "stage", "{id:'" + A + "', version:'2.0'}"));
    // Staging does not switch anything yet: it only records the release as next.
    assertEquals(A, Page.data(page.call("Bundles", "info", "{}")).getString("next"));

    page = Page.launch();
    // After the relaunch the bridge serves straight from the release's directory instead of the
    // built-in assets.
    assertEquals(BundleStore.dir(page.activity, A).getAbsolutePath(), page.activity.getBridge().getServerBasePath());
    JSONObject info = Page.data(page.call("Bundles", "info", "{}"));
    assertEquals(A, info.getString("current"));
    // The release stays unconfirmed until the page calls ready.
    assertFalse(info.getBoolean("confirmed"));
    JSONArray events = events(page);
    assertEquals(1, events.length());
    assertEquals("applied", events.getJSONObject(0).getString("type"));
    assertEquals(A, events.getJSONObject(0).getString("id"));
    assertEquals("2.0", events.getJSONObject(0).getString("version"));
    // Events are handed out once, so a second ready returns none.
    assertEquals(0, events(page).length());
    assertTrue(Page.data(page.call("Bundles", "info", "{}")).getBoolean("confirmed"));
  }

  @Test
  public void aReleaseThatNeverSaysReadyIsRolledBackToTheGoodOneAndNotTriedAgain() throws Exception {
    Page page = install(Page.launch(), A, "a.zip");
    Page.data(download(page, B, "b.zip"));
    Page.data(page.call("Bundles", "stage", "{id:'" + B + "', version:'3.0'}"));
    // This page is discarded without calling ready, which is what leaves B unconfirmed.
    Page.launch();
    page = Page.launch();

    JSONObject info = Page.data(page.call("Bundles", "info", "{}"));
    assertEquals(A, info.getString("current"));
    assertEquals("2.0", info.getString("currentVersion"));
    assertEquals(B, info.getJSONArray("failed").getString(0));
    assertEquals(BundleStore.dir(page.activity, A).getAbsolutePath(), page.activity.getBridge().getServerBasePath());
    JSONObject failed = events(page).getJSONObject(0);
    assertEquals("failed", failed.getString("type"));
    assertEquals(B, failed.getString("id"));
    assertEquals("it did not start", failed.getString("reason"));
    assertEquals("that release failed to start on this tablet",
        Page.error(page.call("Bundles", "stage", "{id:'" + B + "'}")));
  }

  @Test
  public void applyNowSwitchesAtOnceAndTheWatchdogSwingsBackWithoutReady() throws Exception {
    Page page = Page.launch();
    Page.data(download(page, A, "a.zip"));
    Page.data(page.call("Bundles", "stage", "{id:'" + A + "', version:'2.0'}"));
    assertTrue(Page.data(page.call("Bundles", "applyNow", "{}")).getBoolean("applied"));
    // Calls run one at a time, so by this answer the first one has served the release and armed the trial.
    assertFalse(Page.data(page.call("Bundles", "applyNow", "{}")).getBoolean("applied"));
    // Runs the main-thread work that points the bridge at the release.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(BundleStore.dir(page.activity, A).getAbsolutePath(), page.activity.getBridge().getServerBasePath());

    // Advancing the paused looper clock by 30 seconds fires the trial's timer, because ready is
    // never called.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals(BundleStore.BUILTIN_ASSETS, page.activity.getBridge().getServerBasePath());
    assertTrue(Page.data(page.call("Bundles", "info", "{}")).isNull("current"));
    assertEquals("it did not start within 30 seconds", events(page).getJSONObject(0).getString("reason"));
  }

  @Test
  public void aNewBinaryClearsEveryReleaseAndServesTheBuiltInCopy() throws Exception {
    Page page = install(Page.launch(), A, "a.zip");
    PackageInfo binary = shadowOf(page.activity.getPackageManager())
        .getInternalMutablePackageInfo(page.activity.getPackageName());
    binary.setLongVersionCode(2);
    page = Page.launch();
    assertFalse(BundleStore.root(page.activity).exists());
    assertEquals(BundleStore.BUILTIN_ASSETS, page.activity.getBridge().getServerBasePath());
    assertTrue(Page.data(page.call("Bundles", "info", "{}")).isNull("current"));
  }

  @Test
  public void downloadRefusesBadRequestsBadFilesAndASecondDownload() throws Exception {
    Page page = Page.launch();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.zip";
    String sha = "{sha256:'" + "0".repeat(64) + "'";
    // The three requests have an uppercase id, a non-HTTP URL and a checksum that is not 64 hex
    // characters. Each is refused before anything is fetched.
    for (String bad : new String[] {sha + ", id:'" + A.toUpperCase() + "', url:'" + url + "'}",
        sha + ", id:'" + A + "', url:'ftp://x/a.zip'}", "{sha256:'00', id:'" + A + "', url:'" + url + "'}"}) {
      assertEquals("bad download request", Page.error(page.call("Bundles", "download", bad)));
    }
    // This request is well formed, but its checksum differs from the archive's, so it fails only
    // after the download.
    assertEquals("the download does not match its checksum",
        Page.error(page.call("Bundles", "download", sha + ", id:'" + A + "', url:'" + url + "'}")));
    files.put("none.zip", zip("app.js"));
    // An archive without an index.html at its top is refused.
    assertEquals("the bundle has no index.html", Page.error(download(page, A, "none.zip")));
    files.put("evil.zip", zip("index.html", "../evil.js"));
    // An entry that climbs out with "../" is refused by name.
    assertEquals("unsafe file name in the bundle: ../evil.js", Page.error(download(page, A, "evil.zip")));
    assertEquals("that release has not been downloaded",
        Page.error(page.call("Bundles", "stage", "{id:'" + A + "'}")));
    // Checks that nothing was written above the bundle directory.
    assertFalse(new File(page.activity.getFilesDir(), "evil.js").exists());
    // The failed attempts leave no directories or partial downloads behind.
    assertEquals(0, BundleStore.root(page.activity).list().length);

    // The slow archive has the same bytes as a.zip, so its checksum matches once the gate opens.
    files.put("slow.zip", files.get("a.zip"));
    page.send("slow", "Bundles", "download", options(A, "slow.zip"));
    // Sent while the slow download is held at the gate.
    JSONObject busy = download(page, B, "b.zip");
    assertEquals("BUSY", busy.getJSONObject("error").getString("code"));
    gate.countDown();
    // After the gate opens, the first download completes and answers normally.
    assertTrue(Page.data(page.answer("slow", 20_000)).has("already"));
  }

  /** Saves the state, makes a launch's decision and gives the state it left. */
  static BundleStore.State decide(Context context, BundleStore.State s) {
    BundleStore.save(context, s);
    // Runs the launch-time decision on its own, without building an activity.
    BundleStore.prepareLaunch(context);
    return BundleStore.load(context);
  }

  @Test
  public void theLaunchDecision() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // Starts from whatever state a first decision leaves in a fresh application.
    BundleStore.prepareLaunch(context);
    BundleStore.State s = BundleStore.load(context);

    // A staged release whose files are missing is not taken, and is not looked at again.
    s.next = A;
    s = decide(context, s);
    // current stays empty, and next is cleared, so the missing release is not considered again.
    assertEquals("", s.current);
    assertNull(s.next);

    // A running release whose files vanished falls back to the built-in copy.
    s.current = A;
    s.confirmed = true;
    s = decide(context, s);
    assertEquals("", s.current);
    // The fallback keeps confirmed set, records A as failed and adds a "failed" event explaining
    // why.
    assertTrue(s.confirmed);
    assertEquals(Arrays.asList(A), Arrays.asList(s.failed.toArray()));
    assertEquals("its files are missing", new JSONArray(s.events).getJSONObject(0).getString("reason"));
    // Capacitor's saved server base path is removed, so the WebView starts from the built-in
    // assets.
    assertFalse(context.getSharedPreferences("CapWebViewSettings", 0).contains("serverBasePath"));
  }

  @Test
  public void tidyKeepsOnlyWhatTheStatePointsAt() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    BundleStore.State s = new BundleStore.State();
    s.current = A;
    s.good = B;
    s.next = "2f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
    for (String name : new String[] {A, B, s.next, "3f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0", ".tmp-" + A}) {
      assertTrue(BundleStore.dir(context, name).mkdirs());
    }
    assertTrue(new File(BundleStore.root(context), ".dl-" + A + ".zip").createNewFile());
    BundleStore.tidy(context, s);
    String[] left = BundleStore.root(context).list();
    // Sorted because File.list returns names in no set order.
    Arrays.sort(left);
    assertEquals(Arrays.asList(A, B, s.next), Arrays.asList(left));
  }
}
