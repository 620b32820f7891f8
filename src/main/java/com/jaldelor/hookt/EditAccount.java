/*
 * Runs the screen where the signed-in user edits their display name, phone number and email
 * address, resets their IM id, opens the password screen and links a Facebook account. Fields are
 * filled from SessionPreferences. An edit is committed on Enter, on Done, or after a save prompt
 * when a field loses focus. It is then checked locally and, once confirmed, sent through
 * AppHelper.sendMessage with a numeric code (308, 322, 329, 317, 330). Replies arrive in
 * handleIncomingMessage, which switches on the same codes to refresh fields from preferences and
 * show a toast or a failure dialog. Facebook linking runs from authorize, through onActivityResult
 * and the two listener classes, to code 330 and then code 320.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.ui.EditTextEx;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Implements the editor-action and key listeners itself, so the three edit fields share one pair
 * of handlers that route by each view's tag.
 */
public class EditAccount extends BaseActivity implements TextView.OnEditorActionListener, View.OnKeyListener {

	/**
	 * Bundle key under which the failed-attempt counter survives an activity recreation.
	 */
	private static final String FAILED_ATTEMPTS = "failedAttempts";

	/**
	 * Once the counter reaches this value, every further failure also shows the support popup,
	 * because the check is >= and nothing here lowers the counter.
	 */
	private static final int MAX_FAILED_ATTEMPTS_BEFORE_SUPPORT_POPUP = 3; 

	private Button mResetHooktIdButton;
	private EditTextEx mPhoneNumberEdit;
	private EditTextEx mEmailEdit;
	private EditTextEx mDisplayNameEdit;
	private Button mFacebookButton;
	/**
	 * True when a Facebook id is already stored in preferences; recomputed by
	 * updateFacebookButton.
	 */
	private boolean mFacebookConnected;
	/**
	 * Set when the /me profile loads; sent again in the code 320 friend lookup after the link
	 * succeeds.
	 */
	private String mFacebookId = null;
	/**
	 * Null until the user taps the Facebook button, which is why the 330 success path checks it
	 * before reading the token.
	 */
	private Facebook mFacebookSession;
	
	/**
	 * Counts phone-number failures, both local validation failures and server rejections, toward
	 * the support popup.
	 */
	private int mFailedAttempts;

	// ************************************************************************
	// * Lifecycle management
	// ************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_account);

		initViews();
		
		// On a first launch savedInstanceState is null, so the counter starts at 0.
		mFailedAttempts = (null == savedInstanceState) ? 0 : savedInstanceState.getInt(FAILED_ATTEMPTS, 0);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The unsaved text of all three fields is stored as well, so a rotation keeps edits that
		// were not yet submitted.
		outState.putInt(FAILED_ATTEMPTS, mFailedAttempts);
		
		outState.putString("display", mDisplayNameEdit.getText());
		outState.putString("email", mEmailEdit.getText());
		outState.putString("phonenumber", mPhoneNumberEdit.getText());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Runs after onCreate, so these values overwrite the preference values initViews just
		// loaded into the fields.
		mFailedAttempts = savedInstanceState.getInt(FAILED_ATTEMPTS);
		
		mDisplayNameEdit.setText(savedInstanceState.getString("display"));
		mEmailEdit.setText(savedInstanceState.getString("email"));
		
