/*
 * Lets the user search address-book contacts by name, phone number or email and open an invite
 * screen for one, or add a new contact when nothing matches. onCreate wires the invite buttons and
 * starts QueryLoader, which in the background first caches app users from Queries, then loads
 * contact names, phones and emails from the contacts provider while leaving out contacts in
 * mHooktFriends. It hands four maps to ContactsAdapter, whose filter matches typed text against
 * them and shows either the matching contacts or a no-match view. The no-match add button opens
 * AddContactFragment, and its onContactAdded callback starts AsyncAddContactResultProcessor, which
 * finds the saved contact again and opens InviteActivity.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.jaldelor.android.core.string.StringUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.fragment.AddContactFragment;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.contact.ContactPhoneNumber;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.ui.tags.AddressbookContactRow;
import com.jaldelor.hookt.ui.tags.AddressbookContactRow.InnerRow;
import com.jaldelor.hookt.util.PhoneNumberHasher;
import com.jaldelor.hookt.util.ViralUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Add a friend (lookup an existing or create a new entry in the addressbook)
 */
public final class AddFriendsActivity extends BaseHooktFragmentActivity implements AddContactFragment.AddContactListener {
	
	private final Log.Tagged LOG = Log.tag("AddFriends");
	
	public static final String ACTION_ADD_FRIENDS = "com.jaldelor.hookt.ACTION_ADD_FRIENDS";
	
	/** Contact lookup keys & display names */
	private static final String[] CONTACTS_PROJECTION = new String[] {
		Contacts.LOOKUP_KEY,
		Contacts.DISPLAY_NAME
	};
	
	/**
	 * Column order must match IDX_LOOKUP_KEY to IDX_TYPE below; this is the only projection with a
	 * fourth column, so IDX_TYPE is valid only on phone cursors.
	 */
	private static final String[] PHONE_PROJECTION = new String[] {
		Phone.LOOKUP_KEY,
		Phone.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Phone.NUMBER,
		Phone.TYPE
	};
	
	/**
	 * Has no fourth column, so IDX_TYPE must not be read from email cursors.
	 */
	private static final String[] EMAIL_PROJECTION = new String[] {
		Email.LOOKUP_KEY,
		Email.DISPLAY_NAME,
		Email.ADDRESS
	};

	/**
	 * Column indexes into the projections above
	 */
	private static final int
		IDX_LOOKUP_KEY = 0,
		IDX_DISPLAY_NAME = 1,
		IDX_DATA = 2,
		IDX_TYPE = 3;
	
	/**
	 * Null until QueryLoader finishes; it is set in the Runnable posted from
	 * QueryLoader.onPostExecute.
	 */
	private ContactsAdapter mAdapter;
	
	private AutoCompleteTextView mAutoCompleteView;
	
	/**
	 * Made visible by the filter when nothing matches and the text is neither a possible email nor
	 * a dialable number.
	 */
	private View mNoMatchView;
	
	/**
	 * Made visible instead when the unmatched text could be an email or phone number; its button1
	 * starts adding a contact.
	 */
	private View mNoMatchAddView;

	/**
	 * Invite using native share.
	 */
	private View mNativeShareInvite;
	
	/** hookt user ids mapped by lookup key */
	private final HashMap<String, String> uidsMappedByLookupKey = new HashMap<String, String>();
	
	/** lookup keys of the contacts who are already hookt friends */
	private final HashSet<String> mHooktFriends = new HashSet<String>();
	
	/* Uhash => uid mapper */
	private final HashMap<String, String> uidsMappedByUserHash = new HashMap<String, String>(); 

