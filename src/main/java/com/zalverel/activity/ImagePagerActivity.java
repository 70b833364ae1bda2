/*
 * Builds a ViewPager in code over the image URLs passed in EXTRA_IMAGES and opens it at
 * EXTRA_POSITION. Each page is an ImageView created when the pager asks for it and removed when
 * the pager drops it. The image loader fills each view from the URL resolved against the site
 * root.
 */
package com.zalverel.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ml.GTSpirit.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalverel.application.BaseApplication;
import com.zalverel.tools.Utils;

/** A pager of images, opening at the given one. */
public class ImagePagerActivity extends BaseActivity {
	public static final String EXTRA_IMAGES = "EXTRA_IMAGES";
	public static final String EXTRA_POSITION = "EXTRA_POSITION";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String[] images = getIntent().getStringArrayExtra(EXTRA_IMAGES);
		// Sets up the shared loader if no other screen has, before any page asks it to display an
		// image.
		BaseApplication.initImageLoader(this);
		ViewPager pager = new ViewPager(this);
		// A pager built in code has no id unless given one, and the pager needs an id to save and
		// restore its state.
		pager.setId(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return images.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ImagePagerActivity.this);
				String url = Utils.SettingsUtils.resolveUrl(images[position]);
				image.setTag(url);
				ImageLoader.getInstance().displayImage(url, image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is the ImageView itself, because instantiateItem returns the
				// view it added.
				return view == object;
			}
		});
		// A negative position becomes 0, so -1 opens the first image; a position past the end is
		// handled by the pager.
		pager.setCurrentItem(Math.max(0, getIntent().getIntExtra(EXTRA_POSITION, 0)));
		setContentView(pager);
	}
}
