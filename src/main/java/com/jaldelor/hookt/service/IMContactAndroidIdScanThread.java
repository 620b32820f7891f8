package com.jaldelor.hookt.service;

import android.util.Pair;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * One-shot worker that matches native contacts to IM contacts by user hash. It then stores each
 * matching contact's native id and broadcasts MSG_IM_CONTACT_ANDROID_ID_UPDATED.
 */
public class IMContactAndroidIdScanThread extends Thread {
	
	private CommunicationService mCommService = null;
	private volatile boolean mTerminate = false;
	private StringBuffer mStrBuffer;
	
	public IMContactAndroidIdScanThread(CommunicationService commService) {
		mCommService = commService;
		mStrBuffer = new StringBuffer();
	}
	
	/**
	 * Main data processing function. Obtains the native contact list and matches it against the IM contacts
	 * by user hash. Updates the android id of the matching IM contacts and sends a notification
	 * once the processing is done.
	 */
	@Override
	public void run() {
		airGLogger.v("------ scan Im contact android Id started-----", DebugConfig.DEBUG_TAG_SCAN_ANDROID_ID);
		// The stop checks are repeated after each slow step (contact load, hash map load). This
		// lets shutdown or account deletion stop the thread before anything is written.
		if(!mTerminate && !mCommService.isShuttingDown() && !mCommService.isDeletingAccount()) {
			HashMap<String, AndroidContact> contactHash = AppHelper.getAndroidContacts(mCommService, false, false);
			if(!mTerminate && !mCommService.isShuttingDown()&& !mCommService.isDeletingAccount()&& contactHash != null) {
				ArrayList<Pair<String,String>> contactAndroidIdPairs = new ArrayList<Pair<String,String>>();
				Collection<AndroidContact> androidContacts = contactHash.values();
				HashMap<String, String> userHashContactIdHashMap = ContactDataHelper.getInstance(mCommService).getUserHashContactIdHashMap();
				if(!mTerminate && !mCommService.isShuttingDown()&& !mCommService.isDeletingAccount()){
					for(AndroidContact tmpContact : androidContacts) {
						if(tmpContact != null) {
							String hooktContactId = getImContactId(tmpContact, userHashContactIdHashMap);
							if(hooktContactId != null) {
								contactAndroidIdPairs.add(new Pair<String,String>(hooktContactId, tmpContact.getId()));								
							}
							// Leaving here also skips the batch write and the broadcast, so a
							// stopped scan stores none of its matches.
							if(mTerminate || mCommService.isShuttingDown() || mCommService.isDeletingAccount()) {
								return;
							}
						}
					}
					// All pairs are written in one batch after the loop. The broadcast is sent
					// even when no contact matched.
					ContactDataHelper.getInstance(mCommService).batchRefreshImContactAndroidId(contactAndroidIdPairs);
					ServiceHelper.broadcastMessage(mCommService, GlobalMessage.MSG_IM_CONTACT_ANDROID_ID_UPDATED, null);
					// A Thread can be started only once, so the shared buffer is released after
					// the single pass.
					mStrBuffer = null;
				}
			}
		}
	}
	
	/**
	 * make sure the thread terminates as soon as practically possible. The termination is non-guaranteed.
	 */
	public void terminate() {
		mTerminate = true;
	}
	
	/**
	 * check to see if the native contact is also an IM contact.
	 * @param contact - native contact (android_Contact table item)
	 * @param userHashIMContactIdHashMap - hash map consisted of userId hash to contactId. This reference
	 * is used to speed up the matching by avoiding queries to the database. 
	 * @return the matching IM contact id, or null if none matches
	 */
	private String getImContactId(AndroidContact contact, HashMap<String, String> userHashIMContactIdHashMap) {
		// Phone numbers are tried before emails, and the first hashed value found in the map wins.
		ArrayList<String> phoneList = contact.getPhoneList();
		String phoneHash;		
		for(String phoneNumber : phoneList) {
			if(phoneNumber != null && airGPhoneNumber.isValidPhoneNumber(mCommService, phoneNumber)) {
				phoneNumber = airGPhoneNumber.normalize(mCommService, phoneNumber);
				// The leading '+' is removed before hashing; for example, "+15551234567" is hashed
				// as "15551234567". It must match the form used for the stored hashes.
				if(phoneNumber.startsWith("+")) {
					phoneNumber = phoneNumber.substring(1, phoneNumber.length());
				}
				phoneHash = airGString.computeUserHash(mStrBuffer, phoneNumber);
				if(userHashIMContactIdHashMap.containsKey(phoneHash)) {
					return userHashIMContactIdHashMap.get(phoneHash);
				}
			}
		}
		ArrayList<String> emailList = contact.getEmailList();
		String emailHash;
		for(String email : emailList) {
			if(email != null) {
				// Emails are lowercased before hashing, so differences in letter case still match.
				emailHash = airGString.computeUserHash(mStrBuffer, email.toLowerCase());
				if(userHashIMContactIdHashMap.containsKey(emailHash)) {
					return userHashIMContactIdHashMap.get(emailHash);
				}
			}
		}
		return null;
	}
}
