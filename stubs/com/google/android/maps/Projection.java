/*
 * Stand-in for Google Maps v1 interface com.google.android.maps.Projection: plain Web-Mercator
 * arithmetic between GeoPoints and view pixels for one zoom level, center and view size. No tiles.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	// Mercator cannot show the poles; latitudes are clamped to the usual web-map limit.
	private static final double MAX_LATITUDE = 85.05112878;

	private final double mWorldSize;
	private final double mCenterX;
	private final double mCenterY;
	private final int mWidth;
	private final int mHeight;

	Projection(int zoomLevel, GeoPoint center, int width, int height) {
		// At zoom z the whole world is 256 * 2^z pixels wide and high.
		mWorldSize = worldSize(zoomLevel);
		mCenterX = mercatorX(center.getLongitudeE6()) * mWorldSize;
		mCenterY = mercatorY(center.getLatitudeE6()) * mWorldSize;
		mWidth = width;
		mHeight = height;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if(out == null) {
			out = new Point();
		}
		double x = mercatorX(in.getLongitudeE6()) * mWorldSize - mCenterX + mWidth / 2.0;
		double y = mercatorY(in.getLatitudeE6()) * mWorldSize - mCenterY + mHeight / 2.0;
		out.set((int)Math.round(x), (int)Math.round(y));
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double worldX = (mCenterX + x - mWidth / 2.0) / mWorldSize;
		double worldY = (mCenterY + y - mHeight / 2.0) / mWorldSize;
		double lon = (worldX - 0.5) * 360.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY))));
		return new GeoPoint((int)Math.round(lat * 1E6), (int)Math.round(lon * 1E6));
	}

	static double worldSize(int zoomLevel) {
		return 256.0 * Math.pow(2, zoomLevel);
	}

	// Longitude as a fraction of the world's width: -180 is 0, 180 is 1.
	static double mercatorX(int longitudeE6) {
		return longitudeE6 / 1E6 / 360.0 + 0.5;
	}

	// Latitude as a fraction of the world's height: the north limit is 0, the south limit is 1.
	static double mercatorY(int latitudeE6) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
