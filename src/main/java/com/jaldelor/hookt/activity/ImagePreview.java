/*
 * Shows one image file, named by the "uri" extra and decoded to fit the display, and finishes at
 * once when that file is missing. When the intent also carries a "contactId", tapping the image
 * toggles a save bar. Its button copies the file into the gallery directory on a background task,
 * shows an overlay meanwhile and asks the media scanner to index the copy. Horizontal flings and
 * the next and previous buttons call next and prev. The decoded bitmap is recycled whenever it is
 * replaced and when the activity is destroyed.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;

import java.io.File;
import java.net.URI;

public class ImagePreview extends Activity implements View.OnClickListener {
    private ImageButton mNext, mPrev;
    private ImageView mImageView = null;
    private URI mImageURI = null;
    private View mButtonContainer = null;
    private boolean mSelfPic;
    private View mSavingOverlay;
    private StorageManager mStorageMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_preview);

        String imagePath = null;
        File imageFile = null;
        mSavingOverlay = findViewById(R.id.saving_overlay);
        mStorageMgr = StorageManager.getInstance(this);
        Bundle extras = getIntent().getExtras();
        mSelfPic = false;

        if (extras != null) {
            // A missing contactId marks the picture as the user's own, which hides the save bar
            // and turns off the tap toggle.
            if (extras.getString("contactId") == null) {
                mSelfPic = true;
            }
            imagePath = extras.getString("uri");
            if (imagePath != null) {
                imageFile = airGFile.getFileFromPath(imagePath);
            }
        }
        // When the path is absent or the file does not exist there is nothing to show, so the
        // activity closes.
        if (imageFile != null && imageFile.exists()) {
            mImageURI = imageFile.toURI();

            // Must come before initPreviewImage, which attaches the mGestureListener created here.
            initFlingNavigator();
            initSaveButton(imagePath);
            initPreviewImage();
        } else {
            finish();
        }

    }

    private void initFlingNavigator() {
        mGestureDetector = new GestureDetector(new FlingNavigator());
        mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        };
        mNext = (ImageButton) findViewById(R.id.next_image);
        mNext.setOnClickListener(this);
        mPrev = (ImageButton) findViewById(R.id.prev_image);
        mPrev.setOnClickListener(this);
    }

    /**
     * The bitmap on screen; it is recycled before each new decode and in onDestroy.
     */
    Bitmap mBitmap = null;

    @Override
    protected void onDestroy() {
        airGImage.recycleBitmap(mBitmap);

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setOrientedImageView(newConfig.orientation);
    }

    private void initSaveButton(final String imagePath) {
        mButtonContainer = findViewById(R.id.imagePreviewSaveButtonContainer);
        RelativeLayout saveButtonContainer = (RelativeLayout) findViewById(R.id.imagePreviewSaveButtonContainer);

        if (mSelfPic) {
            saveButtonContainer.setVisibility(View.GONE);
        }

        Button saveButton = (Button) saveButtonContainer.findViewById(R.id.imagePreviewSaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null directory means there is nowhere to save, so the user gets a toast and no
                // task starts.
                final String picFolder = mStorageMgr.getDirectory("__gallery__");
                if (picFolder == null) {
                    Toast.makeText(ImagePreview.this, R.string.cant_save_image, Toast.LENGTH_LONG).show();
                    airGLogger.e("Could not get Picture folder path");
                } else {
                    // The overlay stays up until onPostExecute hides it, whether the save
                    // succeeded or not.
                    mSavingOverlay.setVisibility(View.VISIBLE);
                    AsyncSaveTask saveTask = new AsyncSaveTask();
                    saveTask.execute(imagePath, picFolder);
                }
            }
        });
    }

    public void onClick(View v) {
        if (v == mNext) {
            next();
        } else if (v == mPrev) {
            prev();
        } else if (!mSelfPic) {
            if (mButtonContainer.getVisibility() != View.VISIBLE)
                mButtonContainer.setVisibility(View.VISIBLE);
            else
                mButtonContainer.setVisibility(View.INVISIBLE);
        }

    }

    private  void next() {
    }

    private  void prev() {
    }

    private void initPreviewImage() {
        if (mImageURI != null) {
            mImageView = (ImageView) findViewById(R.id.imagePreviewImage);
            setOrientedImageView(airGImage.getDisplayOrientation(this));
            mImageView.setOnTouchListener(mGestureListener);
            mImageView.setOnClickListener(this);
        }
    }

    private void setOrientedImageView(final int orientation) {
        // Recycling first frees the old pixels before the new decode, and nulling the field stops
        // onDestroy from recycling it a second time.
        if (mBitmap != null) {
            airGImage.recycleBitmap(mBitmap);
            mBitmap = null;
        }
        // The display's width and height are the target size for getPhoto, so a rotated display
        // yields a differently sized bitmap.
        final Display display = getWindowManager().getDefaultDisplay();
        final int dwidth = display.getWidth();
        final int dheight = display.getHeight();

        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                mBitmap = airGImage.getPhoto(mImageURI, dwidth, dheight, false);
            }
            break;

            default: {
                mBitmap = airGImage.getPhoto(mImageURI, dwidth, dheight, false);
            }
            break;
        }

        mImageView.setImageBitmap(mBitmap);
    }

    private GestureDetector mGestureDetector;
    View.OnTouchListener mGestureListener;
    /**
     * A fling counts only if it moves more than 70 pixels horizontally, drifts at most 250
     * vertically and has a horizontal speed above 100 pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 70;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    private class FlingNavigator extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Example: from (300, 400) to (200, 420) with velocityX -800 drifts 20 vertically and
            // moves 100 left, fast enough, so next is called.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;

            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                //Right to Left Swipe;
                next();
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                //Left to Right Swipe
                prev();
            }

            // Every fling that passes the vertical check hides the save bar and is consumed, even
            // when it is too short or slow to navigate.
            if (mButtonContainer!=null)
            	mButtonContainer.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    private class AsyncSaveTask extends AsyncTask<String, Void, String> {

        /**
         * Runs off the UI thread with params[0] as the source path and params[1] as the target
         * folder; returns the saved location, or null if the save or the scan broadcast throws.
         */
        @Override
        protected String doInBackground(String... params) {
            String res = null;

            try {
                res = StorageManager.saveFileToFolder(params[0], params[1]);

                //Inform the media scanner about the new file
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.parse(res);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);

            } catch (Exception e) {
                airGLogger.e(e);
                res = null;
            }

            return res;
        }

        /**
         * Runs on the UI thread after the save, so it can show the result toast and remove the
         * overlay.
         */
        @Override
        protected void onPostExecute(String result) {
            //Notify user about the result of the operation
            Toast.makeText(ImagePreview.this, result!=null?R.string.image_saved : R.string.cant_save_image, Toast.LENGTH_SHORT).show();
            mSavingOverlay.setVisibility(View.GONE);

            super.onPostExecute(result);
        }
    }
}
