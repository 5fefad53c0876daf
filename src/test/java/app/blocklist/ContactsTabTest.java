/*
 * Drives the contacts and numbers tabs of MainActivity. Contacts are picked through each tab's add
 * button, with the picker result handed back by hand, and list rows are read after a forced
 * layout. A row's block type is changed with its spinner, and rows are removed through the popup
 * menu and confirm dialog. The three contacts are added to the provider before each test; whether
 * READ_CONTACTS is granted varies per test.
 */
package app.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.easyandroid.callblocker.R;

public class ContactsTabTest extends RobolectricBase {
    private MainActivity activity;
    private ContactsFragment tab;

    @Before
    public void addContacts() {
        // Ids 1 to 3 are what the picked content URIs append; bob is the only starred contact.
        contacts.addContact(1, "zed-key", "Zed", "555-0001", false);
        contacts.addContact(2, "amy-key", "Amy", "555-0002", false);
        contacts.addContact(3, "bob-key", "Bob", "555-0003", true);
    }

    private void openTab(int position) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        // Lets the pager attach the selected page's fragment before it is looked up.
        idle(100);
        // ViewPager2's FragmentStateAdapter tags each fragment "f" plus its item id, which is the
        // position here.
        tab = (ContactsFragment) activity.getSupportFragmentManager().findFragmentByTag("f" + position);
    }

    /** Picks through the tab's add button, handing the result back as the picker would. */
    private void pick(int fabId, android.net.Uri picked) {
        activity.findViewById(fabId).performClick();
        // The add button starts the picker for a result; the same intent is used to deliver the
        // answer.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // A null picked URI sends a result with no data intent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        idle(100);
    }

    private List<String> rows() {
        idle(100);
        RecyclerView list = tab.contactList;
        // Measuring and laying out at a fixed size makes the RecyclerView bind its holders, since
        // findViewHolderForAdapterPosition gives null for unbound positions; 800 pixels fit every
        // row used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.desc)).getText().toString());
        }
        return names;
    }

    private ContactCardAdapter.ViewHolder row(int position) {
        return (ContactCardAdapter.ViewHolder) tab.contactList.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void addsPickedContactsSortedByName() {
        grantContacts();
        openTab(1);
        assertEquals(View.GONE, tab.noPermLayout.getVisibility());
        pick(R.id.fabAddContact, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1));
        pick(R.id.fabAddContact, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 2));
        pick(R.id.fabAddContact, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 3));
        // Picked in id order, shown sorted by name.
        assertEquals(Arrays.asList("Amy", "Bob", "Zed"), rows());
        // Spinner positions start at 0 and block type ids at 1, so position 1 means a freshly
        // picked contact gets type 2.
        assertEquals(2, row(0).blockTypeSpinner.getSelectedItemPosition() + 1);
    }

    @Test
    public void pickWithNoDataOrAListedContactLeavesTheList() {
        grantContacts();
        openTab(1);
        pick(R.id.fabAddContact, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1));
        // Picking the same contact twice and then returning no data each leave the list at one
        // row.
        pick(R.id.fabAddContact, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1));
        pick(R.id.fabAddContact, null);
        assertEquals(Arrays.asList("Zed"), rows());
    }

    @Test
    public void withoutPermissionShowsHintAndOffersAppSettings() {
        // A row exists in the database but is not shown while the permission is missing.
        list("amy-key", 1);
        openTab(1);
        assertEquals(View.VISIBLE, tab.noPermLayout.getVisibility());
        assertEquals(0, rows().size());
        // Without the permission the add button asks to open app settings instead of starting the
        // picker.
        activity.findViewById(R.id.fabAddContact).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package URI whose scheme-specific part is
        // the package name.
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    @Test
    public void recycledRowDropsThePreviousContactsPhoto() {
        // Listed before granting, so both rows are appended: amy at position 0, and gone-key at 1
        // with no contact behind it.
        list("amy-key", 2);
        list("gone-key", 2);
        grantContacts();
        ContactCardAdapter adapter = new ContactCardAdapter(app);
        // Built outside any activity so that both binds use one holder, as a recycled row would.
        ContactCardAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 1);
        adapter.onBindViewHolder(holder, 0);
        Drawable amysPhoto = holder.avatar.getDrawable();
        adapter.onBindViewHolder(holder, 1);
        // The gone contact has no photo, so the avatar must be replaced rather than keep amy's.
        assertNotSame(amysPhoto, holder.avatar.getDrawable());
    }

    @Test
    public void spinnerChangesTheRowsBlockType() {
        grantContacts();
        list("amy-key", 2);
        list("bob-key", 2);
        openTab(1);
        rows();
        // Rows sort by name, so position 1 is Bob.
        Spinner spinner = row(1).blockTypeSpinner;
        // Spinner position 0 is block type id 1, "reject"; Amy keeps type 2, which reads as
        // "ignore".
        spinner.setSelection(0);
        // Idles and lays out again so the selection listener runs before the database is read.
        rows();
        assertEquals("reject", BlockListDb.getBlockType(app, "bob-key"));
        assertEquals("ignore", BlockListDb.getBlockType(app, "amy-key"));
    }

    @Test
    public void removeAsksThenDeletesTheRow() {
        grantContacts();
        list("amy-key", 2);
        list("bob-key", 2);
        list("zed-key", 2);
        openTab(1);
        rows();
        row(1).moreButton.performClick();
        // The popup's item listener is called directly with the remove item, as a menu tap would.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.remove_contact_item));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog is titled with the contact's name.
        assertEquals("Bob", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Amy", "Zed"), rows());
        // Zed, third before the delete, now holds ordering 2 at position 1, so the gap left by Bob
        // was closed.
        assertEquals("2", new BlockedContact(app, 1).getOrdering());
    }

    @Test
    public void numbersTabAddsPickedNumberAsContactNumber() {
        grantContacts();
        openTab(2);
        // The numbers tab picks from ContactsContract.Data; data id 3 belongs to Bob, and the row
        // is stored under his lookup key.
        pick(R.id.fabAddContactNumber, ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 3));
        assertEquals(Arrays.asList("Bob"), rows());
        Cursor item = new BlockListHelper(app).getReadableDatabase().rawQuery("SELECT item_type_id FROM items WHERE value = ?", new String[]{"bob-key"});
        assertTrue(item.moveToFirst());
        // Rows added from the numbers tab get item type 2.
        assertEquals(2, item.getInt(0));
        item.close();
    }
}
