package com.zalverel.tools;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** The thin loading bar at the top of a screen. */
public class LoadingBarUtils {
	private static final String TAG = "loading_bar";

	public static void createProgress(Activity activity) {
		ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
		bar.setTag(TAG);
		bar.setMax(100);
		bar.setVisibility(View.GONE);
		((ViewGroup) activity.getWindow().getDecorView()).addView(bar,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	/** Moves the bar; it hides at 100. */
	public static void setLoadingProgress(Activity activity, int progress) {
		View bar = activity.getWindow().getDecorView().findViewWithTag(TAG);
		if (bar != null) {
			((ProgressBar) bar).setProgress(progress);
			bar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
		}
	}

	/** Shows the progress of the page that has just become current. */
	public static void updateProgressOnPageUpdate(Activity activity, MLWebView view) {
		setLoadingProgress(activity, view.loadingProgress);
	}
}
