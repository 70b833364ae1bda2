/*
 * Hands a web page's file picker to the activity as an activity result. onShowFileChooser stores
 * the page's callback through the ValueCallbackSettable and starts a chooser under
 * FILE_CHOOSER_REQUEST. The activity later passes its result to answer. answer ignores other
 * request codes and a missing callback. Otherwise it replies once, with the single picked URI, or
 * with null when the pick was cancelled or returned no data.
 */
package com.zalverel.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalverel.tools.MLWebView;

/** Hands a web page's file chooser to the activity, which answers it from onActivityResult. */
public class ZalverelChromeClient extends WebChromeClient {
	public static final int FILE_CHOOSER_REQUEST = 1001;

	public interface ValueCallbackSettable {
		void setValueCallback(ValueCallback<Uri[]> callback);
	}

	protected final Activity activity;
	protected final MLWebView webView;
	private final ValueCallbackSettable callbackSettable;

	public ZalverelChromeClient(Activity activity, MLWebView webView, ValueCallbackSettable callbackSettable) {
		this.activity = activity;
		this.webView = webView;
		this.callbackSettable = callbackSettable;
	}

	@Override
	public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		callbackSettable.setValueCallback(filePathCallback);
		activity.startActivityForResult(Intent.createChooser(fileChooserParams.createIntent(), null),
				FILE_CHOOSER_REQUEST);
		// Returning true tells the WebView that the app takes over the callback and will answer it
		// later.
		return true;
	}

	/** Answers the chooser's callback with the files picked; true when the result was its. */
	public static boolean answer(ValueCallback<Uri[]> callback, int requestCode, int resultCode, Intent data) {
		if (requestCode != FILE_CHOOSER_REQUEST || callback == null) {
			return false;
		}
		// A null value reports a cancelled pick to the page, so even a failed result still answers
		// the callback.
		callback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null && data.getData() != null
				? new Uri[] { data.getData() } : null);
		return true;
	}
}
