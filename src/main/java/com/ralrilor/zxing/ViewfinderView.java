/*
 * Paints a square frame with a shaded border over the preview, worked out again from the view's
 * size on each draw.
 */
package com.ralrilor.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: darkens all but the centred square where the code is to be
 * held.
 */
public final class ViewfinderView extends View {

	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void drawViewfinder() {
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// The side is three quarters of the shorter side: 1080 × 1920 gives an 810 square at left
		// 135, top 555.
		int side = Math.min(width, height) * 3 / 4;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		paint.setColor(0x60000000);
		// Four bands (above, left, right and below) shade everything outside the square without
		// overlapping.
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, top + side, paint);
		canvas.drawRect(left + side, top, width, top + side, paint);
		canvas.drawRect(0, top + side, width, height, paint);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(left, top, left + side, top + side, paint);
		// The shared paint goes back to fill so that the next draw's bands are filled, not
		// outlined.
		paint.setStyle(Paint.Style.FILL);
	}
}
