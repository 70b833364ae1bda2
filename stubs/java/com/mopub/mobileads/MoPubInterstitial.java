// Stand-in for the MoPub ads SDK, which is not served: an interstitial that loads at once and
// shows nothing.
package com.mopub.mobileads;

import android.app.Activity;

public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);
	}

	private InterstitialAdListener listener;
	private boolean ready;

	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		ready = true;
		if (listener != null) {
			listener.onInterstitialLoaded(this);
		}
	}

	public boolean show() {
		return ready;
	}
}
