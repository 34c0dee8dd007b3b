/*
 * Keeps one content server per JVM and routes the app's HTTP to it through the JVM proxy
 * properties. Before each test it also clears the database helper singleton. waitFor advances the
 * main looper in small steps until a condition holds, failing after 15 seconds of wall-clock time.
 * menu, item and click reach the ActionBarSherlock menu through reflection so tests can select
 * items by title.
 */
package com.bralavik.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.bralavik.core.db.DbHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.ContentServer;

/** Shared by the tests: the stand-in content server behind the JVM proxy settings, waiting, and ABS menus. */
public final class TestSupport {
	private static ContentServer sServer;

	/** Starts the stand-in server once per JVM on a free port and points the app's HTTP at it. */
	public static synchronized void startServer() throws Exception {
		// Port 0 lets the server pick a free port; the port it actually got is read back for the
		// proxy setting.
		if (sServer == null) {
			sServer = ContentServer.start(0, new File("stubs/server/data"));
			// Plain Java HTTP connections honour these properties, so requests to any host reach
			// the local server.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
		}
		// each test has its own files, so the DB helper of an earlier test must not be reused
		Field dbHelper = DbHelper.class.getDeclaredField("sDbHelper");
		dbHelper.setAccessible(true);
		if (dbHelper.get(null) != null) {
			((DbHelper) dbHelper.get(null)).close();
		}
		// Cleared so the next lookup builds a helper on this test's files.
		dbHelper.set(null, null);
	}

	/** Runs the main looper (and its clock) until the condition holds, background tasks included. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Moves the main looper clock ahead by 50 ms and runs whatever is due by then,
			// including results posted by background tasks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The real sleep gives worker threads time to make progress between looper steps.
			Thread.sleep(20);
		}
	}

	/** The options menu as ActionBarSherlock built it. */
	public static Menu menu(Activity activity) throws Exception {
		// Reads the sherlock helper from the activity and then its wrapped menu, searching the
		// superclasses for each private field.
		Object sherlock = field(activity, "mSherlock");
		return ((MenuWrapper) field(sherlock, "mMenu")).unwrap();
	}

	public static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Titles are trimmed before the comparison.
			if (item.getTitle() != null && item.getTitle().toString().trim().equals(title)) {
				return item;
			}
			// Submenus are searched depth-first, and the matching inner item is returned, not its
			// parent.
			if (item.hasSubMenu() && item(item.getSubMenu(), title) != null) {
				return item(item.getSubMenu(), title);
			}
		}
		return null;
	}

	public static void click(Activity activity, String title) throws Exception {
		MenuItem item = item(menu(activity), title);
		assertTrue("no menu item " + title, item != null);
		// Selects the item through onMenuItemSelected with the options panel id, as the framework
		// does on a tap.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	private static Object field(Object owner, String name) throws Exception {
		// Walks up the class chain so that fields declared in a base class are found.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException ex) {
				// look further up
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}
}
