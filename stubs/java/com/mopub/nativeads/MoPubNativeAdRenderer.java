// Stand-in for the MoPub ads SDK, which is not served: it shows no ads.
package com.mopub.nativeads;

public class MoPubNativeAdRenderer {
	public MoPubNativeAdRenderer(ViewBinder viewBinder) {
	}
}
