/*
 * A pull-to-refresh container that asks a delegate, when one is set, whether its content can still
 * scroll up, and otherwise uses the framework's own check. A true answer keeps a pull from
 * starting a refresh.
 */
package com.zalverel.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/** A SwipeRefreshLayout that asks a delegate whether its content can scroll up. */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
	public interface OnCanChildScrollUp {
		boolean canViewScrollUp();
	}

	private OnCanChildScrollUp scrollUpDelegate;

	public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollUpDelegate(OnCanChildScrollUp scrollUpDelegate) {
		this.scrollUpDelegate = scrollUpDelegate;
	}

	@Override
	public boolean canChildScrollUp() {
		return scrollUpDelegate != null ? scrollUpDelegate.canViewScrollUp() : super.canChildScrollUp();
	}
}
