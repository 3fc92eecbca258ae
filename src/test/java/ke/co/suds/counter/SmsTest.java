/*
 * Robolectric tests of sending texts. phone() readies the SIM, the SEND_SMS permission and the
 * Radio shadow's result code. Each test then sends through the page's Sms calls or SmsSender.send
 * and reads what the shadow SmsManager recorded. They also check the page's status answer, and
 * that the battery-optimisation request screen opens only while the app is not exempt.
 */
package ke.co.suds.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import ke.co.suds.stubs.Radio;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
  final Context app = RuntimeEnvironment.getApplication();

  /** A phone with a SIM and the permission to send texts, on a network that takes them. */
  static void phone(Context app) {
    // Radio.network is static and outlives a test, so it is reset to RESULT_OK here; SenderTest
    // relies on this too.
    Radio.network = Activity.RESULT_OK;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
  }

  @Before
  public void setUp() {
    phone(app);
  }

  @Test
  public void aLongTextFromThePageGoesOutInPartsAndIsReportedSent() throws Exception {
    Page page = Page.launch();
    // Five copies of the 45-character sentence make 225 characters, more than the 160 GSM
    // characters of a single text, so it must be split.
    String body = "Your car is washed and ready for collection. ".repeat(5);
    assertTrue(Page.data(page.call("Sms", "send", "{to:'+254712345678', body:'" + body + "'}")).getBoolean("sent"));
    ShadowSmsManager.TextMultipartParams sent =
        shadowOf(app.getSystemService(SmsManager.class)).getLastSentMultipartTextMessageParams();
    assertEquals("+254712345678", sent.getDestinationAddress());
    assertTrue(sent.getParts().size() > 1);
    // Rejoining the parts gives back the exact body, so splitting lost nothing.
    assertEquals(body, String.join("", sent.getParts()));

    JSONObject status = Page.data(page.call("Sms", "status", "{}"));
    assertTrue(status.getBoolean("sim"));
    assertEquals("granted", status.getString("permission"));
    assertTrue(status.getBoolean("background"));
    // No sender has been started in this test, so runningFor is null.
    assertTrue(status.isNull("runningFor"));
    assertFalse(status.getBoolean("batteryExempt"));
  }

  @Test
  public void aFailedSendSaysWhyInPlainWords() {
    assertEquals("There is no number or no message.", SmsSender.send(app, " ", "Hi").error);
    Radio.network = SmsManager.RESULT_ERROR_NO_SERVICE;
    SmsSender.Result noSignal = SmsSender.send(app, "0712345678", "Hi");
    assertFalse(noSignal.sent);
    assertEquals("The phone had no network signal.", noSignal.error);
    Radio.network = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
    assertEquals("The network did not take it. Check the SIM has airtime or an SMS bundle.",
        SmsSender.send(app, "0712345678", "Hi").error);
    // The network still returns a generic failure here, yet the SIM message wins, so the SIM is
    // checked before sending.
    shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
    assertEquals("This phone has no SIM card ready to send.", SmsSender.send(app, "0712345678", "Hi").error);
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
    // The SIM is still absent here, yet the permission message wins, so the permission is checked
    // before the SIM.
    assertEquals("Text messages are not allowed on this phone.", SmsSender.send(app, "0712345678", "Hi").error);
  }

  @Test
  public void theBatteryPageOpensOnlyWhileTheAppIsNotExempt() throws Exception {
    Page page = Page.launch();
    Page.data(page.call("Sms", "askBatteryExemption", "{}"));
    Intent opened = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, opened.getAction());
    // The request screen is opened for this app's own package URI.
    assertEquals("package:ke.co.suds.counter", opened.getDataString());

    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    Page.data(page.call("Sms", "askBatteryExemption", "{}"));
    // Once exempt, asking again starts no activity, so getNextStartedActivity gives null.
    assertNull(shadowOf(page.activity).getNextStartedActivity());
    assertTrue(Page.data(page.call("Sms", "status", "{}")).getBoolean("batteryExempt"));
  }
}
