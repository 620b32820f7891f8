package com.jaldelor.hookt.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

/**
 * Creates a drawable that will represent a rectangle with rounded corners.
 * The drawable supports applying a border (as a stroke) to it's boundaries as well as applying an image as
 * the content.
 */
public class RoundRectDrawable extends ShapeDrawable {

	private int mBorderWidth;
	private Paint mStrokePaint;

	/**
	 * Constructs a new RoundRectDrawable to be used as an ImageView background drawable.
	 *
	 * @param radiiPx       array of the amount of radius in px (i.e. it should
	 *                      be calculated as DP multiplied by displayMetrics.density)
	 * @param borderWidthPx a border width in px (DP argument multiplied by
	 *                      displayMetrics.density).  If zero or less, no border will be created.
	 * @param borderColor   the color of the border
	 * @param bitmapTile    the Bitmap (if any) that is to be used as the content of the drawable
	 * @param tileMode      the TileMode that controls how the contents of a Bitmap are tiled (needed if the bitmapTile is not null)
	 */
	public RoundRectDrawable(float[] radiiPx, int borderWidthPx, int borderColor, Bitmap bitmapTile, Shader.TileMode tileMode) {

		// RoundRectShape takes 8 radius values, one x/y pair per corner. Null inset and inner
		// radii give a solid rounded rectangle.
		setShape(new RoundRectShape(radiiPx, null, null));

		if (borderWidthPx > 0) {
			mBorderWidth = borderWidthPx;
			// A copy of the fill paint, so stroke style, width and color never change the fill.
			mStrokePaint = new Paint(getPaint());
			mStrokePaint.setStyle(Paint.Style.STROKE);
			mStrokePaint.setStrokeWidth(borderWidthPx);
			mStrokePaint.setColor(borderColor);
		}

		// A shader is set only when both bitmap and tile mode are given. Otherwise the drawable
		// fills with the paint's color.
		if (bitmapTile != null && tileMode != null) {
			getPaint().setShader(new BitmapShader(bitmapTile, tileMode, tileMode));
		}
	}

	/**
	 * returns an inset drawable (if a border is required).
	 *
	 * @return the inset drawable to use as the ImageView foreground
	 */
	public InsetDrawable getInsetDrawable() {
		// mBorderWidth stays 0 when no border was requested, which gives a zero inset on all
		// sides.
		return new InsetDrawable(this, mBorderWidth, mBorderWidth, mBorderWidth, mBorderWidth);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		super.onDraw(shape, canvas, paint);

		if (mStrokePaint != null) {
			// The stroke is drawn after the fill, so the border sits on top of the content.
			shape.draw(canvas, mStrokePaint);
		}
	}
}
