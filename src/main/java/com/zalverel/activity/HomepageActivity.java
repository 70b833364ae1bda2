/*
 * Runs the app's home screen. It loads a menu of categories and pages with their posts, shows each
 * category's posts as one page of a swipeable pager, and can place a static home page in a web
 * view over that pager. Loading happens in AsyncTasks. LoadHomepage fetches the menu and homepage
 * posts, then showLoaded starts LoadingData, which loads one category per run and calls
 * loopLoadingData to pick the next one. Static fields such as cat_pages_menu, cat_to_display,
 * mCurrentCat and mCurrentArticle hold the shared state between the tasks, the pager adapter and
 * the activities started from here. Fragments are recorded by position in listFragments, so
 * reloadVisiblePosts can push fresh articles into the visible page and its neighbours.
 */
package com.zalverel.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.PersistentCookieStore;
import com.ml.GTSpirit.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.push.Device;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.CompatActionBarNavHandler;
import com.zalverel.tools.LeftMenu;
import com.zalverel.tools.LoadingBarUtils;
import com.zalverel.tools.MLWebView;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.OnClickLeftMenu;
import com.zalverel.tools.RateMeMaybe;
import com.zalverel.tools.ShakeSensorListener;
import com.zalverel.tools.Utils;
import com.zalverel.tools.WordpressRequests;
import com.zalverel.views.CustomSwipeRefreshLayout;
import com.zalverel.views.CustomViewPager;
import com.zalverel.views.ZalverelChromeClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;

/**
 * Handles post taps from the list fragments, search submissions from the action bar and clicks in
 * the left drawer menu.
 */
