package ke.co.suds.counter;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends a text from this phone's own SIM and reports back whether it went.
 */
final class SmsSender {
  /** How long to wait for Android to report on every part of a text. */
  private static final long TIMEOUT_MS = 60_000L;

  /**
   * One thread, started on first use and kept for the life of the process, receives every sent
   * report. Reports can then arrive while the sending thread is blocked waiting for them.
   */
  private static Handler receiverHandler;

  private SmsSender() {}

  /** Whether this app holds the permission to send texts. */
  static boolean permitted(Context context) {
    return ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** Whether the phone's SIM reports {@code SIM_STATE_READY}. */
  static boolean simReady(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
  }

  /** The sender's state as reported to the platform, derived from the same facts the sender uses. */
  static String state(Context context) {
    if (!permitted(context)) return "needs_permission";
    return simReady(context) ? "ready" : "no_sim";
  }

  /**
   * Synchronized so two first sends at once still create only one thread.
   */
  private static synchronized Handler handler() {
    if (receiverHandler == null) {
      HandlerThread t = new HandlerThread("suds-sms-results");
      t.start();
      receiverHandler = new Handler(t.getLooper());
    }
    return receiverHandler;
  }

  static final class Result {
    final boolean sent;

    /** Why it failed, in plain words, or {@code null} when it went. */
    final String error;

    Result(boolean sent, String error) {
      this.sent = sent;
      this.error = error;
    }
  }

  /**
   * Sends one text and waits for Android to say what happened. Blocking, so callers must be off the
   * main thread.
   *
   * <p>A long message goes out in parts, each with its own sent report; the text counts as sent only
   * when every part reported success.
   */
  static Result send(Context context, String to, String body) {
    Context app = context.getApplicationContext();
    // A number of only spaces is refused. A body of only spaces is still sent.
    if (to == null || to.trim().isEmpty() || body == null || body.isEmpty()) {
      return new Result(false, "There is no number or no message.");
    }
    if (!permitted(app)) return new Result(false, "Text messages are not allowed on this phone.");
    if (!simReady(app)) return new Result(false, "This phone has no SIM card ready to send.");

    SmsManager sms = smsManager(app);
    ArrayList<String> parts = sms.divideMessage(body);

    // A fresh action per text, pinned to our own package, so this receiver hears only this text.
    String action = app.getPackageName() + ".SMS_SENT." + UUID.randomUUID();

    // One count per part. The wait ends only when every part has reported.
    CountDownLatch done = new CountDownLatch(parts.size());
    // Only the first failure is kept. The lock is needed because the receiver thread writes it and
    // the sending thread reads it.
    String[] failed = new String[] {null};

    BroadcastReceiver onSent = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent i) {
        if (getResultCode() != Activity.RESULT_OK) {
          synchronized (failed) {
            if (failed[0] == null) failed[0] = describe(getResultCode());
          }
        }
        done.countDown();
      }
    };

    // IMMUTABLE: the result code alone says whether it went, so nothing needs to be filled in.
    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT;
    // Registered before anything is sent, so no report can arrive unheard.
    ContextCompat.registerReceiver(
        app, onSent, new IntentFilter(action), null, handler(), ContextCompat.RECEIVER_NOT_EXPORTED);

    try {
      ArrayList<PendingIntent> sentIntents = new ArrayList<>();
      for (int i = 0; i < parts.size(); i++) {
        // The request code i keeps each part's PendingIntent distinct. With the same action and
        // code, Android would hand back one shared intent.
        sentIntents.add(PendingIntent.getBroadcast(
            app, i, new Intent(action).setPackage(app.getPackageName()), flags));
      }
      try {
        if (parts.size() == 1) {
          sms.sendTextMessage(to, null, body, sentIntents.get(0), null);
        } else {
          sms.sendMultipartTextMessage(to, null, parts, sentIntents, null);
        }
      } catch (Exception e) {
        // No reports will follow a refused send. The finally block still unregisters the receiver.
        return new Result(false, "The phone refused to send it.");
      }

      boolean reported = true;
      try {
        // A single 60 s limit covers all parts together, not each part.
        if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) reported = false;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        reported = false;
      }
      if (!reported) return new Result(false, "The phone did not say whether it went.");
      synchronized (failed) {
        return failed[0] == null ? new Result(true, null) : new Result(false, failed[0]);
      }
    } finally {
      try {
        app.unregisterReceiver(onSent);
      } catch (IllegalArgumentException ignored) {
      }
    }
  }

  @SuppressWarnings("deprecation")
  private static SmsManager smsManager(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      SmsManager m = context.getSystemService(SmsManager.class);
      if (m != null) return m;
    }
    // The default SMS subscription.
    return SmsManager.getDefault();
  }

  /**
   * Any code not listed here, including the generic failure, gets the airtime message.
   */
  private static String describe(int resultCode) {
    switch (resultCode) {
      case SmsManager.RESULT_ERROR_RADIO_OFF:
        return "The phone's mobile network was off.";
      case SmsManager.RESULT_ERROR_NULL_PDU:
        return "The phone could not make the message.";
      case SmsManager.RESULT_ERROR_NO_SERVICE:
        return "The phone had no network signal.";
      default:
        return "The network did not take it. Check the SIM has airtime or an SMS bundle.";
    }
  }
}
