package com.jaldelor.hookt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout kept square, as the frame of a profile photo: both sides take the shorter of
 * the sizes the parent allows (a side the parent leaves unbounded does not count).
 */
public class QuadrilateralRelativeLayout extends RelativeLayout {

	public QuadrilateralRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int side;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			side = width;
		} else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			side = height;
		} else {
			side = Math.min(width, height);
		}
		final int sideSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
		super.onMeasure(sideSpec, sideSpec);
	}
}
