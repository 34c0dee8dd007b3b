/*
 * Fetches details for a set of app ids from the server and hands the parsed list to a completion
 * listener. startDownload checks connectivity and builds the request URL with getAppDetailsUrl. It
 * then takes one of two paths: download the reply into a string and parse it on an AsyncTask, or
 * download it through a disk cache file and parse it inside the download callback. Both paths use
 * parseAppDetailsJson, which turns the reply's "result.data" array into AppDetails objects. The
 * listener receives null when the device is offline and in most failed-download cases.
 */
package com.bralavik.core.dataAccess;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.bralavik.core.type.AppDetails;
import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailsDownloader extends ABBase {
	
	// ---- Defines -------------------------------------------------------------------
	private static final boolean DEBUG_LOGGING_ENABLED = true;
	protected boolean isLoggingEnabled() {return DEBUG_LOGGING_ENABLED;}
    protected String getLogTag(){ return "AppDetailsDownloader";}
    
	private final Context mContext;
	private AppConfigurationBase mCallingAppConfig;
	private final OnCompleteListener mOnCompleteListener;
	private int [] mAppId;
	/**
	 * Chooses the download path in startDownload. When true, mDiscCacheFile names the file the
	 * reply is written to and read back from; otherwise that file is not used.
	 */
	private boolean mUseDiskCache;
	private String mDiscCacheFile;
	
	/**
	 * The list passed here may be null (offline or failed download) or empty (nothing could be
	 * parsed).
	 */
	public interface OnCompleteListener {
		public void onComplete(ArrayList<AppDetails> appDetails);
	}	
	public interface OnCancelListener{
		public void onCancel();			
	}	
	
	public AppDetailsDownloader( final Context context, 
								 final AppConfigurationBase callingAppConfig,
								 final int [] appId,
								 final OnCompleteListener onComplete){
		// Defaults to the string download path, with no disk cache file.
		this (context, callingAppConfig, appId, false, null, onComplete);
    }
	
	public AppDetailsDownloader( final Context context, 
			final AppConfigurationBase callingAppConfig,
			final int [] appId,
			final boolean useDiskCache,
			final String discCacheFile,			
			final OnCompleteListener onComplete) {
		mContext = context;
		mCallingAppConfig = callingAppConfig;
		mAppId = appId;
		mOnCompleteListener = onComplete;
		mUseDiskCache = useDiskCache;
		mDiscCacheFile = discCacheFile;
	}
	
	/*
 	* Download the latest json file containing all the details about an app
 	* Passes null to the listener when not connected or the download fails
 	*/
	public void startDownload() {
		
		// When offline, the listener is called synchronously before startDownload returns.
		if (Utils.isConnected(mContext)){
			
			ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
			String url = getAppDetailsUrl();
			
			logMsg("Going to Download " + url);
			
			if (!mUseDiskCache)
			{
				fileDownloader.downloadToString(url,  new ABFileDownloader.OnDownloadToStringCompleteListener(){
					@Override
					public void onComplete(final boolean success, 
										   final String result,
										   final boolean cancelled,
									       final Hashtable<String, String> headerValues){
						// Parsing runs in doInBackground, and the listener is called from
						// onPostExecute, so listener code runs on the main thread.
						AsyncTask<String, Integer, Boolean> processResult = new AsyncTask<String, Integer, Boolean>() {
							// Stays null when the download did not succeed, so the listener then
							// gets null. A successful download with a null body gives an empty
							// list.
							private ArrayList<AppDetails> mAppDetails = null;
							
							@Override
							protected Boolean doInBackground(String... params) {	        	
								if (success) {
									logMsg("Start parsing appDetails");	        		
			
									mAppDetails = new ArrayList<AppDetails>();
									String jsContent = result;
			
									if (jsContent != null){
										mAppDetails = parseAppDetailsJson(jsContent);
									} 
									else {
										logError("[AppDetailsDownloader.downloadToString.doInBackground] there was a network connection problem while trying to retrieve latest app version");
									}
								}
			        		
								return true;
							}
			        	
							protected void onPostExecute(Boolean success) {
								super.onPostExecute(success);
			        			
								mOnCompleteListener.onComplete(mAppDetails);			        			
							}				
						};
			        
						// From Honeycomb on, execute() runs tasks one after another, so the thread
						// pool executor is requested explicitly to let this parse run alongside
						// other tasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							processResult.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else 
							processResult.execute();			
					}			
				});
			}// if (!mUseDiskCache)
			else
			{
					// On this path parsing is not moved to an AsyncTask; it runs inside the
					// download callback on whatever thread that callback uses.
					fileDownloader.downloadUsingDiskCache(url, mDiscCacheFile, new ABFileDownloader.OnDownloadToDiskCompleteListener() {
						
						@Override
						public void onComplete(boolean success, String discCacheFile, boolean cancelled) {
							
							
							if (success) {
								logMsg("onComplete.success");
								
								ArrayList<AppDetails> appDetails = new ArrayList<AppDetails>();
								String jsContent = ABFileUtils.readFileContents(discCacheFile);
				
								if (jsContent != null){
									logMsg("onComplete b4 parsing");
									appDetails = parseAppDetailsJson(jsContent);
									logMsg("onComplete after parsing");
								} 
								else {
									logError("[AppDetailsDownloader.doInBackground] there was a network connection problem while trying to retrieve latest app version");
								}
								// A successful download whose cache file cannot be read still
								// reports an empty list. A failed download reports null.
								mOnCompleteListener.onComplete(appDetails);
							}
							else
								mOnCompleteListener.onComplete(null);							
						}
					
					});
			}//end else of if (!mUseDiskCache)
		}
		else {
			mOnCompleteListener.onComplete(null);
			logMsg("[AppDetailsDownloader.doInBackground] Not connected to internet");
		}		
		
	}
	
	/**
	 * Never returns null. It returns an empty list for empty or malformed input, for a non-empty
	 * errorMsg, or when result or data is missing. Entries that are not objects are skipped:
	 * {"result":{"data":[{...},5]}} yields one AppDetails.
	 */
	private ArrayList<AppDetails> parseAppDetailsJson(final String appDetailsJson) {
		ArrayList<AppDetails> appDetails = new ArrayList<AppDetails>();
		
		 if ( (appDetailsJson != null) && (!appDetailsJson.equals("")) ){
			 JSONObject jAppDetails = null;
			 
			 try  {
		        jAppDetails = new JSONObject(appDetailsJson);
			 }
		     catch (JSONException ex) {
		        logError("[parseAppDetailsJson]. An exception occurred while decoding json exception: " + ex.getMessage() + ". JSON= " + appDetailsJson);
		     }

			 // Here we have the JSON so now extract the data
		     if (jAppDetails != null) {		        
		        // A non-empty server errorMsg takes precedence, and the result block is then
		        // ignored.
		        String errorMsg = Utils.getJsonStringVal(jAppDetails, "errorMsg");
		        
		        if (errorMsg != null && !errorMsg.equals("")){
		        	logError("[parseAppDetailsJson]. Error from server while retrieving getAppDetails: " + errorMsg);
		        } 
		        else {
		        	JSONObject result = Utils.getJsonObjectVal(jAppDetails, "result");
	        
		        	if (result != null) {
		        		JSONArray data = Utils.getJsonArrayVal(result, "data");
		           		        	
		        		if (data != null){
		        			for (int i = 0; i < data.length(); i++){
		        				JSONObject dataItem = null;
		        				
		        				try {
		        					dataItem = data.getJSONObject(i);		        					 		        						        					
		        				}
		        				catch (JSONException ex) {
		        				}
		        					
		        				if (dataItem != null){
		        					appDetails.add(new AppDetails(dataItem));		        					 		        						        					
		        				}		        				
		        			}
		        		} 
		        		else {
		        			logError("[parseAppDetailsJson]. result.data is empty");
		        		}
		        	} // Result not null
		        } // if error check
			} // JSON Object not null		 	  
		} // If not null or empty check
		 else {
			 logError("[parseAppVerJson]. The string to parse is empty or null");
		 }		
		
		return appDetails;		 
	}
	
	/**
	 * Joins the ids with commas: ids {12, 7} give "...app_article_id=12,7", and an empty array
	 * leaves the value blank. The relative path goes to Utils.getBralaVikUrl together with the
	 * calling app's configuration.
	 */
	private String getAppDetailsUrl() {
		String url =  "/device.cfm?cAction=GET_APP_DETAILS&app_article_id="; 
		
		for (int i = 0; i < mAppId.length; i++) {
			if (i > 0)
				url += ",";
			
			url += mAppId[i];
		}
			
		return Utils.getBralaVikUrl(url, mCallingAppConfig);
	
	}
}
