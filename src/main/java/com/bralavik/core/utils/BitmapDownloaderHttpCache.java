/*
 * Adds a disk layer governed by HTTP cache headers to BitmapDownloader. Its downloadImage keeps
 * the parent's bookkeeping, calling markAsDownloading first and imageDownloaded from
 * onPostExecute, but does the work in an AsyncTask. The task drops an expired cache file and
 * decodes the file if present. Otherwise it downloads synchronously, saves the bytes to disk for
 * the max-age taken from Cache-Control or Expires, and decodes them. One DiskCacheIndex, named
 * from the app id, is fetched in the constructor and shared by all tasks.
 */
package com.bralavik.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.ABURLRequest;
import com.bralavik.core.utilType.AppConfigurationBase;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class BitmapDownloaderHttpCache extends BitmapDownloader {
    private static final boolean DEBUG_LOGGING_ENABLED = true;
    private static final boolean RESAMPLE_IMAGES = false;

	private Context mContext;
	private AppConfigurationBase mAppConfig;
	private DiskCacheIndex mDiskCache;

	@Override
	protected String getLogTag() {
		return "BitmapDownloaderHttpCache";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}

	public BitmapDownloaderHttpCache(Context context,
			AppConfigurationBase appConfig) {
		// A quarter of getAvailableMemory is passed to the parent, which reads it as megabytes; a
		// value of 64 gives 16.
		this(context, Utils.getAvailableMemory(context) / 4, appConfig);
	}

	public BitmapDownloaderHttpCache(Context context, int maxCacheMemory,
			AppConfigurationBase appConfig) {
		super(maxCacheMemory);

		mContext = context;
		mAppConfig = appConfig;
		// getCacheIndex reads mContext and mAppConfig, so it must run after both are assigned.
		mDiskCache = this.getCacheIndex();
	}

	/***
	 * Loads the image from the disk cache if present, otherwise downloads it
	 * and stores it on disk for the max-age given by the http cache headers
	 */
	@Override
	protected void downloadImage(final ABURLRequest urlRequest, final ImageView imageView, ProgressBar loadingIcon) {
		markAsDownloading(urlRequest, imageView, loadingIcon);
		
		AsyncTask<String, Integer, Boolean> task = new AsyncTask<String, Integer, Boolean>() {
			
		
			private Bitmap mBitmap = null;
			private boolean mSuccess = false;
			@Override
			protected Boolean doInBackground(String... params) {
			
				
				// first check in disk cache
				String cacheFile = ABFileUtils.getCacheFileNameForUrl(urlRequest.getUrl());
				// The expired file is deleted before the existence check, so a stale file is never
				// decoded.
				mDiskCache.deleteFileIfExpired(cacheFile);
				String absCacheFile = mDiskCache
						.getAbsCacheFileName(cacheFile);
				boolean downloadNeeded = true;
				if (ABFileUtils.fileExists(absCacheFile)) {
					Bitmap bitmapFromCache = ABImage.getBitmapFromFile(absCacheFile); 
					if (bitmapFromCache != null) {
						mBitmap = bitmapFromCache;
						mSuccess = true;
						downloadNeeded = false;
					} else {
						logError(new StringBuilder(
								"Invalid cache file :")
								.append(absCacheFile).append(", url:")
								.append(urlRequest.getUrl())
								.toString());
						// A cache file that exists but decodes to null is downloaded again and, if
						// cacheable, overwritten.
						mSuccess = false;
						downloadNeeded = true;
					}
				} 
				
				if (downloadNeeded) {
					
					
					// These names must match the keys getMaxAgeFromHeaders reads, or no cache
					// lifetime is found.
					urlRequest.addHeaderToReturn("expires");
					urlRequest.addHeaderToReturn("Cache-Control");

					ABFileDownloader.DownloadedFile downloadedFile = ABFileDownloader.getFileDownloader().downloadFileSync(urlRequest);
					if (downloadedFile.fileContents != null) {
						int maxAgeSec = getMaxAgeFromHeaders(downloadedFile.headerValues);
						// A max-age of 0 or less, from no-cache, a missing header or a past
						// Expires date, leaves the image in memory only.
						if (maxAgeSec > 0) {

							// allow rewinding the stream after writing it to disk
							downloadedFile.fileContents.mark(8 * 1024 * 1024);
							boolean writeDiskCacheSuccess = ABFileUtils.saveToFile(
									absCacheFile, downloadedFile.fileContents);
							if (writeDiskCacheSuccess) {
								// The index entry is added only when the file was written, so it
								// never points to a file that was never saved.
								mDiskCache.put(cacheFile, maxAgeSec);
								
							}
							try {
								downloadedFile.fileContents.reset();
							} catch (IOException ex) {
								logWarning(new StringBuilder(
										"downloadImage.onPostExecute failed to reset stream Error:")
										.append(ex.getMessage()).toString());
							}

						}
						// Decoding reads from the reset stream, so the same bytes serve both the
						// disk copy and the bitmap.
						mBitmap = ABImage.getBitmapFromInputStream(downloadedFile.fileContents);
						mSuccess = mBitmap != null;
						if (mSuccess == false) {
							logError(new StringBuilder(
									"Error decoding bitmap, url:")
									.append(urlRequest.getUrl()).toString());
						}

						// we are done with the input stream, close it
						try {
							downloadedFile.fileContents.close();
						} catch (IOException ex) {
							logWarning(new StringBuilder(
									"downloadImage.onPostExecute failed to close stream Error:")
									.append(ex.getMessage()).toString());
						}
					}
					
				}
				
				// The returned value is not used; success travels in mSuccess and the bitmap in
				// mBitmap.
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// onPostExecute runs on the UI thread, so imageDownloaded's view updates happen
				// there.
				imageDownloaded(mSuccess, urlRequest, mBitmap);
			}
			
		};

		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
		// named explicitly to let downloads run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		else
			task.execute(new String[0]);

	}

	/**
	 * Cache-Control wins over Expires; for public, max-age=3600 the parts public and max-age=3600
	 * split, the trimmed name max-age matches and 3600 is returned. If several max-age directives
	 * appear, the last one wins. A Cache-Control without max-age, such as no-cache, gives 0 and
	 * Expires is not read.
	 */
	private int getMaxAgeFromHeaders(Hashtable<String, String> headerValues) {

		int maxAgeSec = 0;

		if (headerValues != null) {
			String cacheControlVal = headerValues.get("Cache-Control");
			if (Utils.isEmpty(cacheControlVal) == false) {
				String[] cacheDirectives = cacheControlVal.trim().split(",");
				for (int i = 0; i < cacheDirectives.length; i++) {
					String[] directiveParts = cacheDirectives[i].split("=");
					if (directiveParts.length == 2) {
						if (directiveParts[0].trim()
								.equalsIgnoreCase("max-age")
								&& Utils.isInteger((directiveParts[1]))) {
							maxAgeSec = Utils.getInteger(directiveParts[1]);
						}
					}
				}
			} else {
				// Expires gives seconds from now: a date 90 seconds ahead yields 90, and a past
				// date yields a negative value that prevents disk caching.
				String expiresVal = headerValues.get("expires");
				if (Utils.isEmpty(expiresVal) == false) {
					try {
						Date expires = DateUtils.parseDate(expiresVal);
						Date now = new Date();						
						// seconds between now and expires
						maxAgeSec =  (int) ((expires.getTime()-now.getTime())/1000);
						
				    } catch (DateParseException e) {
				     // unparseable
				    }
				}
			}
		}

		return maxAgeSec;

	}

	public void clearCachedData() {
		getCacheIndex().clearAll();
	}

	/**
	 * Uses the same storage choice and the name imageHttpCache- plus the app id, so
	 * clearCachedData clears the index this class writes to.
	 */
	private DiskCacheIndex getCacheIndex() {
		ABFileUtils.FileStorage fileStorage = ABFileUtils.FileStorage.CACHE;
		if (ABFileUtils.isExtStorageWritable())
			fileStorage = ABFileUtils.FileStorage.EXT_CACHE;

		return DiskCacheIndex.getCacheIndex(mContext,
				fileStorage, new StringBuilder("imageHttpCache-")
						.append(mAppConfig.getAppId()).toString());
	}
}
