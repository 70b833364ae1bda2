/*
 * Binds each post to an item_article row, reusing a recycled row when the list offers one. The
 * thumbnail is the first image's thumb URL, resolved against the site root. Posts with no images
 * hide the thumbnail.
 */
package com.zalverel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ml.GTSpirit.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Post;
import com.zalverel.tools.Utils;

import java.util.List;

/** Rows of posts: title, date and thumbnail. */
public class ArticlesAdapter extends ArrayAdapter<Post> {
	public ArticlesAdapter(Context context, List<Post> posts) {
		super(context, R.layout.item_article, posts);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row keeps the thumbnail visibility it had before, so both branches below must
		// set it.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.item_article, parent, false);
		Post post = getItem(position);
		((TextView) row.findViewById(R.id.item_title)).setText(post.getTitle());
		((TextView) row.findViewById(R.id.item_date)).setText(post.getDate());
		ImageView thumbnail = (ImageView) row.findViewById(R.id.item_image);
		if (post.getMedias().list_images.isEmpty()) {
			thumbnail.setVisibility(View.GONE);
		} else {
			String url = Utils.SettingsUtils.resolveUrl(post.getMedias().list_images.get(0).thumb_url);
			thumbnail.setVisibility(View.VISIBLE);
			// Sets up the shared loader if no screen has done so yet, before displayImage uses it.
			BaseApplication.initImageLoader(getContext());
			ImageLoader.getInstance().displayImage(url, thumbnail);
		}
		return row;
	}
}
