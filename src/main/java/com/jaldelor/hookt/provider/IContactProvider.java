package com.jaldelor.hookt.provider;

import android.os.Bundle;

import com.jaldelor.hookt.model.BaseContact;
import com.jaldelor.hookt.util.airGMessage;

/**
 * Common contract for contact sources. Optional operations may throw
 * UnsupportedOperationException, and load results go to the registered IContactListHandlers
 * instead of being returned.
 */
public interface IContactProvider {
	public enum ContactSource {
		Contacts,
		Hookt,
		Facebook,
		Other
	}

	ContactSource getDataSource(); 
	BaseContact getContact(String id);
	void loadContacts();
	void reloadContacts(); // reload the entire list
	void reloadContacts(String[] conactIds);
	BaseContact reloadContact(String contactId);
	void addContact(String id, String idKey);
	void deleteContact(String contactId);
	void deleteContact(String contactId, boolean andBlock);
	void blockContact(String contactId);
	boolean isContactBlocked(String contactId);
	void addHandler(IContactListHandler handler);
	void removeHandler(IContactListHandler handler);
	/**
	 * Returns true when the provider consumed the message. The base implementation consumes none.
	 */
	boolean onIncomingMessage(airGMessage message, Bundle messageData);
	
	// this is an object that can be used to associate some blob of data with this provider
	void setTag(Object tag);
	Object getTag();
	void clearTag();
}
