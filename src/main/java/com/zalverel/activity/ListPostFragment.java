/*
 * Shows a category's posts in a grid, optionally mixed with native ads, and fetches further
 * batches when the user scrolls to the end. onCreateView builds the views and an empty
 * ArticlesAdapter, wraps it in a MoPubAdAdapter when preferences select that platform, and then
 * fills it from the Category passed in the arguments. onScroll starts a worker thread that runs
 * loadMoreListItems, which leaves each fetched batch in list_posts. refreshUiAfterLoadingMore then
 * runs on the UI thread, either posted by the worker or called from onResume, and appends the
 * batch to the adapter and to the category. Content changes notify the ad wrapper when there is
 * one, and otherwise the plain adapter.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ml.GTSpirit.R;
import com.zalverel.adapter.ArticlesAdapter;
import com.zalverel.application.BaseApplication;
import com.zalverel.config.Config;
import com.zalverel.object.Category;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Post;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.Utils;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.List;

public class ListPostFragment extends Fragment implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener{
	
	public GridView list_view_articles;
	/**
	 * Non-null only when setupNativeAds built it; click mapping, notifications, ad loading and
	 * destroy all branch on it.
	 */
	private MoPubAdAdapter mMopubAdapter;

	// the fragment initialization parameters
	public static String SERIALIZATION="CATEGORY";
	public static String TITLE="TITLE";
	
	/**
	 * Hand-off between threads. loadMoreListItems sets it on the worker, and
	 * refreshUiAfterLoadingMore consumes it and sets it back to null on the UI thread.
	 */
	private List<Post> list_posts=new ArrayList<Post>();
	private TextView txt_nothing;
	private TextView txt_title;
	
	private LinearLayout layout_loading;	
	/**
	 * Number of load-more fetches started, used to compute the request offset. loadPosts and
	 * reloadPosts do not reset it.
	 */
	private int loadMoreCount=0;
	private ProgressBar loading_more;
	/**
	 * Set on the worker thread when a fetch starts and cleared there when it ends, so a resume
	 * during the fetch leaves it set. onScroll starts no new fetch while it is true.
	 */
	public boolean loadingMore=false;
	/**
	 * Total item count at which the last fetch started, so that resting at the same end does not
	 * fetch again. Reset to 0 once the end scrolls out of view.
	 */
	private int oldCount=0;

	private OnPostSelectedListener mPostSelectedListener;
	/**
	 * Category that load-more fetches from and appends into; set by loadPosts and reloadPosts.
	 */
	private Category mCurrentCat;

    private ArticlesAdapter mListAdapter;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(list_view_articles!=null)
		{
			// Two columns only in landscape on a large or xlarge screen. For example, an xlarge
			// screen in portrait gets 1 column.
			boolean isDual=(newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
			boolean xlarge = (newConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
			
			if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE && 
					(xlarge || isDual))
				list_view_articles.setNumColumns(2);  
			else
				list_view_articles.setNumColumns(1);
			super.onConfigurationChanged(newConfig);
		}
	}
  
	
	 /**
	  * Category read from the arguments; loadPosts() requires it to be non-null.
	  */
	 Category clicked_cat;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 // The resource sets the starting column count, and onConfigurationChanged adjusts it on
		 // later rotations.
		 boolean isDual = getResources().getBoolean(R.bool.is_dual);
		 
		View rootView = inflater.inflate(
				R.layout.fragment_grid2_posts, container, false);
		layout_loading=(LinearLayout)rootView.findViewById(R.id.layout_loading);
		list_view_articles = (GridView) rootView.findViewById(R.id.gridViewArticles);  
		list_view_articles.setNumColumns(isDual?2:1);
		txt_nothing=(TextView) rootView.findViewById(R.id.txt_no_result);
		
		txt_title = (TextView) rootView.findViewById(R.id.txt_title);
		loading_more=(ProgressBar)rootView.findViewById(R.id.loading_more);
		loading_more.setVisibility(View.GONE);
		Log.i("frag", "frag create view");
		// Starts empty; the loadPosts variants fill it.
		mListAdapter = new ArticlesAdapter(getActivity(), new ArrayList<>());

        // When the ad wrapper exists, the grid shows it so ads sit between posts, and grid
        // positions then include ad slots.
        ListAdapter adAdapter = setupNativeAds(mListAdapter);
        if ( adAdapter == null) {
            list_view_articles.setAdapter(mListAdapter);
        } else {
            list_view_articles.setAdapter(this.mMopubAdapter);
        }

        list_view_articles.setOnItemClickListener(this);
		
		
		Bundle args=getArguments();
		if(args!=null)
		{	
			clicked_cat=(Category)args.getSerializable(SERIALIZATION);
			// Must run before setTitleText, because loadPosts hides txt_title and setTitleText
			// shows it again.
			loadPosts();
            String title = args.getString(TITLE, null);

            if (!TextUtils.isEmpty(title)) {
                setTitleText(title);
            }
		}

		return rootView;
	}

    public ListAdapter setupNativeAds(ArticlesAdapter listAdapter) {
        MoPubAdAdapter mopubAdapter;
        SharedPreferences pref = Utils.SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
        String adId = pref.getString("android_native_ad_unit_id","");
        int adInterval = pref.getInt("android_native_ad_interval", 0);

        // Ads need the platform "mopub", a non-empty unit id and an interval of at least 2; any
        // other settings give null, and the plain adapter is used.
        if ( pref.getString("advertising_platform","").equals("mopub") && adId.length()>0 && adInterval >1) {

            // Maps the native ad's fields to the view ids in native_ad_layout.
            final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout)
                    .mainImageId(R.id.native_ad_main_image)
                    .iconImageId(R.id.native_ad_icon_image)
                    .titleId(R.id.native_ad_title)
                    .textId(R.id.native_ad_text)
                    .callToActionId(R.id.native_ad_cta_text)
                    .addExtra("sponsoredText", R.id.sponsored_text)
                    .build();


            // Repeats an ad slot every adInterval positions.
            MoPubNativeAdPositioning.MoPubClientPositioning mopubPositioning = MoPubNativeAdPositioning
                    .newBuilder()
                    .enableRepeatingPositions(adInterval)
                    .build();

            final MoPubNativeAdRenderer moPubNativeAdRenderer = new MoPubNativeAdRenderer(viewBinder);

            // Kept in the field so that onItemClick, loadAds, updateAdapter and onDestroy use this
            // same wrapper.
            this.mMopubAdapter = new MoPubAdAdapter(getActivity(), listAdapter, mopubPositioning);
            this.mMopubAdapter.registerAdRenderer(moPubNativeAdRenderer);
            mopubAdapter = this.mMopubAdapter;
        }
        else {
            mopubAdapter = null;
        }
        return mopubAdapter;
    }

    @Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
        // Requests ads on each resume. The refresh applies any batch left in list_posts while the
        // fragment was not visible.
        loadAds();
        refreshUiAfterLoadingMore();
        super.onResume();
	}

    private void loadAds() {
        if ( mMopubAdapter !=null) {
            SharedPreferences pref = Utils.SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
            String adId = pref.getString("android_native_ad_unit_id", "");
            // Reads the unit id again from preferences rather than keeping the value from setup.
            mMopubAdapter.loadAds(adId);
        }
    }

    @Override
	public void onDestroy() {
        if (mMopubAdapter != null) {
            // Releases the ad wrapper together with the fragment.
            mMopubAdapter.destroy();
        }
        super.onDestroy();
    }

	public void setOnPostSelectedListener(OnPostSelectedListener listener) {
		mPostSelectedListener = listener;
	}

	/**
	 * Three cases. If the category has an article list, the grid shows it, or the empty text if it
	 * is empty. If it has no list but is marked loaded, the empty text shows. Otherwise the grid
	 * stays hidden and no empty text is set.
	 */
	public void loadPosts() {
		Log.i("frag","frag load");
		list_view_articles.setVisibility(View.GONE);
		txt_title.setVisibility(View.GONE);
        // Cleared first so that a repeated load does not duplicate posts.
        mListAdapter.clear();
		layout_loading.setVisibility(View.GONE);
		if(clicked_cat.getList_articles()!=null) {
			if(clicked_cat.getList_articles().size()>0)
			{
                mListAdapter.addAll(clicked_cat.getList_articles());
				list_view_articles.setVisibility(View.VISIBLE);
				txt_nothing.setVisibility(View.GONE);
			}
			else
			{
				list_view_articles.setVisibility(View.GONE);
				txt_nothing.setVisibility(View.VISIBLE);
			}
            updateAdapter();
		}
		else if( clicked_cat.loaded){
			list_view_articles.setVisibility(View.GONE);
			txt_nothing.setVisibility(View.VISIBLE);
            invalidateAdapter();
		}
		else
		{
			list_view_articles.setVisibility(View.GONE);
			txt_title.setVisibility(View.GONE);
		}
			
		
		// Only this variant attaches the scroll listener, so load-more starts working once it has
		// run.
		list_view_articles.setOnScrollListener(this);

		
	    mCurrentCat = clicked_cat;
	}

	public void setTitleText(String title) {
		txt_title.setText(title);
		txt_title.setVisibility(View.VISIBLE);		
	}

	/**
	 * Same display logic for a given list with no category. mCurrentCat is unchanged, and the
	 * title is shown in every case.
	 */
	public void loadPosts(List<Post> posts, String title) {
		Log.i("frag","frag load");
		list_view_articles.setVisibility(View.GONE);
		txt_title.setVisibility(View.GONE);
        mListAdapter.clear();
		layout_loading.setVisibility(View.GONE);
		if(posts != null) {
			if(posts.size()>0)
			{
                mListAdapter.addAll(posts);
				list_view_articles.setVisibility(View.VISIBLE);
				txt_nothing.setVisibility(View.GONE);
			}
			else
			{
				list_view_articles.setVisibility(View.GONE);
				txt_nothing.setVisibility(View.VISIBLE);
			}
            updateAdapter();
		}
		else {
			list_view_articles.setVisibility(View.GONE);
			txt_nothing.setVisibility(View.VISIBLE);
            invalidateAdapter();
		}

		txt_title.setText(title);
		txt_title.setVisibility(View.VISIBLE);
		
	}	
	
	/**
	 * Swaps the category and its contents together. txt_title stays hidden here.
	 */
	public void reloadPosts(Category clicked_cat, List<Post> list_posts)
	{
		list_view_articles.setVisibility(View.GONE);
		txt_title.setVisibility(View.GONE);
        mListAdapter.clear();
		mCurrentCat = clicked_cat;
		layout_loading.setVisibility(View.GONE);
		if(list_posts != null) {
			if(list_posts.size()>0)
			{
                mListAdapter.addAll(list_posts);
				list_view_articles.setVisibility(View.VISIBLE); 
				txt_nothing.setVisibility(View.GONE);
			}
			else
			{
				list_view_articles.setVisibility(View.GONE);
				txt_nothing.setVisibility(View.VISIBLE);
			}
            updateAdapter();
		}
		else {
			list_view_articles.setVisibility(View.GONE);
			txt_nothing.setVisibility(View.VISIBLE);
            invalidateAdapter();
		}

	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mPostSelectedListener != null) {
            if(mMopubAdapter != null) {
                // Grid positions count ad slots; getOriginalPosition maps one back to the index in
                // the posts adapter before it reaches the listener.
                position = mMopubAdapter.getOriginalPosition(position);
            }
            mPostSelectedListener.onPostSelected(position);
        }
	}

	public void setSelectable(boolean selectable) {
		if(selectable) {
			list_view_articles.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		} else {
			list_view_articles.setChoiceMode(GridView.CHOICE_MODE_NONE);
		}
	}

	/**
	 * True when there is no grid or no child views, or when position 0 is visible with its top
	 * edge at 0.
	 */
	public boolean isAtTop() {
		boolean atTop = false;
		
		if(list_view_articles == null || list_view_articles.getChildCount() == 0) {
			atTop = true;
		} else {
			int firstVisiblePosition = list_view_articles.getFirstVisiblePosition();

			if (firstVisiblePosition <= 0) {
				if (list_view_articles.getChildAt(firstVisiblePosition) == null)
					atTop = true;
				else if (firstVisiblePosition == 0 && list_view_articles.getChildAt(firstVisiblePosition).getTop() == 0)
					atTop = true;
			}
		}

		return atTop;
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

		// No fetch is started without a network connection.
		if (CommonFunctions.hasInternet(getActivity().getApplicationContext()))
		{
			// The end is off screen, so a later return to it may fetch even if the count is
			// unchanged.
			if (firstVisibleItem + visibleItemCount < totalItemCount)
					oldCount=0;
			// Fires when the last item is visible and no fetch is running. For example, with first
			// 10, visible 5 and total 15, 10 + 5 == 15 triggers a fetch.
			if(totalItemCount > 1 && (firstVisibleItem + visibleItemCount) == totalItemCount && !loadingMore)
			{
				// If the previous fetch added nothing, the total stays at 15 and no new fetch
				// starts until the user scrolls away and back.
				if(totalItemCount!=oldCount)
				{
					oldCount=totalItemCount;		
					loading_more.setVisibility(View.VISIBLE);
					// The network fetch runs off the UI thread; the spinner shown just above is
					// hidden by refreshUiAfterLoadingMore.
					Thread thread = new Thread(null, loadMoreListItems);
				    thread.start();			
				}
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}	
	
	/**
	 * Runs on the worker thread. It does nothing when mCurrentCat is null.
	 */
	private Runnable loadMoreListItems = new Runnable() {
	    @Override
	    public void run() {

		   if(mCurrentCat!=null)
			{
		    loadingMore=true;	
	    	loadMoreCount++;
	    	Integer post_start=null;
	    	int posts_by_request = 15;
	    	// loadMoreCount was just incremented, so it is always above 0 and post_start is never null.
	    	// With 15 per request, the first load-more asks from offset 15 and the second from 30.
	    	if(loadMoreCount>0)
	    		post_start=loadMoreCount*posts_by_request;
	    	// The "all posts" category is recognised by its display name and fetched with
	    	// Config.ALL_POSTS instead of a slug.
	    	// The application stands in for the activity, which is gone once the user leaves.
	    	if(mCurrentCat.getName().equals(BaseApplication.getInstance().getResources().getString(R.string.cat_title_all_posts)))
	    		list_posts = CommonFunctions.getPostsByCategory(BaseApplication.getInstance(), Config.ALL_POSTS, post_start);
	    	else
	    		list_posts = CommonFunctions.getPostsByCategory(BaseApplication.getInstance(),mCurrentCat.getSlug(), post_start);
	    	// Cleared before the UI is refreshed, so onScroll can start the next fetch.
	    	loadingMore=false;
			// Posted only while attached and visible. Otherwise the spinner stays until onResume
			// runs the same refresh.
			Activity activity = getActivity();
			if(activity!=null && isVisible())
			activity.runOnUiThread(returnRes);
			
			}
	    }
	};

	
	
	/**
	 * Carries refreshUiAfterLoadingMore onto the UI thread, where adapter changes must happen.
	 */
	private Runnable returnRes = new Runnable() {

	    @Override
	    public void run() {
	        refreshUiAfterLoadingMore();
	    }
	};

    /**
     * Always hides the spinner, and appends only a non-empty batch. Setting list_posts to null
     * stops a later onResume from adding the same batch twice. When a batch is present,
     * mCurrentCat's article list must be non-null.
     */
    private void refreshUiAfterLoadingMore() {
        loading_more.setVisibility(View.GONE);
        if(list_posts!=null && list_posts.size()>0 && mListAdapter != null) {
            mListAdapter.addAll(list_posts);
            mCurrentCat.getList_articles().addAll(list_posts);
            list_posts=null;
            updateAdapter();
            // Saves a page holding only this category, now with the added posts, on a separate
            // thread so the database write stays off the UI thread.
            final CategoryPage cat_pages=new CategoryPage();
            cat_pages.getList_categories().add(mCurrentCat);
            new Thread() {
                @Override
                public void run() {
                    CommonFunctions.storeCatPageInDb(cat_pages, BaseApplication.getInstance());
                }
            }.start();
        }
    }

    /**
     * Used when there is no data to show (null list); updateAdapter is used when the contents
     * changed.
     */
    private void invalidateAdapter(){
        if ( mMopubAdapter != null ) {
            mMopubAdapter.notifyDataSetInvalidated();
        }
        else {
            mListAdapter.notifyDataSetInvalidated();
        }
    }

    private void updateAdapter(){
        if ( mMopubAdapter != null ) {
            mMopubAdapter.notifyDataSetChanged();
        }
        else {
            mListAdapter.notifyDataSetChanged();
        }
    }
}
