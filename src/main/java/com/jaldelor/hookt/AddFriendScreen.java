/*
 * Lets the user type a friend identifier and submit it; the Done button, the keyboard Done action
 * and Enter all lead to handleAddDoneButtonClicked. That method lowercases and trims the input,
 * normalizes it if it looks like a phone number, and lets AppHelper show an error dialog for bad
 * input. Valid input is sent through mBaseActivityHelper as message type 319 while a progress
 * dialog is shown. The reply comes back in handleIncomingMessage. On success the display name and
 * result code go back to the caller and the screen finishes; on failure AppHelper reports the
 * error and the screen stays open. A separate invite button finishes with its own result code.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.ui.EditTextEx;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGView;

public class AddFriendScreen extends BaseActivity
{
	
	private EditTextEx mAddFriendKeyInput;
	private Button mAddFriendDoneButton = null;

	private RelativeLayout mInviteButton;
    private TextView mInviteButtonLabel;
    private ImageView mInviteButtonIcon;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_friend_screen);
        mAddFriendKeyInput = (EditTextEx) findViewById(R.id.addFriendTextInput);

        // Done is checked first, so keyEvent is read only for IME_NULL. Returning false for other
        // actions leaves them to the default editor handling.
        mAddFriendKeyInput.setOnEditorActionListener( new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction( TextView textView, int actionId, KeyEvent keyEvent ) 
            {
                final boolean handled;

                // Check for Done Key pressed down
                if( actionId == EditorInfo.IME_ACTION_DONE ) {
                    // The Done key has been pressed down, so perform required processing here
                    handleAddDoneButtonClicked();
                    
                    // Set flag to tell system that this processing has handled the key
                    handled = true;
                }
                else if( actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN ) {       
                    // The Enter key has been pressed down, so perform required processing here
                    handleAddDoneButtonClicked();
                    
                    // Set flag to tell system that this processing has handled the key
                    handled = true;
                }
                else {
                    // Set flag to tell system that this processing has not handled the key
                    handled = false;
                }    
                return handled;
            }
        });
        
        initButtons();
    }
    
    @Override
    public void onDestroy() {
       super.onDestroy();
    }
    
    @Override
    public void initHeader()
    {
        super.initHeader();
        // The title is set after the base header is built, so it replaces any default title.
        mBaseActivityHelper.setHeaderTitleText(R.string.add_friend);
    }
    
    private void initButtons()
    {
    	mAddFriendDoneButton = (Button) findViewById(R.id.addFriendDoneButton);
        mAddFriendDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAddDoneButtonClicked();
            }
        });
        
        mInviteButton = (RelativeLayout) findViewById(R.id.addFriendTellAFriendButton);
        mInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Flurry.startTellFriend("Add Friend");
                // The resource id itself is passed as the result code, so the caller must compare
                // against the same R.integer constant.
                setResult(R.integer.result_tell_a_friend);
                finish();
            }
        });

        mInviteButtonLabel = (TextView) mInviteButton.findViewById(R.id.infoScreenButtonTellAFriendText);
        mInviteButtonIcon = (ImageView) mInviteButton.findViewById(R.id.infoScreenButtonTellAFriendIcon);

        // Touch only mirrors the pressed look onto the label and icon; the click listener above
        // does the work.
        mInviteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        updateInviteButtonPressedState(true);
                        break;
                    case MotionEvent.ACTION_UP: // fall through
                    case MotionEvent.ACTION_CANCEL:
                        updateInviteButtonPressedState(false);
                        break;
                    default:
                        break;
                }

                // return false so the view still handles the touch and the click listener fires
                return false;
            }
        });
    }
    
    private void handleAddDoneButtonClicked() {
        final Context context = getApplicationContext();
        
        String inviteInput = mAddFriendKeyInput.getText().toString().trim().toLowerCase();
        final airGConstant.InviteType inviteType = AppHelper.checkPossibleInviteType(inviteInput); 
	    // Only phone-like input is rewritten. If normalize returns null, the raw text is kept and
	    // the field is left as typed. Otherwise the field shows the formatted number while the
	    // normalized form is what gets sent.
	    if(inviteType.equals(airGConstant.InviteType.PHONE_NUMBER)) {
	        final String normalizedPhoneNumber = airGPhoneNumber.normalize(context, inviteInput);
            if(normalizedPhoneNumber != null) {
                inviteInput = normalizedPhoneNumber;

                mAddFriendKeyInput.setText(airGPhoneNumber.normalizeAndFormat(context, inviteInput));
            }
            
        } 
	    
	    // The request is sent only when this helper returns false; otherwise the error dialog it
	    // showed is left for the user and nothing is sent.
	    if(!AppHelper.showAddFriendInputErrorDialog(AddFriendScreen.this, inviteInput))
        {
            // Hide the soft keyboard
            airGView.hideSoftKeyboard(mAddFriendKeyInput, getApplicationContext());
            
            final Bundle data = new Bundle();
            data.putString("addFriendData", inviteInput);
            
            //ask the base activity helper to send the add friend request
            AppHelper.sendMessage(mBaseActivityHelper, 319, data);
            // The progress dialog is keyed to the same type, 319, as the request and the reply
            // case below.
            mBaseActivityHelper.showProgressDialog(R.string.adding_friend, 319);
        }
    }
    
    @Override
    public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
        boolean handled;
        
        switch (message.getType()) {

            // The reply to the request sent from handleAddDoneButtonClicked.
            case 319:
                if (message.isSuccess()) {
                    // Null if the reply bundle has no display name; it is passed on unchanged.
                    final String displayName = messageData.getString("displayName");
                    
                    //sending back the display name and result code to the caller
                    final Intent resultData = new Intent();
                    
                    resultData.putExtra("displayName", displayName);
                    resultData.putExtra("addContactResultCode", message.getCode());
                    
                    // The caller reads the displayName and addContactResultCode extras when this
                    // resource id comes back as the result code.
                    setResult(R.integer.result_friend_added, resultData);

                    //hide keyboard on finish
                    airGView.hideSoftKeyboard(mAddFriendKeyInput, this, 0);

                    finish();
                } else {
                    // On failure both helpers get the reply code, and the screen stays open so the
                    // user can edit the input and retry.
                    AppHelper.processFailedAddIMContact(this, messageData, message.getCode());
                    AppHelper.validateMaxContactsAdded(this, message.getCode());
                }
                handled = true;
                break;

            default:
                // Other message types are left unhandled so that other handlers can process them.
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * The pressed state is set on the child views directly instead of relying on the parent
     * passing it down.
     */
    private void updateInviteButtonPressedState(boolean pressed)
    {
        //manually change the pressed state of the button's child views
        mInviteButtonLabel.setPressed(pressed);
        mInviteButtonIcon.setPressed(pressed);
    }
}
