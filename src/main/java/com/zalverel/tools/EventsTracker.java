/*
 * Writes reader events to the Android log at info level: post opens with their category, shares
 * with the target package, and page opens. All of them go through the one instance that getTracker
 * returns.
 */
package com.zalverel.tools;

import android.util.Log;

import com.zalverel.object.Post;

/** Logs what the reader does; no analytics service is named. */
public class EventsTracker {
	private static final String TAG = "EventsTracker";
	/**
	 * The instance is created when the class loads, so getTracker never returns null and needs no
	 * locking.
	 */
	private static final EventsTracker tracker = new EventsTracker();

	public static EventsTracker getTracker() {
		return tracker;
	}

	public void trackPostOpen(Post post, String categoryName, String categorySlug) {
		Log.i(TAG, "post open: " + post.getId() + " in " + categoryName + " (" + categorySlug + ")");
	}

	public void trackShare(String packageName, String url) {
		Log.i(TAG, "share: " + url + " to " + packageName);
	}

	public void trackPageOpen(String url) {
		Log.i(TAG, "page open: " + url);
	}
}
