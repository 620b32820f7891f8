/*
 * Image view that measures itself either as a square the width its parent offers or, when not
 * square, at the offered width with a height that follows the drawable's aspect ratio. Square mode
 * comes from the sqrimg_square layout attribute or from setSquareAspect. The chosen size is passed
 * down as exact measure specs.
 */
package com.jaldelor.hookt.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.jaldelor.hookt.R;

import lombok.EqualsAndHashCode;

/**
 * Lombok derives equals and hashCode from mSquare combined with the superclass result.
 */
@EqualsAndHashCode(callSuper = true)
public class SquarableImageView extends ImageView {
    private boolean mSquare;

	public SquarableImageView(Context context) {
		super(context);
        mSquare = false;
	}
	public SquarableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.sqrimg);
		try {
			// Defaults to false when the attribute is absent. The recycle in finally returns the
			// TypedArray even if reading fails.
			mSquare = a.getBoolean(R.styleable.sqrimg_square, false);
		} finally {
			a.recycle();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int fixedWidth, desiredHeight;
        if(mSquare) {
            fixedWidth = desiredHeight = View.MeasureSpec.getSize(widthMeasureSpec);
            View.MeasureSpec.getSize(heightMeasureSpec); // don't care
        } else {
            // Without a drawable, the offered width and height are used as they are.
            fixedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            desiredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            final Drawable drawable = getDrawable();
            if(drawable != null) {
                final int originalHeight = drawable.getIntrinsicHeight();
                final float originalWidth = drawable.getIntrinsicWidth();

                // keep the drawable's aspect ratio at the measured width
                fixedWidth = (int) (originalWidth * (fixedWidth / originalWidth));
                // For an offered width of 300 and a 200 by 100 drawable, the width stays (int)(200
                // * 1.5) = 300 and the height becomes (int)(300 / 2.0) = 150. The int casts
                // truncate fractions.
                desiredHeight = (int) (fixedWidth / (originalWidth / originalHeight));
            }
        }

		// Both sizes are forced with EXACTLY, so the parent's measure modes, such as AT_MOST, are
		// not passed on.
		super.onMeasure(MeasureSpec.makeMeasureSpec(fixedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
	}

    /**
     * Takes effect at the next measure pass; this method does not request a new layout itself.
     */
    public void setSquareAspect(boolean square) {
        mSquare = square;
    }
}
