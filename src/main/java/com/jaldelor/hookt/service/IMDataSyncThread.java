/*
 * Runs one background pass that brings the local IM sessions and messages in line with the server
 * after sign-in. run() sends a user summary request through the Dispatcher and hands the profile,
 * contact, ignore, pending-update and option data to the CommunicationService. It then splits the
 * server conversations into new and existing sessions against the database snapshot given to the
 * constructor, batch-writes participants, unread numbers and sync times, and deletes local
 * sessions the server no longer lists. After broadcasting that the sync is complete, it downloads
 * messages session by session for the list it collected. The static FirstSync flag is shared by
 * all instances: while it is true, sent messages are marked read; run() clears it and only
 * ResetFirstSync sets it again.
 */
package com.jaldelor.hookt.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.Contact;
import com.jaldelor.hookt.IMConversation;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.GlobalDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.immessage.IMSessionMessage;
import com.jaldelor.hookt.notification.HooktNotificationHelper;
import com.jaldelor.hookt.notification.HooktNotificationManager;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.GetUserSummaryAdapter;
import com.jaldelor.hookt.serverapi.InvalidUserException;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.util.DataPair;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * to process all IM Session/Message data in the database after login successfully. This task running in a separate
 * thread to avoid blocking service main thread for a long time.
 * 
 */
public class IMDataSyncThread extends Thread {
	/**
	 * Passed as the first argument of the detailed debug log calls in this class to switch them on
	 * or off together.
	 */
	private static final boolean SUPER_VERBOSE = false;

	/**
	 * Stored under the "syncStatus" system data key at the start of run(), before any server
	 * request.
	 */
	public static final String SYNC_STATUS_INSYNC = "inSync";
	/**
	 * Stored under "syncStatus" only in run()'s finally block, and only when syncFullyFinished is
	 * true.
	 */
	public static final String SYNC_STATUS_DONE = "done";

	/**
	 * Static, so it outlives each thread instance. run() sets it to false on every path past the
	 * network check. processConversationsData and MarkSyncIsDone read it.
	 */
	private static boolean FirstSync = true;

	private String mApiToken;
	private Dispatcher mDispatcher;

	/**
	 * Keyed by session id and never null after the constructor. When mDownloadNewMsgOnly is set,
	 * the first value of each pair is used as the message id to download from.
	 */
	private HashMap<String, DataPair<String, String>> mDBSessionHash = null;
	/**
	 * Filled only by processConversationsData. deleteInactiveIMs and downloadMessagesForSession
	 * read it afterwards, so it must be complete before either runs.
	 */
	private HashMap<String, IMConversation> mServerSessionHash = new HashMap<String, IMConversation>();

	/**
	 * When false, every existing session with a last message is downloaded from the start
	 * (fromMsgId stays null). When true, existing sessions are downloaded only if their last
	 * message is not found locally.
	 */
	private boolean mDownloadNewMsgOnly = true;

	private CommunicationService mCommService = null;

	// set when a session download fails, so the sync is not stored as done
	private boolean mDownloadFailed = false;

	/**
	 * A null session hash becomes an empty map. Every server session then counts as new, and
	 * deleteInactiveIMs has nothing to delete.
	 */
	protected IMDataSyncThread(CommunicationService commService,
			Dispatcher dispatch, String apiToken,
			HashMap<String, DataPair<String, String>> currentSessionsHash,
			boolean downloadNewMsgOnly) {
		if (currentSessionsHash != null) {
			mDBSessionHash = currentSessionsHash;
		} else {
			mDBSessionHash = new HashMap<String, DataPair<String, String>>();
			airGLogger.v("    no currentSessionHash provided");
		}

		mDownloadNewMsgOnly = downloadNewMsgOnly;
		mCommService = commService;
		mDispatcher = dispatch;
		mApiToken = apiToken;
	}

