/*
 * Stand-in for Google Maps v1 class com.google.android.maps.ItemizedOverlay: an overlay of items that
 * share one marker; it draws the marker at each item and turns a tap on a marker into onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	// Rebuilds the items from createItem; a subclass calls it after its items change.
	protected final void populate() {
		mItems.clear();
		for(int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// The marker's bounds are relative to its item's pixel, so the tap is moved into that frame.
		// Items drawn last lie on top and are tried first.
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point item = new Point();
		for(int i = mItems.size() - 1; i >= 0; i--) {
			projection.toPixels(mItems.get(i).getPoint(), item);
			if(mDefaultMarker.getBounds().contains(tap.x - item.x, tap.y - item.y))
				return onTap(i);
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Every item is drawn with the default marker and the shadow argument is ignored, while
		// the real ItemizedOverlay uses each item's own marker and draws marker shadows.
		Projection projection = mapView.getProjection();
		Point item = new Point();
		for(int i = 0; i < mItems.size(); i++) {
			projection.toPixels(mItems.get(i).getPoint(), item);
			canvas.save();
			canvas.translate(item.x, item.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	// Bounds the marker so its bottom center sits on the item's point.
	public static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}
}
