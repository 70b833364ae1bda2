package com.zalverel.activity;

import android.support.v4.app.FragmentActivity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.zalverel.tools.ShakeSensorListener;
import com.zalverel.views.ZalverelChromeClient;

/** Answers a web page's file chooser, and listens for the demo shake while on screen. */
public class BaseFragmentActivity extends FragmentActivity implements ZalverelChromeClient.ValueCallbackSettable {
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
		ShakeSensorListener.getShakeListener().start(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ShakeSensorListener.getShakeListener().stop(this);
	}
}
