package com.zalverel.tools;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The pager of an article screen's posts. */
public class ArticleViewPager extends ViewPager {
	public ArticleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
