/*
 * Lists the saved favorites, reading them again from the table on each resume so that changes made
 * elsewhere show on return. A tap puts the chosen post in the static field that ArticleActivity
 * reads.
 */
package com.zalverel.activity;

import android.os.Bundle;

import com.ml.GTSpirit.R;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;

import java.util.List;

/** The saved posts; a tap opens the post. */
public class FavoritesActivity extends BaseFragmentActivity implements OnPostSelectedListener {
	public static Post mCurrentArticle = null;
	private ListPostFragment fragment;
	private List<Post> posts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = showPostList(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		FavoritesTable table = new FavoritesTable(this);
		table.open();
		posts = table.getFavorites();
		table.close();
		fragment.loadPosts(posts, getString(R.string.menu_favorites));
	}

	@Override
	public void onPostSelected(int index) {
		// The index refers to posts, the same list last given to the fragment, so both share one
		// order.
		mCurrentArticle = posts.get(index);
		openArticle(ArticleActivity.ACTIVITY_FAVORITES);
	}
}
