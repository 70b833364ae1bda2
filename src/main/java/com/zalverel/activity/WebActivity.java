/*
 * Sets up the web view so links do not open in an outside browser, and drives the loading bar from
 * the chrome client's progress. It then passes the EXTRA_URL value to show, which subclasses
 * override to load something other than the plain URL.
 */
package com.zalverel.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.ml.GTSpirit.R;
import com.zalverel.tools.LoadingBarUtils;
import com.zalverel.tools.MLWebView;
import com.zalverel.views.ZalverelChromeClient;

/** Shows a URL in the app, with the loading bar; Back walks its history first. */
public class WebActivity extends BaseActivity {
	public static String EXTRA_URL = "EXTRA_URL";
	protected MLWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		webView = (MLWebView) findViewById(R.id.web_view);
		webView.setup(this);
		webView.setAllowOpenBrowserActivity(false);
		webView.setWebChromeClient(new ZalverelChromeClient(this, webView, this) {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				LoadingBarUtils.setLoadingProgress(WebActivity.this, progress);
			}
		});
		// Created before show starts the first load, whose progress then updates this bar.
		LoadingBarUtils.createProgress(this);
		show(getIntent().getStringExtra(EXTRA_URL));
	}

	protected void show(String url) {
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first. Only when no history is left does the screen
		// close, with the slide-out animation.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
		}
	}
}
