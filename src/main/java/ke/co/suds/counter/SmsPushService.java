package ke.co.suds.counter;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCM messages arrive here.
 *
 * <p>Three things are handled: a notice to put on his screen, a nudge that
 * the sender has work to do, and a fresh token for this phone. Anything
 * else is answered by doing nothing.
 */
public class SmsPushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload's "type" is read. A missing or unknown type does nothing.
        String type = message.getData().get("type");

        if ("notice".equals(type)) {
            // Shown only for devices this phone agreed to.
            if (PushStore.has(this, message.getData().get("deviceId"))) {
                NoticeNotifier.show(this, message.getData());
            }
            return;
        }

        if ("sms_due".equals(type)) {
            // Only while sending is turned on for this phone.
            if (!SenderStore.isOn(this)) {
                return;
            }
            try {
                // A failed wake is dropped. This message does not retry it.
                SmsSenderService.wake(this);
            } catch (Exception ignored) {
            }
        }
    }

    // While sending is on, keep the new token and wake the sender.
    @Override
    public void onNewToken(String token) {
        // A token that arrives while sending is off is not kept.
        if (!SenderStore.isOn(this)) {
            return;
        }
        SenderStore.setPushToken(this, token);
        try {
            SmsSenderService.wake(this);
        } catch (Exception ignored) {
        }
    }
}
