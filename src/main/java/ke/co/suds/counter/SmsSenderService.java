package ke.co.suds.counter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The loop that turns this phone into the place messages to customers seem to come from.
 *
 * <p>Every {@link #PACE_MS} it asks the platform whether there is anything to send, sends what it is
 * given, and reports what happened to each.
 */
public class SmsSenderService extends Service {
  private static final int NOTIFICATION_ID = 7301;
  private static final String CHANNEL = "sms_sender_quiet";
  /** An earlier channel id, removed in favour of {@link #CHANNEL}. */
  private static final String OLD_CHANNEL = "sms_sender";
  /** Pause between claims when nothing more is waiting. */
  private static final long PACE_MS = 30_000L;
  /** Pause after a full batch: more may well be waiting. */
  private static final long BACKLOG_MS = 2_000L;
  /** A claim returning at least this many texts counts as a full batch. */
  private static final int BATCH = 10;

  /**
   * Set in onCreate and cleared in onDestroy, so wake can tell a live loop from a dead one.
   */
  static volatile boolean alive;

  /** The live instance, if any. */
  private static volatile SmsSenderService running;

  static void start(Context context) {
    ContextCompat.startForegroundService(
        context, new Intent(context, SmsSenderService.class));
  }

  /**
   * Runs the next cycle now instead of waiting out the pending delay, or starts the service when
   * no live loop is there to wake.
   */
  static void wake(Context context) {
    SmsSenderService s = running;
    // A handler on a thread that is quitting would drop the post, so a stopping service is
    // restarted instead.
    if (s != null && alive && !s.stopping && s.handler != null) {
      // Clears the pending delayed cycle so only one chain of cycles ever runs.
      s.handler.removeCallbacksAndMessages(null);
      s.handler.post(s::cycle);
      return;
    }
    // Killed and not yet back up, or being torn down.
    start(context);
  }

  static void stop(Context context) {
    context.stopService(new Intent(context, SmsSenderService.class));
  }

  private HandlerThread thread;
  private Handler handler;
  private PowerManager.WakeLock wakeLock;
  /**
   * Milliseconds added to this phone's clock when signing. It is learned from the Date header or
   * from a stale-signature answer.
   */
  private long offset = 0;
  /** Set once the service is on its way down. */
  private volatile boolean stopping = false;

  @Override
  public void onCreate() {
    super.onCreate();
    alive = true;
    running = this;
    thread = new HandlerThread("suds-sms-sender");
    thread.start();
    handler = new Handler(thread.getLooper());
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "suds:sms-sender");
    // Not reference counted, so the one release in onDestroy frees it however many times it was
    // acquired.
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    SenderStore store = SenderStore.load(this);

    // 0 means no type on versions before 34.
    int type = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
    }
    // The notification first, unconditionally: a service started in the foreground must post one.
    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(store), type);

    // Stopping comes only after startForeground, which must be called even when there is no
    // enrollment.
    if (store == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    askForPushToken();

    // A repeated start restarts the chain rather than adding a second one.
    handler.removeCallbacksAndMessages(null);
    handler.post(this::cycle);
    return START_STICKY;
  }

  /**
   * Fetches the FCM registration token and stores it when it changed; the next claim carries it to
   * the platform.
   */
  private void askForPushToken() {
    try {
      FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
        if (token != null && !token.equals(SenderStore.pushToken(this))) {
          SenderStore.setPushToken(this, token);
        }
      });
    } catch (Exception e) {
      // Without push the loop still runs on its own pace.
    }
  }

  /** Deletes the FCM token once nothing else on this phone still needs push. */
  private void dropPushToken() {
    if (PushStore.any(this)) return;
    try {
      FirebaseMessaging.getInstance().deleteToken();
    } catch (Exception ignored) {
    }
  }

  /** Ends the loop and releases its thread and wake lock. */
  @Override
  public void onDestroy() {
    stopping = true;
    alive = false;
    if (running == this) running = null;
    if (handler != null) handler.removeCallbacksAndMessages(null);
    if (thread != null) thread.quitSafely();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @SuppressWarnings("deprecation")
  private Notification notification(SenderStore store) {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Removing the old channel here drops the earlier notification channel on phones that still
    // have it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(OLD_CHANNEL) != null) {
      nm.deleteNotificationChannel(OLD_CHANNEL);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch =
          new NotificationChannel(CHANNEL, "Sending text messages", NotificationManager.IMPORTANCE_MIN);
      // Silent: no sound, no vibration, no badge.
      ch.setSound(null, null);
      ch.enableVibration(false);
      ch.setDescription(
          "Shown while this phone sends the carwash's text messages to customers.");
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }

    PendingIntent open =
        PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE);

    String cw = store != null && store.carwash != null && !store.carwash.isEmpty()
        ? store.carwash : "the carwash";
    return new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.sym_action_chat)
        .setContentTitle("Sending texts for " + cw)
        .setContentText("Texts to customers go out from this phone's SIM.")
        .setOngoing(true)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setContentIntent(open)
        .build();
  }

  private void cycle() {
    // A cycle already queued when stopping is set does nothing.
    if (stopping) return;
    // A wake during the last cycle queued this one beside that cycle's next run; this one replaces it.
    handler.removeCallbacksAndMessages(null);
    long next = PACE_MS;
    try {
      SenderStore store = SenderStore.load(this);
      if (store == null) {
        // There is no stored enrollment, so there is nothing to forget.
        finish(/* enrolled */ false);
        return;
      }

      // Results not yet reported go first; until they are, no new texts are claimed.
      if (!flush(store)) {
        schedule(PACE_MS);
        return;
      }

      JSONObject body = new JSONObject().put("state", SmsSender.state(this));
      String pushToken = SenderStore.pushToken(this);
      if (pushToken != null) body.put("pushToken", pushToken);
      Answer res = post(store, "/v1/sms/claim", body.toString());

      // The platform no longer accepts this device.
      if (res.revoked()) {
        finish(/* enrolled */ true);
        return;
      }
      if (res.code == 200) {
        JSONObject wire = new JSONObject(res.body);

        // This phone is no longer the carwash's sender.
        if (!wire.optBoolean("sender", false)) {
          finish(/* enrolled */ true);
          return;
        }
        JSONArray texts = wire.optJSONArray("texts");
        if (texts != null && texts.length() > 0) {
          JSONArray results = new JSONArray();
          // Texts left unsent when stopping turns true get no result in this report.
          for (int i = 0; i < texts.length() && !stopping; i++) {
            JSONObject t = texts.getJSONObject(i);
            // Each send can block for up to 60 s, so a batch of 10 can take ten minutes.
            SmsSender.Result r = SmsSender.send(this, t.optString("to"), t.optString("body"));
            JSONObject one = new JSONObject().put("id", t.getString("id")).put("sent", r.sent);
            if (!r.sent && r.error != null) one.put("error", r.error);
            results.put(one);
          }
          // Results are stored before they are reported. If the report fails, the next cycle
          // retries it ahead of any new claim.
          keep(results);
          flush(store);

          if (texts.length() >= BATCH) next = BACKLOG_MS;
        }
      }
    } catch (Exception e) {
      // Swallowed so the loop survives one failed round.
    }
    // Also reached after a swallowed exception, so a failed round waits PACE_MS.
    schedule(next);
  }

  private void schedule(long delayMs) {
    if (!stopping) handler.postDelayed(this::cycle, delayMs);
  }

  /**
   * Ends the loop. When the platform has dropped this device, the stored enrollment and push token
   * go too.
   */
  private void finish(boolean forgetEnrollment) {
    if (forgetEnrollment) {
      SenderStore.clear(this);
      dropPushToken();
    }
    stopping = true;
    stopSelf();
  }

  private void keep(JSONArray add) throws Exception {
    JSONArray out = new JSONArray(SenderStore.unreported(this));
    for (int i = 0; i < add.length(); i++) out.put(add.get(i));
    // Bounded: only the last 50 unreported results are kept.
    JSONArray trimmed = new JSONArray();
    // For example, 45 stored plus 10 new makes 55. Entries 5 to 54 are kept and the oldest 5 are
    // dropped.
    for (int i = Math.max(0, out.length() - 50); i < out.length(); i++) trimmed.put(out.get(i));
    SenderStore.setUnreported(this, trimmed.toString());
  }

  /** @return true when there is nothing left waiting to be reported */
  private boolean flush(SenderStore store) throws Exception {
    JSONArray pending = new JSONArray(SenderStore.unreported(this));
    if (pending.length() == 0) return true;
    Answer res = post(store, "/v1/sms/report", new JSONObject().put("results", pending).toString());
    // The platform no longer accepts this device, so the results can't be reported either.
    if (res.revoked()) finish(/* enrolled */ true);
    if (res.code != 200) return false;
    // Cleared only after a 200. Any other answer, but for the revocation above, keeps the results
    // for the next flush.
    SenderStore.setUnreported(this, "[]");
    return true;
  }

  private static final class Answer {
    final int code;
    final String body;
    final long serverDate;

    Answer(int code, String body, long serverDate) {
      this.code = code;
      this.body = body;
      this.serverDate = serverDate;
    }

    /** The platform no longer accepts this device. */
    boolean revoked() {
      return code == 401 || (code == 403 && body.contains("device_revoked"));
    }
  }

  private Answer post(SenderStore store, String path, String body) throws Exception {
    Answer res = postOnce(store, path, body);
    // Retried once, and only when the answer carries a positive serverTime. The offset becomes
    // serverTime minus now.
    if (res.code == 403 && res.body.contains("signature_stale")) {
      long serverTime = new JSONObject(res.body).optLong("serverTime", 0);
      if (serverTime > 0) {
        offset = serverTime - System.currentTimeMillis();
        res = postOnce(store, path, body);
      }
    }
    return res;
  }

  private Answer postOnce(SenderStore store, String path, String body) throws Exception {
    // Trailing slashes on api are stripped so the path does not start with a double slash.
    URL url = new URL(store.api.replaceAll("/+$", "") + path);
    byte[] payload = body.getBytes(StandardCharsets.UTF_8);
    long t1 = System.currentTimeMillis();
    DeviceSigner.Headers headers =
        DeviceSigner.sign(store.privateKey, "POST", url.getPath(), store.deviceId, t1 + offset, payload);

    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    try {
      conn.setRequestMethod("POST");
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.setDoOutput(true);
      conn.setRequestProperty("content-type", "application/json");
      conn.setRequestProperty("x-device-token", store.deviceToken);
      conn.setRequestProperty("x-suds-time", headers.time);
      conn.setRequestProperty("x-suds-nonce", headers.nonce);
      conn.setRequestProperty("x-suds-signature", headers.signature);
      conn.setFixedLengthStreamingMode(payload.length);
      try (OutputStream os = conn.getOutputStream()) {
        os.write(payload);
      }

      int code = conn.getResponseCode();
      long serverDate = conn.getHeaderFieldDate("Date", 0);
      if (serverDate > 0) {
        // Server clock against the midpoint of the request; adopted when it drifts more than 2s.
        long skew = serverDate - (t1 + System.currentTimeMillis()) / 2;
        if (Math.abs(skew - offset) > 2000) offset = skew;
      }
      // The error stream is read for codes of 400 and above so a 403 body can be searched for its
      // reason.
      return new Answer(code, read(code >= 400 ? conn.getErrorStream() : conn.getInputStream()), serverDate);
    } finally {
      conn.disconnect();
    }
  }

  private static String read(InputStream in) throws Exception {
    // An absent stream gives "", so the contains checks on the body never see null.
    if (in == null) return "";
    try (InputStream stream = in; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int read;
      while ((read = stream.read(chunk)) > 0) buffer.write(chunk, 0, read);
      return buffer.toString("UTF-8");
    }
  }
}
