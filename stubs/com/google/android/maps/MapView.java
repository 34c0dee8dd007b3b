/*
 * Stand-in for Google Maps v1 class com.google.android.maps.MapView: a ViewGroup that keeps a zoom
 * level and a center, draws its overlays, hands taps to them and places child views at their
 * GeoPoints. No tiles are loaded or drawn, so the view shows no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	// The layout's android:apiKey; nothing is fetched with it.
	private final String mApiKey;
	private final MapController mController;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private int mZoomLevel = MIN_ZOOM;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private boolean mBuiltInZoomControls;
	private boolean mSatellite;

	// A zoomToSpan asked for before the view had a size.
	private boolean mHasPendingSpan;
	private int mPendingLatSpanE6;
	private int mPendingLonSpanE6;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mApiKey = attrs.getAttributeValue(ANDROID_NS, "apiKey");
		mController = new MapController(this);
	}

	// Kept only as settings: the stand-in draws neither zoom buttons nor imagery.
	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return new Projection(mZoomLevel, mCenter, getWidth(), getHeight());
	}

	GeoPoint getCenter() {
		return mCenter;
	}

	void setZoomLevel(int zoomLevel) {
		mZoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mHasPendingSpan = false;
		mapMoved();
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		mapMoved();
	}

	void setPendingSpan(int latSpanE6, int lonSpanE6) {
		mHasPendingSpan = true;
		mPendingLatSpanE6 = latSpanE6;
		mPendingLonSpanE6 = lonSpanE6;
	}

	// Children sit at map positions, so a new zoom or center moves them too.
	private void mapMoved() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(mHasPendingSpan) {
			mController.zoomToSpan(mPendingLatSpanE6, mPendingLonSpanE6);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Hidden children are measured too, so a caller can read a child's size before showing it.
		for(int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Projection projection = getProjection();
		Point point = new Point();
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			// A child with map LayoutParams is placed at its GeoPoint, aligned as asked; others at the top left.
			if(child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams)child.getLayoutParams();
				projection.toPixels(params.mPoint, point);
				x = point.x;
				y = point.y;
				int horizontal = params.mAlignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				if(horizontal == Gravity.CENTER_HORIZONTAL)
					x -= w / 2;
				else if(horizontal == Gravity.RIGHT)
					x -= w;
				int vertical = params.mAlignment & Gravity.VERTICAL_GRAVITY_MASK;
				if(vertical == Gravity.CENTER_VERTICAL)
					y -= h / 2;
				else if(vertical == Gravity.BOTTOM)
					y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Each overlay is drawn once, with shadow false, while the real MapView first calls draw
		// with shadow true for a shadow pass.
		for(int i = 0; i < mOverlays.size(); i++) {
			mOverlays.get(i).draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A finger lifted is a tap; the topmost overlay that takes it ends the search.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			// Drags never pan the map, overlays' own onTouchEvent is never called and every touch
			// is consumed, unlike the real MapView, where dragging scrolls the map.
			GeoPoint p = getProjection().fromPixels((int)event.getX(), (int)event.getY());
			for(int i = mOverlays.size() - 1; i >= 0; i--) {
				if(mOverlays.get(i).onTap(p, this))
					break;
			}
		}
		return true;
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		private final GeoPoint mPoint;
		private final int mAlignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			mPoint = point;
			mAlignment = alignment;
		}
	}
}
