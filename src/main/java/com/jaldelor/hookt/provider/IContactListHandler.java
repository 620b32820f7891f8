/*
 * Callbacks through which a contact provider reports loads, updates, edits and failures. Each one
 * carries the provider's tag, so one handler can serve several providers and tell them apart.
 */
package com.jaldelor.hookt.provider;

import com.jaldelor.hookt.model.BaseContact;

import java.util.ArrayList;

public interface IContactListHandler {
	void onContactListLoaded(ArrayList<? extends BaseContact> contacts, Object tag);
	void onContactsUpdated(ArrayList<? extends BaseContact> contacts, Object tag);
	void onContactAdded(String contactId, Object tag);
	void onContactDeleted(String contactId, Object tag);
	void onContactBlocked(String contactId, boolean removed, Object tag, String displayName);
	void onContactUnblocked(String contactId, Object tag, String displayName);
	void onFailure(String reason, Object tag);
}
