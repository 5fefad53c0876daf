/*
 * Supplies a ViewPager2 with one fragment per title in the aa_pref_tabs string array, so the
 * array's length sets the page count and its entries label the tabs.
 */
package app.blocklist;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import pt.easyandroid.callblocker.R;

public class TabsAdapter extends FragmentStateAdapter {
    public final String[] tabTitles;
    public TabsAdapter(@NonNull FragmentActivity activity) {
        super(activity);
        this.tabTitles = activity.getResources().getStringArray(R.array.aa_pref_tabs);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position 0 and any position above 2 get the settings fragment, so a title array longer
        // than three entries repeats that page instead of failing.
        switch (position) {
            case 1:
                return new ContactsFragment();
            case 2:
                return new ContactNumbersFragment();
            case 0:
            default:
                return new CallBlockerSettingsFragment();
        }
    }

    @Override
    public int getItemCount() {
        return tabTitles.length;
    }

    public String getTabTitle(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position outside the title array.
        return tabTitles[position];
    }
}
