/*
 * A post's images; ArticlesAdapter uses the first one as the row thumbnail.
 */
package com.zalverel.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A post's images. */
public class Medias implements Serializable {
	public List<Image> list_images = new ArrayList<Image>();

	public List<Image> getList_images() {
		return list_images;
	}
}