public class HomepageActivity extends BaseFragmentActivity implements
		OnPostSelectedListener, SearchView.OnQueryTextListener, OnClickLeftMenu {

	/**
	 * Category set that the pager displays. showLoaded sets it from cat_pages_menu, and
	 * downloadPosts replaces it on a manual refresh.
	 */
	public static CategoryPage cat_to_display = null;
	/**
	 * Menu data. It is copied from SplashScreenActivity in onCreate, or fetched by LoadHomepage
	 * when that copy is null. LoadingData fills its categories' articles in place.
	 */
	public static CategoryPage cat_pages_menu = null;
	/**
	 * Category of the page in view. onPageSelected updates it, and onPostSelected reads the tapped
	 * article from it.
	 */
	public static Category mCurrentCat = new Category();
	/**
	 * Article handed to ArticleActivity. It is set before that activity starts, and null when the
	 * current category has no articles.
	 */
	public static Post mCurrentArticle = new Post();

	public static String EXTRA_TAB_SELECTED = "TAB_SELECTED";
	public static String EXTRA_IS_FROM_MENU = "EXTRA_IS_FROM_MENU";
	public static String EXTRA_IS_FROM_PUSH = "EXTRA_IS_FROM_PUSH";
	public static String EXTRA_POST_ID = "EXTRA_POST_ID";
	public static String EXTRA_URL = "EXTRA_URL";
	public static String EXTRA_IS_FROM_HOMEPAGE = "EXTRA_IS_FROM_HOMEPAGE";

	private static final String TAG = "HomepageActivity";

	public static boolean swipeLocked = false;
	/**
	 * While true, onPostSelected ignores taps.
	 */
	public static boolean loadingLock = false;

	/**
	 * Both task references are kept so that starting a new run cancels the previous one and
	 * onDestroy can cancel both.
	 */
	private AsyncTask<Void, Void, Integer> mLoadingDataTask;
	private AsyncTask<Void, Void, Void> mLoadHomePageTask;
	/**
	 * Index of the category the next LoadingData run loads. onResume resets it to 0.
	 */
	private static int mCurrentDown = 0;
	/**
	 * Index to resume from after an unloaded category in view has been loaded out of turn. See
	 * loopLoadingData.
	 */
	private int mPreviousDown = 0;
	/**
	 * Position in the downloaded categories whose first post id downloadPosts compares with
	 * mCurrentCat. It is also written to the saved state.
	 */
	private int mCatIndex = 0;

	private SearchView searchView;
	private InputMethodManager inputManager;

	private boolean extended_view;
	/**
	 * True when the menu or post fetch returned nothing. displayView then shows the error layout
	 * instead of the pager.
	 */
	private boolean nothing_to_display = false;
	/**
	 * Set by downloadPosts when the newest post of the compared category did not change.
	 */
	private boolean nothing_to_change = false;
	/**
	 * Makes page preloading in LoadingData happen only once for this activity instance.
	 */
	private boolean pagesGot = false;

	/**
	 * True while the static home web view is shown. It hides the refresh item, keeps tab
	 * navigation off and sends Back into the web view's history.
	 */
	private boolean homeShowing = false;

	private LeftMenu leftMenu;

	private LinearLayout layout_loading;
	private LinearLayout layout_error;
	private LinearLayout layout_content;
	private Button btn_retry_connection;

	public static CustomSwipeRefreshLayout swipeRefreshLayout;

	private Page page_clicked;
	/**
	 * Lets the first onResume after onCreate skip closing the drawer.
	 */
	private Boolean isAppLaunched = true;
	private MenuItem itemRefresh;

	private MyFragmentPagerAdapter pagerAdapter;

	boolean isFromMenu = true;
	private ActionBar actionBar;
	/**
	 * Last selected page. It is selected again when landscape switches navigation to the dropdown
	 * list.
	 */
	private int tabPosition = 0;

	private CustomViewPager mViewPager;
	private CompatActionBarNavHandler handler;
	/**
	 * Last pager scroll state. The pull-to-refresh delegate only asks the fragment whether it is
	 * at the top when this is idle.
	 */
	private int viewPagerScrollState;
	
	private MLWebView homeWebView;

	/**
	 * Cancelled AsyncTasks run onCancelled instead of onPostExecute, so finished loads do not
	 * touch the views of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLoadHomePageTask != null) {
			mLoadHomePageTask.cancel(true);
		}
		if (mLoadingDataTask != null) {
			mLoadingDataTask.cancel(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reuses what the splash screen already loaded, so no second download is needed when it is
		// present.
		cat_pages_menu = SplashScreenActivity.cat_pages_menu;
		nothing_to_display = SplashScreenActivity.nothing_to_display;

		// get params
		if (getIntent().hasExtra(EXTRA_IS_FROM_MENU)) {
			Log.i("actionbar", "has extra for category");
			isFromMenu = getIntent().getBooleanExtra(EXTRA_IS_FROM_MENU, true);
		}
		isFromMenu = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		actionBar = getActionBar();
		actionBar.show();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		Utils.ActionBarUtils.setupActionBar(this);

		// share saved cookies with the web views
		PersistentCookieStore myCookieStore;
		myCookieStore = new PersistentCookieStore(BaseApplication.getInstance()
				.getApplicationContext());

		List<Cookie> cookies = myCookieStore.getCookies();
		// CookieSyncManager.createInstance must run before getInstance, which otherwise throws
		// IllegalStateException.
		CookieSyncManager.createInstance(this.getApplicationContext());
		CookieSyncManager.getInstance().startSync();

		CookieManager cookieManager = CookieManager.getInstance();
		CookieManager.getInstance().setAcceptCookie(true);

		if (cookies != null) {
			for (Cookie c : cookies) {
				// Only the name=value pair is set against the cookie's domain. Path and expiry are
				// not carried over.
				cookieManager.setCookie(c.getDomain(),
						c.getName() + "=" + c.getValue());
			}
			// Flushes the copied cookies to the web view cookie store.
			CookieSyncManager.getInstance().sync();
		}

		setContentView(R.layout.activity_homepage);
		createProgress();
		
		RelativeLayout adTarget;
		// A setting picks the bottom or the top ad slot. Only the chosen slot is made visible and
		// receives the ad.
		if (Utils.SettingsUtils.isBottomAds()) {
			adTarget = (RelativeLayout) findViewById(R.id.bottom_ad);
			adTarget.setVisibility(View.VISIBLE);
		} else {
			adTarget = (RelativeLayout) findViewById(R.id.top_ad);
			adTarget.setVisibility(View.VISIBLE);
		}
		CommonFunctions.insertAd(this, this, adTarget, getWindowManager());

		extended_view = new MySharedPreferences(this).getPreferencesView();

		homeWebView = (MLWebView) findViewById(R.id.home_webview);
		homeWebView.setup(this);
		// The custom chrome client sends page-load progress to the activity's loading bar.
		homeWebView.setWebChromeClient(new ZalverelWebChromeClient(this, homeWebView, this));
		
		btn_retry_connection = (Button) findViewById(R.id.btn_retry_connection);
		layout_error = (LinearLayout) findViewById(R.id.layout_error);
		layout_content = (LinearLayout) findViewById(R.id.layout_content);
		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);

		swipeRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setColorScheme(R.color.swipe1, R.color.swipe2,
				R.color.swipe3, R.color.swipe4);
		// Pull-to-refresh restarts the category load chain and reloads the menu and homepage
		// together. Without internet the spinner is stopped at once, so it does not keep spinning.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (CommonFunctions.hasInternet(getApplicationContext())) {
					setRefreshActionButtonState(true);
					RefreshPosts();
					if (mLoadHomePageTask != null) {
						mLoadHomePageTask.cancel(true);
					}
					mLoadHomePageTask = new LoadHomepage().execute();
				} else {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.error_internet),
							Toast.LENGTH_LONG).show();
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		});

		// Returning true tells the layout that the child can still scroll up, which blocks a
		// refresh gesture. Only when no refresh is running and the pager is idle does it ask the
		// visible fragment; instantiateItem returns the fragment already attached at that
		// position.
		swipeRefreshLayout
				.setScrollUpDelegate(new CustomSwipeRefreshLayout.OnCanChildScrollUp() {

					@Override
					public boolean canViewScrollUp() {
						boolean result = true;

						if (!swipeRefreshLayout.isRefreshing()
								&& viewPagerScrollState == ViewPager.SCROLL_STATE_IDLE) {
							ListPostFragment frag = ((ListPostFragment) pagerAdapter
									.instantiateItem(mViewPager,
											mViewPager.getCurrentItem()));

							result = !frag.isAtTop();
						}

						return result;
					}

				});

		// Only a warning: loading below still goes ahead.
		if (!CommonFunctions.hasInternet(getApplicationContext())) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.error_internet),
					Toast.LENGTH_LONG).show();
		}

		// No menu came from the splash screen, so it is fetched here. Otherwise the screen is
		// built straight from the existing data.
		if (cat_pages_menu == null) {
			if (mLoadHomePageTask != null) {
				mLoadHomePageTask.cancel(true);
			}
			mLoadHomePageTask = new LoadHomepage().execute();
		} else {
			showLoaded();
		}

		// The four prompt thresholds come from integer resources and are passed to
		// setPromptMinimums in this order. rmm.run then decides whether the rating dialog appears.
		int launchesInitial = BaseApplication.getInstance().getResources()
				.getInteger(R.integer.rateme_launches_initial);
		int launchesAfter = BaseApplication.getInstance().getResources()
				.getInteger(R.integer.rateme_launches_after);
		int daysInitial = BaseApplication.getInstance().getResources()
				.getInteger(R.integer.rateme_days_initial);
		int daysAfter = BaseApplication.getInstance().getResources()
				.getInteger(R.integer.rateme_days_after);
		RateMeMaybe rmm = new RateMeMaybe(this);
		rmm.setPromptMinimums(launchesInitial, daysInitial, launchesAfter,
				daysAfter);
		rmm.setDialogMessage(BaseApplication.getInstance().getResources()
				.getString(R.string.rate_me_message));
		rmm.setDialogTitle(BaseApplication.getInstance().getResources()
				.getString(R.string.rate_me_title));
		rmm.setPositiveBtn(BaseApplication.getInstance().getResources()
				.getString(R.string.rate_me_positive));
		rmm.setNeutralBtn(BaseApplication.getInstance().getResources()
				.getString(R.string.rate_me_neutral));
		rmm.setNegativeBtn(BaseApplication.getInstance().getResources()
				.getString(R.string.rate_me_negative));
		rmm.run();

		// When demo mode is allowed but not active, the shake listener's dialog is shown after a
		// 3000 ms delay.
		if (getResources().getBoolean(R.bool.demo_mode_allow)) {
			if (!Utils.SettingsUtils.isInDemoMode()) {
				Runnable task = new Runnable() {
					public void run() {
						ShakeSensorListener.getShakeListener().showDialog(null);
					}
				};
				demoLaunchHandler.postDelayed(task, 3000);
			}
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so posted tasks run on the UI
	 * thread.
	 */
	Handler demoLaunchHandler = new Handler();
	
	/**
	 * Set all loaded value to false
	 */
	protected void setAllCategoriesToUnloaded() {
		for (int i = 0; i < cat_pages_menu.getList_categories().size(); i++) {
			cat_pages_menu.getList_categories().get(i).loaded = false;
		}
	}

	public void createProgress() {
		LoadingBarUtils.createProgress(this);
	}

	public void setLoadingProgress(int progress) {
		LoadingBarUtils.setLoadingProgress(this, progress);
	}

	/**
	 * Set loading refresh state
	 */
	protected void setRefreshState(Category item) {
		if (item == null || item.loaded) {
			swipeRefreshLayout.setRefreshing(false);
		} else {
			swipeRefreshLayout.setRefreshing(true);
		}
	}

	/**
	 * When posts are loaded, display screen
	 */
	protected void showLoaded() {
		if (!nothing_to_display) {
			if ((cat_pages_menu.getList_categories().size() + cat_pages_menu
					.getList_pages().size()) > 1) {
				swipeRefreshLayout.setRefreshing(true);
				setAllCategoriesToUnloaded();
				if (mLoadingDataTask != null) {
					mLoadingDataTask.cancel(true);
				}
				mLoadingDataTask = new LoadingData().execute();
			}

			cat_to_display = cat_pages_menu;
			mCurrentCat = cat_to_display.getList_categories().get(0);
		}

		setupHomePage();
		displayView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (cat_pages_menu != null) {
			if (!isAppLaunched) {
				Log.i("onResume", "app resumed");

				if (leftMenu != null) {
					leftMenu.mDrawerLayout.closeDrawer(leftMenu.layout);
				}
			} else {
				isAppLaunched = false;
			}
			mCurrentDown = 0;
			reloadVisiblePosts();

			if (pagerAdapter != null) {
				pagerAdapter.notifyDataSetChanged();
			}
		}
		BaseApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		BaseApplication.activityPaused();
	}

	@Override
	public void onConfigurationChanged(Configuration c) {
		super.onConfigurationChanged(c);

		boolean usesTabs = Utils.SettingsUtils.willUseAndroidTab(this)
				&& !homeShowing;

		if (usesTabs) {
			if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			} else if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				actionBar.setSelectedNavigationItem(tabPosition);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first steps through the static home web view's history, then falls back to the
		// normal behaviour.
		if(homeShowing && homeWebView != null && homeWebView.canGoBack()){
			homeWebView.goBack();
		}
		else{
			super.onBackPressed();
		}
		
	}

	/**
	 * The category in view gets priority when it is still unloaded: the old index is kept in
	 * mPreviousDown and the load jumps to that category. Otherwise the postfix increment resumes
	 * in order; with mPreviousDown 2, this loads index 2 and leaves mPreviousDown at 3. The chain
	 * ends once the index reaches the category count.
	 */
	public void loopLoadingData() {

		if (!mCurrentCat.loaded) {
			mPreviousDown = mCurrentDown;
			mCurrentDown = cat_pages_menu.getList_categories().indexOf(
					mCurrentCat);
		} else {
			mCurrentDown = mPreviousDown++;
		}

		if (mCurrentDown < cat_pages_menu.getList_categories().size()) {
			if (mLoadingDataTask != null) {
				mLoadingDataTask.cancel(true);
			}
			mLoadingDataTask = new LoadingData().execute();
		}
	}

	/**
	 * listFragments and the categories share positions. Only the current page and the pages at ±1
	 * are reloaded, matching the pager's offscreen limit of 1. Nothing happens when mCurrentCat is
	 * not in the list (index -1) or has no recorded fragment.
	 */
	public void reloadVisiblePosts() {
		if (cat_pages_menu != null && cat_to_display != null) {
			int indexCat = cat_to_display.getList_categories().indexOf(
					mCurrentCat);
			if (indexCat >= 0 && indexCat < listFragments.size()) {
				Category category = cat_to_display.getList_categories().get(
						indexCat);

				ListPostFragment f = listFragments.get(indexCat);
				f.reloadPosts(category, category.getList_articles());

				if ((indexCat - 1) >= 0) {
					category = cat_to_display.getList_categories().get(
							indexCat - 1);

					ListPostFragment previousFragment = listFragments
							.get(indexCat - 1);
					previousFragment.reloadPosts(category,
							category.getList_articles());
				}

				if ((indexCat + 1) < listFragments.size()) {
					category = cat_to_display.getList_categories().get(
							indexCat + 1);

					ListPostFragment nextFragment = listFragments
							.get(indexCat + 1);
					nextFragment.reloadPosts(category,
							category.getList_articles());
				}

			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_refresh, menu);
		getMenuInflater().inflate(R.menu.menu_search, menu);
		itemRefresh = menu.findItem(R.id.action_refresh);
		itemRefresh.setVisible(!homeShowing);
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(this);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (leftMenu == null
				|| !leftMenu.mDrawerToggle.onOptionsItemSelected(item)) {

			if (itemRefresh != null) {
				switch (item.getItemId()) {
				case R.id.action_refresh:
					if (CommonFunctions.hasInternet(getApplicationContext())) {
						setRefreshActionButtonState(true);
						new ReloadPostData().execute();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.error_internet),
								Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
				}
			}
		}

		return true;
	}

	/**
	 * Swaps the refresh icon for a progress layout while a reload runs, and clears it afterwards.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
		if (itemRefresh != null) {
			if (refreshing) {
				itemRefresh.setActionView(R.layout.actionbar_progress);
			} else {
				itemRefresh.setActionView(null);
			}
		}
	}

	/**
	 * searchView is only set once onCreateOptionsMenu has run.
	 */
	public void setEditTextFocus(boolean isFocused) {
		searchView.setFocusable(isFocused);
		searchView.setFocusableInTouchMode(isFocused);
		if (isFocused) {
			searchView.requestFocus();
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.i("SEARCH", "query: " + query);
		if (CommonFunctions.hasInternet(getApplicationContext())) {
			if (!query.equals("")) {
				if (inputManager.isAcceptingText()) {
					inputManager.hideSoftInputFromWindow(getWindow()
							.getCurrentFocus().getWindowToken(), 0);
				}

				Intent i = new Intent(getApplicationContext(),
						SearchActivity.class);
				i.putExtra(SearchActivity.EXTRA_SEARCH, query);
				startActivity(i);
				overridePendingTransition(R.anim.right_to_left,
						android.R.anim.fade_out);
			}
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.error_internet),
					Toast.LENGTH_LONG).show();
		}
		return false;
	}

	@Override
	public void onPostSelected(int index) {
		if (loadingLock) {
			return;
		}
		if (mCurrentCat.getList_articles() == null
				|| mCurrentCat.getList_articles().size() == 0) {
			mCurrentArticle = null;
		} else {
			mCurrentArticle = mCurrentCat.getList_articles().get(index);
		}

		Intent i = new Intent(this, ArticleActivity.class);
		i.putExtra(ArticleActivity.EXTRA_ACT, ArticleActivity.ACTIVITY_HOME);
		i.putExtra(ArticleActivity.EXTRA_NUMBER, index);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("catIndex", mCatIndex);
		outState.putBoolean("nothingToDisplay", nothing_to_display);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Display the homepage
	 */
	private void displayView() {
		if (nothing_to_display == true) {

			layout_error.setVisibility(View.VISIBLE);
			layout_content.setVisibility(View.GONE);
			layout_loading.setVisibility(View.GONE);
			btn_retry_connection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (CommonFunctions.hasInternet(getApplicationContext())) {
						if (mLoadHomePageTask != null) {
							mLoadHomePageTask.cancel(true);
						}
						mLoadHomePageTask = new LoadHomepage().execute();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.error_internet),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		} else {
			displayViewPost();
		}
	}

	/**
	 * Holds one ListPostFragment per category of cat_to_display. saveState returns null, so the
	 * pager keeps no fragment states and pages are rebuilt from their Category arguments.
	 */
	public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

		@Override
		public Parcelable saveState() {
			return null;
		}
		
		public MyFragmentPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			// A null category list gives zero pages.
			return (cat_to_display.getList_categories() == null) ? 0
					: cat_to_display.getList_categories().size();
		}

		@Override
		public Fragment getItem(int position) {
			Category cat = cat_to_display.getList_categories().get(position);

			ListPostFragment categoriesFragment = new ListPostFragment();
			Bundle bundle = new Bundle();

			bundle.putSerializable(ListPostFragment.SERIALIZATION, cat);
			categoriesFragment.setArguments(bundle);
			categoriesFragment.setOnPostSelectedListener(HomepageActivity.this);
			while (listFragments.size() <= position) {
				listFragments.add(null);
			}
			listFragments.set(position, categoriesFragment);

			return categoriesFragment;
		}

		@Override
		public int getItemPosition(Object object) {
			int result = POSITION_NONE;
			boolean new_extended_view = new MySharedPreferences(
					HomepageActivity.this).getPreferencesView();
			ListPostFragment f = (ListPostFragment) object;

			Bundle bundle = f.getArguments();
			Category cat = (Category) bundle
					.getSerializable(ListPostFragment.SERIALIZATION);

			if (!cat.loaded) {
				Log.i("Update Cat", "Updated " + cat.name.toString());
				cat.extended_view = new_extended_view;
			} else {
				if (new_extended_view != cat.extended_view) {
					cat.extended_view = new_extended_view;
				} else {
					result = POSITION_UNCHANGED;
				}
			}
			return result;
		}
	}

	private List<ListPostFragment> listFragments = new ArrayList<ListPostFragment>();

	/**
	 * Builds the pager, its listeners and the tab or dropdown navigation, then acts once on extras
	 * from a push notification.
	 */
	public void setUpActionBar() {
		final boolean usesTabs = Utils.SettingsUtils.willUseAndroidTab(this);

		Log.i(TAG, "setUpActionBar: is main thread: " + (Thread.currentThread().getId() == 1));

		int selTab = 0;
		if (getIntent().hasExtra(EXTRA_TAB_SELECTED)) {
			Log.i("action bar", "has extra for category");
			selTab = getIntent().getIntExtra(EXTRA_TAB_SELECTED, 0);
		}

		mViewPager = (CustomViewPager) findViewById(R.id.pager);

		// Keeps the current page and one page on each side alive, which reloadVisiblePosts relies
		// on.
		mViewPager.setOffscreenPageLimit(1);

		pagerAdapter = new MyFragmentPagerAdapter();
		mViewPager.setAdapter(pagerAdapter);
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					// leftMenu is created in displayViewPost only after this setup returns, so
					// early selections land in the catch. Selecting the page updates the current
					// category and the refresh spinner. In tab mode it also syncs the tab, the
					// dropdown and tabPosition.
					public void onPageSelected(int pageSelected) {

						try {
							leftMenu.mDrawerLayout
									.closeDrawer(leftMenu.layout);
						} catch (Exception e) {
							Crashlytics.logException(e);
							e.printStackTrace();
						}

						mCurrentCat = cat_to_display.getList_categories().get(
								pageSelected);

						setRefreshState(mCurrentCat);

						if (usesTabs) {
							actionBar.setSelectedNavigationItem(pageSelected);
							selectInSpinnerIfPresent(pageSelected, false);
							tabPosition = pageSelected;
						}
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						viewPagerScrollState = state;
					}
				});

		if (usesTabs) {
			// The pager's enabled flag is set true only in tab mode.
			mViewPager.enabled = true;

			Configuration c = getResources().getConfiguration();
			if (usesTabs) {
				if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				} else if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				}
			}

			handler = new CompatActionBarNavHandler(mViewPager);
			ArrayList<String> spinnerArray = new ArrayList<String>();

			// reset all tabs and dropdown
			Iterator<Category> it = cat_to_display.getList_categories()
					.iterator();
			actionBar.removeAllTabs();
			while (it.hasNext()) {
				Category item = it.next();
				String title = item.getName();

				if (item.getSlug().equals(Config.ALL_POSTS)) {
					title = getString(R.string.cat_title_all_posts);
				}

				ActionBar.Tab tab = actionBar.newTab().setText(title)
						.setTabListener(handler);
				actionBar.addTab(tab);

				spinnerArray.add(title);
			}

			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
					actionBar.getThemedContext(),
					R.layout.actionbar_spinner, spinnerArray);
			spinnerAdapter
					.setDropDownViewResource(R.layout.actionbar_spinner_dropdown);
			// The same handler serves tab clicks and dropdown choices and moves the pager.
			actionBar.setListNavigationCallbacks(spinnerAdapter, handler);
			actionBar.setSelectedNavigationItem(selTab);
			selectInSpinnerIfPresent(selTab, false);
		} else {
			mViewPager.enabled = false;
		}

		// A post id found among the menu pages opens PageActivity. Any other non-zero id is
		// fetched as an article. Without a post id, a URL extra opens WebActivity. An id of 0, the
		// default, opens nothing.
		if (getIntent().hasExtra(EXTRA_IS_FROM_PUSH)) {
			// Handled once, so a later reload of the lists opens nothing again.
			getIntent().removeExtra(EXTRA_IS_FROM_PUSH);

			if (getIntent().hasExtra(EXTRA_POST_ID)) {

				int postid = getIntent().getIntExtra(EXTRA_POST_ID, 0);

				Page page = PageActivity.getPage(postid,
						cat_pages_menu.getList_pages());

				if (postid != 0 && page != null) {

					Intent i = new Intent(this, PageActivity.class);
					i.putExtra(PageActivity.EXTRA_ID, postid);
					i.putExtra(PageActivity.EXTRA_URL, page.getMl_link());
					startActivity(i);
					overridePendingTransition(R.anim.right_to_left,
							android.R.anim.fade_out);
				} else if (postid != 0) {
					// mCurrentCat is reset to the first category, and the activity is started on
					// the UI thread only when the fetch returned an article.
					new Thread() {
						@Override
						public void run() {
							// The article reaches ArticleActivity through the static mCurrentArticle, not
							// through the intent, and is fetched off the main thread.
							mCurrentArticle = WordpressRequests.getPost(HomepageActivity.this, postid);
							mCurrentCat = cat_to_display.getList_categories().get(0);
							if (mCurrentArticle != null) {
								final Intent i = new Intent(HomepageActivity.this, ArticleActivity.class);
								i.putExtra(ArticleActivity.EXTRA_ACT,
										ArticleActivity.FROM_PUSH);
								mCurrentArticle = WordpressRequests.getPost(HomepageActivity.this,
										postid);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										startActivity(i);
										overridePendingTransition(R.anim.right_to_left,
												android.R.anim.fade_out);
									}
								});
							}
						}
					}.start();
				}

			} else if (getIntent().hasExtra(EXTRA_URL)) {
				Intent i = new Intent(this, WebActivity.class);
				i.putExtra(PageActivity.EXTRA_URL,
						getIntent().getStringExtra(EXTRA_URL));
				startActivity(i);
				overridePendingTransition(R.anim.right_to_left,
						android.R.anim.fade_out);
			}
		}
	}

	/**
	 * Inflates the custom tab layout and sets its text to name in black.
	 */
	private View getTabView(String name) {
		RelativeLayout tabLayout = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.custom_tab, null);
		TextView tabText = (TextView) tabLayout
				.findViewById(R.id.custom_tab_text);
		tabText.setText(name);
		tabText.setTextColor(Color.BLACK);
		return tabLayout;
	}

	// This makes the Spinner, if it's visible (landscape-mode), immediately
	// select the next item.
	// WARNING: uses reflection. Be careful!
	@SuppressLint("NewApi")
	private void selectInSpinnerIfPresent(int position, boolean animate) {
		try {
			Field mTabScrollViewField = actionBar.getClass().getDeclaredField(
					"mTabScrollView");
			mTabScrollViewField.setAccessible(true);
			Object mTabScrollView = mTabScrollViewField.get(actionBar);
			if (mTabScrollView != null) {
				// ScrollingTabContainerView
				Field mTabSpinnerField = mTabScrollView.getClass()
						.getDeclaredField("mTabSpinner");
				mTabSpinnerField.setAccessible(true);
				Object mTabSpinner = mTabSpinnerField.get(mTabScrollView);
				if (mTabSpinner != null) {
					Method setSelectionMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("setSelection", int.class, boolean.class);
					setSelectionMethod.invoke(mTabSpinner, position, animate);

					Method requestLayoutMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("requestLayout");
					requestLayoutMethod.invoke(mTabSpinner);

				}
			}
		} catch (Exception e) { // A LOT of things can throw Exceptions here...
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	/**
	 * setUpActionBar runs before LeftMenu is built from the content view and cat_pages_menu.
	 */
	public void displayViewPost() {
		layout_content.setVisibility(View.VISIBLE);
		layout_error.setVisibility(View.GONE);
		layout_loading.setVisibility(View.GONE);

		setUpActionBar();

		View v = getWindow().getDecorView().findViewById(android.R.id.content);
		leftMenu = new LeftMenu(v, cat_pages_menu, getApplicationContext(),
				this, this);
	}

	/**
	 * Get all posts
	 */
	public void downloadPosts() {
		CategoryPage m_cat_pages = CommonFunctions.getPostsForCategories(
				getApplicationContext(), cat_to_display, null);

		if (m_cat_pages != null) {
			if (m_cat_pages.getList_categories().get(mCatIndex)
					.getList_articles().size() > 0
					&& mCurrentCat.getList_articles().size() > 0) {

				if (m_cat_pages.getList_categories().get(mCatIndex)
						.getList_articles().get(0).getId() == mCurrentCat
						.getList_articles().get(0).getId()) {
					nothing_to_change = true;
				} else {
					nothing_to_change = false;
				}
			} else {
				nothing_to_change = false;
			}

			nothing_to_display = false;
			cat_to_display = m_cat_pages;
		} else {
			nothing_to_display = true;
		}
	}

	/**
	 * Starts the chain at the current category. With mPreviousDown set to 0, the chain then walks
	 * from index 0 upward. Does nothing when there are no categories.
	 */
	private void RefreshPosts() {
		if (cat_pages_menu.getList_categories().size() > 0) {
			mCurrentDown = cat_pages_menu.getList_categories().indexOf(
					mCurrentCat);
			mPreviousDown = 0;

			setAllCategoriesToUnloaded();
			if (mLoadingDataTask != null) {
				mLoadingDataTask.cancel(true);
			}
			mLoadingDataTask = new LoadingData().execute();
		}
	}

	/**
	 * Downloads in the background, then on the UI thread refreshes the visible fragments, rebuilds
	 * the changed pages and stops both refresh indicators.
	 */
	private class ReloadPostData extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			downloadPosts();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			reloadVisiblePosts();

			pagerAdapter.notifyDataSetChanged();
			setRefreshActionButtonState(false);
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void OnItemClick(CategoryPage cat_pages, Activity activity,
			Context context, DrawerLayout mDrawerLayout, ActionBar actionBar,
			LinearLayout layout, int position) {
		try {
			Map<String, String> info = leftMenu.mListItems.get(position);

			LeftMenu.MenuItemTypes type = LeftMenu.MenuItemTypes.valueOf(info.get("type"));
			if (type == LeftMenu.MenuItemTypes.MenuHome) {
				showStaticHome();
				mDrawerLayout.closeDrawer(layout);

			} else if (type == LeftMenu.MenuItemTypes.MenuArticles) {
				hideStaticHome();
				mDrawerLayout.closeDrawer(layout);

			}else if(type == LeftMenu.MenuItemTypes.MenuUrls){
				String url = info.get("id");
				leftMenu.launchURLinBrowserActivity(url);
				
			} else if (type == LeftMenu.MenuItemTypes.MenuPages
					|| type == LeftMenu.MenuItemTypes.MenuSystemPages) {

				int pageId = Integer.parseInt(info.get("id"));
				int index_page = leftMenu.findPageWithId(pageId);
				page_clicked = cat_pages.list_pages.get(index_page);

				leftMenu.launchPage(page_clicked, index_page, true, false, 0,
						leftMenu);
			} else {
				hideStaticHome();
				layout_error.setVisibility(View.GONE);
				layout_content.setVisibility(View.VISIBLE);
				mDrawerLayout.closeDrawer(layout);
				int offset = Utils.SettingsUtils.hasArticleListMenu() ? 0 : 1;

				if (Utils.SettingsUtils.willUseAndroidTab(this)) {
					actionBar.setSelectedNavigationItem(position
							- leftMenu.catOffset + offset);
				} else {
					mViewPager.setCurrentItem(position
							- leftMenu.catOffset + offset);
				}
				Log.i("on click cat menu", "cat name = " + mCurrentCat.getName());
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			if (CommonFunctions.getSubscriptionsEnable()) {
				MySharedPreferences sp = new MySharedPreferences(
						BaseApplication.getInstance().getApplicationContext());
				sp.setSubscriptionProfile(null, null);
				finish();
			}
		}
	}

	/**
	 * Shows the loading layout, fetches the menu and then the homepage posts, and registers the
	 * device only after both succeed. Either failure sets nothing_to_display, and showLoaded then
	 * shows the error view.
	 */
	private class LoadHomepage extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			layout_error.setVisibility(View.GONE);
			layout_content.setVisibility(View.GONE);
			layout_loading.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {


			CategoryPage m_cat_pages_menu = CommonFunctions
					.getAllForLeftMenu(getApplicationContext());
			if (m_cat_pages_menu != null) {
				nothing_to_display = false;
				cat_pages_menu = m_cat_pages_menu;

				m_cat_pages_menu = CommonFunctions.getPostsForHomepage(
						getApplicationContext(), cat_pages_menu, null);
				if (m_cat_pages_menu != null) {
					cat_pages_menu = m_cat_pages_menu;
					Device.getInstance().register();
				} else {
					Log.e("posts", "nothing in posts");
					nothing_to_display = true;
				}
			} else {
				Log.e("mnu", "nothing in menu");
				nothing_to_display = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			showLoaded();
			if (pagerAdapter != null) {
				pagerAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A result of 0 means the settings changed while demo mode is active, which leads to a toast
	 * and a cache-cleaning restart. null is the normal path: it marks the category loaded and
	 * continues the chain.
	 */
	private class LoadingData extends AsyncTask<Void, Void, Integer> {
		/** The category index this run loads and marks loaded, even when a resume resets mCurrentDown. */
		private final int down = mCurrentDown;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			boolean changed = CommonFunctions.getSettings(HomepageActivity.this);
			if (changed && Utils.SettingsUtils.isInDemoMode()) {
				return 0;
			}
			
			if (cat_pages_menu != null) {
				boolean loadPages = getResources().getBoolean(R.bool.preload_children);
				// Menu pages with positive ids are preloaded once, on the run for index 0, when
				// the preload_children resource allows it.
				if (down == 0 && !pagesGot && loadPages) {
					Iterator<Page> it = cat_pages_menu.list_pages.iterator();
					while (it.hasNext()) {
						Page item = it.next();
						if (item.getId() > 0) {
							downloadPage(item);
						}
					}
					pagesGot = true;
				}

				if (down < cat_pages_menu.getList_categories().size()) {
					Category item = cat_pages_menu.getList_categories().get(
							down);
					// An already loaded category is not fetched again, but onPostExecute still
					// advances the chain past it.
					if (!item.loaded) {
						item.setList_articles(CommonFunctions
								.getPostsByCategory(getApplicationContext(),
										item.getSlug(), null));
					}
				}
			} else {
				nothing_to_display = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The category is marked loaded and the chain continued only when the adapter exists,
			// so a run before setUpActionBar stops the chain.
			if (result == null) {
				if (pagerAdapter != null) {
					try {
						pagerAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						Crashlytics.logException(e);
					}

					if (down < cat_pages_menu.getList_categories()
							.size()) {
						Category item = cat_pages_menu.getList_categories().get(
								down);
						item.loaded = true;
					}
					loopLoadingData();
				}
				setRefreshState(mCurrentCat);
			} else if (result == 0) {
				Toast.makeText(HomepageActivity.this,
						R.string.settings_changed_restart, Toast.LENGTH_LONG)
						.show();
				Utils.cleanCacheAndRestartApp(HomepageActivity.this);
			}
		}
	}

	/**
	 * home_page_type 0 means no static home. Type 1 builds a page URL by appending home_page_id to
	 * the base, plus "&full=true" when requested; for example, id 15 appends "15&full=true". Type
	 * 2 loads home_page_url, ignores its first URL and keeps links in the web view. Without
	 * internet the error layout shows, and its retry button runs this method again.
	 */
	void setupHomePage() {
		SharedPreferences settings = getSharedPreferences(
				"ZalverelPreferences", Activity.MODE_PRIVATE);
		String url = null;
		String data;
		int type = settings.getInt("home_page_type", 0);
		if (type == 0) {
			hideStaticHome();
		} else {
			if (type == 1) {
				int number = settings.getInt("home_page_id", 0);
				url = Utils.SettingsUtils.getPageUrl() + number;
				boolean full = CommonFunctions.getBooleanPreference(settings,
						"home_page_full", false);
				if (full) {
					url += "&full=true";
				}
			} else if (type == 2) {
				homeWebView.setAllowOpenBrowserActivity(false);
				url = settings.getString("home_page_url", null);
				homeWebView.setIgnoreFirstUrl(true);
			}
			data = " ";

			showStaticHome();

			if (CommonFunctions.hasInternet(getApplicationContext())) {
				homeWebView.loadHomepage(this, url, data, false);

				layout_error.setVisibility(View.GONE);
				layout_content.setVisibility(View.VISIBLE);
			} else {
				layout_error.setVisibility(View.VISIBLE);
				layout_content.setVisibility(View.GONE);
				homeWebView.setVisibility(View.INVISIBLE);
				btn_retry_connection.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (CommonFunctions
								.hasInternet(getApplicationContext())) {
							setupHomePage();
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.error_internet),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}
	}

	/**
	 * Standard navigation removes the tabs and the dropdown while the web view covers the pager.
	 */
	void showStaticHome() {
		homeShowing = true;
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		homeWebView.setVisibility(View.VISIBLE);
		if (itemRefresh != null) {
			itemRefresh.setVisible(false);
		}
	}

	/**
	 * homeShowing is cleared first so that onConfigurationChanged restores tabs or the dropdown
	 * for the current orientation.
	 */
	void hideStaticHome() {
		homeShowing = false;
		onConfigurationChanged(getResources().getConfiguration());
		homeWebView.setVisibility(View.INVISIBLE);
		if (itemRefresh != null) {
			itemRefresh.setVisible(true);
		}
	}

	/**
	 * Fetches the page content, then recurses depth-first into children with positive ids while
	 * preload_children is true.
	 */
	void downloadPage(Page item) {
		String url = item.getMl_link();
		CommonFunctions.getPageContent(this, item, url);

		boolean loadChildren = getResources().getBoolean(
				R.bool.preload_children);

		if (item.list_children.size() != 0 && loadChildren) {
			Iterator<Page> it = item.list_children.iterator();
			while (it.hasNext()) {
				Page child = it.next();
				if (child.getId() > 0) {
					downloadPage(child);
				}
			}
		}
	}

	private class ZalverelWebChromeClient extends ZalverelChromeClient {

		public ZalverelWebChromeClient(Activity activity, MLWebView mWebView, ZalverelChromeClient.ValueCallbackSettable callbackInterface) {
			super(activity, mWebView, callbackInterface);
		}

		/**
		 * Sends progress to the activity's loading bar and stores it on the web view.
		 */
		public void onProgressChanged(WebView view, int progress) {
			setLoadingProgress(progress);
			((MLWebView)view).loadingProgress = progress;
		}
	}
}
