/*
 * Drives BitmapManager through its public load calls and checks what each ImageView ends up
 * showing. setUp starts a local HTTP server that answers paths starting with /wide with a 40x20
 * PNG, paths starting with /square with an 8x8 PNG and anything else with 404, and it delays paths
 * containing "slow" by half a second. Each test queues loads, then calls await so the results
 * reach the views. Stopping the server partway through a test shows that a later load is served
 * from the file or memory copy rather than the network.
 */
package com.welretor.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

/** Each test loads through the public loaders; a JDK HttpServer on 127.0.0.1 serves the images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String base;
	private BitmapManager manager;
	/**
	 * The two fallbacks differ in size (3x3 and 5x5) and are compared by identity, so an assertion
	 * can tell which one a view shows.
	 */
	private final Bitmap defaultBitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
	private final Bitmap errorBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

	@Before
	public void setUp() throws Exception {
		// The 2:1 wide image makes scaling easy to trace, e.g. a 10x5 request samples by 4:
		// 40/2=20 and 20/2=10 still fit, 40/4=10 and 20/4=5 still fit, 40/8=5 does not.
		final byte[] wide = png(40, 20);
		final byte[] square = png(8, 8);
		// Robolectric's native graphics set up their JNI state on first use, and crash when pool
		// threads get there together: one decode on this thread first.
		File warm = folder.newFile("warm.png");
		Files.write(warm.toPath(), square);
		BitmapFactory.decodeFile(warm.getPath());
		// Port 0 lets the system pick a free port, read back below; the cached executor keeps a
		// slow request from holding up the others.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.startsWith("/wide") ? wide : path.startsWith("/square") ? square : null;
			if (path.contains("slow"))
				sleep(500);
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The cache folder does not exist yet; getBitmapForLocal creates it before the first
		// download.
		manager = new BitmapManager(new File(folder.getRoot(), "cache").getPath());
		manager.setDefaultBitmap(defaultBitmap);
		manager.setErrorBitmap(errorBitmap);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void webImageIsShownThroughItsLocalCopy() throws Exception {
		ImageView plain = view(), atPath = view(), sized = view(), sizedAtPath = view(), again = view();
		File copy = new File(folder.getRoot(), "copies/wide.png");
		manager.loadBitmap(base + "/wide.png", plain);
		manager.loadBitmap(base + "/wide.png", copy.getPath(), atPath);
		// Each sized load gets its own URL and file, so no two running tasks write the same local
		// copy.
		manager.loadBitmap(base + "/wide2.png", 10, 5, sized);
		manager.loadBitmap(base + "/wide3.png", copy.getPath() + ".3", 10, 5, sizedAtPath);
		await();
		assertSize(40, 20, plain);
		assertSize(40, 20, atPath);
		assertTrue(copy.isFile());
		assertSize(10, 5, sized);
		assertSize(10, 5, sizedAtPath);

		// With the server down, the load can only succeed from the file the first plain load left
		// at the URL's cache path.
		server.stop(0);
		manager.loadBitmap(base + "/wide.png", again);
		await();
		assertSize(40, 20, again);
	}

	@Test
	public void failedDownloadShowsErrorBitmapAndLeavesNoFile() {
		ImageView imageView = view();
		File copy = new File(folder.getRoot(), "missing.png");
		manager.loadBitmap(base + "/missing.png", copy.getPath(), imageView);
		await();
		assertSame(errorBitmap, shown(imageView));
		// The 404 makes download return false, so the half-written copy is deleted.
		assertFalse(copy.exists());
	}

	@Test
	public void localFileIsShownAndMissingOneGetsFallback() throws Exception {
		File file = folder.newFile("local.png");
		Files.write(file.toPath(), png(8, 8));
		ImageView local = view(), missing = view();
		manager.loadLocalBitmap(file.getPath(), local);
		manager.loadLocalBitmap(file.getPath() + ".none", missing);
		// bind sets the default on the calling thread, before any task runs.
		assertSame(defaultBitmap, shown(missing));
		await();
		assertSize(8, 8, local);
		assertSame(errorBitmap, shown(missing));

		// With no error bitmap, a failure falls back to the default.
		manager.setErrorBitmap(null);
		manager.loadLocalBitmap(file.getPath() + ".none", missing);
		await();
		assertSame(defaultBitmap, shown(missing));
	}

	@Test
	public void resourceImageIsShown() {
		ImageView whole = view(), sized = view();
		manager.loadBitmap(RuntimeEnvironment.getApplication(), android.R.drawable.ic_delete, whole);
		manager.loadBitmap(RuntimeEnvironment.getApplication(), android.R.drawable.ic_delete, 1, 1, sized);
		await();
		assertImage(whole);
		assertImage(sized);
	}

	@Test
	public void keyedImageIsKeptInMemory() {
		ImageView first = view(), sized = view(), again = view();
		manager.loadBitmap(base + "/wide.png", "wide", "_o", first);
		// The different option gives a separate memory key, wide_s beside wide_o.
		manager.loadBitmap(base + "/wide.png", "wide", "_s", 10, 5, sized);
		await();
		assertSize(40, 20, first);
		assertSize(10, 5, sized);

		server.stop(0);
		manager.loadBitmap(base + "/wide.png", "wide", "_o", again);
		await();
		// A memory hit returns the very same Bitmap instance, hence assertSame.
		assertSame(shown(first), shown(again));
	}

	@Test
	public void callbackTellsSuccessAndFailure() {
		final List<String> calls = new ArrayList<String>();
		BitmapManager.BitmapManangerCallback callback = new BitmapManager.BitmapManangerCallback() {
			public void loadBitmapBefor(ImageView imageView) {
				calls.add("before");
			}

			public void loadBitmapAfter(ImageView imageView) {
				calls.add("after");
			}
		};
		ImageView found = view(), missing = view();
		manager.loadBitmap(base + "/wide.png", "wide", "", found, callback);
		// Awaiting after each load fixes the order of the two callbacks in calls.
		await();
		manager.loadBitmap(base + "/missing.png", "missing", "", missing, callback);
		await();
		assertEquals(List.of("after", "before"), calls);
		assertSize(40, 20, found);
		assertSame(errorBitmap, shown(missing));
	}

	@Test
	public void fitWidthScalesToTheViewOrTheGivenSize() {
		ImageView measured = view(), unmeasured = view();
		// The expected 50x25 follows resetSize: 20 * 50 / 40 = 25; the unmeasured view has width
		// 0, so resetSizeExt uses 30, giving 20 * 30 / 40 = 15.
		measured.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
		manager.loadBitmapFitWidth(base + "/wide.png", "wide", "_m", measured);
		manager.loadBitmapFitWidth(base + "/wide.png", "wide", "_u", 30, unmeasured);
		await();
		assertSize(50, 25, measured);
		assertSize(30, 15, unmeasured);
	}

	@Test
	public void reboundViewShowsOnlyTheNewerImage() {
		ImageView imageView = view();
		manager.loadBitmap(base + "/wide-slow.png", "old", "", imageView);
		manager.loadBitmap(base + "/square.png", "new", "", imageView);
		await();
		assertSize(8, 8, imageView);
	}

	private static ImageView view() {
		return new ImageView(RuntimeEnvironment.getApplication());
	}

	/** Waits until the pool has run every task, then delivers the results on the main looper. */
	private void await() {
		// The pool is a ThreadPoolExecutor from newFixedThreadPool; the wait is capped at 500 x 20
		// ms, about 10 seconds.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) manager.pool;
		for (int i = 0; i < 500 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++)
			sleep(20);
		// Results are posted to the main looper, and Robolectric runs them only when it is idled
		// here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap shown(ImageView imageView) {
		return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
	}

	private void assertImage(ImageView imageView) {
		Bitmap bitmap = shown(imageView);
		assertTrue(bitmap != null && bitmap.getWidth() > 0);
		assertNotSame(defaultBitmap, bitmap);
		assertNotSame(errorBitmap, bitmap);
	}

	private static void assertSize(int width, int height, ImageView imageView) {
		Bitmap bitmap = shown(imageView);
		// Comparing "WxH" strings puts both dimensions in a failure message.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the dimensions matter; the pixels stay black.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The HttpServer handler lambda cannot throw InterruptedException, so it is wrapped.
			throw new RuntimeException(e);
		}
	}
}
