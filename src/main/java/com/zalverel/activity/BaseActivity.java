/*
 * Base screen that hands a file-chooser result back to the web page's pending callback. It starts
 * the shared shake listener when resumed and stops it when paused. setValueCallback stores the
 * callback so that onActivityResult can pass it to ZalverelChromeClient.answer.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.webkit.ValueCallback;

import com.ml.GTSpirit.R;
import com.zalverel.tools.ShakeSensorListener;
import com.zalverel.views.ZalverelChromeClient;

/**
 * Answers a web page's file chooser, listens for the demo shake while on screen, and closes on the
 * home button.
 */
public class BaseActivity extends Activity implements ZalverelChromeClient.ValueCallbackSettable {
	/**
	 * Pending file-chooser callback. It is cleared once answer reports it used the result, so a
	 * later result does not reach a callback already answered.
	 */
	private ValueCallback<Uri[]> valueCallback;

	@Override
	public void setValueCallback(ValueCallback<Uri[]> callback) {
		valueCallback = callback;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (ZalverelChromeClient.answer(valueCallback, requestCode, resultCode, data)) {
			valueCallback = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with stop in onPause, so the listener runs only while this screen is in front.
		ShakeSensorListener.getShakeListener().start(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ShakeSensorListener.getShakeListener().stop(this);
	}

	/** The home button closes the screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
		}
		// Returns true for every item, so each selection is treated as handled here.
		return true;
	}
}