	// ////////////// main running method!! ///
	@Override
	public void run() {
		// Checked before the try block, so this early return runs no finally. The sync status and
		// FirstSync stay as they were.
		if (mCommService.hasNetworkService() == false) {
			// no network
			AppHelper.broadcastMessage(mCommService, 733, null);
			airGLogger.d("-----No connection, abort--------");
			return;
		}

		// Stays false when an exception is caught or the shutdown check returns, so the finally
		// block clears the in-sync flag instead of storing "done".
		boolean syncFullyFinished = false;
		try {
			long st, timeTotal = 0;
			st = System.currentTimeMillis();

			GlobalDataHelper.getInstance(mCommService).setSystemData("syncStatus", IMDataSyncThread.SYNC_STATUS_INSYNC);
			mCommService.setIMSessionsSyncStatus(true);

			// image manager host cleared refreshed
			SessionPreferences.setImageMangerHostname(mCommService, null);

			GetUserSummaryAdapter userSummaryAdapter = new GetUserSummaryAdapter();
			// ------------  run the adapter
			boolean summaryAdapterSucceeded = mDispatcher.sendAdapter(userSummaryAdapter, mApiToken);
			// Local contacts are read before the summary is processed so processUserContactResults
			// can compare the server contacts against them.
			HashMap<String, Contact> dbContactsHash = ContactDataHelper.getInstance(mCommService)
					.getAllContactsHashWithoutUserHash();

			ArrayList<IMConversation> missingMessagesIMList = new ArrayList<IMConversation>();

			if (summaryAdapterSucceeded) {
				// Order matters: processUserContactResults returns the contact map that
				// processConversationsData uses to find strangers. processLastMessage consumes
				// missingMessagesIMList, which processConversationsData fills.
				mCommService.processUserProfileAdapterResult(userSummaryAdapter);
				mCommService.processUserDetailsAdapterResult(null, userSummaryAdapter);

				HashMap<String, Contact> serverContactsHash = mCommService.processUserContactResults(userSummaryAdapter, dbContactsHash);

				processIgnoresData(userSummaryAdapter);
				mCommService.processUserPendingUpdates(userSummaryAdapter);
				processConversationsData(userSummaryAdapter, serverContactsHash, missingMessagesIMList);
				
				processLastMessage(missingMessagesIMList);

				mCommService.processUserProfileOptions(userSummaryAdapter);
			} else {
				// summary request failed
				AppHelper.broadcastMessage(mCommService, 909, null);
				airGLogger.w("+++++ summary adapter retrieve FAILED +++++");
			}

			// Returning here still runs the finally block. syncFullyFinished is still false, so
			// "done" is not stored.
			if (mCommService.isShuttingDown()) {
				airGLogger.d(SUPER_VERBOSE, "+++++ shutting down => about syncing ++++");
				return;
			}

			Bundle bundle = new Bundle();
			// The done time is recorded first so the broadcast bundle carries the value just set.
			mCommService.setLastIMSyncDoneTime();
			bundle.putLong("lastSyncDoneTime", mCommService.getLastIMDataSyncDoneTime());
			// sync complete
			AppHelper.broadcastMessage(mCommService, 730, bundle);

			airGLogger.d(SUPER_VERBOSE, "++++++++++ broadcast MSG_SYNC_COMPLETE +++++++++ total time = %d",
					(System.currentTimeMillis() - st));

			ServiceMainMessengerHandler serviceMessenger = mCommService.getMainMessageIn();

			// Both messages reach the service's main handler after the session data is written and
			// before any message download starts.
			AppHelper.forwardMessage(serviceMessenger, 327, null);
			serviceMessenger.sendEmptyMessage(608);

			// The session phase counts as finished here, even though this thread goes on to
			// download messages.
			mCommService.setIMSessionsSyncStatus(false);

			if (summaryAdapterSucceeded) {
				st = System.currentTimeMillis();

				// Returns false when the service starts shutting down partway through the
				// list or when a session download fails.
				syncFullyFinished = downloadIMMessages(missingMessagesIMList);

				timeTotal = (System.currentTimeMillis() - st);
				airGLogger.d(SUPER_VERBOSE, "++++++++++ downloadIMMessages is done ++++++ time=" + timeTotal);
			} else {
				// A failed summary request still counts as fully finished, so the finally block
				// stores "done".
				syncFullyFinished = true;
			}
			
		} catch (InvalidUserException iuex) {
			// The user, network and SSL exceptions can come from processLastMessage,
			// downloadIMMessages or the request; each leaves syncFullyFinished false.
			airGLogger.e(iuex.toString());
			// unauthorized user
			AppHelper.forwardMessage(mCommService.getMainMessageIn(), 9, null);
		} catch (NetworkServiceException nex) {
			// no network
			AppHelper.broadcastMessage(mCommService, 733, null);
			airGLogger.e(nex.toString());
		} catch (SSLException ex) {
			// SSL failure
			AppHelper.broadcastMessage(mCommService, 745, null);
			airGLogger.e(ex);
		} finally {
			// The finally block runs on every path past the network check, including shutdown
			// returns and caught exceptions.
			IMDataSyncThread.FirstSync = false;

			// reset the unread message numbers of all sessions
			IMSessionsDataHelper.getInstance(mCommService).resetAllUnreadMsgNum();
			// Otherwise only the service's in-sync flag is cleared, and "syncStatus" keeps the
			// "inSync" value written at the start.
			if (syncFullyFinished) {
				GlobalDataHelper.getInstance(mCommService).setSystemData("syncStatus", IMDataSyncThread.SYNC_STATUS_DONE);
			} else {
				mCommService.setIMSessionsSyncStatus(false);
			}
			airGLogger.d(SUPER_VERBOSE, "<<<<< IMSyncThread finished >>>>>\n-\t\t\t\t\t-");
		}
	}

