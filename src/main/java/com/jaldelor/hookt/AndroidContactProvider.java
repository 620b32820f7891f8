/*
 * Base for providers that read contacts row by row from a ContentResolver query. createInstance
 * picks a subclass by SDK level, and loadContacts runs the query, turns each row into a contact
 * through the abstract getContact(Cursor) and passes the list to loadDone. The flags stored at
 * construction are kept for subclasses to read.
 */
package com.jaldelor.hookt;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

public abstract class AndroidContactProvider extends BaseContactProvider implements IContactProvider {
	public static final int FLAG_NONE = 0;
	/**
	 * Combines bits 0 to 3 (value 15), so it includes both FLAG_HAS_PHONE_MOBILE and
	 * FLAG_HAS_PHONE_OTHER.
	 */
	public static final int FLAG_HAS_PHONE = (1 << 0 | 1 << 1 | 1 << 2 | 1 << 3);
	public static final int FLAG_HAS_PHONE_MOBILE = (1 << 0);
	public static final int FLAG_HAS_PHONE_OTHER = (1 << 1);
	/**
	 * Bits 4 to 7, value 240.
	 */
	public static final int FLAG_HAS_EMAIL = (1 << 4 | 1 << 5 | 1 << 6 | 1 << 7);
	public static final int FLAG_GET_ALL_EMAILS = (1 << 12);
	public static final int FLAG_GET_ALL_PHONE_NUMS = (1 << 13);
	public static final int FLAG_MOBILE_ONLY = (1 << 14);
	// not FLAG_MOBILE_ONLY
	protected static final int DEFAULT_FLAGS = FLAG_HAS_PHONE | FLAG_HAS_EMAIL | FLAG_GET_ALL_EMAILS | FLAG_GET_ALL_PHONE_NUMS;
	/**
	 * Not assigned in this class; loadContacts queries with whatever this and mPeopleProjection
	 * hold when it runs.
	 */
	protected Uri mPeopleUri;
	protected String[] mPeopleProjection;
	protected ContentResolver mContentResolver;
	protected int mFlags;

	@Override
	public BaseContact getContact(String id) {
		throw new UnsupportedOperationException();
	}

	protected AndroidContactProvider(Context c, IContactListHandler listener) {
		this(c, listener, DEFAULT_FLAGS);
	}

	protected AndroidContactProvider(Context c, IContactListHandler listener, int flags) {
		super(c, listener);
		mFlags = flags;
		mContentResolver = c.getContentResolver();
	}

	public static AndroidContactProvider createInstance(Context c, IContactListHandler listener) {
		return createInstance(c, listener, DEFAULT_FLAGS);
	}

	public static AndroidContactProvider createInstance(Context c, IContactListHandler listener, int flags) {
		// SDK_INT 5 or higher gives AndroidContactProviderAPI_2; 4 or lower gives
		// AndroidContactProviderAPI_1.
		return Build.VERSION.SDK_INT > 4 ? new AndroidContactProviderAPI_2(c, listener, flags) : new AndroidContactProviderAPI_1(c, listener, flags);
	}

	@Override
	public void loadContacts() {
		loadDone(loadContacts(null, null));
	}

	public ArrayList<AndroidContact> loadContacts(String selection, String[] selectionArgs) {
		// A null sort order leaves row order to the provider; null selection and args select all
		// rows.
		Cursor allContactsCursor = mContentResolver.query(mPeopleUri, mPeopleProjection, selection, selectionArgs, null);
		final ArrayList<AndroidContact> allContacts = new ArrayList<AndroidContact>();
		try {
			if (allContactsCursor.moveToFirst()) {
				do {
					// Rows for which the subclass returns null are skipped instead of added.
					AndroidContact user = getContact(allContactsCursor);
					if (user != null)
						allContacts.add(user);
				} while (allContactsCursor.moveToNext());
			}
		} finally {
			// Closing in finally releases the cursor even when getContact throws.
			allContactsCursor.close();
		}

		return allContacts;
	}

	@Override
	public void reloadContacts() {
		loadContacts();
	}

	@Override
	public ContactSource getDataSource() {
		return ContactSource.Contacts;
	}

	@Override
	public boolean isContactBlocked(String id) {
		return false;
	}

	/**
	 * Builds a contact from the cursor's current row; loadContacts moves the cursor, so this must
	 * not.
	 */
	abstract AndroidContact getContact(Cursor userCursor);
}
