/*
 * Tests how the post list pages through the site as the user scrolls to its end, how loaded pages
 * are stored in the local database and read back offline, and how the ad views and adapter are
 * used when the site's settings turn ads on. visible returns the pager's current list fragment.
 * scrollToEnd reports an end-of-list scroll, checks that the loading indicator shows, and waits
 * until it hides again, which marks the next page as handled.
 */
package com.zalverel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ml.GTSpirit.R;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.MoPubAdAdapter;
import com.zalverel.TestSite;
import com.zalverel.adapter.ArticlesAdapter;
import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.tools.CommonFunctions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MorePostsTest {
	@Before
	public void setUp() throws Exception {
		TestSite.reset();
	}

	static ListPostFragment visible(HomepageActivity home) {
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			// Only the pager's current page has the user-visible hint set.
			if (fragment.getUserVisibleHint()) {
				return (ListPostFragment) fragment;
			}
		}
		throw new AssertionError("no visible list");
	}

	/** Scrolls the grid to its end, as the user's scroll reports it. */
	private static void scrollToEnd(ListPostFragment list) throws Exception {
		GridView grid = list.list_view_articles;
		int count = grid.getAdapter().getCount();
		View loading = list.getView().findViewById(R.id.loading_more);
		// With first item 0, visible count equal to the total, and total equal to the adapter
		// count, the last item is on screen and the list counts as scrolled to its end.
		list.onScroll(grid, 0, count, count);
		list.onScroll(grid, 0, count, count);
		assertEquals(View.VISIBLE, loading.getVisibility());
		TestSite.idleUntil(() -> loading.getVisibility() == View.GONE);
	}

	@Test
	public void scrollingToTheEndPagesThroughEveryPostAndStoresThem() throws Exception {
		HomepageActivity home = TestSite.launch();
		ListPostFragment list = visible(home);
		// The stand-in's data has the ad settings off: no banner slot, and the plain list.
		assertEquals(View.GONE, home.findViewById(R.id.top_ad).getVisibility());
		assertTrue(list.list_view_articles.getAdapter() instanceof ArticlesAdapter);
		scrollToEnd(list);
		// Pages hold 15 posts, so one more page brings the count to 30.
		assertEquals(30, list.list_view_articles.getAdapter().getCount());
		// A pause and resume must not reset the list to its first page.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, list.list_view_articles.getAdapter().getCount());
		scrollToEnd(list);
		// There are 35 posts in all, so the last page adds 5, and the oldest is Reviews post 1.
		assertEquals(35, list.list_view_articles.getAdapter().getCount());
		assertEquals("Reviews post 1: the track", TestSite.titles(list.list_view_articles).get(34));
		scrollToEnd(list);
		// Once the list has reached its end, another scroll adds nothing.
		assertEquals(35, list.list_view_articles.getAdapter().getCount());

		TestSite.stop();
		Intent again = new Intent(RuntimeEnvironment.getApplication(), HomepageActivity.class);
		HomepageActivity offline = Robolectric.buildActivity(HomepageActivity.class, again).setup().get();
		// With the site stopped, a new home screen fills from storage, so all 35 stored posts must
		// appear.
		TestSite.idleUntil(() -> HomepageActivity.cat_pages_menu.getList_categories().stream().allMatch(c -> c.loaded));
		assertEquals(35, TestSite.visibleTitles(offline).size());
	}

	@Test
	public void aPageThatArrivesAsTheListClosesIsStillStored() throws Exception {
		ListPostFragment list = visible(TestSite.launch());
		// Reporting the end of the first 15 posts starts loading page two. The private list_posts
		// field is then polled by reflection, up to 1000 times 20 ms, until it is no longer empty.
		list.onScroll(list.list_view_articles, 0, 15, 15);
		Field loaded = ListPostFragment.class.getDeclaredField("list_posts");
		loaded.setAccessible(true);
		for (int i = 0; i < 1000 && ((List<?>) loaded.get(list)).isEmpty(); i++) {
			Thread.sleep(20);
		}
		// The load has handed its page to the main thread, and the user leaves the list.
		Thread.sleep(200);
		// The fragment is removed right after the page arrives, and that page must still reach the
		// database, giving 30 stored posts.
		list.getFragmentManager().beginTransaction().remove(list).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		TestSite.stop();
		TestSite.idleUntil(() -> {
			List<Post> stored = CommonFunctions.getPostsByCategory(RuntimeEnvironment.getApplication(), Config.ALL_POSTS, null);
			return stored != null && stored.size() == 30;
		});
	}

	@Test
	public void aPageIsStoredInANewDatabaseThatAnotherThreadIsCreating() throws Exception {
		// What the second of two threads opening the new database finds: the tables made, no version yet.
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase created = app.openOrCreateDatabase(FavoritesTable.DbHelper.NAME, Context.MODE_PRIVATE, null);
		new FavoritesTable.DbHelper(app).onCreate(created);
		created.close();
		CategoryPage page = new CategoryPage();
		page.getList_categories().add(new Category(0, "Latest", Config.ALL_POSTS));
		// Storing a page with one empty all-posts category into this half-made database must not
		// fail, and reading it back gives an empty list, not null.
		CommonFunctions.storeCatPageInDb(page, app);
		TestSite.stop();
		assertEquals(0, CommonFunctions.getPostsByCategory(app, Config.ALL_POSTS, null).size());
	}

	@Test
	public void adsRunThroughTheStandInsAndTapsReachThePost() throws Exception {
		// Turns ads on, with native ads every 3 items.
		TestSite.editSite("site['settings'].update(advertising_platform='mopub', android_banner_ad_unit_id='b',"
				+ " android_interstitial_ad_unit_id='i', android_native_ad_unit_id='n', android_native_ad_interval=3)");
		HomepageActivity home = TestSite.launch();
		// The banner slot now holds the ad view, and the grid uses the native-ad adapter.
		assertTrue(((ViewGroup) home.findViewById(R.id.top_ad)).getChildAt(0) instanceof MoPubView);
		GridView grid = visible(home).list_view_articles;
		assertTrue(grid.getAdapter() instanceof MoPubAdAdapter);
		assertEquals(15, grid.getAdapter().getCount());
		// A tap at grid position 2 must open ArticleActivity and make post 33 the current article.
		grid.performItemClick(null, 2, 0);
		assertEquals(ArticleActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(33, HomepageActivity.mCurrentArticle.getId());
	}
}
