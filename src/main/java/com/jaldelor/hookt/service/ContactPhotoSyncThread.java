package com.jaldelor.hookt.service;

import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Verify contact photo data and request photos that need to be synced
 * 
 */
public class ContactPhotoSyncThread extends Thread {

	private HashMap<String, Contact> mServerContactsHash = null;
	private ArrayList<Contact> mToUpdateContactsList = null;
	private CommunicationService mCommService = null;
	private volatile boolean mTerminate = false;

	public ContactPhotoSyncThread(HashMap<String, Contact> serverContactsHash, ArrayList<Contact> toUpdateContactsList, CommunicationService commService) {
		mServerContactsHash = serverContactsHash;
		mToUpdateContactsList = toUpdateContactsList;
		mCommService = commService;
	}

	public void terminate() {
		mTerminate = true;
	}

	@Override
	public void run() {

		try {

			// compare the given contacts from server to the contacts to update and pick up the ones that need a photo update
			syncAllContactPhotos();

		} catch (Exception e) {
			airGLogger.e(e.toString());
		} finally {
			// Both lists are released here so the thread drops them whether the scan finished,
			// returned early or threw.
			mServerContactsHash = null;
			mToUpdateContactsList = null;
		}

		airGLogger.d("++++++ ContactPhotoVerifyThread finished ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
	}

	private void syncAllContactPhotos() {

		if (mToUpdateContactsList == null || mServerContactsHash == null || mServerContactsHash.size() == 0 || mToUpdateContactsList.size() == 0) {
			return;
		}

		ArrayList<String> contactWithNewPhotosList = new ArrayList<String>();
		ArrayList<String> photoIdsForContacts = new ArrayList<String>();
		ArrayList<String> photoUrlsForContacts = new ArrayList<String>();

		int updateNum = mToUpdateContactsList.size();
		for (int ii = 0; ii < updateNum; ii++) {
			// Checked before each contact so terminate() or a service shutdown stops the scan;
			// matches gathered so far are then never requested.
			if (mCommService.isShuttingDown()|| mTerminate) {
				return;
			}

			Contact updateContact = mToUpdateContactsList.get(ii);
			if (updateContact != null) {
				Contact compareContact = mServerContactsHash.get(updateContact.getContactId());
				// syncContactPhoto returns true only when compareContact is non-null, so
				// compareContact can be dereferenced below.
				if (syncContactPhoto(updateContact, compareContact)) {
					// only add if a relative url can be built
					String photoUrl = CommunicationService.constructRelativeDownloadImageUrl(GlobalMessage.DownloadImageType.PROFILE,compareContact.getPhotoId(), CommunicationService.PROFILE_PHOTO_DOWNLOAD_SIZE,CommunicationService.PROFILE_PHOTO_DOWNLOAD_SIZE);
					if (photoUrl != null) {
						// The three lists grow together, so the same index in each refers to the
						// same contact.
						photoIdsForContacts.add(compareContact.getPhotoId());
						photoUrlsForContacts.add(photoUrl);
						contactWithNewPhotosList.add(compareContact.getContactId());
					}
				}
			}

		}

		// All matches go out in one request, and no request is made when nothing qualifies.
		if (contactWithNewPhotosList.size() > 0) {
			mCommService.requestContactPhoto(contactWithNewPhotosList, photoIdsForContacts, photoUrlsForContacts);
		}
	}

	private boolean syncContactPhoto(Contact dbContact, Contact compareContact) {

		boolean shouldSync = false;

		if (dbContact == null || compareContact == null) {
			return false;
		}

		// new photo of contact exists on server
		if (compareContact.hasPhoto()) {
			String oldPhotoId = dbContact.getPhotoId();
			String photoId = compareContact.getPhotoId();

			// photo id unchanged
			if (photoId.equals(oldPhotoId)) {
				// check if the photo does not exist locally or the stored file is deleted
				String existingContactPhotoURI = dbContact.getLocalPhotoUri();

				// old uri does not exist, has not been downloaded yet
				if (existingContactPhotoURI == null) {
					shouldSync = true;
				} else if (!existingContactPhotoURI.startsWith("content://")) {
					// old uri exist and is a local file, hence checking if it has been deleted
					try {
						File file = airGFile.getFileFromPath(existingContactPhotoURI);
						if (!file.exists()) {
							shouldSync = true;
						}
					} catch (Exception ex) {
						// A failed file check leaves shouldSync false.
						airGLogger.e(ex);
					}
				}

			} else {
				shouldSync = true;
			}
		}
		return shouldSync;
	}
}