	/**
	 * Writes -1 as the session's stored unread number and logs unless exactly one row was updated.
	 * A null id does nothing.
	 */
	private void resetSessionDBUnreadNum(String sessionId) {
		if (sessionId != null) {
			if (IMSessionsDataHelper.getInstance(mCommService).updateUnreadMsgNum(sessionId, -1) != 1) {
				airGLogger.e("resetSessionDBUnreadNum failed to update unread msg num to -1 for session "
						+ sessionId);
			}
		}
	}

	/**
	 * Example: the server lists sessions A and B and the database snapshot holds B and C. A is
	 * inserted as new, B is updated as existing, and C is deleted by deleteInactiveIMs at the end.
	 */
	private void processConversationsData(GetUserSummaryAdapter summaryAdapter,
			HashMap<String, Contact> inputContactsHash,
			ArrayList<IMConversation> outputMissingMessagesIMList) {
		// Also returns when the adapter reports failure, so nothing is written or deleted in that
		// case.
		if (summaryAdapter == null || !summaryAdapter.isSuccess()) {
			airGLogger.e("process failed summaryAdatper");
			return;
		}
		ArrayList<String> strangerIdList = new ArrayList<String>();
		int count = summaryAdapter.getCount();
		airGLogger.d(SUPER_VERBOSE, "***** processConversationsData server IM Count=%d", count);

		/* session-related data should be collected for the batch process */
		ArrayList<String> syncedSessionIdList = new ArrayList<String>();

		// new sessions
		ArrayList<IMConversation> newSessionList = new ArrayList<IMConversation>();
		// existing sessions
		ArrayList<IMConversation> existingSessionList = new ArrayList<IMConversation>();

		// new session participants, each element is <session id , participant id>
		ArrayList<DataPair<String, String>> sessionNewParticipants = new ArrayList<DataPair<String, String>>();
		// left session participants, each element is <session id , participant id>
		ArrayList<DataPair<String, String>> sessionLeftParticipants = new ArrayList<DataPair<String, String>>();

		// Totals for the notification. Sessions with 3, 0 and 2 unread give unreadNum 5 and
		// sessionNumHasUnread 2.
		int sessionNumHasUnread = 0, unreadNum = 0;
		for (int i = 0; i < count; i++) {
			IMConversation tmpSession = summaryAdapter.getConversationsAt(i);
			// Entries without a session or id are skipped. They never reach mServerSessionHash or
			// either list.
			if (tmpSession != null && tmpSession.getConversationId() != null) {
				String tmpSessionId = tmpSession.getConversationId();
				mServerSessionHash.put(tmpSessionId, tmpSession);

				airGLogger.d(SUPER_VERBOSE, "\tsession '%s' unread message count = %d", tmpSessionId,
						tmpSession.getUnreadMsgNum());

				if (!mDBSessionHash.containsKey(tmpSessionId)) {
					newSessionList.add(tmpSession);
				} else {
					existingSessionList.add(tmpSession);
				}

				if (tmpSession.getUnreadMsgNum() > 0) {
					sessionNumHasUnread++;
					unreadNum += tmpSession.getUnreadMsgNum();
				}
			} else {
				airGLogger.w(" processConversations wrong session data from server ");
			}
		}

		// A notification is posted only when the server reports at least one unread message in
		// total.
		if (unreadNum > 0) {
			Resources resources = mCommService.getResources();
			String title = mCommService.getResources().getString(R.string.notify_im_sync);
			String content = airGString.getStringResource(resources, R.string.notify_im_multiple,
					new Object[] { unreadNum, sessionNumHasUnread });

			Intent intent = HooktNotificationHelper.getInstance(mCommService).createIntent(mCommService, airGConstant.IMNotificationType.ACTIVE_IM);

			mCommService.getNotificationManager().post(mCommService, title, content, intent,
					HooktNotificationManager.NotificationType.Message);
		}

		// New sessions are handled before existing ones. Both append to the same stranger,
		// participant, download and synced lists.
		processNewSessions(newSessionList, inputContactsHash, strangerIdList, sessionNewParticipants,
				outputMissingMessagesIMList, syncedSessionIdList);

		processExistingSessions(existingSessionList, inputContactsHash, strangerIdList,
				sessionNewParticipants, outputMissingMessagesIMList, syncedSessionIdList,
				sessionLeftParticipants);

		/****** section: batch data DB process for session/message data **********/
		airGLogger.d(SUPER_VERBOSE, "  ....... found new participants num = %d",
				sessionNewParticipants.size());
		// Participants from both new and existing sessions are inserted in one batch, after
		// processNewSessions has inserted the session rows.
		if (sessionNewParticipants.size() > 0) {
			IMSessionsDataHelper.getInstance(mCommService).batchInsertNewParticipants(
					sessionNewParticipants);
		}

		airGLogger.d(SUPER_VERBOSE, "  ....... found left participants num = %d",
				sessionLeftParticipants.size());

		if (sessionLeftParticipants.size() > 0) {
			IMSessionsDataHelper.getInstance(mCommService).batchInactiveParticipants(
					sessionLeftParticipants);
		}

		// Passing null marks sent messages as read across all sessions, but only on the first
		// sync.
		if (IMDataSyncThread.FirstSync) {
			IMMessagesDataHelper.getInstance(mCommService).markMessagesSentAsRead(null); // update
			// all
			// sent
			// to
			// read
		}
		// Sessions queued for download get their unread numbers from the server data. Sessions
		// already synced get -1 and the current time as their last sync time.
		IMSessionsDataHelper.getInstance(mCommService).batchUpdateUnreadNum(outputMissingMessagesIMList, false);
		IMSessionsDataHelper.getInstance(mCommService).batchUpdateSessionData(syncedSessionIdList, "unreadMsgNum", "-1");
		IMSessionsDataHelper.getInstance(mCommService).batchUpdateSessionData(syncedSessionIdList, "lastSyncTime", "" + System.currentTimeMillis());
		
		// Must run after the loop above has filled mServerSessionHash. Any local session id
		// missing from it is deleted.
		deleteInactiveIMs();

		/**** section: send messages to service main thread ****/
		if (strangerIdList.size() > 0) {
			Bundle participantsData = new Bundle();
			participantsData.putStringArrayList("strangerIdList", strangerIdList);
			// request the data of the strangers
			AppHelper.forwardMessage(mCommService.getMainMessageIn(), 326,
					participantsData);
		}

		airGLogger.d(SUPER_VERBOSE, "*** syncIMSessions is done ");
	}

