/*
 * Robolectric tests of the comment button on an article and of the screens it opens under each
 * comment_system setting, run against the local site server after a reset and a homepage launch.
 * The default case lists comments and shows an empty text when there are none. Disqus and Facebook
 * load their pages for the post's id or URL, and the disabled setting hides the button.
 */
package com.zalverel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ml.GTSpirit.R;
import com.zalverel.TestSite;
import com.zalverel.tools.MLWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest {
	private HomepageActivity home;

	@Before
	public void setUp() throws Exception {
		TestSite.reset();
		home = TestSite.launch();
	}

	private static MenuItem commentItem(ArticleActivity article) throws Exception {
		// The comments item is private in ArticleActivity, so it is read by reflection.
		Field field = ArticleActivity.class.getDeclaredField("mItemComments");
		field.setAccessible(true);
		return (MenuItem) field.get(article);
	}

	/** Opens the post at the index of the homepage list, taps its comment button, opens what starts. */
	private Intent tapComments(int index) throws Exception {
		ArticleActivity article = ArticleActivityTest.open(home, index);
		commentItem(article).getActionView().findViewById(com.facebook.R.id.button).performClick();
		return shadowOf(article).getNextStartedActivity();
	}

	private CommentActivity comments(int index) throws Exception {
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, tapComments(index)).setup().get();
		// The screen counts as loaded once its loading layout is gone.
		TestSite.idleUntil(() -> comments.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
		return comments;
	}

	@Test
	public void wordpressCommentsListThePostsComments() throws Exception {
		ArticleActivity article = ArticleActivityTest.open(home, 0);
		TextView count = (TextView) commentItem(article).getActionView().findViewById(R.id.comments);
		// Post 35, at index 0, shows a count of 2 on the button.
		assertEquals("2", count.getText());
		// Drawn light or dark as the bar's theme draws its own text, so it reads on the bar.
		TypedArray bar = article.getActionBar().getThemedContext().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// Both colours must fall on the same side of luminance 0.5, so a dark bar gets light text
		// and a light bar dark text.
		assertEquals(Color.luminance(bar.getColor(0, 0)) > 0.5, Color.luminance(count.getCurrentTextColor()) > 0.5);

		ListView list = (ListView) comments(0).findViewById(R.id.comment_list);
		assertEquals(2, list.getCount());
		assertEquals("Dana", ((Map<?, ?>) list.getItemAtPosition(0)).get("author"));
		assertEquals("Thanks for sharing.", ((Map<?, ?>) list.getItemAtPosition(1)).get("content"));

		// Index 2 is post 33, which has no comments, so the list is empty and the empty text
		// shows.
		CommentActivity none = comments(2);
		assertEquals(0, ((ListView) none.findViewById(R.id.comment_list)).getCount());
		assertTrue(none.findViewById(R.id.txt_no_result).isShown());
	}

	@Test
	public void disqusOpensTheThreadOfThePost() throws Exception {
		// The setting is stored in the app's preferences before the article opens, so the button
		// picks the Disqus screen.
		TestSite.setting("comment_system", "disqus");
		Intent intent = tapComments(1);
		assertEquals(DisscusCommentsActivity.class.getName(), intent.getComponent().getClassName());
		DisscusCommentsActivity disqus = Robolectric.buildActivity(DisscusCommentsActivity.class, intent).setup().get();
		// The thread URL carries the short name and post 34's id.
		assertEquals("http://localhost:8080/api/disqus?shortname=demo&post_id=34",
				shadowOf((MLWebView) disqus.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void facebookShowsThePluginForThePostUrl() throws Exception {
		TestSite.setting("comment_system", "facebook");
		Intent intent = tapComments(1);
		FacebookCommentsActivity facebook = Robolectric.buildActivity(FacebookCommentsActivity.class, intent).setup().get();
		String data = shadowOf((MLWebView) facebook.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
		// The plugin markup points at post 34's URL on the server.
		assertTrue(data, data.contains("class=\"fb-comments\" data-href=\"http://localhost:8080/?p=34\""));
	}

	@Test
	public void disabledHidesTheButton() throws Exception {
		TestSite.setting("comment_system", "disabled");
		// With comments disabled the button is hidden rather than left inert.
		assertFalse(commentItem(ArticleActivityTest.open(home, 0)).isVisible());
	}
}
