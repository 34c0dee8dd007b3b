/*
 * Drives the gallery, image viewer, map and video screens under Robolectric and checks what they
 * show and what they return. Each screen is started from extras that have first gone through a
 * Parcel. Every test starts the shared content server first, so image downloads and vote calls
 * read its files. The gallery test runs in three phases on shared state: it sends a vote, reopens
 * the same images while the vote's stored date is still fresh, then pushes that date back and has
 * the server refuse a second vote. waitFor drives the main looper between steps so that background
 * downloads and callbacks can finish.
 */
package com.bralavik.core;

import static com.bralavik.core.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.bralavik.app1661087.AppConfiguration;
import com.bralavik.core.activities.VideoActivity;
import com.bralavik.core.gallery.ImageDetails;
import com.bralavik.core.gallery.ImageScrollerActivity;
import com.bralavik.core.gallery.ImageViewerActivity;
import com.bralavik.core.maps.ABMapActivity;
import com.bralavik.core.maps.ABMapPoint;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
	/**
	 * Custom gallery parameters that turn voting on with four stars; "Thanks" is the text the
	 * first vote waits for.
	 */
	private static final String VOTING = "{\"voting\":{\"enable\":1,\"maxStars\":4,\"thankYouAlert\":\"Thanks\"}}";

	@Before
	public void start() throws Exception {
		// This call also drops any database helper left by an earlier test, because each test gets
		// a new application and files directory.
		TestSupport.startServer();
	}

	/** Starts the activity with the extras after a real Parcel round trip, as another process would get them. */
	private static <T extends Activity> T start(Class<T> c, Intent in) {
		// Writing the extras into a parcel and reading them back exposes any Parcelable that does
		// not survive marshalling, which a plain in-memory Intent would hide.
		Parcel p = Parcel.obtain();
		p.writeBundle(in.getExtras());
		// The parcel must be rewound before reading; otherwise readBundle starts after the written
		// data.
		p.setDataPosition(0);
		// The test class loader is passed so the app's own Parcelable classes can be rebuilt from
		// the parcel.
		Bundle b = p.readBundle(ActivitiesTest.class.getClassLoader());
		p.recycle();
		Intent out = new Intent(RuntimeEnvironment.getApplication(), c).putExtras(b);
		// setup() runs the whole lifecycle from create to resume before the activity is returned.
		return Robolectric.buildActivity(c, out).setup().get();
	}

	private static Intent config(String key) {
		// Wraps a default app configuration in the Parcelable form that the activities read under
		// the given extra key.
		return new Intent().putExtra(key, new AppConfigurationSimple(new AppConfiguration(), RuntimeEnvironment.getApplication()));
	}

	private static ImageScrollerActivity gallery(ArrayList<ImageDetails> images) {
		// The summary is hidden and voting is switched on, so the rating bar is present and
		// enabled for images that carry a rating id.
		Intent i = config(ImageScrollerActivity.BUNDLE_KEY_APP_CONFIGURATION)
				.putParcelableArrayListExtra(ImageScrollerActivity.BUNDLE_KEY_IMAGES, images)
				.putExtra(ImageScrollerActivity.BUNDLE_KEY_SHOW_SUMMARY, false)
				.putExtra(ImageScrollerActivity.BUNDLE_KEY_CUSTOM_PARAMS, VOTING);
		return start(ImageScrollerActivity.class, i);
	}

	private static Bitmap bitmap(ImageView v) {
		// Returns null while the view has no bitmap yet, which waitFor treats as "not loaded".
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	private static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Also returns null when the latest dialog has been dismissed, so an older alert is not
		// mistaken for a new one.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void galleryShowsServerImagesAndSendsOneVotePerDevice() throws Exception {
		ArrayList<ImageDetails> images = new ArrayList<>();
		// Only the first image has rating JSON with an id; "photo-1" also forms the stored vote
		// date key used later.
		images.add(new ImageDetails("gallery/sunset.png", "Sunset", null, "{\"ratingId\":\"photo-1\",\"rating\":3.5}"));
		images.add(new ImageDetails("gallery/lake.png", "Lake", null, null));
		ImageScrollerActivity a = gallery(images);
		assertEquals(2, ((ViewPager) a.findViewById(R.id.galleryPager)).getAdapter().getCount());
		ImageView iv = (ImageView) a.findViewById(R.id.imageScrollerViewImageView);
		// The bitmap arrives from the server asynchronously, so the size checks must wait for it.
		waitFor(() -> bitmap(iv) != null);
		assertTrue("sunset is landscape", bitmap(iv).getWidth() > bitmap(iv).getHeight());
		assertEquals("1 of 2", ((TextView) a.findViewById(R.id.imageScrollerViewHeaderText)).getText().toString());
		assertEquals("Sunset", ((TextView) a.findViewById(R.id.imageScrollerViewPhotoTitle)).getText().toString());
		RatingBar rb = (RatingBar) a.findViewById(R.id.ratingBar);
		assertTrue(rb.isEnabled());
		// a finger lifted on the third of four stars: the vote (sent as it is) is a whole 3
		float[] sent = {0};
		// The activity's own listener is kept and wrapped, so the rating it receives is recorded
		// without changing what it does.
		RatingBar.OnRatingBarChangeListener vote = rb.getOnRatingBarChangeListener();
		rb.setOnRatingBarChangeListener((bar, rating, fromUser) -> { sent[0] = rating; vote.onRatingChanged(bar, rating, fromUser); });
		// The width is zero until layout, which would put the touch at the left padding.
		waitFor(() -> rb.getWidth() > 0);
		// The touch lands at 2.7/4 = 0.675 of the star area. In a 400 px area that is 270 px,
		// between the end of star two (200) and the end of star three (300), so the bar reports 3.
		float x = rb.getPaddingLeft() + (rb.getWidth() - rb.getPaddingLeft() - rb.getPaddingRight()) * 2.7f / 4;
		long t = SystemClock.uptimeMillis();
		rb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, rb.getHeight() / 2f, 0));
		rb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, rb.getHeight() / 2f, 0));
		// Either a toast or a dialog can carry the outcome; a dialog whose message starts with
		// "Loading" is still in progress, not the result.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null || alert() != null && !alert().startsWith("Loading"));
		// The current alert text serves as the failure message, so a refused vote shows the
		// server's reply.
		assertEquals(alert(), "Thanks", ShadowToast.getTextOfLatestToast());
		assertEquals(3f, sent[0], 0f);

		// reopened within a day: the vote is shown and locked
		RatingBar again = (RatingBar) gallery(images).findViewById(R.id.ratingBar);
		assertFalse(again.isEnabled());
		assertEquals(3f, again.getRating(), 0f);

		// a day later the app lets the device vote again, but the server refuses it
		a.getSharedPreferences("votes-1661087", Context.MODE_PRIVATE).edit().putLong("vote-photo-1-date", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS).commit();
		RatingBar late = (RatingBar) gallery(images).findViewById(R.id.ratingBar);
		assertTrue(late.isEnabled());
		// The listener is called directly with a user change to 2 instead of simulating a touch.
		late.getOnRatingBarChangeListener().onRatingChanged(late, 2f, true);
		waitFor(() -> alert() != null && alert().contains("already voted"));
		// After the refusal the bar stays usable and is reset to zero instead of showing the
		// rejected 2.
		assertTrue(late.isEnabled());
		assertEquals(0f, late.getRating(), 0f);
	}

	@Test
	public void emptyGalleryAlertsAndCloses() throws Exception {
		// With no images the activity shows an alert instead of pages, and confirming the alert
		// finishes it.
		ImageScrollerActivity a = gallery(new ArrayList<>());
		assertEquals("No photos to display", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
	}

	@Test
	public void imageViewerShowsTheUrlOrAnError() throws Exception {
		String url = "http://appsite.example/farma/assets/uploads/gallery/";
		// The file comes from the content server through the proxy settings, so the URL's host
		// never has to exist.
		ImageViewerActivity a = start(ImageViewerActivity.class, new Intent().putExtra(ImageViewerActivity.BUNDLE_KEY_IMAGE_URL, url + "lake.png"));
		ImageView iv = (ImageView) a.findViewById(R.id.ImageViewerImageView);
		waitFor(() -> bitmap(iv) != null);
		assertTrue("lake is portrait", bitmap(iv).getHeight() > bitmap(iv).getWidth());
		// The progress bar is hidden once the image is shown.
		assertEquals(View.GONE, a.findViewById(R.id.ImageViewerProgressBar).getVisibility());

		// left while the image downloads, and come back to
		ActivityController<ImageViewerActivity> left = Robolectric.buildActivity(ImageViewerActivity.class, new Intent().putExtra(ImageViewerActivity.BUNDLE_KEY_IMAGE_URL, url + "lake.png")).create().start().resume();
		left.pause().stop().restart().resume();
		ImageView back = (ImageView) left.get().findViewById(R.id.ImageViewerImageView);
		waitFor(() -> bitmap(back) != null);

		// A file the server does not have leads to an error toast, and the progress bar is hidden
		// in that case too.
		ImageViewerActivity b = start(ImageViewerActivity.class, new Intent().putExtra(ImageViewerActivity.BUNDLE_KEY_IMAGE_URL, url + "missing.png"));
		String error = b.getString(R.string.imageViewerDownloadingImageError);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, b.findViewById(R.id.ImageViewerProgressBar).getVisibility());
	}

	@Test
	public void mapTapShowsBubbleAndClickReturnsThePoint() throws Exception {
		ArrayList<ABMapPoint> points = new ArrayList<>();
		double[][] at = {{41.3851, 2.1734}, {41.4036, 2.1744}};
		// Each latitude/longitude pair becomes a titled point with a snippet.
		for (int i = 0; i < at.length; i++) {
			Location l = new Location("gps");
			l.setLatitude(at[i][0]);
			l.setLongitude(at[i][1]);
			points.add(new ABMapPoint(l, "Point " + i, "Here " + i));
		}
		ABMapActivity a = start(ABMapActivity.class, config(ABMapActivity.BUNDLE_KEY_APP_CONFIGURATION)
				.putParcelableArrayListExtra(ABMapActivity.BUNDLE_KEY_POINTS, points));
		MapView map = (MapView) a.findViewById(R.id.mapView);
		waitFor(() -> map.getWidth() > 0);
		// All points share a single overlay.
		assertEquals(1, map.getOverlays().size());
		// a finger lifted just above the second point's pin tip
		Point px = map.getProjection().toPixels(points.get(1).getPoint(), null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px.x, px.y - 5, 0));
		// The bubble view exists only after the tap has been handled on the looper.
		waitFor(() -> a.findViewById(R.id.mapPointTitle) != null);
		assertEquals("Point 1", ((TextView) a.findViewById(R.id.mapPointTitle)).getText().toString());

		// Clicking the bubble finishes the activity with the clicked point as its result.
		a.findViewById(R.id.mapBubbleVisible).performClick();
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		ABMapPoint clicked = shadowOf(a).getResultIntent().getParcelableExtra(ABMapActivity.BUNDLE_CLICKED_POINT);
		assertEquals("Point 1", clicked.getTitle());

		// no location provider enabled
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is disabled to check that the map still starts without a location source.
		for (String p : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(p, false);
		assertNotNull(start(ABMapActivity.class, config(ABMapActivity.BUNDLE_KEY_APP_CONFIGURATION).putParcelableArrayListExtra(ABMapActivity.BUNDLE_KEY_POINTS, points)));
	}

	@Test
	public void videoPlaysTheUrl() {
		String url = "http://appsite.example/videos/intro.mp4";
		VideoActivity a = start(VideoActivity.class, new Intent().putExtra(VideoActivity.BUNDLE_KEY_VIDEO_URL, url));
		// The activity's content view is the VideoView itself, and the video URI set on it is the
		// URL as given.
		View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(v instanceof VideoView);
		assertEquals(url, shadowOf((VideoView) v).getVideoURIString());
	}
}
