/*
 * Shows one page's HTML in a web view, with its child pages and a side menu. onCreate finds the
 * Page in one of two ways: by menu index in HomepageActivity.cat_pages_menu, or by id through
 * getPage's recursive search. When no Page is found, it loads the intent URL directly. For a found
 * Page, LoadPageData fetches the content off the UI thread, and onPostExecute renders it or shows
 * an error view with a retry button. Child pages open another PageActivity by id, and addLeftMenu
 * builds the drawer from the same cached menu.
 */
package com.zalverel.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.ml.GTSpirit.R;
import com.zalverel.adapter.PageChildAdapter;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.CategoryPage;
import com.zalverel.object.Page;
import com.zalverel.tools.AdsController;
import com.zalverel.tools.CommonFunctions;
import com.zalverel.tools.EventsTracker;
import com.zalverel.tools.LeftMenu;
import com.zalverel.tools.LinearListView;
import com.zalverel.tools.LoadingBarUtils;
import com.zalverel.tools.MLWebView;
import com.zalverel.tools.OnClickLeftMenu;
import com.zalverel.tools.Utils;
import com.zalverel.views.ZalverelChromeClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class PageActivity extends BaseActivity implements OnClickLeftMenu{
	
	public static String EXTRA_INDEX_PAGE="EXTRA_INDEX_PAGE";
	public static String EXTRA_IS_FROM_MENU="EXTRA_IS_FROM_MENU";
	public static String EXTRA_URL="EXTRA_URL";
	public static String EXTRA_ID="EXTRA_ID";
	/**
	 * Copied from HomepageActivity.cat_pages_menu in addLeftMenu and passed to LeftMenu.
	 */
	private static CategoryPage cat_pages;
	
	private MLWebView webview_page;
	private Page page;
	/**
	 * Menu index of the shown page, 0 on the id path; passed to LeftMenu when a menu item is
	 * clicked.
	 */
	private int indexPage; 
	Button btn_retry_connection;
	RelativeLayout layout_error;
	RelativeLayout layout_loading;
	
	private LinearListView children;
	private boolean showChildren;
	private ActionBar actionBar;
	private LeftMenu leftMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_page);

		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		if(getResources().getBoolean(R.bool.show_page_titles)) {
			actionBar.setDisplayShowTitleEnabled(true);
		} else {
			actionBar.setDisplayShowTitleEnabled(false);
		}
		Utils.ActionBarUtils.setupActionBar(this);
		webview_page=(MLWebView)findViewById(R.id.txt_page);
		webview_page.setup(this);
		
		// Sends page load progress to the loading bar that createProgress sets up later in
		// onCreate.
		webview_page.setWebChromeClient(new ZalverelChromeClient(this, webview_page, this) {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				LoadingBarUtils.setLoadingProgress(PageActivity.this, progress);        
		     }
		 });	
		
		layout_error=(RelativeLayout)findViewById(R.id.layout_error);
		layout_loading=(RelativeLayout)findViewById(R.id.layout_loading);
		btn_retry_connection=(Button)findViewById(R.id.btn_retry_connection);
		
		children = (LinearListView)findViewById(R.id.childList);
		SharedPreferences preferences = getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE);
		// Hierarchical pages are on unless the preference turns them off.
		showChildren = CommonFunctions.getBooleanPreference(preferences, "enable_hierarchical_pages", true);
		
		// Two ways in. A menu index into the cached top-level pages, or a page id with a URL. With
		// hierarchical pages on and the menu cached, the id is looked up in the page tree and the
		// URL is only a fallback.
		if(this.getIntent().hasExtra(EXTRA_INDEX_PAGE) && this.getIntent().hasExtra(EXTRA_IS_FROM_MENU) && HomepageActivity.cat_pages_menu != null)
		{
			this.indexPage=this.getIntent().getIntExtra(EXTRA_INDEX_PAGE, 0);			
			this.getIntent().getBooleanExtra(EXTRA_IS_FROM_MENU, true);
			// The index must be within the cached menu's page list.
			page=HomepageActivity.cat_pages_menu.getList_pages().get(indexPage);
		} else if(this.getIntent().hasExtra(EXTRA_ID)) {
			int pageId = getIntent().getIntExtra(EXTRA_ID, 0);
			String url = getIntent().getStringExtra(EXTRA_URL);
			if(showChildren && HomepageActivity.cat_pages_menu != null) {
				indexPage = 0;
				page = getPage(pageId, HomepageActivity.cat_pages_menu.getList_pages());
				// Id not found in the page tree, so the raw URL is shown. page stays null, so no
				// title is set and LoadPageData does not run.
				if(page == null) {
					webview_page.loadUrl(url);
				}
			} else {
				page = null;
				webview_page.loadUrl(url);
			}
		}

		// Hidden here; onPostExecute gives it to the web view as its child view when the page has
		// children.
		children.setVisibility(View.GONE);
		if(page != null) {
			Utils.ActionBarUtils.setTitle(this, page.title);
			new LoadPageData().execute();
		}

		addLeftMenu();
		
	     LoadingBarUtils.createProgress(this);
	     
	     AdsController.showInterstial(this, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			// Up behaves like back, with the same left_to_right exit animation.
			finish();
			overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
		break;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right, android.R.anim.fade_out);
	}	
	

	@Override
	protected void onResume() {
		super.onResume();
		if(leftMenu != null) {
			// Closes the drawer so that returning to this screen shows the page rather than the
			// menu.
			leftMenu.mDrawerLayout.closeDrawer(leftMenu.layout);
		}
	}
	
    /**
     * Fetches the page content in the background and fills the web view, the error view and the
     * child list on the UI thread.
     */
    private class LoadPageData extends AsyncTask<Void, Void, Void>{
     
    	String data=null;
		/**
		 * These run when the task is built, on the UI thread. ml_link must contain '?', or
		 * construction throws. Its parameters are split at '&'.
		 */
		String url=page.getMl_link();
		String[] array_url=url.split("\\?");
		String[] url_params=array_url[1].split("&");
		/**
		 * Starts with the part before '?'; doInBackground appends the encoded parameters.
		 */
		final StringBuffer buffer = new StringBuffer(array_url[0]);
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        @Override
        protected Void doInBackground(Void... params)
        {
            try {  
            	// Form-encodes each value, so "p?id=a b&x=1" becomes "p?id=a+b&x=1"; a parameter
            	// without '=' stays as it is. The encoded URL is used only by the retry button; the
            	// first fetch uses the raw url.
            	for (int i = 0; i < url_params.length; i++) {
            		// Limit 2 keeps any later '=' in the value: "q=a=b" gives value "a=b", which
            		// is encoded as "a%3Db".
            		String[] param = url_params[i].split("=", 2);
            		buffer.append((i == 0 ? "?" : "&") + param[0] + (param.length > 1 ? "=" + URLEncoder.encode(param[1], "UTF-8") : ""));
            	}
            } catch (UnsupportedEncodingException e) {
            	Crashlytics.logException(e);
            	e.printStackTrace();
			}
            
			// Fetched with the raw url; a null result means failure and selects the error branch.
			data=CommonFunctions.getPageContent(PageActivity.this,page,url);
			
            return null;
        }
 
        @Override
        protected void onPostExecute(Void result) {
        	if(data==null)
        	{	
        		layout_error.setVisibility(View.VISIBLE);
            	
	            btn_retry_connection.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	// Connectivity is checked before retrying; without it only a toast is
	                	// shown.
	                	if(CommonFunctions.hasInternet(getApplicationContext()))
	                	{
	                		layout_error.setVisibility(View.GONE);
	                		layout_loading.setVisibility(View.VISIBLE);
	                		webview_page.reloadPage(PageActivity.this, page, buffer.toString(),layout_error);
	                	}
	                	else
	                		Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_internet), Toast.LENGTH_LONG).show();
	                }
	            });
        	}
        	else {
				// Relative links in the HTML resolve against the configured root URL.
				webview_page.loadDataWithBaseURL(Utils.SettingsUtils.getRootUrl(), data, "text/html", "utf-8", "");
			}
            // Children are listed only when hierarchical pages are enabled and the page has at
            // least one child.
            if (showChildren && page.list_children != null && page.list_children.size() > 0) {
				webview_page.setChildView(children);
				PageChildAdapter listAdapter = new PageChildAdapter(PageActivity.this, R.layout.item_page_child, page.list_children);
				children.setAdapter(listAdapter);
        		children.setOnItemClickListener(new LinearListView.OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView l, View v, int position, long id) {
						// Opens the child by id only; the new activity finds it again through
						// getPage.
						int number = page.list_children.get(position).id;
						Intent i = new Intent(PageActivity.this, PageActivity.class);
						i.putExtra(PageActivity.EXTRA_ID, number);
						startActivity(i);
						overridePendingTransition(R.anim.right_to_left,
								android.R.anim.fade_out);
					}
				});

        		children.setVisibility(View.GONE);
			}
        	// Logs the raw url whether or not the content loaded.
        	EventsTracker.getTracker().trackPageOpen(url);
        }

    }

	/**
	 * Depth-first search. Each page's id is checked, then its children are searched when the
	 * preference is on; the first match wins, and null means no match or an empty list. For
	 * example, for [A(1, [B(2)])] and id 2, A does not match, and the search in [B] returns B.
	 */
	public static Page getPage(int pageId, List<Page> list) {
		Page page = null;
		for(int i = 0; i < list.size(); i++) {
			page = list.get(i);
			if(page.id == pageId) {
				break;
			}
			
			boolean showChildren = CommonFunctions.getBooleanPreference(BaseApplication.getInstance().getApplicationContext().getSharedPreferences("ZalverelPreferences", Context.MODE_PRIVATE),
					"enable_hierarchical_pages", true);
			if(showChildren && page.list_children != null && page.list_children.size() != 0) {
				page = getPage(pageId, page.list_children);
				if(page != null) {
					break;
				}
			}
			// Reset so that a non-matching entry is not returned when the loop ends.
			page = null;
		}

		return page;
	}
	//---------left menu function---------//
	public void addLeftMenu()
	{
		cat_pages=HomepageActivity.cat_pages_menu;
		// Without a cached menu, HomepageActivity is brought to the front, and LeftMenu is still
		// built below with the null menu.
		if(cat_pages==null)
		{
			Intent intent=new Intent(this,HomepageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.right_to_left, android.R.anim.fade_out);
		}
		
		View view = this.getWindow().getDecorView().findViewById(android.R.id.content);
		
		leftMenu = new LeftMenu(view,cat_pages,getApplicationContext(),this,this);
	}


	@Override
	public void OnItemClick(CategoryPage cat_pages, Activity activity, Context context,DrawerLayout mDrawerLayout,ActionBar actionBar,LinearLayout layout,int position) {
			
		// Delegates to LeftMenu, passing the current page's menu index.
		leftMenu.launchPageOrTabs(position, false, indexPage, leftMenu);
		
	}	
	
}
