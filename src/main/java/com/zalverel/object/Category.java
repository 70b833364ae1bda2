/*
 * A site category together with the posts loaded for it. Its identity is the slug alone, so two
 * instances with equal slugs match even when their lists differ.
 */
package com.zalverel.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Category implements Serializable {
	public int id;
	public String name = "";
	public String slug = "";
	/**
	 * Set when the list holds fetched posts, as getPostsForCategories does for its copies.
	 */
	public boolean loaded = false;
	public boolean extended_view = false;
	private List<Post> list_articles = new ArrayList<Post>();

	public Category() {
	}

	public Category(int id, String name, String slug) {
		this.id = id;
		this.name = name;
		this.slug = slug;
	}

	public String getName() {
		return name;
	}

	public String getSlug() {
		return slug;
	}

	public List<Post> getList_articles() {
		return list_articles;
	}

	public void setList_articles(List<Post> list_articles) {
		this.list_articles = list_articles;
	}

	/** Categories are the same by slug, so indexOf finds one across refreshed lists. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Category && slug.equals(((Category) o).slug);
	}

	@Override
	public int hashCode() {
		// Hashed by slug to agree with equals, so categories behave consistently in hash-based
		// collections.
		return slug.hashCode();
	}
}
