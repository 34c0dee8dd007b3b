/* Stand-in for Google Maps v1 class com.google.android.maps.Overlay: something drawn over a MapView that can take taps. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	// Called by MapView.dispatchDraw, below the MapView's child views. The stand-in has no shadow pass.
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	// Called by MapView for a tap at p, topmost overlay first; true stops the search.
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
