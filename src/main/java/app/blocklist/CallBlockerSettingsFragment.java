/*
 * Settings screen for the blocker that ties the enable switch to the call-screening role, contacts
 * permission and a paid or trial licence. `setupPreferences` runs from `onActivityCreated`; it
 * finds the switch and the contacts checkbox, and every later handler uses those two fields. While
 * unlicensed, the fragment is posted to its own `Handler` as a `Runnable` and ticks once per
 * second, showing the trial time left. `onPause` stops the ticks and `onResume` starts them again.
 * `onPause` and `onResume` also add and remove the preference listener. The billing manager
 * reports back through `onChecked` and `onClose`; its listener is set in `onCreate` and it is
 * released in `onDestroy`.
 */
package app.blocklist;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import pt.easyandroid.callblocker.R;

public class CallBlockerSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Runnable, ResultListener {

  /**
   * Asked for with request code 2, which `onRequestPermissionsResult` matches.
   */
  public static final String[] CONTACTS_PERMISSIONS = {Manifest.permission.READ_CONTACTS};

  public SwitchPreference enabledSwitch = null;
  public CheckBoxPreference contactsPermissionBox = null;
  /**
   * Schedules `run` on the thread that created the fragment. Posts for `this` are removed in
   * `onPause` and once the licence is found in `updateTrialState`.
   */
  public final Handler handler = new Handler();

  private void onContactsDialogConfirm(DialogInterface dialog, int which) {
    requestContactsPermission();
  }

  /**
   * Rounds the current time down to a whole second, adds one second and subtracts now. At 12,345
   * ms that gives 13,000 − 12,345 = 655 ms, so ticks land on second boundaries.
   */
  public static long msUntilNextSecond() {
    long currentTimeMillis = System.currentTimeMillis();
    return (1000 + ((currentTimeMillis / 1000) * 1000)) - currentTimeMillis;
  }


