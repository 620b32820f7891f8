/*
 * Lists the device's visible address-book contacts and lets the user tick phone numbers, emails
 * and Hookt ids to invite. A background loader first maps Hookt users, then contacts, then their
 * phones and emails, and drops contacts with nothing to select. The adapter binds one checkbox per
 * item, and three selection sets plus a selection mode decide each box's state. Sending runs SMS,
 * then an email activity, then Hookt friend requests after verification. Each stage either
 * finishes synchronously or resumes the chain from a callback, and the last stage reports
 * per-channel counts to the subclass through onInvitesSent.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.jaldelor.android.core.string.StringUtils;
import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.dialog.ProgressDialogApiServerCallback;
import com.jaldelor.hookt.fragment.base.BaseHooktListFragment;
import com.jaldelor.hookt.invite.SMSInviteManager;
import com.jaldelor.hookt.model.SelectionMode;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.contact.ContactPhoneNumber;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.tags.AddressbookContactRow;
import com.jaldelor.hookt.util.PhoneNumberHasher;
import com.jaldelor.hookt.util.ViralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * Controller to display the addressbook and allow selecting contact information 
 * 
 * Concrete subclasses are expected to override onInvitesSent(int, int, int), 
 * to perform cleanup and end invite process.
 * 
 *
 */
public abstract class AbstractInviteFromAddressbookFragment extends BaseHooktListFragment implements AbsListView.RecyclerListener {
	/**
	 * Tagged logger shared by the loader, the adapter and the send callbacks.
	 */
	private final Log.Tagged LOG = Log.tag("Addressbook Invite");
	/**
	 * Set in onAttach and cleared in onDetach, so code that runs after a callback checks it for
	 * null.
	 */
	protected BaseHooktFragmentActivity host;
	private LayoutInflater inflater;
	private BaseAdapter adapter;
	private ListView list;
	
	/**
	 * Built in onViewCreated before the loader starts, because loadPhoneNumbers hashes every
	 * number with it.
	 */
	private PhoneNumberHasher hashser;
	/**
	 * Pixel size for row photos; stays -1 until onViewCreated reads the dimension.
	 */
	private int iconSize=-1;
	// # invites sent. If the entire operation was successful, will be total of the 3 values below.
	// In case of partial failure, will be sum of values that succeeded
	protected int sentInvitesCount;
	private int invitesSentToSMS=0, invitesSentToEmail=0, invitesSentToHookt=0;
	// the actual contacts' data we display to the user
	private final ArrayHash<String, Contact> MasterContactsMap;
	// selections, each a (lookup key, data) pair
	private final HashSet<SelectionData> SelectedEmails, SelectedPhoneNumbers, SelectedHooktIds;
	private SelectionMode selectionMode;
	/**
	 * Sum of Hookt users plus emails and phones of non-Hookt contacts left after removeEmpties,
	 * e.g. 2 users, 3 emails and 4 phones give 9; isEverythingSelected compares the selection
	 * total against it.
	 */
	private int selectableKeysCount;
	private View progress;
	private Button selectAllButton;
	protected Button sendRequestsButton;
	/**
	 * String resource id used both as the plain button title and as the prefix of the counted
	 * title.
	 */
	private final int addButtonTitle;
	
	// binding -> displaying different states of check-box in list item rows
	private static class SelectionData{
		/**
		 * Equality and hash both come from the combined "key:data" string, so each set holds one
		 * entry per contact/item pair however often a row is rebound.
		 */
		final String Key, Data;
		SelectionData(String key, String data) {
			// assume these are non-null, it's a private class for a reason....
			Key=key;
			Data=data;
		}
		@Override
		public boolean equals(Object another){
			return another==this || toString().equals(another.toString());
		}
		@Override
		public int hashCode() {
			return toString().hashCode();
		}
		@Override
		public String toString() {
			return Key+":"+Data;
		}
	}
	
