package app.blocklist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import pt.easyandroid.callblocker.R;

/**
 * List of contacts in block list.
 */
public class ContactsFragment extends Fragment implements PageSelectionListener {
    public ContactCardAdapter adapter = null;
    public RecyclerView contactList = null;
    public LinearLayout noPermLayout = null;

    // region Create intent

    /**
     * Creates intent for contact picker.
     *
     * @return intent
     */
    public static Intent createContactPickIntent() {
        // ACTION_PICK on the contacts directory returns the chosen contact's URI as the result
        // data, and onActivityResult reads its LOOKUP_KEY column.
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    // endregion

    /**
     * Creates the contact list adapter.
     *
     * @param savedInstanceState saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is given the application context, so it never holds on to the hosting
        // activity.
        adapter = new ContactCardAdapter(requireActivity().getApplicationContext());
        adapter.setListener(this);
    }

    /**
     * Shows the permission hint and loads data into the adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Visibility is worked out again on every call, so the hint follows a permission change
        // made while the fragment was away.
        noPermLayout.setVisibility(TrialPrefs.hasContactsPermission(getContext()) ? View.GONE : View.VISIBLE);
        // noPermLayout and contactList are assigned in onCreateView and must be non-null by now.
        contactList.setAdapter(adapter);
        adapter.loadPermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_contacts, container, false);

        noPermLayout = contentView.findViewById(R.id.no_perm);

        // Initializes a vertical list for a contact list.
        contactList = contentView.findViewById(R.id.contact_list);

        // The layout may not contain the add button, and the fragment still works without it.
        final FloatingActionButton addContact = contentView.findViewById(R.id.fabAddContact);
        if (addContact != null) {
            addContact.setOnClickListener(this::onAddContactClick);
        }
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Asks the user to confirm removal of the selected item from the block list.
     */
    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onPageSelected(int itemId, String name) {
        // handle item click action from adapter, show dialog
        // Create confirmation dialog object.
        final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(requireContext());
        // Set the dialog icon
        dialog.setIcon(R.drawable.ic_stranger);
        dialog.setTitle(name);
        // Set the dialog message
        dialog.setMessage(Html.fromHtml(getString(R.string.remove_contact_dialog_desc)));
        // Set the negative button attributes and assign Cancel button Listener.
        dialog.setNegativeButton(R.string.cancel, ContactsFragment::dismissDialog);
        // Set the positive button attributes and assign button Listener.
        dialog.setPositiveButton(R.string.ok, (d, i) -> removeItem(itemId, name, d, i));
        // Create an instance of the dialog object and display it on the screen.
        dialog.show();
    }

    /* Dialog button Listener for adapter item click. */
    private void removeItem(int itemId, String name, DialogInterface d, int i) {
        BlockListDb.deleteItem(getContext(), "items", String.valueOf(itemId));
        adapter.notifyDataSetChanged();
    }

    /* Empty dialog callback Listener for Cancel button. */
    public static void dismissDialog(DialogInterface d, int i) {
    }

    public final String getLookupKey(Uri contactUri) {
        String lookupKey = null;
        String[] columns = new String[]{ContactsContract.Contacts.LOOKUP_KEY};
        // Only the lookup key column is read. When the cursor is null or empty this returns null,
        // and insertItem then inserts nothing.
        Cursor contactLookup = requireContext().getContentResolver().query(contactUri, columns, null, null, null);
        if (contactLookup != null && contactLookup.getCount() > 0) {
            contactLookup.moveToFirst();
            lookupKey = contactLookup.getString(0);
            contactLookup.close();
        } else if (contactLookup != null) {
            contactLookup.close();
        }
        return lookupKey;
    }

    /* Initializes contact picker action. */
    public final void onAddContactClick(View v) {
        // Pick contact to block only when user is granted the permission.
        if (TrialPrefs.hasContactsPermission(getContext())) {
            // With permission granted, the picker opens directly.
            startPicker(createContactPickIntent(), R.string.aa_contact_picker_unavailable, v);
        } else {
            // Without permission, the picker is not started; a dialog offers the app settings
            // screen instead.
            requestContactsPermission();
        }
    }

    public final void openAppSettings() {
        // Opens this app's own details page through a "package:" URI built from the package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(Uri.fromParts("package", requireActivity().getPackageName(), null));
        startActivity(intent);
    }

    public final void requestContactsPermission() {
        // Create confirmation dialog object.
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        // Set the dialog icon
        builder.setIcon(R.drawable.ic_private);
        builder.setTitle(R.string.aa_need_contacts_permission_title);
        // Set the dialog message
        builder.setMessage(Html.fromHtml(getString(R.string.aa_need_contacts_permission_to_pick)));
        // Set the negative button attributes and assign Cancel button Listener.
        builder.setNegativeButton(R.string.cancel, ContactsFragment::ignoreCancel);
        // Set the positive button attributes and assign button Listener.
        builder.setPositiveButton(R.string.ok, this::openSettings);
        // Create an instance of the dialog object and display it on the screen.
        builder.show();
    }

    /* Dialog button Listener for permission. */
    private void openSettings(DialogInterface d, int i) {
        // User has opted to open permission settings dialog.
        openAppSettings();
    }

    /* Empty dialog callback Listener for Cancel button. */
    public static void ignoreCancel(DialogInterface d, int i) {
        // User has opted to ignore permission dialog.
    }

    /**
     * Start picker dialog.
     *
     * @param intent          dialog intent
     * @param no_picker_resId string resources id
     * @param v               target view
     */
    public final void startPicker(Intent intent, int no_picker_resId, View v) {
        try {
            // Request code 1 must match the case 1 branch in onActivityResult.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException anf) {
            // With no app able to handle the intent, a long snackbar on v shows the given message
            // instead of crashing.
            Snackbar.make(v, no_picker_resId, Snackbar.LENGTH_LONG).show();
        }
    }


    // region contacts

    /**
     * Handle picked contact and add to list.
     *
     * @param requestCode request code
     * @param resultCode  result code
     * @param data        intent data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without data are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        // Only handle if request was successful
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Get picked contact uri.
            Uri contactData = data.getData();

            switch (requestCode) {
                case 1:
                case 2: {
                    // Add contact only if user is still granted the permission.
                    if (TrialPrefs.hasContactsPermission(getContext())) {
                        // Both must be non-null before anything is stored.
                        if (contactData != null && getActivity() != null) {
                            ContentValues values = new ContentValues();
                            // These are fixed row ids from BlockListHelper: item type 1 is
                            // "contact", 2 is "contact_number" (the request codes), and block
                            // type 2 is "ignore".
                            values.put("item_type_id", requestCode);
                            values.put("block_type_id", 2);
                            values.put("value", getLookupKey(contactData));
                            // Returns the new item's 1-based ordering. It returns 0 when the
                            // lookup key is null or is already listed.
                            int pos = BlockListDb.insertItem(getContext(), "items", values, "value");
                            if (pos > 0) {
                                // Trigger adapter to redraw.
                                adapter.notifyItemInserted(pos - 1);
                                contactList.scrollToPosition(pos - 1);
                                // A backup is requested only after a real insert.
                                TrialPrefs.requestBackup(getContext());
                            }
                        }
                    } else {
                        // Handle when the permission was revoked in the mean time.
                        Snackbar.make(requireView(), R.string.aa_need_contacts_permission_title, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                }
            }
        }
    }
    // endregion
}
