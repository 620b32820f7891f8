/*
 * A freehand drawing surface that records touch strokes into an offscreen bitmap and paints that
 * bitmap whenever the view draws. Each layout change allocates a bitmap the size of the view and
 * fills it with white. A touch down starts a new path and plots a dot, and each move extends that
 * path and redraws it onto the bitmap. Touches never request a redraw themselves: startDrawing
 * runs a timer that asks for one every 40 ms until stopDrawing cancels it.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class DrawingPadView extends View {

	/**
	 * Fill colour painted over the whole bitmap by clear.
	 */
	private static final int BACKGROUND_COLOR = Color.WHITE;
	private static final int COLOR = Color.BLACK;
	/**
	 * Passed straight to setStrokeWidth, so it is in pixels.
	 */
	private static final int STROKE_SIZE = 3;

	/**
	 * Milliseconds between redraw requests, which gives 25 per second.
	 */
	private static final long UPDATE_PERIOD = 40;

	private Paint mCanvasSettings = null;
	private Paint mPaintSettings = null;
	private Path mStrokePath = null;

	private Bitmap mCanvasBitmap = null;

	/**
	 * Set when a dot or segment is drawn and reset by clear, so callers can tell an untouched pad
	 * from a drawn one.
	 */
	private boolean mHasContent = false;
	private boolean mIsDrawing = false;
	private Timer mUpdateTimer = null;
	private Canvas mCanvas = null;

	/**
	 * Runs on the Timer's own thread, which is why it calls postInvalidate rather than invalidate.
	 */
	private class UpdateTask extends TimerTask {
		@Override
		public void run() {
			postInvalidate();
		}
	}

	public DrawingPadView(Context context) {
		super(context);
		initialize();
	}

	public DrawingPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public DrawingPadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		mCanvasSettings = new Paint();
		mCanvasSettings.setColor(BACKGROUND_COLOR);

		mPaintSettings = new Paint();
		mPaintSettings.setDither(true);
		mPaintSettings.setColor(COLOR);
		mPaintSettings.setStyle(Paint.Style.STROKE);
		mPaintSettings.setStrokeJoin(Paint.Join.ROUND);
		mPaintSettings.setStrokeCap(Paint.Cap.ROUND);
		mPaintSettings.setStrokeWidth(STROKE_SIZE);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// A new bitmap replaces the old one only when the bounds change, so any earlier drawing is
		// discarded then; for example bounds 0,0 to 480,800 give a 480x800 bitmap at 2 bytes per
		// pixel.
		if (changed) {
			mCanvasBitmap = Bitmap.createBitmap(right - left, bottom - top,
					Bitmap.Config.ARGB_4444);
			mCanvas = new Canvas(mCanvasBitmap);
			clear();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Before the first layout there is no bitmap, so only the default view drawing happens.
		if (mCanvasBitmap != null)
			canvas.drawBitmap(mCanvasBitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float xPos = event.getX();
		final float yPos = event.getY();
		boolean result = true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handleOnTouch(xPos, yPos);
			break;

		case MotionEvent.ACTION_MOVE:
			handleOnMove(xPos, yPos);
			break;

		// Lifting the finger is consumed without drawing; the path stays until the next down
		// replaces it.
		case MotionEvent.ACTION_UP:
			break;

		default:
			result = super.onTouchEvent(event);
			break;
		}

		return result;
	}

	private void handleOnTouch(float xPos, float yPos) {
		if (mCanvas != null) {
			// The moveTo and lineTo to the same point give the new path a starting segment that
			// later moves extend.
			mStrokePath = new Path();
			mStrokePath.moveTo(xPos, yPos);
			mStrokePath.lineTo(xPos, yPos);

			// Plotting the point makes a tap with no following move still leave a mark.
			mCanvas.drawPoint(xPos, yPos, mPaintSettings);
			mHasContent = true;
		}
	}

	private void handleOnMove(float xPos, float yPos) {
		if (mCanvas != null) {
			mStrokePath.lineTo(xPos, yPos);
			// The whole path so far is drawn again over pixels it already covered, so the bitmap
			// holds the full stroke and each move costs more as the stroke grows.
			mCanvas.drawPath(mStrokePath, mPaintSettings);
			mHasContent = true;
		}
	}

	public void clear() {
		if (mCanvas != null) {
			mCanvas.drawPaint(mCanvasSettings);
			mHasContent = false;
		}
	}

	public boolean hasContent() {
		return mHasContent;
	}

	/**
	 * Returns the live bitmap that later strokes and clear keep changing; it is null before the
	 * first layout.
	 */
	public Bitmap getBitmap() {
		return mCanvasBitmap;
	}

	public void startDrawing() {
		// The guard keeps repeated calls from starting a second timer.
		if (!mIsDrawing) {
			mUpdateTimer = new Timer();
			mUpdateTimer.schedule(new UpdateTask(), 0, UPDATE_PERIOD);
			mIsDrawing = true;
		}
	}

	public void stopDrawing() {
		if (mIsDrawing) {
			// A cancelled Timer cannot be scheduled again, which is why startDrawing builds a new
			// one each time.
			mUpdateTimer.cancel();
			mIsDrawing = false;
		}
	}

	public boolean isDrawing() {
		return mIsDrawing;
	}
}
