/*
 * The constructor builds one row map per menu entry from the CategoryPage and the site settings,
 * shows each row's title in the drawer's ListView, and hooks up the action bar drawer toggle. A
 * row's list position is also its index in mListItems. The screen's listener, or this class's own
 * launchPageOrTabs, therefore reads the row's type and id back by position. launchPage and
 * launchURLinBrowserActivity start the target screens with a shared slide-in transition.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ml.GTSpirit.R;
import com.zalverel.activity.FavoritesActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.PageActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The drawer menu: Home, Articles, the categories, the pages, the links and Favorites. A row tap
 * goes to the screen's OnItemClick, except Favorites, which the menu opens itself.
 */
public class LeftMenu {
	/**
	 * Each row stores the constant's name as its "type" string, and launchPageOrTabs turns it back
	 * with valueOf. The stored string and the constant must therefore match.
	 */
	public enum MenuItemTypes {
		MenuHome, MenuArticles, MenuCategories, MenuPages, MenuSystemPages, MenuUrls, MenuFavorites
	}

	public DrawerLayout mDrawerLayout;
	public LinearLayout layout;
	public ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Each row has "type" (an enum name), "id" and "title". The id is a category slug, a page id
	 * as text or a link URL, and it is empty for the fixed rows.
	 */
	public List<Map<String, String>> mListItems = new ArrayList<Map<String, String>>();
	/** With it, position - catOffset + (article_list_menu ? 0 : 1) is a category row's pager page. */
	public int catOffset;

	private final CategoryPage cat_pages;
	private final Activity activity;

