package ke.co.suds.counter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web page's part: launches MainActivity, posts the page's messages to the bridge's
 * androidBridge interface and reads the answers the bridge sends back to the page.
 */
final class Page {
  private static int callbacks;
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  private Page(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
  }

  /** Builds MainActivity as the system would, with the WebView package Capacitor asks for. */
  static Page launch() {
    return launch(null);
  }

  /** Builds MainActivity for an intent, such as a tapped notification's. */
  static Page launch(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
  }

  ShadowWebView webView() {
    return shadowOf(activity.getBridge().getWebView());
  }

  /** Posts one plugin call and waits for its answer: {success, data} or {success, error}. */
  JSONObject call(String plugin, String method, String options) throws Exception {
    String id = "cb" + ++callbacks;
    send(id, plugin, method, options);
    return answer(id, 20_000);
  }

  /** Posts one plugin call under callbackId without waiting, for a call that waits on something. */
  void send(String id, String plugin, String method, String options) throws Exception {
    ((MessageHandler) webView().getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("callbackId", id).put("pluginId", plugin).put("methodName", method)
        .put("options", new JSONObject(options)).toString());
  }

  /** The answer for callbackId, running the main looper one task at a time so none is missed. */
  JSONObject answer(String id, long waitMs) throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    long end = System.currentTimeMillis() + waitMs;
    String seen = webView().getLastEvaluatedJavascript();
    while (System.currentTimeMillis() < end) {
      if (main.isIdle()) Thread.sleep(5); else main.runOneTask();
      String script = webView().getLastEvaluatedJavascript();
      if (script == null || script.equals(seen)) continue;
      seen = script;
      JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
      if (id.equals(answer.optString("callbackId"))) return answer;
    }
    throw new AssertionError("no answer for " + id);
  }

  /** Waits, running the main looper, until done holds: work on other threads has come through. */
  static void until(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 4000; i++) {
      if (done.getAsBoolean()) return;
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    throw new AssertionError("it did not happen in time");
  }

  /** Waits for the activity that a plugin started for a result, such as a system dialog. */
  ShadowActivity.IntentForResult startedForResult() throws Exception {
    ShadowActivity.IntentForResult[] started = {null};
    until(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
    return started[0];
  }

  static JSONObject data(JSONObject answer) {
    if (!answer.optBoolean("success")) throw new AssertionError("refused: " + answer);
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.optJSONObject("data");
  }

  static String error(JSONObject answer) throws Exception {
    if (answer.optBoolean("success")) throw new AssertionError("not refused: " + answer);
    return answer.getJSONObject("error").getString("message");
  }
}
