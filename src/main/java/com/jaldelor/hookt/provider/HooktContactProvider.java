/*
 * Serves the app's own contacts from the local database through ContactDataHelper and sends edit
 * requests as GlobalMessage messages via AppHelper.sendMessage. loadContacts and
 * reloadContacts(String[]) read a Cursor and turn each row into a contact with
 * ContactDataHelper.fromCursor. They report the result through loadDone or updateDone on the
 * caller's thread. Add, delete and block only send messages. onIncomingMessage then notifies
 * handlers of successful blocks and unblocks, and reloads the whole list when a contact's Android
 * id changes.
 */
package com.jaldelor.hookt.provider;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.activity.BaseActivityHelper;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.model.BaseContact;
import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

import java.util.ArrayList;
import java.util.Collections;

public class HooktContactProvider extends BaseContactProvider implements IContactProvider {
	protected ContactDataHelper mContactDataHelper;
	protected BaseActivityHelper mBaseActivityHelper;
	/**
	 * When false, loadContacts queries getNoneBlockedContacts instead of getAllContacts.
	 * reloadContacts(String[]) does not look at this flag.
	 */
	private boolean mIncludeBlockedUsers = true;
	
	public HooktContactProvider(Context c, BaseActivityHelper baseActivityHelper, IContactListHandler handler, boolean includeBlockedUsers) {
		super(c, handler);
		
		mIncludeBlockedUsers = includeBlockedUsers;
    	// The tag is set after super, so it overrides nothing passed in and lets handlers tell
    	// this provider from others sharing them.
    	mTag = HooktContactProvider.class.getName();
		mBaseActivityHelper = baseActivityHelper;
		mContactDataHelper = ContactDataHelper.getInstance(mContext);
	}	

	public HooktContactProvider(Context c, BaseActivityHelper baseActivityHelper,  boolean includeBlockedUsers) {
		this(c, baseActivityHelper, null, includeBlockedUsers);
	}
	
	@Override
	public void loadContacts() {			
		Cursor contacts;
		// create an empty list
		ArrayList<HooktContact> data = new ArrayList<HooktContact>();
		
		if (mIncludeBlockedUsers) {
			contacts = mContactDataHelper.getAllContacts();
		}
		else {
			contacts = mContactDataHelper.getNoneBlockedContacts();
		}
		
		// A null or empty cursor still ends in loadDone with an empty list, so handlers learn that
		// the load finished.
		if ((contacts == null) || (contacts.getCount() == 0)) {
			loadDone(data);
		}
		else {
			try {
				// If moveToFirst fails, the list stays empty and loadDone still runs after the
				// finally block.
				if (contacts.moveToFirst()) {
					// grab column indexes only once
					final int idxContactId = contacts.getColumnIndex("contactId");
					final int idxIMId = contacts.getColumnIndex("imid");
					final int idxAliasName = contacts.getColumnIndex("aliasName");
					final int idxDisplayName = contacts.getColumnIndex("displayName");
					final int idxLocalPhotoUri = contacts.getColumnIndex("localPhotoUri");
					final int idxStatus = contacts.getColumnIndex("status");
					final int idxStatusNotifications = contacts.getColumnIndex("statusNotifications");
					final int idxBlocked = contacts.getColumnIndex("blocked");
					final int idxLocalName = contacts.getColumnIndex("localName");
					final int idxPhotoId = contacts.getColumnIndex("photoId");
					final int idxUserHash = contacts.getColumnIndex("userHash");
					
					do {
						// fromCursor takes these indexes by position, so their order must match
						// its parameter list (local name comes before the photo uri here).
						data.add(ContactDataHelper.fromCursor(contacts, 
								idxContactId, 
								idxIMId, 
								idxAliasName, 
								idxDisplayName, 
								idxLocalName, 
								idxLocalPhotoUri, 
								idxStatus, 
								idxStatusNotifications, 
								idxBlocked, 
								idxPhotoId, 
								idxUserHash));
					} while (contacts.moveToNext());
					
					// Sorting happens inside the row branch, so only a non-empty list is sorted.
					Collections.sort(data, new HooktContact.ContactComparator());					
				}
			} finally {
				// The cursor is closed even if fromCursor throws. In that case the exception
				// propagates and loadDone is not called.
				airGCursor.CloseCursor(contacts);
			}
			loadDone(data);
		}
	}

	@Override
	public void reloadContacts() {
		loadContacts();
	}

