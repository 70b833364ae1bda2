/*
 * Reads and writes the app-private "MyPreferences" store: the extended-view flag (false when
 * unset), a snapshot of every entry, and the subscription user and profile pair.
 */
package com.zalverel.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** The user's own preferences. */
public class MySharedPreferences {
	private final SharedPreferences preferences;

	public MySharedPreferences(Context context) {
		preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
	}

	/** Whether the lists use the extended view. */
	public boolean getPreferencesView() {
		return preferences.getBoolean("extended_view", false);
	}

	public Map<String, ?> getUserPreferences() {
		return preferences.getAll();
	}

	public void setSubscriptionProfile(String user, String profile) {
		// Both keys are written in one commit, which blocks until the store is saved.
		preferences.edit().putString("subscription_user", user).putString("subscription_profile", profile).commit();
	}
}
