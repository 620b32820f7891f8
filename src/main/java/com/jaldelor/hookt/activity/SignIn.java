package com.jaldelor.hookt.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

/**
 * Activity wrapping the signIn page.
 * 
 */
public class SignIn extends BaseActivity {

	public static final String EXTRA_ID = "id";
	public static final String EXTRA_PASSWORD = "password";
	public static final String EXTRA_FORM_VALIDATION = "formValidation";
	/**
	 * Holds the id text when the user leaves with the back key or back button. It is null
	 * otherwise, and is reset on create, on resume and on any other key press.
	 */
	public static String sSignInAttempt = null;

	private Button mForgotPasswordButton;
	private Button mSigninButton;
	private CheckBox mRememberMeCheckBox;
	private EditText mIdEditTextField;
	private EditText mPasswordEditTextField;
	private AuthenticationIDType mAuthIdType;
	private boolean mFormValid;

	/**
	 * Flag to denote type of id, or invalid id, with respect to accepted
	 * authentication types.
	 */
	private enum AuthenticationIDType {
		Phone, Email, Invalid
	}

	// ==================================================================================
	// Activity Lifecycle Methods
	// ==================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Flurry.startSignIn();

		setContentView(R.layout.sign_in);
		// Each visit to sign-in resets ForgotPassword's static support dialog counter.
		ForgotPassword.sSupportDialogCounter = 0;

