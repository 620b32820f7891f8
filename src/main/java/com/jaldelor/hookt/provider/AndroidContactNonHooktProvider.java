/*
 * Loads device contacts through AppHelper.getAndroidContacts and passes them as one list to the
 * base class's loadDone; reloadContacts simply repeats the full load. Per-id lookups and per-id
 * reloads throw UnsupportedOperationException, and no contact is ever reported as blocked.
 */
package com.jaldelor.hookt.provider;

import android.content.Context;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.model.BaseContact;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is not strictly a provider.  It's actually used for quickly loading the android contacts
 * that aren't HookT contacts.
 */
public class AndroidContactNonHooktProvider extends BaseContactProvider {
	/**
	 * mStarredOnly is forwarded to AppHelper as its starred-only argument on every load.
	 */
	boolean mStarredOnly = false;
	AndroidContactProvider.AndroidContactLoadType mLoadType = AndroidContactProvider.AndroidContactLoadType.ALL;
	
	public AndroidContactNonHooktProvider(Context context, IContactListHandler handler, boolean starredOnly, AndroidContactProvider.AndroidContactLoadType loadType) {
		super(context, handler);
		mStarredOnly = starredOnly;
		mLoadType = loadType;
	}
	
	/**
	 * Defaults: no handler, all contacts rather than starred ones only, and load type ALL.
	 */
	public AndroidContactNonHooktProvider(Context context) {
		this(context, null, false, AndroidContactProvider.AndroidContactLoadType.ALL);
	}
	
	@Override
	public IContactProvider.ContactSource getDataSource() {
		return IContactProvider.ContactSource.Contacts;
	}

	@Override
	public void loadContacts() {
        HashMap<String, AndroidContact> androidContactsHash = AppHelper.getAndroidContacts(mContext, true, mStarredOnly);

        ArrayList<AndroidContact> contactDataList = new ArrayList<AndroidContact>();
        // The map values are copied into a list, so the list's order follows the HashMap's
        // iteration order, not name or id.
        contactDataList.addAll(androidContactsHash.values());

		loadDone(contactDataList);
	}
	
	@Override
	public void reloadContacts() {
		loadContacts();
	}
	
	@Override
	public boolean isContactBlocked(String contactId) {
		return false;
	}

	@Override
	public AndroidContact reloadContact(String contactId) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void reloadContacts(String[] conactIds) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public BaseContact getContact(String id) {
		throw new UnsupportedOperationException();
	}
}
