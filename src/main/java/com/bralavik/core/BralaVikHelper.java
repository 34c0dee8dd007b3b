package com.bralavik.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.view.Gravity;

import com.bralavik.core.activities.VideoActivity;
import com.bralavik.core.activityHelper.DialogWithWebPage;
import com.bralavik.core.audioPlayer.ABAudioPlayer;
import com.bralavik.core.dataAccess.AppDetailsDownloader;
import com.bralavik.core.type.AppDetails;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.DiskCacheIndex;
import com.bralavik.core.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The log calls used throughout are inherited; the two overrides at the end give the base class
 * its tag and on/off flag.
 */
public class BralaVikHelper extends ABBase {
	
	/**
	 * Filled only by parseAppVerJson. Only androidCalcVersion is compared to decide a reload.
	 * serverJsonResponse keeps the raw text so getStartPage can write it to the cache unchanged.
	 */
	public class AppVersion {
		public String appVersion=null;
		public String jsVersion=null;
		public String calcVersion=null;
		public String androidCalcVersion=null;	
		public String serverJsonResponse = null;
	}
	
	/**
	 * Returned by getStartPage. isValid fails when the start page is null (offline with no cache,
	 * or a failed fetch) or no version could be read from either the server or the cache.
	 */
	public class StartPageAppResult {
		public String startPageHtml = null;
		public AppVersion appVersion = null;
		/**
		 * Set true whenever a server fetch of the page is attempted, even one that returns
		 * nothing.
		 */
		public boolean versionChanged = false;
		
		public boolean isValid() {
			return (startPageHtml!=null && appVersion!=null);
		}
	}
	
	/**
	 * Null after the one-argument constructor; getAppVersionUrl and getStartPageUrl dereference
	 * it, so setAppConfiguration must come first for those paths.
	 */
	private AppConfigurationBase mAppConfiguration;
	private Context mContext;
	private static final boolean DEBUG_LOGGING_ENABLED = true;
	/**
	 * When true and a saved version exists, getStartPage skips the network version check and
	 * relies on the cached version.
	 */
	private boolean mSkipAppVersionCheck = false;
	/**
	 * The running external-file download, kept so the progress dialog's cancel listener can stop
	 * it; cleared in the completion callback.
	 */
	private ABFileDownloader.DownloadFileTask mExtFileDownloader = null;
	/**
	 * Replaced on every gotoApp call.
	 */
	private AppDetailsDownloader mAppDetailsDownloader;
	private ABAudioPlayer mAudioPlayer = null; 
	
	public BralaVikHelper(Context context) {
		this(context, null);
	}

	public BralaVikHelper(Context context, AppConfigurationBase appConfiguration) {
		mContext = context;
		mAppConfiguration = appConfiguration;
		
		if (mAppConfiguration!=null && !mAppConfiguration.isAppReadyToSubmit()) {
			mSkipAppVersionCheck = false;
		}
	}
	
	/**
	 * Returns the constructor's context; the dialogwebpage action casts it to Activity, so that
	 * action needs an Activity here.
	 */
	protected Context getCurrentActivity(){
		return mContext;
	}

	public void setAppConfiguration(AppConfigurationBase appConfiguration) {
		mAppConfiguration = appConfiguration;
	}

	/**
	 * Uses the disk cache by default.
	 */
	public void gotoApp(int appId, AppConfigurationBase callerAppConfiguration, LoadingDialog loadingDialog) {
		gotoApp(appId, callerAppConfiguration, loadingDialog, true);
	}
	
