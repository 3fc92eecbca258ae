package ke.co.suds.counter;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Recognises a customer and steers the cashier before they speak.
 *
 * Recognition needs no network call during a ring: known customers are read
 * from a local file, with a phone book lookup by name for WhatsApp calls.
 *
 * Presentation prefers a floating card over the top of the screen and
 * degrades to a rich notification when "draw over other apps" was not granted.
 */
final class CallerCard {
  /**
   * Used as both the notification id and the PendingIntent request code, so a newer fallback
   * notification replaces the previous one.
   */
  private static final int NOTICE_ID = 1493;
  /**
   * After 45 seconds the card hides itself, unless it has already been hidden or replaced.
   */
  private static final long SHOW_FOR_MS = 45_000;

  /** The floating panel currently on screen, and the source it was made for. */
  private static View showing;
  /**
   * Stays null for cards shown with no call key, and dismissFor(null) never matches; such a
   * card goes only by close, swipe, timeout or a newer card.
   */
  private static String showingFor;

  private CallerCard() {}

  /** The last nine digits — the one key callers and exports both carry. */
  static String lastNine(String phone) {
    if (phone == null) return null;
    // Example: "+254 712 345 678" gives "254712345678" and then "712345678". Anything with fewer
    // than nine digits gives null, so short codes and names never match a key.
    String digits = phone.replaceAll("\\D", "");
    return digits.length() < 9 ? null : digits.substring(digits.length() - 9);
  }

