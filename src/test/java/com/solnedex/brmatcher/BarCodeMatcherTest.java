package com.solnedex.brmatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class BarCodeMatcherTest {

	/** Tests begin behind the licence check: the matcher's own check answers licensed. */
	@Implements(BarCodeMatcher.class)
	public static class ShadowLicensedMatcher {
		@Implementation
		protected boolean processSChk() {
			return true;
		}
	}

	private static final int WIDTH = 640, HEIGHT = 480;
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void refusedKeyLeavesMatcherUnarmed() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, true, HEIGHT, WIDTH, "any-key");
		int[] argb = frame(code("REFUSED", BarcodeFormat.QR_CODE, 200), 0, 0);

		assertNull(matcher.getviewInstance());
		matcher.start();
		assertNull(matcher.processFrame(luminance(argb), WIDTH, HEIGHT));
		assertNull(matcher.processFrame(argb, WIDTH, HEIGHT));
		assertNull(matcher.processCropFrame(argb, WIDTH, HEIGHT, new ROI(0, 0, 300, 300)));
	}

	@Test
	@Config(shadows = ShadowLicensedMatcher.class)
	public void decodesWholeYuvFrames() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, false, HEIGHT, WIDTH, "key");

		assertEquals("QR-5", matcher.processFrame(luminance(frame(code("QR-5", BarcodeFormat.QR_CODE, 200), 100, 100)), WIDTH, HEIGHT));
		assertEquals("CODE128-5", matcher.processFrame(luminance(frame(code("CODE128-5", BarcodeFormat.CODE_128, 300), 100, 100)), WIDTH, HEIGHT));
		assertEquals("MATRIX-5", matcher.processFrame(luminance(frame(code("MATRIX-5", BarcodeFormat.DATA_MATRIX, 160), 240, 160)), WIDTH, HEIGHT));
		assertNull(matcher.processFrame(luminance(blank()), WIDTH, HEIGHT));
	}

	@Test
	@Config(shadows = ShadowLicensedMatcher.class)
	public void decodesRegionOfYuvFrame() throws Exception {
		BarCodeMatcher matcher = new BarCodeMatcher(activity, false, HEIGHT, WIDTH, "key");
		byte[] yuv = luminance(frame(code("QR-6", BarcodeFormat.QR_CODE, 200), 400, 200));

		assertEquals("QR-6", matcher.processCropFrame(yuv, WIDTH, HEIGHT, new ROI(380, 180, 240, 240)));
		assertNull(matcher.processCropFrame(yuv, WIDTH, HEIGHT, new ROI(0, 0, 380, 480)));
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

	private static BitMatrix code(String text, BarcodeFormat format, int size) throws Exception {
		return new MultiFormatWriter().encode(text, format, size, format == BarcodeFormat.CODE_128 ? 80 : size);
	}

	private static int[] blank() {
		int[] argb = new int[WIDTH * HEIGHT];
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
					argb[(top + y) * WIDTH + left + x] = 0xFF000000;
				}
			}
		}
	}

	/** The Y plane of a YUV frame holding the picture */
	private static byte[] luminance(int[] argb) {
		byte[] yuv = new byte[argb.length];
		for (int i = 0; i < argb.length; i++) {
			yuv[i] = (byte) argb[i];
		}
		return yuv;
	}
}
