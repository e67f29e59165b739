/*
 * Keeps one process-wide camera wrapper: init creates it and get returns it. The scan code opens
 * the camera on a surface, starts and stops the preview, and asks for frames one at a time. The
 * previewing flag guards against double starts and stops, and closeDriver stops the preview before
 * it releases the camera.
 */
package com.ralrilor.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The one camera of the scan screen: opens it on the preview surface, hands single preview
 * frames to a handler, and switches the torch through the camera's parameters.
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private Camera camera;
	private boolean previewing;

	private CameraManager() {
	}

	/**
	 * init must run before get, which returns null until then; later calls keep the first
	 * instance.
	 */
	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (camera == null) {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no camera");
			}
			camera.setPreviewDisplay(holder);
		}
	}

	public void closeDriver() {
		if (camera != null) {
			// The preview stops before release, which also clears any pending frame request.
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	void stopPreview() {
		if (camera != null && previewing) {
			// Clearing the one-shot callback first keeps a pending request from firing after the
			// preview stops.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewing = false;
		}
	}

	/** The next preview frame goes to the handler as message what: arg1 width, arg2 height, obj the bytes. */
	void requestPreviewFrame(final Handler handler, final int what) {
		if (camera != null && previewing) {
			// A one-shot callback delivers at most one frame, so each further frame must be
			// requested again.
			camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					// The size is read when the frame arrives, so the handler gets the dimensions
					// the frame was taken with.
					Camera.Size size = camera.getParameters().getPreviewSize();
					handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
				}
			});
		}
	}

	public boolean IsLight() {
		return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	public void openLight() {
		setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void closeLight() {
		setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	}

	/**
	 * This does nothing without an open camera; the new mode takes effect only through
	 * setParameters.
	 */
	private void setFlashMode(String mode) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(mode);
			camera.setParameters(parameters);
		}
	}
}
