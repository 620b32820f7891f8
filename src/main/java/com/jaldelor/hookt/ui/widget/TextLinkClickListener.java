/*
 * Callback that receives the text view and the matched link text when a link span is tapped.
 */
package com.jaldelor.hookt.ui.widget;

import android.widget.TextView;

public interface TextLinkClickListener
{
	public void onTextLinkClick(final TextView textView, final String clickedString);
}
