/*
 * Root layout that guesses whether the soft keyboard is open from its own size changes and passes
 * each change on to an optional listener. With the width unchanged, a taller view means the
 * keyboard has closed and a shorter one means it has opened.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jaldelor.hookt.ui.IViewSizeChangedListener;

public class ConversationRootView extends RelativeLayout {

	private boolean mIsSoftKeyboardOpen = false;
	
	private int mSoftKeyboardHeight    = 0;
	private int mViewHeight            = 0;
	
	private IViewSizeChangedListener mViewSizeChangeListener = null;
	
	public ConversationRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// A width change, such as a rotation, is not read as the keyboard; it clears the stored
		// height so it is measured again.
		if (oldw == w)
		{
			if (h > oldh)
			{
				mIsSoftKeyboardOpen = false;
			}
			else
			{
				mIsSoftKeyboardOpen = true;
				// Only the first shrink is stored: going from 1000 to 600 px records 400, and a
				// later shrink to 550 keeps 400.
				if (mSoftKeyboardHeight == 0)
					mSoftKeyboardHeight = (oldh - h);
			}
		}
		else
		{
			mSoftKeyboardHeight = 0;	
		}
		
		mViewHeight = h;
		if (mViewSizeChangeListener != null)
			mViewSizeChangeListener.viewSizeChanged(this, w, h, oldw, oldh);
	}
	
	public void setViewSizeChangeListener(IViewSizeChangedListener listener)
	{
		mViewSizeChangeListener = listener;
	}

	public boolean isSoftKeyboardOpen() { return mIsSoftKeyboardOpen; }
	
	public int getSoftKeyboardHeight() { return mSoftKeyboardHeight; }
	public int getViewHeight()         { return mViewHeight;         }
}
