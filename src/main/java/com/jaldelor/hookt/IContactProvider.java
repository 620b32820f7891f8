/*
 * Common contract for contact sources: load and reload, add, delete, block, lookups by id, tags,
 * list handlers, and routing incoming messages. ContactSource names which backend a provider
 * reads, and onIncomingMessage returns whether the provider handled the message.
 */
package com.jaldelor.hookt;

import android.os.Bundle;

import com.jaldelor.hookt.util.airGMessage;

public interface IContactProvider {

	public void loadContacts();		
	public BaseContact reloadContact(String contactId);
	public void reloadContacts();
	public void reloadContacts(String[] conactIds);
	public void addContact(String fileId, String nameKey);	
	public void deleteContact(String contactId);
	public void deleteContact(String contactId, boolean block);
	public void blockContact(String contactId);
	public boolean isContactBlocked(String contactId);
	public Object getTag();
	public void setTag(Object object);
	public void clearTag();
	public void addHandler(IContactListHandler handler);
	public void removeHandler(IContactListHandler handler);
	public boolean onIncomingMessage(airGMessage msg, Bundle data);
	public BaseContact getContact(String contactId);
	public ContactSource getDataSource();

	public enum ContactSource {
		Contacts,
		Hookt,
		Facebook,
        Other
	};
}
