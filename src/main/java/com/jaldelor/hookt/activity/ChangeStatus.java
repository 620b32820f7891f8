/*
 * Lets the user edit their status text, up to 120 characters, and sends it as a
 * BG_APP_MSG_UPDATE_USER_STATUS message through AppHelper. A text watcher keeps the
 * remaining-character count and the save button's enabled state in step with the entry. The entry
 * is pre-filled from the session's stored status. Saving first asks for confirmation until a
 * device preference records one confirmed save, then sends directly. The reply comes back through
 * handleIncomingMessage, which closes the screen on success or shows a failure toast, and
 * dismisses the progress dialogs in either case.
 */
package com.jaldelor.hookt.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGMessage;

public class ChangeStatus extends BaseActivity
{
	// Private Data
	private EditText mStatusEntry;
	private Button mSaveButton;
	private TextView mCountView;
	/**
	 * Characters left before the 120 limit. It goes negative when the entry is too long, and both
	 * the save button state and the click handler read it.
	 */
	private int mCharacterCount;

    // Constants
    private static final int MAX_CHARACTERS = 120;

	/**
	 * Sets the header title.
	 */
	
	@Override
	public void initHeader()
	{
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleText(R.string.status_title);
	}
    
    /**
     * Sets up the status entry, character count and save button.
     * @param savedInstanceState
     */
	
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status_entry_screen);
        
        // Text status entry 
        mStatusEntry = (EditText)findViewById(R.id.editStatus);
        mSaveButton  = (Button)findViewById(R.id.btnSave);
        mStatusEntry.addTextChangedListener(new TextWatcher() 
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
        	{
        		// Nothing happens here.
        	}
        	
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
		        // For example, 125 typed characters give 120 - 125 = -5, so "-5" is shown and save
		        // is disabled until five characters are removed.
		        mCharacterCount = MAX_CHARACTERS - s.length();  
        		mCountView.setText(mCharacterCount + "");
        		
        		// If we have negative count then set save button disable
        		if(mCharacterCount < 0) {
        			mSaveButton.setEnabled(false);
        		}
        		else {
        			mSaveButton.setEnabled(true);
        		}
            }

            public void afterTextChanged(Editable s)
            {
            	// Nothing happens here.
            }
    	});
        
        // Character count
        mCountView = (TextView)findViewById(R.id.characterCount);
        
     	// Save button.
        Button saveBtn = (Button) findViewById(R.id.btnSave);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String status = mStatusEntry.getText().toString();
            	// Repeats the button's own limit check, so an over-long status is never sent from
            	// here.
            	if(mCharacterCount >= 0) {
	            	if (status == null) {
	            		status = "";
	            	}

	                Bundle data = new Bundle();
	                data.putString("text", status);
	                
	                // The flag is false until the confirm dialog's save button has been pressed
	                // once, so the warning keeps appearing on each save until one is confirmed.
	                if(!DevicePreferences.getStatusChanged(ChangeStatus.this)) {
	                	// confirm the change.
	                	confirmStatusChange(data);
	                } else {
	                	// go ahead with the change.
	                	changeStatus(data);
	                }
            	}
            }
        });

        // Pre-fill the entry with the current user status.
        String statusText = SessionPreferences.getUserStatus(ChangeStatus.this).getText();
        // mCountView must already be found at this point, because setText on the entry fires
        // onTextChanged, which writes the count into it.
        if(statusText != null) {
            mCharacterCount = MAX_CHARACTERS - statusText.length();  
        	mStatusEntry.setText(statusText);
        }

        // Update the count text.
        mCountView.setText(mCharacterCount + "");
        
        // Always show the soft keyboard.
        Window window = getWindow();
        // Asks for the soft keyboard to be shown when the window opens, rather than waiting for
        // the entry to be tapped.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        mStatusEntry.getParent().requestLayout();
	}

	@Override
	public boolean handleIncomingMessage (airGMessage message, Bundle messageData)
	{
		boolean handled = false;
		// Only the status-update reply is handled here; every other type leaves handled false and
		// returns it.
		switch (message.getType())
		{
		// Status update result
		case GlobalMessage.BG_APP_MSG_UPDATE_USER_STATUS:
			if (message.isSuccess()) 
			{
				finish();
			}
			else 
			{
				Toast.makeText(this, R.string.status_update_failed, Toast.LENGTH_SHORT).show();
			}
			// Both progress dialogs, keyed BG_APP_MSG_UPDATE_USER_STATUS and 322, are dismissed
			// whatever the result.
			mBaseActivityHelper.hideProgressDialog (GlobalMessage.BG_APP_MSG_UPDATE_USER_STATUS);
			mBaseActivityHelper.hideProgressDialog (322);
			handled = true;
			break;
		}
		return handled;
	}

	
	
	private void confirmStatusChange(final Bundle data) 
	{
		// The edit button has a null listener, so it just closes the dialog and leaves the typed
		// text in place for more editing.
		final AlertDialog dialog = new AlertDialog.Builder(ChangeStatus.this)
		.setTitle(R.string.status_update)
		.setMessage(R.string.status_warning)
		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() 
		{
			public void onClick (DialogInterface dialog, int which)
			{
				changeStatus (data);
				// The flag is set after changeStatus runs, whether or not the send succeeded, so
				// later saves skip this dialog either way.
				DevicePreferences.setStatusChanged(ChangeStatus.this);
				Flurry.postStatus();
			}
		})
		.setNegativeButton(R.string.edit, null)
		.create();
		dialog.show();
	}
	
	private void changeStatus(Bundle data) 
	{
		// A null result is treated as sent: progress is shown until message
		// BG_APP_MSG_UPDATE_USER_STATUS arrives. Any other result shows the failure toast right away.
		if (AppHelper.sendMessage (mBaseActivityHelper, GlobalMessage.BG_APP_MSG_UPDATE_USER_STATUS, data) == null)
		{
			// The progress dialog is keyed by the message type, so handleIncomingMessage can hide
			// it with the same key when the reply arrives.
			mBaseActivityHelper.showProgressDialog (R.string.status_updating, GlobalMessage.BG_APP_MSG_UPDATE_USER_STATUS);
		}
		else 
		{
			Toast.makeText(this, R.string.status_update_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
