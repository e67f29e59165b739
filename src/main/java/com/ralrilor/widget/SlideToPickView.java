/*
 * Draws a rounded track with a round knob and handles touches so that a drag to either end fires
 * the matching listener once, on release. The knob position lives only in offset: move events set
 * it, release clears it and onDraw reads it. reset puts the knob back from outside, and release
 * drops both listeners so the view stops calling into its holder.
 */
package com.ralrilor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cylatro.ralrilor.R;

/**
 * A slider for an incoming call: the knob starts in the middle; a finger dragging it to the right
 * end answers, to the left end declines. Elsewhere it goes back to the middle.
 */
public class SlideToPickView extends View {

	public interface OnSlideToRightListener {
		void isSlideToRight(boolean yes);
	}

	public interface OnSlideToLeftListener {
		void isSlideToLeft(boolean yes);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnSlideToRightListener rightListener;
	private OnSlideToLeftListener leftListener;
	/** The knob's centre offset from the middle; 0 at rest. */
	private float offset;

	public SlideToPickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSlideToRightListener(OnSlideToRightListener listener) {
		rightListener = listener;
	}

	public void setOnSlideToLeftListener(OnSlideToLeftListener listener) {
		leftListener = listener;
	}

	public void reset() {
		offset = 0;
		invalidate();
	}

	public void release() {
		rightListener = null;
		leftListener = null;
	}

	/**
	 * This is half the travel left for a knob as wide as the view is tall: width 300 with height
	 * 60 gives 120, and a view no wider than it is tall gives 0.
	 */
	private float reach() {
		return Math.max(0, (getWidth() - getHeight()) / 2f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			// The knob sits at the finger's distance from the centre, clamped to plus or minus
			// reach; with width 300 and height 60, x = 280 gives 130, held at 120.
			offset = Math.min(reach(), Math.max(-reach(), event.getX() - getWidth() / 2f));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The position is saved before the snap back so the choice uses where the finger let
			// go; a cancel is handled like a lift.
			float at = offset;
			offset = 0;
			invalidate();
			// With no travel, neither end counts as reached.
			if (reach() == 0) {
				return true;
			} else if (at >= reach() * 0.9f && rightListener != null) {
				rightListener.isSlideToRight(true);
			} else if (at <= -reach() * 0.9f && leftListener != null) {
				leftListener.isSlideToLeft(true);
			}
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		paint.setColor(Color.DKGRAY);
		canvas.drawRoundRect(new RectF(0, 0, getWidth(), h), h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(h / 3);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(getContext().getString(R.string.live_slide_pick), getWidth() / 2f, h * 0.6f, paint);
		paint.setColor(Color.GREEN);
		// The radius is 4 px short of half the height, so the knob stays inside the track.
		canvas.drawCircle(getWidth() / 2f + offset, h / 2, h / 2 - 4, paint);
	}
}
