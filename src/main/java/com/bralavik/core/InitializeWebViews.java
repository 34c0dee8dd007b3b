package com.bralavik.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileUtils;

import java.io.File;

/**
 * Prepares WebView storage (app cache, DOM storage, database) by loading one page in a throwaway
 * WebView, then reports the result through a listener.
 */
public class InitializeWebViews extends ABBase
{
	static private final boolean mDebugLoggingEnabled = false;

	private AppConfigurationBase mAppConfiguration;

	@Override
	protected boolean isLoggingEnabled()
	{
		return mDebugLoggingEnabled;
	}

	public interface WebViewInitializationFinishedListener
	{
		/**
		 * 
		 * @param state indicates whether the process was successful (true=success. false=failed)
		 */
		void webViewInitializationFinished(boolean state);
	}

	private WebViewInitializationFinishedListener mWebViewInitializationFinishedListener;
	
	/**
	 * Will validate that the webview is configured
	 * @param activity 
	 * @param appConfiguration 
	 * @param forceSettingsCheck
	 *            - Force the check to occur and reset the webview
	 *            configuration
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void initialize(Context activity, AppConfigurationBase appConfiguration, boolean forceSettingsCheck, WebViewInitializationFinishedListener webViewInitializationFinishedListener)
	{
		// Stored before the validity check because webViewFilesAreValid reads mAppConfiguration.
		mWebViewInitializationFinishedListener = webViewInitializationFinishedListener;
		mAppConfiguration = appConfiguration;
		
		// Validate the configuration of the webview
		// If the file is not set, then configure it
		// and it should be a remote workflow
		if (!forceSettingsCheck && webViewFilesAreValid(activity))
		{
			// all good, everything set
			logMsg("WebView files are valid, no initialization needed");
			
			// On this path the listener is called synchronously. On the other path it fires later
			// from the WebViewClient callbacks.
			mWebViewInitializationFinishedListener.webViewInitializationFinished(true);
		}
		else
		{
			logWarning("WebView files are NOT valid, going to perform initialization, forceInitialize=" + forceSettingsCheck);

			WebView tmpWebView = new WebView(activity);

				// delete current applicationCache DB
				String appCachePath = Global.getWebViewAppCachePath(activity, appConfiguration);
				String appCacheFile = appCachePath + File.separator + Global.getWebViewAppCacheFileName(activity);
				// Deleting the existing cache file makes the WebView create a new one in
				// appCachePath.
				if(ABFileUtils.fileExists(appCacheFile))
				{
					logWarning("Deleting file:" + appCacheFile);
					ABFileUtils.deleteFile(appCacheFile);
				}

				// Paths and storage flags are set before loadUrl so the page load uses these
				// folders.
				tmpWebView.getSettings().setAppCachePath(appCachePath);
				tmpWebView.getSettings().setAppCacheEnabled(true);

				tmpWebView.getSettings().setDomStorageEnabled(true);

				String dbPath = Global.getWebViewDBPath(activity, appConfiguration);

				logWarning("Setting dbPath to:" + dbPath);
				tmpWebView.getSettings().setDatabasePath(dbPath);
				tmpWebView.getSettings().setDatabaseEnabled(true);

				tmpWebView.getSettings().setJavaScriptEnabled(true);

				// for debugging
				tmpWebView.setWebChromeClient(new WebChromeClient()
				{
					public boolean onConsoleMessage(ConsoleMessage cm)
					{
						logMsg("onConsoleMessage: " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
						// Returning true marks the console message as handled, so default console
						// handling is skipped.
						return true;
					}
				});

				tmpWebView.setWebViewClient(new WebViewClient()
				{
					/**
					 * The listener hears once: a failed load calls onPageFinished after
					 * onReceivedError, and redirects can call onPageFinished more than once.
					 */
					private boolean mReported = false;

					@Override
					public void onPageFinished(WebView view, String url)
					{
						// Success is reported once the initialization page finishes loading.
						logMsg("onPageFinished:" + url);
						
						// Notify that initialization is successful
						if (!mReported) {
							mReported = true;
							mWebViewInitializationFinishedListener.webViewInitializationFinished(true);
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
					{
						logError("Unable to initialize webview" + " failingUrl=" + failingUrl + ", errorCode=" + errorCode + ", description=" + description);
						
						// Notify that initialization failed
						if (!mReported) {
							mReported = true;
							mWebViewInitializationFinishedListener.webViewInitializationFinished(false);
						}
					}

				});

				logMsg("Going to load URL :" + Global.getWebViewInitializationUrl(appConfiguration));
				tmpWebView.loadUrl(Global.getWebViewInitializationUrl(appConfiguration));
		}
	}

	/*
	 * Validates that the files configured for webview are available
	 */
	private boolean webViewFilesAreValid(Context activity)
	{
		boolean filesAreValid = false;

		// Check that the folder exists
		logMsg("Checking folder : " + Global.getWebViewAppCachePath(activity, mAppConfiguration) + File.separator + Global.getWebViewAppCacheFileName(activity));
		// The path is recomputed here, so it follows the storage state at the time of the check.
		File fi = new File(Global.getWebViewAppCachePath(activity, mAppConfiguration), Global.getWebViewAppCacheFileName(activity));
		// A missing or zero-length cache file counts as invalid and triggers initialization.
		if (fi.exists() && fi.length() > 0)
		{
			// has a file, so we are valid, in theory
			filesAreValid = true;
		}
		
		return filesAreValid;
	}

	@Override
	protected String getLogTag()
	{
		return "InitializeWebViews";
	}

}
