package com.jaldelor.hookt.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * An item of HorizontalListView that holds several pressable views (such as a gallery column of
 * participants). A touch presses only the visible, enabled child under it; the item counts as
 * pressed while one of its children is, and that child is the view a click reports.
 */
public class HorizontalListViewItem extends LinearLayout {
	private View mPressedItem = null;

	public HorizontalListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Presses the child under the point, which is in the coordinates of the list that holds this
	 * item; no child is pressed when the point falls on none.
	 */
	public void handleTouchDown(int x, int y) {
		setUnpressed();
		final Rect childRect = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != View.VISIBLE || !child.isEnabled()) {
				continue;
			}
			childRect.set(getLeft() + child.getLeft(), getTop() + child.getTop(),
					getLeft() + child.getRight(), getTop() + child.getBottom());
			if (childRect.contains(x, y)) {
				mPressedItem = child;
				child.setPressed(true);
				setPressed(true);
				break;
			}
		}
	}

	/**
	 * @return the pressed child, or null
	 */
	public View getPressedItem() {
		return mPressedItem;
	}

	public void setUnpressed() {
		if (mPressedItem != null) {
			mPressedItem.setPressed(false);
			mPressedItem = null;
		}
		setPressed(false);
	}

	/**
	 * Only the child under the touch is pressed, so the item's own pressed state is not handed to
	 * the other children.
	 */
	@Override
	protected void dispatchSetPressed(boolean pressed) {
	}
}
