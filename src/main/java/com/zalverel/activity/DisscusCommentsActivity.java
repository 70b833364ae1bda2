package com.zalverel.activity;

/** The post's Disqus thread, from the URL it is given, shown as WebActivity shows a page. */
public class DisscusCommentsActivity extends WebActivity {
}
