package com.jaldelor.hookt.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGMessage;

/**
 * Changes the account password. It can also create the first password for an account whose
 * password was generated automatically. The current-password field is hidden in that case.
 */
public class ChangePasswordScreen extends BaseActivity {

	private EditText mCurrentPasswordEditTextField;
    private EditText mNewPasswordEditTextField;
    private EditText mConfirmNewPasswordEditTextField;
    private Button mSaveButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_screen);

  	    ViewGroup editFields = (ViewGroup)findViewById(R.id.changePasswordEditFields);
        mCurrentPasswordEditTextField = (EditText)editFields.findViewById(R.id.changePasswordEditTextFieldCurrentPassword);

        mNewPasswordEditTextField = (EditText)editFields.findViewById(R.id.changePasswordEditTextFieldNewPassword);
        mConfirmNewPasswordEditTextField = (EditText)editFields.findViewById(R.id.changePasswordEditTextFieldConfirmNewPassword);

        mConfirmNewPasswordEditTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
                // Saves on the keyboard's Done action. When actionId is IME_NULL, it saves only on
                // key down, so the matching key up does not save a second time.
                if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
                	handleSavePassword();
                    return true;
                }
                return false;
            }
        });

        mSaveButton = (Button)findViewById(R.id.changePasswordButtonSave);
        mSaveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	handleSavePassword();
            }
        });
        
        // Must run after the fields are looked up, because it hides the current-password field.
        adjustUIForCreatePassword();
    }
    
    //allows modifying the UI to facilitate creating a password for the 1st time
    //essentially check if the incoming intent is requesting creating of a password 1st time or changing password
    private void adjustUIForCreatePassword() {
    	//if true than we're here to create a password
    	if (this.inCreatePasswordMode()) {
    		//remove the requirement for entering the current password
    		mCurrentPasswordEditTextField.setVisibility(View.GONE);
    		mSaveButton.setText(R.string.create_password);
    	}    	
    }

    
    //do a few checks to see if we're here to create a new password (1st time) or to
    //change our existing password. Essentially check if the incoming intent is requesting 
    //creating of a password 1st time or changing password
    private boolean inCreatePasswordMode() {
    	
    	boolean inCreateMode = false;
    	
		// The extra is compared with the resource id itself, not the integer it resolves to. With
		// no extra, the screen is in change mode.
		int actionCode = getIntent().getIntExtra("activity_request_code", R.integer.request_change_password);
    	if (actionCode != R.integer.request_change_password) {
    		// Create mode needs stored account data that is auto-password and has a stored
    		// password. Without that, the screen falls back to change mode even when the caller
    		// asked for create.
    		final AccountData accData = DevicePreferences.getAccountData(this);
    		if (accData != null) {
    			//check if we are auto password and password field set
    			if (accData.isAutoPassword() && accData.getPassword() != null) {
    				inCreateMode = true;
    			}
    		}
    	}
    	
    	return inCreateMode;
    }
    

	@Override
	public void initHeader() {
		super.initHeader();
		
		// inCreatePasswordMode re-reads the intent and stored account data on every call. Title,
		// button and save all evaluate it separately.
		if (this.inCreatePasswordMode()) {
			mBaseActivityHelper.setHeaderTitleText(R.string.create_password);
		}
		else {
			mBaseActivityHelper.setHeaderTitleText(R.string.change_password);
		}
	}

	@Override
	public boolean handleIncomingMessage(airGMessage msg, Bundle messageData) {

		boolean msgHandled = true;
		
		switch (msg.getType()) {
		
			// BG_APP_MSG_CHANGE_PASSWORD is also the progress dialog id and the message type sent
			// in handleSavePassword. All three must stay equal.
			case GlobalMessage.BG_APP_MSG_CHANGE_PASSWORD:
				if( msg.isSuccess() ) {
					Toast.makeText(this, R.string.password_updated, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} else {
					// Response codes other than these two show no dialog and leave the fields as
					// typed. The progress dialog is still hidden below.
					switch (msg.getCode()) {
						case R.integer.message_response_code_generic:
							airGDialog.buildSimpleDialog(this, R.string.update_failed, R.string.cant_update_password_retry_later, true, true);
							// A generic failure keeps the current password so only the new one is
							// re-entered. An invalid current password clears all fields.
							clearPasswordFields(true);
							break;
						case R.integer.message_response_code_password_invalid:
							airGDialog.buildSimpleDialog(this, R.string.password_error, R.string.bad_current_password, true, true);
							clearPasswordFields(false);
							break;
					}
				}
				mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_CHANGE_PASSWORD);
				break;
				
			default:
				msgHandled = false;
				break;
		}
		
		return msgHandled;
	}
	
    private void clearPasswordFields( boolean isNewPasswordOnly ) {
    	
    	if( !isNewPasswordOnly ) {
    		mCurrentPasswordEditTextField.setText("");	
    	}

    	mNewPasswordEditTextField.setText("");
    	mConfirmNewPasswordEditTextField.setText("");	   	
    }

    private void handleSavePassword() {

    	// In create mode the current-password field is hidden, so the stored generated password
    	// replaces what was read here.
    	String password = mCurrentPasswordEditTextField.getText().toString();

    	//see if we are in "create" password mode (possibly after auto generating an account)
    	//in which case we'd rather fetch the password from the cached account  data
    	if (this.inCreatePasswordMode()) {
    		AccountData accData = DevicePreferences.getAccountData(this);
    		if (accData != null) {
    			password = accData.getPassword();
    		}
    	}    	
    	
        String newPassword = mNewPasswordEditTextField.getText().toString();
        String confirmNewPassword = mConfirmNewPasswordEditTextField.getText().toString();

        // Length must be 6 to 20 inclusive: 5 characters is rejected, 20 is accepted.
        // validationParams must carry the same bounds for the message.
        if (newPassword == null || newPassword.length() < 6 || newPassword.length() > 20) {
        	String[] validationParams = new String[]{"6", "20"};
            airGDialog.buildSimpleDialog(this, R.string.invalid_password, R.string.password_validation_length, validationParams, true, true);
            clearPasswordFields(true);
            mCurrentPasswordEditTextField.requestFocus();
        }
        else if(!newPassword.equals(confirmNewPassword)) {
            airGDialog.buildSimpleDialog(this, R.string.new_password_error, R.string.passwords_dont_match, true, true);
            clearPasswordFields(true);
            mNewPasswordEditTextField.requestFocus();        	
        }
        else {

        	// The progress dialog stays up until a type BG_APP_MSG_CHANGE_PASSWORD reply arrives
        	// in handleIncomingMessage.
        	mBaseActivityHelper.showProgressDialog(R.string.updating_password, GlobalMessage.BG_APP_MSG_CHANGE_PASSWORD);

        	Bundle msgBundle = new Bundle();

        	// The current password goes under "password" and the new one under "newPassword" in
        	// the type BG_APP_MSG_CHANGE_PASSWORD message.
        	msgBundle.putString("password", password);
        	msgBundle.putString("newPassword", newPassword);

        	AppHelper.sendMessage( mBaseActivityHelper, GlobalMessage.BG_APP_MSG_CHANGE_PASSWORD, msgBundle);
        }
    }      
}
