/*
 * Checks how TrialPrefs derives the trial end, in seconds, from the install time and a token
 * stored under "tet". Further tests cover how an empty token restarts an expired trial, how
 * durations are written out, and what setBooleanPref reports. TrialPrefs caches the end in a
 * static field, so the tests reset it before reading again.
 */
package app.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialPrefsTest extends RobolectricBase {
    /**
     * Seconds since the epoch, the unit of both the trial end and the token.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void storeToken(long end) {
        TrialPrefs.getPrefs(app).edit().putString("tet", String.valueOf(end)).commit();
    }

    @Test
    public void trialEndIsTheLaterOfInstallPlusHalfHourAndTheToken() {
        // Installed 600 s ago, so the install window ends at now + 1200; a token at now + 100 is
        // earlier and is ignored.
        installedSecondsAgo(600);
        storeToken(now() + 100);
        // The delta of 1 absorbs a second ticking over between the two clock reads.
        assertEquals(now() + 1200, TrialPrefs.getTrialEndTime(app), 1);
        // Cleared so the next read recomputes instead of returning the cached end.
        TrialPrefs.trialEnd = 0;
        storeToken(now() + 1500);
        assertEquals(now() + 1500, TrialPrefs.getTrialEndTime(app), 1);
    }

    @Test
    public void tokenOutsideTheHalfHourWindowIsReplaced() {
        installedSecondsAgo(0);
        // now + 1900 lies past install + 1800, outside the window, so it is replaced by an end
        // already in the past and stored back.
        storeToken(now() + 1900);
        long end = TrialPrefs.loadTrialEnd(app);
        assertTrue(end < now());
        assertEquals(String.valueOf(end), TrialPrefs.getPrefs(app).getString("tet", null));
    }

    @Test
    public void emptyTokenStartsANewTrialOnlyOutsideTheWindow() {
        installedSecondsAgo(1000);
        // While the trial is still running, an empty token leaves the end alone.
        TrialPrefs.trialEnd = now() + 100;
        TrialPrefs.saveTrialToken(app, "");
        assertEquals(now() + 100, TrialPrefs.trialEnd, 1);

        // Once the trial has ended, an empty token starts a fresh 30 minutes from now and saves
        // that end.
        TrialPrefs.trialEnd = now() - 5;
        TrialPrefs.saveTrialToken(app, "");
        assertEquals(now() + 1800, TrialPrefs.trialEnd, 1);
        assertEquals(String.valueOf(TrialPrefs.trialEnd), TrialPrefs.getPrefs(app).getString("tet", null));
    }

    @Test
    public void formatDurationLeavesOutZeroUnits() {
        // 90061 = 86400 + 3600 + 60 + 1, one of each unit from days down.
        assertEquals("1D 1H 1m 1s", TrialPrefs.formatDuration(90061, "none"));
        // 7 * 86400 is one week and 7205 is 2 hours and 5 seconds; the zero day and minute units
        // are left out.
        assertEquals("1W 2H 5s", TrialPrefs.formatDuration(7 * 86400 + 7205, "none"));
        assertEquals("none", TrialPrefs.formatDuration(0, "none"));
        // Zero and negative durations give the fallback text.
        assertEquals("none", TrialPrefs.formatDuration(-61, "none"));
    }

    @Test
    public void setBooleanPrefTellsWhetherItChanged() {
        // Returns true only when the stored value changes; the first call's false matches the
        // default.
        assertFalse(TrialPrefs.setBooleanPref(app, "flag", false));
        assertTrue(TrialPrefs.setBooleanPref(app, "flag", true));
        assertFalse(TrialPrefs.setBooleanPref(app, "flag", true));
        assertTrue(TrialPrefs.getBooleanPref(app, "flag"));
    }
}
