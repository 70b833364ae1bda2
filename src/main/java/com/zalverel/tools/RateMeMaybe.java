/*
 * A caller sets the minimums and the dialog texts, then calls run once per launch. Each run
 * records the launch in the "RateMeMaybe" store. It then shows the dialog only when both the
 * launch count and the days since first_launch meet the current minimums. The positive and
 * negative buttons set dont_show_again, which ends all later checks. The neutral button sets
 * asked_later, which makes the "after" minimums apply, and restarts the count from zero with a new
 * first_launch time.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and days since the first one, and asks for a rating once both reach their
 * minimums: the "after" minimums once the user chose to be asked later.
 */
public class RateMeMaybe {
	static final String PREFERENCES = "RateMeMaybe";
	/**
	 * The number of milliseconds in a day. Because it is a long, days times DAY cannot overflow
	 * int arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Activity activity;
	/**
	 * Any minimum left unset stays 0, so without setPromptMinimums the dialog shows on the first
	 * run.
	 */
	private int launchesInitial, daysInitial, launchesAfter, daysAfter;
	private String title, message, positive, neutral, negative;

	public RateMeMaybe(Activity activity) {
		this.activity = activity;
	}

	public void setPromptMinimums(int launchesInitial, int daysInitial, int launchesAfter, int daysAfter) {
		this.launchesInitial = launchesInitial;
		this.daysInitial = daysInitial;
		this.launchesAfter = launchesAfter;
		this.daysAfter = daysAfter;
	}

	public void setDialogTitle(String title) {
		this.title = title;
	}

	public void setDialogMessage(String message) {
		this.message = message;
	}

	public void setPositiveBtn(String positive) {
		this.positive = positive;
	}

	public void setNeutralBtn(String neutral) {
		this.neutral = neutral;
	}

	public void setNegativeBtn(String negative) {
		this.negative = negative;
	}

	public void run() {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
		if (preferences.getBoolean("dont_show_again", false)) {
			return;
		}
		long now = System.currentTimeMillis();
		// On the first run nothing is stored, so the current time becomes first_launch.
		long first = preferences.getLong("first_launch", now);
		int launches = preferences.getInt("launches", 0) + 1;
		preferences.edit().putLong("first_launch", first).putInt("launches", launches).commit();
		boolean after = preferences.getBoolean("asked_later", false);
		// With launchesInitial 5 and daysInitial 3, a fourth launch returns early. A fifth launch
		// two days after the first also returns. A fifth launch three or more days after the first
		// shows the dialog.
		if (launches < (after ? launchesAfter : launchesInitial) || now - first < (after ? daysAfter : daysInitial) * DAY) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean("dont_show_again", true).commit();
						// This opens the store listing for this app's package through the market
						// scheme.
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					}
				}).setNeutralButton(neutral, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Restarting the count makes the "after" minimums run from this moment.
						preferences.edit().putBoolean("asked_later", true).putInt("launches", 0)
								.putLong("first_launch", System.currentTimeMillis()).commit();
					}
				}).setNegativeButton(negative, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean("dont_show_again", true).commit();
					}
				}).show();
	}
}
