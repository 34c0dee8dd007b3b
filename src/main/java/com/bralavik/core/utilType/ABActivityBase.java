/*
 * Base activity whose logging helpers prefix each message with the subclass's tag and send it to
 * Utils, and which records whether the activity is between onStart and onStop so callers can check
 * isActive.
 */
package com.bralavik.core.utilType;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bralavik.core.utils.Utils;

public abstract class ABActivityBase extends SherlockFragmentActivity{

	public ABActivityBase() {
	}

	protected void logMsg(String msg) {
		Utils.logMsg(getLogTag() + ": " + msg);
	}

	protected void logError(String msg) {
		Utils.logError(getLogTag() + ": " + msg);
	}

	protected void logWarning(String msg) {
		Utils.logWarning(getLogTag() + ": " + msg);
	}
	
	protected abstract String getLogTag();
	
	protected boolean isLoggingEnabled() {
		return true;
	}
	
	/**
	 * Starts true, so isActive reports true even before the first onStart. It is set after each
	 * super call and cleared once onStop has run.
	 */
	private boolean mActivityIsActive = true;
	
	@Override
    public void onStart() {
    	super.onStart();
    	mActivityIsActive = true;
    }
	
    @Override
    public void onStop() {
    	super.onStop();
    	mActivityIsActive = false;
    }
    
    public boolean isActive() {
    	return mActivityIsActive;
    }
}
