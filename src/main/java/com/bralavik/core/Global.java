package com.bralavik.core;

import android.content.Context;

import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.ABFileUtils;
import com.bralavik.core.utils.Utils;

import java.io.File;

/**
 * Global static calls Class
 *
 */
public class Global
{
	private static final boolean DEBUG_LOGGING_ENABLED = false;

	/**
	 * Returns extended storage (SDCARD) cache folder for the application
	 */
	public static String getExtAppCachePath(Context context)
	{
		// Stays null when external storage is not writable, and null is then returned. There is no
		// internal fallback here.
		String appPath = null;
		
		// Get the appPath which will be used
		if (ABFileUtils.isExtStorageWritable())
		{
			appPath = ABFileUtils.getAbsoluteFile(context, "", ABFileUtils.FileStorage.EXT_CACHE);
		}

		// now create the folder is one has been returned
		if(appPath != null)
		{
			// The path is returned whether or not directory creation succeeded.
			if(ABFileUtils.createDirectory(appPath))
			{
				logMsg("getExtAppCachePath. created successfully");
			}
			else
			{
				logMsg("getExtAppCachePath. directory creation failed, maybe already exists?");
			}
		}
		else
		{
			logMsg("getExtAppCachePath. external storage not available, just return null");
		}
		
		return appPath;
	}

	/**
	 * Returns the best available cache folder for the application, which may not be current or writeable
	 * The caller should always check the availalibity at runtime before storing almost any data here
	 */
	public static String getDefaultAppCachePath(Context context)
	{
		// Get the appPath which will be used
		String appPath = "";
		
		// Unlike getExtAppCachePath, this falls back to internal cache storage instead of
		// returning null. Storage state is read on each call, so two calls may return different
		// folders.
		if (ABFileUtils.isExtStorageWritable())
		{
			appPath = ABFileUtils.getAbsoluteFile(context, appPath, ABFileUtils.FileStorage.EXT_CACHE);
		}
		else
		{
			appPath = ABFileUtils.getAbsoluteFile(context, appPath, ABFileUtils.FileStorage.CACHE);
		}
			
		// now create the folder is one has been returned
		logMsg("getDefaultAppCachePath. Going to create:" + appPath);
		if(ABFileUtils.createDirectory(appPath))
		{
			logMsg("getDefaultAppCachePath. created successfully");
		}
		else
		{
			logMsg("getDefaultAppCachePath. directory creation failed, maybe already exists?");
		}
		
		return appPath;
	}
	
	/**
	 * Returns the cache folder for the WebView application cache
	 */
	public static String getWebViewAppCachePath(Context activity, AppConfigurationBase appConfiguration)
	{
		String appPath = "";
		
		// Get the appPath which will be used
		appPath += "webViewAppCache";
		
		// The "webViewAppCache" subfolder goes under external cache when it is writable, else
		// under internal cache.
		if (ABFileUtils.isExtStorageWritable())
		{
			appPath = ABFileUtils.getAbsoluteFile(activity, appPath, ABFileUtils.FileStorage.EXT_CACHE);
		}
		else
		{
			appPath = ABFileUtils.getAbsoluteFile(activity, appPath, ABFileUtils.FileStorage.CACHE);
		}
			
		// now create the folder is one has been returned
		logMsg("getWebViewAppCachePath. Going to create:" + appPath);
		if(ABFileUtils.createDirectory(appPath))
		{
			logMsg("getWebViewAppCachePath. created successfully");
		}
		else
		{
			logMsg("getWebViewAppCachePath. directory creation failed, maybe already exists?");
		}
		
		return appPath;
	}
	
	/**
	 * Returns the cache filename for the WebView applicationCache
	 */
	public static String getWebViewAppCacheFileName(Context activity)
	{
		// This name is fixed and the context is unused. InitializeWebViews joins it to the app
		// cache path to find and delete the cache file.
		return "ApplicationCache.db";
	}
	
	/**
	 * Returns the cache folder for the WebView Database
	 */
	public static String getWebViewDBPath(Context activity, AppConfigurationBase appConfiguration)
	{
		// Get the appPath which will be used
		String appPath = "webview" + File.separator + "db";
		
		// Falls back to DATA storage, not CACHE, when external storage is not writable. With "/"
		// as separator the relative path is "webview/db".
		if (ABFileUtils.isExtStorageWritable())
		{
			appPath = ABFileUtils.getAbsoluteFile(activity, appPath, ABFileUtils.FileStorage.EXT_CACHE);
		}
		else
		{
			appPath = ABFileUtils.getAbsoluteFile(activity, appPath, ABFileUtils.FileStorage.DATA);
		}
			
		// now create the folder is one has been returned
		logMsg("getWebViewDBPath. Going to create:" + appPath);
		if(ABFileUtils.createDirectory(appPath))
		{
			logMsg("getWebViewDBPath. created successfully");
		}
		else
		{
			logMsg("getWebViewDBPath. directory creation failed, maybe already exists?");
		}
		
		return appPath;
	}

	public static String getWebViewInitializationUrl(AppConfigurationBase appConfiguration)
	{
		return Utils.getBralaVikUrl("/android_empty.cfm", appConfiguration);
	}
	
	private static String getLogTag()
	{
		return "Global";
	}
	
	private static void logMsg(String msg)
	{
		// This is a constant false, so debug messages are dropped. logError and logWarning below
		// always log.
		if(DEBUG_LOGGING_ENABLED)
		{
			Utils.logMsg(getLogTag() + ": " + msg);
		}
	}

	@SuppressWarnings("unused")
	private static void logError(String msg)
	{
		Utils.logError(getLogTag() + ": " + msg);
	}

	@SuppressWarnings("unused")
	private static void logWarning(String msg)
	{
		Utils.logWarning(getLogTag() + ": " + msg);
	}
}