	/**
	 * Stores the blocked users (ignores) from the summary result.
	 * @param userSummaryAdapter result from UserSummary request
	 */
	private void processIgnoresData(GetUserSummaryAdapter userSummaryAdapter) {
		ArrayList<String> ignores = userSummaryAdapter.getIgnores();
		ContactDataHelper.getInstance(mCommService).batchUpdateBlockedUsers(ignores);
	}

	/**
	 * Every session id in the local snapshot that the server did not return goes into one batch
	 * delete through the service. If the summary had no conversations, all local sessions are
	 * deleted.
	 */
	private void deleteInactiveIMs() {
		ArrayList<String> toDeleteList = new ArrayList<String>();
		String tmpSessionId;
		Iterator<String> dbSessionIds = mDBSessionHash.keySet().iterator();

		while (dbSessionIds.hasNext()) {
			tmpSessionId = dbSessionIds.next();
			if (!mServerSessionHash.containsKey(tmpSessionId)) {
				toDeleteList.add(tmpSessionId);
				airGLogger.d(SUPER_VERBOSE, "*** add into delete list: session %s", tmpSessionId);
			}
		}

		if (toDeleteList.size() > 0) {
			long num = mCommService.batchDeleteConversations(toDeleteList);
			airGLogger.d(SUPER_VERBOSE, "\tDELETED inactive sessions num = %d", num);
		} else {
			airGLogger.d(SUPER_VERBOSE, "\tNO inactive sessions to DELETE");
		}
	}

