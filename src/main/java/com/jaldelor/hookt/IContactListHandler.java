/*
 * Callbacks a contact provider uses to report results: loaded or updated lists, single-contact
 * changes with display names, and failures, each with the provider's tag.
 */
package com.jaldelor.hookt;

import java.util.ArrayList;

public interface IContactListHandler {
	public void onContactListLoaded(ArrayList<? extends BaseContact> contacts, Object tag);
	public void onContactAdded(String contactId, Object tag);
	public void onContactBlocked(String contactId, boolean wasExisting, Object tag, String displayName);
	public void onContactUnblocked(String contactId, Object tag, String displayName);
	public void onContactDeleted(String contactId, Object tag);
	public void onContactsUpdated(ArrayList<? extends BaseContact> contact, Object tag);
	public void onFailure(String errMsg, Object tag);
}
