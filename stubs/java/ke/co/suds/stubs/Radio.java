/*
 * Stand-in for the phone's radio behind SmsManager: Robolectric records each text, and this reports
 * on every part as the radio would, with the result code the network gives (RESULT_OK unless a test
 * sets another). It also gives the SIM's subscription id, which Robolectric leaves invalid.
 * Registered in robolectric.properties.
 */
package ke.co.suds.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class Radio extends ShadowSmsManager {
  /** The result code the network gives each part. */
  public static volatile int network = Activity.RESULT_OK;

  @Implementation
  protected int getSubscriptionId() {
    return 1;
  }

  @Override
  @Implementation
  protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
    super.sendTextMessage(to, sc, text, sent, delivered);
    report(sent);
  }

  @Override
  @Implementation
  protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
      ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
    super.sendMultipartTextMessage(to, sc, parts, sent, delivered);
    for (PendingIntent part : sent) report(part);
  }

  private static void report(PendingIntent sent) {
    try {
      sent.send(network);
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
  }
}
