/*
 * Draws a row of colour swatches that share the view's width and outlines the one equal to the
 * colour it was built with. On a finger lift it turns the x position into a swatch index and hands
 * that colour to the listener.
 */
package com.jaldelor.hookt.preferences.device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour swatches for the LED colour; the current colour is outlined. Touching a swatch
 * hands its colour to the listener.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/** The colours offered: plain colours, as a notification LED shows them. */
	private static final int[] COLORS = { Color.RED, 0xFFFF8000, Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE };

	private static final int SWATCH_SIZE_DP = 40;
	private static final int OUTLINE_WIDTH_DP = 3;

	private final OnColorChangedListener mListener;
	/**
	 * Fixed at construction, so a touch reports a colour but does not move the outline.
	 */
	private final int mColor;
	private final float mDensity;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context, OnColorChangedListener listener, int color) {
		super(context);
		mListener = listener;
		mColor = color;
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// At density 2 a swatch is 80 px, so the view asks for 640 x 80, and resolveSize lets the
		// parent's spec limit that.
		final int swatchSize = (int) (SWATCH_SIZE_DP * mDensity);
		setMeasuredDimension(resolveSize(swatchSize * COLORS.length, widthMeasureSpec),
				resolveSize(swatchSize, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float swatchWidth = getWidth() / (float) COLORS.length;
		final float outline = OUTLINE_WIDTH_DP * mDensity;
		for (int i = 0; i < COLORS.length; i++) {
			final float left = i * swatchWidth;
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(COLORS[i]);
			canvas.drawRect(left, 0, left + swatchWidth, getHeight(), mPaint);
			if (COLORS[i] == mColor) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(outline);
				mPaint.setColor(Color.GRAY);
				// A stroke is centred on its edge, so insetting by half its width keeps the
				// outline inside the swatch.
				canvas.drawRect(left + outline / 2, outline / 2, left + swatchWidth - outline / 2,
						getHeight() - outline / 2, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// With a width of 640, x = 300 gives 300 * 8 / 640 = 3, which is GREEN; the clamp
			// covers a lift outside the view.
			int index = (int) (event.getX() * COLORS.length / getWidth());
			index = Math.max(0, Math.min(COLORS.length - 1, index));
			mListener.colorChanged(COLORS[index]);
		}
		return true;
	}
}
