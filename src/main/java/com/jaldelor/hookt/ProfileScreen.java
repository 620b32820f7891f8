/*
 * Base activity for editing a display name and showing a profile photo. onCreate inflates the
 * subclass layout, finds the name field, photo button and id label by subclass ids, and routes
 * Done, Enter and D-pad center on the name field to handleDisplayNameEditDone. When the service
 * connects, a profile download is requested unless mIsProfileDownloaded is already set.
 */
package com.jaldelor.hookt;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jaldelor.hookt.activity.BaseActivity;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;

import java.net.URI;

public abstract class ProfileScreen extends BaseActivity {

	
    protected static final int PROFILE_PHOTO_SIZE = 100;
    
    protected boolean mIsProfileDownloaded = false;
	protected EditText mDisplayNameEditText = null;
	protected ImageButton mProfileImage = null;
	protected TextView mIMIdTextView = null;
	
	protected String mOriginalDisplay = "";
    protected String mIMId = "";

	
	/**
	 * Called when the activity is first created. This is where we do our initialization.
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All view ids come from the subclass, so each must exist in the layout it returns.
		setContentView(getActivityLayoutId());
		mDisplayNameEditText = (EditText) findViewById(getDisplayNameEditTextId());
        mProfileImage = (ImageButton) findViewById(getPhotoImageButonId());

        mIMIdTextView = (TextView) findViewById(getIMIdTextViewId());
        
        // Capture the enter-key on editor
        mDisplayNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            @Override
			public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                // Fires on the Done action or on a key-down with no action id; returning true
                // consumes every editor action, including ones that do not trigger the handler.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN)))
                {
					handleDisplayNameEditDone();
                }
                
                return true;
            }
        });
        
        
        // Capture DPad Center Key Press / Touch on Keyboard
        mDisplayNameEditText.setOnKeyListener(new View.OnKeyListener() 
        {
            @Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
            {
            	boolean handled = false;
                
				// Enter and center are consumed on both down and up, but only the down event calls
				// the handler, so one press saves once.
				if (((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)))
					{
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						handleDisplayNameEditDone();
					}
					
					handled = true;
				}
                
                return handled;
            }
        });
	}
	
	@Override
    public boolean onServiceConnected( ComponentName className, IBinder service, boolean isConnectionBounded ) {
        // If the base class rejects the connection, nothing is requested and false is passed on.
        if( !super.onServiceConnected(className, service, isConnectionBounded) )
            return false;
        if (!mIsProfileDownloaded) {
            sendDownloadProfileMessage();
        }
        return true;
    }

    protected void setProfilePhoto(String profilePhotoUri) {
        // A null URI leaves the current image as it is.
        if (profilePhotoUri != null) {
            try {
                URI photoUri = URI.create(profilePhotoUri);
                // The photo is cropped to a 100-pixel square; a failed decode falls back to the
                // default medium image, while an exception is only logged and leaves the old
                // image.
                Bitmap photoBmp = airGImage.getCenterCroppedPhoto(this, photoUri, PROFILE_PHOTO_SIZE);
                if (photoBmp == null) {
                    mProfileImage.setImageResource(R.drawable.default_profile_image_medium );
                } else {
                    mProfileImage.setImageBitmap(photoBmp);
                }
            } catch (Exception ex) {
                airGLogger.e(ex.toString(), null);
            }
        }
    }

	protected abstract int getActivityLayoutId();
	protected abstract int getPhotoImageButonId();
	protected abstract void sendDownloadProfileMessage();
	protected abstract void handleDisplayNameEditDone();
	protected abstract int getDisplayNameEditTextId();
	protected abstract int getIMIdTextViewId();
}
