/*
 * Shows one blog post in a web view inside a drawer layout, with an optional parallax header
 * image, ads, an action-bar menu for comments, sharing and favorites, and full-screen video.
 * onCreate fetches the post by the id extra, sets up the web view and its chrome client, and adds
 * a JavaScript bridge when image links are not followed. It then loads the URL extra, or shows an
 * error panel whose retry refetches the post in an AsyncTask. Image taps run a page script that
 * reports every image to JavaScriptInterface.fillImageArray, which builds the list for
 * ImagePagerActivity.
 */
package com.zalverel.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Post;
import com.zalverel.sqlite.FavoritesTable;
import com.zalverel.tools.AdsController;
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
import com.zalverel.tools.WordpressRequests;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements the drawer-menu, share-target, scroll and image-click listener interfaces itself, so
 * each of those views calls straight back into this activity.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SingleArticleActivity extends BaseActivity implements OnClickLeftMenu, ShareActionProvider.OnShareTargetSelectedListener, ObservableScrollView.ScrollViewListener, ImageClickListener {
	private MLWebView webView;
	private FavoritesTable mFavoritesTable;
	private LinearLayout layout_error;
	private LinearLayout layout_loading;
	/**
	 * Favorite state of the current post; reread from FavoritesTable in each onPrepareOptionsMenu
	 * and flipped locally when the favorite item is tapped.
	 */
	boolean mIsFavorite = false;
	private MenuItem mItemComments;
	private TextView mTextComments;
	/**
	 * Copied from HomepageActivity.cat_pages_menu in addLeftMenu; null while the homepage has not
	 * built its menu.
	 */
	private static CategoryPage cat_pages;
	private DrawerLayout mParentView;
	private LeftMenu leftMenu;
	/**
	 * Hands the post to CommentActivity in openWpComment instead of an intent extra.
	 */
	public static  Post mStaticPost;
	private Post post;
	/**
	 * Read by the save-image context item, which downloads whatever URL this holds.
	 */
	private static String imageUrl;
	/**
	 * Intent extra keys: EXTRA_URL is the page loaded at start, EXTRA_ID the post number passed to
	 * WordpressRequests.getPost.
	 */
	public static String EXTRA_URL = "POST_URL";
	public static String EXTRA_ID = "NUMBER";
	public static String FROM_PUSH = "FROM_PUSH";
	/**
	 * Static so showActionBar can be static; assigned in setUpActionBar, which must run before any
	 * showActionBar call.
	 */
	private static ActionBar mActionBar;
	MenuItem itemShare;
	
	/**
	 * Last visibility passed to showActionBar; returned by longClick.
	 */
	private static Boolean mShowBar = true;
	private MenuItem mFavouriteItem;
	
	/**
	 * View for display in case of full-screen playback
	 */
	private View mCustomView;
	/**
	 * Held while a full-screen view is shown so onHideCustomView can tell the web engine the view
	 * was dismissed.
	 */
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mCustomViewContainer;
	/**
	 * View are hide during full-screen playback
	 */
	private RelativeLayout mContentView;
	
	
	/* Featured image */
	String featuredImageUrl = null;
	
	/**
	 * Kept in a field so onBackPressed can leave full screen through the same client.
	 */
	private ZalverelWebChromeClient mWebChromeClient = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_article);
		mParentView = (DrawerLayout) findViewById(R.id.drawer_layout);

		// A missing extra gives 0, which is still passed to getPost unchanged.
		final int number = getIntent().getIntExtra(EXTRA_ID, 0);

		post = WordpressRequests.getPost(this, number);
		setUpActionBar();

		RelativeLayout adTarget;
		// The ad goes into the bottom or top container depending on the setting; only the chosen
		// one is made visible.
		if (Utils.SettingsUtils.isBottomAds()) 
			adTarget = (RelativeLayout) findViewById(R.id.bottom_ad);
		else adTarget = (RelativeLayout) findViewById(R.id.top_ad);
		adTarget.setVisibility(View.VISIBLE);
		CommonFunctions.insertAd(this, this, adTarget, getWindowManager());

		/* Setup web view to work with single article. */
		webView = (MLWebView) findViewById(R.id.txt_article);
		webView.setup(this);
		mWebChromeClient = new ZalverelWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		
		// The bridge named jsInterface is added only when image links are not followed; the script
		// built in launchImageViewer calls it by that name.
		if (!Utils.SettingsUtils.isFollowImageLinks()) {
			webView.setImageTouchListener(this);
			webView.addJavascriptInterface(new JavaScriptInterface(this), "jsInterface");
		}
		
		// Links the post to this web view; launchImageViewer and fillImageArray reach the page
		// through post.parentWebView.
		if (this.post != null) {
			this.post.parentWebView = webView;
		}

		ImageView headerImage = (ImageView) findViewById( R.id.article_img);
		final ParallaxScrollView scrollView = (ParallaxScrollView) findViewById(R.id.scroll_view);
		scrollView.setScrollViewListener(this);
		// The header needs both the user preference, default false, and the build-time flag
		// enable_featured_images.
		final boolean showImages = CommonFunctions.getBooleanPreference(getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE), "enable_featured_images", false) && getResources().getBoolean(R.bool.enable_featured_images);
		// Uses the first image's big thumbnail, and only when the post exists and that URL is
		// non-null.
		if ((post != null) && (post.getMedias().list_images.size() > 0) && (post.getMedias().list_images.get(0).getBig_thumb_url() != null) && showImages) {
			featuredImageUrl = post.getMedias().list_images.get(0).getBig_thumb_url();

			BitmapFactory.Options options = new BitmapFactory.Options();
			final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.decodingOptions(options)
					.cacheOnDisc(true)
					.build();
			BaseApplication.initImageLoader(this);
			headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String url = featuredImageUrl;
			// Relative paths get the site root prepended: root R and path /img/a.jpg give
			// R/img/a.jpg.
			if (url.startsWith("/")) {
				url = Utils.SettingsUtils.getRootUrl() + url;
			}
			ImageLoader.getInstance().displayImage(url, headerImage, displayOptions);
			headerImage.setVisibility(View.VISIBLE);
			// Registers the header as the scroll view's background view, which the parallax
			// scrolling moves.
			scrollView.setBackgroundView(headerImage);
			
			headerImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicking opens the viewer with the raw thumbnail URL, not the root-prefixed
					// one.
					launchImages(post.getMedias().list_images.get(0).getBig_thumb_url());
				}
			});
		}

		layout_error = (LinearLayout) findViewById(R.id.layout_error);
		layout_loading = (LinearLayout) findViewById(R.id.layout_loading);

		Button btn_retry_connection = (Button) findViewById(R.id.btn_retry_connection);
		// Retry refetches the post in the background and, on success, renders its stored HTML
		// instead of reloading the URL extra.
		btn_retry_connection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (CommonFunctions.hasInternet(getApplicationContext())) {
					layout_error.setVisibility(View.GONE);
					layout_loading.setVisibility(View.VISIBLE);
					new LoadSingleArticleData().execute();
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
				}
			}
		});

		// The initial load uses the URL from the intent; without a connection only the error panel
		// and its retry button are shown.
		String url = getIntent().getStringExtra(EXTRA_URL);
		//check internet connection
		if(CommonFunctions.hasInternet(getApplicationContext())){
			webView.loadUrl(url);
		}else{
			layout_error.setVisibility(View.VISIBLE);
		}
		createProgress();
		AdsController.showInterstial(this, true);
	}

	protected void onResume()
	{
		super.onResume();
		// Closes the drawer whenever the activity returns to the foreground; leftMenu is always
		// built in onCreate through setUpActionBar, so it is set here.
		leftMenu.mDrawerLayout.closeDrawer(leftMenu.layout);
		// Forwards lifecycle to the web view tied to the post; skipped when no post was loaded.
		if(post != null && post.parentWebView != null)
			post.parentWebView.onResume();

	}

	protected void onPause()
	{
		super.onPause();

		if(post != null && post.parentWebView != null)
			post.parentWebView.onPause();

	}

	public void setUpActionBar() {
		// Stored in the static field used by showActionBar and by the chrome client.
		mActionBar = getActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		Utils.ActionBarUtils.setupActionBar(this);
		addLeftMenu();
	}

	public void addLeftMenu() {
		// When the homepage has not built its category menu, the homepage is started with
		// clear-top flags; the left menu is still created with the null pages.
		cat_pages = HomepageActivity.cat_pages_menu;
		if (cat_pages == null) {
			Intent zeroPage = new Intent(this, HomepageActivity.class);
			zeroPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(zeroPage);
			this.overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
		}
		// LeftMenu is built on the window's content root.
		View view = getWindow().getDecorView().findViewById(android.R.id.content);
		leftMenu = new LeftMenu(view, cat_pages, getApplicationContext(), this, this);
	}


	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false with no post shows no options menu; LoadSingleArticleData calls
		// invalidateOptionsMenu after a successful refetch to rebuild it.
		if (post != null) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_article, menu);

			mItemComments = menu.findItem(R.id.action_comment);
			// Comments are hidden if either the show_comments resource is false or the comment
			// system setting is "disabled".
			if (!BaseApplication.getInstance().getResources().getBoolean(R.bool.show_comments) || Utils.SettingsUtils.getCommentSystem().equals("disabled")) {
				mItemComments.setVisible(false);
			} else {
				// The action views find their button by com.facebook.R.id.button; the dark icon is
				// swapped in when the action bar text is dark.
				ImageButton button = (ImageButton) mItemComments.getActionView().findViewById(com.facebook.R.id.button);
				if (Utils.SettingsUtils.isActionBarTextDark(this)) button.setImageResource(R.drawable.ic_menu_comment_dark);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openComments();
					}
				});

				mTextComments = ((TextView) mItemComments.getActionView().findViewById(R.id.comments));
				// Needs mTextComments set on the line above, as setCommentsCount returns early
				// while it is null.
				setCommentsCount(post.comments_count);
			}

            // Locate share MenuItem
            itemShare = menu.findItem(R.id.action_share);
			if (BaseApplication.getInstance().getResources().getBoolean(R.bool.show_share)) {
                configureShareItem(post.getURL());
            } else {
                itemShare.setVisible(false);
            }

			return true;
		} else {
			return false;
		}
    }

    private void configureShareItem(final String shareUrl) {

        // Does nothing until onCreateOptionsMenu has found the share item.
        if (this.itemShare != null) {

            ImageButton button = (ImageButton) itemShare.getActionView().findViewById(com.facebook.R.id.button);

            if (Utils.SettingsUtils.isActionBarTextDark(this)) {
                button.setImageResource(R.drawable.ic_share_dark);
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the activity's post field as it is at click time, so a refetched post
                    // is the one shared.
                    Utils.ShareUtils.sharePost(SingleArticleActivity.this, post);
                }
            });

        }

    }

	@Override
	public boolean onShareTargetSelected(ShareActionProvider source, Intent intent)
	{
		// Records the chosen app's package and the string extra named EXTRA_URL, then starts the
		// intent itself.
		EventsTracker
				.getTracker()
				.trackShare(intent.getComponent().getPackageName(), intent.getStringExtra("EXTRA_URL"));
		startActivity(intent);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Up navigation finishes with the reverse slide animation.
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
				break;
			case R.id.action_favorite:
				// addFavoritePost receives the state before the toggle, then the flag and icon are
				// flipped. Every item, handled or not, returns true.
				CommonFunctions.addFavoritePost(getApplicationContext(), post, mIsFavorite);
				mIsFavorite = !mIsFavorite;
				changeIcFav();
				break;
		}
		return true;
	}

	/**
	 * open Disqus Comment
	 *
	 * @param post
	 */
	public void openDisqusComment(Post post) {
		MySharedPreferences prefs = new MySharedPreferences(getApplicationContext());
		prefs.getUserPreferences();
		String url = Utils.SettingsUtils.getDisqusUrl();
		// The configured Disqus URL must already carry a query string, since the id is appended
		// with &: post id 42 adds &post_id=42.
		url = url + "&post_id=" + post.id;
		Intent intent = new Intent(getApplicationContext(), DisscusCommentsActivity.class);
		intent.putExtra(WebActivity.EXTRA_URL, url);
		startActivity(intent);
		overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
	}

	/**
	 * open Facebook Comment
	 *
	 * @param post
	 */
	public void openFacebookComment(Post post) {
		// Facebook comments are keyed by the post's URL.
		String url = post.url;
		Intent intent = new Intent(getApplicationContext(), FacebookCommentsActivity.class);
		intent.putExtra(WebActivity.EXTRA_URL, url);
		startActivity(intent);
		overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
	}
	/**
	 * open WordPress Comment
	 *
	 * @param post
	 */
	public void openWpComment(Post post) {
		// CommentActivity gets no extras; it is started only after mStaticPost is set.
		mStaticPost = post;
		Intent intent = new Intent(getApplicationContext(), CommentActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
	}

	public void openComments() {
		if (CommonFunctions.hasInternet(getApplicationContext())) {
			// Selection order: an explicit disqus, facebook or wordpress setting wins; any other
			// value falls back to the show_discus flag, then show_facebook, then WordPress.
			// Offline, nothing opens and a toast is shown.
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
			} else openWpComment(post);
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Runs each time the menu is prepared, so favorite state reflects changes made on other
		// screens; the table is opened and closed around the single lookup.
		mFavoritesTable = new FavoritesTable(getApplicationContext());
		mFavoritesTable.open();
		mIsFavorite = mFavoritesTable.checkIfFavoriteInTable(post.getId());
		mFavoritesTable.close();

		mFavouriteItem = menu.findItem(R.id.action_favorite );
		// The favorites item is removed when the show_favorites preference, default true, is off.
		if (!CommonFunctions.getBooleanPreference(Utils.SettingsUtils.getSettingsPreference(this), "show_favorites", true)) {
			menu.removeItem(R.id.action_favorite);
		} else changeIcFav();
		return true;
	}

	@Override
	public void onBackPressed() {
		//If request full screen exit it
		if (mCustomView != null) {
			mWebChromeClient.onHideCustomView();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
		}
	}
	
	public void changeIcFav() {
		if  (mFavouriteItem != null) {
			// Favorites use the filled star; otherwise the outline star matches the action bar
			// text color.
			if (mIsFavorite)
				mFavouriteItem.setIcon (R.drawable.ic_star_on);
			else mFavouriteItem.setIcon (Utils.SettingsUtils.isActionBarTextDark(this) ? R.drawable.ic_star_dark : R.drawable.ic_star);
		}
	}
	/**
	 * Static, using the action bar saved in setUpActionBar; records the new state in mShowBar.
	 */
	public static void showActionBar(Boolean show) {
		if (show) mActionBar.show();
		else mActionBar.hide();
		mShowBar = show;
	}
	
	public void createProgress() {
		LoadingBarUtils.createProgress(this);
	}
	
	/**
	 * The tag is accepted but not used; progress goes to the shared loading bar.
	 */
	public void setLoadingProgress(int newProgress, Object tag) {
		LoadingBarUtils.setLoadingProgress(this, newProgress);
	}
	
	public class JavaScriptInterface {
        Context mContext;
                
        /**
         * Case-insensitive, so .JPG matches; only jpeg, png, jpg and gif count.
         */
        private boolean hasImageSuffix(String url) {
        	url = url.toLowerCase();
        	return (url.endsWith(".jpeg") || url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".gif"));
        }
        
        private int hasUrlAdded(ArrayList<String> array, String url) {
        	if (array == null) return -1;
        	try {
        		URL urlObj = new URL(url);
        		url = url.replace(urlObj.getHost(), "");
        		if (urlObj.getQuery() != null) {
        			url = url.replace("?" + urlObj.getQuery(), "");
        		}
	        } catch (Exception e1) {
	        	Crashlytics.logException(e1);
	        }
        	for (int i = 0; i < array.size(); ++i) {
        		String location = array.get(i);
                URL itemURL;
                try {
                    itemURL = new URL(location);
                    location = location.replace(itemURL.getHost(), "");
                    if (itemURL.getQuery() != null) {
                    	location = location.replace("?" + itemURL.getQuery(), "");
                    }
                    if (location.equals(url)) {
                        return i;
                    }
                } catch (MalformedURLException e) {
                    Crashlytics.logException(e);
                }

        	}
        	return -1;
        }
    
        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }
                        
        @JavascriptInterface
        public void fillImageArray(final String strNames, final String strMatches, final String url) {
        	SingleArticleActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The post field is null if loading failed; nothing happens then.
					if (post == null) return;
					ArrayList<String> imageList = new ArrayList<String>();
					Post tPost = post;
					int idx = 0;
					int imageIdx = -1;
					int itemIdx = -1;
					// Seeds the list with the post's own images at their largest size,
					// deduplicated by hasUrlAdded; imageIdx records the tapped URL's position if
					// it is one of them.
					for (int i = 0; i < tPost.medias.getList_images().size(); ++i) {
						String lUrl = tPost.medias.getList_images().get(i).getLargestImageUrl();
						if ((lUrl != null) && (lUrl.length() > 0)) {
							if (hasUrlAdded(imageList, lUrl) != -1) {
								// Image already added to list
							} else {
								imageList.add(lUrl);
								if (lUrl.equals(url)) {
									imageIdx = idx;
								}
								++idx;
							}
						}
					}
					// The -1 limit keeps trailing empty entries, so items and matches stay aligned
					// index for index; a null href arrives as an empty string from the script's
					// join.
					String[] items = strNames.split("\n", -1);
	        		String[] matches = strMatches.split("\n", -1);
	        		// Finds the first non-stats image whose src equals the tapped URL.
	        		for (int i = 0; i < items.length; ++i) {
	        			if (items[i].contains("/stats.")) continue; //ignore stats image
	        			if (matches[i].equals(url)) {
	        				itemIdx = i;
	        				break;
	        			}
	        		}
	        		
	        		// A tapped URL matching neither a post image nor a page image is opened in an
	        		// external browsable activity.
	        		if ((imageIdx == -1) && (itemIdx == -1)) {
	            		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            		i.addCategory(Intent.CATEGORY_BROWSABLE);
	                	startActivity(i);
	                	return;
	            	}
	        		
					// If the tapped image sits in a link to something other than itself or an
					// image file, the link goes to handleUrlLoad and is loaded directly only when
					// that returns false and image links are followed; with following on, the
					// viewer is not opened.
					if (itemIdx >= 0) {
						String aTagHref = items[itemIdx]; 
		        		if (aTagHref.equals(url) || hasImageSuffix(aTagHref)) {
		        			// Pointing to same image
		        		} else {
		        			// Navigate to link
		        			if (tPost.parentWebView != null && !tPost.parentWebView.handleUrlLoad(aTagHref) && Utils.SettingsUtils.isFollowImageLinks()) {
								tPost.parentWebView.loadUrl(aTagHref);
		        			}
		        			if (Utils.SettingsUtils.isFollowImageLinks())
		        					return;
		        		}
					}
					
					// Adds each page image that is not wrapped in a link, or whose src has an
					// image suffix, skipping duplicates; the tapped image's index is set here if
					// the post images did not contain it.
					for (int i = 0; i < items.length; ++i) {
						if (items[i].contains("/stats.")) continue; //ignore stats image
	        			if (items[i].equals(matches[i]) || hasImageSuffix(matches[i])) {
	        				idx = hasUrlAdded(imageList, matches[i]);
	        				if (idx == -1) {
	        					// Is an image
	        					imageList.add(matches[i]);
	        					idx = imageList.size() - 1;
	        				}
	        				// Set image that user clicked
	        				if (imageIdx == -1) {
								if (matches[i].equals(url) || items[i].equals(url)) {
									imageIdx = idx;
								}
	        				}
	        			}
	        		}
					
					// Example with image links not followed: post images A and B, tapped page
					// image C.jpg inside a link to a page. imageList starts as [A, B] with
					// imageIdx -1; the link branch falls through, C.jpg has an image suffix, so it
					// is appended at index 2, imageIdx becomes 2 and the pager opens on C.
					if (imageList.size() != 0) {
	        			
	        			List<String> stringsList = new ArrayList<String>(imageList);
						// Empty and null entries are dropped before the array and start position
						// are passed to ImagePagerActivity.
						stringsList.removeAll(Arrays.asList("", null));
	        			String[] imageUrls = stringsList.toArray(new String[stringsList.size()]);
	                	Intent i = new Intent(SingleArticleActivity.this, ImagePagerActivity.class);
	                	i.putExtra(ImagePagerActivity.EXTRA_IMAGES, imageUrls);
	                	i.putExtra(ImagePagerActivity.EXTRA_POSITION, imageIdx);
	                	startActivity(i);
	            	}
					
				}
        	});
        	
        }
    }	
	
	@Override
	public void OnItemClick(CategoryPage cat_pages, Activity activity,Context context, DrawerLayout drawerLayout,ActionBar actionBar, LinearLayout layout, int position) {
		// Only the position is used; the other arguments are ignored.
		leftMenu.launchPageOrTabs(position, false, 0, leftMenu);
	}

	
	
	
	
	
	/**
	 * Retry path: refetches on a background thread, then on the UI thread renders the post HTML or
	 * shows the error panel again.
	 */
	private class LoadSingleArticleData extends AsyncTask<Void, Void, Void> {
		String data = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Rereads the same id extra used in onCreate.
			final int number = getIntent().getIntExtra(EXTRA_ID, 0);
			post = WordpressRequests.getPost(SingleArticleActivity.this, number);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			layout_loading.setVisibility(View.GONE);
			if (post != null) {
				data = post.getContent();
				post.parentWebView = webView;
				// The site root is the base URL, so relative links and images in the HTML resolve
				// against the site.
				webView.loadDataWithBaseURL(Utils.SettingsUtils.getRootUrl(), data, "text/html", "utf-8", "");
				// Rebuilds the options menu, which stays empty while post is null.
				invalidateOptionsMenu();
			}else{
				layout_error.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		// Only scrolling back to the very top shows the action bar; nothing here hides it.
		if (y == 0) {
			showActionBar(true);
		}
		
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// Long presses on web content that is not an image call longClick; its result is discarded
		// and no menu items are added here.
		if (v instanceof WebView) {
			WebView.HitTestResult result = ((WebView) v).getHitTestResult();
			if (result != null) {
				final int type = result.getType();
				if (type != WebView.HitTestResult.IMAGE_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
					longClick();
				}
			}
		}
    }
	
	public boolean onContextItemSelected(MenuItem item) {
		// Matches the item by its title text rather than an id, and downloads only with a
		// connection.
		if (getString(R.string.save_image).equals(item.getTitle())) {
			if(!CommonFunctions.hasInternet(this)) {
	            Toast.makeText(this, getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getString(R.string.downloading), Toast.LENGTH_SHORT).show();
				downloadImage(imageUrl);
			}
			return true;
		} else {
			return false;
		}

	}
	
	public void downloadImage(String url) {
		Utils.ZalverelDownloadManager.getDownloadManager().downloadImage(url);
	}
	
	public boolean longClick() {
		return mShowBar;
	}

	public void setCommentsCount ( int count) {
		// Does nothing until onCreateOptionsMenu has found the comment views.
		if (mItemComments == null  || mTextComments == null) return;
		// With the Disqus or Facebook flag on, the label stays blank; otherwise a count of 5 shows
		// "5" and 0 shows nothing.
		if (getResources().getBoolean(R.bool.show_discus)
				|| getResources().getBoolean(R.bool.show_facebook))
			mTextComments.setText("");
		else if (count > 0) {
			mTextComments.setText("" + count);
		} else {
			mTextComments.setText("");
		}
	}
	
	/**
	 * Handles full-screen video and page-load progress for the article web view.
	 */
	private class ZalverelWebChromeClient extends WebChromeClient {
		
		/**
		 * Match-parent parameters shared by the full-screen container and the video view.
		 */
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		@Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			//Hide ActionBar in full screen mode
			mActionBar.hide();
            // Only one custom view at a time: a second request is declined at once through its
            // callback. The action bar is already hidden before this check.
            if(mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // The article content is detached from the drawer so it can be reattached later; the
            // new black container becomes the whole content view.
            mContentView = (RelativeLayout) findViewById(R.id.content_frame);
            mContentView.setVisibility(View.GONE);
            mParentView.removeView(mContentView);
            // Create custom container
            mCustomViewContainer = new FrameLayout(SingleArticleActivity.this);
            // Apply parameters to container: Full screen
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            // Set black container background
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            // Apply custom layout parameters to video view
            view.setLayoutParams(LayoutParameters);
            // Put video view in custom container
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            // Show custom view container
            mCustomViewContainer.setVisibility(View.VISIBLE);
            SingleArticleActivity.this.setContentView(mCustomViewContainer);
			//FIXED LANDSCAPE
			SingleArticleActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
        }

        @Override
        public void onHideCustomView() {
			//Show ActionBar again when leaving full screen mode
			mActionBar.show();
            // Returns early when not in full screen; onBackPressed checks mCustomView before
            // calling this.
            if (mCustomView == null) return;
            // Hide video view
            mCustomView.setVisibility(View.GONE);
            // Remove custom video view
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            // Hide custom view container
            mCustomViewContainer.setVisibility(View.GONE);
            // Notify web engine that video view is hidden
            mCustomViewCallback.onCustomViewHidden();
            // Restore content view
            mContentView.setVisibility(View.VISIBLE);
            // Reinserted at index 0 because DrawerLayout expects the main content as its first
            // child, ahead of the drawer.
            mParentView.addView(mContentView, 0);
            SingleArticleActivity.this.setContentView(mParentView);
			SingleArticleActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
        }

		public void onProgressChanged(WebView view, int newProgress) {
			// The cast relies on this client being set only on the MLWebView from onCreate.
			SingleArticleActivity.this.setLoadingProgress(newProgress, ((MLWebView) view).getTag());
			((MLWebView) view).loadingProgress = newProgress;
        }
	}

	/*******************************
	 * Handle links inside web view
	 *******************************/
	@Override
	public void launchImages(final String url) {
		// Entry point for ImageClickListener and for the header image click.
		launchImageViewer(url);
	}
	
	private static String escapeJsString(String value) {
		if (value == null) return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "/:.-_~?&=%#+,;@!$*()[] ".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	private void launchImageViewer(final String url) {
		
		// With image links not followed, the script strips the enclosing link's href unless the
		// image has class ml_followlinks; the href is read after removal, so the bridge receives
		// it as empty.
		final String followImageLinksString = Utils.SettingsUtils.isFollowImageLinks() ? 
				"" : " parent.removeAttribute('href'); ";
		
		// For each image the script walks up to the nearest anchor ancestor and pushes that href
		// and the image src, or the src twice when there is none. It then calls the bridge with
		// both lists and the escaped tapped URL.
		final String javascript = "var names = []; " +
				"var matches = []; " +
				"for (var i = 0, len = document.images.length; i < len; i++) { " +
                "    var parent = document.images[i].parentNode; " +
				"    var found = false; " +
                "    while(parent != null && parent != undefined && parent != document) { " +
                "        if(parent.tagName.toUpperCase() == 'A') { " +
				"            var attr = document.images[i].getAttribute('class'); " +
				"\t\t     if(attr == null || attr.split(\" \").indexOf(\"ml_followlinks\") == -1) {" +
				followImageLinksString +
				" \t\t\t }" +
				"            names.push(parent.getAttribute('href')); " +
				"            matches.push(document.images[i].src); " +
				"            found = true; " +
				"            break; " +
				"        } " +
				"        parent = parent.parentNode; " +
				"    } " +
				"    if(found == false) { " +
				"        names.push(document.images[i].src); " +
				"        matches.push(document.images[i].src); " +
				"    } " +
				"} " +
				"jsInterface.fillImageArray(names.join('\\n'), matches.join('\\n'), \"" + 
				escapeJsString(url) + 
				"\")";
		
		// evaluateJavascript exists from KitKat on; earlier versions run the script as a
		// javascript: URL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			post.parentWebView.evaluateJavascript(javascript, null);
		} else {
			post.parentWebView.loadUrl("javascript:" + javascript);
		}
	}

	@Override
	public void saveImage(final String imageUrl) {
		// Asks before downloading; the connection is checked when OK is pressed, not when the
		// dialog opens.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.image_menu));
		builder.setMessage(getString(R.string.save_image));
		builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (!CommonFunctions.hasInternet(SingleArticleActivity.this)) {
					Toast.makeText(SingleArticleActivity.this, getString(R.string.image_not_saved), Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(SingleArticleActivity.this, getString(R.string.downloading), Toast.LENGTH_SHORT).show();
					downloadImage(imageUrl);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}
}