	/**
	 * Each session's last message is processed by the service into the JSON hash, then all are
	 * inserted in one batch as SENT for the signed-in user.
	 */
	private void processLastMessage(ArrayList<IMConversation> missingMessagesIMList) throws InvalidUserException {
		int missingMsgsIMCount = missingMessagesIMList.size();
		if (missingMsgsIMCount > 0) {
			/*
			 * first, process last message content for each session and then insert them into db together
			 */
			HashMap<String, JSONObject> outputMsgJSONHash = new HashMap<String, JSONObject>(
					missingMsgsIMCount);

			ArrayList<IMSessionMessage> lastMsgLists = new ArrayList<IMSessionMessage>(
					missingMsgsIMCount);

			for (int ii = 0; ii < missingMsgsIMCount; ii++) {
				IMConversation tmpSession = missingMessagesIMList.get(ii);
				lastMsgLists.add(tmpSession.getLastMessage());

				mCommService.processIMSessionMessage(tmpSession.getLastMessage(), true, false, outputMsgJSONHash);

				// A shutdown aborts before the batch insert, so none of the collected last
				// messages are stored.
				if (mCommService.isShuttingDown()) {
					airGLogger.v("+++++ shutting down => abort processLastMessage ++++");
					return;
				}
			}

			long addedNum = IMMessagesDataHelper.getInstance(mCommService).batchInsertMessages(
					lastMsgLists, outputMsgJSONHash, mCommService.getSignedInUserId(),
					IMMessagesDataHelper.MessageSendingState.SENT);

			airGLogger.v("              processLastMessage  add newMsgNum = " + addedNum);
		}
	}

	/**
	 * The session rows are inserted first so the participant and unread writes that follow have
	 * rows to target.
	 */
	private void processNewSessions(ArrayList<IMConversation> inputNewSessionList,
			HashMap<String, Contact> inputContactsHash, ArrayList<String> outputStrangerIdList,
			ArrayList<DataPair<String, String>> outputSessionNewParticipants,
			ArrayList<IMConversation> outputNeedDownloadNewMsgsIMList,
			ArrayList<String> outputSyncedSessionIdList) {
		/**** critical section in the same order ****/
		IMSessionsDataHelper.getInstance(mCommService).batchInsertNewSessions(inputNewSessionList);

		int sessionNum = inputNewSessionList.size();
		for (int ii = 0; ii < sessionNum; ii++) {
			IMConversation session = inputNewSessionList.get(ii);
			// A null entry has already been passed to the batch insert above; here it is skipped.
			if (session == null) {
				// serious error
				continue;
			}

			processNewSessionParticipants(session, inputContactsHash, outputStrangerIdList,
					outputSessionNewParticipants);

			// Only sessions with a last message are queued for download. Those without one are
			// marked as synced at once.
			if (session.getLastMessage() != null) {
				outputNeedDownloadNewMsgsIMList.add(session);
			} else { // if no messages in a new session, no need to sync
				outputSyncedSessionIdList.add(session.getConversationId());
			}
		}
	}

