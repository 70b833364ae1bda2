package com.zalverel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ml.GTSpirit.R;
import com.zalverel.activity.CategoryActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.SingleArticleActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.object.Page;
import com.zalverel.object.Post;

/**
 * The web view of articles and pages: it hands link taps to handleUrlLoad, which opens the app's
 * own screens for the site's posts, categories and pages.
 */
public class MLWebView extends WebView {
	/** The page's loading progress, 0 to 100. */
	public int loadingProgress = 0;
	private Activity activity;
	private boolean ignoreFirstUrl = false;
	private boolean allowOpenBrowserActivity = true;
	private View childView;

	public MLWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Activity activity) {
		this.activity = activity;
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (ignoreFirstUrl) {
					ignoreFirstUrl = false;
					return false;
				}
				return handleUrlLoad(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (childView != null) {
					childView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void setIgnoreFirstUrl(boolean ignoreFirstUrl) {
		this.ignoreFirstUrl = ignoreFirstUrl;
	}

	public void setAllowOpenBrowserActivity(boolean allowOpenBrowserActivity) {
		this.allowOpenBrowserActivity = allowOpenBrowserActivity;
	}

	/** The view shown under the page once it has loaded. */
	public void setChildView(View childView) {
		this.childView = childView;
	}

	/**
	 * Opens the screen for a link: a site post, category or page opens its own screen, another web
	 * link the web screen unless that is turned off; a root-relative link is resolved against the
	 * site root. True when a screen opened.
	 */
	public boolean handleUrlLoad(String url) {
		url = Utils.SettingsUtils.resolveUrl(url);
		Uri uri = Uri.parse(url);
		Uri root = Uri.parse(Utils.SettingsUtils.getRootUrl());
		Intent intent = null;
		try {
			if (root.getAuthority().equals(uri.getAuthority())) {
				if (uri.getQueryParameter("p") != null) {
					intent = new Intent(activity, SingleArticleActivity.class);
					intent.putExtra(SingleArticleActivity.EXTRA_ID, Integer.parseInt(uri.getQueryParameter("p")));
					intent.putExtra(SingleArticleActivity.EXTRA_URL, url);
				} else if (uri.getQueryParameter("cat") != null) {
					intent = new Intent(activity, CategoryActivity.class);
					intent.putExtra(CategoryActivity.EXTRA_ID, Integer.parseInt(uri.getQueryParameter("cat")));
				} else if (uri.getQueryParameter("page_id") != null) {
					intent = new Intent(activity, PageActivity.class);
					intent.putExtra(PageActivity.EXTRA_ID, Integer.parseInt(uri.getQueryParameter("page_id")));
					intent.putExtra(PageActivity.EXTRA_URL, url);
				}
			}
		} catch (NumberFormatException e) {
			intent = null;
		}
		if (intent == null && allowOpenBrowserActivity && url.matches("(?i)https?://.*")) {
			intent = new Intent(activity, WebActivity.class);
			intent.putExtra(WebActivity.EXTRA_URL, url);
		}
		if (intent == null) {
			return false;
		}
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
		return true;
	}

	public void loadHomepage(Activity activity, String url, String data, boolean reload) {
		this.activity = activity;
		loadUrl(url);
	}

	/** A tap on an image launches the image viewer on it, a long press offers to save it. */
	public void setImageTouchListener(final ImageClickListener listener) {
		final GestureDetector detector = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						String url = imageUrl();
						if (url != null) {
							listener.launchImages(url);
						}
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						String url = imageUrl();
						if (url != null) {
							listener.saveImage(url);
						}
					}
				});
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return false;
			}
		});
	}

	private String imageUrl() {
		HitTestResult result = getHitTestResult();
		if (result != null && (result.getType() == HitTestResult.IMAGE_TYPE
				|| result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
			return result.getExtra();
		}
		return null;
	}

	/** Fetches the post again and shows it, or shows the error layout. */
	public void reloadArticle(final Activity activity, final Post post, final RelativeLayout layout_error) {
		new Thread() {
			@Override
			public void run() {
				final Post fresh = WordpressRequests.getPost(activity, post.getId());
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showReloaded(fresh == null ? null : fresh.getContent(), layout_error);
					}
				});
			}
		}.start();
	}

	/** Fetches the page again and shows it, or shows the error layout. */
	public void reloadPage(final Activity activity, final Page page, final String url, final RelativeLayout layout_error) {
		new Thread() {
			@Override
			public void run() {
				final String data = CommonFunctions.getPageContent(activity, page, url);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showReloaded(data, layout_error);
					}
				});
			}
		}.start();
	}

	private void showReloaded(String data, RelativeLayout layout_error) {
		((View) layout_error.getParent()).findViewById(R.id.layout_loading).setVisibility(View.GONE);
		if (data == null) {
			layout_error.setVisibility(View.VISIBLE);
		} else {
			loadDataWithBaseURL(Utils.SettingsUtils.getRootUrl(), data, "text/html", "utf-8", "");
		}
	}
}
