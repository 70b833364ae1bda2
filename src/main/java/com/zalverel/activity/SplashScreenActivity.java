package com.zalverel.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.ml.GTSpirit.R;
import com.zalverel.object.CategoryPage;
import com.zalverel.push.Device;
import com.zalverel.tools.CommonFunctions;

/**
 * The launcher: loads the settings, the menu and the homepage posts in the background, then opens
 * the homepage, which takes what it loaded from cat_pages_menu and nothing_to_display.
 */
public class SplashScreenActivity extends BaseActivity {
	public static CategoryPage cat_pages_menu = null;
	public static boolean nothing_to_display = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		new LoadData().execute();
	}

	private class LoadData extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			CommonFunctions.getSettings(SplashScreenActivity.this);
			CategoryPage menu = CommonFunctions.getAllForLeftMenu(getApplicationContext());
			if (menu != null) {
				menu = CommonFunctions.getPostsForHomepage(getApplicationContext(), menu, null);
			}
			nothing_to_display = menu == null;
			cat_pages_menu = menu;
			if (menu != null) {
				Device.getInstance().register();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			startActivity(new Intent(SplashScreenActivity.this, HomepageActivity.class));
			finish();
		}
	}
}