	/**
	 * Display names are updated for all existing sessions in one batch. Each session's
	 * participants are then diffed against the database, and the session is either queued for
	 * download or counted as synced.
	 */
	private void processExistingSessions(ArrayList<IMConversation> inputExistingSessionList,
			HashMap<String, Contact> inputContactsHash, ArrayList<String> outputStrangerIdList,
			ArrayList<DataPair<String, String>> outputSessionNewParticipants,
			ArrayList<IMConversation> outputNeedDownloadNewMsgsIMList,
			ArrayList<String> outputSyncedSessionIdList,
			ArrayList<DataPair<String, String>> outputSessionLeftParticipants) {

		IMSessionsDataHelper.getInstance(mCommService).batchUpdateSessionsDisplayName(inputExistingSessionList);

		int sessionNum = inputExistingSessionList.size();
		airGLogger.d(SUPER_VERBOSE, "\tSession Count: %d" , sessionNum);

		airGLogger.d(SUPER_VERBOSE, "========= processExistingSessions: num of existing session = %s",
				sessionNum);

		// sessions without messages to download, their unread info is processed in one batch
		ArrayList<IMConversation> needUpdateUnreadInfoList = new ArrayList<IMConversation>(
				sessionNum);

		for (int ii = 0; ii < sessionNum; ii++) {
			IMConversation session = inputExistingSessionList.get(ii);
			if (session == null) { // serious issue happens, need to debug
				
				continue;
			}

			/**** critical section in the same order ****/
			processExistingSessionParticipants(session, inputContactsHash, outputStrangerIdList,
					outputSessionNewParticipants, outputSessionLeftParticipants);

			// A session is downloaded when it has a last message and either mDownloadNewMsgOnly is
			// false or the message table returns a postdate of -1 or less for that message id.
			IMSessionMessage lastMsg = session.getLastMessage();

			// if no last message, don't download msgs, unread data will be done
			// below
			if (lastMsg != null
					&& (!mDownloadNewMsgOnly || (IMMessagesDataHelper.getInstance(mCommService).getPostdate(
							lastMsg.getMessageId()) <= -1))) {
				outputNeedDownloadNewMsgsIMList.add(session);
				airGLogger.d(SUPER_VERBOSE,
						"\t\tAdd this session in outputNeedDownloadNewMsgsIMList: %s",
						session.getConversationId());
			} else {
				airGLogger.d(SUPER_VERBOSE,
						"\t\tSession '%s' has all messages, no need to downlad msgs",
						session.getConversationId());

				// These sessions get their unread data in the batch call below. Queued sessions
				// get theirs one by one in downloadMessagesForSession.
				needUpdateUnreadInfoList.add(session);
				outputSyncedSessionIdList.add(session.getConversationId());
			}
		}

		IMMessagesDataHelper.getInstance(mCommService).batchProcessUnreadInfo(
				needUpdateUnreadInfoList);
	}

	/**
	 * Example: participants [me, u1, u2] with only u1 a contact give pairs (s, u1) and (s, u2) and
	 * the stranger list [u2]. getSignedInUserId must not be null, since equals is called on it.
	 */
	public void processNewSessionParticipants(IMConversation session,
			HashMap<String, Contact> inputContactsHash, ArrayList<String> outputStrangerIdList,
			ArrayList<DataPair<String, String>> outputSessionNewParticipants) {

		if (session == null || session.getParticipants() == null) {
			
			return;
		}

		String[] participantIDs = session.getParticipants();
		int numParticipants = participantIDs.length;
		String sessionId = session.getConversationId();

		airGLogger.d(SUPER_VERBOSE, "\n\tprocessNewSessionParticipants: session= " + sessionId
				+ " participantNum=" + numParticipants);

		// An empty participant array adds nothing to any output list.
		if (numParticipants == 0) {
			// FIXME: a participant must be in a session!!! if found it, should
			// report error to the server
			return;
		}

		String participantId;
		String userId = mCommService.getSignedInUserId();

		int newParticipantCount = 0;
		int strangerCount = 0;

		for (int i = 0; i < numParticipants; i++) {
			participantId = participantIDs[i];

			if (!userId.equals(participantId)) {
				// session <id, participant id> collected for db op
				outputSessionNewParticipants.add(new DataPair<String, String>(sessionId,
						participantId));
				newParticipantCount++;

				// check contact
				Contact contact = inputContactsHash.get(participantId);
				if (contact == null) {
					outputStrangerIdList.add(participantId); // name is
					// downloaded later
					strangerCount++;
				}
			} else {
				// ignore user itself
			}
		}

		airGLogger.d(SUPER_VERBOSE, "\tnew session " + sessionId + " participants count="
				+ newParticipantCount);
		airGLogger.d(SUPER_VERBOSE, "\tnew session " + sessionId + " strangers count=" + strangerCount);
	}

