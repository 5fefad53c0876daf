package app.blocklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * BlockListDb methods.
 */
public final class BlockListDb {
    /**
     * Cached row counts per table.
     */
    public static final java.util.HashMap<String, Integer> rowCountCache = new java.util.HashMap<>();

    /**
     * Returns the total number of rows in a table.
     *
     * @param context application context
     * @param which   table name
     * @return the total number of rows in the table
     */
    public static int countRows(Context context, String which) {
        // Each call opens and closes its own connection.
        SQLiteDatabase db = new BlockListHelper(context).getReadableDatabase();

        // COUNT(*) always yields one row, so moveToFirst succeeds even on an empty table.
        Cursor count = db.rawQuery("SELECT COUNT(*) FROM " + which, null);
        count.moveToFirst();
        int rowCount = count.getInt(0);
        count.close();

        db.close();

        return rowCount;
    }

    /**
     * Deletes one item from a block list table.
     *
     * @param context application context
     * @param table   block list table to delete item from
     * @param id      item id to delete
     */
    public static void deleteItem(Context context, String table, String id) {
        SQLiteDatabase db = new BlockListHelper(context).getWritableDatabase();

        // Only the items table carries an ordering column that must stay gap-free.
        if (table.equals("items")) {
            Cursor rowLookup = db.rawQuery("SELECT ordering FROM items WHERE id = ?", new String[]{id});
            // The id must exist; with an empty cursor, getInt throws.
            rowLookup.moveToFirst();
            int row = rowLookup.getInt(0);
            rowLookup.close();

            // Shifting before the delete closes the gap. With orderings 1,2,3,4, deleting the item
            // at 2 gives 1,1,2,3, and the delete then leaves 1,2,3.
            shiftOrderingDown(db, table, row);
        }

        db.execSQL("DELETE FROM " + table + " WHERE id = ?", new String[]{id});
        db.close();

        // The cached count is dropped so the next getRowCount recounts.
        rowCountCache.remove(table);
    }

    public static void shiftOrderingUp(SQLiteDatabase db, String table, int row) {
        shiftOrdering(db, table, row, true);
    }

    /**
     * Shift ordering up or down for block items in block list table.
     *
     * @param db    database to update
     * @param table table name
     * @param row   first ordering number to shift
     * @param up    whether to shift ordering up or down
     */
    public static void shiftOrdering(SQLiteDatabase db, String table, int row, boolean up) {
        // Shifts every ordering at or above row by one. Shifting up from 3 turns 3,4,5 into 4,5,6
        // and frees slot 3.
        db.execSQL("UPDATE " +
                table +
                " SET " +
                BlockListHelper.KEY_ORDERING +
                "=" +
                BlockListHelper.KEY_ORDERING +
                (up ? "+" : "-") +
                "1" +
                " WHERE " +
                BlockListHelper.KEY_ORDERING +
                ">=?",
                new String[]{String.valueOf(row)});
    }

    public static void shiftOrderingDown(SQLiteDatabase db, String table, int row) {
        shiftOrdering(db, table, row, false);
    }

    /**
     * Updates block type of block list item.
     *
     * @param context      application context
     * @param blockTypeId  block type id to set
     * @param blockListKey block list item key to update
     */
    public static void updateBlockType(Context context, int blockTypeId, String blockListKey) {
        SQLiteDatabase db = new BlockListHelper(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(BlockListHelper.KEY_BLOCK_TYPE, blockTypeId);
        // blockListKey is matched against the id column, not the value column.
        db.update(BlockListHelper.ITEMS_TABLE, values, BlockListHelper.KEY_ID + "=?", new String[]{blockListKey});
        db.close();
    }

    /**
     * Returns the block type string for the given phone number.
     *
     * @param context application context
     * @param number  phone number to check
     * @return the block type string to use when blocking number
     */
    public static String getBlockType(Context context, String number) {
        SQLiteDatabase db = new BlockListHelper(context).getReadableDatabase();

        String blockType = "";
        Cursor lookup = db.rawQuery("SELECT " + BlockListHelper.KEY_BLOCK_TYPE + " FROM " + BlockListHelper.ITEMS_TABLE +
                " WHERE " + BlockListHelper.KEY_VALUE + " = ? AND " + BlockListHelper.KEY_ENABLED + " = ?", new String[]{number, BlockListHelper.ENABLED_TRUE});

        // value has a unique index, so the count is 0 or 1. A missing or disabled entry returns an
        // empty string.
        if (lookup.getCount() == 1) {
            lookup.moveToFirst();
            String blockTypeId = lookup.getString(0);
            lookup.close();

            // block_types ids map as 1 reject, 2 ignore, 3 silent, 4 allow.
            lookup = db.rawQuery("SELECT " + BlockListHelper.KEY_BLOCK_TYPE_STRING + " FROM " + BlockListHelper.BLOCK_TYPES_TABLE + " WHERE " + BlockListHelper.KEY_ID + " = ?", new String[]{blockTypeId});
            lookup.moveToFirst();
            blockType = lookup.getString(0);
            lookup.close();
        } else {
            lookup.close();
        }
        db.close();

        return blockType;
    }

    /**
     * Returns the total number of rows in a block list table.
     *
     * @param context application context
     * @param table   block list table to get count of
     * @return the total number of rows in a block list table
     */
    public static int getRowCount(Context context, String table) {
        // The count is filled on first use. insertItem and deleteItem invalidate it;
        // updateBlockType leaves it because the count does not change.
        if (rowCountCache.get(table) == null) {
            int rowCount = countRows(context, table);
            rowCountCache.put(table, rowCount);
        }

        // The entry was just stored, so unboxing sees a non-null value.
        return rowCountCache.get(table);
    }

    /**
     * Returns the display name of contact with contact id.
     *
     * @param contactUrlKey contact lookup key
     * @return the display name of contact with given id
     */
    public static String getContactName(Context context, String contactUrlKey) {
        // Returns an empty string when no contact matches the lookup key.
        String contactName = "";
        // Add a prefix to complete the uri
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactUrlKey);
        // Query the display_name
        String[] columns = new String[]{ContactsContract.Contacts.DISPLAY_NAME};
        Cursor contactLookup = context.getContentResolver().query(uri, columns, null, null, null);
        if (contactLookup != null && contactLookup.getCount() > 0) {
            contactLookup.moveToFirst();
            contactName = contactLookup.getString(0);
            contactLookup.close();
        } else if (contactLookup != null) {
            contactLookup.close();
        }
        return contactName;
    }

