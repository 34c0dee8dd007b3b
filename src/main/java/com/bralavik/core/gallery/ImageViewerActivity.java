/*
 * Shows one image full screen in a zoomable view, downloading it as a bitmap from the URL in the
 * intent extras. onCreate requests a window with no title before content is set, then showImage
 * starts the download. The download's listener shows the image and hides the progress bar. onStop
 * cancels a running download, and onRestart starts a new one while the progress bar is still
 * showing.
 */
package com.bralavik.core.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.bralavik.core.R;
import com.bralavik.core.utilType.ABActivityBase;
import com.bralavik.core.utils.ABFileDownloader;
import com.bralavik.core.utils.Utils;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.Hashtable;

public class ImageViewerActivity extends ABActivityBase {
	// SENT TO THIS WINDOW (Values for Bundle)
	public final static String BUNDLE_KEY_IMAGE_URL = "IMAGE_URL";
	private Activity mActivity;
	private ProgressBar mProgressBar;
	/**
	 * Set in onContentChanged, which setContentView triggers, so it exists before any download
	 * listener uses it.
	 */
	ImageViewTouch mImageView;
	private ABFileDownloader.DownloadFileTask mDownloadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		mActivity = this;
		String imageUrl = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null) {
			imageUrl = bundle.getString(BUNDLE_KEY_IMAGE_URL);
		}
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_activity);
        if (imageUrl!=null) {
        	// Looked up only when a URL exists, so on the error path mProgressBar stays null,
        	// which onRestart checks for.
        	mProgressBar = (ProgressBar)findViewById(R.id.ImageViewerProgressBar);
   		    getWindow ().addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
       	    showImage(imageUrl);
        } else {
        	Utils.showErrorAlert(mActivity, "No photo to display", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					mActivity.finish();
				}
			});
        }
    }

    @Override
	public void onContentChanged() {
		super.onContentChanged();
		mImageView = (ImageViewTouch) findViewById(R.id.ImageViewerImageView);
	}
	
	private void showImage(String imageUrl) {
		ABFileDownloader fileDownloader = ABFileDownloader.getFileDownloader();
		ABFileDownloader.OnDownloadToBitmapCompleteListener listener = new ABFileDownloader.OnDownloadToBitmapCompleteListener() {
			@Override
			public void onComplete(boolean success, Bitmap bitmap, boolean cancelled, Hashtable<String, String> headerValues) {
				// a download that onStop cancelled reports nothing; onRestart starts it again
				if (isActive() && !cancelled) {
					if (success) {
						mImageView.setImageBitmapReset(bitmap, true);
					} else {
						Utils.showError(mActivity, getResources().getString(R.string.imageViewerDownloadingImageError));
					}
					// On failure the view is still shown and the spinner hidden, after the error
					// message.
					mImageView.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.GONE);
				}
			}
		};
		// Kept so onStop can cancel it; each showImage call replaces the previous task.
		mDownloadTask = fileDownloader.downloadToBitmap(imageUrl, listener);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mDownloadTask!=null) {
			mDownloadTask.abCancel();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// the image has not been shown yet, so the download that onStop cancelled starts again
		if (mProgressBar!=null && mProgressBar.getVisibility()==View.VISIBLE) {
			showImage(getIntent().getExtras().getString(BUNDLE_KEY_IMAGE_URL));
		}
	}
	
	@Override
	protected String getLogTag() {
		return "ImageViewerActivity";
	}
}
