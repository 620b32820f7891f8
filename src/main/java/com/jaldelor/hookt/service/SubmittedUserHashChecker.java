package com.jaldelor.hookt.service;

import android.content.Context;

import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.HashSet;

/*
 * 
 * This class determines if the userhash of 
 * the android contact exists in the hooKt db.
 * 
 * While a check is running, user hashes that are neither known
 * nor already present in the submitted userhashes HashSet
 * are collected in the output list.
 * 
 */

public class SubmittedUserHashChecker {
	
	private HashSet<String> mHooktUserHash = null;
	private HashSet<String> mSubmittedUserHash = null;
	private Context mContext = null;
	private StringBuffer mStrBuffer = null;
	
	private ArrayList<String> mOutputList = null;
	
	/**
	 * Both sets are loaded once here. Hashes of deleted users are added to the known set, so they
	 * count as existing. Later database changes are not seen by this instance.
	 */
	public SubmittedUserHashChecker(Context context) {
		mContext = context;
		mStrBuffer = new StringBuffer();
		mHooktUserHash = ContactDataHelper.getInstance(context).getUserHashSet();
		ContactDataHelper.getInstance(context).fillDeletedUserHash(mHooktUserHash);
		mSubmittedUserHash = ContactDataHelper.getInstance(context).getSubmittedUserhashes();
	}

	/**
	 * Numbers that fail validation return false and are never collected. A leading "+" is dropped
	 * after normalizing, so "+15551234567" is hashed as "15551234567".
	 */
	public boolean checkPhoneExists(String phoneNumber) {
		boolean retValue = false;
		if (phoneNumber != null && airGPhoneNumber.isValidPhoneNumber(
				mContext, phoneNumber)) {
			String normalizedPhoneNumStr = airGPhoneNumber.normalize(mContext,
					phoneNumber);
			if (normalizedPhoneNumStr.startsWith("+"))
				normalizedPhoneNumStr = normalizedPhoneNumStr.substring(1,
						normalizedPhoneNumStr.length());

			retValue = checkExists(normalizedPhoneNumStr);
		}

		return retValue;
	}
	
	/**
	 * Input is trimmed and then hashed before lookup. Unknown hashes are added to the output list
	 * only between beginCheck and endCheck, and only if not already submitted. The submitted set
	 * is not updated here, so the same unknown hash checked twice is added twice.
	 */
	public boolean checkExists(String userHash) {
		if(userHash!=null) {
			userHash = userHash.trim();
			userHash = airGString.computeUserHash(mStrBuffer,userHash);
			if(mHooktUserHash.contains(userHash)) 
				return true;
			else if(mOutputList!=null)  {
				if(!mSubmittedUserHash.contains(userHash))
					mOutputList.add(userHash);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * The caller owns the list; it is filled in place until endCheck.
	 */
	public void beginCheck(ArrayList<String> outputList) {
		mOutputList=outputList;
	}
	
	public void endCheck() {
		mOutputList=null;
	}
	

}
