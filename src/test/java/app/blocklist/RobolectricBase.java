/*
 * Before each test, clears the static state held by TrialPrefs, BillingManager and BlockListDb and
 * installs the ContactsProvider from app.stubs under the contacts authority. Helpers grant
 * READ_CONTACTS, set the install time the trial counts from, list a lookup key in the items table
 * and run the paused main looper.
 */
package app.blocklist;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.stubs.ContactsProvider;

/** Fresh app state for each test: TrialPrefs, BillingManager and BlockListDb keep static caches. */
@RunWith(RobolectricTestRunner.class)
public abstract class RobolectricBase {
    protected Application app;
    protected ContactsProvider contacts;

    @Before
    public void resetState() {
        // Static fields outlive a single test, so without these resets a cached trial end,
        // preference or row count from one test would leak into the next.
        TrialPrefs.prefs = null;
        TrialPrefs.resources = null;
        TrialPrefs.trialEnd = 0;
        TrialPrefs.stringCache.clear();
        BillingManager.instance = null;
        BlockListDb.rowCountCache.clear();
        app = RuntimeEnvironment.getApplication();
        // Registered fresh for each test, so every test starts with no contacts.
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    protected void grantContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** The trial runs 30 minutes from the install time. */
    protected void installedSecondsAgo(long seconds) {
        // Moves the first install time back by the given seconds; for example, 1801 puts it one
        // second past the trial.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis() - seconds * 1000;
    }

    /**
     * Returns insertItem's result: the new row's ordering, or 0 when the insert is refused.
     */
    protected int list(String lookupKey, int blockTypeId) {
        ContentValues values = new ContentValues();
        values.put("value", lookupKey);
        values.put("block_type_id", blockTypeId);
        return BlockListDb.insertItem(app, "items", values, "value");
    }

    protected static void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given time, advancing the looper's
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
