/*
 * Drives ValidateCopy under Robolectric the way the launcher does, recording which callback fires
 * on each launch and then checking the latest AlertDialog and the shared preferences. setUp marks
 * the application as a non-demo product through its ApplicationInfo metadata. launch builds a
 * fresh ValidateCopy on each call and idles the main looper so posted work has run, and click
 * presses a dialog button and idles again. Tests chain launches on one activity and one preference
 * file, so the EULA flag, the trial counters and the package versionName carry over from one
 * launch to the next.
 */
package com.fentetor.ValidateCopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fentetor.Fentetor.R;
import com.fentetor.SECuRETSpyCamLib.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The licence flow as the launcher runs it: doLicense, else doEULA, else doUpdateText; allow() runs the EULA step. */
@RunWith(RobolectricTestRunner.class)
public class ValidateCopyTest {

	/**
	 * Preference file name passed to ValidateCopy; prefs() opens the same file so tests can seed
	 * and read the keys it keeps.
	 */
	private static final String PREFS = "SECuRETCamBETASettings";
	/**
	 * Update text handed to launch; the notes dialog shows it followed by the fix_any_bugs string.
	 */
	private static final String NOTES = "New: photo timer.";

	/**
	 * Built lazily by launch, or beforehand by tests that must seed preferences before the first
	 * launch; reused by every later launch in the same test.
	 */
	private Activity activity;
	/**
	 * Callback names from the latest launch, cleared at its start; a dontAllow entry carries its
	 * message after the colon.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		setDemo(false);
	}

	/**
	 * Stores the "demo" metadata as the string "true" or "false"; it must be set before launch,
	 * because launch asks Settings.isDemoProduct on every call.
	 */
	private void setDemo(boolean demo) {
		// The application's ApplicationInfo as the package manager holds it (Settings reads it there).
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo ai = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// An application without metadata has a null Bundle, so one is created before the put.
		if (ai.metaData == null)
			ai.metaData = new Bundle();
		ai.metaData.putString("demo", Boolean.toString(demo));
	}

	/**
	 * Integer resources supply the channel codes passed to ValidateCopy as chan.
	 */
	private int res(int id) {
		return RuntimeEnvironment.getApplication().getResources().getInteger(id);
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences(PREFS, 0);
	}

	/** One launch of the screen: a new ValidateCopy over the current settings, as Start makes it. */
	private List<String> launch(int chan, String updateText) {
		if (activity == null)
			activity = Robolectric.buildActivity(Activity.class).setup().get();
		calls.clear();
		// A one-element array lets the anonymous callback reach the ValidateCopy, which can only
		// be assigned after the callback exists.
		final ValidateCopy[] vc = new ValidateCopy[1];
		IValidateCopyCallback cb = new IValidateCopyCallback() {
			public void noNeed() { calls.add("noNeed"); }
			// allow continues the chain: when doEULA returns false, the update-notes step runs
			// next.
			public void allow() {
				calls.add("allow");
				if (!vc[0].doEULA())
					vc[0].doUpdateText();
			}
			public void dontAllow(String message) { calls.add("dontAllow:" + message); }
		};
		vc[0] = new ValidateCopy(activity, new Handler(Looper.getMainLooper()), cb, PREFS, chan,
				Settings.isDemoProduct(activity), "", updateText, false);
		// Each step runs only when the one before it returned false; after a true result, any
		// further steps come from the callback.
		if (!vc[0].doLicense() && !vc[0].doEULA())
			vc[0].doUpdateText();
		// Runs whatever has been posted to the main looper, so dialogs and callbacks are in place
		// before the recorded calls are returned.
		shadowOf(Looper.getMainLooper()).idle();
		return calls;
	}

