package com.zalverel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.ml.GTSpirit.R;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.ListPostFragment;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.object.Post;
import com.zalverel.tools.Utils;
import com.zalverel.tools.WordpressRequests;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Starts stubs/site_server.py on a copy of stubs/site.json, and drives the app under Robolectric. */
public class TestSite {
	public static final File DATA = new File("target/site.json");
	private static Process server;

	public static void start() throws Exception {
		if (server != null && server.isAlive()) {
			return;
		}
		if (!DATA.exists()) {
			Files.copy(new File("stubs/site.json").toPath(), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		server = new ProcessBuilder("python3", "stubs/site_server.py", "8080", DATA.getPath()).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8080)) {
				return;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("site stand-in did not start");
	}

	public static void stop() throws Exception {
		server.destroy();
		server.waitFor();
	}

	/** Lets the loads that were started finish, on the state they started with. */
	public static void drain() throws Exception {
		for (int i = 0; i < 500; i++) {
			CountDownLatch drained = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
			drained.await();
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				break;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Fresh site data and none of the app's state of an earlier test. */
	public static void reset() throws Exception {
		drain();
				Files.copy(new File("stubs/site.json").toPath(), DATA.toPath(), StandardCopyOption.REPLACE_EXISTING);
		start();
		SplashScreenActivity.cat_pages_menu = null;
		SplashScreenActivity.nothing_to_display = false;
		HomepageActivity.cat_pages_menu = null;
		HomepageActivity.cat_to_display = null;
		setStatic(HomepageActivity.class, "mCurrentDown", 0);
		setStatic(WordpressRequests.class, "client", null);
	}

	/** Changes the stand-in's data: a Python statement on the loaded JSON, named site. */
	public static void editSite(String statement) throws Exception {
		String script = "import json,sys\nsite=json.load(open(sys.argv[1]))\n" + statement
				+ "\njson.dump(site,open(sys.argv[1],'w'))";
		if (new ProcessBuilder("python3", "-c", script, DATA.getPath()).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException(statement);
		}
	}

	/** Stores a setting as the app does when it reads the site's settings. */
	public static void setting(String key, Object value) {
		SharedPreferences.Editor editor = Utils.SettingsUtils.getSettingsPreference(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, for 20 s at most. */
	public static void idleUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Starts the launcher, follows it into the homepage and lets the loads finish. */
	public static HomepageActivity launch() throws Exception {
		HomepageActivity home = follow();
		loaded(home);
		return home;
	}

	/** Starts the launcher and follows it into the homepage, whose loads go on. */
	public static HomepageActivity follow() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		idleUntil(() -> splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(HomepageActivity.class, next).setup().get();
	}

	/** Waits until the homepage shows its error layout or has loaded every category. */
	public static void loaded(HomepageActivity home) throws Exception {
		idleUntil(() -> HomepageActivity.cat_pages_menu == null ? home.findViewById(R.id.layout_error).isShown()
				: HomepageActivity.cat_pages_menu.getList_categories().stream().allMatch(c -> c.loaded));
	}

	/** Titles of the posts on the list the pager shows. */
	public static List<String> visibleTitles(HomepageActivity home) {
		List<String> titles = new ArrayList<String>();
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ListPostFragment && fragment.getUserVisibleHint()) {
				titles.addAll(titles(((ListPostFragment) fragment).list_view_articles));
			}
		}
		return titles;
	}

	public static List<String> titles(GridView grid) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((Post) adapter.getItem(i)).getTitle());
		}
		return titles;
	}
}
