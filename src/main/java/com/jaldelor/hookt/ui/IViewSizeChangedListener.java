/*
 * Callback for reporting a view's new width and height alongside its previous ones.
 */
package com.jaldelor.hookt.ui;

import android.view.View;

public interface IViewSizeChangedListener {
	public void viewSizeChanged(View view, int w, int h, int oldw, int oldh);
}
