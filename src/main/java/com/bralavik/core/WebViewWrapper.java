/*
 * Sets up the main screen's WebView once initialize has stored the activity's helpers and handler:
 * it enables JavaScript, DOM storage, the app cache and database storage, with paths derived from
 * the app configuration. Events go out to the activity as messages to its handler (a finished
 * page, toolbar options), while showScreen, onTagItem and onUntagItem drive the page by loading
 * javascript: URLs.
 */
package com.bralavik.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.ToolbarOptions;
import com.bralavik.core.utils.Utils;

import org.json.JSONObject;

/**
 * The main screen's WebView. Links go to BralaVikHelper.handleCustomUrl (PDFs to showPdf), the page
 * reaches the app through the oABAndroidHTML5 bridge, and the app calls the page's oABApp object.
 */
public class WebViewWrapper extends WebView {
	private BralaVikHelper mBralaVikHelper;
	private AppConfigurationBase mAppConfiguration;
	private LoadingDialog mLoadingDialog;
	private Handler mUiHandler;

	public WebViewWrapper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This must run before any page loads, because until then there is no bridge and no client,
	 * and mUiHandler is null.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public void initialize(AppConfigurationBase appConfiguration, BralaVikHelper bralaVikHelper, LoadingDialog loadingDialog, Handler uiHandler) {
		mAppConfiguration = appConfiguration;
		mBralaVikHelper = bralaVikHelper;
		mLoadingDialog = loadingDialog;
		mUiHandler = uiHandler;

		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setAppCacheEnabled(true);
		getSettings().setAppCachePath(Global.getWebViewAppCachePath(getContext(), appConfiguration));
		getSettings().setDatabaseEnabled(true);
		getSettings().setDatabasePath(Global.getWebViewDBPath(getContext(), appConfiguration));

		addJavascriptInterface(new JsInterface(), "oABAndroidHTML5");

		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String path = Uri.parse(url).getPath();
				if (path != null && path.toLowerCase().endsWith(".pdf")) {
					mBralaVikHelper.showPdf(url, 0);
					// Returning true stops the WebView from loading the PDF itself.
					return true;
				}
				// Other URLs go to the helper, and its result decides whether the WebView loads
				// the URL (false) or leaves it (true).
				return mBralaVikHelper.handleCustomUrl(url, mAppConfiguration, mLoadingDialog);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Tells the activity to hide its splash image.
				mUiHandler.sendEmptyMessage(AppActivityBase.BralaVikWrapperHandler.MSG_PAGE_FINISHED);
			}
		});
	}

	public void showScreen(ScreenDetails screen) {
		// The uid is escaped because it is placed inside a single-quoted JavaScript string.
		loadUrl("javascript:oABApp.showScreen('" + Utils.escapeJavascript(screen.uid) + "')");
	}

	public void onTagItem(int appId, String tag, String tagGroup) {
		// appId is a number and goes in unquoted; tag and tagGroup are escaped because they sit
		// inside single quotes.
		loadUrl("javascript:oABApp.onTagItem(" + appId + ",'" + Utils.escapeJavascript(tag) + "','" + Utils.escapeJavascript(tagGroup) + "')");
	}

	public void onUntagItem(int appId, String tag) {
		loadUrl("javascript:oABApp.onUntagItem(" + appId + ",'" + Utils.escapeJavascript(tag) + "')");
	}

	/**
	 * Exposed to the page as oABAndroidHTML5. Bridge calls arrive on a WebView thread, so the
	 * options are handed to the UI handler.
	 */
	public class JsInterface {
		@JavascriptInterface
		public void setToolbarOptions(String json) {
			JSONObject jToolbarOptions = Utils.getJsonObjectVal(json);
			// When no JSON object comes back, nothing is sent and the menu keeps its previous
			// options.
			if (jToolbarOptions != null) {
				Message msg = new Message();
				msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_TOOLBAR_OPTIONS;
				// The options are parsed here, on the bridge thread; only the finished object
				// crosses to the UI thread.
				msg.obj = new ToolbarOptions(jToolbarOptions);
				mUiHandler.sendMessage(msg);
			}
		}
	}
}
