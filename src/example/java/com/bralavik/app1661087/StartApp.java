/*
 * Launches the app's main activity the way the launcher would, and waits until the start page has
 * reached the WebView or an error dialog has appeared. It then does by hand the two steps a real
 * WebView would take on its own: it reports the finished page, and it passes the page's toolbar
 * options through the JavaScript bridge. Once the menu has been rebuilt, it prints the action bar
 * title, the menu tree, the page's base URL and first line, and any toast or dialog text.
 */
package com.bralavik.app1661087;

import static com.bralavik.core.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.bralavik.core.R;
import com.bralavik.core.TestSupport;
import com.bralavik.core.WebViewWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android does, with Robolectric as the host and the stand-in content server,
 * and prints the main screen. Not part of the test suite: run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// The server must be running before the activity is built, since onCreate already starts
		// loading the start page.
		TestSupport.startServer();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bralavik.app1661087");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		// Either outcome ends the wait: a page handed to the WebView, or the error alert shown
		// when the start page could not be loaded.
		waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null || ShadowAlertDialog.getLatestDialog() != null);

		// the host's part: the page finished loading, and its script passed its toolbar options
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		if (page != null) {
			// This sends MSG_PAGE_FINISHED to the activity's handler, which hides the splash
			// image.
			shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
			int start = page.data.indexOf("setToolbarOptions('");
			if (start >= 0) {
				// 19 is the length of setToolbarOptions(' so the substring starts at the JSON text
				// and stops just before the closing ');
				String options = page.data.substring(start + 19, page.data.indexOf("');", start));
				((WebViewWrapper.JsInterface) shadowOf(webView).getJavascriptInterface("oABAndroidHTML5")).setToolbarOptions(options);
			}
			// The options arrive as a message, so this waits until the handler has applied them
			// and the rebuilt menu has items and item finds news in it.
			waitFor(() -> menu(activity).size() > 0 && item(menu(activity), "news") != null);
		}

		System.out.println("Action bar title: " + activity.getSupportActionBar().getTitle());
		print(menu(activity), "  ");
		if (page != null) {
			System.out.println("WebView URL: " + page.baseUrl);
			System.out.println("WebView first line: " + page.data.trim().split("\n")[0]);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
	}

	/**
	 * Prints each item's title, then recurses into its submenu with the indent two spaces deeper
	 * per level.
	 */
	private static void print(Menu menu, String indent) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println(indent + "Menu item: " + item.getTitle());
			if (item.hasSubMenu()) {
				print(item.getSubMenu(), indent + "  ");
			}
		}
	}
}