	/** {@inheritDoc} */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friends);
		getSupportActionBar().setIcon(R.drawable.ic_action_addfriend);
		
		this.mAutoCompleteView = ((AutoCompleteTextView) findViewById(R.id.auto_complete));
		// A threshold of 1 starts filtering from the first typed character.
		this.mAutoCompleteView.setThreshold(1);
		this.mNoMatchView = findViewById(R.id.no_matches);
		this.mNoMatchAddView = findViewById(R.id.no_matches_add);

		this.mNoMatchAddView.findViewById(android.R.id.button1).setOnClickListener(new NoMatchOnClickListener());
		
		// Suggested Friends
		final View suggestedFriends = findViewById(R.id.suggested_friends);
		suggestedFriends.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(final View v) {
				Analytics.inviteStart("Suggested");
				Intent friendsActivity = new Intent(AddFriendsActivity.this, SuggestedFriendsActivity.class);
				AddFriendsActivity.this.startActivity(friendsActivity);
			}
		});
		
		// Invite from the physical address book
		final View inviteAddressbook = findViewById(R.id.invite_from_addressbook);
		inviteAddressbook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Analytics.inviteStart("Contacts");
				final Intent i = new Intent(AddFriendsActivity.this, InviteFromAddressBookActivity.class);
				startActivity(i);
			}
		});
		
		this.mNativeShareInvite = findViewById(R.id.native_share);
		
		// report that we are offering the ability to share to android
		Analytics.inviteStart("Android Native Share");
		
		this.mNativeShareInvite.setOnClickListener(new OnClickListener() { 
			@Override public void onClick(final View v) {
				ViralUtils.nativeShareInvite(AddFriendsActivity.this);
			}
		});
		
		// pre-load and cache everything we'll need to examine friends
		new QueryLoader().execute();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// The from_wall extra only chooses which analytics event is sent; onResume runs on every
		// return to this screen, so the event repeats each time.
		if (getIntent().hasExtra("from_wall")) {
			Analytics.cardFindFriends();
		} else {
			Analytics.addFriendScreen();
		}
	}
	
	/**
	 * Kicked when back from creating a contact event... if we can find our
	 * contact, handle it.
	 */
	@Override
	public void onContactAdded(final Uri contactUri, final String hooktId) {
		// The typed text is read before the field is cleared, because the processor finds the new
		// contact by that text; clearing first would pass an empty string and yield null.
		new AsyncAddContactResultProcessor(hooktId).execute(mAutoCompleteView.getText().toString());
		mAutoCompleteView.getText().clear();
	}	
	
	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Looks up the contact just saved through AddContactFragment on a background thread, shows a
	 * non-cancelable progress dialog meanwhile, and opens InviteActivity with the result.
	 * emailOrPhone is kept on the instance, so each instance serves a single execute call.
	 */
	private class AsyncAddContactResultProcessor extends AsyncTask<String, Void, Contact> {
		private final String hooktId;
		/**
		 * Set in doInBackground before loadNewlyAddedContact reads it.
		 */
		private String emailOrPhone;
		
		AsyncAddContactResultProcessor(final String hooktId) {
			this.hooktId = hooktId;
		}
		
		/**
		 * Uses only the first row of the email lookup, giving a Contact with one email, no phone
		 * numbers and no uid; returns null when nothing matches.
		 */
		private Contact lookupByEmail(final String emailOrPhone) {
			Contact contact = null;
			
			// Encoding keeps characters such as '+' or '/' in the typed text from changing the URI
			// path.
			final Uri lookupUri = Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(emailOrPhone));
			
			final Cursor c = getContentResolver().query(lookupUri, 
					new String[] { Data.LOOKUP_KEY, Data.DISPLAY_NAME, Email.ADDRESS }, 
					null, null, null);
			
			try {
				// Column indexes 0 to 2 follow the inline projection above, not the class-level
				// projections.
				if(c.moveToFirst()) {
					// use the first match
					contact = new Contact(c.getString(0), c.getString(1));
					contact.emails.add(c.getString(2));
				} else {
					// Returning inside try still runs the finally block, so the cursor is closed
					// on this path too.
					return null;
				}
			} finally {
				if(c != null) {
					c.close();
				}
			}
			
			return contact;
		}
		
		private Contact lookupByPhone(final String emailOrPhone) {
			Contact contact = null;
			
			final Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(emailOrPhone));
			
			final Cursor c = getContentResolver().query(lookupUri, 
					new String[] { PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.TYPE }, 
					null, null, null);
			
			try {
				if(c.moveToFirst()) {
					// use the first match
					contact = new Contact(c.getString(0), c.getString(1));
					// Type is column 3 and number column 2 of the inline projection; the hooktId
					// given to this processor is attached to the number.
					final ContactPhoneNumber num = new ContactPhoneNumber(
							c.getInt(3), c.getString(2), hooktId);
					contact.phoneNumbers.add(num);
				} else {
				
					return null;
				}
			} finally {
				if(c != null) {
					c.close();
				}
			}
			
			return contact;
		}
		
		private Contact loadNewlyAddedContact() {
			Contact contact = null;
			
			// Any text StringUtils.isPossibleEmail accepts goes to the email lookup; everything
			// else, names included, is treated as a phone number.
			if(StringUtils.isPossibleEmail(emailOrPhone)) {
				contact = lookupByEmail(emailOrPhone);
			} else {
				contact = lookupByPhone(emailOrPhone);
			}
			
			return contact;
		}
		
		/**
		 * Get the newly added contact based on phone number or email
		 * and create a new (mutable) Contact instance w/ the uid (provided by the hookt id)
		 */
		@Override
		protected Contact doInBackground(final String... emailOrPhone) {
				
			if(null == emailOrPhone || 0 == emailOrPhone.length) { return null; }
			
			this.emailOrPhone = emailOrPhone[0];
			
			if(TextUtils.isEmpty(this.emailOrPhone)) { return null; }
			
			// load the newly added raw contact
			final Contact newlyAddedContact = loadNewlyAddedContact();
			
			// Without a hooktId the looked-up contact is returned as is; a null lookup is passed
			// on too, and gotoInvitePage then opens nothing.
			if(null == newlyAddedContact || TextUtils.isEmpty(this.hooktId)) {
				return newlyAddedContact;
			}
			
			// create a new contact which carries the hookt id as its uid
			final Contact hooktContact = new Contact(
					newlyAddedContact.lookupKey,
					newlyAddedContact.displayName,
					this.hooktId);
			
			// The lists are shared by reference, not copied; the first Contact is not used after
			// this, so nothing else sees the sharing.
			hooktContact.emails = newlyAddedContact.emails;
			hooktContact.phoneNumbers = newlyAddedContact.phoneNumbers;
			
			return hooktContact;
		}
		
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		private ProgressDialog mProgressDialog = null;
		
		@Override
		protected void onPreExecute() {
			final String str = getString(R.string.updating_contact);
			// Indeterminate and not cancelable, so the user waits until the lookup ends.
			mProgressDialog = ProgressDialog.show(AddFriendsActivity.this, null, str, true, false);
		}
		
		@Override
		protected void onPostExecute(final Contact contact) {
			mProgressDialog.dismiss();
			gotoInvitePage(contact);
		}
		
		private void gotoInvitePage(final Contact contact) {
			// With no contact the user simply stays on this screen.
			if(null == contact) {
				LOG.e("Contact ");
				return;
			}
			
			final Intent i = new Intent(AddFriendsActivity.this, InviteActivity.class);
			// putExtra accepts a Contact only because the class is Parcelable or Serializable, so
			// the contact is passed by value to InviteActivity.
			i.putExtra("contact", contact);
			startActivity(i);
		}
	}
	
	/**
	 * Builds all search data off the UI thread: doInBackground fills the user caches, then the
	 * contact maps, and returns them in the order lookup key, phone, email, name.
	 */
	private class QueryLoader extends AsyncTask<Void, Void, HashMap[]> 
	{
		@Override
		protected void onPostExecute(final HashMap[] contacts) {
			// Indexes 0 to 3 must follow the array order built at the end of doInBackground;
			// swapping them would feed the wrong map to each adapter field.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter = new ContactsAdapter(
							contacts[0], contacts[1], contacts[2], contacts[3]);
					mAutoCompleteView.setAdapter(mAdapter);
				}
			});
		}
		
		/**
		 * Rebuilds the three user caches; the column names requested from Queries.getHooktUsers
		 * fix the indexes 0 to 3 read below.
		 */
		private void populateHooktUsers() {
			// Clearing first makes the caches reflect only the rows of this query.
			uidsMappedByLookupKey.clear();
			mHooktFriends.clear();
			uidsMappedByUserHash.clear();
			
			final Cursor c = Queries.getHooktUsers(getContentResolver(),
					"lookup_key",
					"is_friend",
					"id",
					"hash");
			
			try {
				if(c.moveToFirst()) {
					do {
						String 
						lookup = c.getString(0),
						uid = c.getString(2),
						uhash = c.getString(3)
								;
						
						// Every user row is mapped, friend or not; a repeated lookup key keeps the
						// uid of its last row.
						uidsMappedByLookupKey.put(lookup, uid);
						
						// Only a positive is_friend marks a friend; those lookup keys are excluded
						// from every contact query.
						if(c.getInt(1) > 0) {
							// already a friend
							mHooktFriends.add(lookup);
							LOG.d("adding %s to hooktUsers", lookup);
						}
						
						// Users without a hash are left out of this map, so none of their numbers
						// can be matched to a uid in extractPhoneNumbers.
						if(!TextUtils.isEmpty(uhash))
						{
							/* Cache the Hash => UID mapping --O(1) retrieval */
							uidsMappedByUserHash.put(uhash, uid);
						}
						
					} while (c.moveToNext());
					LOG.d("# of hooktUsers:%d, # of hooktFriends:%d", uidsMappedByLookupKey.size(), mHooktFriends.size());
				}
			}
			finally {
				c.close();
			}
		}

		@Override
		protected HashMap[] doInBackground(final Void... params) 
		{
			final HashMap<String, Contact> contactsByLookupKey = new HashMap<String, Contact>(); 
			final HashMap<String, Contact> contactsByPhone = new HashMap<String, Contact>(); 
			final HashMap<String, Contact> contactsByEmail = new HashMap<String, Contact>(); 
			final HashMap<String, Contact> contactsByName = new HashMap<String, Contact>();			
			
			// Must run before excludeHooktFriendsClause, which reads mHooktFriends, and before the
			// extract methods, which read uidsMappedByLookupKey and uidsMappedByUserHash.
			populateHooktUsers();
			final ContentResolver cr = getContentResolver();

			// Exclude all hookt friends from the list.
			final String where = excludeHooktFriendsClause();

			// Names load first so that phones and emails reuse the same Contact from contactsByLookupKey. One
			// instance then collects all of a contact's numbers and addresses.
			extractContactNames(cr, where, contactsByLookupKey, contactsByName);
			extractPhoneNumbers(cr, where, contactsByLookupKey, contactsByPhone);
			extractEmails(cr, where, contactsByLookupKey, contactsByEmail);
			// Runs last, once every phone and email has been attached, so it can tell which
			// contacts have no details at all.
			dumpEmptyContacts(contactsByLookupKey, contactsByName);
			
			// The order of this array is relied on by onPostExecute.
			return new HashMap[] { contactsByLookupKey, contactsByPhone, contactsByEmail, contactsByName };
		}
		
		/**
		 * Drops contacts with no phone number and no email so only invitable contacts are listed;
		 * a contact with 0 numbers and 0 emails is removed, one with 1 email stays.
		 */
		private void dumpEmptyContacts(final HashMap<String, Contact> contactsByLookupKey, final HashMap<String, Contact> contactsByName) 
		{
			// The keys are copied first so entries can be removed from contactsByLookupKey while iterating.
			final ArrayList<String> keys = new ArrayList<String>(contactsByLookupKey.keySet());
			for(final String key : keys) {
				final Contact contact = contactsByLookupKey.get(key);
				
				if(null == contact) { continue; }
				
				if(contact.phoneNumbers.size()+contact.emails.size() > 0) {
					// contact has contact information
					continue; 
				}
				
				// drop it
				contactsByLookupKey.remove(key);
				// contactsByName is keyed by display name, not lookup key, so the entry is removed by name.
				if(contactsByName.get(contact.displayName) == contact) {
					contactsByName.remove(contact.displayName);
				}
			}
		}

		/**
		 * Attaches each email row to the contact found or created by populateContactBasics and
		 * indexes it by address. A contact first seen here enters contactsByLookupKey but not
		 * contactsByName, so it cannot be found by name search.
		 */
		private void extractEmails(final ContentResolver cr, final String where,
				final HashMap<String, Contact> contactsByLookupKey, final HashMap<String, Contact> contactsByEmail) 
		{
			Cursor c = null;
			
			c = cr.query(Email.CONTENT_URI, 
				EMAIL_PROJECTION, 
				where, null, null);
		
			try {
				if( c.moveToFirst() ) {
					do {
						final Contact contact = populateContactBasics(contactsByLookupKey, c);
						
						// Rows with a null display name are skipped; a Contact newly created for
						// such a row is never put into any map and is dropped.
						if(null == contact.displayName) {
							continue;
						}
						
						final String email = c.getString(IDX_DATA);
						contact.emails.add(email);
						
						// A later row with the same address replaces the earlier contact in
						// contactsByEmail.
						contactsByEmail.put(email, contact);
						
						// Putting again is harmless for an existing contact and needed for one
						// created for this row.
						contactsByLookupKey.put(contact.lookupKey, contact);
						
					} while(c.moveToNext());
				}
			}
			finally {
				if( c != null ) {
					c.close();
				}
			}		
		}

		/**
		 * Attaches each hashable phone row to its contact, tags the number with the uid of the
		 * user whose hash matches, and indexes the contact by the stored number.
		 */
		private void extractPhoneNumbers(final ContentResolver cr, final String where,
				final HashMap<String, Contact> contactsByLookupKey, final HashMap<String, Contact> contactsByPhone) 
		{
			Cursor c = null;
			// hashes phone numbers the way they are stored in the database, so they are comparable
			final PhoneNumberHasher phoneHasher = new PhoneNumberHasher(AddFriendsActivity.this);
			
			c = cr.query(Phone.CONTENT_URI, 
				PHONE_PROJECTION, 
				where, null, null);
		
			try {
				if( c.moveToFirst() ) {
					do {
						final Contact contact = populateContactBasics(contactsByLookupKey, c);
						
						// Rows whose number does not hash are skipped and never reach contactsByPhone.
						final String hash = phoneHasher.tryHash(c.getString(IDX_DATA));
						
						if(TextUtils.isEmpty(hash)) {
							continue;
						}
						
						// A hash that matches a user's hash gives that user's uid; any other hash
						// gives null, so the number carries no uid.
						final String hooktId = uidsMappedByUserHash.get(hash);
						
						// Unlike extractEmails, an empty display name is skipped here as well as a
						// null one.
						if(TextUtils.isEmpty(contact.displayName)) {
							continue;
						}
						
						// The raw stored number, not its hash, is kept for display and used as the
						// contactsByPhone key.
						final ContactPhoneNumber phone = new ContactPhoneNumber(c.getInt(IDX_TYPE), c.getString(IDX_DATA), hooktId);
						contact.phoneNumbers.add(phone);
						// The map is keyed by the number as stored, so two contacts sharing a
						// number leave only the later one in contactsByPhone.
						contactsByPhone.put(phone.Number, contact);

						contactsByLookupKey.put(contact.lookupKey, contact);
						
					} while(c.moveToNext());
				}
			}
			finally {
				if( c != null ) {
					c.close();
				}
			}
		}

		/**
		 * Seeds both maps from the contacts table. contactsByName is keyed by display name, so two
		 * contacts with the same name leave only the later one there while both stay in
		 * contactsByLookupKey.
		 */
		private void extractContactNames(final ContentResolver cr, final String where,
				final HashMap<String, Contact> contactsByLookupKey, final HashMap<String, Contact> contactsByName) 
		{
			Cursor c = null;

			c = cr.query(Contacts.CONTENT_URI, 
				CONTACTS_PROJECTION, 
				where, null, null);
	
			try {
				if( c.moveToFirst() ) {
					do {
						final Contact contact = populateContactBasics(contactsByLookupKey, c);
						
						if(null != contact.displayName) {
							contactsByName.put(contact.displayName, contact);
							contactsByLookupKey.put(contact.lookupKey, contact);
						}
						
					} while(c.moveToNext());
				}
			}
			finally {
				if( c != null ) {
					c.close();
				}
			}
		}
		
		/**
		 * Returns the contact already mapped under the row's lookup key, or a new one carrying the
		 * uid from uidsMappedByLookupKey (null for non-users). It never stores the new contact;
		 * callers do that after their own checks. Indexes 0 and 1 hold lookup key and name in all
		 * three projections.
		 */
		private Contact populateContactBasics(final HashMap<String, Contact> map, final Cursor c) {
			String key = c.getString(IDX_LOOKUP_KEY);
			Contact contact = map.get(key);
			
			if(null == contact) {
				String hooktId = uidsMappedByLookupKey.get(key);
				contact = new Contact(c.getString(IDX_LOOKUP_KEY), c.getString(IDX_DISPLAY_NAME), hooktId);
			}
			return contact;
		}
	}

	/**
	 * If the user is searching for a number 		-> Allow add contact w/phone populated
	 * If the user is searching for an email 		-> Allow add contact w/email populated
	 */
	class NoMatchOnClickListener implements OnClickListener {
		@Override
		public void onClick(final View v) {
			final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			
			final String string = mAutoCompleteView.getText().toString();
			
			// The typed text fills the email argument when it looks like an email and the phone
			// argument otherwise; this activity is passed as listener, so the fragment reports
			// back through onContactAdded.
			if(StringUtils.isPossibleEmail(string)) {
				AddContactFragment.createAddressBookEntry(AddFriendsActivity.this, getSupportFragmentManager(), null, null, null, string, AddFriendsActivity.this);
			} else {
				AddContactFragment.createAddressBookEntry(AddFriendsActivity.this, getSupportFragmentManager(), null, string, null, null, AddFriendsActivity.this);
			}
		}
	}
	
	/**
	 * Given input, determine if it's dialable, that is, if the user can invite a contact.
	 */
	private boolean isDialableNumber(final String str)
	{
		// Every character must pass PhoneNumberUtils.isReallyDialable (digits, '+', '*', '#');
		// '5551234' passes, '555-1234' fails on the dash.
		final char[] array = str.toCharArray();
		for(final char c : array) {
			if(!PhoneNumberUtils.isReallyDialable(c)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Generates a WHERE clause for excluding all hookt friends.
	 * @return String The query parameters for where clause.
	 */
	private String excludeHooktFriendsClause()
	{
		// Joins the escaped friend lookup keys into a clause such as LOOKUP_KEY NOT IN
		// ('k1','k2'); null keys are skipped, and with no friends the result stays an empty
		// string.
		String where = "";
		for(final String lkpId : mHooktFriends) {
			if(lkpId == null) {
				continue;
			}
			if(where.length() > 0) {
				where += ",";
			}
			where += DatabaseUtils.sqlEscapeString(lkpId);
		}
		
		if(where.length() > 0) {
			where = 
				Contacts.LOOKUP_KEY + 
				" NOT IN (" + where + ")"
				;
		}
		
		return where;
	}
	
	/**
	 * The adapter for the auto complete contact list
	 */
	class ContactsAdapter extends BaseAdapter implements Filterable {
		
		private final HashMap<String, Contact> mContactsByPhone;
		private final HashMap<String, Contact> mContactsByEmail;
		private final HashMap<String, Contact> mContactsByName;
		private final HashMap<String, Contact> mContactsByLookupKey;
		/**
		 * Keys of the rows currently shown: starts with every lookup key and is replaced by each
		 * filter result; getItem resolves a position through it into mContactsByLookupKey.
		 */
		private final ArrayList<String> mLookupKeys;
		
		/**
		 * Used both for loading the photo and for resizing it to a square thumbnail.
		 */
		private final int mIconSize = getResources().getDimensionPixelSize(R.dimen.thumbnail_size);

		public ContactsAdapter(final HashMap<String, Contact> contactsByLookupKey, 
				final HashMap<String, Contact> contactsByPhone,
				final HashMap<String, Contact> contactsByEmail,
				final HashMap<String, Contact> contactsByName) 
		{
			super();
			mContactsByLookupKey = contactsByLookupKey;
			mContactsByPhone = contactsByPhone;
			mContactsByEmail = contactsByEmail;
			mContactsByName = contactsByName;
			// A copy, so clearing it in publishResults never changes the key set of
			// mContactsByLookupKey.
			mLookupKeys = new ArrayList<String>(mContactsByLookupKey.keySet());
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount() { return mLookupKeys.size(); } 
		public Object getItem(int position) { return mContactsByLookupKey.get(mLookupKeys.get(position)); }
		public boolean hasStableIds() { return true; }
		public long getItemId(int position) { return position; }
		
		private final LayoutInflater mInflater;
		
		/**
		 * The row holder is stored as the view's tag so getView can refill a recycled view without
		 * looking up its children again.
		 */
		private View newView() {
			final View v = mInflater.inflate(R.layout.addressbook_contact_item, null);
			v.setTag(new AddressbookContactRow(v));
			return v;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(null == convertView) {
				convertView = newView();
			}

			final Contact contact = (Contact) getItem(position);
			
			final AddressbookContactRow row = (AddressbookContactRow) convertView.getTag();
			// Sizes the inner rows before filling them; pos below runs across phone rows then
			// email rows, e.g. 2 numbers and 1 email fill rows 0, 1 and 2.
			row.setRowCount(contact.getContactDetailsCount(), mInflater);
			row.title.setText(contact.displayName);
						
			// The photo is found by lookup key, falls back to the default drawable, and is resized
			// to the thumbnail size.
			Contact.loadHooktOrAddressbookPhoto(
			        AddFriendsActivity.this, mIconSize, null, contact.lookupKey, R.drawable.ic_photo_default)
			    .resize(mIconSize, mIconSize)
			    .into(row.icon);
			
			int pos = 0;
			for(final ContactPhoneNumber num : contact.phoneNumbers) {
				final InnerRow inner = row.getRowAt(pos++);
				inner.selected.setVisibility(View.GONE);
				inner.summary.setText(num.toString(AddFriendsActivity.this));
				inner.onHookt.setVisibility(num.isOnHookt() ? View.VISIBLE : View.GONE);
			}
			
			for(final String email : contact.emails) {
				final InnerRow inner = row.getRowAt(pos++);
				inner.selected.setVisibility(View.GONE);
				inner.summary.setText(email);
				inner.onHookt.setVisibility(View.GONE);
			}
			
			// The listener is replaced on every bind, capturing this position's contact, so a
			// recycled view opens the contact it now shows.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Analytics.inviteStart("Search");
					final Intent i = new Intent(AddFriendsActivity.this, InviteActivity.class);
					i.putExtra("contact", contact);
					startActivity(i);
					mAutoCompleteView.getText().clear();
				}
			});
			
			return convertView;
		}
		
		
		@Override
		public Filter getFilter() {
			// Each call returns a new filter; it only reads the four maps, which are not changed
			// after the adapter is built.
			return new ContactFilter();
		}
		
		private class ContactFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				
				final HashSet<String> filtered = new HashSet<String>();
				
				if(null != constraint) 
				{
					// name check
					for(String key : mContactsByName.keySet()) 
					{
						if(key == null) continue;
						// Comparison is case-insensitive, with both sides lowered under the
						// English locale.
						if(key.toLowerCase(Locale.ENGLISH).contains(constraint.toString().toLowerCase(Locale.ENGLISH)) == false) 
						{
							continue;
						}
						
						filtered.add(mContactsByName.get(key).lookupKey);
					}
					
					// phone
					for(String key : mContactsByPhone.keySet()) 
					{
						final String normalizedKey = PhoneNumberUtil.normalizeDigitsOnly(key);
						final String normalizedConstraint = PhoneNumberUtil.normalizeDigitsOnly(constraint.toString());
						// A constraint without digits, such as a plain name, normalizes to an
						// empty string and is skipped here, since every number would contain it.
						if(key == null || TextUtils.isEmpty(normalizedConstraint) || normalizedKey.contains(normalizedConstraint) == false) 
						{
							continue;
						}
						
						filtered.add(mContactsByPhone.get(key).lookupKey);
					}
					
					// email
					for(String key : mContactsByEmail.keySet()) 
					{
						if(key == null) continue;
						if(key.toLowerCase(Locale.ENGLISH).contains(constraint.toString().toLowerCase(Locale.ENGLISH)) == false) 
						{
							continue;
						}
						
						filtered.add(mContactsByEmail.get(key).lookupKey);
					}
				}

				results.values = filtered;
				
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				final HashSet<String> values = (HashSet<String>) results.values;
				// The list is refilled in place; set iteration gives no particular row order.
				mLookupKeys.clear();
				for(final String str : values) {
					mLookupKeys.add(str);
				}
				
				mNoMatchView.setVisibility(View.GONE);
				mNoMatchAddView.setVisibility(View.GONE);
				
				final String what = mAutoCompleteView.getText().toString();
				// No-match views appear only after more than 2 characters of current text: "ab"
				// shows neither, an unmatched "abc" shows mNoMatchView, and an unmatched "5551"
				// shows mNoMatchAddView.
				if(mLookupKeys.size() == 0 && what.length() > 2) {
					if(StringUtils.isPossibleEmail(what) || isDialableNumber(what)){ 
						mNoMatchAddView.setVisibility(View.VISIBLE);
					} else {
						mNoMatchView.setVisibility(View.VISIBLE);
					}
				}
				// Called after mLookupKeys is updated so the dropdown rebinds its rows against the
				// new keys.
				notifyDataSetChanged();
			}
		}
	};
}
