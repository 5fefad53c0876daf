package app.blocklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Block list SQLite database storage helper.
 */
public class BlockListHelper extends SQLiteOpenHelper {
    // Items holds block listing.
    static final String ITEMS_TABLE = "items";
    // Item types for categorized block listings, e.g. number, person.
    private static final String ITEM_TYPES_TABLE = "item_types";
    // Block types for categorized treatment, e.g. reject, ignore.
    static final String BLOCK_TYPES_TABLE = "block_types";
    // Value in items for block.
    static final String KEY_VALUE = "value";
    // Block type in items for treatment
    static final String KEY_BLOCK_TYPE = "block_type_id";
    // Key in items for ordering in block list.
    static final String KEY_ORDERING = "ordering";
    // Item types in items for grouping.
    static final String KEY_ITEM_TYPE = "item_type_id";
    // Content uri in item types for data storage.
    private static final String KEY_CONTENT_URI = "content_uri";
    // Column name (primary key) in all tables for selection.
    static final String KEY_ID = "id";
    // Block type string in block types for treatment settings
    static final String KEY_BLOCK_TYPE_STRING = "block_type";
    // Uri class in item types for creation of associated uri.
    private static final String KEY_URI = "uri";
    // Enabled flag as boolean integer.
    static final String KEY_ENABLED = "enabled";
    // Enable columns for boolean checks
    static final String ENABLED_TRUE = "1";
    // Query key URI for Contact display name.
    public static final String contactLookupPrefix = ContactsContract.Contacts.CONTENT_LOOKUP_URI + "/";
    // Query key value URI as raw string reference.
    public static final String dataUriPrefix = ContactsContract.Data.CONTENT_URI + "/";
    // Column names in block list for check and validation.
    public static final String[] columns = {KEY_ID, KEY_ORDERING, KEY_BLOCK_TYPE, KEY_VALUE, KEY_ITEM_TYPE, KEY_ENABLED};
    // Database schema version.
    private static final int database_version = 10;
    // Database
    private static final String database_name = "cb.db";

    public BlockListHelper(Context context) {
        // Raising database_version makes SQLiteOpenHelper call onUpgrade with the stored old
        // version.
        super(context, database_name, null, database_version);
    }

    /**
     * Create block types table using supplied SQLiteDatabase.
     *
     * @param db reference to the database to use
     */
    public static void createBlockTypes(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                BLOCK_TYPES_TABLE +
                " (" +
                KEY_ID +
                " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                KEY_BLOCK_TYPE_STRING +
                " TEXT NOT NULL DEFAULT ''" +
                ");");

