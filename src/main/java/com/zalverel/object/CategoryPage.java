package com.zalverel.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The menu: categories, pages and links. */
public class CategoryPage implements Serializable {
	public List<Category> list_categories = new ArrayList<Category>();
	public List<Page> list_pages = new ArrayList<Page>();
	/** The site's links; title and ml_link hold the link's title and URL. */
	public List<Page> list_links = new ArrayList<Page>();

	public List<Category> getList_categories() {
		return list_categories;
	}

	public List<Page> getList_pages() {
		return list_pages;
	}
}
