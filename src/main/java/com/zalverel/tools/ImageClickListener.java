package com.zalverel.tools;

/** Answers taps and long presses on the images of a web view. */
public interface ImageClickListener {
	void launchImages(String url);

	void saveImage(String url);
}