	private AlertDialog dialog() {
		// Null when no dialog has been shown in this test, which the trial and notes tests assert.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	private void click(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Marks the EULA as accepted, so launches skip the EULA dialog.
	 */
	private void acceptEula() {
		prefs().edit().putBoolean(ValidateCopy.EULA_ON_STARTUP_KEY, false).commit();
	}

	@Test
	public void demoNeedsNoCheckEvenWithTrialUsedUp() {
		// The demo flag is set before the activity is built, then the trial counter is filled to
		// its maximum to show that it is not consulted.
		setDemo(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		prefs().edit().putInt(ValidateCopy.TRIAL_PERIOD_COUNT_KEY, ValidateCopy.TRIAL_PERIOD_COUNT_MAX).commit();

		assertEquals(List.of("noNeed"), launch(res(R.integer._disTrial), NOTES));
		assertEquals(activity.getString(R.string.eula), title(dialog()));
		// An empty stored day shows that the demo launch recorded no day of use.
		assertEquals("", prefs().getString(ValidateCopy.TRIAL_PERIOD_DAY_KEY, ""));
	}

	@Test
	public void storeChannelIsAllowedThenEulaAcceptShowsUpdateNotes() {
		assertEquals(List.of("allow"), launch(res(R.integer._disChannel), NOTES));
		assertEquals(activity.getString(R.string.eula), title(dialog()));
		assertEquals(activity.getString(R.string.eula_text), shadowOf(dialog()).getMessage().toString());

		// Accepting writes false under EULA_ON_STARTUP_KEY and, through allow, leads to the
		// update-notes dialog without finishing the activity.
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs().getBoolean(ValidateCopy.EULA_ON_STARTUP_KEY, true));
		assertEquals(activity.getString(R.string.important_updates), title(dialog()));
		assertEquals(NOTES + activity.getString(R.string.fix_any_bugs), shadowOf(dialog()).getMessage().toString());
		assertFalse(activity.isFinishing());

		// Amazon goes its own branch, also allowed; the EULA is not shown again once accepted.
		AlertDialog notes = dialog();
		assertEquals(List.of("allow"), launch(res(R.integer._disAmazon), NOTES));
		// Identity check: the latest dialog is still the notes dialog, so the second launch opened
		// none.
		assertTrue(notes == dialog());
	}

	@Test
	public void eulaDeclineClosesTheActivity() {
		launch(res(R.integer._disMarket), NOTES);
		// Declining finishes the activity and leaves the flag unset, so getBoolean falls back to
		// its default of true.
		click(AlertDialog.BUTTON_NEGATIVE);

		assertTrue(activity.isFinishing());
		assertTrue(prefs().getBoolean(ValidateCopy.EULA_ON_STARTUP_KEY, true));
	}

	@Test
	public void trialAllowsTenDaysOfUseThenRefuses() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		acceptEula();
		int trial = res(R.integer._disTrial);
		// Each pass is one new day: the stored day is replaced with a value other than today, so
		// the first launch counts a day; the second launch finds today stored and counts none.
		for (int day = 1; day <= ValidateCopy.TRIAL_PERIOD_COUNT_MAX; day++) {
			// A day of use other than today: the stored day is an earlier one.
			prefs().edit().putString(ValidateCopy.TRIAL_PERIOD_DAY_KEY, "day " + day).commit();
			assertEquals("day " + day, List.of("allow"), launch(trial, ""));
			// Further launches on the same day count no new day.
			assertEquals(List.of("allow"), launch(trial, ""));
			assertEquals(day, prefs().getInt(ValidateCopy.TRIAL_PERIOD_COUNT_KEY, 0));
		}

		// One more day after the maximum: dontAllow carries the invalid_license text, and the
		// notes are not shown even though update text is given.
		prefs().edit().putString(ValidateCopy.TRIAL_PERIOD_DAY_KEY, "day 11").commit();
		assertEquals(List.of("dontAllow:" + activity.getString(R.string.invalid_license)), launch(trial, NOTES));
		assertNull(dialog());
	}

	@Test
	public void updateNotesShownOncePerVersion() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		acceptEula();
		int market = res(R.integer._disMarket);

		// No notes for this product: nothing is shown.
		launch(market, "");
		// Empty update text opens no dialog, even on the first launch.
		assertNull(dialog());

		launch(market, NOTES);
		AlertDialog first = dialog();
		assertEquals(activity.getString(R.string.important_updates), title(first));

		launch(market, NOTES);
		// Same version and same notes: no new dialog.
		assertTrue(first == dialog());

		// A changed versionName in the package info makes the notes count as unseen, so they are
		// shown once more.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2.0";
		launch(market, NOTES);
		assertFalse(first == dialog());
		assertEquals(activity.getString(R.string.important_updates), title(dialog()));
	}
}
