/*
 * Robolectric tests of the article screen, run against the local site server, with fresh site data
 * and a launched homepage before each test. They cover opening a tapped post among its neighbours,
 * going home when the homepage's category menu is gone, saving favourites, sharing, full-screen
 * video on two screens, and retrying a failed load.
 */
package com.zalverel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.ml.GTSpirit.R;
import com.zalverel.TestSite;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.tools.MLWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {
	private HomepageActivity home;

	@Before
	public void setUp() throws Exception {
		TestSite.reset();
		home = TestSite.launch();
	}

	/** Taps the post at the index of the homepage's visible list and opens what that starts. */
	static ArticleActivity open(HomepageActivity home, int index) {
		// Clicks in each fragment whose user-visible hint is true, casting it to ListPostFragment;
		// a visible fragment of another type would make the cast throw.
		for (android.support.v4.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (fragment.getUserVisibleHint()) {
				GridView grid = ((ListPostFragment) fragment).list_view_articles;
				grid.performItemClick(null, index, 0);
			}
		}
		// Builds the activity from the intent the homepage recorded, then idles the main looper so
		// work posted during setup runs before the checks.
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return article;
	}

	private static Post post(ArticleActivity article, int position) {
		// Reads the Post behind a pager position from the pager's adapter.
		return ((ArticleActivity.ViewPagerAdapter) ((ViewPager) article.findViewById(R.id.pager)).getAdapter())
				.getObject(position);
	}

	@Test
	public void tappedPostOpensWithItsNeighboursAndHeaderImage() {
		ArticleActivity article = open(home, 1);
		ViewPager pager = (ViewPager) article.findViewById(R.id.pager);
		// Tapping index 1 opens the pager on item 1, and the 15 items are the posts of the tapped
		// list.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(15, pager.getAdapter().getCount());
		for (int i = 0; i <= 2; i++) {
			Post post = post(article, i);
			// Positions 0, 1 and 2 hold posts 35, 34 and 33, the list's order. Each page's web
			// view got the post's content with the server's address as base URL.
			assertEquals(35 - i, post.getId());
			assertEquals(post.getContent(), shadowOf(post.parentWebView).getLastLoadDataWithBaseURL().data);
			assertEquals("http://localhost:8080", shadowOf(post.parentWebView).getLastLoadDataWithBaseURL().baseUrl);
		}
		// Three getParent steps climb from the web view to its page root. Post 33's page shows the
		// header image and post 34's hides it.
		View page33 = (View) post(article, 2).parentWebView.getParent().getParent().getParent();
		assertEquals(View.VISIBLE, page33.findViewById(R.id.article_img).getVisibility());
		View page34 = (View) post(article, 1).parentWebView.getParent().getParent().getParent();
		assertEquals(View.GONE, page34.findViewById(R.id.article_img).getVisibility());

		// Swiping away and back keeps one page on each side, each once.
		pager.setCurrentItem(6, false);
		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		// After a jump to item 6 and back to item 1 the pager holds exactly 3 children: pages 0, 1
		// and 2, one on each side of the current page and none twice.
		assertEquals(3, pager.getChildCount());
	}

	@Test
	public void withoutTheHomepagesMenuItGoesBackHome() {
		// With the static menu cleared, an article opened as from the homepage has nothing to page
		// through.
		HomepageActivity.cat_pages_menu = null;
		Intent intent = new Intent(home, ArticleActivity.class).putExtra(ArticleActivity.EXTRA_ACT, ArticleActivity.ACTIVITY_HOME);
		// As Android runs it, a screen that finishes in onCreate goes no further.
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).create().get();
		// Only create is run, since the activity finished inside onCreate and further lifecycle
		// steps would not happen on a device.
		assertTrue(article.isFinishing());
		assertEquals(HomepageActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void starSavesAndUnsavesAndFavoritesOpensIt() throws Exception {
		ArticleActivity article = open(home, 1);
		// The star item is private, so it is read by reflection.
		Field field = ArticleActivity.class.getDeclaredField("mFavouriteItem");
		field.setAccessible(true);
		MenuItem star = (MenuItem) field.get(article);
		article.onOptionsItemSelected(star);
		// Index 1 of the homepage list is post 34, so that post is the one saved.
		assertTrue(saved(article, 34));

		Intent fromMenu = LeftMenuTest.tapRow(article, "Favorites");
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, fromMenu).setup().get();
		ListPostFragment list = (ListPostFragment) favorites.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
		assertEquals("Events post 34: the speed", TestSite.titles(list.list_view_articles).get(0));
		list.list_view_articles.performItemClick(null, 0, 0);
		Intent intent = shadowOf(favorites).getNextStartedActivity();
		ArticleActivity again = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		assertEquals(34, post(again, 0).getId());

		// The menu is rebuilt before the second tap so the star reflects the saved state, and the
		// tap removes the post again.
		article.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		article.onOptionsItemSelected(star);
		assertFalse(saved(article, 34));
	}

	private static boolean saved(ArticleActivity article, int id) {
		// Opens the favourites table, checks the id and closes it again so no handle is left open.
		FavoritesTable table = new FavoritesTable(article);
		table.open();
		boolean saved = table.checkIfFavoriteInTable(id);
		table.close();
		return saved;
	}

	@Test
	public void shareSendsThePostsUrl() {
		ArticleActivity article = open(home, 1);
		// The share action view holds a button; its click starts a chooser that wraps the
		// ACTION_SEND intent in EXTRA_INTENT.
		article.itemShare.getActionView()
				.findViewById(com.facebook.R.id.button).performClick();
		Intent chooser = shadowOf(article).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text carries post 34's URL on the server.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8080/?p=34"));
	}

	@Test
	public void fullScreenVideoAndBack() throws Exception {
		ArticleActivity article = open(home, 0);
		// Both screens turn to landscape for a video, and keep the video by handling the turn.
		int turn = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
		for (Class<?> screen : new Class<?>[] { ArticleActivity.class, SingleArticleActivity.class }) {
			// Both bits must be set in each screen's declared configChanges, so a turn to
			// landscape reaches the activity without recreating it.
			assertEquals(turn, article.getPackageManager().getActivityInfo(new ComponentName(article, screen), 0).configChanges & turn);
		}
		Activity[] screens = { article, ImagesTest.single(34) };
		MLWebView[] webs = { post(article, 0).parentWebView, screens[1].findViewById(R.id.txt_article) };
		for (int i = 0; i < screens.length; i++) {
			View video = new View(screens[i]);
			boolean[] hidden = new boolean[1];
			// Shows a custom view through the web view's chrome client, with a callback that
			// records when the view is hidden.
			shadowOf(webs[i]).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
			assertFalse(screens[i].getActionBar().isShowing());
			assertTrue(video.getParent() instanceof FrameLayout);
			screens[i].onBackPressed();
			assertTrue(hidden[0]);
			// Idling for a second lets delayed work run, so the action bar is back before it is
			// checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(screens[i].getActionBar().isShowing());
			// The article is back in the drawer layout, with its menu.
			View frame = screens[i].findViewById(R.id.content_frame);
			assertEquals(View.VISIBLE, frame.getVisibility());
			assertEquals(screens[i].findViewById(R.id.drawer_layout), frame.getParent());
		}
	}

	@Test
	public void retryFetchesThePostAgainOrShowsTheError() throws Exception {
		ArticleActivity article = open(home, 0);
		MLWebView web = post(article, 0).parentWebView;
		View page = (View) web.getParent().getParent().getParent();
		View error = page.findViewById(R.id.layout_error);
		// With the server stopped, a retry fails and the page's error layout appears.
		TestSite.stop();
		page.findViewById(R.id.btn_retry_connection).performClick();
		TestSite.idleUntil(() -> error.getVisibility() == View.VISIBLE);

		TestSite.start();
		// Index 0 is post 35, so editing that post's content changes what the next retry loads.
		TestSite.editSite("[p for p in site['posts'] if p['id'] == 35][0]['content'] = '<p>edited</p>'");
		page.findViewById(R.id.btn_retry_connection).performClick();
		TestSite.idleUntil(() -> "<p>edited</p>".equals(shadowOf(web).getLastLoadDataWithBaseURL().data));
		// A successful retry also hides the loading layout.
		assertEquals(View.GONE, page.findViewById(R.id.layout_loading).getVisibility());
	}
}
