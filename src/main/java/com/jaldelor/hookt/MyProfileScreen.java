/*
 * Screen for the user's own profile, showing the name and photo held in SessionPreferences, two
 * visibility checkboxes, a FAQ link and ways into the edit-account screen. Changing the photo
 * first creates a temp file and launches a picker. The result either swaps in a chosen gallery
 * file or saves the temp file to the gallery. When the service connects, the picked path is sent
 * for upload. The reply saves the image, shows it and deletes any temp file. Checkbox changes are
 * sent as messages, and a failed reply flips the box back under a guard flag. The whole view is
 * rebuilt on every resume and configuration change.
 */
package com.jaldelor.hookt;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyProfileScreen extends ProfilePhotoScreen {	
	/**
	 * Ordinals travel in message Bundles: INVALID is 0, SHOW_PHONE_NUMBER 1 and SHOW_EMAIL 2, and
	 * handleIncomingMessage maps the index back through values().
	 */
	public enum UserProfileOptionType {
		INVALID,
		SHOW_PHONE_NUMBER,
		SHOW_EMAIL,
	}

	/**
	 * Created lazily by handleProfilePhotoClick, the only place that assigns it.
	 */
	private StorageManager mStorageMgr = null;

	// -----------------------------
	// -- MISC member variables
	// -----------------------------
	private String mPickedPhotoPath = null;
	/**
	 * mPickedPhotoPath holds the photo to upload: either the temp file made on click or a gallery
	 * file chosen instead. mImageResultArrived stays false from the click until the picker's
	 * result comes back.
	 */
	private boolean mImageResultArrived;

	private TextView mProfilePhotoLabelDisplayNameView;
	private CheckBox mShowPhoneNumberCheckbox;
	private CheckBox mShowEmailCheckbox;
	private Button mFAQLink;
	/**
	 * Set while a checkbox is flipped back in code, so its listener does not send another update.
	 */
	private boolean mUpdateUserProfileOptionToggle;
	
	// -----------------------------
	// -- LIFECYCLE member methods
	// -----------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
		super.onActivityResult(requestCode, resultCode, intentResult);		
		switch (requestCode) {
			// The display name is reread from SessionPreferences whatever the result code.
			case R.integer.request_edit_profile:
				// this screen has now been modified and any items needing refresh
				// need to be refreshed now
				setProfileName(SessionPreferences.getUserDisplayName(this));
				break;
			case R.integer.request_select_or_take_image:
				// if the user canceled then we MUST delete any pre-created temp file
				mImageResultArrived = true;
				handleProfilePicResult(requestCode,resultCode,intentResult);
				break;
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init also runs from onResume through layoutContentView, so on first start it runs twice.
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// re-initialize the view
		layoutContentView();
	}
	
	@Override
	public boolean onServiceConnected(ComponentName className, IBinder iservice,
			boolean isMessageReceiverRegistered) {
		if (!super.onServiceConnected(className, iservice, isMessageReceiverRegistered))
			return false;
		
		// Upload happens only when a picked path exists, a result has arrived and the file is
		// still there. A temp file deleted after a cancelled pick fails the exists check, so
		// nothing is sent.
		if (mPickedPhotoPath != null) {
			if (mImageResultArrived) {
				File file = airGFile.getFileFromPath(mPickedPhotoPath);
				try {
					if (file.exists()) {
						Bundle messageData = new Bundle();
						messageData.putString("photoUri", file.toURI().toString());
						// The URI travels as "photoUri" under type 316, and the progress dialog is
						// tagged with the same type; the reply is handled in
						// handleIncomingMessage.
						AppHelper.sendMessage(mBaseActivityHelper, 316, messageData);
						
		    			mBaseActivityHelper.showProgressDialog(R.string.updating_profile_photo, 316);					
					}
				}
				catch(SecurityException ex)
				{
					airGLogger.e(ex);
				}
			}
			else {
				// then set the picked photo to null so we don't reupload the current
				// profile photo
				mPickedPhotoPath = null;
			}
		}
		
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		layoutContentView();
	}
		
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_profile_screen, menu);
    	return true;		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
		boolean handled = true;
		
		switch (item.getItemId())
		{
			case R.id.menuEditAccount:
				loadEditAccountScreen();
				break;
			case R.id.menuChangePhoto:
				handleProfilePhotoClick();
				break;							
			case R.id.menuHooktFaq:
				loadFAQ();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}	
	
	// -----------------------------
	// -- INIT member methods
	// -----------------------------
	
	private void init() {
		// Called from onCreate and from every layoutContentView, so the listeners and the name
		// label are built afresh each time.
		View optionsRoot = findViewById(R.id.myProfileScreenContent);
		initProfilePhoto();
		initOptions(optionsRoot);
		initFAQLink(optionsRoot);
		
		setProfileName(SessionPreferences.getUserDisplayName(this));
		setProfilePhoto(SessionPreferences.getUserProfilePhotoUri(this));
		
		// initOptions already set both boxes from the same preferences before attaching listeners,
		// so these calls change nothing and fire no listener.
		setProfileOptionState(UserProfileOptionType.SHOW_PHONE_NUMBER, SessionPreferences.getUserShowPhoneNumber(this));
		setProfileOptionState(UserProfileOptionType.SHOW_EMAIL, SessionPreferences.getUserShowEmail(this));
	}

	@Override
	public void initHeader() {
		super.initHeader();
		
		mBaseActivityHelper.setHeaderTitleImage(R.drawable.header_logo);
		mBaseActivityHelper.addHeaderActionItem(R.drawable.selector_header_btn_info,
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadEditAccountScreen();
			}
		},
		true);
	}
	
	private void initProfilePhoto() {
		mProfileScreenPhotoFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleProfilePhotoClick();
			}
		});
		
		mProfilePhotoContextOverlayImageView.setImageResource(R.drawable.context_overlay_icon_camera);
		airGView.setViewVisibility(mProfilePhotoContextOverlayImageView, true);
		
		// The label layout is inflated without a parent and added to the inherited label
		// container; its TextView is where setProfileName writes.
		View myProfilePhotoLabelContainer = airGAndroidOS.getLayoutInflater(this).inflate(R.layout.my_profile_photo_label, null); 
		mProfilePhotoLabelDisplayNameView = (TextView)myProfilePhotoLabelContainer.findViewById(R.id.myProfilePhotoLabelDisplayName);
		mProfileScreenPhotoLabelContainerView.addView(myProfilePhotoLabelContainer);		
	}
	
	private void initOptions(View contentView) {
		View optionsContainer = contentView.findViewById(R.id.myProfileScreenOptionsContainer);
		View showPhoneNumberContainer = optionsContainer.findViewById(R.id.myProfileScreenShowPhoneNumberContainer);
		View showEmailContainer = optionsContainer.findViewById(R.id.myProfileScreenShowEmailContainer);

		mShowPhoneNumberCheckbox = (CheckBox)showPhoneNumberContainer.findViewById(R.id.myProfileScreenShowPhoneNumberCheckbox);
		mShowPhoneNumberCheckbox.setChecked(SessionPreferences.getUserShowPhoneNumber(this));
		mShowPhoneNumberCheckbox.setOnCheckedChangeListener(
		new CompoundButton.OnCheckedChangeListener() {    		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Sends the new state as the enum ordinal plus "value". The dialog and the message
				// share type 331, and a failure reply to it flips the box back.
				if (!mUpdateUserProfileOptionToggle) {
					Bundle messageData = new Bundle();
					messageData.putInt("userProfileOptionType", UserProfileOptionType.SHOW_PHONE_NUMBER.ordinal());
					messageData.putBoolean("value", isChecked);
	    			mBaseActivityHelper.showProgressDialog(R.string.updating_profile_option, 331);					
	    			AppHelper.sendMessage(mBaseActivityHelper, 331, messageData);				
				}
			}
		});
		
		mShowEmailCheckbox = (CheckBox)showEmailContainer.findViewById(R.id.myProfileScreenShowEmailCheckbox);
		mShowEmailCheckbox.setChecked(SessionPreferences.getUserShowEmail(this));
		mShowEmailCheckbox.setOnCheckedChangeListener(
		new CompoundButton.OnCheckedChangeListener() {    		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same flow as the phone-number box, with the SHOW_EMAIL ordinal.
				if (!mUpdateUserProfileOptionToggle) {
					Bundle messageData = new Bundle();
					messageData.putInt("userProfileOptionType", UserProfileOptionType.SHOW_EMAIL.ordinal());
					messageData.putBoolean("value", isChecked);
	    			mBaseActivityHelper.showProgressDialog(R.string.updating_profile_option, 331);					
	    			AppHelper.sendMessage(mBaseActivityHelper, 331, messageData);				
				}
			}
		});				
	}
	
	private void initFAQLink(View contentView) {
		mFAQLink = (Button)contentView.findViewById(R.id.myProfileScreenFAQLink);
		mFAQLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadFAQ();
			}
		});
	}
	
	// -----------------------------
	// -- MESSAGE PROCESSING member methods
	// -----------------------------

	// handles messages received from the service; returns false for unhandled types
	@Override
	public boolean handleIncomingMessage(airGMessage msg, Bundle data) {
		boolean messageHandled = true;

		switch (msg.getType()) {
			case 310:
				// Replies of type 310 and 738 only refresh the name or photo on success; failures
				// are ignored.
				if (msg.isSuccess()) {
					setProfileName(data.getString("display"));				
					setProfilePhoto(data.getString("photoUri"));
				}
				break;

			case 331:
				// A failure shows a dialog and, unless the code is
				// message_response_code_data_invalid, flips the named checkbox back. With index 1
				// the phone-number box is toggled; an index outside the enum throws and is caught
				// below.
				int userProfileOptionTypeIndex = data.getInt("userProfileOptionType");
				if (!msg.isSuccess()) {
					airGDialog.buildSimpleDialog(this, R.string.update_failed, R.string.cant_update_user_profile_option, true, true);
					if (msg.getCode() != R.integer.message_response_code_data_invalid)
					{
						try {
							toggleUserProfileOptionState(UserProfileOptionType.values()[userProfileOptionTypeIndex]);							
						}
						catch(Exception ex) {
							// if we reach this point, it means that userProfileOptionType is invalid
							// so just eat the exception
							airGLogger.d(ex.toString(), null);
						}
					}
				}
				break;
				
			case 316:
				if (msg.isSuccess()) {
					String photoUrl = data.getString("photoUri");
					
					// saveProfileImage returns the path to show, or null, which is reported as a
					// failure.
					photoUrl = mStorageMgr.saveProfileImage(photoUrl);					
					if(photoUrl != null) {
						setProfilePhoto(photoUrl);
					} else {
						updateProfilePicFailed();
					}

					// clean up temp files					
					if (mPickedPhotoPath != null) {
						// Only paths the StorageManager treats as temp files are deleted, so a
						// chosen gallery image is left alone. The path is cleared either way so it
						// is not uploaded again.
						if(mStorageMgr.isTempFile(mPickedPhotoPath) && mStorageMgr.safeDeleteTempFile(mPickedPhotoPath)) {							
							airGLogger.d("Deleted temp file %s", mPickedPhotoPath);
						}
						
						mPickedPhotoPath = null;
					}
				}
				else {
					// A failed upload removes the temp file the same way and clears the path.
					updateProfilePicFailed();				
					if (mPickedPhotoPath != null) {
						if (mStorageMgr.isTempFile(mPickedPhotoPath)) {
							mStorageMgr.safeDeleteTempFile(mPickedPhotoPath);
						}
						mPickedPhotoPath = null;
					}
				}
				
				break;			
			case 738:
				if(msg.isSuccess()) {
					String photoUrl = data.getString("photoUri");

					setProfilePhoto(photoUrl);
				}
				break;
			default:
				messageHandled = false;
				break;
		}

		return messageHandled;
	}
		
	private void updateProfilePicFailed() {
		airGDialog.buildSimpleDialog(this, R.string.update_failed, R.string.profile_photo_update_failed, true, true);
	}

	private void handleProfilePicResult(int requestCode,int resultCode,Intent intentResult)
	{
		// A cancelled or failed pick deletes the pre-created temp file but leaves mPickedPhotoPath
		// set. If that delete succeeds, onServiceConnected finds no file and sends nothing.
		if(resultCode != RESULT_OK) {
			if( (mPickedPhotoPath != null) && 
				mStorageMgr.isTempFile(mPickedPhotoPath)) {
				// then there was a failure picking the profile photo for some
				// reason
				mStorageMgr.safeDeleteTempFile(mPickedPhotoPath);
			}
			
			return;
		}
		
		// A data URI means an existing image was picked. Without one, the temp path itself is
		// saved to the gallery, titled with the app name, an underscore and
		// System.currentTimeMillis(), and described with the formatted current date.
		Uri uri = (intentResult == null) ? null : intentResult.getData();
		if (uri != null) {
			processSelectedImage(uri);			
		}
		else {
			Resources res = getResources();
			String title   = airGString.getStringResource(res, R.string.app_name) + "_" + System.currentTimeMillis(); 
			String time = (new SimpleDateFormat()).format(new Date());
			String desc  = airGString.getStringResource(res, R.string.hookt_profile_photo, new String[]{time});
			AppHelper.saveToGallery(this, mPickedPhotoPath, title,desc, false);
		}
	}
	
	private void processSelectedImage(Uri selectedImage) {
		// Resolves the content URI to a file path through the MediaStore DATA column; the cursor
		// is closed in finally even if reading throws.
		String[] filePathColumn = {MediaStore.Images.Media.DATA};				
		 
		// Get the cursor
		Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		try {
			if (airGCursor.cursorRecordExists(cursor)) {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				
				// A valid extension replaces the pending path with the gallery file, deleting the
				// earlier temp file first. Otherwise a toast is shown and the temp path is kept.
				if (AppHelper.hasValidImageFileExtension(filePath)) {
					if (mPickedPhotoPath != null && mStorageMgr.isTempFile(mPickedPhotoPath)) {
						mStorageMgr.safeDeleteTempFile(mPickedPhotoPath);
					}
					mPickedPhotoPath = cursor.getString(columnIndex);
				}
				else {
					Toast.makeText(this, airGString.getStringResource(this.getResources(), R.string.invalid_profile_photo), Toast.LENGTH_SHORT).show();
				}				
			}
		} finally {
			airGCursor.CloseCursor(cursor);
		}
	}
	
	private void handleProfilePhotoClick() {
		if (mStorageMgr == null) {
			mStorageMgr = new StorageManager(this);
		}
		
		// A new temp file is made on every click, and mImageResultArrived is reset so
		// onServiceConnected will not upload until a result returns. If no temp file can be made,
		// nothing is launched.
		File file = mStorageMgr.getTempFile("hookt", ".jpg");
		if (file != null) {
			mImageResultArrived = false;
			mPickedPhotoPath = file.getAbsolutePath();
			AppHelper.startGetPhotoActivityForResult(this, mPickedPhotoPath);
		}
		else {
			Toast.makeText(this, R.string.failed_temp_alloc, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected boolean isProfileNameSetInHeader() {
		// Returns false; this screen writes the name into the photo label in setProfileName
		// instead.
		return false;
	}
		
	private void layoutContentView() {
		// Clears and rebuilds the whole content view, so the view fields are replaced on every
		// resume and configuration change.
		mBaseActivityHelper.clearContentView();
		commonInit();	
		init();
	}
	
	private void loadFAQ() {
		// Opens the FAQ URL from the string resources with ACTION_VIEW.
		BaseActivityHelper.startActionActivity(this,
											   Intent.ACTION_VIEW,
											   Uri.parse(airGString.getStringResource(getResources(), R.string.hookt_faq_url)),
											   null);						
	}
	
	private void loadEditAccountScreen() {
		Intent intent = new Intent(this, EditAccount.class);
		// Started for a result so that onActivityResult refreshes the name when the edit screen
		// returns.
		startActivityForResult(intent, R.integer.request_edit_profile);
	}
	
	@Override
	protected void setProfileName(String name) {
		super.setProfileName(name);

		// Shows "-" when the inherited mProfileName is null, otherwise the name passed in; the
		// label is written only once it has been created.
		String profileName = (mProfileName == null) ? "-" : name;		
		if (mProfilePhotoLabelDisplayNameView != null) {
			mProfilePhotoLabelDisplayNameView.setText(profileName);
		}
	}
	
	private void setProfileOptionState(UserProfileOptionType userProfileOption, boolean value) {
		// A null option is ignored, and INVALID matches no case, so it changes nothing.
		if (userProfileOption != null) {
			switch (userProfileOption) {
				case SHOW_PHONE_NUMBER:
					mShowPhoneNumberCheckbox.setChecked(value);
					break;
				case SHOW_EMAIL:
					mShowEmailCheckbox.setChecked(value);
					break;
			}				
		}
	}
	
	@Override
	public void setContentOverlay() {
	}
	
	private void toggleUserProfileOptionState(UserProfileOptionType userProfileOptionType) {
		if (userProfileOptionType != null) {
			// setChecked runs the checkbox listener, which sees this flag and sends nothing; the
			// flag is cleared after the flip.
			mUpdateUserProfileOptionToggle = true;
			
			CheckBox userProfileOption;
			switch (userProfileOptionType) {
				case SHOW_PHONE_NUMBER:
					userProfileOption = mShowPhoneNumberCheckbox;
					break;
				case SHOW_EMAIL:
					userProfileOption = mShowEmailCheckbox;
					break;
				default:
					return;
			}
			
			userProfileOption.setChecked(!userProfileOption.isChecked());
			
			mUpdateUserProfileOptionToggle = false;
		}
	}
	
	// -----------------------------
	// -- TYPE OVERRIDDE METHODS
	// -----------------------------
    @Override
    protected int getProfileLoadingStringResId() {
        return R.string.loading;
    }

    @Override
	protected int getContentViewResId() {
		return R.layout.my_profile_screen;
	}
	
	@Override
	public int getContentBackgroundResId() {
		return -1;
	}	
}
