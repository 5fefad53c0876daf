/*
 * Static helpers around the default SharedPreferences, lazily cached Resources and resource-string
 * lookups, plus a trial clock counted in Unix seconds. getTrialEndTime computes the trial end once
 * from the stored install time and the stored "tet" value and caches it in trialEnd;
 * getRemainingSeconds, hasActiveAccess and isLicensed then read that cache. The class also queries
 * and requests the call-screening role through RoleManager, formats second counts as
 * week-to-second text, and stores the current tab index.
 */
package app.blocklist;

import android.Manifest;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import pt.easyandroid.callblocker.R;

public final class TrialPrefs {

    /**
     * Maps resource ids to their resolved strings; entries are added on first lookup and never
     * removed.
     */
    public static final android.util.SparseArray<String> stringCache = new android.util.SparseArray<>();

    /**
     * The first caller's Resources are kept for every later call, whatever context those calls
     * pass.
     */
    public static synchronized android.content.res.Resources getCachedResources(Context context) {
        if (resources == null) {
            resources = context.getResources();
        }
        return resources;
    }

    public static String getStringById(Context context, int resId) {
        // A negative index means the id has no entry yet, so the string is resolved once and
        // reused afterwards.
        if (stringCache.indexOfKey(resId) < 0) {
            stringCache.put(resId, getCachedResources(context).getString(resId));
        }
        return stringCache.get(resId);
    }

    public static String getEnabledKey(Context context) {
        return getStringById(context, R.string.aa_pref_app_enabled_key);
    }

