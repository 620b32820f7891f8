package com.jaldelor.hookt;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.ui.EditTextEx;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

/**
 * A screen where the user can sign-in with a valid user id and password. The
 * user id can be either a valid phone number or email address. User then can
 * also click on "forgot password" which would take user to <i>{@link com.jaldelor.hookt.ForgotPasswordScreen}</i>
 * where email of phone number can be entered to receive an email/SMS with the instructions on
 * how to reset the password.
 * 
 */
public class SignIn extends BaseActivity
{
    /** Type of user id used to login. */
	private enum AuthenticationIDType {Phone, Email, Invalid}
	
	/** Keys used to save and restore the form state. */
	public final static String EXTRA_ID = "id";
	public final static String EXTRA_PASSWORD = "password";
	public final static String EXTRA_FORM_VALIDATION= "formValidation";
	
	/** Holds the user id entered by the user when the user leaves this
	 * screen with the back key or the back button. It is cleared when this
	 * screen is created or resumed, or when another key is pressed. */
	public static String sSignInAttempt = null;
	
	/** Phone or email entered by the user . */
	private EditTextEx mIdEditTextField;
	
	/** Password entered by the user. */
	private EditTextEx mPasswordEditTextField;
	
	/** Sigh-in button */
	private Button mSigninButton;
	
	/** Button for sending password-reset email. */
	private Button mForgotPasswordButton;
	
	/** true if form passed validation */
	private boolean mFormValid;
	/** Remembers the type of user id entered by the user (phone or email)*/
	private AuthenticationIDType mAuthIdType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        Flurry.startSignIn();
		setContentView(R.layout.sign_in);
		
		// Both statics are reset on every creation of this screen.
		ForgotPasswordScreen.sSupportDialogCounter = 0;
		sSignInAttempt = null;
		
