/*
 * Shows the signed-in user's photo, display name, ID and status, filled first from
 * SessionPreferences and then from comm service replies in handleIncomingMessage. Changing the
 * photo is a three-step flow that shares mPickedPhotoPath and mImageResultArrived.
 * handleProfilePhotoClick reserves a temp file and starts the picker. onActivityResult and
 * processSelectedImage settle which file was chosen. onServiceConnected uploads it, and the
 * BG_APP_MSG_CHANGE_PROFILE_PHOTO reply stores the image, shows it and deletes temp files.
 * Orientation changes rebuild the whole layout through reloadUI. Sign-out first sends
 * auto-password accounts through ChangePasswordScreen.
 */
package com.jaldelor.hookt.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.ui.ListDialog;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Profile screen for the signed-in user: photo, display name, ID and status. It exchanges messages
 * MAIN_MSG_GET_PROFILE_INFO, BG_APP_MSG_GET_MY_PROFILE, BG_APP_MSG_CHANGE_PROFILE_PHOTO,
 * MSG_USER_PROFILE_PHOTO_READY and MSG_SIGN_OUT with the comm service.
 */
public class MyProfile extends BaseActivity {
	/** The profile visibility options that UpdateUserProfileOptionAdapter sets on the server. */
	public enum UserProfileOptionType {
		INVALID,
		SHOW_PHONE_NUMBER,
		SHOW_EMAIL,
	}

    /**
     * Lower bound for mMaxPhotoSize: on a 480x800 display the limit is max(480, 200) = 480, and on
     * a display narrower than 200 pixels it stays 200.
     */
    protected static final int PROFILE_PHOTO_SIZE = 200;

    private Button mSharePinBtn;
    private Button mShareStatusBtn;
    private TextView mHooktPinTxt;
    private ImageView mProfilePicImg;
    private TextView mDisplayNameTxt;
    private TextView mStatusTxt;

