/*
 * A post as the site sends it. It is serializable so favorites and category caches can store it
 * whole, but parentWebView is transient, so a post read back from storage has none.
 */
package com.zalverel.object;

import com.zalverel.tools.MLWebView;

import java.io.Serializable;

public class Post implements Serializable {
	public int id;
	public String title;
	public String date;
	public String content;
	public String url;
	public int comments_count;
	public Medias medias = new Medias();
	/** The web view that shows the post, while a screen shows it. */
	public transient MLWebView parentWebView;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getContent() {
		return content;
	}

	public String getURL() {
		return url;
	}

	public Medias getMedias() {
		return medias;
	}
}
