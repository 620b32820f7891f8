/*
 * Clickable text span that forwards clicks to a View.OnClickListener and draws its text in a fixed
 * color without an underline.
 */
package com.jaldelor.hookt.ui;

import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class CustomClickableSpan extends ClickableSpan {

	private View.OnClickListener mListener = null;
	private int mColor = 0;
	
	/*
	 * Text is drawn in the given color
	 * and without underline
	 */
	public CustomClickableSpan(TextView parentTextView,View.OnClickListener listener,int overrideColor) {
		
		// A ClickableSpan only receives clicks when its TextView uses LinkMovementMethod, so one
		// is installed here unless the view already uses one or has linksClickable turned off.
		MovementMethod movementMethod = parentTextView.getMovementMethod();
         
        if ( (movementMethod == null || !(movementMethod instanceof LinkMovementMethod))
                && parentTextView.getLinksClickable()) {
            parentTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
        mListener = listener;
        mColor = overrideColor;
		
	}

	@Override
	public void onClick(View view) {
		mListener.onClick(view);
	}
	
	@Override
    public void updateDrawState(TextPaint ds) {
        // The superclass applies the default link color and underline first; both are then
        // overridden.
        super.updateDrawState(ds);
        ds.setColor(mColor);
        ds.setUnderlineText(false);
    }
}
