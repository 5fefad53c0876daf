/*
 * Checks how CallInfo classifies an incoming call from its handle, and what lookupContact adds
 * once the contacts permission is granted.
 */
package app.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.telecom.Call;

import org.junit.Test;
import org.robolectric.shadows.CallDetailsBuilder;

public class CallInfoTest extends RobolectricBase {
    private static CallInfo call(Uri handle) {
        return new CallInfo(CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING).setHandle(handle).build());
    }

    @Test
    public void noHandleOrEmptyNumberIsHidden() {
        // Both a missing handle and an empty number count as hidden, and are marked processed at
        // once without any lookup.
        for (Uri handle : new Uri[]{null, Uri.fromParts("tel", "", null)}) {
            CallInfo info = call(handle);
            assertTrue(info.isHidden);
            assertTrue(info.isProcessed);
            assertFalse(info.isUnknown);
        }
    }

    @Test
    public void lookupNeedsContactsPermissionAndMarksStarredAsFavorite() {
        contacts.addContact(1, "amy-key", "Amy", "555-0001", true);
        CallInfo info = call(Uri.fromParts("tel", "555-0001", null));
        // Without the permission the lookup finds nothing and leaves the call unprocessed, so a
        // later call after granting can still resolve it.
        info.lookupContact(app);
        assertFalse(info.isContact);
        assertFalse(info.isProcessed);

        grantContacts();
        info.lookupContact(app);
        assertTrue(info.isContact);
        // The contact was added starred, which sets isFavorite; lookupKey carries the contact's
        // key, the value that the items table stores.
        assertTrue(info.isFavorite);
        assertFalse(info.isUnknown);
        assertEquals("amy-key", info.lookupKey);
    }
}
