/*
 * Shows the comments of a post taken in onCreate from an article screen's static field.
 * LoadComments fetches the comment rows off the main thread and binds them to the list, or shows
 * an error toast when the fetch fails. The loading layout is hidden in both cases.
 */
package com.zalverel.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ml.GTSpirit.R;
import com.zalverel.object.Post;
import com.zalverel.tools.CommonFunctions;

import java.util.List;
import java.util.Map;

/** The WordPress comments of the post the opening screen handed over. */
public class CommentActivity extends BaseActivity {
	private Post post;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Whichever screen opened this set its static post; both are cleared once taken.
		post = SingleArticleActivity.mStaticPost != null ? SingleArticleActivity.mStaticPost : ArticleActivity.mStaticPost;
		SingleArticleActivity.mStaticPost = null;
		ArticleActivity.mStaticPost = null;
		new LoadComments().execute();
	}

	private class LoadComments extends AsyncTask<Void, Void, List<Map<String, String>>> {
		@Override
		protected List<Map<String, String>> doInBackground(Void... params) {
			// Runs off the main thread and returns null when the request or its parsing failed.
			return CommonFunctions.getComments(getApplicationContext(), post.getId());
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> comments) {
			findViewById(R.id.layout_loading).setVisibility(View.GONE);
			// On failure the list is never bound and gets no empty view, so only the toast tells
			// the user.
			if (comments == null) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet),
						Toast.LENGTH_LONG).show();
				return;
			}
			ListView list = (ListView) findViewById(R.id.comment_list);
			list.setEmptyView(findViewById(R.id.txt_no_result));
			// These keys are the same ones getComments fills in each row, and each maps to the
			// item_comment view in the same position.
			list.setAdapter(new SimpleAdapter(CommentActivity.this, comments, R.layout.item_comment,
					new String[] { "author", "date", "content" },
					new int[] { R.id.comment_author, R.id.comment_date, R.id.comment_content }));
		}
	}
}
