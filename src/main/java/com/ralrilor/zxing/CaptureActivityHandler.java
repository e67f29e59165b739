/*
 * Drives a scan loop across two threads. The camera delivers a frame to a handler on a private
 * decode thread, which decodes it and posts success or failure back to this handler on the thread
 * that created it. A failure requests the next frame, and the first success stops the loop and
 * goes to the activity. The constructor starts the loop, so CameraManager must already hold an
 * open camera; quitSynchronously ends the loop.
 */
package com.ralrilor.zxing;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralrilor.activity.MipCaptureActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs the scan: takes preview frames from the camera one at a time, decodes them on its own
 * thread (QR code when no formats are given) and hands a hit to the activity's handleDecode.
 */
public final class CaptureActivityHandler extends Handler {

	private static final int MSG_DECODE = 1;
	private static final int MSG_DECODE_SUCCEEDED = 2;
	private static final int MSG_DECODE_FAILED = 3;

	private final MipCaptureActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private boolean running;

	public CaptureActivityHandler(MipCaptureActivity activity, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		this.activity = activity;
		final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// A missing or empty format list becomes QR only; in that case the caller's vector is left
		// untouched.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = new Vector<BarcodeFormat>();
			decodeFormats.add(BarcodeFormat.QR_CODE);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// Only MSG_DECODE runs here, so decoding never blocks the thread that owns this handler.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_DECODE) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2, hints);
				}
			}
		};
		// running is set before the first frame request so the first result is not dropped.
		running = true;
		CameraManager.get().startPreview();
		requestFrame();
	}

	private void requestFrame() {
		CameraManager.get().requestPreviewFrame(decodeHandler, MSG_DECODE);
		// The overlay is redrawn once per requested frame.
		activity.drawViewfinder();
	}

	/** On the decode thread: the frame's luminance (its first width x height bytes) read as a barcode. */
	private void decode(byte[] data, int width, int height, Map<DecodeHintType, Object> hints) {
		// The crop covers the whole frame, so the full preview is searched.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Bitmap barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			obtainMessage(MSG_DECODE_SUCCEEDED, new Object[] { result, barcode }).sendToTarget();
		} catch (ReaderException e) {
			obtainMessage(MSG_DECODE_FAILED).sendToTarget();
		} finally {
			// The reader is new for each frame, and reset runs whether decoding worked or not.
			reader.reset();
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// After a success or a quit, results still queued are dropped.
		if (!running) {
			return;
		}
		switch (msg.what) {
		case MSG_DECODE_SUCCEEDED:
			// running is cleared before the hand-off so that a result queued later cannot reach
			// handleDecode a second time.
			running = false;
			Object[] hit = (Object[]) msg.obj;
			activity.handleDecode((Result) hit[0], (Bitmap) hit[1]);
			break;
		case MSG_DECODE_FAILED:
			// When no code is found, the loop goes on with the next frame.
			requestFrame();
			break;
		default:
			break;
		}
	}

	public void quitSynchronously() {
		running = false;
		// Stopping the preview first clears the frame request, so the decode thread gets no new
		// work.
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			// Waits at most 500 ms for a decode already in progress.
			decodeThread.join(500);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Removes the results that a finishing decode posted during the wait.
		removeMessages(MSG_DECODE_SUCCEEDED);
		removeMessages(MSG_DECODE_FAILED);
	}
}
