/*
 * Robolectric tests of the background sender against a local Platform server. Each test makes an
 * Ed25519 key pair, gives the public half to Platform and the private seed to the sender, either
 * through SenderStore.save or the page's startSender call. It then wakes SmsSenderService and
 * checks what the platform recorded. started() picks up the start request the app issued and runs
 * it through a ServiceController kept in services, so tearDown can destroy each service before the
 * server stops. Tests steer the platform's fields (revoked, sender, reportsDown, clockAheadMs,
 * duringClaim, batch) to reach each path.
 */
package ke.co.suds.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import ke.co.suds.stubs.AndroidKeyStore;
import ke.co.suds.stubs.Platform;

import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.KeyPairGenerator;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {
  final Context app = RuntimeEnvironment.getApplication();
  final List<ServiceController<SmsSenderService>> services = new ArrayList<>();
  Platform platform;
  String privateKey;

  @Before
  public void setUp() throws Exception {
    // The SIM, SEND_SMS permission and RESULT_OK network let queued texts actually go out.
    SmsTest.phone(app);
    // A fresh keystore per test, so no key made in an earlier test is found.
    AndroidKeyStore.install();
    KeyPair device = new KeyPairGenerator().generateKeyPair();
    // The 32-byte Ed25519 seed, base64url without padding, comes to 43 characters.
    privateKey = Base64.getUrlEncoder().withoutPadding().encodeToString(((EdDSAPrivateKey) device.getPrivate()).getSeed());
    platform = new Platform("dev-1", "token-1", ((EdDSAPublicKey) device.getPublic()).getAbyte());
  }

  @After
  public void tearDown() {
    for (ServiceController<SmsSenderService> service : services) service.destroy();
    platform.close();
  }

  /** Builds and starts the service that was asked for, as the system would. */
  SmsSenderService started() {
    // Takes the oldest start request not yet read; the assert fails if a different service was
    // started first.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(SmsSenderService.class.getName(), intent.getComponent().getClassName());
    ServiceController<SmsSenderService> service = Robolectric.buildService(SmsSenderService.class, intent);
    services.add(service);
    return service.create().startCommand(0, 1).get();
  }

  SmsSenderService enrolled() throws Exception {
    // Enrolls directly through SenderStore, bypassing the page, then asks for the service to
    // start.
    SenderStore.save(app, platform.api(), "dev-1", "token-1", privateKey, "Splash");
    SmsSenderService.wake(app);
    return started();
  }

  static void push(String type, String token) {
    SmsPushService service = Robolectric.buildService(SmsPushService.class).create().get();
    Bundle data = new Bundle();
    data.putString("type", type);
    // A null token sends a data message of the given type; otherwise only onNewToken is called and
    // type goes unused.
    if (token == null) service.onMessageReceived(new RemoteMessage(data)); else service.onNewToken(token);
  }

  @Test
  public void thePageStartsTheSenderWhichSendsWhatThePlatformQueuesAndReportsIt() throws Exception {
    Page page = Page.launch();
    platform.queue("t1", "+254712345678", "Your car is ready");
    Page.data(page.call("Sms", "startSender", "{api:'" + platform.api() + "', deviceId:'dev-1', deviceToken:"
        + "'token-1', privateKey:'" + privateKey + "', carwash:'Splash'}"));
    String kept = app.getSharedPreferences("suds_sms_sender", 0).getString("deviceToken", "");
    // The stored device token must be present but not hold the plain token given to startSender.
    assertFalse(kept.isEmpty() || kept.contains("token-1"));
    SmsSenderService service = started();
    assertEquals("Sending texts for Splash",
        shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

    Page.until(() -> platform.reports.size() == 1);
    assertEquals("{\"id\":\"t1\",\"sent\":true}", platform.reports.get(0).toString());
    assertEquals("Your car is ready",
        shadowOf(app.getSystemService(SmsManager.class)).getLastSentTextMessageParams().getText());
    // The claim body the sender posts carries state "ready".
    assertEquals("ready", platform.claims.get(0).getString("state"));
    assertEquals("dev-1", Page.data(page.call("Sms", "status", "{}")).getString("runningFor"));

    platform.queue("t2", "+254712345679", "Thank you");
    // An sms_due push alone is enough to bring out the second queued text.
    push("sms_due", null);
    Page.until(() -> platform.reports.size() == 2);
    push(null, "push-2");
    // A new push token is sent as pushToken in a later claim.
    Page.until(() -> platform.claims.get(platform.claims.size() - 1).optString("pushToken").equals("push-2"));

    Page.data(page.call("Sms", "stopSender", "{}"));
    assertFalse(SenderStore.isOn(app));
    // stopSender both turns SenderStore off and asks the system to stop the service.
    assertEquals(SmsSenderService.class.getName(),
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void theSignedStringIsTheCanonicalOneAndAStaleClockIsLearnedAndRetriedOnce() throws Exception {
    // The method "post" is upper-cased to POST, and the fields are joined by newlines after the
    // "suds-sig/1" prefix.
    assertEquals("suds-sig/1\nPOST\n/v1/sms/claim\ndev-1\n42\nnonce\nhash",
        DeviceSigner.signingString("post", "/v1/sms/claim", "dev-1", 42, "nonce", "hash"));
    // Ten minutes is beyond the platform's five-minute window. The first claim is refused as
    // signature_stale with serverTime, and stale == 1 with one accepted claim shows a single
    // corrected retry.
    platform.clockAheadMs = 10 * 60_000;
    enrolled();
    Page.until(() -> platform.claims.size() == 1);
    assertEquals(1, platform.stale);
  }

  @Test
  public void theSenderStopsAndForgetsWhenRevokedOrNoLongerTheSender() throws Exception {
    platform.revoked = true;
    SmsSenderService revoked = enrolled();
    Page.until(() -> shadowOf(revoked).isStoppedBySelf());
    assertFalse(SenderStore.isOn(app));

    platform.revoked = false;
    platform.sender = false;
    SmsSenderService dropped = enrolled();
    Page.until(() -> shadowOf(dropped).isStoppedBySelf());
    assertFalse(SenderStore.isOn(app));
    // Only one claim is recorded because the revoked device's claim was refused before being
    // recorded; the second enrollment's claim was accepted but answered sender false.
    assertEquals(1, platform.claims.size());

    platform.sender = true;
    platform.reportsDown = true;
    platform.queue("t1", "0712345610", "Hi");
    SmsSenderService unreported = enrolled();
    // With reports failing, the sent result stays in SenderStore as unreported; revocation then
    // still stops the service.
    Page.until(() -> SenderStore.unreported(app).contains("t1"));
    platform.revoked = true;
    SmsSenderService.wake(app);
    Page.until(() -> shadowOf(unreported).isStoppedBySelf());
    assertFalse(SenderStore.isOn(app));
  }

  @Test
  public void aWakeDuringACycleLeavesOneChainOfCycles() throws Exception {
    platform.queue("t1", "0712345610", "Hi");
    platform.duringClaim = () -> {
      // Cleared before waking, so the wake happens during the first claim only.
      platform.duringClaim = null;
      SmsSenderService.wake(app);
    };
    SmsSenderService service = enrolled();
    Page.until(() -> platform.claims.size() == 2);
    Field handler = SmsSenderService.class.getDeclaredField("handler");
    handler.setAccessible(true);
    // The service's handler is private, so its looper is reached by reflection to run any pending
    // cycles by hand.
    ShadowLooper cycles = shadowOf(((Handler) handler.get(service)).getLooper());
    cycles.idle();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
    cycles.idle();
    // Thirty seconds on, exactly one more claim arrives, so the wake during the claim did not
    // start a second repeating chain.
    assertEquals(3, platform.claims.size());
  }

  @Test
  public void unreportedResultsAreKeptTrimmedAndReportedBeforeTheNextClaim() throws Exception {
    platform.reportsDown = true;
    for (int i = 0; i < 55; i++) platform.queue("t" + i, "07123456" + (10 + i), "Hi");
    platform.batch = 55;
    enrolled();
    Page.until(() -> SenderStore.unreported(app).contains("t54"));
    JSONArray kept = new JSONArray(SenderStore.unreported(app));
    // 55 results failed to report and 50 are kept: t0 to t4, the oldest, were dropped, so the
    // first kept is t5.
    assertEquals(50, kept.length());
    assertEquals("t5", kept.getJSONObject(0).getString("id"));

    platform.reportsDown = false;
    SmsSenderService.wake(app);
    Page.until(() -> platform.claims.size() == 2);
    // By the time the second claim is recorded, all 50 kept results have been reported and the
    // store is emptied.
    assertEquals(50, platform.reports.size());
    assertEquals("[]", SenderStore.unreported(app));
  }
}
