package com.jaldelor.hookt.service;

import android.app.Service;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Pair;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.BlockContactAdapter;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.GetUserContactsAdapter;
import com.jaldelor.hookt.serverapi.GetUserDetailsAdapter;
import com.jaldelor.hookt.serverapi.GetUserProfileAdapter;
import com.jaldelor.hookt.serverapi.IGetUserContactAdapter;
import com.jaldelor.hookt.serverapi.IUserProfileAdapter;
import com.jaldelor.hookt.serverapi.InvalidUserException;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Service that sends contact, block and profile requests through mDispatch and mirrors the
 * server's answers into ContactDataHelper, SessionPreferences and files under StorageManager.
 * Changes are announced with ServiceHelper broadcasts.
 */
public class CommunicationService extends Service
		implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {
	
	private HttpClient mHttpClient;
	

	private String mUserId;
	private String mApiToken;
	private Dispatcher mDispatch;
	

	/**
	 * Starts null, but every photo and deletion path dereferences it without a check, so it must
	 * be assigned before any of these methods run.
	 */
	StorageManager mStorageManager = null;

	private final ServiceMainMessengerHandler mMainMessageIn = new ServiceMainMessengerHandler(this);
	
	/**
	 * Local data changes only after the server both accepts the request and reports the contact as
	 * blocked. The caller gets a reply on every path that does not throw.
	 */
	public void blockContact(Messenger processedMessenger,
			airGMessage incomingMessage, Bundle messageData) throws NetworkServiceException, SSLException, InvalidUserException
	{
		String toBeBlockedContactId = null;
		String dispName = null;
		Bundle messageResponseData = null;
		int messageResponseCode = R.integer.message_response_code_generic;
		boolean messageResponseSuccess = false;
		boolean removeAndBlock = false;
		
		toBeBlockedContactId = messageData.getString("contactId");
		dispName = messageData.getString("displayName");
		removeAndBlock = messageData.getBoolean("removeAndBlock", false);
		BlockContactAdapter blockAdapter = new BlockContactAdapter(mUserId, toBeBlockedContactId, removeAndBlock);
		if (mDispatch.sendAdapter(blockAdapter, mApiToken)) {
			if (blockAdapter.isBlocked()) {
				ContactDataHelper.getInstance(this).insertBlockedUser(toBeBlockedContactId);
				ContactDataHelper.getInstance(this).updateBlockStatus(toBeBlockedContactId, true);
				ArrayList<String> existingSessionIds = IMSessionsDataHelper.getInstance(this).getOneOneChatForContact(toBeBlockedContactId);
				// deleteConversationByList returns how many sessions it removed. Any shortfall
				// shows a toast, but the block still counts as a success.
				if (existingSessionIds.size() > 0) {
					int deleted = deleteConversationByList(existingSessionIds);
					if (deleted < existingSessionIds.size()) {
						// A toast failure is caught so it cannot stop the reply below.
						try {
							Toast.makeText(this, airGString.getStringResource(getResources(), R.string.cant_delete_contact_chats,
									new String[]{ dispName }), Toast.LENGTH_SHORT).show();
						}
						catch (Exception e) {
							airGLogger.d("Couldn't tost for block contact");
						}
					}
				}
				
				
				
				// Contact data is removed only for remove-and-block, and only after its one-to-one
				// chats were handled.
				if (removeAndBlock)
					deleteIMContactData(toBeBlockedContactId);
				
				messageResponseData = new Bundle();
				messageResponseData.putBoolean("blocked", true);
				messageResponseData.putBoolean("removeAndBlock", removeAndBlock);	
				messageResponseData.putString("displayName", blockAdapter.getDisplayName());
				messageResponseData.putString("contactId", toBeBlockedContactId);
				messageResponseSuccess = true;	
			}
		}
		else if (blockAdapter.isDeprecated()) {
			// Every deprecated-adapter path in this class broadcasts type -666 with the message
			// under "nosoupforyou". Keep the type and key identical everywhere.
			Bundle data = new Bundle();
			data.putString("nosoupforyou", blockAdapter.getDeprecationMessage());
			ServiceHelper.broadcastMessage(this, -666, data);
		}

		// On failure the reply carries null data, success false and the generic response code.
		ServiceHelper.replyMessage(this, processedMessenger, incomingMessage.getType(), messageResponseData, messageResponseSuccess, messageResponseCode);
	}
	
	private URI downloadMyProfilePhoto(String remoteResource) {
		return downloadImage(mHttpClient, 
				remoteResource,
				mStorageManager.getDirectory("profile"), 
				AppHelper.getMyProfileFilenameWithoutExt(mUserId), true);
	}
	
	
	/**
	 * The three arrays are parallel by index. A null array or a length mismatch makes the whole
	 * call a no-op.
	 */
	public void downloadContactProfilePhotos(String[] contactIds, String[] updatedPhotoIds, 
			String[] remoteResourceUrls) {
		String remoteResource=null;
		String photoId=null;
		String contactId=null;
		if (contactIds == null || updatedPhotoIds== null|| remoteResourceUrls == null)
			return;
		
		int len = remoteResourceUrls.length;
		if (len != contactIds.length ||  len !=updatedPhotoIds.length){
			return;
		}
				
		for (int i=0; i < len; i++) 
		{	
			remoteResource = remoteResourceUrls[i];
			photoId = updatedPhotoIds[i];
			contactId=contactIds[i];
			
			if(contactId == null || contactId.length() == 0)
				continue;
			// A null, empty or "0" photo id means the photo was removed: clear the local URI, the
			// photo row and the file. This is checked before the URL, so removal works without a
			// remote resource.
			if(photoId == null || photoId.length() ==0 || photoId.equals("0") ) {
				ContactDataHelper.getInstance(this).updateLocalPhotoByContactId(contactId, null);
				ContactDataHelper.getInstance(this).deleteContactPhotoData(contactId);
				mStorageManager.deleteContactProfileImage(contactId);
				continue;
			}
			
			if(remoteResource == null || remoteResource.length() == 0)
				continue;
	
			Cursor cursor = ContactDataHelper.getInstance(this).getContactPhoto(contactId);
			boolean contactPhotoExist = false;
			String curPhotoId=null;
			// A row can exist with a null photoId. In that case the photo is downloaded, and the
			// row is then updated rather than inserted.
			if (airGCursor.cursorRecordExists(cursor)) {
					contactPhotoExist = true;
					curPhotoId = airGCursor.getStringFromCursor(cursor, "photoId");
			}
			airGCursor.CloseCursor(cursor);
			
			
			boolean shouldDownLoad = false;
			// Only a changed or unknown photo id triggers a download. An equal id skips the
			// contact.
			if (curPhotoId == null || !photoId.equals(curPhotoId)) {
					shouldDownLoad = true;
			}
			
		
			if (!shouldDownLoad) {
					continue;
				}
				URI destination= downloadImage(mHttpClient, 
						remoteResource, 
						mStorageManager.getDirectory("profile"),
						contactId, true);
				
				if(destination !=null){
					ContactDataHelper.getInstance(this).updateLocalPhotoByContactId(contactId, destination.toString()); 
					// Update or insert depends on whether a photo row existed before the download,
					// so no second row is added.
					if (contactPhotoExist)
						ContactDataHelper.getInstance(this).updateContactPhoto(contactId, remoteResource, photoId);
					else 
						ContactDataHelper.getInstance(this).insertContactPhoto(contactId, remoteResource, photoId);
				
					Bundle data = new Bundle();
					data.putString("contactId", contactId);
					data.putString("localPhotoUri", destination.toString());
					// Broadcast 723 with contactId and localPhotoUri is the same message
					// downloadContactPhoto sends. Receivers rely on both keys.
					ServiceHelper.broadcastMessage(this, 723, data);
					
					 // Pauses for 1 ms between broadcasts. Any exception from the sleep is
					 // ignored.
					 try{Thread.sleep(1); } catch (Exception e){}
				}
		}
	}
	
	/**
	 * Unlike the batch method, this always downloads, with no photo-id comparison. On success it
	 * records the id through setContactPhotoInfo.
	 */
	public void downloadContactPhoto(String contactId, String remoteResource, String photoId) {
		
		URI destination= downloadImage(mHttpClient, 
				remoteResource, 
				mStorageManager.getDirectory("profile"),
				contactId, true);
		if (destination == null) {
			airGLogger.e("Download CONTACT PROFILE PHOTO failed, contactID= " + contactId +" photoId= "+ photoId, DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
		else {
					ContactDataHelper.getInstance(this).updateLocalPhotoByContactId(contactId, destination.toString());
					ContactDataHelper.getInstance(this).setContactPhotoInfo(contactId, photoId, remoteResource);
					Bundle data = new Bundle();
					data.putString("contactId", contactId);
					data.putString("localPhotoUri", destination.toString());
					ServiceHelper.broadcastMessage(this, 723, data);
		}
	}


	
	/**
	 * Returns null when addHostNameToPhotoUrl yields null. Otherwise it returns what
	 * AppHelper.DownloadImage returns, so callers must check for null.
	 */
	public URI downloadImage(HttpClient client, String remoteResource, String localPathPrefix, String filenameWithoutExt, boolean overwrite) {
		
		URI srcUri = null;
		HttpGet get = null;
		
		
		
		String photoUri = addHostNameToPhotoUrl(remoteResource);
		if (photoUri == null)
		{
			return null;
		}
		
		get = new HttpGet(photoUri);

		srcUri = AppHelper.DownloadImage(client, get, localPathPrefix, filenameWithoutExt, overwrite);
		
		return srcUri;
	}

	public void getMyProfile(Messenger processedMessenger,
			airGMessage incomingMessage, Bundle messageData) throws NetworkServiceException, SSLException, InvalidUserException
	{
		
		GetUserProfileAdapter getMyProfileAdapter = new GetUserProfileAdapter(mUserId);
		// Profile and details requests pass a null token, while block and contact requests pass
		// mApiToken.
		if (mDispatch.sendAdapter(getMyProfileAdapter, null)) {	
			Pair<Bundle, Boolean> result = processUserProfileAdapterResult(getMyProfileAdapter);	
			Bundle messageResponseData = result.first;
			if (messageResponseData != null) {
				// The profile result is broadcast rather than replied to processedMessenger.
				// Nothing is sent when processing fails and the bundle is null.
				ServiceHelper.broadcastMessage(this, incomingMessage.getType(), messageResponseData);
			}
		}
		else if (getMyProfileAdapter.isDeprecated()) {
			Bundle data = new Bundle();
			data.putString("nosoupforyou", getMyProfileAdapter.getDeprecationMessage());
			ServiceHelper.broadcastMessage(this, -666, data);
		}

	}
	
	
	public void getMyDetails(Messenger processedMessenger,
			airGMessage incomingMessage, Bundle messageData) throws NetworkServiceException, SSLException, InvalidUserException {
		
		GetUserDetailsAdapter getMyDetailsAdapter = new GetUserDetailsAdapter(mUserId);
		if (mDispatch.sendAdapter(getMyDetailsAdapter, null)) {	
			processUserDetailsAdapterResult(processedMessenger,getMyDetailsAdapter);
		}
		else if (getMyDetailsAdapter.isDeprecated()) {
			Bundle data = new Bundle();
			data.putString("nosoupforyou", getMyDetailsAdapter.getDeprecationMessage());
			ServiceHelper.broadcastMessage(this, -666, data);
		}
	}
	
	
	
	/**
	 * With no "contactId" array in messageData, this is a full sync. Otherwise only the listed
	 * contacts are loaded from the database. The returned map is the one syncContact fills.
	 */
	protected HashMap<String, Contact> processUserContactAdapterResult(Messenger processedMessenger,
			airGMessage incomingMessage, Bundle messageData, IGetUserContactAdapter userContactsAdapter) throws NetworkServiceException
	{
		boolean fullSync = true;
		String[] contactIdList = null;
		contactIdList = messageData.getStringArray("contactId");
		if (contactIdList != null)
		{
			fullSync = false;
		}
		int ii=0;;
		Contact currentContact = null;
		ArrayList<Contact> toInsertContactsList = new ArrayList<Contact>();
		ArrayList<Contact> toUpdateContactsList = new ArrayList<Contact>();
		ArrayList<String> contactWithNewPhotosList = new ArrayList<String>();
		ArrayList<String> photoIdsForContacts = new ArrayList<String>();
		ArrayList<String> photoRemoteResourcesForContacts = new ArrayList<String>();
		
		HashMap<String, Contact> phoneContactsHash = getExistingContacts(contactIdList);
		HashMap<String, Boolean> toDeleteContactsHash = new HashMap<String, Boolean>();
		
		HashMap<String, Contact> serverContactsHash = new HashMap<String, Contact>();
		boolean shouldBroadcast = false;
		
		airGLogger.d("---- syncContacts 0 ----", null);

		
		if ((userContactsAdapter == null) || !userContactsAdapter.isSuccess()){
			airGLogger.d("---- syncContacts adapter failed ----", null);
		}
		else {
			int serverContactCount = userContactsAdapter.getContactCount();
			airGLogger.d("---- syncContacts contact count " + serverContactCount, null);
			for(ii=0; ii<serverContactCount;ii++) {
				currentContact = userContactsAdapter.getContactAt(ii);
				syncContact(currentContact,toDeleteContactsHash,phoneContactsHash,
						toInsertContactsList, toUpdateContactsList,
						contactWithNewPhotosList, photoIdsForContacts, photoRemoteResourcesForContacts,
						serverContactsHash, fullSync);
			}
		
			long newContactCount = ContactDataHelper.getInstance(this).batchAddNewContacts(toInsertContactsList);
			if ((newContactCount > 0) || updateExistingContact(toUpdateContactsList) || deleteContacts(phoneContactsHash))
				shouldBroadcast = true;
			
			if (shouldBroadcast)
				ServiceHelper.broadcastMessage(this, incomingMessage.getType(), messageData);
			
			airGLogger.v("------processUserContactAdapterResult start scan Im contact android Id-----", DebugConfig.DEBUG_TAG_FIND_FRIEND);
			// Forwarded on every successful adapter result, even when no contact changed.
			AppHelper.forwardMessage(mMainMessageIn, 324, null);
			requestContactPhoto(contactWithNewPhotosList,photoIdsForContacts, photoRemoteResourcesForContacts);
		}
		return serverContactsHash;
	}

	
	/**
	 * Returns (added-or-deleted, no-error). A failed or null adapter gives (false, true). A null
	 * outputServerContactHash is replaced by a local map, which the caller never sees.
	 */
	protected Pair<Boolean, Boolean> processUserContactResults(IGetUserContactAdapter userContactsAdatper, HashMap<String, Contact> inputDBContactsHash,
			HashMap<String, Contact> outputServerContactHash) {
		Pair<Boolean, Boolean> result = null;

		int ii=0;;
		Contact currentContact = null;
		boolean noError = true;
		ArrayList<Contact> toInsertContactsList = new ArrayList<Contact>();
		ArrayList<Contact> toUpdateContactsList = new ArrayList<Contact>();

		if (outputServerContactHash == null) {
			outputServerContactHash = new HashMap<String, Contact>();
		}
		
		if ((userContactsAdatper == null) || !userContactsAdatper.isSuccess()){
			airGLogger.d(false,"---- syncContacts adapter failed ----");
			result = new Pair<Boolean, Boolean>(new Boolean(false), new Boolean(noError));
		}
		else {
			int serverContactCount = userContactsAdatper.getContactCount();
			String myId = getUserId_2();
			for(ii=0; ii<serverContactCount;ii++) 
			{
				currentContact = userContactsAdatper.getContactAt(ii);
				// Null entries and the user's own id are logged and skipped, so neither is
				// inserted, updated or counted as present on the server.
				if (currentContact == null) 
				{
					airGLogger.e("null contact from userContactsAdatper", true);
				}
				else if (!myId.equals(currentContact.getContactId()))
				{
					outputServerContactHash.put(currentContact.getContactId(), currentContact);
					// The database copy goes into the update list. The new values come from
					// outputServerContactHash inside batchUpdateContactsInfo.
					if (inputDBContactsHash.containsKey(currentContact.getContactId())) {
						Contact existingContact = inputDBContactsHash.get(currentContact.getContactId());
						toUpdateContactsList.add(existingContact);
					}
					else 
					{
						toInsertContactsList.add(currentContact);
					}
				}
				else 
				{
					airGLogger.e("self as a contact from userContactsAdatper", true);
				}
			}
			
			if (toInsertContactsList.size() > 0) {
				long newContactCount = ContactDataHelper.getInstance(this).batchAddNewContacts(toInsertContactsList);
				// Any insert shortfall flags an error, but rows that were inserted stay.
				if (newContactCount != toInsertContactsList.size()) {
					noError = false;
					airGLogger.e("processUserContactResults INSERT NEW CONTACTS has error", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
				}
				
				airGLogger.d("processUserContactResults new contacts num=" +toInsertContactsList.size(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger.d("processUserContactResults after INSERT NEW CONTACTS, noUpdateError = " +noError, DebugConfig.DEBUG_TAG_COMM_SERVICE);
			}
			
			if (!ContactDataHelper.getInstance(this).batchUpdateContactsInfo(toUpdateContactsList, outputServerContactHash)) {
				noError = false;
				airGLogger.e("processUserContactResults batchUpdateContactsInfo has error", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
			}
			airGLogger.d("processUserContactResults after batchUpdateContactsInfo, noUpdateError = " +noError, DebugConfig.DEBUG_TAG_COMM_SERVICE);
			if (!ContactDataHelper.getInstance(this).batchUpdateContactsPhotoId(inputDBContactsHash, outputServerContactHash)) {
				noError = false;
				airGLogger.e("processUserContactResults batchUpdateContactsPhotoId has error", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
			}
			airGLogger.d("processUserContactResults after batchUpdateContactsPhotoId, noUpdateError = " +noError, DebugConfig.DEBUG_TAG_COMM_SERVICE);
			
			// Runs after inserts and updates. A local contact missing from this server answer only
			// becomes a deletion candidate.
			Pair<Boolean, Boolean> removedStatus = deleteMissingContacts(inputDBContactsHash, outputServerContactHash);
			if (!removedStatus.second) {
				noError = false;
				airGLogger.e("DELETE CONTACTS HAS ERROR", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
			}
			
			boolean hasAddOrDeleted = toInsertContactsList.size() > 0 || removedStatus.first;
			result = new Pair<Boolean, Boolean>(new Boolean(hasAddOrDeleted), new Boolean(noError));
		}
		return result;
	}
	
	// contactsServerinfo may represent only a part of the whole list of contacts
	// and does not always represent the whole contact list
	// inputContactsHash is the local hash of contacts which needs to be updated
	private Pair<Boolean, Boolean> deleteMissingContacts(HashMap<String, Contact> inputContactsHash, HashMap<String, Contact> contactsServerinfo) {
		boolean noError = true;
		
		
		// With no local contacts or no server map, nothing is deleted and no error is reported.
		if ((inputContactsHash == null) || (contactsServerinfo == null) || (inputContactsHash.size() == 0)) {
			return new Pair<Boolean, Boolean>(false, noError);
		}
		
		int ii=0;
		ArrayList<Contact> toBeDeletedContactsList = new ArrayList<Contact>();
		ArrayList<String> toBeDeletedContactIdsList = new ArrayList<String>();
		
		int contactCount = inputContactsHash.size();
		Set<String> contactIdsSet = inputContactsHash.keySet();
		String[] contactIds = new String[contactCount];
		contactIdsSet.toArray(contactIds);
		
		
		for(ii=0; ii < contactCount; ii++) {
			if (!contactsServerinfo.containsKey(contactIds[ii])) {
				toBeDeletedContactsList.add(inputContactsHash.get(contactIds[ii]));
				toBeDeletedContactIdsList.add(contactIds[ii]);
			}
		}
		
		
		if (toBeDeletedContactIdsList.size() == 0) {
			return new Pair<Boolean, Boolean>(false, true);
		}
		
		
		// The deletion needs a second, full server fetch to confirm it. If that check fails or
		// refuses, the result is (false, false), which the caller logs as an error.
		boolean deletMissingContactsFromServer = shouldDeleteMissingContacts(toBeDeletedContactIdsList);
		if (!deletMissingContactsFromServer) {
			return new Pair<Boolean, Boolean>(false, false);
		}
		
		
		boolean hasDeletion = false;
		if (toBeDeletedContactsList.size()  > 0) {
			// Image files are removed before the database rows. They stay removed even if
			// batchDeleteContactData then fails.
			for(ii=0; ii<toBeDeletedContactsList.size(); ii++) {
				mStorageManager.deleteContactProfileImage(toBeDeletedContactsList.get(ii).getContactId());
			}
			
			
			if (!ContactDataHelper.getInstance(this).batchDeleteContactData(toBeDeletedContactsList)) {
				noError = false;
			}
			else {
				hasDeletion = true;
				airGLogger.v("DELETE CONTACTS COUNT="+toBeDeletedContactsList.size(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
			}
		}
		
		return new Pair<Boolean, Boolean>(hasDeletion, noError);
	}
	
	/**
	 * Returns true only when the full contact fetch succeeds and none of the missing ids appear in
	 * it. Any exception inside the try, including the one thrown under crashOnErrors, is caught
	 * here and yields false.
	 */
	private boolean shouldDeleteMissingContacts(Collection<String> missingContactIds) {
		boolean shouldDelete = false;

		if (missingContactIds == null || missingContactIds.size() == 0) {
			return false;
		}
		
		GetUserContactsAdapter getContactsAdapter = new GetUserContactsAdapter(mUserId);
		try {
			if (mDispatch.sendAdapter(getContactsAdapter, mApiToken)) {
				// if any of our "missing" contacts is actually still
				// on the server, don't delete them!

				int serverContactCount = getContactsAdapter.getContactCount();
				HashSet<String> serverContactIds = new HashSet<String>();
				for (int i=0; i<serverContactCount; i++) {
					Contact aServerContact = getContactsAdapter.getContactAt(i);
					serverContactIds.add(aServerContact.getContactId());
				}
				for (String aMissingContactId : missingContactIds) {
					if (serverContactIds.contains(aMissingContactId)) {
						if (airGConfig.crashOnErrors()) {
							throw new RuntimeException ("Server contact data error: some contacts are missing!");
						}
						else {
							airGLogger.e("Server contact data error: some contacts are missing!", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
						}
						return shouldDelete;
					}
				}
				shouldDelete = true;
				
			}
			else if (getContactsAdapter.isDeprecated()){
				Bundle data = new Bundle();
				data.putString("nosoupforyou", getContactsAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, data);}
		}
		catch (Exception e) {
			airGLogger.e(e);
		}
		
		return shouldDelete;
	}
	
	/**
	 * Returns (bundle, no-error). The bundle is null when the adapter is null or failed. Otherwise
	 * it can hold "display", "hookId" and "photoUri".
	 */
	protected Pair<Bundle, Boolean> processUserProfileAdapterResult(IUserProfileAdapter userProfileAdapter)
	{
		Bundle messageResponseData = null;
		
		String oldPhotoId = null;
		boolean noError = true;
		if ((userProfileAdapter == null) || !userProfileAdapter.isSuccess())
		{
			airGLogger.w("Updated user profile details failed processing");
		}
		else
		{
			String userDisplayName = userProfileAdapter.getDisplayName();
			messageResponseData = new Bundle();
			
			if (airGString.isDefined (userDisplayName))
			{	
				String oldUserDisplayName = null;
				messageResponseData.putString("display", userDisplayName);
				oldUserDisplayName = SessionPreferences.getUserDisplayName(this);
				// Preferences are written only when the value changed, so an unchanged value can
				// never flag an error.
				if (!userDisplayName.equals(oldUserDisplayName)) {
					if (!SessionPreferences.setUserDisplayName(this, userDisplayName)) {
						noError = false;
						airGLogger.e("Update userdisplayname failed", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
					}
				}
			}
			String userHooktId = userProfileAdapter.getHooktId();
			if (airGString.isDefined (userHooktId))
			{
				String oldHooktId = null;
				messageResponseData.putString("hookId", userHooktId);
				oldHooktId = SessionPreferences.getUserIMId(this);
				if (!userHooktId.equals(oldHooktId)) {					
					if (!SessionPreferences.setUserHooktId(this, userHooktId))
					{
						noError = false;
						airGLogger.e("setUserIMId failed", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
					}
				}
			}
			oldPhotoId = SessionPreferences.getUserProfilePhotoId(this);
			String myPhotoId = userProfileAdapter.getPhotoId();
			// Only the new photo id is stored here. No download is started.
			if (airGString.isDefined(myPhotoId) && !myPhotoId.equals(oldPhotoId))
			{
				if (!SessionPreferences.setUserProfilePhotoId(this, myPhotoId))
				{
					noError = false;
					airGLogger.e("setUserProfilePhotoId failed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				}
			}

			// photoUri comes from local storage whether or not the photo id changed.
			String filename = mStorageManager.getProfileImageUri(mUserId);
			if (filename != null)
			{
				messageResponseData.putSerializable("photoUri", filename);
			}

			if (userProfileAdapter.getStatus() != null)
			{
				// The result of storing the status is not checked, so it never affects the
				// no-error flag.
				SessionPreferences.setUserStatus(this, userProfileAdapter.getStatus());
			}
		}

        return new Pair<Bundle, Boolean>(messageResponseData, new Boolean(noError));
	}	
	
	
}
