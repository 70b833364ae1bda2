/*
 * Robolectric tests of the home screen against the site that TestSite runs at localhost:8080. A
 * launch must build the category tabs, show the newest posts, set a visitor cookie and register
 * the device with the site. Switching tabs must load that category, and a pause and resume during
 * category loading must not stop the loading. With the site down, the content stays hidden until
 * the retry button reloads it. Each test starts from TestSite.reset, so site data and stored
 * settings from an earlier test do not carry over.
 */
package com.zalverel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.View;
import android.webkit.CookieManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ml.GTSpirit.R;
import com.zalverel.TestSite;
import com.zalverel.tools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomepageActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSite.reset();
	}

	@Test
	public void launcherShowsCategoriesAsTabsAndNewestPosts() throws Exception {
		HomepageActivity home = TestSite.launch();
		ActionBar bar = home.getActionBar();
		List<String> tabs = new ArrayList<String>();
		for (int i = 0; i < bar.getTabCount(); i++) {
			tabs.add(bar.getTabAt(i).getText().toString());
		}
		// Tabs keep the site's category order, with the all-posts tab first.
		assertEquals(Arrays.asList("Latest", "News", "Reviews", "Events", "Guides"), tabs);
		List<String> titles = TestSite.visibleTitles(home);
		// The first page holds 15 posts, and the newest one, post 35 in Guides, comes first.
		assertEquals(15, titles.size());
		assertEquals("Guides post 35: the classic", titles.get(0));
		assertTrue(CookieManager.getInstance().getCookie("http://localhost").contains("site_visitor="));
		// The device id saved in the settings preferences must match the one the site's device
		// list received with platform android, which shows that registration ran at launch.
		String id = Utils.SettingsUtils.getSettingsPreference(home).getString("device_id", null);
		try (InputStream devices = new URL("http://localhost:8080/api/devices").openStream()) {
			assertTrue(new String(devices.readAllBytes()).contains("{\"device_id\": \"" + id + "\", \"platform\": \"android\"}"));
		}

		// Index 2 is Reviews in the tab order asserted above, and idleUntil waits for its list
		// before every title is checked.
		bar.setSelectedNavigationItem(2);
		TestSite.idleUntil(() -> TestSite.visibleTitles(home).size() > 0);
		for (String title : TestSite.visibleTitles(home)) {
			assertTrue(title, title.startsWith("Reviews post"));
		}
	}

	@Test
	public void comingBackWhileTheCategoriesLoadStillLoadsEachOne() throws Exception {
		HomepageActivity home = TestSite.follow();
		// Waiting for the second category means the pause and resume below happen while the later
		// categories are still loading.
		TestSite.idleUntil(() -> HomepageActivity.cat_pages_menu.getList_categories().get(1).loaded);
		// The user opens a post and comes back while the next category loads.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		TestSite.loaded(home);
	}

	@Test
	public void siteDownShowsErrorAndRetryLoadsLists() throws Exception {
		TestSite.stop();
		HomepageActivity home = TestSite.launch();
		// With the site stopped, launch hides the content layout instead of showing empty lists.
		assertEquals(View.GONE, home.findViewById(R.id.layout_content).getVisibility());

		TestSite.start();
		// After the site restarts, a retry must produce the same first page as a normal launch.
		home.findViewById(R.id.btn_retry_connection).performClick();
		TestSite.idleUntil(() -> TestSite.visibleTitles(home).size() == 15);
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_content).getVisibility());
		assertEquals("Guides post 35: the classic", TestSite.visibleTitles(home).get(0));
	}
}
