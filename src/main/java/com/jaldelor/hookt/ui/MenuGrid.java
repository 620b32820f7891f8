/*
 * Lays out a list of menu views as a fixed-column grid of equal cells. addMenuItem and
 * setNumColumns only record state. The views become children during onLayout, which detaches every
 * child and re-attaches the listed views in list order, each measured to exactly one cell and
 * centered in it. onMeasure takes the full width offered and sizes the height from the first
 * listed view alone, times the row count.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * MenuGrid is a grid-like menu
 */
public class MenuGrid extends FrameLayout {

	/**
	 * Always at least 1, so dividing by it when measuring and laying out never divides by zero.
	 */
	private int mColumnNum = 1;

	private ArrayList<View> mMenuViewList = new ArrayList<View>();

	public MenuGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignores null and views already listed. It neither attaches the view nor requests a layout,
	 * so the new item only appears after the next layout pass.
	 */
	public void addMenuItem(View menuView) {
		if (menuView != null && !mMenuViewList.contains(menuView)) {
			mMenuViewList.add(menuView);
		}
	}

	public void setNumColumns(int num) {
		if (num >= 1) {
			mColumnNum = num;
		} else {
			mColumnNum = 1;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureSpecHeight = MeasureSpec.getSize(heightMeasureSpec);

		//use first view to Measure, assume all other views have same height/width
		View child = null;
		if (mMenuViewList.size() > 0) {
			child = mMenuViewList.get(0);
		}
		// With nothing listed, falls back to FrameLayout measuring of whatever children are
		// attached.
		if (child == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int maxChildWidth = measureSpecWidth / mColumnNum;
		// a partly filled last row still counts as a row
		int rowNum = (mMenuViewList.size() + mColumnNum - 1) / mColumnNum;
		// For example, 5 items in 2 columns give 3 rows; rowNum is at least 1 here because the
		// list is non-empty.
		int maxChildHeight = measureSpecHeight / rowNum;

		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			child.setLayoutParams(params);
		}

		child.measure(MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.AT_MOST));

		int height = child.getMeasuredHeight() * rowNum;
		setMeasuredDimension(measureSpecWidth, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		//re-add all menu views on every layout pass
		removeViewsInLayout(0, getChildCount());
		int viewCount = mMenuViewList.size();
		int maxChildWidth = getWidth() / mColumnNum;
		int rowNum = (viewCount + mColumnNum - 1) / mColumnNum;
		int maxChildHeight = rowNum > 0 ? getHeight() / rowNum : 0;

		for (int viewIdx = 0; viewIdx < viewCount; ++viewIdx) {
			View child = mMenuViewList.get(viewIdx);

			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				child.setLayoutParams(params);
			}
			// Passing true skips the layout request that adding a child would otherwise make, so
			// re-attaching views here does not keep scheduling new layout passes.
			addViewInLayout(child, -1, params, true);

			//fix size
			child.measure(MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY));

			//layout, centered in its grid cell
			int childX = (viewIdx % mColumnNum) * maxChildWidth + (maxChildWidth - child.getMeasuredWidth()) / 2;
			// Cells run in row-major order: with 2 columns and 150x100 cells, index 3 sits in
			// column 1, row 1, so its cell starts at (150, 100).
			int childY = (viewIdx / mColumnNum) * maxChildHeight + (maxChildHeight - child.getMeasuredHeight()) / 2;
			child.layout(childX, childY, childX + child.getMeasuredWidth(), childY + child.getMeasuredHeight());
		}
	}
}
