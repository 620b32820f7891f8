/*
 * Loads the device's contacts in one pass through AppHelper.getAndroidContacts and hands them all
 * to loadDone. The single-contact lookups are unsupported here and throw.
 */
package com.jaldelor.hookt;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class AndroidContactNonHooktProvider extends BaseContactProvider {
	public AndroidContactNonHooktProvider(Context c, IContactListHandler listener) {
		super(c, listener);

	}

	public AndroidContactNonHooktProvider(Context c) {
		this(c, null);
	}

	@Override
	public IContactProvider.ContactSource getDataSource() {
		return IContactProvider.ContactSource.Contacts;
	}

	@Override
	public void loadContacts() {
		// The result is a map, so the order of users follows its values() iteration, not any sort.
		final HashMap<String, AndroidContact> mContacts = AppHelper.getAndroidContacts(mContext, true, true);
		ArrayList<AndroidContact> users = new ArrayList<AndroidContact>();
		users.addAll(mContacts.values());
		loadDone(users);
	}

	@Override
	public void reloadContacts() {
		loadContacts();
	}

	@Override
	public boolean isContactBlocked(String id) {
		// No contact from this source is ever treated as blocked.
		return false;
	}

	@Override
	public AndroidContact reloadContact(String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reloadContacts(String[] id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public BaseContact getContact(String contactId) {
		throw new UnsupportedOperationException();
	}
}
