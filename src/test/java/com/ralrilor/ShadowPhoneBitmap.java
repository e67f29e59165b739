/*
 * Replaces copyPixelsFromBuffer for RGB_565 bitmaps by expanding each little-endian 16-bit pixel
 * to an opaque ARGB int and storing the row-major array with setPixels. Any other bitmap config
 * falls back to ShadowLegacyBitmap.
 */
package com.ralrilor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * The host's part: a phone copies RGB_565 pixels into a bitmap, which Robolectric's legacy
 * graphics (the one mode it has on both x86 and Arm) leaves unimplemented. Registered for every
 * test in robolectric.properties.
 */
@Implements(Bitmap.class)
public class ShadowPhoneBitmap extends ShadowLegacyBitmap {

	@Override
	@Implementation
	protected void copyPixelsFromBuffer(Buffer src) {
		if (realBitmap.getConfig() != Bitmap.Config.RGB_565) {
			super.copyPixelsFromBuffer(src);
			return;
		}
		// duplicate() leaves the caller's buffer position unchanged. The source must be a
		// ByteBuffer holding at least width*height shorts, or getShort throws.
		ByteBuffer bytes = ((ByteBuffer) src).duplicate().order(ByteOrder.LITTLE_ENDIAN);
		int width = realBitmap.getWidth();
		int[] pixels = new int[width * realBitmap.getHeight()];
		for (int i = 0; i < pixels.length; i++) {
			int v = bytes.getShort() & 0xffff;
			// Each field moves to the top of its 8-bit channel: 0xF800 gives red 248, 0x07E0 green
			// 252 and 0x001F blue 248. Alpha is always 0xff.
			pixels[i] = 0xff000000 | ((v >> 11) << 19) | (((v >> 5) & 0x3f) << 10) | ((v & 0x1f) << 3);
		}
		setPixels(pixels, 0, width, 0, 0, width, realBitmap.getHeight());
	}
}
