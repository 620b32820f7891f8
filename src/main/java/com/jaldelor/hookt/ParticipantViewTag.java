/*
 * Plain holder for one participant's photo, overlay and blocked-overlay image views, name label
 * and contact id; the package-private constructor sets every field to null.
 */
package com.jaldelor.hookt;

import android.widget.ImageView;
import android.widget.TextView;

class ParticipantViewTag {
	ImageView mOverlayImageView;
	ImageView mPhotoImageView;
	ImageView mBlockedOverlay;
	TextView mNameTextView;
	String mContactId;

	ParticipantViewTag() {
		mOverlayImageView = null;
		mPhotoImageView = null;
		mBlockedOverlay = null;
		mNameTextView = null;
		mContactId = null;
	}
}