	/**
	 * Construct 
	 * @param addButtonTitleId title of the button at the bottom of the addressbook to trigger the invite action
	 */
	public AbstractInviteFromAddressbookFragment(int addButtonTitleId) {
		// The selection sets and the map are final and created once, so select-all, rebinding and
		// sending all work on the same instances for the fragment's lifetime.
		addButtonTitle=addButtonTitleId;
		MasterContactsMap = new ArrayHash<String, Contact>();
		SelectedEmails = new HashSet<SelectionData>();
		SelectedPhoneNumbers = new HashSet<SelectionData>();
		SelectedHooktIds = new HashSet<SelectionData>();
		selectionMode = SelectionMode.MANUAL;
	}
	/**
	 * Reads the contacts provider off the UI thread and fills MasterContactsMap. onPostExecute
	 * then installs the adapter on the UI thread.
	 */
	private class AsyncContactsLoader extends AsyncTask<Void, Void, Void> {
		private final ContentResolver mResolver;
		private final HashMap<String, String> uidsMappedByHash, uidsMappedByLookupKey;
		
		// cstor
		AsyncContactsLoader() {
			mResolver = getActivity().getContentResolver();
			uidsMappedByHash = new HashMap<String, String>();
			uidsMappedByLookupKey = new HashMap<String, String>();
		}
		
		@Override
		protected Void doInBackground(Void... noparams) {
			// Order matters: the Hookt maps must exist before contacts and phones look up uids.
			// Contacts must load before phones and emails, which attach only to contacts already
			// in the map.
			mapHooktUsers();
			selectableKeysCount=0;
			loadAddressbookContacts();
			loadPhoneNumbers();
			loadEmails();
			selectableKeysCount = removeEmpties();
			LOG.d("Total %d selectable keys", selectableKeysCount);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			adapter = new ContactsAdapter();
			list.setAdapter(adapter);
			// selectAll runs after the adapter is set because onInviteeSelectionChanged calls
			// notifyDataSetChanged on it.
			if (host != null)
				ViralUtils.ifViral(host, new Runnable(){
					@Override
					public void run() {
						selectAll();
					}});
			if (progress!=null)
				progress.setVisibility(View.GONE);
		}
		
		/** get Hookt users and associate them with a uid, if present */
		private void mapHooktUsers() {
			// Fills two uid maps, one by number hash and one by lookup key. Rows with an empty
			// hash or key are left out of the matching map.
			Cursor hooktUsersCursor;
			String[] columns = {"lookup_key", "id", "hash"};
			int columnLookupKey=0, columnUid=1, columnHash=2;
			hooktUsersCursor = Queries.getHooktUsers(mResolver, columns);
			try {
				if (!hooktUsersCursor.moveToFirst())
					return;
				
				do {
					String hash = hooktUsersCursor.getString(columnHash);
					String lookupKey = hooktUsersCursor.getString(columnLookupKey);
					String uid = hooktUsersCursor.getString(columnUid);
					
					if (!TextUtils.isEmpty(hash))
						uidsMappedByHash.put(hash, uid);
					if (!TextUtils.isEmpty(lookupKey)) {
						uidsMappedByLookupKey.put(lookupKey, uid);
						uid = hooktUsersCursor.getString(columnUid);
						if (!TextUtils.isEmpty(uid))
							LOG.d("Hookt user (luk: %s\tuid: %s)", lookupKey, uid);
					}
				} while (hooktUsersCursor.moveToNext());
			} finally {
				if (hooktUsersCursor != null)
					hooktUsersCursor.close();
			}
		}
		
