/*
 * Checks BlockListDb against a real SQLite database opened through BlockListHelper. The tests
 * cover where inserts land with and without the contacts permission, how deletes renumber, which
 * block type a lookup key gets, and which schema upgrades keep rows. Each insert goes through
 * RobolectricBase.list, which stores the lookup key in the value column.
 */
package app.blocklist;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class BlockListDbTest extends RobolectricBase {

    /** The items' values in ordering order, each with its ordering, e.g. "amy1 bob2". */
    private String items() {
        SQLiteDatabase db = new BlockListHelper(app).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT value, ordering FROM items ORDER BY ordering", null);
        StringBuilder items = new StringBuilder();
        while (cursor.moveToNext()) {
            items.append(items.length() > 0 ? " " : "").append(cursor.getString(0)).append(cursor.getInt(1));
        }
        cursor.close();
        db.close();
        return items.toString();
    }

    private void addContacts() {
        // Names are out of order and mixed in case; the expected amy, bob, zed order holds only if
        // names compare without case, since "Bob" and "Zed" come before "amy" by code point.
        contacts.addContact(1, "zed", "Zed", "1", false);
        contacts.addContact(2, "amy", "amy", "2", false);
        contacts.addContact(3, "bob", "Bob", "3", false);
    }

    @Test
    public void insertKeepsNameOrderAndSkipsListedOrNullValues() {
        grantContacts();
        addContacts();
        // The return value is the ordering given to the new row: zed gets 1, amy also gets 1 by
        // pushing zed to 2, then bob gets 2 between them.
        assertEquals(1, list("zed", 1));
        assertEquals(1, list("amy", 1));
        assertEquals(2, list("bob", 1));
        assertEquals("amy1 bob2 zed3", items());
        // A lookup key that is already listed is refused with 0, whatever block type is asked for.
        assertEquals(0, list("bob", 4));
        // Values with no "value" key are refused too.
        assertEquals(0, BlockListDb.insertItem(app, "items", new ContentValues(), "value"));
        assertEquals(3, BlockListDb.getRowCount(app, "items"));
    }

    @Test
    public void withoutContactsPermissionInsertAppends() {
        // No permission is granted, so names can't be read and each row goes to the end: zed 1,
        // amy 2.
        addContacts();
        list("zed", 1);
        list("amy", 1);
        assertEquals("zed1 amy2", items());
    }

    @Test
    public void deleteClosesTheOrderingGapAndRecounts() {
        grantContacts();
        addContacts();
        list("amy", 1);
        list("bob", 1);
        list("zed", 1);
        assertEquals(3, BlockListDb.getRowCount(app, "items"));
        // Position 1 is bob, the second row by ordering, so positions count from zero.
        BlockListDb.deleteItem(app, "items", new BlockedContact(app, 1).getId());
        assertEquals("amy1 zed2", items());
        assertEquals(2, BlockListDb.getRowCount(app, "items"));
    }

    @Test
    public void blockTypeOnlyForEnabledRowsAndUpdatedPerRow() {
        grantContacts();
        addContacts();
        list("amy", 1);
        list("bob", 1);
        list("zed", 1);
        // Moves bob from type 1 to type 3, which the asserts below read as "silent"; amy keeps 1,
        // "reject".
        BlockListDb.updateBlockType(app, 3, new BlockedContact(app, 1).getId());
        assertEquals("reject", BlockListDb.getBlockType(app, "amy"));
        assertEquals("silent", BlockListDb.getBlockType(app, "bob"));
        assertEquals("", BlockListDb.getBlockType(app, "nobody"));
        SQLiteDatabase db = new BlockListHelper(app).getWritableDatabase();
        // A row that still exists but is disabled reports no block type, the same as an unlisted
        // key.
        db.execSQL("UPDATE items SET enabled = 0 WHERE value = ?", new Object[]{"zed"});
        db.close();
        assertEquals("", BlockListDb.getBlockType(app, "zed"));
    }

    @Test
    public void upgradeRebuildsTablesFromVersionSixAndKeepsRowsFromSeven() {
        list("amy", 1);
        // Version 7 is tried first because the rebuild from 6 drops the row that the version 7
        // check expects to survive.
        for (int version : new int[]{7, 6}) {
            SQLiteDatabase db = new BlockListHelper(app).getWritableDatabase();
            db.setVersion(version);
            db.close();
            // Cleared so the count comes from the reopened, upgraded database and not from the
            // cache.
            BlockListDb.rowCountCache.clear();
            assertEquals(version == 7 ? 1 : 0, BlockListDb.getRowCount(app, "items"));
        }
        assertEquals(4, BlockListDb.countRows(app, "block_types"));
    }

    @Test
    public void rowOfAGoneContactIsDeletedAndBlockTypeNamesMapIds() {
        list("gone", 1);
        BlockedContact row = new BlockedContact(app, 0);
        // Reading the row finds no contact, returns a null name and deletes the row, leaving the
        // table empty.
        assertEquals(null, row.getName());
        assertEquals(0, BlockListDb.countRows(app, "items"));
        // Block type ids map to names by their string form; an id with no row, such as 5, gives an
        // empty string.
        assertEquals("reject", row.getBlockTypeName("1"));
        assertEquals("allow", row.getBlockTypeName("4"));
        assertEquals("", row.getBlockTypeName("5"));
    }
}
