/*
 * Keeps the points that share one marker in a list, which ItemizedOverlay reads through size and
 * createItem, and turns a tap on a marker into a message for the map activity.
 */
package com.bralavik.core.maps;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The map points that share one marker. A tap on a marker is sent to the activity's handler as
 * MSG_ON_OVERLAY_TAP with the tapped ABMapPoint, so the activity shows its bubble.
 */
public class ABMapItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<ABMapPoint> mPoints = new ArrayList<ABMapPoint>();
	private Handler mHandler;

	public ABMapItemizedOverlay(Drawable marker, Handler handler) {
		// The marker's bottom center is placed on each point, like a pin.
		super(boundCenterBottom(marker));
		mHandler = handler;
	}

	public void addPoint(ABMapPoint point) {
		mPoints.add(point);
		// populate must follow every change so that the overlay rereads size and createItem;
		// without it, the new point is not drawn.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		// i follows the order in which the points were added.
		ABMapPoint point = mPoints.get(i);
		return new OverlayItem(point.getPoint(), point.getTitle(), point.getDescription());
	}

	@Override
	public int size() {
		return mPoints.size();
	}

	@Override
	protected boolean onTap(int index) {
		mHandler.obtainMessage(ABMapActivity.MapsActivityHandler.MSG_ON_OVERLAY_TAP, mPoints.get(index)).sendToTarget();
		// Returning true marks the tap as handled.
		return true;
	}
}