    private Button mFAQLink;
    private Button mSignOutLink;
    /**
     * Owned by this activity and recycled before it is replaced in setProfilePhoto, before the
     * layout is rebuilt in reloadUI, and in onDestroy.
     */
    private Bitmap mProfilePhotoBitmap;
    /**
     * Set in init; used both as the stretched photo height and as the width and height bound when
     * the photo is decoded.
     */
    private int mMaxPhotoSize;
    /**
     * Layout height the photo had before toggleImageSize stretched it, so that a call with stretch
     * false can restore it.
     */
    private int mPhotoHeight;
    /**
     * ID captured in initHooktIdListeners for the copy-to-clipboard dialog.
     */
    private String mHooktId;
    /**
     * True only between an image picker result and the next onServiceConnected;
     * handleProfilePhotoClick resets it, so a reconnect with no result drops mPickedPhotoPath
     * instead of uploading it.
     */
    private boolean mImageResultArrived;
    private StorageManager mStorageMgr = null;
    /**
     * Camera output path from handleProfilePhotoClick, or the gallery file path from
     * processSelectedImage; cleared after a BG_APP_MSG_CHANGE_PROFILE_PHOTO reply.
     */
    private String mPickedPhotoPath = null;
    /**
     * Orientation the current layout was built for; onResume compares it with the live
     * configuration to detect a rotation that happened while paused.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentOrientation = getResources().getConfiguration().orientation;
        setContentView(R.layout.my_profile_screen);
        mStorageMgr = StorageManager.getInstance(getApplicationContext());
        // init looks up views, so it must run after setContentView.
        init();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback only runs for configuration changes the activity handles itself, so the
        // layout is re-inflated by hand to pick up resources for the new configuration.
        reloadUI();
        mCurrentOrientation = newConfig.orientation;
    }

    private void reloadUI() {
        // The old bitmap is released before its view goes away; loadUserDetails then decodes a
        // fresh one for the new layout.
        if (mProfilePhotoBitmap != null)
            mProfilePhotoBitmap.recycle();

        mBaseActivityHelper.clearContentView();
        setContentView(R.layout.my_profile_screen);
        init();
        // The re-inflated views are empty, so the name, photo and ID are reloaded from
        // preferences.
        loadUserDetails();
    }

    @Override
    protected void onDestroy() {
        if (mProfilePhotoBitmap != null)
            mProfilePhotoBitmap.recycle();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saved so onResume can tell whether the device rotated while the activity was in the
        // background.
        mCurrentOrientation = getResources().getConfiguration().orientation;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        int currentOrientation = getResources().getConfiguration().orientation;
        // After a rotation, reloadUI already calls loadUserDetails, so only one of the two
        // branches reloads the details.
        if (mCurrentOrientation != currentOrientation) {
            mCurrentOrientation = currentOrientation;
            reloadUI();
        } else {
            loadUserDetails();
        }

        // The status is refreshed on every resume, whichever branch ran.
        mStatusTxt.setText(SessionPreferences.getUserStatus(this).getText());
    }

    public int getCurrentOrientation() {
        return mCurrentOrientation;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes are integer resource IDs, matched against the codes passed when each
        // screen was started.
        switch (requestCode) {
        case R.integer.request_create_password:
            if (resultCode == RESULT_OK) {
                // Re-enters signOut. The confirmation appears only if the account data no longer
                // reports an auto password; otherwise the password screen opens again.
                signOut();
            }

            break;
        case R.integer.request_edit_profile:
            // Runs whatever the result code is; the display name is simply reread from
            // preferences.
            setProfileName(SessionPreferences.getUserDisplayName(this));
            break;
        case R.integer.request_change_status:
            mStatusTxt.setText(SessionPreferences.getUserStatus(this).getText());
            break;
        case R.integer.request_select_or_take_image:
            // Set before handling the result so that the next onServiceConnected treats
            // mPickedPhotoPath as a finished pick and uploads it.
            mImageResultArrived = true;
            handleProfilePicResult(requestCode, resultCode, intent);
            break;
        }
    }

    @Override
    public boolean onServiceConnected(ComponentName name, IBinder service, boolean showProgressDialog) {
        boolean handled = false;

        // Work is done only when the base class accepted the connection; otherwise false is
        // returned and nothing is sent.
        if (super.onServiceConnected(name, service, showProgressDialog)) {

            // A path with no result means the picker never delivered one, so the path is dropped
            // at the else branch instead of being uploaded.
            if (mPickedPhotoPath != null) {
                if (mImageResultArrived) {
                    File imageFile = airGFile.getFileFromPath(mPickedPhotoPath);
                    try {
                        // If the file does not exist, for example because a cancelled capture
                        // deleted it, nothing is sent, and the finally block still clears the
                        // flag.
                        if (imageFile.exists()) {
                            Bundle data = new Bundle();
                            // Sent as a file URI string; the BG_APP_MSG_CHANGE_PROFILE_PHOTO
                            // progress dialog is hidden when the BG_APP_MSG_CHANGE_PROFILE_PHOTO reply
                            // arrives or when the file check throws.
                            data.putString("photoUri", imageFile.toURI().toString());
                            AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_CHANGE_PROFILE_PHOTO, data);
                            mBaseActivityHelper.showProgressDialog(R.string.updating_profile_photo,
                                    GlobalMessage.BG_APP_MSG_CHANGE_PROFILE_PHOTO);
                        }
                    } catch (SecurityException ex) {
                        mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_CHANGE_PROFILE_PHOTO);
                        airGLogger.e(ex);
                    } finally {
                        // Cleared in every case so that one picker result leads to at most one
                        // upload.
                        mImageResultArrived = false;
                    }
                } else {
                    mPickedPhotoPath = null;
                }
            }

            // Make sure that we have user display name and hookId
            sendGetProfileInfoMessageIfDataIsMissing();
            handled = true;
        }

        return handled;
    }

    /**
     * Requests profile info (message MAIN_MSG_GET_PROFILE_INFO) only if the ID or display name is
     * undefined and the outgoing messenger is bound.
     */
    private void sendGetProfileInfoMessageIfDataIsMissing() {
        // Either value missing triggers the request. While the outgoing messenger is null nothing
        // is sent; onServiceConnected calls this again once the service is bound.
        if ((!airGString.isDefined(SessionPreferences.getUserIMId(this)) || !airGString
                .isDefined(SessionPreferences.getUserDisplayName(this)))

                && mBaseActivityHelper.getMessengerOut() != null) {
            AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.MAIN_MSG_GET_PROFILE_INFO, null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_profile_screen, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item goes to the base class.
        switch (item.getItemId()) {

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
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void init() {
        // Runs from onCreate and again from reloadUI after re-inflation, so every view field and
        // listener is rebound to the current views.
        mProfilePicImg = (ImageView) findViewById(R.id.user_photo);
        mDisplayNameTxt = (TextView) findViewById(R.id.user_name);
        mHooktPinTxt = (TextView) findViewById(R.id.hookt_id);
        mSharePinBtn = (Button) findViewById(R.id.pin_share_button);
        mShareStatusBtn = (Button) findViewById(R.id.shareStatus);
        mStatusTxt = (TextView) findViewById(R.id.status);
        mFAQLink = (Button) findViewById(R.id.faq_link);
        mSignOutLink = (Button) findViewById(R.id.sign_out);
        mProfilePicImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleProfilePhotoClick();
            }
        });

        LinearLayout statusRow = (LinearLayout) findViewById(R.id.status_row);
        TextView statusEditIcon = (TextView) findViewById(R.id.status_edit);
        // The row and its edit icon each get their own StatusListener, and both open ChangeStatus.
        statusRow.setOnClickListener(new StatusListener());
        statusEditIcon.setOnClickListener(new StatusListener());

        Display activityDisplay = getWindow().getWindowManager().getDefaultDisplay();
        // The shorter display side, at least PROFILE_PHOTO_SIZE: 720x1280 gives 720, and 150x180
        // gives 200.
        mMaxPhotoSize = Math.max(Math.min(activityDisplay.getWidth(), activityDisplay.getHeight()),
                PROFILE_PHOTO_SIZE);

        // The photo starts stretched to mMaxPhotoSize, and its layout height from the XML is kept
        // in mPhotoHeight.
        toggleImageSize(mProfilePicImg, true);

        initFAQLink();
        initPinShareBtn();
        initStatusShareBtn();
        initSignOutLink();
        initHooktIdListeners();
    }

