/*
 * Hashes emails and phone numbers and compares them with two sets loaded once from
 * ContactDataHelper: known user hashes, with deleted ones added, and hashes already submitted. A
 * check returns true for a known user. Between beginCheck and endCheck, other hashes not yet
 * submitted are appended to the given list. The digest and buffer are reused on every call, so one
 * instance should not serve concurrent callers.
 */
package com.jaldelor.hookt.service;

import android.content.Context;

import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;

public class ExcludeUserHashChecker {
	public static final String[] DEBUG_TAG_FIND_FRIEND = new String[] {"findFriend"};
	private HashSet<String> mHooktUserHash; // defined in Constructor()
	private HashSet<String> mSubmittedUserHash; // defined in Constructor()
	private MessageDigest mDigest;
	private StringBuffer mStrBuffer;
	private ArrayList<String> mOutputList; // defined in beginCheck()
	private Context mContext;

	public ExcludeUserHashChecker(Context context) {
		mContext = context;

		try {
			mDigest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			airGLogger.e(e);
		}
		mStrBuffer = new StringBuffer();

		mHooktUserHash = ContactDataHelper.getInstance(context)
		 								  .getUserHashSet();
		ContactDataHelper.getInstance(context).fillDeletedUserHash(mHooktUserHash);
		
		mSubmittedUserHash = ContactDataHelper.getInstance(context)
				  .getSubmittedUserhashes();
	}

	/**
	 * 
	 * @return true if the phone number is valid and its hash already exists in mHooktUserHash
	 */
	public boolean checkPhoneExists(String phoneNumber) {
		if (phoneNumber == null)
			return false;

		final boolean valid = airGPhoneNumber.isValidPhoneNumber(mContext,
				phoneNumber);
		if (!valid)
			return false;

		// Only the leading plus of the normalized number is dropped before hashing, so "+4412" is
		// hashed as "4412".
		phoneNumber = airGPhoneNumber.normalize(mContext, phoneNumber);
		if (phoneNumber.startsWith("+"))
			phoneNumber = phoneNumber.substring(1, phoneNumber.length());

		return checkExists(phoneNumber);
	}

	/**
	 * 
	 * @return true if the hash of check already exists in mHooktUserHash
	 */
	public boolean checkExists(String check) {
		if (check == null)
			return false;

		String trimmedCheck = check.trim();
		String userHash = airGString.computeUserHash(mDigest, mStrBuffer,
				trimmedCheck);

		if (mHooktUserHash.contains(userHash))
			return true;

		// Nothing is collected outside a beginCheck and endCheck pair, and submitted hashes are
		// never added again.
		if (mOutputList != null)
			if (!mSubmittedUserHash.contains(userHash))
				mOutputList.add(userHash);

		return false;
	}

	public void beginCheck(ArrayList<String> outputList) {
		mOutputList = outputList;
	}

	public void endCheck() {
		mOutputList = null;
	}
}
