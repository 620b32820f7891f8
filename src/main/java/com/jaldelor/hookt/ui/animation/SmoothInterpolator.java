/*
 * Quintic ease-out curve: (x−1)^5 + 1 maps 0 to 0 and 1 to 1, moving fast early.
 */
package com.jaldelor.hookt.ui.animation;

import android.view.animation.Interpolator;

public class SmoothInterpolator implements Interpolator {
	@Override
	public float getInterpolation(float input) {
		input -= 1.0f;
		return input*input*input*input*input+1.0f;
	}

}