    private void toggleImageSize(View v, boolean stretch) {
        ViewGroup.LayoutParams params = v.getLayoutParams();

        // Stretch saves the current height and sets the maximum only if the photo is not already
        // at it. Unstretch restores only from the maximum. For example, height 150 with max 480
        // becomes 480 and saves 150, and a second stretch changes nothing.
        if (params.height == mMaxPhotoSize && !stretch) {
            params.height = mPhotoHeight;
        } else if (params.height != mMaxPhotoSize && stretch) {
            mPhotoHeight = params.height;
            params.height = mMaxPhotoSize;
        }

        v.setLayoutParams(params);
        // The upload button gets the same size as the photo
        findViewById(R.id.user_photo_upload_btn).setLayoutParams(params);
    }

    private void initHooktIdListeners() {
        // The copy dialog copies this value as read at init, not the text later set by
        // message MAIN_MSG_GET_PROFILE_INFO.
        mHooktId = SessionPreferences.getUserIMId(this);

        RelativeLayout hooktIdClickable = (RelativeLayout) findViewById(R.id.hookt_id_clickable);
        // The ID row and the copy label both open the same copy dialog.
        hooktIdClickable.setOnClickListener(copyHookIdListener());

        TextView copyHooktId = (TextView) findViewById(R.id.pin_copy);
        copyHooktId.setOnClickListener(copyHookIdListener());
    }