	/**
	 * Database entries map a participant id to its display name and active flag. Example: the
	 * database has u1 and u3, both active, and the server sends [me, u1, u2]. u2 is added as new,
	 * u3 is recorded as left, and u1 is kept.
	 */
	public void processExistingSessionParticipants(IMConversation session,
			HashMap<String, Contact> inputContactsHash, ArrayList<String> outputStrangerIdList,
			ArrayList<DataPair<String, String>> outputSessionNewParticipants,
			ArrayList<DataPair<String, String>> outputSessionLeftParticipants) {

		if (session == null || session.getParticipants() == null) {
			
			return;
		}

		String[] participantIDs = session.getParticipants();
		int numParticipants = participantIDs.length;
		String sessionId = session.getConversationId();

		airGLogger.d(SUPER_VERBOSE,
				"\t\n\tprocessSessionParticipants for session %s participantNum=%d", sessionId,
				numParticipants);

		if (numParticipants == 0) {
			// FIXME: a participant must be in a session!!! if found it, should
			// report error to the server
			return;
		}

		/***** participant analysis *****/
		String participantId;

		HashMap<String, String> serverParticipantsHash = new HashMap<String, String>();
		HashMap<String, DataPair<String, Boolean>> dbParticipantsHash = IMSessionsDataHelper
				.getInstance(mCommService).getParticipantHash(sessionId);

		String userId = mCommService.getSignedInUserId();
		int newParticipantCount = 0;
		int leftParticipantCount = 0;
		int strangerCount = 0;

		airGLogger.d(SUPER_VERBOSE, "\tUser id = %s", userId);

		Contact contact = null;
		for (int i = 0; i < numParticipants; i++) {
			participantId = participantIDs[i];
			serverParticipantsHash.put(participantId, participantId);

			if (!userId.equals(participantId)) {
				boolean isStranger = false, downloadStrangerName = false;

				contact = inputContactsHash.get(participantId);
				if (contact == null) {
					isStranger = true;
				}

				// A known participant is never added as new again. A stranger is requested again
				// only when the stored display name is undefined.
				if (dbParticipantsHash.containsKey(participantId)) {

					DataPair<String, Boolean> dbParticipantData = dbParticipantsHash
							.get(participantId);

					if (isStranger) {
						String displayName = dbParticipantData.first;
						if (!airGString.isDefined(displayName)) {
							downloadStrangerName = true;
						}
					}

					// An inactive participant who is back in the server list is reactivated right
					// away, not in the batch.
					if (dbParticipantData.second == false) {
						IMSessionsDataHelper.getInstance(mCommService).updateParticipantActivity(
								sessionId, participantId, true); // add
						// activation
					}
					// participant is already in the db
				} else { // new Participant whom it is.
					outputSessionNewParticipants.add(new DataPair<String, String>(sessionId,
							participantId));
					newParticipantCount++;

					// A new participant is requested as a stranger only when they are not a
					// contact.
					downloadStrangerName = isStranger;
				}

				if (downloadStrangerName) {
					outputStrangerIdList.add(participantId);
					strangerCount++;
				}
			} else {
				// ignore user itself
			}
		}

		// want to find out any participants have left the IM
		if (dbParticipantsHash.size() > 0) {
			// Copies the database ids into an array so they can be compared against the server
			// participant set.
			String[] dbParticipantIds = new String[dbParticipantsHash.size()];
			String[] dbParticipantIds1 = dbParticipantsHash.keySet().toArray(dbParticipantIds);

			for (int ii = 0; ii < dbParticipantIds1.length; ii++) {
				if (!serverParticipantsHash.containsKey(dbParticipantIds1[ii])) {
					String leftContactId = dbParticipantIds1[ii];
					DataPair<String, Boolean> dbParticipantData = dbParticipantsHash
							.get(leftContactId);

					if (dbParticipantData != null) {
						// Only participants still active in the database are recorded as left.
						// Ones already inactive are skipped.
						if (dbParticipantData.second == true) {
							// send to inactive the contact
							outputSessionLeftParticipants.add(new DataPair<String, String>(sessionId,
									dbParticipantIds1[ii]));

							airGLogger.d(SUPER_VERBOSE, "\tsession %s: %d LEFT",
									sessionId, leftContactId);
							leftParticipantCount++;
						}
					}
				}
			}
		}
	}

	// marks the next sync as the first one again
	static void ResetFirstSync() {
		IMDataSyncThread.FirstSync = true;
	}

	/**
	 * Static so it can be called outside the thread. Null arguments are ignored. The timestamp
	 * written here is what downloadIMMessages compares with the sync start time to skip a session.
	 */
	public static void MarkSyncIsDone(String sessionId, Context context) {
		if (sessionId == null || context == null) {
			return;
		}

		IMSessionsDataHelper.getInstance(context).updateLastSyncTime(sessionId, System.currentTimeMillis());

		if (IMDataSyncThread.FirstSync) { // for the first sync, mark all sent
			// messages are read.
			IMMessagesDataHelper.getInstance(context).markMessagesSentAsRead(sessionId);
		}
	}

