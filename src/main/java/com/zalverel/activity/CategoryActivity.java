/*
 * Shows one category as a set of swipeable post lists, one ListPostFragment per sub-category, with
 * an error screen and a loading screen around them. onCreate builds the views and starts
 * LoadCategory, which fetches or parses the category tree into the static cat_pages_menu.
 * showLoaded then copies that tree to cat_to_display, builds the pager and starts LoadingData.
 * LoadingData downloads the posts of one category per run, chosen by mCurrentDown, and
 * loopLoadingData chains run after run until the index passes the end of the list. The pager
 * adapter records each fragment it creates in listFragments so that reloadVisiblePosts can push
 * fresh posts into the visible page and its neighbours. Swipe refresh goes through RefreshPosts
 * and LoadingData, while the menu refresh goes through ReloadPostData and downloadPosts.
 */
package com.zalverel.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ml.GTSpirit.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.object.Post;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.CompatActionBarNavHandler;
import com.zalverel.tools.MLWebView;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.RateMeMaybe;
import com.zalverel.tools.Utils;
import com.zalverel.tools.WordpressRequests;
import com.zalverel.views.CustomSwipeRefreshLayout;
import com.zalverel.views.CustomViewPager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends BaseFragmentActivity implements OnPostSelectedListener {
    private static final String TAG = CategoryActivity.class.getSimpleName();
    /**
     * Static index of the category the next LoadingData run will fill. Because it is static it
     * outlives this activity instance, so onResume resets it to 0.
     */
    private static int mCurrentDown = 0;
    public static final String EXTRA_ID = TAG + ".extra_id";
    public static final String EXTRA_URL = TAG + ".extra_url";
    public static final String EXTRA_CONTENT = TAG + ".extra_content";
    public static final String EXTRA_TITLE = TAG + ".extra_title";
    /**
     * Category on the pager's current page. It is replaced in showLoaded and onPageSelected, and
     * loopLoadingData reads it to decide which category loads next.
     */
    public static Category mCurrentCat = new Category();
    public static Post mCurrentArticle = new Post();
    public static String EXTRA_TAB_SELECTED = "TAB_SELECTED";
    /**
     * loadingLock blocks onPostSelected from opening an article while it is set.
     */
    public static boolean swipeLocked = false, loadingLock = false;
    /**
     * cat_pages_menu is the tree as loaded by LoadCategory and is the list that LoadingData fills.
     * cat_to_display is what the pager shows; downloadPosts can swap it for a freshly fetched
     * tree.
     */
    public static CategoryPage cat_to_display, cat_pages_menu;
    public static CustomSwipeRefreshLayout swipeRefreshLayout;
    private ActionBar actionBar;
    private CustomViewPager mViewPager;
    private MyFragmentPagerAdapter pagerAdapter;
    private MenuItem itemRefresh;
    private CompatActionBarNavHandler handler;
    private int tabPosition = 0;
    private int viewPagerScrollState;
    private int categoryId;
    /**
     * Raw category response passed in by the caller. When it is present, LoadCategory parses it
     * instead of fetching by categoryId.
     */
    private String prevResponse;
    /**
     * When true, displayView shows the error layout with the retry button instead of the pager.
     */
    private boolean nothing_to_display = false;
    private LinearLayout layout_error, layout_content, layout_loading;
    private Button btn_retry_connection;
    private MLWebView homeWebView;
    /**
     * Makes the page preload in LoadingData run at most once per activity instance.
     */
    private boolean pagesGot = false;
    private boolean homeShowing = false;
    private String titleText;

    /**
     * Indexed like the pager positions and padded with nulls by getItem, so an entry stays null
     * until the adapter has created that page.
     */
    private List<ListPostFragment> listFragments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // StrictMode exists from API 9 on. permitAll turns off every thread-policy check for the
        // main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        actionBar = getActionBar();
        actionBar.show();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        Utils.ActionBarUtils.setupActionBar(this);
        setContentView(R.layout.activity_homepage);

        // Without EXTRA_ID, categoryId keeps the field default of 0.
        if (getIntent().hasExtra(EXTRA_ID))
            categoryId = getIntent().getIntExtra(EXTRA_ID, -1);
        if (getIntent().hasExtra(EXTRA_CONTENT))
            prevResponse = getIntent().getStringExtra(EXTRA_CONTENT);
        if (getIntent().hasExtra(EXTRA_TITLE))
            titleText = getIntent().getStringExtra(EXTRA_TITLE);

        //Get Ad
        RelativeLayout adTarget;
        // The ad goes into either the bottom or the top container, depending on the stored
        // setting. Only the chosen container is made visible.
        if (Utils.SettingsUtils.isBottomAds())
            adTarget = (RelativeLayout) findViewById(R.id.bottom_ad);
        else
            adTarget = (RelativeLayout) findViewById(R.id.top_ad);
        adTarget.setVisibility( View.VISIBLE );
        CommonFunctions.insertAd(this, this, adTarget, getWindowManager());


        homeWebView = (MLWebView) findViewById(R.id.home_webview);
        homeWebView.setup(this);
        homeWebView.setWebChromeClient(new WebChromeClient());
        btn_retry_connection = (Button) findViewById(R.id.btn_retry_connection);
        layout_error = (LinearLayout) findViewById(R.id.layout_error);
        layout_content = (LinearLayout) findViewById(R.id.layout_content);
        layout_loading = (LinearLayout) findViewById(R.id.layout_loading);
        swipeRefreshLayout = (CustomSwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorScheme(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no connection the spinner is stopped at once, because nothing would ever
                // clear it.
                if (CommonFunctions.hasInternet(getApplicationContext())) {
                    setRefreshActionButtonState(true);
                    RefreshPosts();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Returning true here stops the pull-to-refresh gesture. That happens while a refresh is
        // already running, while the pager is mid-swipe, or while the current list is scrolled
        // down.
        swipeRefreshLayout.setScrollUpDelegate(new CustomSwipeRefreshLayout.OnCanChildScrollUp() {
            @Override
            public boolean canViewScrollUp() {
                //  on scroll up if listView is not at top of scroll swipeRefreshLayout is not refreshing and view pager is not scrolling web view handle scrolls
                if (swipeRefreshLayout.isRefreshing() || CategoryActivity.this.viewPagerScrollState != ViewPager.SCROLL_STATE_IDLE)
                    return true;
                // instantiateItem returns the fragment the adapter already holds for the current
                // page, so this checks the list the user sees.
                ListPostFragment frag = (ListPostFragment) pagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
                return !frag.isAtTop();
            }
        });

        if (!CommonFunctions.hasInternet(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
        }

        // The rest of the screen is filled by showLoaded once this task finishes on the main
        // thread.
        new LoadCategory().execute();


        // The rate prompt thresholds come from integer resources: launches and days before the
        // first prompt, then launches and days before each reminder.
        int rateme_rate_launches = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_launches_initial);
        int rateme_remind_launches = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_launches_after);
        int rateme_rate_days = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_days_initial);
        int rateme_remind_days = BaseApplication.getInstance().getResources().getInteger(R.integer.rateme_days_after);

        RateMeMaybe rmm = new RateMeMaybe(this);
        rmm.setPromptMinimums(rateme_rate_launches, rateme_rate_days,
                rateme_remind_launches, rateme_remind_days);
        rmm.setDialogMessage(BaseApplication.getInstance().getResources().getString(R.string.rate_me_message));
        rmm.setDialogTitle(BaseApplication.getInstance().getResources().getString(R.string.rate_me_title));
        rmm.setPositiveBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_positive));
        rmm.setNeutralBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_neutral));
        rmm.setNegativeBtn(BaseApplication.getInstance().getResources().getString(R.string.rate_me_negative));
        rmm.run();
    }

    /**
     * Clearing every loaded flag makes LoadingData download each category again, and makes
     * getItemPosition rebuild those pages.
     */
    protected void setAllCategoriesToUnloaded() {
        for (int i = 0; i < cat_pages_menu.getList_categories().size(); i++)
            cat_pages_menu.getList_categories().get(i).loaded = false;
    }

    /**
     * The spinner is shown only while the given category still has no downloaded posts. A null
     * category or a loaded one stops it.
     */
    protected void setRefreshState(Category item){
        if (item != null && !item.loaded)
            swipeRefreshLayout.setRefreshing(true);
        else
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Loading is only started when the menu has at least one category or page. The code after that
     * reads the first category unconditionally, so a non-empty category list is a precondition.
     * The LoadingData task runs off the main thread, while mCurrentCat is set here on the main
     * thread before the task's onPostExecute can read it.
     */
    protected void showLoaded() {
        if (!nothing_to_display) {
            if (cat_pages_menu.getList_categories().size() + cat_pages_menu.getList_pages().size() > 0) {
                swipeRefreshLayout.setRefreshing(true);
                setAllCategoriesToUnloaded();
                new LoadingData().execute();
            }
            cat_to_display = cat_pages_menu;
            mCurrentCat = cat_to_display.getList_categories().get(0);
        }
        // displayView builds the pager through setUpActionBar, which needs cat_to_display to have
        // been set just above.
        displayView();
        setupHomePage();
    }

    void setupHomePage() {
        hideStaticHome();
    }

    void hideStaticHome(){
        homeShowing = false;
        // Re-runs the configuration handling with the current configuration now that homeShowing
        // is false.
        onConfigurationChanged(getResources().getConfiguration());
        homeWebView.setVisibility(View.INVISIBLE);
        if (itemRefresh != null)
            itemRefresh.setVisible(true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // cat_pages_menu is null until LoadCategory has succeeded, so a resume before that does
        // nothing. Afterwards, loading restarts from index 0 and the visible fragments are
        // refreshed.
        if (cat_pages_menu != null) {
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
    public void onBackPressed() {

        // The web view's history is walked back only while homeShowing is set. Otherwise Back
        // closes the activity.
        if (homeShowing && homeWebView != null && homeWebView.canGoBack())
            homeWebView.goBack();
        else
            super.onBackPressed();
    }

    /**
     * When the current page is not loaded yet, the position reached so far is kept in
     * mPreviousDown and the load jumps to the visible category first. Once it is loaded,
     * mCurrentDown takes mPreviousDown and mPreviousDown moves up by one. For example, with
     * mPreviousDown at 0 the next index is 0 and mPreviousDown becomes 1, then the next call gives
     * 1 and 2. The chain ends when the index reaches the list size.
     */
    public void loopLoadingData(){
        if(!mCurrentCat.loaded) {
            mPreviousDown = mCurrentDown;
            mCurrentDown = cat_pages_menu.getList_categories().indexOf(mCurrentCat);
        } else
            mCurrentDown = mPreviousDown++;
        if( mCurrentDown < cat_pages_menu.getList_categories().size())
            new LoadingData().execute();
    }

    /**
     * Only the current page and its two neighbours are refreshed, matching the offscreen page
     * limit of 1 set in setUpActionBar.
     */
    public void reloadVisiblePosts() {
        if (cat_pages_menu == null || cat_to_display == null)
            return;

        int indexCat = cat_to_display.getList_categories().indexOf(mCurrentCat);
        if(indexCat < listFragments.size()) {
            Category category = cat_to_display.getList_categories().get(indexCat);
            ListPostFragment f = listFragments.get(indexCat);
            f.reloadPosts(category, category.getList_articles());
            if (indexCat - 1 >= 0){
                category = cat_to_display.getList_categories().get(indexCat - 1);
                f = listFragments.get(indexCat - 1);
                f.reloadPosts(category, category.getList_articles());
            }
            if (indexCat + 1 < listFragments.size()){
                category = cat_to_display.getList_categories().get(indexCat + 1);
                f = listFragments.get(indexCat + 1);
                f.reloadPosts(category, category.getList_articles());
            }

            // By this point f is the last fragment reloaded: the next page if there is one,
            // otherwise the previous or the current page.
            if (!TextUtils.isEmpty(titleText))
                f.setTitleText(titleText);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        // Kept so setRefreshActionButtonState and hideStaticHome can change the item later. Both
        // calls do nothing while it is still null.
        itemRefresh = menu.findItem(R.id.action_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the activity with a left-to-right slide.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
                break;
            case R.id.action_refresh:
                if (itemRefresh != null) {
                    if (CommonFunctions.hasInternet(getApplicationContext())) {
                        setRefreshActionButtonState(true);
                        // The menu refresh re-fetches posts for the whole displayed tree in one
                        // task. The swipe refresh instead reloads category by category.
                        new ReloadPostData().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                    }

                }
                break;
        }
        // true is returned for every item, including ids not handled above.
        return true;
    }

    public void setRefreshActionButtonState(boolean refreshing) {
        if (itemRefresh == null)
            return;
        if (refreshing) {
            // Swaps the refresh icon for a progress layout until false is passed back in.
            itemRefresh.setActionView(R.layout.actionbar_progress);
        } else {
            itemRefresh.setActionView(null);
        }
    }

    @Override
    public void onPostSelected(int index) {
        if (!loadingLock) {

            // The post is handed over through the static mCurrentArticle. The Intent carries only
            // the source activity and the index. An empty or missing list leaves mCurrentArticle
            // null.
            if (null == mCurrentCat.getList_articles() || mCurrentCat.getList_articles().size() == 0)
                mCurrentArticle = null;
            else
                mCurrentArticle = mCurrentCat.getList_articles().get(index);
            Intent i = new Intent(this, ArticleActivity.class);
            i.putExtra(ArticleActivity.EXTRA_ACT, ArticleActivity.ACTIVITY_CATEGORY);
            i.putExtra(ArticleActivity.EXTRA_NUMBER, index);
            startActivity(i);
            overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("catIndex", mCatIndex);
        outState.putBoolean("nothingToDisplay", nothing_to_display);
        super.onSaveInstanceState(outState);
    }

    private void displayView() {
        if (nothing_to_display) {
            layout_error.setVisibility(View.VISIBLE);
            layout_content.setVisibility(View.GONE);
            layout_loading.setVisibility(View.GONE);
            // Retry reruns the whole category load, which shows the loading layout again.
            btn_retry_connection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CommonFunctions.hasInternet(getApplicationContext())) {
                        new LoadCategory().execute();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            displayViewPost();
        }

    }

    public void setUpActionBar() {

        // Logs whether the calling thread has id 1, as a main-thread check.
        Log.i(TAG, "setUpActionBar: is main thread: " + (Thread.currentThread().getId() == 1));
        if (getIntent().hasExtra(EXTRA_TAB_SELECTED)) {
            Log.i("action bar", "has extra for category");
            getIntent().getIntExtra(EXTRA_TAB_SELECTED, 0);
        }


            // ViewPager and its adapters use support library
            // fragments, so use getSupportFragmentManager.
            mViewPager = ((CustomViewPager) findViewById(R.id.pager));
            // A limit of 1 keeps only the current page and one page on each side alive.
            // reloadVisiblePosts relies on this.
            mViewPager.setOffscreenPageLimit(1);
            pagerAdapter = new MyFragmentPagerAdapter();
            mViewPager.setAdapter(pagerAdapter);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int pageSelected) {
                    // Keeps mCurrentCat in step with the page shown. loopLoadingData uses it to
                    // load an unvisited page ahead of the others.
                    mCurrentCat = cat_to_display.getList_categories().get(pageSelected);
                    setRefreshState(mCurrentCat);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Stored for canViewScrollUp, which blocks refresh while this state is not
                    // idle.
                    viewPagerScrollState = state;
                }
            });
        mViewPager.enabled = false;


    }

    /**
     * Uses reflection to reach the action bar's private mTabScrollView and then its mTabSpinner.
     * It then calls setSelection(int, boolean) and requestLayout, both declared on the spinner's
     * superclass. Any missing field or method ends in the catch, where it is logged to
     * Crashlytics.
     */
    private void selectInSpinnerIfPresent(int position, boolean animate) {
        try {
            Class actionBarClass = actionBar.getClass();
            Field mTabScrollViewField = actionBarClass.getDeclaredField("mTabScrollView");

            mTabScrollViewField.setAccessible(true);
            Object mTabScrollView = mTabScrollViewField.get(actionBar);

            if (null != mTabScrollView) {
                Field mTabSpinnerField = mTabScrollView.getClass().getDeclaredField("mTabSpinner");
                mTabSpinnerField.setAccessible(true);
                Object mTabSpinner = mTabSpinnerField.get(mTabScrollView);

                if (null != mTabSpinner) {
                    Method setSelectionMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("setSelection", Integer.TYPE, Boolean.TYPE);
                    setSelectionMethod.invoke(mTabSpinner, position, animate);
                    Method requestLayoutMethod = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("requestLayout");
                    requestLayoutMethod.invoke(mTabSpinner);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    public class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public MyFragmentPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            // cat_to_display must already be set. Only a null category list gives a count of 0.
            return (cat_to_display.getList_categories() == null) ? 0 : cat_to_display.getList_categories().size();
        }

        @Override
        public Fragment getItem(int index) {
                // The fragment gets its Category through a serialized argument.
                Category cat = cat_to_display.getList_categories().get(index);
                ListPostFragment categoriesFragment = new ListPostFragment();
                Bundle b = new Bundle();
                b.putSerializable(ListPostFragment.SERIALIZATION, cat);
                if(!TextUtils.isEmpty(titleText))
                    b.putString(ListPostFragment.TITLE, titleText);
                categoriesFragment.setArguments(b);
                categoriesFragment.setOnPostSelectedListener(CategoryActivity.this);
                // Pads the list with nulls so set() can place the fragment at its pager index. For
                // example, index 3 on a list of size 1 adds three nulls and then fills slot 3.
                while (listFragments.size() <= index) {
                    listFragments.add(null);
                }
                listFragments.set(index, categoriesFragment);
                return categoriesFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild the page. A page is
            // kept only when its category is loaded and its view mode matches the stored
            // preference.
            int result = POSITION_NONE;

            boolean new_extended_view = new MySharedPreferences(CategoryActivity.this).getPreferencesView();
            ListPostFragment f = (ListPostFragment) object;
            Bundle b = f.getArguments();
            Category cat = (Category) b.getSerializable(ListPostFragment.SERIALIZATION);
            // An unloaded category is always rebuilt, and it picks up the current view mode on the
            // way.
            if (!cat.loaded) {
                Log.i("Update Cat","Updated " + cat.name.toString());
                cat.extended_view = new_extended_view;
            } else if (new_extended_view != cat.extended_view) {
                //view mode changed
                cat.extended_view = new_extended_view;
            }else{
                result = POSITION_UNCHANGED;
            }

            return result;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no fragment state is kept when the adapter's state is restored.
            return null;
        }
    }

    public void displayViewPost() {
        layout_content.setVisibility(View.VISIBLE);
        layout_error.setVisibility(View.GONE);
        layout_loading.setVisibility(View.GONE);
        // The pager is only built once content is to be shown. That is why it does not exist on
        // the error path.
        setUpActionBar();
    }

    private class LoadCategory extends AsyncTask<Void, Void, Void> {
        public LoadCategory() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            layout_error.setVisibility(View.GONE);
            layout_content.setVisibility(View.GONE);
            layout_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            CategoryPage m_cat_pages_menu = new CategoryPage();

            // With no cached response, the category is fetched by id. Otherwise the string the
            // caller passed in is parsed.
            if (TextUtils.isEmpty(prevResponse)) {
                m_cat_pages_menu = WordpressRequests.getCategory(CategoryActivity.this, categoryId, m_cat_pages_menu);
            } else {
                m_cat_pages_menu = WordpressRequests.getCategory(getApplicationContext(), prevResponse, m_cat_pages_menu);
            }

            // A null result switches the screen to the error layout in showLoaded. cat_pages_menu
            // keeps its earlier value in that case.
            if (m_cat_pages_menu != null) {
                cat_pages_menu = m_cat_pages_menu;
                nothing_to_display = false;
            } else {
                Log.e("posts", "nothing in posts");
                nothing_to_display = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // showLoaded creates the adapter on success, so the null check below covers the error
            // path.
            showLoaded();
            if(pagerAdapter != null)
                pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Index where loopLoadingData resumes after it has jumped ahead to the page the user is
     * viewing.
     */
    private int mPreviousDown = 0;
    private int mCatIndex = 0;
    private class LoadingData extends AsyncTask<Void, Void, Integer> {
        public LoadingData() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // null means a normal load. 0 means the settings changed while in demo mode, and
            // onPostExecute restarts the app.
            Integer resultCode = null;

            boolean changed = CommonFunctions.getSettings(CategoryActivity.this);
            if (changed && Utils.SettingsUtils.isInDemoMode()) {
                resultCode = 0;
            } else {
                if (cat_pages_menu != null) {
                    boolean loadPages = CategoryActivity.this.getResources().getBoolean(R.bool.preload_children);
                    // Pages and their children are downloaded once, on a run for index 0, when the
                    // preload_children resource is true. Pages with an id of 0 or less are
                    // skipped.
                    if(mCurrentDown == 0 && !pagesGot && loadPages) {
                        for (Page item : cat_pages_menu.list_pages) {
                            if (item.getId() > 0) {
                                downloadPage(item);
                            }
                        }
                        pagesGot = true;
                    }
                    if( mCurrentDown < cat_pages_menu.getList_categories().size()){
                        Category item = cat_pages_menu.getList_categories().get(mCurrentDown);
                        // An already loaded category is not downloaded again. onPostExecute still
                        // marks it and moves the chain on.
                        if (!item.loaded) {
                            item.setList_articles(CommonFunctions.getPostsByCategory(getApplicationContext(), item.getSlug(), null));
                        }
                    }

                } else {
                    nothing_to_display = true;
                }
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // On a settings change the cache is cleared and the app restarted, and the loading
            // chain stops.
            if (result != null) {
                if (result == 0) {
                    Toast.makeText(CategoryActivity.this, R.string.settings_changed_restart, Toast.LENGTH_LONG).show();
                    Utils.cleanCacheAndRestartApp(CategoryActivity.this);
                }
            } else {
                // Without an adapter the category is not marked loaded and the chain does not
                // continue.
                if (pagerAdapter != null) {
                    try {
                        pagerAdapter.notifyDataSetChanged();
                    }catch (Exception e){
                        Crashlytics.logException(e);
                    }
                    if( mCurrentDown < cat_pages_menu.getList_categories().size()) {
                        Category item = cat_pages_menu.getList_categories().get(mCurrentDown);
                        // The flag is set after notifyDataSetChanged, so the refreshed page is
                        // rebuilt from the new list through getItemPosition.
                        item.loaded = true;
                    }
                    Log.d(TAG, "Debug : " + pagerAdapter.getCount());
                    loopLoadingData();
                }
                // Stops the spinner once the category being viewed has its posts.
                setRefreshState(mCurrentCat);
            }
        }
    }

    /**
     * Runs on the background thread of ReloadPostData. A successful fetch replaces cat_to_display,
     * and a null result switches the screen to the error state.
     */
    public void downloadPosts() {
        CategoryPage m_cat_pages = CommonFunctions.getPostsForCategories(
                getApplicationContext(),
                cat_to_display,
                null);
        if (m_cat_pages != null) {
            // The log line is written only when the first post of the category at mCatIndex has
            // the same id as the first post of mCurrentCat. Both lists must be non-empty for the
            // comparison to be made.
            if (m_cat_pages.getList_categories().get(mCatIndex).getList_articles().size() > 0 &&
                    mCurrentCat.getList_articles().size() > 0 &&
                    m_cat_pages.getList_categories().get(mCatIndex).getList_articles().get(0).getId() == mCurrentCat.getList_articles().get(0).getId())
                Log.d(TAG, "changed");
            nothing_to_display = false;
            cat_to_display = m_cat_pages;
        } else
            nothing_to_display = true;
    }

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
            // Runs on the main thread after the fetch. It refreshes the three live fragments,
            // rebuilds the pages, and clears both the menu progress and the swipe spinner.
            reloadVisiblePosts();
            pagerAdapter.notifyDataSetChanged();
            setRefreshActionButtonState(false);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Loading restarts at the current category. Because mPreviousDown is reset to 0, the chain
     * continues from the first category after that. For example, with the current page at 2, the
     * order is 2, then 0, 1, 2 (already loaded, so skipped), 3 and on.
     */
    private void RefreshPosts() {
        if(cat_pages_menu.getList_categories().size() > 0) {
            mCurrentDown = cat_pages_menu.getList_categories().indexOf(mCurrentCat);

            mPreviousDown = 0;
            setAllCategoriesToUnloaded();
            new LoadingData().execute();
        }
    }

    /**
     * Fetches the content for the page's link, then walks its children depth first. It does so
     * only when preload_children is true, skipping children whose id is 0 or less.
     */
    void downloadPage( Page item ){
        String url = item.getMl_link();
        CommonFunctions.getPageContent(this, item, url );
        boolean loadPages = CategoryActivity.this.getResources().getBoolean(R.bool.preload_children);
        if ( item.list_children.size() != 0 && loadPages ) {
            for ( Page child : item.list_children ) {
                if ( child.getId() > 0 )
                    downloadPage( child );
            }
        }
    }
}
