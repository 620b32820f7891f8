/*
 * Horizontal scroll strip that slides open and shut by animating its layout height over 150 ms.
 * open measures the natural height with unconstrained specs, starts from height 0, grows with a
 * bounce and ends on WRAP_CONTENT. close shrinks from the current measured height with
 * acceleration and ends GONE. Both check isOpen, which reads visibility, so repeated calls do
 * nothing; mAnimating is set by the animation listener callbacks.
 */
package com.jaldelor.hookt.emotics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.HorizontalScrollView;

public final class ParticipantDrawer extends HorizontalScrollView implements Animation.AnimationListener {
	private boolean mAnimating;
	
	public ParticipantDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ParticipantDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ParticipantDrawer(Context context) {
		super(context);
	}
	
	public boolean isOpen() {
		while(mAnimating) {}
		
		return getVisibility() == View.VISIBLE;
	}

    public void close() {
    	if (!isOpen())
    		// nothing to do
    		return;
    	
    	final int initialHeight = getMeasuredHeight();
    	final ViewGroup.LayoutParams params = getLayoutParams();
    	
    	Animation anim = new Animation()
    	{
    	    @Override
    	    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	        if(interpolatedTime == 1) {
    	            setVisibility(View.GONE);
    	        } else {
    	        	// Height shrinks linearly with interpolated time, e.g. 120 px at 0.25 gives
    	        	// 120 - 30 = 90.
    	        	params.height = initialHeight - (int)(initialHeight * interpolatedTime);
	                requestLayout();
    	        }
    	    }

    	    @Override
    	    public boolean willChangeBounds() {
    	        return true;
    	    }
    	};

    	anim.setDuration(150);
    	anim.setInterpolator(getContext(), android.R.anim.accelerate_interpolator);
    	
    	startAnimation(anim);
    }

    public void open() {
    	if (isOpen())
    		// nothing to do
    		return;
    	
    	// we don't know the 'correct' height
    	measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    	
    	final int targetHeight = getMeasuredHeight();
    	final ViewGroup.LayoutParams params = getLayoutParams();

	    // Starting at 0 also discards whatever height an earlier close left in the params.
	    params.height = 0; // we'll grow it lazily.

    	setVisibility(View.VISIBLE);
    	
    	Animation anim = new Animation()
    	{
    	    @Override
    	    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	        // Ends on WRAP_CONTENT rather than the measured number, so later content changes
    	        // can still resize the strip; mid-way, a target of 200 at 0.5 gives 100.
    	        params.height = interpolatedTime == 1
    	                ? LayoutParams.WRAP_CONTENT
    	                : (int)(targetHeight * interpolatedTime);
                requestLayout();
    	    }

    	    @Override
    	    public boolean willChangeBounds() {
    	        return true;
    	    }
    	};
    	
    	anim.setDuration(150);
    	anim.setInterpolator(getContext(), android.R.anim.bounce_interpolator);
    	
    	startAnimation(anim);
    }

	@Override
	public void onAnimationRepeat(Animation animation) { }

	@Override
	public synchronized void onAnimationEnd(Animation animation) {
		mAnimating = false;
	}

	@Override
	public synchronized void onAnimationStart(Animation animation) {
		mAnimating = true;
	}

}
