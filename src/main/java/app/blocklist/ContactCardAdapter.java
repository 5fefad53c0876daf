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
  public Boolean permissionGranted = null;

  /**
   * The permission is read once and cached. loadPermission must be called again to see a later
   * grant or revoke.
   */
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
  public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_contact_card, viewGroup, false));
  }

  @Override // androidx.recyclerview.widget.RecyclerView.Adapter
  public void onBindViewHolder(ViewHolder viewHolder, int i) {
    if (getPermissionGranted()) {
      // Every bind reloads the row from the database and queries contacts on the calling thread.
      BlockedContact blockedContact = new BlockedContact(this.context, i);
      // These columns are parsed as ints, so a null or non-numeric value throws.
      viewHolder.contactId = Integer.parseInt(blockedContact.getId());
      viewHolder.blockTypeIndex = Integer.parseInt(blockedContact.getBlockTypeId());
      viewHolder.enabledState = Integer.parseInt(blockedContact.getEnabled());
      if (blockedContact.getPhoto() != null) {
        viewHolder.avatar.setImageBitmap(blockedContact.getPhoto());
      } else {
        // A recycled row must not keep the previous contact's photo.
        viewHolder.avatar.setImageResource(R.mipmap.ic_person);
      }
      viewHolder.description.setText(blockedContact.getName());
      // Spinner positions are 0-based and block type ids are 1-based. Id 2 selects position 1.
      viewHolder.blockTypeSpinner.setSelection(viewHolder.blockTypeIndex - 1);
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
    this.permissionGranted = Boolean.valueOf(TrialPrefs.hasContactsPermission(this.context));
  }

  public void setListener(PageSelectionListener pageSelectionListener) {
    this.listener = pageSelectionListener;
  }

  public void showPopupMenu(View view, int i, ViewHolder viewHolder) {
    PopupMenu popupMenu = new PopupMenu(this.context, view);
    popupMenu.inflate(i);
    // The item shows as checked when enabledState is 1.
    popupMenu.getMenu().findItem(R.id.disable_contact_item).setChecked(viewHolder.enabledState == 1);
    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override // android.widget.PopupMenu.OnMenuItemClickListener
      public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.remove_contact_item) {
          PageSelectionListener pageSelectionListener = ContactCardAdapter.this.listener;
          int i2 = viewHolder.contactId;
          MaterialTextView materialTextView = viewHolder.description;
          // Only the remove item is acted on, and every click is reported as handled. The listener
          // must be set before this menu is used.
          pageSelectionListener.onPageSelected(i2, (String) materialTextView.getText());
        }
        return true;
      }
    });
    popupMenu.show();
  }

  @Override
  public int getItemCount() {
    if (getPermissionGranted().booleanValue()) {
      // The count is read from the table on every call. Without permission it is 0, so nothing
      // binds.
      return BlockListDb.getRowCount(this.context, "items");
    }
    return 0;
  }

  @Override // androidx.recyclerview.widget.RecyclerView.Adapter
  public int getItemViewType(int i) {
    return 1;
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public final AppCompatImageView avatar;
    public int blockTypeIndex = 0;
    public final Spinner blockTypeSpinner;
    public int contactId = 0;
    public final MaterialTextView description;
    public int enabledState = 1;
    public final ImageView moreButton;

    public ViewHolder(View view) {
      super(view);
      this.avatar = (AppCompatImageView) view.findViewById(R.id.avatar);
      this.description = (MaterialTextView) view.findViewById(R.id.desc);
      this.moreButton = (ImageView) view.findViewById(R.id.more);
      this.blockTypeSpinner = (Spinner) view.findViewById(R.id.block_type);
    }
  }

  public static class BlockTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    public final String contactId;

    public BlockTypeSelectedListener(String str) {
      this.contactId = str;
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
      Context context = view.getContext();
      String str = this.contactId;
      // The position is turned back into a 1-based id, so position 0 stores 1. A null contact id
      // is sent as "0".
      BlockListDb.updateBlockType(context, i + 1, str == null ? "0" : str);
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
  }
}
