/*
 * Reads contacts from the Android contacts provider in two ways. The instance path queries
 * Contacts, runs a separate email query and phone query for each row in getContact, shapes the
 * result by the bits in mFlags, and hands the lists to the base class through loadDone or
 * updateDone. The static path, quickLoadContacts, instead runs up to three bulk queries (contacts,
 * every email, every mobile number) and joins them in a map keyed by contact id. The has-methods
 * use that path in an early-exit mode. Every cursor is closed in a finally block.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.model.BaseContact;
import com.jaldelor.hookt.util.airGCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class AndroidContactProvider extends BaseContactProvider implements IContactProvider {
	/**
	 * Only the id and the display name come from the contact row; emails and numbers come from the
	 * per-contact queries in getEmails and getNumbers.
	 */
	private static final String[] PEOPLE_PROJECTION = new String[] {
		Contacts._ID,
		Contacts.DISPLAY_NAME
	};
	
	/**
	 * Bits of mFlags: FLAG_VISIBLE_ONLY limits loadContacts() to visible-group contacts,
	 * FLAG_MOBILE_ONLY keeps only mobile numbers, and FLAG_GET_ALL_EMAILS chooses between every
	 * row and a single one in both getEmails and getNumbers.
	 */
	public static final int FLAG_VISIBLE_ONLY = 0x100;
	public static final int FLAG_MOBILE_ONLY = 0x4000;
	public static final int FLAG_GET_ALL_EMAILS = 0x1000; // if not specified, will get primary
	public static final int FLAG_GET_ALL_PHONE_NUMS = 0x2000;
	public static final int FLAG_HAS_PHONE_OTHER = 0x2;
	/**
	 * FLAG_HAS_PHONE and FLAG_HAS_EMAIL are four-bit masks rather than single bits; getContact ORs
	 * them into a status and keeps a contact when that status shares any bit with mFlags.
	 */
	public static final int FLAG_HAS_PHONE = 0xf;
	public static final int FLAG_HAS_EMAIL = 0xf0;
	public static final int FLAG_NONE = 0x0;
	
	/**
	 * The default set keeps any visible contact that has an email or a mobile number, with every
	 * email and every mobile number listed.
	 */
	protected static final int DEFAULT_FLAGS = FLAG_VISIBLE_ONLY | FLAG_HAS_PHONE | FLAG_HAS_EMAIL | FLAG_GET_ALL_EMAILS | FLAG_MOBILE_ONLY;
	
	protected ContentResolver mContentResolver;
	
	protected int mFlags;
	
	public AndroidContactProvider(Context c, IContactListHandler handler) {
		this(c, handler, DEFAULT_FLAGS);
	}

	public AndroidContactProvider(Context c, IContactListHandler handler, int flags) {
		super(c, handler);
		mFlags = flags;
		mContentResolver = c.getContentResolver();
		mTag = AndroidContactProvider.class.getName();
	}

	/**
	 * Builds one contact from the current row of a Contacts cursor, which must already be on a
	 * row. Example with DEFAULT_FLAGS: a contact with a phone but no email gets status 0xf, which
	 * shares bits with the flags, so it is returned; with flags of FLAG_HAS_EMAIL alone the same
	 * contact gives 0xf0 & 0xf = 0 and null.
	 */
	private AndroidContact getContact(final Cursor people)
	{
		int status = 0;
		
		final String id = people.getString(people.getColumnIndex(Contacts._ID));
		final String name = people.getString(people.getColumnIndex(Contacts.DISPLAY_NAME));
		final ArrayList<String> emails = new ArrayList<String>();
		final ArrayList<String> phones = new ArrayList<String>();
		
		String[] results = getEmails(id);
		
		int i;
		
		// getEmails returns null only when the contact has no email rows, so any non-null array
		// counts as having an email.
		if(results != null) {
			status |= FLAG_HAS_EMAIL;
			
			for(i=0; i<results.length; i++)
				emails.add(results[i]);
		}

		// check for phones
		results = getNumbers(id);
		
		// Phones can come back as an empty array when rows exist but none is mobile, so the length
		// is checked as well.
		if(results != null && results.length > 0) {
			status |= FLAG_HAS_PHONE;
			
			for(i = 0; i < results.length; i++)
				phones.add(results[i]);
		}
		
		return (0 != (mFlags & status)) ? //test that any of the items separately requested are present
				new AndroidContact(id, name, emails, phones) : null;
	}
	
	/**
	 * Returns null when the contact has no email rows; otherwise either the single
	 * primary-or-first address, or every address with super-primary ones moved to the front.
	 */
	private String[] getEmails(String person_id) {
		//retrieve emails
		final Cursor emails = mContentResolver.query(Email.CONTENT_URI, null, Email.CONTACT_ID + " = ?", new String[] { person_id }, null);
				
		try {
			if(emails.moveToFirst()) {
				if( 0 == (mFlags & FLAG_GET_ALL_EMAILS) ) {
					return new String[]{ getPrimaryEmail(emails) };
				}
				else {
					final int ID_EMAIL = emails.getColumnIndex(Email.DATA);
					final int ID_PRIMARY = emails.getColumnIndex(Email.IS_SUPER_PRIMARY);
					final ArrayList<String> res = new ArrayList<String>();
					
					do {
						final String email = emails.getString(ID_EMAIL);
						
						// The super-primary column may be absent (index -1); a row then counts as
						// not primary.
						final int primary = ID_PRIMARY >= 0 ? emails.getInt(ID_PRIMARY) : 0;
							
						// Inserting at index 0 puts a primary address first; if several rows are
						// primary, the last one read ends up first.
						if(0 != primary)
							res.add(0, email);		// insure it's first in the list
						else
							res.add(email);
					} while(emails.moveToNext());
					
					final String s[] = new String[res.size()];
					return res.toArray(s);
				}
			} else {
				return null;
			}
		} finally {
			emails.close();
		}
	}

	/**
	 * Expects the cursor on its first row and advances it while scanning; returns the first
	 * super-primary address, or the first address read when none is primary.
	 */
	private String getPrimaryEmail(final Cursor emails)
	{
		/* always returns something. actual primary or first.
		 * this is to account for lack of super_primary in some implementations
		 */
		final int ID_EMAIL = emails.getColumnIndex(Email.DATA);
		final int ID_PRIMARY = emails.getColumnIndex(Email.IS_SUPER_PRIMARY);
		String email, first = null;
		int primary;
		
		do {
			email = emails.getString(ID_EMAIL);
			primary = ID_PRIMARY >= 0 ? emails.getInt(ID_PRIMARY) : 0;
			
			if(null == first)
				first = email;
			
			if(0 != primary)
				return email;
		} while(emails.moveToNext());

		return first;
	}

	/**
	 * Returns null when no phone rows exist, and an empty array when rows exist but none passes
	 * the mobile filter.
	 */
	private String[] getNumbers(String person_id) {
		final Cursor phones = mContentResolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { person_id }, null);
		
		try {
			if(phones.moveToFirst()) {
				// The single-number path is taken when FLAG_GET_ALL_EMAILS is clear, and in it
				// only mobile numbers are considered, whether or not FLAG_MOBILE_ONLY is set.
				if(0 == (mFlags & FLAG_GET_ALL_EMAILS )) {
					final String number = getPrimaryMobileNumber(phones);
					return number != null ? new String[] { number } : new String[0];
				}
				else {
					/* return all numbers (only mobiles if requested),
					 * primary numbers first.
					 */
					final ArrayList<String> res = new ArrayList<String>();
					final int ID_NUMBER = phones.getColumnIndex(Phone.NUMBER);
					final int ID_TYPE = phones.getColumnIndex(Phone.TYPE);
					final int ID_PRIMARY = phones.getColumnIndex(Phone.IS_SUPER_PRIMARY);
					
					do {
						final String number = phones.getString(ID_NUMBER);
						final int type = phones.getInt(ID_TYPE);
						final int primary = phones.getInt(ID_PRIMARY);
						
						// With FLAG_MOBILE_ONLY clear every number passes; with it set only
						// TYPE_MOBILE rows are kept, super-primary ones inserted at the front.
						if(0 == (mFlags & FLAG_MOBILE_ONLY) || Phone.TYPE_MOBILE == type) {
							if(0 != primary)
								res.add(0, number);
							else
								res.add(number);
						}
					} while(phones.moveToNext());
					
					final String s[] = new String[res.size()];
					return res.toArray(s);
				}
			} else {
				return null;
			}
		} finally {
			phones.close();
		}
	}

	
	/**
	 * Scans from the cursor's current row to its end; returns the first super-primary mobile
	 * number, else the first mobile number seen, else null.
	 */
	private String getPrimaryMobileNumber(final Cursor phones)
	{
		/* returns actual primary or first mobile. 
		 * return NULL if none are found.
		 * this is to account for lack of super_primary in some implementations
		 */
		final int ID_NUMBER = phones.getColumnIndex(Phone.NUMBER);
		final int ID_TYPE = phones.getColumnIndex(Phone.TYPE);
		final int ID_PRIMARY = phones.getColumnIndex(Phone.IS_SUPER_PRIMARY);

		String number, firstMobile = null;
		
		do {
			number = phones.getString(ID_NUMBER);
			
			final int type = phones.getInt(ID_TYPE);
			final int primary = phones.getInt(ID_PRIMARY);

			if(Phone.TYPE_MOBILE == type) {
				if(0 != primary)
					return number;

				if(null == firstMobile)
					firstMobile = number;
			}
		} while(phones.moveToNext());
		
		return firstMobile;
	}
		
	/**
	 * With FLAG_VISIBLE_ONLY the query is limited to IN_VISIBLE_GROUP = 1; otherwise every contact
	 * is read.
	 */
	public void loadContacts() {
		String selection = null;
		String[] selectArgs = null;
		
		if( 0 != (mFlags & FLAG_VISIBLE_ONLY) ) {
			selection = Contacts.IN_VISIBLE_GROUP + "=?";
			selectArgs = new String[] { "1" };
		}
		
		loadDone(loadContacts(selection, selectArgs));
	}
	
	/**
	 * Builds each row through getContact and drops rows it rejects; the cursor is closed even if
	 * building a contact throws.
	 */
	public ArrayList<AndroidContact> loadContacts(final String selection, final String[] selectionArgs) {
		
		final Cursor people = mContentResolver.query(Contacts.CONTENT_URI, PEOPLE_PROJECTION, selection, selectionArgs, null);
		final ArrayList<AndroidContact> contacts = new ArrayList<AndroidContact>();
		
		try {
			if (people.moveToFirst()) {
				do {
					final AndroidContact contact = getContact(people);
					if(contact != null) // might not be valid when flags are set to restrict the search
						contacts.add(contact);
				} while(people.moveToNext());
			}
		} finally {
			people.close();
		}
		
		return contacts;
	}
	
	public void reloadContacts() {
		//TODO:  we really should at least be diffing here.
		loadContacts(); //stub
	}
	
	/**
	 * One placeholder per id binds the ids as arguments instead of splicing them into the SQL: ids
	 * {"4","9"} give "_id IN (?,?)" with args {"4","9"}. The result goes to updateDone, not
	 * loadDone.
	 */
	public void reloadContacts(String[] conactIds) {
		
		StringBuilder selection = new StringBuilder(Contacts._ID + " IN (");
		String[] selectionArgs = new String[conactIds.length];
		
		for(int i=0; i<conactIds.length; i++)
		{
			if(i > 0)
				selection.append(",");
			selection.append("?");
			selectionArgs[i] = String.valueOf(conactIds[i]);
		}
		
		selection.append(")");
		
		updateDone(loadContacts(selection.toString(), selectionArgs));
	}
	
	/**
	 * Returns null when no row matches the id or when the contact fails the mFlags test in
	 * getContact; the handler is not notified.
	 */
	public AndroidContact reloadContact(String contactId) {
		AndroidContact contact = null;
		
		final Cursor people = mContentResolver.query(Contacts.CONTENT_URI, PEOPLE_PROJECTION, Contacts._ID + " = ?", new String[] { contactId }, null);
		
		try {
			if(people.moveToFirst())
				contact = getContact(people);
		} finally {
			people.close();
		}
		
		return contact;
	}

	@Override
	public BaseContact getContact(String id) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public ContactSource getDataSource() {
		return ContactSource.Contacts;
	}
	
	@Override
	public boolean isContactBlocked(String contactId) {
		return false;
	}
	
	/**
	 * notifyForDescendants is false, so only changes reported on the Contacts URI itself reach the
	 * observer; the same observer must be passed to unregisterContactChangedListener to stop it.
	 */
	public static void registerContactChangedListener(Context context, ContentObserver observer) {
		context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, false, observer);
	}
	
	public static void unregisterContactChangedListener(Context context,ContentObserver observer) {
		context.getContentResolver().unregisterContentObserver(observer);
	}
	
	/**
	 * whether the current device has starred contact that has a mobile number but hasn't signed up for Hookt
	 */
	public static boolean hasStarredNonHooktMobileFriends(Context context) {
		// Runs quickLoadContacts in early-exit mode: the map holds at most one entry, so the first
		// starred, non-HookT contact with a valid mobile number makes this true.
		HashMap<String, AndroidContact> nonHooktFriends = quickLoadContacts(context, true, AndroidContactLoadType.MOBILE_ONLY, true, true);
		return nonHooktFriends.size() > 0; 
	}
	
	/**
	 * whether the current device has starred contact that has an email but hasn't signed up for Hookt
	 */
	public static boolean hasStarredNonHooktEmailFriends(Context context) {
		HashMap<String, AndroidContact> nonHooktFriends = quickLoadContacts(context, true, AndroidContactLoadType.EMAIL_ONLY, true, true);
		return nonHooktFriends.size() > 0; 
	}

	/**
	 * whether the current device has contact that has a mobile number but hasn't signed up for Hookt
	 */
	public static boolean hasNonHooktMobileFriends(Context context) {
		HashMap<String, AndroidContact> noneHooktFriends = quickLoadContacts(context, true, AndroidContactLoadType.MOBILE_ONLY, false, true);
		return noneHooktFriends.size() > 0; 
	}
	
	/**
	 * whether the current device has contact that has an email but hasn't signed up for Hookt
	 */
	public static boolean hasNonHooktEmailFriends(Context context) {
		HashMap<String, AndroidContact> noneHooktFriends = quickLoadContacts(context, true, AndroidContactLoadType.EMAIL_ONLY, false, true);
		return noneHooktFriends.size() > 0; 
	}

	/**
	 * Loads the visible contacts that have an email and/or mobile number, keyed by android id.
	 */
	public static HashMap<String, AndroidContact> quickLoadContacts(Context context, boolean excludeHooktContacts, AndroidContactLoadType loadType, boolean starredOnly) {
		// Always builds the full map; the early-exit mode is reached only through the private
		// overload used by the has-methods.
		return quickLoadContacts(context, excludeHooktContacts, loadType, starredOnly, false);
	}
	
	/**
	 * @param checkExistingOnly	if true, will collapse the list down to the first entry found for a contact
	 */
	private static HashMap<String, AndroidContact> quickLoadContacts(Context context, boolean excludeHooktContacts, AndroidContactLoadType loadType, boolean starredOnly, boolean checkExistingOnly) {
		// Reads contacts first, then every email row, then every mobile phone row, and joins them
		// in memory by contact id.
		ContentResolver resolver = context.getContentResolver();
		
		HashMap<String, AndroidContact> androidContactHash = new HashMap<String, AndroidContact>();
		HashSet<String> hooktContactsAndroidIdHashSet = null;
		
		// Ids already held by ContactDataHelper are never put in the map, so their emails and
		// phones are never attached later.
		if(excludeHooktContacts) {
			hooktContactsAndroidIdHashSet = ContactDataHelper.getInstance(context).getAllContactAndroidId();
		}

		// Retrieve visible contacts (only 'starred' ones if requested)
		Uri peopleUri = Contacts.CONTENT_URI;
		String[] peopleProjection = new String[] {
			Contacts._ID,
			Contacts.DISPLAY_NAME,
			Contacts.STARRED
		};
		
		// When starredOnly is set a second placeholder is added, so the argument array must grow
		// to match: {"1"} or {"1","1"}.
		final String selection = Contacts.IN_VISIBLE_GROUP + "=?" + (starredOnly ? " AND " + Contacts.STARRED + "=?" : "");
		final String[] selectionArgs = starredOnly ? new String[] { "1", "1" } : new String[] { "1" };
		
        final Cursor contactCursor = resolver.query(peopleUri, peopleProjection, selection, selectionArgs, null);

        if(contactCursor != null) {
        	try {
	        	if(contactCursor.moveToFirst()) {
		        	int nameIdx = contactCursor.getColumnIndex(Contacts.DISPLAY_NAME);
	
		        	int idIdx = contactCursor.getColumnIndex(Contacts._ID);
		        	int starredId = contactCursor.getColumnIndex(Contacts.STARRED);
		        	
	            	do {
	            		String androidId = contactCursor.getString(idIdx);
	            		
	            		int stared = contactCursor.getInt(starredId);
	            		
	            		String name = contactCursor.getString(nameIdx);
	            		
	            		// In a do-while, continue jumps to the moveToNext() test, so an excluded
	            		// row is skipped without ending the loop.
	            		if(hooktContactsAndroidIdHashSet != null && hooktContactsAndroidIdHashSet.contains(androidId)) {
	            			continue;
	            		} else {
	                		AndroidContact tmpContact = new AndroidContact(androidId, name);
	                		tmpContact.setIsFavourite(stared == 1);
	                		androidContactHash.put(androidId, tmpContact);
	            		}		
	            	} while(contactCursor.moveToNext());
	        	}
        	} finally {
        		airGCursor.CloseCursor(contactCursor);
        	}
        }

        if(androidContactHash.size() == 0) {
        	return androidContactHash;
        }

        // Retrieved email for all contact
        if(!loadType.equals(AndroidContactLoadType.MOBILE_ONLY)) {
			Uri emailContentUri = Email.CONTENT_URI;
        	String[] emailProjection = {
        		Email.CONTACT_ID,
        		Email.DATA
        	};

        	// No selection: every email row on the device is read, and rows whose contact id is
        	// not in the map are ignored.
        	final Cursor emailsCursor = resolver.query(emailContentUri, emailProjection, null, null, null);
        	if(emailsCursor != null) {
        	try {
        		if(emailsCursor.moveToFirst()) {

                	int emailIdx = emailsCursor.getColumnIndex(Email.DATA);
                	int idIdx = emailsCursor.getColumnIndex(Email.CONTACT_ID);
                	do {
                		String androidId = emailsCursor.getString(idIdx);
                		AndroidContact tmpContact = androidContactHash.get(androidId);
                		if(tmpContact != null) {
                			String email = emailsCursor.getString(emailIdx);
                			tmpContact.addEmail(email);
                			// In early-exit mode the first matching email replaces the whole map
                			// with that one contact and returns before the phone query runs.
                			if(checkExistingOnly) {
                				androidContactHash.clear();
                				androidContactHash.put(androidId, tmpContact);
                				return androidContactHash;
                			}
                		}
                	} while(emailsCursor.moveToNext());
        		}
        	} finally {
        		airGCursor.CloseCursor(emailsCursor);
        	}
        	}
        }

        // Retrieves mobile phone number
        if(!loadType.equals(AndroidContactLoadType.EMAIL_ONLY)) {
			Uri phoneContentUri = Phone.CONTENT_URI;
    		String[] phoneProjection = {
    			Phone.CONTACT_ID,
    			Phone.NUMBER
    		};
    		String[] selectionArgs1 = {Integer.toString(Phone.TYPE_MOBILE)};

        	final Cursor phonesCursor = resolver.query(phoneContentUri,
        			                      phoneProjection, Phone.TYPE + "=?", selectionArgs1, null);
        	if(phonesCursor != null) {
        	try {
	        	if(phonesCursor.moveToFirst()) {
	
	            	int phoneNumberIdx = phonesCursor.getColumnIndex(Phone.NUMBER);
	            	int idIdx = phonesCursor.getColumnIndex(Phone.CONTACT_ID);
	            	do {
	            		String androidId = phonesCursor.getString(idIdx);
	
	            		AndroidContact tmpContact = androidContactHash.get(androidId);
	            		if(tmpContact != null) {
	                		String phoneNumber = phonesCursor.getString(phoneNumberIdx);
	                		
	                		// the phone number has to be valid (atleast 8 digit number)
	                		// and also should not contain a #(pound) in it
	                		if(phoneNumber != null && phoneNumber.length() >= 8
	                				&& !phoneNumber.contains("#")) {
	                			// Kept only with at least 8 characters and no '#': "555-1234" is
	                			// accepted, "12#4567890" is not; separators count toward the
	                			// length.
	                			tmpContact.addPhone(phoneNumber);
		                		if(checkExistingOnly) {
		            				androidContactHash.clear();
		            				androidContactHash.put(androidId, tmpContact);
		            				return androidContactHash;
		            			}
	                		}
	            		}
	            	} while(phonesCursor.moveToNext());
	        	}
        	} finally {
        		airGCursor.CloseCursor(phonesCursor);
        	}
        	}
        }
        
        // Removed contact that only have name (no email/mobile number)
        ArrayList<String> nameOnlyContactIds = new ArrayList<String>();
        // Ids are gathered first and removed in a second loop, because removing from a HashMap
        // while iterating its key set would throw ConcurrentModificationException.
        for(String id : androidContactHash.keySet()) {
        	if(androidContactHash.get(id).hasNoCommunicationMethods()) {
        		nameOnlyContactIds.add(id);
        	}
        }
        
        for(String id : nameOnlyContactIds) {
        	androidContactHash.remove(id);
        }
        
		return androidContactHash;
	}
	
	/**
	 * Chooses which bulk queries quickLoadContacts runs: MOBILE_ONLY skips emails, EMAIL_ONLY
	 * skips phones, and ALL runs both.
	 */
	public enum AndroidContactLoadType {
		MOBILE_ONLY,
		EMAIL_ONLY,
		ALL
	}
}
