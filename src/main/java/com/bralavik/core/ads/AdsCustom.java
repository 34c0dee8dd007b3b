/*
 * Shows a house ad, made of one image with an optional link, inside the placeholder view. showAds
 * stores the screen options, and initUi downloads the ad XML they name. parseXml and readFeed pull
 * the image URL and click URL out of that XML using dotted tag paths from the options.
 * downloadImage then fetches the image into a per-app disk cache, and showWebView renders it as
 * HTML in a WebView. Each asynchronous step checks mAdsShowing first, so a hideAds or onDestroy
 * call midway leads the chain to hide the view instead of showing it.
 */
package com.bralavik.core.ads;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bralavik.core.type.ScreenOptionsBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.DiskCacheIndex;
import com.bralavik.core.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AdsCustom extends AdsBase {
	private final static boolean FORCE_HIDE_ADS = false;
	/**
	 * 60 * 30 = 1800 seconds, which is 30 minutes. This lifetime is given to each downloaded image
	 * when it is put in the disk cache.
	 */
	private final static int CACHE_DURATION_SEC = 60 * 30;
	private final static boolean DEBUG_LOGGING_ENABLED = false;

	private boolean mAdsShowing;
	private boolean mInitialized;
	private WebView mAdView;
	/**
	 * mAdsShowing becomes true only in showAds, together with this field, so the early return in
	 * initUi guarantees this field is assigned before it is read.
	 */
	private ScreenOptionsBase mScreenOptions;
	private String mAdUrl;

	public AdsCustom(Activity activity, int adPlaceHolderResourceId, boolean inLiveMode, AppConfigurationBase appConfig) {
		super(activity, adPlaceHolderResourceId, inLiveMode, appConfig);

		mAdsShowing = false;
		mInitialized = false;
		mAdUrl = null;
		mScreenOptions = null;
	}

	public boolean isVisible() {
		return mAdsShowing;
	}

	/**
	 * Each call starts a new download of the ad XML, even when an ad is already showing.
	 */
	public void showAds(ScreenOptionsBase screenOptions) {
		mAdsShowing = true;
		mScreenOptions = screenOptions;

		initUi();
	}

	/**
	 * Only the view is hidden; downloads in progress carry on and see the cleared flag when they
	 * complete.
	 */
	public void hideAds() {
		mAdsShowing = false;
		if (mAdView != null) {
			mAdView.setVisibility(View.GONE);
		}
	}

	public void initUi() {
		if (mAdsShowing == false) {
			return;
		}

		// Options without custom ads hide any banner left over from an earlier call.
		if (mScreenOptions.hasCustomAds()) {
			getAdXml();
		}
		else {
			hideAds();
		}
	}

	private void getAdXml() {
		if (mScreenOptions.hasCustomAds()) {
			ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
			// Asynchronous. Only a failed download, or hideAds while it ran, hides the ads here;
			// parse results are handled in parseXml.
			fileDownloader.downloadToString(mScreenOptions.customAdsXml, new ABFileDownloader.OnDownloadToStringCompleteListener() {
				public void onComplete(boolean success, String fileContents, boolean fileCanceled, Hashtable<String, String> headerValues) {
					if (success && mAdsShowing) {
						parseXml(fileContents);
					} else {
						hideAds();
					}
				}
			});
		} else {
			hideAds();
		}
	}

	private void downloadImage(CustomAd customAd) {
		ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
		final DiskCacheIndex diskCache = getCacheIndex(getActivity());

		// Remove the cached copy if it has expired
		String ext = ABFileUtils.getFileExtension(customAd.imageUrl);
		// The cache entry is named from the image URL and its extension, and an expired copy is
		// deleted before the download is asked for.
		final String cacheFile = ABFileUtils.getCacheFileNameForUrl(customAd.imageUrl, ext);
		diskCache.deleteFileIfExpired(cacheFile);
		String absCacheFile = diskCache.getAbsCacheFileName(cacheFile);

		// Download to cache file but not in UI thread
		fileDownloader.downloadUsingDiskCache(customAd.imageUrl, absCacheFile, new ABFileDownloader.OnDownloadToDiskCompleteListener() {
			@Override
			public void onComplete(boolean success, final String diskCacheFile, boolean fileCanceled) {
				// The cache entry is recorded in doInBackground, off the UI thread, and
				// onPostExecute then runs on the UI thread, where the WebView may be touched.
				AsyncTask<String, String, String> saveToCacheAndShowWebView = new AsyncTask<String, String, String>() {
					boolean mSuccess = false;

					protected String doInBackground(String... params) {
						mSuccess = success;

						// Store file in disk cache
						if (success) {
							// Only a successful download is recorded with its lifetime, so a
							// failed download leaves no entry.
							diskCache.put(cacheFile, CACHE_DURATION_SEC);
						}
						return cacheFile;
					}

					protected void onPostExecute(String result) {
						// hideAds may have run while the ad downloaded
						if (mSuccess && mAdsShowing) {
							showWebView(diskCacheFile, customAd.url);
						}
						else {
							hideAds();
						}
					}
				};

				// Run in parallel where the executor is available
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					saveToCacheAndShowWebView.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					saveToCacheAndShowWebView.execute();
				}
			}
		});
	}

	private void showWebView(String localFile, String clickUrl) {
		// The placeholder is looked up on every call, so a layout rebuilt since the last ad still
		// receives the view, at full width and customAdsHeight dp converted to pixels.
		ViewGroup layout = (ViewGroup) getActivity().findViewById(getPlaceHolderResourceId());

		// The WebView is created once and reused; on later calls it is only moved out of its old
		// parent, because a view may have only one parent.
		if (mAdView == null) {
			mAdView = new WebView(getActivity());

			// Allow file access
			mAdView.getSettings().setAllowFileAccess(true);

			// Turn off scrollbar
			mAdView.setHorizontalScrollBarEnabled(false);

			// Prevent scrolling
			mAdView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only drags are consumed, so taps still reach the page and the link stays
					// clickable.
					return (event.getAction() == MotionEvent.ACTION_MOVE);
				}
			});
		}
		else if (mAdView.getParent() != null) {
			((ViewGroup) mAdView.getParent()).removeView(mAdView);
		}

		// Add the webview to the view hierarchy
		layout.addView(mAdView,
		               new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                          Utils.convertDpToPixels(getActivity(), mScreenOptions.customAdsHeight)));

		// Use webview.loadDataWithBaseURL to avoid using file paths using a fake "baseUrl"
		String html = "<html><head><style>* {-webkit-tap-highlight-color: rgba(0, 0, 0, 0);}</style></head><body style='padding:0;margin:0;background-color:black;'><center>";
		// Without a click URL the image is shown with no link.
		if (Utils.isEmpty(clickUrl) == false) {
			// The attribute is single-quoted, so quotes are escaped: "a'b" becomes "a&#39;b".
			html += "<a href='" + clickUrl.replaceAll("'", "&#39;") + "' style='padding:0;margin:0'>";
		}
		html += "<img src='file://" + localFile.replaceAll("'", "&#39;") + "' style='padding:0;margin:0;' vspace='0' hspace='0'></img>";
		if (Utils.isEmpty(clickUrl) == false) {
			html += "</a>";
		}
		html += "</center></body></html>";
		mAdView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);

		// Show the actual view
		mAdView.setVisibility(View.VISIBLE);
	}

	// We don't use namespaces
	private static final String ns = null;

	private void parseXml(String xml) {
		ByteArrayInputStream in = null;
		try {
			in = new ByteArrayInputStream(xml.getBytes());
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, "UTF-8");
			// Moves to the root start tag, which readFeed requires to match the first part of the
			// image path.
			parser.nextTag();
			CustomAd customAd = readFeed(parser);

			// When no image URL is found, nothing further happens, and the view keeps its current
			// state.
			if (customAd != null && customAd.isValid()) {
				downloadImage(customAd);
			}
		} catch (XmlPullParserException e) {
			logError("parseXml, XmlPullParserException. " + e.getMessage());
			hideAds();
		} catch (IOException e) {
			logError("parseXml, IOException. " + e.getMessage());
			hideAds();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logError("parseXml, IOException. " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Each tag setting is a four-part dotted path made of root, child, grandchild and attribute.
	 * For example, the settings 'ads.ad.image.src' and 'ads.ad.link.href' on <ads><ad><image
	 * src='a.png'/><link href='h'/></ad></ads> give the current names 'ads.ad.image' and then
	 * 'ads.ad.link', so imageUrl is 'a.png' and url is 'h'. Child and grandchild names match
	 * either path without regard to case. A later matching element replaces a value, even with
	 * null when it lacks the attribute.
	 */
	private CustomAd readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		CustomAd customAd = null;

		String[] imageSplitted = mScreenOptions.customAdsXmlImageTag.split("\\.");
		String[] urlSplitted = mScreenOptions.customAdsXmlUrlTag.split("\\.");
		// A path without exactly four parts yields null, and parseXml then stops without showing
		// anything.
		if (imageSplitted.length != 4 || urlSplitted.length != 4) {
			return customAd;
		}

		// Search for the 1st and 2nd nodes ignoring the rest
		parser.require(XmlPullParser.START_TAG, ns, imageSplitted[0]);
		// The require call above throws XmlPullParserException unless the root tag equals the
		// first part of the image path exactly, and parseXml answers that exception with hideAds.
		String currentName = imageSplitted[0];
		String imageUrl = null;
		String url = null;

		// Each loop ends at the END_TAG that closes its parent, because skip consumes every child
		// element whole.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String firstName = parser.getName();
			// Starts by looking for the first node
			if (firstName.equalsIgnoreCase(imageSplitted[1]) || firstName.equalsIgnoreCase(urlSplitted[1])) {
				// The element's path is checked by prefix against both settings, so one element
				// can supply both attributes when the paths share it.
				currentName = imageSplitted[0] + "." + firstName;

				// Search for the second level nodes
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					String secondName = parser.getName();
					if (secondName.equalsIgnoreCase(imageSplitted[2]) || secondName.equalsIgnoreCase(urlSplitted[2])) {
						currentName = imageSplitted[0] + "." + firstName + "." + secondName;

						// Check if it is the link we want
						if (mScreenOptions.customAdsXmlImageTag.startsWith(currentName)) {
							imageUrl = parser.getAttributeValue(ns, imageSplitted[3]);
						}
						if (mScreenOptions.customAdsXmlUrlTag.startsWith(currentName)) {
							url = parser.getAttributeValue(ns, urlSplitted[3]);
						}
						// consume the element up to its end tag, so its siblings are read next
						skip(parser);
					} else {
						skip(parser);
					}
				}
			} else {
				skip(parser);
			}
		}

		if (imageUrl != null) {
			customAd = new CustomAd(imageUrl, url);
		}
		return customAd;
	}

	/**
	 * Consumes the current element with all its descendants by counting nesting depth. For
	 * example, starting at <a> in <a><b/></a>, depth goes to 2 at <b>, back to 1 at </b> and to 0
	 * at </a>, which leaves the parser on </a>. It must be called on a START_TAG; any other event
	 * throws IllegalStateException.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}

	private static class CustomAd {
		public String imageUrl;
		public String url;

		public CustomAd(String imageUrl, String url) {
			this.imageUrl = imageUrl;
			this.url = url;
		}

		/**
		 * Only the image URL is required; the click URL may be null or empty.
		 */
		public boolean isValid() {
			return Utils.isEmpty(imageUrl) == false;
		}
	}

	/**
	 * Uses the external cache when it is writable and the internal cache otherwise, with a
	 * separate index for each app id.
	 */
	private DiskCacheIndex getCacheIndex(Activity activity) {
		ABFileUtils.FileStorage fileStorage;
		if (ABFileUtils.isExtStorageWritable()) {
			fileStorage = ABFileUtils.FileStorage.EXT_CACHE;
		} else {
			fileStorage = ABFileUtils.FileStorage.CACHE;
		}

		return DiskCacheIndex.getCacheIndex(activity, fileStorage, "customAds-" + getAppConfig().getAppId());

	}

	public void onDestroy() {
		// Clearing the flag first makes pending download callbacks stop instead of showing an ad.
		mAdsShowing = false;
		if (mAdView != null) {
			mAdView.destroy();
		}
	}

	protected String getLogTag() {
		return "AdCustom";
	}

	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
}
