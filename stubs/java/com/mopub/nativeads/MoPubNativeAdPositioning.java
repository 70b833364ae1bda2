// Stand-in for the MoPub ads SDK, which is not served: it shows no ads.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {
	public static MoPubClientPositioning newBuilder() {
		return new MoPubClientPositioning();
	}

	public static class MoPubClientPositioning {
		int interval;

		public MoPubClientPositioning enableRepeatingPositions(int interval) {
			this.interval = interval;
			return this;
		}

		public MoPubClientPositioning build() {
			return this;
		}
	}
}
