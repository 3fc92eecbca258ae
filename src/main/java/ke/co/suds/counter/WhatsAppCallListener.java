package ke.co.suds.counter;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

/**
 * Watches WhatsApp's call notifications and shows the caller card for an incoming call from a
 * known customer, dismissing it when the notification goes away.
 */
public class WhatsAppCallListener extends NotificationListenerService {
  /**
   * The key of the one call whose card is showing. A second ringing call replaces it.
   */
  private static String ringing;

  private static boolean fromWhatsApp(String pkg) {
    // WhatsApp and WhatsApp Business.
    return "com.whatsapp".equals(pkg) || "com.whatsapp.w4b".equals(pkg);
  }

  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {
    if (!fromWhatsApp(sbn.getPackageName())) return;
    Notification n = sbn.getNotification();
    if (!Notification.CATEGORY_CALL.equals(n.category)) return;
    Bundle extras = n.extras;
    CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
    // Only a ringing call: it carries a full-screen intent or says "incoming".
    boolean incoming = n.fullScreenIntent != null
        || (text != null && text.toString().toLowerCase().contains("incoming"));
    if (!incoming) return;
    // WhatsApp re-posts the same notification while it rings; show the card once.
    if (sbn.getKey().equals(ringing)) return;

    CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
    JSONObject card = title == null ? null
        : CallerCard.findByWhatsAppTitle(this, title.toString());
    // Unknown callers leave ringing unset, so each re-post of the same notification is looked up
    // again.
    if (card == null) return;
    ringing = sbn.getKey();
    CallerCard.present(this, card,
        text != null && text.toString().toLowerCase().contains("video")
            ? "WhatsApp video call" : "WhatsApp call", ringing);
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {
    // Removals of any other notification are ignored.
    if (!sbn.getKey().equals(ringing)) return;
    ringing = null;
    CallerCard.dismissFor(sbn.getKey());
  }
}
