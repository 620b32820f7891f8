/*
 * Adds one friend from a typed key, offers invite and share buttons, and runs a Facebook friend
 * scan. A typed key is trimmed, lower-cased and, for phone numbers, normalized, then sent as a
 * background message; the reply arrives in handleIncomingMessage, which hands the friend's display
 * name back to the caller and closes the screen. The Facebook scan is a chain of steps: authorize,
 * then onActivityResult forwards the result, FBAuthListener fetches the "me" profile into mMe, a
 * connect message is sent, and connectedFacebook sends the find-friends message. mFacebookSession
 * and mMe are shared across these steps, and the session is cleared when a step fails or the scan
 * ends.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.config.airGConstant.InviteType;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.integration.SendSMSThread;
import com.jaldelor.hookt.model.FacebookContact;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.InviteStringExpansion;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGView;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AddFriend extends BaseActivity implements SendSMSThread.ISMSThreadListener {
	private EditText mAddFriendKeyInput = null;
	private Button mAddFriendDoneButton = null;
	private Button mInviteButton;
	/**
	 * Created when the scan button is first tapped and set back to null after a finished scan, an
	 * auth dialog error or a failed connect, so the next tap starts a new session.
	 */
	private Facebook mFacebookSession = null;
	/**
	 * Parsed from the "me" response. connectedFacebook reads its id, so it must be filled before
	 * the connect reply is handled.
	 */
	private FacebookContact mMe = null;
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case R.integer.request_mass_invite: {
				// Passes the mass-invite result code straight on to this screen's caller before
				// choosing whether to close or to open a composer instead.
				setResult(resultCode);
				if (resultCode == Activity.RESULT_OK) {
					// if successful invite, finish activity
					finish();
				} else if (resultCode == R.integer.result_invite_failed_no_email_contacts) {
					// no email contacts, compose email in app
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent
							.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_invite_subject));
					String inviteBody = SessionPreferences.getEmailInviteString(this,
							InviteStringExpansion.InviteKeyType.SINGLE).second;
					emailIntent.putExtra(Intent.EXTRA_TEXT, inviteBody);
					startActivity(emailIntent);
				} else if (resultCode == R.integer.result_invite_failed_no_mobile_contacts) {
					// no SMS contacts, compose SMS in app
					Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					String inviteString = SessionPreferences.getSMSInviteString(this,
							InviteStringExpansion.InviteKeyType.SINGLE).second;
					smsIntent.putExtra("sms_body", inviteString);
					smsIntent.setType("vnd.android-dir/mms-sms");
					startActivity(smsIntent);
				}
			}
			break;
			case R.integer.request_connect_facebook: {
				// Only successful results reach the Facebook session; a cancelled or failed
				// authorization result is dropped here.
				if (Activity.RESULT_OK == resultCode) {
					mFacebookSession.authorizeCallback(requestCode, resultCode, data);
				}
			}
			break;
			default: {
				airGLogger.w("Received unknown request code: %d", requestCode);
			}
			break;
		}
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_friend_screen);
		initLayout();
		Flurry.addFriendScreen();
	}

	private void initLayout() {
		mAddFriendKeyInput = (EditText) findViewById(R.id.addFriendTextInput);
		mAddFriendKeyInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean consumed = false;
				// A hardware Enter key arrives as IME_NULL with a key event. Checking for
				// ACTION_DOWN makes one key press trigger the add once, not again on key up.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
					// go to next activity.
					handleAddDoneButtonClicked();
					consumed = true;
				}
				// Returning true stops the editor's default handling of the action just used.
				return consumed;
			}
		});
		initButtons();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void initHeader() {
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleText(R.string.add_friends);
	}

	private void initButtons() {

		mAddFriendDoneButton = (Button) findViewById(R.id.addFriendDoneButton);
		mAddFriendDoneButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				handleAddDoneButtonClicked();
			}
		});
		
		mInviteButton = (Button) findViewById(R.id.send_invites);
		mInviteButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Flurry.tellAFriend("Add Friend");
				AppHelper.handleTellAFriendButtonClick(AddFriend.this);
			}
		});
		
		Button shareButton = (Button) findViewById(R.id.pin_share_button);
		shareButton.setOnClickListener(new Button.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				Flurry.nativeShareClicked("Add Friend");
				BaseActivityHelper.showShareMenu(AddFriend.this);
			}});
		Button button = (Button) findViewById(R.id.facebook_scan);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Reuses a session left from an earlier tap. The authorize call returns through
				// onActivityResult under the request_connect_facebook code.
				if (null == mFacebookSession) {
					mFacebookSession = new Facebook("YOUR_FACEBOOK_APP_ID");
				}
				mFacebookSession.authorize(AddFriend.this, airGConstant.FB_PERMISSIONS, R.integer.request_connect_facebook, new FBAuthListener());
			}
		});
	}

	private void handleAddDoneButtonClicked() {
		Flurry.addFriendScreenDoneButton();
		
		Context ctx = getApplicationContext();
		// Trimming and lower-casing happen before the type check, so " ABC " is checked and sent
		// as "abc".
		String inputKey = mAddFriendKeyInput.getText().toString().trim().toLowerCase();
		InviteType t = AppHelper.checkPossibleInviteType(inputKey);
		if (t.equals(InviteType.PHONE_NUMBER)) {
			// If normalization returns null, the trimmed input is kept and validated as typed, and
			// the text box is left unchanged.
			String normalized = airGPhoneNumber.normalize(ctx, inputKey);
			if (null != normalized) {
				inputKey = normalized;
				// and put it to the edit box
				String formatted = airGPhoneNumber.normalizeAndFormat(ctx, inputKey);
				this.mAddFriendKeyInput.setText(formatted);
			}
		}
		
		// if the input string is valid key or phone number
		if (!AppHelper.showAddFriendInputErrorDialog(this, inputKey)) {
			// BG_APP_MSG_ADD_FRIEND_BY_PHONE_EMAIL_HOOKTID: add friend message type, also used as the
			// progress dialog id
			mBaseActivityHelper.showProgressDialog(R.string.adding_friend, GlobalMessage.BG_APP_MSG_ADD_FRIEND_BY_PHONE_EMAIL_HOOKTID);
			airGView.hideSoftKeyboard(mAddFriendKeyInput, getApplicationContext());

			Bundle data = new Bundle();
			// Phone numbers travel under this key in normalized form, not in the formatted form
			// shown in the box.
			data.putString("addFriendData", inputKey);
			// The reply arrives in handleIncomingMessage as type
			// BG_APP_MSG_ADD_FRIEND_BY_PHONE_EMAIL_HOOKTID, which hides this progress dialog on
			// success and on failure.
			AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_ADD_FRIEND_BY_PHONE_EMAIL_HOOKTID, data);
		}
	}

	@Override
	public boolean handleIncomingMessage(final airGMessage msg, final Bundle data) {
		// Returns true only for the three message types handled below; any other type is left for
		// other handlers.
		boolean retVal = false;
		switch (msg.getType()) {
			case GlobalMessage.BG_APP_MSG_ADD_FRIEND_BY_PHONE_EMAIL_HOOKTID: {
				retVal = true;
				if (msg.isSuccess()) {
					// add_friend success
					String displayName = data.getString("displayName");
					// On success the caller gets result_friend_added, with the display name and
					// the reply's result code as extras.
					Intent intent = new Intent();
					intent.putExtra("displayName", displayName);
					intent.putExtra("addContactResultCode",
							msg.getCode());
					setResult(R.integer.result_friend_added, intent);
					airGView.hideSoftKeyboard(mAddFriendKeyInput, this, 0);
					Flurry.addFriendSuccess();
					finish();
				} else {
					Flurry.addFriendFailed();
					
					// add_friend failed.
					AppHelper.processFailedAddIMContact(this, this, data, msg.getCode());

					// A failure goes first to the general add-contact error handling and then to
					// the maximum-contacts check, both keyed on the reply code.
					AppHelper.validateMaxContactsAdded(this, msg.getCode());
				}
				// This runs after both branches, so the adding dialog is closed even on success,
				// where finish has already been called.
				mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_ADD_FRIEND_BY_PHONE_EMAIL_HOOKTID);
			}
			break;
			case GlobalMessage.BG_APP_MSG_FIND_FRIEND: {
				// facebook friend scan finished
				retVal = true;
				// Hides the scanning dialog that connectedFacebook showed and drops the session,
				// so a later scan authorizes again from scratch.
				mBaseActivityHelper.hideProgressDialog(R.integer.request_find_friends);
				mFacebookSession = null;
			}
			break;
			case GlobalMessage.BG_APP_MSG_CONNECT_FACEBOOK: {
				// facebook connect finished
				retVal = true;
				if (msg.isSuccess()) {
					setResult(Activity.RESULT_OK);
					connectedFacebook();
				} else if (msg.getCode() == R.integer.message_response_code_account_exists) {
					// A reply saying the account already exists still goes on to the friend scan,
					// but unlike a success it does not set RESULT_OK for the caller.
					connectedFacebook();
				} else {
					failedFacebookConnect();
				}
			}
			break;
		}
		return retVal;
	}
	
	private void failedFacebookConnect() {
		airGDialog.buildSimpleDialog(this, R.string.facebook_scan, R.string.facebook_scan_failed_try_later, true, true);
		// The caller sees result_facebook_connect_failed unless a later setResult replaces it
		// before the screen closes.
		setResult(R.integer.result_facebook_connect_failed);
		mBaseActivityHelper.hideProgressDialog(R.integer.request_connect_facebook);
		mFacebookSession = null;
	}
	
	private void connectedFacebook() {
		// The session can already be null here if the auth dialog reported an error, so the scan
		// is dropped with the same failure dialog.
		if (null == mFacebookSession) {
			airGDialog.buildSimpleDialog(this, R.string.facebook_scan, R.string.facebook_scan_failed_try_later, true, true);
			setResult(R.integer.result_facebook_connect_failed);
			mBaseActivityHelper.hideProgressDialog(R.integer.request_connect_facebook);
		}
		else {
			// The scanning dialog is shown before the connecting dialog is hidden, so the user
			// sees no gap between the two steps.
			mBaseActivityHelper.showProgressDialog(R.string.scanning_facebook_friends, R.integer.request_find_friends);
			
			Bundle data = new Bundle();
			// mMe was filled by the "me" request before message BG_APP_MSG_CONNECT_FACEBOOK was sent.
			data.putString("facebookId", mMe.getId());
			data.putString("facebookToken", mFacebookSession.getAccessToken());
			// Unlike the connect message, the find-friends message also carries the token expiry.
			data.putLong("facebookExpire", mFacebookSession.getAccessExpires());
			AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_FIND_FRIEND, data);
			mBaseActivityHelper.hideProgressDialog(R.integer.request_connect_facebook);
		}
	}
	
	/**
	 * Receives the outcome of the Facebook authorization dialog. On success it starts the profile
	 * request that leads to the connect message.
	 */
	private class FBAuthListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			mBaseActivityHelper.showProgressDialog(R.string.connecting_facebook, R.integer.request_connect_facebook);
			AsyncFacebookRunner fbRunner = new AsyncFacebookRunner(mFacebookSession);
			// AsyncFacebookRunner calls these listener methods on a background thread, which is
			// why onError posts its dialog and toast work to the UI thread.
			fbRunner.request("me", new RequestListener() {

				private void onError() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mBaseActivityHelper.hideProgressDialog(R.integer.request_connect_facebook);
							Toast.makeText(AddFriend.this, R.string.facebook_failed_try_later, Toast.LENGTH_LONG).show();
						}
					});
				}
				
				@Override
				public void onMalformedURLException(MalformedURLException e, Object state) {
					airGLogger.e(e);
					onError();
				}

				@Override
				public void onIOException(IOException e, Object state) {
					airGLogger.e(e);
					onError();
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e, Object state) {
					airGLogger.e(e);
					onError();
				}
				
				@Override
				public void onFacebookError(FacebookException e, Object state) { 
					airGLogger.e(e);
					onError();
				}

				
				@Override
				public void onComplete(String response, Object state) {
					// Any failure while parsing the profile or sending the message, runtime errors
					// included, goes through onError, which closes the connecting dialog.
					try {
						mMe = new FacebookContact(response);
						
						Bundle data = new Bundle();
						data.putString("facebookId", mMe.getId());
						data.putString("facebookToken", mFacebookSession.getAccessToken());
						AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_CONNECT_FACEBOOK, data);
					} catch (Throwable t) {
						onError();
					}
				}
				
			});
		}

		@Override
		public void onFacebookError(FacebookException e) {
			// Only logs. The session is kept, and no progress dialog has been shown yet, so the
			// screen stays as it was.
			airGLogger.e("Facebook Error: %s", e.toString());
		}

		@Override
		public void onError(DialogError e) {
			airGLogger.e("Facebook Error: %s", e.toString());
			Toast.makeText(AddFriend.this, R.string.facebook_auth_failed, Toast.LENGTH_LONG).show();
			// Clearing the session here makes connectedFacebook fail the scan if a connect reply
			// still arrives.
			mFacebookSession = null;
		}

		@Override
		public void onCancel() {
			Toast.makeText(AddFriend.this, R.string.facebook_auth_cancelled, Toast.LENGTH_LONG).show();
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The session and profile are copied before super and restored after it, so a Facebook
		// scan in progress keeps the same values whatever the base class does during the change.
		Facebook fbSession = mFacebookSession;
		FacebookContact me = mMe;
		
		super.onConfigurationChanged(newConfig);
		
		mFacebookSession = fbSession;
		mMe = me;
		
		String typedKey = mAddFriendKeyInput.getText().toString();
		
		// The layout is rebuilt for the new configuration. initLayout attaches every listener
		// again, and the typed text is carried over.
		mBaseActivityHelper.clearContentView();
		setContentView(R.layout.add_friend_screen);
		initLayout();
		
		mAddFriendKeyInput.setText(typedKey);
	}
	
	private void hideSendingSMSDialog(boolean success) {
		final int toastResStr = success ? R.string.sms_sent : R.string.service_error;
		// Posted to the UI thread because dialog and toast calls belong there, whichever thread
		// reports the SMS result.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// MSG_SMS_SEND_DONE: sending SMS progress dialog id
				mBaseActivityHelper.hideProgressDialog(GlobalMessage.MSG_SMS_SEND_DONE);
				Toast.makeText(AddFriend.this, toastResStr, Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	@Override
	public void onSMSThreadStart() {
		airGLogger.d("SMS thread started");
	}

	@Override
	public void onSMSThreadComplete(int SMSSent, int SMSFailed) {
		// For example, 2 sent and 1 failed shows sms_sent, 0 sent and 0 failed also shows
		// sms_sent, and 0 sent with 3 failed shows service_error.
		airGLogger.d("SMS thread completed. Sent: %d\tFailed: %d", SMSSent, SMSFailed);
		// Completion reports "sent" unless nothing was sent and some messages failed.
		hideSendingSMSDialog(SMSSent > 0 || SMSFailed == 0);
	}

	@Override
	public void onSMSThreadFailure(int errorCode) {
		airGLogger.d("SMS thread failed. Erro Code: %d", errorCode);
		hideSendingSMSDialog(false);
	}

	@Override
	public void SMSSendError(int recipientIndex, int errorCode) {
		// Results for single recipients are only logged; the final toast comes from
		// onSMSThreadComplete or onSMSThreadFailure.
		airGLogger.d("failed to send SMS at index %d. Error code was %d", recipientIndex, errorCode);
	}

	@Override
	public void SMSSent(int recipientIndex) {
		airGLogger.d("Sent SMS at index %d", recipientIndex);
	}
	
}
