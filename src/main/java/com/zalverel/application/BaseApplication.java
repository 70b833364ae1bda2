/*
 * Keeps the running Application in a static field from onCreate on, for code that has no Context.
 * It also sets up the shared image loader once, on first use.
 */
package com.zalverel.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BaseApplication extends Application {
	private static BaseApplication instance;
	/** Whether an activity of the app is on screen. */
	private static boolean activityVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any activity is created, so getInstance is not null for code running in
		// activities.
		instance = this;
	}

	public static BaseApplication getInstance() {
		return instance;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	public static void initImageLoader(Context context) {
		// Checked so that the many calls from screens and adapters initialise the loader only
		// once.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}
}
