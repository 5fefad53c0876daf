/*
 * Loads one row of the "items" table by its sorted position and fills `values` with its columns
 * and a `block_type` name. It then resolves the row's stored `value` through the contacts lookup
 * URI to get a contact id, display name and circular photo. If that lookup finds nothing, the row
 * is deleted from the table and `name` and `photo` stay null. The two paints are shared by every
 * `loadPhoto` call on the instance.
 */
package app.blocklist;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import pt.easyandroid.callblocker.R;

/**
 * The constructor runs `load` first, because the contact lookup needs `values.get("value")` from
 * the database row.
 */
public class BlockedContact {

  public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
  /**
   * Built from `bitmapPaint`, so it starts with the same anti-alias and dither flags, before
   * `loadPhoto` changes either paint.
   */
  public final Paint circlePaint = new Paint(this.bitmapPaint);

  public HashMap<String, String> values = new HashMap<>();
  public Bitmap photo = null;
  public String name = null;
  public ArrayList<String> blockTypes = new ArrayList<>();

  public Bitmap getPhoto() {
    return photo;
  }

  /**
   * Draws the contact photo, or the default person icon when the contact has none, clipped to a
   * circle sized by the `touch_size` dimension. It returns null only when decoding gives no
   * bitmap.
   */
  public final Bitmap loadPhoto(Context context, int contactId) {
    Uri withAppendedId = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
    InputStream openContactPhotoInputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), withAppendedId, true);
    // The stream is decoded here, before it is closed below.
    Bitmap decodeStream = openContactPhotoInputStream != null ? BitmapFactory.decodeStream(openContactPhotoInputStream) : BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_person);
    if (openContactPhotoInputStream != null) {
      try {
        openContactPhotoInputStream.close();
      } catch (IOException ignored) {
        // The photo is already decoded.
      }
    }
    if (decodeStream != null) {
      int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.touch_size);
      Bitmap createScaledBitmap = Bitmap.createScaledBitmap(decodeStream, dimensionPixelSize, dimensionPixelSize, true);
      Bitmap createBitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
      BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), createBitmap);
      Canvas canvas = new Canvas(createBitmap);
      canvas.drawARGB(0, 0, 255, 255);
      this.circlePaint.setStyle(Paint.Style.FILL);
      this.circlePaint.setColor(Color.BLACK);
      // SRC_IN keeps the photo only where the black circle was already drawn, which gives the
      // circular crop.
      this.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      // The shift halves the size. For a size of 48 px the radius is 24 and the circle is centred
      // at (24, 24), so it fills the square.
      float radius = dimensionPixelSize >> 1;
      // Clip the photo to a circle
      canvas.drawCircle(radius, radius, radius, this.circlePaint);
      canvas.drawBitmap(createScaledBitmap, 0.0f, 0.0f, this.bitmapPaint);
      bitmapDrawable.draw(canvas);
      return bitmapDrawable.getBitmap();
    }
    return null;
  }

  /**
   * The type list is filled on first use. Ids 1 to 4 map to reject, ignore, silent and allow, and
   * any id above the list size returns an empty string.
   */
  public final String getBlockTypeName(String blockTypeId) {
    if (this.blockTypes.isEmpty()) {
      loadBlockTypes();
    }
    int id = Integer.parseInt(blockTypeId);
    // The stored id is 1-based, hence `id - 1`. For example, "2" gives index 1, which is "ignore".
    return id <= this.blockTypes.size() ? this.blockTypes.get(id - 1) : "";
  }

  public BlockedContact(Context context, int position) {
    load(context, position);
    Uri withAppendedPath = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, this.values.get("value"));
    Cursor query = context.getContentResolver().query(withAppendedPath, new String[]{"_id", "display_name"}, null, null, "display_name");
    // With no matching contact, the row is removed and the constructor ends early, leaving `cid`,
    // `name` and `photo` unset.
    if (query == null || query.getCount() <= 0) {
      if (query != null) {
        query.close();
      }
      BlockListDb.deleteItem(context, "items", this.values.get("id"));
      return;
    }
    // Only the first match is used. Rows are sorted by display name, so that is the first name
    // alphabetically.
    query.moveToFirst();
    int contactId = query.getInt(0);
    this.values.put("cid", String.valueOf(contactId));
    this.name = query.getString(1);
    // The display name is also stored in `values` under its own key, next to the database columns.
    this.values.put("display_name_or_number", this.name);
    query.close();
    this.photo = loadPhoto(context, contactId);
  }

  public String getBlockTypeId() {
    return this.values.get("block_type_id");
  }

  public String getName() {
    return this.name;
  }

  public String getEnabled() {
    return this.values.get("enabled");
  }

  public String getId() {
    return this.values.get("id");
  }

  public String getOrdering() {
    return this.values.get("ordering");
  }

  /**
   * Appends on every call, so callers run it only while the list is empty, as `getBlockTypeName`
   * does.
   */
  public final void loadBlockTypes() {
    this.blockTypes.add("reject");
    this.blockTypes.add("ignore");
    this.blockTypes.add("silent");
    this.blockTypes.add("allow");
  }

  public final void load(Context context, int position) {
    // Each call opens its own database handle and closes it at the end.
    SQLiteDatabase readableDatabase = new BlockListHelper(context).getReadableDatabase();
    String[] columns = BlockListHelper.columns;
    // Rows are sorted by ordering, so this position must match the adapter position. On an empty
    // table the values stay empty and the getters return null.
    Cursor query = readableDatabase.query("items", columns, null, null, null, null, "ordering");
    if (query != null && query.getCount() > 0) {
      // The position is not range-checked here; it must be less than the row count.
      query.moveToPosition(position);
      this.values.put("position", String.valueOf(position));
      for (String column : columns) {
        this.values.put(column, query.getString(query.getColumnIndex(column)));
      }
      query.close();
      // Derived after the cursor is closed, from the `block_type_id` just copied in.
      this.values.put("block_type", getBlockTypeName(this.values.get("block_type_id")));
    } else if (query != null) {
      query.close();
    }
    readableDatabase.close();
  }
}