		sSignInAttempt = null;
		mFormValid = true;
		initViews();
	}

	@Override
	protected void onResume() {
		sSignInAttempt = null;
		super.onResume();
	}

	/**
	 * Restores form state from bundle.
	 * 
	 * @param savedInstanceState
	 *            Activity state bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		String tmp = savedInstanceState.getString(EXTRA_ID);
		if (null != tmp) {
			mIdEditTextField.setText(tmp);
		}

		tmp = savedInstanceState.getString(EXTRA_PASSWORD);
		if (null != tmp) {
			mPasswordEditTextField.setText(tmp);
		}

		if (!savedInstanceState.getBoolean(EXTRA_FORM_VALIDATION)) {
			// user clicked submit; we need to display why it's bad
			validateForm();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_ID, mIdEditTextField.getText().toString());
		outState.putString(EXTRA_PASSWORD, mPasswordEditTextField.getText()
				.toString());
		outState.putBoolean(EXTRA_FORM_VALIDATION, mFormValid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (null != intent) {
			if (requestCode == R.integer.request_send_password_reset_link) {
				String resetTarget = intent
						.getStringExtra("forgotPasswordInitValue");

				final String id = mIdEditTextField.getText().toString();
				// only set the "id" box if it's pointing at something.
				if (null != resetTarget && !airGString.isDefined(id)) {
					mIdEditTextField.setText(resetTarget);
				}
			}
		}
	}

	// ==================================================================================
	// BaseActivity Overrides
	// ==================================================================================

	/**
	 * Resets the explicit sign in attempt before passing the key on.
	 * 
	 * @param keyCode
	 *            Which key was pressed.
	 * @return true if consumed, false if let through.
	 */
	@Override
	public boolean onKeyPressed(final int keyCode) {
		sSignInAttempt = null;
		return super.onKeyPressed(keyCode);
	}

	/**
	 * Records the entered id as an explicit sign in attempt and cancels.
	 * 
	 * @return true if consumed, false if let through.
	 */
	@Override
	public boolean onBackKeyPressed() {
		sSignInAttempt = mIdEditTextField.getText().toString();
		setResult(RESULT_CANCELED);
		return super.onBackKeyPressed();
	}

	/**
	 * Initialize header field.
	 */
	@Override
	public void initHeader() {
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleText(R.string.sign_in);
	}

	/**
	 * Initialize views and listeners. Check for auto sign up (assume account
	 * exists) errors, and populate the sign in dialog appropriately.
	 */
	private void initViews() {
		// normal init
		final View signInInputFields = findViewById(R.id.signInInputContainer)
				.findViewById(R.id.signInInputFields);
		mIdEditTextField = (EditText) signInInputFields
				.findViewById(R.id.signInEditTextFieldId);
		mIdEditTextField
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						// When focus leaves the id field, a valid phone number is rewritten in
						// formatted form. Emails and unrecognised text are left as typed.
						if (!hasFocus) {
							final String id = mIdEditTextField.getText()
									.toString();
							// Only format if we can normalize the number
							if (airGPhoneNumber.isValidPhoneNumber(SignIn.this,
									id)) {
								final String formattedNumber = airGPhoneNumber
										.normalizeAndFormat(SignIn.this, id);
								mIdEditTextField.setText(formattedNumber);
							}
						}
					}
				});

		mPasswordEditTextField = (EditText) signInInputFields
				.findViewById(R.id.signInEditTextFieldPassword);
		mPasswordEditTextField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Submit on the keyboard's Done action, or on actionId IME_NULL (Enter key)
						// when the event is missing or a key-down. Acting only on key-down keeps one
						// Enter press from submitting twice.
						if ((actionId == EditorInfo.IME_ACTION_DONE)
								|| ((actionId == EditorInfo.IME_NULL) && (event == null || event
										.getAction() == KeyEvent.ACTION_DOWN))) {
							handleSignIn();
							return true;
						}
						return false;
					}
				});

		// prefill the form with stored account data
		final AccountData autoAccData = DevicePreferences
				.getAccountData(this);
		// The stored credential and password are each prefilled only when present.
		if (null != autoAccData) {
			final String credential = autoAccData.getCredential();
			if (null != credential) {
				mIdEditTextField.setText(credential);
			}

			if (null != autoAccData.getPassword()) {
				mPasswordEditTextField.setText(autoAccData.getPassword());
			}
		}

		// do the rest
		final View signInButtonForgotPasswordContainer = signInInputFields
				.findViewById(R.id.signInButtonForgotPasswordContainer);
		mForgotPasswordButton = (Button) signInButtonForgotPasswordContainer
				.findViewById(R.id.signInButtonForgotPassword);

		mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleForgotPassword();
			}
		});

		// setup the remember me checkbox
		mRememberMeCheckBox = (CheckBox) findViewById(R.id.rememberMeCheckBox);
		// The stored value is applied before the change listener is attached, so this initial
		// setChecked() does not write the preference back.
		mRememberMeCheckBox
				.setChecked(DevicePreferences.getRememberMe(this));

		final AccountData ad = DevicePreferences.getAccountData(this);
		if (null != ad && ad.isAutoPassword()) {
			// auto password accounts always sign in with remember me
			mRememberMeCheckBox.setVisibility(View.GONE);
		}

		// set persistent value upon click
		mRememberMeCheckBox
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						DevicePreferences
								.setRememberMe(SignIn.this, isChecked);
					}
				});
		// main sign in button
		mSigninButton = (Button) findViewById(R.id.signInButton);
		mSigninButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSignIn();
			}
		});

		final Button backButton = (Button) findViewById(R.id.signInBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sSignInAttempt = mIdEditTextField.getText().toString();
				finish();
			}
		});

		// detect auto sign up errors
		final boolean autoSignUpErrorAccExists = getIntent()
				.getBooleanExtra("autoSignUpAccExists", false);

		// When auto sign up found an existing account, prefill the id with the device number, but
		// only if it is defined and valid. The Google account is used only when that valid number
		// formats to an empty string.
		if (autoSignUpErrorAccExists) {
			String tmpPhoneNumber = airGPhoneNumber.getDeviceNumber(this);

			if (airGString.isDefined(tmpPhoneNumber)) {
				if (airGPhoneNumber.isValidPhoneNumber(this, tmpPhoneNumber)) {

					// start by formatting
					tmpPhoneNumber = airGPhoneNumber.normalizeAndFormat(this,
							tmpPhoneNumber);

					if (!TextUtils.isEmpty(tmpPhoneNumber)) {
						mIdEditTextField.setText(tmpPhoneNumber);
					} else {
						// attempt to get the gmail account email if the
						// formatted number was empty
						final String gmail = airGAndroidOS
								.getFirstGoogleAccount(this);
						if (!TextUtils.isEmpty(gmail)) {
							mIdEditTextField.setText(gmail);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
		boolean handled = true;

		switch (message.getType()) {

		case GlobalMessage.BG_APP_MSG_SIGN_IN: {
			if (message.isSuccess()) {
				Flurry.completeSignIn();
				AccountPreferences.initializeAccountPreferences(this,
						SessionPreferences.getUserId(this),
						System.currentTimeMillis(), false);
				setResult(RESULT_OK);
				finish();
			} else {
				loginFailed(message.getCode());
			}

			// The progress dialog shown under type BG_APP_MSG_SIGN_IN in sendSignInMessage() is
			// hidden on both success and failure.
			mBaseActivityHelper
					.hideProgressDialog(GlobalMessage.BG_APP_MSG_SIGN_IN);
		}
		break;

		// These types are reported as network errors. They must also hide the BG_APP_MSG_SIGN_IN
		// progress dialog, or it would stay on screen.
		case GlobalMessage.MSG_SERVICE_ERROR:
		case GlobalMessage.MSG_NO_NETWORK_CONNECTION:
		case GlobalMessage.MSG_SSL_CONNECTION_ERROR: {
			mBaseActivityHelper
					.hideProgressDialog(GlobalMessage.BG_APP_MSG_SIGN_IN);

			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT)
					.show();
		}
		break;

		default:
			// Unlisted types return false so they are left for other handlers.
			handled = false;
		}

		return handled;
	}

	// ======================================================================
	// Private Helpers
	// ======================================================================

	private void handleSignIn() {
		// validateId() sets the type during validateForm(). Resetting it first stops a type from
		// an earlier attempt from surviving a failed validation.
		mAuthIdType = AuthenticationIDType.Invalid;

		if (validateForm()) {
			// Read the fields only after validateForm(), because validateId() may have rewritten a
			// phone id in the field to its normalized, formatted form.
			String id = mIdEditTextField.getText().toString();
			String password = mPasswordEditTextField.getText().toString();

			final AccountData ad = DevicePreferences
					.getAccountData(this);
			if (null != ad && ad.isAutoPassword()) {
				// auto password accounts always sign in with remember me
				mRememberMeCheckBox.setChecked(true);
			}

			final boolean rememberMe = mRememberMeCheckBox.isChecked();

			switch (mAuthIdType) {
			case Phone:
				sendSignInMessage(id, "phonenumber",
						password, rememberMe);
				airGView.hideSoftKeyboard(mIdEditTextField, this, 0);
				break;
			case Email:
				sendSignInMessage(id, "email", password,
						rememberMe);
				airGView.hideSoftKeyboard(mIdEditTextField, this, 0);
				break;
			default:
				airGDialog
						.buildSimpleDialog(this, R.string.invalid_id,
								R.string.user_id_validation, false, true);
				break;
			}
		}
	}

	// ======================================================================

	private void handleForgotPassword() {
		String id = mIdEditTextField.getText().toString();
		Bundle b = null;

		if (null != id) {
			b = new Bundle();
			// The key "forgotPasswordInitValue" is the same one read back in onActivityResult().
			b.putString("forgotPasswordInitValue", id);
		}
		BaseActivityHelper.startActivityForResult(this, ForgotPassword.class,
				b, R.integer.request_send_password_reset_link);
	}

	// ======================================================================

	private boolean validateId(String id) {
		boolean valid = false;

		boolean isValidEmail = AppHelper.isValidEmail(id);

		boolean isValidPhoneNumber = airGPhoneNumber.isValidPhoneNumber(this,
				id);

		// This method shows its own dialog when the id is invalid, so callers show nothing more.
		if ((!isValidEmail) && (!isValidPhoneNumber)) {
			airGDialog.buildSimpleDialog(this, R.string.invalid_id,
					R.string.user_id_validation, false, true);
			mAuthIdType = AuthenticationIDType.Invalid;
		} else {
			// Phone takes precedence when the id passes both checks. The field is updated so the
			// user sees the id that will be sent.
			if (isValidPhoneNumber) {
				// Set the number as trimmed and formatted
				id = airGPhoneNumber.normalizeAndFormat(this, id);
				mIdEditTextField.setText(id);
				mAuthIdType = AuthenticationIDType.Phone;
			} else {
				mAuthIdType = AuthenticationIDType.Email;
			}

			valid = true;
		}

		return valid;
	}

	// ======================================================================

	private boolean validatePassword(String password) {
		boolean valid = true;
		int passwordLength = password.length();

		// The range 6 to 20 is inclusive, so 5 characters fail and 20 pass. The "6" and "20"
		// dialog arguments must be kept in step with these bounds.
		if ((passwordLength < 6) || (passwordLength > 20)) {
			airGDialog.buildSimpleDialog(this, R.string.invalid_password,
					R.string.password_validation_length, new String[] { "6",
							"20" }, false, true);
			valid = false;
		}

		return valid;
	}

	// ======================================================================

	private boolean validateForm() {
		boolean valid = false;
		boolean validFlag = true;
		String password = mPasswordEditTextField.getText().toString();
		String id = mIdEditTextField.getText().toString();

		// An empty id shows the generic cannot-sign-in dialog. mFormValid is left unchanged on
		// this path.
		if ((null == password) || (!airGString.isDefined(id))) {
			airGDialog.buildSimpleDialog(this, R.string.cannot_sign_in_title,
					R.string.cannot_sign_in, true, true);
		} else {
			// with fast failure logic
			mFormValid = ((!validateId(id)) || (!validatePassword(password))) ? false
					: validFlag;
			valid = mFormValid;
		}
		return valid;
	}

	// ======================================================================

	private void sendSignInMessage(String id, String idTypeKey,
			String password, boolean rememberMe) {
		final Bundle data = new Bundle();
		// idTypeKey is "phonenumber" or "email", so the server receives the id under a key naming
		// its type.
		data.putString(idTypeKey, id);
		data.putString("password", password);

		data.putBoolean("remember_me", rememberMe);

		// The progress dialog is shown under the same type BG_APP_MSG_SIGN_IN that
		// handleIncomingMessage() uses to hide it.
		mBaseActivityHelper.showProgressDialog(R.string.signing_in,
				GlobalMessage.BG_APP_MSG_SIGN_IN);
		AppHelper.sendMessage(mBaseActivityHelper,
				GlobalMessage.BG_APP_MSG_SIGN_IN, data);

		Flurry.rememberMe(rememberMe);
	}

	// ======================================================================

	private void loginFailed(int responseCode) {
		TextView tv = null;
		switch (responseCode) {

		case R.integer.message_response_code_generic:
			airGDialog.buildSimpleDialog(this, R.string.sign_in,
					R.string.invalid_login_response, true, true);
			break;

		case R.integer.message_response_code_account_invalid:
			// both cases show the same message
		case R.integer.message_response_code_password_invalid:
			airGDialog.buildSimpleDialog(this, R.string.cannot_sign_in_title,
					R.string.cannot_sign_in, true, true);

			break;

		case R.integer.message_response_code_account_locked:
			final Resources res = getResources();
			final String msg = res.getString(R.string.account_lockout);
			final String title = airGString.getStringResource(res, R.string.account_lock_out_title);
			tv = (TextView) airGDialog.buildSimpleDialog(this, title, msg,
					true, true).findViewById(android.R.id.message);
			// Lets links inside the lockout message text be tapped.
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			break;

		case R.integer.message_response_code_over_capacity:
			airGDialog.buildSimpleDialog(this,
					R.string.over_capacity_dialog_title,
					R.string.over_capacity_message, true, true);

			break;

		// This response code shows the upgrade screen instead of a dialog.
		case R.integer.message_response_code_no_soup_for_you:
			showUpgradeScreen();
			break;

		default:
			airGDialog.buildSimpleDialog(this, R.string.sign_in,
					R.string.cant_login_retry, true, true);
			break;
		}
	}

	// ======================================================================

	/**
	 * SignIn is an exception to BaseActivity login required, it must handle an
	 * account not already signed in.
	 * 
	 * @return false.
	 */
	@Override
	public boolean loginRequired() {
		return false;
	}
}
