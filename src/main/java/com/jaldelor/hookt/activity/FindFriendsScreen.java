/*
 * Presents the ways to invite contacts to the app and carries out the one the user picks. onCreate
 * reads three flags from the launching intent and combines them with the SIM country to show
 * either the favorites button or the invite-all button, and to style the manual-selection button
 * as the main or the secondary action. Favorites go out by SMS through a SendSMSThread that
 * reports back through the listener callbacks here, or by email. Invite-all is sent as a message
 * whose reply arrives in handleIncomingMessage. Both progress paths share the static start time
 * mDialogStart so the dialog stays up at least 2000 ms before a result is set and the screen
 * finishes.
 */
package com.jaldelor.hookt.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.integration.SendSMSThread;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.util.InviteStringExpansion;
import com.jaldelor.hookt.util.ProgressDialogCloser;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

/**
 * FindFriendsScreen is invoked when a user wants to add a new friend.
 *
 */
public class FindFriendsScreen extends BaseActivity implements SendSMSThread.ISMSThreadListener {

	/**
	 * Passed to sendEmailInvites on the favorites path so only starred contacts are collected.
	 */
	private static final boolean STARRED_ONLY = true;

	// Progress dialog id used while inviting favorites by SMS
	private static final int REQUEST_SMS_INVITE = 908;

	// Message type for the invite-all request
	private static final int MSG_SEND_INVITE_ALL = 331;

