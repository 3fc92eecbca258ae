package ke.co.suds.counter;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import org.json.JSONObject;

/**
 * Recognises a number the moment it rings.
 *
 * Only incoming calls are looked up; a number that is not a known customer
 * gets no card.
 */
public class CallerIdService extends CallScreeningService {
  @Override
  public void onScreenCall(Call.Details details) {
    // Never block a call: decide "allow as is", card or no card.
    respondToCall(details, new CallResponse.Builder().build());
    // The call was already allowed above; only incoming rings go on to a lookup.
    if (details.getCallDirection() != Call.Details.DIRECTION_INCOMING) return;
    Uri handle = details.getHandle();
    // The number is the tel: handle without its scheme. With no handle it is null, and find
    // returns null.
    String number = handle == null ? null : handle.getSchemeSpecificPart();
    JSONObject card = CallerCard.find(this, number);
    if (card != null) CallerCard.present(this, card, "Phone call", null);
  }
}
