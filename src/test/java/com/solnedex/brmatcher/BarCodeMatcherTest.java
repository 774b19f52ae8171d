/*
 * Robolectric tests drive BarCodeMatcher through its licence gate, still-frame decoding of YUV and
 * ARGB frames, region checks and the live camera loop. Each picture is a ZXing-encoded code
 * painted black onto a white 640x480 ARGB buffer, and luminance turns that buffer into a Y plane.
 * Live tests show the preview by firing the surface callbacks by hand. They then drive the shadow
 * camera's autofocus and preview callbacks while pumping the main looper, and collect each result
 * message's obj into results. Tests configured with ShadowLicensedMatcher get past the licence
 * check; the refused-key test runs without it.
 */
package com.solnedex.brmatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarCodeMatcherTest {

	/** Tests begin behind the licence check: the matcher's own check answers licensed. */
	@Implements(BarCodeMatcher.class)
	public static class ShadowLicensedMatcher {
		@Implementation
		protected boolean processSChk() {
			// Answering true replaces the matcher's own check, so the key strings passed to the
			// constructor have no effect in these tests.
			return true;
		}
	}

	/**
	 * This is the frame size for every test, and it is also the row stride paint uses; note that
	 * the constructor takes HEIGHT before WIDTH.
	 */
	private static final int WIDTH = 640, HEIGHT = 480;
	/**
	 * JUnit builds a fresh instance for each test, so each test gets its own activity and an empty
	 * results list.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Every message the result handler receives appends its obj here on the main looper.
	 */
	private final List<Object> results = new ArrayList<>();

	@Test
	public void refusedKeyLeavesMatcherUnarmed() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, true, HEIGHT, WIDTH, "any-key");
		int[] argb = frame(code("REFUSED", BarcodeFormat.QR_CODE, 200), 0, 0);

		assertNull(matcher.getviewInstance());
		matcher.start();
		// A readable QR code sits at the frame's corner, yet every entry point returns null, even
		// after start.
		assertNull(matcher.processFrame(luminance(argb), WIDTH, HEIGHT));
		assertNull(matcher.processFrame(argb, WIDTH, HEIGHT));
		assertNull(matcher.processCropFrame(argb, WIDTH, HEIGHT, new ROI(0, 0, 300, 300)));
	}

	@Test
	@Config(shadows = ShadowLicensedMatcher.class)
	public void decodesWholeYuvFrames() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, false, HEIGHT, WIDTH, "key");

		assertEquals("QR-5", matcher.processFrame(luminance(frame(code("QR-5", BarcodeFormat.QR_CODE, 200), 100, 100)), WIDTH, HEIGHT));
		// The CODE_128 picture is 300 wide and 80 high (see code).
		assertEquals("CODE128-5", matcher.processFrame(luminance(frame(code("CODE128-5", BarcodeFormat.CODE_128, 300), 100, 100)), WIDTH, HEIGHT));
		assertEquals("MATRIX-5", matcher.processFrame(luminance(frame(code("MATRIX-5", BarcodeFormat.DATA_MATRIX, 160), 240, 160)), WIDTH, HEIGHT));
		assertNull(matcher.processFrame(luminance(blank()), WIDTH, HEIGHT));
	}

	@Test
	@Config(shadows = ShadowLicensedMatcher.class)
	public void decodesRegionOfYuvFrame() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, false, HEIGHT, WIDTH, "key");
		byte[] yuv = luminance(frame(code("QR-6", BarcodeFormat.QR_CODE, 200), 400, 200));

		// The QR code spans x 400–599 and y 200–399, and this ROI covers 380–619 by 180–419, so
		// the whole code lies inside it.
		assertEquals("QR-6", matcher.processCropFrame(yuv, WIDTH, HEIGHT, new ROI(380, 180, 240, 240)));
		// This region ends at x 379 and holds none of the code.
		assertNull(matcher.processCropFrame(yuv, WIDTH, HEIGHT, new ROI(0, 0, 380, 480)));
		// This region starts at x 700, wholly beyond the 640-pixel-wide frame.
		assertNull(matcher.processCropFrame(yuv, WIDTH, HEIGHT, new ROI(700, 0, 100, 100)));
	}

	@Test
	@Config(shadows = ShadowLicensedMatcher.class)
	public void decodesWholeArgbFrame() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, false, HEIGHT, WIDTH, "key");

		assertEquals("QR-7", matcher.processFrame(frame(code("QR-7", BarcodeFormat.QR_CODE, 200), 400, 200), WIDTH, HEIGHT));
	}

	@Test
	@Config(shadows = ShadowLicensedMatcher.class)
	public void decodesRegionOfArgbFrame() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, false, HEIGHT, WIDTH, "key");
		int[] argb = frame(code("QR-8", BarcodeFormat.QR_CODE, 200), 400, 200);

		assertEquals("QR-8", matcher.processCropFrame(argb, WIDTH, HEIGHT, new ROI(380, 180, 240, 240)));
		assertNull(matcher.processCropFrame(argb, WIDTH, HEIGHT, new ROI(0, 0, 380, 480)));
	}

	@Test
	@Config(shadows = ShadowLicensedMatcher.class)
	public void previewViewOpensAndReleasesCamera() {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, true, HEIGHT, WIDTH, "key");
		SurfaceView view = showPreview(matcher);

		// Reads the view's private camera field, which surfaceCreated sets only after
		// setPreviewDisplay succeeds.
		ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getField(view, "camera"));
		assertTrue(camera.isPreviewing());
		assertSame(view.getHolder(), camera.getPreviewDisplay());
		// Calling surfaceDestroyed on each registered callback mimics the surface going away,
		// which should stop the preview and release the camera.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(view.getHolder());
		}
		assertFalse(camera.isPreviewing());
		assertTrue(camera.isReleased());
	}

	@Test
	@Config(shadows = ShadowLicensedMatcher.class)
	public void liveScanSendsFirstCodeAndStops() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, true, HEIGHT, WIDTH, "key");
		Camera camera = startScanning(matcher);
		ShadowCamera shadowCamera = shadowOf(camera);

		// The first wait sees the loop's initial autofocus request. Completing that focus and then
		// waiting again shows that a new request follows each completion.
		await(shadowCamera::hasRequestedAutoFocus);
		shadowCamera.invokeAutoFocusCallback(true, camera);
		await(shadowCamera::hasRequestedAutoFocus);
		feedUntil(shadowCamera, luminance(frame(code("LIVE-3", BarcodeFormat.QR_CODE, 200), 200, 140)), () -> !results.isEmpty());

		// With no region added, the result is a list holding a single ROI that covers the whole
		// 640x480 frame.
		ArrayList<?> found = (ArrayList<?>) results.get(0);
		assertEquals(1, found.size());
		assertEquals("LIVE-3", ((ROI) found.get(0)).foundResult);
		assertEquals(new Rect(0, 0, WIDTH, HEIGHT), ((ROI) found.get(0)).getScanRectangle());
		assertSame(found, matcher.getRoiResultArray());
		// scanning has stopped: a completed focus is no longer followed by a new request
		shadowCamera.invokeAutoFocusCallback(true, camera);
		shadowOf(Looper.getMainLooper()).idle();
		// The real-time sleep lets the scanning thread act on the focus completion before the
		// looper is pumped again.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(shadowCamera.hasRequestedAutoFocus());
		assertEquals(1, results.size());
	}

	@Test
	@Config(shadows = ShadowLicensedMatcher.class)
	public void regionsAreCheckedThenScannedApart() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, true, HEIGHT, WIDTH, "key");
		ROI left = new ROI(0, 0, 150, 150), right = new ROI(160, 0, 150, 150);

		// Both of these are refused while no region is held yet, so their refusal cannot come from
		// overlap.
		assertFalse(matcher.addRoi(new ROI(0, 200, 99, 150)));
		assertFalse(matcher.addRoi(new ROI(250, 0, 150, 150)));
		assertTrue(matcher.addRoi(left));
		// Refused once left is held; it overlaps left, since both cover 100–149 on each axis.
		assertFalse(matcher.addRoi(new ROI(100, 100, 150, 150)));
		assertTrue(matcher.addRoi(right));

		ShadowCamera shadowCamera = shadowOf(startScanning(matcher));
		int[] argb = frame(code("LEFT-4", BarcodeFormat.QR_CODE, 140), 5, 5);
		paint(argb, code("RIGHT-4", BarcodeFormat.QR_CODE, 140), 165, 5);
		feedUntil(shadowCamera, luminance(argb), () -> !results.isEmpty());

		// One frame carries both codes, one inside each region, and the reported list keeps the
		// order in which the regions were added.
		assertEquals(Arrays.asList(left, right), results.get(0));
		assertEquals("LEFT-4", left.foundResult);
		assertEquals("RIGHT-4", right.foundResult);
		assertSame(results.get(0), matcher.getRoiResultArray());
	}

	@Test
	@Config(shadows = ShadowLicensedMatcher.class)
	public void regionsReportAfterTimeoutWithoutEveryResult() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, true, HEIGHT, WIDTH, "key");
		ROI left = new ROI(0, 0, 150, 150), right = new ROI(160, 0, 150, 150);
		matcher.addRoi(left);
		matcher.addRoi(right);
		ShadowCamera shadowCamera = shadowOf(startScanning(matcher));
		byte[] yuv = luminance(frame(code("LEFT-4", BarcodeFormat.QR_CODE, 140), 5, 5));

		// Only the left code is painted, so left is found but no report comes while right is still
		// unfound.
		feedUntil(shadowCamera, yuv, () -> "LEFT-4".equals(left.foundResult));
		assertTrue(results.isEmpty());
		// Advancing the looper clock past the timeout lets the next frames produce a report that
		// holds the partial results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BarCodeMatcher.CUSTOM_REGIONS_SCAN_TIMEOUT + 1));
		feedUntil(shadowCamera, yuv, () -> !results.isEmpty());

		assertEquals(Arrays.asList(left, right), results.get(0));
		assertNull(right.foundResult);

		// a new start scans afresh: the last scan's results and timeout are not reported again
		shadowOf(Looper.getMainLooper()).idle();
		results.clear();
		matcher.start();
		// The loop stops as soon as left holds LEFT-5. Results then being empty shows that the old
		// scan's list and timeout were not delivered again.
		feedUntil(shadowCamera, luminance(frame(code("LEFT-5", BarcodeFormat.QR_CODE, 140), 5, 5)),
				() -> !results.isEmpty() || "LEFT-5".equals(left.foundResult));
		assertTrue(results.isEmpty());
	}

	private SurfaceView showPreview(BarCodeMatcher matcher) {
		FrameLayout layout = matcher.getviewInstance();
		// The layout's first child is taken as the camera view.
		activity.setContentView(layout);
		SurfaceView view = (SurfaceView) layout.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The view passes these as (height, width) to setScreenResolution and starts the preview
		// only if a camera was opened.
		holder.emitSurfaceChanged(0, WIDTH, HEIGHT);
		return view;
	}

	/** Shows the preview, then starts scanning with results collected; returns the opened camera */
	private Camera startScanning(BarCodeMatcher matcher) {
		Camera camera = (Camera) ReflectionHelpers.getField(showPreview(matcher), "camera");
		// results.add returns true, so each message counts as handled by this callback.
		matcher.setResultCallback(new Handler(Looper.getMainLooper(), msg -> results.add(msg.obj)));
		matcher.start();
		return camera;
	}

	private static void feedUntil(ShadowCamera camera, byte[] yuv, BooleanSupplier done) throws InterruptedException {
		await(() -> {
			// The same frame is pushed through the camera's preview callback on every poll, until
			// the loop has consumed enough frames.
			camera.invokePreviewCallback(yuv);
			return done.getAsBoolean();
		});
	}

	/** Runs the main looper, the scanning loop working on its own thread, until the condition holds */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// There are up to 500 rounds, each one advancing the looper 100 ms and sleeping 10 ms of
		// real time, which gives 50 s of looper time before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("condition never held");
	}

	private static BitMatrix code(String text, BarcodeFormat format, int size) throws Exception {
		// Linear CODE_128 is drawn size wide and 80 high, while every other format is drawn
		// square.
		return new MultiFormatWriter().encode(text, format, size, format == BarcodeFormat.CODE_128 ? 80 : size);
	}

	private static int[] blank() {
		int[] argb = new int[WIDTH * HEIGHT];
		// 0xFFFFFFFF is opaque white.
		Arrays.fill(argb, 0xFFFFFFFF);
		return argb;
	}

	private static int[] frame(BitMatrix code, int left, int top) {
		int[] argb = blank();
		paint(argb, code, left, top);
		return argb;
	}

	private static void paint(int[] argb, BitMatrix code, int left, int top) {
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Row-major with stride WIDTH and no bounds check, so the code must fit; for
					// example, a 200-pixel QR code at 400,200 reaches x 599, y 399.
					argb[(top + y) * WIDTH + left + x] = 0xFF000000;
				}
			}
		}
	}

	/** The Y plane of a YUV frame holding the picture */
	private static byte[] luminance(int[] argb) {
		byte[] yuv = new byte[argb.length];
		for (int i = 0; i < argb.length; i++) {
			// The cast keeps the low (blue) byte: black 0xFF000000 becomes 0, and white becomes
			// 0xFF, which is -1 as a signed byte and 255 as luminance.
			yuv[i] = (byte) argb[i];
		}
		return yuv;
	}
}
