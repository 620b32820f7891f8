package com.jaldelor.hookt.ui.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Reports how far the focal point of all touching fingers moved since the last reported move. The
 * focal point is the average of the pointer positions.
 */
public class MoveGestureDetector {

	/**
	 * Override onMove to react to a move. Returning true consumes the delta; returning false keeps
	 * it growing until a later call consumes it.
	 */
	public static class SimpleOnMoveGestureListener {
		public boolean onMove(MoveGestureDetector detector) {
			return false;
		}
	}

	private final SimpleOnMoveGestureListener listener;
	private final PointF focusDelta = new PointF();
	private PointF lastFocus;

	public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		// A finger going up is left out, so the focus of the remaining fingers is used from here on.
		final int skip = (MotionEvent.ACTION_POINTER_UP == action) ? event.getActionIndex() : -1;
		final PointF focus = getFocus(event, skip);

		switch (action) {
			case MotionEvent.ACTION_MOVE:
				focusDelta.set(focus.x - lastFocus.x, focus.y - lastFocus.y);
				if (listener.onMove(this)) {
					lastFocus = focus;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				focusDelta.set(0, 0);
				break;
			default:
				// Down, pointer down and pointer up move the focus without any finger moving, so
				// the focus restarts there instead of jumping.
				lastFocus = focus;
				focusDelta.set(0, 0);
				break;
		}

		return true;
	}

	/**
	 * Movement of the focal point, in pixels, since the last move the listener consumed.
	 */
	public PointF getFocusDelta() {
		return focusDelta;
	}

	private static PointF getFocus(MotionEvent event, int skip) {
		float x = 0, y = 0;
		int count = 0;

		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skip)
				continue;
			x += event.getX(i);
			y += event.getY(i);
			count++;
		}

		return (count == 0) ? new PointF() : new PointF(x / count, y / count);
	}
}