    private View.OnClickListener copyHookIdListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCopyDialog();
            }
        };
    }

    private void showCopyDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list has a single item, so any selection copies the ID.
                AppHelper.copyToClipboard(MyProfile.this, mHooktId);
                Toast.makeText(MyProfile.this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }
        };

        ListDialog.show(this, R.string.copy_to_clipboard, new int[] { R.string.copy }, listener, true);
    }

    private void initStatusShareBtn() {
        mShareStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Flurry.nativeShareClicked("Status from MyProfile");
                // Opens the shared status-sharing menu from BaseActivityHelper.
                BaseActivityHelper.showShareStatus(MyProfile.this);
            }
        });
    }

    private void loadUserDetails() {
        // Cached values are shown at once, and the service is asked only for an ID or name that is
        // missing.
        sendGetProfileInfoMessageIfDataIsMissing();
        setProfileName(SessionPreferences.getUserDisplayName(this));
        setProfilePhoto(SessionPreferences.getUserProfilePhotoUri(this));

        String hooktId = SessionPreferences.getUserIMId(this);
        // A null ID shows as empty text. Here the raw ID is shown, while a
        // MAIN_MSG_GET_PROFILE_INFO reply formats it with R.string.my_hookt_pin.
        if (hooktId == null)
            hooktId = "";

        mHooktPinTxt.setText(hooktId);
    }

    private void initPinShareBtn() {
        mSharePinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Flurry.nativeShareClicked("My Profile");
                BaseActivityHelper.showShareMenu(MyProfile.this);
            }
        });
    }

    @Override
    public void initHeader() {
        super.initHeader();
        mBaseActivityHelper.setHeaderTitleImage(R.drawable.header_logo);
        // The header info button opens the same EditAccount screen as the menu item.
        mBaseActivityHelper.addHeaderActionItem(R.drawable.selector_header_btn_info, new View.OnClickListener() {
            public void onClick(View view) {
                loadEditAccountScreen();
            }
        }, true);
    }

    private void initFAQLink() {
        mFAQLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFAQ();
            }
        });
    }

    private void initSignOutLink() {
        mSignOutLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                airGLogger.d("signout was clicked");
                signOut();
            }
        });
    }

    private void signOut() {
        airGLogger.d("in signout");
        AccountData accountData = DevicePreferences.getAccountData(this);
        if (accountData != null && accountData.isAutoPassword()) {
            Bundle data = new Bundle();
            // The request code also travels in the extras for ChangePasswordScreen to read.
            data.putInt("activity_request_code", R.integer.request_create_password);
            BaseActivityHelper.startActivityForResult(this, ChangePasswordScreen.class, data,
                    R.integer.request_create_password);
        } else {
            confirmSignOut();
        }
    }

    private void confirmSignOut() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.sign_out)
                .setMessage(R.string.sign_out_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Message MSG_SIGN_OUT asks the comm service to sign out; the progress dialog
                        // uses the same key.
                        AppHelper.sendIntentMessageToCommService(MyProfile.this, null, GlobalMessage.MSG_SIGN_OUT);
                        mBaseActivityHelper.showProgressDialog(R.string.signing_out, GlobalMessage.MSG_SIGN_OUT);
                    }
                }).setNegativeButton(R.string.no, null).create();
        dialog.show();
    }

    private void setProfilePhoto(String profilePhotoUri) {
        // The upload button beside the photo is visible only when a bitmap was decoded; otherwise
        // the placeholder image stands in for it.
        View cameraButton = findViewById(R.id.user_photo_upload_btn);
        if (mProfilePicImg != null && profilePhotoUri != null) {
            URI profilePhotoURI = null;

            try {
                // URI.create throws IllegalArgumentException on a malformed string; the error is
                // logged and the placeholder is shown.
                profilePhotoURI = URI.create(profilePhotoUri);
            } catch (Exception ex) {
                airGLogger.e(ex.toString(), null);
            }

            // The previous bitmap is released even if the new decode then fails, so a bad URI
            // leaves the placeholder rather than the old photo.
            if (mProfilePhotoBitmap != null) {
                mProfilePhotoBitmap.recycle();
                mProfilePhotoBitmap = null;
            }

            if (profilePhotoURI != null) {
                // Decoded within an mMaxPhotoSize square; a null result falls back to the
                // placeholder below.
                mProfilePhotoBitmap = airGImage.safeDecodePhoto(profilePhotoURI, mMaxPhotoSize, mMaxPhotoSize);
            }

            if (mProfilePhotoBitmap == null) {
                mProfilePicImg.setImageResource(R.drawable.user_profile_photo_upload);
                cameraButton.setVisibility(View.GONE);
            } else {
                mProfilePicImg.setImageBitmap(mProfilePhotoBitmap);
                cameraButton.setVisibility(View.VISIBLE);
            }
        } else {
            // A null URI shows the upload placeholder and hides the upload button.
            mProfilePicImg.setImageResource(R.drawable.user_profile_photo_upload);
            cameraButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
        boolean handled = false;

        switch (message.getType()) {
        case GlobalMessage.MAIN_MSG_GET_PROFILE_INFO:
            // Each of the display, hookId and photoUri values is applied only if it is defined, so
            // a partial reply keeps the values already shown.
            String display = messageData.getString("display");
            String hooktId = messageData.getString("hookId");
            String photoUri = messageData.getString("photoUri");

            if (airGString.isDefined(display))
                setProfileName(display);

            if (airGString.isDefined(hooktId))
                mHooktPinTxt.setText(airGString.getStringResource(getResources(), R.string.my_hookt_pin,
                        new String[] { hooktId }));

            if (airGString.isDefined(photoUri)) {
                setProfilePhoto(photoUri);
            }

            handled = true;
            break;

        case GlobalMessage.BG_APP_MSG_GET_MY_PROFILE:
            // A failed reply changes nothing on screen but still counts as handled.
            if (message.isSuccess()) {
                setProfileName(messageData.getString("display"));
                setProfilePhoto(messageData.getString("photoUri"));
            }

            handled = true;
            break;

        case GlobalMessage.BG_APP_MSG_CHANGE_PROFILE_PHOTO:
            if (message.isSuccess()) {
                String profilePhotoUri = messageData.getString("photoUri");

                /** Save the new profile pic to local storage */
                profilePhotoUri = mStorageMgr.saveProfileImage(profilePhotoUri, SessionPreferences.getUserId(this));

                // A null return from saveProfileImage is treated as a failed update.
                if (profilePhotoUri != null) {
                    setProfilePhoto(profilePhotoUri);
                } else {
                    updateProfilePicFailed();
                }

                if (mPickedPhotoPath != null) {
                    // Only files the StorageManager reports as temp are deleted; a path picked
                    // from the gallery is left alone, and the field is cleared either way.
                    if (mStorageMgr.isTempFile(mPickedPhotoPath)) {
                        if (mStorageMgr.safeDeleteTempFile(mPickedPhotoPath)) {
                            airGLogger.d("Deleted temp file %s", mPickedPhotoPath);
                        }
                    }

                    mPickedPhotoPath = null;
                }
            } else {
                updateProfilePicFailed();
                if (mPickedPhotoPath != null) {
                    if (mStorageMgr.isTempFile(mPickedPhotoPath)) {
                        mStorageMgr.safeDeleteTempFile(mPickedPhotoPath);
                    }
                    mPickedPhotoPath = null;
                }
            }

            // The progress dialog opened in onServiceConnected is hidden on both success and
            // failure.
            mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_CHANGE_PROFILE_PHOTO);
            handled = true;
            break;

        case GlobalMessage.MSG_USER_PROFILE_PHOTO_READY:
            if (message.isSuccess()) {
                // Applies the photo URI only on success.
                setProfilePhoto(messageData.getString("photoUri"));
            }

            handled = true;
            break;
        }

        return handled;
    }

    private void updateProfilePicFailed() {
        airGDialog.buildSimpleDialog(this, R.string.update_failed, R.string.profile_photo_update_failed, true, true);
    }

    private void handleProfilePicResult(int requestCode, int resultCode, Intent intent) {
        switch (resultCode) {
        case RESULT_OK:
            // A result with a data URI is a gallery pick. A null URI is taken as a capture already
            // written to mPickedPhotoPath, the path set in handleProfilePhotoClick.
            Uri selectedImageUri = intent == null ? null : intent.getData();

            if (selectedImageUri != null) {
                processSelectedImage(selectedImageUri);
            } else {
                Resources res = getResources();

                // Gallery title: the app name, an underscore and the current millisecond time.
                String name = new StringBuilder(String.valueOf(airGString.getStringResource(res, R.string.app_name)))
                        .append('_').append(System.currentTimeMillis()).toString();
                // The default SimpleDateFormat uses the default locale's short date and time
                // pattern.
                SimpleDateFormat dateFormat = new SimpleDateFormat();
                String description = airGString.getStringResource(res, R.string.hookt_profile_photo,
                        new String[] { dateFormat.format(new Date()) });
                // The capture is also copied to the gallery; mPickedPhotoPath stays set, so
                // onServiceConnected uploads it.
                AppHelper.saveToGallery(this, mPickedPhotoPath, name, description, false);
            }
            break;
        default:
            // On cancel or failure the temp file is deleted, but the path stays set;
            // onServiceConnected then finds no file and sends nothing.
            if (mPickedPhotoPath != null && mStorageMgr.isTempFile(mPickedPhotoPath)) {
                mStorageMgr.safeDeleteTempFile(mPickedPhotoPath);
            }
            break;
        }
    }

    private void processSelectedImage(Uri selectedImageUri) {
        // The DATA column of a media store row holds the image's file system path.
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);

        try {
            // If there is no row, mPickedPhotoPath keeps the temp capture path.
            if (airGCursor.cursorRecordExists(cursor)) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String pickedPhotoPath = cursor.getString(columnIndex);

                // A file with an unsupported extension only shows a toast; the unused temp capture
                // path remains, so no file is uploaded.
                if (AppHelper.hasValidImageFileExtension(pickedPhotoPath)) {
                    // The temp file reserved for a camera capture is deleted, because the gallery
                    // file replaces it.
                    if (mPickedPhotoPath != null && mStorageMgr.isTempFile(mPickedPhotoPath)) {
                        mStorageMgr.safeDeleteTempFile(mPickedPhotoPath);
                    }
                    mPickedPhotoPath = cursor.getString(columnIndex);
                } else {
                    Toast.makeText(this, airGString.getStringResource(getResources(), R.string.invalid_profile_photo),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } finally {
            // Closed on every path, including when a read throws.
            airGCursor.CloseCursor(cursor);
        }
    }

    protected void setProfileName(String profileName) {
        mDisplayNameTxt.setText(profileName);
    }

    private void handleProfilePhotoClick() {
        // The temp file is reserved before the picker starts so that a camera app can write to it;
        // null if none could be created.
        File tmp = mStorageMgr.getTempFile("hookt", ".jpg");
        // Clears any earlier result so that onServiceConnected waits for this picker's result.
        mImageResultArrived = false;
        mPickedPhotoPath = tmp == null ? null : tmp.getAbsolutePath();
        AppHelper.startGetPhotoActivityForResult(this, R.string.upload_profile_picture, mPickedPhotoPath);
    }

    private void loadFAQ() {
        // The FAQ address comes from a string resource and opens through ACTION_VIEW.
        BaseActivityHelper.startActionActivity(this, Intent.ACTION_VIEW,
                Uri.parse(airGString.getStringResource(getResources(), R.string.hookt_faq_url)), null);
    }

    private void loadEditAccountScreen() {
        Intent editIntent = new Intent(this, EditAccount.class);
        // Whatever the result, onActivityResult rereads the display name.
        startActivityForResult(editIntent, R.integer.request_edit_profile);
    }

    /**
     * Opens ChangeStatus; onActivityResult then refreshes mStatusTxt from preferences.
     */
    private final class StatusListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Flurry.editStatus("My Profile");
            Intent statusChange = new Intent(MyProfile.this, ChangeStatus.class);
            startActivityForResult(statusChange, R.integer.request_change_status);
        }
    }
}
