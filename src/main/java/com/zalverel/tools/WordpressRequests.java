/*
 * Fetches the site's API responses synchronously and turns their JSON into Post and Category
 * objects. get and post both go through send, which joins the configured root with the path and
 * blocks on one lazily created SyncHttpClient shared by every call. send returns null when the
 * request failed. getPost and getCategory feed the body to the parsers and turn any exception from
 * reading or parsing it into a null result. parsePosts and parsePost map a "posts" array and each
 * post's fields and images.
 */
package com.zalverel.tools;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Image;
import com.zalverel.object.Post;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Every request to the site goes through one SyncHttpClient whose PersistentCookieStore keeps the
 * cookies the site sets.
 */
public class WordpressRequests {
	private static final String TAG = "WordpressRequests";
	/**
	 * Built once by getClient and then reused by every request, so cookies set by one response go
	 * out with the next; setting it back to null makes the next request build a fresh client.
	 */
	private static SyncHttpClient client;

	private static synchronized SyncHttpClient getClient(Context context) {
		if (client == null) {
			client = new SyncHttpClient();
			// No retries, so a failed request reports failure on the first attempt instead of
			// being sent again.
			client.setMaxRetriesAndTimeout(0, 0);
			// The application context is used because the client is static and outlives any single
			// activity.
			client.setCookieStore(new PersistentCookieStore(context.getApplicationContext()));
		}
		return client;
	}

	/** GET of a path under the site root; the body, or null on any failure. */
	public static String get(Context context, String path) {
		return send(context, path, null);
	}

	/** POST of a form to a path under the site root; the body, or null on any failure. */
	public static String post(Context context, String path, RequestParams params) {
		return send(context, path, params);
	}

	private static String send(Context context, String path, RequestParams params) {
		// A one-slot array, because the anonymous handler can only capture effectively final
		// locals but still has to hand the body back.
		final String[] body = new String[1];
		TextHttpResponseHandler handler = new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				body[0] = responseString;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.w(TAG, "request failed: " + statusCode + " " + throwable);
			}
		};
		String url = Utils.SettingsUtils.getRootUrl() + path;
		if (params == null) {
			// SyncHttpClient runs the handler on the calling thread before returning, so body[0]
			// is already set, or still null after onFailure, when it is read below.
			getClient(context).get(url, handler);
		} else {
			getClient(context).post(url, params, handler);
		}
		return body[0];
	}

	public static Post getPost(Context context, int id) {
		try {
			return parsePost(new JSONObject(get(context, "/api/post?id=" + id)));
		} catch (Exception e) {
			return null;
		}
	}

	public static CategoryPage getCategory(Context context, int id, CategoryPage page) {
		return getCategory(context, get(context, "/api/category?id=" + id), page);
	}

	/** Adds the category of a /api/category response to the page; null when it can't be read. */
	public static CategoryPage getCategory(Context context, String response, CategoryPage page) {
		try {
			// parseCategory runs before add, so a response that can't be read adds nothing to the
			// page.
			page.getList_categories().add(parseCategory(new JSONObject(response)));
			return page;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * All three keys are required; getInt and getString throw JSONException when one is missing,
	 * which the callers catch.
	 */
	static Category parseCategory(JSONObject json) throws JSONException {
		return new Category(json.getInt("id"), json.getString("name"), json.getString("slug"));
	}

	static List<Post> parsePosts(String response) throws JSONException {
		// The response must be an object with a "posts" array; a missing key throws instead of
		// yielding an empty list.
		JSONArray array = new JSONObject(response).getJSONArray("posts");
		List<Post> posts = new ArrayList<Post>();
		for (int i = 0; i < array.length(); i++) {
			posts.add(parsePost(array.getJSONObject(i)));
		}
		return posts;
	}

	static Post parsePost(JSONObject json) throws JSONException {
		Post post = new Post();
		// Only the id is required; the optional fields fall back to "" or 0 when absent.
		post.id = json.getInt("id");
		post.title = json.optString("title");
		post.date = json.optString("date");
		post.content = json.optString("content");
		post.url = json.optString("url");
		post.comments_count = json.optInt("comments_count");
		JSONArray images = json.optJSONArray("images");
		// The null check in the loop condition lets a post without an "images" array pass with no
		// images.
		for (int i = 0; images != null && i < images.length(); i++) {
			JSONObject item = images.getJSONObject(i);
			Image image = new Image();
			// The null fallback leaves a missing size as null instead of an empty string.
			image.thumb_url = item.optString("thumb", null);
			image.big_thumb_url = item.optString("big_thumb", null);
			image.full_url = item.optString("full", null);
			post.medias.list_images.add(image);
		}
		return post;
	}
}
