/*
 * Runs one blocking sync of the signed-in user's data against a server summary request and applies
 * the result to local storage. The constructor snapshots the local conversation IDs into
 * mDBSessionHash. doSync then sends a single summary request carrying the stored sync tokens, and
 * applies profile, contacts, conversations, messages, user options, invite strings and status in a
 * fixed order; profile, contact, conversation and message tokens are saved only when their part
 * reports success. Conversation processing fills mServerSessionHash, which message processing and
 * the removal of conversations the server no longer lists both read afterwards. Outcomes reach the
 * rest of the app as broadcasts and as messages forwarded to the service's main handler, and
 * polling restarts after a successful summary.
 */
package com.jaldelor.hookt.service;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Pair;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.immessage.IMSessionMessage;
import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.model.Conversation;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.GetConversationsAdapter;
import com.jaldelor.hookt.serverapi.GetMessagesAdapter;
import com.jaldelor.hookt.serverapi.GetUserSummaryAdapter;
import com.jaldelor.hookt.serverapi.InvalidUserException;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import java.security.InvalidParameterException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.json.JSONArray;

/**
 * Built with the communication service, a dispatcher and an API token. doSync makes its network
 * requests and database work on the calling thread and returns only when they are done.
 */
public class DataSyncHandler
{
	/**
	 * Handed as the first argument to the airGLogger.d calls that trace per-conversation detail;
	 * it is a compile-time false constant here.
	 */
	private static final boolean SUPER_VERBOSE = false;
     
	private Dispatcher mDispatcher;
	/**
	 * Sent with every dispatcher request this class makes: the summary, the active conversation
	 * list and the full message download.
	 */
	private String mApiToken;
	
	/**
	 * Attempt count for getActiveChats and downloadAllMessages. With 2, each request is tried at
	 * most twice before the method gives up, returning null or downloading nothing.
	 */
	private static final int RETRY_TIMES = 2;

	// <sessionId, <"", session display name>>
	private HashMap<String, Pair<String, String>> mDBSessionHash = null;
	/**
	 * Keyed by conversation ID. processConversationsData puts every summary conversation that has
	 * an ID here. processMessageData later reads it for unread counts and receipts, and
	 * deleteInactiveIMs reads it to decide which local conversations are gone.
	 */
	private HashMap<String, Conversation> mServerSessionHash = new HashMap<String, Conversation> ();
	private CommunicationService mCommService = null;
	
	/**
	 * The local snapshot is taken here, once, so mDBSessionHash reflects the database at
	 * construction time and not at the time doSync runs.
	 */
	protected DataSyncHandler(CommunicationService commService, Dispatcher dispatch, String apiToken)
	{
		mCommService = commService;
		mDispatcher = dispatch;
		mApiToken = apiToken;

		fillDBSessionHash ();
	}
	
	/**
	 * Maps every row of getAllConversations to a pair of an empty string and the row's session
	 * name. If sessionId is repeated, the last row wins. A null or empty cursor leaves the map
	 * empty, and then every server conversation is classified as new.
	 */
	private void fillDBSessionHash () 
	{
		mDBSessionHash = new HashMap<String, Pair<String, String>> ();
		Cursor sessions = IMSessionsDataHelper.getInstance(mCommService).getAllConversations();
		
		if (sessions != null && sessions.moveToFirst())
		{
			do
			{
				final String sessionId = airGCursor.getStringFromCursor(sessions, "sessionId"); 
				final String sessionName = airGCursor.getStringFromCursor(sessions, "sessionName");
    			mDBSessionHash.put(sessionId, new Pair<String, String> ("", sessionName));
			}
			while (sessions.moveToNext());
		}
		// Reached on every path, including a null cursor, so the cursor is handed to CloseCursor
		// whichever branch ran.
		airGCursor.CloseCursor(sessions);
	}
	