		String rawNumber = savedInstanceState.getString("phonenumber");
		// The restored number goes back through setPhoneNumber, so it is shown formatted again.
		setPhoneNumber(rawNumber);
	}

	// ************************************************************************
	// * Helper methods
	// ************************************************************************
	
	@Override
	public void initHeader() {
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleText(R.string.edit_account);
	}

	private void setPhoneNumber(String rawNumber) {
		// Every phone value shown passes through normalizeAndFormat, so the field always shows the
		// formatted form rather than the raw stored digits.
		mPhoneNumberEdit.setText(airGPhoneNumber.normalizeAndFormat(this, rawNumber));
	}
	
	private void initViews() {

		initChangePasswordButton();
		initResetHooktIDButton();
		initFacebookButton();
		
		// update and validate when focus is lost
		
		// phone number
		mPhoneNumberEdit = (EditTextEx)findViewById(R.id.phone_number);
		// The tag holds the view's own id; the editor, key and save-dialog handlers switch on it
		// to pick the matching update method.
		mPhoneNumberEdit.setTag(Integer.valueOf(R.id.phone_number));
		String rawNumber = SessionPreferences.getUserPhoneNumber(this);
		setPhoneNumber(rawNumber);
		
		// One timestamp is taken so that the phone and email lock checks compare against the same
		// moment.
		final long timeNow = System.currentTimeMillis();
		// Shared by all three fields: losing focus starts validateChanges, which may ask whether
		// to save.
		final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					validateChanges((EditTextEx)view);
				}
			}
		};

		final long pendingTimestamp = SessionPreferences.getPhonePendingSince(this);
		final long pendingExpires = pendingTimestamp + airGConstant.UPDATE_PENDING_VALIDITY_PERIOD_MSEC;
		// The field stays locked while a change is pending. For example, pending since 1000 with a
		// validity period of 5000 gives an expiry of 6000: at 5999 it is disabled, and at 6000 it
		// becomes editable because the test is <=.
		final boolean canEdit = (pendingExpires <= timeNow);
		mPhoneNumberEdit.setEnabled(canEdit);
		mPhoneNumberEdit.setFocusable(canEdit);
		mPhoneNumberEdit.setOnEditorActionListener(this);
		mPhoneNumberEdit.setOnKeyListener(this);
		mPhoneNumberEdit.setResetOnFocusChange(false);
		mPhoneNumberEdit.setOnFocusChangeListener(focusChangeListener);
		
		airGLogger.d("phone pending since: %d\texpires: %s\tnow: %d", pendingTimestamp, pendingExpires, timeNow);

		// email address
		mEmailEdit = (EditTextEx)findViewById(R.id.email_address);
		mEmailEdit.setTag(Integer.valueOf(R.id.email_address));
		mEmailEdit.setText(SessionPreferences.getUserEmail(this));

		final long pendingTimestampEmail = SessionPreferences.getEmailPendingSince(this);
		final long pendingExpiresEmail = pendingTimestampEmail + airGConstant.UPDATE_PENDING_VALIDITY_PERIOD_MSEC;
		// Same lock rule as the phone number, using the email's own pending timestamp.
		final boolean canEditEmail = (pendingExpiresEmail <= timeNow);
		
		mEmailEdit.setEnabled(canEditEmail);
		mEmailEdit.setFocusable(canEditEmail);
		mEmailEdit.setOnEditorActionListener(this);
		mEmailEdit.setOnKeyListener(this);
		mEmailEdit.setResetOnFocusChange(false);
		mEmailEdit.setOnFocusChangeListener(focusChangeListener);

		airGLogger.d("email pending since: %d\texpires: %s\tnow: %d", pendingTimestampEmail, pendingExpiresEmail, timeNow);
		
		// display name
		mDisplayNameEdit = (EditTextEx)findViewById(R.id.display_name);
		mDisplayNameEdit.setTag(Integer.valueOf(R.id.display_name));
		mDisplayNameEdit.setText(SessionPreferences.getUserDisplayName(this));
		mDisplayNameEdit.setOnEditorActionListener(this);
		mDisplayNameEdit.setOnKeyListener(this);
		mDisplayNameEdit.setResetOnFocusChange(false);
		mDisplayNameEdit.setOnFocusChangeListener(focusChangeListener);
		// The input cap of 24 matches the upper length bound that displaynameValid reports.
		mDisplayNameEdit.setMaxLength(24);
	}
	
	// ==============================================================
	// = Support popup logic 
	// ==============================================================

	private synchronized void onFailedAttempt() {
		// Pre-increment: a count of 2 becomes 3 here and triggers the popup on this same failure.
		if (++mFailedAttempts >= MAX_FAILED_ATTEMPTS_BEFORE_SUPPORT_POPUP) {
			showSupportPopup();
		}
	}
	
	private void showSupportPopup() {
		// The support number resource is formatted and substituted into the popup message.
		final String phoneNumber = AppHelper.getFormattedPhoneNumber(this, airGString.getStringResource(getResources(), R.string.support_phone_number));
		airGDialog.buildSimpleDialog(
				this, 
				R.string.need_support,
				R.string.cant_deliver_sms_call_support,
				new String [] {phoneNumber},
				true, true);
	}

	// ==============================================================
	// = general popup logic 
	// ==============================================================

	private void showNoChangePopup() {
		airGDialog.buildSimpleDialog(this, R.string.edit_account, R.string.no_change_made, true, true);
	}
	
	private void unexpectedError() {
		airGDialog.buildSimpleDialog(this, R.string.unexpected_error, R.string.unable_to_perform_try_later, true, true);
	}
	
	// ==============================================================
	// = Facebook 
	// ==============================================================

	private void updateFacebookButton() {
		// Called both at startup and after a successful code 330 reply, so the button reflects the
		// stored id. It is disabled and relabelled once linked.
		final String fbid = SessionPreferences.getFacebookId(this);
		mFacebookConnected = (fbid != null);
		
		mFacebookButton = (Button)findViewById(R.id.facebook_button);
		mFacebookButton.setEnabled(!mFacebookConnected);
		mFacebookButton.setText(mFacebookConnected ? R.string.connected_facebook : R.string.connect_facebook);
	}

	private void initFacebookButton() {
		updateFacebookButton();
		
		// The click handler is attached only when not yet linked; a linked account gets a disabled
		// button with no listener.
		if (!mFacebookConnected) {
			mFacebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					connectWithFacebook();
				}
			});
		}
	}
	
	private void connectWithFacebook() {
		// Analytics event for the start; completion and cancel are logged in
		// FBAuthListener.onComplete and onActivityResult.
		Flurry.startFacebookConnect();
		
		mFacebookSession = new Facebook("YOUR_FACEBOOK_APP_ID");
		// The login activity returns through onActivityResult with this request code, which hands
		// the data to authorizeCallback; only then does FBAuthListener fire.
		mFacebookSession.authorize(EditAccount.this, airGConstant.FB_PERMISSIONS, R.integer.request_connect_facebook, new FBAuthListener());
	}

	/**
	 * Receives the outcome of the Facebook login dialog. Success loads the profile; failure or
	 * cancel only shows a toast.
	 */
	private class FBAuthListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			Flurry.completeFacebookConnect();
			
			// Progress dialog id 330 is the same id that onThrow hides on failure.
			mBaseActivityHelper.showProgressDialog(R.string.connecting_facebook, 330);
			
			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebookSession);
			// AsyncFacebookRunner performs the request on its own thread, so FBProfileLoadListener
			// callbacks do not run on the UI thread.
			asyncRunner.request("/me", new FBProfileLoadListener());
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Toast.makeText(EditAccount.this, R.string.facebook_auth_failed, Toast.LENGTH_LONG).show();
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

	}

	/**
	 * Turns the /me response into a Facebook id and forwards it to the server. Every failure path
	 * funnels into onThrow.
	 */
	private class FBProfileLoadListener implements AsyncFacebookRunner.RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			try {
				// Any Throwable, including a response that FacebookContact cannot parse, is routed
				// to onThrow instead of escaping the background thread.
				FacebookContact me = new FacebookContact(response);
				mFacebookId = me.getId();
				
				// Passes the id on together with the session's access token under code 330.
				sendFacebookId(mFacebookId);
			} catch (Throwable t) {
				onThrow(t);
			}
		}

		/**
		 * The UI work is posted with runOnUiThread because this runs on the runner's thread;
		 * logging happens directly.
		 */
		private void onThrow(Throwable t) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBaseActivityHelper.hideProgressDialog(330);
					Toast.makeText(EditAccount.this, R.string.facebook_auth_failed, Toast.LENGTH_LONG).show();
				}
			});
			
			airGLogger.e(t);
		}
		
		@Override
		public void onIOException(IOException e, Object state) {
			// All four request error callbacks share the same handling through onThrow.
			onThrow(e);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			onThrow(e);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			onThrow(e);
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			onThrow(e);
		}
		
	}

	// ==============================================================
	// = Account buttons
	// ==============================================================

	private void initChangePasswordButton() {
		Button changePasswordButton = (Button)findViewById(R.id.change_password_btn);
		changePasswordButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Started for a result with its own request code; onActivityResult here reacts
				// only to the Facebook request code.
				BaseActivityHelper.startActivityForResult(EditAccount.this, ChangePasswordScreen.class, null, R.integer.request_change_password);
			}
		});
	}
	
	private void initResetHooktIDButton() {
		mResetHooktIdButton = (Button)findViewById(R.id.reset_hooktid_button);
		// The label embeds the current IM id, so it is set now and again after a successful reset
		// (code 317).
		setResetHooktIdButtonText();
		
		mResetHooktIdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetHooktId();
			}
			
		});
	}
	
	private void setResetHooktIdButtonText() {
		// The IM id from preferences is formatted into the reset_hookt_id_format string.
		String hookdId = SessionPreferences.getUserIMId(this);
		String buttonTitle = airGString.getStringResource(getResources(), R.string.reset_hookt_id_format, new String [] {hookdId});
		mResetHooktIdButton.setText(buttonTitle);
	}

	/**
	 * Called when the new phone number was entered. 
	 * Validates and updates the new setting and alerts the user when fields are not valid.
	 */
	private void updatePhoneNumber() {
		// A missing stored number aborts with a generic error popup and sends no request.
		String currentNumber = SessionPreferences.getUserPhoneNumber(this);
		if (currentNumber == null) {
			airGLogger.e("getUserPhoneNumber returned null");
			unexpectedError();
			return;
		}
		
		final String newValue = mPhoneNumberEdit.getText().toString().trim();
	
		// Compared with isSameNumber rather than plain equals, so a newly typed entry that matches
		// the stored number counts as no change.
		final boolean same = airGPhoneNumber.isSameNumber(this, currentNumber, newValue);
		if (same) {
			showNoChangePopup();
			return;
		}
		
		if (phoneNumberValid(newValue)) {
			
			// The field is reformatted before the confirmation dialog, while the raw trimmed
			// newValue is what gets sent.
			mPhoneNumberEdit.setText(airGPhoneNumber.normalizeAndFormat(this, newValue));
			
			final DialogInterface.OnClickListener submitListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Progress dialog and message both use code 322; the reply is handled in the
					// 322 case of handleIncomingMessage.
					mBaseActivityHelper.showProgressDialog(R.string.updating_phone_number, 322);
					
					Bundle messageData = new Bundle();
					messageData.putString("phonenumber", newValue);
					AppHelper.sendMessage(mBaseActivityHelper, 322, messageData);
				}
			};
			
			final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// set to current value
					setPhoneNumber(currentNumber);
				}
			};
			
			airGDialog.buildTwoButtonDialog(
					this, 
					R.string.edit_account, 
					R.string.verify_phone_follow_sms_link, 
					android.R.string.ok, 
					submitListener, 
					android.R.string.cancel, 
					cancelListener, 
					true, 
					true, 
					true);
		} else {
			// phoneNumberValid has already shown its dialog; this failure also counts toward the
			// support popup.
			onFailedAttempt();
			
			// set to current value
			setPhoneNumber(currentNumber);
		}
	}
	
	/**
	 * Called when the new email address was entered. 
	 * Validates and updates the new setting and alerts the user when fields are not valid.
	 */
	private void updateEmail() {
		
		String currentValue = SessionPreferences.getUserEmail(this);
		// A missing stored email is treated as "", so any non-empty entry counts as a change.
		final String currentEmail = (currentValue == null) ? "" : currentValue;
		final String newValue = mEmailEdit.getText().toString().trim();
		
		if (currentEmail.equals(newValue)) {
			showNoChangePopup();
			return;
		}
		
		// invalid addresses are reverted to the current value
		if (!emailValid(newValue)) {
			// emailValid has already shown its dialog. Email failures do not touch the support
			// counter.
			mEmailEdit.setText(currentEmail);
		} else {
			final DialogInterface.OnClickListener submitListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Progress dialog and message both use code 329, matched in
					// handleIncomingMessage.
					mBaseActivityHelper.showProgressDialog(R.string.updating_email_address, 329);
					Bundle messageData = new Bundle();
					messageData.putString("email", newValue);
					AppHelper.sendMessage(mBaseActivityHelper, 329, messageData);
				}
			};
			
			final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// set to current value
					mEmailEdit.setText(currentEmail);		
				}
			};
			
			airGDialog.buildTwoButtonDialog(
					this, 
					R.string.edit_account, 
					R.string.verify_email_follow_link, 
					android.R.string.ok, submitListener, 
					android.R.string.cancel, cancelListener, 
					true, 
					true, 
					true);
		}
	}
	
	private void updateDisplayName() {
		String currentDisplayName = SessionPreferences.getUserDisplayName(this);
		// A missing stored name aborts with a generic error popup and sends no request.
		if (currentDisplayName == null) {
			unexpectedError();
			airGLogger.e("getUserDisplayName returned null");
			return;
		}
		
		final String newValue = mDisplayNameEdit.getText().toString().trim();
		
		if (currentDisplayName.equals(newValue)) {
			showNoChangePopup();
			return;
		}

		// Unlike phone and email, a valid display name is sent at once with code 308, with no
		// confirmation dialog.
		if (displaynameValid(newValue)) {
			mBaseActivityHelper.showProgressDialog(R.string.updating_display_name, 308);
			
			Bundle messageData = new Bundle();
			messageData.putString("display", newValue);
			AppHelper.sendMessage(mBaseActivityHelper, 308, messageData);
		} else {
			// set to current value
			mDisplayNameEdit.setText(currentDisplayName);		
		}
	}
	
	private void sendFacebookId(String facebookId) {
		Bundle messageData = new Bundle();
		messageData.putString("facebookId", facebookId);
		// mFacebookSession is set by connectWithFacebook before this path can be reached.
		messageData.putString("facebookToken", mFacebookSession.getAccessToken());
		AppHelper.sendMessage(mBaseActivityHelper, 330, messageData);
	}
	
	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
		
		// Stays true for the listed codes; the default case returns false so the caller can tell
		// the message was not consumed here.
		boolean bHandled = true;
		
		switch (message.getType()) {
			case 330: {
				if (message.isSuccess()) {
					updateFacebookButton();
					// Tells the launching activity that the Facebook link succeeded.
					setResult(Activity.RESULT_OK);
					
					// After linking, sends code 320 with the id, token and token expiry.
					if (mFacebookSession != null) {
						Bundle findFriendData = new Bundle();
						findFriendData.putString("facebookId", mFacebookId);
						findFriendData.putString("facebookToken", mFacebookSession.getAccessToken());
						findFriendData.putLong("facebookExpire", mFacebookSession.getAccessExpires());
						
						AppHelper.sendMessage(mBaseActivityHelper, 320, findFriendData);
					}
				} else {
					airGDialog.buildSimpleDialog(this, R.string.facebook_failed_try_later, R.string.connect_facebook, true, true);
					// On failure the result code passed to the launching activity is the resource
					// integer result_facebook_connect_failed.
					setResult(R.integer.result_facebook_connect_failed);
				}
				
				break;
			}
			case 308: {
				if (message.isSuccess()) {
					// The field is reloaded from preferences rather than from the typed value, so
					// it shows what was actually stored.
					String updatedDisplayName = SessionPreferences.getUserDisplayName(this);
					mDisplayNameEdit.setText(updatedDisplayName);
					Toast.makeText(this, R.string.display_name_updated, Toast.LENGTH_LONG).show();
				} else {
					airGDialog.buildSimpleDialog(this, R.string.update_failed, R.string.display_name_update_failed, true, true);
				}
				break;
			}
			case 322: {
				if (message.isSuccess()) {
					
					String updatedPhoneNumber = SessionPreferences.getUserPhoneNumber(this);
					setPhoneNumber(updatedPhoneNumber);
					Toast.makeText(this, R.string.phone_number_updated, Toast.LENGTH_LONG).show();
					
					// disable until acquired
					mPhoneNumberEdit.setEnabled(false);
					mPhoneNumberEdit.setFocusable(false);
				} else {
					airGDialog.buildSimpleDialog(this, R.string.update_failed, R.string.phone_number_update_failed, true, true);
					// Server rejections count toward the support popup, just like local validation
					// failures.
					onFailedAttempt();
				}
				break;
			}
			case 329: {
				if (message.isSuccess()) {
					
					String updatedEmail = SessionPreferences.getUserEmail(this);
					// The field is refreshed from stored preferences, and the lines below lock it
					// as in the phone case.
					mEmailEdit.setText(updatedEmail);
					Toast.makeText(this, R.string.email_address_updated, Toast.LENGTH_LONG).show();	
					
					// disable until acquired
					mEmailEdit.setEnabled(false);
					mEmailEdit.setFocusable(false);
				} else {
					airGDialog.buildSimpleDialog(this, R.string.update_failed, R.string.email_address_update_failed, true, true);
				}
				break;
			}
			case 317: {
				if (message.isSuccess()) {
					Toast.makeText(this, R.string.hookt_id_reset, Toast.LENGTH_LONG).show();
					// The IM id changed, so the button label is rebuilt from preferences.
					setResetHooktIdButtonText();
				} else {
					airGDialog.buildSimpleDialog(this, R.string.reset_failed, R.string.hookt_id_reset_failed, true, true);
				}
				break;
			}
			default: {
				bHandled = false;
				break;
			}
		}
		
		return bHandled;
	}

	// ==============================================================
	// Reset
	// ==============================================================

	private void resetHooktId() {
		// The reset is sent only after the user confirms the warning dialog.
		final DialogInterface.OnClickListener positveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mBaseActivityHelper.showProgressDialog(R.string.resetting_hookt_id, 317);
				// Code 317 carries no data bundle; the reply is handled in the 317 case of
				// handleIncomingMessage.
				AppHelper.sendMessage(mBaseActivityHelper, 317, null);
			}
		};
		
		airGDialog.buildDialog(this, R.string.reset_hookt_id, R.string.reset_hookt_id_warning, android.R.string.ok, positveListener, android.R.string.cancel, true, false, true);
	}

	// ==============================================================
	// Validation logic
	// ==============================================================

	private boolean displaynameValid(String newValue) {
		
		// The length decides which message is shown. For example, "A" (length 1) or a 25-character
		// name gets the length message with bounds 2 and 24; a length-5 name that
		// isValidDisplayName rejects gets the characters message instead.
		final int len = newValue.length();
		final boolean valid = AppHelper.isValidDisplayName(newValue);
		
		if (!valid) {
			if (len >= 2 && len <= 24) {
				airGDialog.buildSimpleDialog(this, R.string.invalid_nickname, R.string.display_name_validation_chars, true, true);
			} else {
				airGDialog.buildSimpleDialog(this, R.string.invalid_nickname, R.string.display_name_validation_length, 
					new String[]{
						String.valueOf(2),
						String.valueOf(24)
					}, true, true);
			}
		}
		
		return valid;
	}
	
	private boolean phoneNumberValid(String newValue) {
	
		// The dialog is shown here, so callers only revert the field and, for the phone number,
		// count the failure.
		boolean valid = airGPhoneNumber.isValidPhoneNumber(this, newValue);
		
		if (!valid) {
			airGDialog.buildSimpleDialog(this, R.string.invalid_phone_number, R.string.phone_number_validation, true, true);
		}
		
		return valid;
	}

	private boolean emailValid(String newValue) {
		// Shows its own dialog on failure; updateEmail then only reverts the field.
		boolean bValid = AppHelper.isValidEmail(newValue);
		if (!bValid) {
			airGDialog.buildSimpleDialog(this, R.string.invalid_email_address, R.string.email_address_validation, true, true);
		}
		
		return bValid;
	}
	
	// ==============================================================
	// Dirty state handling
	// ==============================================================

	private void validateChanges(final EditTextEx editTextEx) {
		
		if (null != editTextEx) {
			// Empty text, or text equal to the field's original text, just resets the field and
			// asks nothing.
			final String newValue = airGString.trimString(editTextEx.getText());
			if (!airGString.isDefined(newValue) || newValue.equals(editTextEx.getOriginalText())) {
				editTextEx.reset();
			} else {
				
				final DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tag is read when Save is clicked and routes to the same update
						// methods as Enter or Done.
						Integer editTextExId = (editTextEx.getTag() == null) ? null : (Integer)editTextEx.getTag();
						
						if (null != editTextExId) {
							switch (editTextExId) {
								case R.id.display_name: {
									updateDisplayName();
									break;
								}
								
								case R.id.phone_number: {
									updatePhoneNumber();
									break;
								}
								
								case R.id.email_address: {
									updateEmail();
									break;
								}
							}
						}
					}
				};
				
				// The dialog has only a Save button; dismissing it with back or a tap outside
				// resets the field.
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						editTextEx.reset();
					}
				};

				Dialog dialog = airGDialog.buildDialog(this, R.string.save_changes, R.string.like_to_save_changes, R.string.save, saveListener, true, false, false);
				dialog.setOnCancelListener(cancelListener);
				dialog.show();
				
			}
		}
	}

	// ==============================================================
	// Activity result handling
	// ==============================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the Facebook request is handled. OK hands the data to the SDK, which fires
		// FBAuthListener; Cancel records an analytics event.
		if (requestCode == R.integer.request_connect_facebook) {
			if (resultCode == Activity.RESULT_OK) {
				mFacebookSession.authorizeCallback(requestCode, resultCode, data);
			}
			
			if (resultCode == Activity.RESULT_CANCELED) {
				Flurry.cancelFacebookConnect();
			}
		}
	}

	// ==============================================================
	//  TextView.OnEditorActionListener implementation
	// ==============================================================

	/* (non-Javadoc)
	 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onEditorAction(TextView src, int actionID, KeyEvent event) {

		boolean bHandled = true;
		
		// A null event comes from the soft keyboard; with a hardware key, only key-up acts, and
		// key-down is still reported as handled.
		if (event != null && KeyEvent.ACTION_UP != event.getAction()) {
			// events other than key-up are consumed without action
		} else {
			
			// IME_NULL accompanies Enter on a hardware keyboard; other IME actions are left
			// unhandled.
			if (EditorInfo.IME_ACTION_DONE == actionID || EditorInfo.IME_NULL == actionID) {
			
				InputMethodManager imm = airGAndroidOS.getInputMethodManager(this);
				// The keyboard is hidden before the update runs, so any validation or confirmation
				// dialog is not covered by it.
				imm.hideSoftInputFromWindow(src.getWindowToken(), 0);
				
				// we can safely assume this is an editview 
				Object tag = src.getTag();
				if (null != tag && tag instanceof Integer) {
					int id = (Integer)tag;

					switch (id) {
						
						case R.id.display_name: {
							updateDisplayName();
							break;
						}
						
						case R.id.phone_number: {
							updatePhoneNumber();
							break;
						}
						
						case R.id.email_address: {
							updateEmail();
							break;
						}
						default:
							// A tag that names none of the three fields leaves the action
							// unhandled.
							bHandled = false;
					}
				} else {
					// unknown source...
					bHandled = false;
				}
			} else {
				bHandled = false;
			}
		}
		
		return bHandled;
	}

	// ==============================================================
	//  On-key listener
	// ==============================================================

	/* (non-Javadoc)
	 * @see android.view.View.OnKeyListener#onKey(android.view.View, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKey(View src, int keyCode, KeyEvent event) {
		boolean bHandled = false;
		
		// Only an Enter key-up triggers an update; Enter key-down and all other keys return false
		// and pass through to the view.
		if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
			
			// we can safely assume this is an editview 
			Object tag = src.getTag();
			if (null != tag && tag instanceof Integer) {
				int id = (Integer)tag;

				switch (id) {
					
					case R.id.display_name: {
						updateDisplayName();
						break;
					}
					
					case R.id.phone_number: {
						updatePhoneNumber();
						break;
					}
					
					case R.id.email_address: {
						updateEmail();
						break;
					}
					default:
						// An unknown id returns at once, skipping the bHandled assignment below.
						return false;
				}
				
				// Reached only after one of the three update methods ran.
				bHandled = true;
			}
		}
		
		return bHandled;
	}
}
