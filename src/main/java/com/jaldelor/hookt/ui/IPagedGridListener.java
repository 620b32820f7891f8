package com.jaldelor.hookt.ui;

import android.view.View;

/**
 * Callback for a paged grid whose displayed page has changed.
 */
public interface IPagedGridListener {
	/**
	 * the page being displayed has changed
	 * @param v the grid
	 * @param page the new page
	 */
	void onPageChanged(View v, int page);
}
