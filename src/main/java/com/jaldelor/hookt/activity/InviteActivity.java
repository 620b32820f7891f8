/*
 * Lets the user invite the one contact passed in the launching intent under the "contact" extra.
 * If that contact is already a Hookt user, the screen shows their photo and name, and the button
 * sends one friend request through ServerAPI inside ensureVerified. Otherwise it lists the
 * contact's phone numbers and emails with checkboxes and collects the checked values into two
 * sets. SMS invites are sent at once, and email invites are handed to ViralUtils, with the
 * follow-up handled when onActivityResult receives REQUEST_EMAIL_INVITE. mInvitesSent carries the
 * invite count across these steps, so toasts and the jump to pending friends can depend on it.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.ActivityHelper;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.invite.SMSInviteManager;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.contact.ContactPhoneNumber;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.tags.IconTitleSummaryRow;
import com.jaldelor.hookt.ui.widget.SquarableImageView;
import com.jaldelor.hookt.util.ViralUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class InviteActivity extends BaseHooktFragmentActivity implements View.OnClickListener {

	private final Log.Tagged LOG = Log.tag("Invite");
	
	/**
	 * Both sets are created only in the non-Hookt branch of onCreate and stay null for Hookt
	 * users, which is why getSelectionCount null-checks them. A number or email selected twice
	 * counts once.
	 */
	private HashSet<String>	mSelectedNumbers;
	private HashSet<String>	mSelectedEmails;
	private Contact mContact;
	private BaseAdapter mAdapter;
	/**
	 * Stays -1 until onCreate reads photo_icon_size, which happens in both branches before any
	 * photo is loaded.
	 */
	private int mIconSize = -1;
	private Button mSendRequestButton;
	private ListView mListView;

	/**
	 * Invites sent since the last click: onClick resets it, sendSMSInvites and onSendEmailResult
	 * add to it, and toastRequestsSent and onVerificationResult read it.
	 */
	private int mInvitesSent;

	public static final String EXTRA_DISPLAY_NAME = "display";
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setIcon(R.drawable.ic_action_addfriend);
		
		// The contact must be present, because the next line dereferences it and throws
		// NullPointerException when the extra is missing.
		mContact = getIntent().getParcelableExtra("contact");
		
		if(mContact.isHooktUser()) {
			mIconSize = getResources().getDimensionPixelSize(R.dimen.photo_icon_size);

			setContentView(R.layout.activity_invite_friend_request_within_hookt);
			
			mSendRequestButton = (Button)findViewById(R.id.action_send_requests);
			
			final View src = findViewById(R.id.hookt_content);
			SquarableImageView sv = (SquarableImageView) src.findViewById(android.R.id.icon);
			// The header photo uses the contact's Hookt photoId, while list rows pass null and
			// rely on the lookup key alone.
			Contact.loadHooktOrAddressbookPhoto(this, mIconSize, mContact.photoId, mContact.lookupKey, R.drawable.ic_photo_default).into(sv);
			((TextView)src.findViewById(android.R.id.title)).setText(mContact.displayName);
			((TextView)src.findViewById(android.R.id.message)).setText(R.string.on_hookt);

		} else {
			setContentView(R.layout.activity_invite);
			
			mIconSize = getResources().getDimensionPixelSize(R.dimen.photo_icon_size);
			mSendRequestButton = (Button)findViewById(R.id.action_send_requests);
			mSelectedEmails = new HashSet<String>();
			mSelectedNumbers = new HashSet<String>();
			
			mListView = (ListView)findViewById(android.R.id.list);


			// When high-viral is on, the adapter constructor preselects entries into
			// mSelectedNumbers and mSelectedEmails, so both sets must exist before this line.
			mAdapter = new ContactMethodAdapter(mContact);
			mListView.setAdapter(mAdapter);
			
			// Runs after the adapter is built so the button label counts any preselected entries;
			// with nothing selected the button is disabled.
			onSelectionChanged();
		}
		
		// Both branches assign mSendRequestButton, so this listener is set in either layout.
		mSendRequestButton.setOnClickListener(this);
	}
	
	private static final int REQUEST_VERIFY = 100;
	private static final int REQUEST_EMAIL_INVITE = 2000;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch(requestCode) {
		case REQUEST_VERIFY:
			onVerificationResult(resultCode, data);
			break;
			
		case REQUEST_EMAIL_INVITE:
			onSendEmailResult(resultCode, data);
			break;
			
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	private void onSendEmailResult(int resultCode, final Intent data) {
		// Every selected email is counted whatever resultCode is, then the set is cleared and the
		// list refreshed so the boxes show unchecked.
		mInvitesSent += mSelectedEmails.size();
		mSelectedEmails.clear();
		mAdapter.notifyDataSetChanged();
		
		// The activity finishes only when ensureVerified runs this callback.
		ensureVerified(VerificationTrigger.INVITE_FROM_ADDRESS_BOOK, new Runnable() {
			@Override
			public void run() {
				InviteActivity.this.finish();
			}});
	}

	/**
	 * Handles REQUEST_VERIFY. On RESULT_OK, sendHooktInvites returns early unless the contact is a
	 * Hookt user, and the activity then finishes. On cancel, pending friends opens only if invites
	 * were already sent by this click; any other code shows an alert.
	 */
	private void onVerificationResult(int resultCode, final Intent data) {
		switch (resultCode) {
			case Activity.RESULT_OK:
				sendHooktInvites();
				finish();
				break;
			case Activity.RESULT_CANCELED:
				Toaster.inform(this, R.string.verification_cancelled);
				if (mInvitesSent > 0) {
					ActivityHelper.gotoPendingFriends(InviteActivity.this, true);
				}
				break;
			default:
				Toaster.alert(this, R.string.verification_failed);
				break;
		}
	}
	
	@Override
	public void onClick(View v) {
		final int selectionCount = getSelectionCount();
		final boolean friendRequest = mContact.isHooktUser();
		
		// Reset so the count and the toast reflect only this click.
		mInvitesSent = 0;
		
		// With a non-Hookt contact and nothing checked there is nothing to send;
		// onSelectionChanged normally keeps the button disabled in that state.
		if(friendRequest == false && selectionCount == 0) {
			return;
		}
		
		if(friendRequest) {
			//
			// friend request via Hookt
			//
			ensureVerified(VerificationTrigger.INVITE_FROM_ADDRESS_BOOK, new Runnable() {
				@Override
				public void run() {
					sendHooktInvites();
				}});
		} else {
			//
			// invite via SMS and/or email
			//
			if(mSelectedNumbers.size() > 0) {
				// SMS is sent first so its count is already in mInvitesSent when toastRequestsSent
				// reads it in the else branch below.
				sendSMSInvites();
			}
			
			if(mSelectedEmails.size() > 0) {
				sendEmailInvites();
				// invite via native android and we'll call ensureVerified() with onActivityResult()
			} else {
				// Example: two numbers checked and no emails makes mInvitesSent 2, so the plural
				// toast is shown before verification.
				toastRequestsSent();
				ensureVerified(VerificationTrigger.INVITE_FROM_ADDRESS_BOOK, new Runnable() {
					@Override
					public void run() {
						ActivityHelper.gotoPendingFriends(InviteActivity.this, true);
					}});
			}
		}
	}
	
	private void sendSMSInvites() {
		// The send uses the set before the count is taken and the set is cleared.
		SMSInviteManager.sendSMSInvite(this, mSelectedNumbers);
		
		mInvitesSent += mSelectedNumbers.size();
		mSelectedNumbers.clear();
		mAdapter.notifyDataSetChanged();
	}
	
	private void sendEmailInvites() {
		// Records the channel and the number of addresses before the hand-off.
		Analytics.inviteStart("Email", mSelectedEmails.size(), ViralUtils.isHighViral(this));
		ViralUtils.inititateEmailInvite(this, mSelectedEmails);
	}
	
	private void sendHooktInvites() {
		if(!mContact.isHooktUser()) {
			LOG.d("%s is not a Hookt user", mContact.displayName);
			return;
		}
		
		Analytics.inviteStart("Hookt", 1, ViralUtils.isHighViral(this));
		
		// The request completes asynchronously; pending friends is opened right away here and
		// again by FriendRequestsCallback on success.
		ServerAPI.get().sendFriendRequestsByUserId(new FriendRequestsCallback(), mContact.ID);
		ActivityHelper.gotoPendingFriends(this, true);
	}
	
	/**
	 * Sum of both sets, and 0 for a Hookt user, whose sets are null.
	 */
	private int getSelectionCount() {
		return (mSelectedNumbers == null ? 0 : mSelectedNumbers.size()) + 
				(mSelectedEmails == null ? 0 : mSelectedEmails.size());
	}
	
	private void toastRequestsSent() {
		if (mInvitesSent <= 0) {
			return;
		}
		// Exactly one invite uses the singular string; two or more use the plural.
		Toaster.confirm(this, mInvitesSent > 1 ? R.string.friend_requests_sent : R.string.friend_request_sent);
		
		ensureVerified(VerificationTrigger.INVITE_FROM_ADDRESS_BOOK, new Runnable() {
			@Override
			public void run() {
			}});
	}
	
	/**
	 * onSuccess may arrive off the UI thread, so it posts the toast and navigation through
	 * runOnUiThread. onFailure shows a retry alert.
	 */
	private class FriendRequestsCallback extends BaseServerApiCallback {

		@Override
		public void onSuccess(Object... return_values) {
			LOG.d("upload successfull");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toaster.confirm(InviteActivity.this, R.string.friend_request_sent);
					ActivityHelper.gotoPendingFriends(InviteActivity.this, true);
				}});
		}

		@Override
		public void onFailure(int rc, int hrc, Object... return_values) {
			Toaster.alert(InviteActivity.this, R.string.invite_failed_try_again);
		}
		
	}
	
	private void onSelectionChanged() {
		final int count = getSelectionCount();
		if (count > 0) {
            // Example: three checked entries label the button with send_friend_requests followed
            // by " (3)".
            mSendRequestButton.setText(getString(R.string.send_friend_requests) + " (" + count + ")");
			mSendRequestButton.setEnabled(true);
		} else {
			mSendRequestButton.setText(R.string.send_friend_requests);
			mSendRequestButton.setEnabled(false);
		}
		LOG.d("Selection contains %d items.", count);
	}
	
	/**
	 * labelResId names the phone kind in a row's summary; EMAIL holds 0 because
	 * ContactMethod.toString never looks up a label for emails.
	 */
	enum ContactType {
		EMAIL(0),
		MOBILE_PHONE(R.string.contact_type_mobile),
		HOME_PHONE(R.string.contact_type_home),
		WORK_PHONE(R.string.contact_type_work),
		OTHER_PHONE(R.string.contact_type_other);
		
		public final int labelResId;
		
		ContactType(int labelResId) {
			this.labelResId = labelResId;
		}
	}
	
	private class ContactMethod {
		final String data;
		final ContactType type;
		
		ContactMethod(String data, ContactType type) {
			this.data = data;
			this.type = type;
		}
		
		ContactMethod(ContactPhoneNumber phoneNumber, ContactType type) {
			this.data = phoneNumber.Number;
			this.type = type;
		}
		
		@Override
		public String toString() {
			if(type == ContactType.EMAIL) {
				return this.data;
			}
			
			return getString(R.string.contact_item_phone_format,
					getString(type.labelResId),
					data);
		}
	}
	
	/**
	 * Builds one row per phone number, followed by one row per email. In high-viral mode every
	 * entry starts out selected.
	 */
	class ContactMethodAdapter extends BaseAdapter {

		private ArrayList<ContactMethod> mMethods;
		private LayoutInflater mInflater;
		private Contact mContact;
		
		public ContactMethodAdapter (Contact contact) {
			mContact = contact;
			mMethods = new ArrayList<ContactMethod>();
			
			final boolean highViral = ViralUtils.isHighViral(InviteActivity.this);
			for(ContactPhoneNumber phoneNumber : mContact.phoneNumbers) {
				ContactType type;

				// Home, mobile and work keep their own type; any other Phone type code becomes
				// OTHER_PHONE.
				switch(phoneNumber.Type) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					type = ContactType.HOME_PHONE;
					break;
					
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					type = ContactType.MOBILE_PHONE;
					break;
					
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					type = ContactType.WORK_PHONE;
					break;
					
				default:
					type = ContactType.OTHER_PHONE;
					break;
				}
				
				ContactMethod cm = new ContactMethod(phoneNumber, type);
				mMethods.add(cm);
				
				if(highViral) {
					mSelectedNumbers.add(cm.data);
				}
			}
			
			for(String email : mContact.emails) {
				ContactMethod cm = new ContactMethod(email, ContactType.EMAIL);
				mMethods.add(cm);
				
				if(highViral) {
					mSelectedEmails.add(cm.data);
				}
			}
			
			mInflater = (LayoutInflater)InviteActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mMethods.size();
		}

		@Override
		public Object getItem(int position) {
			return mMethods.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position can serve as a stable id because mMethods is filled once in the
			// constructor and never changed afterward.
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		private View newView() {
			View view = mInflater.inflate(R.layout.invite_list_item, null);
			// The IconTitleSummaryRow tag holds the row's looked-up child views so bindView can
			// reuse them on recycled rows.
			view.setTag(new IconTitleSummaryRow(view));
			
			return view;
		}
		
		private void bindView(View view, int position) {
			final ContactMethod method = (ContactMethod)getItem(position);
			final IconTitleSummaryRow tag = (IconTitleSummaryRow) view.getTag();
			final String lookup = mContact.lookupKey;
			
			tag.title.setText(mContact.displayName);
			tag.summary.setText(method.toString());
			
			Contact.loadHooktOrAddressbookPhoto(InviteActivity.this, mIconSize, null, lookup, R.drawable.ic_photo_default).into(tag.icon);
			final CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
			// The old listener is removed before setChecked, so restoring state on a recycled row
			// does not fire the previous row's listener and alter the sets.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(method.type == ContactType.EMAIL ?
					mSelectedEmails.contains(method.data) : mSelectedNumbers.contains(method.data));
			
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// The set is chosen by type and keyed by the raw string, so two rows with the
					// same number share one selection entry.
					Set<String> set = method.type == ContactType.EMAIL ? mSelectedEmails: mSelectedNumbers;
					LOG.d("%s = %s", method.type, method.data);
					
					if(checked) {
						set.add(method.data);
					} else {
						set.remove(method.data);
					}
					
					onSelectionChanged();
				}
			});
			
			// Tapping anywhere on the row toggles the checkbox, which then runs the listener
			// above.
			view.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkBox.toggle();
				}
			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are, because bindView resets the text, photo,
			// check state and both listeners.
			if(convertView == null) {
				convertView = newView();
			}
			
			bindView(convertView, position);
			
			return convertView;
		}
	}
}
