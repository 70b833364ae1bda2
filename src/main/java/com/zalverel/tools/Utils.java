/*
 * Groups static helpers into four areas: action bar setup, settings and root URL lookup, post
 * sharing, and image downloads, plus a full restart. Most settings reads go through the
 * application instance, so callers need no Context. getRootUrl chooses the demo store's root_url
 * when one exists and otherwise the root_url string resource. resolveUrl, getDisqusUrl and
 * getPageUrl all build on it. cleanCacheAndRestartApp clears the site settings store but not the
 * demo store, so a demo root chosen before the restart stays in force after it.
 */
package com.zalverel.tools;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.ml.GTSpirit.R;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Post;

public class Utils {

	public static class ActionBarUtils {
		/** Shows the app's icon at the start of the action bar. */
		public static void setupActionBar(Activity activity) {
			ActionBar actionBar = activity.getActionBar();
			// The home area must be enabled for the icon to be shown.
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
		}

		public static void setTitle(Activity activity, String title) {
			activity.getActionBar().setTitle(title);
		}
	}

	public static class SettingsUtils {
		/** Demo mode keeps its root URL apart from the site's settings, which a restart clears. */
		static final String DEMO_PREFERENCES = "ZalverelDemo";

		public static SharedPreferences getSettingsPreference(Context context) {
			return context.getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
		}

		private static SharedPreferences settings() {
			return getSettingsPreference(BaseApplication.getInstance());
		}

		private static boolean flag(String key) {
			// Each flag reads as false when its key is missing.
			return CommonFunctions.getBooleanPreference(settings(), key, false);
		}

		public static boolean willUseAndroidTab(Context context) {
			return CommonFunctions.getBooleanPreference(getSettingsPreference(context), "android_tabs", false);
		}

		public static boolean hasArticleListMenu() {
			return flag("article_list_menu");
		}

		public static boolean isBottomAds() {
			return flag("bottom_ads");
		}

		public static boolean isFollowImageLinks() {
			return flag("follow_image_links");
		}

		public static String getCommentSystem() {
			// The result is empty when the settings hold no comment system.
			return settings().getString("comment_system", "");
		}

		public static String getDisqusUrl() {
			// The result is the root followed by the Disqus path. The stored shortname, empty when
			// missing, is appended as the query value.
			return getRootUrl() + "/api/disqus?shortname=" + settings().getString("disqus_shortname", "");
		}

		public static String getPageUrl() {
			// Callers append the page id directly after "id=".
			return getRootUrl() + "/api/page?id=";
		}

		public static boolean isActionBarTextDark(Context context) {
			return context.getResources().getBoolean(R.bool.action_bar_text_dark);
		}

		public static boolean isInDemoMode() {
			// Demo mode is on whenever the demo store holds a root_url, whatever its value.
			return getDemoUrl() != null;
		}

		static String getDemoUrl() {
			return BaseApplication.getInstance().getSharedPreferences(DEMO_PREFERENCES, Context.MODE_PRIVATE)
					.getString("root_url", null);
		}

		public static String getRootUrl() {
			return isInDemoMode() ? getDemoUrl() : BaseApplication.getInstance().getString(R.string.root_url);
		}

		/** A root-relative path ("/images/a.png") resolved against the site root; others as they are. */
		public static String resolveUrl(String url) {
			// With root R, "/images/a.png" becomes R + "/images/a.png". Null and URLs that do not
			// start with a slash are returned as given.
			return url != null && url.startsWith("/") ? getRootUrl() + url : url;
		}
	}

	public static class ShareUtils {
		/** Offers the post's title and link through the system chooser. */
		public static void sharePost(Activity activity, Post post) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
			// The shared text is the title, a space, then the post URL.
			intent.putExtra(Intent.EXTRA_TEXT, post.getTitle() + " " + post.getURL());
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
			// The share is logged once the chooser opens, with this app's own package name,
			// whatever target the user picks.
			EventsTracker.getTracker().trackShare(activity.getPackageName(), post.getURL());
		}
	}

	public static class ZalverelDownloadManager {
		private static final ZalverelDownloadManager instance = new ZalverelDownloadManager();

		public static ZalverelDownloadManager getDownloadManager() {
			return instance;
		}

		/** Queues the image into the public Pictures folder, with a visible notification. */
		public void downloadImage(String url) {
			Uri uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// The saved file takes its name from the last path segment of the URL.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, uri.getLastPathSegment());
			((DownloadManager) BaseApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		}
	}

	/** Clears the cached site data and starts the app again from its splash screen. */
	public static void cleanCacheAndRestartApp(Activity activity) {
		// Only the site settings store is cleared. The demo store's root_url is left alone.
		SettingsUtils.getSettingsPreference(activity).edit().clear().commit();
		activity.deleteDatabase(com.zalverel.sqlite.FavoritesTable.DbHelper.NAME);
		// Clearing the static menu data lets the splash screen load it again for the current root.
		SplashScreenActivity.cat_pages_menu = null;
		Intent intent = new Intent(activity, SplashScreenActivity.class);
		// CLEAR_TASK with NEW_TASK removes every activity of the task, so the app starts fresh
		// from the splash screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}
}
