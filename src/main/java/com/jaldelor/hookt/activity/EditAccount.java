/*
 * Lets the signed-in user edit their display name, email address and phone number, reset their
 * hookt ID, open the change-password screen and connect a Facebook account. Each text field is
 * committed by an editor action, an Enter key-up, or a focus change that asks whether to save. A
 * valid value is sent to the background service with AppHelper.sendMessage under a GlobalMessage
 * type, and a progress dialog keyed by that same type stays up until handleIncomingMessage
 * receives the reply, refreshes the cached value and hides it. The Facebook path runs authorize,
 * then the /me profile request, then sendFacebookId, then the connect reply, which sends a
 * find-friend message.
 */
package com.jaldelor.hookt.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.model.FacebookContact;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class EditAccount extends BaseActivity implements TextView.OnEditorActionListener,
		View.OnKeyListener {
	/**
	 * Bundle key for mFailedAttempts, written in onSaveInstanceState and read back in both
	 * onCreate and onRestoreInstanceState.
	 */
	private static final String FAILED_ATTEMPTS = "failedAttempts";
	/**
	 * Threshold compared with >= in onFailedAttempt and never reset here, so the third failed
	 * attempt and every later one shows the support popup.
	 */
	private static final int MAX_FAILED_ATTEMPTS_BEFORE_SUPPORT_POPUP = 3;

	private EditText mPhoneNumberEdit;
	private EditText mEmailEdit;
	private EditText mDisplayNameEdit;
	/**
	 * Last committed values; the field handlers' onCancel restores the text from these, and
	 * handleIncomingMessage refreshes them from SessionPreferences after a successful update.
	 */
	private String mCurrentDisplayName;
	private String mCurrentPhoneNumber;
	private String mCurrentEmail;
	private Button mResetHooktIdButton;
	private Button mFacebookButton;
	/**
	 * Set by updateFacebookButton from whether a Facebook id is stored; initFacebookButton uses it
	 * to decide whether to attach a click listener.
	 */
	private boolean mFacebookConnected;
	private String mFacebookId = null;
	/**
	 * Static, so it is shared by every instance; created in connectWithFacebook and read later by
	 * the listeners, sendFacebookId, the connect reply and onActivityResult.
	 */
	private static Facebook mFacebookSession;
	/**
	 * Counts invalid phone entries and failed phone updates; kept across configuration changes
	 * through the saved-instance Bundle.
	 */
	private int mFailedAttempts;
	/**
	 * Each handler keeps the last committed value of one field as its default;
	 * handleIncomingMessage updates the email, name and phone defaults after success, so a later
	 * focus change no longer sees a difference.
	 */
	FieldUpdateHandler mMailFieldHandler;
	FieldUpdateHandler mNameFieldHandler;
	FieldUpdateHandler mNumberFieldHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		this.setContentView(R.layout.edit_account);
		
		initViews();
		
		// A fresh start has no Bundle, so the count begins at zero.
		mFailedAttempts = ((savedInstanceState!=null) ? savedInstanceState.getInt(FAILED_ATTEMPTS, 0 ) : 0);
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);

		outState.putInt( FAILED_ATTEMPTS, mFailedAttempts );

		// preserve current UI state
		outState.putString( "display", mDisplayNameEdit.getText().toString() );
		outState.putString( "email", mEmailEdit.getText().toString() );
		outState.putString( "phonenumber", mPhoneNumberEdit.getText().toString());
	}
	

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// getInt without a default yields 0 when the key is absent.
		mFailedAttempts = savedInstanceState.getInt( FAILED_ATTEMPTS );
		
		// restore preserved UI state
		mDisplayNameEdit.setText( savedInstanceState.getString( "display") );
		mEmailEdit.setText( savedInstanceState.getString( "email" ) );
		// The saved phone text is normalized and formatted again, so raw typed digits come back
		// formatted.
		mPhoneNumberEdit.setText( airGPhoneNumber.normalizeAndFormat(EditAccount.this, savedInstanceState.getString( "phonenumber" )) );
	}

	@Override
	public void initHeader() {
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleText(R.string.edit_account);
	}

	private void initViews() {
		initChangePasswordButton();
		initResetHooktIDButton();
		initFacebookButton();

		// One timestamp is shared by the phone and email expiry checks below.
		final long timeNow = System.currentTimeMillis();
		final long updatePendingSince = SessionPreferences.getPhonePendingSince(this);
		final long updateExpires = updatePendingSince
				+ airGConstant.UPDATE_PENDING_VALIDITY_PERIOD_MSEC;
		// A pending update locks the field for the validity period. For example, with a pending
		// time of 1000 and a period of 5000, expiry is 6000: at now = 5999 the field is disabled,
		// and at 6000 it is enabled again.
		boolean updateExpired = (updateExpires <= timeNow) ? true : false;

		mPhoneNumberEdit = (EditText) findViewById(R.id.phone_number);

		// The same normalize-and-format is applied in handleIncomingMessage, so the text and
		// mCurrentPhoneNumber always share one format.
		mCurrentPhoneNumber = airGPhoneNumber.normalizeAndFormat(this, SessionPreferences.getUserPhoneNumber(this));
		mPhoneNumberEdit.setText(mCurrentPhoneNumber);
		// Both enabled and focusable follow the flag, so a locked field can neither be typed in
		// nor trigger the focus handler.
		mPhoneNumberEdit.setEnabled( updateExpired );
		mPhoneNumberEdit.setFocusable( updateExpired );
		mPhoneNumberEdit.setOnEditorActionListener(this);
		mPhoneNumberEdit.setOnKeyListener(this);
		mNumberFieldHandler = new FieldUpdateHandler(mCurrentPhoneNumber) {
			@Override
			public void onCancel(DialogInterface dialog) {
				mPhoneNumberEdit.setText(mCurrentPhoneNumber);
			}
			@Override
			protected boolean isChanged(String newValue) {
				// Compares numbers with isSameNumber instead of string equality, so a purely
				// formatting difference does not bring up the save prompt.
				return !airGPhoneNumber.isSameNumber(EditAccount.this, newValue, mDefaultValue);
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The Save button of the focus dialog runs the full update, including validation
				// and the confirmation dialog.
				updatePhoneNumber();
			}
		};
		mPhoneNumberEdit.setOnFocusChangeListener(mNumberFieldHandler);
		airGLogger.d( "phone pending since: %d\texpires: %s\tnow: %d", updatePendingSince, updateExpires, timeNow );

		// Reset so the email lock is computed on its own pending timestamp and not carried over
		// from the phone check.
		updateExpired = false;
		final long updateEmailPendingSince = SessionPreferences.getEmailPendingSince(this);
		final long updateEmailExpires = updateEmailPendingSince + airGConstant.UPDATE_PENDING_VALIDITY_PERIOD_MSEC ;
		if( updateEmailExpires <= timeNow ) {
			updateExpired = true;
		}

		// The email is shown exactly as stored, with no normalization.
		mCurrentEmail = SessionPreferences.getUserEmail(this);
		
		mEmailEdit = (EditText) findViewById(R.id.email_address);
		mEmailEdit.setText(mCurrentEmail);
		mEmailEdit.setEnabled( updateExpired );
		mEmailEdit.setFocusable( updateExpired );
		mEmailEdit.setOnEditorActionListener(this);
		mEmailEdit.setOnKeyListener(this);
		mMailFieldHandler = new FieldUpdateHandler(mCurrentEmail) {
			@Override
			public void onCancel(DialogInterface dialog) {
				mEmailEdit.setText(mCurrentEmail);
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateEmail();
			}
		};
		mEmailEdit.setOnFocusChangeListener(mMailFieldHandler);
		airGLogger.d( "email pending since: %d\texpires: %s\tnow: %d", updateEmailPendingSince, updateEmailExpires, timeNow );

		mCurrentDisplayName = SessionPreferences.getUserDisplayName(this);
		
		mDisplayNameEdit = (EditText) findViewById(R.id.display_name);
		mDisplayNameEdit.setText(mCurrentDisplayName);
		mDisplayNameEdit.setOnEditorActionListener(this);
		mDisplayNameEdit.setOnKeyListener(this);

		mNameFieldHandler = new FieldUpdateHandler(mCurrentDisplayName) {
			@Override
			public void onCancel(DialogInterface dialog) {
				mDisplayNameEdit.setText(mCurrentDisplayName);
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateDisplayName();
			}
		};
		mDisplayNameEdit.setOnFocusChangeListener(mNameFieldHandler);

		// append a maximum length filter to the existing display name filters
		InputFilter filters[] = mDisplayNameEdit.getFilters();
		InputFilter newFilters[] = new InputFilter[filters.length + 1];
		int i = 0;
		for( i=0; i<filters.length; i++ ) {
			newFilters[i] = filters[i];
		}
		// After the copy loop, i equals filters.length, which is the extra last slot.
		newFilters[i] = new InputFilter.LengthFilter(24);

		mDisplayNameEdit.setFilters(newFilters);
	}

	/**
	 * Synchronized increment; counts from both an invalid entry in updatePhoneNumber and a failed
	 * phone-number reply.
	 */
	private synchronized void onFailedAttempt() {
		mFailedAttempts++;
		if( mFailedAttempts >= MAX_FAILED_ATTEMPTS_BEFORE_SUPPORT_POPUP ) {
			showSupportPopup();
		}
	}
	
	private void showSupportPopup() {
		airGDialog.buildSimpleDialog(this, R.string.need_support,
				R.string.cant_deliver_sms_call_support, null, true, true);
	}

	private void showNoChangePopup() {
		airGDialog.buildSimpleDialog(this, R.string.edit_account,
				R.string.no_change_made, true, true);
	}

	private void unexpectedError() {
		airGDialog.buildSimpleDialog(this, R.string.unexpected_error,
				R.string.unable_to_perform_try_later, true, true);
	}

	/**
	 * Called at start-up and again after a successful connect reply, so the button is disabled and
	 * relabelled once a Facebook id is stored.
	 */
	private void updateFacebookButton() {
		final String fbId = SessionPreferences.getFacebookId(this);
		mFacebookConnected = (fbId!=null);

		mFacebookButton = (Button)findViewById(R.id.facebook_button);
		mFacebookButton.setEnabled(!mFacebookConnected);
		mFacebookButton.setText( mFacebookConnected ? R.string.connected_facebook: R.string.connect_facebook ); 
	}
	private void initFacebookButton() {
		updateFacebookButton();
		// The click listener is attached only while not connected; a connected button is disabled
		// anyway.
		if( !mFacebookConnected ) {
			mFacebookButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View arg0) {
					connectWithFacebook();
				}
			});
		}
	}
	
	private void connectWithFacebook() {
		Flurry.startFacebookConnect();
		mFacebookSession = new Facebook( "YOUR_FACEBOOK_APP_ID" );
		
		// The resource id R.integer.request_connect_facebook serves as the request code that
		// onActivityResult compares against before forwarding to authorizeCallback.
		mFacebookSession.authorize(this, airGConstant.FB_PERMISSIONS, R.integer.request_connect_facebook, new FBAuthListener());
	}

	private void initChangePasswordButton() {
		final Button changePasswordButton = (Button) findViewById( R.id.change_password_btn);

		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The same resource-id style of request code is used for the change-password
				// screen.
				BaseActivityHelper.startActivityForResult( EditAccount.this, ChangePasswordScreen.class, null, R.integer.request_change_password);
			}
		});
	}
	
	private void initResetHooktIDButton() {
		mResetHooktIdButton = (Button) findViewById(R.id.reset_hooktid_button);
		setResetHooktIdButtonText();
		
		mResetHooktIdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetHooktId();
			}
		});
	}
	
	private void setResetHooktIdButtonText() {
		final String hooktId = SessionPreferences.getUserIMId(this);
		// The button label embeds the current IM id, so it is refreshed after a successful reset.
		final String buttonTitle = airGString.getStringResource(getResources(), R.string.reset_hookt_id_format, new String[] { hooktId });
		mResetHooktIdButton.setText(buttonTitle);
	}

	/**
	 * Receives the result of the Facebook login dialog; only onComplete moves on to the profile
	 * request, and the other outcomes just show a toast.
	 */
	private class FBAuthListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			Flurry.completeFacebookConnect();
			// This progress dialog stays up until handleIncomingMessage gets type
			// BG_APP_MSG_CONNECT_FACEBOOK or onThrow hides it.
			mBaseActivityHelper.showProgressDialog( R.string.connecting_facebook, GlobalMessage.BG_APP_MSG_CONNECT_FACEBOOK );
			
			// The /me request runs in the background, and its outcome arrives at
			// FBProfileLoadListener.
			final AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebookSession); 
			asyncRunner.request("/me", new FBProfileLoadListener());
		}

		@Override
		public void onFacebookError(FacebookException e) {
			Toast.makeText(EditAccount.this, R.string.facebook_auth_failed, Toast.LENGTH_LONG).show();
			airGLogger.e( "FB Key: %s", mFacebookSession.getAppId() );
			airGLogger.e(e);
		}

		@Override
		public void onError(DialogError e) {
			Toast.makeText(EditAccount.this, R.string.facebook_auth_failed, Toast.LENGTH_LONG).show();
			airGLogger.e(e);
		}

		@Override
		public void onCancel() {
			Toast.makeText(EditAccount.this, R.string.facebook_auth_cancelled, Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Handles the /me response; every error callback funnels into onThrow, which hides the connect
	 * progress dialog.
	 */
	private class FBProfileLoadListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			try {
				// Any failure while parsing or sending is caught as a Throwable, so the progress
				// dialog shown in onComplete is always taken down.
				final FacebookContact me = new FacebookContact( response );
				
				// Stored in a field because handleIncomingMessage needs it later for the
				// find-friend message.
				mFacebookId = me.getId();

				sendFacebookId( mFacebookId );
			}
			catch( Throwable t ) {
				onThrow(t);
			}
		}

		private void onThrow(Throwable t) {
			// The UI work is posted with runOnUiThread because these request callbacks do not run
			// on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBaseActivityHelper.hideProgressDialog( GlobalMessage.BG_APP_MSG_CONNECT_FACEBOOK );
					Toast.makeText(EditAccount.this, R.string.facebook_auth_failed, Toast.LENGTH_LONG).show();
				}
			});
			airGLogger.e(t);
		}

		@Override
		public void onIOException(IOException e, Object state) { onThrow(e); }
		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) { onThrow(e); }
		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) { onThrow(e); }
		@Override
		public void onFacebookError(FacebookException e, Object state) { onThrow(e); }
	} 

	/**
	 * Has three outcomes: same number shows "no change"; an invalid number counts a failed attempt
	 * and reverts the text; a valid new number is formatted and needs confirmation before anything
	 * is sent.
	 */
	private void updatePhoneNumber() {
		if (mCurrentPhoneNumber == null) {
			airGLogger.d("getUserPhoneNumber returned null, hope this was a tablet account...");
		}

		final String enteredNumber = mPhoneNumberEdit.getText().toString().trim();
		
		// Compares with isSameNumber, so "555 1234" against a stored formatted form of the same
		// number counts as no change.
		if( airGPhoneNumber.isSameNumber(this, mCurrentPhoneNumber, enteredNumber) ) {
			showNoChangePopup();
		} else if( !phoneNumberValid(enteredNumber) ) {
			// phoneNumberValid has already shown the error dialog; this also counts toward the
			// support popup.
			onFailedAttempt();
			mPhoneNumberEdit.setText( mCurrentPhoneNumber );
		} else {
			// The formatted number is both displayed and sent, so the request carries the same
			// text the user confirms.
			final String newNumber = airGPhoneNumber.normalizeAndFormat(this, enteredNumber);
			mPhoneNumberEdit.setText( newNumber );

			final DialogInterface.OnClickListener submitListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Sending happens only on OK; Cancel puts the committed number back into the
					// field.
					mBaseActivityHelper.showProgressDialog( R.string.updating_phone_number, GlobalMessage.BG_APP_MSG_CHANGE_PHONE_NUMBER);
					
					final Bundle data = new Bundle();
					data.putString("phonenumber", newNumber);
					AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_CHANGE_PHONE_NUMBER, data);					
				}
			};

			final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					mPhoneNumberEdit.setText( mCurrentPhoneNumber );
				}
			};

			airGDialog.buildTwoButtonDialog(this, R.string.edit_account,
					R.string.verify_phone_follow_sms_link, android.R.string.ok, submitListener,
					android.R.string.cancel, cancelListener, true, true, true );
		}
	}

	/**
	 * Reads the current email from preferences rather than from mCurrentEmail, and treats null as
	 * "".
	 */
	private void updateEmail() {
		final String currentValue = SessionPreferences.getUserEmail(this);

		final String currentEmail = (currentValue == null) ? "" : currentValue;
		final String newEmail = mEmailEdit.getText().toString().trim();

		// An exact, case-sensitive comparison after trim; only a new, valid address gets to the
		// confirmation dialog.
		if( currentEmail.equals( newEmail ) ) {
			showNoChangePopup();
		} else if( !emailValid(newEmail) ) {
			// emailValid has already shown its dialog; the field is simply reverted.
			mEmailEdit.setText( currentEmail );
		} else {

			final DialogInterface.OnClickListener submitListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					mBaseActivityHelper.showProgressDialog( R.string.updating_email_address, GlobalMessage.BG_APP_MSG_CHANGE_EMAIL);
					
					final Bundle data = new Bundle();
					data.putString("email", newEmail);
					AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_CHANGE_EMAIL, data);					
				}
			};

			final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					mEmailEdit.setText(currentEmail);
				}
			};

			airGDialog.buildTwoButtonDialog(this, R.string.edit_account,
					R.string.verify_email_follow_link, android.R.string.ok, submitListener,
					android.R.string.cancel, cancelListener, true, true, true );
		}

	}

	/**
	 * A null stored name is reported as an unexpected error instead of being compared.
	 */
	private void updateDisplayName() {
		final String currentDisplayName = SessionPreferences.getUserDisplayName(this);
		if( currentDisplayName==null ) {
			unexpectedError();
			airGLogger.e("getUserDisplayName returned null");
		} else {
			final String newName = mDisplayNameEdit.getText().toString().trim();
			if( currentDisplayName.equals( newName ) ) {
				showNoChangePopup();
			} else if( !displaynameValid(newName) ) {
				mDisplayNameEdit.setText( currentDisplayName );
			} else {
				// Unlike phone and email, a valid name is sent at once with no confirmation
				// dialog.
				mBaseActivityHelper.showProgressDialog( R.string.updating_display_name, GlobalMessage.BG_APP_MSG_CHANGE_PROFILE);
				
				final Bundle data = new Bundle();
				data.putString("display", newName);
				AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_CHANGE_PROFILE, data);
			}
		}
	}
	
	private void sendFacebookId(String facebookId) {
		final Bundle data = new Bundle();
		data.putString("facebookId", facebookId);
		// The access token comes from the static session that authorize filled in.
		data.putString("facebookToken", mFacebookSession.getAccessToken());
		AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_CONNECT_FACEBOOK, data);
	}
	
	/**
	 * Asks for confirmation first; the reset message carries no data.
	 */
	private void resetHooktId() {
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBaseActivityHelper.showProgressDialog( R.string.resetting_hookt_id, GlobalMessage.BG_APP_MSG_RESET_IM_ID);
				AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_RESET_IM_ID, null);
			}
		};

		airGDialog.buildDialog(this, R.string.reset_hookt_id, R.string.reset_hookt_id_warning, android.R.string.ok,
				positiveListener, android.R.string.cancel, true, false, true);
	}
	
	/**
	 * The length message is chosen only when AppHelper rejects the name and its length is outside
	 * 2 to 24. For example, "a" (length 1) gets the length dialog, while a rejected 5-character
	 * name gets the characters dialog.
	 */
	private boolean displaynameValid(String newName) {
		boolean bValid = true;
		
		int len = newName.length();
		
		if(!AppHelper.isValidDisplayName(newName)) {
			if( len < 2 || len > 24 ) {
				airGDialog.buildSimpleDialog(this, R.string.invalid_nickname,
						R.string.display_name_validation_length, 
						new String[] { String.valueOf(2), String.valueOf(24) }, 
						true, true);
				bValid = false;
			} else {
				airGDialog.buildSimpleDialog(this, R.string.invalid_nickname,
						R.string.display_name_validation_chars, true, true);
				bValid = false;
			}
		}
		return bValid;
	}
	
	/**
	 * Shows the error dialog itself, so callers only need to revert or count the attempt.
	 */
	private boolean phoneNumberValid(String newNumber) {
		boolean bValid = true;
		
		if(!airGPhoneNumber.isValidPhoneNumber(this, newNumber)) {
			airGDialog.buildSimpleDialog(this, R.string.invalid_phone_number,
			R.string.phone_number_validation, true, true);
			bValid = false;
		}
		return bValid;
	}
	
	private boolean emailValid(String newEmail) {
		boolean bValid = true;
		
		if(!AppHelper.isValidEmail(newEmail)) {
			airGDialog.buildSimpleDialog(this, R.string.invalid_email_address,
					R.string.email_address_validation, true, true);
			bValid = false;
		}
		return bValid;
	}
	
	/**
	 * Returns false for types it does not handle. Each handled case hides the progress dialog
	 * keyed by the same type that was passed to showProgressDialog.
	 */
	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
		boolean bHandled = true;
		
		switch (message.getType()) {
		case GlobalMessage.BG_APP_MSG_CHANGE_PROFILE:
			if (message.isSuccess()) {
				// Re-read from preferences instead of reusing the sent text.
				mCurrentDisplayName = SessionPreferences.getUserDisplayName(this);

				mNameFieldHandler.setDefaultValue( mCurrentDisplayName );
				mDisplayNameEdit.setText(mCurrentDisplayName);
				Toast.makeText(this, R.string.display_name_updated, Toast.LENGTH_LONG).show();

			} else {
				airGDialog.buildSimpleDialog(this, R.string.update_failed,
						R.string.display_name_update_failed, true, true);
			}
			mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_CHANGE_PROFILE);
			break;

		case GlobalMessage.BG_APP_MSG_RESET_IM_ID:
			if (message.isSuccess()) {
				Toast.makeText(this, R.string.hookt_id_reset, Toast.LENGTH_LONG).show();
				setResetHooktIdButtonText();
			} else {
				airGDialog.buildSimpleDialog(this, R.string.reset_failed, R.string.hookt_id_reset_failed, true, true);
			}
			mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_RESET_IM_ID);
			break;

		case GlobalMessage.BG_APP_MSG_CHANGE_PHONE_NUMBER:
			if (message.isSuccess()) {
				// Formatted the same way as in initViews, so the handler's isSameNumber comparison
				// stays consistent.
				mCurrentPhoneNumber = airGPhoneNumber.normalizeAndFormat(this, SessionPreferences.getUserPhoneNumber(this));

				mNumberFieldHandler.setDefaultValue(mCurrentPhoneNumber);
				mPhoneNumberEdit.setText(mCurrentPhoneNumber);
				Toast.makeText(this, R.string.phone_number_updated, Toast.LENGTH_LONG).show();
				// don't allow updating the phone number again while the update is pending
				mPhoneNumberEdit.setEnabled(false);
				mPhoneNumberEdit.setFocusable(false);
			} else {
				airGDialog.buildSimpleDialog(this, R.string.update_failed, R.string.phone_number_update_failed, true, true);
				// A failed server update counts toward the support popup just as an invalid entry
				// does.
				onFailedAttempt();
			}
			mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_CHANGE_PHONE_NUMBER);
			break;
			
		case GlobalMessage.BG_APP_MSG_CHANGE_EMAIL:
			if (message.isSuccess()) {
				mCurrentEmail = SessionPreferences.getUserEmail(this);

				mMailFieldHandler.setDefaultValue(mCurrentEmail);
				mEmailEdit.setText(mCurrentEmail);
				Toast.makeText(this, R.string.email_address_updated, Toast.LENGTH_LONG).show();
				// don't allow updating the email again while the update is pending
				mEmailEdit.setEnabled(false);
				mEmailEdit.setFocusable(false);
			} else {
				airGDialog.buildSimpleDialog(this, R.string.update_failed, R.string.email_address_update_failed, true, true);
			}
			mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_CHANGE_EMAIL);
			break;

		case GlobalMessage.BG_APP_MSG_CONNECT_FACEBOOK:
			if (message.isSuccess()) {
				updateFacebookButton();

				// Success reports RESULT_OK to the caller; failure passes the resource identifier
				// R.integer.result_facebook_connect_failed as the result code.
				setResult(RESULT_OK);

				// The find-friend message needs the static session's token and expiry, so it is
				// skipped when no session exists.
				if (mFacebookSession!=null) {
					final Bundle findFriendData = new Bundle();
					findFriendData.putString("facebookId", mFacebookId); 
					findFriendData.putString("facebookToken", mFacebookSession.getAccessToken());
					findFriendData.putLong("facebookExpire", mFacebookSession.getAccessExpires());
					AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_FIND_FRIEND, findFriendData); 
				}
			} else {
				airGDialog.buildSimpleDialog(this, R.string.facebook_failed_try_later, R.string.connect_facebook, true, true);
				setResult( R.integer.result_facebook_connect_failed );
			}

			mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_CONNECT_FACEBOOK);
			break;

		default:
			bHandled = false;
			break;
		}
		
		return bHandled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a RESULT_OK result is forwarded to authorizeCallback; a cancel is just recorded,
		// and any other result code is ignored.
		if( requestCode == R.integer.request_connect_facebook ) {
			if( resultCode == RESULT_OK ) {
				mFacebookSession.authorizeCallback(requestCode, resultCode, data);
			}
			if( resultCode == RESULT_CANCELED )
				Flurry.cancelFacebookConnect();
		}
	}
	
	@Override
	public boolean onEditorAction(TextView src, int actionId, KeyEvent event) {
		// consume the event unless it is an action or field we don't handle
		boolean bHandled = true;

		// only do the handling if its not a DOWN event on the ENTER_KEY
		if (event == null || KeyEvent.ACTION_UP == event.getAction()) {
			// if its a enter or IME action done
			if (EditorInfo.IME_ACTION_DONE == actionId
					|| EditorInfo.IME_NULL == actionId) {
				bHandled = true;
				// hide soft keyboard
				InputMethodManager imm = airGAndroidOS.getInputMethodManager(this);
				imm.hideSoftInputFromWindow(src.getWindowToken(), 0);

				// Routes by view id to the same update methods that onKey uses.
				final int id = src.getId();

				switch (id) {
				case R.id.display_name:
					updateDisplayName();
					break;

				case R.id.phone_number:
					updatePhoneNumber();
					break;

				case R.id.email_address:
					updateEmail();
					break;

				default:
					// An unknown view id is not consumed.
					bHandled = false;
					break;
				}
			} else {
				// Other IME actions are passed on, but an ACTION_DOWN event skips this block and
				// stays consumed.
				bHandled = false;
			}
		}

		return bHandled;
	}


	/**
	 * Only an Enter key-up triggers an update; every other key, including Enter key-down, returns
	 * false.
	 */
	@Override
	public boolean onKey(View src, int keyCode, KeyEvent event) {
		boolean bHandled = false;

		// only handle the ENTER key on ACTION_UP
		if (KeyEvent.KEYCODE_ENTER == keyCode) {
			if (KeyEvent.ACTION_UP == event.getAction()) {
				final int id = src.getId();

				bHandled = true;

				switch (id) {
				case R.id.display_name:
					updateDisplayName();
					break;

				case R.id.phone_number:
					updatePhoneNumber();
					break;

				case R.id.email_address:
					updateEmail();
					break;

				default:
					bHandled = false;
					break;
				}
			}
		}
		return bHandled;
	}
	
	/**
	 * A single object for each field serves three roles: it watches focus changes, acts as the
	 * Save button of the prompt it builds, and restores the text through onCancel when that prompt
	 * is cancelled. Subclasses supply onClick and onCancel.
	 */
	private abstract class FieldUpdateHandler implements View.OnFocusChangeListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		protected String mDefaultValue;
		public FieldUpdateHandler( String defaultValue ) {
			mDefaultValue = defaultValue;
		}
		/**
		 * If mDefaultValue is still null from the constructor, equals returns false, so any
		 * non-empty text counts as changed.
		 */
		protected boolean isChanged(String newValue) {
			return !newValue.equals(mDefaultValue);
		}
		/**
		 * Maps null to "", unlike the constructor, which keeps a null default.
		 */
		public void setDefaultValue(String defaultValue) {
			if( defaultValue==null )
				mDefaultValue = "";
			else
				mDefaultValue = defaultValue;
		}
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// hasFocus is not consulted, so the check runs both when the field gains focus and
			// when it loses it.
			if( v!=null && (v instanceof EditText)) {
				EditText editText = (EditText)v;
				
				final String value = editText.getText().toString();
				// An empty field is refilled with the default rather than submitted.
				if( TextUtils.isEmpty(value) ) {
					editText.setText(mDefaultValue);
				} else {
					airGLogger.v( "New value not empty" );
					
					if( this.isChanged(value) ) {
						airGLogger.v( "Changed from '%s' to '%s'", mDefaultValue, value );
						// Passes this as the Save listener, so choosing Save runs the subclass
						// onClick, while cancelling reaches onCancel through the listener set
						// below.
						Dialog saveDialog = airGDialog.buildDialog(
								EditAccount.this, R.string.save_changes,
								R.string.like_to_save_changes, R.string.save,
								this, true, false, false);
						saveDialog.setOnCancelListener(this);
						saveDialog.show();													
					}
				}
			}
		}
	}
}
