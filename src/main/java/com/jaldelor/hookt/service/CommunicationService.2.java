package com.jaldelor.hookt.service;

import android.app.Service;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Pair;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.notification.HooktNotificationManager;
import com.jaldelor.hookt.notification.ServerServiceNotification;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.provider.AndroidContactProvider;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.GetStrangerDetailsAdapter;
import com.jaldelor.hookt.serverapi.InvalidUserException;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.serverapi.UnblockContactAdapter;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpClient;

/**
 * Service that owns the main message handler clients send to, the list of client messengers, and
 * the login, polling and sync state used by the command handlers below.
 */
public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {

    /**
     * Minimum gap between profile photo scans. It starts at one minute and doubles after each
     * scan. Being static, it lasts for the process, not for one service instance.
     */
    private static long sProfilePhotoCheckBackOffInterval = 60 * 1000;
    /**
     * Zero makes the first activity start in a process always pass the back-off check.
     */
    private static long sLastPhotoCheckTime = 0;

    // for service-activity communication
    ArrayList<Messenger> mActivityClients = new ArrayList<>();

    private String mUserId;
    private String mApiToken;
    private HooktNotificationManager mNotificationMgr;
    /**
     * An empty string means no session is filtered. It is never null; setNotificationFilter resets
     * it to "" when no session id is given.
     */
    private String mNotificationFilter = "";

    private long mLastDataSyncStartTime = 0;
    /**
     * While true, a network reconnect sends no sync message.
     */
    private boolean mIsInDataSync = false;
    private boolean mIsDeletingAccount = false;

    private HttpClient mHttpClient;
    private ConnectivityManager mConnectivityManager;
    /**
     * Set first thing in onDestroy and exposed through isShuttingDown.
     */
    private boolean mShutDown = false;


    // message handler
    // Target we publish for clients to send messages to IncomingHandler.
    private final ServiceMainMessengerHandler mMainMessageIn = new ServiceMainMessengerHandler(this);

    private Dispatcher mDispatch;
    private ContentObserver mContactBookObserver = null;


    // record UI activity periods
    private long mLastActivityPausedTime = 0;
    /**
     * Together with mLastActivityPausedTime, this decides whether restartPollingIfIdle sees the
     * app as idle.
     */
    private long mLastActivityResumedTime = 0;

    /**
     * handle intent fired by the registered message receiver, from Google C2DM service
     */
    private void handlePushedMsgCommand(Bundle extras) {
        // we should be logged in to use this, and expect extra to be not null
        if (isLoggedIn()) {
            // While logged in, missing extras are dropped without a log entry.
            if (extras != null) {
                String data = extras.getString("pushMessage");
                String targetID = extras.getString("pushMessageTargetID");

                if (!airGString.isDefined(data)) {
                    airGLogger.e("***** onStartCommand: Got null C2DM message ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                } else {
                    // A null target id never matches, so such messages are dropped as addressed to
                    // another client.
                    if (mUserId.equals(targetID)) {
                        Bundle pushMessageData = new Bundle();
                        pushMessageData.putString("pushMessage", data);
                        // Only the payload is forwarded, not the target id.
                        AppHelper.forwardMessage(mMainMessageIn, 333, pushMessageData);
                    } else {
                        airGLogger.d("==c2dm message for a wrong client", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    }

                }
            }
        } else {
            airGLogger.e("onStartCommand: INTENT_ACTION_PUSH_MESSAGE null extra ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
    }

    /**
     * handle the intent when activity starts the service
     */
    private void handleActivityStartServiceCommand(Bundle extras) {
        // restartPollingIfIdle compares against mLastActivityResumedTime, which is only updated at
        // the end of this method. The idle check therefore sees the previous resume. Updating it
        // earlier would stop every restart here.
        setLastUseTime();
        restartPollingIfIdle();

        if (isLoggedIn()) {
            // With the doubling below, scans are allowed after 60, 120, 240, 480, 960 and 1920
            // seconds, then every 3600 seconds, since 3840 is capped to 3600.
            if (System.currentTimeMillis() - sLastPhotoCheckTime > sProfilePhotoCheckBackOffInterval) {
                airGLogger.v("onStartCommand: fire photo scan ", DebugConfig.DEBUG_TAG_COMM_SERVICE);

                // The timestamp is taken before the scan messages are queued, so a second start in
                // the same window does not queue them again.
                sLastPhotoCheckTime = System.currentTimeMillis();

                AppHelper.forwardMessage(getMainMessageIn(), 606, null);

                AppHelper.forwardMessage(getMainMessageIn(), 609, null);

                // increase the back off time value for next check, capped at one hour
                sProfilePhotoCheckBackOffInterval =
                        Math.min(sProfilePhotoCheckBackOffInterval * 2, 3600000L);
            }
        }

        mLastActivityResumedTime = System.currentTimeMillis();
    }

    /**
     * post the C2DM ID
     */
    private void handleC2dmPostCommand(Bundle extras) {
        if (isLoggedIn()) {
            String c2dmIdString = null;
            if (extras != null) {
                c2dmIdString = extras.getString("c2dm_id");
            }

            // With no new id in the extras, fall back to the stored id, but only if it has not
            // been posted yet.
            if (!airGString.isDefined(c2dmIdString)) {
                airGLogger
                        .v("handleC2dmPostCommand: no c2dm id from extra, try from pref", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger.logToInternalDebugFile(this,
                        "handleC2dmPostCommand: no c2dm id from extra, try from pref");
                if (SessionPreferences.hasPostedC2DMId(this)) {
                    airGLogger.v("handleC2dmPostCommand: Already have posted C2DM ID, abort",
                            DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    airGLogger.logToInternalDebugFile(this,
                            "handleC2dmPostCommand: Already have posted C2DM ID, abort");
                    return;
                } else {
                    c2dmIdString = SessionPreferences.getC2DMId(this);
                    airGLogger.v("handleC2dmPostCommand: no c2dm id from extra, get from pref=" + c2dmIdString,
                            DebugConfig.DEBUG_TAG_COMM_SERVICE);
                }
            } else {
                airGLogger.logToInternalDebugFile(this,
                        "handleC2dmPostCommand get a new C2DM ID=" + c2dmIdString);
                // A new id clears the posted flag so it is posted again even if an earlier id was.
                SessionPreferences.clearPostedC2DMId(this);
                SessionPreferences.setC2DMId(this, c2dmIdString);
                String savedC2dm = SessionPreferences.getC2DMId(this);
                airGLogger.v("Saved c2dm=" + savedC2dm, DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }

            // The stored id can still be undefined here. Then nothing is forwarded, but the sync
            // below still runs.
            if (airGString.isDefined(c2dmIdString)) {
                airGLogger.v("onStartCommand INTENT_ACTION_POST_C2DM: Got C2DM ID = " + c2dmIdString,
                        DebugConfig.DEBUG_TAG_COMM_SERVICE);

                airGLogger.logToInternalDebugFile(this,
                        "ohandleC2dmPostCommand: to post C2DM ID = "
                                + c2dmIdString);

                Bundle pushTokenData = new Bundle();
                pushTokenData.putString("c2dm_id", c2dmIdString);
                AppHelper.forwardMessage(mMainMessageIn, 332, pushTokenData);
            } else {
                airGLogger.e("handleC2dmPostCommand null c2dmId ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger.logToInternalDebugFile(this, "handleC2dmPostCommand null c2dmId ");
            }

            // A sync is requested on every logged-in call that gets this far, whether or not an id
            // was forwarded.
            startSync(false, "onStartCommand-received-post-c2dm-request");

        } else {
            airGLogger.logToInternalDebugFile(this, "onStartCommand: INTENT_ACTION_PUSH_TOKEN not logged in ");
            airGLogger.e("onStartCommand: INTENT_ACTION_PUSH_TOKEN not logged in ",
                    DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
    }

    private void handleNetworkChanged() {
        NetworkInfo ni;
        try {
            ni = mConnectivityManager.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                if (this.mIsInDataSync) {
                    airGLogger.logToInternalDebugFile(this,
                            "--handleNetworkChanged: Network is resumed, service is in DATA SYNC, exit-- ");
                    airGLogger.v(
                            "--handleNetworkChanged: Network is resumed, service is in DATA SYNC, exit-- "
                                    + ni.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
                } else {
                    // Idle mode, suppress if no error
                    if (shouldInIdleMode()) {
                        // In idle mode a reconnect only syncs when the last poll failed. Otherwise
                        // polling stays as it is.
                        if (!lastPollHasError()) {
                            airGLogger.v("handleNetworkChanged: in IDLE mode, no need to start sync",
                                    DebugConfig.DEBUG_TAG_COMM_SERVICE);
                            airGLogger.logToInternalDebugFile(
                                    this,
                                    "handleNetworkChanged: in IDLE mode, no need to start sync");
                            return;// abort
                        } else {
                            airGLogger
                                    .v("handleNetworkChanged: in IDLE mode, has POLL error, start sync",
                                            DebugConfig.DEBUG_TAG_COMM_SERVICE);
                            airGLogger
                                    .logToInternalDebugFile(
                                            this,
                                            "handleNetworkChanged: in IDLE mode, has POLL error, start sync");
                        }
                    }

                    airGLogger.logToInternalDebugFile(
                            this,
                            "--handleNetworkChanged: Network is resumed, send sync msg "
                                    + ni.toString());
                    airGLogger
                            .v("###### handleNetworkChanged network is resumed, send sync msg (force)",
                                    DebugConfig.DEBUG_TAG_COMM_SERVICE);

                    // A reconnect forces the sync rather than leaving it to the normal schedule.
                    sendSyncMessageOnNetworkConnected(true);
                }
            } else if ((ni == null) || (!ni.isConnected())) {
                airGLogger.v("+++++ handleNetworkChanged No network connection, abort polling ",
                        DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger.logToInternalDebugFile(this,
                        "--handleNetworkChanged: No network connection, abort polling ");
                // Any loss of the active network stops polling. Reconnecting is what starts it
                // again through the sync path above.
                abortPolling();
            }
        } catch (Exception e) {
            // Failures while reading the network state are logged and swallowed, so a connectivity
            // broadcast never reaches the caller with an exception.
            airGLogger.e(e);
        }

    }

    /**
     * Restarts polling only when no client paused or resumed within the last 595000 ms (9 min 55
     * s). Both timestamps start at zero, so a fresh service passes both checks.
     */
    synchronized private void restartPollingIfIdle() {
        // in case the polling thread has died somehow. If not, nothing happen.
        if (this.isLoggedIn()) {
            long curTime = System.currentTimeMillis();
            // if no activity was paused or resumed within the inactive period
            if ((curTime - this.mLastActivityPausedTime) > 595000L) {
                if ((curTime - this.mLastActivityResumedTime) > 595000L) {
                    airGLogger.v("%%%%%%% >>>>> onStartCommand: start poll thread ",
                            DebugConfig.DEBUG_TAG_COMM_SERVICE);

                    startPollThread(false);
                }
            }
        }
    }

    /**
     * The originator is omitted when null, and forceSync is only written when true. Receivers must
     * treat a missing key as false.
     */
    private void startSync(boolean forceSync, String comment) {
        Bundle b = new Bundle();
        if (comment != null)
            b.putString("syncOriginator", comment);
        if (forceSync)
            b.putBoolean("forceSync", true);

        airGLogger.logToFileWithTimeStamp("--CommServ: sendSyncMessage BG_APP_MSG_SYNC");
        AppHelper.forwardMessage(this.getMainMessageIn(), 329, b);
    }


    /**
     * handle the data in the activity requesting this service. Extract message ID and other args.
     */
    private void handerServiceRequestMessageIntent(Bundle extras) {
        if (extras == null) {
            airGLogger.e("Intent message request has no data", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        } else {
            // -999 marks a missing type. A caller that sends -999 on purpose is rejected the same
            // way.
            int msgType = extras.getInt("service_msg_type", -999);

            if (msgType == -999) // DUMMY type
            {
                airGLogger.e("Intent message request id is DUMMY", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            } else {
                // The whole extras bundle is forwarded, including service_msg_type itself.
                if (false == AppHelper.forwardMessage(mMainMessageIn, msgType, extras)) {
                    airGLogger.e("Could not forward Intent message", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set before threads are stopped so that anything polling isShuttingDown stops
        // early.
        mShutDown = true; // set status flag

        airGLogger.logToInternalDebugFile(this, "*** commService onDestory ***");
        airGLogger.d("**** Communication Service on destroy ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);

        AndroidContactProvider.unregisterContactChangedListener(this, mContactBookObserver);

        // terminate all threads, and wait for them to finish
        shutDownConnectionStopThreads();
        // Blocks until the worker threads finish, so super.onDestroy runs only after they are
        // done.
        waitForThreadsFinishing();

        airGLogger.d("**** close database connections ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);

        super.onDestroy();
    }

    /**
     * simple accessor to main message handler
     */
    public ServiceMainMessengerHandler getMainMessageIn() {
        return mMainMessageIn;
    }

    public HttpClient getHttpClient() {
        return mHttpClient;
    }

    public boolean isShuttingDown() {
        return this.mShutDown;
    }

    /**
     * simple accessor
     */
    public HooktNotificationManager getNotificationManager() {
        return mNotificationMgr;
    }

    public long getLastIMDataSyncStartTime() {
        return mLastDataSyncStartTime;
    }

    public void handleSignOutMsg(Messenger clientMsg, airGMessage serviceMsg, Bundle msgData) {
        // Only type -9 is acted on; other types return without effect.
        if (serviceMsg.getType() == -9) {
            // Set before the delete thread starts so polling is already blocked when it runs.
            mIsDeletingAccount = true; // block polling until completion of account deleting

            DeleteAccountThread deleteAccThread = new DeleteAccountThread(
                    msgData != null && msgData.getBoolean("authError", false));
            deleteAccThread.start();

            // stop foreground
            if (SessionPreferences.getHasC2dmReq(this.getApplicationContext()))
                stopForeground(true);

            // The auth-error flag is read the same way as for the thread: a null bundle counts as
            // false.
            if (msgData != null && msgData.getBoolean("authError", false)) {
                airGLogger.v("====SIGN OUT MSG==, AUTH ERROR ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                this.getNotificationManager()
                        .notify(new ServerServiceNotification());
            }
        }
    }

    public synchronized ArrayList<Messenger> getRegisteredMessengers() {
        // A shallow copy is returned so callers can iterate without holding the service lock while
        // clients register or unregister.
        return (ArrayList<Messenger>) mActivityClients.clone();
    }

    public synchronized int getRegisteredMessengersCount() {
        return mActivityClients.size();
    }

    /**
     * register the messenger for client activity to receive message
     */
    public synchronized void registerMessenger(Messenger clientMsg, airGMessage serviceMsg,
                                        Bundle msgData) {

        if (clientMsg != null) {
            // A null messenger is ignored and does not refresh the last use time.
            setLastUseTime();

            if (!mActivityClients.contains(clientMsg)) {
                mActivityClients.add(clientMsg);
            }
        }
    }

    public void checkLogin(Messenger clientMsg, Bundle msgData) {
        if (msgData != null) {
            if (msgData.containsKey("loginRequired") && msgData.getBoolean("loginRequired")) {
                if (!isLoggedIn()) {
                    // A reply is sent only when login is required and the user is not logged in.
                    // Otherwise the client gets nothing.
                    ServiceHelper.replySuccessMessage(this, clientMsg, 729, null);
                }
            }
        }
    }

    /**
     * Unregister
     */
    public synchronized void unregisterMessenger(Messenger clientMsg) {
        if (mActivityClients.contains(clientMsg)) {
            mActivityClients.remove(clientMsg);
            // The paused time only moves when a registered client leaves.
            mLastActivityPausedTime = System.currentTimeMillis();
        }

        // The last use time is refreshed when the last client leaves, but not for a null
        // messenger.
        if (clientMsg != null && mActivityClients.size() == 0) {
            setLastUseTime();
        }
    }

    /**
     * Marks every other participant of the session as active, inserting those not yet recorded.
     * Null ids and the user's own id are skipped. Each cursor is closed before the next id.
     */
    private void setActiveParticipants(String sessionId, String[] ids) {
        if (sessionId != null && ids != null) {
            int numParticipants = ids.length;
            for (int i = 0; i < numParticipants; i++) {
                String id = ids[i];
                if (id != null) {
                    if (!this.mUserId.equals(id)) {
                        Cursor sessionParticipantCursor = IMSessionsDataHelper.getInstance(this).getParticipant(
                                sessionId, id);
                        if (airGCursor.cursorRecordExists(sessionParticipantCursor)) {
                            IMSessionsDataHelper.getInstance(this).updateParticipantActivity(sessionId, id, true);
                        } else {
                            IMSessionsDataHelper.getInstance(this).insertParticipant(sessionId, id, null, true);
                        }
                        airGCursor.CloseCursor(sessionParticipantCursor);
                    }
                }
            }
        }
    }

    /**
     * Resolves display names for the session's participants other than the user. All output maps
     * may be null and are filled only when given. A name from the contact book beats the stored
     * participant name. Ids with neither are looked up on the server in one request, but only when
     * downloadAssociatedMobileAccount is true.
     */
    private void getParticipantData(String sessionId, String[] ids,
                                    HashMap<String, String> imageDataEntry, HashMap<String, Boolean> outputContactsOnly,
                                    HashMap<String, Boolean> outputActive, boolean includeSelfInResponse,
                                    HashMap<String, String> outputStrangerIdHash, boolean downloadAssociatedMobileAccount)
            throws NetworkServiceException, SSLException, InvalidUserException {
        if (sessionId != null && ids != null && ids.length != 0) {
            int numParticipants = ids.length;
            HashMap<String, Boolean> strangerIdHash = new HashMap<String, Boolean>();
            GetStrangerDetailsAdapter getNamesAdapter = new GetStrangerDetailsAdapter();

            for (int i = 0; i < numParticipants; i++) {
                String id = ids[i];
                if (!this.mUserId.equals(id)) {
                    String displayName = null;

                    Cursor sessionParticipantCursor = IMSessionsDataHelper.getInstance(this).getParticipant(
                            sessionId, id);
                    // For a new participant, includeSelfInResponse is used as its activity flag,
                    // both in the table and in outputActive.
                    if (!airGCursor.cursorRecordExists(sessionParticipantCursor)) {
                        // There was no existing participant, record one with the given activity flag
                        IMSessionsDataHelper.getInstance(this).insertParticipant(sessionId, id, null,
                                includeSelfInResponse);
                        if (outputActive != null) {
                            outputActive.put(id, includeSelfInResponse);
                        }
                    } else {
                        displayName = airGCursor.getStringFromCursor(sessionParticipantCursor,
                                "displayName");

                        if (outputActive != null) {
                            boolean activity = IMSessionsDataHelper.getInstance(this).isParticipantActive(
                                    sessionParticipantCursor);
                            outputActive.put(id, activity);
                        }
                    }
                    airGCursor.CloseCursor(sessionParticipantCursor);

                    // Check for contact name locally first
                    ContactDataHelper cDataHelper = ContactDataHelper.getInstance(this);

                    Cursor cursor = cDataHelper.getContactById(id);
                    if (airGCursor.cursorRecordExists(cursor)) {
                        if (outputContactsOnly != null) {
                            outputContactsOnly.put(id, true);
                        }

                        String contactName = cDataHelper.getDerivedName(cursor);
                        // contact name takes precedence over the stored participant name
                        if (contactName != null) {
                            displayName = contactName;
                        }
                    } else {
                        if (outputContactsOnly != null) {
                            outputContactsOnly.put(id, false);
                        }
                    }
                    airGCursor.CloseCursor(cursor);

                    if (displayName != null) // name exists
                    {
                        if (imageDataEntry != null) {
                            imageDataEntry.put(id, displayName);
                        }
                    } else // unknown stranger
                    {
                        // Map keys keep the stranger set free of duplicates even if an id repeats
                        // in the input.
                        strangerIdHash.put(id, true);
                        getNamesAdapter.addId(id);
                        if (outputStrangerIdHash != null) {
                            outputStrangerIdHash.put(id, id); // store which ones we tried, no duplicates
                        }
                    }
                }
            }
            // No request is sent when every participant already had a name.
            if (downloadAssociatedMobileAccount && getNamesAdapter.getNumAddedIds() > 0) {
                // proccess the adapter
                if (mDispatch.sendAdapter(getNamesAdapter, this.mApiToken)) {
                    // read stranger name from server
                    String[] ids2 = getNamesAdapter.getUserIds();
                    int numIdString = ids2.length;
                    for (int i = 0; i < numIdString; i++) {
                        String displayName = getNamesAdapter.getNameFor(ids2[i]);
                        if (imageDataEntry != null) {
                            // A failed lookup stores the platform's unknownName string, so callers
                            // can tell the id was tried.
                            if (displayName != null)
                                imageDataEntry.put(ids2[i], displayName);
                            else
                                // Use a standard default 'Unknown Name' to signify that we've tried for a
                                // displayname and it failed.
                                imageDataEntry.put(ids2[i], getString(android.R.string.unknownName));
                        }
                        // update the participants table
                        if (strangerIdHash.containsKey(ids2[i])) {
                            // Only ids queried in this call are written back. The name written may
                            // be null.
                            IMSessionsDataHelper.getInstance(this).updateParticipantDisplayName(ids2[i],
                                    displayName);
                        }
                    }
                }
            } else { // client has been deprecated, send broadcast interested
                // Tells interested clients the client version is deprecated, passing the server
                // message under "nosoupforyou".
                if (getNamesAdapter.isDeprecated()) {
                    Bundle b = new Bundle();
                    b.putString("nosoupforyou", getNamesAdapter.getDeprecationMessage());
                    ServiceHelper.broadcastMessage(this, -666, b);
                }
            }
        }
    }

    /**
     * msgData must not be null. Null or empty id lists return without a request.
     */
    public void downloadParticipantNames(Messenger clientMsg, airGMessage serviceMsg, Bundle msgData)
            throws NetworkServiceException, SSLException, InvalidUserException {
        // geth the array list
        ArrayList<String> stranger_ids = msgData.getStringArrayList("strangerIdList");

        if (stranger_ids != null && stranger_ids.size() > 0) {
            GetStrangerDetailsAdapter getNamesAdapter = new GetStrangerDetailsAdapter();
            for (Iterator<String> it = stranger_ids.iterator(); it.hasNext(); ) {
                getNamesAdapter.addId(it.next());
            }
            // proccess the adapter
            if (mDispatch.sendAdapter(getNamesAdapter, mApiToken)) {
                String[] ids = getNamesAdapter.getUserIds();
                int numIds = ids.length;
                if (numIds > 0) {
                    ArrayList<Pair<String, String>> strangerIdNameArray = new ArrayList<Pair<String, String>>(numIds);
                    for (int i = 0; i < numIds; i++) {
                        String displayName = getNamesAdapter.getNameFor(ids[i]);
                        // Ids without a name from the server are kept with a null name and passed
                        // to the batch update.
                        strangerIdNameArray.add((new Pair<String, String>(ids[i], displayName)));
                    }

                    // update this batch of strangers
                    long r = IMSessionsDataHelper.getInstance(this).batchUpdateParticipantsDisplayNames(
                            strangerIdNameArray);
                    airGLogger.d(false, " downloaded %d strangers' names", new Object[]{r});
                    // Clients are told only when at least one row was updated.
                    if (r > 0) {
                        // broadcast result, success
                        ServiceHelper.broadcastMessage(this, 739, null);
                    }
                }
            } else { // client has been deprecated, send broadcast interested
                if (getNamesAdapter.isDeprecated()) {
                    Bundle b = new Bundle();
                    b.putString("nosoupforyou", getNamesAdapter.getDeprecationMessage());
                    ServiceHelper.broadcastMessage(this, -666, b);
                }
            }
        }
    }

    public void setNotificationFilter(Messenger clientMsg, airGMessage serviceMsg, Bundle msgData) {
        // msgData must not be null. Choosing a session also clears that session's pending
        // notifications.
        String sessionID = msgData.getString("sessionId");
        if (sessionID != null) {
            mNotificationFilter = sessionID;
            mNotificationMgr.clearSessionMessages(sessionID);
        } else {
            mNotificationFilter = "";
        }
    }

    public void removeNotifications() {
        mNotificationMgr.clearSessionMessages();
    }

    public void unblockContact(Messenger clientMsg, airGMessage serviceMsg, Bundle msgData)
            throws NetworkServiceException, SSLException, InvalidUserException {
        String contactId = msgData.getString("contactId");
        boolean startChatAfterUnblock = msgData.getBoolean("startChatAfterUnblock", false);
        // This is a resource id used as the reply code. A reply is always sent, and replyData
        // stays null on failure.
        int replyCode = R.integer.message_response_code_generic;
        boolean success = false;
        Bundle replyData = null;

        // Message to send
        UnblockContactAdapter unblockAdapter = new UnblockContactAdapter(mUserId, contactId);

        // proccess the adapter
        if (mDispatch.sendAdapter(unblockAdapter, mApiToken)) {
            // Write to DB
            ContactDataHelper.getInstance(this).deleteBlockedUser(contactId);
            // The local block entry is removed only after the server accepted the unblock.
            ContactDataHelper.getInstance(this).updateBlockStatus(contactId, false);

            // success reply
            replyData = new Bundle();
            replyData.putBoolean("blocked", false);
            replyData.putString("contactId", contactId);
            replyData.putBoolean("startChatAfterUnblock", startChatAfterUnblock);
            success = true;
        } else { // client has been deprecated, send broadcast interested
            if (unblockAdapter.isDeprecated()) {
                Bundle b = new Bundle();
                b.putString("nosoupforyou", unblockAdapter.getDeprecationMessage());
                ServiceHelper.broadcastMessage(this, -666, b);
            }
        }
        // reply
        ServiceHelper.replyMessage(this, clientMsg, serviceMsg.getType(), replyData, success, replyCode);
    }

}
