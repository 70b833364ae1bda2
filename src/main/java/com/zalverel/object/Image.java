package com.zalverel.object;

import com.zalverel.tools.Utils;

import java.io.Serializable;

public class Image implements Serializable {
	public String thumb_url;
	public String big_thumb_url;
	public String full_url;

	/** The big thumbnail, resolved against the site root. */
	public String getBig_thumb_url() {
		return Utils.SettingsUtils.resolveUrl(big_thumb_url);
	}

	/** The largest size the image has, resolved against the site root. */
	public String getLargestImageUrl() {
		String url = full_url != null ? full_url : big_thumb_url != null ? big_thumb_url : thumb_url;
		return Utils.SettingsUtils.resolveUrl(url);
	}

	/** Whether the URL is one of this image's sizes. */
	public boolean matchesUrl(String url) {
		return url != null && (url.equals(Utils.SettingsUtils.resolveUrl(full_url))
				|| url.equals(Utils.SettingsUtils.resolveUrl(big_thumb_url))
				|| url.equals(Utils.SettingsUtils.resolveUrl(thumb_url)));
	}
}
