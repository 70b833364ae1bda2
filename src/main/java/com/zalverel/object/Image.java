package com.zalverel.object;

import com.zalverel.tools.Utils;

import java.io.Serializable;

public class Image implements Serializable {
	public String thumb_url;
	public String big_thumb_url;
	public String full_url;

	public String getBig_thumb_url() {
		return big_thumb_url;
	}

	/** The largest size the image has, resolved against the site root. */
	public String getLargestImageUrl() {
		String url = full_url != null ? full_url : big_thumb_url != null ? big_thumb_url : thumb_url;
		return resolve(url);
	}

	/** Whether the URL is one of this image's sizes. */
	public boolean matchesUrl(String url) {
		return url != null && (url.equals(resolve(full_url)) || url.equals(resolve(big_thumb_url))
				|| url.equals(resolve(thumb_url)));
	}

	private static String resolve(String url) {
		return url != null && url.startsWith("/") ? Utils.SettingsUtils.getRootUrl() + url : url;
	}
}
