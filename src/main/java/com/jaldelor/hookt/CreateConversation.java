/*
 * Lets the user pick contacts either to start a new chat or to add people to an existing chat
 * session, and returns the picked contact ids to the caller through setResult. onCreate reads an
 * optional sessionId extra. A missing or empty id means a fresh chat, which lists two contact
 * sources and submits on the first tap. An existing session lists only one source and uses a Done
 * button. MultiSourceAdapter calls back into getContactView, getHeading and getEmptyListItemView
 * to build rows. The search field pushes its trimmed text into the adapter, and both click
 * listeners act on the contact stored in each row's tag.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

import java.util.HashSet;

public class CreateConversation extends BaseActivity implements MultiSourceAdapter.IContactViewHandler {

	/**
	 * Null means a fresh chat, and an empty extra is turned into null as well.
	 */
	private String mSessionId = null;
	
	private EditText mSearchField;
	private ImageButton mClearSearchBtn;
	
	private MultiSourceAdapter mAdapter;
	private ListView mContactsList;
	private LayoutInflater mInflater;
	
	private boolean mFreshChat;
	/**
	 * Ids already in the session, which are handed to the adapter; the set is empty for a fresh
	 * chat.
	 */
	private HashSet<String> mExistingParticipantIds = null;
	/**
	 * Ids the user has ticked; getContactView reads it to restore checkbox state on recycled rows,
	 * and submitParticipants returns it.
	 */
	private HashSet<String> mSelectedContactIds;
	private Button mDoneButton;
	private ContactViewClickListener mHooktContactClickListener;
	private OtherContactViewClickListener mOtherContactClickListener;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The session state and both sets are filled in before super.onCreate, so they are ready
		// before the base class setup runs.
		Bundle data = getIntent().getExtras();
		if (data != null && data.containsKey("sessionId")) {
			mSessionId = data.getString("sessionId");
			if (mSessionId != null && mSessionId.length() == 0) {
				mSessionId = null;
			}
		}
		mFreshChat = mSessionId == null;
		if (mFreshChat) {
			mExistingParticipantIds = new HashSet<String>();
		} else {
			mExistingParticipantIds = IMSessionsDataHelper.getInstance(this).getActiveParticipantIds(mSessionId);
		}
		mSelectedContactIds = new HashSet<String>();
		mHooktContactClickListener = new ContactViewClickListener();
		mOtherContactClickListener = new OtherContactViewClickListener();
		
		super.onCreate(savedInstanceState);
		
		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// initProviders must run before initViews, because initViews hands mAdapter to the
		// ListView; in the other order the list would get a null adapter.
		initProviders();
		initViews();
	}
	
	@Override
	public boolean onKeyPressed(int keyCode) {
		boolean handled = false;
		// When adding to an existing session, Back just finishes with no result; a fresh chat
		// leaves Back to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSessionId != null) {
			finish();
			handled = true;
		} else {
			handled = super.onKeyPressed(keyCode);
		}
		return handled;
	}
	
	@Override
	public void initHeader() {
		super.initHeader();
		
		if (mSessionId == null) {
			mBaseActivityHelper.setHeaderTitleText(R.string.start_chat);
		} else {
			mBaseActivityHelper.setHeaderTitleText(R.string.add_participant);
		}
	}
	

	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
		return false;
	}
	
	/**
	 * A recycled view is reused only if its tag has the same class as the item being shown.
	 * Contact rows are tagged with a contact and heading rows with a String, so a heading view is
	 * never reused as a contact row. A null view is always inflated, and the tag is cleared until
	 * the caller sets it again.
	 */
	private View recycleView(View v, Object classObj, int layoutId) {
		Object tag = v==null? null: v.getTag();
		if (tag == null || !classObj.getClass().equals(tag.getClass())) {
			v = mInflater.inflate(layoutId, null);
		}
		v.setTag(null);
		return v;
	}

	@Override
	public View getContactView(BaseContact contact, View v) {
		v = recycleView(v, contact, R.layout.contact_no_pic_item);
		TextView contactName = (TextView) v.findViewById(R.id.contact_name);
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box);
		
		if (contactName != null) {
			String displayName = contact.getDisplayName(airGConstant.getDefaultDisplayName(this));
			contactName.setText(displayName);
		}
		
		// With the checkbox not clickable, taps go to the row's click listener instead of toggling
		// the box alone.
		if (checkBox != null) {
			checkBox.setClickable(false);
		}
		
		// Blocked contacts get a disabled name but stay clickable; contacts of other types get the
		// invite listener.
		if (contact instanceof HooktContact) {
			v.setOnClickListener(mHooktContactClickListener);
			contactName.setEnabled(!((HooktContact) contact).isBlocked());
		} else {
			v.setOnClickListener(mOtherContactClickListener);
		}
		
		// Checked state comes from mSelectedContactIds, so a recycled row never shows a stale
		// tick.
		checkBox.setChecked(mSelectedContactIds.contains(contact.getId()));
		
		// The click listeners read this tag back to find the contact.
		v.setTag(contact);
		return v;
	}

	@Override
	public View getEmptyListItemView(View v, int providerIndex) {
		// The passed view is ignored and a new one is always inflated.
		v = mInflater.inflate(R.layout.chat_invite_nofriends_item, null);
		return v;
	}

	@Override
	public View getHeading(Object tag, View v) {
		v = recycleView(v, tag, R.layout.chat_invite_heading_item);
		
		TextView heading = (TextView) v.findViewById(R.id.chat_invite_heading_text);
		// The tag is the provider tag string set in initProviders.
		heading.setText((String)tag);
		v.setTag(tag);
		
		return v;
	}

	private String mLastSearchFilter;
	
	private class SearchTextListener implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String searchFilter = s.toString().trim();
			airGLogger.d(searchFilter);
			airGLogger.d("no match");
			
			// The first change is compared against "", so text that trims to nothing is not pushed
			// to the adapter.
			if (mLastSearchFilter == null) {
				mLastSearchFilter = "";
			}
			// The adapter is refiltered only when the trimmed text changes; for example, typing a
			// trailing space after "ann" keeps "ann" and does nothing.
			if (searchFilter.compareTo(mLastSearchFilter) != 0) {
				mAdapter.setSearchFilter(searchFilter);
				mLastSearchFilter = searchFilter;
			}
		}
	}

	protected void initViews() {
		setContentView(R.layout.create_conversation_screen);
		
		mContactsList = (ListView) findViewById(R.id.create_conversation_contact_list);
		mContactsList.setAdapter(mAdapter);
		
		mSearchField = (EditText)findViewById(R.id.createConversationFilterInput);
		mSearchField.addTextChangedListener(new SearchTextListener());

		mClearSearchBtn = (ImageButton)findViewById(R.id.createConversationFilterClearButton);
		mClearSearchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mSearchField.setText("");
			}
		});
		
		LinearLayout doneButtonContainerView = (LinearLayout) findViewById(R.id.create_conversation_done_button_container);
		// The Done button exists only when adding to a session; a fresh chat submits as soon as a
		// contact is tapped.
		airGView.setViewVisibility(doneButtonContainerView, !mFreshChat);
		if (!mFreshChat) {
			mDoneButton = (Button) doneButtonContainerView.findViewById(R.id.create_conversation_done_button);
			// It stays disabled until at least one contact is selected, and each click toggle
			// updates it.
			mDoneButton.setEnabled(false);
			mDoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitParticipants();
				}
				
			});
		}
	}
	
	protected void submitParticipants() {
		// With nothing selected, the activity finishes without setting a result.
		if (mSelectedContactIds.size() != 0) {
			Intent resultData = new Intent();
			resultData.putExtra("contactId",
					AppHelper.stringCollectionToArray(mSelectedContactIds));
			if (mSessionId != null) {
				resultData.putExtra("sessionId", mSessionId);
			}
			// The caller has to match the result code on R.integer.result_start_conversation
			// exactly as it is passed here.
			setResult(R.integer.result_start_conversation, resultData);
		}
		finish();
	}
	
	private void initProviders() {
		IContactProvider[] providers;
		if (mFreshChat) {
			// In a fresh chat, each provider's tag becomes a section heading, which getHeading
			// renders.
			providers = new IContactProvider[2];
			providers[0] = new HooktContactProvider(this, mBaseActivityHelper, false);
			providers[1] = new AndroidContactNonHooktProvider(this);
			
			Resources res = getResources();
			String tmp = airGString.getStringResource(res, R.string.hookt_friends);
			// If the string lookup returns null, the provider is left untagged.
			if (tmp != null) {
				providers[0].setTag(tmp);
			}
			tmp = airGString.getStringResource(res, R.string.all_contacts);
			if (tmp != null) {
				providers[1].setTag(tmp);
			}
		} else {
			providers = new IContactProvider[1];
			providers[0] = new HooktContactProvider(this, mBaseActivityHelper, true);
		}

		// This activity is passed both as the context and as the row view handler.
		mAdapter = new MultiSourceAdapter(this, providers, this, mExistingParticipantIds, mFreshChat);
	}
	
	private class ContactViewClickListener implements View.OnClickListener {	
		public void onClick(View v) {
			BaseContact contact = (BaseContact)v.getTag();
			boolean addContact;

			View checkBox = v.findViewById(R.id.check_box);
			View contactName = v.findViewById(R.id.contact_name);
			
			if (!mSelectedContactIds.contains(contact.getId())) {
				addContact = true;
			} else {
				addContact = false;
			}
			
			// Adding is checked against capacity only for an existing session. For example, 3
			// active participants plus 6 selected makes 9, so the dialog appears and the tap is
			// dropped.
			if (addContact) {
				if (mSessionId != null) {
					IMSessionsDataHelper helper = IMSessionsDataHelper.getInstance(CreateConversation.this);
					int participantCount = helper.getActiveParticipantCount(mSessionId);
					// group chat is full at 9 participants
					if (mSelectedContactIds.size() + participantCount == 9) {
						AppHelper.showGroupChatFullDialog(CreateConversation.this);
						return;
					}
				}
				
				mSelectedContactIds.add(contact.getId());
				if (mFreshChat) {
					// A fresh chat returns at once with just this one contact.
					submitParticipants();
				}
			} else {
				mSelectedContactIds.remove(contact.getId());
			}
			// The row highlight is cleared and the checkbox is set to the new membership state.
			v.setSelected(false);
			((CheckBox)checkBox).setChecked(addContact);
			contactName.setSelected(false);

			if (mDoneButton != null) {
				mDoneButton.setEnabled(mSelectedContactIds.size() > 0);
			}
		}
	};
	
	private class OtherContactViewClickListener implements View.OnClickListener {	
		public void onClick(View v) {
			Object tag = v.getTag();
			// Only device contacts get the invite prompt; any other tag type shows a toast.
			if (tag instanceof AndroidContact) {
				final AndroidContact androidContact = (AndroidContact) tag;
				DialogInterface.OnClickListener inviteClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleInviteNonHooktContact(androidContact);
					}				
				};
				airGDialog.buildDialog(
						CreateConversation.this,
						-1,
						R.string.friend_not_hookt_invite_now,
						R.string.invite,
						inviteClickListener,
						true,
						false,
						true);
			} else {
				Toast.makeText(CreateConversation.this, "Invalid contact type.", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private void handleInviteNonHooktContact(AndroidContact androidContact) {
		// A contact with both email and phone gets a chooser, one with only one of them is invited
		// that way, and one with neither gets a toast.
		if (androidContact.getEmailList().size() > 0 && androidContact.getPhoneList().size() > 0) {
			AppHelper.openInviteChooseDialogForSingleContact(this, androidContact);
		} else if (androidContact.getEmailList().size() > 0) {
			AppHelper.inviteAndroidContact(this, androidContact, airGConstant.InviteType.EMAIL);
		} else if (androidContact.getPhoneList().size() > 0) {
			AppHelper.inviteAndroidContact(this, androidContact, airGConstant.InviteType.PHONE_NUMBER);
		} else {
			Toast.makeText(this, R.string.email_phone_not_found, Toast.LENGTH_LONG).show();
		}
	}
}
