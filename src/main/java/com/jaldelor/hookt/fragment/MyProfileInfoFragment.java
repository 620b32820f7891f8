/*
 * Shows the signed-in user's own profile and starts its edits: status text and photo, profile
 * photo, contact details and phone number. Fields are re-read from the provider's self-profile row
 * on every onResume, and the phone number arrives separately through an Otto event. Each edit
 * click passes a Runnable to getHooktActivity().ensureVerified. A profile photo goes through
 * picker (request 1001), then crop (1002), then a background upload through ServerAPI whose
 * callback shows and dismisses a progress dialog. A status photo goes through picker (1003) into
 * HooktStatusEditActivity, and the outstanding request tokens are saved in instance state so
 * results still complete after the fragment is recreated.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.HooktStatusEditActivity;
import com.jaldelor.hookt.activity.MyProfileEditActivity;
import com.jaldelor.hookt.activity.PhotoCropActivity;
import com.jaldelor.hookt.activity.util.ActivityResultToken;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.fragment.base.BaseHooktFragment;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.serverapi.ApiUtils;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.PhotoPicker;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.widget.SquarableImageView;
import com.jaldelor.hookt.util.DialogUtils;
import com.jaldelor.hookt.util.FileUtils;
import com.jaldelor.hookt.util.PicassoUtil;
import com.jaldelor.hookt.util.ViralUtils;
import com.squareup.otto.Subscribe;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpUriRequest;

public class MyProfileInfoFragment extends BaseHooktFragment {
    protected static final boolean USE_WRAPPER = true;
    /**
     * Values for pendingChange, which onVerificationResult switches on to choose the edit to
     * resume after verification returns RESULT_OK; NO_PENDING_CHANGE (-1) matches no case, so
     * nothing is resumed.
     */
    private static final int NO_PENDING_CHANGE = -1;
    private static final int STATUS_CHANGE = 0;
    private static final int INFO_CHANGE = STATUS_CHANGE + 1;
    private static final int PHOTO_CHANGE = INFO_CHANGE + 1;

    /**
     * Bundle keys under which onSaveInstanceState stores each non-null ActivityResultToken and
     * onViewCreated reads it back.
     */
    private static final String SAVED_PICK_PROFILE_PHOTO = "MyProfileInfoFragment_pick_profile_photo";
    private static final String SAVED_CROP_PROFILE_PHOTO = "MyProfileInfoFragment_crop_profile_photo";
    private static final String SAVED_PICK_STATUS_PROFILE_PHOTO = "MyProfileInfoFragment_pick_status_photo";

    private TextView mStatus;
    private TextView mEmail;
    private TextView mAddress;
    private TextView mLocation;
    private TextView mBirthday;
    private SquarableImageView mProfilePhoto;
    private SquarableImageView mStatusPhoto;

    private ImageView mAddPhoto;
    private ImageView mEditIcon;
    private View mSeparator;
    private TextView mNumber;
    private TextView mInfoHeader;
    private LinearLayout mInfo;

    private Button mShareStatus;

    private ProgressDialog mProgress;
    /**
     * Reset to NO_PENDING_CHANGE once an edit has actually been launched or its result handled.
     */
    private int pendingChange = NO_PENDING_CHANGE;

    private final Log.Tagged LOG = Log.tag("My Profile");

    /**
     * Type codes passed to editStatus and remembered in mTypeOfPendingStatusChange: PICK_PHOTO
     * picks a status photo, TEXT_STATUS opens the text editor.
     */
    protected static final int PICK_PHOTO = 1;
    protected static final int TEXT_STATUS = 0;

    /**
     * Each token is non-null only while its picker or crop result is outstanding; the matching
     * process*Result method reads it, then sets it back to null.
     */
    private ActivityResultToken mPickProfilePhotoToken;
    private ActivityResultToken mCropProfilePhotoToken;

    private ActivityResultToken mPickStatusPhotoToken;

    /**
     * Pixel sizes used to resize loaded images; they stay -1 until refreshDimensions runs.
     */
    private int mProfilePhotoSize = -1;
    private int mStatusPhotoSize = -1;

    private Activity mActivity;

    private int mTypeOfPendingStatusChange;

    /**
     * Server URI of the current status photo, passed to the share button; null when the profile
     * has no status photo.
     */
    private Uri mStatusPhotoUri;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_profile, null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tokens are restored before any result can be delivered, so a result that arrives after
        // recreation still finds the token it completes.
        if (null != savedInstanceState) {
            if (savedInstanceState.containsKey(SAVED_PICK_PROFILE_PHOTO)) {
                mPickProfilePhotoToken = savedInstanceState.getParcelable(SAVED_PICK_PROFILE_PHOTO);
            }

            if (savedInstanceState.containsKey(SAVED_CROP_PROFILE_PHOTO)) {
                mCropProfilePhotoToken = savedInstanceState.getParcelable(SAVED_CROP_PROFILE_PHOTO);
            }

            if (savedInstanceState.containsKey(SAVED_PICK_STATUS_PROFILE_PHOTO)) {
                mPickStatusPhotoToken = savedInstanceState.getParcelable(SAVED_PICK_STATUS_PROFILE_PHOTO);
            }
        }

        mStatus = (TextView) view.findViewById(R.id.status_text);
        mProfilePhoto = (SquarableImageView) view.findViewById(R.id.photo);
        mStatusPhoto = (SquarableImageView) view.findViewById(R.id.status_photo);
        mInfoHeader = (TextView) view.findViewById(R.id.info_header);
        mInfo = (LinearLayout) view.findViewById(R.id.info);
        mNumber = (TextView) view.findViewById(R.id.number);
        mEmail = (TextView) view.findViewById(R.id.email);
        mAddress = (TextView) view.findViewById(R.id.address);
        mLocation = (TextView) view.findViewById(R.id.location);
        mBirthday = (TextView) view.findViewById(R.id.birthday);
        mAddPhoto = (ImageView) view.findViewById(R.id.add_photo);
        mEditIcon = (ImageView) view.findViewById(R.id.edit_icon);
        mSeparator = view.findViewById(R.id.separator);

        final EditListener editListener = new EditListener();
        mInfoHeader.setOnClickListener(editListener);
        mInfo.setOnClickListener(editListener);

        // The profile photo only opens the picker after ensureVerified has been handed the
        // pickPhoto runnable under the SET_PROFILE_PHOTO trigger.
        mProfilePhoto.setOnClickListener(new OnClickListener() {
            final Runnable pickPhoto = new Runnable() {

                @Override
                public void run () {
                    pickPhoto();
                }
            };

            /**
             * Handle pick photo action.
             */
            @Override
            public void onClick (final View v) {
                getHooktActivity().ensureVerified(VerificationTrigger.SET_PROFILE_PHOTO, pickPhoto);
            }
        });

        mStatus.setOnClickListener(new OnClickListener() {

            final Runnable editStatus = new Runnable() {

                @Override
                public void run () {
                    editStatus(TEXT_STATUS);
                }
            };

            @Override
            public void onClick (final View v) {
                // The type is stored before verification so that onVerificationResult's
                // STATUS_CHANGE branch can replay the same edit.
                mTypeOfPendingStatusChange = TEXT_STATUS;
                getHooktActivity().ensureVerified(VerificationTrigger.SAVE_STATUS_FROM_PROFILE, editStatus);
            }
        });

        // Shared by the add-photo icon and the status photo: both pick a status photo (request
        // 1003), not the profile photo, even though the runnable records
        // Analytics.changeProfilePhoto.
        final OnClickListener photoClickListener = new OnClickListener() {

            final Runnable editStatus = new Runnable() {

                @Override
                public void run () {
                    Analytics.changeProfilePhoto();
                    editStatus(PICK_PHOTO);
                }

            };

            @Override
            public void onClick (final View v) {
                mTypeOfPendingStatusChange = PICK_PHOTO;
                getHooktActivity().ensureVerified(VerificationTrigger.SET_PROFILE_PHOTO, editStatus);
            }

        };

        mAddPhoto.setOnClickListener(photoClickListener);
        mStatusPhoto.setOnClickListener(photoClickListener);

        mShareStatus = (Button) view.findViewById(R.id.native_share);
        mShareStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (final View v) {
                // Shares whatever status text is on screen together with mStatusPhotoUri, which is
                // null when no status photo is set.
                ViralUtils
                        .nativeShareStatus(getActivity(), mStatus.getText().toString(), mStatusPhotoUri, true);
            }
        });

    }

    @Override
    public void onResume () {
        super.onResume();
        loadProfileInfo();
    }

    /**
     * The profile size comes from a dimension resource, and the status photo size is the display
     * width, so the status image becomes a full-width square: a 1080 px wide screen gives a
     * 1080×1080 resize.
     */
    void refreshDimensions (final Activity a) {
        mProfilePhotoSize = a.getResources().getDimensionPixelSize(R.dimen.large_thumbnail_size);

        final DisplayMetrics dm = new DisplayMetrics();

        final WindowManager wm = a.getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);

        mStatusPhotoSize = dm.widthPixels;
    }

    @Override
    public void onConfigurationChanged (final Configuration newConfig) {
        // Only the sizes are recomputed; images already shown keep their old size until
        // loadProfileInfo runs again on the next onResume.
        super.onConfigurationChanged(newConfig);

        final Activity a = getActivity();
        if (null == a) {
            return;
        }

        refreshDimensions(a);
    }

    /**
     * Reads only the first self-profile row; a null or empty cursor leaves every view as it was,
     * and the finally block closes the cursor on every path.
     */
    void loadProfileInfo () {
        final Activity a = getActivity();
        if (null == a) {
            return;
        }

        refreshDimensions(a);

        final Cursor c = Queries.getSelfProfile(a.getContentResolver(), UserColumns.PROJECTION);
        try {
            if (null != c && c.moveToFirst()) {
                // column positions within UserColumns.PROJECTION
                final String status = c.getString(UserColumns.IDX_STATUS);
                final String email = c.getString(UserColumns.IDX_EMAIL);
                final String address = c.getString(UserColumns.IDX_ADDRESS);
                final String location = c.getString(UserColumns.IDX_LOCATION);
                final String bday = c.getString(UserColumns.IDX_BIRTHDAY);
                final String statusPhotoId = c.getString(UserColumns.IDX_STATUS_PHOTO);

                // The share button is hidden only when both the status text and the status photo
                // id are empty.
                if (TextUtils.isEmpty(status) && TextUtils.isEmpty(statusPhotoId)) {
                    mShareStatus.setVisibility(View.GONE);
                } else {
                    mShareStatus.setVisibility(View.VISIBLE);
                }

                // With status text present, the add-photo prompt and separator hide and the edit
                // icon shows; without it the prompt and separator return and the text is cleared.
                if (!TextUtils.isEmpty(status)) {
                    // status text
                    mStatus.setText(status);
                    mAddPhoto.setVisibility(View.GONE);
                    mSeparator.setVisibility(View.GONE);
                    mEditIcon.setVisibility(View.VISIBLE);
                } else {
                    mStatus.setText("");
                    mAddPhoto.setVisibility(View.VISIBLE);
                    mSeparator.setVisibility(View.VISIBLE);
                    mEditIcon.setVisibility(View.GONE);
                }

                // info
                if (null != email) {
                    mEmail.setText(email);
                }
                if (null != address) {
                    mAddress.setText(address);
                }
                if (null != location) {
                    mLocation.setText(location);
                }

                // The birthday is converted from the API date format to the UI format, and an
                // empty value leaves the field unchanged.
                if (!TextUtils.isEmpty(bday)) {
                    mBirthday.setText(ApiUtils.apiDateStrToUIDateStr(bday));
                }

                // TODO: move image loading to a common AsyncTask
                final String photoId = c.getString(UserColumns.IDX_PHOTO);
                // An empty photo id keeps whatever image the view already holds; otherwise the
                // photo is resized to a mProfilePhotoSize square and center-cropped.
                if (!TextUtils.isEmpty(photoId)) {
                    Contact
                            .loadHooktOrAddressbookPhoto(a, mProfilePhotoSize, photoId, null,
                                    0).resize(mProfilePhotoSize, mProfilePhotoSize)
                            .centerCrop().into(mProfilePhoto);
                }

                if (StringUtils.isEmpty(statusPhotoId)) {
                    mStatusPhoto.setVisibility(View.GONE);
                    mStatusPhotoUri = null;
                } else {
                    mStatusPhoto.setVisibility(View.VISIBLE);
                    // Hiding the separator here means it stays visible only when there is neither
                    // status text nor a status photo.
                    mSeparator.setVisibility(View.GONE);

                    // The built URI is kept in mStatusPhotoUri for the share button as well as for
                    // loading.
                    mStatusPhotoUri = ImageServerUriBuilder.jpg(statusPhotoId);

                    PicassoUtil.posts(mStatusPhotoUri).resize(mStatusPhotoSize, mStatusPhotoSize).centerCrop()
                            .into(mStatusPhoto);
                }

            }
        } finally {
            if (null != c) {
                c.close();
            }
        }

    }

    @Subscribe
    public void when (final User.AccountInfo accountInfo) {
        mNumber.setText(StringUtils.defaultString(accountInfo.phoneNumber()));
    }

    @Override
    public void onAttach (final Activity activity) {
        super.onAttach(activity);
        // Kept for toasts and intents raised from callbacks and verification results.
        mActivity = activity;
    }

    @Override
    public void onSaveInstanceState (final Bundle outState) {
        // Only tokens still outstanding (non-null) are written, which matches the containsKey
        // checks in onViewCreated.
        super.onSaveInstanceState(outState);

        if (null != mPickProfilePhotoToken) {
            outState.putParcelable(SAVED_PICK_PROFILE_PHOTO, mPickProfilePhotoToken);
        }

        if (null != mCropProfilePhotoToken) {
            outState.putParcelable(SAVED_CROP_PROFILE_PHOTO, mCropProfilePhotoToken);
        }

        if (null != mPickStatusPhotoToken) {
            outState.putParcelable(SAVED_PICK_STATUS_PROFILE_PHOTO, mPickStatusPhotoToken);
        }
    }

    @Override
    public void onActivityResult (final int requestCode, final int resultCode, final Intent data) {
        // Without an attached activity the result is dropped, and any outstanding token is left
        // untouched.
        if (null == getActivity()) {
            return;
        }

        // Request 100 carries the verification result; 1001, 1002 and 1003 match the starts in
        // pickPhoto, processProfilePhotoResult and editStatus.
        switch (requestCode) {
            case 100: // verification
                onVerificationResult(resultCode, data);
                break;
            case 1001: // profile photo picked
                processProfilePhotoResult(requestCode, resultCode, data);
                break;
            case 1002: // profile photo cropped
                processCropPhotoResult(requestCode, resultCode, data);
                break;
            case 1003: // status photo picked
                processStatusPhotoResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Crop picked profile photo was performed.
     */
    private void processCropPhotoResult (final int requestCode, final int resultCode, final Intent data) {
        // When tryCompletion returns false, nothing else happens and the token is kept.
        if (!PhotoCropActivity.tryCompletion(mCropProfilePhotoToken, requestCode, resultCode, data)) {
            return;
        }

        // Done with data starts the upload off the UI thread; a cancel only closes any progress
        // dialog; a fault shows the update-failed alert. The token is cleared after any of these.
        if (mCropProfilePhotoToken.isDone() && null != mCropProfilePhotoToken.getData()) {
            new GetProfilePictureBitmapCallback().execute(mCropProfilePhotoToken.getData());
        } else if (mCropProfilePhotoToken.isCanceled()) {

            if (null != mProgress) {
                mProgress.dismiss();
            }
            mProgress = null;

        } else if (mCropProfilePhotoToken.isFaulted()) {
            // TODO: better error reporting
            profilePhotoUpdateError();
        }

        mCropProfilePhotoToken = null;
    }

    /**
     * Pick photo for status was performed.
     */
    private void processStatusPhotoResult (final int requestCode, final int resultCode, final Intent data) {
        if (!PhotoPicker.tryCompletion(mPickStatusPhotoToken, requestCode, resultCode, data)) {
            return;
        }

        // The picked photo's URI is handed straight to the status editor; a fault shows a
        // storage-write alert.
        if (mPickStatusPhotoToken.isDone()) {
            HooktStatusEditActivity.start(getActivity(), mPickStatusPhotoToken.getData());
        } else if (mPickStatusPhotoToken.isFaulted()) {
            // TODO: better error reporting
            Toaster.alert(getActivity(), R.string.error_storage_write);
        }

        pendingChange = NO_PENDING_CHANGE;
        mPickStatusPhotoToken = null;
    }

    /**
     * Pick photo for profile was performed.
     */
    private void processProfilePhotoResult (final int requestCode, final int resultCode, final Intent data) {
        if (!PhotoPicker.tryCompletion(mPickProfilePhotoToken, requestCode, resultCode, data)) {
            return;
        }

        // A successful pick starts the crop with request 1002 and stores the new token, so
        // processCropPhotoResult can match the crop result.
        if (mPickProfilePhotoToken.isDone()) {
            mCropProfilePhotoToken = PhotoCropActivity.start(this, 1002,
                    mPickProfilePhotoToken.getData());
        } else if (mPickProfilePhotoToken.isFaulted()) {
            // TODO: better error reporting
            Toaster.alert(getActivity(), R.string.error_storage_write);
        }

        mPickProfilePhotoToken = null;
    }

    private void onVerificationResult (final int resultCode, final Intent data) {
        // RESULT_OK replays the remembered edit, RESULT_CANCELED shows an informational toast, and
        // any other code shows a failure alert.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                switch (pendingChange) {
                    case STATUS_CHANGE:
                        editStatus(mTypeOfPendingStatusChange);
                        break;
                    case INFO_CHANGE:
                        editInfo();
                        break;
                    case PHOTO_CHANGE:
                        pickPhoto();
                        break;
                }
                break;
            }
            case Activity.RESULT_CANCELED:
                Toaster.inform(mActivity, R.string.verification_cancelled);
                break;
            default:
                Toaster.alert(mActivity, R.string.verification_failed);
                break;
        }
    }

    /**
     * When the network check fails, no picker starts and pendingChange is left as it was.
     */
    private void pickPhoto () {
        if (!DialogUtils.isNetworkConnected(getActivity(), R.string.error_network_message_profile_msg)) {
            return;
        }

        mPickProfilePhotoToken = PhotoPicker.start(this, 1001, R.string.upload_profile_picture);

        pendingChange = NO_PENDING_CHANGE;
    }

    private void editInfo () {
        final Intent intent = new Intent(mActivity, MyProfileEditActivity.class);
        startActivity(intent);
        // pendingChange is reset right after the editor starts, because no result is awaited here.
        pendingChange = NO_PENDING_CHANGE;
    }

    /**
     * PICK_PHOTO leaves pendingChange for processStatusPhotoResult to reset when the pick returns,
     * TEXT_STATUS opens the editor with no photo and resets it at once, and any other value does
     * nothing.
     */
    private void editStatus (final int type) {
        switch (type) {
            case PICK_PHOTO:
                // launch photo select activity
                mPickStatusPhotoToken = PhotoPicker.start(this, 1003,
                        R.string.choose_status_photo);
                break;
            case TEXT_STATUS:
                HooktStatusEditActivity.start(getActivity(), null);
                pendingChange = NO_PENDING_CHANGE;
                break;
        }

    }

    /**
     * Touches the dialog, so every caller runs it on the UI thread, either from onActivityResult
     * or through safeRunOnUiThread.
     */
    private void profilePhotoUpdateError () {
        if (mProgress != null) {
            mProgress.dismiss();
        }

        mProgress = null;
        Toaster.alert(mActivity, R.string.profile_photo_update_failed);
    }

    /**
     * The info header and the info block both open MyProfileEditActivity, but only through
     * ensureVerified with the SAVE_PROFILE trigger.
     */
    class EditListener implements OnClickListener {

        private final Runnable editInfo = new Runnable() {

            @Override
            public void run () {
                editInfo();
            }
        };

        @Override
        public void onClick (final View v) {
            getHooktActivity().ensureVerified(VerificationTrigger.SAVE_PROFILE, editInfo);
        }
    }

    /**
     * Receives the upload's lifecycle events and posts every view and dialog change to the UI
     * thread through runOnUiThread or safeRunOnUiThread.
     */
    private class UploadPhotoAPICallback extends BaseServerApiCallback {

        @Override
        public void onHttpRequestCreated (final HttpUriRequest request) {
            // The indeterminate progress dialog opens once the HTTP request exists, and every
            // later outcome dismisses it; with no activity attached, no dialog is shown.
            super.onHttpRequestCreated(request);

            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    mProgress = ProgressDialog.show(activity, null, activity.getString(R.string.saving_your_profile),
                            true);
                }
            });
        }

        @Override
        public void onSuccess (final Object... args) {
            // The first argument is cast to the new photo id; an empty id is handled as a failed
            // update.
            final String photoId = (String) args[0];

            LOG.i("Successfully uploaded profile photo as '%s'.", args[0]);

            // An empty photo id is reported as a failed update without loading any image.
            if (TextUtils.isEmpty(photoId)) {
                // error!
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        profilePhotoUpdateError();
                    }
                });
                return;
            }

            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Loads the uploaded photo by its new id at the profile size, then closes the progress
            // dialog.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run () {
                    Contact.loadHooktOrAddressbookPhoto(activity, mProfilePhotoSize, photoId, null,
                            0).resize(mProfilePhotoSize, mProfilePhotoSize)
                            .centerCrop().into(mProfilePhoto);

                    if (mProgress != null) {
                        mProgress.dismiss();
                    }

                    mProgress = null;
                }
            });
        }

        @Override
        public void onFailure (final int statusCode, final int errorCode, final Object... args) {
            LOG.w("Failed image upload status:%d, error:%d", statusCode, errorCode);

            safeRunOnUiThread(new Runnable() {
                @Override
                public void run () {
                    profilePhotoUpdateError();
                }
            });
        }

        @Override
        public void cancel () {
            LOG.i("Cancelled profile photo upload.");
            // super.cancel runs first, then the dialog is closed and the user is told the upload
            // was cancelled.
            super.cancel();

            safeRunOnUiThread(new Runnable() {

                @Override
                public void run () {
                    if (mProgress != null) {
                        mProgress.dismiss();
                    }
                    mProgress = null;
                    Toaster.inform(mActivity, R.string.upload_cancelled);
                }
            });
        }
    }

    /**
     * Upload a photo from its uri to the server.
     */
    private class GetProfilePictureBitmapCallback extends AsyncTask<Uri, Void, Void> {

        @Override
        protected Void doInBackground (final Uri... params) {
            // Each URI is converted to a file and uploaded with its own callback;
            // processCropPhotoResult always passes exactly one.
            for (final Uri uri : params) {
                // this will happen on the background thread
                final File upload = FileUtils.uriToFile(getContext(), uri);
                ServerAPI.get().uploadProfilePhoto(new UploadPhotoAPICallback(), upload);
            }

            return null;
        }
    }
}
