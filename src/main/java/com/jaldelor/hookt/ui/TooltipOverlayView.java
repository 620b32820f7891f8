/*
 * Adds a size-change callback to a RelativeLayout so that its owner can reposition children once
 * the view's dimensions change.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class TooltipOverlayView extends RelativeLayout {

	public static interface ITooltipOverlaySizeChangedListener {
		public void onTooltipOverlaySizeChanged();
	}

	private ITooltipOverlaySizeChangedListener mSizeChangedListener;

	public TooltipOverlayView(Context context) {
		super(context);
	}

	public TooltipOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TooltipOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reports every size change, including the first sizing after the view is attached; with
		// no listener set, it only does normal handling.
		if (mSizeChangedListener != null) {
			mSizeChangedListener.onTooltipOverlaySizeChanged();
		}
	}

	public void setOnSizeChangedListener(
			ITooltipOverlaySizeChangedListener listener) {
		mSizeChangedListener = listener;
	}

}
