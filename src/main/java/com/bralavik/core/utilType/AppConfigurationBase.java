package com.bralavik.core.utilType;

import android.content.Context;

import com.bralavik.core.R;
import com.bralavik.core.activityHelper.ABDrawables;

/**
 * Subclasses must supply the app id, readiness and dev-server flag. Logging, ads, page tracking
 * and refresh defaults all follow isAppReadyToSubmit.
 */
public abstract class AppConfigurationBase {

	/**
	 * Static, so one value is shared by every configuration; it stays 0 until setAppCoreVersion is
	 * called.
	 */
	private static int mAppCoreVersion=0;

	public static void setAppCoreVersion(int appCoreVersion) {
		mAppCoreVersion=appCoreVersion;
	}

	public static int getAppCoreVersion() {
		return mAppCoreVersion;
	}

	public boolean isLoggingEnabled() {
		return !isAppReadyToSubmit(); // default: log output is disabled in production
	}

	public boolean serveLiveAds() {
		return isAppReadyToSubmit(); // default: live ads when app is ready for production, test ads during development
	}

	public boolean allowPageTrack() {
		return isAppReadyToSubmit(); // default: disable page tracking during development
	}	

	public boolean showFullRefreshOption() {
		return !isAppReadyToSubmit(); // default: show refresh option when app is not yet in production
	}

	public String getAppTitle(Context context) {
		return context.getString(R.string.app_label); // default: use the app_label string resource
	}	

	public int getAppTitleColor(Context context) {
		return context.getResources().getColor(R.color.actionBarText);
	}

	public int getAppTitleBgColor(Context context) {
		return context.getResources().getColor(R.color.actionBarBackground);
	}

	/**
	 * Builds a new ABImage on every call, so changes to one result do not affect others.
	 */
	public ABImage getAppSplashScreen() {
		ABImage value=new ABImage(); 
		value.setImageResourceId(R.drawable.splash);
		return value;
	}

	public abstract int getAppId();
	
	public boolean showSettingsMenu() {
		return false; // default: do not show the settings menu to end users
	}
	
	public abstract boolean isAppReadyToSubmit();
		
	public boolean showScreenTitle() {
		return false; // default: do not include the app title above each screen
	}
	
	public abstract boolean isDevServer();
	
	public boolean serveUnpublishedData() {
		return false; // default: do not serve unpublished data
	}
	
	public int getABGuestUserId() {
		return -1;
	}
	
	public String getABGuestUserLogin() {
		return "";
	}
	
	public ABImage getAppIcon() {
		ABImage value=new ABImage(); 
		value.setImageResourceId(R.drawable.icon);
		return value;
	}
	
	/**
	 * Default null means no title image, so callers must handle null.
	 */
	public ABImage getAppTitleImage() {
		return null;
	}
	
	public boolean showActionBarIcon() {
		return true; // default: show the icon in the actionbar
	}
	
	public boolean allowRotate() {
		return false; // default: do not allow device rotate
	}
	
	public AdType getAdType() {
		return AdType.ADMOB; // default: show admob ads
	}
	
	public ABDrawables.Theme getTheme() {
		return ABDrawables.Theme.DARK; // default: use dark theme
	}
	
	public boolean showReloadOnActionBar() {
		return false; // default: do not show option to fetch new content from server
	}
	
	/**
	 * Uses plain http unless the SSL overload is called.
	 */
	public String getBralaVikDomain() {
		return getBralaVikDomain(false);
	}
		
	public boolean disableHwAcceleration() {
		return false;
	}
	
	public String getBralaVikDomain(boolean useSSL) {
		String bralaVikDomain=(useSSL?"https://":"http://");		
		if (isDevServer()) {
			bralaVikDomain+="dev.appsite.example";
		} else {
			bralaVikDomain+="appsite.example";
		}		
		return bralaVikDomain;
	}
	
	/**
	 * The release key is used only once the app is ready to submit, so both string resources must
	 * exist.
	 */
	public String getGoogleMapsApiKey(Context context) {
		if (isAppReadyToSubmit()) {
			return context.getResources().getString(R.string.googleMapsApiKeyRelease); 
		} else {
			return context.getResources().getString(R.string.googleMapsApiKeyDebug); 
		}
	}
	
	public enum AdType {
		ADMOB,
		CUSTOM
	}
}
