/*
 * Carries one gallery image's url, title, summary and custom parameters, and flattens them into a
 * Parcel so they can travel in an intent. Its fields are set only by the constructors, and the
 * class exposes getters alone.
 */
package com.bralavik.core.gallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of the gallery, as passed to ImageScrollerActivity under BUNDLE_KEY_IMAGES.
 * customParams is a JSON text (e.g. {"rating":4.5,"ratingId":"12"}), or null.
 */
public class ImageDetails implements Parcelable {

	private String mUrl;
	private String mTitle;
	private String mSummary;
	private String mCustomParams;

	/**
	 * Android uses CREATOR to rebuild single instances, and arrays of them, from a Parcel.
	 */
	public static final Parcelable.Creator<ImageDetails> CREATOR = new Parcelable.Creator<ImageDetails>() {
		public ImageDetails createFromParcel(Parcel in) {
			return new ImageDetails(in);
		}

		public ImageDetails[] newArray(int size) {
			return new ImageDetails[size];
		}
	};

	public ImageDetails(String url, String title, String summary, String customParams) {
		mUrl = url;
		mTitle = title;
		mSummary = summary;
		mCustomParams = customParams;
	}

	private ImageDetails(Parcel in) {
		// Read order must match writeToParcel.
		mUrl = in.readString();
		mTitle = in.readString();
		mSummary = in.readString();
		mCustomParams = in.readString();
	}

	public String getUrl() {
		return mUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSummary() {
		return mSummary;
	}

	public String getCustomParams() {
		return mCustomParams;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Four strings in a fixed order; a new field must be added at the same place here and in
		// the Parcel constructor. A null string is written and read back as null.
		out.writeString(mUrl);
		out.writeString(mTitle);
		out.writeString(mSummary);
		out.writeString(mCustomParams);
	}
}
