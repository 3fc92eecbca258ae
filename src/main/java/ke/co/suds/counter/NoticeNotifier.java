package ke.co.suds.counter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Map;

/**
 * Shows a server-sent Suds notice as a system notification.
 *
 * Posting under the notice's deliveryId means the same notice replaces itself
 * rather than appearing twice.
 */
final class NoticeNotifier {
  /**
   * Once a channel is created, the app cannot change its importance or vibration. New settings
   * need a new id.
   */
  static final String CHANNEL = "suds_notices";
  /** Intent extra carrying a Suds app link to open when the notice is tapped. */
  static final String EXTRA_OPEN = "suds_open";

  /**
   * Deleted on every call for as long as it exists.
   */
  private static final String OLD_CHANNEL = "notices";
  /** Two short pulses. */
  private static final long[] BUZZ = { 0, 250, 150, 250 };

  private NoticeNotifier() {}

  /** Create the channel once, and drop the one an older build left behind. */
  static void ensureChannel(Context context) {
    // Channels exist only from Android O.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    if (manager.getNotificationChannel(OLD_CHANNEL) != null) {
      manager.deleteNotificationChannel(OLD_CHANNEL);
    }
    // An existing channel is left as it is; the settings below apply only at first creation.
    if (manager.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL, "Notices from Suds", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Messages to the owner about the carwash's account.");
    channel.enableVibration(true);
    channel.setVibrationPattern(BUZZ);
    channel.enableLights(true);
    manager.createNotificationChannel(channel);
  }

  /**
   * Post the notice from its data fields: deliveryId and title are required,
   * body, link and carwash are optional.
   */
  static void show(Context context, Map<String, String> data) {
    String deliveryId = data.get("deliveryId");
    String title = data.get("title");
    if (deliveryId == null || title == null) return;
    String body = data.get("body") != null ? data.get("body") : "";
    ensureChannel(context);

    // Open inside the app at the page the server chose, if it is a Suds link.
    String link = data.get("link");
    // Only links starting with "suds:" are passed on; anything else, or no link, opens "notices".
    String open = link != null && link.startsWith("suds:") ? link : "notices";
    Intent tap = new Intent(context, MainActivity.class)
        .putExtra(EXTRA_OPEN, open)
        // Reuse the activity when it is already on top instead of stacking a copy.
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // The same deliveryId gives the same request code, so a repeat updates the earlier tap intent
    // instead of adding one.
    int requestCode = deliveryId.hashCode();
    PendingIntent pending = PendingIntent.getActivity(
        context, requestCode, tap,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_suds)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_SOUND)
        .setVibrate(BUZZ)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setContentIntent(pending)
        .setAutoCancel(true);
    String carwash = data.get("carwash");
    if (carwash != null && !carwash.isEmpty()) builder.setSubText(carwash);

    try {
      // The "notice" tag keeps these apart from the untagged caller notification posted under
      // CallerCard's id.
      NotificationManagerCompat.from(context).notify("notice", requestCode, builder.build());
      // Mark it shown only once it has been posted.
      PushStore.markShown(context, deliveryId);
    } catch (SecurityException ignored) {
      // Notification permission denied.
    }
  }
}