	/**
	 * Fetches details for one app asynchronously, then in onComplete builds a new
	 * AppConfigurationSimple from the caller's configuration. It sets id, title, colours and
	 * images, and starts the activity from getAppActivityFromConfigClass with that configuration
	 * and the cache flag as extras.
	 */
	public void gotoApp(final int appId, final AppConfigurationBase callerAppConfiguration, final LoadingDialog loadingDialog, final boolean useDiskCache) {

		// The downloader takes an array; a single id is wrapped, and onComplete accepts exactly
		// one result.
		int[] appIds = { appId };
		
		// Details are cached in this app id's appDetails.json bundle file in DATA storage.
		mAppDetailsDownloader = new AppDetailsDownloader(mContext, mAppConfiguration, appIds, useDiskCache,
				ABFileUtils.getAbsoluteFile(mContext, ABFileUtils.getBundleFile("appDetails.json", appId), ABFileUtils.FileStorage.DATA),
				new AppDetailsDownloader.OnCompleteListener() {
					@Override
					public void onComplete(ArrayList<AppDetails> appDetails) {
						logMsg("gotoApp(). onComplete called");
	            		if (loadingDialog!=null) {
	            			loadingDialog.hideProgressDialog();
	            		}
						
	            		// Any other outcome (null, empty, or more than one entry) is reported as a
	            		// failure.
	            		if (appDetails!=null && appDetails.size()==1) {
	            			AppConfigurationSimple newAppConfiguration = new AppConfigurationSimple(callerAppConfiguration, mContext);
	                		AppDetails appDetailsItem = appDetails.get(0);
	                		newAppConfiguration.setAppId(appDetailsItem.appId);
	                		newAppConfiguration.setAppTitle(appDetailsItem.title);
	                		// Colors arrive as hex without "#", e.g. "FF0000" becomes "#FF0000".
	                		// Color.parseColor throws IllegalArgumentException on anything it
	                		// cannot read, and the app is not opened.
	                		try {
	                			newAppConfiguration.setAppTitleColor(Color.parseColor("#"+appDetailsItem.titleColor));
	                			newAppConfiguration.setAppTitleBgColor(Color.parseColor("#"+appDetailsItem.titleBgColor));
	                		} catch (IllegalArgumentException ex) {
	                			logError("gotoApp(). unreadable title colour for app "+appId+": "+ex.getMessage());
	                			Utils.showError(mContext, mContext.getResources().getString(R.string.couldNotLoadApp));
	                			return;
	                		}
	                		logMsg("setAppTitleBgColor="+appDetailsItem.titleBgColor);
	                		// Null or empty image names leave the new configuration's defaults in
	                		// place.
	                		if (appDetailsItem.splashImage!=null && !appDetailsItem.splashImage.equals("")) {
	                			newAppConfiguration.setAppSplashScreen(new ABImage(appDetailsItem.splashImage, true, newAppConfiguration));
	                		}
	                		if (appDetailsItem.icon!=null && !appDetailsItem.icon.equals("")) {
	                			newAppConfiguration.setAppIcon(new ABImage(appDetailsItem.icon, true, newAppConfiguration));
	                		}
	                		
	                		// The target activity comes from an overridable method, so a subclass
	                		// can swap it.
	                		Intent intent = new Intent(mContext, getAppActivityFromConfigClass());
	                		intent.putExtra(AppActivityFromConfig.BUNDLE_KEY_APP_CONFIG, newAppConfiguration);
	                		intent.putExtra(AppActivityFromConfig.BUNDLE_KEY_USE_DISK_CACHE, useDiskCache);
	                		mContext.startActivity(intent);            			
	            		} else {
	            			logError("gotoApp(). did not manage to retrieve app details for app "+appId);
	            			
	            			Utils.showError(mContext, mContext.getResources().getString(R.string.couldNotLoadApp));
	            		}
	            	}
	            });    
		
		
		// Shown before the async download starts and hidden first thing in onComplete, whatever
		// the outcome.
		if (loadingDialog!=null) {
			loadingDialog.showProgressDialog();
		}
		logMsg("Going to start Async task AppDetailsDownloader");
		mAppDetailsDownloader.startDownload();		
	}
	
	public boolean handleCustomUrl(String url) {
		return handleCustomUrl(url, mAppConfiguration, null);
	}
	
	public boolean handleCustomUrl(String url, AppConfigurationBase appConfiguration, LoadingDialog loadingDialog) {
		return handleCustomUrl(url, appConfiguration, loadingDialog, null);
	}
	
