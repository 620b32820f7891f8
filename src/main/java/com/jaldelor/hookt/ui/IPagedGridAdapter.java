package com.jaldelor.hookt.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * The adapter interface which aids in constructing the
 * rendering of a paged grid
 */
public interface IPagedGridAdapter {
	/**
	 * how many pages are there
	 */
	int getPageCount();
	/**
	 * how many items exist on this page
	 */
	int getPageItemCount(int page);
	/**
	 * how many total items exist in the entire dataset.
	 */
	int getCount();
	/**
	 * what is the largest # of items that can exist on one page
	 */
	int getPerPageCount();
	/**
	 * get specific data item
	 * @return the item. null if out of range, etc
	 */
	Object getItem(int page, int row, int col);

	/**
	 * return the id of the item at the given row, col of the given page.
	 */
	long getItemId(int page, int row, int col);

	/**
	 * return the view for the specified row, col of the given page
	 * @param convertedView a non-null view may be handed, or null may be handed. if non-null,
	 * the view should be reused if the implementations view type matches what is expected
	 *
	 *
	 */
	View getView(int page, int row, int col, View convertedView, ViewGroup parent);

	/**
	 * register an observer to be called when the dataset changes
	 * @param observer
	 */
	void registerDataSetObserver(DataSetObserver observer);

	/**
	 * revoke a previous observer registration
	 * @param observer
	 */
	void unregisterDataSetObserver(DataSetObserver observer);

	/**
	 * notify all registered observers that the underlying data-set has changed
	 */
	void notifyDataSetChanged();
	/**
	 * notify all registered observers that the underlying data-set has been invalidated
	 */
	void notifyDataSetInvalidated();
}
