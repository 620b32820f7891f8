/*
 * Lays out one page of adapter-supplied views as a fixed grid of equal cells inside a FrameLayout,
 * placing each child with top and left margins. Size changes, layout passes with new bounds or no
 * children, and loadViews all lead to reconstructLayout, which clears the children and asks the
 * adapter for the current page's views. Clearing goes through the removeAllViews overrides, which
 * first release each friend-list item's bitmap and pending load task held in view tags. Spacing,
 * grid-size and page setters only store values, which the next rebuild reads, and
 * mDisableLoadChildren blocks rebuilds entirely.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;

public class FriendGridView extends FrameLayout implements IPagedGridView {
    private static final int DEFFAULT_HORIZONTAL_SPACING = 5;
    private static final int DEFFAULT_VERTICAL_SPACING = 5;
    private static final int DEFAULT_COLUMN_COUNT = 3;
    private static final int DEFAULT_ROW_COUNT = 3;

    /**
     * Sentinel kept in a child's tag to mark its bitmap as already released; Object.equals
     * compares identity, so only this instance matches.
     */
    private static final Object ITEM_BITMAP_RELEASE_TAG = new Object();

    /**
     * Set only in onSizeChanged, so cell sizes are computed from zero until the first size change.
     */
    private int mWidth;
    private int mHeight;
    private int mVerticalSpacing;
    private int mHorizontalSpacing;
    private int mRows;
    private int mCols;
    private IPagedGridAdapter mAdapter;
    private int mPage;
    /**
     * Registered with the current adapter; every change or invalidation requests a layout, and
     * onLayout then rebuilds only if the bounds changed or the grid is empty.
     */
    DataSetObserver mDataSetObserver;
    /**
     * While true, reconstructLayout returns without touching the existing children.
     */
    boolean mDisableLoadChildren = false;

    public FriendGridView(final Context context, final AttributeSet attrs, final int defStyle,
            final int rows, final int cols, final int hspace, final int vspace) {
        super(context, attrs, defStyle);

        // Rows and columns are divisors in the cell-size computation, so both must be positive;
        // spacing is not checked.
        if (rows <= 0 || cols <= 0)
            throw new IllegalArgumentException("Grid dimensions must be positive");

        mWidth = 0;
        mHeight = 0;
        mVerticalSpacing = vspace;
        mHorizontalSpacing = hspace;
        mRows = rows;
        mCols = cols;

        initDatasetObserver();
    }

    /**
     * Defaults give a 3 by 3 grid with 5 pixels between cells.
     */
    public FriendGridView(final Context context) {
        this(context, null, 0, DEFAULT_ROW_COUNT, DEFAULT_COLUMN_COUNT, DEFFAULT_HORIZONTAL_SPACING, DEFFAULT_VERTICAL_SPACING);
    }

    public FriendGridView(final Context context, final int rows, final int cols) {
        this(context, null, 0, rows, cols, DEFFAULT_HORIZONTAL_SPACING, DEFFAULT_VERTICAL_SPACING);
    }

    public FriendGridView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0, DEFAULT_ROW_COUNT, DEFAULT_COLUMN_COUNT, DEFFAULT_HORIZONTAL_SPACING, DEFFAULT_VERTICAL_SPACING);
    }

    public FriendGridView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, DEFAULT_ROW_COUNT, DEFAULT_COLUMN_COUNT, DEFFAULT_HORIZONTAL_SPACING, DEFFAULT_VERTICAL_SPACING);
    }

    public FriendGridView(final Context context, final AttributeSet attrs, final int defStyle,
            final int rows, final int cols) {
        this(context, attrs, defStyle, rows, cols, DEFFAULT_HORIZONTAL_SPACING, DEFFAULT_VERTICAL_SPACING);
    }

    private void initDatasetObserver() {
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                requestLayout();
            }

            @Override
            public void onInvalidated() {
                requestLayout();
            }
        };
    }

    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        //if our size changed....
        if (w != oldw || h != oldh) {
            // Stored before rebuilding because reconstructLayout reads these fields; an empty grid
            // is built by the next onLayout instead.
            mWidth = w;
            mHeight = h;
            if (getChildCount() > 0) {
                reconstructLayout();
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#getRowCount()
     */
    public int getRowCount() {
        return mRows;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#getColumnCount()
     */
    public int getColumnCount() {
        return mCols;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#setAdapter(com.jaldelor.hookt.ui.IPagedGridAdapter)
     */
    public void setAdapter(final IPagedGridAdapter adapter) {
        // Unregisters from the old adapter so its notifications no longer request layouts of this
        // view.
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mDataSetObserver);

        mAdapter = adapter;
        // The adapter must be non-null, since registering on null throws NullPointerException.
        mAdapter.registerDataSetObserver(mDataSetObserver);

        requestLayout();
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Rebuilds when the bounds changed or nothing has been added yet.
        if (changed || getChildCount() == 0) {
            reconstructLayout();
        }

        super.onLayout(changed, l, t, r, b);
    }

    private void reconstructLayout() {
        // Rebuilding needs an adapter and a shown, visible view; otherwise the current children
        // are kept as they are.
        if (!mDisableLoadChildren && mAdapter != null && isShown() && getVisibility() == VISIBLE) {

            removeAllItems();

            //how big is each grid cell
            final int gridWidth = (mWidth - ((mCols + 1) * mHorizontalSpacing)) / mCols;
            // Cell size leaves one spacing before each cell and one after the last: width 320, 3
            // columns, spacing 5 gives (320 - 4*5) / 3 = 100.
            final int gridHeight = (mHeight - ((mRows + 1) * mVerticalSpacing)) / mRows;
            // Cells whose row-major index reaches this count stay empty.
            final int itemsInPage = mAdapter.getPageItemCount(mPage);

            int top = mVerticalSpacing;
            for (int r = 0; r < mRows; r++) {
                int left = mHorizontalSpacing;
                for (int c = 0; c < mCols; c++) {
                    // Row-major index: column 1 of row 2 in a 3-column grid is 1 + 3*2 = 7.
                    final int index = c + (mCols * r);

                    // if we are past the last item
                    // to display in this page, leave
                    if (index >= itemsInPage) {
                        // Ends only this row; later rows have higher indices and stop at once,
                        // while top still advances.
                        break;
                    }

                    // grab a view that implements the needed subclass
                    final View newView = mAdapter.getView(mPage, r, c, null, FriendGridView.this);

                    // A null view leaves the cell empty but still advances left, so later cells in
                    // the row keep their positions.
                    if (newView == null) {
                        airGLogger.w("null view returned for index " + index);
                        left += mHorizontalSpacing + gridWidth;
                        continue;
                    }

                    // construct layout
                    final android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(gridWidth, gridHeight);
                    // Column c sits at spacing + c * (spacing + gridWidth); with the numbers
                    // above, column 2 starts at 5 + 2*105 = 215.
                    lp.leftMargin = left;
                    lp.topMargin = top;
                    lp.width = gridWidth;
                    lp.height = gridHeight;
                    lp.gravity = Gravity.LEFT | Gravity.TOP;

                    newView.setLayoutParams(lp);
                    // Adds without requesting another layout, since this may run inside onLayout;
                    // the child is then measured directly to the exact cell size.
                    addViewInLayout(newView, -1, lp, true);
                    newView.measure(MeasureSpec.makeMeasureSpec(gridWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(gridHeight, MeasureSpec.EXACTLY));

                    left += mHorizontalSpacing + gridWidth;
                }

                // Advances by one cell plus spacing even when the row was cut short.
                top += mVerticalSpacing + gridHeight;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#getAdapter()
     */
    public IPagedGridAdapter getAdapter() {
        return mAdapter;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#getHorizontalSpacing()
     */
    public int getHorizontalSpacing() {
        return mHorizontalSpacing;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#getVerticalSpacing()
     */
    public int getVerticalSpacing() {
        return mVerticalSpacing;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#setHorizontalSpacing(int)
     */
    public void setHorizontalSpacing(final int spacing) {
        // Stored only; nothing is relaid out until the next rebuild.
        mHorizontalSpacing = spacing;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#setVerticalSpacing(int)
     */
    public void setVerticalSpacing(final int spacing) {
        mVerticalSpacing = spacing;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#setRowCount(int)
     */
    public void setRowCount(final int rows) {
        // Stored unchecked; the rebuild divides by rows and columns, so they must stay positive.
        mRows = rows;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#setColumnCount(int)
     */
    public void setColumnCount(final int cols) {
        mCols = cols;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#setGridSize(int, int)
     */
    public void setGridSize(final int rows, final int cols) {
        mCols = cols;
        mRows = rows;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#setPage(int)
     */
    public void setPage(final int page) {
        // No range check and no layout request; the new page is shown at the next rebuild.
        mPage = page;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#getPage()
     */
    public int getPage() {
        return mPage;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#setSpacing(int, int)
     */
    public void setSpacing(final int hspace, final int vspace) {
        mHorizontalSpacing = hspace;
        mVerticalSpacing = vspace;
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.ui.IPagedGridView#removeAllItems()
     */
    public void removeAllItems() {
        // Goes through the overridden removeAllViews so child bitmaps are released first.
        removeAllViews();
    }

    /**
     * Handles only children whose id is friendlist_item; other children are left as they are.
     */
    private void releaseChildrenBitmap() {
        final int cnt = getChildCount();
        for (int i = 0; i < cnt; ++i) {
            final View friendListItem = getChildAt(i);
            if (friendListItem.getId() == R.id.friendlist_item) {
                final Object released = friendListItem.getTag(R.integer.tag_key_view_bitmap_released);
                if (ITEM_BITMAP_RELEASE_TAG.equals(released)) {
                    // Ends the whole scan, so children after the first already-released item are
                    // not visited.
                    break;
                }

                final Object tag = friendListItem.getTag(R.integer.tag_key_bitmap_loading_task);
                if (tag instanceof AsyncImageLoadingTask) {
                    final AsyncImageLoadingTask loadTask = (AsyncImageLoadingTask) tag;
                    // Dismisses any pending load task found in the tag.
                    loadTask.dismiss();
                }
                // Marks the item before recycling so a later call stops at it instead of recycling
                // again.
                friendListItem.setTag(R.integer.tag_key_view_bitmap_released, ITEM_BITMAP_RELEASE_TAG);
                final Object bitmapTag = friendListItem.getTag(R.integer.tag_key_recyclable_bitmap);
                if (bitmapTag instanceof Bitmap) {
                    airGImage.recycleBitmap((Bitmap) bitmapTag);
                }
                // Clears the tags so the view no longer holds the task or the recycled bitmap.
                friendListItem.setTag(R.integer.tag_key_bitmap_loading_task, null);
                friendListItem.setTag(R.integer.tag_key_recyclable_bitmap, null);
                friendListItem.setTag(null);
            }
        }
    }

    @Override
    public void removeAllViews() {
        // Releases while the children are still reachable through getChildAt, before the
        // superclass removes them.
        releaseChildrenBitmap();
        super.removeAllViews();
    }

    @Override
    public void removeAllViewsInLayout() {
        releaseChildrenBitmap();
        super.removeAllViewsInLayout();
    }

    @Override
    public void loadViews() {
        // Acts only on an empty grid: builds the children directly, then requests a layout so the
        // new children get positioned.
        if (getChildCount() == 0) {
            reconstructLayout();
            requestLayout();
        }
    }

    @Override
    public void setDisableLoadChildren(final boolean disableLoadChildren) {
        // Only stores the flag; it does not rebuild or clear children itself.
        this.mDisableLoadChildren = disableLoadChildren;
    }
}
