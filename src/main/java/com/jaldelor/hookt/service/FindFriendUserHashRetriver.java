package com.jaldelor.hookt.service;

import android.content.Context;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.model.AndroidContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class FindFriendUserHashRetriver {

	/**
	 * get non-Hookt contact user hashes on phone
	 * 
	 * @param context
	 * @param hashChecker
	 * @param outputList
	 */
	public static void getNonHooktContactUserHashes(Context context, SubmittedUserHashChecker hashChecker, ArrayList<ArrayList<String>> outputList) {

		HashMap<String, AndroidContact> contactHash = AppHelper.getAndroidContacts(context, false, false);
		Collection<AndroidContact> contacts = contactHash.values();

		for (AndroidContact contact : contacts) {

			if (contact == null) {
				continue;
			}

			ArrayList<String> contactHashList = getContactUserHashes(contact, hashChecker);
			// A contact is skipped when its scan was broken (null) or found no hashes. Each kept
			// contact adds one inner list.
			if (contactHashList != null && contactHashList.size() > 0) {
				if (outputList != null) {
					outputList.add(contactHashList);
				}
			}
		}
	}

	/**
	 * get user hashes for a contact
	 * 
	 * @param contact
	 * @param hashChecker
	 * @return list of user hashes, or null if a scan was broken
	 */
	private static ArrayList<String> getContactUserHashes(AndroidContact contact, SubmittedUserHashChecker hashChecker) {

		ArrayList<String> userHashList = new ArrayList<String>();
		// The checker is given the list to fill. endCheck runs only when neither scan stopped
		// early.
		hashChecker.beginCheck(userHashList);

		// Emails are scanned before phone numbers, and phone numbers are not scanned once an email
		// check returns true.
		if (!scanEmails(contact, hashChecker)) {
			userHashList = null;
		} else if (!scanPhoneNumbers(contact, hashChecker)) {
			userHashList = null;
		} else {
			hashChecker.endCheck();
		}

		return userHashList;
	}

	/**
	 * scan phone numbers of the contact
	 * 
	 * @return true if all values are tried, false if loop is broken
	 */
	private static boolean scanPhoneNumbers(AndroidContact contact, SubmittedUserHashChecker hashChecker) {

		ArrayList<String> phoneList = contact.getPhoneList();

		for (String number : phoneList) {

			// One true result ends the scan, and the whole contact then yields null.
			if (hashChecker.checkPhoneExists(number)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * scan emails of the contact
	 * 
	 * @return true if all values are tried, false if loop is broken
	 */
	private static boolean scanEmails(AndroidContact contact, SubmittedUserHashChecker hashChecker) {

		ArrayList<String> emailList = contact.getEmailList();

		for (String email : emailList) {
			if (hashChecker.checkExists(email)) {
				return false;
			}
		}

		return true;
	}
}