		/**
		 * Loads visible addressbook contacts into a Map from lookup key -> Contact
		 * @return number of contacts loaded
		 */
		private int loadAddressbookContacts() {
			// Takes only contacts in visible groups, sorted by name without case, and skips rows
			// missing a lookup key or a display name. A contact found in the lookup-key map is
			// created with its Hookt uid.
			Cursor contactsCursor;
			int lookups=0, columnLookupKey=0, columnDisplayName=1; 
			String[] columns = {ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME};
			String selection=ContactsContract.Contacts.IN_VISIBLE_GROUP+"=?";
			String[] selectionArgs= {"1"};
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME+" COLLATE NOCASE ASC";
			
			contactsCursor = mResolver.query(
					ContactsContract.Contacts.CONTENT_URI, 
					columns, selection, selectionArgs, sortOrder);
			if (contactsCursor==null)
				return 0;
			
			try {
				if (!contactsCursor.moveToFirst())
					return 0;
				
				do {
					String lookupKey = contactsCursor.getString(columnLookupKey);
					if (TextUtils.isEmpty(lookupKey))
						continue;
					String dispname = contactsCursor.getString(columnDisplayName);
					if (TextUtils.isEmpty(dispname))
						continue;
					String uid = uidsMappedByLookupKey.get(lookupKey);
					
					MasterContactsMap.put(lookupKey,new Contact(lookupKey, dispname, uid));
					++lookups;
				} while(contactsCursor.moveToNext());
			} finally {
				contactsCursor.close();
			}
			
			return lookups;
		}
		
		/**
		 * Loads addressbook contacts' phone numbers that can be hashed.
		 * @return number of phone numbers added
		 */
		private int loadPhoneNumbers() {
			// A number is kept only when tryHash returns a non-empty hash and its contact was
			// loaded. If the hash matches a Hookt user, that uid is stored on the number so the
			// row shows it as on Hookt.
			Cursor phoneCursor;
			int phones=0, columnLookupKey=0, columnPhoneNumber=1, columnType=2;
			String[] columns = {
					ContactsContract.Data.LOOKUP_KEY, 
					ContactsContract.CommonDataKinds.Phone.NUMBER, 
					ContactsContract.CommonDataKinds.Phone.TYPE
			};
			
			phoneCursor = mResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, null);
			
			try {
				if (!phoneCursor.moveToFirst())
					return 0;
				
				do {
					String phone = phoneCursor.getString(columnPhoneNumber), hashed;
					hashed = hashser.tryHash(phone);
								
					if (!TextUtils.isEmpty(hashed)) {	// could cache last phone/hashed mapping, but (short of n^2) doubt could do much good
						String lookupKey = phoneCursor.getString(columnLookupKey);
						Contact contact = MasterContactsMap.get(lookupKey);
						if (contact != null) {
							int type = phoneCursor.getInt(columnType);
							String uid = uidsMappedByHash.get(hashed);
							
							contact.phoneNumbers.add(new ContactPhoneNumber(type, phone, uid));
							++phones;
						}
					}
				} while (phoneCursor.moveToNext());
			} finally {
				if (phoneCursor != null)
					phoneCursor.close();
			}
			
			return phones;
		}
		
		/**
		 * Load addressbook entries' email addresses.
		 * @return number of email addresses added
		 */
		private int loadEmails() {
			// Adds an address only for a contact already in the map, and only when it is non-empty
			// and passes StringUtils.isPossibleEmail.
			Cursor emailCursor;
			int emails=0;
			int columnLookupKey=0, columnEmailAddress=1;
			String[] columns = {
					ContactsContract.Data.LOOKUP_KEY,
					ContactsContract.CommonDataKinds.Email.DATA 
				};
			
			emailCursor = mResolver.query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
					columns, null, null, null);
			if (emailCursor == null)
				return 0;
	
			try {
				if(!emailCursor.moveToFirst())
					return 0;
				do {
					String lookupKey = emailCursor.getString(columnLookupKey);
					Contact contact = MasterContactsMap.get(lookupKey);
					
					if (contact==null) 
						continue;
					
					String email = emailCursor.getString(columnEmailAddress);					
					if (TextUtils.isEmpty(email) || !StringUtils.isPossibleEmail(email))
						continue;
					
					contact .emails.add(email);
					++emails;
				} while (emailCursor.moveToNext());
			} finally {
				emailCursor.close();
			}
	
