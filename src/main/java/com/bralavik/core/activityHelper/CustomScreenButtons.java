package com.bralavik.core.activityHelper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bralavik.core.AppActivityBase;
import com.bralavik.core.BralaVikHelper;
import com.bralavik.core.LoadingDialog;
import com.bralavik.core.type.ScreenOptionsBase;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.BitmapDownloaderDiskCache;
import com.bralavik.core.utils.Utils;

import java.io.BufferedInputStream;
import java.util.ArrayList;

/**
 * A helper class for managing the addition and retrieval of custom screen buttons/icons on the right (upper right) side. 
 * Can be used to customize menu/actionbar information on a per-screen basis
 */
public class CustomScreenButtons extends ABBase {
	/**
	 * 24 * 3600 * 10 = 864,000 seconds.
	 */
	private static final int CACHE_DURATION_SEC = 24 * 3600 * 10;	// 10 days
	private static final boolean DEBUG_LOGGING_ENABLED = true;

	private AppConfigurationBase mAppConfiguration;
	private BralaVikHelper mBralaVikHelper;
	private LoadingDialog mLoadingDialog;
	private int mCurrentItemIdStartIndex;
	private ArrayList<ScreenOptionsBase.CustomElement> mCustomScreenButtons = null;
	private boolean mCustomElementsReady = false;
	private BitmapDownloaderDiskCache mBitmapDownloader;
	private ArrayList<String> mDownloadedImageFiles;
	/**
	 * Increased on each setScreenButtons; download results carrying an older id are dropped.
	 */
	private int mDownloadTaskId = 0;
	private Activity mActivity;
    private AppActivityBase.BralaVikWrapperHandler mUiHandler;
	
	public CustomScreenButtons(AppActivityBase.BralaVikWrapperHandler uiHandler, Activity activity, AppConfigurationBase appConfig, BralaVikHelper bralaVikHelper, LoadingDialog loadingDialog) {
		this.mUiHandler = uiHandler;
		this.mBitmapDownloader = new BitmapDownloaderDiskCache("custom-screen-buttons", activity, appConfig, CACHE_DURATION_SEC);
		this.mActivity = activity;
		this.mBralaVikHelper = bralaVikHelper;
		this.mAppConfiguration = appConfig;
		this.mLoadingDialog = loadingDialog;
	}
	

