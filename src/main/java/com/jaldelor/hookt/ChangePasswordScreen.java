/*
 * Changes the user's password. Three fields are read and validated locally; when they pass,
 * message 325 is sent with the current and new password while a progress dialog is shown. The save
 * button and the Done action on the confirm field both run the same save path. The reply arrives
 * through handleIncomingMessage, which closes the screen on success or, for the two known failure
 * codes, shows an error dialog and clears every field.
 */
package com.jaldelor.hookt;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;

public class ChangePasswordScreen extends BaseActivity {
			
	private EditText mCurrentPasswordEditTextField;
	private EditText mNewPasswordEditTextField;
	private EditText mConfirmNewPasswordEditTextField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.change_password_screen);
							
		// Screen Input Fields
		final ViewGroup editFields = (ViewGroup) findViewById(R.id.changePasswordEditFields);
		mCurrentPasswordEditTextField = (EditText) editFields.findViewById(R.id.changePasswordEditTextFieldCurrentPassword);
		mNewPasswordEditTextField = (EditText) editFields.findViewById(R.id.changePasswordEditTextFieldNewPassword);
		mConfirmNewPasswordEditTextField = (EditText) editFields.findViewById(R.id.changePasswordEditTextFieldConfirmNewPassword);
		
		// Pressing Done on the soft keyboard, or a hardware Enter that arrives as IME_NULL, saves.
		// Only the key-down half of Enter triggers, so one press saves once, and returning true
		// consumes the action.
		mConfirmNewPasswordEditTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || 
                    (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    
                	handleSavePassword();
                    
                	return true;
                } 
                return false;
            }
        });
		
		// Action Buttons Handlers		
		final View saveButton = findViewById(R.id.changePasswordButtonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				handleSavePassword();				
			}
		});		
	}			

	@Override
	public void initHeader() {
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleText(R.string.change_password);
	}
	
	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle data) {	
	
		boolean isHandled = false;
		
		switch (message.getType()) {	
		
			// 325 is the reply to the request sent by handleSavePassword.
			case 325: {
								
				if (message.isSuccess()) {
					
					this.finish();
					
					Toast.makeText(this, R.string.password_updated, Toast.LENGTH_SHORT).show();								
				}			
				else {
					
					// Codes are compared against resource ids. Any other failure code shows
					// nothing and leaves the fields as typed, yet the message still counts as
					// handled.
					switch (message.getCode()) {

						case R.integer.message_response_code_generic:
													
							airGDialog.buildSimpleDialog(this, R.string.update_failed, R.string.cant_update_password_retry_later, true, true);				
							clearPasswordFields();
							break;
														
						case R.integer.message_response_code_password_invalid:
							
							airGDialog.buildSimpleDialog(this, R.string.password_error, R.string.bad_current_password, true, true);				
							clearPasswordFields();
							break;
					}
				}	
				
				isHandled = true;
				
				break;
			}
						
			default: {
				
				break;
			
			}
		}
		
		// False for every type other than 325, leaving the message unhandled for the caller.
		return isHandled;
	}

	private void clearPasswordFields() {
		
		mCurrentPasswordEditTextField.setText("");
		mNewPasswordEditTextField.setText("");
		mConfirmNewPasswordEditTextField.setText("");
	}
	
	private void handleSavePassword() {
		
		// All three values are trimmed before the checks, so surrounding spaces never count
		// towards the length or the match.
		String currPassword = airGString.trimString(mCurrentPasswordEditTextField.getText().toString());
		String newPassword = airGString.trimString(mNewPasswordEditTextField.getText().toString());
		String confirmNewPassword = airGString.trimString(mConfirmNewPasswordEditTextField.getText().toString());
						
		// The trimmed new password must be 6 to 20 characters long: "abc12" (5) is rejected and
		// "abc123" (6) passes. A value airGString.isDefined rejects also fails here. The same two
		// limits are passed as text into the dialog message.
		if (!airGString.isDefined(newPassword) || (newPassword.length() < 6 || newPassword.length() > 20)) {
			
			airGDialog.buildSimpleDialog(this, R.string.invalid_password, R.string.password_validation_length, new String[] {"6", "20"}, true, true);
			
			// On either failure all three fields are cleared, so the current password must be
			// retyped too. Focus goes to the current-password field here and to the new-password
			// field on a mismatch.
			clearPasswordFields();
			
			mCurrentPasswordEditTextField.requestFocus();
			
			return;
		}		
		
		if (!newPassword.equals(confirmNewPassword)) {
			
			airGDialog.buildSimpleDialog(this, R.string.new_password_error, R.string.passwords_dont_match, true, true);
			
			clearPasswordFields();
			
			mNewPasswordEditTextField.requestFocus();
			
			return;
		}

		// The progress dialog is opened for type 325 before the request goes out, so it is already
		// showing when the reply arrives.
		mBaseActivityHelper.showProgressDialog(R.string.updating_password, 325);
		
		Bundle data = new Bundle();
		// The current password gets no local check; a wrong one comes back as the password-invalid
		// code.
		data.putString("password", currPassword);
		data.putString("newPassword", newPassword);
		AppHelper.sendMessage(mBaseActivityHelper, 325, data);		
	}	
}
