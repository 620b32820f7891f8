/*
 * Defines a tooltip bubble whose anchor, target-anchor image, offsets and animation come from XML
 * attributes read once in the constructor. initAnchor must run first, because the background
 * corners and the decision to create the anchor image both depend on the anchor it sets. The
 * anchor image is not part of this view: on first measure it is added to the parent, and
 * TooltipOverlay later centres it on the attachment point through layoutTargetAnchor.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGView;

public class TooltipView extends RelativeLayout {

	/**
	 * Read from XML by ordinal, so the order of these constants must match the integer values used
	 * in layouts.
	 */
	public enum TooltipAnchor {
		NONE, TOP_LEFT, TOP_CENTER, TOP_RIGHT, MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT,
	}

	public static final int DEFAULT_TARGET_ANCHOR_ANIMATION_DURATION = 1000;

	private TooltipAnchor mAnchor;
	private TooltipMap.TooltipAnchorHorizontalPosition mAnchorHorizontalPosition;
	private TooltipMap.TooltipAnchorVerticalPosition mAnchorVerticalPosition;

	private ImageView mTargetAnchorImageView;
	private int mTargetAnchorSourceResId;
	private int mTargetAnchorSourceWidth;
	private int mTargetAnchorSourceHeight;
	private Animation mTargetAnchorAnimation;

	private int mTargetOffsetX;
	private int mTargetOffsetY;

	/**
	 * Skips initialize, so the anchor stays null and TooltipOverlay.layout() leaves such a tooltip
	 * unpositioned.
	 */
	public TooltipView(Context context) {
		super(context);
	}

	public TooltipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public TooltipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The image is attached only once, when it still has no parent, at index 0 so that it sits
		// under the sibling views; the parent must be a ViewGroup.
		if ((mTargetAnchorImageView != null)
				&& (mTargetAnchorImageView.getParent() == null)) {
			((ViewGroup) getParent()).addView(mTargetAnchorImageView, 0);

			// Explicit sizes are applied only when both are known, either set in XML or derived in
			// initTargetAnchor.
			if ((mTargetAnchorSourceWidth != -1)
					&& (mTargetAnchorSourceHeight != -1)) {
				airGView.setViewDimensions(mTargetAnchorImageView,
						mTargetAnchorSourceWidth, mTargetAnchorSourceHeight);
			}

			// Starts the endless pulse created in initTargetAnchorAnimation as soon as the image
			// is attached.
			mTargetAnchorImageView.startAnimation(mTargetAnchorAnimation);
		}
	}

	private void initialize(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TooltipView);

		initAnchor(a);
		initBackground();
		initTargetAnchor(context, a);
		initTargetOffset(a);

		a.recycle();
	}

	private void initAnchor(TypedArray a) {
		// A missing or out-of-range value maps to NONE instead of throwing.
		int anchorIdx = a.getInteger(R.styleable.TooltipView_tooltipAnchor, -1);
		TooltipAnchor[] anchors = TooltipAnchor.values();
		if ((anchorIdx < 0) || (anchorIdx >= anchors.length)) {
			anchorIdx = TooltipAnchor.NONE.ordinal();
		}
		// Anchor
		mAnchor = anchors[anchorIdx];

		// AnchorPosition
		int[] anchorPosition = new int[2];
		// Fills a two-element array whose entries are used as ordinals of the horizontal and
		// vertical position enums.
		TooltipMap.getAnchorPosition(mAnchor, anchorPosition);
		mAnchorHorizontalPosition = TooltipMap.TooltipAnchorHorizontalPosition.values()[anchorPosition[0]];
		mAnchorVerticalPosition = TooltipMap.TooltipAnchorVerticalPosition.values()[anchorPosition[1]];
	}

	private void initBackground() {
		Resources resources = getResources();
		int radius = resources.getDimensionPixelSize(R.dimen.TooltipCornerRadius);

		float[] radii;
		// The zeroed pair depends on the anchor: TOP_LEFT zeroes the first pair, TOP_RIGHT the
		// second, BOTTOM_RIGHT the third and BOTTOM_LEFT the fourth; every other anchor keeps all
		// eight values at the radius.
		switch (mAnchor) {
		case TOP_LEFT:
			radii = new float[] { 0, 0, radius, radius, radius, radius, radius,
					radius };
			break;
		case TOP_RIGHT:
			radii = new float[] { radius, radius, 0, 0, radius, radius, radius,
					radius };
			break;
		case BOTTOM_LEFT:
			radii = new float[] { radius, radius, radius, radius, radius,
					radius, 0, 0 };
			break;
		case BOTTOM_RIGHT:
			radii = new float[] { radius, radius, radius, radius, 0, 0, radius,
					radius };
			break;
		default:
			radii = new float[] { radius, radius, radius, radius, radius,
					radius, radius, radius };
			break;
		}

		int borderWidth = resources
				.getDimensionPixelSize(R.dimen.TooltipBorderWidth);
		int borderColor = resources.getColor(R.color.TooltipBorderColor);
		Bitmap bgBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.tooltip_bg_tile);
		Shader.TileMode bgTileMode = Shader.TileMode.REPEAT;
		RoundRectDrawable roundRectDrawable = new RoundRectDrawable(radii,
				borderWidth, borderColor, bgBitmap, bgTileMode);
		int padding = resources
				.getDimensionPixelSize(R.dimen.commonUIControlPaddingMedium);
		roundRectDrawable.setPadding(padding, padding, padding, padding);
		// The inset drawable from RoundRectDrawable becomes the view background, carrying the
		// medium padding on all four sides.
		setBackgroundDrawable(roundRectDrawable.getInsetDrawable());
	}

	private void initTargetAnchor(Context context, TypedArray a) {
		mTargetAnchorSourceResId = a.getResourceId(R.styleable.TooltipView_targetAnchorSrc, -1);
		// The anchor image exists only when a source is set and both anchor positions are other
		// than NONE.
		if ((mTargetAnchorSourceResId != -1)
				&& (mAnchorHorizontalPosition != TooltipMap.TooltipAnchorHorizontalPosition.NONE)
				&& (mAnchorVerticalPosition != TooltipMap.TooltipAnchorVerticalPosition.NONE)) {
			mTargetAnchorImageView = new ImageView(context);
			mTargetAnchorImageView.setImageResource(mTargetAnchorSourceResId);
		}

		mTargetAnchorSourceWidth = a.getDimensionPixelSize(R.styleable.TooltipView_targetAnchorWidth, -1);
		mTargetAnchorSourceHeight = a.getDimensionPixelSize(R.styleable.TooltipView_targetAnchorHeight, -1);

		// Derive the missing dimension from the image's aspect ratio
		if (((mTargetAnchorSourceWidth == -1) && (mTargetAnchorSourceHeight != -1))
				|| ((mTargetAnchorSourceWidth != -1) && (mTargetAnchorSourceHeight == -1))) {
			// Example: a height of 60 px and a ratio of 1.5 give a width of 90 px, and a width of
			// 90 px gives a height of 60 px; the cast truncates fractions.
			float ratio = airGImage.decodeBitmapWidthHeightRatio(getContext()
					.getResources(), mTargetAnchorSourceResId);
			if (mTargetAnchorSourceWidth == -1) {
				mTargetAnchorSourceWidth = (int) (mTargetAnchorSourceHeight * ratio);
			} else if (mTargetAnchorSourceHeight == -1) {
				mTargetAnchorSourceHeight = (int) (mTargetAnchorSourceWidth / ratio);
			}
		}

		initTargetAnchorAnimation(a);
	}

	private void initTargetOffset(TypedArray a) {
		mTargetOffsetX = a.getDimensionPixelSize(R.styleable.TooltipView_targetOffsetX, 0);
		mTargetOffsetY = a.getDimensionPixelSize(R.styleable.TooltipView_targetOffsetY, 0);
	}

	private void initTargetAnchorAnimation(TypedArray a) {
		if (mTargetAnchorImageView == null) {
			return;
		}

		int targetAnchorAnimationDuration = a.getInteger(R.styleable.TooltipView_targetAnchorAnimationDuration,
				DEFAULT_TARGET_ANCHOR_ANIMATION_DURATION);

		// Scales from nothing to full size about the image centre and restarts forever; a negative
		// duration from XML falls back to 1000 ms.
		ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setRepeatCount(ScaleAnimation.INFINITE);
		anim.setRepeatMode(ScaleAnimation.RESTART);
		anim.setDuration(targetAnchorAnimationDuration < 0 ? DEFAULT_TARGET_ANCHOR_ANIMATION_DURATION
				: targetAnchorAnimationDuration);

		// Wrapped in a set that shares its interpolator, which is what onMeasure starts on the
		// image.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(anim);
		mTargetAnchorAnimation = set;
	}

	public TooltipAnchor getAnchor() {
		return mAnchor;
	}

	public TooltipMap.TooltipAnchorHorizontalPosition getAnchorHorizontalPosition() {
		return mAnchorHorizontalPosition;
	}

	public TooltipMap.TooltipAnchorVerticalPosition getAnchorVerticalPosition() {
		return mAnchorVerticalPosition;
	}

	/**
	 * Centres the anchor image on the given overlay point, using XML sizes when present and the
	 * drawable's intrinsic size otherwise. Example: x 140 with a width of 20 gives a left margin
	 * of 130. It does nothing when there is no image.
	 */
	public void layoutTargetAnchor(int x, int y) {
		if (mTargetAnchorImageView != null) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTargetAnchorImageView
					.getLayoutParams();
			int width = mTargetAnchorSourceWidth != -1 ? mTargetAnchorSourceWidth
					: mTargetAnchorImageView.getDrawable().getIntrinsicWidth();
			int height = mTargetAnchorSourceHeight != -1 ? mTargetAnchorSourceHeight
					: mTargetAnchorImageView.getDrawable().getIntrinsicHeight();
			layoutParams.topMargin = y - height / 2;
			layoutParams.leftMargin = x - width / 2;
		}
	}

	/**
	 * Pixel offsets read from XML, defaulting to 0, which TooltipOverlay adds to the target's
	 * screen position before anchoring.
	 */
	public int getTargetOffsetX() {
		return mTargetOffsetX;
	}

	public int getTargetOffsetY() {
		return mTargetOffsetY;
	}

}