	/**
	 * Returns true only for recognised actions. A non-integer app id, playaudio without exactly
	 * seven segments, an unknown action, or fewer than five segments all return false.
	 */
	public boolean handleCustomUrl(String url, AppConfigurationBase appConfiguration, LoadingDialog loadingDialog, JSONObject jActionParams) {
		boolean handled = false;
		
		// The prefix test trims and lowercases, but the split below uses the raw string.
		if (url.trim().toLowerCase().startsWith("tt://custom/") || url.trim().toLowerCase().startsWith("tt://customurl/") ) {
			String[] urlParts = url.split("/");
			// Segments 0–2 are "tt:", "" and "custom"; 3 is the action and 4 onward the arguments.
			if (urlParts.length>=5) {
				String customAction = urlParts[3].toLowerCase();
				
				if (customAction.equals("launchmultiapp")) {
					int appId;
					logMsg("handleCustomUrl(), AppId="+urlParts[4]);
					if (Utils.isInteger(urlParts[4])) {
						handled=true;
						appId = Utils.getInteger(urlParts[4]);
						
						// The passed configuration, not mAppConfiguration, becomes the caller
						// configuration.
						gotoApp(appId, appConfiguration, loadingDialog);
					} else {
						logMsg("handleCustomUrl(), AppId is NOT integer");
					}
					
				} else if (customAction.equals("playvideo")) {
					handled=true;
					String videoLink = urlParts[4];
					for(int i = 5; i < urlParts.length; i++) {
						videoLink += "/" + urlParts[i];
					}
					playVideo(videoLink.trim());
				} else if (customAction.equals("playaudio")) {
					if (urlParts.length==7) {
						handled=true;
						boolean isStream=false;
						String isStreamStr = urlParts[4];
						String audioLink = Utils.unescapeABParam(urlParts[5],true);
						String audioTitle = Utils.unescapeABParam(urlParts[6], true);					
						// Resolves the unescaped link against the configuration before playing.
						audioLink = Utils.getBralaVikUrl(audioLink, appConfiguration);
						// Only "1" selects a stream; any other flag plays a file.
						if (isStreamStr.equals("1")) {
							isStream = true;
						}
						playAudio(isStream, audioLink.trim(), audioTitle);
					}
				} else if (customAction.equals("startappormarket")) {
					startAppOrMarket(urlParts[4]);
					handled=true;
				} else if (customAction.equals("dialogwebpage")) {
					String page = urlParts[4];
					for(int i = 5; i < urlParts.length; i++) {
						page += "/" + urlParts[i];
					}			
					// Throws ClassCastException when the context is not an Activity.
					DialogWithWebPage dialog = new DialogWithWebPage((Activity)mContext, this);
			    	dialog.show(page);
			    	return true;		    	
				} else if (customAction.equals("mailto:")) {
					String emailAddress = urlParts[4];
					for(int i = 5; i < urlParts.length; i++) {
						emailAddress += urlParts[i];
					}								
					this.openEmailClient("mailto:" + emailAddress);
					return true;		    	
				} else if (customAction.startsWith("mailto:")) {
					//HANDLE MAILTO URLs
					//REMOVE PROTOCOL FROM URL FIRST
					url = url.replaceFirst("(?i)tt://custom/", "");
					url = url.replaceFirst("(?i)tt://customUrl/", "");

					String[] parts = url.split("&body=");
					if (parts.length==2) {
						//REPLACE ALL "=" WITH A SPECIAL CHAR, OTHERWISE THE ENCODING CONVERT THEM
						parts[1] = parts[1].replace("=", "_AB_NQ_EQUALS_SIGN_AB_");
						url = parts[0];
						url += "&body=";
						url += Utils.encodeURLParam(parts[1]);

						openEmailClient(url);
					}
					
					handled = true;
				} else if (customAction.startsWith("http:") || customAction.startsWith("https:")) {
					//LOAD A WEB PAGE
					url = url.replaceFirst("(?i)tt://custom/", "");
					url = url.replaceFirst("(?i)tt://customUrl/", "");
					openExternalUrl(url);
					handled = true;	
				}
			}
		} else if (url.startsWith("mailto:")) {
			this.openEmailClient(url);
			handled = true;
		} else if (url.startsWith("tel:")) {
			this.openPhone(url);
			handled = true;
		} else if (url.startsWith("rtsp:")) {
			//RTSP STREAM
			this.playVideo(url.trim());
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * Starts the intent only if some activity resolves it, which avoids ActivityNotFoundException;
	 * otherwise it just logs.
	 */
	private void openExternalUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
	    final List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent, 0);
	    if (activities.size() > 0) {
	    	mContext.startActivity(intent);
	    } else {
	    	logError("openExternalUrl(). Could not start intent "+url);
		}		
	}
	
