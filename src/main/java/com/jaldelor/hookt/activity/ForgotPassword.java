/*
 * Collects an email address or phone number and asks the service to send password-reset
 * instructions to it. The send button is enabled only while the trimmed input matches the email or
 * possible-phone pattern; sending validates again, picks the "email" or "phonenumber" key and
 * posts MSG_RESET_PASSWORD, with a progress dialog under that same id. The reply arrives in
 * handleIncomingMessage, which shows the outcome and, on success, returns the entered value to the
 * caller once the dialog is acknowledged. The typed value and the validity flag survive recreation
 * through the saved instance state.
 */
package com.jaldelor.hookt.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;

/**
 * ForgotPassword
 * <p>
 * This activity requests a password reset, via email or SMS.
 * 
 */
public class ForgotPassword extends BaseActivity {

	/**
	 * Keys for the saved instance state bundle.
	 */
	public static final String EXTRA_FORM_VALIDATION = "formValidation";
	public static final String EXTRA_ID = "id";
	/**
	 * Serves as both the lower bound and the modulus in validateSupportDialogCounter.
	 */
	public final static int SUPPORT_DIALOG_COUNTER_THRESHOLD = 2;

	// Message type and progress dialog id for the password reset request
	private static final int MSG_RESET_PASSWORD = 321;
	
	/**
	 * Static and public, so the count of successful resets is shared by all instances.
	 */
	public static int sSupportDialogCounter;

