package com.zalverel.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.webkit.ValueCallback;

import com.ml.GTSpirit.R;
import com.zalverel.tools.ShakeSensorListener;
import com.zalverel.views.ZalverelChromeClient;

/**
 * Answers a web page's file chooser, listens for the demo shake while on screen, and closes on the
 * home button.
 */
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

	/** The home button closes the screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
		}
		return true;
	}

	/** Shows the screen's list of posts, whose taps reach the listener. */
	protected ListPostFragment showPostList(OnPostSelectedListener listener) {
		setContentView(R.layout.activity_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ListPostFragment fragment = (ListPostFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		fragment.setOnPostSelectedListener(listener);
		return fragment;
	}

	/** Opens ArticleActivity on the post this screen handed over through its static field. */
	protected void openArticle(String from) {
		Intent i = new Intent(this, ArticleActivity.class);
		i.putExtra(ArticleActivity.EXTRA_ACT, from);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
	}
}