	@Override
	public void addContact(String id, String idKey) {
		Bundle data = new Bundle();
		// The bundle key is the caller's idKey, not a fixed name, so the receiver reads the id
		// under whichever key the caller chose.
		data.putString(idKey, id);
		AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_ADD_FRIEND_BY_PHONE_EMAIL_HOOKTID, data);
	}
	
	@Override
	public void deleteContact(String contactId) {
		deleteContact(contactId, false);		
	}
	
	@Override
	 public void deleteContact(String contactId, boolean andBlock) {		
		Bundle data = new Bundle();
		data.putString("contactId", contactId);
		AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_DELETE_IM_CONTACT, data);
		// The delete message is sent first and the block message second, only when andBlock is
		// true.
		if (andBlock) {
			blockContact(contactId);
		}
	}
	
	@Override
	public void blockContact(String contactId) {		
		Bundle data = new Bundle();
		data.putString("contactId", contactId);
		AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_BLOCK_CONTACT, data);
	}

	@Override
	public HooktContact reloadContact(String contactId) {
		// Returns the row directly without notifying any handler.
		return mContactDataHelper.getHooktContactById(contactId);
	}
	
	@Override
	public ContactSource getDataSource() {
		return ContactSource.Hookt;
	}

	@Override
	public boolean isContactBlocked(String contactId) {
		return ContactDataHelper.getInstance(mContext).isBlocked(contactId);
	}

	@Override
	public void reloadContacts(String[] conactIds) {
		// No blocked-user filter is applied here, and the rows are passed on unsorted, unlike in
		// loadContacts.
		Cursor contacts = ContactDataHelper.getInstance(mContext).getContactsById(conactIds);
		ArrayList<BaseContact> data = new ArrayList<BaseContact>();
		
		try {
			if (contacts.moveToFirst()) {
				// grab column indexes only once
				final int idxContactId = contacts.getColumnIndex("contactId");
				final int idxHooktCode = contacts.getColumnIndex("imid");
				final int idxAliasName = contacts.getColumnIndex("aliasName");
				final int idxDisplayName = contacts.getColumnIndex("displayName");
				final int idxLocalPhotoUri = contacts.getColumnIndex("localPhotoUri");
				final int idxStatus = contacts.getColumnIndex("status");
				final int idxStatusNotifications = contacts.getColumnIndex("statusNotifications");
				final int idxBlocked = contacts.getColumnIndex("blocked");
				final int idxLocalName = contacts.getColumnIndex("localName");
				final int idxPhotoId = contacts.getColumnIndex("photoId");
				final int idxUserHash = contacts.getColumnIndex("userHash");
				
				do {
					data.add(ContactDataHelper.fromCursor(contacts, 
							idxContactId, 
							idxHooktCode, 
							idxAliasName, 
							idxDisplayName, 
							idxLocalName, 
							idxLocalPhotoUri, 
							idxStatus, 
							idxStatusNotifications, 
							idxBlocked, 
							idxPhotoId, 
							idxUserHash));
				} while (contacts.moveToNext());
			}
		} finally {
			contacts.close();
		}
		
		// Runs after the cursor is closed. An empty result still notifies handlers with an empty
		// list.
		updateDone(data);
	}
	
	@Override
	public boolean onIncomingMessage(airGMessage message, Bundle messageData) {
		// Starts true and only the default branch clears it, so each of the three known types
		// counts as handled even when the message reports failure.
		boolean handled = true;
		String contactId = null;
		
		switch (message.getType()) {
			case GlobalMessage.BG_APP_MSG_BLOCK_CONTACT:
				contactId = messageData.getString("contactId");
				
				if (message.isSuccess()) {
		            String displayName = messageData.getString("displayName");
		            // A missing "removeAndBlock" key is read as false.
		            boolean removedAndBlocked = messageData.getBoolean("removeAndBlock", false);
		            
		            contactBlocked(contactId, removedAndBlocked, displayName);
		            
		        	// After a successful block, a follow-up message is sent that turns status
		        	// notifications off for that contact.
		        	Bundle data = new Bundle();
		    		data.putString("contactId", contactId);
		    		data.putBoolean("statusNotifications", false);
		            AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS, data);
				}
				
				break;
			case GlobalMessage.BG_APP_MSG_UNBLOCK_CONTACT:
				if (message.isSuccess()) {
					contactId = messageData.getString("contactId");
		        	final String displayName = messageData.getString("displayName");
		        	
		            contactUnblocked(contactId, displayName);
				}

				break;
			case GlobalMessage.MSG_IM_CONTACT_ANDROID_ID_UPDATED:
				contactId = messageData.getString("contactId");
				airGLogger.d("Contact %s updated", new Object[]{contactId});
				
				// Reloads the whole list, not just contactId, so handlers get onContactListLoaded
				// rather than onContactsUpdated.
				reloadContacts();
				break;
			default:
				handled = false;
				break;
		}
		
		return handled;
	}
	
	@Override
	public BaseContact getContact(String id) {
		return mContactDataHelper.getHooktContactById(id);
	}
}
