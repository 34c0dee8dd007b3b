/*
 * Holds the activity, placeholder view id, live-mode flag and app configuration that every ad
 * provider needs, and exposes them to subclasses through protected getters. The abstract methods
 * form the lifecycle that callers can use on any provider: initUi attaches the ads, hideAds hides
 * them, isVisible reports them, and onDestroy releases them.
 */
package com.bralavik.core.ads;

import android.app.Activity;

import com.bralavik.core.utilType.ABBase;
import com.bralavik.core.utilType.AppConfigurationBase;

public abstract class AdsBase extends ABBase {
	private Activity mActivity;
	private AppConfigurationBase mAppConfig;
	private int mAdPlaceHolderResourceId;
	private boolean mInLiveMode;

	public AdsBase(Activity activity, int adPlaceHolderResourceId, boolean inLiveMode, AppConfigurationBase appConfig) {
		mActivity = activity;
		mAdPlaceHolderResourceId = adPlaceHolderResourceId;
		mInLiveMode = inLiveMode;
		mAppConfig = appConfig;
	}

	protected boolean inLiveMode() {
		return mInLiveMode;
	}

	protected Activity getActivity() {
		return mActivity;
	}

	protected AppConfigurationBase getAppConfig() {
		return mAppConfig;
	}

	protected int getPlaceHolderResourceId() {
		return mAdPlaceHolderResourceId;
	}

	public abstract boolean isVisible();
	public abstract void initUi();
	public abstract void hideAds();
	public abstract void onDestroy();
}