        // Rows for block_types are fixed.
        ContentValues insert = new ContentValues();
        // Ids are set explicitly so block_type_id values stay stable. The items default of 3 means
        // silent.
        insert.put(KEY_ID, 1);
        insert.put(KEY_BLOCK_TYPE_STRING, "reject");
        db.insert(BLOCK_TYPES_TABLE, null, insert);
        // The same ContentValues is reused; each put overwrites the previous key, so every insert
        // writes exactly one row.
        insert.put(KEY_ID, 2);
        insert.put(KEY_BLOCK_TYPE_STRING, "ignore");
        db.insert(BLOCK_TYPES_TABLE, null, insert);
        insert.put(KEY_ID, 3);
        insert.put(KEY_BLOCK_TYPE_STRING, "silent");
        db.insert(BLOCK_TYPES_TABLE, null, insert);
        insert.put(KEY_ID, 4);
        insert.put(KEY_BLOCK_TYPE_STRING, "allow");
        db.insert(BLOCK_TYPES_TABLE, null, insert);
    }

    /**
     * Create item types table using supplied SQLiteDatabase.
     *
     * @param db reference to the database to use
     */
    public static void createItemTypes(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                ITEM_TYPES_TABLE +
                " (" +
                KEY_ID +
                " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "item_type" +
                " TEXT NOT NULL DEFAULT ''," +
                KEY_CONTENT_URI +
                " TEXT NOT NULL DEFAULT ''," +
                KEY_URI +
                " TEXT NOT NULL DEFAULT ''" +
                ");");

        // Rows for item_types are fixed.
        ContentValues insert = new ContentValues();
        // Item type ids are fixed: 1 is contact, the items default, and 2 is contact_number.
        insert.put(KEY_ID, 1);
        insert.put("item_type", "contact");
        insert.put(KEY_CONTENT_URI, contactLookupPrefix);
        // Stores a sample lookup URI built with id 0 and a placeholder key, not a real contact.
        insert.put(KEY_URI, ContactsContract.Contacts.getLookupUri(0, "lookupKey").toString());
        db.insert(ITEM_TYPES_TABLE, null, insert);
        insert.put(KEY_ID, 2);
        insert.put("item_type", "contact_number");
        insert.put(KEY_CONTENT_URI, dataUriPrefix);
        insert.put(KEY_URI, Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "0").toString());
        db.insert(ITEM_TYPES_TABLE, null, insert);
    }

    /**
     * Create items table using supplied SQLiteDatabase.
     *
     * @param db reference to the database to use
     */
    public static void createItems(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " +
                ITEMS_TABLE +
                " (" +
                KEY_ID +
                " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                KEY_ORDERING +
                " INTEGER NOT NULL DEFAULT 1," +
                KEY_BLOCK_TYPE +
                " INTEGER NOT NULL DEFAULT 3," +
                KEY_VALUE +
                " TEXT NOT NULL DEFAULT ''," +
                KEY_ITEM_TYPE +
                " INTEGER NOT NULL DEFAULT 1," +
                KEY_ENABLED +
                " INTEGER NOT NULL DEFAULT 1" +
                ");");

        // Create indexes
        db.execSQL("CREATE INDEX idx_" + KEY_ORDERING + " ON " + ITEMS_TABLE + " (" + KEY_ORDERING + ");");
        db.execSQL("CREATE INDEX idx_" + KEY_BLOCK_TYPE + " ON " + ITEMS_TABLE + " (" + KEY_BLOCK_TYPE + ");");
        // The unique index forbids listing the same value twice; a conflicting db.insert returns
        // -1.
        db.execSQL("CREATE UNIQUE INDEX idx_" + KEY_VALUE + " ON " + ITEMS_TABLE + " (" + KEY_VALUE + ");");
        db.execSQL("CREATE INDEX idx_" + KEY_ITEM_TYPE + " ON " + ITEMS_TABLE + " (" + KEY_ITEM_TYPE + ");");
        db.execSQL("CREATE INDEX idx_" + KEY_ENABLED + " ON " + ITEMS_TABLE + " (" + KEY_ENABLED + ");");
    }

    /**
     * Create all tables using supplied SQLiteDatabase.
     *
     * @param db reference to the database to use
     */
    public static void createAllTables(SQLiteDatabase db) {
        createBlockTypes(db);
        createItemTypes(db);
        createItems(db);
    }

    /**
     * Drop table using supplied SQLiteDatabase.
     *
     * @param db    reference to the database to use
     * @param table table name
     */
    public static void dropTable(SQLiteDatabase db, String table) {
        // IF EXISTS lets dropAllTables run even when some tables were never created.
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /**
     * Drop block types table using supplied SQLiteDatabase.
     *
     * @param db reference to the database to use
     */
    public static void dropBlockTypes(SQLiteDatabase db) {
        dropTable(db, BLOCK_TYPES_TABLE);
    }

    /**
     * Drop item types table using supplied SQLiteDatabase.
     *
     * @param db reference to the database to use
     */
    public static void dropItemTypes(SQLiteDatabase db) {
        dropTable(db, ITEM_TYPES_TABLE);
    }

    /**
     * Drop items table using supplied SQLiteDatabase.
     *
     * @param db reference to the database to use
     */
    public static void dropItems(SQLiteDatabase db) {
        dropTable(db, ITEMS_TABLE);
    }

    /**
     * Drop all tables using supplied SQLiteDatabase.
     *
     * @param db reference to the database to use
     */
    public static void dropAllTables(SQLiteDatabase db) {
        dropBlockTypes(db);
        dropItemTypes(db);
        dropItems(db);
    }

    /**
     * Called when the database is created for the first time. This is where the
     * creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet.
        createAllTables(db);
    }

    /**
     * Called when the database needs to be upgraded.
     *
     * @param db The database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 1 to 6 are rebuilt from scratch.
        switch (oldVersion) {
            // Upgrading from versions 1 to 6 drops and recreates everything, so all block list
            // items are lost. Versions 7 to 9 run no statement and keep their tables as they are.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6: {
                dropAllTables(db);
                createAllTables(db);
                break;
            }
        }
    }

}
