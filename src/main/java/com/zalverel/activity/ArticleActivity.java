/*
 * Shows one or more articles in a swipeable pager of web views. The post or post list comes from
 * static fields of the screen named in the launching intent. Each page's web view loads the post's
 * HTML, exposes a JavaScript bridge and reports progress through a custom chrome client, which
 * also swaps the whole window to a full-screen container for video. The action bar's comment,
 * share and favorite items follow whichever page is selected. Tapping an image injects a script
 * that gathers the page's image links and calls back into fillImageArray, which builds an ordered
 * URL list and opens the image viewer at the tapped image.
 */
package com.zalverel.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ml.GTSpirit.R;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Image;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.tools.AdsController;
import com.zalverel.tools.ArticleViewPager;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.ImageClickListener;
import com.zalverel.tools.LeftMenu;
import com.zalverel.tools.LoadingBarUtils;
import com.zalverel.tools.MLWebView;
import com.zalverel.tools.MySharedPreferences;
import com.zalverel.tools.ObservableScrollView;
import com.zalverel.tools.OnClickLeftMenu;
import com.zalverel.tools.ParallaxScrollView;
import com.zalverel.tools.Utils;
import com.zalverel.views.ZalverelChromeClient;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ArticleActivity extends BaseFragmentActivity implements OnClickLeftMenu, ShareActionProvider.OnShareTargetSelectedListener, ObservableScrollView.ScrollViewListener, ViewPager.OnPageChangeListener, ImageClickListener {
    
    /**
     * EXTRA_ACT names the launching screen and must be present; EXTRA_NUMBER is the page to open
     * first and defaults to 0.
     */
    public static String EXTRA_ACT = "ACTIVITY", EXTRA_NUMBER = "NUMBER";
    /**
     * Values expected in EXTRA_ACT; each one selects which screen's static mCurrentArticle, and
     * possibly mCurrentCat, onCreate reads.
     */
    public static String ACTIVITY_SEARCH = "SEARCH", ACTIVITY_HOME = "HOME", ACTIVITY_FAVORITES = "FAVORITES", FROM_PUSH = "FROM_PUSH", ACTIVITY_CATEGORY = "CATEGORY";
    /**
     * Copied from HomepageActivity in onCreate and handed to LeftMenu; a null value sends the user
     * back to the home screen.
     */
    public static CategoryPage cat_pages_menu;
    private DrawerLayout mParentView;
    private ArticleViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    /**
     * Favorite state of the current page's post, reloaded from FavoritesTable in
     * onPrepareOptionsMenu and onPageSelected, flipped on each favorite tap, and read by
     * changeIcFav.
     */
    boolean mIsFavorite = false;
    private MenuItem mFavouriteItem;
    private LeftMenu leftMenu;
    /**
     * Set by openWpComment just before CommentActivity starts, so the post reaches that screen
     * through this static rather than an intent extra.
     */
    public static Post mStaticPost;
    /**
     * Static so the static showActionBar can reach it; it is null until setUpActionBar runs, so
     * showActionBar and the chrome client's show/hide calls need onCreate to have got that far.
     */
    private static ActionBar mActionBar;
    /**
     * Last value passed to showActionBar; longClick returns it.
     */
    private static Boolean mShowBar = true;
    
    MenuItem itemShare;
    
    /**
     * Replaced each time the adapter instantiates a page, so it holds the client of the page built
     * most recently; onBackPressed uses it to leave full-screen video.
     */
    private ZalverelWebChromeClient mWebChromeClient = null;
    
    /**
     * Web chrome client for zalverel
     */
    private class ZalverelWebChromeClient extends ZalverelChromeClient {
        /**
         * Match-parent parameters shared by the black container and the video view placed in it.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        
        /**
         * The activity is passed twice, as the host activity and as the value-callback receiver
         * the parent client expects.
         */
        public ZalverelWebChromeClient(Activity activity, MLWebView mlWebView, ZalverelChromeClient.ValueCallbackSettable valueCallbackSettable) {
            super(activity, mlWebView, valueCallbackSettable);
        }
        
        @Override
        public void onShowCustomView(View view,
                                     WebChromeClient.CustomViewCallback callback) {
            // The bar is hidden before the duplicate check, so a rejected second view also leaves
            // the bar hidden until onHideCustomView shows it again.
            mActionBar.hide();
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            
            // The content frame is detached from the drawer layout while the video shows, and
            // onHideCustomView puts it back before the drawer layout is the content view again.
            mContentView = (RelativeLayout) findViewById(R.id.content_frame);
            mContentView.setVisibility(View.GONE);
            // The frame must have no parent before onHideCustomView can add it back to the drawer
            // layout, so it is removed here rather than only hidden.
            mParentView.removeView(mContentView);
            mCustomViewContainer = new FrameLayout(ArticleActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            // The black background fills whatever area the video view leaves uncovered.
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // The window content is swapped for the container, taking the drawer layout, pager and
            // menu drawer off screen while the video plays.
            setContentView(mCustomViewContainer);
            
            // Landscape and the full-screen flag are forced here and both are undone in
            // onHideCustomView.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // OR-ing sets only the full-screen bit and keeps the window's other flags.
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
        @Override
        public void onHideCustomView() {
            // The bar is shown even when no custom view exists, matching the unconditional hide in
            // onShowCustomView.
            mActionBar.show();
            if (mCustomView == null) {
                return;
            }
            
            // The steps mirror onShowCustomView in reverse: take the video out, tell WebView it is
            // hidden, then restore the content frame and window.
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();
            mContentView.setVisibility(View.VISIBLE);
            // Index 0 makes the content frame the first child again, which DrawerLayout requires
            // of its main content so the drawer panel draws over it.
            mParentView.addView(mContentView, 0);
            setContentView(mParentView);
            // Sensor orientation replaces the forced landscape, letting the device rotate freely
            // again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // AND-ing with the complement clears only the full-screen bit.
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
        }
        
        @Override
        public void onProgressChanged(WebView view, int progress){
            // The tag is the page position set in instantiateItem, so setLoadingProgress can
            // ignore pages that are off screen; the value is also stored on the web view for
            // updateProgressOnPageUpdate.
            setLoadingProgress(progress, ((MLWebView)view).getTag());
            ((MLWebView)view).loadingProgress = progress;
        }
    }
    
    /**
     * Source of the article list for the pager and of the name and slug sent with post-open
     * tracking; null for search, favorites and push launches.
     */
    private Category category;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching intent must carry EXTRA_ACT, because a null extra makes the first equals
        // call throw.
        super.onCreate(savedInstanceState);
        Post post = null;
        
        String extra = getIntent().getStringExtra(EXTRA_ACT);
        int number = 0;
        
        // Home launches keep the home screen's category; the other branches replace or clear it.
        category = HomepageActivity.mCurrentCat;
        if (extra.equals(ACTIVITY_HOME)) {
            post = HomepageActivity.mCurrentArticle;
        }
        else if (extra.equals(ACTIVITY_CATEGORY)) {
            post = CategoryActivity.mCurrentArticle;
            category = CategoryActivity.mCurrentCat;
        }
        else if (extra.equals(ACTIVITY_SEARCH)){
            category = null;
            post = SearchActivity.mCurrentArticle;
        }
        else if (extra.equals(ACTIVITY_FAVORITES)) {
            category = null;
            post = FavoritesActivity.mCurrentArticle;
        } else if (extra.equals(FROM_PUSH)) {
            category = null;
            post = HomepageActivity.mCurrentArticle;
        }
        ArticleActivity.cat_pages_menu = HomepageActivity.cat_pages_menu;
        
        if (cat_pages_menu == null || post == null) {
            // shared state is missing, go back to the home screen
            Intent i = new Intent(ArticleActivity.this, HomepageActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing home screen to the front instead of
            // stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
            // Calling finish in onCreate skips onResume, and the return skips the layout setup, so
            // nothing below runs against missing state.
            finish();
            return;
        }
        
        setContentView(R.layout.activity_article);
        mViewPager = (ArticleViewPager) findViewById(R.id.pager);
        mParentView = (DrawerLayout) findViewById(R.id.drawer_layout);
        number = getIntent().getIntExtra(EXTRA_NUMBER, 0);
        
        // The whole category list is paged only when a category with articles exists and the
        // launch was not from CategoryActivity; every other case pages the single post. For
        // example, a home launch with ten articles and EXTRA_NUMBER 3 opens the fourth article,
        // while a single-post pager clamps any number to 0.
        if(category != null && category.getList_articles() != null && !extra.equals(ACTIVITY_CATEGORY)){
            mViewPagerAdapter= new ViewPagerAdapter(category.getList_articles(),this);
        }else
            mViewPagerAdapter = new ViewPagerAdapter(post, ArticleActivity.this);
        
        // The adapter is set before setCurrentItem so the requested position is inside its range.
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mViewPager.setCurrentItem(number);
        
        // This stores the static action bar, which later calls to showActionBar and the chrome
        // client depend on.
        setUpActionBar();
        
        RelativeLayout adTarget;
        // The ad goes into the bottom or top slot depending on settings; only the chosen slot is
        // made visible here.
        if (Utils.SettingsUtils.isBottomAds()) {
            adTarget = (RelativeLayout) findViewById(R.id.bottom_ad);
        } else {
            adTarget = (RelativeLayout) findViewById(R.id.top_ad);
        }
        
        adTarget.setVisibility(View.VISIBLE);
        
        CommonFunctions.insertAd(this, this, adTarget, getWindowManager());
        
        // onResume reads this menu's drawer fields, so it must be built before the activity
        // resumes.
        leftMenu = new LeftMenu(mParentView, cat_pages_menu,this, this, this);
        
        createProgress();
        
        // The interstitial shows on creation only when the first page is current; later selections
        // show it in onPageSelected.
        if(mViewPager.getCurrentItem() == 0)
            AdsController.showInterstial(this, true);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Closes the menu drawer on every return to this screen, then resumes only the current
        // page's web view.
        leftMenu.mDrawerLayout.closeDrawer(leftMenu.layout);
        Post tPost = mViewPagerAdapter.getObject(mViewPager.getCurrentItem());
        if (tPost != null && tPost.parentWebView != null)
            tPost.parentWebView.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Only the current page's web view is paused here; onPageSelected already paused the
        // others.
        Post tPost = mViewPagerAdapter.getObject(mViewPager.getCurrentItem());
        if (tPost != null && tPost.parentWebView != null)
            tPost.parentWebView.onPause();
    }
    
    public void setUpActionBar() {
        mActionBar = getActionBar();
        
        // The title is hidden and the home button is used as back, which onOptionsItemSelected
        // handles by finishing.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
        Utils.ActionBarUtils.setupActionBar(this);
        
    }
    
    /**
     * Set in onCreateOptionsMenu; setCommentsCount does nothing while either this or mTextComments
     * is null.
     */
    private MenuItem mItemComments;
    
    private TextView mTextComments;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        
        boolean retval = true;
        
        // No menu is inflated and false is returned when the current position has no post, so the
        // options menu is not shown.
        Post post = mViewPagerAdapter.getObject(mViewPager.getCurrentItem());
        if (post != null) {
            getMenuInflater().inflate(R.menu.menu_article, menu);

            mItemComments = menu.findItem(R.id.action_comment);

            // Comments appear only when the resource flag is on and the comment-system setting is
            // not "disabled"; the action view's button then opens the comment screen.
            if (BaseApplication.getInstance().getResources().getBoolean(R.bool.show_comments) && !Utils.SettingsUtils.getCommentSystem().equals("disabled")) {

                ImageButton btnComments = (ImageButton) mItemComments.getActionView().findViewById(com.facebook.R.id.button);
                if (Utils.SettingsUtils.isActionBarTextDark(this)) btnComments.setImageResource(R.drawable.ic_menu_comment_dark);
                btnComments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openComments();
                    }
                });

                mTextComments = (TextView) mItemComments.getActionView().findViewById(R.id.comments);

                // Shows the count for the post on screen now; onPageSelected updates it on later
                // swipes.
                setCommentsCount(post.comments_count);

            } else {
                mItemComments.setVisible(false);
            }

            itemShare = menu.findItem(R.id.action_share);

            // When sharing is turned off by the resource flag the item is hidden and
            // configureShareItem is never run for it.
            if (BaseApplication.getInstance().getResources().getBoolean(R.bool.show_share)) {
                configureShareItem(post.getURL());
            } else {
                itemShare.setVisible(false);
            }
        } else {
            retval = false;
        }

        return retval;
    }

    private void configureShareItem(String postUrl) {
        // Configure the share menu item
        if (itemShare != null) {
            ImageButton btnShare = (ImageButton) itemShare.getActionView().findViewById(com.facebook.R.id.button);
            if (Utils.SettingsUtils.isActionBarTextDark(this)) btnShare.setImageResource(R.drawable.ic_share_dark);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Post post = mViewPagerAdapter.getObject(mViewPager.getCurrentItem());
                    Utils.ShareUtils.sharePost(ArticleActivity.this, post);
                }
            });
        }
    }

    @Override
    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {

        // The chosen target's package name and its "EXTRA_URL" string extra are tracked, then the
        // intent is started here.
        EventsTracker.getTracker().trackShare(intent.getComponent().getPackageName(), intent.getStringExtra("EXTRA_URL"));
        startActivity(intent);
        return true;
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this screen with the same slide animation used for back.
                finish();
                overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
                break;
            
            case R.id.action_favorite:
                Post post = mViewPagerAdapter.getObject(mViewPager.getCurrentItem());
                
                // The favorite state from before the tap is passed, and the flag is flipped only
                // afterwards so the icon shows the new state.
                CommonFunctions.addFavoritePost(getApplicationContext(), post,mIsFavorite);
                
                mIsFavorite = !mIsFavorite;
                
                changeIcFav();
                
                break;
            
        }
        // Every item, handled or not, is reported as consumed.
        return true;
    }
    
    public void openDisqusComment(Post post) {
        
        MySharedPreferences myPrefs = new MySharedPreferences(getApplicationContext());
        myPrefs.getUserPreferences();
        
        // The post id is appended to the setting's URL; with post id 42 the result ends in
        // "&post_id=42".
        String url = Utils.SettingsUtils.getDisqusUrl();
        
        url = url + "&post_id=" + post.id;
        
        Intent i = new Intent(getApplicationContext(), DisscusCommentsActivity.class);
        i.putExtra(WebActivity.EXTRA_URL, url);
        startActivity(i);
        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
    }
    
    public void openFacebookComment(Post post) {
        
        // Facebook comments are opened on the post's own URL.
        String url = post.url;
        Intent intent = new Intent(getApplicationContext(), FacebookCommentsActivity.class);
        intent.putExtra(WebActivity.EXTRA_URL, url);
        startActivity(intent);
        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
    }
    
    public void openWpComment(Post post) {
        
        // CommentActivity receives the post through the static mStaticPost rather than through the
        // intent.
        mStaticPost = post;
        Intent intent = new Intent(getApplicationContext(), CommentActivity.class);
        
        startActivity(intent);
        overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
        
    }
    
    public void openComments() {
        // With internet, the comment-system setting decides first; unknown values fall back to the
        // Disqus resource flag, then the Facebook flag, then WordPress. Without internet only a
        // toast appears.
        Post post = mViewPagerAdapter.getObject(mViewPager.getCurrentItem());
        if (CommonFunctions.hasInternet(getApplicationContext())) {
            String comSys = Utils.SettingsUtils.getCommentSystem();
            if (comSys.equals("disqus")) {
                openDisqusComment(post);
            } else if (comSys.equals("facebook")) {
                openFacebookComment(post);
            } else if (comSys.equals("wordpress")) {
                openWpComment(post);
            } else if (getApplicationContext().getResources().getBoolean(R.bool.show_discus)) {
                openDisqusComment(post);
            } else if (getApplicationContext().getResources().getBoolean(R.bool.show_facebook)) {
                openFacebookComment(post);
            } else {
                openWpComment(post);
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared: the favorite item is looked up, its state read from
        // the database for the current post, and the table closed again.
        mFavouriteItem = menu.findItem(R.id.action_favorite);
        
        // This also creates the table that onPageSelected reuses; until the menu has been prepared
        // once, page changes skip the favorite lookup.
        mFavoritesTable = new FavoritesTable(getApplicationContext());
        mFavoritesTable.open();
        
        Post post = mViewPagerAdapter.getObject(mViewPager.getCurrentItem());
        mIsFavorite = mFavoritesTable.checkIfFavoriteInTable(post.getId());
        
        mFavoritesTable.close();
        
        SharedPreferences sharedPref = Utils.SettingsUtils.getSettingsPreference(this);
        
        // The "show_favorites" setting defaults to true; when it is off the item is removed
        // instead of getting an icon.
        if (!CommonFunctions.getBooleanPreference(sharedPref, "show_favorites", true))
            menu.removeItem(R.id.action_favorite);
        else
            changeIcFav();
        
        return true;
    }
    
    @Override
    public void onBackPressed() {
        // if custom view is shown then we need to handle back ourselves
        if(mCustomView!=null && mWebChromeClient!=null) {
            mWebChromeClient.onHideCustomView();
        } else {
            // Without full-screen video, back behaves normally and plays the slide-out animation.
            super.onBackPressed();
            overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
        }
    }
    
    public void changeIcFav() {
        // Safe to call before the menu exists; a filled star marks a favorite, otherwise the empty
        // star matches the action bar's dark or light text.
        if (mFavouriteItem != null) {
            if (mIsFavorite) {
                mFavouriteItem.setIcon(R.drawable.ic_star_on);
            } else {
                mFavouriteItem.setIcon(Utils.SettingsUtils.isActionBarTextDark(this) ? R.drawable.ic_star_dark : R.drawable.ic_star);
            }
        }
    }
    
    /**
     * Requires setUpActionBar to have run, and records the new state for longClick.
     */
    public static void showActionBar(Boolean show) {
        if (show) {
            mActionBar.show();
        } else {
            mActionBar.hide();
        }
        mShowBar = show;
    }
    
    public void createProgress(){
        LoadingBarUtils.createProgress(this);
    }
    
    public void setLoadingProgress(int progress, Object tag) {
        // The tag must be the Integer page position set in instantiateItem; progress from a
        // preloaded neighbor, say page 2 reaching 50 while page 1 is shown, is ignored.
        if(((Integer)tag).intValue() == mViewPager.getCurrentItem())
            LoadingBarUtils.setLoadingProgress(this, progress);
    }
    
    public void updateProgressOnPageUpdate(WebView view) {
        LoadingBarUtils.updateProgressOnPageUpdate(this,(MLWebView) view);
    }
    
    @Override
    public void OnItemClick(CategoryPage cat_pages, Activity activity, Context context, DrawerLayout mDrawerLayout, ActionBar actionBar, LinearLayout layout, int position) {
        // Only the position is used; the menu's own launch logic opens the chosen page or tabs.
        leftMenu.launchPageOrTabs(position, false, 0, leftMenu);
    }
    
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Scrolling back to the very top shows the action bar again; nothing here hides it.
        if (y == 0) {
            ArticleActivity.showActionBar(true);
        }
        
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every context item is reported as handled without any action.
        return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Image hits fall through without adding items; any other hit on a web view calls
        // longClick, and views that are not web views are ignored.
        WebView.HitTestResult result = null;
        
        if (v instanceof WebView) {
            result = ((WebView) v).getHitTestResult();
        }
        if (result != null) {
            switch (result.getType()) {
                case WebView.HitTestResult.IMAGE_TYPE:
                    break;
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    break;
                default: {
                    longClick();
                    break;
                }
            }
        }
    }
    
    public void downloadImage(String urlImage) {
        Utils.ZalverelDownloadManager.getDownloadManager().downloadImage(urlImage);
    }
    
    /**
     * Reports whether the action bar was last set visible through showActionBar.
     */
    public boolean longClick() {
        return mShowBar;
    }
    
    /**
     * State for full-screen video: the black container, the video view, WebView's callback and the
     * detached content frame; a non-null mCustomView means video is showing.
     */
    private FrameLayout mCustomViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private RelativeLayout mContentView;
    
    /**
     * Registered on each page's web view under the name "jsInterface", the name the script in
     * launchImageViewer calls.
     */
    public class JavaScriptInterface {
        Context mContext;
        
        /** Instantiate the interface and set the context */
        public JavaScriptInterface(Context c) {
            mContext = c;
        }
        
        /** Collect the page images and open the image viewer at the clicked one **/
        @JavascriptInterface
        public void fillImageArray(String strNames, String strMatches, final String url) {
            // Bridge methods run on a WebView background thread, so the work is posted to the UI
            // thread, where it reads the pager and starts activities.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // listImages becomes the viewer's ordered gallery; imageIdx is the tapped
                        // image's place in it, or -1 while unknown.
                        ArrayList<String> listImages = new ArrayList<String>();
                        Post tPost = mViewPagerAdapter.getObject(mViewPager.getCurrentItem());
                        int imageIdx=-1;
                        int idxOffset = 0;

                        SharedPreferences settings = getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);

                        // Featured images count only when both the saved preference and the
                        // resource flag are on.
                        boolean enable_featured_images = CommonFunctions.getBooleanPreference(settings, "enable_featured_images", false)
                                && getResources().getBoolean(R.bool.enable_featured_images);

                        // Featured images go first, and idxOffset counts only those actually
                        // added, so with two unique featured images where the tapped URL matches
                        // the second, imageIdx becomes 1.
                        if(enable_featured_images){
                            for (int i = 0; i < tPost.medias.getList_images().size(); i++) {
                                Image image = tPost.medias.getList_images().get(i);
                                String lUrl = image.getLargestImageUrl();
                                // Empty URLs and URLs already present by hasUrlAdded's host- and
                                // query-insensitive comparison are skipped.
                                if (lUrl != null && lUrl.length() > 0 && hasUrlAdded(listImages, lUrl) == -1) {
                                    listImages.add(lUrl);

                                    if (image.matchesUrl(url)) {
                                        imageIdx = idxOffset;
                                    }

                                    idxOffset++;
                                }
                            }
                        }
                            
                        // itemIdx is the first pair whose image src equals the tapped URL,
                        // skipping hrefs that contain "/stats.".
                        int itemIdx = -1;
                        // The script hands on one URL a line, so the two lists pair up. If the
                        // split lengths differ, indexing throws ArrayIndexOutOfBoundsException,
                        // which is caught below, and no viewer opens.
                        String[] items = strNames.split("\n", -1);
                        String[] matches = strMatches.split("\n", -1);
                        for (int i = 0; i < items.length; i++) {
                            if (!items[i].contains("/stats.") && matches[i].equals(url)) {
                                itemIdx = i;
                                break;
                            }
                        }

                        // Continues when the tapped image was found in either source or when
                        // following image links is off; with following on and no match, nothing
                        // opens.
                        if (imageIdx != -1 || itemIdx != -1 || !Utils.SettingsUtils.isFollowImageLinks()) {
                            if (itemIdx >= 0) {
                                String aTagHref = items[itemIdx];
                                // An href equal to the tapped URL, an attachment link or an image
                                // file is treated as the image itself, so the gallery opens.
                                if (aTagHref.equals(url) || aTagHref.contains("attachment_id") || hasImageSuffix(aTagHref)) {
                                    // do nothing, we got the image we want.
                                } else {
                                    if (tPost.parentWebView != null) {
                                        // A page link is first offered to the web view's own
                                        // handler, and loaded only if that declines and following
                                        // is on; with following on the method then returns without
                                        // opening the gallery.
                                        if (!tPost.parentWebView.handleUrlLoad(aTagHref) && Utils.SettingsUtils.isFollowImageLinks()) {
                                            tPost.parentWebView.loadUrl(aTagHref);
                                        }
                                    }
                                    if (Utils.SettingsUtils.isFollowImageLinks()) {
                                        return;
                                    }
                                }
                            }

                            // Second pass: every image on the page is added in document order, so
                            // the gallery covers the whole article.
                            for (int i = 0; i < matches.length; i++) {
                                if (!items[i].contains("/stats.")) {
                                    // a href pointing elsewhere: only the main image src is added, if it is an image
                                    if (!items[i].equals(matches[i]) && !hasImageSuffix(items[i])) {
                                        // Only a src with an image suffix is added; for example an
                                        // href ending in /post around a src ending in a.jpg adds
                                        // the src.
                                        if (hasImageSuffix(matches[i])) {
                                            int idx = hasUrlAdded(listImages, matches[i]);
                                            if (idx == -1) {
                                                listImages.add(matches[i]);
                                                idx = listImages.size() - 1;
                                            }

                                            // A position already set, such as a featured-image
                                            // match, is kept; only the first match counts.
                                            if (imageIdx == -1 && (matches[i].equals(url) || items[i].equals(url))) {
                                                imageIdx = idx;
                                            }
                                        }
                                    }
                                    // the href is the image itself or links to an image
                                    else {
                                        // Here the href itself is added, so a thumbnail linking to
                                        // its full-size file shows the full-size file.
                                        int idx = hasUrlAdded(listImages, items[i]);
                                        if (idx == -1) {
                                            listImages.add(items[i]);
                                            idx = listImages.size() - 1;
                                        }

                                        if (imageIdx == -1 && (matches[i].equals(url) || items[i].equals(url))) {
                                            imageIdx = idx;
                                        }
                                    }
                                }
                            }

                            if (listImages.size() != 0) {
                                List<String> stringsList = new ArrayList<String>(listImages);
                                // Empty strings and nulls are removed before the list becomes the
                                // viewer's array.
                                stringsList.removeAll(Arrays.asList("", null));
                                String[] imageUrls = stringsList.toArray(new String[stringsList.size()]);

                                Intent intent = new Intent(ArticleActivity.this, ImagePagerActivity.class);
                                intent.putExtra(ImagePagerActivity.EXTRA_IMAGES, imageUrls);

								/*
								 * The clicked URL may not be among the collected images.
								 */
                                int startIndex = imageIdx;
                                // When not found, the index is looked up again by exact string. The
                                // result can be -1 when the tapped URL is not in the list.
                                if (startIndex < 0) {
                                    // An exact string lookup in the cleaned list gives the start
                                    // position when neither pass found it.
                                    startIndex = stringsList.indexOf(url);
                                }
                                intent.putExtra(ImagePagerActivity.EXTRA_POSITION, startIndex);
                                startActivity(intent);
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // items and matches may split into different lengths
                    }
                }
            });
        }

        private boolean hasImageSuffix(String item) {
            // Case-insensitive check for four extensions; "a.JPG" matches, while "a.jpg?w=300"
            // does not because the query follows the extension.
            return item.toLowerCase().endsWith(".jpeg") || item.toLowerCase().endsWith(".png") || item.toLowerCase().endsWith(".jpg") || item.toLowerCase().endsWith(".gif");
        }

        /**
         * Returns the index of the first entry that is equal once host and query are removed from
         * both, or -1. For example, the same scheme and path on host h1 with query w=10 and on
         * host h2 with no query both reduce to the same string and count as a duplicate.
         */
        private int hasUrlAdded(ArrayList<String> listImages, String url) {

            if(listImages == null)
                return -1;

            // An unparseable URL is compared unchanged; a list entry that fails to parse is logged
            // to Crashlytics and cannot match.
            try {
                URL loadableUrl = new URL(url);
                url = url.replace(loadableUrl.getHost(), "");

                if (loadableUrl.getQuery() != null)
                    url = url.replace("?" + loadableUrl.getQuery(), "");
            } catch (Exception e){}


            for (int i = 0; i < listImages.size(); i++) {
                String item = listImages.get(i);

                try {
                    URL myUrl = new URL(item);
                    item = item.replace(myUrl.getHost(), "");

                    if (myUrl.getQuery() != null)
                        item = item.replace("?" + myUrl.getQuery(), "");

                    if (item.equals(url)) return i;

                } catch (MalformedURLException e) {
                    Crashlytics.logException(e);
                }
            }
            return -1;
        }
    }
    
    private FavoritesTable mFavoritesTable;
    
    /**
     * Pages are built on demand from an internal list, one post per page; getObject is how the
     * activity maps a position back to its post.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        List<Post> mPosts = new ArrayList<Post>();
        Context mContext;
        
        public ViewPagerAdapter(Post post, Context context) {
            mPosts.add(post);
            mContext = context;
        }
        
        public ViewPagerAdapter(List<Post> posts, Context context) {
            // The given posts are copied into the adapter's own list, so later changes to the
            // category list do not alter the page count.
            mPosts.addAll(posts);
            mContext = context;
        }
        
        @Override
        public int getCount() {
            return mPosts == null ? 0 : mPosts.size();
            
        }
        
        public Post getObject(int position) {
            // A position past the end yields null instead of throwing; callers check for null.
            return position < mPosts.size() ? mPosts.get(position) : null;
        }
        
        @Override
        public Object instantiateItem(View pager, int position) {
            
            // Each page inflates its own layout, wires retry, bridge, context menu and scroll
            // listener, optionally shows a header image, then loads the post's HTML.
            final Post post = mPosts.get(position);
            
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            View layout = inflater.inflate(R.layout.layout_web, null);
            
            final ImageView imgArticle = (ImageView) layout.findViewById(R.id.article_img);
            
            final MLWebView webView = (MLWebView) layout.findViewById(R.id.txt_descr_art);

            final RelativeLayout layout_error = (RelativeLayout) layout.findViewById(R.id.layout_error);

            final RelativeLayout layout_loading = (RelativeLayout) layout.findViewById(R.id.layout_loading);

            final Button btn_retry_connection = (Button) layout.findViewById(R.id.btn_retry_connection);

            btn_retry_connection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry reloads only with internet, swapping the error panel for the loading
                    // panel first; otherwise a toast appears.
                    if (CommonFunctions.hasInternet(getApplicationContext())) {
                        layout_error.setVisibility(View.GONE);
                        layout_loading.setVisibility(View.VISIBLE);
                        webView.reloadArticle(ArticleActivity.this,post,layout_error);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
                    }
                }
            });

            webView.setup(ArticleActivity.this);
            webView.setImageTouchListener(ArticleActivity.this);
            
            // The bridge must be added before the HTML loads so the injected image script can call
            // it.
            webView.addJavascriptInterface(new JavaScriptInterface(ArticleActivity.this), "jsInterface");// Add javascriptinterface to open images in image viewer
            registerForContextMenu(webView);
            ParallaxScrollView scrollView = (ParallaxScrollView) layout.findViewById(R.id.scroll_view);
            // Scroll events reach onScrollChanged, which shows the action bar at the top.
            scrollView.setScrollViewListener(ArticleActivity.this);
            
            if (webView != null) {
                // if featured image view is enabled then show it on the article page
                SharedPreferences settings = getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
                boolean enable_featured_images = CommonFunctions.getBooleanPreference(settings, "enable_featured_images", false)
                        && getResources().getBoolean(R.bool.enable_featured_images);

                // A header image appears only when the first image has a big thumbnail and
                // featured images are enabled; a root-relative path such as "/uploads/a.jpg" gets
                // the site root prefixed.
                if (post.getMedias().list_images.size() > 0 && post.getMedias().list_images.get(0).getBig_thumb_url() != null && enable_featured_images) {

                    DisplayImageOptions options;
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

                    options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .decodingOptions(decodeOptions)
                            .cacheOnDisc(true)
                            .build();

                    // The image loader is initialized before
                    // ImageLoader.getInstance().displayImage, which needs an initialized loader.
                    BaseApplication.initImageLoader(ArticleActivity.this);

                    imgArticle.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    String url = post.getMedias().list_images.get(0).getBig_thumb_url();
                    if (url.startsWith("/")) {
                        url = Utils.SettingsUtils.getRootUrl() + url;
                    }
                    ImageLoader.getInstance().displayImage(url, imgArticle, options);
                    imgArticle.setVisibility(View.VISIBLE);

                    // The header image becomes the scroll view's background view for the parallax
                    // effect.
                    scrollView.setBackgroundView(imgArticle);
                    imgArticle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The viewer gets the thumbnail URL as stored in the post, without the
                            // root prefix added for display.
                            launchImages(post.getMedias().list_images.get(0).getBig_thumb_url());
                        }
                    });

                }

                ZalverelWebChromeClient zalverelWebChromeClient = new ZalverelWebChromeClient(ArticleActivity.this, webView, ArticleActivity.this);
                webView.setWebChromeClient(zalverelWebChromeClient);
                // The position tag lets setLoadingProgress tell this page's progress from its
                // neighbors'.
                webView.setTag(position);
                mWebChromeClient = zalverelWebChromeClient;
                
               
                String data = post.getContent();
                // The site root is the base URL, so relative links and images in the post resolve
                // against it.
                webView.loadDataWithBaseURL(Utils.SettingsUtils.getRootUrl(), data, "text/html", "utf-8", "");
                // This back-reference is what lifecycle calls, page selection and the image script
                // use to reach the page's web view.
                post.parentWebView = webView;
                // Each page instantiation is tracked as a post open, with the category's name and
                // slug or a blank name when there is no category.
                if(category != null)
                    EventsTracker.getTracker().trackPostOpen(post, category.name, category.slug);
                else
                    EventsTracker.getTracker().trackPostOpen(post, " ", null); 
            }
            
            ((ViewPager) pager).addView(layout);
            // The inflated layout is the page's key object, which is why isViewFromObject compares
            // the view with it directly.
            return layout;
        }
        
        @Override
        public void destroyItem(View pager, int position, Object view) {
            ((ViewPager) pager).removeView((View) view);
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    
    public void setCommentsCount(int commentsCount) {
        if (mItemComments != null && mTextComments != null) {
            // When the Disqus or Facebook flag is on the label stays blank; otherwise it shows the
            // post's count, and zero or less shows nothing.
            if (getResources().getBoolean(R.bool.show_discus) || getResources().getBoolean(R.bool.show_facebook)) {
                mTextComments.setText("");
            } else {
                if (commentsCount > 0) {
                    mTextComments.setText("" + commentsCount);
                } else {
                    mTextComments.setText("");
                }
            }
        }
    }
    
    @Override
    public void onPageSelected(int position) {
        
        // Each swipe refreshes the comment count, share target, progress bar and favorite star for
        // the newly selected post.
        Post post = mViewPagerAdapter.getObject(position);
        
        setCommentsCount(post.comments_count);
        
        configureShareItem(post.getURL());
        
        if(post.parentWebView != null)
            updateProgressOnPageUpdate(post.parentWebView);
        
        // The table exists only after onPrepareOptionsMenu has run; before that the previous
        // favorite state is kept.
        if (mFavoritesTable != null) {
            mFavoritesTable.open();
            mIsFavorite = mFavoritesTable.checkIfFavoriteInTable(post.getId());
            mFavoritesTable.close();
        }
        
        changeIcFav();
        
        // The selected page's web view is resumed and every other page's web view is paused.
        for (int i = 0; i< mViewPagerAdapter.getCount(); i++){
            final Post tPost = mViewPagerAdapter.getObject(i);
            if (i==position) {
                if (tPost != null && tPost.parentWebView != null)
                    tPost.parentWebView.onResume();
            } else {
                if (tPost.parentWebView != null)
                    tPost.parentWebView.onPause();
            }
        }

        // An interstitial is requested on every page selection.
        AdsController.showInterstial(this, true);
    }
    
    /**
     * Go to image viewer
     * @param url	Source of image
     */
    @Override
    public void launchImages(String url){

        // Called from the web view's image touch listener and from the header image tap.
        launchImageViewer(url);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void launchImageViewer(String url) {

        String javascript;

        // escape the URL so it stays inside the JavaScript string literal
        String safeUrl = url == null ? null : url.replace("\\", "\\\\").replace("\"", "\\\"");
        
        // The typeof guard runs the collection loop once per loaded page and reuses the arrays
        // afterwards. For each image it climbs to the nearest link: links without the
        // ml_followlinks class record the href, and the href is stripped when link following is
        // off; ml_followlinks links record the href unchanged. The image src goes to matches, an
        // image with no link records its src in both lists, and both lists are joined with
        // newlines for the bridge.
        javascript = " if(typeof names === 'undefined') { "
                + "	var names = []; "
                + "var matches = []; "
                + "for (var i = 0, len = document.images.length; i < len; i++) { "
                + "var parent = document.images[i].parentNode; "
                + "var found = false; "
                + "while(parent != null && parent != undefined && parent != document) { "
                + "if(parent.tagName.toUpperCase() == 'A') { "
                + "var attr = parent.getAttribute('class'); "
                + "	if(attr == null || attr.split(' ').indexOf('ml_followlinks') == -1) { "
                + "	var copy = { href: parent.getAttribute('href') }; "
                + "	console.log('Copy: ' + copy.href); "
                + " console.log('Href: ' + parent.getAttribute('href')); "
                + "	names.push(copy.href); "
                + ((Utils.SettingsUtils.isFollowImageLinks()) ? "" : " parent.removeAttribute('href'); ")
                + " console.log('Removed attribute: ' + parent.getAttribute('href')); "
                + "	} else { "
                + "	names.push(parent.getAttribute('href')); "
                + "	} "
                + "	matches.push(document.images[i].src); "
                + "	found = true; "
                + "	break; "
                + "} "
                + "	parent = parent.parentNode; "
                + "} "
                + "	if(found == false) { "
                + "	names.push(document.images[i].src); "
                + "	matches.push(document.images[i].src); "
                + "}  "
                + " }"
                + "} "
                + "jsInterface.fillImageArray(names.join('\\n'), matches.join('\\n'), "
                + "\""
                + safeUrl
                + "\")";

        // Runs in the current page's web view, whose post was given parentWebView in
        // instantiateItem.
        Post tPost = mViewPagerAdapter.getObject(mViewPager.getCurrentItem());
        // evaluateJavascript exists from KitKat on; older versions run the script as a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            tPost.parentWebView.evaluateJavascript(javascript, null);
       } else {
           tPost.parentWebView.loadUrl("javascript:" + javascript);
       }
    }
    
    @Override
    public void saveImage(final String imageUrl) {
        // The dialog asks before saving; OK downloads only with internet, otherwise a toast says
        // the image was not saved.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.image_menu);
        String message = getString(R.string.save_image);
        
        if(title != null)
            builder.setTitle(title);

        builder.setMessage(message);
        
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                if (!CommonFunctions.hasInternet(ArticleActivity.this))
                    Toast.makeText(ArticleActivity.this, getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
                else {
                    Toast.makeText(ArticleActivity.this, getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                    ArticleActivity.this.downloadImage(imageUrl);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });
        
        builder.show();
    }
    
}
