/*
 * Checks that MainActivity shows one tab per title in the aa_pref_tabs array, three in all, starts
 * on the first, and reopens the tab last selected on the next launch.
 */
package app.blocklist;

import static org.junit.Assert.assertEquals;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import pt.easyandroid.callblocker.R;

public class MainActivityTest extends RobolectricBase {
    @Test
    public void startsOnSettingsWithThreeTabsAndReopensLastTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        String[] titles = app.getResources().getStringArray(R.array.aa_pref_tabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertEquals(0, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());

        // Selecting a tab through the TabLayout moves the pager, whose callback saves the position
        // in TrialPrefs.
        tabs.getTabAt(1).select();
        // Lets the page change settle so the position is saved before the next launch reads it.
        idle(100);
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, ((ViewPager2) reopened.findViewById(R.id.pager)).getCurrentItem());
    }
}
