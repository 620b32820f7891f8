package com.jaldelor.hookt.service;

import android.app.Service;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.immessage.IMMessage;
import com.jaldelor.hookt.immessage.IMStatusMessage;
import com.jaldelor.hookt.immessage.IMTextMessage;
import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.AdapterHelper;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.GetConversationsAdapter;
import com.jaldelor.hookt.serverapi.GetMessagesAdapter;
import com.jaldelor.hookt.serverapi.GetUserContactsAdapter;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Timer;

import javax.net.ssl.SSLException;
import org.json.JSONObject;

/**
 * Background service that owns the polling thread, data sync with retry backoff, push message
 * handling and contact photo requests; most work is skipped unless logged in and not shutting
 * down.
 */
public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {
    private PollThread mPollThread;
    private String mApiToken;
    private String mUserId;
    private String mTube;
    private Dispatcher mDispatch;

    StorageManager mStorageManager = null;

    static int PROFILE_PHOTO_DOWNLOAD_SIZE = CommunicationService.DEFAULT_PROFILE_PHOTO_DOWNLOAD_SIZE;

    private boolean mShutDown = false;

    private final ServiceMainMessengerHandler mMainMessageIn = new ServiceMainMessengerHandler(this);

    /**
     * Millisecond timestamps; 0 means no good poll or sync yet, which isDataSynced always treats
     * as stale.
     */
    private volatile long mLastGoodPollStartTime = 0L;
    private volatile long mLastGoodSyncStartTime = 0L;

    private Timer mSyncBackoffTimer = null;
    private SyncBackOffTimerTask mSyncBackoffTimerTask = null;

    /**
     * A null bundle is logged, but a bundle without "pushMessage" is silently ignored. Every
     * parsed message is processed, and any non-status message also forces a full sync first.
     */
    public void processPushMessage(Bundle messageData) throws SSLException {
        if (messageData != null) {
            String pushMessage = messageData.getString("pushMessage");
            if (pushMessage != null) {
                JSONObject msgJSON = AdapterHelper.getJSONObject(pushMessage);
                if (msgJSON == null) {
                    airGLogger.e("-+-+-+ processPushMessage invalid message " + pushMessage, DebugConfig.DEBUG_TAG_COMM_SERVICE);
                } else {
                    IMMessage imMsg = GetMessagesAdapter.MessageJSONToObject(msgJSON);
                    if (imMsg == null) {
                        airGLogger.e("-+-+-+ processPushMessage could not create an IM obj" + pushMessage, DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    } else {
                        // anything other than a status message triggers a sync
                        if (!(imMsg instanceof IMStatusMessage)) {
                            setLastUseTime();
                            airGLogger.logToInternalDebugFile(this,
                                    "processPushMessage get a NONE-STATUS message, start sync");
                            startSync(true, "processPushMessage get a NONE-STATUS message");
                        }

                        if (airGConfig.Debug() && imMsg instanceof IMTextMessage) {
                            ((IMTextMessage) imMsg).logSpammingMsgToFile("push");
                        }

                        ArrayList<IMMessage> msgList = new ArrayList<IMMessage>();
                        msgList.add(imMsg);
                        processIMMessages(msgList, false, true);
                    }
                }
            }
        } else {
            airGLogger.e("-+-+-+ processPushMessage no data", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
    }

    /**
     * Keeps at most one live poll thread that is not flagged done. If checkPrevThreadDone is
     * false, a thread flagged done but still running is not waited for, and a new one starts
     * beside it.
     */
    public synchronized void startPollThread(boolean checkPrevThreadDone) {
        if (isLoggedIn() && !mShutDown) {

            /*
             * if we're still polling, wait for that thread to exit so we don't
             * have multiple threads running
             */

            if (mPollThread != null && checkPrevThreadDone && mPollThread.isAlive() && mPollThread.isDone()) {

                // Reached only for a thread flagged done that is still running: wait up to 2s for
                // it to exit, then interrupt it if it hasn't, and drop the reference.
                airGLogger.e("startPollThread join is done, need to be restarted ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger.logToFileWithTimeStamp("--CommServ: START-POLL-THREAD startPollThread join is done, need to be restarted");

                try {
                    // If the thread cannot finish in 2 sec, we drop it.
                    mPollThread.join(2000);

                } catch (InterruptedException ex) {
                    airGLogger.e("startPollThread join is interrupted " + ex.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    airGLogger.logToFileWithTimeStamp("--CommServ: START-POLL-THREAD startPollThread join is interrupted");
                }

                if (mPollThread != null && mPollThread.isAlive()) {
                    mPollThread.interrupt();
                }

                mPollThread = null;
            }

            // Start a new thread when there is none, when it has died, or when it is flagged done.
            if (mPollThread == null || !mPollThread.isAlive() || mPollThread.isDone()) {
                if (mPollThread != null) {
                    // Flag the old thread done so it is not treated as active once replaced.
                    mPollThread.setIsDone();
                    airGLogger.logToFileWithTimeStamp("--CommServ: START-POLL-THREAD old polling thread is not NULL, but DEAD");
                }

                mPollThread = new PollThread(this, mTube, mApiToken, mDispatch);
                airGLogger.d("-+-+-+ start polling thread-+-+-+ ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger.logToFileWithTimeStamp("--CommServ: START-POLL-THREAD mPollThread.start() +++");
                mPollThread.start();
            } // end if need to start new polling thread
        } // end if logged in and not trying to shut down

        else {
            airGLogger.e("startPollThread error: invalid authentication data", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger.logToFileWithTimeStamp("--CommServ: START-POLL-THREAD invalid authentication data.");
        }
    }

    /**
     * A null id array loads every contact. The result is keyed by contact id, so duplicate ids
     * keep the last row. The cursor is closed here.
     */
    HashMap<String, Contact> getExistingContacts(String[] contactIdArray) {
        HashMap<String, Contact> dbContacts = new HashMap<String, Contact>();
        Cursor dbContactCur = null;
        if (contactIdArray == null) {
            dbContactCur = ContactDataHelper.getInstance(this).getAllContacts();
        } else {
            dbContactCur = ContactDataHelper.getInstance(this).getContactsById(contactIdArray);
        }

        if (dbContactCur.moveToFirst()) {
            do {
                Contact dbContact = Contact.createFromCursor(dbContactCur);
                dbContacts.put(dbContact.getContactId(), dbContact);

            } while (dbContactCur.moveToNext());
        }

        airGCursor.CloseCursor(dbContactCur);

        return dbContacts;
    }

    /**
     * Writes alias, display name and status for each entry. A contact listed twice is simply
     * written twice. Returns true only for a non-empty list.
     */
    boolean updateExistingContact(ArrayList<Contact> updateList) {
        for (Contact contact : updateList) {
            String contactId = contact.getContactId();
            ContactDataHelper.getInstance(CommunicationService.this).updateAliasNameById(contactId, contact.getAliasName());
            ContactDataHelper.getInstance(CommunicationService.this).updateDisplayNameById(contactId, contact.getDisplayName());
            ContactDataHelper.getInstance(CommunicationService.this).updateStatusById(contactId, contact.getStatus().toJson().toString());
        }

        return (updateList.size() > 0) ? true : false;
    }

    /**
     * Nothing is deleted unless shouldDeleteMissingContacts accepts the whole key set; returns
     * true only when it does and the map is non-empty.
     */
    boolean deleteContacts(HashMap<String, Contact> toBeDeletedHash) {
        boolean retVal = false;

        if (shouldDeleteMissingContacts(toBeDeletedHash.keySet())) {
            Collection<Contact> toBeDeletedCollection = toBeDeletedHash.values();
            for (Contact contact: toBeDeletedCollection) {
                String contactId = contact.getContactId();
                deleteIMContactData(contactId);
            }
            retVal = (toBeDeletedCollection.size() > 0) ? true : false;
        }

        return retVal;
    }

    //Note: the 3 arrayList entries need to have parallel/corresponding indexes
    //ie - photoUrlsForOwners.get(0) is the media url for contactIdsForOwners.get(0) who has a media id of mediaIdsForOwners.get(0)
    public boolean requestContactPhoto(ArrayList<String> contactIdsForOwners, ArrayList<String> mediaIdsForOwners, ArrayList<String> photoUrlsForOwners){
        boolean opSuccess = false;

        // Any null list fails the request and nothing is forwarded.
        if(contactIdsForOwners == null || mediaIdsForOwners == null || photoUrlsForOwners == null) {
            return opSuccess;
        }

        int numContactIdsForOwners = contactIdsForOwners.size();
        int numMediaIdsForOwners = mediaIdsForOwners.size();
        int numPhotoUrlsForOwners = photoUrlsForOwners.size();

        //length of each of the arrays should be the same
        if (numContactIdsForOwners == numMediaIdsForOwners && numMediaIdsForOwners == numPhotoUrlsForOwners) {
            Bundle data = new Bundle();

            data.putStringArray("contactId", contactIdsForOwners.toArray(new String[]{}));
            data.putStringArray("photoId", mediaIdsForOwners.toArray(new String[]{}));
            data.putStringArray("photoURL", photoUrlsForOwners.toArray(new String[]{}));

            opSuccess = true;
            AppHelper.forwardMessage(mMainMessageIn, 601, data);
        } else {
            opSuccess = false;
        }

        return opSuccess;
    }
    
    /**
     * Wraps one contact/photo pair into the parallel lists; null ids or a null URL return false
     * without forwarding anything.
     */
    public boolean requestSingleContactPhoto(String contactId, String photoId) {
    	boolean opSuccess = false;
    	
    	if(contactId == null) {        	
        	airGLogger.w("Request contact profile photo download contact id is NULL");            
    	} else if(photoId == null) {
        	airGLogger.w("Requested contact profile photo download photo id is NULL");            
    	} else {
    		String photoUrl = constructRelativeDownloadImageUrl(GlobalMessage.DownloadImageType.PROFILE,
                    photoId, PROFILE_PHOTO_DOWNLOAD_SIZE, PROFILE_PHOTO_DOWNLOAD_SIZE);
    		
    		if(photoUrl == null) {
    			airGLogger.w("Requested contact profile photo download photo url is NULL");
    		} else {
    			ArrayList<String> contactIdsForOwners = new ArrayList<String>();
                ArrayList<String> mediaIdsForOwners = new ArrayList<String>();
                ArrayList<String> photoUrlsForOwners = new ArrayList<String>();
                
                contactIdsForOwners.add(contactId);
                mediaIdsForOwners.add(photoId);
                photoUrlsForOwners.add(photoUrl);
                
    			opSuccess = requestContactPhoto(contactIdsForOwners, mediaIdsForOwners, photoUrlsForOwners);    			
    		}    		
    	}
    	
    	return opSuccess;
    }

    public synchronized boolean isDataSynced(){
        boolean result = false;
        long currTime = System.currentTimeMillis();
        // Synced means a good sync or poll started under 65s ago: a poll at t counts until t+64999
        // ms, not at t+65000.
        if ((currTime - mLastGoodSyncStartTime < 65000L) ||
                (currTime - mLastGoodPollStartTime < 65000L)) {
            result = true;
        }
        return result;
    }

    public synchronized boolean isLastPollWithinTimeframe(){
        long currTime = System.currentTimeMillis();
        if (currTime - mLastGoodPollStartTime < 65000L) {
            return true;
        }
        else
            return false;
    }

    public synchronized void abortPolling() {
        if (mPollThread != null && mPollThread.isAlive())
            mPollThread.abortPoll();
        // Clearing the sync time means only a recent good poll can still make the data count as
        // synced.
        setLastGoodSyncStartTime(0);
    }

    public void syncData(Bundle messageData) {
        try {
            processSyncDataMessage(messageData);
        } finally {
            // Runs in finally so the idle alarm is re-armed even if sync processing throws.
            if (shouldInIdleMode()) {
                ServiceHelper.setPeriodCheckAlarm(this);
            }
        }
    }

    public void processSyncDataMessage(Bundle messageData) {
        if (isLoggedIn() && !mShutDown) {

            airGLogger.v("-- sync data start --", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger.logToFileWithTimeStamp("--CommServ: SYNC-DATA start --");

            // messageData must not be null here.
            boolean forceSync = messageData.getBoolean("forceSync");
            long interval = messageData.getLong("syncBackoffInterval", 0);
            airGLogger.v(" -- backoff interval is " + interval, DebugConfig.DEBUG_TAG_COMM_SERVICE);

            if (airGConfig.Debug()){
                String synOriginator = messageData.getString("syncOriginator");
                airGLogger.logToFileWithTimeStamp("------ CommServ: SYNC-DATA originator="+ synOriginator +" backoff interval=" + interval);
                airGLogger.v("------------ CommServ: SYNC-DATA originator="+ synOriginator +" backoff interval=" + interval + " ---------------------", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }

            // Any pending retry is cancelled, since this run replaces it.
            if (mSyncBackoffTimer!=null){
                mSyncBackoffTimer.cancel();
                mSyncBackoffTimer = null;
            }

            if (mSyncBackoffTimerTask!=null) {
                mSyncBackoffTimerTask.cancel();
                // Keep the larger of the requested and pending intervals so the backoff keeps
                // growing across repeated failures instead of resetting.
                interval = Math.max(interval, mSyncBackoffTimerTask.getInterval());
                airGLogger.logToFileWithTimeStamp("--CommServ: SYNC-DATA Adjusted backoff interval is " + interval);
                mSyncBackoffTimerTask = null;
            }

            // data counts as synced within 65s of the last good sync or poll
            if (!forceSync && isDataSynced()) {
                airGLogger.v("-- not forceSync and data is synced, start polling --", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger.logToFileWithTimeStamp("--CommServ: SYNC-DATA -- not forceSync and data is synced, start polling --");
                startPollThread(true);
            }
            else {
                if (hasNetworkService()) {
                    DataSyncHandler syncHandler = new DataSyncHandler(this, mDispatch, mApiToken);
                    boolean doSyncResult = syncHandler.doSync();
                    if (!doSyncResult) {
                        if (!isShuttingDown()) {
                            // First failure waits 2000 ms. After that the wait is 2*interval plus
                            // a random value in [0, interval), capped by a random 32000–63999 ms.
                            // For example 2000 gives 4000–5999, and 16000 gives 32000–47999 before
                            // the cap.
                            if (interval <= 0) {
                                interval = 2000L;
                            } else {
                                // Note: the interval is in msec
                                interval = Math.min((interval * 2) + ServiceHelper.sRandom.nextInt((int) interval),
                                        32000L + ServiceHelper.sRandom.nextInt(32000));
                            }
                            // A new Timer per retry; it is cancelled on the next run.
                            mSyncBackoffTimer = new Timer();
                            mSyncBackoffTimerTask = new SyncBackOffTimerTask(interval);
                            mSyncBackoffTimer.schedule(mSyncBackoffTimerTask, interval);
                            airGLogger.v("sync failed, schedule retry " + interval, DebugConfig.DEBUG_TAG_COMM_SERVICE);
                            airGLogger.logToFileWithTimeStamp("--CommServ: SYNC-DATA - sync failed, schedule retry " + interval);
                        }
                    } else {
                        // Retry the push status check if it failed before
                        if(SessionPreferences.getPushStatusCheckFailed(this)){
                            airGLogger.logToInternalDebugFile(this,
                                    "getPushStatusCheckFailed-- retry");
                            AppHelper.forwardMessage(mMainMessageIn, 335, null);
                        }
                    }
                } else {
                    airGLogger.v("sync no network, set poll has error", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    airGLogger.logToInternalDebugFile(this,"sync no network, set poll has error");
                    // Without network no sync is attempted and no retry is scheduled; only the
                    // poll error flag is set.
                    setLastPollHasError(true);
                    airGLogger.w("No network service, abort sync", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    airGLogger.logToFileWithTimeStamp("--CommServ: SYNC-DATA -- No network service, abort sync --");
                }
            } // end else something needs to be synced

        } else {
            airGLogger.e("syncData error: invalid authentication data", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger.logToFileWithTimeStamp("--CommServ: SYNC-DATA invalid authentication data.");
        }
    }

    /**
     * Classifies one server contact against the local DB and fills the caller's lists. Returns
     * false for a null contact, the user's own id, or an id already processed in this pass.
     * mUserId must be non-null.
     */
    boolean syncContact(
            Contact contact,
            HashMap<String, Boolean> processedHash,
            HashMap<String, Contact> existingHash,
            ArrayList<Contact> insertList,
            ArrayList<Contact> updateList,
            ArrayList<String> updatePhotoList,
            ArrayList<String> updatePhotoIdList,
            ArrayList<String> updatePhotoUrlList,
            HashMap<String, Contact> updatedHash,
            boolean addMissing)
            throws NetworkServiceException{

        boolean opResult = false;

        if(contact == null){
            airGLogger.w("Got a null contact from the server", null);
        } else {
            String contactId = contact.getContactId();
            boolean hasPhoto = contact.hasPhoto();
            String photo = contact.getPhotoId();

            // processedHash makes repeated ids in one server response count once.
            if (!mUserId.equals(contactId) && !processedHash.containsKey(contact.getContactId())) {
                processedHash.put(contactId, true);

                boolean downloadPhoto = false;
                // Existing contacts are updated even when addMissing is false.
                if (existingHash.containsKey(contactId)) {
                    //update blocked status
                    ContactDataHelper.getInstance(CommunicationService.this).updateBlockStatus(contactId, contact.isBlocked());

                    // Check whether the contact name has been changed.
                    Contact dbContact = existingHash.get(contactId);
                    String serverName = contact.getDerivedName();
                    String dbName = dbContact.getDerivedName();
                    // A null server name never triggers an update. A contact whose name and status
                    // both changed is added to updateList twice.
                    if (serverName != null && !serverName.equals(dbName)) {
                        updateList.add(contact);
                    }
                    if (!contact.getStatus().equals(dbContact.getStatus())) {
                        updateList.add(contact);
                    }
                    // See whether the cached photo is the latest
                    if (hasPhoto) {
                        Cursor cachedPhotoCur = ContactDataHelper.getInstance(CommunicationService.this)
                                .getContactPhoto(contactId);
                        String cachedPhoto = airGCursor.getValueAndCloseCursor(
                                cachedPhotoCur, "photoId");
                        if (photo.equals(cachedPhoto)) {
                            String oldPhotoPath = dbContact.getLocalPhotoUri();
                            if (oldPhotoPath == null) {
                                downloadPhoto = true;
                            } else {
                                if (!oldPhotoPath.startsWith("content://")) {
                                    try {
                                        File photoFile = airGFile.getFileFromPath(oldPhotoPath);
                                        if (!photoFile.exists())
                                            downloadPhoto = true;
                                    } catch (Exception e) {
                                        downloadPhoto = true;
                                    }
                                }
                            }
                        } else {
                            downloadPhoto = true;
                        }
                    }
                    else {
                        // The server reports no photo, so the stored photo id, local URI and image
                        // file are all cleared.
                        ContactDataHelper.getInstance(CommunicationService.this).updateLocalPhotoByContactId(contactId, null);
                        ContactDataHelper.getInstance(CommunicationService.this).updateContactPhoto(contactId,null,null);

                        //remove the stored profile image
                        mStorageManager.deleteContactProfileImage(contactId);
                    }

                    //the contact is still active, remove from deletion list
                    existingHash.remove(contactId);
                    // What remains in existingHash after all contacts are processed is the set of
                    // candidates for deletion.
                    updatedHash.put(contactId, contact);
                } else if (addMissing) {
                    insertList.add(contact);
                    updatedHash.put(contactId, contact);
                    if (hasPhoto) {
                        downloadPhoto = true;
                    }
                }
                if (downloadPhoto) {
                    // Fetch the new profile photo
                    String photoUrl = constructRelativeDownloadImageUrl(GlobalMessage.DownloadImageType.PROFILE,
                            photo, PROFILE_PHOTO_DOWNLOAD_SIZE, PROFILE_PHOTO_DOWNLOAD_SIZE);
                    // All three photo lists are appended together, and only when a URL exists, so
                    // their indexes stay aligned for requestContactPhoto.
                    if (photoUrl != null) {
                        updatePhotoIdList.add(photo);
                        updatePhotoUrlList.add(photoUrl);
                        updatePhotoList.add(contactId);
                    }
                }

                opResult = true;
            } else {
                opResult = false;
            }
        }

        return opResult;
    }

    public void syncContacts(Messenger sender, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
        GetUserContactsAdapter getContactsAdapter = new GetUserContactsAdapter(mUserId);
        if (mDispatch.sendAdapter(getContactsAdapter, mApiToken)) {
            processUserContactAdapterResult(sender, message, messageData, getContactsAdapter);
        }
        else {
            // A failed request that reports deprecation broadcasts -666 with the server's message;
            // other failures are dropped silently.
            if (getContactsAdapter.isDeprecated()) {
                Bundle b = new Bundle();
                b.putString("nosoupforyou", getContactsAdapter.getDeprecationMessage());
                ServiceHelper.broadcastMessage(this, -666, b);
            }
        }
    }

    /**
     * Returns true only when the server returns exactly one conversation; addNewSession's own
     * result does not affect it.
     */
    private boolean getSessionFromServer(String conversationId)
        throws NetworkServiceException, SSLException {
        boolean result = false;
        GetConversationsAdapter adapter = new GetConversationsAdapter(conversationId);
        if(mDispatch.sendAdapter(adapter, mApiToken)) {
            if(adapter.getCount() == 1) {
                com.jaldelor.hookt.model.Conversation c = adapter.getConversationsAt(0);
                addNewSession(c);
                result = true;
            }
        }
        else {
            if (adapter.isDeprecated()) {
                Bundle b = new Bundle();
                b.putString("nosoupforyou", adapter.getDeprecationMessage());
                ServiceHelper.broadcastMessage(this, -666, b);
            }
            else {
                Exception ex = adapter.getSendException();
                airGLogger.d("-+-+-+ failed to get info of " + conversationId + " " + ((ex == null) ? "" : ex.toString()), null);
            }
        }
        return result;
    }

    private boolean addNewSession(com.jaldelor.hookt.model.Conversation c)
        throws NetworkServiceException, SSLException {
        boolean result = true;
        String conversationId = c.getConversationId();
        String name = c.getName();

        // A failed insert is only logged. The existence check below decides, so a session already
        // in the DB still gets its name and participants refreshed.
        if (IMSessionsDataHelper.getInstance(this).insertIMSession(conversationId) > 0) {
            airGLogger.d("-+-+-+ add one session succeed", null);

        } else {
            airGLogger.d("-+-+-+ add one session failed", null);
        }

        if (IMSessionsDataHelper.getInstance(this).doesSessionExist(conversationId)) {
            airGLogger.d("-+-+-+ the session is in DB", null);
            String[] participants = c.getParticipants();
            // A null name leaves the stored conversation name unchanged.
            if(name != null) {
                IMSessionsDataHelper.getInstance( this).updateConversationName(
                        conversationId, name);
            }
            getParticipantData(conversationId, participants, null, null, null, true, null, true);

        } else {
            airGLogger.d("-+-+-+ the session is NOT in DB", null);
            result = false;
        }
        return result;
    }

    private int getNumActiveParticipants(String conversationId) {
        // -1 means the participant cursor was null, as distinct from 0 active participants.
        int nActives = -1;
        IMSessionsDataHelper helper = IMSessionsDataHelper.getInstance(this);
        Cursor participantCur = helper.getParticipants(conversationId);
        if(participantCur != null) {
            nActives = 0;
            if (participantCur.moveToFirst()) {
                do {
                    if(helper.isParticipantActive(participantCur)) {
                        nActives++;
                    }
                } while (participantCur.moveToNext());
            }
            airGCursor.CloseCursor(participantCur);
        }
        return nActives;
    }


    //filter message if the user is Blocked and it is a one-on-one message to this user
    public boolean filterBlockedOneToOneMessages(String from, String conversationId) {
        boolean isBlocked = false;

        //if this isn't a self message
        if (!mUserId.equals(from)) {

            HooktContact contact = ContactDataHelper.getInstance(CommunicationService.this).getHooktContactById(from);
            if (contact != null && contact.isBlocked()){
                //only filter if there is only one person.
                int numberOfActivePerson = IMSessionsDataHelper.getInstance(CommunicationService.this).getActiveParticipantCount(conversationId);
                if (numberOfActivePerson == 1) {
                    airGLogger.v("filterBlockedOneToOneMessages isBlocked=" + contact.isBlocked() + " userId="+ from +" conversationId="+ conversationId, DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    isBlocked = true;
                }
            }
        }

        return isBlocked;
    }

    protected String getMessageImagePhotoDirectory() {
        // Message images are stored under the storage manager's "msg" directory.
        return mStorageManager.getDirectory("msg");
    }

}
