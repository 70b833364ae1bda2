// Stand-in for the MoPub ads SDK, which is not served: a banner view that shows no ad.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

public class MoPubView extends View {
	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd() {
	}
}