	// return true, it has finished all sessions download. otherwise, it can't
	// finish for some reason
	private boolean downloadIMMessages(ArrayList<IMConversation> toBeDownloadedIMList)
			throws NetworkServiceException, InvalidUserException {
		// A null list counts as fully downloaded.
		if (toBeDownloadedIMList == null) {
			airGLogger.v("null toBeDownloadedIMList, nothing to download");
			return true;
		}

		int imSyncNum = toBeDownloadedIMList.size();
		for (int syncIdx = 0; syncIdx < imSyncNum; syncIdx++) {
			// Checked before each session, so a shutdown stops the loop between downloads and
			// returns false.
			if (mCommService.isShuttingDown()) {
				airGLogger.v("====== shutting down, ABORT downloadIMMessages");
				return false;
			}

			IMConversation tmpSession = toBeDownloadedIMList.get(syncIdx);
			String tmpSessionId = tmpSession.getConversationId();

			if (tmpSessionId != null) {
				long sessionLastSyncTime = IMSessionsDataHelper.getInstance(mCommService).getLastSyncTime(tmpSessionId);

				// Example: the sync started at 1000 and the session was stamped 1200 by
				// MarkSyncIsDone. The session is skipped.
				if (sessionLastSyncTime >= mCommService.getLastIMDataSyncStartTime()) { // up2date
					airGLogger.v("*** it is up2date, skip downloadConversationMessages for "
							+ tmpSessionId);
					continue;
				}

				// Stays null in full mode, or when the session is not in the database snapshot, as
				// with a new session.
				String fromMsgId = null;
				if (mDownloadNewMsgOnly) {
					DataPair<String, String> sessionInfoPair = mDBSessionHash.get(tmpSessionId);
					if (sessionInfoPair != null) {
						fromMsgId = sessionInfoPair.first;
					}
				}

				airGLogger.v("*** downloadConversationMessages for " + tmpSessionId);
				downloadMessagesForSession(tmpSessionId, fromMsgId);
			}
		}

		// Skipped sessions do not count as failures. Only a download that set mDownloadFailed
		// makes this false.
		return !mDownloadFailed;
	}

	/**
	 * Downloads the messages of a session and resets its unread message number.
	 * 
	 * @param sessionId
	 * @param fromMsgId
	 */
	private void downloadMessagesForSession(String sessionId, String fromMsgId)
			throws NetworkServiceException, InvalidUserException {
		// A null id returns without any database write; downloadIMMessages never passes one.
		if (sessionId == null) {
			if (sessionId != null) {
				if (IMSessionsDataHelper.getInstance(mCommService).updateUnreadMsgNum(sessionId, -1) != 1) {
					airGLogger.d("syncConversationMessages failed to update unreadmsgNum to -1, sessId="
							+ sessionId);
				}
			}
			return;
		}

		try {
			// The lookup uses the server hash, so only sessions from the current summary can be
			// downloaded.
			IMConversation theSession = mServerSessionHash.get(sessionId);
			if (theSession == null) {
				airGLogger.e("syncConversationMessages null session");
				return;
			}

			IMSessionMessage lastMsg = theSession.getLastMessage();
			// A session without a last message is marked synced without any request.
			if (lastMsg == null) {
				MarkSyncIsDone(sessionId, mCommService);

				airGLogger.d(SUPER_VERBOSE,
						"==== downloadMessagesForSession %s null last msg, no need to download", sessionId);
				return;
			}

			long t1 = System.currentTimeMillis();
			// The last sync time is set to 0 before the download. If the download throws, the
			// session keeps 0 and the next sync does not skip it.
			IMSessionsDataHelper.getInstance(mCommService).updateLastSyncTime(sessionId, 0L);
			mCommService.downloadConversationMessages(sessionId, fromMsgId);
			long t2 = System.currentTimeMillis();
			airGLogger.d(SUPER_VERBOSE, "===== download message time = %d", t2 - t1);

			// critical section for processing unread-related data
			IMMessagesDataHelper.getInstance(mCommService).processUnreadInfo(theSession);

			resetSessionDBUnreadNum(sessionId);
			MarkSyncIsDone(sessionId, mCommService);
		} catch (SSLException ex) {
			mDownloadFailed = true;
			airGLogger.e(ex);
		} finally {
			// Writes -1 as the unread number on every path past the null check, including early
			// returns and exceptions.
			if (sessionId != null) {
				if (IMSessionsDataHelper.getInstance(mCommService).updateUnreadMsgNum(sessionId, -1) != 1) {
					airGLogger.d("syncConversationMessages failed to update unreadmsgNum to -1, sessId="
							+ sessionId);
				}
			}
		}
	}
}
