package com.zalverel.activity;

import android.text.TextUtils;

import com.zalverel.tools.Utils;

/** A page holding the Facebook comments plugin for the post URL it is given. */
public class FacebookCommentsActivity extends WebActivity {
	@Override
	protected void show(String url) {
		String html = "<html><body><div id=\"fb-root\"></div>"
				+ "<script async src=\"https://connect.facebook.net/en_US/sdk.js#xfbml=1&version=v2.5\"></script>"
				+ "<div class=\"fb-comments\" data-href=\"" + TextUtils.htmlEncode(url) + "\" data-width=\"100%\"></div>"
				+ "</body></html>";
		webView.loadDataWithBaseURL(Utils.SettingsUtils.getRootUrl(), html, "text/html", "utf-8", null);
	}
}