    /**
     * Returns the sorted ordering number.
     *
     * @param context application context
     * @param db      sqlite database
     * @param table   table name
     * @param value   database record
     * @return sorted ordering number
     */
    public static int nextOrdering(Context context, SQLiteDatabase db, String table, ContentValues value) {
        int row = BlockListDb.getRowCount(context, table);
        int nextOrdering;
        if (row > 0) {
            // Sort by display_name on ui.
            String keyValue = (String) value.get(BlockListHelper.KEY_VALUE);
            // Only activate when user is granted the permission.
            boolean hasContactPermission = TrialPrefs.hasContactsPermission(context);
            if (hasContactPermission) {
                // Insert contact and sort by display_name manually.
                String contactName = getContactName(context, keyValue);
                // Returns the ordering of the first listed contact whose name sorts after the new
                // one, ignoring case, so the new item takes that slot.
                for (int i = 0; i < row; i++) {
                    BlockedContact contact = new BlockedContact(context, i);
                    String name = contact.getName();
                    if (name != null) {
                        if (contactName.compareToIgnoreCase(name) < 0) {
                            // Set item position in list.
                            return Integer.parseInt(contact.getOrdering());
                        }
                    }
                }
            }
            // Find next ordering number using the database cursor.
            Cursor maxOrdering = db.rawQuery("SELECT MAX(" + BlockListHelper.KEY_ORDERING + ")+1 FROM " + table, null);
            // MAX(ordering)+1 appends at the end: orderings 1 to 5 give 6.
            maxOrdering.moveToFirst();
            nextOrdering = maxOrdering.getInt(0);
            maxOrdering.close();
        } else {
            // First row of an empty table.
            nextOrdering = 1;
        }
        return nextOrdering;
    }

    /**
     * Insert row in block list table if the value is not listed yet.
     *
     * @param context  application context
     * @param table    sqlite table name
     * @param value    update statement
     * @param keyValue column to check for an existing value
     * @return the list position
     */
    public static int insertItem(Context context, String table, ContentValues value, String keyValue) {
        // Stays 0 when nothing is inserted, such as a null or already listed value.
        int position = 0;
        // Only continue when item isn't empty
        if (value.get(keyValue) != null) {
            SQLiteDatabase db = new BlockListHelper(context).getWritableDatabase();
            // Search for existing value.
            Cursor entry = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + keyValue + " = ?", new String[]{(String) value.get(keyValue)});
            entry.moveToFirst();
            // Any existing row with this value skips the insert and returns 0.
            int rowCount = entry.getInt(0);
            entry.close();
            // Check whether the item is in the set.
            if (rowCount == 0) {
                position = nextOrdering(context, db, table, value);
                // Update ordering or insert new item.
                if (BlockListHelper.ITEMS_TABLE.equals(table)) {
                    // The slot is claimed before the shift, and the shift runs before the insert,
                    // so only existing rows move. Inserting at 2 into 1,2,3 gives 1,3,4 and then
                    // the new 2.
                    value.put(BlockListHelper.KEY_ORDERING, position);
                    shiftOrderingUp(db, table, position);
                }
                if (db.insert(table, null, value) != -1) {
                    // The cache is only dropped when a row was actually written.
                    rowCountCache.remove(table);
                }
            }
            db.close();
        }

        return position;
    }
}
