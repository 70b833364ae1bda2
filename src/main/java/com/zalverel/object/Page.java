package com.zalverel.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Page implements Serializable {
	public int id;
	public String title;
	public String ml_link;
	public boolean system;
	/** The page's HTML once fetched. */
	public String content;
	public List<Page> list_children = new ArrayList<Page>();

	public int getId() {
		return id;
	}

	public String getMl_link() {
		return ml_link;
	}

	/** Shown by the child list's rows. */
	@Override
	public String toString() {
		return title;
	}
}