		mFormValid = true;
		initViews();
	}
	
	@Override
	protected void onResume() 
	{
		SignIn.sSignInAttempt = null;
		super.onResume();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		// Runs after onCreate, so both fields already exist when the saved text is put back.
		super.onRestoreInstanceState(savedInstanceState);
	    
		String tmp = savedInstanceState.getString(EXTRA_ID);
		if (tmp != null)
			mIdEditTextField.setText(tmp);
		
		tmp = savedInstanceState.getString(EXTRA_PASSWORD);
		if (tmp != null)
			mPasswordEditTextField.setText(tmp);
		
		// Validation is re-run only when the saved flag is false. The flag starts true and is
		// changed only by validateForm.
		if (!savedInstanceState.getBoolean(EXTRA_FORM_VALIDATION))
			validateForm();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	    
		outState.putString(EXTRA_ID, mIdEditTextField.getText());
		outState.putString(EXTRA_PASSWORD, mPasswordEditTextField.getText());
		
		outState.putBoolean(EXTRA_FORM_VALIDATION, mFormValid);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(data == null)
			return;
		switch(requestCode)
		{
		// The same resource value is passed as the request code in handleForgotPassword.
		case R.integer.request_send_password_reset_link:

			String resetTarget = data.getStringExtra("forgotPasswordInitValue");
			
			String id = mIdEditTextField.getText();
			// The value returned by the reset screen only fills an empty id field; an id already
			// typed is never overwritten.
			if(resetTarget == null || airGString.isDefined(id))
				return;
			
			mIdEditTextField.setText(resetTarget);
			
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.jaldelor.hookt.BaseActivity#onKeyPressed(int)
	 */
	@Override
	public boolean onKeyPressed(int keyCode) 
	{
		sSignInAttempt = null;
		return super.onKeyPressed(keyCode);
	}

	/* (non-Javadoc)
	 * @see com.jaldelor.hookt.BaseActivity#onBackKeyPressed()
	 */
	@Override
	public boolean onBackKeyPressed() 
	{
		// Kept so the id typed before leaving can be read after this screen closes.
		sSignInAttempt = mIdEditTextField.getText();
		
		setResult(RESULT_CANCELED);
		
		return super.onBackKeyPressed();
	}
	
	@Override
	public void initHeader() 
	{
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleImage(R.drawable.header_logo);
	}

	/**
	 * Initializes email or phone, password, sign-in, forgot password, and back
	 * buttons.
	 */
	private void initViews() 
	{
		View container = findViewById(R.id.signInInputContainer);
		View fields = container.findViewById(R.id.signInInputFields);
		
		/////////////////////////////////////////////////////////////////////
		// Initialize user ID
		mIdEditTextField = (EditTextEx)fields.findViewById(R.id.signInEditTextFieldId);
		
		// validate the user id when the field loses focus
		View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(hasFocus)
	        		return;
				
				// Validate phone/email if entered
	        	String id = mIdEditTextField.getText();
	        	if(airGString.isDefined(id))
	        		SignIn.this.validateId(id);
			}
		};
		mIdEditTextField.setOnFocusChangeListener(onFocusChangeListener);
		
		/////////////////////////////////////////////////////////////////////
		// Initialize password
		mPasswordEditTextField = (EditTextEx) fields.findViewById(R.id.signInEditTextFieldPassword);
		
		mPasswordEditTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// IME_ACTION_DONE never touches event. Action 0 reads it and accepts only
				// ACTION_DOWN, so one key press signs in once, not on both down and up.
				if (keyCode == EditorInfo.IME_ACTION_DONE 
						|| (keyCode == 0 && event.getAction() == KeyEvent.ACTION_DOWN)) {
					
					handleSignIn();

					handled = true;
				}
				return handled;
			}
		});

		/////////////////////////////////////////////////////////////////////
		// Forgot password button
		mForgotPasswordButton = (Button)fields.findViewById(R.id.signInButtonForgotPasswordContainer).findViewById(R.id.signInButtonForgotPassword);
		mForgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleForgotPassword();
			}
		});
	
		/////////////////////////////////////////////////////////////////////
		// Sign-in button
		mSigninButton = (Button)findViewById(R.id.signInButton);
		mSigninButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleSignIn();
			}
		});
		
		/////////////////////////////////////////////////////////////////////
		// Back button
		Button back = (Button)findViewById(R.id.signInBackButton);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sSignInAttempt = mIdEditTextField.getText();
				finish();
			}
		});
	}
	
	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle data) 
    {
    	boolean result = false;
 
    	switch (message.getType()) 
    	{
    	// Reply to the request sent by signInWithEmail or signInWithPhone; only this type is
    	// claimed as handled.
    	case 303:    
    		result = true;
    		if (!message.isSuccess())
         	{
    			loginFailed(message.getCode());
         	}
            else
            {
            	Flurry.completeSignIn();
            	// Records the signed-in user id with the current time before the result is set and
            	// the screen closes.
            	AccountPreferences.initializeAccountPreferences(this, SessionPreferences.getUserId(this), System.currentTimeMillis(), false);
            	setResult(RESULT_OK);
            	finish();
            }
            break;
        }

    	return result;
    }
    
	/**
	 * Handles when user presses sign-in button.
	 */
	private void handleSignIn() 
	{
		// Reset first so a type left by an earlier focus-loss check is not reused. validateForm
		// sets it again through validateId.
		mAuthIdType = AuthenticationIDType.Invalid;
		if (validateForm())
		{
			// Read again after validation, because validateId may have replaced the text with a
			// formatted phone number.
			String id = mIdEditTextField.getText();
	    	switch (mAuthIdType)
	    	{
		    	case Phone:
					signInWithPhone(id);
					airGView.hideSoftKeyboard(mIdEditTextField, this, 0);
		    		break;
		    	case Email:
					signInWithEmail(id);
					airGView.hideSoftKeyboard(mIdEditTextField, this, 0);
		    		break;
		    	default:
		    		mIdEditTextField.showValidationErrorMessage(airGString.getStringResource(getResources(), R.string.user_id_validation));
					break;
	    	}
		}
	}
	
	/**
	 * Handles when user presses Forgot button.
	 */
	private void handleForgotPassword()
	{
		String id = mIdEditTextField.getText();
		
		Bundle extras = null;
		
		if(id != null)
		{
			extras = new Bundle();
			extras.putString("forgotPasswordInitValue", id);
		}

		BaseActivityHelper.startActivityForResult(this, ForgotPasswordScreen.class, extras, 
				R.integer.request_send_password_reset_link);
	}

	/**
	 * Validates phone number or email entered by the user.
	 *
	 * @return {@code true} if email or phone is valid, otherwise {@code false}.
	 */
	private boolean validateId(String id)
	{
		// Clears any earlier error so only the outcome of this check is shown.
		mIdEditTextField.dismissValidationErrorMessage();
		
		boolean isEmailValid = AppHelper.isValidEmail(id);
		boolean isPhoneValid = airGPhoneNumber.isValidPhoneNumber(this, id);
		
		boolean isValid = true;
    	// Check if it is valid phone number or email address    		
    	if ( !(isEmailValid || isPhoneValid))
    	{
    		mIdEditTextField.showValidationErrorMessage(airGString.getStringResource(getResources(), R.string.user_id_validation));
    		mAuthIdType = AuthenticationIDType.Invalid;
    		isValid = false;
    	}
    	else
    	{
    		// Phone wins when the input passes both checks, and the field then shows the formatted
    		// number.
    		if(isPhoneValid)
    		{
            	// Set formatted phone number inside the text view 
    			mIdEditTextField.setText( airGPhoneNumber.normalizeAndFormat(this, id));
    			
    	    	mAuthIdType = AuthenticationIDType.Phone;
    		}
    		else
    		{
    			mAuthIdType = AuthenticationIDType.Email;
    		}
    	}

		return isValid;
	}
	
	/**
	 * Validates password entered by the user.
	 *
	 * @return {@code true} if password is at least 6 characters and at most 20
	 * characters.
	 */
	private boolean validatePassword(String password)
	{
		mPasswordEditTextField.dismissValidationErrorMessage();
		
		int length = password.length();
		
		boolean isValid = true;
		// Bounds are inclusive: 5 characters fail, 6 and 20 pass, 21 fail. The "6" and "20" in the
		// message must match them.
		if (length < 6 || length > 20)
		{
			mPasswordEditTextField.showValidationErrorMessage(airGString.getStringResource(getResources(), R.string.password_validation_length, new String[] {"6", "20"} ));
			isValid = false;
		}
		
		return isValid;
	}

	/**
	 * Validates phone number or email and password entered by the user. If
	 * either field is empty a dialog is shown.
	 *
	 * @return {@code true} if both phone/email and password are valid.
	 */
	private boolean validateForm() 
	{
		boolean isValid = true;
		
		String password = mPasswordEditTextField.getText();
		
		String id = mIdEditTextField.getText();
		// An empty field shows one dialog instead of the per-field errors and leaves mFormValid
		// unchanged.
		if(!airGString.isDefined(password) || !airGString.isDefined(id))
		{
			airGDialog.buildSimpleDialog(this, 
					R.string.cannot_sign_in_title, 
					R.string.cannot_sign_in, 
					true, 
					true);
			isValid = false;
		}
		else 
		{
			// Both checks always run, so errors show on both fields at once.
			boolean isIdValid = validateId(id);
			boolean isPasswordValid = validatePassword(password);
			
			isValid = isIdValid && isPasswordValid;
			mFormValid = isValid;
		}
		
		return isValid;
	}

	/**
	 * Signs in with user email address. This method executes asynchronously and
	 * shows a progress dialog while the request is running. In case of an
	 * error user will be notified.
	 *
	 * @param email email used for sign-in.
	 */
	private void signInWithEmail(String email) 
	{
		Bundle data = new Bundle();
		data.putString("email", email);
		data.putString("password", mPasswordEditTextField.getText());
		
		// The progress dialog is tied to the same message type as the request.
		mBaseActivityHelper.showProgressDialog(R.string.signing_in, 303);
		AppHelper.sendMessage(mBaseActivityHelper, 303, data);
	}
	

	/**
	 * Signs in with phone number for server validation. This method executes asynchronously and
	 * shows a progress dialog while the request is running. In case of an
	 * error user will be notified.
	 *
	 * @param phone phone number
	 */
	private void signInWithPhone(String phone) {
		Bundle data = new Bundle();
		data.putString("phonenumber", phone);
		data.putString("password", mPasswordEditTextField.getText());
		
		mBaseActivityHelper.showProgressDialog(R.string.signing_in, 303);
		AppHelper.sendMessage(mBaseActivityHelper, 303, data);
	}
	
	/**
	 * Cleanup and analyze the response from sign-in request.
	 *
	 * @param responseCode contains integer value of server response or transport errors
	 */
	private void loginFailed(final int responseCode)
	{
		
    	switch (responseCode)
    	{
	    	// A wrong password and an unknown account get the same message.
	    	case R.integer.message_response_code_password_invalid:
	    	case R.integer.message_response_code_account_invalid:
	    		airGDialog.buildSimpleDialog(this, 
	    				R.string.cannot_sign_in_title, 
	    				R.string.cannot_sign_in, 
						true, 
						true);
	    		break;
	    	case R.integer.message_response_code_account_locked:
	    		final Resources res = getResources();
	    		final int linkCol = res.getColor(R.color.CommonUITextColorLinkMedium);
	    		final String supportNumber = AppHelper.getFormattedPhoneNumber(this, airGString.getStringResource(res, R.string.support_phone_number)); 
	    		// The message gets the formatted support number before it is linkified.
	    		final SpannableString msg = airGString.linkify(airGString.getStringResource(res, R.string.account_lockout, new String[] {supportNumber}), 4, linkCol);
	    		final String title = airGString.getStringResource(res, R.string.account_lock_out_title);
	    		final Dialog dlg = airGDialog.buildSimpleDialog(this, 
	    				title, 
	    				msg, 
						true, 
						true);
	    		final TextView dv = (TextView) dlg.findViewById(android.R.id.message);
	    		// Without a movement method the links in the dialog text could not be clicked.
	    		dv.setMovementMethod(LinkMovementMethod.getInstance());
	    		break;
    		case R.integer.message_response_code_generic:
    			airGDialog.buildSimpleDialog(this, 
    					R.string.sign_in, 
    					R.string.invalid_login_response,
						true, 
						true);
    			break;
	    	// Every other code, transport errors included, shows the retry message.
	    	default:
	    		airGDialog.buildSimpleDialog(this, 
	    				R.string.sign_in, 
	    				R.string.cant_login_retry,
						true, 
						true);
    	}
	}
	
	@Override
	public boolean loginRequired() 
	{
		return false;
	}
}
