/*
 * Tests the left drawer rows. A category row switches the home pager, a page row opens
 * PageActivity with its child pages, and a link row opens WebActivity, whose file chooser must
 * return the picked file. tapRow clicks the row whose map has a matching "title" and returns the
 * started intent. loadedData waits for the HTML passed to loadDataWithBaseURL. The static
 * HomepageActivity.cat_pages_menu holds the categories and pages that both the menu and the page
 * screens read, and some tests change it to set up cases with missing or preloaded content.
 */
package com.zalverel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.ListView;
import android.widget.TextView;

import com.ml.GTSpirit.R;
import com.zalverel.TestSite;
import com.zalverel.tools.LeftMenu;
import com.zalverel.tools.LinearListView;
import com.zalverel.tools.MLWebView;
import com.zalverel.tools.MySharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LeftMenuTest {
	private HomepageActivity home;

	@Before
	public void setUp() throws Exception {
		TestSite.reset();
		home = TestSite.launch();
	}

	static Intent tapRow(Activity activity, String title) {
		ListView menu = (ListView) activity.findViewById(R.id.left_menu_list);
		for (int i = 0; i < menu.getCount(); i++) {
			// Menu rows are maps, and the title key has to match exactly.
			if (title.equals(((Map<?, ?>) menu.getItemAtPosition(i)).get("title"))) {
				menu.performItemClick(null, i, 0);
				// This is null when the row acts in place, as a category row does.
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		// A missing row fails the test instead of returning null, so null always means the row
		// started nothing.
		throw new AssertionError("no row " + title);
	}

	static String loadedData(MLWebView web) throws Exception {
		// Pages fill their web view asynchronously, so this polls until loadDataWithBaseURL has
		// been called.
		TestSite.idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void categoryRowSelectsItsPage() {
		// A category row starts nothing and moves the pager to that category's index, which is 2
		// for Reviews.
		assertNull(tapRow(home, "Reviews"));
		assertEquals(2, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void pageRowOpensThePageWithItsChildren() throws Exception {
		Intent intent = tapRow(home, "About");
		PageActivity page = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
		MLWebView web = (MLWebView) page.findViewById(R.id.txt_page);
		assertEquals("<p>About this site.</p>", loadedData(web));
		LinearListView children = (LinearListView) page.findViewById(R.id.childList);
		assertEquals("Team", ((TextView) children.getChildAt(0)).getText().toString());
		assertEquals("History", ((TextView) children.getChildAt(1)).getText().toString());
		// The child list becomes visible only once the page has finished loading.
		shadowOf(web).getWebViewClient().onPageFinished(web, "");
		assertEquals(View.VISIBLE, children.getVisibility());
		// Tapping the page that is already shown starts nothing.
		assertNull(tapRow(page, "About"));

		children.getChildAt(0).performClick();
		PageActivity team = Robolectric.buildActivity(PageActivity.class, shadowOf(page).getNextStartedActivity())
				.setup().get();
		assertEquals("<p>The team.</p>", loadedData((MLWebView) team.findViewById(R.id.txt_page)));
		// From a child page, the About row reopens the parent with index 0 into the page list.
		assertEquals(0, tapRow(team, "About").getIntExtra(PageActivity.EXTRA_INDEX_PAGE, -1));

		Intent back = tapRow(team, "Events");
		assertEquals(HomepageActivity.class.getName(), back.getComponent().getClassName());
		// A category row on a page screen returns to the home screen with the tab index, which is
		// 3 for Events. CLEAR_TOP clears the activities above the existing home instead of
		// stacking a new one.
		assertEquals(3, back.getIntExtra(HomepageActivity.EXTRA_TAB_SELECTED, -1));
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void linkRowOpensWebActivityWhoseFileChooserGetsThePickedFile() {
		Intent intent = tapRow(home, "Forum");
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		MLWebView view = (MLWebView) web.findViewById(R.id.web_view);
		assertEquals("https://example.org/forum", shadowOf(view).getLastLoadedUrl());

		// The array holder lets the lambda callback store the chosen URIs.
		Uri[][] picked = new Uri[1][];
		shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> picked[0] = uris,
				new WebChromeClient.FileChooserParams() {
					public int getMode() {
						return MODE_OPEN;
					}

					public String[] getAcceptTypes() {
						return new String[] { "image/*" };
					}

					public boolean isCaptureEnabled() {
						return false;
					}

					public CharSequence getTitle() {
						return null;
					}

					public String getFilenameHint() {
						return null;
					}

					public Intent createIntent() {
						return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
					}
				});
		// The chooser's intent is started for a result, and sending back RESULT_OK with the file
		// must reach the callback.
		Intent chooser = shadowOf(web).getNextStartedActivityForResult().intent;
		Uri file = Uri.parse("content://files/photo.png");
		shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(file, picked[0][0]);
	}

	@Test
	public void unknownPageIdClearsSubscriptionAndCloses() throws Exception {
		TestSite.setting("subscriptions_enabled", true);
		new MySharedPreferences(home).setSubscriptionProfile("user", "profile");
		// leftMenu is private, so it is read by reflection to add a page row with id 999, which
		// matches no page.
		Field field = HomepageActivity.class.getDeclaredField("leftMenu");
		field.setAccessible(true);
		LeftMenu menu = (LeftMenu) field.get(home);
		Map<String, String> row = new HashMap<String, String>();
		row.put("type", LeftMenu.MenuItemTypes.MenuPages.name());
		row.put("id", "999");
		menu.mListItems.add(row);
		// Clicking that last row finds no page, so the activity finishes and the subscription
		// profile stored above is cleared.
		home.OnItemClick(HomepageActivity.cat_pages_menu, home, home, menu.mDrawerLayout, home.getActionBar(),
				menu.layout, menu.mListItems.size() - 1);
		assertTrue(home.isFinishing());
		assertNull(new MySharedPreferences(home).getUserPreferences().get("subscription_profile"));
	}

	@Test
	public void pageOfflineShowsPreloadedHtmlElseErrorAndRetryReloads() throws Exception {
		TestSite.stop();
		Intent intent = tapRow(home, "About");
		PageActivity about = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
		// Offline, a page whose content was preloaded still shows it.
		assertEquals("<p>About this site.</p>", loadedData((MLWebView) about.findViewById(R.id.txt_page)));

		// A page with nothing preloaded, whose link has two parameters.
		HomepageActivity.cat_pages_menu.list_pages.get(1).content = null;
		// Contact now has no content and a link with two parameters, so it has to fetch the page.
		// It shows the error while the site is down, and after the retry it loads the full fetched
		// HTML.
		HomepageActivity.cat_pages_menu.list_pages.get(1).ml_link += "&full=true";
		PageActivity contact = Robolectric.buildActivity(PageActivity.class, tapRow(home, "Contact")).setup().get();
		View error = contact.findViewById(R.id.layout_error);
		TestSite.idleUntil(() -> error.getVisibility() == View.VISIBLE);
		TestSite.start();
		contact.findViewById(R.id.btn_retry_connection).performClick();
		assertEquals("<html><head><title>Contact</title></head><body><h1>Contact</h1><p>Write to us.</p></body></html>",
				loadedData((MLWebView) contact.findViewById(R.id.txt_page)));
	}

	@Test
	public void pageOpenedWithoutTheMenuLoadsItsUrlAndBringsTheHomepageBack() throws Exception {
		// With no menu data, the page loads its URL directly and also starts the home screen.
		HomepageActivity.cat_pages_menu = null;
		Intent intent = new Intent(home, PageActivity.class).putExtra(PageActivity.EXTRA_ID, 10)
				.putExtra(PageActivity.EXTRA_URL, "http://localhost:8080/?page_id=10");
		PageActivity page = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
		assertEquals("http://localhost:8080/?page_id=10", shadowOf((MLWebView) page.findViewById(R.id.txt_page)).getLastLoadedUrl());
		assertEquals(HomepageActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
