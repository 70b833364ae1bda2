// Stand-in for the MoPub ads SDK, which is not served: it shows no ads, so the views it would
// bind are not kept.
package com.mopub.nativeads;

public class ViewBinder {
	public static class Builder {
		public Builder(int layoutId) {
		}

		public Builder mainImageId(int id) {
			return this;
		}

		public Builder iconImageId(int id) {
			return this;
		}

		public Builder titleId(int id) {
			return this;
		}

		public Builder textId(int id) {
			return this;
		}

		public Builder callToActionId(int id) {
			return this;
		}

		public Builder addExtra(String key, int id) {
			return this;
		}

		public ViewBinder build() {
			return new ViewBinder();
		}
	}
}
