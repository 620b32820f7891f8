/*
 * Callback for a view's new and previous width and height.
 */
package com.jaldelor.hookt;

import android.view.View;

public interface IViewSizeChangedListener {
  public void viewSizeChanged(View v, int w, int h, int oldw, int oldh);
}
