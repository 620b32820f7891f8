/*
 * Runs the sign-up screen, where the user enters a display name, phone number, email and password.
 * Each field is checked and shown with its own error before a create-account request (type 302) is
 * sent through AppHelper with the field values in a Bundle. A successful 302 reply records
 * analytics, initializes account preferences and sends a find-friends request (323). A successful
 * 320 reply finishes the screen with RESULT_OK. Any Facebook id, token and expiry come from the
 * intent extras, go with both requests, and survive state save and restore along with the typed
 * text.
 */
package com.jaldelor.hookt;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.ui.EditTextEx;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

/**
 * An activity to let the user create a hookt account.
 */
public class CreateAccount extends BaseActivity implements View.OnClickListener {
	/**
	 * EXTRA: A Boolean EXTRA_FORM_VALIDATION to restore the member
	 * mFormValid=true if the form was previously validated
	 */
	public static final String EXTRA_FORM_VALIDATION = "formValidation";

	/**
	 * EXTRA: A String EXTRA_DISPLAY_NAME to restore the UI with pre-filled
	 * DISPLAY_NAME field
	 */
	public static final String EXTRA_DISPLAY_NAME = "name";

	/**
	 * EXTRA: A String EXTRA_PHONE_NUMBER to restore the UI with pre-filled
	 * PHONE_NUMBER field
	 * */
	public static final String EXTRA_PHONE_NUMBER = "number";
	
	/**
	 * EXTRA: A String EXTRA_EMAIL to restore the UI with pre-filled EMAIL
	 * field
	 * */
	public static final String EXTRA_EMAIL = "email";
	
	/**
	 * EXTRA: A long EXTRA_FACEBOOK_EXPIRY to restore the Facebook token
	 * expiry
	 * */
	public static final String EXTRA_FACEBOOK_EXPIRY = "fbexpiry";

	/**
	 * EXTRA: A String EXTRA_FACEBOOK_TOKEN to restore the Facebook token
	 * */
	public static final String EXTRA_FACEBOOK_TOKEN = "fbtoken";

	/**
	 * EXTRA: A String EXTRA_FACEBOOK_ID to restore the Facebook id
	 * */
	public static final String EXTRA_FACEBOOK_ID = "fbid";

	/**
	 * Bound in initViews; every later method assumes these four fields are non-null, so initViews
	 * must run before fillInfo, onResume or any validation.
	 */
	private EditTextEx mDisplayNameEditTextField;
	private EditTextEx mPhoneNumberEditTextField;
	private EditTextEx mEmailEditTextField;
	private EditTextEx mPasswordEditTextField;

	/**
	 * Set only from intent extras or restored state; a null id means the sign-up is not linked to
	 * Facebook, and the token and expiry are then neither saved nor sent.
	 */
	private String mFacebookId;
	private String mFacebookToken;
	private long mFacebookExpiry;

	/**
	 * Result of the last validateForm; it starts true so that a state saved before any submit does
	 * not cause validation on restore.
	 */
	private boolean mFormValid;
	
	/**
	 * Decides which contact field is required: on tablets email is required and phone is optional,
	 * on other devices the reverse.
	 */
	private boolean mTabletDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initViews looks up its views, and fillInfo must follow
		// initViews because it writes into the bound fields.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);