	/**
	 * These three flags are set once in onCreate from intent extras and default to false when an
	 * extra is absent.
	 */
	private boolean hasStarredNonHooktContacts;
	private boolean hasNonHooktMobileContacts;
	private boolean hasStarredNonHooktMobileContacts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.find_friends);
		// With no extras at all, both invite buttons end up hidden and manual selection becomes
		// the primary action.
		hasStarredNonHooktContacts = getIntent().getBooleanExtra("hasStarredNonHooktFriends", false);
		hasStarredNonHooktMobileContacts = getIntent().getBooleanExtra("hasStarredNonHooktMobileFriends", false);
		hasNonHooktMobileContacts = getIntent().getBooleanExtra("hasNonHooktMobileFriends", false);

		airGLogger.v("---- FindFriendsScreen hasStarredNoneHooktContacts = "
				+ hasStarredNonHooktContacts, DebugConfig.DEBUG_TAG_FIND_FRIEND);

		Button inviteFavoritesButton = initFavoritesButton();
		Button inviteAllButton = initInviteAllButton();
		Button findManuallyButton = initManualButton();
		// At most one of the two one-tap invite buttons is visible; invite-all is considered only
		// when there are no starred contacts to invite.
		if (hasStarredNonHooktContacts) { // has any favorite
			inviteAllButton.setVisibility(View.GONE);
			inviteFavoritesButton.setVisibility(View.VISIBLE);
		} else {
			inviteFavoritesButton.setVisibility(View.GONE);
			inviteAllButton.setVisibility(shouldShowInviteAll() ? View.VISIBLE
					: View.GONE);
		}

		TextView tv = (TextView) findViewById(R.id.invite_text);
		int msg;
		// The prompt describes invite-all when it is offered, otherwise the channel the manual
		// path will use: SMS if mobile contacts exist, email if not.
		if (shouldShowInviteAll())
			msg = R.string.invite_all_single_click;
		else
			msg = hasNonHooktMobileContacts ? R.string.find_friends_msg_send_sms
					: R.string.find_friends_msg_send_email;
		tv.setText(msg);

		// primaryAction is true when neither one-tap option applies; the manual button then gets
		// the blue style, black text and the invite_friends label, otherwise the gray style, light
		// gray text and manually_select_friends.
		boolean primaryAction = !hasStarredNonHooktContacts
				&& !shouldShowInviteAll();

		findManuallyButton
				.setBackgroundResource(primaryAction ? R.drawable.selector_blue_btn
						: R.drawable.selector_gray_btn);
		findManuallyButton.setTextColor(primaryAction ? Color.BLACK
				: Color.rgb(199, 199, 199));
		findManuallyButton
				.setText(primaryAction ? R.string.invite_friends
						: R.string.manually_select_friends);

		Flurry.findFriendsScreen();
	}

	private Button initFavoritesButton() {
		final Button btnInviteFavorites = (Button) findViewById(R.id.findFriendsStarredButton);
		btnInviteFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteFavorites();
				Flurry.findFriendsFavorites();
			}
		});

		return btnInviteFavorites;
	}

	private Button initInviteAllButton() {
		final Button inviteAll = (Button) findViewById(R.id.invite_all);
		inviteAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteAll();
				Flurry.inviteAllFriends();
			}
		});
		return inviteAll;
	}



	private Button initManualButton() {
		final Button btnManuallySelectFavorites =
				(Button) findViewById(R.id.findFriendsManuallyButton);
		btnManuallySelectFavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mass invite screen opens for phone numbers when mobile contacts exist and
				// for email otherwise, matching the prompt chosen in onCreate.
				if (hasNonHooktMobileContacts) {
					AppHelper.openMassInviteScreen(FindFriendsScreen.this,
							airGConstant.InviteType.PHONE_NUMBER);
					Flurry.findFriendsManually();
				} else {
					AppHelper.openMassInviteScreen(FindFriendsScreen.this,
							airGConstant.InviteType.EMAIL);
					Flurry.findFriendsManually();
				}
			}
		});
		return btnManuallySelectFavorites;
	}

	/**
	 * Invite-all is offered only with mobile contacts and a SIM whose country code is "us" in any
	 * case, so "US" also passes; any other code returns false.
	 */
	private boolean shouldShowInviteAll() {
		return hasNonHooktMobileContacts
				&& "us".equalsIgnoreCase(airGAndroidOS.getTelephonyManager(this)
						.getSimCountryIso());
	}

	/**
	 * Static, so every instance shares it; each completion handler reads the elapsed time from it
	 * and then resets it to 0.
	 */
	private static long	mDialogStart	= 0;

	private void inviteFavorites() {

		// The start time is taken before the dialog is shown so onSMSThreadComplete can work out
		// how long the dialog has been up.
		mDialogStart = System.currentTimeMillis();
		if (hasStarredNonHooktMobileContacts) {
			mBaseActivityHelper.showProgressDialog(R.string.inviting_favs,
					REQUEST_SMS_INVITE);

			SendSMSThread smsThread = new SendSMSThread(
					mBaseActivityHelper,
					this,
					AppHelper.getSmsInviteBody(this, false), true);
			smsThread.start();
		} else {
			// Without starred mobile contacts the favorites go out by email to starred contacts,
			// with no progress dialog.
			sendEmailInvites(STARRED_ONLY);
		}
	}

	/**
	 * Keeps non-null contacts that have at least one email address, in input order.
	 */
	private ArrayList<AndroidContact> filterEmailContacts(ArrayList<AndroidContact> data){
		final ArrayList<AndroidContact> emailContactDataList = new ArrayList<AndroidContact>();
		for(AndroidContact c : data){
			if(c != null && c.getEmailList().size() > 0){
				emailContactDataList.add(c);
			}

		}
		return emailContactDataList;
	}

	/**
	 * Contacts come from the map's values, so their order follows HashMap iteration; each kept
	 * contact contributes one address, so a contact with two emails adds one entry. An empty list
	 * is still handed to sendInviteEmail and logged with a count of 0.
	 */
	private void sendEmailInvites(boolean starredOnly) {
		HashMap<String, AndroidContact> androidContactsHash = AppHelper
				.getAndroidContacts(this, true,
						starredOnly);

		ArrayList<AndroidContact> contactDataList = new ArrayList<AndroidContact>();
		contactDataList.addAll(androidContactsHash.values());
		contactDataList = filterEmailContacts(contactDataList);

		ArrayList<String> outgoingEmails = new ArrayList<String>();

		for (AndroidContact contact : contactDataList) {
			ArrayList<String> emailList = contact.getEmailList();
			// Index 0 exists because filterEmailContacts kept only contacts with a non-empty email
			// list.
			outgoingEmails.add(emailList.get(0));
		}

		AppHelper.sendInviteEmail(
				this,
				getString(R.string.email_invite_subject),
				airGString.getStringResource(getResources(),
						R.string.email_invite_body, new String[] {
								SessionPreferences.getUserIMId(this),
								SessionPreferences.getUserDisplayName(this) }),
				outgoingEmails);

		Flurry.sendEmailInviteFavorites(outgoingEmails.size());
	}

	/**
	 * Per-message progress from the SMS thread is ignored; only completion and failure change the
	 * screen.
	 */
	@Override
	public void onSMSThreadStart() {
	}

	@Override
	public void SMSSent(int index) {
	}

	@Override
	public void SMSSendError(int index, int errorCode) {
	}

	@Override
	public void onSMSThreadComplete(int smsSent, final int smsFailures) {
		// Example: if the thread finishes 600 ms after inviteFavorites, closeDelay below is 1400
		// ms, so the dialog is closed 2000 ms after it opened.
		final long dialogRunningTime = System.currentTimeMillis() - mDialogStart;
		mDialogStart = 0;
		if (dialogRunningTime >= 2000) {
			inviteFavsFinished(smsFailures,0);
		} else {
			//Use a timer to ensure we display the progress dialog for a minimum amount of time.
			Timer t = new Timer();
			final long closeDelay = 2000 - dialogRunningTime;
			airGLogger.d("Closing dialog in %d ms", closeDelay);
			ProgressDialogCloser.IInviteFinishedListener listener = new ProgressDialogCloser.IInviteFinishedListener() {
				@Override
				public void taskFinished() {
					// Cancelling the timer from inside its own task lets its background thread end
					// once this single task returns.
					t.cancel();
					inviteFavsFinished(smsFailures,0);
				}
			};
			t.schedule(new ProgressDialogCloser(this, listener), closeDelay);
		}
	}

	@Override
	public void onSMSThreadFailure(int code) {
		// A thread failure counts as one failed send, and its code picks the toast in
		// inviteFavsFinished.
		inviteFavsFinished(1,code);
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		// Request codes are resource integer ids. A mass invite result is passed on but closes
		// this screen only on RESULT_OK, so a cancelled invite returns here; an email result is
		// passed on and always closes it.
		switch (requestCode) {
		case R.integer.request_mass_invite:
			setResult(resultCode);
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		case R.integer.request_send_email:
			setResult(resultCode);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the UI thread because callers include the SMS thread's callbacks and timer tasks.
	 * Any failure selects a toast by resultCode and sets result_invite_failed; the hidden dialog
	 * id REQUEST_SMS_INVITE matches the one shown in inviteFavorites.
	 */
	private void inviteFavsFinished(final int numFailed, final int resultCode) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(numFailed > 0) {
					switch(resultCode) {
					case R.integer.result_invite_failed_no_message:
						Toast.makeText(FindFriendsScreen.this,
								R.string.empty_message,
								Toast.LENGTH_LONG).show();
						break;
					case R.integer.result_invite_failed_no_mobile_contacts:
						Toast.makeText(FindFriendsScreen.this,
								R.string.no_mobile_friends,
								Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(FindFriendsScreen.this,
								R.string.invite_all_failed,
								Toast.LENGTH_LONG).show();
					}
					setResult(R.integer.result_invite_failed);
				} else {
					setResult(RESULT_OK);
				}
				mBaseActivityHelper.hideProgressDialog(REQUEST_SMS_INVITE);
				finish();
			}
		});
	}

	private void inviteAll() {
		mDialogStart = System.currentTimeMillis();
		// The dialog id result_invite_all_mobile_contacts must match the ids hidden in
		// handleIncomingMessage and inviteAllFinished.
		mBaseActivityHelper.showProgressDialog(R.string.sending_invites,
				R.integer.result_invite_all_mobile_contacts);

		Pair<String, String> inviteStringPair = SessionPreferences.getSMSInviteString(this, InviteStringExpansion.InviteKeyType.BULK);
		Bundle messageData = new Bundle(1);
		// Only the second element of the BULK invite pair is sent, as the message text.
		messageData.putString("message", inviteStringPair.second);
		// A non-null return is treated as a failure to send: the dialog is hidden and a toast
		// shown, while the screen stays open.
		if (AppHelper.sendMessage(mBaseActivityHelper, MSG_SEND_INVITE_ALL, messageData) != null) {
			mBaseActivityHelper.hideProgressDialog(R.integer.result_invite_all_mobile_contacts);
			Toast.makeText(this,
					R.string.invite_all_failed,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void initHeader() {
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleText(R.string.find_friends);
		// The close action logs a cancel and finishes without setting a result.
		mBaseActivityHelper.addHeaderActionItem(R.drawable.selector_header_btn_close, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Flurry.findFriendsCancel();
				finish();
			}
		},
				true);
	}

	@Override
	public boolean handleIncomingMessage(airGMessage message,
			Bundle messageData) {
		boolean handled = false;

		// Only MSG_SEND_INVITE_ALL is handled; any other type returns false.
		switch (message.getType()) {
		case MSG_SEND_INVITE_ALL:
			// Same minimum-display rule as onSMSThreadComplete: under 2000 ms the finish is
			// delayed by the remainder.
			final long dialogRunningTime = System.currentTimeMillis() - mDialogStart;
			mDialogStart = 0;
			final int result = message.getCode();
			airGLogger.d("Dialog running time: %d", dialogRunningTime);
			// Past the minimum, the dialog is hidden and both success and failure go through
			// inviteAllFinished.
			if (dialogRunningTime >= 2000) {
				mBaseActivityHelper.hideProgressDialog(R.integer.result_invite_all_mobile_contacts);
				if (!message.isSuccess())
					inviteAllFinished(message.getCode());
				else
					inviteAllFinished(0);
			} else {
				//Use a timer to ensure we display the progress dialog for a minimum amount of time.
				Timer t = new Timer();
				final long closeDelay = 2000 - dialogRunningTime;
				airGLogger.d("Closing dialog in %d ms", closeDelay);
				ProgressDialogCloser.IInviteFinishedListener listener = new ProgressDialogCloser.IInviteFinishedListener() {
					@Override
					public void taskFinished() {
						// The delayed path passes the reply's code straight through to
						// inviteAllFinished.
						inviteAllFinished(result);
					}
				};
				t.schedule(new ProgressDialogCloser(this, listener), closeDelay);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * A code of 0 means success; the no-friends code gets its own toast and any other non-zero
	 * code the generic failure toast, both setting result_invite_failed.
	 */
	private void inviteAllFinished(final int resultCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (resultCode != 0) {
					airGLogger.d("Invite All failed with code %d", resultCode);
					if (resultCode == R.integer.message_response_code_invite_all_no_friends) {
						Toast.makeText(FindFriendsScreen.this,
								R.string.no_friend_found_invite_all,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(FindFriendsScreen.this,
								R.string.invite_all_failed,
								Toast.LENGTH_LONG).show();
					}
					setResult(R.integer.result_invite_failed);
				} else {
					Toast.makeText(FindFriendsScreen.this,
							R.string.sms_invites_sent,
							Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
				}
				mBaseActivityHelper.hideProgressDialog(R.integer.result_invite_all_mobile_contacts);
				finish();
			}
		});
	}

	@Override
	public boolean onBackKeyPressed() {
		// The cancel is logged before the base class handles the back key.
		Flurry.findFriendsCancel();
		return super.onBackKeyPressed();
	}
}