	/**
	 * perform synchronous data sync request
	 */
	public boolean doSync ()
	{
		// Stays false unless sendAdapter reports success. Even after a successful summary, the
		// shutdown check below makes the method return false.
		boolean syncSucceed = false;
		
		try
		{
			final long syncStartTime = System.currentTimeMillis();
			
			// The outer finally resets this flag, so it is cleared whether the method returns
			// normally, hits one of the caught exceptions, or lets an unchecked exception escape.
			mCommService.setIMSessionsSyncStatus(true);
			SessionPreferences.setImageMangerHostname(mCommService, null);
            
            // this start time is based on before the summary call starts
            final long summaryStart = System.currentTimeMillis();
            
			// Each stored hash and token goes out with the summary request. The phase handlers
			// save the replacement tokens the summary returns, and the next doSync reads those
			// back here.
			final String twitterInvitesStringsHash = SessionPreferences.getTwitterInvitesHash(mCommService);
			final String smsInvitesStringsHash = SessionPreferences.getSMSInvitesHash(mCommService);
			// get the current sync tokens
            final String messageSyncToken = SessionPreferences.getMessageSyncToken(mCommService);
            final String profileSyncToken = SessionPreferences.getProfileSyncToken(mCommService);
            final String contactSyncToken = SessionPreferences.getContactSyncToken(mCommService);
            final String sessionSyncToken = SessionPreferences.getSessionSyncToken(mCommService);            
            final String statusToken = SessionPreferences.getStatusToken(mCommService);
            final String statusIgnoresToken = SessionPreferences.getStatusIgnoresToken(mCommService);
            airGLogger.e("Current Tokens:\nMsg: %s\nProfile:%s\nContacts: %s\nSessions: %s\n Status: %s\n StatusIgnores: %s\n", messageSyncToken,
            		profileSyncToken, contactSyncToken, sessionSyncToken, statusToken, statusIgnoresToken);
            
		    final GetUserSummaryAdapter summaryOfAll = new GetUserSummaryAdapter(twitterInvitesStringsHash, smsInvitesStringsHash,
		    			messageSyncToken, profileSyncToken, contactSyncToken, sessionSyncToken, statusToken, statusIgnoresToken);
		    // Read before the request only for logging; processMessageData is where the new value
		    // gets stored.
		    long lastSyncMsgCreatedDate = mCommService.getLastSyncMsgPostDate();
		    airGLogger.d("Data sync lastSyncMsgCreatedDate=" + lastSyncMsgCreatedDate, DebugConfig.DEBUG_TAG_COMM_SERVICE);
	    	airGLogger.logToFileWithTimeStamp("--DataSyncHandler: Data sync lastSyncMsgCreatedDate=" + lastSyncMsgCreatedDate);
		    
		    // sendAdapter may throw the three exception types caught below. A plain false return
		    // leads to the deprecation or failure branches instead.
		    syncSucceed = mDispatcher.sendAdapter(summaryOfAll, mApiToken);
		    

		     if (syncSucceed)
		     {
		    	 // try/finally makes sure the good-sync times and the poll restart happen even
		    	 // when a phase throws, for example the RuntimeException from hasMissingMessages
		    	 // or the InvalidParameterException from the handlers. Such an exception still
		    	 // leaves doSync, because only three checked types are caught. Phase order
		    	 // matters: phase 2 fills serverContactsHash, and the full session path reads it
		    	 // to tell contacts from strangers. The delta path passes null, so each
		    	 // participant is checked against the database instead.
		    	 try 
		    	 {
			    	// Chooses between delta and full conversation handling in phase 3, and is
			    	// passed to the profile and contact handlers.
			    	final boolean deltaSummary = summaryOfAll.isDelta();
			    	
			    	//  Contacts : <hooktid , Contact>
			    	final HashMap<String, Contact> serverContactsHash = new HashMap<String, Contact>();
	
			         //// PHASE 1: handle profile summary data ///////////////////////////////////////////	
			        handleSummaryProfileData (deltaSummary, summaryOfAll);

					//// PHASE 2:  handle contact summary data  ////////////////////////////////////////
				 	boolean needNewContactScan = handleSummaryContactData (deltaSummary, summaryOfAll, serverContactsHash);
				 	
				 	//// PHASE 3:  handle session summary data  ////////////////////////////////////////
			        if (deltaSummary)
			        	processDeltaSessionsSummary (summaryOfAll);
			        else
			        	processFullSessionsSummary (summaryOfAll, serverContactsHash);
			            
			        //// PHASE 4:  handle message summary data  ////////////////////////////////////////
			        processMessageSummary (summaryOfAll);
		            
			       ////////////PHASE 5: process user profile settings ///////////////////////////////
			        processUserProfileOptions (summaryOfAll); // todo: should there be an info to front end to relect the failure of this part?
	            
			       // save the summary result ...
			        mCommService.processUserDetailsAdapterResult(null, summaryOfAll);
			        
			        ///////////PHASE 6: process user pending updates (display name, status, ...)
			        mCommService.processUserPendingUpdates(summaryOfAll);
	        
	               //////////// PHASE 7: process the invite strings data //////////////////////
	               processInviteStringsData(summaryOfAll);
	               
	               // run profile photo check before contact scan
	               fireProfilePhotoCheck ();
	              
	               ///////////// PHASE 7: Phone book & Android Id contacts scan ////////////////
	               fireContactScan (needNewContactScan);
	              
	               //////////// PHASE 8: Process status data ///////////////////////////////////////
	              mCommService.processStatusList(summaryOfAll.getStatusList(), summaryOfAll.getNewStatusToken());
		    	 }
		    	 finally
		    	 {
		    		 // summaryStart was taken before the request was sent, so both stored start
		    		 // times cover the period in which the summary was being fetched and applied.
		    		 airGLogger.d(" ++++  summary is done, start polling thread", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		    		 mCommService.setLastGoodSyncStartTime(summaryStart);
		    		 mCommService.setLastGoodPollStartTime(summaryStart);
		    		 airGLogger.logToFileWithTimeStamp("--DataSyncHandler: ++++  summary is done, start polling thread");
		    		 mCommService.startPollThread(true);  // do polling immediately to catch up upcoming messages
		    		 // The poll error flag is cleared only after the poll thread has been started.
		    		 mCommService.setLastPollHasError(false);
		    	 }
		     }
		     else if (summaryOfAll.isDeprecated())	
		     {
		    	 // The deprecation text from the summary is stored under the key "nosoupforyou"
		    	 // and broadcast with code -666, so receivers must read the same key. syncSucceed
		    	 // stays false here.
		    	 final Bundle bundle = new Bundle();
		    	 bundle.putString("nosoupforyou", summaryOfAll.getDeprecationMessage());
		    	 ServiceHelper.broadcastMessage(mCommService, -666, bundle);
		    	 airGLogger.w("Service deprecated. Please upgrade (or no soup for you!)");

		     }
		     else
		     {
		    	 if (summaryOfAll.isDeprecated())
		    	 {
			    	 final Bundle bundle = new Bundle();
			    	 bundle.putString("nosoupforyou", summaryOfAll.getDeprecationMessage());
			    	 ServiceHelper.broadcastMessage(mCommService, -666, bundle);
		    	 }
		    	 else
		    	 {
			    	 // Generic failure: the request returned false without throwing and without
			    	 // any deprecation data.
			    	 ServiceHelper.broadcastMessage(mCommService, GlobalMessage.MSG_DATA_SYNC_FAILED, null);
			    	 airGLogger.w("+++++ summary adapter retrieve FAILED +++++", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			    	 airGLogger.logToFileWithTimeStamp("--DataSyncHandler: +++++ summary adapter retrieve FAILED +++++ ");
		    	 }
		     }	
		     
		     // If we're shutting down just break out & return.
		     if (mCommService.isShuttingDown())
		     {
		    	 // This check runs after both the success and the failure branches. Returning
		    	 // false here skips MSG_SYNC_COMPLETE even after a successful summary, but the
		    	 // finally below still runs.
		    	 airGLogger.d("+++++ shutting down => about syncing ++++", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		    	 return false;
		     }
		     else
		     {
		    	 // Also broadcast after a failed summary, as long as nothing was thrown and the
		    	 // service is not shutting down.
		    	 ServiceHelper.broadcastMessage(mCommService, GlobalMessage.MSG_SYNC_COMPLETE, null);
	
			     //TODO review exception handling here
			     airGLogger.v("++++++++++ broadcast MSG_SYNC_COMPLETE +++++++++ total time = " + (System.currentTimeMillis() - syncStartTime), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		     }
	  	}
		catch (InvalidUserException e)
		{
	    	// When the request itself throws, syncSucceed is still false, so the method returns
	    	// false after the auth error is forwarded.
	    	airGLogger.logToFileWithTimeStamp("--DataSyncHandler: FAILED InvalidUserException +++++ ");
			airGLogger.e(e.toString());
			ServiceHelper.forwardAuthErrorMessage(mCommService);
	    }
		catch (NetworkServiceException e)
		{
	    	airGLogger.logToFileWithTimeStamp("--DataSyncHandler: FAILED NetworkServiceException +++++ ");
			// Network failure is reported to listeners as a missing connection and the method
			// returns false.
			ServiceHelper.broadcastMessage(mCommService, GlobalMessage.MSG_NO_NETWORK_CONNECTION, null);
			airGLogger.e(e.toString());
		}
		catch (SSLException e)
		{
	    	airGLogger.logToFileWithTimeStamp("--DataSyncHandler: FAILED SSLException +++++ ");
			// TLS failures get their own broadcast, separate from general network errors.
			ServiceHelper.broadcastMessage(mCommService, GlobalMessage.MSG_SSL_CONNECTION_ERROR, null);
			airGLogger.e(e);
		}
		finally
		{
	    	// Runs on every exit, including shutdown returns and escaping unchecked exceptions.
	    	mCommService.setIMSessionsSyncStatus(false);
			airGLogger.v("\n-\t\t\t\t\t-", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.v("<<<<< DataSnc finished >>>>>\n-\t\t\t\t\t-", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		    airGLogger.logToInternalDebugFile(mCommService, " <<<<< DataSnc finished >>>>>");
		}
	
		return syncSucceed;
	}

	/**
	 * Throws the unchecked InvalidParameterException when the summary did not succeed; nothing in
	 * doSync catches it. A delta summary with no profile keeps the stored profile and only saves
	 * the new profile token. Every other case (a full summary, or a delta carrying a profile) goes
	 * through processUserProfileAdapterResult. The token is saved only when that returns true in
	 * its second element, so a failed update leaves the old token to be sent again.
	 */
	private void handleSummaryProfileData (final boolean deltaSummary, final GetUserSummaryAdapter summaryOfAll)
	{
        if(!summaryOfAll.isSuccess())
        {
            throw new InvalidParameterException("handleSummaryProfileData: userSummaryAdapter failed!");
        }
        
        if (deltaSummary && !summaryOfAll.hasProfile())
        {
        	if (!deltaSummary && !summaryOfAll.hasProfile())
        	{
        		airGLogger.e("=== Invalid USER PROFILE SYNC data", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
        	}
        	else
        	{
        		// no profile, keep existing profile. save sync token
        		SessionPreferences.setProfileSyncToken(mCommService, summaryOfAll.getNewProfileSyncToken());
        	}
        }
        else
        {
	        // Only the Boolean half of the returned pair is read here; it reports whether the
	        // profile was applied.
	        final Pair<Bundle, Boolean> updateProfilePair = mCommService.processUserProfileAdapterResult(summaryOfAll);              
         	if (updateProfilePair.second.booleanValue())
         	{
         		final boolean saveProfileSyncTokenResult = SessionPreferences.setProfileSyncToken(mCommService, summaryOfAll.getNewProfileSyncToken());
         		airGLogger.d(" ++####++ PROFILE SYNC updated, new TOKEN = " + summaryOfAll.getNewProfileSyncToken() + " updated=" + saveProfileSyncTokenResult, 
        				DebugConfig.DEBUG_TAG_COMM_SERVICE);
         	}
         	else
         	{
         		airGLogger.e(" ++####++ PROFILE SYNC update has ERROR", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
         		
         	}
        }
	}
	
	
	
	/**
	 * Returns true only when processUserContactResults ran and asked for a rescan in its first
	 * element, and it fills outputServerContactsHash through that call. A delta without contacts
	 * just saves the contact token, without touching the ignore lists or the status-ignores token.
	 * Otherwise both ignore lists are processed. The contact and status-ignores tokens are then
	 * saved together only when the contacts and both ignore lists succeeded.
	 */
	private boolean handleSummaryContactData (final boolean deltaSummary, 
			final GetUserSummaryAdapter summaryOfAll, final HashMap<String, Contact> outputServerContactsHash)
	{
		boolean needNewScan = false;	
		if (!summaryOfAll.isSuccess())
        {
            throw new InvalidParameterException("handleSummaryProfileData: userSummaryAdapter failed!");
        }
		
	 	if (deltaSummary && !summaryOfAll.hasContacts())
	 	{
	 		if (!deltaSummary && !summaryOfAll.hasContacts())
	 		{
	 			airGLogger.e("=== Invalid CONTACT SYNC data", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
	 		}
	 		else
	 		{
	 			SessionPreferences.setContactSyncToken(mCommService, summaryOfAll.getNewContactSyncToken());
	 		}
	 	}
	 	else
	 	{
	         // Local contacts, passed to processUserContactResults for comparison with the server
	         // list.
	         final HashMap<String, Contact> dbContactsHash = ContactDataHelper.getInstance(mCommService).getAllContactsHashWithoutUserHash();
	         Pair<Boolean, Boolean> updateContactResult;
	         if (summaryOfAll.getContactCount() < 0)
	         {
	        	 airGLogger.d(" +++ handleSummaryContactData NO CONTACT DATA in SUMMARY, skip...", DebugConfig.DEBUG_TAG_COMM_SERVICE);
	        	 // no contact data in adapter
	        	 updateContactResult = new Pair<Boolean, Boolean>(false, true);
	         }
	         else
	         {
		         updateContactResult = mCommService.processUserContactResults(summaryOfAll, dbContactsHash, outputServerContactsHash);
                 needNewScan = updateContactResult.first.booleanValue();
	         }
             boolean ignoreProcessResult = processIgnoresData(summaryOfAll);
             // The non-short-circuit & makes processStatusIgnoresData run even when
             // processIgnoresData failed.
             ignoreProcessResult =  ignoreProcessResult & processStatusIgnoresData(summaryOfAll);
             
             if (updateContactResult.second.booleanValue() && ignoreProcessResult)
             {
             	boolean saveContactSyncTokenResult = SessionPreferences.setContactSyncToken(mCommService, summaryOfAll.getNewContactSyncToken());
             	// & again, so the status-ignores token is written even if the contact token write
             	// returned false. The combined result is only logged.
             	saveContactSyncTokenResult = saveContactSyncTokenResult &
             		SessionPreferences.setStatusIgnoresToken(mCommService, summaryOfAll.getNewStatusIgnoresToken());
             	airGLogger.d(" +++ Contact sync updated, Contact SYNC TOKEN SAVED=" + saveContactSyncTokenResult, DebugConfig.DEBUG_TAG_COMM_SERVICE);
             }
             else
             {
             	airGLogger.e(" +++ ERRORS: update contacts=" + updateContactResult.second + " update ignores=" + ignoreProcessResult, DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
             }
	 	}
	 	
	 	return needNewScan;
	}
	
	/**
	 * Applies the summary's messages, collecting new messages per conversation ID in
	 * sessionMessageMap. It then optionally downloads all messages, updates unread counts and
	 * receipts from mServerSessionHash, drops messages already read, and posts notifications for
	 * the rest. Returns false when message processing or unread processing failed; the download
	 * and receipt steps do not affect the result.
	 */
	private boolean processMessageData (final GetUserSummaryAdapter summaryOfAll)
	{
		 // User IM states map <sessionId, messages>
		 HashMap<String, ArrayList<IMSessionMessage>> sessionMessageMap = new HashMap<String, ArrayList<IMSessionMessage>>();
		 
		airGLogger.logToFileWithTimeStamp("--DataSyncHandler: ++++  data sync process new messages");
		Pair<Long, Boolean> processMsgResult = mCommService.processIGetMessagesAdapter (summaryOfAll, sessionMessageMap);
		
		final long lastPostTime = processMsgResult.first.longValue();
		boolean noError = processMsgResult.second.booleanValue();
		if (!noError)
			airGLogger.e(" ++####++ MESSAGES sync update has ERROR", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		// Stored even when message processing reported an error.
		mCommService.setLastSyncMsgPostDate(lastPostTime);
		/*
		 *  if any missing messages, go download all messages
		 */
		if (hasMissingMessages (summaryOfAll))
		{
			// With crashOnErrors set, this exception escapes processMessageSummary and doSync, and
			// the message token is not saved.
			if (airGConfig.crashOnErrors())
			{
				throw new RuntimeException("Server error: summary hasMissingMessages");
			}
			
			airGLogger.e("+++++ hasMissingMessages, need to resync ++++", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logToFileWithTimeStamp("--DataSyncHandler: hasMissingMessages, need to resync");
			// Merges the full download into the same map so those messages are notified too.
			// Whether the download succeeded does not change noError.
			downloadAllMessages(sessionMessageMap);
		}
		 
		//PHASE : process UnreadMap
		noError = noError & processUnreadMessageNum(mServerSessionHash);
	
		// batch potrocess message receipt
		IMMessagesDataHelper.getInstance(mCommService).batchProcessMessageReceipt(mServerSessionHash.values());
  
		 //remove read message from sessionMessageMap
	    removeReadMessageFromMsgMap(sessionMessageMap);
		 
		 // post notification into notification line
	    mCommService.notifyNewMessages(sessionMessageMap);
	    
		return noError;
	}
		
	
	/**
	 * With conversations present, the session token is saved only if processConversationsData
	 * succeeded. Passing deltaSummary false there lets it delete local conversations the server no
	 * longer lists. Without conversations the token is saved directly and no deletion runs.
	 */
	private void processFullSessionsSummary (final GetUserSummaryAdapter summaryOfAll, 
			final HashMap<String, Contact> serverContactsHash)
	{
        if(summaryOfAll.hasConversations())
        {
        	if (processConversationsData(summaryOfAll, serverContactsHash, false))
            {
        		final boolean saveSessionSyncTokenResult = SessionPreferences.setSessionSyncToken(mCommService, summaryOfAll.getNewSessionSyncToken());
         		airGLogger.v("+++ FULL CONVERSATION sync updated, session SYNC TOKEN SAVED=" + saveSessionSyncTokenResult);
            }
            else
            {
            	airGLogger.e("====#### ==== FULL processConversationsData has error");
            }
        }
        else
        {
        	final boolean saveSessionSyncTokenResult = SessionPreferences.setSessionSyncToken(mCommService, summaryOfAll.getNewSessionSyncToken());
        	airGLogger.v("+++ FULL CONVERSATION sync NOTHING to update, SYNC TOKEN SAVED=" + saveSessionSyncTokenResult);
        }
	}
	
	/**
	 * Passes no contacts map, so participants are checked against the contact database one by one.
	 * deltaSummary true skips deleteInactiveIMs, so local conversations missing from a delta are
	 * kept.
	 */
	private void processDeltaSessionsSummary (final GetUserSummaryAdapter summaryOfAll)
	{
		if(summaryOfAll.hasConversations())
        {
        	if (processConversationsData(summaryOfAll, null, true))
         	{
         		final boolean saveSessionSyncTokenResult = SessionPreferences.setSessionSyncToken(mCommService, summaryOfAll.getNewSessionSyncToken());
          		airGLogger.v("+++ DELTA CONVERSATION sync updated, session SYNC TOKEN SAVED=" + saveSessionSyncTokenResult, DebugConfig.DEBUG_TAG_COMM_SERVICE);
          	}	
         	else
         	{
        		airGLogger.e("====#### ==== DELTA processConversationsData has error", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
         	}
        }
        else
        {
        	final boolean saveSessionSyncTokenResult = SessionPreferences.setSessionSyncToken(mCommService, summaryOfAll.getNewSessionSyncToken());
	       	airGLogger.v("+++ DELTA CONVERSATION sync Nothing to update, session SYNC TOKEN SAVED=" + saveSessionSyncTokenResult, DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
	}

	/**
	 * Without messages the token is saved at once. With messages, it is saved only when
	 * processMessageData returns true, so a failed pass leaves the old token to be sent again.
	 */
	private void processMessageSummary(final GetUserSummaryAdapter summaryOfAll)
	{
		if (summaryOfAll.hasMessages())
        {
			if (processMessageData(summaryOfAll))
        	{
        		// save message sync token
        		final boolean saveMsgSyncTokenResult = SessionPreferences.setMessageSyncToken(mCommService, summaryOfAll.getNewMessageSyncToken());
        		airGLogger.v("+++ MESSAGES sync updated, message SYNC TOKEN SAVED=" + saveMsgSyncTokenResult, DebugConfig.DEBUG_TAG_COMM_SERVICE);
        	}
			else
			{
         		airGLogger.e("====#### ==== processMessageData has error", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
			}
        }	
		else 
		{
        	final boolean saveMsgSyncTokenResult = SessionPreferences.setMessageSyncToken(mCommService, summaryOfAll.getNewMessageSyncToken());
         	airGLogger.v("+++ MESSAGES sync nothing to update, message SYNC TOKEN SAVED=" + saveMsgSyncTokenResult, DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
	}
	
	/**
	 * Only queues two low-priority requests on the main handler and does not wait for them. doSync
	 * calls it before fireContactScan so these requests are forwarded first.
	 */
	private void fireProfilePhotoCheck ()
	{
	    // Send request to sync profile data
        AppHelper.forwardMessage(mCommService.getMainMessageIn(), GlobalMessage.BG_LOW_MSG_PROCESS_USER_PROFILE_PHOTO, null);
        AppHelper.forwardMessage(mCommService.getMainMessageIn(), GlobalMessage.BG_LOW_MSG_PROCESS_CONTACT_PROFILE_PHOTOS, null);
	}
	
	/**
	 * needAndroidIdScan includes needPhoneBookScan, so the outer test equals needAndroidIdScan.
	 * For example, with the last scan 25 hours ago and no contact change, both are true: the
	 * Android ID scan is queued, and the phone book scan runs only with network. With the last
	 * scan 2 hours ago and a contact change, only the Android ID scan is queued and the stored
	 * scan time is untouched.
	 */
	private void fireContactScan (boolean hasContactChange)
	{
        // only do phone book scan once per day
        boolean needPhoneBookScan = (System.currentTimeMillis() - mCommService.getLastCountactScanTime()) > DateUtils.DAY_IN_MILLIS;
        boolean needAndroidIdScan = hasContactChange | needPhoneBookScan;
        
        if (needPhoneBookScan | needAndroidIdScan)
        {
            final ServiceMainMessengerHandler serviceMessenger = mCommService.getMainMessageIn();
           
            if (needAndroidIdScan)
            {
            	airGLogger.v("------DataSyncHandler start scan AndroidId", DebugConfig.DEBUG_TAG_FIND_FRIEND);
            	AppHelper.forwardMessage(serviceMessenger, GlobalMessage.BG_APP_MSG_SCAN_CONTACT_ANDROID_ID, null);
            }
            
            if (needPhoneBookScan && mCommService.hasNetworkService())
            {
            	airGLogger.v("------DataSyncHandler start scan phone book", DebugConfig.DEBUG_TAG_FIND_FRIEND);
            	AppHelper.forwardMessage(serviceMessenger, GlobalMessage.BG_LOW_MSG_FINDING_FRIEND, null);
            	// Recorded when the request is forwarded and only on this branch, so without
            	// network the phone book scan is tried again on the next sync.
            	mCommService.setLastCountactScanTime(System.currentTimeMillis());
            }
        }
	}
	
	/**
	 * Returns false for a null, failed or detail-less summary. It returns true when details are
	 * present and the ID is undefined, unchanged or stored successfully, and false only if the
	 * write fails.
	 */
	private boolean processUserProfileOptions(GetUserSummaryAdapter getUserSummaryAdapter)
	{
    	boolean success = false;
        if(getUserSummaryAdapter != null && getUserSummaryAdapter.isSuccess() && getUserSummaryAdapter.hasUserDetails())
        {
        	success = true;
	        String imid = getUserSummaryAdapter.getHooktId();
	        if(airGString.isDefined(imid))
	        {
	        	final String oldIMId = SessionPreferences.getUserIMId(mCommService);
	        	// Writes only when no ID is stored or the stored one differs, which avoids a
	        	// preference write on every sync.
	        	if(oldIMId == null || !imid.equals(oldIMId))
	        	{
		        	if(!SessionPreferences.setUserHooktId(mCommService, imid))
		        	{
		            	airGLogger.e("setUserIMId failed", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
		            	success = false;
		        	}
	        	}
	        }
        }
        
        return success;
	}
	
	/**
	 * Walks the summary's conversations and stops at the first one whose last message is not in
	 * the local store, is not filtered as blocked, and was posted at most 30 days ago. postDate is
	 * parsed as epoch milliseconds. For example, a message 10 days old gives 864,000,000 ≤
	 * 2,592,000,000 and counts as missing, while one 31 days old gives 2,678,400,000 and is only
	 * logged. Undefined or non-numeric dates are logged and skipped.
	 */
	private boolean hasMissingMessages (final GetUserSummaryAdapter summaryOfAll)
	{
		boolean bMissing = false;
		if  (summaryOfAll.isSuccess())
		{
			final int count = summaryOfAll.getConversationCount();
			for (int ii = 0; ii < count; ii++)
			{
				final Conversation tmpSession = summaryOfAll.getConversationsAt(ii);
				
				if (tmpSession == null || tmpSession.getConversationId() == null)
				{
					airGLogger.e(" hasMissingMessages wrong session data from server ");
					airGLogger.logToFileWithTimeStamp("--DataSyncHandler: hasMissingMessages wrong session data from server");
				}
				else
				{
					IMSessionMessage lastMsg = tmpSession.getLastMessage();
					if (lastMsg != null && !IMMessagesDataHelper.getInstance(mCommService).doesMessageExist(lastMsg.getMessageId())
                        && !mCommService.filterBlockedOneToOneMessages(lastMsg.getUserId(), lastMsg.getConversationId()))
					{
						// make sure this is not an old message
						String postDate = lastMsg.getPostDate();
						if (!airGString.isDefined(postDate))
						{
							airGLogger.e("MISSING MESSAGE: invalid post date", DebugConfig.DEBUG_TAG_COMM_SERVICE);
						}
						else
						{
							long dateLong;
							try
							{
								dateLong = Long.parseLong(postDate);
							}
							catch (Exception e)
							{
								airGLogger.e("MISSING MESSAGE: invalid post date", DebugConfig.DEBUG_TAG_COMM_SERVICE);
								continue;
							}
							// Formatted only for the log lines below.
							String dateString = new Date(dateLong).toLocaleString();
							// only messages up to 30 days old count as missing
							if ((System.currentTimeMillis() - dateLong) <= 2592000000L)
							{
								airGLogger.e("MISSING MESSAGE: Session " + tmpSession.getConversationId() + " lost last message \n userId=" + lastMsg.getUserId() + " msg= " +
									lastMsg.toString() + " createdTime= " + dateString, DebugConfig.DEBUG_TAG_COMM_SERVICE);
								bMissing = true;
								airGLogger.logToFileWithTimeStamp("--DataSyncHandler: hasMissingMessages - Session " + tmpSession.getConversationId() + " lost last message ");
								break;
							}
							else
							{
								airGLogger.v("MISSING MESSAGE is too old " + dateString, DebugConfig.DEBUG_TAG_COMM_SERVICE);
							}
						}
					}
				}	
			}
		}
		
		return bMissing;
	}
	
	/**
	 * SMS and Twitter are handled alike. A non-empty array saves the strings, then the hash.
	 * Because of &&, the hash is written only after the strings were saved, so a failed write
	 * keeps the old hash, which the next summary request sends again. A null or empty array leaves
	 * both unchanged.
	 */
	private void processInviteStringsData (final GetUserSummaryAdapter userSummaryAdapter)
	{
		final JSONArray smsInviteStrings = userSummaryAdapter.getSMSInviteStrings();
		if (smsInviteStrings != null && smsInviteStrings.length() > 0)
		{
			final String newSMSStringsHash = userSummaryAdapter.getSMSInvitesHash();
			
			if (SessionPreferences.setSMSInviteStrings(mCommService, smsInviteStrings)
					&& SessionPreferences.setSMSInvitesHash(mCommService, newSMSStringsHash))
			{
				airGLogger.d("New SMS invites hash: %s", new Object[]{newSMSStringsHash});
			}
			else
			{
				airGLogger.e("Unable to save new SMS invite strings");
			}
		}
		
		final JSONArray twitterInviteStrings = userSummaryAdapter.getTwitterInviteStrings();
		if (twitterInviteStrings != null && twitterInviteStrings.length() > 0)
		{
			final String newTwitterStringsHash = userSummaryAdapter.getTwitterInvitesHash();
			
			if (SessionPreferences.setTwitterInviteStrings(mCommService, twitterInviteStrings)
					&& SessionPreferences.setTwitterInvitesHash(mCommService, newTwitterStringsHash))
			{
				airGLogger.d("New Twitter invites hash: %s", new Object[]{newTwitterStringsHash});
			}
			else
			{
				airGLogger.e("Unable to save new Twitter invite strings");
			}
		}
	}
	
	
	/**
	 * First drops whole conversations whose server unread count is zero, then removes messages the
	 * local store marks as read. Conversations emptied this way stay in the map with empty lists.
	 */
	private void removeReadMessageFromMsgMap (final HashMap<String, ArrayList<IMSessionMessage>> sessionMessageMap)
	{
		if (sessionMessageMap.size() == 0) 
		{
			return;
		}
		
		// loop through all sessions,  when unread count = 0, remove msg from map
		final Collection<Conversation> serverConversations = mServerSessionHash.values();
		for (Conversation serverSession: serverConversations)
		{
			if (serverSession != null && serverSession.getUnreadMsgNum() == 0)
            {
				sessionMessageMap.remove(serverSession.getConversationId());
			}
		}
		
		// loop through remaining sessions, to check whether each message has been read
		final Collection<ArrayList<IMSessionMessage>> sessionMsgCollection = sessionMessageMap.values();
		final IMMessagesDataHelper msgDataHelper = IMMessagesDataHelper.getInstance(mCommService);
		for (ArrayList<IMSessionMessage> sessionMsgs: sessionMsgCollection)
		{
			// Iterates backwards so that removing index ii does not shift the messages still to be
			// checked.
			for (int ii = sessionMsgs.size() - 1; ii >= 0; ii--)
			{
				final IMSessionMessage msg = sessionMsgs.get(ii);
				if (msg != null && msgDataHelper.isMessageRead(msg.getMessageId()))
				{
					sessionMsgs.remove(ii);
				}
			}
		}
	}

	/**
	 * compare unread map from server with DB,
	 * process IMSessionInfos to see whether need to update DB
	 */
	private  boolean processUnreadMessageNum (final HashMap<String, Conversation> serverSessionHash)
	{
		// The non-short-circuit & processes every conversation even after one fails. An empty map
		// returns true.
		final Collection<Conversation> conversations = serverSessionHash.values();
		boolean noError = true;
		
		for (Conversation conversation: conversations)
		{
			noError = noError & IMMessagesDataHelper.getInstance(mCommService).processUnreadInfo(conversation);
		}
		
		if (!noError)
		{
			airGLogger.e("== processUnreadMessageNum has ERROR ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
		
		return noError;
	}
	
	/**
	 *
	 * @param summaryOfAll
	 * @param inputContactsHash - optional db contacts data for batch processing
	 * @param deltaSummary - whether this is a delta summary
	 * @return false if any error happens
	 */
	private  boolean processConversationsData (final GetUserSummaryAdapter summaryOfAll,
								final HashMap<String, Contact> inputContactsHash,
								boolean deltaSummary)
	{
		// Sorts the summary conversations into new and existing using the constructor snapshot,
		// and collects participant additions, departures and unknown users from both groups. It
		// then writes those in batches, deletes stale local conversations for full summaries, and
		// requests user info for strangers. Any failing step sets the result false, but later
		// steps still run.
		boolean noError = true;
		// No de-duplication: a stranger in two conversations is added twice.
		final ArrayList<String> strangerIdList = new ArrayList<String> ();

		// Process conversations
		final int count = summaryOfAll.getConversationCount();

		airGLogger.d(SUPER_VERBOSE, "***** processConversationsData server IM Count=%d", new Object[]{count});

		ArrayList<Conversation> newSessionList = new ArrayList<Conversation>();
		ArrayList<Conversation> existingSessionList = new ArrayList<Conversation>();
		final ArrayList<Pair<String, String>> sessionNewParticipants = new ArrayList<Pair<String, String>> ();
		final ArrayList<Pair<String, String>> sessionLeftParticipants = new ArrayList<Pair<String, String>> ();

		for (int ii = 0; ii < count; ii ++)
		{
			final Conversation tmpSession = summaryOfAll.getConversationsAt(ii);

			if (tmpSession == null || tmpSession.getConversationId() == null)
			{
				airGLogger.w(" processConversations wrong session data from server ");
			}
			else
			{
				final String tmpSessionId = tmpSession.getConversationId();
				// Every conversation with an ID is recorded here before classification, so later
				// message processing sees new and existing conversations alike.
				mServerSessionHash.put(tmpSessionId, tmpSession);
				airGLogger.d(SUPER_VERBOSE, "\tsession '%s' unread message count = %d", new Object[]{tmpSessionId, tmpSession.getUnreadMsgNum()});

				// Compared with the snapshot from construction time, not with the database as it
				// is now.
				if (!mDBSessionHash.containsKey(tmpSessionId))
				{
					newSessionList.add(tmpSession);
				}
				else
				{
					existingSessionList.add(tmpSession);
				}
			}

		} // end of loop of IM session from server

		if (newSessionList.size() > 0)
		{
			airGLogger.v("NEW SESSIONS COUNT=" + newSessionList.size(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
			boolean processResult = true;
			processResult = processNewSessions(newSessionList, inputContactsHash, strangerIdList, sessionNewParticipants);
			if (!processResult)
			{
				airGLogger.e("Process new sessions has error", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
				noError = false;
			}
		}

		// Called even when the existing list is empty.
		if (!processExistingSessions(existingSessionList, inputContactsHash, strangerIdList, sessionNewParticipants, sessionLeftParticipants))
		{
			airGLogger.e("processExistingSessions has error", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
			noError = false;
		}

		// start to insert
		boolean success = true;
		if (sessionNewParticipants.size() > 0)
			airGLogger.v("NEW PARTICIPANT COUNT=" + sessionNewParticipants.size(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		// Participants from new and existing conversations are inserted in one batch. This runs
		// after processNewSessions has submitted the new conversations for insertion.
		if (sessionNewParticipants.size() > 0)
		{
			success = IMSessionsDataHelper.getInstance(mCommService).batchInsertNewParticipants(sessionNewParticipants);
			if (!success)
			{
				airGLogger.e("batchInsertNewParticipants has error", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
				noError = false;
			}
		}

		// batch update session participants
		if (sessionLeftParticipants.size() > 0)
		{
			airGLogger.v("LEFT PARTICIPANT COUNT = " + sessionLeftParticipants.size(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
			// Pairs of a conversation ID and a participant who was active locally but is absent
			// from the server's list for that conversation.
			success = IMSessionsDataHelper.getInstance(mCommService).batchInactiveParticipants(sessionLeftParticipants);
			if (!success) 
			{
				airGLogger.e("batchInactiveParticipants has error", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
				noError = false;
			}
		}

		// Only a full summary deletes; with a delta, a conversation absent from the summary is not
		// treated as removed.
		if (! deltaSummary)
		{
			// remove deleted/left sessions from client
			deleteInactiveIMs();
		}

		// send message to get stranger's user info
		if (strangerIdList.size() > 0)
		{
			airGLogger.v("STRANGERS COUNT = " + strangerIdList.size(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
			final Bundle participantsData = new Bundle();
			participantsData.putStringArrayList("strangerIdList", strangerIdList);
			// Receivers must read the list under the key "strangerIdList".
			AppHelper.forwardMessage(mCommService.getMainMessageIn(), GlobalMessage.BG_APP_MSG_GET_PARTICIPANTS_DATA, participantsData);
		}

		airGLogger.d(SUPER_VERBOSE, "*** syncIMSessions is done ");

		return noError;
	}

    /**
     * Process the ignores
     */
    private boolean processIgnoresData(GetUserSummaryAdapter summaryOfAll)
    {
        // Success means the helper's count equals the list size. For example, 3 IDs with 2 updated
        // gives false, and the contact token is then not saved. A null list counts as success.
        ArrayList<String> ignores = summaryOfAll.getIgnores();
        if(ignores != null)
        {
            return ContactDataHelper.getInstance(mCommService).batchUpdateBlockedUsers(ignores) == ignores.size();
        }
        return true;    // success (no data to process)
    }

    /**
     * Process the server ignores for status updates
     */
    private boolean processStatusIgnoresData(GetUserSummaryAdapter summaryOfAll)
    {
        // Same count rule as processIgnoresData, applied to the status ignore list.
        ArrayList<String> ignores = summaryOfAll.getStatusIgnores();
        if(ignores != null)
        {
            return ContactDataHelper.getInstance(mCommService).batchUpdateStatusIgnores(ignores) == ignores.size();
        }
        return true;    // success (no data to process)
    }
	 
	/**
	 * Local conversation IDs absent from mServerSessionHash, apart from the placeholder ID, become
	 * candidates for deletion. The server's live conversation list is then fetched. If any
	 * candidate is still listed, or the list cannot be fetched, nothing is deleted. An empty
	 * server list lets all candidates through.
	 */
	private void deleteInactiveIMs ()
	{
		final ArrayList<String> toDeleteList = new ArrayList<String> ();
		long num;
		
		final Iterator<String> dbSessionIds = mDBSessionHash.keySet().iterator();
		while (dbSessionIds.hasNext())
		{
			final String tmpSessionId = dbSessionIds.next();
			if (!mServerSessionHash.containsKey(tmpSessionId))
			{
				// placeholder session id for messages which have no session id yet
				if (!"00000000000000000000000000000000".equals(tmpSessionId))
				{
					toDeleteList.add(tmpSessionId);
					airGLogger.d(SUPER_VERBOSE, "*** add into delete list: session %s", new Object[]{tmpSessionId});
				}
			}
		}
		
		if (toDeleteList.size() > 0)
		{
            HashSet<String> activeChats = getActiveChats();
            if(activeChats != null)
            {
                // double check to ensure we aren't deleting any active chats
                for(int ii = toDeleteList.size() - 1; ii >= 0; --ii)
                {
                    final String tmpId = toDeleteList.get(ii);
                    if(activeChats.contains(tmpId))
                    {
                        if (airGConfig.crashOnErrors())
                        {
                            throw new RuntimeException("Server error: summary misses some active chats!");
                        }
                        airGLogger.e("A chat to be deleted still active", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                        // Returning here abandons the whole deletion, not just this one
                        // conversation.
                        return;
                    }
                }

                airGLogger.d("deleteInactiveIMs -- passed double check", DebugConfig.DEBUG_TAG_COMM_SERVICE);

    			// The returned count is only logged.
    			num = mCommService.batchDeleteConversations(toDeleteList);
                airGLogger.d(SUPER_VERBOSE, "\tDELETED inactive sessions num = %d", new Object[]{num});
            }
            else
            {
                airGLogger.e("deleteInactiveIMs: could not get active chats", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }
        }
		else
		{
			airGLogger.d(SUPER_VERBOSE, "\tNO inactive sessions to DELETE");
		}
	}

    /**
     * Tries up to RETRY_TIMES and returns the non-null conversation IDs of the first successful
     * response. Deprecation is broadcast on each deprecated failure, and network or TLS exceptions
     * are logged; either way the loop tries again. Returns null once all attempts fail.
     */
    private HashSet<String> getActiveChats()
    {
        for(int ii = 0; ii < RETRY_TIMES; ++ii)
        {
            // A fresh adapter is built for each attempt.
            GetConversationsAdapter op = new GetConversationsAdapter();
            try
            {
                if(mDispatcher.sendAdapter(op, mApiToken))
                {
                    HashSet<String> chatIds = new HashSet<String> ();
                    final int count = op.getCount();
                    for(int cindex = 0; cindex < count; ++cindex )
                    {
                        Conversation c = op.getConversationsAt(cindex);
                        if(c != null && c.getConversationId() != null)
                        {
                            chatIds.add(c.getConversationId());
                        }
                    }

                    return chatIds;
                }
                else if(op.isDeprecated())
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("nosoupforyou", op.getDeprecationMessage());
                    ServiceHelper.broadcastMessage(mCommService, -666, bundle);
                }
            }
            catch(NetworkServiceException e)
            {
                airGLogger.e(e);
            }
            catch(SSLException e)
            {
                airGLogger.e(e);
            }
        }

        return null;
    }
	
	/**
	 * Same retry pattern as getActiveChats. The first successful response is merged into
	 * sessionMessageMap and the method returns. The post date returned by
	 * processIGetMessagesAdapter is not stored here. If every attempt fails, the map keeps only
	 * the summary's messages.
	 */
	private void downloadAllMessages (final HashMap<String, ArrayList<IMSessionMessage>> sessionMessageMap)
	{
		for(int ii = 0; ii < RETRY_TIMES; ++ii)
        {
		    final GetMessagesAdapter getMessagesAdapter = new GetMessagesAdapter();
		    try
		    {
		        if (mDispatcher.sendAdapter(getMessagesAdapter, mApiToken))
		        {
		        	airGLogger.d("-- sync downloadAllMessages: size=" + getMessagesAdapter.getMessages().size(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		            mCommService.processIGetMessagesAdapter(getMessagesAdapter, sessionMessageMap);
		            return;
		        }
		        else if(getMessagesAdapter.isDeprecated())
		        {
		            Bundle bundle = new Bundle();
		            bundle.putString("nosoupforyou", getMessagesAdapter.getDeprecationMessage());
		            ServiceHelper.broadcastMessage(mCommService, -666, bundle);
		        }
		    }
		    catch(NetworkServiceException e)
		    {
		        airGLogger.e(e);
		    }
		    catch(SSLException e)
		    {
		        airGLogger.e(e);
		    }
		}
	}
	
	/**
	 * 
	 * @param inputNewSessionList
	 * @param inputContactsHash
	 * @param outputStrangerIdList - output place holder for stranger ids
	 * @param outputSessionNewParticipants - output place holder for session participant list <sessionId, participantId>
	 */
	private boolean processNewSessions (final ArrayList<Conversation> inputNewSessionList,
			final HashMap<String, Contact> inputContactsHash,
			final ArrayList<String> outputStrangerIdList,
			final ArrayList<Pair<String, String>> outputSessionNewParticipants)
	{
		// The result reflects only the batch insert. Participant collection runs for every
		// non-null conversation even when the insert failed.
		boolean noError = IMSessionsDataHelper.getInstance(mCommService).batchInsertNewSessions(inputNewSessionList);			
		final int sessionNum = inputNewSessionList.size();
		for (int ii = 0; ii < sessionNum; ii++)
		{
			final Conversation session = inputNewSessionList.get(ii);
			if (session != null)
			{
				processNewSessionParticipants (session, inputContactsHash, outputStrangerIdList, outputSessionNewParticipants);
			}
		}
		
		return noError;
	}
	
	private boolean processExistingSessions(final ArrayList<Conversation> inputExistingSessionList,
			final HashMap<String, Contact> inputContactsHash,
			final ArrayList<String> outputStrangerIdList,
			final ArrayList<Pair<String, String>> outputSessionNewParticipants,
			final ArrayList<Pair<String, String>> outputSessionLeftParticipants)
	{
		// Updates display names for all existing conversations in one batch, then compares each
		// conversation's participants with the database. Participant comparison adds no error of
		// its own; only the two batch calls set the result.
		boolean noError = true;
		// *** PROCESS server session list    ***	
		// ****************** update status **********************
		noError = noError & IMSessionsDataHelper.getInstance(mCommService).batchUpdateSessionsDisplayName(inputExistingSessionList);
		
		// process each session
		final int sessionNum = inputExistingSessionList.size();
		airGLogger.d(SUPER_VERBOSE, "\tSession Count: %d", new Object[]{sessionNum});
		airGLogger.d(SUPER_VERBOSE, "========= processExistingSessions: num of existing session = %s", new Object[]{sessionNum});
		final ArrayList<Conversation> needUpdateUnreadInfoList = new ArrayList<Conversation> (sessionNum);
		
		for (int ii = 0; ii < sessionNum; ii++)
		{
			final Conversation session = inputExistingSessionList.get(ii);
			if (session != null)
			{
				processExistingSessionParticipants (session, inputContactsHash, outputStrangerIdList, outputSessionNewParticipants, outputSessionLeftParticipants);
			}
		}
		
		// batch process unread info
		noError = noError & IMMessagesDataHelper.getInstance(mCommService).batchProcessUnreadInfo(needUpdateUnreadInfoList);
		if (!noError)
		{
			airGLogger.e("====#### ==== processExistingSessions has error");
		}
		
		return noError;
	}


	/**
	 * 
	 * @param session
	 * @param inputContactsHash optional, for batch processing only
	 * @param outputStrangerIdList place holder for stranger ids
	 * @param outputSessionNewParticipants place holder for session participant list <sessionId, participantId>
	 */
	public  void processNewSessionParticipants (final Conversation session, 
                            final HashMap<String, Contact> inputContactsHash, 
                            final ArrayList<String> outputStrangerIdList, 
							final ArrayList<Pair<String, String>> outputSessionNewParticipants)
	{
		// For each participant other than the signed-in user, adds a pair of conversation ID and
		// participant ID. A stranger is someone absent from the given contacts map, or, when the
		// map is null, missing from the contact database. Example: participants [me, A, B] with A
		// in the map give pairs (s, A) and (s, B) and strangers [B]. getSignedInUserId must not be
		// null, since equals is called on it.
		if (session != null && session.getParticipants() != null)
		{
			final String[] participantIDs = session.getParticipants();
			final int numParticipants = participantIDs.length;
			final String sessionId = session.getConversationId();
			airGLogger.d(SUPER_VERBOSE, "\n\tprocessNewSessionParticipants: session= " + sessionId + " participantNum=" + numParticipants);
			if (numParticipants != 0)
			{
				final String userId = mCommService.getSignedInUserId();
				//  storage for new participants
				int strangerCount = 0;
				int newParticipantCount = 0;

				for (int participantIndex = 0; participantIndex < numParticipants; participantIndex++)
				{
					final String participantId = participantIDs[participantIndex];
					// The user's own ID is skipped, so it never becomes a participant pair or a
					// stranger.
					if (!userId.equals(participantId))
					{
						// insert each into the cache list
						outputSessionNewParticipants.add(new Pair<String, String>(sessionId, participantId));
						newParticipantCount++;
						boolean bStranger = false;
						
						if (inputContactsHash != null)  
						{
							bStranger = (null == inputContactsHash.get(participantId));
						}
						else 
						{
							bStranger = !ContactDataHelper.getInstance(mCommService).doesContactExist(participantId);
						}
						
						if (bStranger)
						{
							outputStrangerIdList.add(participantId);
							strangerCount ++;
						}
					}
					
				}
				
				airGLogger.d(SUPER_VERBOSE, "\tnew session " + sessionId + " participants count=" + newParticipantCount);
				airGLogger.d(SUPER_VERBOSE, "\tnew session " + sessionId + " strangers count=" + strangerCount);
				
			}
		}		
	}
	
	/**
	 * Compares the server's participant list with the database map for one conversation. A known
	 * participant who is inactive is reactivated at once. An unknown one is queued as new. Active
	 * database participants missing from the server list are queued as left. Example: server [me,
	 * A, C], database {A inactive, B active}, C not a contact. A is reactivated, C is queued as
	 * new and as a stranger, and B is queued as left.
	 */
	public void processExistingSessionParticipants (final Conversation session,
				final HashMap<String, Contact> inputContactsHash,
				final ArrayList<String> outputStrangerIdList,
				final ArrayList<Pair<String, String>> outputSessionNewParticipants,
				final ArrayList<Pair<String, String>> outputSessionLeftParticipants)
	{
			if (session != null && session.getParticipants() != null)
			{
				final String[] participantIDs = session.getParticipants();
				final int numParticipants = participantIDs.length;
				final String sessionId = session.getConversationId();
				airGLogger.d(SUPER_VERBOSE, "\t\n\tprocessSessionParticipants for session %s participantNum=%d", new Object[]{sessionId, numParticipants});
				if (numParticipants != 0)
				{
					final HashMap<String, String> serverParticipantsHash = new HashMap<String, String> ();
					final HashMap<String, Pair<String, Boolean>> dbParticipantsHash = IMSessionsDataHelper.getInstance(mCommService).getParticipantHash(sessionId);
					final String userId = mCommService.getSignedInUserId();
					//  storage for new participants
					int strangerCount = 0;
					int newParticipantCount = 0;
					int leftParticipantCount = 0;
					airGLogger.d(SUPER_VERBOSE, "\tUser id = %s", new Object[]{userId});
			
					for (int participantIndex = 0; participantIndex < numParticipants; participantIndex++)
					{
						final String participantId = participantIDs[participantIndex];
						// Recorded before the own-ID check, so the user's own database row is
						// never treated as having left.
						serverParticipantsHash.put(participantId, participantId);
						
						if (!userId.equals(participantId))
						{
							boolean bStranger = false;
							if (inputContactsHash != null)
							{
								bStranger = (null == inputContactsHash.get(participantId));
							}
							else
							{
								bStranger = !ContactDataHelper.getInstance(mCommService).doesContactExist(participantId);
							}
							
							boolean bNeedUserInfo = false;
							if (dbParticipantsHash.containsKey(participantId))
							{
								// if participant exists in db, check whether the activity flag is 1 or 0
								final Pair<String, Boolean> dbParticipantData = dbParticipantsHash.get(participantId);
								if (bStranger) 
								{
									// A stranger already in the database needs a user info request
									// only when the stored first value is undefined.
									if (airGString.isDefined(dbParticipantData.first))
										bNeedUserInfo = false;
									else
										bNeedUserInfo = true;
								}
								// If existing participant is not active, make it active ...
								if (!dbParticipantData.second.booleanValue())
								{
									// An individual update per participant rather than part of the
									// batch insert.
									IMSessionsDataHelper.getInstance(mCommService).updateParticipantActivity(sessionId, participantId, true);
								}
							}
							else
							{
								// this is new participant
								// insert each into the cache list
								outputSessionNewParticipants.add(new Pair<String, String>(sessionId, participantId));
								newParticipantCount++;
								bNeedUserInfo = bStranger;
							}
							
							if (bNeedUserInfo)
							{
								outputStrangerIdList.add(participantId);
								strangerCount ++;
							}
							
						}
					}

					// for each participant in the session, check if they are missing from server data.  If they are, mark them in the DB as 'left'
					if (dbParticipantsHash.size() > 0)
					{
						final String[] dbParticipantIds = new String[dbParticipantsHash.size()];
						final String[] dbParticipantIdArray = dbParticipantsHash.keySet().toArray(dbParticipantIds);
						
						for (int ii = 0; ii < dbParticipantIdArray.length; ii++)
						{
							if (!serverParticipantsHash.containsKey(dbParticipantIdArray[ii]))
							{
								final String leftContactId = dbParticipantIdArray[ii];
								final Pair<String, Boolean> dbParticipantData = dbParticipantsHash.get(leftContactId);
								// A missing entry counts as inactive, so nothing is queued for it.
								final boolean bParticipantActive = (dbParticipantData != null) && dbParticipantData.second.booleanValue();
								if (bParticipantActive)
								{
									outputSessionLeftParticipants.add(new Pair<String, String>(sessionId, dbParticipantIdArray[ii])); 
									leftParticipantCount++;
								}
							}
						}
					}
				}
			}
	}
}
