package com.zalverel;

import android.app.ActionBar;

import com.zalverel.activity.HomepageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher under Robolectric on the site stand-in, printing what shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestSite.reset();
		HomepageActivity home = TestSite.launch();
		ActionBar bar = home.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println("tab: " + bar.getTabAt(i).getText());
		}
		for (String title : TestSite.visibleTitles(home)) {
			System.out.println("post: " + title);
		}
	}
}
