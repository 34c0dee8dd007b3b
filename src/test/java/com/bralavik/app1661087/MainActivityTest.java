/*
 * Robolectric tests that launch the app's main screen after TestSupport.startServer and check what
 * the user sees. They cover the start page and splash, the offline cache, another app passed by
 * configuration, reload, settings, the tab menu, custom buttons, tag items and custom ads. Every
 * activity is started through launch, which returns only once the web view has data and the menu
 * has items. Other apps open through AppActivityFromConfig, with an AppConfigurationSimple in the
 * intent that is copied from the app's AppConfiguration and then changed.
 */
package com.bralavik.app1661087;

import static com.bralavik.core.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralavik.core.AppActivityBase;
import com.bralavik.core.AppActivityFromConfig;
import com.bralavik.core.R;
import com.bralavik.core.SettingsActivity;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.TestSupport;
import com.bralavik.core.WebViewWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity mActivity;
	private WebView mWebView;

	@Before
	public void start() throws Exception {
		TestSupport.startServer();
		// The package's launch intent is passed, so the activity gets the same action and
		// categories as a normal start.
		mActivity = launch(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bralavik.app1661087"));
		mWebView = (WebView) mActivity.findViewById(R.id.webView);
	}

	private static <T extends AppActivityBase> T launch(Class<T> activityClass, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		// Both conditions are checked because the page and the tab menu fill in separately, and
		// later lookups of menu items need both to be there.
		waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null && menu(activity).size() > 0);
		return activity;
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only going offline does anything; passing true leaves the network state as it is.
		if (!online) {
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	@Test
	public void startPageArrivesInTheWebView() throws Exception {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(mWebView).getLastLoadDataWithBaseURL();
		assertTrue(page.baseUrl.startsWith("http://appsite.example/en/mobile_view/?AppId=1661087"));
		assertTrue(page.data.contains("setToolbarOptions"));
		View splash = mActivity.findViewById(R.id.splashImage);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// onPageFinished is called by hand because the shadow web view does not load pages; the
		// splash is expected to hide in response.
		shadowOf(mWebView).getWebViewClient().onPageFinished(mWebView, page.baseUrl);
		waitFor(() -> splash.getVisibility() == View.GONE);
	}

	@Test
	public void offlineTheCachedPageAndTabsShowAndWithoutCacheAnErrorAlert() throws Exception {
		setOnline(false);
		// A second launch with an empty intent, while offline, must show the same page text and
		// tabs as the first online one, so they can only come from the cache.
		MainActivity again = launch(MainActivity.class, new Intent());
		assertEquals(shadowOf(mWebView).getLastLoadDataWithBaseURL().data.trim(), shadowOf((WebView) again.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.trim());
		assertNotNull(item(menu(again), "News"));

		// An app id with no cached data has nothing to show offline, so an error alert is
		// expected.
		Intent other = new Intent().putExtra(AppActivityFromConfig.BUNDLE_KEY_APP_CONFIG, otherAppConfiguration());
		Robolectric.buildActivity(AppActivityFromConfig.class, other).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(mActivity.getString(R.string.errorOcurredLoadingData), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void anotherAppShowsWithItsOwnPageTitleAndTabs() throws Exception {
		Intent intent = new Intent().putExtra(AppActivityFromConfig.BUNDLE_KEY_APP_CONFIG, otherAppConfiguration()).putExtra(AppActivityFromConfig.BUNDLE_KEY_USE_DISK_CACHE, false);
		AppActivityFromConfig other = launch(AppActivityFromConfig.class, intent);
		// The title expected is the one set with setAppTitle in otherAppConfiguration.
		assertEquals("City Guide", other.getSupportActionBar().getTitle().toString());
		assertTrue(shadowOf((WebView) other.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().baseUrl.contains("AppId=1661088"));
		assertNotNull(item(menu(other), "Guide"));
	}

	@Test
	public void reloadFetchesTheStartPageAgain() throws Exception {
		assertNull(item(menu(mActivity), "Reload"));	// a published app has no reload item
		// An anonymous subclass is needed because AppConfigurationSimple has no setter for this
		// flag; its copy constructor takes the false from here.
		AppConfiguration inDevelopment = new AppConfiguration() {
			public boolean isAppReadyToSubmit() {
				return false;
			}
		};
		Intent intent = new Intent().putExtra(AppActivityFromConfig.BUNDLE_KEY_APP_CONFIG, new AppConfigurationSimple(inDevelopment, mActivity));
		AppActivityFromConfig dev = launch(AppActivityFromConfig.class, intent);
		WebView webView = (WebView) dev.findViewById(R.id.webView);
		ShadowWebView.LoadDataWithBaseURL first = shadowOf(webView).getLastLoadDataWithBaseURL();
		click(dev, "Reload");
		// This compares the load objects by reference: a new one appears even when the page text
		// is the same, which the next assertion checks.
		waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != first);
		assertEquals(first.data.trim(), shadowOf(webView).getLastLoadDataWithBaseURL().data.trim());
	}

	@Test
	public void settingsOpenWithTheAppsVersion() throws Exception {
		assertNull(item(menu(mActivity), "Settings"));
		// The subclass turns the settings item on, which plain MainActivity lacks, as the
		// assertion above shows.
		SettingsMainActivity activity = launch(SettingsMainActivity.class, new Intent());
		click(activity, "Settings");
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		assertEquals("v1.0", screen.findPreference("app_version").getSummary().toString());
	}

	/**
	 * Public and static so that Robolectric can create it as an activity.
	 */
	public static class SettingsMainActivity extends MainActivity {
		@Override
		public AppConfigurationBase getAppConfiguration() {
			return new AppConfiguration() {
				public boolean showSettingsMenu() {
					return true;
				}
			};
		}
	}

	private AppConfigurationSimple otherAppConfiguration() {
		// Starts from the app's own configuration so that the colours and images are real, then
		// swaps in another id and title.
		AppConfigurationSimple config = new AppConfigurationSimple(new AppConfiguration(), mActivity);
		config.setAppId(1661088);
		config.setAppTitle("City Guide");
		return config;
	}

	@Test
	public void tabsFillTheMenuAndAPickedTabReachesThePage() throws Exception {
		assertNull(item(menu(mActivity), "Editors"));	// hidden from Android
		waitForAds();
		waitFor(() -> item(menu(mActivity), "Share") != null);	// the first screen's button
		click(mActivity, "News");	// its button has no icon, so it has no item
		// Picking a tab loads a javascript: url into the web view rather than a page; the wait
		// also needs the first screen's button to be gone.
		waitFor(() -> "javascript:oABApp.showScreen('news')".equals(shadowOf(mWebView).getLastLoadedUrl()) && item(menu(mActivity), "Share") == null);
		assertNull(item(menu(mActivity), "Plain"));
		click(mActivity, "Gallery");	// its second button has an icon, its first none
		waitFor(() -> item(menu(mActivity), "Rate") != null);
		assertNull(item(menu(mActivity), "Plain"));
		click(mActivity, "Home");
		waitFor(() -> "javascript:oABApp.showScreen('home')".equals(shadowOf(mWebView).getLastLoadedUrl()) && item(menu(mActivity), "Share") != null);
	}

	@Test
	public void customButtonRunsItsAction() throws Exception {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.reader"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "Store";
		// Registers an activity for the market intent so that starting it resolves in the test.
		shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(market, store);
		waitFor(() -> item(menu(mActivity), "Share") != null);
		click(mActivity, "Share");
		assertEquals(market.getData(), shadowOf(mActivity).getNextStartedActivity().getData());
	}

	@Test
	public void tagItemsFromToolbarOptionsCallThePage() throws Exception {
		String page = shadowOf(mWebView).getLastLoadDataWithBaseURL().data;
		// Cuts the JSON argument out of the page's setToolbarOptions('...') call; 19 is the length
		// of that prefix, so the substring starts just after the opening quote.
		String json = page.substring(page.indexOf("setToolbarOptions('") + 19, page.indexOf("');", page.indexOf("setToolbarOptions('")));
		WebViewWrapper.JsInterface bridge = (WebViewWrapper.JsInterface) shadowOf(mWebView).getJavascriptInterface("oABAndroidHTML5");
		// The bridge method is called directly, with the JSON the page would pass.
		bridge.setToolbarOptions(json);
		waitFor(() -> item(menu(mActivity), "sport") != null);
		click(mActivity, "sport");
		// The expected call carries the app id 1661087 and two string arguments, with a separate
		// untag call for news.
		assertEquals("javascript:oABApp.onTagItem(1661087,'sport','results')", shadowOf(mWebView).getLastLoadedUrl());
		click(mActivity, "news");
		assertEquals("javascript:oABApp.onUntagItem(1661087,'news')", shadowOf(mWebView).getLastLoadedUrl());
	}

	@Test
	public void customAdsShowTheFeedsImage() throws Exception {
		ViewGroup ads = waitForAds();
		String html = shadowOf((WebView) ads.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		// The html is passed as the assertion message, so a failure prints it.
		assertTrue(html, html.contains("href='http://example.org/offer'") && html.contains(".png'"));
		// a feed with the image and the link in sibling elements
		click(mActivity, "Gallery");
		waitFor(() -> shadowOf((WebView) ads.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("href='http://example.org/gallery-offer'"));
		// a screen without ads, picked while another screen's ad downloads, keeps the ads hidden
		click(mActivity, "Home");
		click(mActivity, "News");
		// Waits a fixed 1.5 seconds so that a late ad download has time to show its ad, which must
		// not happen.
		long until = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(View.GONE, ads.getChildAt(0).getVisibility());
	}

	private ViewGroup waitForAds() throws Exception {
		ViewGroup ads = (ViewGroup) mActivity.findViewById(R.id.adPlaceHolder);
		// One child is expected: the ad web view that the tests read with getChildAt(0).
		waitFor(() -> ads.getChildCount() == 1);
		return ads;
	}
}
