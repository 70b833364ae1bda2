/*
 * Loads a MoPub interstitial when the settings name mopub as the platform and give an interstitial
 * unit id. Otherwise it does nothing.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.SharedPreferences;

import com.mopub.mobileads.MoPubInterstitial;

public class AdsController {
	/** Loads an interstitial when the mopub platform and a unit are set, shown once loaded. */
	public static void showInterstial(Activity activity, final boolean showWhenLoaded) {
		SharedPreferences preferences = Utils.SettingsUtils.getSettingsPreference(activity);
		String adUnitId = preferences.getString("android_interstitial_ad_unit_id", "");
		if (preferences.getString("advertising_platform", "").equals("mopub") && adUnitId.length() > 0) {
			MoPubInterstitial interstitial = new MoPubInterstitial(activity, adUnitId);
			interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
				@Override
				public void onInterstitialLoaded(MoPubInterstitial loaded) {
					// When showWhenLoaded is false the ad is loaded but this listener never shows
					// it.
					if (showWhenLoaded) {
						loaded.show();
					}
				}
			});
			interstitial.load();
		}
	}
}
