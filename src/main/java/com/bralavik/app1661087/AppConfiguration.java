package com.bralavik.app1661087;

import android.os.Build;

import com.bralavik.core.activityHelper.ABDrawables;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.corePush.AppConfigurationPushBase;

//--- Main application configuration file
//      This is where you can configure certain portions of your app
public class AppConfiguration extends AppConfigurationPushBase
{

    public ABImage getAppTitleImage()
    {
    	return new ABImage(R.drawable.app_title_image);
    }
    
    public boolean showActionBarIcon()
    {
    	return false;
    }
    
    public boolean isAppReadyToSubmit()
    {
    	return true;
    }

    public boolean isDevServer()
    {
    	return false;
    }

    public boolean showScreenTitle()
    {
    	return false;
    }

    // Hardware acceleration is turned off on API levels 14 and 15
    public boolean disableHwAcceleration()
    {
    	// True only on API levels 14 and 15. Every other level, older or newer, keeps hardware
    	// acceleration on.
    	if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) { return true; } else { return false; }
    }
    
    public ABDrawables.Theme getTheme()
    {
    	return ABDrawables.Theme.LIGHT;
    }
    
    public int getAppId()
    {
    	// Matches the numeric suffix of this package name, com.bralavik.app1661087.
    	return 1661087;
    }

    public AppConfigurationBase.AdType getAdType()
    {
    	return AppConfigurationBase.AdType.CUSTOM;
    }
    
}
