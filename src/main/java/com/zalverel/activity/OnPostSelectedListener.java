package com.zalverel.activity;

/** Told which post of a list the user tapped. */
public interface OnPostSelectedListener {
	void onPostSelected(int index);
}
