package com.solnedex.brmatcher;

import android.graphics.Rect;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

/**
 * Turns frames and their scan regions into ZXing luminance sources
 */
final class RectHelper {

	/** The rectangle of the frame, in frame pixels, that the last YUV source was built from */
	Rect framingRectInPreview;
	private int screenHeight, screenWidth;

	void setScreenResolution(int height, int width) {
		screenHeight = height;
		screenWidth = width;
	}

	/**
	 * @return Source for the ROI's rectangle clipped to the frame, null if none of it lies in the frame
	 */
	PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height, ROI roi) {
		// A copy, because intersect clips in place and would change the ROI. Example: ROI (600, 0,
		// 100, 100) on a 640-wide frame becomes left 600, width 40.
		Rect rect = new Rect(roi.scanRectangle);
		if (!rect.intersect(0, 0, width, height)) {
			return null;
		}
		// Left unchanged when null is returned, so it may still describe an earlier frame.
		framingRectInPreview = rect;
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}

	RGBLuminanceSource buildRGBLuminanceSource(int[] pixels, int width, int height) {
		return new RGBLuminanceSource(width, height, pixels);
	}
}