    /**
     * Lazily created once and then shared by every preference read and write in this class.
     */
    public static synchronized android.content.SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return prefs;
    }

    public static void requestBackup(Context context) {
        new BackupManager(context).dataChanged();
    }

    public static android.content.res.Resources resources = null;
    public static SharedPreferences prefs = null;
    public static long trialEnd = 0;

    public static boolean setFreemium(Context context, boolean hasFreemium) {
        return setBooleanPrefById(context, R.string.aa_pref_app_has_freemium_key, hasFreemium);
    }

    public static boolean isAppEnabled(Context context) {
        // Defaults to true, so the app counts as enabled until the preference is written as false.
        return getPrefs(context).getBoolean(getEnabledKey(context), true);
    }

    public static long getInstallTime(Context context) {
        // Seconds, not milliseconds; the current time is the fallback if the package lookup fails.
        long installTime = System.currentTimeMillis() / 1000;
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            installTime = info.firstInstallTime / 1000;
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        return installTime;
    }

    public static long getStoredInstallTime(Context context) {
        SharedPreferences prefs = getPrefs(context);
        long stored = getPrefs(context).getLong("fi", 0);
        long install = getInstallTime(context);
        // The stored value can only move earlier: a stored 5000 with an install time of 4000 is
        // rewritten to 4000, while a stored 3000 stays.
        if (stored == 0 || stored > install) {
            prefs.edit().putLong("fi", install).apply();
            requestBackup(context);
            stored = install;
        }
        return stored;
    }

    public static boolean getBooleanPref(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static long loadTrialEnd(Context context) {
        android.content.SharedPreferences prefs = getPrefs(context);
        String trialEnd = prefs.getString("tet", "0");
        // An empty token is read as zero, which falls outside the window and is replaced below.
        if (trialEnd.isEmpty()) {
            trialEnd = "0";
        }
        // Seconds left until the stored end; a stored "0" gives a negative result and so takes the
        // replacement branch.
        long end = Long.parseLong(trialEnd) - System.currentTimeMillis() / 1000;
        // A stored end outside the allowed window is replaced by a fixed timestamp
        if (end < 0 || end > 1800) {
            trialEnd = String.valueOf(1654470004);
            saveTrialToken(context, trialEnd);
        }
        return Long.parseLong(trialEnd);
    }

    public static void saveTrialToken(Context context, String trialEnd) {
        // With an empty cache this stays 0 instead of calling getRemainingSeconds, which would
        // load the trial end again through getTrialEndTime and loadTrialEnd.
        int remaining = TrialPrefs.trialEnd == 0 ? 0 : getRemainingSeconds(context);
        // A new end is generated only for an empty token while a cached end exists and lies
        // outside the 0 to 1800 second window; a nonempty token is always stored as given.
        if (trialEnd.isEmpty() && (remaining < 0 || remaining > 1800)) {
            // Sets the cache and the stored token to the same value, 1800 seconds from now.
            trialEnd = String.valueOf(TrialPrefs.trialEnd = System.currentTimeMillis() / 1000 + 1800);
        }
        android.content.SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("tet", trialEnd);
        editor.apply();
        requestBackup(context);
    }

    public static int getRemainingSeconds(Context context) {
        // Negative once the trial end has passed; the cast to int truncates the long difference.
        return (int) (getTrialEndTime(context) - System.currentTimeMillis() / 1000);
    }

    public static long getCachedTrialEndTime() {
        return trialEnd;
    }

    public static boolean isFreemium(Context context) {
        return getBooleanPref(context, getStringById(context, R.string.aa_pref_app_has_freemium_key));
    }

    public static long getTrialEndTime(Context context) {
        // Computed only while the cache is zero, so later changes to the stored values are not
        // picked up.
        if (trialEnd == 0) {
            // Takes the later of install time plus 1800 seconds and the loaded end, for example
            // install 1000 and loaded 2500 give 2800.
            trialEnd = Math.max(getStoredInstallTime(context) + 1800, loadTrialEnd(context));
        }
        return trialEnd;
    }

    public static boolean hasContactsPermission(Context context) {
        return context != null && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasActiveAccess(Context context) {
        // Short-circuits, so the trial end is not computed when the freemium flag is set.
        return isFreemium(context)
                || getRemainingSeconds(context) > 0;
    }

    public static boolean isLicensed(Context context) {
        return isAppEnabled(context) && hasActiveAccess(context);
    }

    public static boolean isCallScreeningAvailable(Activity trigger) {
        return (getCallScreeningRoleState(trigger) & 0x1) == 0x1;
    }

    // Bit 0: role available, bit 1: role held
    public static int getCallScreeningRoleState(Activity trigger) {
        android.app.role.RoleManager roleManager = (android.app.role.RoleManager) trigger.getSystemService(Context.ROLE_SERVICE);
        // Available and held together give 3, available only gives 1, neither gives 0.
        int capability = roleManager.isRoleAvailable(android.app.role.RoleManager.ROLE_CALL_SCREENING) ? 0x1 : 0x0;
        capability += roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_CALL_SCREENING) ? 0x2 : 0x0;
        return capability;
    }

    public static boolean isCallScreeningHeld(Activity trigger) {
        return (getCallScreeningRoleState(trigger) & 0x2) == 0x2;
    }

    public static boolean needsCallScreeningRole(Activity trigger) {
        // Calls getCallScreeningRoleState twice, once through each helper.
        return isCallScreeningAvailable(trigger) && !isCallScreeningHeld(trigger);
    }

    public static void requestCallScreeningRole(Fragment trigger, Activity activity) {
        android.app.role.RoleManager roleManager = (android.app.role.RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
        Intent intent = roleManager.createRequestRoleIntent(android.app.role.RoleManager.ROLE_CALL_SCREENING);
        // The role dialog's result returns to the fragment's onActivityResult with request code 4.
        trigger.startActivityForResult(intent, 4);
    }

    public static String getBlockType(Context context, int filter) {
        // filter is the resource id of the preference key; a missing value reads as
        // "BLOCK_TYPE_ALLOW".
        return getPrefs(context).getString(getStringById(context, filter), "BLOCK_TYPE_ALLOW");
    }

    public static boolean setBooleanPrefById(Context context, int keyId, boolean boolValue) {
        return setBooleanPref(context, getStringById(context, keyId), boolValue);
    }

    public static boolean setBooleanPref(Context context, String key, boolean boolValue) {
        // Returns false without writing when the value already matches, so callers can tell
        // whether anything changed.
        if (getBooleanPref(context, key) == boolValue) {
            return false;
        }
        android.content.SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, boolValue);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        return true;
    }

    public static String formatDuration(int remaining, String none) {
        // Breaks seconds into units: 694861 gives 1 week, 1 day, 1 hour, 1 minute, 1 second, shown
        // as "1W 1D 1H 1m 1s".
        final int weeksTimer = remaining / (86400 * 7);
        final int daysTimer = (remaining - weeksTimer * 86400 * 7) / 86400;
        final int hoursTimer = (remaining - (weeksTimer * 86400 * 7) - daysTimer * 86400) / 3600;
        final int minutesTimer = (remaining - (weeksTimer * 86400 * 7) - (daysTimer * 86400) - hoursTimer * 3600) / 60;
        final int secondsTimer = remaining - (weeksTimer * 86400 * 7) - (daysTimer * 86400) - (hoursTimer * 3600) - minutesTimer * 60;
        String timeRemaining = "";
        // Zero units are left out, so 3600 gives "1H " with a trailing space.
        if (weeksTimer > 0) {
            timeRemaining += weeksTimer + "W ";
        }
        if (daysTimer > 0) {
            timeRemaining += daysTimer + "D ";
        }
        if (hoursTimer > 0) {
            timeRemaining += hoursTimer + "H ";
        }
        if (minutesTimer > 0) {
            timeRemaining += minutesTimer + "m ";
        }
        if (secondsTimer > 0) {
            timeRemaining += secondsTimer + "s";
        }
        // Zero or negative input leaves every unit at or below zero, so the caller's fallback text
        // is returned.
        return timeRemaining.isEmpty() ? none : timeRemaining;
    }

    public static String formatTimeRemaining(int remaining, Context context) {
        String none = (String) getCachedResources(context).getText(R.string.aa_trial_remaining_time_none);
        return formatDuration(remaining, none);
    }

    public static int getCurrentTab(Context context) {
        // Defaults to the first tab when no index has been saved.
        return getPrefs(context).getInt(getStringById(context, R.string.viewpager_current_key), 0);
    }

    public static void saveCurrentTab(Context context, int position) {
        // Fills the string cache directly rather than through getStringById; the two produce the
        // same key.
        if (stringCache.indexOfKey(R.string.viewpager_current_key) < 0) {
            stringCache.put(R.string.viewpager_current_key, getCachedResources(context).getString(R.string.viewpager_current_key));
        }
        android.content.SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(stringCache.get(R.string.viewpager_current_key), position);
        editor.apply();
    }
}
