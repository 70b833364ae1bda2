/*
 * Runs the query from EXTRA_SEARCH off the main thread and loads the matching posts into the list
 * fragment, titled with the query. A tap puts the chosen post in the static field that
 * ArticleActivity reads.
 */
package com.zalverel.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.ml.GTSpirit.R;
import com.zalverel.object.Post;
import com.zalverel.tools.CommonFunctions;

import java.util.List;

/** The site's posts matching a search; a tap opens the post. */
public class SearchActivity extends BaseFragmentActivity implements OnPostSelectedListener {
	public static String EXTRA_SEARCH = "EXTRA_SEARCH";
	public static Post mCurrentArticle = null;
	private ListPostFragment fragment;
	private List<Post> posts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = showPostList(this);
		final String query = getIntent().getStringExtra(EXTRA_SEARCH);
		new AsyncTask<Void, Void, List<Post>>() {
			@Override
			protected List<Post> doInBackground(Void... params) {
				return CommonFunctions.searchPosts(getApplicationContext(), query);
			}

			@Override
			protected void onPostExecute(List<Post> result) {
				// Kept so that onPostSelected indexes the same list the fragment was given.
				posts = result;
				if (result == null) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet),
							Toast.LENGTH_LONG).show();
				}
				// Called after the error toast as well, so the fragment receives the result
				// exactly as it came.
				fragment.loadPosts(result, query);
			}
		}.execute();
	}

	@Override
	public void onPostSelected(int index) {
		mCurrentArticle = posts.get(index);
		openArticle(ArticleActivity.ACTIVITY_SEARCH);
	}
}
