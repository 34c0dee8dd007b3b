/*
 * Taps links in the main screen's start page by calling its WebViewClient's
 * shouldOverrideUrlLoading directly, then checks the intent, toast or dialog that follows. Setup
 * waits until the start page HTML is loaded and the ActionBarSherlock menu is built, both of which
 * come from server data. Links are either read from that HTML by element id or typed in with the
 * custom prefix. Outside apps are faked by adding activities and resolve infos to the shadow
 * package manager, so each test can compare behaviour with and without a handler.
 */
package com.bralavik.core;

import static com.bralavik.core.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import com.bralavik.app1661087.MainActivity;
import com.bralavik.core.activities.VideoActivity;
import com.bralavik.core.utilType.AppConfigurationSimple;
import com.bralavik.core.utils.ABFileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Links tapped in the start page reach BralaVikHelper.handleCustomUrl (PDFs showPdf). */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	private MainActivity mActivity;
	private WebView mWebView;
	private ShadowPackageManager mPm;

	@Before
	public void start() throws Exception {
		TestSupport.startServer();
		// Uses the launch intent of the app's own package, as the launcher would send it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.bralavik.app1661087");
		mActivity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		mWebView = (WebView) mActivity.findViewById(R.id.webView);
		mPm = shadowOf(mActivity.getPackageManager());
		waitFor(() -> shadowOf(mWebView).getLastLoadDataWithBaseURL() != null && menu(mActivity).size() > 0);
	}

	private boolean tap(String url) {
		// A true result means the app took the URL; false means the WebView loads it itself.
		return shadowOf(mWebView).getWebViewClient().shouldOverrideUrlLoading(mWebView, url);
	}

	/** The href of the start page's link with this id. */
	private String link(String id) {
		// The pattern needs the id attribute directly before href in the markup; when nothing
		// matches, the test fails with the id as message.
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(shadowOf(mWebView).getLastLoadDataWithBaseURL().data);
		assertTrue(id, m.find());
		return m.group(1);
	}

	private Intent next() {
		// Each call takes one intent off the recorded queue, so a second call returns the next one
		// or null.
		return shadowOf(mActivity).getNextStartedActivity();
	}

	private Intent nextAfterWait() throws Exception {
		Intent[] i = new Intent[1];
		// Used for intents that are started only after background work, such as a download or a
		// details request.
		waitFor(() -> (i[0] = next()) != null);
		return i[0];
	}

	/** Registers an app that handles exactly this intent. */
	private void handler(Intent intent) {
		ResolveInfo ri = new ResolveInfo();
		// The package name comes from the intent's hash, so distinct intents get distinct packages
		// and a repeated intent reuses its activity.
		ri.activityInfo = mPm.addActivityIfNotPresent(new ComponentName("com.example.h" + Math.abs(intent.hashCode()), "H"));
		mPm.addResolveInfoForIntent(intent, ri);
	}

	private void assertView(String uri, Intent i) {
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(uri, i.getDataString());
	}

	@Test
	public void launchMultiAppOpensTheOtherAppWithItsServerDetails() throws Exception {
		assertTrue(tap(link("link-otherapp")));
		Intent i = nextAfterWait();
		// The other app opens in AppActivityFromConfig, with a configuration holding the app id
		// and title from the server's details.
		assertEquals(AppActivityFromConfig.class.getName(), i.getComponent().getClassName());
		AppConfigurationSimple c = i.getParcelableExtra(AppActivityFromConfig.BUNDLE_KEY_APP_CONFIG);
		assertEquals(1661088, c.getAppId());
		assertEquals("City Guide", c.getAppTitle(mActivity));

		// A numeric id with no details on the server is still handled, but it ends in an error
		// toast and starts no activity.
		assertTrue(tap("tt://custom/launchmultiapp/4242"));
		String err = mActivity.getString(R.string.couldNotLoadApp);
		waitFor(() -> err.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(next());
		// A non-numeric id is not handled at all.
		assertFalse(tap("tt://custom/launchmultiapp/abc"));

		// details (here from the disk cache) whose title colour can't be read
		int toasts = ShadowToast.shownToastCount();
		// The file is written where the app keeps cached details for app 4243, so no server call
		// is needed.
		File cached = new File(mActivity.getFilesDir(), ABFileUtils.getBundleFile("appDetails.json", 4243));
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "{\"result\":{\"data\":[{\"appId\":4243,\"title\":\"X\",\"titleBgColor\":\"FFC107\"}]}}".getBytes());
		assertTrue(tap("tt://custom/launchmultiapp/4243"));
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(err, ShadowToast.getTextOfLatestToast());
		assertNull(next());
	}

	@Test
	public void playVideoOpensVideoActivityOrYouTube() throws Exception {
		assertTrue(tap(link("link-video")));
		Intent i = next();
		assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
		// The video screen gets the link's media URL in the "VIDEO_URL" extra.
		assertEquals("http://appsite.example/farma/assets/uploads/media/clip.mp4", i.getStringExtra("VIDEO_URL"));

		String yt = "tt://custom/playvideo/http://www.youtube.com/watch?v=abc";
		assertTrue(tap(yt));
		// With no app for the video app scheme, the web address itself is opened with ACTION_VIEW.
		assertView("http://www.youtube.com/watch?v=abc", next());
		// Once something handles the app scheme for the same video id, that intent is used
		// instead.
		handler(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc")));
		assertTrue(tap(yt));
		assertView("vnd.youtube:abc", next());

		// rtsp URLs need no custom prefix and go straight to the video screen.
		assertTrue(tap("rtsp://appsite.example/live"));
		i = next();
		assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("rtsp://appsite.example/live", i.getStringExtra("VIDEO_URL"));
	}

	@Test
	public void playAudioPlaysTheDecodedUrlAndShowsTheTitle() throws Exception {
		// Robolectric's media player needs media info registered for a data source before it can
		// prepare it; this one is 1000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://appsite.example/farma/assets/uploads/media/clip.mp4"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		assertTrue(tap(link("link-audio")));
		// The title from the link is shown as a toast.
		waitFor(() -> "Clip soundtrack".equals(ShadowToast.getTextOfLatestToast()));
		// A URL that does not decode to a usable address is not handled.
		assertFalse(tap("tt://custom/playaudio/1/http%3A%3Ax"));
	}

	@Test
	public void startAppOrMarketLaunchesTheAppOrItsStorePage() throws Exception {
		String reader = link("link-reader");
		// With neither the app nor a store installed, the link is handled but nothing is started.
		assertTrue(tap(reader));
		assertNull(next());
		// A store handler alone leads to the store's details page for the package.
		handler(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.reader")));
		assertTrue(tap(reader));
		assertView("market://details?id=com.example.reader", next());

		ComponentName main = new ComponentName("com.example.reader", "com.example.reader.Main");
		mPm.addActivityIfNotPresent(main);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		mPm.addIntentFilterForActivity(main, f);
		assertTrue(tap(reader));
		// With the app installed and launchable, its main activity starts instead of the store
		// page.
		assertEquals(main, next().getComponent());
	}

	@Test
	public void dialogWebPageShowsThePageInADialog() {
		// The page URL is loaded into a WebView inside an alert dialog, not into the main WebView.
		assertTrue(tap(link("link-about")));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("http://appsite.example/farma/assets/uploads/pages/about.html",
				shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void mailtoLinksOpenAnEmailWithAddressSubjectAndBody() {
		assertTrue(tap(link("link-mail")));
		Intent i = next();
		// A plain mailto link becomes a send intent with the address in EXTRA_EMAIL.
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals(Arrays.asList("info@example.org"), Arrays.asList(i.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		// the custom form reaches handleCustomUrl's mailto branch only with a "/" in it (five URL parts)
		assertTrue(tap("tt://custom/mailto:a@example.org?subject=Hi&body=x=1/2"));
		i = next();
		assertEquals(Arrays.asList("a@example.org"), Arrays.asList(i.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Hi", i.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body keeps its "=" and "/" as typed.
		assertEquals("x=1/2", i.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void externalAndPhoneLinksNeedAHandlerAndPlainWebLinksStayInTheWebView() {
		// The custom prefix marks an address that should open in an outside app.
		String ext = "tt://custom/http://example.org/page";
		assertTrue(tap(ext));
		// The link counts as handled even when no app can view it, but nothing is started.
		assertNull(next());
		handler(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/page")));
		assertTrue(tap(ext));
		assertView("http://example.org/page", next());
		// A plain web link without the prefix is left to the WebView.
		assertFalse(tap("http://example.org/"));

		String tel = link("link-phone");
		// Phone links likewise start nothing until some app handles the dial intent.
		assertTrue(tap(tel));
		assertNull(next());
		handler(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100")));
		assertTrue(tap(tel));
		Intent i = next();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:+15550100", i.getDataString());
	}

	@Test
	public void pdfLinkDownloadsTheFileAndOpensAViewer() throws Exception {
		String pdf = link("link-pdf");
		assertTrue(tap(pdf));
		// Robolectric reports external storage as not mounted unless a test sets it, so the
		// download is refused with a toast.
		assertEquals(mActivity.getString(R.string.ext_storage_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(next());

		// Mounting storage and registering a viewer for local PDF files lets the download go
		// through to a view intent.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
		mPm.addActivityIfNotPresent(viewer);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addDataScheme("file");
		f.addDataType("application/pdf");
		mPm.addIntentFilterForActivity(viewer, f);
		assertTrue(tap(pdf));
		Intent i = nextAfterWait();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/pdf", i.getType());
		assertEquals("file", i.getData().getScheme());
		// The opened file must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/uploads/docs/sample.pdf").toPath()),
				Files.readAllBytes(new File(i.getData().getPath()).toPath()));
	}

	@Test
	public void unknownOrShortCustomLinksAreNotHandled() {
		// An unknown action and a custom link with too few parts both return false.
		assertFalse(tap("tt://custom/unknownaction/x"));
		assertFalse(tap("tt://custom/x"));
		assertNull(next());
	}
}
