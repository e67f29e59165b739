/*
 * Draws a rounded track whose label follows the type, with a knob whose left edge sits knob pixels
 * from the start. Touch moves set knob. On release the type decides what happens: the talk types
 * keep an on flag and fire the slide listener only when that flag changes, while the gate types
 * fire the unlock listener and snap back. reset clears the flag without telling any listener.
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
 * A slider whose knob a finger drags from the left end to the right end. Types 1 and 6 are a
 * talk switch: the knob stays at the right end (on) until dragged back to the left end (off),
 * and OnSlideToRightListener hears both. Types 2 to 5 unlock a gate (2 and 4 the small one, 3
 * and 5 the big one): reaching the right end tells OnUnLockListener, and the knob goes back.
 */
public class SlideView extends View {

	public interface OnSlideToRightListener {
		void isSlideToRight(boolean yes);
	}

	public interface OnUnLockListener {
		void setUnLocked(boolean unLock);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnSlideToRightListener slideListener;
	private OnUnLockListener unLockListener;
	private int type = 1;
	private boolean noMove;
	private boolean on;
	private float knob;

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setType(int type) {
		this.type = type;
		invalidate();
	}

	public void setOnSlideToRightListener(OnSlideToRightListener listener) {
		slideListener = listener;
	}

	public void setOnUnLockListener(OnUnLockListener listener) {
		unLockListener = listener;
	}

	/** When true the knob does not move. */
	public void setNoMove(boolean noMove) {
		this.noMove = noMove;
	}

	public void reset() {
		on = false;
		knob = 0;
		invalidate();
	}

	public void release() {
		slideListener = null;
		unLockListener = null;
	}

	/**
	 * This is the travel of the knob's left edge: width 300 with height 60 gives 240, and it is 0
	 * when the view is not wider than it is tall.
	 */
	private float end() {
		return Math.max(0, getWidth() - getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets the touch pass on, so the knob stays where it is.
		if (noMove || !isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			// Subtracting half the height keeps the finger at the knob's centre: x = 100 with
			// height 60 gives 70.
			knob = Math.min(end(), Math.max(0, event.getX() - getHeight() / 2f));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// With end 240, a release at 216 or more counts as the end and one at 24 or less as
			// the start; end() > 0 keeps a zero-length track from counting as reached.
			boolean atEnd = end() > 0 && knob >= end() * 0.9f;
			boolean atStart = knob <= end() * 0.1f;
			if (type == 1 || type == 6) {
				if (atEnd && !on) {
					on = true;
					if (slideListener != null) {
						slideListener.isSlideToRight(true);
					}
				} else if (atStart && on) {
					on = false;
					if (slideListener != null) {
						slideListener.isSlideToRight(false);
					}
				}
				// Any other release puts the knob back where the on flag says, so a half drag
				// changes nothing.
				knob = on ? end() : 0;
			} else {
				// Gate types always snap back, whether or not they unlocked.
				knob = 0;
				if (atEnd && unLockListener != null) {
					unLockListener.setUnLocked(true);
				}
			}
			invalidate();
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
		// Types other than 2 to 5 get the talk label.
		int label = type == 2 || type == 4 ? R.string.live_slide_small_gate
				: type == 3 || type == 5 ? R.string.live_slide_big_gate : R.string.live_slide_talk;
		canvas.drawText(getContext().getString(label), getWidth() / 2f, h * 0.6f, paint);
		paint.setColor(on ? Color.GREEN : Color.LTGRAY);
		// Green marks the on state; the gate types never set it, so their knob stays light grey.
		canvas.drawCircle(knob + h / 2, h / 2, h / 2 - 4, paint);
	}
}
