/* Stand-in for AdMob's old SDK class com.google.ads.AdView: a plain view that loads no ad. */
package com.google.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
	private AdListener mAdListener;

	/**
	 * The size and ad unit id are ignored, unlike the SDK's AdView.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		// No ad service is reached: every request ends with no ad to fill the banner.
		if(mAdListener != null) {
			mAdListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}

	public void destroy() {
		mAdListener = null;
	}
}
