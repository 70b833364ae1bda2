/*
 * Lays out every row that an adapter gives, in order, as children of a vertical LinearLayout, with
 * no scrolling or view recycling of its own. setAdapter rebuilds all rows at once and attaches to
 * each a click handler that reports the row, its position and the adapter's item id to the
 * listener.
 */
package com.zalverel.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/** A vertical list of an adapter's rows, all laid out, for use inside a scrolling view. */
public class LinearListView extends LinearLayout {
	public interface OnItemClickListener {
		void onItemClick(LinearListView l, View v, int position, long id);
	}

	private OnItemClickListener listener;

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void setAdapter(final ListAdapter adapter) {
		// Rows are built once. Only another setAdapter call shows changes in the adapter's data.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// A null convertView makes the adapter build a fresh view for every row.
			final View row = adapter.getView(i, null, this);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so it may be set before or after
					// setAdapter. Without one, clicks are ignored.
					if (listener != null) {
						listener.onItemClick(LinearListView.this, row, position, adapter.getItemId(position));
					}
				}
			});
			addView(row);
		}
	}
}
