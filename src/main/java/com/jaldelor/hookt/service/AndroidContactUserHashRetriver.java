/*
 * For each device contact, lists the hashes of its emails and phone numbers, but only when none of
 * them matches a known user. Contacts come from AppHelper and are checked one at a time through
 * ExcludeUserHashChecker. Each non-empty list is added to the caller's list of lists.
 */
package com.jaldelor.hookt.service;

import android.content.Context;

import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.AppHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AndroidContactUserHashRetriver {

	/**
	 * Each inner list belongs to one contact. With a null output list, the checks still run but
	 * nothing is kept.
	 */
	public static void getNonHooktContactUserHashes(Context context, ExcludeUserHashChecker hashChecker, ArrayList<ArrayList<String>> outputListOfList) {
		HashMap<String, AndroidContact> androidContactMap = AppHelper.getAndroidContacts(context, false, true);
		Collection<AndroidContact> androidContactValues = androidContactMap.values();
		for (AndroidContact androidContact:androidContactValues) {
			if (androidContact == null) continue;
			ArrayList<String> userHashList = getContactUserHashes(androidContact, hashChecker);
			if (userHashList == null || userHashList.size() <= 0) continue;
			if (outputListOfList != null)
				outputListOfList.add(userHashList);
		}
	}

	/**
	 * The checker appends new hashes to result while scanning, emails first. The first email or
	 * phone found among known users drops the whole contact by returning null.
	 */
	private static ArrayList<String> getContactUserHashes(AndroidContact androidContact, ExcludeUserHashChecker hashChecker) {
		ArrayList<String> result = new ArrayList<String>();
		hashChecker.beginCheck(result);
	
		if (!scanEmails(androidContact, hashChecker)) return null; 
		if (!scanPhoneNumbers(androidContact, hashChecker)) return null; 
			
		hashChecker.endCheck();
		return result;
	}

	private static boolean scanPhoneNumbers(AndroidContact androidContact,	ExcludeUserHashChecker hashChecker) {
		ArrayList<String> contactPhoneNumbers = androidContact.getPhoneList();
		for (String phoneNumber: contactPhoneNumbers) {
			if (hashChecker.checkPhoneExists(phoneNumber)) return false;
		}
		return true;
	}

	private static boolean scanEmails(AndroidContact androidContact,	ExcludeUserHashChecker hashChecker) {
		ArrayList<String> contactEmails = androidContact.getEmailList();
		for (String email: contactEmails) {
			if (hashChecker.checkExists(email)) return false;
		}
		return true;
	}	
}
