package com.jaldelor.hookt.ui;

/**
 * a paged grid view which will consume an IPagedGridAdapter
 */
public interface IPagedGridView {

	/**
	 * get the rows per page
	 */
	int getRowCount();
	/**
	 * get the cols per page
	 */
	int getColumnCount();
	/**
	 * get the horizontal spacing between columns
	 */
	int getHorizontalSpacing();
	/**
	 * get the vertical spacing between rows
	 */
	int getVerticalSpacing();

	/**
	 * set horizontal spacing between columns
	 */
	void setHorizontalSpacing(int horizontalSpacing);
	/**
	 * set the vertical spacing between rows
	 */
	void setVerticalSpacing(int verticalSpacing);
	/**
	 * set horizontal and vertical spacing at the same time
	 */
	void setSpacing(int horizontalSpacing, int verticalSpacing);

	/**
	 * set the # of rows per page
	 */
	void setRowCount(int rows);
	/**
	 * set the # of columns per page
	 */
	void setColumnCount(int columns);
	/**
	 * set rows and columns at the same time
	 */
	void setGridSize(int rows, int columns);

	/**
	 * set current page
	 */
	void setPage(int page);
	/**
	 * get current page
	 */
	int getPage();

	/**
	 * set the adapter
	 */
	void setAdapter(IPagedGridAdapter adapter);

	/**
	 * get the adapter
	 *
	 */
	IPagedGridAdapter getAdapter();

	/**
	 * this will remove all items from the grid ViewGroup
	 */
	void removeAllItems();

        /**
         * This will force loading the views if the view is empty.
         */
        void loadViews();

        /**
         * Set whether or not to disable views loading
         */
        void setDisableLoadChildren(boolean disableLoadChildren);
}
