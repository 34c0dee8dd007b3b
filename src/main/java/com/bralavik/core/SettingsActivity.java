/*
 * Shows the core preference screen from R.xml.preferences and fills its app info entry with the
 * app label and the package version name. The app configuration arrives as a Parcelable extra and
 * is exposed to subclasses through getAppConfig. onCreate calls the pre hook, loads the XML, sets
 * the app info, then calls the post hook, so subclasses can add preferences on either side of the
 * core ones.
 */
package com.bralavik.core;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;

public class SettingsActivity extends PreferenceActivity {
	public final static String BUNDLE_KEY_APP_CONFIGURATION = "APP_CONFIGURATION";

	private AppConfigurationBase mAppConfiguration = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launching Intent must carry extras with this key. The configuration is stored before
		// the hooks run so that they can use getAppConfig.
		AppConfigurationSimple sAppConfiguration = getIntent().getExtras().getParcelable(BUNDLE_KEY_APP_CONFIGURATION);
		mAppConfiguration = sAppConfiguration;
		
		preAddingCorePreferences();
		addPreferencesFromResource(R.xml.preferences);
		
		String versionNumber = "";
		try {
			versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		// versionName can be null; the empty string makes the summary read just "v".
		if (versionNumber == null) {
			versionNumber = "";
		}
		String appTitle = getString(R.string.app_label);
		// The keys "cat_app_info" and "app_version" must exist in R.xml.preferences, since
		// findPreference results are used without a null check.
		findPreference("cat_app_info").setTitle(getString(R.string.app_info));
		findPreference("app_version").setTitle(appTitle);
		findPreference("app_version").setSummary("v" + versionNumber);
		
		
		postAddingCorePreferences();
	}
	
	// Empty placeholder to allow subclassing and add more preferences before addPreferencesFromResource(R.xml.preferences);
	protected void preAddingCorePreferences() {
		
	}
	
	// Empty placeholder to allow subclassing and add more preferences after addPreferencesFromResource(R.xml.preferences);
	protected void postAddingCorePreferences() {
		
	}
	
	//================================ Start Helper Methods ================================
	protected AppConfigurationBase getAppConfig() {
		return mAppConfiguration;
	}

	//================================ End Helper Methods ================================
	
}
