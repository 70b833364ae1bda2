// Stand-in for the MoPub ads SDK, which is not served: it shows no ads, so it places none.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {
	public static MoPubClientPositioning newBuilder() {
		return new MoPubClientPositioning();
	}

	public static class MoPubClientPositioning {
		public MoPubClientPositioning enableRepeatingPositions(int interval) {
			return this;
		}

		public MoPubClientPositioning build() {
			return this;
		}
	}
}
