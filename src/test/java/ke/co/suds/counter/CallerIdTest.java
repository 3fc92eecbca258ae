/*
 * Robolectric tests for caller ID, fed by cards the page sends through the Phone plugin and keyed
 * by the last nine digits of a number. A ring through CallerIdService, or a WhatsApp call
 * notification seen by WhatsAppCallListener, looks up the caller's card. It shows the card as a
 * window over other apps, or as a notification when overlays are not allowed. floating reads the
 * shadow window manager after running the main looper, and ring returns the service's response to
 * the call. setUp launches the page, sends the cards, allows overlays and clears the static
 * PhoneBook stub, so every test starts from the same cards and an empty phone book.
 */
package ke.co.suds.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import ke.co.suds.stubs.PhoneBook;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {
  /**
   * Cards keyed by the last nine digits, so "+254712345678" and "0712 345 678" both find the first
   * one. The second card has no gas flag, no customerId and a null place, and the tests show it
   * drawing a shorter card.
   */
  static final String CARDS = "{'712345678': {name: 'jane wanjiru', phone: '0712 345 678', visits: 1, last: 'Gas refill',"
      + " when: 'last week', gas: true, customerId: 'c1', place: 'Kilimani'},"
      + " '722000111': {name: 'Otieno Motors', phone: '0722000111', visits: 7, last: 'Full wash', place: null}}";
  final Context app = RuntimeEnvironment.getApplication();
  Page page;

  @Before
  public void setUp() throws Exception {
    page = Page.launch();
    // The cards travel as a JSON string inside the options. "Splash" is the business name that
    // later shows in the brand line as "Suds · Splash".
    Page.data(page.call("Phone", "setCards", new JSONObject().put("cards", new JSONObject(CARDS).toString())
        .put("business", "Splash").toString()));
    ShadowSettings.setCanDrawOverlays(true);
    // PhoneBook.numbers is static, so it is cleared here to keep one test's contacts out of the
    // next.
    PhoneBook.numbers.clear();
  }

  /** The cards floating over other apps, once the main thread has run. */
  static List<View> floating(Context app) {
    // Window additions are posted to the main thread, so they are run before the window list is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    // Keeps only windows holding a caller name view, which leaves out the activity's own window.
    return windows.stream().filter(view -> view.findViewById(R.id.caller_name) != null).collect(Collectors.toList());
  }

  static String text(View card, int id) {
    return ((TextView) card.findViewById(id)).getText().toString();
  }

  CallScreeningService.CallResponse ring(String number, int direction) {
    // A fresh service for each ring, so no state carries between calls.
    CallerIdService service = Robolectric.buildService(CallerIdService.class).create().get();
    service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:" + number))
        .setCallDirection(direction).build());
    // The response the service gave the system, which the tests check never blocks or rejects the
    // call.
    return shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
  }

  StatusBarNotification whatsApp(int id, String title) {
    // A call-category notification posted under the WhatsApp package. Its title is what the
    // listener matches against the phone book and cards, and its id tells one call's notification
    // from another's.
    Notification call = new Notification.Builder(app, "calls").setCategory(Notification.CATEGORY_CALL)
        .setContentTitle(title).setContentText("Incoming voice call").build();
    return new StatusBarNotification("com.whatsapp", "com.whatsapp", id, null, 10123, 0, call,
        Process.myUserHandle(), null, 0);
  }

  @Test
  public void thePageSetsUpCallerIdAndAsksForWhatItNeeds() throws Exception {
    assertEquals(new JSONObject(CARDS).toString(),
        new String(Files.readAllBytes(new File(app.getFilesDir(), "caller_cards.json").toPath())));
    assertEquals("No cards.", Page.error(page.call("Phone", "setCards", "{}")));
    RoleManager roles = app.getSystemService(RoleManager.class);
    shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
        new ComponentName(app, WhatsAppCallListener.class).flattenToString());
    // The screening role is available but not yet held, so status gives supported=true and
    // role=false.
    assertEquals("{\"supported\":true,\"role\":false,\"overlay\":true,\"contacts\":true,\"on\":true,\"whatsapp\":true}",
        Page.data(page.call("Phone", "status", "{}")).toString());

    // Sent without waiting, because the answer comes only once the system role dialog reports
    // back.
    page.send("role", "Phone", "askRole", "{}");
    android.content.Intent request = page.startedForResult().intent;
    assertEquals(RoleManager.ROLE_CALL_SCREENING, request.getStringExtra("android.intent.extra.ROLE_NAME"));
    shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
    // The role is marked held before the dialog result arrives, so the answer reports it as
    // granted.
    shadowOf(page.activity).receiveResult(request, Activity.RESULT_OK, null);
    assertTrue(Page.data(page.answer("role", 20_000)).getBoolean("role"));

    for (String[] ask : new String[][] {{"askOverlay", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
        {"askWhatsApp", Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS},
        {"openAppSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}}) {
      Page.data(page.call("Phone", ask[0], "{}"));
      assertEquals(ask[1], shadowOf(page.activity).getNextStartedActivity().getAction());
    }
    Page.data(page.call("Phone", "turnOff", "{}"));
    assertFalse(new File(app.getFilesDir(), "caller_cards.json").exists());
    assertFalse(Page.data(page.call("Phone", "status", "{}")).getBoolean("on"));
  }

  @Test
  public void aKnownCallerRingingShowsTheCardOverOtherApps() throws Exception {
    CallScreeningService.CallResponse response = ring("+254712345678", Call.Details.DIRECTION_INCOMING);
    assertFalse(response.getDisallowCall() || response.getRejectCall());
    View card = floating(app).get(0);
    assertEquals("Suds · Splash", text(card, R.id.caller_brand));
    assertEquals("Phone call", text(card, R.id.caller_source));
    assertEquals("JW", text(card, R.id.caller_avatar));
    assertEquals("jane wanjiru", text(card, R.id.caller_name));
    assertEquals("0712 345 678", text(card, R.id.caller_phone));
    assertEquals("New customer · 1 visit", text(card, R.id.caller_tag));
    assertEquals("Gas refill · last week", text(card, R.id.caller_last));
    assertEquals("Kilimani", text(card, R.id.caller_place));
    assertEquals("Take order", text(card, R.id.caller_primary));
    assertEquals(View.VISIBLE, card.findViewById(R.id.caller_open).getVisibility());
    card.findViewById(R.id.caller_primary).performClick();
    assertEquals("suds:sell/0712345678",
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(NoticeNotifier.EXTRA_OPEN));

    ring("0722000111", Call.Details.DIRECTION_INCOMING);
    // The earlier card may still be up, so the newest window is the last one in the list.
    card = floating(app).get(floating(app).size() - 1);
    assertEquals("Open Suds", text(card, R.id.caller_primary));
    assertEquals(View.GONE, card.findViewById(R.id.caller_open).getVisibility());
    assertEquals(View.GONE, card.findViewById(R.id.caller_place_box).getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
    assertTrue(floating(app).isEmpty());
  }

  @Test
  public void withoutOverlayANotificationShowsAndUnknownOutgoingOrOffShowNothing() throws Exception {
    ShadowSettings.setCanDrawOverlays(false);
    NotificationManager notices = app.getSystemService(NotificationManager.class);
    ring("0722000111", Call.Details.DIRECTION_INCOMING);
    Notification shown = shadowOf(notices).getAllNotifications().get(0);
    assertEquals("Otieno Motors · Phone call", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("★ Regular · 7 visits\nLast time: Full wash",
        shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals(Notification.CATEGORY_CALL, shown.category);

    notices.cancelAll();
    ShadowSettings.setCanDrawOverlays(true);
    ring("0799999999", Call.Details.DIRECTION_INCOMING);
    ring("0722000111", Call.Details.DIRECTION_OUTGOING);
    Page.data(page.call("Phone", "turnOff", "{}"));
    CallScreeningService.CallResponse response = ring("0722000111", Call.Details.DIRECTION_INCOMING);
    assertFalse(response.getDisallowCall());
    assertTrue(floating(app).isEmpty());
    assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
  }

  @Test
  public void aWhatsAppCallShowsTheCardOnceAndOnlyItsOwnRemovalDismissesIt() throws Exception {
    PhoneBook.numbers.put("Mama Jane", List.of("+254 712 345 678"));
    // Registers the stub as the contacts provider, so phone book lookups reach PhoneBook.numbers.
    Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    WhatsAppCallListener listener = Robolectric.buildService(WhatsAppCallListener.class).create().get();
    StatusBarNotification call = whatsApp(1, "Mama Jane");
    listener.onNotificationPosted(call);
    View card = floating(app).get(0);
    assertEquals("WhatsApp call", text(card, R.id.caller_source));
    assertEquals("jane wanjiru", text(card, R.id.caller_name));
    listener.onNotificationPosted(call);
    assertSame(card, floating(app).get(0));

    listener.onNotificationRemoved(whatsApp(2, "Someone else"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(1, floating(app).size());
    listener.onNotificationRemoved(call);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(floating(app).isEmpty());
  }

  @Test
  public void aCallerIsKnownByTheLastNineDigitsThenThePhoneBookThenTheCachedName() throws Exception {
    // lastNine keeps the digits and takes the final nine; a number with fewer than nine digits
    // gives null.
    assertEquals("712345678", CallerCard.lastNine("+254 712 345 678"));
    assertNull(CallerCard.lastNine("0712 34"));
    PhoneBook.numbers.put("Otieno Motors", List.of("0712345678"));
    Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    // A title that is a number is matched by its last nine digits.
    assertEquals("Otieno Motors", CallerCard.findByWhatsAppTitle(app, "+254 722 000 111").getString("name"));
    // The phone book comes before the cached names: this contact's number belongs to jane's card,
    // even though another card is named Otieno Motors.
    assertEquals("jane wanjiru", CallerCard.findByWhatsAppTitle(app, "Otieno Motors").getString("name"));
    // This padded, mixed-case title still finds the card named Otieno Motors.
    assertEquals("Otieno Motors", CallerCard.findByWhatsAppTitle(app, " OTIENO motors ").getString("name"));
    assertNull(CallerCard.findByWhatsAppTitle(app, "Nobody"));
  }
}
