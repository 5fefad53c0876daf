/*
 * Describes one call from its Telecom details: direction, dialled or calling number, and whether
 * the caller is hidden, unknown, a saved contact or starred. The constructor decides hidden or not
 * from the handle. `lookupContact` later fills the contact fields from the phone lookup provider,
 * and `isProcessed` marks when no further lookup is needed.
 */
package app.blocklist;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;

public class CallInfo {
  public boolean isContact = false;
  public boolean isFavorite = false;
  public boolean isHidden;
  public final boolean isIncoming;
  public boolean isProcessed = false;
  public boolean isUnknown;
  public String lookupKey = "";
  public String number = "";

  /**
   * Used by `toString` to print each flag as 1 or 0.
   */
  public static int toInt(boolean value) {
    return value ? 1 : 0;
  }

    public CallInfo(Call.Details details) {
        this.isIncoming = details.getCallDirection() == Call.Details.DIRECTION_INCOMING;
        Uri handle = details.getHandle();
        // A call with no handle, or with an empty number part, counts as hidden.
        this.isHidden = handle == null;
        if (!this.isHidden) {
            this.number = handle.getSchemeSpecificPart();
            this.isHidden = this.number == null || this.number.isEmpty();
        }
        if (this.isHidden) {
            // Hidden calls have no number to look up, so they are marked done here and
            // `lookupContact` skips the query.
            this.isProcessed = true;
        }
        // Until a lookup says otherwise, every call with a number counts as unknown.
        this.isUnknown = !this.isHidden;
    }

    public void lookupContact(Context context) {
    // Without contacts permission nothing changes, and `isProcessed` stays as set by the
    // constructor.
    if (TrialPrefs.hasContactsPermission(context)) {
      if (!this.isProcessed) {
        Uri withAppendedPath = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(this.number));
        Cursor query = context.getContentResolver().query(withAppendedPath, new String[]{"starred", "lookup"}, null, null, null);
        if (query != null) {
          if (query.getCount() > 0) {
            this.isContact = true;
            this.isUnknown = false;
            query.moveToFirst();
            // Only the first matching row is read; a positive `starred` value makes the caller a
            // favourite.
            this.isFavorite = query.getInt(0) > 0;
            this.lookupKey = query.getString(1);
          }
          query.close();
        }
      }
      this.isProcessed = true;
    }
  }

  public String toString() {
    return "{lookupKey=" + this.lookupKey + ", Hidden=" + toInt(this.isHidden) + ", Unknown=" + toInt(this.isUnknown) + ", Contact=" + toInt(this.isContact) + ", Favorite=" + toInt(this.isFavorite) + ", DirectionIncoming=" + toInt(this.isIncoming) + ", isProcessed=" + toInt(this.isProcessed) + ", number=" + this.number + "}";
  }
}