			return emails;
		}
		
		private int removeEmpties(){
			// Keys are copied into an array first so entries can be removed from the map while
			// looping.
			String[] allLookupKeys = MasterContactsMap.keySet().toArray(new String[MasterContactsMap.size()]);
			int hooktUsers=0, emailsCount=0, phonesCount=0, removed=0;
			
			for (String lkey : allLookupKeys) {
				Contact c = MasterContactsMap.get(lkey);
				// A Hookt user is kept even without phones or emails and counts as one selectable
				// key. This matches selectAll, which adds one Hookt id per such contact.
				if (c.isHooktUser()) {
					++hooktUsers;
				} else {
					int es = c.emails.size(), ps = c.phoneNumbers.size();
					if (es + ps > 0) {
						emailsCount += es;
						phonesCount += ps;						
					} else {
						MasterContactsMap.remove(lkey);
						++removed;
					}
				}
			}
			
			LOG.d("Removed %d empty contacts. Kept (Hookt: %d\temail: %d\tphone: %d)",
					removed, hooktUsers, emailsCount, phonesCount);
			return hooktUsers+emailsCount+phonesCount;
		}
	}
	
	
	/**
	 * Shows one list row per contact in MasterContactsMap, with one inner checkbox row for each of
	 * its phone numbers and emails.
	 */
	private class ContactsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return MasterContactsMap.size();
		}

		@Override
		public Object getItem(int position) {
			return MasterContactsMap.getAtIndex(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The row holder is stored as the view's tag so recycled views and onMovedToScrapHeap can
		 * find it again.
		 */
		private View newView(){
			View view = inflater.inflate(R.layout.addressbook_contact_item, null);
			AddressbookContactRow ir = new AddressbookContactRow(view);
			view.setTag(ir);
			return view;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			AddressbookContactRow ir;

			if (view==null)
				view = newView();
			ir = (AddressbookContactRow) view.getTag();
			
			Contact contact = (Contact) getItem(position);
			// Sizes the inner rows before binding, since bindView fetches them by running index,
			// phones first and then emails.
			ir.setRowCount(contact.getCount(true, true), inflater);
			bindView(contact, ir);
			
			return view;
		}
		
		/**
		 * Phone numbers on Hookt are selected by Hookt id into SelectedHooktIds. Other numbers go
		 * into SelectedPhoneNumbers by raw number, and emails into SelectedEmails.
		 */
		private void bindView(final Contact contact, final AddressbookContactRow row) {
			/*
			 * Try to load a hookt profile photo first, the fall back to addressbook, then hookt stock photo. 
			 */
			row.title.setText(contact.displayName);
			Contact.loadHooktOrAddressbookPhoto(host, iconSize, null, contact.lookupKey, R.drawable.ic_photo_default)
				.resize(iconSize, iconSize)
				.into(row.icon);
			int childIndex=0;
			
			// bind phone numbers
			for (ContactPhoneNumber number: contact.phoneNumbers) {
				final SelectionData selectionData; 
				final AddressbookContactRow.InnerRow innerRow = row.getRowAt(childIndex++);
				
				innerRow.summary.setText(number.toString(host));
				if (number.isOnHookt()){
					selectionData = new SelectionData(contact.lookupKey, number.hooktId());
					setupCheckbox(innerRow, SelectedHooktIds, selectionData);
					innerRow.onHookt.setVisibility(View.VISIBLE);
				} else {
					selectionData = new SelectionData(contact.lookupKey, number.Number);
					setupCheckbox(innerRow, SelectedPhoneNumbers, selectionData);
					innerRow.onHookt.setVisibility(View.GONE);
				}
			}
			
			// bind emails
			for (String email: contact.emails) {
				final SelectionData selectionData = new SelectionData(contact.lookupKey, email);
				
				AddressbookContactRow.InnerRow innerRow = row.getRowAt(childIndex++);
				innerRow.summary.setText(email);
				
				setupCheckbox(innerRow, SelectedEmails, selectionData);
			}
		}
		
		/** set whether this InnerRow is selected
		 * 
		 * @param row the row in question
		 * @param selection the particular set mapping to notify on change (if value was selected or not)
		 * @param data the data to be mapped
		 */
		private void setupCheckbox(final AddressbookContactRow.InnerRow row, 
				final Set<SelectionData> selection, 
				final SelectionData data) {
			
			// The listener is replaced before setChecked, so a recycled row's previous listener
			// can't change the old item's selection. Restoring the state below can fire the new
			// listener when the box's state differs, keeping the sets in step with what is shown.
			row.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
						selection.add(data);
					else {
						selection.remove(data);
						// Any untick leaves select-all mode, so later rebinding reads each box's
						// state from the sets.
						selectionMode = SelectionMode.MANUAL;
					}
					updateButtonLabels();
				}
			});
			
			// In SELECT_ALL or DESELECT_ALL mode every bound box is forced to match; otherwise it
			// reflects set membership.
			switch(selectionMode) {
			case SELECT_ALL: row.selected.setChecked(true); break;
			case DESELECT_ALL: row.selected.setChecked(false); break;
			default: 
				row.selected.setChecked(selection.contains(data)); break;
			}
			
			row.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.d("Toggling '%s'", data);
					row.selected.toggle();
				}			
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for the adapter, which inflates new rows with it.
		this.inflater = inflater;
		return this.inflater.inflate(R.layout.fragment_invite_from_addressbook, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Hasher, icon size and layout are set up before the loader starts, because its
		// onPostExecute uses list and progress and its phone loading uses the hasher.
		FragmentActivity activity = getActivity();
		hashser = new PhoneNumberHasher(activity);
		iconSize = getResources().getDimensionPixelSize(R.dimen.photo_icon_size);
		initLayout(view);
		new AsyncContactsLoader().execute();
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Initialize the fragment's buttons and list.
	 * @param view
	 */
	private void initLayout(View view) {
		// Both buttons and the list are looked up by id; the list reports recycled rows back to
		// onMovedToScrapHeap.
		progress = view.findViewById(android.R.id.progress);
		
		selectAllButton=(Button)view.findViewById(R.id.action_select_all);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing to select until the contacts have loaded.
				if (adapter==null)
					return;
				if (isEverythingSelected())
					deselectAll();
				else 
					selectAll();
			}
		});
		sendRequestsButton = (Button)view.findViewById(R.id.action_add_friends);
		sendRequestsButton.setText(addButtonTitle);
		sendRequestsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1. Send SMS 2. then Email 3. then hookt friend requests
				sendInvites();
			}
		});
		
		list = (ListView)view.findViewById(android.R.id.list);
		list.setRecyclerListener(this);
	}
	
	@Override
	synchronized public void onAttach(Activity activity) {
		// The cast requires every host activity to be a BaseHooktFragmentActivity; ensureVerified
		// and the progress callback rely on it.
		super.onAttach(activity);
		host=(BaseHooktFragmentActivity) activity;
	}
	
	@Override
	synchronized public void onDetach() {
		host=null;
		super.onDetach();
	}
	
	/**
	 * Clean-up addressbook item row views as they move into the recycle bin.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {	
		// Rows without a holder tag are ignored; otherwise each inner row is reset before the view
		// is reused.
		AddressbookContactRow row = ((AddressbookContactRow)view.getTag());
		if (row==null) 
			return;
		Iterator<AddressbookContactRow.InnerRow> iterator = row.iterator();
		while (iterator.hasNext())
			iterator.next().reset();		
	}
		
	/**
	 * Counters restart on every send. If the email activity is launched, the chain continues in
	 * onSendEmailResult; if friend requests start, FriendRequestCallback finishes it. E.g. 3
	 * numbers, 2 emails and 1 Hookt id end with onInvitesSent(3, 2, 1) and a total of 6.
	 */
	private void sendInvites() {
		invitesSentToEmail=invitesSentToSMS=invitesSentToHookt=sentInvitesCount=0;
		sendSMSInvites();
		sentInvitesCount+=invitesSentToSMS;	// forward marching
		if (sendEmailInvites())
			return;	// will continue to hookt when' email activity closed'
		if (sendHooktInvites())
			return;	// will notify once the friend requests complete
		notifyInvitesSent();
	}
	
	/**
	 * Populate an array of phone numbers that we'll send an SMS invite to.
	 * Send invite by handing off to SMSInviteManager.
	 * Done prior to email and friend requests.
	 */
	private void sendSMSInvites() {
		// The array is sized from the set, and the loop is bounded by both the array length and
		// the iterator.
		int max=SelectedPhoneNumbers.size();
		if (max==0) return;
		
		String[] data=new String[max];
		Iterator<SelectionData> iterator = SelectedPhoneNumbers.iterator();
		for (int i=0; i<data.length && iterator.hasNext(); ++i) {
			data[i] = iterator.next().Data;
		}
		
		SMSInviteManager.sendSMSInvite(host, data);
		invitesSentToSMS=max;
	}
	
	/**
	 * Send invitations via email.
	 * @return if Email invites were initiated
	 */
	private boolean sendEmailInvites(){
		// Returning true tells sendInvites to stop here; the result arrives through
		// onActivityResult.
		int max = SelectedEmails.size(); 
		if (max==0)
			return false;
		ArrayList<String> emails = new ArrayList<String>(max);
		for (SelectionData data : SelectedEmails)
			emails.add(data.Data);
		
		/* 
		 * Initiate the invite email Activity. Activity should return after email has been sent.
		 */
		ViralUtils.inititateEmailInvite(this, emails);
		return true;
	}
	
	/**
	 * Send invitations via hookt friend requests
	 * @return true if request initiated
	 */
	protected final boolean sendHooktInvites() {
		int max = SelectedHooktIds.size();
		if (max<=0)
			return false;
		final String[] hids = new String[max];
		int count=0;
		for (SelectionData data : SelectedHooktIds)
			hids[count++]=data.Data;
		
		final Runnable inviteTask = new Runnable() {
			@Override
			public void run() {
				FriendRequestCallback callback = new FriendRequestCallback();
				callback.show();
				ServerAPI.get().sendFriendRequestsByUserId(callback, hids);				
			}
		}; 
		host.ensureVerified(VerificationTrigger.INVITE_FROM_ADDRESS_BOOK, inviteTask );
		
		return true;
	}
	
	/**
	 * Progress-dialog server callback that finishes the invite chain on success and reports
	 * failure to the subclass.
	 */
	private class FriendRequestCallback extends ProgressDialogApiServerCallback {

		FriendRequestCallback() {
			super(host, R.string.sending, false);
		}
		
		
		@Override
		protected void processSuccess(Object... parameters) {
			LOG.d("upload successful");
			// On success every selected Hookt id is counted as sent, and the total gains that
			// number.
			invitesSentToHookt=SelectedHooktIds.size();
			sentInvitesCount+=invitesSentToHookt;
			// aka done
			notifyInvitesSent();
		}
		
		@Override
		protected void processFailure(int errorCode, int errorSubcode, Object... parameters) {
			LOG.e("upload failed: %d/%d", errorCode, errorSubcode);
			// After detach there is no activity to toast on, so failure is not reported to the
			// subclass either.
			if (host==null)
				return;
			Toaster.alert(host, R.string.invite_failed_try_again);
			onInvitesFailed();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2000 continues the invite chain after the email activity returns; other
		// codes go to the superclass.
		switch(requestCode) {
			case 2000:
				onSendEmailResult(resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	/**
	 * Received from launching the intent-email activity view
	 * @param resultCode
	 * @param data
	 */
	@SuppressWarnings("unused")
	private void onSendEmailResult(int resultCode, Intent data) {
		/*
		 * should get a hookt auth verification check
		 */
		invitesSentToEmail = SelectedEmails.size();
		// After counting every selected email, Hookt requests run only once verification passes,
		// then the chain ends either in FriendRequestCallback or here.
		sentInvitesCount+=invitesSentToEmail;
		host.ensureVerified(VerificationTrigger.INVITE_FROM_ADDRESS_BOOK, 
				new Runnable() {
			@Override
			public void run() {
				if (sendHooktInvites())
					return;	// will continue when webserver finishes
				notifyInvitesSent();
			}
		});
	}

	/**
	 * True in SELECT_ALL mode, or when the three sets together hold as many entries as there are
	 * selectable keys.
	 */
	private boolean isEverythingSelected() {
		return selectionMode==SelectionMode.SELECT_ALL || selectableKeysCount==getSelectedCount();
	}
	
	/**
	 * Adds one Hookt id per Hookt contact and every email and phone of the others, which gives the
	 * same total as removeEmpties. The SELECT_ALL mode makes rebound rows show as checked.
	 */
	private void selectAll() {
		int selected=0, lookupKeys=MasterContactsMap.size();
		
		selectionMode = SelectionMode.SELECT_ALL;
		
		for (int i=0; i<lookupKeys; ++i) {
			Contact contact = MasterContactsMap.getAtIndex(i);
			if (contact.isHooktUser()) {
				SelectedHooktIds.add(new SelectionData(contact.lookupKey, contact.ID));
				++selected;
			} else {
				for (String e : contact.emails) {
					SelectedEmails.add(new SelectionData(contact.lookupKey, e));
					++selected;
				}
				for (ContactPhoneNumber p : contact.phoneNumbers) {
					SelectedPhoneNumbers.add(new SelectionData(contact.lookupKey, p.Number));
					++selected;
				}
			}
		}
		
		onInviteeSelectionChanged();
		LOG.d("SELECT ALL: selected %d keys", selected);
	}
	
	/**
	 * Restore the invitees selection back to none.
	 */
	private void deselectAll() {
		// DESELECT_ALL mode makes every row bound afterwards show as unchecked.
		SelectedEmails.clear();
		SelectedHooktIds.clear();
		SelectedPhoneNumbers.clear();
		
		selectionMode=SelectionMode.DESELECT_ALL;
		
		onInviteeSelectionChanged();
	}
	
	/**
	 * Total of all three selection sets, used for the send button count and the all-selected
	 * check.
	 */
	private int getSelectedCount(){
		return SelectedEmails.size()+SelectedHooktIds.size()+SelectedPhoneNumbers.size();
	}
	
	/**
	 * Requires the adapter to be set, since rebinding the visible rows applies the new selection
	 * mode.
	 */
	private void onInviteeSelectionChanged(){
		//invalidate the selection by calling adapter.notifyDataSetChanged()
		adapter.notifyDataSetChanged();
		updateButtonLabels();
	}
	
	/**
	 * Check if Everything IS selected or not then update button label accordingly
	 */
	private void updateButtonLabels() {
		// With items selected, the send button shows the count and is enabled, e.g. "Invite (4)";
		// with none it shows the plain title and is disabled.
		final int sid;

		sid = isEverythingSelected() ? R.string.deselect_all : R.string.select_all;

		selectAllButton.setText(sid);
		
		int selected = getSelectedCount();
		if (selected>0) {
			String text = String.format("%s (%d)", getString(addButtonTitle), selected);
			sendRequestsButton.setText(text);
			sendRequestsButton.setEnabled(true);
		} else {
			sendRequestsButton.setText(addButtonTitle);
			sendRequestsButton.setEnabled(false);
		}
	}
	
	/**
	 * Called only from FriendRequestCallback.processFailure, and only while a host is attached.
	 */
	protected abstract void onInvitesFailed();
	/**
	 * Receives the per-channel counts once the whole send chain has finished.
	 */
	protected abstract void onInvitesSent(int invitesSentToSMS, int invitesSentToEmail, int invitesSentToHookt);
	/**
	 * Final step of every send path: hands the three counters gathered during sendInvites to the
	 * subclass.
	 */
	private void notifyInvitesSent() {
		onInvitesSent(invitesSentToSMS, invitesSentToEmail, invitesSentToHookt);
		if (getActivity() == null) {
			return;
		}
	}
	
}
