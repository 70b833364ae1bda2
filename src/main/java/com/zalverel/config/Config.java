package com.zalverel.config;

public class Config {
	/** Slug of the "all posts" category, which the site answers with every post. */
	public static final String ALL_POSTS = "all";
}
