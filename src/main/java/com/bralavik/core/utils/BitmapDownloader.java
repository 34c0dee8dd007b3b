/*
 * Loads bitmaps into ImageViews by URL key, keeping decoded bitmaps in a memory cache capped by
 * byte size and an index of each key's download status and the views waiting on it.
 * populateImageView records the latest key each view wants. It then shows a cached bitmap at once,
 * queues the view behind a running download, or starts a new download. When the download ends,
 * imageDownloaded stores the bitmap, marks the key FINISHED and fills only queued views whose
 * latest key still matches. On failure it hides their loading icons and marks the key FAILED. A
 * subclass overriding downloadImage must call markAsDownloading first and imageDownloaded last,
 * because imageDownloaded drops results for keys that have no index entry.
 */
package com.bralavik.core.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABURLRequest;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class BitmapDownloader extends ABBase {
	/**
	 * Status of a key in mIndex; a missing entry, a FAILED one, or a FINISHED one whose bitmap was
	 * evicted all lead populateImageView to start a new download.
	 */
	protected static enum CacheEntryStatus {
		DOWNLOADING, FINISHED, FAILED
	};
	
	private static final boolean DEBUG_LOGGING_ENABLED = false;

	private static final boolean NATIVE_MODE = false;

	/**
	 * Static, so the count is shared by every instance; it goes up when a bitmap is put into a
	 * cache and down in the cache's entryRemoved.
	 */
	private static int iObjectsInCache = 0;

	/**
	 * One index entry per key; imageComponents lists the views waiting on a running download and
	 * is emptied once that download ends, whether it succeeded or failed.
	 */
	private static class CacheDetails {
		public CacheDetails() {
			imageComponents = new ArrayList<ImageWithLoadingIcon>();
		}

		public Bitmap value;
		public CacheEntryStatus status;
		public ArrayList<ImageWithLoadingIcon> imageComponents;
	}

	class ImageWithLoadingIcon {

		public ImageWithLoadingIcon(ImageView _imageView, ProgressBar _loadingIcon) {
			imageView = _imageView;
			loadingIcon = _loadingIcon;
		}

		public ImageView imageView;
		public ProgressBar loadingIcon;
	}

	private LruCache<String, Bitmap> mCache;
	private Hashtable<String, CacheDetails> mIndex = new Hashtable<String, CacheDetails>();
	/**
	 * Maps each view to the last key asked for it, so a download that finishes late does not
	 * overwrite a view that has since asked for another key.
	 */
	private Hashtable<ImageView, String> mViewsToPopulate = new Hashtable<ImageView, String>();

	public boolean allowFadeIn = true;

	/**
	 * maxCacheMemory is in megabytes; 16 gives a limit of 16 * 1024 * 1024 = 16777216, matching
	 * sizeOf, which measures entries in bytes.
	 */
	public BitmapDownloader(int maxCacheMemory) {
		logWarning(new StringBuilder("Going to initialize LruCache with ").append(maxCacheMemory).append(" MB").toString());
		mCache = new LruCache<String, Bitmap>(maxCacheMemory * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// A bitmap 100 pixels high with 400 bytes per row counts as 40000 bytes against
				// the limit.
				return value.getRowBytes() * value.getHeight();
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				iObjectsInCache--;

				super.entryRemoved(evicted, key, oldValue, newValue);
			}

		};
	}

	private void populateImageView(ImageView imageView, ProgressBar loadingIcon, Bitmap bitmap, boolean fadeIn) {
		imageView.setImageBitmap(bitmap);

		if (loadingIcon != null) {
			loadingIcon.setVisibility(View.GONE);
		}
		imageView.setVisibility(View.VISIBLE);
		// The fade runs only when both the caller and allowFadeIn want it; cache hits pass false
		// and appear at once.
		if (fadeIn && allowFadeIn) {
			imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), R.anim.fadein_thumbnail_fast));

		}
	}

	public void clearCache() {
		synchronized (this) {
			mCache.evictAll();
			// A download still in flight finds no entry here in imageDownloaded and discards its
			// bitmap.
			mIndex = new Hashtable<String, BitmapDownloader.CacheDetails>();
			mViewsToPopulate = new Hashtable<ImageView, String>();
		}
	}

	public void clearUnusedCache() {
		logMsg("clearUnusedCache");
		synchronized (this) {
			Enumeration<String> e = mIndex.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				CacheDetails cachedDetails = mIndex.get(key);
				// Keys still in DOWNLOADING have waiting views and are kept; completed or failed
				// keys have empty lists and are dropped.
				if (cachedDetails.imageComponents.size() == 0) {
					// the bitmap may already have been evicted from the memory cache; one that a
					// view still shows is left to the garbage collector, not recycled
					Bitmap cachedBitmap = mCache.get(key);
					if (cachedBitmap != null && !mViewsToPopulate.containsValue(key))
						cachedBitmap.recycle();
					mCache.remove(key);
					mIndex.remove(key);
					logMsg(new StringBuilder("clearUnusedCache().removed key: ").append(key).toString());
				}
			}

		}
	}

	private void removeExistingImageViewFromCache(ImageView view) {
	}

	public void populateImageView(String cacheKey, ImageView imageView, ProgressBar loadingIcon) {
		CacheDetails cachedDetails = null;
		boolean downloadImage;
		synchronized (this) {

			removeExistingImageViewFromCache(imageView);

			// remember the latest url requested for this view
			mViewsToPopulate.put(imageView, cacheKey);
			if (mIndex.containsKey(cacheKey))
				cachedDetails = mIndex.get(cacheKey);
			if (cachedDetails == null)
				downloadImage = true;
			else {
				if (cachedDetails.status == CacheEntryStatus.FINISHED) {
					Bitmap cachedBitmap = mCache.get(cacheKey);

					// The index says FINISHED, but the LRU cache may have evicted the bitmap
					// since, so it is fetched again.
					if (cachedBitmap == null) {
						downloadImage = true;
					} else {
						downloadImage = false;
						populateImageView(imageView, loadingIcon, cachedBitmap, false);
					}
				} else if (cachedDetails.status == CacheEntryStatus.DOWNLOADING) {
					// a download for this url is running, populate this view when it finishes
					downloadImage = false;
					cachedDetails.imageComponents.add(new ImageWithLoadingIcon(imageView, loadingIcon));
				} else if (cachedDetails.status == CacheEntryStatus.FAILED)
					downloadImage = true;
				else
					downloadImage = true;
			}
		}
		// The download starts outside the lock; markAsDownloading takes the lock again to register
		// the view.
		if (downloadImage)
			downloadImage(cacheKey, imageView, loadingIcon);
	}

	protected synchronized void addToCache(String cacheKey, Bitmap bitmap) {
		CacheDetails cacheDetails = mIndex.get(cacheKey);
		// A null bitmap still marks the key FINISHED, but with nothing in mCache the next request
		// for it downloads again.
		if (cacheDetails == null)
			cacheDetails = new CacheDetails();

		cacheDetails.status = CacheEntryStatus.FINISHED;
		mIndex.put(cacheKey, cacheDetails);
		if (bitmap != null) {
			mCache.put(cacheKey, bitmap);
			iObjectsInCache++;
		}
	}

	protected void markAsDownloading(ABURLRequest urlRequest, ImageView imageView, ProgressBar loadingIcon) {
		synchronized (this) {
			CacheDetails cacheDetails = new CacheDetails();
			cacheDetails.status = CacheEntryStatus.DOWNLOADING;
			cacheDetails.imageComponents.add(new ImageWithLoadingIcon(imageView, loadingIcon));
			// The index key is the request URL, so it must equal the cacheKey used by
			// populateImageView; the String overload builds the request from that key.
			mIndex.put(urlRequest.getUrl(), cacheDetails);
		}

	}

	protected void downloadImage(String url, ImageView imageView, ProgressBar loadingIcon) {
		downloadImage(new ABURLRequest(url), imageView, loadingIcon);
	}

	protected void downloadImage(final ABURLRequest urlRequest, final ImageView imageView, ProgressBar loadingIcon) {
		markAsDownloading(urlRequest, imageView, loadingIcon);
		ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
		// Only the status flag decides success; the cancelled flag and headers are ignored.
		fileDownloader.downloadToBitmap(urlRequest,new ABFileDownloader.OnDownloadToBitmapCompleteListener() {
			
			@Override
			public void onComplete(boolean status, Bitmap bitmap, boolean wasCancelled,
					Hashtable<String, String> headerValues) {
				imageDownloaded(status, urlRequest, bitmap);				
			}
		});
	}

	protected void imageDownloaded(boolean status, ABURLRequest urlRequest, Bitmap bitmapDownloaded){
		CacheDetails cacheDetails = mIndex.get(urlRequest.getUrl());
		if (cacheDetails == null) {
			// clearCache ran while the image downloaded
			return;
		}
		if (status) {
			// Views are collected under the lock and populated after it is released, so setting
			// bitmaps and starting animations does not hold the monitor.
			ArrayList<ImageWithLoadingIcon> localActions = new ArrayList<ImageWithLoadingIcon>();
			synchronized (this) {
				mCache.put(urlRequest.getUrl(), bitmapDownloaded);
				iObjectsInCache++;
				cacheDetails.status = CacheEntryStatus.FINISHED;
				// only populate views that still want this url
				for (int i = cacheDetails.imageComponents.size() - 1; i >= 0; i--) {
					ImageView localView = cacheDetails.imageComponents.get(i).imageView;
					if (urlRequest.getUrl().equals(mViewsToPopulate.get(localView))) {
						localActions.add(new ImageWithLoadingIcon(localView, cacheDetails.imageComponents.get(i).loadingIcon));
					}
					cacheDetails.imageComponents.remove(i);					
				}
			}

			for (int i = 0; i < localActions.size(); i++) {
				populateImageView(localActions.get(i).imageView,
						localActions.get(i).loadingIcon, bitmapDownloaded, true);
			}}
		else {
			synchronized (this) {
				// FAILED makes the next populateImageView for this key start a fresh download.
				cacheDetails.status = CacheEntryStatus.FAILED;
				// the waiting views stop showing their loading icons
				for (ImageWithLoadingIcon waiting : cacheDetails.imageComponents) {
					if (waiting.loadingIcon != null) {
						waiting.loadingIcon.setVisibility(View.GONE);
					}
				}
				cacheDetails.imageComponents.clear();
			}
		}
}

	public boolean exists(String cacheKey) {
		return true;

	}

	@Override
	protected String getLogTag() {
		return "BitmapDownloader";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}

	@SuppressWarnings("static-method")
	public void populateRecycledImages(){
		 
	}

	@SuppressWarnings("static-method")
	public static void setMemoryLow() {

	}

}
