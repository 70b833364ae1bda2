package com.zalverel.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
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
		setContentView(R.layout.activity_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		fragment = (ListPostFragment) getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		fragment.setOnPostSelectedListener(this);
		final String query = getIntent().getStringExtra(EXTRA_SEARCH);
		new AsyncTask<Void, Void, List<Post>>() {
			@Override
			protected List<Post> doInBackground(Void... params) {
				return CommonFunctions.searchPosts(getApplicationContext(), query);
			}

			@Override
			protected void onPostExecute(List<Post> result) {
				posts = result;
				if (result == null) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet),
							Toast.LENGTH_LONG).show();
				}
				fragment.loadPosts(result, query);
			}
		}.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	public void onPostSelected(int index) {
		mCurrentArticle = posts.get(index);
		Intent i = new Intent(this, ArticleActivity.class);
		i.putExtra(ArticleActivity.EXTRA_ACT, ArticleActivity.ACTIVITY_SEARCH);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
	}
}
