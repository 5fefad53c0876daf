/*
 * RecyclerView adapter that shows one card per row of the "items" table, with avatar, name,
 * block-type spinner and a popup menu. Each bind builds a new `BlockedContact` for that position,
 * which reads the database and the contacts provider. Spinner changes are written back through
 * `BlockListDb.updateBlockType`, and the popup's remove item is passed to the
 * `PageSelectionListener`. Without contacts permission the list reports no items.
 */
package app.blocklist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import pt.easyandroid.callblocker.R;

public final class ContactCardAdapter extends RecyclerView.Adapter<ContactCardAdapter.ViewHolder> {

  public final Context context;
  public PageSelectionListener listener = null;
  /**
   * Null means not yet checked. The first read loads it, and later reads reuse the value until
   * `loadPermission` runs again.
   */
  public Boolean permissionGranted = null;

  public final Boolean getPermissionGranted() {
    if (this.permissionGranted == null) {
      loadPermission();
    }
    return permissionGranted;
  }

  public ContactCardAdapter(Context context) {
    this.context = context;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_contact_card, parent, false));
  }

  @Override // androidx.recyclerview.widget.RecyclerView.Adapter
  public void onBindViewHolder(ViewHolder viewHolder, int position) {
    if (getPermissionGranted()) {
      BlockedContact blockedContact = new BlockedContact(this.context, position);
      // The row's id, block type and enabled flag are parsed as integers and kept on the holder
      // for the popup menu.
      viewHolder.itemId = Integer.parseInt(blockedContact.getId());
      viewHolder.blockTypeId = Integer.parseInt(blockedContact.getBlockTypeId());
      viewHolder.enabledState = Integer.parseInt(blockedContact.getEnabled());
      if (blockedContact.getPhoto() != null) {
        viewHolder.avatar.setImageBitmap(blockedContact.getPhoto());
      } else {
        // A recycled row must not keep the previous contact's photo.
        viewHolder.avatar.setImageResource(R.mipmap.ic_person);
      }
      viewHolder.description.setText(blockedContact.getName());
      // Block type ids are 1-based, while spinner positions start at 0, so id 1 selects the first
      // entry.
      viewHolder.blockTypeSpinner.setSelection(viewHolder.blockTypeId - 1);
      // A fresh listener per bind keeps the spinner tied to the row now shown, not to one the
      // holder showed before.
      viewHolder.blockTypeSpinner.setOnItemSelectedListener(new BlockTypeSelectedListener(blockedContact.getId()));
      viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ContactCardAdapter.this.showPopupMenu(view, R.menu.popup_menu, viewHolder);
        }
      });
    }
  }

  public void loadPermission() {
    this.permissionGranted = TrialPrefs.hasContactsPermission(this.context);
  }

  public void setListener(PageSelectionListener listener) {
    this.listener = listener;
  }

  public void showPopupMenu(View view, int menuRes, ViewHolder viewHolder) {
    PopupMenu popupMenu = new PopupMenu(this.context, view);
    popupMenu.inflate(menuRes);
    // An enabled state of 1 shows the disable item as checked.
    popupMenu.getMenu().findItem(R.id.disable_contact_item).setChecked(viewHolder.enabledState == 1);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override // android.widget.PopupMenu.OnMenuItemClickListener
      public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.remove_contact_item) {
          // Only the remove item does anything. It reports the row id and shown name, and needs
          // `setListener` to have been called.
          ContactCardAdapter.this.listener.onPageSelected(viewHolder.itemId, (String) viewHolder.description.getText());
        }
        return true;
      }
    });
    popupMenu.show();
  }

  @Override
  public int getItemCount() {
    if (getPermissionGranted()) {
      // Counts the table on every call, so new or removed rows show after the next change
      // notification.
      return BlockListDb.getRowCount(this.context, "items");
    }
    return 0;
  }

  @Override // androidx.recyclerview.widget.RecyclerView.Adapter
  public int getItemViewType(int position) {
    // All cards share a single layout, so one view type is enough.
    return 1;
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public final AppCompatImageView avatar;
    public int blockTypeId = 0;
    public final Spinner blockTypeSpinner;
    public int itemId = 0;
    public final MaterialTextView description;
    public int enabledState = 1;
    public final ImageView moreButton;

    public ViewHolder(View view) {
      super(view);
      this.avatar = view.findViewById(R.id.avatar);
      this.description = view.findViewById(R.id.desc);
      this.moreButton = view.findViewById(R.id.more);
      this.blockTypeSpinner = view.findViewById(R.id.block_type);
    }
  }

  /**
   * Saves the chosen spinner entry as the row's block type in the database.
   */
  public static class BlockTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    public final String itemId;

    public BlockTypeSelectedListener(String itemId) {
      this.itemId = itemId;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // The position is turned back into a 1-based id, so position 0 stores 1. A null item id is
      // sent as "0".
      BlockListDb.updateBlockType(view.getContext(), position + 1, itemId == null ? "0" : itemId);
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> parent) {
    }
  }
}
