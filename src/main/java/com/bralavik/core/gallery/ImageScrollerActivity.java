/*
 * Shows the images passed in the launching intent as swipeable pages. Each image is downloaded no
 * larger than the screen's longer side and held in a memory cache that is dropped on low memory.
 * onCreate reads the extras, builds VotingParams from the custom-params JSON and hands the list to
 * ImageAdapter. ImageAdapter builds each page as ViewPager asks for it: it fills the texts, adds
 * an optional star-rating bar and starts the bitmap download. Tapping an image or its zoom icon
 * opens ImageViewerActivity. A confirmed vote is stored in per-app shared preferences, and
 * showRatingBar reads it back to lock voting on that image for one day.
 */
package com.bralavik.core.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bralavik.core.LoadingDialog;
import com.bralavik.core.R;
import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.ABParsedJsonResult;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.BitmapDownloader;
import com.bralavik.core.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public class ImageScrollerActivity extends ABActivityBase {
	// SENT TO THIS WINDOW (Values for Bundle)
	public final static String BUNDLE_KEY_START_IMAGE_POS = "START_IMAGE_POS";
	/**
	 * Must hold a parcelable ArrayList of ImageDetails; if it is absent or empty, an error alert
	 * is shown and the activity finishes.
	 */
	public final static String BUNDLE_KEY_IMAGES = "IMAGES";
	public final static String BUNDLE_KEY_SCREEN_ID = "SCREEN_ID";
	/**
	 * Its app id names the voting preference file, and it is passed to every URL builder in this
	 * class.
	 */
	public final static String BUNDLE_KEY_APP_CONFIGURATION = "APP_CONFIGURATION";
	public final static String BUNDLE_KEY_SHOW_SUMMARY = "SHOW_SUMMARY";
	/**
	 * A JSON string; only its photoAlbumAndroid.showZoomIcon flag and its voting object are read
	 * here.
	 */
	public final static String BUNDLE_KEY_CUSTOM_PARAMS = "CUSTOM_PARAMS";
	// WINDOW VARS
	private Activity mActivity;  // this activity's reference
	private AppConfigurationBase mAppConfiguration = null;
	private String mScreenId = null;
	private boolean mShowSummary;
	private boolean mShowZoomIcon = false;
	private LoadingDialog mLoadingDialog = null;
	private ImageAdapter mImageAdapter;
	//VOTING
	private VotingParams mVotingParams;
    private SharedPreferences mVotingPref = null;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000; a stored vote younger than this locks the rating bar for
     * that image.
     */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;
	
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		Bundle bundle = getIntent().getExtras();
		// Because of the cast, the parcelable must be an AppConfigurationSimple, or a
		// ClassCastException is thrown.
		mAppConfiguration = (AppConfigurationSimple)bundle.getParcelable(BUNDLE_KEY_APP_CONFIGURATION);
		ArrayList<ImageDetails> images = bundle.getParcelableArrayList(BUNDLE_KEY_IMAGES);
		mShowSummary = bundle.getBoolean(BUNDLE_KEY_SHOW_SUMMARY, false);
		// When this yields null, the zoom icon stays hidden and VotingParams keeps voting
		// disabled.
		JSONObject jCustomParams = Utils.getJsonObjectVal(bundle.getString(BUNDLE_KEY_CUSTOM_PARAMS));
		if (jCustomParams!=null) {
			//get our JSON custom params (what should we show the fullscreen zoom icon)
			JSONObject jAlbumParams = Utils.getJsonObjectVal(jCustomParams, "photoAlbumAndroid");
			if (jAlbumParams!=null) {
				mShowZoomIcon = Utils.getJsonBooleanVal(jAlbumParams, "showZoomIcon");
			}
		}
		// voting??
		mVotingParams = new VotingParams(jCustomParams);
		mScreenId = bundle.getString(BUNDLE_KEY_SCREEN_ID);
		setContentView(R.layout.image_scroller_activity);
		// -1 means no start position was given; the range check below skips it and any
		// out-of-range value, so the pager stays on its first page.
		int startImagePos = -1;
		if (bundle.containsKey(BUNDLE_KEY_START_IMAGE_POS)) {
			startImagePos = bundle.getInt(BUNDLE_KEY_START_IMAGE_POS);
		}
		// now start the gallery
		if (images != null && images.size() > 0) {
			// The preference file is opened only when voting is enabled; showRatingBar and
			// submitVote reach mVotingPref only behind the same check, so it is never null where
			// it is read.
			if (mVotingParams.isEnabled()) {
	            // Votes are kept per app: for example, app id 42 gives the file votes-42.
	            String prefFile = "votes-"+mAppConfiguration.getAppId();
	            mVotingPref = getSharedPreferences(prefFile, Context.MODE_PRIVATE);
			}
			ViewPager gallery = (ViewPager) findViewById(R.id.galleryPager);
		    mImageAdapter = new ImageAdapter(this, images);
			gallery.setAdapter(mImageAdapter);
			if (startImagePos >= 0 && startImagePos < images.size()) {
				gallery.setCurrentItem(startImagePos);
			}
			CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
			// With summaries on, the circle indicator tracks the pages; otherwise each page header
			// shows its own position counter instead.
			if (mShowSummary) {
				indicator.setViewPager(gallery);
				indicator.setVisibility(View.VISIBLE);
			} else {
				indicator.setVisibility(View.GONE);
			}
		} else {
			// The button finishes the activity, so the user is never left on an empty pager.
			Utils.showErrorAlert(this, "No photos to display", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mActivity.finish();
				}
		    });
		}
	}
	
    @Override
	public void onLowMemory() {
		super.onLowMemory();
		// The adapter exists only when images were given, so the error path skips this.
		if (mImageAdapter != null) {
			mImageAdapter.clearCache();
		}
	}
    
    private void showLoadingDialog() {
		// Created lazily on the first vote and reused for every later one.
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(mActivity);
		}
    	mLoadingDialog.showProgressDialog();
    }
    private void hideLoadingDialog() {
    	if (mLoadingDialog != null) {
    		mLoadingDialog.hideProgressDialog();
    	}
    }
	@Override
	protected String getLogTag() {
		return "ImageScrollerActivity";
	}
	
	// For images , we use the ImageAdapater to show them via ViewPager (ScrollView)
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	public class ImageAdapter extends PagerAdapter {
		private int mMaxThumbnailWidth;
		private int mMaxThumbnailHeight;
		private Context mContext;
		private ArrayList<ImageDetails> mImages;
		private BitmapDownloader mBitmapDownloader = null;
		
		public ImageAdapter(Context c, ArrayList<ImageDetails> images) {
			mContext = c;
			mImages = images;
			int cacheSize = Utils.getAvailableMemory(c) / 4; // use 1/4 of available memory for this memory cache
			// here we ask to download images no bigger than screensize
			mBitmapDownloader = new BitmapDownloader(cacheSize);
			mMaxThumbnailWidth = Utils.getScreenWidth((Activity)mContext);
			mMaxThumbnailHeight = Utils.getScreenHeight((Activity)mContext);
			// Both limits become the longer screen side, so the same download size works in either
			// orientation; for example, 720x1280 gives 1280x1280.
			if (mMaxThumbnailHeight > mMaxThumbnailWidth){
				mMaxThumbnailWidth = mMaxThumbnailHeight;
			}else{
				mMaxThumbnailHeight = mMaxThumbnailWidth;
			}
		}
		
		public void clearCache() {
			mBitmapDownloader.clearCache();
		}

		@Override
		public int getCount() {
			return mImages.size();
		}
		
		/**
		 * The source URL is URL-encoded into the image parameter, and the size fields carry the
		 * square limit, for example iWidth=1280&iHeight=1280.
		 */
		private String getImageUrl(String imageUrl) {
			// set size we want to download images (using our maxSizes )
			String query = "/getImage.cfm?iWidth="+mMaxThumbnailWidth+"&iHeight="+mMaxThumbnailHeight+"&image="+Utils.encodeURLParam(imageUrl);
			return Utils.getBralaVikUrl(query, mAppConfiguration);
		}
		
		
		/**
		 * Sends the vote as a GET request. The cd parameter is an MD5 digest of the rating id,
		 * rating and device id, wrapped in a fixed prefix and suffix. The double rating is
		 * concatenated as text, so 4 stars is sent as 4.0.
		 */
		private void submitVote(final RatingBar ratingBar, final String ratingId, final double rating) {
			String deviceId = Utils.getDeviceUnqId(mContext);
			String cd = Utils.md5("YOUR_SIGNING_SECRET-"+ratingId+rating+deviceId+"-YOUR_SIGNING_SECRET");
			String url = Utils.getBralaVikUrl("/device.cfm?cAction=RATING&app_article_id="+mAppConfiguration.getAppId()+"&ratingid="+ratingId+"&rating="+rating+"&udid="+Utils.encodeURLParam(deviceId)+"&cd="+Utils.encodeURLParam(cd), mAppConfiguration);
			ABFileDownloader fd =ABFileDownloader.getFileDownloader();
			showLoadingDialog();
			// Disabling the bar before the request blocks a second vote while the first is
			// running; the failure branches below re-enable it.
			ratingBar.setEnabled(false);
			fd.downloadToString(url, new ABFileDownloader.OnDownloadToStringCompleteListener() {
				@Override
				public void onComplete(boolean success , String fileContents , boolean cancelled, Hashtable<String, String> headerValues){
					hideLoadingDialog();
					if (success) {
						ABParsedJsonResult result = Utils.parseBralavikResultJson(fileContents);
						// Only a vote the server confirms is recorded. The date key drives the
						// one-day lock in showRatingBar, and the rating key restores the stars
						// shown, cast to int (4.0 is stored as 4).
						if (result.isSuccess()) {
							SharedPreferences.Editor editor = mVotingPref.edit();
				            editor.putLong("vote-"+ratingId+"-date", new Date().getTime());
				            editor.putInt("vote-"+ratingId+"-rating", (int)rating);
				            // commit writes synchronously, so the record exists before the
				            // thank-you message appears.
				            editor.commit();
				            ratingBar.setEnabled(false);
				            Utils.showInfo(mContext, mVotingParams.thankYouAlert);
						} else {
							Utils.showErrorAlert(mContext, result.getUserMsg());
							// Clearing the stars and re-enabling the bar lets the user pick again;
							// the branch below for a failed request does the same.
							ratingBar.setRating(0);
							ratingBar.setEnabled(true);
						}
					} else {
						Utils.showErrorAlert(mContext, "There was an error sending the vote to the server");
						ratingBar.setRating(0);
						ratingBar.setEnabled(true);
					}
				}
			});
		}
		
		/**
		 * Hides the whole rating area unless voting is enabled and the image's custom params give
		 * a non-empty ratingId. The shown rating comes from the image's rating key and stays 0
		 * when the image has no custom params.
		 */
		private void showRatingBar(View placeHolder, final ImageDetails imageDetails) {
			ViewGroup ratingBarOuter = (ViewGroup)placeHolder.findViewById(R.id.ratingBarOuter);
			if (mVotingParams.isEnabled()) {
				double currentRating = 0;
				String ratingId = null;
				int userRating = 0;
				if (!Utils.isEmpty(imageDetails.getCustomParams())) {
					JSONObject jImgCustomParams = Utils.getJsonObjectVal(imageDetails.getCustomParams());
					if (jImgCustomParams!=null) {
						currentRating = Utils.getJsonDoubleVal(jImgCustomParams,"rating");
						ratingId = Utils.getJsonStringVal(jImgCustomParams, "ratingId");
					}
				}
				if (!Utils.isEmpty(ratingId)) {
		            long userVoteDt = mVotingPref.getLong("vote-"+ratingId+"-date", 0);
		            boolean canVote = true;
		            // A stored date of 0 means no vote. A vote 23 hours old gives now - date =
		            // 82,800,000 < 86,400,000, so the bar is locked and shows the stored stars. A
		            // vote 25 hours old unlocks the bar with 0 stars.
		            if(userVoteDt > 0) {
		                long now = new Date().getTime();
		                if (now - userVoteDt < MILLIS_PER_DAY) {
		                    canVote = false;
		                    userRating = mVotingPref.getInt("vote-"+ratingId+"-rating", 0);
		                    // A stored value outside 0..maxStars, such as 5 while maxStars is 3,
		                    // is shown as 0.
		                    if (userRating < 0 || userRating > mVotingParams.maxStars) {
		                    	userRating = 0;
		                    }
		                }
		            }
					RatingBar ratingBar = (RatingBar)placeHolder.findViewById(R.id.ratingBar);
					TextView tvRatingVal = (TextView)placeHolder.findViewById(R.id.tvRatingBarVal);
					ratingBar.setVisibility(View.VISIBLE);
					ratingBar.setNumStars(mVotingParams.maxStars);
					// Whole stars only, so the Math.round in the confirmation text matches the
					// value that is sent.
					ratingBar.setStepSize(1);
					ratingBar.setRating(userRating);
					ratingBar.setEnabled(canVote);
					// The number beside the bar is the image's rating from its params, not the
					// user's own vote.
					tvRatingVal.setText(""+currentRating);
					// Copied to a final local so the anonymous listener can capture it.
					final String ratingIdForPost = ratingId;
					ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
						@Override
						public void onRatingChanged(final RatingBar ratingBar, final float rating, boolean fromUser) {
							// fromUser filters out the setRating resets this code makes itself, so
							// a reset never posts a vote.
							if (fromUser) {
								if (mVotingParams.showConfirmVoteAlert()) {
									// Every %@ in the configured text becomes the star count:
									// 'Give %@ stars?' with 3.0 gives 'Give 3 stars?'.
									Utils.showAlert(mContext, "Confirmation?", mVotingParams.confirmationAlert.replace("%@", ""+Math.round(rating)), true, new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int which) {
									        if (which==DialogInterface.BUTTON_POSITIVE) {
									        	submitVote(ratingBar, ratingIdForPost, rating);
									        } else if (which==DialogInterface.BUTTON_NEGATIVE) {
									        	// Declining clears the stars; any other button
									        	// leaves them as picked.
									        	ratingBar.setRating(0);
									        }
									    }
									});  
								} else {
									submitVote(ratingBar, ratingIdForPost, rating);
								}
							}
						}
					});
				} else {
					ratingBarOuter.setVisibility(View.GONE);
				}
			} else {
				ratingBarOuter.setVisibility(View.GONE);
			}
		} 

		
		/**
		 * The image stays hidden behind the progress bar until BitmapDownloader fills it. The page
		 * is added to the container and also returned as its own key, which isViewFromObject
		 * compares by identity.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final String imageUrl = getImageUrl(mImages.get(position).getUrl());
			View placeHolder = getLayoutInflater().inflate(R.layout.image_scroller_image, null);
			placeHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			
			ImageView imageView = (ImageView)placeHolder.findViewById(R.id.imageScrollerViewImageView);
			ProgressBar loadingIcon = (ProgressBar)placeHolder.findViewById(R.id.imageScrollerViewProgressBar);
			TextView headerTextView = (TextView)placeHolder.findViewById(R.id.imageScrollerViewHeaderText);
			TextView photoTitleView = (TextView)placeHolder.findViewById(R.id.imageScrollerViewPhotoTitle);
			ImageView zoomIcon = (ImageView)placeHolder.findViewById(R.id.imageZoomIcon);
			
			imageView.setVisibility(View.GONE);
			if(mShowZoomIcon) {
				zoomIcon.setVisibility(View.VISIBLE);
			} else {
				zoomIcon.setVisibility(View.GONE);
			}
			loadingIcon.setVisibility(View.VISIBLE);
			if (mShowSummary) {
				headerTextView.setText(mImages.get(position).getTitle());
				if (mImages.get(position).getSummary()!=null) {
					photoTitleView.setText(mImages.get(position).getSummary());
				} else {
					photoTitleView.setText("");
				}
			} else {
				// Without summaries the header is a counter: position 2 of 10 images gives 3, the
				// imageScrollerTitleOf text, then 10.
				headerTextView.setText("" + (position+1) + " " + getResources().getString(R.string.imageScrollerTitleOf) + " " + mImages.size()); 
				photoTitleView.setText(mImages.get(position).getTitle());
			}
			// show rating bar (if needed)
			showRatingBar(placeHolder, mImages.get(position));
			if(imageUrl != null) {
				mBitmapDownloader.populateImageView(imageUrl, imageView, loadingIcon);
			}
			((ViewPager) container).addView(placeHolder);
			View.OnClickListener onClick = new View.OnClickListener() {
				public void onClick(View v) {
					// The viewer gets the remote form of the sized URL, not the raw source URL.
					String remoteImageUrl = ABImage.getRemoteImageUrl(imageUrl, mAppConfiguration);
					Intent intent = new Intent(mActivity,
							com.bralavik.core.gallery.ImageViewerActivity.class);
					intent.putExtra(ImageViewerActivity.BUNDLE_KEY_IMAGE_URL,
							remoteImageUrl);
					startActivity(intent);
				}
			};
			//Set onClick listener
			imageView.setOnClickListener(onClick);
			if(mShowZoomIcon) {
				zoomIcon.setOnClickListener(onClick);
			}
			return placeHolder;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView((LinearLayout)object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==((LinearLayout)object);
		}
	}
	
	/**
	 * Reads the voting object of the custom params; every field keeps its default when that object
	 * or the whole JSON is absent.
	 */
	private class VotingParams {
		private boolean mEnabled = false;
		public int maxStars = 0;
		private boolean mConfirmVoteBeforePost = false;
		public String confirmationAlert;
		public String thankYouAlert;
		
		public VotingParams(JSONObject jCustomParams) {
			if (jCustomParams!=null) {
				JSONObject jVotingParams = Utils.getJsonObjectVal(jCustomParams, "voting");
				if (jVotingParams!=null) {
					mEnabled = Utils.getJsonBooleanVal(jVotingParams, "enable");
					maxStars = Utils.getJsonIntVal(jVotingParams, "maxStars");
					mConfirmVoteBeforePost = Utils.getJsonBooleanVal(jVotingParams, "confirmVoteBeforePost");
					confirmationAlert = Utils.getJsonStringVal(jVotingParams, "confirmationAlert");
					thankYouAlert = Utils.getJsonStringVal(jVotingParams, "thankYouAlert");
				}
			}
		}
		
		public boolean showConfirmVoteAlert() {
			// A confirmation is asked only when it is requested and there is text to show.
			return mConfirmVoteBeforePost && !Utils.isEmpty(confirmationAlert);
		}
		
		public boolean isEnabled() {
			// Voting needs all three conditions: enable true with maxStars 0 still hides the bar.
			// The thank-you text is required because submitVote shows it after every accepted
			// vote.
			return mEnabled && maxStars > 0 && !Utils.isEmpty(thankYouAlert);
		}
	}
}
