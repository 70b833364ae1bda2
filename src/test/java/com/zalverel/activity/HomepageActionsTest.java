/*
 * Robolectric tests of the homepage's actions against the local site server, each starting from a
 * reset. They cover refresh from the menu and by a pull, search with and without results, the
 * static home page and home page URL settings, and push intents that open a page, a post or a URL.
 * Site data is edited through TestSite.editSite before the app reads it.
 */
package com.zalverel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;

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

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomepageActionsTest {
	@Before
	public void setUp() throws Exception {
		TestSite.reset();
	}

	@Test
	public void refreshShowsTheSitesCurrentPosts() throws Exception {
		HomepageActivity home = TestSite.launch();
		// A pull refreshes only with the list at its top.
		assertFalse(HomepageActivity.swipeRefreshLayout.canChildScrollUp());
		GridView grid = MorePostsTest.visible(home).list_view_articles;
		grid.setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(HomepageActivity.swipeRefreshLayout.canChildScrollUp());
		// Post 36 has the newest date, so after the refresh it comes first.
		TestSite.editSite("site['posts'].append({'id': 36, 'title': 'Fresh post', 'date': '2026-12-10 10:00:00',"
				+ " 'author': 'Ann', 'excerpt': '', 'content': '<p>new</p>', 'categories': ['news'], 'images': []})");
		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		TestSite.idleUntil(() -> TestSite.visibleTitles(home).get(0).equals("Fresh post"));
		// The list still holds 15 posts, so the new post takes a place rather than adding one.
		assertEquals(15, TestSite.visibleTitles(home).size());

		TestSite.editSite("site['posts'].append({'id': 37, 'title': 'Pulled post', 'date': '2026-12-11 10:00:00',"
				+ " 'author': 'Ann', 'excerpt': '', 'content': '<p>new</p>', 'categories': ['news'], 'images': []})");
		pull(home);
		assertEquals("Pulled post", TestSite.visibleTitles(home).get(0));
	}

	/** Pulls the list down to refresh it, and lets the loads finish. */
	private static void pull(HomepageActivity home) throws Exception {
		// The refresh listener is a private field of SwipeRefreshLayout; calling it directly
		// stands in for the pull gesture.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(HomepageActivity.swipeRefreshLayout)).onRefresh();
		TestSite.loaded(home);
	}

	@Test
	public void searchShowsMatchingPostsAndOpensOne() throws Exception {
		HomepageActivity home = TestSite.launch();
		// An empty query starts no activity.
		home.onQueryTextSubmit("");
		assertNull(shadowOf(home).getNextStartedActivity());

		home.onQueryTextSubmit("garage");
		Intent intent = shadowOf(home).getNextStartedActivity();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		ListPostFragment list = (ListPostFragment) search.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		TestSite.idleUntil(() -> list.list_view_articles.getAdapter().getCount() > 0);
		List<String> titles = TestSite.titles(list.list_view_articles);
		// Three posts match "garage", and each title contains the word.
		assertEquals(3, titles.size());
		for (String title : titles) {
			assertTrue(title, title.contains("garage"));
		}

		list.list_view_articles.performItemClick(null, 1, 0);
		Intent open = shadowOf(search).getNextStartedActivity();
		// The opened article is marked as coming from search, and the tapped post is kept in
		// SearchActivity.mCurrentArticle.
		assertEquals(ArticleActivity.ACTIVITY_SEARCH, open.getStringExtra(ArticleActivity.EXTRA_ACT));
		assertEquals(titles.get(1), SearchActivity.mCurrentArticle.getTitle());
	}

	@Test
	public void searchWithoutResultShowsEmptyText() throws Exception {
		TestSite.launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra(SearchActivity.EXTRA_SEARCH, "nothing-matches");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		View empty = search.findViewById(R.id.txt_no_result);
		// A query with no match ends with the empty text shown.
		TestSite.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
	}

	@Test
	public void staticHomePageAndArticlesRow() throws Exception {
		// With these settings the homepage loads page 13 through /api/page with full=true, and the
		// menu gains an Articles row.
		TestSite.editSite("site['settings'].update(home_page_type=1, home_page_id=13, home_page_full=True,"
				+ " article_list_menu=True)");
		HomepageActivity home = TestSite.launch();
		MLWebView web = (MLWebView) home.findViewById(R.id.home_webview);
		assertEquals("http://localhost:8080/api/page?id=13&full=true", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());

		LeftMenuTest.tapRow(home, "Articles");
		// The Articles row hides the web view and the Home row shows it again.
		assertEquals(View.INVISIBLE, web.getVisibility());
		LeftMenuTest.tapRow(home, "Home");
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void homePageUrlLoadsThatUrl() throws Exception {
		TestSite.editSite("site['settings'].update(home_page_type=2, home_page_url='http://localhost:8080/?page_id=13')");
		HomepageActivity home = TestSite.launch();
		MLWebView web = (MLWebView) home.findViewById(R.id.home_webview);
		assertEquals("http://localhost:8080/?page_id=13", shadowOf(web).getLastLoadedUrl());
		// shouldOverrideUrlLoading returns false for the home URL, so the web view loads it
		// itself.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8080/?page_id=13"));
	}

	private static HomepageActivity push(Intent intent) throws Exception {
		// Marks the intent as coming from a push, waits until the homepage starts a screen, and
		// then lets its remaining loads finish.
		intent.setClass(RuntimeEnvironment.getApplication(), HomepageActivity.class);
		intent.putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
		HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class, intent).setup().get();
		TestSite.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		TestSite.drain();
		return home;
	}

	@Test
	public void pushIntentsOpenTheirScreens() throws Exception {
		// A post id of 11 opens PageActivity with that id.
		HomepageActivity home = push(new Intent().putExtra(HomepageActivity.EXTRA_POST_ID, 11));
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(11, page.getIntExtra(PageActivity.EXTRA_ID, 0));
		// A pull to refresh shows the lists again, and the pushed page no more.
		pull(home);
		assertNull(shadowOf(home).getNextStartedActivity());

		// Id 30 opens an article marked FROM_PUSH, with post 30 kept as
		// HomepageActivity.mCurrentArticle.
		Intent post = shadowOf(push(new Intent().putExtra(HomepageActivity.EXTRA_POST_ID, 30))).getNextStartedActivity();
		assertEquals(ArticleActivity.FROM_PUSH, post.getStringExtra(ArticleActivity.EXTRA_ACT));
		assertEquals(30, HomepageActivity.mCurrentArticle.getId());

		// A pushed URL opens WebActivity with the same URL.
		Intent url = shadowOf(push(new Intent().putExtra(HomepageActivity.EXTRA_URL, "https://example.org/x")))
				.getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), url.getComponent().getClassName());
		assertEquals("https://example.org/x", url.getStringExtra(WebActivity.EXTRA_URL));
	}
}
