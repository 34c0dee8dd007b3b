/*
 * Keeps the list of visible screens shown as submenu tabs, gives each tab an icon from a shared
 * in-memory cache or by download, and reports tab clicks and icon readiness to a UI Handler.
 * setItems drops hidden screens, counts the icons still to fetch and starts their downloads. Each
 * download registers its disk cache entry, decodes and resizes the bitmap in an AsyncTask, then
 * lowers the pending count in onPostExecute. When the count reaches zero an invalidate message is
 * sent, so the caller can rebuild the menu with populateSubMenuItems. onOptionsItemSelected maps
 * menu ids back to tab indexes using the start id from the last populate call.
 */
package com.bralavik.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.bralavik.core.activityHelper.ABDrawables;
import com.bralavik.core.type.ScreenDetails;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.DiskCacheIndex;
import com.bralavik.core.utils.Utils;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class MenuHelper extends ABBase {
	/**
	 * 24 * 3600 * 10 = 864000 seconds, passed to diskCache.put as the lifetime of each downloaded
	 * icon file.
	 */
	private final static int CACHE_DURATION_SEC = 24 * 3600 * 10;	// 10 days
	
	private final static boolean DEBUG_LOGGING_ENABLED = false;
	private final static int ICON_WIDTH_DP = 24;
	private final static int ICON_HEIGHT_DP = 24;
	
	private ScreenDetails mCurrentItemDetails;
	/**
	 * Set to 0 by setItems when at least one screen is visible, and to -1 when none is.
	 */
	private int mCurrentItemIndex = -1;

	private Handler mUiHandler;
	private AppConfigurationBase mAppConfiguration;
	private boolean mInitializing = false;
	/**
	 * First menu id used by populateSubMenuItems; setItems resets it to -1 until the menu is
	 * populated again.
	 */
	private int mCurrentItemIdStartIndex = -1;
	/**
	 * Filled by the first loop of setItems before any download starts, so the full total is in
	 * place before a completion can lower it.
	 */
	private int mImagesPendingDownload = 0;	// how many tab icon images pending to download
	/**
	 * Each download copies this value and compares it again in onPostExecute.
	 */
	private int mSetItemsCount = 0;	// downloads of an earlier setItems don't count for a later one
	private ArrayList<ScreenDetails> mItems;
	private int mHandlerMsgOnClick = 0;
	private int mHandlerMsgOnInvalidate = 0;

	// cache for downloaded icon drawables
	private static Hashtable<String, Drawable> sImageCache = null;
	
	/**
	 * The static icon cache is created only by the first instance and is then shared by every
	 * later MenuHelper.
	 */
	public MenuHelper(Handler uiHandler, AppConfigurationBase appConfiguration, int handlerMsgOnClick, int handlerMsgOnInvalidate) {
		logMsg("MenuHelper created");
		
		this.mUiHandler = uiHandler;
		this.mItems = new ArrayList<ScreenDetails>();
		this.mAppConfiguration = appConfiguration;
		this.mHandlerMsgOnClick = handlerMsgOnClick;
		this.mHandlerMsgOnInvalidate = handlerMsgOnInvalidate;

		// initialize static image cache
		if (sImageCache == null) {
			sImageCache = new Hashtable<String, Drawable>();
		}
	} 

	public ScreenDetails getCurrentItemDetails() {
		return this.mCurrentItemDetails;
	}


	/**
	 * Tab i gets id itemIdStartIndex + i, e.g. start 100 with three tabs gives ids 100, 101 and
	 * 102. Icons are attached only when no download is pending, so a menu built earlier shows
	 * titles only until the invalidate message triggers a rebuild.
	 */
	public void populateSubMenuItems(SubMenu subMenu, int itemIdStartIndex) {
		mCurrentItemIdStartIndex = itemIdStartIndex;
		
		// create a menu with each tab
		for (int i=0; i < mItems.size(); i++) {
			MenuItem mi = subMenu.add(Menu.NONE, itemIdStartIndex + i, Menu.NONE, mItems.get(i).tab_title + " ");
			
			if (this.iconsReady()) {
				if (mItems.get(i).icon != null) {
					mi.setIcon(mItems.get(i).icon);
				}
			}
		}
	}
	
	// determine if first tab is the current one (or there are no tabs)
	public boolean isFirstTabShown() {
		if (mItems.size() == 0 || mCurrentItemIndex == 0) 
			return true;
		else
			return false;
	} 
	
	/**
	 * Unlike gotoMenuScreen, this changes the current tab without sending a click message to the
	 * handler.
	 */
	public void setFirstTabAsActive() {
		if (mItems.size() > 0) {
			mCurrentItemIndex = 0;
			mCurrentItemDetails = mItems.get(0);
		}
	}
	
	public ScreenDetails getFirstScreen() {
		ScreenDetails ret = null;
		if (mItems.size() > 0) {
			ret = mItems.get(0);
		}
		return ret; 
	}
	
	public void gotoFirstScreen() {
		gotoMenuScreen(0);
	}

	/**
	 * An index at or above the item count is ignored. The message carries the chosen ScreenDetails
	 * as obj.
	 */
	private void gotoMenuScreen(int itemIndex) {
		// verify range is valid
		if (itemIndex < mItems.size()) {
			Message msg = new Message();
			msg.what = mHandlerMsgOnClick;
			msg.obj= mItems.get(itemIndex);
			mUiHandler.sendMessage(msg);
	
			// save current tab index
			mCurrentItemIndex = itemIndex;
			mCurrentItemDetails = mItems.get(itemIndex);
		}
	}

	/**
	 * Returns whether item from MenuHelper was handled
	 * @param itemId
	 * @return
	 */
	public boolean onOptionsItemSelected(int itemId) {
		boolean handledInMenuHelper = false;
		if (!mInitializing) {
			// Example: start id 100 with 3 items; id 102 gives index 2 and is handled, while id
			// 103 falls outside and returns false. Nothing is handled while setItems is running.
			if (itemId >= mCurrentItemIdStartIndex && itemId < (mCurrentItemIdStartIndex + mItems.size())) {
				// number selected
				int newItemIndex = itemId - mCurrentItemIdStartIndex;
				logMsg("onOptionsItemSelected, mCurrentIndex=" + mCurrentItemIndex + ", newIndex " + newItemIndex);

				logMsg("onOptionsItemSelected. item is not the same as previous selected one, send message to handler");
				gotoMenuScreen(newItemIndex);
				handledInMenuHelper = true;
			}
			
		}
		return handledInMenuHelper;
	}

	/**
	 * Replaces the tab list with the non-hidden screens of arrScreens, makes the first of them
	 * current, and starts icon loading. It sends the invalidate message itself only when no
	 * download is left outstanding.
	 */
	public void setItems(Activity activity, ArrayList<ScreenDetails> arrScreens) {
		mSetItemsCount++;
		mInitializing = true;
		mItems.clear();

		mCurrentItemDetails = null;
		mCurrentItemIdStartIndex = -1;
		mImagesPendingDownload = 0;
		mItems = new ArrayList<ScreenDetails>();
		// how many images to download
		for (int i=0; i < arrScreens.size(); i++) {
			ScreenDetails screenDetails = arrScreens.get(i);
			if (!screenDetails.hideFromAndroid) {
				if (!Utils.isEmpty(screenDetails.iconUrl)) {
					mImagesPendingDownload++;
				}
				// Only the first non-hidden screen is taken as current details.
				if (mCurrentItemDetails == null) {
					mCurrentItemDetails = screenDetails;
				}
			}
		}
		
		// download images for each tab, that is not hidden
		for (int i=0; i < arrScreens.size(); i++) {
			ScreenDetails screenDetails = arrScreens.get(i);
			if (!screenDetails.hideFromAndroid) {
				mItems.add(screenDetails);

				if (!Utils.isEmpty(screenDetails.iconUrl)) {
					// A cache hit lowers the count, because the first loop already counted this
					// icon as pending.
					if (sImageCache.containsKey(screenDetails.iconUrl)) {
						// retrieve from cache
						screenDetails.icon = sImageCache.get(screenDetails.iconUrl);
						// decrease the count
						mImagesPendingDownload--;
					} else {
						// download
						downloadImage(activity, screenDetails.iconUrl, screenDetails);
					}
				}
			}
		}
		
		// set the item index
		if (mItems.size() > 0) {
			mCurrentItemIndex = 0;
		} 
		else {
			mCurrentItemIndex = -1;
		}
		mInitializing = false;
		
		// if all images already downloaded, send invalidate message
		if (mImagesPendingDownload == 0) {
			// Reached when no visible screen has an icon URL or every icon came from the cache;
			// otherwise the last finished download sends this message.
			Message msg = new Message();
			msg.what = mHandlerMsgOnInvalidate;
			mUiHandler.sendMessage(msg);
		}
		
	}
	
	public boolean iconsReady() {
		return (mImagesPendingDownload == 0);
	}
	
	public void clearCachedData(Activity activity) {
		getCacheIndex(activity).clearAll();
	}

	/**
	 * Uses the external cache area when it is writable, else the internal one. The index name
	 * includes the app id, so each app configuration has its own icon cache.
	 */
	private DiskCacheIndex getCacheIndex(Activity activity) {
		ABFileUtils.FileStorage fileStorage;
		if (ABFileUtils.isExtStorageWritable()) {
			fileStorage = ABFileUtils.FileStorage.EXT_CACHE;
		} else {
			fileStorage = ABFileUtils.FileStorage.CACHE;
		}
		return DiskCacheIndex.getCacheIndex(activity, fileStorage, "menuicons-" + mAppConfiguration.getAppId());
	}
	
	private void downloadImage(final Activity activity, final String imageUrl, final ScreenDetails screen) {
		String fileExtension = ABFileUtils.getFileExtension(imageUrl);
		// download through BralaVik's getImage.cfm, which returns the image resized to 64x64
		String remoteImageUrl = Utils.getBralaVikUrl("/getImage.cfm?image=" + Utils.encodeURLParam(imageUrl) + "&iWidth=64&iHeight=64", mAppConfiguration);
		// for dark themed apps, request the tab version of the icon
		if (mAppConfiguration.getTheme() == ABDrawables.Theme.DARK) {
			remoteImageUrl += "&itype=tab";
		}
		// The cache name is derived from the full remote URL, so the dark "&itype=tab" request and
		// the plain request are stored as different files.
		final String cacheFile = ABFileUtils.getCacheFileNameForUrl(remoteImageUrl, fileExtension);
		final ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
		final DiskCacheIndex diskCache = getCacheIndex(activity);
		// Snapshot of the setItems generation this download belongs to, checked later in
		// onPostExecute.
		final int setItemsCount = mSetItemsCount;
		// verify if existing file is already expired (in that case it will be deleted)
		diskCache.deleteFileIfExpired(cacheFile);
		
		String absCacheFile = diskCache.getAbsCacheFileName(cacheFile);
		
		// The listener runs when the file is on disk, or on failure or cancellation; the decode
		// then runs on an AsyncTask so the bitmap work stays off the UI thread.
		fileDownloader.downloadUsingDiskCache(remoteImageUrl, absCacheFile, new ABFileDownloader.OnDownloadToDiskCompleteListener() {
			@Override
			public void onComplete(final boolean success, final String diskCacheFile, final boolean cancelled) {
				
				// post-process in background
				AsyncTask<String, String, Boolean> processBitmap = new AsyncTask<String, String, Boolean>() {
					@Override
					protected Boolean doInBackground(String... params) {
						if (success) {
							// Registers the file in the disk index with the ten-day lifetime so
							// deleteFileIfExpired can remove it later.
							diskCache.put(cacheFile, CACHE_DURATION_SEC);
							
							BufferedInputStream fileContents = ABFileUtils.readFileContentsAsStream(diskCacheFile);
							Bitmap bmp = ABImage.getBitmapFromInputStream(fileContents);
							bmp = ABImage.resizeBitmap(activity, bmp, ICON_WIDTH_DP, ICON_HEIGHT_DP, false);
							// If decoding or resizing yields null, the screen keeps no icon and
							// nothing is cached, but the pending count is still lowered.
							if (bmp != null) {
								screen.icon = new BitmapDrawable(activity.getResources(), bmp);
								
								// add to cache
								sImageCache.put(imageUrl, screen.icon);
							}
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// Results from an earlier setItems neither lower the current count nor
						// show an error.
						if (setItemsCount != mSetItemsCount) {
							// a later setItems counts its own downloads
							return;
						}
						mImagesPendingDownload--;
						// A cancelled download lowers the count without an error message.
						if (!success && !cancelled) {
							// display download error
							Utils.showError(activity, R.string.download_file_error);
						}
						logMsg("onPostExecute mImagesPendingDownload=" + mImagesPendingDownload);
						// if all done, then send notification to invalidate
						if (mImagesPendingDownload == 0) {
							Message msg = new Message();
							msg.what = mHandlerMsgOnInvalidate;
							mUiHandler.sendMessage(msg);
						}
					}
				};

				// resize in background
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// run on the thread pool so tasks can execute in parallel
					processBitmap.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					processBitmap.execute();
				}

			}
		});

	}
	
	
	/**
	 * Existing maps are replaced rather than emptied, so icons already assigned to ScreenDetails
	 * objects stay in place.
	 */
	public static synchronized void clearCache() {
		if (sImageCache != null) {
			sImageCache = new Hashtable<String, Drawable>();
		}
	}
	
	@Override
	protected String getLogTag() {
		return "MenuHelper";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
	
}
