/*
 * Drives CallBlockerService.onScreenCall with built call details and reads back the response it
 * passes to respondToCall, encoded as three flag digits. One test lists contacts with different
 * block types and sets a hidden-caller filter during a fresh trial. The other shows that an
 * expired trial lets every call through until a purchase is recorded.
 */
package app.blocklist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.CallDetailsBuilder;

import pt.easyandroid.callblocker.R;

public class CallBlockerServiceTest extends RobolectricBase {

    /** The response as disallow, reject and silence flags, e.g. "110" for a rejected call. */
    private String screen(String number, int direction) {
        CallBlockerService service = Robolectric.setupService(CallBlockerService.class);
        service.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(direction)
                .setHandle(number == null ? null : Uri.fromParts("tel", number, null)).build());
        // Robolectric records the last respondToCall input; get() fails if the service never
        // responded.
        CallResponse response = shadowOf(service).getLastRespondToCallInput().get().getCallResponse();
        return (response.getDisallowCall() ? "1" : "0") + (response.getRejectCall() ? "1" : "0") + (response.getSilenceCall() ? "1" : "0");
    }

    private String screen(String number) {
        return screen(number, Call.Details.DIRECTION_INCOMING);
    }

    @Test
    public void blocksListedContactsAndFiltersWhileLicensed() {
        grantContacts();
        // Installed just now, so the 30-minute trial is running and the service screens calls.
        installedSecondsAgo(0);
        contacts.addContact(1, "amy-key", "Amy", "555-0001", false);
        contacts.addContact(2, "bob-key", "Bob", "555-0002", true);
        contacts.addContact(3, "cat-key", "Cat", "555-0003", false);
        list("amy-key", 1);
        list("bob-key", 3);
        TrialPrefs.getPrefs(app).edit().putString(app.getString(R.string.aa_pref_hidden_numbers_key), "BLOCK_TYPE_IGNORE").commit();

        // amy has block type 1, reject: disallow and reject are set, giving 110.
        assertEquals("110", screen("555-0001"));
        // bob's type 3 silences without disallowing, giving 001; being starred changes nothing
        // here.
        assertEquals("001", screen("555-0002"));
        // cat is a contact but not listed, so the lookup finds no block type.
        assertEquals("000", screen("555-0003"));
        // A call with no handle is hidden and gets the ignore filter: disallow only, giving 100.
        assertEquals("100", screen(null));
        // No unknown-caller filter is set, so the call passes.
        assertEquals("000", screen("555-9999"));
        // Outgoing calls skip the lookup, even for a listed contact.
        assertEquals("000", screen("555-0001", Call.Details.DIRECTION_OUTGOING));

        TrialPrefs.getPrefs(app).edit().putBoolean(TrialPrefs.getEnabledKey(app), false).commit();
        assertEquals("000", screen("555-0001"));
    }

    @Test
    public void allowsEveryCallOnceTheTrialIsOverAndNothingIsPurchased() {
        grantContacts();
        // 1801 seconds ago is one second past the 30-minute trial.
        installedSecondsAgo(1801);
        contacts.addContact(1, "amy-key", "Amy", "555-0001", false);
        list("amy-key", 1);
        TrialPrefs.getPrefs(app).edit().putString(app.getString(R.string.aa_pref_unknown_numbers_key), "BLOCK_TYPE_REJECT").commit();
        assertEquals("000", screen("555-0001"));
        assertEquals("000", screen("555-9999"));

        // A purchase turns screening back on for both the listed contact and the unknown-number
        // filter, which stores "BLOCK_TYPE_REJECT" rather than the items table's "reject".
        TrialPrefs.setFreemium(app, true);
        assertEquals("110", screen("555-0001"));
        assertEquals("110", screen("555-9999"));
    }
}