  @Override
  public void onPause() {
    super.onPause();
    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    handler.removeCallbacks(this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request code 2 matches requestContactsPermission. An empty result array is ignored.
    if (requestCode == 2 && grantResults.length > 0) {
      // Reflects only the first result, since only READ_CONTACTS is requested.
      this.contactsPermissionBox.setChecked(grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Only an unlicensed copy needs the countdown.
    if (!isLicensed()) {
      handler.post(this);
    }
    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
  }

  @Override // app.blocklist.ResultListener
  public void onClose() {
    updateTrialState();
  }

  @Override
  public boolean onPreferenceTreeClick(Preference preference) {
    boolean handled = super.onPreferenceTreeClick(preference);
    // The switch's checked state already reflects this click when onEnabledToggled reads it.
    if (preference.getKey().equals(this.enabledSwitch.getKey())) {
      onEnabledToggled();
    }
    return handled;
  }

  @Override // app.blocklist.ResultListener
  public void onChecked(boolean hasFreemium) {
    if (!hasFreemium) {
      Preference freemiumPreference = getPreferenceScreen().findPreference(TrialPrefs.getStringById(getContext(), R.string.aa_pref_app_has_freemium_key));
      if (freemiumPreference != null) {
        BillingManager.getInstance(getContext()).launchPurchaseFlow(getActivity(), freemiumPreference);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // The preference fields are set only from here on, so handlers that use `enabledSwitch` or
    // `contactsPermissionBox` must not run earlier.
    super.onActivityCreated(savedInstanceState);
    setupPreferences();
  }

  public final void requestContactsPermission() {
    // The system dialog is only asked for when the permission is missing. The checkbox is synced
    // right away, and the grant result updates it later.
    if (!TrialPrefs.hasContactsPermission(getContext())) {
      requestPermissions(CONTACTS_PERMISSIONS, 2);
    }
    syncContactsPermissionState();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Fires only when the enable switch is turned on while unlicensed and no trial seconds are
    // left. It stores an empty trial token, restarts the countdown and shows the reset message.
    if (key.equals(enabledSwitch.getKey()) && !isLicensed() && TrialPrefs.getRemainingSeconds(getActivity()) <= 0 && enabledSwitch.isChecked()) {
      TrialPrefs.saveTrialToken(getContext(), "");
      this.handler.post(this);
      Snackbar.make(requireView(), R.string.aa_trial_reset, Snackbar.LENGTH_LONG).show();
    }
    // A backup is requested after every preference change, whatever the key.
    TrialPrefs.requestBackup(getContext());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 4 keeps the switch on only for RESULT_OK. The refresh then re-runs
    // onEnabledToggled, which may go on to ask for contacts permission.
    if (requestCode == 4) {
      this.enabledSwitch.setChecked(resultCode == Activity.RESULT_OK);
      refreshPreferenceState();
    }
  }

  public final void checkContactsPermission() {
    // Shows the explaining dialog first when Android says a rationale is due; otherwise it asks
    // directly.
    if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
      showContactsRationale();
    } else {
      requestContactsPermission();
    }
  }

  /**
   * Acts only when the switch is on. If the call-screening role is still needed, the switch is
   * turned back off and the role is requested. Otherwise it goes on to the contacts permission
   * check.
   */
  public final void onEnabledToggled() {
    if (enabledSwitch.isChecked()) {
      if (TrialPrefs.needsCallScreeningRole(getActivity())) {
        enabledSwitch.setChecked(false);
        TrialPrefs.requestCallScreeningRole(this, getActivity());
        return;
      }
      checkContactsPermission();
    }
  }

  public final boolean isLicensed() {
    return TrialPrefs.isFreemium(getContext());
  }

  // Updates the remaining trial time once per second until it runs out.
  @Override
  public void run() {
    // Both sides are in seconds. For an end time of 1,000 and a current time of 997 s, remaining
    // is 3.
    long remaining = TrialPrefs.getTrialEndTime(getContext()) - (System.currentTimeMillis() / 1000);
    Preference timeLimit = getPreferenceScreen().findPreference(TrialPrefs.getStringById(getContext(), R.string.aa_pref_app_time_limit_key));
    if (timeLimit != null) {
      // Negative values are clamped, so the summary never shows less than zero.
      timeLimit.setSummary(TrialPrefs.formatTimeRemaining((int) (remaining >= 0 ? remaining : 0), getContext()));
    }
    if (remaining > 0) {
      this.handler.postDelayed(this, msUntilNextSecond());
    } else {
      // The countdown stops rescheduling at zero and applies the expired state instead.
      updateTrialState();
    }
  }

  public final void setupPreferences() {
    // Defaults are written before the XML is inflated; `false` leaves values already set
    // unchanged.
    PreferenceManager.setDefaultValues(requireContext(), R.xml.preferences, false);
    addPreferencesFromResource(R.xml.preferences);
    this.enabledSwitch = getPreferenceScreen().findPreference(TrialPrefs.getEnabledKey(getContext()));
    this.contactsPermissionBox = getPreferenceScreen().findPreference(TrialPrefs.getStringById(getContext(), R.string.aa_pref_contacts_permission_key));
    // Needs both fields found above, since it reads the checkbox and the switch.
    refreshPreferenceState();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before `super.onCreate`, so the fragment is the billing listener before anything
    // else is created.
    BillingManager.getInstance(getContext()).setListener(this);
    super.onCreate(savedInstanceState);
  }

  public final void showContactsRationale() {
    if (getContext() != null) {
      // The dialog cannot be dismissed. Its only button goes on to the permission request.
      new MaterialAlertDialogBuilder(getContext()).setTitle(R.string.aa_need_contacts_permission_title).setMessage(Html.fromHtml(getString(R.string.aa_need_contacts_permission))).setCancelable(false).setPositiveButton(R.string.aa_ok, this::onContactsDialogConfirm).show();
    }
  }

  public final void syncContactsPermissionState() {
    this.contactsPermissionBox.setChecked(TrialPrefs.hasContactsPermission(getContext()));
  }

  /**
   * Syncs the checkbox, re-applies the switch's current state and then the licence state, in that
   * order.
   */
  public final void refreshPreferenceState() {
    this.contactsPermissionBox.setChecked(TrialPrefs.hasContactsPermission(getContext()));
    onEnabledToggled();
    updateTrialState();
  }

  public final void updateTrialState() {
    boolean isLicensed = isLicensed();
    Preference freemiumCategory = getPreferenceScreen().findPreference(TrialPrefs.getStringById(getContext(), R.string.aa_pref_freemium_cat_key));
    // A licensed copy loses the trial category and stops its countdown. An unlicensed copy gets
    // the trial preferences added only while that category is absent, so repeated calls do not add
    // it twice.
    if (freemiumCategory != null && isLicensed) {
      this.handler.removeCallbacks(this);
      getPreferenceScreen().removePreference(freemiumCategory);
    } else if (freemiumCategory == null && !isLicensed) {
      addPreferencesFromResource(R.xml.trial_preferences);
    }
    // An expired trial forces the switch off and tells the user.
    if (!isLicensed && TrialPrefs.getRemainingSeconds(getActivity()) <= 0 && enabledSwitch.isChecked()) {
      enabledSwitch.setChecked(false);
      Snackbar.make(requireView(), R.string.aa_trial_expired, Snackbar.LENGTH_LONG).show();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    BillingManager.getInstance(getContext()).release();
  }
}
