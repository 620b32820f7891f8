package com.jaldelor.hookt.ui;

/**
 * Ties a TooltipView (the source, by view id) to the view it points at (the target, by view id)
 * and to the point of the target it points at (the target anchor). TooltipOverlay places each
 * tooltip by its map.
 */
public class TooltipMap {

	public enum TooltipAnchorHorizontalPosition {
		LEFT, CENTER, RIGHT, NONE
	}

	public enum TooltipAnchorVerticalPosition {
		TOP, MIDDLE, BOTTOM, NONE
	}

	private final int mSourceViewId;
	private final int mTargetViewId;
	private final TooltipView.TooltipAnchor mTargetAnchor;
	private final TooltipAnchorHorizontalPosition mTargetAnchorHorizontalPosition;
	private final TooltipAnchorVerticalPosition mTargetAnchorVerticalPosition;

	/**
	 * A null target anchor counts as NONE.
	 */
	public TooltipMap(int sourceViewId, int targetViewId, TooltipView.TooltipAnchor targetAnchor) {
		mSourceViewId = sourceViewId;
		mTargetViewId = targetViewId;
		mTargetAnchor = targetAnchor;

		int[] anchorPosition = new int[2];
		getAnchorPosition(targetAnchor, anchorPosition);
		mTargetAnchorHorizontalPosition = TooltipAnchorHorizontalPosition.values()[anchorPosition[0]];
		mTargetAnchorVerticalPosition = TooltipAnchorVerticalPosition.values()[anchorPosition[1]];
	}

	/**
	 * Splits an anchor into its two positions: position[0] gets the ordinal of the
	 * TooltipAnchorHorizontalPosition and position[1] that of the TooltipAnchorVerticalPosition.
	 * NONE or null gives NONE for both.
	 */
	public static void getAnchorPosition(TooltipView.TooltipAnchor anchor, int[] position) {
		TooltipAnchorHorizontalPosition horizontal = TooltipAnchorHorizontalPosition.NONE;
		TooltipAnchorVerticalPosition vertical = TooltipAnchorVerticalPosition.NONE;

		if (anchor != null) {
			switch (anchor) {
			case TOP_LEFT:
			case MIDDLE_LEFT:
			case BOTTOM_LEFT:
				horizontal = TooltipAnchorHorizontalPosition.LEFT;
				break;
			case TOP_CENTER:
			case MIDDLE_CENTER:
			case BOTTOM_CENTER:
				horizontal = TooltipAnchorHorizontalPosition.CENTER;
				break;
			case TOP_RIGHT:
			case MIDDLE_RIGHT:
			case BOTTOM_RIGHT:
				horizontal = TooltipAnchorHorizontalPosition.RIGHT;
				break;
			default:
				break;
			}

			switch (anchor) {
			case TOP_LEFT:
			case TOP_CENTER:
			case TOP_RIGHT:
				vertical = TooltipAnchorVerticalPosition.TOP;
				break;
			case MIDDLE_LEFT:
			case MIDDLE_CENTER:
			case MIDDLE_RIGHT:
				vertical = TooltipAnchorVerticalPosition.MIDDLE;
				break;
			case BOTTOM_LEFT:
			case BOTTOM_CENTER:
			case BOTTOM_RIGHT:
				vertical = TooltipAnchorVerticalPosition.BOTTOM;
				break;
			default:
				break;
			}
		}

		position[0] = horizontal.ordinal();
		position[1] = vertical.ordinal();
	}

	public int getSourceViewId() {
		return mSourceViewId;
	}

	public int getTargetViewId() {
		return mTargetViewId;
	}

	public TooltipView.TooltipAnchor getTargetAnchor() {
		return mTargetAnchor;
	}

	public TooltipAnchorHorizontalPosition getTargetAnchorHorizontalPosition() {
		return mTargetAnchorHorizontalPosition;
	}

	public TooltipAnchorVerticalPosition getTargetAnchorVerticalPosition() {
		return mTargetAnchorVerticalPosition;
	}
}
