/*
 * Tests how the post screens pass tapped images on to the gallery, the in-app browser screen and
 * the download manager. Each test opens the article at list position 2, whose pager page is the
 * web view tagged 2. A tap makes the web view run a script that calls jsInterface.fillImageArray
 * with newline-joined link targets, newline-joined image sources and the tapped address. The tests
 * play that answer by calling the registered interface directly, then check the intent that the
 * screen started.
 */
package com.zalverel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.ml.GTSpirit.R;
import com.zalverel.TestSite;
import com.zalverel.tools.MLWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
	private static final String ROOT = "http://localhost:8080";
	private static final String A = ROOT + "/images/p33-a.png";
	private static final String B_SMALL = ROOT + "/images/p33-b-small.png";
	private static final String C = ROOT + "/images/p33-c.png";
	/** The script hands on its image links and sources a line each, then the tapped address. */
	private static final String CALL = "jsInterface.fillImageArray(names.join('\\n'), matches.join('\\n'), \"";
	private ArticleActivity article;
	private MLWebView web;

	@Before
	public void setUp() throws Exception {
		TestSite.reset();
		article = ArticleActivityTest.open(TestSite.launch(), 2);
		// Pager pages are found by a tag equal to their position.
		web = article.findViewById(R.id.pager).findViewWithTag(2);
	}

	/** The page's image script answers with its image links (names) and sources (matches). */
	private Intent answer(String names, String matches, String tapped) {
		((ArticleActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("jsInterface"))
				.fillImageArray(names, matches, tapped);
		// getNextStartedActivity takes the intent off Robolectric's queue, so a later call returns
		// null unless another activity has started.
		return shadowOf(article).getNextStartedActivity();
	}

	@Test
	public void tapOnImageOpensTheGalleryAtIt() {
		long now = SystemClock.uptimeMillis();
		// The hit test reports an image at A, and a down followed by an up 50 ms later at the same
		// point counts as a tap.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, A));
		web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// The tap must end by running the fill script for address A.
		assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith(CALL + A + "\")"));

		// Names are link targets: A links to itself, the second image links to a full file, and
		// /?p=32 is a link to a post, not to an image. Matches are the files actually shown.
		Intent intent = answer(A + "\n/images/p33-b.png\n/?p=32", A + "\n" + B_SMALL + "\n" + C, A);
		// The gallery puts the featured full image first. An image link replaces its small source,
		// so /images/p33-b.png is used, while C keeps its own source because its link points to a
		// post. A therefore lands at index 1.
		assertArrayEquals(new String[] { ROOT + "/images/p33-full.png", A, "/images/p33-b.png", C },
				intent.getStringArrayExtra(ImagePagerActivity.EXTRA_IMAGES));
		assertEquals(1, intent.getIntExtra(ImagePagerActivity.EXTRA_POSITION, -1));
		// The gallery must open at that position and page through all four addresses.
		ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();
		ViewPager images = (ViewPager) pager.findViewById(R.id.pager);
		assertEquals(1, images.getCurrentItem());
		assertEquals(4, images.getAdapter().getCount());
	}

	/** The address the image script was last given for the tapped image. */
	private static String scriptAddress(MLWebView view) {
		String script = shadowOf(view).getLastEvaluatedJavascript();
		// Removes the CALL prefix and the two closing characters \") so that only the address is
		// left. For example, …fillImageArray(…, "X/a.png") gives X/a.png.
		return script.substring(script.lastIndexOf(CALL) + CALL.length(), script.length() - 2);
	}

	/** The post's screen as a link in an article opens it. */
	static SingleArticleActivity single(int id) {
		// Uses the same extras that a /?p= link produces: the post id and its full URL.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleArticleActivity.class)
				.putExtra(SingleArticleActivity.EXTRA_ID, id).putExtra(SingleArticleActivity.EXTRA_URL, ROOT + "/?p=" + id);
		return Robolectric.buildActivity(SingleArticleActivity.class, intent).setup().get();
	}

	private static Intent answer(SingleArticleActivity single, String names, String matches, String tapped) {
		// In the single-post screen the article web view is txt_article, not a pager page.
		MLWebView singleWeb = single.findViewById(R.id.txt_article);
		((SingleArticleActivity.JavaScriptInterface) shadowOf(singleWeb).getJavascriptInterface("jsInterface"))
				.fillImageArray(names, matches, tapped);
		return shadowOf(single).getNextStartedActivity();
	}

	@Test
	public void headerImageTapsHandOnItsFullAddress() {
		SingleArticleActivity single = single(33);
		single.findViewById(R.id.article_img).performClick();
		String address = scriptAddress(single.findViewById(R.id.txt_article));
		// With follow_image_links off, answering a header tap opens a plain view of the post's big
		// image, passed as intent data, instead of the gallery.
		assertEquals(ROOT + "/images/p33-big.png", answer(single, A, A, address).getDataString());

		// With the setting on, a header tap in the pager page opens the gallery instead.
		TestSite.setting("follow_image_links", true);
		((View) web.getParent().getParent().getParent()).findViewById(R.id.article_img).performClick();
		Intent viewer = answer(A + "\n/images/p33-b.png\n/?p=32", A + "\n" + B_SMALL + "\n" + C, scriptAddress(web));
		// The viewer opens at its first image, the featured one.
		assertEquals(ROOT + "/images/p33-full.png", viewer.getStringArrayExtra(ImagePagerActivity.EXTRA_IMAGES)[0]);
		assertEquals(0, viewer.getIntExtra(ImagePagerActivity.EXTRA_POSITION, 1));
	}

	@Test
	public void linkToAnOutsidePageGoesToTheWebView() {
		TestSite.setting("follow_image_links", true);
		// The tapped image C links to an outside page, so the answer opens the browser screen at
		// that page.
		Intent intent = answer(A + "\nhttps://example.org/page", A + "\n" + C, C);
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("https://example.org/page", intent.getStringExtra(WebActivity.EXTRA_URL));
		// Only one activity starts, so the gallery does not also open.
		assertNull(shadowOf(article).getNextStartedActivity());
	}

	@Test
	public void anAddressWithACommaKeepsItsPlaceOnBothScreens() {
		// A comma in the address must not split it. Both the pager and the single-post screen must
		// keep three entries with the comma address last, at position 2.
		String comma = ROOT + "/images/p33-d,e.png";
		String[] gallery = { ROOT + "/images/p33-full.png", A, comma };
		for (Intent intent : new Intent[] { answer(A + "\n" + comma, A + "\n" + comma, comma),
				answer(single(33), A + "\n" + comma, A + "\n" + comma, comma) }) {
			assertArrayEquals(gallery, intent.getStringArrayExtra(ImagePagerActivity.EXTRA_IMAGES));
			assertEquals(2, intent.getIntExtra(ImagePagerActivity.EXTRA_POSITION, -1));
		}
	}

	@Test
	public void saveEnqueuesTheDownloadAndOfflineRefuses() {
		// saveImage asks for confirmation first, and confirming must queue one request for A with
		// a Pictures destination and a completion notification.
		article.saveImage(A);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		DownloadManager.Request request = shadowOf(manager).getRequest(0);
		assertEquals(A, shadowOf(request).getUri().toString());
		assertTrue(shadowOf(request).getDestination().getPath().contains("/Pictures/"));
		assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());

		// With no active network, a confirmed save shows the not-saved toast and the request count
		// stays at 1.
		shadowOf((ConnectivityManager) article.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		article.saveImage(C);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(article.getString(R.string.image_not_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(manager).getRequestCount());
	}
}
