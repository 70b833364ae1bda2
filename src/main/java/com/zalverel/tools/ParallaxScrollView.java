package com.zalverel.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Moves its background view at half the speed of the text as it scrolls. */
public class ParallaxScrollView extends ObservableScrollView {
	private View backgroundView;

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackgroundView(View backgroundView) {
		this.backgroundView = backgroundView;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		if (backgroundView != null) {
			backgroundView.setTranslationY(y / 2f);
		}
		super.onScrollChanged(x, y, oldx, oldy);
	}
}
