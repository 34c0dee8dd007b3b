/*
 * Shows a banner from the Google Ads SDK inside the activity's placeholder view. showAds stores
 * the ad unit code and calls initUi, which creates the AdView and requests an ad only the first
 * time. Later calls re-add the same view to the placeholder found at that moment. hideAds and
 * isVisible only change and report the mAdsShowing flag and the view's visibility, and onDestroy
 * releases the AdView.
 */
package com.bralavik.core.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utils.Utils;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdsAdmob extends AdsBase implements AdListener {
	private final static boolean FORCE_HIDE_ADS = false;
	private final static boolean DEBUG_LOGGING_ENABLED = false;

	private boolean mAdsShowing;
	private boolean mInitialized;
	private AdView mAdView;
	/**
	 * Read only when the AdView is first created, so a different code passed later does not change
	 * the existing banner.
	 */
	private String mAdmobCode = "";

	private String[] mAdmobTestDevices = { "36ED86C691793C8240968410DB4E359D", "5703E6AA35AE3E64EA3A733EF0FAA611", "950E174DE1CF28E38D1E54D48D14EB76" };

	public AdsAdmob(Activity activity, int adPlaceHolderResourceId, boolean inLiveMode, AppConfigurationBase appConfig) {
		super(activity, adPlaceHolderResourceId, inLiveMode, appConfig);

		mAdsShowing = false;
		mInitialized = false;
	}

	public boolean isVisible() {
		return mAdsShowing;
	}

	public void showAds(String admobCode) {
		// An empty code leaves all state untouched, so nothing is shown.
		if (Utils.isEmpty(admobCode) == false) {
			mAdsShowing = true;
			mAdmobCode = admobCode;

			initUi();

			mAdView.setVisibility(View.VISIBLE);
		}
	}

	public void hideAds() {
		mAdsShowing = false;
		if (mAdView != null) {
			mAdView.setVisibility(View.GONE);
		}
	}

	public void initUi() {
		if (mAdsShowing == false) {
			return ;
		}

		ViewGroup layout = (ViewGroup) getActivity().findViewById(getPlaceHolderResourceId());

		if (mInitialized == false) {
			AdRequest adRequest = new AdRequest();
			// Outside live mode the request asks for test ads on the emulator and on each listed
			// device.
			if (inLiveMode() == false) {
				adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
				for (int i = 0; i < mAdmobTestDevices.length; i++) {
					adRequest.addTestDevice(mAdmobTestDevices[i]);
				}
			}

			mAdView = new AdView(getActivity(), AdSize.BANNER, mAdmobCode);
			mAdView.setAdListener(this);
			layout.addView(mAdView);
			mAdView.loadAd(adRequest);
			mInitialized = true;
		}
		else {
			// A view can have only one parent, so it is detached from its old placeholder before
			// being added to the one found now.
			if (mAdView.getParent() != null) {
				((ViewGroup) mAdView.getParent()).removeView(mAdView);
			}
			layout.addView(mAdView);
		}
	}

	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
	}

	public void onDismissScreen(Ad ad) {
	}

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	public void onLeaveApplication(Ad ad) {
	}

	public void onPresentScreen(Ad ad) {
	}

	/**
	 * Logged only when DEBUG_LOGGING_ENABLED is true.
	 */
	public void onReceiveAd(Ad ad) {
		logMsg("ad Received");
	}

    @Override
    protected String getLogTag() {
        return "Ads";
    }

    @Override
    protected boolean isLoggingEnabled() {
		return DEBUG_LOGGING_ENABLED;
    }
}
