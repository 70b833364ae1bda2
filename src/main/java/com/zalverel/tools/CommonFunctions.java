/*
 * Static helpers that fetch the site's settings, menu, posts, comments and pages through
 * WordpressRequests and turn the JSON into model objects, returning null where a request or parse
 * fails. Category post lists are saved in the categories table of the favorites database.
 * getPostsByCategory reads them back when the site gives no response for a first batch. Objects go
 * into that table as Java-serialized bytes through toBytes and fromBytes. The network calls block,
 * and the shown screens run them inside AsyncTask doInBackground.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.ml.GTSpirit.R;
import com.mopub.mobileads.MoPubView;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommonFunctions {

	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns false when there is no active network, and also when one exists but is not
		// connected.
		return info != null && info.isConnected();
	}

	/** A flag stored as a boolean, or as a "true" or "1" string. */
	public static boolean getBooleanPreference(SharedPreferences preferences, String key, boolean defValue) {
		// Reads the raw map so a value of either type is found without a type-mismatch exception.
		// For example, "1" gives true, "yes" gives false, and an Integer 1 falls through to
		// defValue.
		Object value = preferences.getAll().get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			return value.equals("true") || value.equals("1");
		}
		return defValue;
	}

	/**
	 * Stores every setting of the site in ZalverelPreferences; true when a stored value changed.
	 */
	public static boolean getSettings(Context context) {
		try {
			JSONObject json = new JSONObject(WordpressRequests.get(context, "/api/settings"));
			SharedPreferences preferences = Utils.SettingsUtils.getSettingsPreference(context);
			// A snapshot of the values before editing, to compare each new value against.
			Map<String, ?> old = preferences.getAll();
			SharedPreferences.Editor editor = preferences.edit();
			boolean changed = false;
			// Only keys the response sends are written; keys it lacks stay in the preferences
			// unchanged.
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = json.get(key);
				// JSON booleans and ints keep their type. Any other value, such as a fractional
				// number or a nested object, is stored as its text.
				if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else {
					value = String.valueOf(value);
					editor.putString(key, (String) value);
				}
				// Compares against the stored object, so a value stored as the text "5" and now
				// sent as the int 5 counts as changed.
				changed |= !value.equals(old.get(key));
			}
			editor.commit();
			return changed;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean getSubscriptionsEnable() {
		// Goes through getBooleanPreference because the stored flag may be a boolean or text.
		return getBooleanPreference(Utils.SettingsUtils.getSettingsPreference(BaseApplication.getInstance()),
				"subscriptions_enabled", false);
	}

	/** The "all posts" category, then the site's categories, pages and links; null on failure. */
	public static CategoryPage getAllForLeftMenu(Context context) {
		try {
			JSONObject json = new JSONObject(WordpressRequests.get(context, "/api/menu"));
			CategoryPage menu = new CategoryPage();
			// Index 0 always holds this synthetic category with id 0, and getPostsForHomepage
			// fills it by that index.
			menu.list_categories.add(new Category(0, context.getString(R.string.cat_title_all_posts), Config.ALL_POSTS));
			JSONArray categories = json.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				// A missing key or a wrong type anywhere in the JSON throws, and the whole menu
				// becomes null.
				menu.list_categories.add(WordpressRequests.parseCategory(categories.getJSONObject(i)));
			}
			menu.list_pages = parsePages(json.getJSONArray("pages"));
			JSONArray links = json.getJSONArray("links");
			for (int i = 0; i < links.length(); i++) {
				Page link = new Page();
				link.title = links.getJSONObject(i).getString("title");
				link.ml_link = links.getJSONObject(i).getString("url");
				menu.list_links.add(link);
			}
			return menu;
		} catch (Exception e) {
			return null;
		}
	}

	private static List<Page> parsePages(JSONArray array) throws Exception {
		List<Page> pages = new ArrayList<Page>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			Page page = new Page();
			page.id = json.getInt("id");
			page.title = json.getString("title");
			// system is optional and defaults to false. Every other field must be present,
			// including a children array, even if empty.
			page.system = json.optBoolean("system");
			page.ml_link = json.getString("link");
			// Recurses into the children, so nesting of any depth is kept.
			page.list_children = parsePages(json.getJSONArray("children"));
			pages.add(page);
		}
		return pages;
	}

	/** Fills the first, all-posts category of the menu; null on failure. */
	public static CategoryPage getPostsForHomepage(Context context, CategoryPage menu, Integer offset) {
		List<Post> posts = getPostsByCategory(context, Config.ALL_POSTS, offset);
		if (posts == null) {
			return null;
		}
		// Assumes index 0 is the all-posts category. The menu passed in is changed and returned,
		// not copied.
		menu.getList_categories().get(0).setList_articles(posts);
		return menu;
	}

	/** A copy of the menu with every category's current posts; null on failure. */
	public static CategoryPage getPostsForCategories(Context context, CategoryPage menu, Integer offset) {
		// Pages and links are shared with the original menu. Categories are new copies, so the
		// original categories' lists stay as they were.
		CategoryPage result = new CategoryPage();
		result.list_pages = menu.list_pages;
		result.list_links = menu.list_links;
		for (Category category : menu.getList_categories()) {
			List<Post> posts = getPostsByCategory(context, category.slug, offset);
			// One failed category discards the whole result. For example, with five categories and
			// the third failing, null is returned after three requests.
			if (posts == null) {
				return null;
			}
			Category copy = new Category(category.id, category.name, category.slug);
			copy.setList_articles(posts);
			copy.loaded = true;
			result.list_categories.add(copy);
		}
		return result;
	}

	/**
	 * 15 posts of a category from the offset (null: the first). When the site can't be reached,
	 * the first request for a slug is answered from what storeCatPageInDb saved.
	 */
	public static List<Post> getPostsByCategory(Context context, String slug, Integer offset) {
		try {
			// The slug is URL-encoded. For example, slug "all" with offset 15 gives the path
			// /api/posts?category=all&offset=15.
			String path = "/api/posts?category=" + URLEncoder.encode(slug, "UTF-8");
			if (offset != null) {
				path += "&offset=" + offset;
			}
			String response = WordpressRequests.get(context, path);
			if (response != null) {
				return WordpressRequests.parsePosts(response);
			}
			// Only a first batch, with offset null or 0, falls back to the stored list. A later
			// batch with no response, such as offset 15, gives null, and so does a slug with
			// nothing stored.
			if (offset == null || offset == 0) {
				return loadCategoryFromDb(context, slug);
			}
		} catch (Exception e) {
			// Exceptions are logged to Crashlytics and the method returns null.
			Crashlytics.logException(e);
		}
		return null;
	}

	public static List<Post> searchPosts(Context context, String query) {
		try {
			// Any failure, including a response that cannot be parsed, returns null, which
			// SearchActivity reports as a network error.
			return WordpressRequests.parsePosts(WordpressRequests.get(context,
					"/api/posts?search=" + URLEncoder.encode(query, "UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/** The post's comments as rows of author, date and content; null on failure. */
	public static List<Map<String, String>> getComments(Context context, int postId) {
		try {
			JSONArray array = new JSONObject(WordpressRequests.get(context, "/api/comments?post_id=" + postId))
					.getJSONArray("comments");
			List<Map<String, String>> comments = new ArrayList<Map<String, String>>();
			for (int i = 0; i < array.length(); i++) {
				Map<String, String> row = new HashMap<String, String>();
				// Each comment must have all three keys, or the whole call returns null. These
				// keys are the ones CommentActivity binds.
				for (String key : new String[] { "author", "date", "content" }) {
					row.put(key, array.getJSONObject(i).getString(key));
				}
				comments.add(row);
			}
			return comments;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The page's HTML, kept in the page; when the fetch fails, what the page already holds.
	 */
	public static String getPageContent(Context context, Page page, String url) {
		String root = Utils.SettingsUtils.getRootUrl();
		// A URL under the site root is cut to its path, as the other requests here pass paths. For
		// example, root R and R + "/about" request "/about". Other URLs are passed whole.
		String data = WordpressRequests.get(context, url.startsWith(root) ? url.substring(root.length()) : url);
		// A failed fetch keeps the earlier content, which is still null if the page was never
		// fetched.
		if (data != null) {
			page.content = data;
		}
		return page.content;
	}

	/** Saves each category's posts, replacing what was stored for its slug. */
	public static void storeCatPageInDb(CategoryPage cat_pages, Context context) {
		SQLiteDatabase db = new FavoritesTable.DbHelper(context).getWritableDatabase();
		for (Category category : cat_pages.getList_categories()) {
			ContentValues values = new ContentValues();
			values.put("slug", category.slug);
			// Copied into an ArrayList, which is Serializable whatever list type the category
			// holds, because toBytes takes a Serializable.
			values.put("data", toBytes(new ArrayList<Post>(category.getList_articles())));
			// replace on the slug primary key overwrites the list stored earlier for that slug.
			db.replace("categories", null, values);
		}
		db.close();
	}

	@SuppressWarnings("unchecked")
	private static List<Post> loadCategoryFromDb(Context context, String slug) {
		SQLiteDatabase db = new FavoritesTable.DbHelper(context).getReadableDatabase();
		Cursor cursor = db.query("categories", new String[] { "data" }, "slug = ?", new String[] { slug },
				null, null, null);
		// Returns null when no row is stored for the slug.
		List<Post> posts = cursor.moveToFirst() ? (List<Post>) fromBytes(cursor.getBlob(0)) : null;
		cursor.close();
		db.close();
		return posts;
	}

	public static byte[] toBytes(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			// Serialization failures become unchecked exceptions, so callers such as addFavorite
			// do not catch them.
			throw new IllegalStateException(e);
		}
	}

	public static Object fromBytes(byte[] data) {
		try {
			return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (Exception e) {
			// A blob that cannot be deserialized throws here rather than returning null, which
			// fails the whole read, such as getFavorites.
			throw new IllegalStateException(e);
		}
	}

	/** Removes the post from the favorites when it is one, else adds it. */
	public static void addFavoritePost(Context context, Post post, boolean isFavorite) {
		FavoritesTable table = new FavoritesTable(context);
		table.open();
		// isFavorite is the post's state before the toggle: true removes it and false adds it.
		if (isFavorite) {
			table.removeFavorite(post.getId());
		} else {
			table.addFavorite(post);
		}
		// Closing the helper here means each toggle opens and closes the database once.
		table.close();
	}

	/** A banner in the slot when the mopub platform and a banner unit are set, else no slot. */
	public static void insertAd(Activity activity, Context context, RelativeLayout target, WindowManager windowManager) {
		SharedPreferences preferences = Utils.SettingsUtils.getSettingsPreference(context);
		String adUnitId = preferences.getString("android_banner_ad_unit_id", "");
		// Both the mopub platform and a non-empty banner unit are needed. A missing key reads as
		// empty, which hides the slot.
		if (preferences.getString("advertising_platform", "").equals("mopub") && adUnitId.length() > 0) {
			MoPubView banner = new MoPubView(activity);
			banner.setAdUnitId(adUnitId);
			target.addView(banner);
			banner.loadAd();
		} else {
			target.setVisibility(View.GONE);
		}
	}
}
