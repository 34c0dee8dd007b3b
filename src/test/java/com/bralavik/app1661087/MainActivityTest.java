package com.bralavik.app1661087;

import static com.bralavik.core.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.bralavik.core.R;
import com.bralavik.core.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity mActivity;
	private WebView mWebView;

	@Before
	public void start() throws Exception {
		TestSupport.startServer();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bralavik.app1661087");
		mActivity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		mWebView = (WebView) mActivity.findViewById(R.id.webView);
		waitFor(() -> shadowOf(mWebView).getLastLoadDataWithBaseURL() != null && menu(mActivity).size() > 0);
	}

	@Test
	public void startPageArrivesInTheWebView() throws Exception {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(mWebView).getLastLoadDataWithBaseURL();
		assertTrue(page.baseUrl.startsWith("http://appsite.example/en/mobile_view/?AppId=1661087"));
		assertTrue(page.data.contains("setToolbarOptions"));
		System.out.println("MENU " + menu(mActivity).size() + " " + menu(mActivity).getItem(0).getTitle());
		View splash = mActivity.findViewById(R.id.splashImage);
		assertEquals(View.VISIBLE, splash.getVisibility());
		shadowOf(mWebView).getWebViewClient().onPageFinished(mWebView, page.baseUrl);
		waitFor(() -> splash.getVisibility() == View.GONE);
	}
}
