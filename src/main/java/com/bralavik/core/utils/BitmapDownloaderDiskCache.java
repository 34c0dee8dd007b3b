/*
 * Downloads a batch of images to files and hands their paths to a listener once every image in the
 * batch has finished. Only one batch runs at a time: downloadImages sets a pending count and a
 * result list with one slot per image, then starts each download. Each completion decrements the
 * count and fills its slot with the output path or null. At zero, it passes a copy of the list to
 * the listener and frees the downloader for the next batch. Expired cache files are deleted before
 * each download, and successful files are recorded in the disk index when a positive duration is
 * set.
 */
package com.bralavik.core.utils;

import android.app.Activity;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;

import java.util.ArrayList;

public class BitmapDownloaderDiskCache extends ABBase {

	private static final boolean DEBUG_LOGGING_ENABLED = false;

	private String mDiskCachePrefix;
	private AppConfigurationBase mAppConfiguration;
	private Activity mActivity;
	/**
	 * A value of 0 or less means downloaded files are never registered with the disk index.
	 */
	private int mCacheDurationSec = 0; // seconds
	private int mImagesPendingDownload = 0;
	private OnDownloadCompleteListener mOnComplete = null;
	private ArrayList<String> mCompletedImages = null;
	private boolean mDownloading = false;

	public BitmapDownloaderDiskCache(String diskCachePrefix, Activity activity, AppConfigurationBase appConfiguration, int cacheDurationSec) {
		mDiskCachePrefix = diskCachePrefix;
		mAppConfiguration = appConfiguration;
		mActivity = activity;
		mCacheDurationSec = cacheDurationSec;
	}

	public void clearCachedData() {
		getCacheIndex().clearAll();
	}

	/**
	 * External cache is used when writable, else internal; the index is named prefix, dash, app
	 * id, so prefix thumbs with app id abc gives thumbs-abc.
	 */
	private DiskCacheIndex getCacheIndex() {
		ABFileUtils.FileStorage fileStorage = ABFileUtils.FileStorage.CACHE;
		if (ABFileUtils.isExtStorageWritable())
			fileStorage = ABFileUtils.FileStorage.EXT_CACHE;

		return DiskCacheIndex.getCacheIndex(mActivity,
				fileStorage, new StringBuilder(String.valueOf(mDiskCachePrefix)).append("-")
				.append(mAppConfiguration.getAppId()).toString());
	}

	public void downloadImages(final int downloadTaskId, ArrayList<DownloadImageInfo> images, OnDownloadCompleteListener onComplete) {
		if (mDownloading == false) {
			mDownloading = true;
			// The pending count is set to the full batch size before any download starts, so a
			// callback that fires early cannot reach zero too soon.
			mImagesPendingDownload = images.size();
			mOnComplete = onComplete;
			mCompletedImages = new ArrayList<String>();

			for (int i = 0; i < images.size(); i++) {
				// The slot is added before its download starts, so the callback's set(imagePos)
				// always finds an index in range.
				mCompletedImages.add(null);
				downloadImage(downloadTaskId ,images.get(i), i);
			}
			// an empty batch has nothing to wait for, so it is complete at once
			if (images.size() == 0) {
				mOnComplete.onComplete(downloadTaskId, true, new ArrayList<String>(), false);
				mDownloading = false;
			}
		} else {
			// A call made while a batch runs is dropped after logging, and its listener is never
			// called.
			logError("downloadImages, cannot start downlodimages() because a previous downloadImages is already running");
		}
	}

	private void downloadImage(final int downloadTaskId ,DownloadImageInfo image, final int imagePos) {
		final String cacheFile;
		String remoteImageUrl;
		String fileExtension = ABFileUtils.getFileExtension(image.imageUrl);
		if (image.performResize) {
			remoteImageUrl = Utils
					.getBralaVikUrl(
							new StringBuilder("/getImage.cfm?image=")
							.append(Utils.encodeURLParam(image.imageUrl))
							.append("&iWidth=")
							.append(Utils.convertDpToPixels(mActivity,
									image.resizeWidthDp)).append("&iHeight=")
									.append(Utils.convertDpToPixels(mActivity,
											image.resizeHeightDp)).toString(),
											mAppConfiguration);
		} else {
			remoteImageUrl = Utils.getBralaVikUrl(image.imageUrl,
					mAppConfiguration);
		}

		// The file name comes from the final remote URL, so resized and unresized requests for the
		// same image use names from different URLs.
		cacheFile = ABFileUtils.getCacheFileNameForUrl(remoteImageUrl,
				fileExtension);

		ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
		final DiskCacheIndex diskCache = getCacheIndex();

		// The expired file is removed before the download call so a stale copy is not left at
		// absCacheFile.
		diskCache.deleteFileIfExpired(cacheFile);
		final String absCacheFile = diskCache.getAbsCacheFileName(cacheFile);
		
		fileDownloader.downloadUsingDiskCache(remoteImageUrl,absCacheFile,new ABFileDownloader.OnDownloadToDiskCompleteListener() {
			
			@Override
			public void onComplete(boolean success, String outPutFile,boolean  wasCancelled  ) {
				mImagesPendingDownload--;
				if (success) {
					if (mCacheDurationSec > 0) {
						diskCache.put(cacheFile, mCacheDurationSec);
					}
					mCompletedImages.set(imagePos, outPutFile);
				} else {
					mCompletedImages.set(imagePos, null);

					// Cancelled downloads fail quietly; any other failure shows an error for that
					// image.
					if (wasCancelled == false) {
						Utils.showError(mActivity,R.string.download_file_error);
					}
				}

				// all images of this task are done
				if (mImagesPendingDownload == 0) {
					// The listener gets a copy, in input order, with null for failures, so the
					// list it holds stays unchanged when the next batch builds a new one.
					mOnComplete.onComplete(downloadTaskId,true, new ArrayList<String>(mCompletedImages), false);
					mDownloading = false;
				}				
			}}
		);
	}

	@Override
	protected String getLogTag() {
		return "BitmapDownloaderDiskCache";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}

	public interface OnDownloadCompleteListener {
		public abstract void onComplete(final int downloadTaskId ,boolean complete,
										ArrayList<String> diskCacheFile,
										boolean canceledDownload);
	}

	/**
	 * Resize sizes are in dp and stay -1 until set; isValid accepts a non-empty URL, and when
	 * resizing also needs both sizes above zero.
	 */
	public class DownloadImageInfo {
		public String imageUrl;
		public boolean performResize = false;
		public int resizeWidthDp = -1;
		public int resizeHeightDp = -1;

		private boolean isValid() {
			boolean valid = false;
			if (Utils.isEmpty(this.imageUrl) == false) {
				if (this.performResize == false) {
					valid = true;
				} else if (this.resizeWidthDp <= 0 || resizeHeightDp <= 0) {
					valid = false;
				} else {
					valid = true;
				}
			}

			return valid;
		}
	}

}
