/*
 * Groups one participant row's image and text views with its contact id as public fields.
 */
package com.jaldelor.hookt.model;

import android.widget.ImageView;
import android.widget.TextView;

public class ParticipantViewTag
{
	public ImageView mOverlayImageView = null;
	public ImageView mPhotoImageView = null;
	public ImageView mBlockedOverlay = null;
	public TextView mNameTextView = null;
	public String mContactId = null;
}
