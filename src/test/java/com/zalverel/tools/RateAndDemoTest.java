/*
 * Robolectric tests of the rating prompt and of the demo-address dialog. Each test starts from
 * TestSite.reset() and a fresh plain Activity. Helpers seed the rating counters in shared
 * preferences, run a RateMeMaybe with fixed minimums and press dialog buttons. Each press drains
 * the main looper so click effects land before the next assertion. The demo test then follows the
 * restart intent into SplashScreenActivity and checks that article URLs are built from the new
 * root.
 */
package com.zalverel.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ml.GTSpirit.R;
import com.zalverel.TestSite;
import com.zalverel.activity.SplashScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateAndDemoTest {
	/**
	 * Milliseconds in one day, as a long so daysAgo * DAY is computed in long arithmetic; 3 days
	 * gives 259,200,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		TestSite.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Writes a launch count and a first-launch time daysAgo days back; commit() writes
	 * synchronously, so the next run() reads these values.
	 */
	private void launched(int launches, int daysAgo) {
		activity.getSharedPreferences(RateMeMaybe.PREFERENCES, 0).edit().putInt("launches", launches)
				.putLong("first_launch", System.currentTimeMillis() - daysAgo * DAY).commit();
	}

	/** Runs the prompt with the homepage's minimums (5 launches and 3 days, then 5 and 2). */
	private AlertDialog run() {
		// Clears the latest recorded dialog, so a run that shows nothing returns null rather than
		// an earlier run's dialog.
		ShadowDialog.reset();
		RateMeMaybe rate = new RateMeMaybe(activity);
		rate.setPromptMinimums(5, 3, 5, 2);
		rate.setDialogTitle("Rate");
		rate.setPositiveBtn("Rate now");
		rate.setNeutralBtn("Later");
		rate.setNegativeBtn("No");
		rate.run();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs main-thread work queued by the click, so its effects exist before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homepageAsksForARatingOnceTheMinimumsAreReached() throws Exception {
		// Seeds 4 launches over 3 days, below the 5-launch minimum as stored.
		launched(4, 3);
		TestSite.launch();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.rate_me_title), shadowOf(dialog).getTitle());
	}

	@Test
	public void promptWaitsForBothMinimumsAndEachButtonDoesItsPart() {
		// The first case misses the launch minimum and the second misses the 3-day minimum, so
		// neither shows a dialog.
		launched(3, 10);
		assertNull(run());
		launched(10, 2);
		assertNull(run());

		launched(4, 3);
		// With the stored values 4 and 3, run() is expected to show the prompt. After Later, an
		// immediate rerun shows nothing.
		press(run(), AlertDialog.BUTTON_NEUTRAL);
		assertNull(run());
		// After Later, 2 days are enough, matching the second pair of minimums, 5 and 2.
		launched(4, 2);
		press(run(), AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.ml.GTSpirit", market.getDataString());
		// Once Rate now was pressed, even 10 launches over 10 days bring no prompt.
		launched(10, 10);
		assertNull(run());

		// Clears every prompt preference so that No is tested from a fresh state.
		activity.getSharedPreferences(RateMeMaybe.PREFERENCES, 0).edit().clear().commit();
		launched(4, 3);
		press(run(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(run());
	}

	@Test
	public void demoAddressBecomesTheRootAndRestartsFromTheLauncher() throws Exception {
		ShakeSensorListener.getShakeListener().showDialog(activity);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		// An empty address is refused with a toast and leaves the root URL as it was.
		assertEquals(activity.getString(R.string.demo_empty), ShadowToast.getTextOfLatestToast());
		assertEquals("http://localhost:8080", Utils.SettingsUtils.getRootUrl());

		ShakeSensorListener.getShakeListener().showDialog(activity);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("http://127.0.0.1:8080");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(Utils.SettingsUtils.isInDemoMode());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
		// The restart clears the task, so the splash screen becomes the root.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, restart).setup().get();
		// Idles until the splash screen finishes itself after loading.
		TestSite.idleUntil(splash::isFinishing);
		// The first article's URL is now built on the demo root.
		assertEquals("http://127.0.0.1:8080/?p=35",
				SplashScreenActivity.cat_pages_menu.getList_categories().get(0).getList_articles().get(0).getURL());
	}
}
