// Stand-in for the MoPub ads SDK, which is not served: it shows no ads.
package com.mopub.nativeads;

import java.util.HashMap;
import java.util.Map;

public class ViewBinder {
	final int layoutId;
	final Map<String, Integer> ids;

	private ViewBinder(Builder builder) {
		layoutId = builder.layoutId;
		ids = builder.ids;
	}

	public static class Builder {
		private final int layoutId;
		private final Map<String, Integer> ids = new HashMap<String, Integer>();

		public Builder(int layoutId) {
			this.layoutId = layoutId;
		}

		public Builder mainImageId(int id) {
			return addExtra("mainImage", id);
		}

		public Builder iconImageId(int id) {
			return addExtra("iconImage", id);
		}

		public Builder titleId(int id) {
			return addExtra("title", id);
		}

		public Builder textId(int id) {
			return addExtra("text", id);
		}

		public Builder callToActionId(int id) {
			return addExtra("callToAction", id);
		}

		public Builder addExtra(String key, int id) {
			ids.put(key, id);
			return this;
		}

		public ViewBinder build() {
			return new ViewBinder(this);
		}
	}
}
