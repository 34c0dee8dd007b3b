/*
 * Supplies the push-enabled base activity with this app's configuration, an action-bar title image
 * view padded on the left, and its logging switch.
 */
package com.bralavik.app1661087;

import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;
import com.bralavik.corePush.AppActivityPushBase;

public class MainActivity extends AppActivityPushBase
{
	private static final boolean DEBUG_LOGGING_ENABLED = true;

    @Override
	public AppConfigurationBase getAppConfiguration()
	{
		return new AppConfiguration();
	}
    
    @Override
    protected ImageView getTitleBarImageView()
    {
    	// Create the image view for the action bar
		ImageView imageview = new ImageView(this);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
		imageview.setLayoutParams(lp);
		imageview.setScaleType(ImageView.ScaleType.FIT_START);
		// Only the left edge gets padding (16 dp passed to convertDpToPixels); top, right and
		// bottom stay 0.
		imageview.setPadding(Utils.convertDpToPixels(this, 16), 0, 0, 0);
		return imageview;
    }
    
    @Override
	protected boolean isLoggingEnabled()
	{
		// Logging is on here, while Global, InitializeWebViews and LoadingDialog keep theirs off.
		return DEBUG_LOGGING_ENABLED;
	}
}