	private EditText mIdEditTextField;
	private boolean mFormValid;
	private Button mSendButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_screen);
		// Starts valid so a restored screen re-runs validation only if it was invalid when saved.
		mFormValid = true;
		// The button must exist before initInputField, because setting the initial text fires the
		// watcher, which calls mSendButton.setEnabled.
		initForgotPassButton();
		String initValue = getIntent().getStringExtra("forgotPasswordInitValue");

		initInputField(initValue);

		final Button btnBack = 
			(Button) findViewById(R.id.forgotPwdBackButton);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ForgotPassword.this.finish();
			}
		});
	}

	private void initInputField(final String initValue) {

		mIdEditTextField = (EditText) findViewById(R.id.forgot_password_edit);
		mIdEditTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result;
				// A hardware Enter arrives as IME_NULL with a key event; only the key-down counts,
				// so one press sends once. Returning false lets other actions take their default
				// handling.
				if ((actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
					sendLink();
					result = true;
				} else {
					result = false;
				}
				return result;
			}
		});

		mIdEditTextField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				final String input = s.toString().trim();
				final boolean enabled = airGConstant.EMAIL_REGEX.matcher(input).matches()
						|| airGConstant.POSSIBLE_PHONE_NUMBER_REGEX_STRING.matcher(input).matches();
				// The button state follows the patterns on every change, including the prefilled
				// value.
				mSendButton.setEnabled(enabled);
			}

		});
		if (initValue != null)
			mIdEditTextField.setText(initValue);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState); // Always call the superclass so it can restore the view hierarchy
		// Restore the instance state settings
		String savedId = savedInstanceState.getString(EXTRA_ID);
		if (savedId != null) {
			mIdEditTextField.setText(savedId);
		}
		if (!savedInstanceState.getBoolean(EXTRA_FORM_VALIDATION, true)) {
			//Make sure the errors are highlighted
			validateForm();
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_ID, mIdEditTextField.getText().toString());
		outState.putBoolean(EXTRA_FORM_VALIDATION, mFormValid);
	}

	@Override
	public boolean loginRequired() {
		// Reachable without being logged in.
		return false;
	}

	@Override
	public void initHeader() {
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleText(airGString.getStringResource(getResources(), R.string.reset_password));
	}

	private void initForgotPassButton() {
		mSendButton = (Button) findViewById(R.id.forgotPasswordSendLinkButton);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				sendLink();
			}
		});
		// Stays disabled until the watcher sees input matching one of the patterns.
		mSendButton.setEnabled(false);
	}

	@Override
	public boolean handleIncomingMessage(final airGMessage message, final Bundle messageData) {
		boolean handled = true;
		switch (message.getType()) {
		case MSG_RESET_PASSWORD:
			if (message.isSuccess()) {
				// On success, dismissing the dialog returns the trimmed input under
				// "forgotPasswordInitValue" with result request_send_password_reset_link and
				// closes the screen.
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent data = new Intent();
								data.putExtra("forgotPasswordInitValue",
										mIdEditTextField.getText().toString().trim());
								ForgotPassword.this.setResult(R.integer.request_send_password_reset_link,
										data);
								ForgotPassword.this.finish();
							}
						};
				airGDialog.buildDialog(this,
						R.string.message_sent,
						R.string.sent_reset_instructions,
						android.R.string.ok,
						listener,
						true,
						true,
						true);
				// The support dialog may appear on top of the success dialog, per the counter
				// rule.
				if (validateSupportDialogCounter()) {
					showSupportDialog();
				}
			}
			else{
				// An SMS delivery failure offers the support contacts, an unknown user gets its
				// own dialog, and any other code a generic one.
				switch(message.getCode()){
				case R.integer.message_response_code_sms_failed:
					showSupportDialog();
					break;
				case R.integer.message_response_code_user_not_found:
					airGDialog.buildSimpleDialog(this,
							R.string.no_such_account,
							R.string.no_account_for_info,
							true, true);
					break;
				default:
					airGDialog.buildSimpleDialog(this,
							R.string.password_recovery,
							R.string.unable_send_password_check_info,
							true, true);
				}
			}
			// The progress dialog shown in sendLink is hidden for every reply of this type.
			mBaseActivityHelper.hideProgressDialog(MSG_RESET_PASSWORD);
			break;
		// network failure messages
		case GlobalMessage.MSG_SERVICE_ERROR:
		case GlobalMessage.MSG_NO_NETWORK_CONNECTION:
		case GlobalMessage.MSG_SSL_CONNECTION_ERROR:
			mBaseActivityHelper.hideProgressDialog(MSG_RESET_PASSWORD);
			Toast.makeText(this,
					R.string.network_error,
					Toast.LENGTH_SHORT).show();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	
	/**
	 * Link movement makes the support address or number in the message clickable; this relies on
	 * the dialog containing the android.R.id.message view.
	 */
	private void showSupportDialog() {
		Resources resources = getResources();
		String title = airGString.getStringResource(resources, R.string.need_support);
		String message = resources.getString(R.string.cant_deliver_use_email_phone);
		Dialog dialog = airGDialog.buildSimpleDialog(this, title, message, true, true);
		//Make the support email/phone number in the message clickable.
		TextView messageTextView = (TextView) (dialog.findViewById(android.R.id.message));
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Increments first, then tests: calls 1 and 2 give false, 3 true, 4 false, 5 true, so after
	 * the third success the dialog shows on every other one.
	 */
	private boolean validateSupportDialogCounter() {
		sSupportDialogCounter++;
		return sSupportDialogCounter > SUPPORT_DIALOG_COUNTER_THRESHOLD && sSupportDialogCounter % SUPPORT_DIALOG_COUNTER_THRESHOLD == 1;
	}

	private void sendLink() {
		if (validateForm()) {
			String dataKey;

			// Read after validateForm, because validateId may have rewritten a phone number into
			// its normalized format.
			final String id =  airGString.trimString(mIdEditTextField.getText());
			switch (AppHelper.checkPossibleInviteType(id)) {
			case PHONE_NUMBER:
				dataKey = "phonenumber";
				break;
			case EMAIL:
				dataKey = "email";
				break;
			default:
				airGDialog.buildSimpleDialog(this,
						R.string.invalid_id,
						R.string.user_id_validation,
						false, true);
				// An id that is neither a phone number nor an email ends here, before any progress
				// dialog or request.
				return;
			}

			mBaseActivityHelper.showProgressDialog(R.string.sending_password, MSG_RESET_PASSWORD);

			Bundle data = new Bundle();
			data.putString(dataKey, id);
			AppHelper.sendMessage(mBaseActivityHelper, MSG_RESET_PASSWORD, data);

		}
	}

	/**
	 * An empty id shows the missing-id dialog and returns false. A valid phone number is rewritten
	 * in normalized format; a valid email is left as typed.
	 */
	private boolean validateId() {
		boolean result = false;

		String id = mIdEditTextField.getText().toString();
		if (!airGString.isDefined(id)) {
			airGDialog.buildSimpleDialog(this,
					R.string.invalid_id,
					R.string.missing_id_reset_password,
					false, true);
		} else {
			boolean isEmailOk = AppHelper.isValidEmail(id);
			boolean isPhoneOk = airGPhoneNumber.isValidPhoneNumber(this, id);

			if (isEmailOk || isPhoneOk) {
				result = true;
				if (isPhoneOk) {
					mIdEditTextField.setText(airGPhoneNumber.normalizeAndFormat(this, id));
				}
			}
		}

		return result;
	}

	private boolean validateForm() {
		boolean result = true;
		// A failed check here shows the invalid-id dialog, in addition to any dialog validateId
		// showed.
		if (!validateId()) {
			result = false;
			airGDialog.buildSimpleDialog(this,
					R.string.invalid_user_id,
					R.string.user_id_validation,
					true, true);
		}
		// Recorded so onSaveInstanceState can preserve whether errors need showing again after
		// recreation.
		mFormValid = result;
		return result;
	}

}
