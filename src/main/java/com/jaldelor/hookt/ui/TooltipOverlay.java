/*
 * Shows a full-window, transparent dialog that places tooltip views, inflated from a layout whose
 * root must be a TooltipOverlayView, next to views of the activity that created it. The placement
 * runs in layout(), once from onStart and again whenever the overlay view reports a size change.
 * For each TooltipMap, layout() finds the tooltip in the overlay and the target view in the
 * activity chain, then sets the tooltip's RelativeLayout margins from the two anchor positions.
 * show, hide and dismiss are routed through fade animations, and mAnimating makes them ignore
 * calls while a fade is running.
 */
package com.jaldelor.hookt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGImage;

import java.util.ArrayList;

public class TooltipOverlay extends Dialog implements
		TooltipOverlayView.ITooltipOverlaySizeChangedListener {

	private static final int DEFAULT_TOOLTIP_MARGIN = 0;
	private static final int DEFAULT_ANIMATION_DURATION = 500;
	/**
	 * Kept as passed; layout() reads it on every pass, so later changes to the list show up on the
	 * next layout.
	 */
	private ArrayList<TooltipMap> mTooltipMaps;
	private int mMargin;
	private Activity mTargetActivity;
	private TooltipOverlayView mTooltipOverlayView;
	/**
	 * Set by the fade listeners while an alpha animation runs; showOverlay and hideOverlay return
	 * early while it is true.
	 */
	private boolean mAnimating;
	private int mAnimationDuration;

	public TooltipOverlay(Context context, int layoutResId,
			ArrayList<TooltipMap> tooltipMaps) {
		this(context, layoutResId, tooltipMaps, DEFAULT_TOOLTIP_MARGIN);
	}

	public TooltipOverlay(Context context, int layoutResId,
			ArrayList<TooltipMap> tooltipMaps, int margin) {
		this(context, layoutResId, tooltipMaps, margin,
				DEFAULT_ANIMATION_DURATION);
	}

	/**
	 * The argument checks run before any inflation, so a bad context, layout id or list fails
	 * before the dialog window is set up.
	 */
	public TooltipOverlay(Context context, int layoutResId,
			ArrayList<TooltipMap> tooltipMaps, int margin, int animationDuration) {
		super(context);

		if (!(context instanceof Activity)) {
			throw new IllegalArgumentException("Context is not an activity");
		}

		if (layoutResId <= 0) {
			throw new IllegalArgumentException("Invalid source layout id");
		}

		if (tooltipMaps == null) {
			throw new NullPointerException("Invalid list of tooltips");
		}

		// The inflated root must itself be a TooltipOverlayView, because layout() looks up
		// tooltips by id inside it and its size callback drives relayout.
		View view = airGAndroidOS.getLayoutInflater(context).inflate(
				layoutResId, null);

		if (!(view instanceof TooltipOverlayView)) {
			throw new ClassCastException(
					"Source layout root is not a TooltipOverlayView container");
		}

		mTooltipOverlayView = (TooltipOverlayView) view;
		mTooltipOverlayView.setOnSizeChangedListener(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mTooltipOverlayView);

		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Zero dim plus a transparent background and a fill-parent window leave the activity fully
		// visible under the tooltips.
		layoutParams.dimAmount = 0.0f;
		window.setLayout(WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT);
		window.setAttributes(layoutParams);
		window.setBackgroundDrawable(new ColorDrawable(
				android.graphics.Color.TRANSPARENT));
		window.setWindowAnimations(-1);

		// A tap anywhere on the overlay goes through the overridden dismiss, so it fades out
		// rather than closing at once.
		mTooltipOverlayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		mTooltipMaps = tooltipMaps;
		// Must be assigned before setMargin, which passes this activity to airGImage.dipToPx.
		mTargetActivity = (Activity) context;
		setMargin(margin);

		setAnimationDuration(animationDuration);

		mAnimating = false;

		// Back and outside touches cancel the dialog, and Dialog.cancel calls dismiss, so they
		// also take the fading path.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onTooltipOverlaySizeChanged() {
		// Posted so that it runs after the current layout pass; layout() only edits LayoutParams
		// margins, and requestLayout makes them take effect.
		mTooltipOverlayView.post(new Runnable() {
			@Override
			public void run() {
				layout();
				mTooltipOverlayView.requestLayout();
			}
		});
	}

	/**
	 * The argument is passed through airGImage.dipToPx with the target activity and the result is
	 * truncated to an int.
	 */
	public void setMargin(int margin) {
		mMargin = (int) airGImage.dipToPx(mTargetActivity, margin);
	}

	public void setAnimationDuration(int animationDuration) {
		// Negative values fall back to 500 ms, while zero is kept and gives an instant fade.
		mAnimationDuration = animationDuration < 0 ? DEFAULT_ANIMATION_DURATION
				: animationDuration;
	}

	/**
	 * Overlay margins are taken relative to the top-left of the activity's visible display frame,
	 * so screen coordinates have offsetX and offsetY subtracted at the end. Example: target on
	 * screen at (100, 300), 80x40, target anchor CENTER/BOTTOM gives (140, 340); a tooltip
	 * anchored LEFT/TOP with a 10 px margin gets x 140 (no margin, because the target side is
	 * CENTER) and y 350; with a frame top of 50, the margins become left 140 and top 300, and the
	 * anchor image is centred at (140, 290).
	 */
	private void layout() {
		Rect visibleFrame = new Rect();
		Window window = mTargetActivity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

		int offsetX = visibleFrame.left;
		int offsetY = visibleFrame.top;

		int numTooltipMaps = mTooltipMaps.size();
		for (int i = 0; i < numTooltipMaps; i++) {
			TooltipMap tooltipMap = mTooltipMaps.get(i);
			// Null entries and ids not present in the overlay are skipped, but an id that names a
			// view of another type throws.
			if (tooltipMap == null) {
				continue;
			}

			int sourceViewId = tooltipMap.getSourceViewId();
			View sourceView = mTooltipOverlayView.findViewById(sourceViewId);
			if (sourceView == null) {
				continue;
			}

			if (!(sourceView instanceof TooltipView)) {
				throw new ClassCastException(
						"Source tooltip view is not a TooltipView container");
			}

			TooltipView tooltipView = (TooltipView) sourceView;

			boolean sourceIsAnchor = false;
			View targetView;
			int targetViewId = tooltipMap.getTargetViewId();
			Activity activity = mTargetActivity;
			// Searches the target activity and then each parent activity in turn; when no activity
			// in the chain has the id, the tooltip's own margins become the anchor point.
			while (true) {
				targetView = activity.findViewById(targetViewId);
				if (targetView != null) {
					break;
				}

				Activity parent = activity.getParent();
				if (parent == null) {
					sourceIsAnchor = true;
					break;
				}

				activity = parent;
			}

			TooltipView.TooltipAnchor anchor1 = tooltipView.getAnchor();
			TooltipView.TooltipAnchor anchor2 = tooltipMap.getTargetAnchor();

			// A tooltip with no anchor is never positioned, and a missing target anchor only
			// matters when a real target view was found.
			if ((anchor1 == null) || (anchor1 == TooltipView.TooltipAnchor.NONE)) {
				continue;
			}

			if (!sourceIsAnchor
					&& ((anchor2 == null) || (anchor2 == TooltipView.TooltipAnchor.NONE))) {
				continue;
			}

			// Measured with unspecified specs so that its natural width and height are known
			// before it is shown.
			tooltipView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

			int[] target1AnchorPt = new int[2];

			if (sourceIsAnchor) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) sourceView
						.getLayoutParams();
				target1AnchorPt[0] = layoutParams.leftMargin + offsetX;
				target1AnchorPt[1] = layoutParams.topMargin + offsetY;
			} else {
				// A target that has not yet been measured reports 0x0, which would collapse the
				// RIGHT, CENTER, BOTTOM and MIDDLE offsets, so it is measured here first.
				if ((targetView.getMeasuredWidth() == 0)
						&& (targetView.getMeasuredHeight() == 0)) {
					targetView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				}
				targetView.getLocationOnScreen(target1AnchorPt);
			}

			target1AnchorPt[0] += tooltipView.getTargetOffsetX();
			target1AnchorPt[1] += tooltipView.getTargetOffsetY();

			Point target1AnchorPoint = new Point(target1AnchorPt[0],
					target1AnchorPt[1]);

			TooltipMap.TooltipAnchorHorizontalPosition anchor1HPos = tooltipView
					.getAnchorHorizontalPosition();
			TooltipMap.TooltipAnchorVerticalPosition anchor1VPos = tooltipView
					.getAnchorVerticalPosition();

			TooltipMap.TooltipAnchorHorizontalPosition anchor2HPos = tooltipMap
					.getTargetAnchorHorizontalPosition();
			TooltipMap.TooltipAnchorVerticalPosition anchor2VPos = tooltipMap
					.getTargetAnchorVerticalPosition();

			// Moves the point from the target's top-left to the chosen target edge or centre; in
			// the self-anchored case the margins already give the point.
			if (!sourceIsAnchor) {
				if (anchor2HPos == TooltipMap.TooltipAnchorHorizontalPosition.RIGHT) {
					target1AnchorPoint.x += targetView.getMeasuredWidth();
				} else if (anchor2HPos == TooltipMap.TooltipAnchorHorizontalPosition.CENTER) {
					target1AnchorPoint.x += targetView.getMeasuredWidth() / 2;
				}

				if (anchor2VPos == TooltipMap.TooltipAnchorVerticalPosition.BOTTOM) {
					target1AnchorPoint.y += targetView.getMeasuredHeight();
				} else if (anchor2VPos == TooltipMap.TooltipAnchorVerticalPosition.MIDDLE) {
					target1AnchorPoint.y += targetView.getMeasuredHeight() / 2;
				}
			}

			// Copy of the attachment point before the tooltip's own size is subtracted; it becomes
			// the centre of the tooltip's anchor image.
			Point target2AnchorPoint = new Point(target1AnchorPoint);

			if (anchor1HPos == TooltipMap.TooltipAnchorHorizontalPosition.RIGHT) {
				target1AnchorPoint.x -= tooltipView.getMeasuredWidth();
			} else if (anchor1HPos == TooltipMap.TooltipAnchorHorizontalPosition.CENTER) {
				target1AnchorPoint.x -= tooltipView.getMeasuredWidth() / 2;
			}

			// The margin is added only when the tooltip's side differs from the target's side and
			// the target side is not centred, pushing the tooltip away from the point.
			if (anchor1HPos != anchor2HPos
					&& anchor2HPos != TooltipMap.TooltipAnchorHorizontalPosition.CENTER) {
				if (anchor1HPos == TooltipMap.TooltipAnchorHorizontalPosition.LEFT) {
					target1AnchorPoint.x += mMargin;
				} else if (anchor1HPos == TooltipMap.TooltipAnchorHorizontalPosition.RIGHT) {
					target1AnchorPoint.x -= mMargin;
				}
			}

			if (anchor1VPos == TooltipMap.TooltipAnchorVerticalPosition.BOTTOM) {
				target1AnchorPoint.y -= tooltipView.getMeasuredHeight();
			} else if (anchor1VPos == TooltipMap.TooltipAnchorVerticalPosition.MIDDLE) {
				target1AnchorPoint.y -= tooltipView.getMeasuredHeight() / 2;
			}

			if (anchor1VPos != anchor2VPos
					&& anchor2VPos != TooltipMap.TooltipAnchorVerticalPosition.MIDDLE) {
				if (anchor1VPos == TooltipMap.TooltipAnchorVerticalPosition.TOP) {
					target1AnchorPoint.y += mMargin;
				} else if (anchor1VPos == TooltipMap.TooltipAnchorVerticalPosition.BOTTOM) {
					target1AnchorPoint.y -= mMargin;
				}
			}

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tooltipView
					.getLayoutParams();
			// Assumes the tooltip sits in a RelativeLayout, as the overlay root does.
			layoutParams.leftMargin = target1AnchorPoint.x - offsetX;
			layoutParams.topMargin = target1AnchorPoint.y - offsetY;
			tooltipView.layoutTargetAnchor(target2AnchorPoint.x - offsetX,
					target2AnchorPoint.y - offsetY);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs before the dialog first draws, so tooltips start at their computed places.
		layout();
	}

	@Override
	public void show() {
		showOverlay();
	}

	@Override
	public void hide() {
		hideOverlay(false);
	}

	@Override
	public void dismiss() {
		hideOverlay(true);
	}

	private void showOverlay() {
		// Ignored when already showing or while a fade is in progress, so repeated show calls do
		// not restart the animation.
		if (isShowing() || mAnimating) {
			return;
		}

		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		};

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setAnimationListener(listener);
		animation.setDuration(mAnimationDuration);

		// The fade is started on the content view before the window appears, so the first frame
		// already starts at alpha 0.
		mTooltipOverlayView.startAnimation(animation);
		super.show();
	}

	/**
	 * The dismiss flag picks which Dialog method runs once the fade ends.
	 */
	private void hideOverlay(final boolean dismiss) {
		if (!isShowing() || mAnimating) {
			return;
		}

		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mAnimating = true;
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (dismiss) {
					// The superclass methods are called here because the overridden hide and
					// dismiss would start another fade.
					TooltipOverlay.super.dismiss();
				} else {
					TooltipOverlay.super.hide();
				}
				mAnimating = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		};

		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setAnimationListener(listener);
		animation.setDuration(mAnimationDuration);

		mTooltipOverlayView.startAnimation(animation);
	}

}
