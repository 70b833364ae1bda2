package com.zalverel.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zalverel.object.Page;

import java.util.List;

/** Rows of a page's children, each showing the child's title. */
public class PageChildAdapter extends ArrayAdapter<Page> {
	public PageChildAdapter(Context context, int resource, List<Page> children) {
		super(context, resource, children);
	}
}
