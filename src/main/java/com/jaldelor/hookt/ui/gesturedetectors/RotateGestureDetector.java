package com.jaldelor.hookt.ui.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Reports how far the line between the first two fingers turned since the last reported
 * rotation. Nothing is reported while fewer than two fingers touch.
 */
public class RotateGestureDetector {

	/**
	 * Override onRotate to react to a rotation. Returning true consumes the delta; returning false
	 * keeps it growing until a later call consumes it.
	 */
	public static class SimpleOnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}
	}

	private final SimpleOnRotateGestureListener listener;
	private boolean inProgress;
	private float lastAngle;
	private float delta;

	public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// A third finger leaves the first two, and so the angle, unchanged.
				if (!inProgress && event.getPointerCount() >= 2) {
					lastAngle = getAngle(event);
					delta = 0;
					inProgress = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!inProgress)
					break;
				final float angle = getAngle(event);
				delta = lastAngle - angle;
				// Crossing the +/-180 degree line is a small turn, not a full one.
				if (delta > 180)
					delta -= 360;
				else if (delta < -180)
					delta += 360;
				if (listener.onRotate(this))
					lastAngle = angle;
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Any lifted finger ends the gesture; the next second finger starts a new one.
				inProgress = false;
				delta = 0;
				break;
		}

		return true;
	}

	/**
	 * Degrees turned since the last rotation the listener consumed. Positive when the fingers turn
	 * counter-clockwise on screen, e.g. -90 for a quarter turn clockwise.
	 */
	public float getRotationDegreesDelta() {
		return delta;
	}

	private static float getAngle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
