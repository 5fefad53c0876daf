/*
 * Builds the launcher screen from a ViewPager2 paged by TabsAdapter and a TabLayout kept in step
 * with it by TabLayoutMediator, which asks the adapter for each tab's title. The page last
 * selected is read from TrialPrefs on creation and written back on each page change, so the app
 * reopens on the tab where it was left.
 */
package app.blocklist;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import pt.easyandroid.callblocker.R;

/**
 * Launcher: the settings, contacts and contact numbers tabs, reopened on the last selected tab.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final TabsAdapter tabsAdapter = new TabsAdapter(this);
        final ViewPager2 pager = findViewById(R.id.pager);
        pager.setAdapter(tabsAdapter);
        final TabLayout tabs = findViewById(R.id.tabs);
        new TabLayoutMediator(tabs, pager, (tab, position) -> tab.setText(tabsAdapter.getTabTitle(position))).attach();
        // Restored before the callback below is registered, so this jump does not save the tab
        // again; false skips the scroll animation.
        pager.setCurrentItem(TrialPrefs.getCurrentTab(this), false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                TrialPrefs.saveCurrentTab(MainActivity.this, position);
            }
        });
    }
}