	public void populateMenuItems(Menu menu, int itemIdStartIndex) {
		mCurrentItemIdStartIndex = itemIdStartIndex;

		// create the custom buttons on the right (upper right)
		if (mCustomElementsReady && mCustomScreenButtons != null) {
			for (int i=0; i < mCustomScreenButtons.size(); i++) {
				// A button gets a menu item only when a non-empty downloaded file exists at its
				// own index. Other buttons are left out, leaving gaps in the id range.
				if (mDownloadedImageFiles != null && mDownloadedImageFiles.size() > i && !Utils.isEmpty(mDownloadedImageFiles.get(i))) {
					BufferedInputStream fileContents = ABFileUtils.readFileContentsAsStream(mDownloadedImageFiles.get(i));
					Bitmap bmp = ABImage.getBitmapFromInputStream(fileContents);
					bmp = ABImage.resizeBitmap(mActivity, bmp, mCustomScreenButtons.get(i).widthDp, mCustomScreenButtons.get(i).heightDp, false);
		
					// Id is itemIdStartIndex + i, the same offset onOptionsItemSelected subtracts.
					MenuItem mi = menu.add(Menu.NONE, itemIdStartIndex + i, Menu.NONE, mCustomScreenButtons.get(i).title);
					mi.setIcon(new BitmapDrawable(mActivity.getResources(), bmp));
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		}
	}

	/**
	 * Returns whether item from CustomScreenButtons helper was handled
	 * @param itemId
	 * @return
	 */
	public boolean onOptionsItemSelected(int itemId) {
		boolean handledInMenuHelper = false;
		
		// Before the buttons are ready, or with none set, no item id is claimed.
		if (mCustomElementsReady && mCustomScreenButtons != null && mCustomScreenButtons.size() > 0) {
			if (mCurrentItemIdStartIndex >= 0 && itemId >= mCurrentItemIdStartIndex && itemId < (mCurrentItemIdStartIndex + mCustomScreenButtons.size())) {
				// number selected
				int clickedItemIndex = itemId - mCurrentItemIdStartIndex;
				ScreenOptionsBase.CustomElement customElement = mCustomScreenButtons.get(clickedItemIndex);
				logMsg("customElement pos " + clickedItemIndex + " clicked");
				
				// handle the clicked url
				if (!Utils.isEmpty(customElement.action.ttUrl)) {
					mBralaVikHelper.handleCustomUrl(customElement.action.ttUrl, mAppConfiguration, mLoadingDialog, customElement.action.actionJson);
				}
				handledInMenuHelper = true;
			}
		}
		return handledInMenuHelper;
	}

	/**
	 * customScreenButtons must not be null. Replaces any earlier buttons and supersedes their
	 * pending download.
	 */
	public void setScreenButtons(final ArrayList<ScreenOptionsBase.CustomElement> customScreenButtons) {
		// Increased before starting downloads, so an earlier request that finishes later cannot
		// overwrite these buttons.
		mDownloadTaskId++;
		// While false, populateMenuItems adds nothing and clicks are not handled.
		mCustomElementsReady = false;
		mCustomScreenButtons = customScreenButtons;

		// download images of all buttons
		ArrayList<BitmapDownloaderDiskCache.DownloadImageInfo> imagesToDownload = new ArrayList<BitmapDownloaderDiskCache.DownloadImageInfo>();

		for (int i=0; i < customScreenButtons.size(); i++) {
			if (!Utils.isEmpty(customScreenButtons.get(i).customIcon)) {
				BitmapDownloaderDiskCache.DownloadImageInfo image = mBitmapDownloader.new DownloadImageInfo();
				image.imageUrl = customScreenButtons.get(i).customIcon;
				image.performResize = true;
				image.resizeWidthDp = customScreenButtons.get(i).widthDp;
				image.resizeHeightDp = customScreenButtons.get(i).heightDp;
				imagesToDownload.add(image);
			}
		}
		
		if (imagesToDownload.size() > 0) {
			mBitmapDownloader.downloadImages(mDownloadTaskId, imagesToDownload, new BitmapDownloaderDiskCache.OnDownloadCompleteListener() {
				@Override
				public void onComplete(int downloadTaskId, boolean success, ArrayList<String> downloadedFiles, boolean cancelled) {
					// proceed only if it's still the same taskId (coming back results from previous download list is ignored)
					if (downloadTaskId == mDownloadTaskId && success) {
						// the files come in the order of the buttons that have an icon, so each
						// button gets its own file, and a button without an icon gets none
						mDownloadedImageFiles = new ArrayList<String>();
						int fileIndex = 0;
						for (int i=0; i < customScreenButtons.size(); i++) {
							mDownloadedImageFiles.add(Utils.isEmpty(customScreenButtons.get(i).customIcon) ? null : downloadedFiles.get(fileIndex++));
						}
						mCustomElementsReady = true;
						notifyMenuInvalidate();
					}
				}
			});
		} else {
			// no images to download, immediately refresh
			mDownloadedImageFiles = null;
			mCustomElementsReady = true;
			notifyMenuInvalidate();
		}
		
	}
	
	private void notifyMenuInvalidate() { 
		Message msg = new Message();
		// message asking the handler to invalidate the options menu
		msg.what = AppActivityBase.BralaVikWrapperHandler.MSG_INVALIDATE_MENU;
		mUiHandler.sendMessage(msg);
	}
	
	@Override
	protected String getLogTag() {
		return "CustomScreenButtons";
	}

	@Override
	protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
	}
}
