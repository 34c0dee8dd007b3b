/* Stand-in for Google Maps v1 class com.google.android.maps.MapController: sets a MapView's zoom level and center, without animation. */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Nothing is returned, while the Maps v1 setZoom returns the new zoom level.
	 */
	public void setZoom(int zoomLevel) {
		mMapView.setZoomLevel(zoomLevel);
	}

	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	// There is no animation, so whenDone runs as soon as the map is centered.
	public void animateTo(GeoPoint point, Runnable whenDone) {
		animateTo(point);
		whenDone.run();
	}

	/**
	 * Picks the largest zoom level at which a span of latSpanE6 by lonSpanE6, centered on the
	 * map's center, fits in the view. A view that has no size yet keeps the span and applies it
	 * once it is laid out.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int width = mMapView.getWidth();
		int height = mMapView.getHeight();
		if(width == 0 || height == 0) {
			mMapView.setPendingSpan(latSpanE6, lonSpanE6);
			return;
		}

		// Spans as fractions of the world's size; the latitude one is stretched by Mercator.
		int centerLat = mMapView.getCenter().getLatitudeE6();
		int halfLat = Math.abs(latSpanE6) / 2;
		double spanX = Math.abs(lonSpanE6) / 1E6 / 360.0;
		double spanY = Projection.mercatorY(centerLat - halfLat) - Projection.mercatorY(centerLat + halfLat);

		int zoom = MapView.MAX_ZOOM;
		while(zoom > MapView.MIN_ZOOM
				&& (spanX * Projection.worldSize(zoom) > width || spanY * Projection.worldSize(zoom) > height)) {
			zoom--;
		}
		mMapView.setZoomLevel(zoom);
	}
}
