/*
 * Manages tag toggle buttons in a menu. It downloads a selected and an unselected icon for each
 * tag through a per-app disk cache, adds menu items for the tags currently available, and toggles
 * a tag when clicked. A click updates a comma-separated selection string and tells the web view.
 * setTags starts the downloads and raises a pending counter that each download callback lowers;
 * tagsReady gates both populateMenuItems and onOptionsItemSelected until every callback has
 * arrived. Menu item ids are the start index recorded by populateMenuItems plus the tag's position
 * in mTags, and onOptionsItemSelected reverses that mapping.
 */
package com.bralavik.core.dataAccess;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bralavik.core.R;
import com.bralavik.core.WebViewWrapper;
import com.bralavik.core.type.TagDetails;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.ToolbarOptions;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.DiskCacheIndex;
import com.bralavik.core.utils.Utils;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TagHelper extends ABBase {
	
	// ---- Defines -------------------------------------------------------------------
	private static final boolean DEBUG_LOGGING_ENABLED = false;
	protected boolean isLoggingEnabled(){return DEBUG_LOGGING_ENABLED;}
	protected String getLogTag(){ return "TagHelper";}
	private static final int CACHE_DURATION_SEC = 864000; // 10 days	
	// ---------------------------------------------------------------------------------
	
	private ArrayList<TagDetails> mTags;
	private AppConfigurationBase mAppConfiguration;
	/**
	 * Counts downloads started but not yet called back, two per tag while loading. Failed
	 * downloads also lower it, so zero does not guarantee that every drawable is set.
	 */
	private int mImagesPendingDownload = 0;
	/**
	 * Stays -1 until populateMenuItems runs, and onOptionsItemSelected handles nothing while it is
	 * negative.
	 */
	private int mCurrentItemIdStartIndex = -1;
	
	public TagHelper(AppConfigurationBase appConfiguration) {
		mTags = new ArrayList<TagDetails>();
		mAppConfiguration = appConfiguration;			
	}
	
	/**
	 * Downloads start before mTags is replaced. Their callbacks write into these same TagDetails
	 * objects, so the drawables end up in the new list.
	 */
	public void setTags(Activity activity, ArrayList<TagDetails> tags) {
		if (tags != null){
			for (int i = 0; i < tags.size(); i ++) {
				downloadImage(activity, tags.get(i).selectedImage, tags.get(i), true);
				downloadImage(activity, tags.get(i).unselectedImage, tags.get(i), false);
			}
		}
		
		// no tags are kept as an empty list
		mTags = (tags != null) ? tags : new ArrayList<TagDetails>();
	}
	
	public boolean onOptionsItemSelected(int itemId, WebViewWrapper webView, ToolbarOptions toolbarOptions) {		
		boolean handled = false;
		
		if (tagsReady()) {
			// With a start index of 100 and 3 tags, ids 100 to 102 are handled, and id 101 toggles
			// mTags.get(1).
			if ( (mTags.size() > 0) && (mCurrentItemIdStartIndex >= 0) && (itemId >= mCurrentItemIdStartIndex) && (itemId < mCurrentItemIdStartIndex + mTags.size())) {
				int clickedItemIndex = itemId - mCurrentItemIdStartIndex;
				TagDetails tag = mTags.get(clickedItemIndex);
				handled = true;
				
				if (toolbarOptions.selectedTags == null)
					toolbarOptions.selectedTags = "";
				
				if (listContainsTag(toolbarOptions.selectedTags, tag.tag)) {
					// It is already selected so remove the tag
					String [] arrSelectedTags = toolbarOptions.selectedTags.split(",");
					String selectedTags = "";
					
					// Rebuilds the selection without the clicked tag, comparing
					// case-insensitively. Walking backwards reverses the remaining order: "a,b,c"
					// minus "b" becomes "c,a".
					for (int i = arrSelectedTags.length - 1; i >= 0; i--) {
						if (!arrSelectedTags[i].equalsIgnoreCase(tag.tag)) {
							if (selectedTags != "")
								selectedTags += ",";
							
							selectedTags += arrSelectedTags[i];
						}
					}
					
					toolbarOptions.selectedTags = selectedTags;
					webView.onUntagItem(mAppConfiguration.getAppId(), tag.tag);	
				}
				else {
					// Passes the group assigned to this tag by the last populateMenuItems call,
					// which may be null.
					webView.onTagItem(mAppConfiguration.getAppId(), tag.tag, tag.selectedTagGroup);					
					
					// For display
					if (!Utils.isEmpty(toolbarOptions.selectedTags))
						toolbarOptions.selectedTags += ",";
					
					toolbarOptions.selectedTags += tag.tag;					
				}				
			}
		}			
		
		return handled;
	}
	
	/**
	 * Exact, case-insensitive match against the comma-separated entries. An empty list or empty
	 * tag gives false.
	 */
	private boolean listContainsTag(String tagList, String tag) {
		boolean contains = false;
		
		if (!Utils.isEmpty(tagList) && !Utils.isEmpty(tag)) {
			List<String> lstTagList = Arrays.asList(tagList.toLowerCase().split(","));
			contains = lstTagList.contains(tag.toLowerCase());
		}
		
		return contains;
	}

	public void populateMenuItems(Menu menu, int itemIdStartIndex, String availableTags, String availableTagGroups, String selectedTags) {
		mCurrentItemIdStartIndex = itemIdStartIndex;
		
		if (tagsReady()) {
			if (!Utils.isEmpty(availableTags)) {				
				List<String> listAvailableTags = Arrays.asList(availableTags.toLowerCase().split(","));
				// Groups are separated by pipes and looked up by the tag's position in mTags, not
				// by its position in availableTags.
				List<String> listAvailableTagGroups = Arrays.asList(availableTagGroups.split("\\|"));
				List<String> listSelectedTags = null;
				
				if (selectedTags != null && !Utils.isEmpty(selectedTags)) {
					listSelectedTags = Arrays.asList(selectedTags.toLowerCase().split(","));
				}
				
				for (int i = 0; i < mTags.size(); i++) {					
					String tag = mTags.get(i).tag.toLowerCase();
					
					// Cleared first so that tags no longer available lose any group from an
					// earlier call.
					mTags.get(i).selectedTagGroup = null;
					
					if (listAvailableTags.contains(tag)) {
						String tagGroup = null;
						
						if (listAvailableTagGroups.size() > i)
							tagGroup = listAvailableTagGroups.get(i);
						
						mTags.get(i).selectedTagGroup = tagGroup;
						
						boolean selected = false;
						
						if (listSelectedTags != null)
							selected = listSelectedTags.contains(tag);
						
						// The id formula matches the mapping in onOptionsItemSelected. Unavailable
						// tags leave gaps in the ids.
						MenuItem mi = menu.add(Menu.NONE, itemIdStartIndex + i, Menu.NONE, mTags.get(i).tag);
						
						if (selected) {
							// The drawable may still be null if that icon's download or decoding
							// failed.
							mi.setIcon(mTags.get(i).selectedImageDrawable);	
						}
						else {
							mi.setIcon(mTags.get(i).unselectedImageDrawable);	
						}
						
						mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					}	
				}
			}
		}
	}	
	
	public boolean tagsReady() {
		return (mImagesPendingDownload == 0);
	}
	
	public void clearCachedData(Activity activity) {
		getCacheIndex(activity).clearAll();
	}
	
	private DiskCacheIndex getCacheIndex(Activity activity) {
		ABFileUtils.FileStorage fileStorage;
		
		// Uses external cache storage when writable and internal cache otherwise. The index name
		// includes the app id, so each app's tag icons are tracked separately.
		if (ABFileUtils.isExtStorageWritable())
			fileStorage = ABFileUtils.FileStorage.EXT_CACHE;
		else
			fileStorage = ABFileUtils.FileStorage.CACHE;		
		
		return DiskCacheIndex.getCacheIndex(activity, fileStorage, "tags-" + mAppConfiguration.getAppId());
	}
	
	private void downloadImage(final Activity activity, final String imageUrl, final TagDetails tag, final boolean isSelectedImage) {
		// Incremented before the request so tagsReady turns false at once. The callback decrements
		// it on success, failure or cancellation.
		mImagesPendingDownload++;
		String fileExtension = ABFileUtils.getFileExtension(imageUrl);
		// iWidth and iHeight are 24dp in pixels for this device, so the URL, and with it the cache
		// file name, differs by screen density.
		String remoteImageUrl = Utils.getBralaVikUrl("/getImage.cfm?image=" + Utils.encodeURLParam(imageUrl) + "&iWidth=" + Utils.convertDpToPixels(activity, 24) + "&iHeight=" + Utils.convertDpToPixels(activity, 24), mAppConfiguration);
		final String cacheFile = ABFileUtils.getCacheFileNameForUrl(remoteImageUrl, fileExtension);		
		final ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();		
		final DiskCacheIndex diskCache = getCacheIndex(activity);
		
		// An icon whose recorded lifetime has passed is deleted before the download is attempted.
		diskCache.deleteFileIfExpired(cacheFile);
		
		String absCacheFile = diskCache.getAbsCacheFileName(cacheFile);
		
		fileDownloader.downloadUsingDiskCache(remoteImageUrl, absCacheFile, new ABFileDownloader.OnDownloadToDiskCompleteListener() {
			
			@Override
			public void onComplete(boolean success, String diskCacheFile, boolean cancelled) {
				mImagesPendingDownload--;
				
				if (success) {
					// Records the file in the index with a lifetime of CACHE_DURATION_SEC.
					diskCache.put(cacheFile, CACHE_DURATION_SEC);
					BufferedInputStream fileContents = ABFileUtils.readFileContentsAsStream(diskCacheFile);
					Bitmap bmp = ABImage.getBitmapFromInputStream(fileContents);
					
					// An image that cannot be decoded leaves the tag's drawable as it was.
					if (bmp != null) {
						if (isSelectedImage) {
							tag.selectedImageDrawable = new BitmapDrawable(activity.getResources(), bmp);
						}
						else {
							tag.unselectedImageDrawable = new BitmapDrawable(activity.getResources(), bmp);		
						}
					}
				}
				else if (!cancelled){
					// Cancelled downloads fail silently; other failures show an error to the user.
					Utils.showError(activity, R.string.download_file_error);
				}
			}
		});	
	}
}
