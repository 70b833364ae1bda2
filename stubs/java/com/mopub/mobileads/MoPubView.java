// Stand-in for the MoPub ads SDK, which is not served: a banner view that shows no ad.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

public class MoPubView extends View {
	private String adUnitId;

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void loadAd() {
	}
}
