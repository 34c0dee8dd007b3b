/*
 * Exercises the app's download layer under Robolectric: string, bitmap and disk-cached downloads
 * through ABFileDownloader, form and multipart POSTs, DiskCacheIndex expiry, the memory,
 * HTTP-cache and disk-cache bitmap downloaders, ABImage sources and URL rules, LoadingDialog
 * progress and result-JSON parsing. URLs under appsite.example go to the server that
 * TestSupport.startServer runs before each test. local() lazily starts a second, in-process
 * HttpServer, counts its requests in hits and is stopped by tearDown. Asynchronous results are
 * captured into arrays by callbacks and polled with waitFor, while an assertion made without a
 * wait shows that the callback ran before the call returned.
 */
package com.bralavik.core.utils;

import static com.bralavik.core.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bralavik.app1661087.AppConfiguration;
import com.bralavik.core.LoadingDialog;
import com.bralavik.core.R;
import com.bralavik.core.TestSupport;
import com.bralavik.core.utilType.ABImage;
import com.bralavik.core.utilType.ABParsedJsonResult;
import com.bralavik.core.utilType.ABURLRequest;
import com.bralavik.core.utils.BitmapDownloaderDiskCache.DownloadImageInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private static final String UP = "http://appsite.example/farma/assets/uploads/";
	private static final String PNG = "stubs/server/data/uploads/gallery/sunset.png";
	/**
	 * One downloader obtained from the factory is shared by every test in the instance.
	 */
	private final ABFileDownloader dl = ABFileDownloader.getFileDownloader();
	/**
	 * Counts every request the local server handles; the HTTP-cache test compares it with its
	 * number of loads to prove one load was served from disk.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private final AppConfiguration cfg = new AppConfiguration();
	private Activity act;
	private HttpServer srv;

	@Before
	public void setUp() throws Exception {
		TestSupport.startServer();
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Only a test that called local() has a server to stop; stop(0) closes it without waiting
		// for open exchanges.
		if (srv != null) srv.stop(0);
	}

	/** An own server on 127.0.0.1 (bypassing the proxy): /img serves the PNG, with cache headers for ?max; /slow sends two lines 300 ms apart; else echoes Content-Type and body. */
	private String local(String path) throws Exception {
		if (srv == null) {
			byte[] png = Files.readAllBytes(Paths.get(PNG));
			// Port 0 lets the system pick a free port, which is read back when each URL is built.
			srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			srv.createContext("/", x -> {
				hits.incrementAndGet();
				if (x.getRequestURI().getPath().equals("/slow")) {
					// A length of 0 makes HttpServer send the body chunked, so "one\n" is flushed
					// and reaches the client before the pause.
					x.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
					x.getResponseBody().write("one\n".getBytes());
					x.getResponseBody().flush();
					try { Thread.sleep(300); } catch (InterruptedException e) { }
					x.getResponseBody().write("two".getBytes());
					x.close();
					return;
				}
				// The request body is read on every path, so the echo branch can return it and the
				// connection is drained either way.
				byte[] b = x.getRequestBody().readAllBytes();
				if (x.getRequestURI().getPath().equals("/img")) {
					if ("max".equals(x.getRequestURI().getQuery())) x.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
					b = png;
				} else {
					// ISO-8859-1 maps each byte to one char and back, so the client receives its
					// own body bytes unchanged, whatever charset it used.
					b = (x.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(b, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
				}
				// A fixed length equal to the body size, unlike the chunked /slow reply.
				x.sendResponseHeaders(HttpURLConnection.HTTP_OK, b.length);
				x.getResponseBody().write(b);
				x.close();
			});
			srv.start();
		}
		return "http://127.0.0.1:" + srv.getAddress().getPort() + path;
	}

	/** downloadToString: {success, result, cancelled, headers}. */
	private Object[] str(ABURLRequest q) throws Exception {
		Object[] r = new Object[4];
		// r[0] is written last because waitFor polls it, so the other slots are already filled
		// when the wait ends.
		dl.downloadToString(q, (ok, s, c, h) -> { r[1] = s; r[2] = c; r[3] = h; r[0] = ok; });
		waitFor(() -> r[0] != null);
		return r;
	}

	@Test
	public void stringDownloadsGiveContentHeadersFailureAndCancel() throws Exception {
		Object[] r = str(new ABURLRequest(UP + "ads/feed.xml"));
		assertEquals(true, r[0]);
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/uploads/ads/feed.xml")), StandardCharsets.UTF_8), r[1]);
		// This answer is parsed as result JSON below; its expiry is requested back as a response
		// header.
		ABURLRequest q = new ABURLRequest("http://appsite.example/device.cfm?cAction=GET_SCREEN_CONTENT&screen_article_id=1661087");
		q.addHeaderToReturn("NqExpires-Sec");
		r = str(q);
		// Only headers named through addHeaderToReturn are expected in the map the callback
		// receives.
		assertEquals("3600", ((Map<?, ?>) r[3]).get("NqExpires-Sec"));
		assertTrue(Utils.parseBralavikResultJson((String) r[1]).getData().size() > 0);
		r = str(new ABURLRequest(UP + "ads/missing.xml"));
		// A missing file fails without content and without being marked cancelled.
		assertArrayEquals(new Object[] {false, null, false}, new Object[] {r[0], r[1], r[2]});

		Object[] c = new Object[3];
		// abCancel is called right after the download is started, so the callback reports
		// cancelled with no content and no success.
		dl.downloadToString(UP + "ads/feed.xml", (ok, s, cancelled, h) -> { c[1] = s; c[2] = cancelled; c[0] = ok; }).abCancel();
		waitFor(() -> c[0] != null);
		assertArrayEquals(new Object[] {false, null, true}, c);
		// a body that arrives in parts is read whole
		assertEquals("one\ntwo", Utils.httpGet(local("/slow")));
	}

	@Test
	public void bitmapAndDiskDownloadsWithProgressThenCacheHit() throws Exception {
		Object[] b = new Object[2];
		dl.downloadToBitmap("http://appsite.example/getImage.cfm?image=gallery/sunset.png&iWidth=20&iHeight=20", (ok, bmp, c, h) -> { b[1] = bmp; b[0] = ok; });
		waitFor(() -> b[0] != null);
		// The 40x30 sunset.png (see the batch test) is asked for at 20x20 and comes back as 20x15,
		// fitted with its aspect ratio kept.
		assertEquals("20x15", ((Bitmap) b[1]).getWidth() + "x" + ((Bitmap) b[1]).getHeight());

		String f = act.getCacheDir() + "/dl/sunset.png";
		List<Integer> p = new ArrayList<>();
		Object[] d = new Object[3];
		// A non-null return means a download was started; each progress percentage is collected in
		// p.
		assertNotNull(dl.downloadUsingDiskCache(UP + "gallery/sunset.png", f, (ok, out, c) -> { d[1] = out; d[2] = c; d[0] = ok; }, p::add));
		waitFor(() -> d[0] != null);
		assertArrayEquals(new Object[] {true, f, false}, d);
		assertArrayEquals(Files.readAllBytes(Paths.get(PNG)), Files.readAllBytes(Paths.get(f)));
		// Progress ends at exactly 100 and, by the loop below, never repeats or goes back.
		assertEquals(100, (int) p.get(p.size() - 1));
		for (int i = 1; i < p.size(); i++) assertTrue(p.toString(), p.get(i) > p.get(i - 1));

		Object[] e = new Object[1];
		// With the file already on disk, null is returned and the callback has already run, since
		// e[0] is checked without waiting.
		assertNull(dl.downloadUsingDiskCache(UP + "gallery/sunset.png", f, (ok, out, c) -> e[0] = ok));
		assertEquals(true, e[0]);
	}

	@Test
	public void postSendsFormAndMultipartBodies() throws Exception {
		ABURLRequest q = new ABURLRequest(local("/echo"), ABURLRequest.HttpRequestMethod.POST);
		q.addParam("a", "x y");
		q.addParam("b", 1);
		// Plain parameters go form-encoded: the space becomes "+", and the integer is sent as its
		// text.
		assertEquals("application/x-www-form-urlencoded\na=x+y&b=1", str(q)[1]);

		File up = new File(act.getCacheDir(), "up.txt");
		Files.write(up.toPath(), "FILE-BYTES".getBytes());
		q = new ABURLRequest(local("/echo"), ABURLRequest.HttpRequestMethod.POST);
		q.addParam("f", "v\u00e4");
		q.addFile("doc", up.getPath());
		String s = (String) str(q)[1];
		// Adding a file switches the request to multipart; the echo's first line is the
		// Content-Type with its boundary.
		assertTrue(s, s.startsWith("multipart/form-data; boundary=BOUNDARY"));
		// The boundary is the text from "=" to the end of the first line, and each delimiter is
		// "--" plus it.
		String bd = "--" + s.substring(s.indexOf('=') + 1, s.indexOf('\n'));
		// The field part comes first, right after the echoed header line, and its UTF-8 value
		// survives through the byte-preserving echo.
		assertTrue(s, s.contains("\n" + bd + "\r\nContent-Disposition: form-data; name=\"f\"\r\n") && s.contains("\r\n\r\nv\u00e4\r\n" + bd + "\r\n"));
		// The file part carries the file's name and bytes and is last, closed by the final
		// delimiter with its trailing "--".
		assertTrue(s, s.contains("name=\"doc\"; filename=\"up.txt\"") && s.endsWith("\r\n\r\nFILE-BYTES\r\n" + bd + "--\r\n"));
		// a file that can't be read fails the upload
		q = new ABURLRequest(local("/echo"), ABURLRequest.HttpRequestMethod.POST);
		q.addFile("doc", new File(act.getCacheDir(), "none.txt").getPath());
		assertEquals(false, str(q)[0]);
	}

	@Test
	public void diskCacheIndexExpiresFromItsFileOnDiskAndClears() throws Exception {
		// Later tests reach the same cache folder under another name; this test uses "idx".
		DiskCacheIndex a = DiskCacheIndex.getCacheIndex(act, ABFileUtils.FileStorage.CACHE, "idx");
		String[] n = {"fresh", "old", "none"};
		// Each file gets its own key as content; "none" is never put in the index.
		for (String x : n) ABFileUtils.saveToFile(a.getAbsCacheFileName(x), x);
		a.put("fresh", 3600);
		// A lifetime of -1 seconds is already past, so "old" counts as expired at once.
		a.put("old", -1);
		// another name for the same folder: a new instance, which knows the entries only from disk
		DiskCacheIndex b = DiskCacheIndex.getCacheIndex(act, ABFileUtils.FileStorage.CACHE, "./idx");
		assertNotSame(a, b);
		// Of the three keys, only "old" is removed: "fresh" is within its hour and "none" has no
		// entry to expire.
		for (String x : n) b.deleteFileIfExpired(x);
		assertTrue(ABFileUtils.fileExists(b.getAbsCacheFileName("fresh")));
		assertFalse(ABFileUtils.fileExists(b.getAbsCacheFileName("old")));
		assertTrue(ABFileUtils.fileExists(b.getAbsCacheFileName("none")));
		b.clearAll();
		// clearAll empties the folder but leaves it in place, since listFiles returns an array
		// rather than null.
		assertEquals(0, new File(act.getCacheDir(), "idx").listFiles().length);
	}

	@Test
	public void bitmapDownloaderFillsWaitingViewsThenServesFromMemory() throws Exception {
		AtomicInteger done = new AtomicInteger();
		// Counts each completed image download while the base class still fills the views.
		BitmapDownloader bd = new BitmapDownloader(4) {
			@Override
			protected void imageDownloaded(boolean status, ABURLRequest urlRequest, Bitmap bitmap) {
				super.imageDownloaded(status, urlRequest, bitmap);
				done.incrementAndGet();
			}
		};
		ImageView[] v = {new ImageView(act), new ImageView(act), new ImageView(act)};
		ProgressBar[] p = {new ProgressBar(act), new ProgressBar(act), new ProgressBar(act)};
		// Both views ask for the same URL before it has arrived, and both are filled when it does.
		bd.populateImageView(UP + "gallery/sunset.png", v[0], p[0]);
		bd.populateImageView(UP + "gallery/sunset.png", v[1], p[1]);
		waitFor(() -> v[0].getDrawable() != null && v[1].getDrawable() != null);
		// The third view is checked without a wait, so it is filled at once from the memory cache.
		bd.populateImageView(UP + "gallery/sunset.png", v[2], p[2]);
		assertEquals(40, ((BitmapDrawable) v[2].getDrawable()).getBitmap().getWidth());
		// Each progress bar is hidden once its view has a bitmap, including the one served from
		// memory.
		for (ProgressBar x : p) assertEquals(View.GONE, x.getVisibility());
		// a shown bitmap stays usable when the unused cache is cleared
		bd.clearUnusedCache();
		assertFalse(((BitmapDrawable) v[0].getDrawable()).getBitmap().isRecycled());
		// the cache is cleared while a download runs
		bd.populateImageView(UP + "gallery/lake.png", v[0], p[0]);
		bd.clearCache();
		// The download still reports completion even though the cache was cleared under it.
		waitFor(() -> done.get() == 2);
	}

	@Test
	public void httpCacheStoresOnlyWhenTheResponseAllowsIt() throws Exception {
		// The index the HTTP-cache downloader writes to, read here to see which responses were
		// stored.
		DiskCacheIndex idx = DiskCacheIndex.getCacheIndex(act, ABFileUtils.FileStorage.CACHE, "imageHttpCache-1661087");
		for (int i = 0; i < 3; i++) {
			// Loads 0 and 2 ask for ?max, which adds Cache-Control max-age=3600; load 1 gets no
			// cache header.
			String u = local(i == 1 ? "/img" : "/img?max");
			ImageView v = new ImageView(act);
			// A null progress bar is allowed; a new downloader on every pass starts with an empty
			// memory cache.
			new BitmapDownloaderHttpCache(act, 4, cfg).populateImageView(u, v, null);
			waitFor(() -> v.getDrawable() != null);
			// A file for the URL exists only when the response allowed caching, so load 1 leaves
			// none.
			assertEquals(i != 1, new File(idx.getAbsCacheFileName(ABFileUtils.getCacheFileNameForUrl(u))).exists());
		}
		// the third, by a new downloader with an empty memory cache, came from the stored file
		assertEquals(2, hits.get());
	}

	@Test
	public void diskCacheBatchReportsFilesInRequestOrderAndRefusesOverlap() throws Exception {
		BitmapDownloaderDiskCache bd = new BitmapDownloaderDiskCache("thumbs", act, cfg, 3600);
		ArrayList<DownloadImageInfo> imgs = new ArrayList<>();
		// Both a path relative to the uploads folder and an absolute server path are given.
		for (String u : new String[] {"gallery/lake.png", "/farma/assets/uploads/gallery/missing.png", "/farma/assets/uploads/gallery/sunset.png"}) {
			DownloadImageInfo i = bd.new DownloadImageInfo();
			i.imageUrl = u;
			// Only the first image, lake.png, is resized, to fit 20 by 20 dp.
			i.performResize = imgs.isEmpty();
			i.resizeWidthDp = i.resizeHeightDp = 20;
			imgs.add(i);
		}
		List<List<String>> got = new ArrayList<>();
		bd.downloadImages(1, imgs, (id, ok, files, c) -> got.add(files));
		// A second batch started while the first runs is refused, and its callback never adds to
		// got.
		bd.downloadImages(2, imgs, (id, ok, files, c) -> got.add(null));
		waitFor(() -> !got.isEmpty());
		assertEquals(1, got.size());
		List<String> f = got.get(0);
		Bitmap b0 = BitmapFactory.decodeFile(f.get(0)), b2 = BitmapFactory.decodeFile(f.get(2));
		// Files are listed in request order: resized lake.png at 15x20, null for the missing
		// image, and sunset.png at its full 40x30.
		assertEquals("15x20 null 40x30", b0.getWidth() + "x" + b0.getHeight() + " " + f.get(1) + " " + b2.getWidth() + "x" + b2.getHeight());
		// The failed image also shows the download-error toast.
		assertEquals(act.getString(R.string.download_file_error), ShadowToast.getTextOfLatestToast());
		// an empty batch completes at once, and the next one runs
		bd.downloadImages(3, new ArrayList<>(), (id, ok, files, c) -> got.add(files));
		bd.downloadImages(4, new ArrayList<>(), (id, ok, files, c) -> got.add(files));
		// Both empty batches reported an empty list with no wait, so neither was refused as an
		// overlap.
		assertEquals("[[], []]", got.subList(1, got.size()).toString());
	}

	@Test
	public void abImageSourcesAndRemoteUrlRules() throws Exception {
		ImageView v = new ImageView(act);
		// A resource image is set straight from its id, with no caching.
		new ABImage(com.bralavik.app1661087.R.drawable.app_title_image).populateImageView(v, ABImage.CacheMethod.NONE);
		assertEquals(com.bralavik.app1661087.R.drawable.app_title_image, shadowOf(v.getDrawable()).getCreatedFromResId());

		String f = act.getCacheDir() + "/img/sunset.png";
		ImageView w = new ImageView(act);
		// A relative path with the configuration is fetched remotely and, with FILE caching, saved
		// to the given path.
		new ABImage("gallery/sunset.png", true, cfg).populateImageView(w, ABImage.CacheMethod.FILE, f);
		waitFor(() -> w.getDrawable() != null);
		assertTrue(new File(f).exists());

		// A full http or https URL is returned unchanged.
		assertEquals("https://x.example/a.png", ABImage.getRemoteImageUrl("https://x.example/a.png", cfg));
		assertEquals("http://appsite.example/simulator/assets/bundle/v1/x.png", ABImage.getRemoteImageUrl("bundle://x.png", cfg));
		// The app-id placeholder is replaced by the app's id under the uploads folder.
		assertEquals(UP + "1661087/a.png", ABImage.getRemoteImageUrl("_bralavik_app_id_/a.png", cfg));

		// Non-null starting values show that the callback really wrote null and false.
		Object[] r = {1, 1};
		// An empty source fails at once, before the call returns, with no drawable.
		new ABImage("").getDrawable(act, ABImage.CacheMethod.NONE, null, (d, ok) -> { r[0] = d; r[1] = ok; });
		assertArrayEquals(new Object[] {null, false}, r);
	}

	@Test
	public void loadingDialogAddsProgressAndHidesAtFull() {
		LoadingDialog ld = new LoadingDialog(act);
		ld.showProgressDialogWithProgress();
		ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
		ld.updateProgressDialog(40);
		// updateProgressDialog sets an absolute value and addProgress adds to it: 40 + 30 gives
		// 70.
		ld.addProgress(30);
		assertEquals(70, d.getProgress());
		assertTrue(d.isShowing());
		// Reaching 100 dismisses the dialog.
		ld.updateProgressDialog(100);
		assertFalse(d.isShowing());
	}

	@Test
	public void resultJsonFailureCodesAndUrlParams() {
		// Each case adds one more piece of the expected shape and gets the next error code, from 1
		// for empty text to 5 for a result with data but no success flag.
		String[][] cases = {{"", "1"}, {"{", "2"}, {"{}", "3"}, {"{\"result\":{}}", "4"}, {"{\"result\":{\"data\":[1]}}", "5"}};
		for (String[] c : cases) {
			ABParsedJsonResult r = Utils.parseBralavikResultJson(c[0]);
			assertFalse(r.isSuccess());
			assertTrue(r.getUserMsg(), r.getUserMsg().endsWith("Error code:" + c[1]));
		}
		// With success 0, the server's errorMsg is the user message, with no error code.
		ABParsedJsonResult r = Utils.parseBralavikResultJson("{\"success\":0,\"errorMsg\":\"Nope\",\"result\":{\"data\":[]}}");
		assertFalse(r.isSuccess());
		assertEquals("Nope", r.getUserMsg());
		// Spaces become "+", and "/", "&", "=" and the UTF-8 bytes of ä are percent-encoded;
		// decoding restores the text.
		assertEquals("a+b%2F%C3%A4%26%3D", Utils.encodeURLParam("a b/\u00e4&="));
		assertEquals("a b/\u00e4&=", Utils.decodeURLParam("a+b%2F%C3%A4%26%3D"));
	}
}