	/**
	 * The launch intent is null when the package is not installed or has no launcher entry; the
	 * market: URI is then tried, also behind a resolver check.
	 */
	private void startAppOrMarket(String appPackage) {
		
		//TRY LAUNCHING APP
		Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(appPackage);
		if (launchIntent!=null) {
			mContext.startActivity(launchIntent);
		} else {
			//OPEN GOOGLE MARKET
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String intentUrl="market://details?id="+appPackage; 
			intent.setData(Uri.parse(intentUrl));
		    final List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent, 0);
		    if (activities.size() > 0) {
		    	mContext.startActivity(intent);
		    } else {
		    	logError("startAppOrMarket(). Could not start intent "+intentUrl);
			}		
		}	
	}
  
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in and places no call. Nothing happens
	 * when no dialer resolves.
	 */
	private void openPhone(String phoneUrl) {
		
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneUrl));
	    final List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent, 0);
	    if (activities.size() > 0) {
	    	mContext.startActivity(intent);
	    }
	}
	
	/**
	 * The body marker is the one added in handleCustomUrl. Body "a=b" travels as
	 * "a_AB_NQ_EQUALS_SIGN_AB_b", is decoded by MailTo, and is restored to "a=b". The
	 * message/rfc822 type narrows the chooser to email apps.
	 */
	private void openEmailClient(String mailToUrl) {
		MailTo mailTo = MailTo.parse(mailToUrl);
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
        if (mailTo.getBody() != null) {
        	//RESTORE "=" SIGNS, "_AB_NQ_EQUALS_SIGN_AB_" IS USED IN BRALAVIK FOR "="
        	intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody().replace("_AB_NQ_EQUALS_SIGN_AB_", "="));
        }
        if (mailTo.getSubject() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        }
        if (mailTo.getCc() != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[] { mailTo.getCc() });
        }
        intent.setType("message/rfc822");
        mContext.startActivity(intent);		
	}
	
	public void setAudioPlayer(ABAudioPlayer audioPlayer) {
		mAudioPlayer = audioPlayer;
	}
	
	/**
	 * Returns false with no effect until setAudioPlayer supplies a player. The format comes from
	 * the stream flag alone: streams play as AAC, files as MP3.
	 */
	public boolean playAudio(boolean isStream, String audioUrl, String title) {
		boolean success = false;
		
		if (mAudioPlayer!=null) {
			ABAudioPlayer.AudioType audioType;
			ABAudioPlayer.AudioFormat audioFormat;
			if (isStream) {
				audioType = ABAudioPlayer.AudioType.STREAM;
				audioFormat = ABAudioPlayer.AudioFormat.AAC;
			} else {
				audioType = ABAudioPlayer.AudioType.SONG;
				audioFormat = ABAudioPlayer.AudioFormat.MP3;
			}
			logMsg("Start playing audio, isStream:"+isStream+", url:"+audioUrl);
			mAudioPlayer.play(audioType, audioFormat, audioUrl, title);
			success = true;
		}
		
		return success;
	}

	/**
	 * Ignores null or empty URLs; YouTube watch links are diverted before VideoActivity.
	 */
	private void playVideo(String videoUrl) {
		
		if (videoUrl!=null && !videoUrl.equals("")) {
			if (isYoutubeVideo(videoUrl)) {
				playYoutubeVideo(videoUrl);
			} else {
				logMsg("Going to show video :"+videoUrl);
				Intent videosIntent = new Intent(mContext, VideoActivity.class);
				videosIntent.putExtra("VIDEO_URL", videoUrl);
				mContext.startActivity(videosIntent);
			}
		}
	}
	
	public void playYoutubeVideo(String videoUrl) {

		String youtubeVideoId = Uri.parse(videoUrl).getQueryParameter("v");
		if (youtubeVideoId!=null && !youtubeVideoId.equals("")) {
			
			PackageManager packageManager = mContext.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeVideoId));
			List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
			boolean youtubeAppIsInstalled = list.size() > 0;
			
			if (youtubeAppIsInstalled) {
				mContext.startActivity(intent);
			} else { // No youtube app installed, open youtube in browser
				logMsg("No youtube app is installed, just send the action view intent");
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + youtubeVideoId)));			
			}			
		}
	}
	
	public boolean isYoutubeVideo(String videoUrl) {
		boolean isYoutube = false;
		if (videoUrl.toLowerCase().indexOf("http://youtube.com/watch?v=")==0	|| videoUrl.toLowerCase().indexOf("http://www.youtube.com/watch?v=")==0) {
			isYoutube = true;
		}
		return isYoutube;
	}
	
	public void showPdf(String pdfUrl, int cacheAgeSec) {
		showExternalFile(pdfUrl, "pdf", "application/pdf", cacheAgeSec);
	}
	
	/**
	 * Needs writable external storage. Shows a 0–100 progress dialog whose cancel stops the
	 * download, then downloads into the external cache. On success it opens the file with a viewer
	 * for mimeType.
	 */
	public void showExternalFile(String fileUrl, String fileExt, final String mimeType, final int cacheAgeSec) {

		if (ABFileUtils.isExtStorageWritable()) {
			final ProgressDialog loadingDialog = new ProgressDialog(mContext);
			loadingDialog.setMessage(mContext.getResources().getText(R.string.downloading));
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loadingDialog.setProgress(0);
			loadingDialog.setMax(100);
			loadingDialog.getWindow().setGravity(Gravity.BOTTOM);

			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mExtFileDownloader!=null) {
						mExtFileDownloader.abCancel();
					}
				}
			});		
			loadingDialog.show();
			
			final ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
			final DiskCacheIndex diskCache = DiskCacheIndex.getCacheIndex(mContext, ABFileUtils.FileStorage.EXT_CACHE);
			final String cacheFile = ABFileUtils.getCacheFileNameForUrl(fileUrl, fileExt); 
			// An expired entry's file is dropped before the download is requested at the same
			// path.
			diskCache.deleteFileIfExpired(cacheFile);

			String absCacheFile = diskCache.getAbsCacheFileName(cacheFile);
			
			//DOWNLOAD EXTERNAL FILE
			mExtFileDownloader = fileDownloader.downloadUsingDiskCache(
					fileUrl, absCacheFile, 
					new ABFileDownloader.OnDownloadToDiskCompleteListener() {
						@Override
						public void onComplete(boolean success, String diskCacheFile, boolean cancelled) {
							// Cleared before the dialog goes away, so the field never points at a
							// finished task.
							mExtFileDownloader = null;
							loadingDialog.dismiss();
							if (success) {

								//THE DOWNLOADER FILE TASK HAS TAKEN CARE TO SAVE THE FILE TO DISK, WE JUST NEED TO UPDATE THE CACHE INDEX
								if (cacheAgeSec>0)
									diskCache.put(cacheFile, cacheAgeSec);
								
								
								File file = new File(diskCacheFile);
								Uri path = Uri.fromFile(file);

								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(path, mimeType);
								// The viewer is chosen by MIME type and checked before starting;
								// if none is found a message is shown.
								final List<ResolveInfo> activities = mContext.getPackageManager().queryIntentActivities(intent, 0);
								if (activities.size() > 0) {
									mContext.startActivity(intent);
								} else {
									Utils.showError(mContext, R.string.extFile_no_app_found);
								}
							} else {
								// A user cancel shows no error.
								if (!cancelled) {
									Utils.showError(mContext, R.string.download_file_error);
								}
							}
						}

					},
					new ABFileDownloader.OnProgessUpdateListener() {
						@Override
						public void onProgressUpdate(int progress) {
							loadingDialog.setProgress(progress);
						}
					}
			);
		} else {
			Utils.showError(mContext, R.string.ext_storage_not_available);
		}
	}
	
	
	/**
	 * Calls httpGet inline, so it blocks the calling thread. A reload is needed on full reload,
	 * with no saved version, or when androidCalcVersion differs (saved "12", server "13").
	 * Otherwise, or when offline, the cached page is used. Offline with a cache, it returns the
	 * saved version, the cached HTML and versionChanged false. Offline without one, the HTML is
	 * null and isValid fails.
	 */
	public StartPageAppResult getStartPage(String startUrl, boolean performFullReload) {
		final String startPageFile = ABFileUtils.getCacheFileNameForUrl(startUrl); 

		String htmlContent = null;
		AppVersion latestAppVersion=null;
		AppVersion currentAppVersion=null;
		boolean updateFromServer = false;

		StartPageAppResult result = new StartPageAppResult();
		result.versionChanged = false;
		
		
		AppVersion savedAppVersion = getSavedAppVersion();		
		if (Utils.isConnected(mContext)) {
			
			if (mSkipAppVersionCheck && savedAppVersion != null) {
				latestAppVersion = null;
				logWarning("getStartPage, SKIPPING VERSION CHECK!, in DEBUG MODE");
			} else {
				latestAppVersion = getLatestAppVersion();
				if (latestAppVersion!=null) {
					currentAppVersion = latestAppVersion;
				}
			}
		}
		// The latest version is null when offline, when the check is skipped, or when the fetch or
		// parse failed; the saved version then fills in.
		if (latestAppVersion==null && savedAppVersion!=null) {
			currentAppVersion =savedAppVersion;
		}

		
		
		if (performFullReload) {
			updateFromServer = true;
		} 
		
		if (savedAppVersion==null) {
			updateFromServer = true;
			logWarning("No saved app version, going to update from server (if there is a valid internet connection");
		} else if (savedAppVersion!=null && latestAppVersion!=null){
			// parseAppVerJson never leaves androidCalcVersion null, so equals cannot throw here.
			if (!savedAppVersion.androidCalcVersion.equals(latestAppVersion.androidCalcVersion)) {
				updateFromServer = true;
				logWarning("Saved App version different from the one from server, going to update from server");
			} else {
				logMsg("Saved App version ("+savedAppVersion.androidCalcVersion+") same as the one from server ("+latestAppVersion.androidCalcVersion+"), No need to update from server");
			}
		}		

		
		//IF NO UPDATE IS NEEDED OR THERE IS NO CONNECTION, LET'S LOAD FROM DISK
		if ( !updateFromServer || !Utils.isConnected(mContext)) {
			if (!cacheFileExists(startPageFile)) {
				updateFromServer = true;	
			} else {
				htmlContent = readCacheFile(startPageFile);
			}
		}
		
		// Also covers readCacheFile returning null for a file that exists.
		if (htmlContent==null) {
			//WE DON'T HAVE ANYTHING ON DISK, LET'S GET FROM SERVER
			updateFromServer = true;
		}
		
		if (updateFromServer && Utils.isConnected(mContext)) {
			htmlContent = Utils.httpGet(startUrl);
			result.versionChanged = true;
			if (htmlContent!=null) {
				saveCacheFile(startPageFile, htmlContent);
				
				//UPDATE CACHED VERSION INFO JSON RESPONSE
				if (latestAppVersion!=null && latestAppVersion.serverJsonResponse!=null) {
					String appVersionUrl =  getAppVersionUrl();
					String appVersionCacheFile = ABFileUtils.getCacheFileNameForUrl(appVersionUrl);
					saveCacheFile(appVersionCacheFile, latestAppVersion.serverJsonResponse);
				}
			} else {
				logError("getStartPageHTML, Unable to get remote data from server, there was a problem reading the remote content");
			}
		} else {
			if (updateFromServer) {
				logError("getStartPageHTML, Cannot update from server, there is no internet connection");
			}
		}
		
		result.startPageHtml = htmlContent;
		result.appVersion = currentAppVersion;
		
		return result;
	}
	
	/**
	 * The same string is the request URL and, through getCacheFileNameForUrl, the cache key.
	 * Unpublished mode uses the four-argument getBralaVikUrl.
	 */
	private String getAppVersionUrl() {
		String url = "/simulator/get_app_ver.cfm?app_id="+mAppConfiguration.getAppId();
		if (mAppConfiguration.serveUnpublishedData()) {
			return Utils.getBralaVikUrl(url, mAppConfiguration, true, true);
		} else {
			return Utils.getBralaVikUrl(url, mAppConfiguration);
		}		
	}
	
	/**
	 * Null when no cache file exists or its contents fail to parse.
	 */
	private AppVersion getSavedAppVersion() {
		String url = getAppVersionUrl();
		String cacheFile = ABFileUtils.getCacheFileNameForUrl(url);
		AppVersion appVersion = null;
		if (cacheFileExists(cacheFile)) {
			String cacheContents = readCacheFile(cacheFile);
			appVersion = parseAppVerJson(cacheContents);
		}
		
		return appVersion;
	}

	protected Class getAppActivityFromConfigClass() {
		return AppActivityFromConfig.class;
	}
	
	/**
	 * Null when offline, when the request returns nothing, or when parseAppVerJson rejects the
	 * reply.
	 */
	public AppVersion getLatestAppVersion() {
		
		AppVersion appVersion=null;
		
		if (Utils.isConnected(mContext)) {
			
			String htmlContent = Utils.httpGet(getAppVersionUrl());
			if (htmlContent!=null) {
				appVersion = parseAppVerJson(htmlContent);
			} else {
				logError("[getLatestAppVersion] there was a network connection problem while trying to retrieve latest app version");
			}
		}
		
		return appVersion;
	}
	
	/**
	 * Accepts only replies with SUCCESS true, a result object, and an empty or absent errorMsg.
	 * For example {"SUCCESS":true,"result":{"androidCalcVersion":"7"}} gives androidCalcVersion
	 * "7"; if that key is missing it becomes "".
	 */
	private AppVersion parseAppVerJson(String appVerJson) {
		AppVersion appVersion = null;
		JSONObject jAppVersion=null;
		
		if (appVerJson==null || appVerJson.equals("")) {
			logError("[parseAppVerJson]. The string to parse is empty or null");
			return appVersion;
		} else {
			try {
				jAppVersion = new JSONObject(appVerJson);
			} catch (JSONException ex) {
				logError("[parseAppVerJson]. An exception occurred while decoding json exception: "+ex.getMessage()+". JSON= "+appVerJson);
			}
		}
		

		if (jAppVersion!=null && Utils.getJsonBooleanVal(jAppVersion, "SUCCESS")) {
			JSONObject result = Utils.getJsonObjectVal(jAppVersion, "result");
			if (result!=null) {
				String errorMsg = Utils.getJsonStringVal(result, "errorMsg");
				if (errorMsg==null || errorMsg.equals("")) {
					appVersion = new AppVersion();
					appVersion.appVersion = Utils.getJsonStringVal(result, "appVersion");
					appVersion.jsVersion = Utils.getJsonStringVal(result, "jsVersion");
					appVersion.calcVersion = Utils.getJsonStringVal(result, "calcVersion");
					appVersion.androidCalcVersion = Utils.getJsonStringVal(result, "androidCalcVersion");
					
					//KEEP THE SERVER JSON RESPONSE SO IT CAN BE SAVED IN OUR OWN FILE CACHE
					appVersion.serverJsonResponse = appVerJson;
					
					if (appVersion.androidCalcVersion==null) {
						appVersion.androidCalcVersion = "";
					}
				} else {
					logError("[parseAppVerJson]. Error from server while retrieving getAppVersion: "+errorMsg);
				} 
			}
		}	
		
		return appVersion;
	}
	
	/**
	 * These helpers resolve names under the internal files directory, separate from the external
	 * cache used by showExternalFile.
	 */
	private boolean cacheFileExists(String fileName) {
		return ABFileUtils.fileExists(mContext.getFilesDir() + File.separator + fileName);
	}
	
	private String readCacheFile(String fileName) {
		return ABFileUtils.readFileContents(mContext.getFilesDir() + File.separator + fileName);
	}
	
	/**
	 * Returns false on IOException; getStartPage ignores the result.
	 */
	private boolean saveCacheFile(String fileName, String fileContent) {
		boolean success = false;
		try {
			ABFileUtils.saveToFile(mContext.getFilesDir() + File.separator + fileName, fileContent);
			success = true;
		} catch (IOException ex) {
			logError("saveCacheFile. An error occurred while saving to file: "+fileName+". Exception:"+ex.getMessage());
		}
		
		return success;
	}

	/**
	 * For app id 42 in published mode this passes "/en/mobile_view/?AppId=42&for_app=1" to
	 * getBralaVikUrl. Unpublished mode appends the guest user id and URL-encoded login and uses
	 * the three-argument form.
	 */
	public String getStartPageUrl() {
		String url = "/en/mobile_view/?AppId="+mAppConfiguration.getAppId()+"&for_app=1";
		
		if (mAppConfiguration.serveUnpublishedData()) 	{
			//LOAD THE SIMULATOR
			url += "&app_mode=UNPUBLISHED&guest_user_id="+mAppConfiguration.getABGuestUserId()+"&guest_user_login="+Utils.encodeURLParam(mAppConfiguration.getABGuestUserLogin());
			url = Utils.getBralaVikUrl(url, mAppConfiguration, true);

		} else {
			url = Utils.getBralaVikUrl(url, mAppConfiguration);
		}	
		
		return url;
	}
	
	@Override
	protected String getLogTag() {
		return "BralaVikHelper";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}	
}
