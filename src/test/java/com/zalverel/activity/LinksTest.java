/*
 * Tests how links inside posts are routed to the right screen, and how the category and
 * single-post screens load, refresh and recover. The article web view sends post, category, page
 * and outside links to SingleArticleActivity, CategoryActivity, PageActivity and WebActivity, and
 * handleUrlLoad puts the number from the link into the extra id. The category screen lists the
 * posts of its id and shows the error layout for an unknown id or a stopped site until retry. The
 * single-post screen recovers from being offline, shows its action bar again after scrolling back
 * to the top, and shares the post URL.
 */
package com.zalverel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ml.GTSpirit.R;
import com.zalverel.TestSite;
import com.zalverel.tools.MLWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	private HomepageActivity home;

	@Before
	public void setUp() throws Exception {
		TestSite.reset();
		home = TestSite.launch();
	}

	@Test
	public void eachKindOfLinkOpensItsScreen() {
		ArticleActivity article = ArticleActivityTest.open(home, 0);
		MLWebView web = article.findViewById(R.id.pager).findViewWithTag(0);
		// Each entry pairs a link with the screen it must open. The relative /?p= link resolves
		// like an absolute one.
		String[][] links = { { "/?p=34", SingleArticleActivity.class.getName() },
				{ "http://localhost:8080/?cat=3", CategoryActivity.class.getName() },
				{ "http://localhost:8080/?page_id=10", PageActivity.class.getName() },
				{ "https://example.org/", WebActivity.class.getName() } };
		for (String[] link : links) {
			// Returning true means the web view does not load the link itself.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link[0]));
			Intent intent = shadowOf(article).getNextStartedActivity();
			assertEquals(link[1], intent.getComponent().getClassName());
		}
		// handleUrlLoad takes the number after p=, cat= or page_id= as the id extra, so /?p=34
		// gives 34.
		web.handleUrlLoad("http://localhost:8080/?p=34");
		Intent post = shadowOf(article).getNextStartedActivity();
		assertEquals(34, post.getIntExtra(SingleArticleActivity.EXTRA_ID, 0));
		assertEquals("http://localhost:8080/?p=34", post.getStringExtra(SingleArticleActivity.EXTRA_URL));
		web.handleUrlLoad("http://localhost:8080/?cat=3");
		assertEquals(3, shadowOf(article).getNextStartedActivity().getIntExtra(CategoryActivity.EXTRA_ID, 0));
		web.handleUrlLoad("http://localhost:8080/?page_id=10");
		assertEquals(10, shadowOf(article).getNextStartedActivity().getIntExtra(PageActivity.EXTRA_ID, 0));

		// Once opening the browser screen is disallowed, an outside link is reported as not
		// handled.
		web.setAllowOpenBrowserActivity(false);
		assertFalse(web.handleUrlLoad("https://example.org/"));
	}

	/** The category screen as a /?cat= link opens it (MLWebView.handleUrlLoad). */
	private static CategoryActivity category(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
				.putExtra(CategoryActivity.EXTRA_ID, id);
		return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
	}

	private static List<String> titles(CategoryActivity category) {
		List<Fragment> fragments = category.getSupportFragmentManager().getFragments();
		// Until the category has created its list fragment there are no titles, so polling sees an
		// empty list instead of failing.
		return fragments.isEmpty() ? new ArrayList<String>()
				: TestSite.titles(((ListPostFragment) fragments.get(0)).list_view_articles);
	}

	@Test
	public void categoryByIdListsItsPostsRefreshesAndUnknownIdShowsError() throws Exception {
		CategoryActivity reviews = category(3);
		// Category 3 holds nine posts, all from Reviews.
		TestSite.idleUntil(() -> titles(reviews).size() == 9);
		for (String title : titles(reviews)) {
			assertTrue(title, title.startsWith("Reviews post"));
		}
		TestSite.drain();
		// Adds a newer Reviews post, so the refresh must fetch it and list it first, giving ten
		// posts.
		TestSite.editSite("site['posts'].append({'id': 36, 'title': 'Fresh review', 'date': '2026-12-10 10:00:00',"
				+ " 'author': 'Ann', 'excerpt': '', 'content': '<p>new</p>', 'categories': ['reviews'], 'images': []})");
		reviews.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		TestSite.idleUntil(() -> titles(reviews).size() == 10);
		assertEquals("Fresh review", titles(reviews).get(0));

		// Id 99 matches no category, so the error layout must appear.
		CategoryActivity unknown = category(99);
		TestSite.idleUntil(() -> unknown.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
	}

	@Test
	public void categoryOpenedWithTheSiteDownShowsItsPostsOnRetry() throws Exception {
		TestSite.stop();
		CategoryActivity reviews = category(3);
		TestSite.idleUntil(() -> reviews.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
		TestSite.start();
		reviews.findViewById(R.id.btn_retry_connection).performClick();
		TestSite.idleUntil(() -> titles(reviews).size() == 9);
		assertEquals(View.VISIBLE, reviews.findViewById(R.id.layout_content).getVisibility());
	}

	@Test
	public void singleArticleOfflineShowsErrorAndRetryShowsThePost() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved so it can be restored before the retry.
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		TestSite.stop();
		SingleArticleActivity single = ImagesTest.single(34);
		assertEquals(View.VISIBLE, single.findViewById(R.id.layout_error).getVisibility());
		// The share item is not created while the post has failed to load.
		assertNull(single.itemShare);

		shadowOf(connectivity).setActiveNetworkInfo(network);
		TestSite.start();
		single.findViewById(R.id.btn_retry_connection).performClick();
		MLWebView web = (MLWebView) single.findViewById(R.id.txt_article);
		assertEquals("<p>Post 34 is about the speed. It tells the story of the speed in a few lines.</p>",
				LeftMenuTest.loadedData(web));
		shadowOf(Looper.getMainLooper()).idle();
		// After the post loads and the main looper goes idle, the loading layout is hidden.
		assertEquals(View.GONE, single.findViewById(R.id.layout_loading).getVisibility());

		// The action bar is hidden, and a tall web view lets the scroll view move. Scrolling down
		// and back to the top, then waiting a second, must show the bar again.
		SingleArticleActivity.showActionBar(false);
		web.setMinimumHeight(5000);
		View scroll = single.findViewById(R.id.scroll_view);
		scroll.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		scroll.scrollTo(0, 100);
		scroll.scrollTo(0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(single.getActionBar().isShowing());

		single.itemShare.getActionView().findViewById(com.facebook.R.id.button).performClick();
		// The share button starts a chooser, and the send intent wrapped in its EXTRA_INTENT must
		// carry the post URL.
		Intent send = shadowOf(single).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8080/?p=34"));
	}
}