  /** The whole cache file, or null when the feature is off or there is no readable file. */
  private static JSONObject all(Context context) {
    // The "on" switch is checked before any file access; when it is off, every lookup finds
    // nothing.
    if (!PhonePlugin.prefs(context).getBoolean("on", false)) return null;
    try {
      File file = new File(context.getFilesDir(), PhonePlugin.FILE);
      if (!file.exists()) return null;
      return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  /** The known customer behind a phone number, or null when we do not know them. */
  static JSONObject find(Context context, String phone) {
    String key = lastNine(phone);
    // When the number has no key, the file is never read.
    JSONObject all = key == null ? null : all(context);
    return all == null ? null : all.optJSONObject(key);
  }

  /**
   * The known customer behind a WhatsApp chat title.
   *
   * Try, in order:
   *  1. the title as a number (some chats are titled with one);
   *  2. the numbers of phone book contacts whose display name is the title;
   *  3. the title compared, ignoring case, with the names in the cache.
   */
  static JSONObject findByWhatsAppTitle(Context context, String name) {
    if (name == null) return null;
    String wanted = name.trim();
    if (wanted.isEmpty()) return null;
    // A plain name has fewer than nine digits, so this step returns null without reading the file.
    JSONObject byNumber = find(context, wanted);
    if (byNumber != null) return byNumber;
    // Display names must match exactly. The query needs contacts permission; without it a
    // SecurityException skips this step and step 3 still runs.
    try (Cursor cursor = context.getContentResolver().query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = ?", new String[] {wanted}, null)) {
      while (cursor != null && cursor.moveToNext()) {
        JSONObject card = find(context, cursor.getString(0));
        if (card != null) return card;
      }
    } catch (SecurityException ignored) {
    }
    JSONObject all = all(context);
    if (all == null) return null;
    Iterator<String> keys = all.keys();
    // When two cached customers share a name, whichever the iteration reaches first wins.
    while (keys.hasNext()) {
      JSONObject card = all.optJSONObject(keys.next());
      if (card != null && wanted.equalsIgnoreCase(card.optString("name").trim())) return card;
    }
    return null;
  }

  // --- presentation -----------------------------------------------------------

  /** Show the card, or a notification in its place, on the UI thread. */
  static void present(Context context, JSONObject card, String source, String callKey) {
    Context app = context.getApplicationContext();
    String brand = PhonePlugin.prefs(app).getString("business", "");
    // Without overlay permission the notification is posted right away, on the caller's thread.
    if (!Settings.canDrawOverlays(app)) {
      notify(app, card, source, brand);
      return;
    }
    // Windows are added and views touched only on the main thread, which is also the only thread
    // that reads or writes showing and showingFor.
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        show(app, card, source, brand, callKey);
      } catch (Exception e) {
        // Any failure while building or adding the card falls back to the notification, so the
        // customer is still shown.
        notify(app, card, source, brand);
      }
    });
  }

  /** The call it was made for has been answered or has ended — let it go. */
  static void dismissFor(String callKey) {
    new Handler(Looper.getMainLooper()).post(() -> {
      // Only the card made for this call key is hidden; a newer card for another call stays.
      if (callKey != null && callKey.equals(showingFor) && showing != null) {
        hide(showing.getContext());
      }
    });
  }

  /**
   * Takes the first letter of up to two words, skipping words that do not start with a letter.
   * "jane wanjiru" gives "JW", "254 Motors" gives "M", and "" gives "#".
   */
  private static String initials(String name) {
    StringBuilder out = new StringBuilder();
    for (String part : name.trim().split("\\s+")) {
      if (part.isEmpty()) continue;
      if (Character.isLetter(part.charAt(0))) out.append(Character.toUpperCase(part.charAt(0)));
      if (out.length() == 2) break;
    }
    return out.length() > 0 ? out.toString() : "#";
  }

  /** What the customer had last time, and when. */
  private static String lastLine(JSONObject card) {
    String when = card.optString("when");
    // Example: last "Full wash" and when "last week" give "Full wash · last week"; with no when,
    // only "Full wash".
    return card.optString("last") + (when.isEmpty() ? "" : " · " + when);
  }

  private static String tag(JSONObject card) {
    // A missing count reads as 1, so such a card is tagged as a new customer. Five or more visits
    // earns "★ Regular", and zero or below shows only the count.
    int visits = card.optInt("visits", 1);
    String word = visits + (visits == 1 ? " visit" : " visits");
    if (visits >= 5) return "★ Regular · " + word;
    if (visits == 1) return "New customer · 1 visit";
    return word;
  }

  private static void show(Context context, JSONObject card, String source, String brand, String callKey) {
    WindowManager windowManager = context.getSystemService(WindowManager.class);
    // Clears any earlier card first, so at most one floating card exists.
    hide(context);

    float density = context.getResources().getDisplayMetrics().density;
    // Inflate with the app's theme.
    View view = LayoutInflater.from(new ContextThemeWrapper(
        context, R.style.AppTheme)).inflate(R.layout.caller_card, null);

    String name = card.optString("name");
    String phone = card.optString("phone");
    // isNull covers both a missing key and JSON null; optString would turn JSON null into the text
    // "null".
    String customerId = card.isNull("customerId") ? "" : card.optString("customerId");
    String place = card.isNull("place") ? "" : card.optString("place");
    boolean gas = card.optBoolean("gas");
    // CallerIdService passes "Phone call", so only sources starting with "WhatsApp" get the
    // WhatsApp pill.
    boolean whatsApp = source.startsWith("WhatsApp");

    ((TextView) view.findViewById(R.id.caller_brand)).setText(
        brand.isEmpty() ? "Suds customer" : "Suds · " + brand);
    TextView sourcePill = view.findViewById(R.id.caller_source);
    sourcePill.setText(whatsApp ? "WhatsApp call" : "Phone call");
    if (whatsApp) {
      sourcePill.setBackgroundResource(R.drawable.caller_chip_wa);
      sourcePill.setTextColor(0xFF0B3D22);
    }
    ((TextView) view.findViewById(R.id.caller_avatar)).setText(initials(name));
    ((TextView) view.findViewById(R.id.caller_name)).setText(name);
    ((TextView) view.findViewById(R.id.caller_phone)).setText(phone);
    ((TextView) view.findViewById(R.id.caller_tag)).setText(tag(card));
    ((TextView) view.findViewById(R.id.caller_last)).setText(lastLine(card));
    if (place.isEmpty()) {
      view.findViewById(R.id.caller_place_box).setVisibility(View.GONE);
    } else {
      ((TextView) view.findViewById(R.id.caller_place)).setText(place);
    }

    TextView primary = view.findViewById(R.id.caller_primary);
    TextView open = view.findViewById(R.id.caller_open);
    String digits = phone.replaceAll("\\D", "");
    // With no customer id, the link opens the customer list instead of one customer.
    String customerLink = customerId.isEmpty() ? "suds:customers" : "suds:customer/" + customerId;
    // Gas customers get two actions. "Take order" opens a sale for this number, and the second
    // button opens the customer.
    if (gas) {
      primary.setText("Take order");
      primary.setOnClickListener(v -> openApp(context, "suds:sell/" + digits));
      open.setOnClickListener(v -> openApp(context, customerLink));
    } else {
      primary.setText(customerId.isEmpty() ? "Open Suds" : "Customer");
      primary.setOnClickListener(v -> openApp(context, customerLink));
      open.setVisibility(View.GONE);
    }
    view.findViewById(R.id.caller_wa).setOnClickListener(v -> {
      hide(context);
      Intent wa = new Intent(
          Intent.ACTION_VIEW, Uri.parse("https://wa.me/254" + lastNine(digits)));
      wa.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // If nothing can open the link, the failure is ignored; the card is already gone.
      try { context.startActivity(wa); } catch (Exception ignored) {}
    });
    view.findViewById(R.id.caller_close).setOnClickListener(v -> hide(context));
    swipeAway(view, context, density);

    // The overlay window type needs the permission checked in present. Not focusable leaves
    // keyboard and focus with the app underneath.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        android.graphics.PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP;
    params.y = (int) (56 * density);
    // Screen width less 24dp, capped at 460dp. At density 2 on a 1080px screen: min(1080-48, 920)
    // gives 920px.
    params.width = Math.min(
        context.getResources().getDisplayMetrics().widthPixels - (int) (24 * density), (int) (460 * density));
    windowManager.addView(view, params);
    showing = view;
    showingFor = callKey;

    view.setAlpha(0f);
    view.setTranslationY(-60 * density);
    view.animate().alpha(1f).translationY(0f).setDuration(380)
        .setInterpolator(new OvershootInterpolator(1.1f))
        .start();
    // Hides only if this same view is still showing, so it never removes a later card.
    view.postDelayed(() -> { if (showing == view) hide(context); }, SHOW_FOR_MS);
  }

  /** Drag the card up or sideways to dismiss it, as on every notification. */
  private static void swipeAway(View card, Context context, float density) {
    // Raw screen coordinates are used because the view itself moves under the finger.
    final float[] down = new float[2];
    card.setOnTouchListener((v, event) -> {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          down[0] = event.getRawX();
          down[1] = event.getRawY();
          return true;
        case MotionEvent.ACTION_MOVE:
          float dx = event.getRawX() - down[0];
          float dy = Math.min(0, event.getRawY() - down[1]); // upwards only
          v.setTranslationX(dx);
          v.setTranslationY(dy);
          // Fades linearly with combined travel and is fully transparent at 240dp.
          v.setAlpha(1f - Math.min(1f, (Math.abs(dx) + Math.abs(dy)) / (240 * density)));
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // Past 100dp sideways or 60dp up the card dismisses. A cancel is judged like a release,
          // and anything less springs back.
          boolean gone = Math.abs(v.getTranslationX()) > 100 * density
              || v.getTranslationY() < -60 * density;
          if (gone) hide(context);
          else v.animate().translationX(0).translationY(0).alpha(1f).setDuration(200)
              .setInterpolator(new DecelerateInterpolator()).start();
          return true;
      }
      return false;
    });
  }

  private static void openApp(Context context, String link) {
    // The new-task flag is required when starting an activity from the application context.
    // Single-top reuses MainActivity when it is already on top.
    hide(context);
    context.startActivity(new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra(NoticeNotifier.EXTRA_OPEN, link));
  }

  /** Take the floating card off the screen. */
  static void hide(Context context) {
    // Safe to call repeatedly. State is cleared at once, so the timeout or a second tap finds
    // nothing to hide, and the window is removed after the 180ms fade.
    if (showing == null) return;
    View view = showing;
    showing = null;
    showingFor = null;
    WindowManager windowManager = context.getSystemService(WindowManager.class);
    view.animate().alpha(0f).translationY(-40 * context.getResources().getDisplayMetrics().density)
        .setDuration(180)
        .withEndAction(() -> {
          try { windowManager.removeView(view); } catch (Exception ignored) {}
        })
        .start();
  }

  // --- fallback notification --------------------------------------------------

  /** Used when the card cannot be drawn over other apps. */
  private static void notify(Context context, JSONObject card, String source, String brand) {
    NoticeNotifier.ensureChannel(context);
    String place = card.isNull("place") ? "" : card.optString("place");
    String text = tag(card) + "\nLast time: " + lastLine(card)
        + (place.isEmpty() ? "" : "\nDelivered to: " + place);
    // The fixed request code with UPDATE_CURRENT means each fallback reuses one PendingIntent.
    // Tapping always opens the customer list.
    PendingIntent intent = PendingIntent.getActivity(context, NOTICE_ID,
        new Intent(context, MainActivity.class)
            .putExtra(NoticeNotifier.EXTRA_OPEN, "suds:customers"),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NoticeNotifier.CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_suds)
        .setColor(0xFF1F3D34)
        .setContentTitle(card.optString("name") + " · " + source)
        .setContentText(lastLine(card))
        .setSubText(brand.isEmpty() ? "Suds customer" : brand)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setContentIntent(intent)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setTimeoutAfter(90_000)
        .setAutoCancel(true);
    context.getSystemService(NotificationManager.class).notify(NOTICE_ID, builder.build());
  }
}
