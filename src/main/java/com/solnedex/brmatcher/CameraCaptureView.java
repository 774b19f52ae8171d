package com.solnedex.brmatcher;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Preview of the device camera, which hands single preview frames and autofocus completions to handlers
 */
final class CameraCaptureView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "SOLNEDEX";
	private final RectHelper rectHelper;
	/**
	 * Volatile because the request methods may be called on a thread other than the surface
	 * callbacks' thread; null while no camera is usable.
	 */
	private volatile Camera camera;

	CameraCaptureView(Context context, RectHelper rectHelper) {
		super(context);
		this.rectHelper = rectHelper;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		Camera opened = Camera.open();
		try {
			opened.setPreviewDisplay(holder);
			// Stored only once the display is set, so a non-null camera always has a preview
			// surface.
			camera = opened;
		} catch (IOException e) {
			Log.e(TAG, "Failed to set the camera preview: " + e.getMessage());
			// This camera was never stored, so it is released here or not at all.
			opened.release();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			rectHelper.setScreenResolution(height, width);
			camera.startPreview();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		Camera closing = camera;
		// Cleared before release so later requests find null instead of a released camera.
		camera = null;
		if (closing != null) {
			closing.stopPreview();
			closing.release();
		}
	}

	/**
	 * Sends the next preview frame to the handler as message what: obj the frame, arg1 and arg2 its width and height
	 */
	void requestPreviewFrame(final Handler handler, final int what) {
		// Read once into a local, so a concurrent surfaceDestroyed cannot null it between the
		// check and the call.
		Camera current = camera;
		if (current != null) {
			current.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				public void onPreviewFrame(byte[] data, Camera camera) {
					Camera.Size size = camera.getParameters().getPreviewSize();
					handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}

	/**
	 * Starts the camera's autofocus and sends message what to the handler when it completes
	 */
	void requestAutoFocus(final Handler handler, final int what) {
		Camera current = camera;
		if (current != null) {
			current.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					handler.sendEmptyMessage(what);
				}
			});
		}
	}
}
