/*
 * A two-stage 3D flip about the vertical axis that swaps one child view for another halfway
 * through. The constructor sets the first-half angles, puts the pivot at the container's centre
 * and the depth at half its width, and uses an accelerating curve. When the first half ends, its
 * listener posts a step that resets the angles, hides the start view, shows the end view, switches
 * to a decelerating curve, drops the listener and restarts this same animation on the container.
 * Each frame turns the elapsed fraction into an angle and pushes the view back in proportion to
 * the sine of that angle.
 */
package com.jaldelor.hookt.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.jaldelor.hookt.util.airGView;

public class FlipViewAnimation extends Animation {

	private float mEndDegree;
	private float mStartDegree;

	private float mCenterX;
	private float mCenterY;

	private float mZTranslateDistance;

	private View mStartView;
	private View mEndView;

	private ViewGroup mParentContainer;

	private Camera mCameraViewPoint;

	private FlipViewDirection mDirection;

	/**
	 * Posting this from onAnimationEnd lets the restart happen after the current animation
	 * callback has returned.
	 */
	private final class SwapToNewViewRunnable implements Runnable {
		@Override
		public void run() {
			resetForSecondHalf();
			mParentContainer.startAnimation(FlipViewAnimation.this);
		}
	}

	private final class FlipViewFirstHalfListener implements AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
			// do nothing
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mParentContainer.post(new SwapToNewViewRunnable());
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// do nothing
		}
	}

	public static enum FlipViewDirection {
		FROM_RIGHT, FROM_LEFT
	}

	public FlipViewAnimation(final ViewGroup viewContainer,
			final View startView, final View endView,
			final FlipViewDirection direction, long duration) {

		mParentContainer = viewContainer;
		mStartView = startView;
		mEndView = endView;
		mDirection = direction;

		// FROM_RIGHT turns 360 down to 270 and FROM_LEFT 0 up to 90, so either way the first half
		// ends with the content edge-on.
		if (mDirection.equals(FlipViewDirection.FROM_RIGHT)) {
			mStartDegree = 360;
			mEndDegree = 270;
		} else {
			mStartDegree = 0;
			mEndDegree = 90;
		}

		// The container must already be laid out here, or width and height read as 0 and pivot and
		// depth collapse to 0; the division is integer, so a width of 481 gives a pivot at 240.
		mCenterX = mParentContainer.getWidth() / 2;
		mCenterY = mParentContainer.getHeight() / 2;

		mZTranslateDistance = mParentContainer.getWidth() / 2;

		setDuration(duration);
		// Fill-after holds the edge-on pose once the first half stops, so the container does not
		// flash back before the second half starts.
		setFillAfter(true);
		setInterpolator(new AccelerateInterpolator());
		setAnimationListener(new FlipViewFirstHalfListener());
	}

	private void resetForSecondHalf() {
		// The second half starts from the opposite edge-on angle (90 or 270) and turns back to
		// face-on, so the newly shown view swings in facing the viewer.
		if (mDirection.equals(FlipViewDirection.FROM_RIGHT)) {
			mStartDegree = 90;
			mEndDegree = 0;
		} else {
			mStartDegree = 270;
			mEndDegree = 360;
		}

		mCameraViewPoint = null;

		mStartView.setVisibility(View.GONE);
		mEndView.setVisibility(View.VISIBLE);
		airGView.setFocus(mEndView, true);

		setInterpolator(new DecelerateInterpolator());
		// Without clearing the listener, the end of the second half would post yet another swap
		// and restart.
		setAnimationListener(null);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);

		// A fresh Camera is built each time the animation is initialized, including when the
		// second half starts.
		mCameraViewPoint = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: FROM_LEFT first half at time 0.5 gives 45 degrees, π/4 radians, and a depth of
		// about 0.707 times half the width; at 90 or 270 the depth is the full half width and at 0
		// or 360 it is zero.
		float rotateYDegrees = mStartDegree
				+ (mEndDegree - mStartDegree) * interpolatedTime;
		double rotateYRadian = (rotateYDegrees / 360) * 2 * Math.PI;
		// Sine is negative between 180 and 360, so the absolute value keeps the view moving away
		// rather than towards the viewer.
		float translateZ = Math.abs((float) (mZTranslateDistance * Math
				.sin(rotateYRadian)));

		Matrix matrix = t.getMatrix();
		// Saving and restoring keeps this frame's translate and rotation from adding onto the next
		// frame's.
		mCameraViewPoint.save();
		mCameraViewPoint.translate(0, 0, translateZ);
		mCameraViewPoint.rotateY(rotateYDegrees);
		mCameraViewPoint.getMatrix(matrix);
		mCameraViewPoint.restore();
		// Shifting by minus the centre before and back after moves the rotation pivot from the
		// top-left corner to the centre of the container.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