	public LeftMenu(View view, final CategoryPage cat_pages, final Context context, final Activity activity,
			final OnClickLeftMenu listener) {
		this.cat_pages = cat_pages;
		this.activity = activity;
		mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
		layout = (LinearLayout) view.findViewById(R.id.left_drawer);
		// With no CategoryPage the list stays empty, but the drawer, the adapter and the toggle
		// are still set up.
		if (cat_pages != null) {
			SharedPreferences settings = Utils.SettingsUtils.getSettingsPreference(context);
			int homeType = settings.getInt("home_page_type", 0);
			// The default home type of 0 adds no Home row. Only types 1 and 2 add one.
			if (homeType == 1 || homeType == 2) {
				addRow(MenuItemTypes.MenuHome, "", context.getString(R.string.menu_home));
			}
			boolean articleListMenu = Utils.SettingsUtils.hasArticleListMenu();
			if (articleListMenu) {
				addRow(MenuItemTypes.MenuArticles, "", context.getString(R.string.menu_articles));
			}
			// The offset makes the category formula give a category's index among the categories.
			// With a Home row and no Articles row, size is 1 and catOffset is 2, so the first
			// category at position 1 gets 1 - 2 + 1 = 0. With both rows, size and catOffset are 2,
			// so position 2 gets 2 - 2 + 0 = 0.
			catOffset = mListItems.size() + (articleListMenu ? 0 : 1);
			for (Category category : cat_pages.getList_categories()) {
				// The ALL_POSTS category shows a localized title instead of its own name.
				addRow(MenuItemTypes.MenuCategories, category.slug, category.slug.equals(Config.ALL_POSTS)
						? context.getString(R.string.cat_title_all_posts) : category.name);
			}
			for (Page page : cat_pages.list_pages) {
				// The page id is stored as text. launchPageOrTabs parses it back and treats system
				// and ordinary pages the same way.
				addRow(page.system ? MenuItemTypes.MenuSystemPages : MenuItemTypes.MenuPages, String.valueOf(page.id),
						page.title);
			}
			for (Page link : cat_pages.list_links) {
				// The link's URL goes in the "id" slot, and launchPageOrTabs opens it in
				// WebActivity.
				addRow(MenuItemTypes.MenuUrls, link.ml_link, link.title);
			}
			// The Favorites row is shown when the setting is absent.
			if (CommonFunctions.getBooleanPreference(settings, "show_favorites", true)) {
				addRow(MenuItemTypes.MenuFavorites, "", context.getString(R.string.menu_favorites));
			}
		}
		ListView list = (ListView) view.findViewById(R.id.left_menu_list);
		// The adapter reads only the "title" key into the standard one-line row.
		list.setAdapter(new SimpleAdapter(context, mListItems, android.R.layout.simple_list_item_1, new String[] { "title" },
				new int[] { android.R.id.text1 }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The menu handles Favorites itself, so a screen's OnItemClick never receives that
				// row.
				if (MenuItemTypes.MenuFavorites.name().equals(mListItems.get(position).get("type"))) {
					mDrawerLayout.closeDrawer(layout);
					start(new Intent(activity, FavoritesActivity.class));
				} else {
					// Every other row reaches the screen by position alone. The screen can then
					// call launchPageOrTabs with the same position.
					listener.OnItemClick(cat_pages, activity, context, mDrawerLayout, activity.getActionBar(), layout,
							position);
				}
			}
		});
		// The toggle ties the drawer to the action bar's home icon. syncState sets the indicator
		// to match whether the drawer is open now.
		mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, R.drawable.ic_drawer, R.string.menu_open,
				R.string.menu_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerToggle.syncState();
	}

	private void addRow(MenuItemTypes type, String id, String title) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("type", type.name());
		row.put("id", id);
		row.put("title", title);
		mListItems.add(row);
	}

	private void start(Intent intent) {
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
	}

	/** Index of the page in the top-level pages, -1 if none. */
	public int findPageWithId(int pageId) {
		// The scan is linear, and with duplicate ids the first match wins.
		for (int i = 0; i < cat_pages.list_pages.size(); i++) {
			if (cat_pages.list_pages.get(i).id == pageId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the top-level page at indexPage; a PageActivity opened from the menu at that index only
	 * closes the drawer.
	 */
	public void launchPage(Page page, int indexPage, boolean isFromMenu, boolean isFromTabs, int currentIndex,
			LeftMenu leftMenu) {
		// The drawer closes even when no screen is launched.
		leftMenu.mDrawerLayout.closeDrawer(leftMenu.layout);
		// Staying put happens only when the current screen is a PageActivity started with a page
		// index and that index equals currentIndex. Otherwise a new PageActivity opens.
		if (activity instanceof PageActivity && activity.getIntent().hasExtra(PageActivity.EXTRA_INDEX_PAGE)
				&& indexPage == currentIndex) {
			return;
		}
		Intent intent = new Intent(activity, PageActivity.class);
		intent.putExtra(PageActivity.EXTRA_INDEX_PAGE, indexPage);
		intent.putExtra(PageActivity.EXTRA_IS_FROM_MENU, isFromMenu);
		start(intent);
	}

	public void launchURLinBrowserActivity(String url) {
		Intent intent = new Intent(activity, WebActivity.class);
		intent.putExtra(WebActivity.EXTRA_URL, url);
		start(intent);
	}

	/**
	 * A row tap on a screen other than the homepage: pages and links open their screens; Home,
	 * Articles and categories bring the homepage back anew, for a category at its page.
	 */
	public void launchPageOrTabs(int position, boolean isFromTabs, int currentIndex, LeftMenu leftMenu) {
		Map<String, String> info = mListItems.get(position);
		MenuItemTypes type = MenuItemTypes.valueOf(info.get("type"));
		if (type == MenuItemTypes.MenuPages || type == MenuItemTypes.MenuSystemPages) {
			// The id saved by the constructor is parsed back and turned into an index into
			// list_pages.
			int index = findPageWithId(Integer.parseInt(info.get("id")));
			launchPage(cat_pages.list_pages.get(index), index, true, isFromTabs, currentIndex, leftMenu);
		} else if (type == MenuItemTypes.MenuUrls) {
			launchURLinBrowserActivity(info.get("id"));
		} else {
			Intent intent = new Intent(activity, HomepageActivity.class);
			// CLEAR_TOP brings back an existing homepage and finishes the activities above it,
			// instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			if (type == MenuItemTypes.MenuCategories) {
				// This gives the same category index as the constructor's offset comment. For
				// example, with a Home row and no Articles row, position 3 gives 3 - 2 + 1 = 2,
				// the third category.
				intent.putExtra(HomepageActivity.EXTRA_TAB_SELECTED,
						position - catOffset + (Utils.SettingsUtils.hasArticleListMenu() ? 0 : 1));
			}
			start(intent);
		}
	}
}
