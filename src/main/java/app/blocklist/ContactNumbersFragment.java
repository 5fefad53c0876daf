/*
 * Contacts screen variant that adds numbers through the system phone picker. Its floating button
 * starts a phone-number pick intent with request code 2, and shows a snackbar when no app can
 * handle it. The layout's no-permission view and list are stored in fields that `ContactsFragment`
 * holds.
 */
package app.blocklist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import pt.easyandroid.callblocker.R;

public class ContactNumbersFragment extends ContactsFragment {

  /**
   * The request code is always 2. messageId is only the message shown when no app can handle the
   * pick intent.
   */
  private void startPickerOrShowError(Intent intent, int messageId, View view) {
    try {
      // Starting the picker throws when no activity can handle the intent, which is the case
      // caught below.
      startActivityForResult(intent, 2);
    } catch (ActivityNotFoundException e) {
      Snackbar.make(view, messageId, Snackbar.LENGTH_LONG).show();
    }
  }

  public static Intent createContactPickerIntent() {
    // The phone-number MIME type makes the picker list single numbers instead of whole contacts.
    return ContactsFragment.createContactPickIntent().setType("vnd.android.cursor.dir/phone_v2");
  }

  public final void onAddContactClicked(View view) {
    startPickerOrShowError(createContactPickerIntent(), R.string.aa_contact_number_picker_unavailable, view);
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_contact_numbers, container, false);
    this.noPermLayout = contentView.findViewById(R.id.no_perm);
    this.contactList = contentView.findViewById(R.id.contact_list);
    FloatingActionButton addContactNumber = contentView.findViewById(R.id.fabAddContactNumber);
    // The button is bound only when the layout has it.
    if (addContactNumber != null) {
      addContactNumber.setOnClickListener(this::onAddContactClicked);
    }
    return contentView;
  }
}
