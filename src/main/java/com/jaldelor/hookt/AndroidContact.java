/*
 * Holds one device contact's emails and phone numbers on top of the id and name kept by
 * BaseContact, and turns them into hash strings for matching. Emails and phones are kept in two
 * separate lists, which getHashes, copy and the add methods all use.
 */
package com.jaldelor.hookt;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.util.airGString;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;

public class AndroidContact extends BaseContact {
	private ArrayList<String> mPhoneList;
	protected ArrayList<String> mEmailList;

	public AndroidContact(String personId, String displayName) {
		this(personId, displayName, null, null);
	}

	public AndroidContact(String personId, String displayName, Collection<String> emailList, Collection<String> phoneList) {
		super(personId, displayName);
		// A non-null collection must really be an ArrayList or this cast throws
		// ClassCastException; the caller's list is kept, not copied, so later changes on either
		// side are shared.
		mEmailList = emailList != null ? (ArrayList<String>) emailList : new ArrayList<String>();
		mPhoneList = phoneList != null ? (ArrayList<String>) phoneList : new ArrayList<String>();
	}

	@Override
	public void copy(BaseContact o) {
		// Throws ClassCastException unless o is an AndroidContact; mTag is not copied.
		final AndroidContact _o = (AndroidContact) o;
		mId = _o.mId;
		mName = _o.mName;
		// Fresh lists keep this contact independent of the source, so adding to one does not
		// change the other.
		mEmailList = new ArrayList<String>();
		mEmailList.addAll(_o.mEmailList);

		mPhoneList = new ArrayList<String>();
		mPhoneList.addAll(_o.mPhoneList);
	}

	@Override
	public ArrayList<String> getHashes() {
		// Emails are hashed first, then phones, through one shared digest and buffer; with 2
		// emails and 1 phone the result holds 3 hashes, and with none the method returns null
		// instead of an empty list.
		final ArrayList<String> hashList = new ArrayList<String>(mEmailList.size() + mPhoneList.size() + 1);
		final MessageDigest digest = airGConstant.getDefaultMessageDigest();
		StringBuffer hexBuf = new StringBuffer();
		for (String email : mEmailList) {
			hashList.add(airGString.computeUserHash(digest, hexBuf, email));
		}

		for (String phone : mPhoneList) {
			hashList.add(airGString.computeUserHash(digest, hexBuf, phone));
		}

		return (hashList.size() > 0) ? hashList : null;
	}

	public Collection<String> getEmails() {
		return mEmailList;
	}

	public void addEmail(String email) {
		// Values that airGString.isDefined rejects are dropped silently.
		if (airGString.isDefined(email))
			mEmailList.add(email);
	}

	public void addPhone(String phone) {
		if (airGString.isDefined(phone))
			mPhoneList.add(phone);
	}

	public boolean hasNoCommunicationMethods() {
		// True only when both lists are empty.
		return !(mEmailList.size() > 0 || mPhoneList.size() > 0);
	}

	public ArrayList<String> getEmailList() {
		return mEmailList;
	}

	public ArrayList<String> getPhoneList() {
		return mPhoneList;
	}
}
