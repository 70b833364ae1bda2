/*
 * A ViewPager whose swiping follows the public enabled flag. While it is false, both touch
 * handlers return false without passing the event on, so the pager neither intercepts touches nor
 * scrolls.
 */
package com.zalverel.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager whose swiping is on only while enabled. */
public class CustomViewPager extends ViewPager {
	public boolean enabled = true;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return enabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return enabled && super.onInterceptTouchEvent(event);
	}
}
