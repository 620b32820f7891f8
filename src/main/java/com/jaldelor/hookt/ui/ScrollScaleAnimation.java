/*
 * Animates a view inside a LinearLayout by changing its layout size between two fractions of the
 * size it had at construction, so neighbouring views reflow on each frame. The constructor fixes
 * the start and end pixel sizes and sets the view to the start size at once. applyTransformation
 * then interpolates between them.
 */
package com.jaldelor.hookt.ui;

import android.view.View;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.jaldelor.hookt.util.airGLogger;

/**
 * this class is used to animate the LinearLayout item scrollable gallery
 * by changing the layout height/width rather than scaling the drawing
 */
public class ScrollScaleAnimation extends ScaleAnimation {
	private final View mAnimatedView;

	private LinearLayout.LayoutParams mLayoutParams;

	private final int mInitialWidth;
	private final int mFinalWidth;

	private final int mInitialHeight;
	private final int mFinalHeight;

	private final int mWidthRange;
	private final int mHeightRange;

	public ScrollScaleAnimation(float fromX, float toX, float fromY, float toY, int duration, View animatedView) {
		super(fromX, toX, fromY, toY);

		this.setDuration(duration);
		mAnimatedView = animatedView;
		mAnimatedView.setVisibility(View.VISIBLE);//set the visibility

		mLayoutParams = (LinearLayout.LayoutParams) animatedView.getLayoutParams();//assume always has!

		// Sizes are read now, so the view should already be laid out; an unmeasured view reads 0,
		// and every target size becomes 0.
		int height = mAnimatedView.getHeight();
		int width = mAnimatedView.getWidth();

		mInitialWidth = (int) (width * fromX);
		mFinalWidth = (int) (width * toX);
		mInitialHeight = (int) (height * fromY);
		mFinalHeight = (int) (height * toY);

		mWidthRange = mFinalWidth - mInitialWidth;
		mHeightRange = mFinalHeight - mInitialHeight;

		//set the original size of view
		mLayoutParams = new LinearLayout.LayoutParams(mInitialWidth, mInitialHeight);
		mAnimatedView.setLayoutParams(mLayoutParams);
	}


	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		if (interpolatedTime <= 1) {
			// For example, a 200 px wide view with fromX 0 and toX 1 gets width 100 at
			// interpolatedTime 0.5.
			mLayoutParams.width = (int) (mInitialWidth + mWidthRange * interpolatedTime);
			mLayoutParams.height = (int) (mInitialHeight + mHeightRange * interpolatedTime);
			airGLogger.d("w: %d\th: %d", mLayoutParams.width, mLayoutParams.height);

			mAnimatedView.setLayoutParams(mLayoutParams);
			// The parent is asked to lay out again so the new size takes effect and the siblings
			// move.
			mAnimatedView.getParent().requestLayout();
		}
	}
}
