package com.bralavik.core.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavik.core.R;
import com.bralavik.core.utilType.AppConfigurationBase;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class ABMapActivity extends MapActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean isOk = false;
		// On devices without the Maps library the superclass cannot load, so the error is caught,
		// the activity finishes and isOk keeps the rest of setup from running.
		try {
			super.onCreate(savedInstanceState);
			isOk = true;
		}
		catch(NoClassDefFoundError ex) {
			Utils.showError(this, R.string.mapGoogleApiNotInstalled);
			finish();
		}
		
		if(isOk) {
			
			// read params from the bundle
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			
			mAppConfiguration = (AppConfigurationSimple)bundle.getParcelable(BUNDLE_KEY_APP_CONFIGURATION);
			if(mAppConfiguration.isAppReadyToSubmit())
				setContentView(R.layout.map_activity_release);
			else 
				setContentView(R.layout.map_activity_debug);
				
			this.mActivity = this;
			mUiHandler = new MapsActivityHandler();
			mLocationListener = new ABLocationListener();
			
			/**
			 * Initializing the map
			 */
			mMapView = (MapView)this.findViewById(R.id.mapView);
			mMapView.setBuiltInZoomControls(true);
			mMapView.setSatellite(false);
			mMapController = mMapView.getController();
			
			/**
			 * Prepare the tooltip that will be overlayed on the map
			 */
			createBubblePopup();
			
			// Initializing Location Manager, and setting up the location listener
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			
			ArrayList<ABMapPoint> regularPoints = bundle.getParcelableArrayList(BUNDLE_KEY_POINTS);
			ArrayList<ABMapPoint> routePoints = new ArrayList<ABMapPoint>();

			// adding points to overlays
			addPoints(regularPoints, PointType.MARKER);
			
			// A copy, so adding the user's location for zooming leaves the marker list unchanged.
			ArrayList<ABMapPoint> pointsToProcessIntoZoom = (ArrayList<ABMapPoint>)regularPoints.clone();
			
			/**
			 * Getting the user's location
			 */
			ABMapPoint user = this.getLastLocation();
			if(user != null) {
				showCurrentLocation(user);
				// The user's location joins the zoom set only when there is at most one marker, so
				// a lone marker is framed together with the user; with more markers the markers
				// alone set the view.
				if(pointsToProcessIntoZoom.size() <= 1)
					pointsToProcessIntoZoom.add(user);
			}
			
			// zoom and center the map pointing spots
			zoomAndCenterMapToFitPoints(pointsToProcessIntoZoom);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mLocationManager.removeUpdates(mLocationListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Updates come at most every 1000 ms and only after 10 m of movement; onPause removes them
		// so the listener does not run while the activity is paused.
		// With no location provider enabled there is nothing to ask for updates.
		String provider = getBestProvider();
		if (provider != null) {
			mLocationManager.requestLocationUpdates(
					provider, 
					MIN_LOCATION_UPDATE_INTERVAL_MS,
					MIN_LOCATION_UPDATE_DISTANCE_METERS, 
					mLocationListener);
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	private ABMapPoint getLastLocation() {
		ABMapPoint location = null;
		String provider = getBestProvider();
		if(provider != null) {
			Location loc = mLocationManager.getLastKnownLocation(provider);
			if(loc != null) {
				location = getMyLocationABMarker(loc);
			}
		}
		return location;
	}
	
	private ABMapPoint getMyLocationABMarker(Location loc) {
		return new ABMapPoint(loc, 
				getResources().getString(R.string.mapMyLocationMarkerTitle), 
				getResources().getString(R.string.mapMyLocationMarkerContents));
	}
	
	private String getBestProvider() {
		// initializing criteria for the best location services to use
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		// Only enabled providers are considered, so this can return null when none is available.
		return mLocationManager.getBestProvider(criteria, true);
	}
	
	
	private class ABLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			logMsg("onLocationChanged triggerred");
			showCurrentLocation(getMyLocationABMarker(location));
			mMapView.invalidate();
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
	}
	
	private void showCurrentLocation(ABMapPoint location) {
		
		// Only one my-location overlay is kept; the previous one is removed before each new fix is
		// drawn.
		if(mCurrentLocationOverlay != null) {
			logMsg("showCurrentLocation mCurrentLocationOverlay is not null, trying to remove overaly");
			List<Overlay> overlays = mMapView.getOverlays();
			overlays.remove(mCurrentLocationOverlay);
		}
		logMsg("showCurrentLocation mCurrentLocationOverlay showing location");
		ArrayList<ABMapPoint> pointToAdd = new ArrayList<ABMapPoint>();
		pointToAdd.add(location);
		
		mCurrentLocationOverlay = addPoints(pointToAdd, PointType.MY_LOCATION);
		
	}
	
	private Overlay mCurrentLocationOverlay = null;
	private ABMapPoint mSelectedPoint = null;
	
	private void createBubblePopup() {
		// initially prepare the bubble to be displayed
		LayoutInflater inflater = this.getLayoutInflater();
		
		mBubble = (LinearLayout)inflater.inflate(R.layout.map_bubble, mMapView, false);
		
		ImageButton closeButton = (ImageButton)mBubble.findViewById(R.id.bubbleclose);

		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The fade-out is started, but the bubble is hidden at once, without waiting for
				// the animation to end.
				Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.fadeout);
				mBubble.startAnimation(anim);
				mBubble.setVisibility(View.GONE);
			}
		});
		
		View clickablePart = mBubble.findViewById(R.id.mapBubbleVisible);
		clickablePart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// create intent that will be passes as result to calling activity
				Intent intentResult = new Intent();
				Bundle bundleResult = new Bundle();
				// With no point selected, the result is still RESULT_OK but carries no
				// CLICKED_POINT entry.
				if(mSelectedPoint != null) {
					bundleResult.putParcelable(BUNDLE_CLICKED_POINT, mSelectedPoint);
				}
				intentResult.putExtras(bundleResult);
				ABMapActivity.this.setResult(Activity.RESULT_OK, intentResult);
				
				logMsg("mapBubble clicked, going to close activity");
				finish();
			}
		});
	}
	
	private void showBubble(ABMapPoint gp) {
		// Removing first keeps the bubble from being added twice, because adding a view that
		// already has a parent throws.
		mMapView.removeView(mBubble);
		mBubble.setVisibility(View.GONE);
		
		TextView title = (TextView)mBubble.findViewById(R.id.mapPointTitle);
		TextView snippet = (TextView)mBubble.findViewById(R.id.mapPointContents);
		
		title.setText(gp.getTitle());
		
		if(gp.getDescription() == null || "".equals(gp.getDescription())) {
			snippet.setVisibility(View.GONE);
		}
		else {
			snippet.setText(gp.getDescription());
			snippet.setVisibility(View.VISIBLE);
		}
		
		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
				gp.getPoint(),
				MapView.LayoutParams.BOTTOM_CENTER);
		
		mBubble.setLayoutParams(params);
		mMapView.addView(mBubble);

		// Measuring with UNSPECIFIED specs gives the bubble a measured height before layout, which
		// the offset below relies on.
		mMapView.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		Runnable r = new Runnable() {
			public void run() {
				Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.fadein);
				mBubble.setVisibility(View.VISIBLE);
				mBubble.startAnimation(anim);
			}
		};
		
		/*
		 * Center the map slightly above the tapped point so the bubble is in view,
		 * then fade the bubble in once the animation is done.
		 */
		Projection prj = mMapView.getProjection();

		Point desired = new Point();
		prj.toPixels(gp.getPoint(), desired);
		int offsetY = 0;
		// The bubble is anchored by its bottom center on the point, so moving the target up by
		// half its measured height centers the bubble itself. Example: an 80 px bubble shifts the
		// target 40 px up.
		desired.offset(0, -(mBubble.getMeasuredHeight()/2 + offsetY));  //Offset the point upwards by half the height of the bubble
		GeoPoint desiredPos = prj.fromPixels(desired.x, desired.y);
		mMapView.getController().animateTo(desiredPos, r);
		mSelectedPoint = gp;
	}
	
	/**
	 * We will be looking for the latitude & longitude range of the points that will be pointed on 
	 * the map and then map zoomed out to the smallest possible zoom border that includes all the points.
	 * A single point is centered at a fixed zoom level.
	 * 
	 */
	public void zoomAndCenterMapToFitPoints(ArrayList<ABMapPoint> points) {
		
		// Latitudes and longitudes are in millionths of a degree; these starting values lie just
		// outside the valid ±90 and ±180 degree ranges, so the first point always replaces them.
		int minLat  = 91000000;
		int maxLat  = -91000000;
		int minLong = 181000000;
		int maxLong = -181000000;
		
		if(points.size() > 1) {
			for(int i=0; i<points.size(); i++){
				if(points.get(i).getPoint().getLatitudeE6() < minLat) minLat = points.get(i).getPoint().getLatitudeE6();
				if(points.get(i).getPoint().getLatitudeE6() > maxLat) maxLat = points.get(i).getPoint().getLatitudeE6();
				
				if(points.get(i).getPoint().getLongitudeE6() < minLong) minLong = points.get(i).getPoint().getLongitudeE6();
				if(points.get(i).getPoint().getLongitudeE6() > maxLong) maxLong = points.get(i).getPoint().getLongitudeE6();
			}
		}
		// Example: latitudes 10,000,000 and 20,000,000 give a span of 10,000,000 and a center of
		// 15,000,000. If every point shares a latitude or a longitude, no branch runs and the map
		// keeps its current view; an empty list also leaves it unchanged.
		if(points.size() > 1 && maxLat != minLat && maxLong != minLong) {
			mMapController.zoomToSpan(maxLat - minLat, maxLong - minLong);
			mMapController.animateTo(new GeoPoint(((maxLat + minLat)/2), ((maxLong + minLong)/2)));
		}
		else if (points.size() == 1) {
			mMapController.setZoom(10);
			mMapController.animateTo(points.get(0).getPoint());
		}
	}
	
	/**
	 * Adding a group of points into the overlays, the group of points share a common icon
	 * chosen by the point type. Those points can be 1 or more.
	 * @param points
	 * @param pointType
	 * @return the overlay holding the added points
	 */
	public Overlay addPoints(ArrayList<ABMapPoint> points, PointType pointType) {
		
		Drawable icon;
		if(pointType == PointType.MARKER)
			icon = this.getResources().getDrawable(R.drawable.map_marker);
		else 
			icon = this.getResources().getDrawable(R.drawable.map_location);
			
		// Each call adds a new overlay with its own icon; the handler is passed in so taps can
		// reach showBubble on the UI thread.
		ABMapItemizedOverlay pointsOverlays = new ABMapItemizedOverlay(icon, mUiHandler);
		List<Overlay> overlays = mMapView.getOverlays();
		for(int i=0; i<points.size(); i++) {
			pointsOverlays.addPoint(points.get(i));
		}
				
		overlays.add(pointsOverlays);
		return pointsOverlays;
	}
	
	
	public class MapsActivityHandler extends Handler {
		public static final int MSG_ON_OVERLAY_TAP = 1;
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_ON_OVERLAY_TAP:
				// msg.obj must be an ABMapPoint for this message type.
				showBubble((ABMapPoint)msg.obj);
				break;
			}
			
			super.handleMessage(msg);
		}
	}
	
	public static final String BUNDLE_KEY_POINTS = "POINTS";
	public static final String BUNDLE_CLICKED_POINT = "CLICKED_POINT"; 
	public static final String BUNDLE_KEY_APP_CONFIGURATION = "APP_CONFIGURATION";

	
	private AppConfigurationBase mAppConfiguration;

	private MapView mMapView;
	private MapController mMapController;
	private LocationManager mLocationManager;
	private MapsActivityHandler mUiHandler;
	LinearLayout mBubble = null;
	private ABLocationListener mLocationListener;
	private Activity mActivity;
	
	private final static int MIN_LOCATION_UPDATE_DISTANCE_METERS = 10;
	private final static int MIN_LOCATION_UPDATE_INTERVAL_MS = 1000;
	private enum PointType { MY_LOCATION, MARKER };
	
	private String getLogTag() {
		return "ABMapActivity";
	}
	private void logMsg (String msg) {
		Utils.logMsg(getLogTag() + ": " + msg);
	}
	private void logError (String msg) {
		Utils.logError(getLogTag() + ": " + msg);
	}
	private void logWarning(String msg) {
		Utils.logWarning(getLogTag() + ": " + msg);
	}
}
