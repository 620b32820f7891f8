/*
 * Base activity for a screen showing one large profile photo with a label area and the profile
 * name in the header. onCreate calls commonInit, which inflates the subclass layout and looks up
 * the photo container views; setProfilePhoto and the label toggle depend on those lookups having
 * run. The activity owns one decoded Bitmap, which it recycles whenever a new photo replaces it
 * and again in onDestroy.
 */
package com.jaldelor.hookt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaldelor.hookt.activity.BaseActivity;
import com.jaldelor.hookt.ui.QuadrilateralRelativeLayout;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

import java.net.URI;

public abstract class ProfilePhotoScreen extends BaseActivity {
    protected static final int DEFAULT_PROFILE_PHOTO_SIZE = 500;

    protected String mProfileName;
    protected QuadrilateralRelativeLayout mProfileScreenPhotoContainerView;
    protected RelativeLayout mProfileScreenPhotoImageContainerView;
    protected ImageView mProfilePhotoImageView;
    protected ViewGroup mProfileScreenPhotoLabelContainerView;
    protected ImageView mProfilePhotoContextOverlayImageView;
    protected ImageButton mProfileScreenPhotoFrame;

    private Bitmap mProfilePhotoBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run right after super.onCreate, because every later method uses the views found
        // here.
        commonInit();
    }

    @Override
    public void initHeader() {
        super.initHeader();
        setProfileName(mProfileName);
    }

    @Override
    protected void onDestroy() {
        // The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap.
        mProfilePhotoImageView.setImageBitmap(null);
        if (mProfilePhotoBitmap != null) {
            mProfilePhotoBitmap.recycle();
            mProfilePhotoBitmap = null;
        }
        super.onDestroy();
        System.gc();
    }

    /**
     * The subclass supplies the layout id; inner views are searched under their containers, so
     * each id must sit inside the container it is searched from.
     */
    protected void commonInit() {
        setContentView(getContentViewResId());
        mProfileScreenPhotoContainerView = (QuadrilateralRelativeLayout) findViewById(R.id.profileScreenPhotoContainer);
        mProfileScreenPhotoImageContainerView = (RelativeLayout) mProfileScreenPhotoContainerView
                .findViewById(R.id.profileScreenPhotoImageContainer);
        mProfilePhotoImageView = (ImageView) mProfileScreenPhotoImageContainerView
                .findViewById(R.id.profileScreenPhotoImage);
        mProfileScreenPhotoLabelContainerView = (ViewGroup) mProfileScreenPhotoImageContainerView
                .findViewById(R.id.profileScreenPhotoLabelContainer);
        mProfilePhotoContextOverlayImageView = (ImageView) mProfileScreenPhotoImageContainerView
                .findViewById(R.id.profileScreenContextOverlayImage);
        mProfileScreenPhotoFrame = (ImageButton) mProfileScreenPhotoContainerView
                .findViewById(R.id.profileScreenPhotoFrame);
    }

    protected boolean isProfileNameSetInHeader() {
        return true;
    }

    protected void setProfileName(String profileName) {
        // An undefined name is stored as null, but the header gets "" so any earlier title is
        // cleared.
        if (!airGString.isDefined(profileName)) {
            mProfileName = null;
            profileName = "";
        } else
            mProfileName = profileName;
        if (isProfileNameSetInHeader())
            mBaseActivityHelper.setHeaderTitleText(profileName);
    }

    protected void setProfilePhoto(String profilePhotoUri) {
        // A null URI or a screen without views leaves the current image and bitmap untouched.
        if (mProfilePhotoImageView == null || profilePhotoUri == null) {
            return;
        }
        URI profilePhotoURI = null;
        try {
            profilePhotoURI = URI.create(profilePhotoUri);
        } catch (Exception ex) {
            airGLogger.e(ex.toString(), null);
        }
        if (mProfilePhotoBitmap != null) {
            mProfilePhotoBitmap.recycle();
            mProfilePhotoBitmap = null;
        }
        if (profilePhotoURI != null) {
            Display activityDisplay = getWindow().getWindowManager().getDefaultDisplay();
            // The decode bound is the shorter screen side but at least 500: 480x800 gives 500 and
            // 1080x1920 gives 1080.
            int maxPhotoSize = Math.max(Math.min(activityDisplay.getWidth(), activityDisplay.getHeight()), ProfilePhotoScreen.DEFAULT_PROFILE_PHOTO_SIZE);
            mProfilePhotoBitmap = airGImage.safeDecodePhoto(profilePhotoURI, maxPhotoSize, maxPhotoSize);
        }
        if (mProfilePhotoBitmap == null) {
            airGView.setImageViewResource(mProfilePhotoImageView, R.drawable.default_profile_image_large);
        } else {
            mProfilePhotoImageView.setImageBitmap(mProfilePhotoBitmap);
        }
    }

    protected void toggleProfileScreenPhotoLabelContainerView() {
        // Visibility flips each call: a label that is visible, or hidden in any other way,
        // switches to the other state.
        boolean showv = mProfileScreenPhotoLabelContainerView.getVisibility() != View.VISIBLE;
        airGView.setViewVisibility(mProfileScreenPhotoLabelContainerView, showv);
    }

    protected abstract int getContentViewResId();

    protected abstract int getProfileLoadingStringResId();
}
