/*
 * Runs low-priority background work for the communication service on its own message-queue thread.
 * Each message type in its range is either forwarded to a CommunicationService method or handled
 * here. Profile-photo messages compare the saved or stored download URL with the expected one and
 * with files on disk, and ask the service to download only what is stale or missing. Message-image
 * downloads go to a second worker thread, started when needed, through a task queue keyed by URL.
 * Both threads share that queue and the worker reference under one lock object, and the worker is
 * stopped and joined when this thread's loop ends.
 */
package com.jaldelor.hookt.service;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class BackgroundLowPriorityThread extends BaseMessageProcessThread {

	/**
	 * Values are compared by ordinal with the integer "downloadPriority" of a download request
	 * bundle, so LOW is 0, NORMAL 1 and HIGH 2.
	 */
	public enum PhotoDownloadPriority {
		LOW,
		NORMAL,
		HIGH
	}

	/**
	 * Guards mDownloadTaskQueue and mPhotoDownloadThread, and is the monitor the worker waits on
	 * while the queue is empty; every add calls notifyAll on it.
	 */
	private final Object mPhotoDownloadQueueLock = new Object();
	private PhotoDownloadThread mPhotoDownloadThread=null;
	
	/**
	 * Pending message-image downloads keyed by URL, so a URL is queued at most once. The worker
	 * removes from the tail, so the tail entry runs next and the head entry runs last.
	 */
	private volatile ArrayHash<String, Bundle> mDownloadTaskQueue;
	
	
	/**
	 * The range bounds passed to the base class decide which message types putMessage accepts for
	 * this thread.
	 */
	public BackgroundLowPriorityThread(CommunicationService commService) {
		super(commService, 
				GlobalMessage.BG_LOW_MSG_RANGE_START, 
				GlobalMessage.BG_LOW_MSG_RANGE_END);
		
		setName("hookt.bg.lp");
		mDownloadTaskQueue = new ArrayHash<String, Bundle>();
	}

	/**
	 * Runs on this queue thread, one message at a time; an exception escaping any branch is turned
	 * into an error reply by the base class.
	 */
	@Override
	public void handleMessage(Messenger msger, Bundle msgData, airGMessage parsedMessage) throws SSLException {
		switch(parsedMessage.getType())
		{
		case GlobalMessage.BG_LOW_MSG_GET_PROFILE_PHOTO:
			// The three arrays are passed on unchanged; matching their entries by index is left to
			// the service.
			String[] contactIds = msgData.getStringArray("contactId");
			String[] photoIds =msgData.getStringArray("photoId");
			String[] photoUrls =msgData.getStringArray("photoURL");
			mCommService.downloadContactProfilePhotos(contactIds,photoIds,photoUrls);	
			break;
			
		case GlobalMessage.BG_LOW_MAX_MESSAGE_TRUNCATION:
			mCommService.doMaxHistoryCleanup();
			break;
			
		case GlobalMessage.BG_LOW_MSG_SYNC_CONTACTS:
			mCommService.syncContacts(msger, parsedMessage, msgData);
			break;
			
		case GlobalMessage.BG_LOW_MSG_DOWNLOAD_PHOTO:
			// The worker is started before the task is queued, so a worker that ended is recreated
			// and is then woken by the notify in addDownloadTask.
			startPhotoDownloadThread();
			addDownloadTask(msgData);
			break;
			
		case GlobalMessage.BG_LOW_MSG_DOWNLOAD_PHOTO_BATCH:
			startPhotoDownloadThread();
			addDownloadTaskBatch(msgData);
			break;
			
		case GlobalMessage.BG_LOW_MSG_PROCESS_USER_PROFILE_PHOTO:
			downloadUserProfilePhoto();
			break;
			
		case GlobalMessage.BG_LOW_MSG_FINDING_FRIEND:
			mCommService.findFriend(msger, parsedMessage, msgData);
			break;
			
		case GlobalMessage.BG_LOW_MSG_SEND_USAGE_DATA:
			mCommService.sendUsageAction(msger, parsedMessage, msgData);
			break;
			
		case GlobalMessage.BG_LOW_MSG_PROCESS_CONTACT_PROFILE_PHOTOS:
			checkAndDownloadContactProfilePhoto();
			break;
			
		case GlobalMessage.BG_LOW_MSG_SERVICE_FLURRY:
			String flurryEventName =msgData.getString("event");
			// Events with an undefined name are dropped; each logged event is wrapped in its own
			// session start and end.
			if( airGString.isDefined(flurryEventName) ) {
				airGLogger.v("Log flurry event " + flurryEventName, DebugConfig.DEBUG_TAG_COMM_SERVICE);
				Flurry.sessionStart(mCommService);
				Flurry.serviceEvent(flurryEventName);
				Flurry.sessionEnd(mCommService);
			}
			break;
			
		case GlobalMessage.BG_LOW_MSG_FLURRY_C2DM_REFRESH:
			Flurry.sessionStart(mCommService);
			// A message without "time" reports Long.MAX_VALUE.
			Flurry.c2dmRefreshed(msgData.getLong("time", Long.MAX_VALUE));
			Flurry.sessionEnd(mCommService);
		
			airGLogger.d("<<<<<<< SEND c2dm refreshed to flurry >>>>>>>>>>", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			
			break;
			
		default:
			// Types that pass the range check but are not listed here are only logged; no reply is
			// sent.
			airGLogger.e("Invalid message type " + parsedMessage.getType() + " for queue "+getName());
			break;
		}		
	}

	/**
	 * Asks for a new download of the signed-in user's profile photo when the saved photo belongs
	 * to another user, the saved URL differs from the one built from the current photo id, or the
	 * file is gone. Returns early when there is no photo id or storage is not mounted.
	 */
	private void downloadUserProfilePhoto() {
		String photoID = SessionPreferences.getUserProfilePhotoId(mCommService);
		if( ! airGString.isDefined(photoID)){
			return;
		}
		String userID = mCommService.getSignedInUserId();
		String oldPhotoURL = SessionPreferences.getUserProfilePhotoUrl(mCommService);
		String oldPhotoURI = SessionPreferences.getUserProfilePhotoUri(mCommService);
		
		// A saved URI whose text lacks the signed-in user id counts as another account's photo.
		// Its file is deleted, the saved URL and URI are cleared, and oldPhotoURL is nulled so the
		// URL check below cannot match and a download follows.
		if (oldPhotoURI != null && !oldPhotoURI.contains(userID)){
        	airGLogger.v("PROFILE PHOTO URI does not have USERID", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        	//delete all old profile photo and reset!
        	oldPhotoURL = null;
        	
        	URI srcProfilePhotoURI = URI.create(oldPhotoURI);
            if (srcProfilePhotoURI != null) {
                String photoPath = srcProfilePhotoURI.getPath();
                if (photoPath != null) {
                    File oldProfileF = new File(photoPath);
                    if (  oldProfileF!=null && oldProfileF.exists() ){
                    	if (oldProfileF.delete()){
                    		airGLogger.v("OLD PROFILE PHOTO is DELTEDED",DebugConfig.DEBUG_TAG_COMM_SERVICE);                    	}
                    	
                    }
                }
            }
        	
        	SessionPreferences.setUserProfilePhoto(mCommService, photoID, null, null);
        } 
		
		// Built only from the photo id and the fixed profile size, so the same id always yields
		// the same URL and can be compared with the saved one.
		String URL = CommunicationService.constructRelativeDownloadImageUrl(
				GlobalMessage.DownloadImageType.PROFILE, 
				photoID,
				CommunicationService.PROFILE_PHOTO_DOWNLOAD_SIZE,
				CommunicationService.PROFILE_PHOTO_DOWNLOAD_SIZE);
		
		
			
		//if we have exactly the same URL, then we don't need to download again!
		if (URL.equals(oldPhotoURL) && AppHelper.userProfilePhotoExists(mCommService)) {
			airGLogger.v("PROFILE PHOTO exists!", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}
		
		if(!StorageManager.isStorageMounted()){
			airGLogger.e("Give up download PROFILE PHOTO, storage is not mounted", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}
		
		airGLogger.v("Downloading  PROFILE PHOTO .....", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		mCommService.downloadUserProfilePhoto(URL, photoID);
		
	}

	/**
	 * Compare the photoURL in database and check if the file is existed or not.
	 * If the photo does not exists then download it.
	 */
	private void checkAndDownloadContactProfilePhoto() {
		// Checked before the query so no cursor is opened offline; it is checked again for each
		// row because the loop can outlast the connection.
		if( ! mCommService.hasNetworkService() ){
			airGLogger.v("NO NETWORK SERVICE, abort checkAndDownloadContactProfilePhoto",DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}
		
		
		Cursor contactPhotoCursor = ContactDataHelper.getInstance(mCommService).getContactPhotos();
		if (contactPhotoCursor == null) {
			airGLogger.e( "checkAndDownloadContactProfilePhoto: contactPhotoCursor is null", DebugConfig.DEBUG_TAG_COMM_SERVICE );
			return;
		}
		
		try {
			// The finally block closes the cursor on this and every other early return.
			if (!contactPhotoCursor.moveToFirst()) {
				airGLogger.v( "checkAndDownloadContactProfilePhoto: contactPhotoCursor is empty", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				return;
			}

			int idxContactId = contactPhotoCursor.getColumnIndex("contactId");
			int idxPhotoId = contactPhotoCursor.getColumnIndex("photoId");
			int idxUrl = contactPhotoCursor.getColumnIndex("photoURL");
			
			do {
				if( ! mCommService.hasNetworkService() ){
					airGLogger.v("NO NETWORK SERVICE, abort checkAndDownloadContactProfilePhoto",DebugConfig.DEBUG_TAG_COMM_SERVICE);
					return;
				}
				
				// Shutdown or account deletion ends the scan at the next row; downloads already
				// requested are not recalled.
				if (mCommService.isShuttingDown() || mCommService.isDeletingAccount()) {
					return;
				}
				
				String contactId = contactPhotoCursor.getString(idxContactId);
				String photoId = contactPhotoCursor.getString(idxPhotoId);
				String url = contactPhotoCursor.getString(idxUrl);
				
				if ( ! airGString.isDefined(photoId) ) {
					airGLogger.e("NULL photoId in contactPhoto table for contact "+contactId, DebugConfig.DEBUG_TAG_COMM_SERVICE);
					// In a do-while, continue jumps to moveToNext, so only this row is skipped.
					continue;
				}

				String expectedURL = CommunicationService.constructRelativeDownloadImageUrl(GlobalMessage.DownloadImageType.PROFILE, photoId,
						CommunicationService.PROFILE_PHOTO_DOWNLOAD_SIZE,
						CommunicationService.PROFILE_PHOTO_DOWNLOAD_SIZE);

				//if the current photoURL not equal to the expected photoURL
				//Or the saved photo is not exists
					//then download it
				if (!expectedURL.equals(url) || !AppHelper.contactProfilePhotoExists(mCommService, mCommService.mStorageManager.getContactProfileImageUri(contactId)) ) {
					mCommService.downloadContactPhoto(contactId, expectedURL, photoId);
					try {
						// One-millisecond pause between download requests; an interruption here is
						// ignored.
						Thread.sleep(1);
						} catch (Exception e) {
					}
				}

			} while (contactPhotoCursor.moveToNext());
		}
		finally{
			airGCursor.CloseCursor(contactPhotoCursor);
		}
	}
	
	/**
	 * Called from the base class's run finally block, so the worker is stopped and joined whenever
	 * this queue thread ends.
	 */
	@Override
	public void onThreadStop(){
		stopPhotoDownloadThread();
	}
	
	/**
	 * Creates a new worker when none exists or the previous one has ended, for example after
	 * stopPhotoDownloadThread; a live worker is reused.
	 */
	private void startPhotoDownloadThread() {
		synchronized(mPhotoDownloadQueueLock) {
			if(mPhotoDownloadThread == null || ! mPhotoDownloadThread.isAlive() ) {
				mPhotoDownloadThread = new PhotoDownloadThread();
				mPhotoDownloadThread.start();
			}
		}
	}
	
	/**
	 * Sets the stop flag, aborts any HTTP request in progress and wakes a waiting worker, all
	 * under the lock. The join comes after the lock is released because the worker must take the
	 * lock again to return from wait; joining while holding it would block both threads. Tasks
	 * still queued stay in the queue.
	 */
	protected void stopPhotoDownloadThread() {
		synchronized(mPhotoDownloadQueueLock) {
			if (mPhotoDownloadThread==null ||! mPhotoDownloadThread.isAlive())
				return;
			mPhotoDownloadThread.mTerminate = true;
			mPhotoDownloadThread.abortRequest();
			mPhotoDownloadQueueLock.notifyAll();	//wake up download thread
		}
		try {
			mPhotoDownloadThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sole consumer of mDownloadTaskQueue. It holds the lock only while taking a task and runs the
	 * network work outside it, so producers can keep adding tasks during a download.
	 */
	private class PhotoDownloadThread extends Thread {
		private boolean mTerminate = false;
		/**
		 * Set while a download runs so abortRequest, called from another thread, can cancel it;
		 * null between downloads.
		 */
		private HttpGet mCurrentRequest = null;
		
		public void abortRequest(){
			
			try {
				if (mCurrentRequest != null) {
					mCurrentRequest.abort();
				}				
			} catch (Exception e) {
				airGLogger.e("About download photo tesk error "+e.toString());
			}
		}
		
		@Override
		public void run(){
			setName("bg_photo_download");
			
			// Each pass either takes the tail task or waits for notifyAll, then loops to check the
			// stop flag and the queue again.
			while(mTerminate == false) {
				Bundle currentTask = null;
				synchronized(mPhotoDownloadQueueLock) {
					if(mDownloadTaskQueue.size() > 0) {
						currentTask = mDownloadTaskQueue.removeAtIndex(mDownloadTaskQueue.size()-1);
					}
					else if (mTerminate == false) {
						try {
							mPhotoDownloadQueueLock.wait(); // await for work
						} catch (InterruptedException e) {
						}
					}
				}
				
				if(currentTask != null) {
						processDownloadingTask(currentTask);
				}
			}
			
			airGLogger.d("!!!! photo download thread is stopped !!!!", DebugConfig.DEBUG_TAG_COMM_SERVICE);			
		}
		
		@SuppressWarnings("deprecation")
		private void processDownloadingTask(Bundle downloadTask) {
			if(downloadTask == null) {
				return;
			}
			
			try	{
				String url = downloadTask.getString("url");
				// The service adds the host name to the queued URL before the request is built.
				url = mCommService.addHostNameToPhotoUrl(url);
				
				int downloadType = downloadTask.getInt("downloadPhotoType");
				
				if(downloadType!= GlobalMessage.DownloadImageType.MESSAGE.ordinal() ) {
					airGLogger.w("Unhandled photo download type");
					return;
				}
				String destFileNameWithOutExt = downloadTask.getString("messageId");
				String saveDir = mCommService.getMessageImagePhotoDirectory();
				
				// For example, messageId "m1" and directory D give "file:" followed by D and
				// "m1.jpg"; if that file exists, no download runs and the ready broadcast is sent
				// at once.
				String downloadedPhotoPath = "file:"+saveDir+destFileNameWithOutExt+".jpg";
				if( airGFile.fileExists(downloadedPhotoPath) ){
					airGLogger.v("  processDownloadingTask: image exists " + url, new String[] { "asyndownload" });
					
					String sessionId = downloadTask.getString("sessionId");
					broadcastImageMessagePhotoReady(sessionId, destFileNameWithOutExt, downloadedPhotoPath);
					return;
				}
				
				// Stored before the blocking download so a stop from another thread can abort it.
				mCurrentRequest = new HttpGet(url);
				URI downloadedPhotUri = AppHelper.DownloadImage(mCommService.getHttpClient(),
															mCurrentRequest,
				                                            saveDir, destFileNameWithOutExt, true);
				mCurrentRequest = null;
				// A null URI means the download failed; the task is dropped, not queued again.
				if ( downloadedPhotUri==null  )	{
					airGLogger.e("download photo failed",new String[]{"asyndownload"});
					return;
				}
				airGLogger.v("  processDownloadingTask: image downloaded " + url, new String[] { "asyndownload" });
				
				if(downloadType == GlobalMessage.DownloadImageType.MESSAGE.ordinal() ) {
					String messageId = downloadTask.getString("messageId");
					String sessionId = downloadTask.getString("sessionId");
					int affectedRow = IMMessagesDataHelper.getInstance(mCommService).updateImageMessage(messageId, downloadedPhotUri.toString(), url);
					// With no message row updated, the file would be referenced by no message, so
					// it is deleted and no broadcast is sent.
					if(affectedRow == 0) {
						 airGFile.deleteFile(downloadedPhotUri.toASCIIString());
						 airGLogger.w("Unabel to update image message. Delete downloaded photo.", new String[] { "asyndownload" });
					}
					else {
						broadcastImageMessagePhotoReady( sessionId, messageId, downloadedPhotUri.toASCIIString() );
					}
				}
			} catch(Exception e) {
				airGLogger.e("processDownloadingTask error "+e.toString());
			}
			finally{
				// Cleared on every exit path so abortRequest does not act on a finished request.
				mCurrentRequest=null;
			}
		}
		
		/**
		 * Tells listeners through the service broadcast which session and message now have a local
		 * image, and where it is.
		 */
		private void broadcastImageMessagePhotoReady(String sessionId, String messageId, String photoUri) {
			Bundle msgReadyData = new Bundle();
			msgReadyData.putString("sessionId", sessionId);
			msgReadyData.putString("messageId", messageId);
			msgReadyData.putString("uri", photoUri);
			ServiceHelper.broadcastMessage(mCommService, GlobalMessage.MSG_IMAGE_MESSAGE_PHOTO_READY, msgReadyData);
		}
	}
	
	/**
	 * Queues one task per JSON string in the "value" list, all sharing the bundle's "sessionId"; a
	 * batch without a defined sessionId is rejected. New and already queued URLs both end at the
	 * tail, so the latest batch runs first and its last entry runs before its first. Returns true
	 * whenever the list is present, even if some entries fail to parse.
	 */
	private boolean addDownloadTaskBatch(Bundle downloadTask) {
		if(downloadTask == null) {
			return false;
		}
		
		boolean addedTask = false;
		
		synchronized(mPhotoDownloadQueueLock) {	
			try {
				ArrayList<String> taskJSONStringList = downloadTask.getStringArrayList("value");
				
				if(taskJSONStringList != null) {
					String sessionId = downloadTask.getString("sessionId");
					if( ! airGString.isDefined(sessionId) ) {
						airGLogger.w("addDownloadTaskBatch: sessionId is not defined");
						return false;
					}
					
					int taskNum = taskJSONStringList.size();
					
					String tag = "asyndownload";
					
					airGLogger.v("  ", new String[] { tag });
					
					for(int index = 0; index < taskNum; ++index) {
						try {
							JSONObject theTask = new JSONObject(taskJSONStringList.get(index));
							if(theTask != null) {
								String theURL = theTask.optString("url", null);
								if(airGString.isDefined(theURL)) {							
									// An already queued URL keeps its existing bundle, messageId
									// included, and is only moved to the tail to run sooner.
									if(mDownloadTaskQueue.containsKey(theURL)) {
										Bundle existedTask = mDownloadTaskQueue.remove(theURL);
										mDownloadTaskQueue.put(theURL, existedTask);
										airGLogger.v("addDownloadTaskBatch: MOVE to front " + theURL, new String[] { tag });
										continue;
									}
									else {
										Bundle task = new Bundle();
										// getString throws when "messageId" is missing; the catch
										// below skips that entry and the loop goes on.
										task.putString("messageId", theTask.getString("messageId"));
										task.putString("sessionId", sessionId);
										task.putString("url", theURL);
										mDownloadTaskQueue.put(theURL, task);
										
										airGLogger.v("addDownloadTaskBatch: ADD to front " + theURL, new String[] { tag });
									}
								}
								else {
									airGLogger.w("null url");
								}
							}
						} catch (Exception e) {
							airGLogger.e(e.toString());
						}
					}
					
					addedTask =  true;
				}
				else {
					airGLogger.w("null DownloadTaskBatch");
				}
			}
			finally {
				// Notifies even on an early return or an exception, so the worker always checks
				// the queue again.
				mPhotoDownloadQueueLock.notifyAll();
			}
		}
		
		return addedTask;
	}
	
	/**
	 * Queues one download bundle keyed by its "url". A new URL with LOW priority goes to the head
	 * and runs after everything else; any other value, including a missing priority read as -1,
	 * goes to the tail and runs next. An already queued URL is replaced and moved to the tail only
	 * when the new request is HIGH; otherwise the new request is dropped.
	 */
	private boolean addDownloadTask(Bundle downloadTask) {
		if(downloadTask == null) {
			return false;
		}
		
		synchronized(mPhotoDownloadQueueLock) {	
			try {
				// default giving normal priority to a task if has no priority proivded.
				int priority = -1;
				if( downloadTask.containsKey("downloadPriority") ) {
					priority = downloadTask.getInt("downloadPriority"); 
				}
				
				String photoUrl = downloadTask.getString("url");
				
				if(photoUrl == null) {
					airGLogger.w("PhotoDownloadThread null photoUrl");
					return false;
				}
				else { // check if the url already in the queue
					if(mDownloadTaskQueue.containsKey(photoUrl)) {
						if( priority == PhotoDownloadPriority.HIGH.ordinal() ){	//if the new URL equal old URL, check the download prioity, if it is high, then raise it
							mDownloadTaskQueue.remove(photoUrl);
							mDownloadTaskQueue.put(photoUrl, downloadTask);
							airGLogger.v("  addDownloadTask: move HIGH P to front " + photoUrl, new String[] { "asyndownload" });
						}

						return false;
					}
				}
				
				if(priority == PhotoDownloadPriority.LOW.ordinal() ) {
					mDownloadTaskQueue.putHead(photoUrl, downloadTask); // insert to head of the queue for low priority task
					airGLogger.v("  addDownloadTask: put LOW P at head " + photoUrl, new String[] { "asyndownload" });
				}
				else {
					airGLogger.v("  addDownloadTask: put HIGH/NORM P at tail " + photoUrl, new String[] { "asyndownload" });
					mDownloadTaskQueue.put(photoUrl, downloadTask);
				}
			} finally {
				mPhotoDownloadQueueLock.notifyAll();
			}
		}
		
		return false;
	}
}
