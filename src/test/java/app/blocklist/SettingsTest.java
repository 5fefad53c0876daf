/*
 * Drives the settings tab, the first page of MainActivity, through its enable switch, contacts
 * permission box, trial countdown and unlock preference. The role manager, permissions, install
 * time and billing listener are set from the test. Snackbars are found by walking the view tree
 * for the snackbar text view; toasts and dialogs are read through Robolectric's shadows.
 */
package app.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import pt.easyandroid.callblocker.R;

public class SettingsTest extends RobolectricBase {
    private MainActivity activity;

    private CallBlockerSettingsFragment open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        // Tag "f0" is the first pager page.
        return (CallBlockerSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("f0");
    }

    private Preference pref(CallBlockerSettingsFragment settings, int keyId) {
        return settings.findPreference(app.getString(keyId));
    }

    /** Whether a snackbar on the screen says the given text. */
    private boolean snackbarSays(int resId) {
        return findText(activity.getWindow().getDecorView(), app.getString(resId));
    }

    /**
     * Depth-first search from the given view; only a TextView with the snackbar's text id is
     * compared, so other views showing the same text don't count.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && view.getId() == com.google.android.material.R.id.snackbar_text) {
            return text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void enableSwitchAsksForCallScreeningRoleThenContactsPermission() {
        // A fresh trial, so only the switch's own checks can keep it off.
        installedSecondsAgo(0);
        TrialPrefs.getPrefs(app).edit().putBoolean(TrialPrefs.getEnabledKey(app), false).commit();
        CallBlockerSettingsFragment settings = open();
        RoleManager roles = activity.getSystemService(RoleManager.class);
        // The role is available but not held, so turning the switch on must first request it.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);

        settings.enabledSwitch.performClick();
        // The switch stays off while the role request is pending.
        assertFalse(settings.enabledSwitch.isChecked());
        Intent roleRequest = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ROLE_CALL_SCREENING, roleRequest.getStringExtra(Intent.EXTRA_ROLE_NAME));

        // Holding the role before the result arrives is what lets the switch turn on afterwards.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(activity).receiveResult(roleRequest, Activity.RESULT_OK, null);
        idle(100);
        assertTrue(settings.enabledSwitch.isChecked());
        // Once the role is held, the contacts permission is requested next.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void enableSwitchShowsRationaleWhenAndroidWantsOne() {
        installedSecondsAgo(0);
        // When a rationale is wanted, opening the tab shows the explanation dialog first and
        // requests nothing until its positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        open();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.aa_need_contacts_permission_title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void contactsPermissionBoxMirrorsThePermission() {
        CallBlockerSettingsFragment settings = open();
        assertFalse(settings.contactsPermissionBox.isChecked());
        grantContacts();
        // Request code 2 and result 0, PackageManager.PERMISSION_GRANTED, are passed straight to
        // the fragment as the system would pass them.
        settings.onRequestPermissionsResult(2, CallBlockerSettingsFragment.CONTACTS_PERMISSIONS, new int[]{0});
        assertTrue(settings.contactsPermissionBox.isChecked());
    }

    @Test
    public void trialCountsDownExpiresAndRestarts() throws InterruptedException {
        // The trial check reads the real clock, so this test waits for the last seconds of a trial.
        installedSecondsAgo(1794);
        // 1794 seconds ago leaves about six seconds of the 1800-second trial, so the summary shows
        // a single seconds value from 1s to 6s.
        CallBlockerSettingsFragment settings = open();
        Preference timeLimit = pref(settings, R.string.aa_pref_app_time_limit_key);
        String first = timeLimit.getSummary().toString();
        assertTrue(first, first.matches("[1-6]s"));
        // Real time must pass because the trial reads the system clock; idling then lets the
        // countdown update the summary.
        Thread.sleep(1000);
        idle(1000);
        assertFalse(first.equals(timeLimit.getSummary().toString()));
        assertTrue(settings.enabledSwitch.isChecked());

        // Sleeps past the remaining seconds plus a margin so the trial is surely over when the
        // looper runs.
        Thread.sleep(TrialPrefs.getRemainingSeconds(app) * 1000L + 1500);
        idle(1000);
        assertEquals(app.getString(R.string.aa_trial_remaining_time_none), timeLimit.getSummary().toString());
        assertFalse(settings.enabledSwitch.isChecked());
        assertTrue(snackbarSays(R.string.aa_trial_expired));

        // Turning the switch on after expiry starts a new trial, announced by a snackbar.
        settings.enabledSwitch.performClick();
        idle(1000);
        assertTrue(settings.enabledSwitch.isChecked());
        assertTrue(snackbarSays(R.string.aa_trial_reset));
        // A new 30-minute trial reads "30m " or "29m" plus some seconds, depending on how much
        // time has passed.
        assertTrue(timeLimit.getSummary().toString().matches("(29m \\d+s|30m )"));
    }

    /**
     * Builds a Purchase from JSON with the given raw purchaseState; the signature is left empty.
     */
    private static Purchase purchase(int state) throws JSONException {
        return new Purchase("{\"orderId\":\"1\",\"productId\":\"mcb_freemium_lic\",\"purchaseTime\":1,"
                + "\"purchaseState\":" + state + ",\"purchaseToken\":\"token\",\"acknowledged\":true}", "");
    }

    @Test
    public void unlockLaunchesBillingAndOnlyAPurchaseUnlocks() throws JSONException {
        CallBlockerSettingsFragment settings = open();
        Preference unlock = pref(settings, R.string.aa_pref_app_has_freemium_key);
        settings.onChecked(false);
        assertEquals(app.getString(R.string.aa_billing_unlock_full_version), unlock.getTitle().toString());
        // The click shows the billing error toast and does not unlock the app.
        unlock.performClick();
        idle(100);
        assertEquals(app.getString(R.string.aa_billing_error), ShadowToast.getTextOfLatestToast());
        assertFalse(TrialPrefs.isFreemium(app));

        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        // Purchases are fed straight to BillingManager's query listener; raw state 4, which the
        // billing library reads as pending, does not unlock.
        BillingManager.instance.purchasesListener.onQueryPurchasesResponse(ok, Collections.singletonList(purchase(4)));
        assertFalse(TrialPrefs.isFreemium(app));
        assertNotNull(pref(settings, R.string.aa_pref_freemium_cat_key));

        // Raw state 0 is a completed purchase: freemium is set and the unlock category leaves the
        // screen.
        BillingManager.instance.purchasesListener.onQueryPurchasesResponse(ok, Collections.singletonList(purchase(0)));
        assertTrue(TrialPrefs.isFreemium(app));
        assertNull(pref(settings, R.string.aa_pref_freemium_cat_key));
    }
}
