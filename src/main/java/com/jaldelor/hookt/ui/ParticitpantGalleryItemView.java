package com.jaldelor.hookt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.hookt.R;

/**
 * this view will put the photo name text to correct position
 * below the photo, scaled to the height of the photo frame
 */
public class ParticitpantGalleryItemView extends RelativeLayout {

	/**
	 * Reference heights in the frame image's own units. They are scaled by the ratio of the
	 * overlay's real height to FRAME_HEIGHT.
	 */
	private static final int FRAME_HEIGHT = 172;
	private static final int PHOTO_BOTTOM = 138;
	private static final int FRAME_BOTTOM = 162;

	public ParticitpantGalleryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		//reposition the name view relative to the frame overlay
		ImageView frameOverlay = (ImageView) findViewById(R.id.conversation_gallery_profile_photo_overlay);
		int wholeHeight = frameOverlay.getHeight();

		// The overlay height is 0 before its first layout, and the name is left where the parent
		// placed it.
		if (wholeHeight > 0) {
			double ratio = wholeHeight * 1.0 / FRAME_HEIGHT;
			final double NAME_HEIGHT = 25;//this is value directly used for layout purpose
			double nameAreaHeight = NAME_HEIGHT * ratio;
			//center the text in name area
			TextView nameView = (TextView) findViewById(R.id.conversation_gallery_profile_name);
			int nameHeight = nameView.getHeight();

			double distFromPhotoBottom = (nameAreaHeight - nameHeight) / 2.0;//need to subtract name height since relative to layout position, not render position

			//get the position
			int nameY = (int) (distFromPhotoBottom + PHOTO_BOTTOM * ratio + 0.5) + frameOverlay.getTop();

			int nameRight = nameView.getLeft() + nameView.getWidth();
			int nameBottom = nameY + nameView.getHeight();
			nameView.layout(nameView.getLeft(), nameY, nameRight, nameBottom);
		}
	}
}
