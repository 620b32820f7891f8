/*
 * Builds the contact list for the app's own contact source and sends contact changes out as
 * messages. loadContacts reads a cursor from the ContactDataHelper singleton, turns each row into
 * a HooktContact, sorts the result and passes it to loadDone. Add, delete and block requests
 * become Bundles sent through mBaseActivityHelper by AppHelper.sendMessage. The replies come back
 * through onIncomingMessage, which turns successful replies of type 312 and 313 into
 * contactBlocked and contactUnblocked callbacks.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGMessage;

import java.util.ArrayList;
import java.util.Collections;

public class HooktContactProvider extends BaseContactProvider implements IContactProvider {

	protected ContactDataHelper mContactDataHelper;
	protected BaseActivityHelper mBaseActivityHelper;
	/**
	 * Picks the query that loadContacts runs: getAllContacts when true, getNoneBlockedContacts
	 * when false.
	 */
	private boolean mIncludeBlockedUsers = true; 
	
	public HooktContactProvider(Context context, BaseActivityHelper baseActivityHelper, IContactListHandler handler, boolean includeBlockedUsers) {
		super (context, handler);
		this.mIncludeBlockedUsers = includeBlockedUsers;
		this.mTag = HooktContactProvider.class.getName();
		this.mBaseActivityHelper = baseActivityHelper;
		this.mContactDataHelper = ContactDataHelper.getInstance(mContext);
	}
	
	/**
	 * Same as the main constructor but with no list handler.
	 */
	public HooktContactProvider(Context context, BaseActivityHelper baseActivityHelper, boolean includeBlockedUsers) {
		this(context, baseActivityHelper, null, includeBlockedUsers);
	}

	public void loadContacts() {
		
		ArrayList<HooktContact> data = new ArrayList<HooktContact>();
		Cursor contacts; 
		if (mIncludeBlockedUsers) {
			contacts = this.mContactDataHelper.getAllContacts();
		} else {
			contacts = this.mContactDataHelper.getNoneBlockedContacts();
		}
		// A null cursor or one with no rows skips reading and reports an empty list through
		// loadDone.
		if (contacts != null && contacts.getCount() != 0) {
			try {
				if (contacts.moveToFirst()) {
					// Column indices are looked up once and reused for every row, so each row
					// costs no name lookups.
					final int idxContactId = contacts.getColumnIndex("contactId");
					final int idxIMId = contacts.getColumnIndex("imid");
					final int idxAliasName = contacts.getColumnIndex("aliasName");
					final int idxDisplayName = contacts.getColumnIndex("displayName");
					final int idxLocalPhotoUri = contacts.getColumnIndex("localPhotoUri");
					final int idxBlocked = contacts.getColumnIndex("blocked");
					final int idxLocalName = contacts.getColumnIndex("localName");
					final int idxPhotoId = contacts.getColumnIndex("photoId");
					final int idxUserHash = contacts.getColumnIndex("userHash");
				
					do {
						final HooktContact contact = ContactDataHelper.fromCursor(contacts, idxContactId, idxIMId, idxAliasName, idxDisplayName, idxLocalName, idxLocalPhotoUri, idxBlocked, idxPhotoId, idxUserHash);
						data.add(contact);
					} while (contacts.moveToNext());
					
					// Sorting runs before the finally block, so the cursor is already closed by
					// the time loadDone gets the ordered list.
					Collections.sort(data, new HooktContact.ContactComparator());
				}
			} finally {
				airGCursor.CloseCursor(contacts); // close cursor
			}
			loadDone(data);
		} else {
			loadDone(data);
		}		
	}
	
	/**
	 * Runs a full load again, with the same blocked-user filter.
	 */
	public void reloadContacts() {
		loadContacts();
	}
	
	public void addContact(String fileId, String nameKey) {
		Bundle data = new Bundle();
		// The caller chooses the key, so the file id reaches message 319 under whatever name that
		// key has.
		data.putString(nameKey, fileId);
		
		AppHelper.sendMessage(mBaseActivityHelper, 319, data);		
	}
	
	public void deleteContact(String contactId) {
		deleteContact(contactId, false);
	}
	
	public void deleteContact(String contactId, boolean block) {
		Bundle bundle = new Bundle();
		bundle.putString("contactId", contactId);
		// The block flag travels with the id, so one message of type 315 can both remove and
		// block.
		bundle.putBoolean("removeAndBlock", block);
		
		AppHelper.sendMessage(mBaseActivityHelper, 315, bundle);		
	}
	
	public void blockContact(String contactId) {
		Bundle bundle = new Bundle();
		bundle.putString("contactId", contactId);
		
		AppHelper.sendMessage(mBaseActivityHelper, 312, bundle);		
	}

	public boolean isContactBlocked(String contactId)
	{
		return ContactDataHelper.getInstance(this.mContext).isBlocked(contactId);
	}
	
	public HooktContact reloadContact(String contactIdx) {
		HooktContact contact = mContactDataHelper.getHooktContactById(contactIdx);
		return contact;
	}

	/**
	 * Unlike loadContacts, this has no blocked-user filter, no null check on the cursor and no
	 * sorting, and it reports through updateDone. An empty cursor still yields an empty list.
	 */
	public void reloadContacts(String[] conactIds) {
		Cursor contacts = ContactDataHelper.getInstance(this.mContext).getContactsById(conactIds);
		ArrayList<BaseContact> data = new ArrayList<BaseContact>();
		try{			
			if (contacts.moveToFirst()) {
				final int idxContactId = contacts.getColumnIndex("contactId");
				final int idxHooktCode = contacts.getColumnIndex("imid");
				final int idxAliasName = contacts.getColumnIndex("aliasName");
				final int idxDisplayName = contacts.getColumnIndex("displayName");
				final int idxLocalPhotoUri = contacts.getColumnIndex("localPhotoUri");
				final int idxBlocked = contacts.getColumnIndex("blocked");
				final int idxLocalName = contacts.getColumnIndex("localName");
				final int idxPhotoId = contacts.getColumnIndex("photoId");
				final int idxUserHash = contacts.getColumnIndex("userHash");

				do {
					HooktContact contact = ContactDataHelper.fromCursor(contacts, idxContactId, idxHooktCode, idxAliasName, idxDisplayName, idxLocalName, idxLocalPhotoUri, idxBlocked, idxPhotoId, idxUserHash);
					data.add(contact);
				} while (contacts.moveToNext());
			}
		} finally {
			contacts.close();
		}
		
		updateDone(data);
	}

	public boolean onIncomingMessage(airGMessage message, Bundle messageData) {

		// The contact id is read for every message type, including ones this provider then
		// declines.
		final String contactId = messageData.getString("contactId");
		
		switch (message.getType()) {
		case 312: {
			if (message.isSuccess()) {
				final String contactName = messageData.getString("displayName");
				// A missing removeAndBlock entry is read as false.
				final boolean removeAndBlock = messageData.getBoolean("removeAndBlock", false);

				contactBlocked(contactId, removeAndBlock, contactName);
			}
		} break;
		case 313 : {
			if (message.isSuccess()) {
				final String contactName = messageData.getString("displayName");

				contactUnblocked(contactId, contactName);
			}
		} break;
		default:
			return false; // did not process
		}
		// Types 312 and 313 count as handled even when the message failed, so a caller stops
		// routing them. Other types return false.
		return true; // did process
	}

	public BaseContact getContact(String id)
	{
		return mContactDataHelper.getHooktContactById(id);
	}

	public IContactProvider.ContactSource getDataSource(){
		return IContactProvider.ContactSource.Hookt;
	};
}
