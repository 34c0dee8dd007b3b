/*
 * Stores a location as whole microdegrees, with a title and a description, and hands it back as a
 * GeoPoint for map overlays.
 */
package com.bralavik.core.maps;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

/**
 * A point shown on the map: a location with a title and a description. It is parcelled so a
 * list of points can be passed to ABMapActivity and a tapped point returned from it.
 */
public class ABMapPoint implements Parcelable {

	// Latitude and longitude in millionths of a degree, as GeoPoint holds them.
	private int mLatitudeE6;
	private int mLongitudeE6;
	private String mTitle;
	private String mDescription;

	public static final Parcelable.Creator<ABMapPoint> CREATOR = new Parcelable.Creator<ABMapPoint>() {
		public ABMapPoint createFromParcel(Parcel in) {
			return new ABMapPoint(in);
		}

		public ABMapPoint[] newArray(int size) {
			return new ABMapPoint[size];
		}
	};

	public ABMapPoint(Location loc, String title, String description) {
		// Example: a latitude of 41.3851 degrees is kept as 41385100.
		mLatitudeE6 = (int)Math.round(loc.getLatitude() * 1E6);
		mLongitudeE6 = (int)Math.round(loc.getLongitude() * 1E6);
		mTitle = title;
		mDescription = description;
	}

	private ABMapPoint(Parcel in) {
		// Read order must match writeToParcel.
		mLatitudeE6 = in.readInt();
		mLongitudeE6 = in.readInt();
		mTitle = in.readString();
		mDescription = in.readString();
	}

	public GeoPoint getPoint() {
		// A new GeoPoint is created on every call.
		return new GeoPoint(mLatitudeE6, mLongitudeE6);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Two ints, then two strings; the Parcel constructor reads them back in the same order.
		out.writeInt(mLatitudeE6);
		out.writeInt(mLongitudeE6);
		out.writeString(mTitle);
		out.writeString(mDescription);
	}
}
