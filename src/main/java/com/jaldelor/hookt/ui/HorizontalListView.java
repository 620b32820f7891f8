package com.jaldelor.hookt.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.jaldelor.hookt.ConversationParticipantGalleryAdapter;
import com.jaldelor.hookt.config.airGConstant;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Lays out adapter items in one horizontal row and recycles views that scroll off screen.
 * mScrollToX is the target scroll, and mCurrentScrollX is the scroll already applied to the
 * children.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	
	// *************Private Members**************
	private HorizontalListViewAdapter mAdapter;

	private static final int MIN_TOP_BOTTOM_MARGIN = 4;
	private static final int FLING_DURATION_MS = 500;
	private static final int FLING_UPDATE_DELAY = 5;
	private static final int OVER_SCROLL_RESET_DURATION = 700;
	private static final int OVERSCROLL_RESET_DELAY = 100;
	
	/** 
	 * Amount to scroll past the end of a list before reversing
	 */
	private static final int OVERSCROLL_AMOUNT = 80;
	
	private VelocityTracker mVelocityTracker;
	
	/**
	 * Adapter index of the item just left of the first child, or -1 when none, so child i shows
	 * adapter position mLeftViewIndex+1+i.
	 */
	private int mLeftViewIndex = -1;
	/**
	 * Adapter index of the next item to append on the right.
	 */
	private int mRightViewIndex = 0;
	
	// Scroller members
	protected int mCurrentScrollX = 0;
	protected Scroller mScroller;
	protected int mScrollToX = 0;
	
	private int mMaximumVelocity;
	/**
	 * Integer.MAX_VALUE means the right limit is not yet known; it is set once the last item has
	 * been added.
	 */
	private int mMaxScrollToX = Integer.MAX_VALUE;
	private int mMinScrollToX = 0;
	
	/**
	 * X of the first child's left edge; every other child is laid out contiguously from here.
	 */
	private int mFirstItemX = 0;
	
	/**
	 * Views taken off screen, handed back to the adapter as convertView.
	 */
	private Queue<View> mConvertedViewQueue = new LinkedList<View>();
	
	private int mMaxChildWidth = 0;
	private DataSetObserver mDataObserver = null;

	private OnItemClickListener mItemClickedListener;
	private boolean mInTouch = false;
	private int mCurrentItemCount = 0;
	private boolean mDataChanged = false;
	boolean mIsFirstLoad = true;
	
	private int mPreferredItemHeight = 1;
	private int mPreferredItemWith = 1;
	private float mItemDimentionRatio = (float)1;
	private airGConstant.ScreenShapeType mScreenShape = airGConstant.ScreenShapeType.SCREEN_TYPE_WIDE;
	
	private float mDownX = (float)0.0;
	private float mLastMoveX = (float)0.0;
	/**
	 * Replaced by the scaled system touch slop in the constructor.
	 */
	private int mTouchSlop = 10;
 
	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		
		// Setup the observer
		// This allows us to run any necessary code in case the underlying data set changes. 
		
		mDataObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				mDataChanged = true;
				layoutChildren(false);
			}
			@Override
			public void onInvalidated() {
				super.onInvalidated();
				mDataChanged = true;
				layoutChildren(false);
			}
			
		};
		
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		 this.mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		 mTouchSlop = configuration.getScaledTouchSlop();
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		// Store the listener to be fired later! Don't want to write the code over and over again! :)
		mItemClickedListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}
	
	public void setScreenShap(airGConstant.ScreenShapeType shape) {
		mScreenShape = shape;
	}
	

	@Override
	public View getSelectedView() {
		// Not implemented yet!
		return null;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if( mAdapter != null ){
			// Remove any existing observers!
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		// The adapter must be a non-null HorizontalListViewAdapter; any other ListAdapter fails
		// this cast.
		mAdapter = (HorizontalListViewAdapter) adapter;
		// We want to be notified of any changes to the data set
		mAdapter.registerDataSetObserver(mDataObserver);
		
		// Destroy any existing views and start from scratch. We have no way of preserving existing views!
		removeAllViewsInLayout();
	}

	@Override
	public void setSelection(int position) {
		// Nothing yet! 
	}

	/**
	 * This method is responsible for adding and measuring the newly created views! It handles the appropriate positioning
	 * of the view in the hierarchy of horizontal view group.
	 * 
	 * @param child A new View which needs to be handled!
	 * @param viewAddIndex Indicates whether the view should be added to the beginning of the list or at the end
	 */
	private void addAndMeasureChild(final View child, int viewAddIndex) {
		 ViewGroup.LayoutParams params = child.getLayoutParams();
		 if( params == null ) {
			 params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			 child.setLayoutParams(params);
		 }

        // addViewInLayout does not request a new layout pass; index -1 appends and 0 prepends.
        addViewInLayout(child, viewAddIndex, params, true);
        
        final int itemWidth = mPreferredItemWith;
        int itemHeight = mPreferredItemHeight;
        // Every child gets exactly the preferred item size, whatever its own layout params ask
        // for.
        child.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
	}

	/**
	 * Resets all the appropriate properties to a default value. Should be called anytime the adapter data changes!
	 */
	private void resetData() {
		mLeftViewIndex = -1;
		mRightViewIndex = 0;
		mCurrentScrollX = 0;
		mScrollToX = 0;
		mMinScrollToX = 0;
		mMaxScrollToX = Integer.MAX_VALUE;
		mFirstItemX = 0;
		mIsFirstLoad = true;
		mMaxChildWidth = 0;
		// Children are dropped here, not offered to the recycling queue.
		removeViewsInLayout(0, getChildCount());
	}

	/*
	 * Picks the number of columns per screen from the orientation and screen shape, then sizes
	 * every item to an equal share of the width. The view height is the item height derived from
	 * the item dimension ratio.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureSpecHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Leaves MIN_TOP_BOTTOM_MARGIN above and below, 8 pixels in all.
		int minSuggestedHeight = this.getSuggestedMinimumHeight() - (2 * MIN_TOP_BOTTOM_MARGIN);
		// if minSuggstedHeight is zero or negative or greater than the specified height, used the
		// specified height
		if( minSuggestedHeight <= 0 || minSuggestedHeight > measureSpecHeight ){
			minSuggestedHeight = measureSpecHeight;
		}

		// Example: min height 100, ratio 1 and width 1200 give minimumWidth 100 and
		// maxItemPerScreen 12.
		int minimumWidth = (int)((float)minSuggestedHeight * mItemDimentionRatio);
		int maxItemPerScreen = (int)((float)1.0*measureSpecWidth / minimumWidth);
		int maxColoumnPerScreen = 3;
		
		// Portrait keeps 3 columns; other orientations start from a per-shape count.
		if (getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
		{
			switch (mScreenShape) {
			case SCREEN_TYPE_SQUARE:
				maxColoumnPerScreen = 4;
				break;
			case SCREEN_TYPE_REGULAR:
				maxColoumnPerScreen = 5;
				break;
			case SCREEN_TYPE_WIDE:
				maxColoumnPerScreen = 6;
				break;
			default:
				break;
			}
			
			
			// Adds columns until the item height fits the given height. Example: width 1200,
			// height 180, ratio 1, wide shape: 6 columns give 200 (too tall) and 7 give 171, so 7
			// columns are used. The count never reaches maxItemPerScreen.
			for (int ii = maxColoumnPerScreen; ii <= maxItemPerScreen + 1; ii++) {
				int tempItemHeight = (int)(measureSpecWidth / ii / mItemDimentionRatio);
				if (tempItemHeight <= measureSpecHeight) {
					maxColoumnPerScreen = ii;
					break;
				}
			}
		}
		
		int effectiveWidth = measureSpecWidth / maxColoumnPerScreen;
		mPreferredItemWith = (int) Math.floor(0.5 + ((float)effectiveWidth)); 
		// Example: width 171 with ratio 1.5 gives height 114.
		mPreferredItemHeight = (int)((float)mPreferredItemWith / mItemDimentionRatio);
		
		// explicitly preserve and adjust column number for the adapter.
		ListAdapter adapter = getAdapter();
		if (adapter instanceof ConversationParticipantGalleryAdapter){
			((ConversationParticipantGalleryAdapter)adapter).setColumnPerScreen(maxColoumnPerScreen);
			((ConversationParticipantGalleryAdapter)adapter).adjustRowConfiguration();
		}
		
		// The view's height is the item height, not the height in the spec.
		setMeasuredDimension(measureSpecWidth, mPreferredItemHeight);

	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		layoutChildren(changed);
	}
	
	private void layoutChildren(boolean changed) {
		// A layout change starts over from the first item and stops any fling.
		if( changed ){
			resetData();
			mScroller.forceFinished(true);
			mDataChanged = false;
		}
		if(mAdapter == null){
			return;
		}
		
		int newItemCount = mAdapter.getCount();
		boolean itemCountChanged = mCurrentItemCount != newItemCount;
		boolean rebuildExistingViews = false;
		
		if(mDataChanged || itemCountChanged) {
			// Same count with changed data rebuilds the visible views in place. A new count resets
			// scrolling to the start.
			if(mCurrentItemCount == newItemCount) {
				// We need to explicitly invalidate all views and redraw
				rebuildExistingViews = true;
			} else {
				// Number of items changed! We need to reset the UI to reflect this.
				resetData();
				mScroller.forceFinished(true);
				mDataChanged = false;
			}
		}
		
		mCurrentItemCount = newItemCount;
		
		// Example: current 0 and target 30 give dx -30, so children move 30 pixels left.
		int dx = mCurrentScrollX - mScrollToX;
		
		// Removing first fills the recycling queue before new views are requested.
		removeInvisibleItems(dx);
		
		int currentRight = 0;
		View rightView = getChildAt(getChildCount()-1);
		if(rightView != null) {
			currentRight = rightView.getRight();
		}
		
		int currentLeft = 0;
		View leftView = getChildAt(0);
		if(leftView != null ) {
			currentLeft = leftView.getLeft();
		}
		
		if (rebuildExistingViews) {
			removeViewsInLayout(0, getChildCount());
			// The rebuild refills from the old first child's left edge.
			currentRight = currentLeft;
			mLeftViewIndex = mLeftViewIndex--;
			mRightViewIndex = mLeftViewIndex + 1;
		}
		
		fillListRightSide(currentRight, dx);
		
		fillListLeftSide(currentLeft, dx);
		
		positionItems(dx, rebuildExistingViews);
		
		// From now on dx is measured from this position.
		mCurrentScrollX = mScrollToX;
		mDataChanged = false;
		
		invalidate();
	}

	/**
	 * Positions the items in the view horizontally. 
	 * 
	 * @param dx
	 */
	private void positionItems(final int dx, final boolean rebuildExistingViews) {
		if( getChildCount() > 0){
			// mFirstItemX collects every shift, so children are positioned from it rather than
			// from their old bounds.
			mFirstItemX += dx;
			int left = mFirstItemX;
			for( int ii=0; ii<getChildCount(); ii++ ) {
				View child = getChildAt(ii);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, 0, left+childWidth, child.getMeasuredHeight());
				left += childWidth;
			}
			if( mIsFirstLoad || rebuildExistingViews ){
				// Centering only applies when every item is a child, so the row's full width is
				// known.
				if( mCurrentItemCount == getChildCount() ){
					int childrenWidth = left-mFirstItemX;
					int horizontalBuffer = childrenWidth + 1;
					// Make the row centered horizontally if the items are not filling the screen
					if( horizontalBuffer < getWidth() ){
						// Example: width 1080 with 3 items of 200 gives buffer 601 and offset 239.
						// Both limits are pinned to the offset, so the row cannot scroll.
						int offset = (getWidth()-horizontalBuffer)/2;
						mFirstItemX = offset;
						mMinScrollToX = mFirstItemX;
						mMaxScrollToX = mFirstItemX;
						mScrollToX = mFirstItemX;
						mCurrentScrollX = mFirstItemX;
						// Re-align items
						left = mFirstItemX;
						for( int ii=0; ii<getChildCount(); ii++ ) {
							View child = getChildAt(ii);
							int childWidth = child.getMeasuredWidth();
							child.layout(left, 0, left+childWidth, child.getMeasuredHeight());
							left += childWidth;
						}
					}
				}
			}
			mIsFirstLoad = false;
		}	
	}

	/**
	 * This method takes the scroll change value and determines if any existing items will be visible after the scroll completes
	 * If any existing items are no longer visible then they are removed from the UI. A removed view is given back to
	 * a recycling queue so it can be reused if possible later on.
	 * 
	 * @param dx Positive value indicates a shift to the right and vice versa
	 */
	private void removeInvisibleItems(final int dx) {
		
		// Remove any views on the left that are going away
		View leftChild = getChildAt(0);
		// A child goes once its right edge would be at or left of 0. mFirstItemX advances by its
		// width, so the remaining first child keeps its x.
		while( leftChild != null && leftChild.getRight()+dx <= 0 ) {
			mFirstItemX += leftChild.getMeasuredWidth();
			mConvertedViewQueue.offer(leftChild);
			removeViewInLayout(leftChild);
			mLeftViewIndex++;
			leftChild = getChildAt(0);
		}
		// Remove any views on the right that are going away
		View rightChild = getChildAt(getChildCount()-1);
		// A child goes once its left edge would be at or past the view's width.
		while( rightChild != null && rightChild.getLeft()+dx >= getWidth() ) {
			mConvertedViewQueue.offer(rightChild);
			removeViewInLayout(rightChild);
			mRightViewIndex--;
			rightChild = getChildAt(getChildCount()-1);
		}
	}

	/**
	 * Checks the current right side boundary of the view list and fills any visible space with 
	 * views for existing data
	 *   
	 * @param currentRight The x coordinate of the rightmost item
	 * @param dx Positive value indicates a shift to the right and vice versa
	 */
	private void fillListRightSide(int currentRight, final int dx) {
		int dataCount = mAdapter.getCount();
		// If there is a blank area on the right fill it!
		
		while( currentRight + dx < getWidth() && mRightViewIndex < dataCount ){
			// With an empty queue, poll gives null and the adapter must inflate a new view.
			View child = mAdapter.getView(mRightViewIndex, mConvertedViewQueue.poll(), this);
			
			addAndMeasureChild(child, -1);
			int measuredWidth = child.getMeasuredWidth();
			currentRight += measuredWidth;
			mMaxChildWidth = Math.max(mMaxChildWidth, measuredWidth);
			
			// Set the appropriate dimensions after we measure this child!
			if( mRightViewIndex == dataCount-1 ){
				// Last child on the right, the view width can be determined now!
				mMaxScrollToX = mCurrentScrollX+currentRight-getWidth();
				if( mMaxScrollToX < mMinScrollToX ){
					// Never let the right scroll limit fall below the left one.
					mMaxScrollToX = mMinScrollToX;
				}
			}
			mRightViewIndex++;
		}
	}
	
	/**
	 * Checks the current left side boundary of the view list and fills any visible space with 
	 * views for existing data
	 *   
	 * @param currentLeft The x coordinate of the leftmost item
	 * @param dx Positive value indicates a shift to the right and vice versa
	 */
	private void fillListLeftSide(int currentLeft, final int dx) {
		// If there is a blank area on the left fill it!
		while( currentLeft + dx > 0 && mLeftViewIndex >= 0){
			// The loop stops when the gap is filled or index -1 is reached; mFirstItemX moves left
			// by each added width.
			View child = mAdapter.getView(mLeftViewIndex, mConvertedViewQueue.poll(), this);
			addAndMeasureChild(child, 0);
			
			currentLeft -= child.getMeasuredWidth();
			mLeftViewIndex--;
			mFirstItemX -= child.getMeasuredWidth();
		}
	}
	
	
	/**
	 * Handles touch events and the appropriate delegation of the events to child views!
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
	    // Always consumes the event, so every gesture on this view is handled here.
	    int action = ev.getAction();
	    
	    if(mVelocityTracker == null){
	        mVelocityTracker = VelocityTracker.obtain();
	    }
	    mVelocityTracker.addMovement(ev);

		switch ( action ) {
			case MotionEvent.ACTION_DOWN:
				
				mInTouch = true;
				mScroller.forceFinished(true);
				handleTouchDown(ev);
				mDownX = ev.getX();
				mLastMoveX = mDownX;
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves left, which advances mScrollToX.
				float xDiff = mLastMoveX - ev.getX();
				// Moving beyond slop, from the last move or from the down point, cancels the press
				// without a click.
				if (Math.abs(xDiff) > (float)mTouchSlop ||
					Math.abs(mDownX - ev.getX()) > (float)mTouchSlop) {
					cancelPressed(false);
				}
				mLastMoveX = ev.getX();
				handleTouchMove(xDiff);
				break;
			case MotionEvent.ACTION_UP:
				mInTouch = false;
				
				// allows for velocity tracking
				 final VelocityTracker velocityTracker = mVelocityTracker;
	             // Velocity is in pixels per second, capped at the system maximum fling velocity.
	             velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
	             
	             int initialXVelocity = (int) velocityTracker.getXVelocity();
	             // Above 300 px/s the release is a fling. Below it, it counts as a tap: the
	             // pressed child fires a click, then overscroll is settled.
	             if (Math.abs(initialXVelocity) > 300) {
	            	 startFling(initialXVelocity);    // posts a scroller update if a fling is started
	            	 cancelPressed(false);
	             } else {
	            	 cancelPressed(true);
	            	 postOverScrollResetRunnable();
	             }
				
				// Nulled so the next touch obtains a fresh tracker.
				if(mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mInTouch = false;
				cancelPressed(false);
				postOverScrollResetRunnable();
				if(mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				break;
		}
		return true;
	}
	
	/**
	 * Start a fling motion in the specified direction.
	 * @param initialXVelocity The initial velocity of the fling motion.
	 * @return true if a fling motion was initiated, false otherwise
	 */
	protected boolean startFling(float initialXVelocity) {
		int itemsCount = mAdapter.getCount();
		int maxScrollRight = mMaxScrollToX;
		// While items are still unbuilt, the right limit is estimated from the widest child.
		// Example: 20 items of 171 in width 1200 give 3420+80-1200=2300.
		if( ((mRightViewIndex<itemsCount)) ){
			// We don't want the view to go to the end of the last column! The view should stop somewhere in the overscroll range 
			// if we don't have all the children yet! Note: this can still happen if there not enough children to fill the screen,
			// in that case this calculation is not relevant. 
			maxScrollRight = (mMaxChildWidth*itemsCount) + OVERSCROLL_AMOUNT - getWidth();
		} else {
			maxScrollRight = mMaxScrollToX + OVERSCROLL_AMOUNT;
		}
								
		int minScrollLeft = mMinScrollToX - OVERSCROLL_AMOUNT;
		
		// Half a second of travel, negated so a leftward swipe scrolls forward. Example: -2000
		// px/s gives 1000.
		int dist = (int) (FLING_DURATION_MS * initialXVelocity / 1000.0f * -1);
		
		// no fling, do nothing
		if (dist == 0){
			return false;
		}
		
		// make sure a delta the length of a column can be scrolled (outside of the
		// over scroll area, otherwise there's no observable effect
		int minDelta = mMaxChildWidth;
		if (dist > 0) {
			if (dist < minDelta) {
				dist = minDelta;
			}
		} else {
			if (dist * -1 < minDelta) {
				dist = minDelta * -1;
			}
		}
		
		// Calculate the destination then clamp it
		int targetPosition = mScrollToX + dist;
		if (targetPosition > maxScrollRight) {
			targetPosition = maxScrollRight;
		} else if (targetPosition < minScrollLeft) {
			targetPosition = minScrollLeft;
		}
		
		int delta = targetPosition - mScrollToX;
		
		// The scroller only computes positions; the posted runnable applies them every 5 ms.
		mScroller.startScroll(mScrollToX, 0, delta, 0, FLING_DURATION_MS);
		postScrollerUpdateRunnable();
		
		return true;
	}

	private boolean handleTouchDown(MotionEvent e) {
		// Iterate thru any children and handle the press event accordingly!
		Rect viewRect = new Rect();
		for( int ii=0; ii<getChildCount(); ii++ ){
			View child = getChildAt(ii);
			// HorizontalListViewItem children do their own hit testing. Other children are pressed
			// when their bounds contain the touch point.
			if( child instanceof HorizontalListViewItem ){
				// Dispatch the event to it's children
				((HorizontalListViewItem)child).handleTouchDown((int)e.getX(), (int)e.getY());
			} else {
				int left = child.getLeft();
				int right = child.getRight();
				int top = child.getTop();
				int bottom = child.getBottom();
				
				viewRect.set(left, top, right, bottom);
				if( viewRect.contains((int)e.getX(), (int)e.getY()) ){
					child.setPressed(true);
				} else {
					child.setPressed(false);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Each tick copies the scroller x into mScrollToX and lays out again, reposting until the
	 * final x is reached. Then overscroll is checked.
	 */
	private void handlerScrollerUpdate() {
		boolean stop = false;
		// Check if we need to continue scrolling or stop
		if (mScroller.computeScrollOffset()) {
			int scrollx = mScroller.getCurrX();
			if (scrollx == mScroller.getFinalX()) {
				mScrollToX = scrollx;
				stop = true;
				if (!mScroller.isFinished()) {
					mScroller.forceFinished(true);
				}
			} else {
				mScrollToX = scrollx;
				// Scrolling again
				postScrollerUpdateRunnable();
			}
		} else {
			stop = true;
		}
		layoutChildren(false);
		
		// are we done flinging?
		if (mScroller.isFinished() || stop) {
			postOverScrollResetRunnable();
		}
	}

	private void postScrollerUpdateRunnable() {
		Runnable scrollUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				handlerScrollerUpdate();
			}
		};
		postDelayed(scrollUpdateRunnable, FLING_UPDATE_DELAY);
	}
	
	private void postOverScrollResetRunnable() {
		Runnable resetOverScrollRunnable = new Runnable() {
			@Override
			public void run() {
				resetOverScroll(false);
			}
		};
		postDelayed(resetOverScrollRunnable, OVERSCROLL_RESET_DELAY);
	}
	
	private void resetOverScroll(boolean forceReset) {
		// Unless forced, it does nothing while a finger is down or the scroller runs, so a reset
		// posted before a new touch is ignored.
		if (!forceReset && (mInTouch || !mScroller.isFinished())) {
			return;
		}

		boolean performReset = false;

		// get the relative position of over scroll to mMinScroll/mMaxScroll
		// and trigger scroll animation to bring it back into range
		if (mScrollToX < mMinScrollToX) {
			int delta = mMinScrollToX - mScrollToX;
			mScroller.startScroll(mScrollToX, 0, delta, 0, OVER_SCROLL_RESET_DURATION);
			performReset = true;
		} else if ((mMaxScrollToX != Integer.MAX_VALUE) && (mScrollToX > mMaxScrollToX)){
			int delta = mScrollToX - mMaxScrollToX;
			mScroller.startScroll(mScrollToX, 0, -1 * delta, 0, OVER_SCROLL_RESET_DURATION);
			performReset = true;
		}

		if (performReset) {
			postScrollerUpdateRunnable();
		} else {
			// we need to re-align the row to the margins
			if ((mMaxScrollToX != mScrollToX) && (mPreferredItemWith > 0)) {
				// Snaps to a column edge unless at the right limit. Example: item 171 and scroll
				// 400 give offset 58, so it goes back to 342. Scroll 460 gives offset 118, so it
				// goes forward to 513.
				int offset = mScrollToX % mPreferredItemWith;
				if ((offset != 0) && (offset < (mPreferredItemWith / 2))) {
					// scroll left
					mScroller.startScroll(mScrollToX, 0, (offset * -1), 0, OVER_SCROLL_RESET_DURATION);
					postScrollerUpdateRunnable();
				}else if (offset >= (mPreferredItemWith / 2)) {
					// scroll right
					mScroller.startScroll(mScrollToX, 0, (mPreferredItemWith - offset), 0, OVER_SCROLL_RESET_DURATION);
					postScrollerUpdateRunnable();					
				}
				
			}
		}
	}
	
	private void cancelPressed(boolean firePressed){
		// Only the first pressed child is handled. A listener must be set before a tap fires a
		// click.
		for (int i = 0 ; i < getChildCount(); i ++){
			View child = getChildAt(i);
			if (child.isPressed()){
				if (child instanceof HorizontalListViewItem) {
					if (firePressed) {
						mItemClickedListener.onItemClick(this,
								((HorizontalListViewItem)child).getPressedItem(), mLeftViewIndex+1+i, 0);
					}
					((HorizontalListViewItem)child).setUnpressed();
				} else {
					if (firePressed) {
						mItemClickedListener.onItemClick(this, child, mLeftViewIndex+1+i, 0);
					}
					child.setPressed(false);
				}
				break;
			}
		}
	}	
	
	private void handleTouchMove(float scrollXDelta) {
		// Handle case where the overall view is scrolled to the left
		if(mScrollToX + scrollXDelta < mMinScrollToX) {
			// Past either limit, a move is halved to resist. Example: delta 20 moves 10.
			mScrollToX = (int) (mScrollToX + (scrollXDelta / 2));
		}
		// Handle case where the overall view is scrolled to the right
		else if(mMaxScrollToX != Integer.MAX_VALUE && mScrollToX + scrollXDelta > mMaxScrollToX) {
			mScrollToX = (int) (mScrollToX + (scrollXDelta / 2));
		}
		// Handle case for internal scrolling
		else {
			mScrollToX += (int) scrollXDelta;
		}
		layoutChildren(false);
	}
	
	/**
	 * Returns true when ratio or shape changed, so the caller knows to measure again. A ratio of
	 * zero or less becomes 1, which keeps the divisions in onMeasure valid.
	 */
	public boolean setMeasurementConfiguration(float ratio, airGConstant.ScreenShapeType shape) {
		float oldRatio = mItemDimentionRatio;
		airGConstant.ScreenShapeType oldShape = mScreenShape;
		
		mItemDimentionRatio = ratio;
		if (mItemDimentionRatio <= 0)
			mItemDimentionRatio = 1.0f;
		mScreenShape = shape;
		
		return (oldRatio != mItemDimentionRatio || !oldShape.equals(mScreenShape));
	}
}