		mTabletDevice = airGAndroidOS.isTabletDevice(this);
		mFormValid = true;
		initViews();
		fillInfo();
		Flurry.startCreateAccount(mFacebookId != null);
	}
	
	@Override
	protected void onResume() {
		// SignIn.sSignInAttempt is shared static state carrying what the user typed on the sign-in
		// screen; text with "@" fills the email field, and other text fills the phone field only
		// if it is a valid number.
		if (airGString.isDefined(SignIn.sSignInAttempt)) {
			if(SignIn.sSignInAttempt.contains("@")) {
				mEmailEditTextField.setText(SignIn.sSignInAttempt);
			}
			else if(airGPhoneNumber.isValidPhoneNumber(this, SignIn.sSignInAttempt)) {
				String formattedStr = airGPhoneNumber.normalizeAndFormat(this, SignIn.sSignInAttempt);
				mPhoneNumberEditTextField.setText(formattedStr);
			}
		}
		// Cleared on every resume so a stale sign-in attempt is applied once and cannot overwrite
		// later edits.
		SignIn.sSignInAttempt = null;
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		String tmp = savedInstanceState.getString(EXTRA_DISPLAY_NAME);
		if (tmp != null) {
			mDisplayNameEditTextField.setText(tmp);
		}
		tmp = savedInstanceState.getString(EXTRA_PHONE_NUMBER);
		if (tmp != null) {
			mPhoneNumberEditTextField.setText(tmp);
		}
		tmp = savedInstanceState.getString(EXTRA_EMAIL);
		if (tmp != null) {
			mEmailEditTextField.setText(tmp);
		}

		mFacebookId = savedInstanceState.getString(EXTRA_FACEBOOK_ID);
		mFacebookToken = savedInstanceState.getString(EXTRA_FACEBOOK_TOKEN);
		// Defaults to -1 when no Facebook data was saved, whereas fillInfo reads the intent extra
		// with the default of 0.
		mFacebookExpiry = savedInstanceState.getLong(EXTRA_FACEBOOK_EXPIRY, -1);
		boolean form = savedInstanceState.getBoolean(EXTRA_FORM_VALIDATION);

		// Re-running validation when the saved form was invalid shows the field error messages
		// again after recreation.
		if (!form) {
			validateForm();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(EXTRA_DISPLAY_NAME, mDisplayNameEditTextField.getText());
		outState.putString(EXTRA_PHONE_NUMBER, mPhoneNumberEditTextField.getText());
		outState.putString(EXTRA_EMAIL, mEmailEditTextField.getText());

		// Facebook values are stored only when an id exists, which keeps the restore path reading
		// null for the id.
		if (mFacebookId != null) {
			outState.putString(EXTRA_FACEBOOK_ID, mFacebookId);
			outState.putString(EXTRA_FACEBOOK_TOKEN, mFacebookToken);
			outState.putLong(EXTRA_FACEBOOK_EXPIRY, mFacebookExpiry);
		}
		outState.putBoolean(EXTRA_FORM_VALIDATION, mFormValid);
	}

	/**
	 * Handles the onClick event on the 'createNewAccountButton' button
	 * 
	 * @param view The view from which the click is passed
	 */
	public void onClick(View view) {
		// Called with a null view from the password field's Done action as well as by the create
		// button; the view is not read.
		if (validateForm()) {
			Bundle data = new Bundle();
			data.putString("display", mDisplayNameEditTextField.getText());
			data.putString("password", mPasswordEditTextField.getText());

			String tmp = mEmailEditTextField.getText();
			// Email and phone are sent only when filled in, so the request omits the keys for an
			// empty optional field.
			if (airGString.isDefined(tmp)) { // optional value
				data.putString("email", tmp);
			}

			tmp = mPhoneNumberEditTextField.getText();
			if (airGString.isDefined(tmp)) { // optional value
				data.putString("phonenumber", tmp);
			}

			if (mFacebookId != null) {
				data.putString("facebookId", mFacebookId);
				data.putString("facebookToken", mFacebookToken);
				data.putLong("facebookExpire", mFacebookExpiry);
			}

			// The progress dialog and the request share type 302, which handleIncomingMessage
			// later matches to process the reply.
			mBaseActivityHelper.showProgressDialog(R.string.creating_account, 302);
			
			AppHelper.sendMessage(mBaseActivityHelper, 302, data);

			// Any bound field works as the keyboard's window token source; the email field is used
			// here.
			airGView.hideSoftKeyboard(mEmailEditTextField, this, 0);
		}
	}

	@Override
	public void initHeader() {
        super.initHeader();
        mBaseActivityHelper.setHeaderTitleImage(R.drawable.header_logo);
	}

	/**
	 * Class Helper that initializes the UI
	 */
	private void initViews() {

		ScrollView scrollView = (ScrollView) findViewById(R.id.createAccountInputContainer);
		LinearLayout linearLayout = (LinearLayout) scrollView.findViewById(R.id.createAccountInputFields);
		mDisplayNameEditTextField = (EditTextEx) linearLayout.findViewById(R.id.createAccountEditTextFieldDisplayName);
		mPhoneNumberEditTextField = (EditTextEx) linearLayout.findViewById(R.id.createAccountEditTextFieldPhoneNumber);
		mEmailEditTextField = (EditTextEx) linearLayout.findViewById(R.id.createAccountEditTextFieldEmail);
		mPasswordEditTextField = (EditTextEx) linearLayout.findViewById(R.id.createAccountEditTextFieldPassword);

		mPhoneNumberEditTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Checking on focus loss reformats a valid number in place and flags a bad one as
				// soon as the user leaves the field.
				if (!hasFocus) {
					validatePhoneNumber();
				}
			}
		});

		mPasswordEditTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Action id 0 with a non-null key-down event covers an Enter key press that
				// arrives without an IME action, so it submits the same way Done does.
				if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == 0 && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
					onClick(null);
					return true;
				}
				return false;
			}
		});

		// Both contact fields are removed and re-added at index 1 so the device type decides their
		// order; adding at the same index twice puts the second one first.
		linearLayout.removeView(mPhoneNumberEditTextField);
		linearLayout.removeView(mEmailEditTextField);

		String optional = airGString.getStringResource(getResources(), R.string.hint_optional);

		// Tablet: email added last, so it lands at index 1 above phone, and phone gets the
		// optional hint; otherwise phone comes first and email is marked optional.
		if (mTabletDevice) {
			mPhoneNumberEditTextField.setHint(mPhoneNumberEditTextField.getHint() + " " + optional);
			linearLayout.addView(mPhoneNumberEditTextField, 1);
			linearLayout.addView(mEmailEditTextField, 1);
		} else {
			mEmailEditTextField.setHint(mEmailEditTextField.getHint() + " " + optional);
			linearLayout.addView(mEmailEditTextField, 1);
			linearLayout.addView(mPhoneNumberEditTextField, 1);
		}

		final Button createNewAccountButton = (Button) findViewById(R.id.createNewAccountButton);
		createNewAccountButton.setOnClickListener(this);
		final Button backButton = (Button) findViewById(R.id.createAccountBackButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button and the back key both report RESULT_CANCELED so the caller can
				// tell the user abandoned sign-up.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Sets a canceled result before handling the back key.
	 */
	@Override
	public boolean onBackKeyPressed() {
		setResult(RESULT_CANCELED);
		return super.onBackKeyPressed();
	}

	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
		switch (message.getType()) {
			case 302: {
				// A successful 302 reply does not finish the activity; it starts a find-friends
				// request, sending the Facebook data when an id exists and a null Bundle
				// otherwise.
				if (message.isSuccess()) {

					boolean facebook = true;
					if (mFacebookId == null) {
						facebook = false;
					}
					Flurry.completeCreateAccount(facebook);

					// Uses the user id from session preferences and the current time; the call
					// must follow account creation so that the session holds the new user.
					AccountPreferences.initializeAccountPreferences(this, SessionPreferences.getUserId(this), System
							.currentTimeMillis(), true);
					
					airGLogger.d("************************* signed up");
					
					mBaseActivityHelper.showProgressDialog(R.string.finding_friends, 323);
					Bundle findFriendData = null;
					
					if(facebook) {
						findFriendData = new Bundle();
						findFriendData.putString("facebookId", mFacebookId);
						findFriendData.putString("facebookToken", mFacebookToken);
						findFriendData.putLong("facebookExpire", mFacebookExpiry);
						airGLogger.d("************************* Requesting find fb friends");
					}
					else {
						airGLogger.d("************************* no facebook id ");
					}
					
					airGLogger.d("************************* Requesting find friends");
					AppHelper.sendMessage(mBaseActivityHelper, 323, findFriendData);
					
				} else {
					// The failure code picks which dialog appears; the activity stays open so the
					// user can correct the fields and try again.
					signUpFailed(message.getCode());
					setResult(R.integer.result_sign_up_failed);
				}
				
				return true;
			}
			// Only a successful reply closes the screen with RESULT_OK; an unsuccessful one is
			// consumed without further action.
			case 320: {
				if (message.isSuccess()) {
					airGLogger.d("************************* find friends done");
					setResult(RESULT_OK);
					finish();
				}
				return true;
			}
		}
		// Message types not handled here return false.
		return false;
	}

	@Override
	public boolean loginRequired() {
		return false;
	}
	
	private boolean validateDisplayName() {
		mDisplayNameEditTextField.dismissValidationErrorMessage();
		final String displayName = mDisplayNameEditTextField.getText();
		boolean status = true;

		// When the name fails AppHelper's check, its length chooses the message: "A" (length 1) or
		// a 25-character name gets the 2–24 length text, while a 3-character name that fails gets
		// the character-rule text.
		if (!AppHelper.isValidDisplayName(displayName)) {
			status = false;
			final int len = displayName.length();
			final int resId = ((len < 2) || (len > 24)) ? R.string.display_name_validation_length
					: R.string.display_name_validation_chars;
			mDisplayNameEditTextField.showValidationErrorMessage(airGString.getStringResource(getResources(), resId,
					"2", "24"));
		}

		return status;
	}

	private boolean validatePhoneNumber() {
		mPhoneNumberEditTextField.dismissValidationErrorMessage();
		String phoneNumber = mPhoneNumberEditTextField.getText();
		boolean status = true;

		// The text is normalized before checks; an empty result is an error only on non-tablets,
		// where the phone number is required.
		phoneNumber = airGPhoneNumber.normalize(this, phoneNumber);
		if (!airGString.isDefined(phoneNumber)) {
			if (!mTabletDevice) {
				mPhoneNumberEditTextField.showValidationErrorMessage(airGString.getStringResource(getResources(),
						R.string.phone_number_required));
				status = false;
			}
		} else {
			if (!airGPhoneNumber.isValidPhoneNumber(this, phoneNumber)) {
				mPhoneNumberEditTextField.showValidationErrorMessage(airGString.getStringResource(getResources(),
						R.string.bad_phone_number_format));
				status = false;
			} else {
				// A valid number is written back in formatted form, so the text sent in onClick is
				// the formatted version.
				mPhoneNumberEditTextField.setText(airGPhoneNumber.normalizeAndFormat(this, phoneNumber));
			}
		}

		return status;
	}

	private boolean validateEmail() {
		mEmailEditTextField.dismissValidationErrorMessage();

		final String email = mEmailEditTextField.getText();
		boolean status = true;

		// An empty email fails only on tablets, where it is required; a non-empty email must
		// always pass AppHelper.isValidEmail.
		if (!airGString.isDefined(email)) {
			if (mTabletDevice) {
				mEmailEditTextField.showValidationErrorMessage(airGString.getStringResource(getResources(),
						R.string.email_address_required));
				status = false;
			}
		}else {
			if (!AppHelper.isValidEmail(email)) {
				mEmailEditTextField.showValidationErrorMessage(airGString.getStringResource(getResources(),
						R.string.bad_email_format));
				status = false;
			}
		}

		return status;
	}

	private boolean validatePassword() {
		mPasswordEditTextField.dismissValidationErrorMessage();

		final String password = mPasswordEditTextField.getText();
		final int len = password.length();
		boolean status = true;

		// Length must be 6 to 20 inclusive: 5 characters fails, 6 and 20 pass, 21 fails.
		if ((len < 6) || (len > 20)) {
			status = false;
			mPasswordEditTextField.showValidationErrorMessage(airGString.getStringResource(getResources(),
					R.string.password_validation_length, "6", "20"));
		}

		return status;
	}

	private boolean validateForm() {
		// Each validator is called separately rather than chained with && so that all failing
		// fields show their errors at once instead of stopping at the first.
		boolean validDisplayName = validateDisplayName();
		boolean validPhoneNumber = validatePhoneNumber();
		boolean validEmail = validateEmail();
		boolean validPassword = validatePassword();

		mFormValid = (validDisplayName && validPhoneNumber && validEmail && validPassword);
		return mFormValid;
	}

	private void fillInfo() {
		boolean retrievePhoneNumber = false;
		Bundle extra = getIntent().getExtras();
		// Without extras the form is not linked to Facebook, and the phone number is taken from
		// the device.
		if (extra != null) {
			mFacebookId = extra.getString(EXTRA_FACEBOOK_ID);
			mFacebookToken = extra.getString(EXTRA_FACEBOOK_TOKEN);
			mFacebookExpiry = extra.getLong(EXTRA_FACEBOOK_EXPIRY);

			String tmp = extra.getString(EXTRA_DISPLAY_NAME);
			if (tmp != null) {
				mDisplayNameEditTextField.setText(tmp);
			}
			tmp = extra.getString(EXTRA_PHONE_NUMBER);
			if (tmp != null) {
				mPhoneNumberEditTextField.setText(tmp);
			} else {
				// The device number is read only when the intent supplies no phone number, so a
				// passed-in number is never replaced.
				retrievePhoneNumber = true;
			}
			tmp = extra.getString(EXTRA_EMAIL);
			if (tmp != null) {
				mEmailEditTextField.setText(tmp);
			}
		} else {
			retrievePhoneNumber = true;
		}

		if (retrievePhoneNumber) {
			String tmpPhoneNumber = airGPhoneNumber.getDeviceNumber(this);
			if (airGString.isDefined(tmpPhoneNumber)) {
				// A device number is used only if it is valid, and it is formatted the same way
				// validatePhoneNumber formats typed input.
				if (airGPhoneNumber.isValidPhoneNumber(this, tmpPhoneNumber)) {
					tmpPhoneNumber = airGPhoneNumber.normalizeAndFormat(this, tmpPhoneNumber);
					airGLogger.d("Device phone Number: %s", tmpPhoneNumber);
					mPhoneNumberEditTextField.setText(tmpPhoneNumber);
				}
			}
		}
	}

	private void signUpFailed(int code) {
		switch (code) {
			case R.integer.message_response_code_generic: {
				airGDialog.buildSimpleDialog(this, R.string.sign_in, R.string.invalid_login_response, true, true);
				break;
			}
			case R.integer.message_response_code_account_invalid: {
				airGDialog.buildSimpleDialog(this, R.string.sign_in, R.string.invalid_id, true, true);
				break;
			}
			case R.integer.message_response_code_account_exists: {
				airGDialog.buildSimpleDialog(this, R.string.user_conflict, R.string.already_member_use_sign_in, true, true);
				break;
			}
			// The lockout message includes the formatted support phone number and is linkified;
			// the dialog's message view gets LinkMovementMethod so those links can be tapped.
			case R.integer.message_response_code_account_locked: {
				Resources res = getResources();
				int color = res.getColor(R.color.CommonUITextColorLinkMedium);
				String tmp = AppHelper.getFormattedPhoneNumber(this, airGString.getStringResource(res,
						R.string.support_phone_number));
				SpannableString message = airGString.linkify(airGString.getStringResource(res, R.string.account_lockout, tmp),
						4, color);
				String title = airGString.getStringResource(res, R.string.account_lock_out_title);
				TextView msgView = (TextView) airGDialog.buildSimpleDialog(this, title, message, true, true)
						.findViewById(android.R.id.message);
				msgView.setMovementMethod(LinkMovementMethod.getInstance());
				break;
			}
			// Any other failure code gets a generic retry message.
			default: {
				airGDialog.buildSimpleDialog(this, R.string.sign_in, R.string.cant_login_retry, true, true);
			}
		}
	}
}
