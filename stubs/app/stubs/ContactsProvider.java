/*
 * Serves contact rows from an in-memory list to code that queries contacts through a
 * ContentResolver.
 */
package app.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric lacks. It holds the contacts its caller adds, one phone number each (its data row id
 * is the contact id), and answers only the queries the app makes: contacts/id and data/id (picker
 * results), contacts/lookup/key and phone_lookup/number. It has no photos.
 */
public class ContactsProvider extends ContentProvider {
    private final List<ContentValues> contacts = new ArrayList<>();

    public void addContact(long id, String lookupKey, String name, String number, boolean starred) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts._ID, id);
        contact.put(Contacts.LOOKUP_KEY, lookupKey);
        contact.put(Contacts.DISPLAY_NAME, name);
        contact.put(PhoneLookup.NUMBER, number);
        contact.put(Contacts.STARRED, starred ? 1 : 0);
        contacts.add(contact);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String column;
        if (path.size() == 2 && (path.get(0).equals("contacts") || path.get(0).equals("data"))) {
            column = Contacts._ID;
        } else if (path.size() == 3 && path.get(0).equals("contacts") && path.get(1).equals("lookup")) {
            column = Contacts.LOOKUP_KEY;
        } else if (path.size() == 2 && path.get(0).equals("phone_lookup")) {
            column = PhoneLookup.NUMBER;
        } else {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues contact : contacts) {
            // Selection, selection arguments and sort order are ignored, and numbers match only as
            // exact strings, unlike the real provider, which applies them and compares phone
            // numbers loosely.
            if (contact.getAsString(column).equals(uri.getLastPathSegment())) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = contact.get(projection[i]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
