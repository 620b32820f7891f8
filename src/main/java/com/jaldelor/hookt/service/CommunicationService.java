package com.jaldelor.hookt.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.Conversation.ConversationMode;
import com.jaldelor.hookt.activity.Conversation;
import com.jaldelor.hookt.c2dm.C2DMHandler;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.GlobalDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.MessageSendingState;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.MessageType;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.immessage.IMClientUpdateMessage;
import com.jaldelor.hookt.immessage.IMContactMessage;
import com.jaldelor.hookt.immessage.IMContactSyncMessage;
import com.jaldelor.hookt.immessage.IMGameMessage;
import com.jaldelor.hookt.immessage.IMImageMessage;
import com.jaldelor.hookt.immessage.IMLocationMessage;
import com.jaldelor.hookt.immessage.IMMessage;
import com.jaldelor.hookt.immessage.IMNewFriendMessage;
import com.jaldelor.hookt.immessage.IMPhotoUpdatedMessage;
import com.jaldelor.hookt.immessage.IMPingMessage;
import com.jaldelor.hookt.immessage.IMPresenceMessage;
import com.jaldelor.hookt.immessage.IMProfileUpdatedMessage;
import com.jaldelor.hookt.immessage.IMReadMessage;
import com.jaldelor.hookt.immessage.IMServerMessage;
import com.jaldelor.hookt.immessage.IMServerNotificationMessage;
import com.jaldelor.hookt.immessage.IMSessionMessage;
import com.jaldelor.hookt.immessage.IMStatusMessage;
import com.jaldelor.hookt.immessage.IMStatusToggleSystemMessage;
import com.jaldelor.hookt.immessage.IMStickerMessage;
import com.jaldelor.hookt.immessage.IMSystemMessage;
import com.jaldelor.hookt.immessage.IMTextMessage;
import com.jaldelor.hookt.immessage.IMTypingStatusMessage;
import com.jaldelor.hookt.immessage.IMUnsupportedSessionMessage;
import com.jaldelor.hookt.immessage.IMUserDetailsUpdatedMessage;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.model.UpdateInfo;
import com.jaldelor.hookt.notification.FriendNotification;
import com.jaldelor.hookt.notification.GameNotification;
import com.jaldelor.hookt.notification.HooktNotificationManager;
import com.jaldelor.hookt.notification.MessageNotification;
import com.jaldelor.hookt.notification.MultiStatusNotification;
import com.jaldelor.hookt.notification.PresenceNotification;
import com.jaldelor.hookt.notification.ServerServiceNotification;
import com.jaldelor.hookt.notification.StatusNotification;
import com.jaldelor.hookt.notification.UpdateNotification;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.provider.AndroidContactProvider;
import com.jaldelor.hookt.serverapi.AdapterHelper;
import com.jaldelor.hookt.serverapi.AddContactAdapter;
import com.jaldelor.hookt.serverapi.AddParticipantAdapter;
import com.jaldelor.hookt.serverapi.BaseServerAPIAdapter;
import com.jaldelor.hookt.serverapi.BlockContactAdapter;
import com.jaldelor.hookt.serverapi.ChangePhoneNumberAdapter;
import com.jaldelor.hookt.serverapi.DeleteContactAdapter;
import com.jaldelor.hookt.serverapi.DeleteConversationAdapter;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.FacebookConnectAdapter;
import com.jaldelor.hookt.serverapi.GamesAuthenticationAdapter;
import com.jaldelor.hookt.serverapi.GetConversationsAdapter;
import com.jaldelor.hookt.serverapi.GetDownloadProfileImageUrlAdapter;
import com.jaldelor.hookt.serverapi.GetMessagesAdapter;
import com.jaldelor.hookt.serverapi.GetPUSHStatusAdapter;
import com.jaldelor.hookt.serverapi.GetSingleContactAdapter;
import com.jaldelor.hookt.serverapi.GetStrangerDetailsAdapter;
import com.jaldelor.hookt.serverapi.GetUserContactsAdapter;
import com.jaldelor.hookt.serverapi.GetUserDetailsAdapter;
import com.jaldelor.hookt.serverapi.GetUserProfileAdapter;
import com.jaldelor.hookt.serverapi.GetUserSummaryAdapter;
import com.jaldelor.hookt.serverapi.HideStatusNotificationAdapter;
import com.jaldelor.hookt.serverapi.IGetMessagesAdapter;
import com.jaldelor.hookt.serverapi.IGetUserContactAdapter;
import com.jaldelor.hookt.serverapi.IUserDetailsAdapter;
import com.jaldelor.hookt.serverapi.IUserProfileAdapter;
import com.jaldelor.hookt.serverapi.InvalidUserException;
import com.jaldelor.hookt.serverapi.LoginAdapter;
import com.jaldelor.hookt.serverapi.LogoutAdapter;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.serverapi.PasswordAdapter;
import com.jaldelor.hookt.serverapi.PingAdapter;
import com.jaldelor.hookt.serverapi.PostImageAdapter;
import com.jaldelor.hookt.serverapi.PostMessageAdapter;
import com.jaldelor.hookt.serverapi.PostProfilePhotoAdapter;
import com.jaldelor.hookt.serverapi.RegisterUserAdapter;
import com.jaldelor.hookt.serverapi.RenameConversationAdapter;
import com.jaldelor.hookt.serverapi.ResetIMIdAdapter;
import com.jaldelor.hookt.serverapi.ServerSMSAdapter;
import com.jaldelor.hookt.serverapi.ShowStatusNotificationAdapter;
import com.jaldelor.hookt.serverapi.StartConversationAdapter;
import com.jaldelor.hookt.serverapi.UnblockContactAdapter;
import com.jaldelor.hookt.serverapi.UpdateNotificationAdapter;
import com.jaldelor.hookt.serverapi.UpdateUserEmailAdapter;
import com.jaldelor.hookt.serverapi.UpdateUserPasswordAdapter;
import com.jaldelor.hookt.serverapi.UpdateUserProfileAdapter;
import com.jaldelor.hookt.serverapi.UsageAdapter;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that owns the main message handler clients send to, the list of client messengers, and
 * the login, polling and sync state used by the command handlers below.
 *
 * Service that sends contact, block and profile requests through mDispatch and mirrors the
 * server's answers into ContactDataHelper, SessionPreferences and files under StorageManager.
 * Changes are announced with ServiceHelper broadcasts.
 *
 * Service that runs contact, profile photo, usage and find-friend requests against the server and
 * mirrors their results in the local contact and session stores. It also receives Facebook photo
 * download callbacks.
 *
 * Communication service: conversation deletion, client start-up, automatic and manual
 * sign-up and sign-in, credential handling, and starting or extending conversations.
 *
 * Background service that owns the polling thread, data sync with retry backoff, push message
 * handling and contact photo requests; most work is skipped unless logged in and not shutting
 * down.
 *
 * Service that turns incoming IM messages into stored chat messages, status-bar notifications and
 * in-app broadcasts. It also receives Facebook photo download callbacks through the listener
 * interface.
 *
 * Android service that turns incoming IM messages into database writes, broadcasts and tray
 * notifications. Each process method returns whether the message was handled, and it also receives
 * Facebook photo download callbacks.
 */
public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {

    static final boolean SUPER_VERBOSE = false;
    
    
    // for service-activity communication
    ArrayList<Messenger> mActivityClients = new ArrayList<Messenger>();


    /**
     * Third credential field beside mUserId and mApiToken; isLoggedIn needs all three.
     * startPollThread passes this value to each new PollThread. DeleteAccountThread copies it
     * before the wipe, so DeleteTubeThread can still use it after reset() has cleared the field.
     */
    private String mTube;
    // api token
    private String mApiToken;
    /**
     * Signed-in user id, or null when logged out. Many handlers call mUserId.equals(...) or pass
     * it to adapters without a null check, so they must only run while the service is logged in.
     */
    private String mUserId;
    
    /**
     * Device identifier sent with the RegisterUserAdapter and LoginAdapter requests. onCreate
     * reads it from TelephonyManager and uses the R.string.subno resource instead when the
     * platform returns null or fifteen zeros.
     */
    private String mDeviceId;

    /**
     * 1000 * 60 * 5 = 300,000 ms, five minutes.
     */
    static final long POLL_CHECK_INTERVAL_MS = 1000 * 60 * 5;
    /**
     * 1000 * 10 = 10,000 ms, ten seconds.
     */
    static final long NETWORK_RESUME_HANDLE_DELAY = 1000 * 10;
    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, twelve hours. onStartCommand starts a
     * StorageCleanupThread when more than this has passed since mLastStorageCleanUpTime.
     */
    static final long STORAGE_CLEAN_UP_INTERVAL_MS = 1000 * 60 * 60 * 12;

    /**
     * One hour, 3,600,000 ms. It caps sProfilePhotoCheckBackOffInterval, which doubles 60 s, 120
     * s, 240 s, 480 s, 960 s and 1,920 s and then stops at 3,600 s, because the next value, 3,840
     * s, would exceed it.
     */
    private static final long MAX_PROFILE_PHOTO_CHECK_INTERVAL = 1000 * 60 * 60;
    /**
     * First retry delay, 2,000 ms. processSyncDataMessage uses it when a sync fails and the
     * request carried no earlier backoff interval.
     */
    private static final long SYNC_BACK_OFF_INITIAL_INTERVAL = 2000;
    /**
     * Base of the retry cap. processSyncDataMessage limits each new delay to this value plus a
     * random 0 to 31,999 ms, so the cap itself lands anywhere between 32,000 and 63,999 ms.
     */
    private static final long SYNC_BACK_OFF_MAX_INTERVAL = 32000;

    /**
     * Sends every server adapter for this service. onCreate builds it over mHttpClient, and
     * reset() replaces it after the old connection manager has been shut down. A PollThread
     * receives the value current at its start.
     */
    private Dispatcher mDispatch;
    /**
     * Thread-safe connection pool under mHttpClient, so the poll thread and the message handler
     * threads can send requests at the same time. It is registered with the API, tube and
     * image-manager schemes.
     */
    private ThreadSafeClientConnManager mConnManager;

    /**
     * Base name of the scaled temporary file that AppHelper.scaleUploadingImageFile writes before
     * a profile photo upload. changeProfilePhoto deletes the file after the upload attempt.
     */
    private static final String UPLOAD_PROFILE_PHOTO_TEMP_FILE = "a3i4gmyprofile";
    /**
     * Base name of the scaled temporary file for an outgoing chat image. sendImageIM deletes that
     * copy once the upload attempt ends.
     */
    private static final String UPLOAD_PHOTO_TEMP_FILE = "a3i45g775im";

    /**
     * File storage for profile images and message images. onCreate sets it, and the download,
     * delete and purge paths read it.
     */
    StorageManager mStorageManager = null;
    
    /**
     * Shared HTTP client. onCreate and reset() build it over mConnManager, and
     * shutDownConnectionStopThreads shuts its connection manager down.
     */
    private HttpClient mHttpClient;

    /**
     * Current poll thread, or null. startPollThread replaces it when it is missing, dead or marked
     * done. onDestroy and DeleteAccountThread abort it, interrupt it and join it.
     */
    private PollThread mPollThread;

    // session id filter for notifications
    private String mNotificationFilter = "";

    /**
     * Returned by getLastIMDataSyncStartTime; reset() puts it back to 0.
     */
    private long mLastDataSyncStartTime = 0;

    /**
     * Shared notification manager from HooktNotificationManager.getInstance. reset() clears its
     * tray notifications and its stored session messages on sign-out.
     */
    private HooktNotificationManager mNotificationMgr;
    /**
     * Connectivity service handle. handleNetworkChanged, hasNetworkService and
     * backgroundDataEnabled read it, and it is also passed to the Dispatcher.
     */
    private ConnectivityManager mConnectivityManager;

    /**
     * True while a data sync runs. setIMSessionsSyncStatus changes it and broadcasts only on
     * transitions. startClient and handleNetworkChanged skip requesting another sync while it is
     * set.
     */
    private boolean mIsInDataSync = false;
    /**
     * flag to determine whether the account is being deleted  or not
     */
    private boolean mIsDeletingAccount = false;
    
    /**
     * Set by onDestroy and by DeleteAccountThread, and read by startPollThread and
     * processSyncDataMessage on other threads, which is why it is volatile. reset() clears it
     * again so that polling works after a later sign-in.
     */
    private volatile boolean mShutDown = false;

    // message handler
    // Target we publish for clients to send messages to IncomingHandler.
    private final ServiceMainMessengerHandler mMainMessageIn = new ServiceMainMessengerHandler(
            this);
    /**
     * Wraps mMainMessageIn. onBind returns its binder, so every bound client sends its messages to
     * the main handler.
     */
    private final Messenger mServiceMessenger = new Messenger(mMainMessageIn);

    /**
     * Observer on the device contact book. onCreate registers it and onDestroy unregisters it.
     */
    private ContentObserver mContactBookObserver = null;

    /**
     * Set near the end of onCreate. isScreenOn reads it, and through it hasForegroundUI and
     * shouldInIdleMode do too.
     */
    private PowerManager mPowerMgr = null;

    /*
     * Start time of the last successful poll.
     *
     * Millisecond timestamps; 0 means no good poll or sync yet, which isDataSynced always treats
     * as stale.
     */
    private volatile long mLastGoodPollStartTime = 0;

    /*
     * Start time of the last successful poll; it only moves forward.
     * Set it through setActualLastGoodPollStartTime.
     */
    private volatile long mActualLastGoodPollStartTime = 0;

    /**
     * Start time of the last good sync. isDataSynced accepts either this time or
     * mLastGoodPollStartTime if it lies within PollThread.MAX_OUT_OF_SYNC_TIME of now.
     */
    private volatile long mLastGoodSyncStartTime = 0;

    /**
     * Timer for the pending sync retry. processSyncDataMessage cancels and drops it before every
     * decision, and onDestroy and DeleteAccountThread cancel it.
     */
    private Timer mSyncBackoffTimer = null;

    /**
     * Pending retry task. processSyncDataMessage reads its interval before cancelling it, so a
     * sync that arrives before the timer fires still continues the backoff from that interval.
     */
    private SyncBackOffTimerTask mSyncBackoffTimerTask = null;

    /**
     * Latest post date reported through setLastSyncMsgPostDate; it only moves forward.
     */
    private volatile long mLastSyncMsgPostDate = 0;

    /**
     * Time of the last contact-book scan. ContactObserverHandler compares it with one day, and
     * setLastCountactScanTime refuses to move it back.
     */
    private long mLastContactScanTime = 0;

    /**
     * Time of the last client activity, incoming user message or push. shouldInIdleMode treats the
     * service as idle once this time is more than 600,000 ms old and no UI is visible.
     */
    private long mLastUseTime = 0;

    // record UI activity periods
    private long mLastActivityPausedTime = 0;
    /**
     * Set when an activity starts the service. restartPollingIfIdle needs both this time and
     * mLastActivityPausedTime to be older than 595,000 ms.
     */
    private long mLastActivityResumedTime = 0;
    
    /**
     * Set by processSyncDataMessage when no network is available. In idle mode,
     * handleNetworkChanged only starts a sync when this flag is true.
     */
    private boolean mLastPollHasErrors = false;
    
    /**
     * Starts at 0, so the first onStartCommand always starts a storage clean-up. The
     * storageMounted action skips its own clean-up if one started less than 2,000 ms earlier.
     */
    private long mLastStorageCleanUpTime = 0;
    
    /**
     * scheme must not be null. "https" in any case gets an SSL socket factory; any other protocol
     * gets a plain one.
     */
    protected static Scheme getServerScheme(String scheme, int port) {
        SocketFactory servrSocketFactory;

        if (scheme.toLowerCase().equals("https")) 
            servrSocketFactory =  SSLSocketFactory.getSocketFactory();
        else
            servrSocketFactory = new PlainSocketFactory();
   
        // The Scheme ties the name, socket factory and default port together. The SchemeRegistry
        // built in onCreate and reset() uses it to decide how to connect a request for that
        // protocol.
        return new Scheme(scheme, servrSocketFactory, port);
    }

    /**
     * Builds the shared state in a fixed order. Logging clean-up, connectivity, photo size, the
     * HTTP stack, device id, storage, Dispatcher and notification manager all exist before
     * checkCredentials runs, because a logged-in start forwards a sync message and may enter
     * foreground mode at once. The contact observer, power manager and photo-scan timer are set
     * last; setting them does not depend on login.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Counts service creation as a UI pause, so restartPollingIfIdle measures its 595,000 ms
        // window from service start.
        mLastActivityPausedTime = System.currentTimeMillis();

        // The debug log file and the internal log are deleted unless their config switches are on,
        // so a non-debug start leaves neither behind.
        if (!airGConfig.DebugToFile())
            airGLogger.deleteDebugLogFile();
            
        if (!airGConfig.Debug())
            airGLogger.deleteInternalLog(this);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Must run before any profile photo URL is built, because those URLs use
        // PROFILE_PHOTO_DOWNLOAD_SIZE as both width and height.
        setProfilePhotoDownloadSize();

        airGLogger.d(">>>> Communication Service on create <<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);

        // Registers the API server, tube and image-manager endpoints, each with its own protocol
        // and port, so one client can reach all three. reset() repeats exactly this set-up.
        SchemeRegistry sr = new SchemeRegistry();
        sr.register(getServerScheme(airGConfig.SERVER_PROTOCOL,
                airGConfig.SERVER_PORT));
        sr.register(getServerScheme(airGConfig.TUBE_PROTOCOL,
                airGConfig.TUBE_PORT));
        sr.register(getServerScheme(airGConfig.IMGMGR_PROTOCOL,
                airGConfig.IMGMGR_PORT));

        mConnManager = new ThreadSafeClientConnManager(new BasicHttpParams(), sr);

        mHttpClient = new DefaultHttpClient(mConnManager, new BasicHttpParams());

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null; the next check covers that case together with the all-zero
        // value.
        mDeviceId = tm.getDeviceId();

        // On Android Emulator, always return 000000000000000
        if (mDeviceId == null || mDeviceId.equals("000000000000000")) {
            // Fallback identifier read from the subno string resource; it is logged as a warning.
            mDeviceId = getString(R.string.subno);
            airGLogger.w("\t\t Could not get valid deviceId, use "
                    + mDeviceId);
        }

        mStorageManager = StorageManager.getInstance(this);
        // The Dispatcher also receives the connectivity manager and the app's user agent string,
        // which it uses for every adapter it sends.
        mDispatch = new Dispatcher(mHttpClient, mConnectivityManager,
        		AppHelper.getUserAgentString(this));
        
        mNotificationMgr = HooktNotificationManager.getInstance(this);

        // checkCredentials loads userId, apiToken and tube from session preferences when they are
        // not already in memory. True means all three are defined.
        boolean dataSet = checkCredentials();

        if (dataSet) {
            // Logged-in start: create the usage file, queue a catch-up sync, and set up push
            // delivery or foreground mode before any old auto password is migrated.
            AppHelper.createUsageFile(this);

            airGLogger.v(
                    "####################### on create send sync message --",
                    DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger
                    .logToFileWithTimeStamp("--CommServ: >>>>>>> on create send sync message BG_APP_MSG_SYNC --");
            
            // syncOriginator only labels the request in processSyncDataMessage's debug logs. There
            // is no forceSync key, so if a good sync or poll is recent, the handler only starts
            // polling.
            Bundle data = new Bundle();
            data.putString("syncOriginator", "CommServ onCreate");
            // 329: sync request
            AppHelper.forwardMessage(getMainMessageIn(),
                    GlobalMessage.BG_APP_MSG_SYNC, data);
                    
            // registerC2DM returning false means push registration did not start; the service then
            // runs in the foreground instead.
            if (!C2DMHandler.registerC2DM(this)) {
                airGLogger.logToInternalDebugFile(this, "Serv onCreate call STARTE FOREGROUND");
                startForeground();
            }
            
            // Runs on every logged-in start and does nothing once the auto password has been
            // moved.
            migrateAutoPassword();
        } else {
            // Without credentials, any stored push registration data is cleared.
            SessionPreferences.clearC2DMData(this);
        }
        
        // With a null Handler, ContentObserver calls onChange directly on the thread that reports
        // the change, not on a looper of this service.
        mContactBookObserver = new ContactObserverHandler(null);
        AndroidContactProvider.registerContactChangedListener(
                this, mContactBookObserver);
                
        mPowerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // The static photo-scan timer restarts here, so the first photo scan needs at least 60,000
        // ms after creation.
        sLastPhotoCheckTime = System.currentTimeMillis();
        sProfilePhotoCheckBackOffInterval = 60 * 1000;
    }

    /**
     * Returns the service to a signed-out but usable state after DeleteAccountThread. Credentials,
     * notifications, and sync and poll bookkeeping are cleared. Then a new SchemeRegistry,
     * connection manager, HTTP client and Dispatcher are built, because
     * shutDownConnectionStopThreads shut the old manager down. It ends by restarting the message
     * handler threads that were stopped. Unlike onCreate, it reloads no credentials and leaves the
     * contact observer registered.
     */
    private void reset() {
        airGLogger.d(">>>>--------------------------------<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.d(">>>> Communication Service Reset Start<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.d(">>>>--------------------------------<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
                
        // The poll thread was already aborted and joined by waitForThreadsFinishing, so only the
        // reference is dropped here.
        mPollThread = null;
        mHttpClient = null;
        mUserId = null;
        mTube = null;
        mApiToken = null;
        // Tray notifications and the stored per-session message notifications are both cleared,
        // and the notification filter goes back to empty.
        mNotificationMgr.clear();
        mNotificationMgr.clearSessionMessages();
        mNotificationFilter = "";
        mDispatch = null;
        mConnManager = null;
        mLastDataSyncStartTime = 0;
        mIsInDataSync = false;

        // Clearing mShutDown lets startPollThread and processSyncDataMessage work again after a
        // later sign-in.
        mShutDown = false;

        mLastGoodPollStartTime = 0;
        mActualLastGoodPollStartTime = 0;

        mLastGoodSyncStartTime = 0;
        // DeleteAccountThread already cancelled the timer and task; here only the references are
        // dropped.
        mSyncBackoffTimer = null;
        mSyncBackoffTimerTask = null;

        mLastSyncMsgPostDate = 0;

        mShutDown = false;

        mLastContactScanTime = 0;

        // The old connection manager is shut down, so the whole HTTP stack is rebuilt the same way
        // as in onCreate.
        SchemeRegistry sr = new SchemeRegistry();
        sr.register(getServerScheme(airGConfig.SERVER_PROTOCOL,
                airGConfig.SERVER_PORT));
        sr.register(getServerScheme(airGConfig.TUBE_PROTOCOL,
                airGConfig.TUBE_PORT));
        sr.register(getServerScheme(airGConfig.IMGMGR_PROTOCOL,
                airGConfig.IMGMGR_PORT));

        mConnManager = new ThreadSafeClientConnManager(
        		new BasicHttpParams(), sr);

        mHttpClient = new DefaultHttpClient(mConnManager, new BasicHttpParams());
        // A new Dispatcher over the new client. DeleteAccountThread reads mDispatch after reset()
        // returns, so its DeleteTubeThread uses this one.
        mDispatch = new Dispatcher(mHttpClient, mConnectivityManager,
        		AppHelper.getUserAgentString(this));

        // The static photo-scan backoff starts again at one minute for the next account.
        sLastPhotoCheckTime = System.currentTimeMillis();
        sProfilePhotoCheckBackOffInterval = 60 * 1000;

        mLastUseTime = 0;
        // Lifts the polling block that handleSignOutMsg set when sign-out began.
        mIsDeletingAccount = false;

        // Restarts the handler threads stopped by shutDownConnectionStopThreads, so new client
        // messages are processed again.
        mMainMessageIn.startMessageThreads();

        airGLogger.d(">>>>--------------------------------<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.d(">>>> Communication Service Reset End<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.d(">>>>--------------------------------<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
    }

    /**
     * Moves a generated password from session preferences into device account data, with the last
     * argument true marking it as automatic, then clears it from session preferences. The move
     * only happens when a phone number or an email is also known; otherwise the password stays
     * where it is for a later start. Once moved, later calls find no password and do nothing.
     */
    private void migrateAutoPassword() {
        String autoPassword = SessionPreferences.getAutoPassword(this);
        if (airGString.isDefined(autoPassword)) {
            String userPhoneNumber = SessionPreferences.getUserPhoneNumber(this);
            String userEmail = SessionPreferences.getUserEmail(this);
            
            if (airGString.isDefined(userPhoneNumber) || airGString.isDefined(userEmail)) {
                DevicePreferences.setAccountData(this, userPhoneNumber, userEmail, autoPassword, true);
                SessionPreferences.resetAutoPassword(this);
                
                airGLogger.v("== Auto password is migrated ==", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }
        }
    }
    
    /**
     * Both accessors are synchronized, so a value set on the sync path is seen by
     * handleNetworkChanged on another thread.
     */
    public synchronized boolean lastPollHasError() {
        return mLastPollHasErrors;
    }

    /**
     * Only a true value is logged; clearing the flag is silent.
     */
    public synchronized void setLastPollHasError(boolean hasPollError) {
        if (hasPollError) {
            airGLogger.logToInternalDebugFile(this, "!!!! mLastPollHasErrors is SET as " + hasPollError);
            airGLogger.v("!!!! mLastPollHasErrors is SET as " + hasPollError, DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
        mLastPollHasErrors = hasPollError;
    }

    /**
     * Read by shouldInIdleMode. setLastUseTime is called on client registration, when the last
     * client leaves, on activity start, on a non-status push and for each stored non-server
     * message.
     */
    public synchronized long getLastUseTime() {
        return mLastUseTime;
    }

    public synchronized void setLastUseTime() {
        mLastUseTime = System.currentTimeMillis();
    }

    public long getLastGoodPollStartTime() {
        return mLastGoodPollStartTime;
    }

    public long getActualLastGoodPollStartTime() {
        return mActualLastGoodPollStartTime;
    }
    
    /**
     * Only moves forward. For example, with 5,000 stored, t = 0 from abortPolling leaves 5,000,
     * while t = 7,000 replaces it.
     */
    private void setActualLastGoodPollStartTime(long t) {
        if (t > mActualLastGoodPollStartTime) {
            mActualLastGoodPollStartTime = t;
        }
    }
    
    /**
     * The plain poll time takes any value, including 0 from abortPolling, which makes isDataSynced
     * and isLastPollWithinTimeframe stale. The actual time keeps the newest value.
     */
    public void setLastGoodPollStartTime(long t) {
        mLastGoodPollStartTime = t;
        setActualLastGoodPollStartTime(t);
    }

    /**
     * Keeps the larger value: with 100 stored, t = 80 leaves 100.
     */
    public void setLastSyncMsgPostDate(long t) {
        mLastSyncMsgPostDate = Math.max(mLastSyncMsgPostDate, t);
    }

    public long getLastSyncMsgPostDate() {
        return mLastSyncMsgPostDate;
    }

    /**
     * A good sync also counts as a good poll, so both times move together; abortPolling passes 0
     * here to reset both.
     */
    public void setLastGoodSyncStartTime(long t) {
        mLastGoodSyncStartTime = t;
        setLastGoodPollStartTime(t);
    }

    public boolean isScreenOn() {
        return mPowerMgr.isScreenOn();
    }

    public long getLastCountactScanTime() {
        return mLastContactScanTime;
    }

    public void setLastCountactScanTime(long t) {
        // The scan time only moves forward; an earlier value throws InvalidParameterException
        // instead of being stored.
        if (t < mLastContactScanTime) {
            throw new InvalidParameterException(
                    "the new contact scan time is earlier than the old one");
        }
        mLastContactScanTime = t;
    }

    /**
     * A registered client with the screen off counts as no foreground UI.
     */
    public boolean hasForegroundUI() {
        return getRegisteredMessengersCount() > 0 && isScreenOn();
    }

    /**
     * Example: last use 660,000 ms ago with no client registered gives true. The same gap with a
     * registered client and the screen on gives false. The log line is only built in debug builds.
     */
    public synchronized boolean shouldInIdleMode() {
        if (airGConfig.Debug()) {
            final long currentTime = System.currentTimeMillis();
            final long diff = currentTime - getLastUseTime();
            final int msgersCount = getRegisteredMessengersCount();
            airGLogger
                    .v("====shouldInIdleMode currentTime_ms="
                            + currentTime
                            + " lastUseTime_ms="
                            + getLastUseTime()
                            + " timediff_min = "
                            + diff
                            / 60000L
                            + " messengerCount=" + msgersCount,
                            DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
        // Idle after 10 minutes without use and no visible UI
        return (System.currentTimeMillis() - getLastUseTime()) > 600000L &&
                !hasForegroundUI();
    }

    /**
     * Only asks the poll thread to finish through setIsDone and does not wait for it. The return
     * value reports idleness even when no thread was running.
     */
    public synchronized boolean stopPollingIfShouldTurnIntoIdle() {
        boolean shouldIdle = false;
        if (shouldInIdleMode()) {
            shouldIdle = true;
            if (mPollThread != null && mPollThread.isAlive()) {
                mPollThread.setIsDone();
            }
        }
        return shouldIdle;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // In debug builds, an empty MSG_LOOPER_TEST message checks that the handler still accepts
        // messages; sending returns false once its looper has quit.
        if (airGConfig.Debug()) {

            airGLogger.v("Service onBind",
                    DebugConfig.DEBUG_TAG_COMM_SERVICE);
            // 97777: liveness check of the message handler
            if (mMainMessageIn.sendEmptyMessage(GlobalMessage.MSG_LOOPER_TEST))
                airGLogger.v("onBind: Service message in is alive",
                        DebugConfig.DEBUG_TAG_COMM_SERVICE);
            else {
                airGLogger.e("onBind: Service message in is DEAD",
                        DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger
                        .logToFileWithTimeStamp("--CommServ: Service message in is DEAD");
            }
        }
        // Every client that binds talks to the same main handler through this binder.
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Same debug liveness check as onBind, logged to the internal file on failure.
        if (airGConfig.Debug()) {

            airGLogger.v("Service onStartCommand",
                    DebugConfig.DEBUG_TAG_COMM_SERVICE_MSG_QUEUE);

            if (!mMainMessageIn.sendEmptyMessage(GlobalMessage.MSG_LOOPER_TEST)) {

                airGLogger.e("onStartCommand: Service message handler is DEAD",
                        DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger
                        .logToInternalDebugFile(this,
                                "--CommServ: Service message handler is DEAD");
            }
        }
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        /*
         * Storage clean up runs here, at most once per STORAGE_CLEAN_UP_INTERVAL_MS,
         * as commands come in.
         */
        if ((System.currentTimeMillis() - mLastStorageCleanUpTime) > STORAGE_CLEAN_UP_INTERVAL_MS) {
            StorageCleanupThread sct = new StorageCleanupThread(this);
            sct.start();
            mLastStorageCleanUpTime = System.currentTimeMillis();
        }

        // Each known action maps to one handler below. An unknown or null action does nothing
        // beyond the storage check above.
        if (action != null) {

            if ("activityStartService".equals(action)) {
                handleActivityStartServiceCommand(extras);
            } else if ("serviceMessageRequest".equals(action)) {
                handerServiceRequestMessageIntent(extras);
            } else if ("pushMessage".equals(action)) {
                handlePushedMsgCommand(extras);
            } else if ("syncDataWhenAppInBg".equals(action)) {
                handleBgSyncCheck(extras);
            } else if ("connectivityChanged".equals(action)) {
                airGLogger.logToInternalDebugFile(this,
                        "onStartCommand: INTENT_ACTION_CONNECTIVITY_CHANGED");
                airGLogger.v(
                        "onStartCommand: INTENT_ACTION_CONNECTIVITY_CHANGED",
                        DebugConfig.DEBUG_TAG_COMM_SERVICE);
                // Connectivity changes start a sync when connected and abort polling when not.
                handleNetworkChanged();
            } else if ("postC2dmToServer".equals(action)) {
                airGLogger.logToInternalDebugFile(this,
                        "onStartCommand get INTENT_ACTION_POST_C2DM");
                handleC2dmPostCommand(extras);
            } else if ("c2dmUnregistered".equals(action)) {
                // The stored push data is cleared first, so registering again starts from a fresh
                // id.
                SessionPreferences.clearC2DMData(this);

                if (isLoggedIn()) {
                    C2DMHandler.registerC2DM(this);
                }

            } else if ("storageMounted".equals(action)) {
                /*
                 * Skip if a clean up was started less than 2 seconds ago.
                 */
                if ((System.currentTimeMillis() - mLastStorageCleanUpTime) > 2000) {
                    airGLogger
                            .v("onStartCommand: INTENT_ACTION_STORAGE_MOUNTED", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    StorageCleanupThread sct = new StorageCleanupThread(this);
                    sct.start();
                    mLastStorageCleanUpTime = System.currentTimeMillis();
                }
            } else if ("registerC2dm".equals(action)) {
                // Push registration is only requested while logged in.
                if (isLoggedIn())
                    C2DMHandler.registerC2DM(this);
            }

        }

        // START_NOT_STICKY除非マニュアルでServiceが起動された時以外には再起動されない
        return START_NOT_STICKY;
    }
    
    /**
     * Handles the syncDataWhenAppInBg action. A forced sync starts only when shouldInIdleMode is
     * true. On Froyo or later, a push status check is queued for any logged-in service whether or
     * not the sync ran. When not logged in, nothing happens.
     */
    private void handleBgSyncCheck(Bundle extra) {
        if (isLoggedIn()) {
            if (this.shouldInIdleMode()) {
                airGLogger.logToInternalDebugFile(this, "handleBgSyncCheck - start SYNC");
                startSync(true, "syncDataWhenAppInBg");
            } else {
                airGLogger.logToInternalDebugFile(this, "handleBgSyncCheck - skip SYNC");
            }

            if (airGAndroidOS.ANDROID_SDK_VERSION >= Build.VERSION_CODES.FROYO) {
                airGLogger.logToInternalDebugFile(this, "handleBgSyncCheck - check PUSH status");
                // 335: push data receive check
                AppHelper.forwardMessage(
                        mMainMessageIn,
                        GlobalMessage.BG_APP_MSG_VALIDATE_PUSH_STATUS, null);
            }
        }
    }


    /**
     * Static, so shared by every instance. onCreate and reset() set it back to 60,000 ms.
     *
     * Minimum gap between profile photo scans. It starts at one minute and doubles after each
     * scan. Being static, it lasts for the process, not for one service instance.
     */
    private static long sProfilePhotoCheckBackOffInterval = 60 * 1000;
    /**
     * Fallback size of 90 pixels, used when the computed size is not positive.
     */
    private static int DEFAULT_PROFILE_PHOTO_DOWNLOAD_SIZE = 90;
    /**
     * Static start time of the last photo scan; onCreate and reset() set it to now.
     */
    private static long sLastPhotoCheckTime = 0;

    /**
     * the profile photo size used when downloading profile images;
     * adjusted in setProfilePhotoDownloadSize()
     *
     * Static, so every instance shares it. It is passed as both width and height when building the
     * profile photo URL.
     *
     * Static and package-visible, so one value is shared by every user of the class. It stays at
     * the default of 90 until setProfilePhotoDownloadSize() runs.
     */
    static int PROFILE_PHOTO_DOWNLOAD_SIZE = DEFAULT_PROFILE_PHOTO_DOWNLOAD_SIZE;

    /**
     * handle intent fired by the registered message receiver, from Google C2DM service
     */
    private void handlePushedMsgCommand(Bundle extras) {
        // we should be logged in to use this, and expect extra to be not null
        if (isLoggedIn()) {
            // A push is queued only when the service is logged in, the extras exist, the payload
            // is non-empty and the target id equals mUserId. Parsing happens later in
            // processPushMessage on the handler, not here in onStartCommand.
            if (extras != null) {
                String data = extras.getString("pushMessage");
                String targetID = extras.getString("pushMessageTargetID");

                if (!airGString.isDefined(data)) {
                    airGLogger.e("***** onStartCommand: Got null C2DM message ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                } else {
                    // mUserId is set because isLoggedIn passed. A null targetID fails the match,
                    // and the push is dropped with a log line.
                    if (mUserId.equals(targetID)) {
                        Bundle pushMessageData = new Bundle();
                        pushMessageData.putString("pushMessage", data);
                        AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_HANDLE_PUSH_MESSAGE, pushMessageData);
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
        // An activity start counts as use, and polling restarts if no activity paused or resumed
        // for about ten minutes.
        setLastUseTime();
        restartPollingIfIdle();

        if (isLoggedIn()) {
            // Example: an activity start 70,000 ms after onCreate exceeds the 60,000 ms interval,
            // so both photo scans are queued and the interval becomes 120,000 ms. Later scans need
            // 240,000 ms, then 480,000 ms, and so on up to one hour.
            if (System.currentTimeMillis() - sLastPhotoCheckTime > sProfilePhotoCheckBackOffInterval) {
                airGLogger.v("onStartCommand: fire photo scan ", DebugConfig.DEBUG_TAG_COMM_SERVICE);

                sLastPhotoCheckTime = System.currentTimeMillis();

                AppHelper.forwardMessage(getMainMessageIn(), GlobalMessage.BG_LOW_MSG_PROCESS_USER_PROFILE_PHOTO, null);

                AppHelper.forwardMessage(getMainMessageIn(), GlobalMessage.BG_LOW_MSG_PROCESS_CONTACT_PROFILE_PHOTOS, null);

                // increase the back off time value for next check, capped at one hour
                sProfilePhotoCheckBackOffInterval =
                        Math.min(sProfilePhotoCheckBackOffInterval * 2, MAX_PROFILE_PHOTO_CHECK_INTERVAL);
            }
        }

        // Recorded after restartPollingIfIdle, so that check still saw the older resume time;
        // setting it first would always block the restart.
        mLastActivityResumedTime = System.currentTimeMillis();
    }

    /**
     * post the C2DM ID
     */
    private void handleC2dmPostCommand(Bundle extras) {
        // A new id in the extras replaces the stored id, and the posted marker is cleared so that
        // postPushTokenToServer sends it. Without a new id, an id that was already posted ends the
        // call early with no sync; otherwise the stored id is used. A defined id is queued as
        // BG_APP_MSG_SEND_PUSH_TOKEN, and a non-forced sync follows in both of those cases.
        if (isLoggedIn()) {
            String c2dmIdString = null;
            if (extras != null) {
                c2dmIdString = extras.getString("c2dm_id");
            }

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
                // The posted marker is cleared before the new id is saved, so a new id is never
                // taken as already sent.
                SessionPreferences.clearPostedC2DMId(this);
                SessionPreferences.setC2DMId(this, c2dmIdString);
                String savedC2dm = SessionPreferences.getC2DMId(this);
                airGLogger.v("Saved c2dm=" + savedC2dm, DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }

            if (airGString.isDefined(c2dmIdString)) {
                airGLogger.v("onStartCommand INTENT_ACTION_POST_C2DM: Got C2DM ID = " + c2dmIdString,
                        DebugConfig.DEBUG_TAG_COMM_SERVICE);

                airGLogger.logToInternalDebugFile(this,
                        "ohandleC2dmPostCommand: to post C2DM ID = "
                                + c2dmIdString);

                Bundle pushTokenData = new Bundle();
                pushTokenData.putString("c2dm_id", c2dmIdString);
                // Posting happens on the handler in postPushTokenToServer, which again skips an id
                // equal to the posted one.
                AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_SEND_PUSH_TOKEN, pushTokenData);
            } else {
                airGLogger.e("handleC2dmPostCommand null c2dmId ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger.logToInternalDebugFile(this, "handleC2dmPostCommand null c2dmId ");
            }

            // Non-forced: processSyncDataMessage only starts polling when a good sync or poll is
            // recent.
            startSync(false, "onStartCommand-received-post-c2dm-request");

        } else {
            airGLogger.logToInternalDebugFile(this, "onStartCommand: INTENT_ACTION_PUSH_TOKEN not logged in ");
            airGLogger.e("onStartCommand: INTENT_ACTION_PUSH_TOKEN not logged in ",
                    DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
    }

    /**
     * On connect, a running data sync wins and nothing is requested. In idle mode a sync starts
     * only when the last poll had errors; otherwise a forced sync is queued. On disconnect,
     * abortPolling zeroes the good-sync times so that the next sync is not skipped as fresh. Any
     * exception is logged and swallowed.
     */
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
                        // Example: in idle mode with no earlier error, the method returns here; in
                        // idle mode after processSyncDataMessage found no network, it continues to
                        // the sync.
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

                    // Forced, so processSyncDataMessage runs DataSyncHandler even when a good poll
                    // started within the freshness window.
                    sendSyncMessageOnNetworkConnected(true);
                }
            } else if ((ni == null) || (!ni.isConnected())) {
                airGLogger.v("+++++ handleNetworkChanged No network connection, abort polling ",
                        DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger.logToInternalDebugFile(this,
                        "--handleNetworkChanged: No network connection, abort polling ");
                abortPolling();
            }
        } catch (Exception e) {
            airGLogger.e(e);
        }

    }

    /**
     * Only for a logged-in service, and only when the last activity pause and the last resume are
     * both more than 595,000 ms (9 min 55 s) old; a resume 300,000 ms ago blocks it.
     * startPollThread(false) then starts a thread only when none is alive or the current one is
     * marked done.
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
     * forceSync is only added when true, so a missing key reads as false in
     * processSyncDataMessage. A null comment leaves syncOriginator out of the bundle.
     */
    private void startSync(boolean forceSync, String comment) {
        Bundle b = new Bundle();
        if (comment != null)
            b.putString("syncOriginator", comment);
        if (forceSync)
            b.putBoolean("forceSync", true);

        airGLogger.logToFileWithTimeStamp("--CommServ: sendSyncMessage BG_APP_MSG_SYNC");
        AppHelper.forwardMessage(this.getMainMessageIn(), GlobalMessage.BG_APP_MSG_SYNC, b);
    }


    /**
     * handle the data in the activity requesting this service. Extract message ID and other args.
     */
    private void handerServiceRequestMessageIntent(Bundle extras) {
        // Forwards the whole extras bundle as message data, with the type taken from
        // service_msg_type. -999 is the default when that key is missing, and that case is only
        // logged.
        if (extras == null) {
            airGLogger.e("Intent message request has no data", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        } else {
            int msgType = extras.getInt("service_msg_type", -999);

            if (msgType == -999) // DUMMY type
            {
                airGLogger.e("Intent message request id is DUMMY", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            } else {
                if (false == AppHelper.forwardMessage(mMainMessageIn, msgType, extras)) {
                    airGLogger.e("Could not forward Intent message", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                }
            }
        }
    }

    /**
     * mShutDown is set first so that startPollThread and processSyncDataMessage refuse new work
     * while the threads wind down. Cancelling the Timer also discards its scheduled retry task.
     * The threads are told to stop and then joined before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        mShutDown = true; // set status flag

        if (mSyncBackoffTimer != null)
            mSyncBackoffTimer.cancel();

        airGLogger.logToInternalDebugFile(this, "*** commService onDestory ***");
        airGLogger.d("**** Communication Service on destroy ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);

        // Unregistered before the threads stop, so a late contact change does not queue work on a
        // stopping handler.
        AndroidContactProvider.unregisterContactChangedListener(this, mContactBookObserver);

        // terminate all threads, and wait for them to finish
        shutDownConnectionStopThreads();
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

    /**
     * Only acts on MSG_SIGN_OUT. The deletion runs on DeleteAccountThread, which joins the handler
     * threads; mIsDeletingAccount is set first to block polling until it completes. authError
     * decides both whether the sign-out is remembered and whether the server-service notification
     * is shown. Foreground mode is left only when getHasC2dmReq reports true.
     */
    public void handleSignOutMsg(Messenger clientMsg, airGMessage serviceMsg, Bundle msgData) {
        if (serviceMsg.getType() == GlobalMessage.MSG_SIGN_OUT) {
            mIsDeletingAccount = true; // block polling until completion of account deleting

            DeleteAccountThread deleteAccThread = new DeleteAccountThread(
                    msgData != null && msgData.getBoolean("authError", false));
            deleteAccThread.start();

            // stop foreground
            if (SessionPreferences.getHasC2dmReq(this.getApplicationContext()))
                stopForeground(true);

            if (msgData != null && msgData.getBoolean("authError", false)) {
                airGLogger.v("====SIGN OUT MSG==, AUTH ERROR ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                this.getNotificationManager()
                        .notify(new ServerServiceNotification());
            }
        }
    }

    /**
     * Returns a clone, so callers such as ServiceHelper.broadcast can iterate it while clients
     * register or unregister.
     */
    public synchronized ArrayList<Messenger> getRegisteredMessengers() {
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

        // Null messengers are ignored and duplicates are not added; each registration counts as
        // use.
        if (clientMsg != null) {
            setLastUseTime();

            if (!mActivityClients.contains(clientMsg)) {
                mActivityClients.add(clientMsg);
            }
        }
    }

    /**
     * Replies MSG_LOGIN_CHECK_FAILED only when loginRequired is true and the service is not logged
     * in; in every other case no reply is sent.
     */
    public void checkLogin(Messenger clientMsg, Bundle msgData) {
        if (msgData != null) {
            if (msgData.containsKey("loginRequired") && msgData.getBoolean("loginRequired")) {
                if (!isLoggedIn()) {
                    ServiceHelper.replySuccessMessage(this, clientMsg, GlobalMessage.MSG_LOGIN_CHECK_FAILED, null);
                }
            }
        }
    }

    /**
     * Unregister
     */
    public synchronized void unregisterMessenger(Messenger clientMsg) {
        // Removing a known client records a pause time. When the last client leaves, the last use
        // becomes now, so idle mode starts 600,000 ms later.
        if (mActivityClients.contains(clientMsg)) {
            mActivityClients.remove(clientMsg);
            mLastActivityPausedTime = System.currentTimeMillis();
        }

        if (clientMsg != null && mActivityClients.size() == 0) {
            setLastUseTime();
        }
    }

    /**
     * Marks each listed id other than self as active. Existing participant rows are updated, and
     * missing ones are inserted with no display name. A null session id or array does nothing,
     * null ids are skipped, and mUserId must be set.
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
     * For each participant other than self, makes sure a participant row exists, using activeIfNew
     * as the flag of a new row, then resolves a name: a local contact's derived name overrides the
     * stored participant name. Ids still without a name are gathered into one
     * GetStrangerDetailsAdapter request, which is sent only when downloadAssociatedMobileAccount
     * is true. Each output map is optional and filled only when non-null; outputContactsOnly
     * records whether the id is a local contact.
     */
    private void getParticipantData(String sessionId, String[] ids,
                                    HashMap<String, String> outputDisplayNames, HashMap<String, Boolean> outputContactsOnly,
                                    HashMap<String, Boolean> outputActive, boolean activeIfNew,
                                    HashMap<String, String> outputStrangerIdHash, boolean downloadAssociatedMobileAccount)
            throws NetworkServiceException, SSLException, InvalidUserException {
        // A null session, a null array or an empty array does nothing and leaves every output map
        // untouched.
        if (sessionId != null && ids != null && ids.length != 0) {
            int numParticipants = ids.length;
            // Local record of the ids queued for the server; after the request it decides which
            // participant rows receive the downloaded name.
            HashMap<String, Boolean> strangerIdHash = new HashMap<String, Boolean>();
            GetStrangerDetailsAdapter getNamesAdapter = new GetStrangerDetailsAdapter();

            for (int i = 0; i < numParticipants; i++) {
                String id = ids[i];
                if (!this.mUserId.equals(id)) {
                    String displayName = null;

                    Cursor sessionParticipantCursor = IMSessionsDataHelper.getInstance(this).getParticipant(
                            sessionId, id);
                    // For a new participant, activeIfNew is used as its activity flag,
                    // both in the table and in outputActive.
                    if (!airGCursor.cursorRecordExists(sessionParticipantCursor)) {
                        // There was no existing participant, record one with the given activity flag
                        IMSessionsDataHelper.getInstance(this).insertParticipant(sessionId, id, null,
                                activeIfNew);
                        if (outputActive != null) {
                            outputActive.put(id, activeIfNew);
                        }
                    } else {
                        displayName = airGCursor.getStringFromCursor(sessionParticipantCursor,
                                "displayName");

                        // An existing row reports its stored activity flag, not activeIfNew.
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
                        if (outputDisplayNames != null) {
                            outputDisplayNames.put(id, displayName);
                        }
                    } else // unknown stranger
                    {
                        strangerIdHash.put(id, true);
                        getNamesAdapter.addId(id);
                        if (outputStrangerIdHash != null) {
                            outputStrangerIdHash.put(id, id); // store which ones we tried, no duplicates
                        }
                    }
                }
            }
            // Example: participants A, a local contact, and B, unknown. A's name comes from
            // contacts and B is requested. Afterwards outputDisplayNames maps B to the server's
            // name, or to the platform unknown-name string when the server gave none, while B's
            // participant row receives the raw value, which may be null.
            if (downloadAssociatedMobileAccount && getNamesAdapter.getNumAddedIds() > 0) {
                // proccess the adapter
                if (mDispatch.sendAdapter(getNamesAdapter, this.mApiToken)) {
                    // read stranger name from server
                    String[] ids2 = getNamesAdapter.getUserIds();
                    int numIdString = ids2.length;
                    for (int i = 0; i < numIdString; i++) {
                        String displayName = getNamesAdapter.getNameFor(ids2[i]);
                        if (outputDisplayNames != null) {
                            if (displayName != null)
                                outputDisplayNames.put(ids2[i], displayName);
                            else
                                // Use a standard default 'Unknown Name' to signify that we've tried for a
                                // displayname and it failed.
                                outputDisplayNames.put(ids2[i], getString(android.R.string.unknownName));
                        }
                        // update the participants table
                        if (strangerIdHash.containsKey(ids2[i])) {
                            IMSessionsDataHelper.getInstance(this).updateParticipantDisplayName(ids2[i],
                                    displayName);
                        }
                    }
                } else { // client has been deprecated, send broadcast interested
                    // Deprecation is reported as broadcast type -666 with the adapter's message
                    // under nosoupforyou; the same pattern follows many failed adapters in this
                    // class.
                    if (getNamesAdapter.isDeprecated()) {
                        Bundle b = new Bundle();
                        b.putString("nosoupforyou", getNamesAdapter.getDeprecationMessage());
                        ServiceHelper.broadcastMessage(this, -666, b);
                    }
                }
            }
        }
    }

    /**
     * Fetches names for every id in strangerIdList in one request and writes them to the
     * participant table in one batch. Names may be null here, unlike in getParticipantData.
     * msgData must be non-null, and a missing or empty list sends nothing.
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
                        strangerIdNameArray.add((new Pair<String, String>(ids[i], displayName)));
                    }

                    // update this batch of strangers
                    long r = IMSessionsDataHelper.getInstance(this).batchUpdateParticipantsDisplayNames(
                            strangerIdNameArray);
                    // r is the number of rows the batch changed.
                    airGLogger.d(false, " downloaded %d strangers' names", new Object[]{r});
                    // Clients are told only when at least one row changed.
                    if (r > 0) {
                        // broadcast result, success
                        ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_PARTICIPANT_NAMES_READY, null);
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

    /**
     * Sets the session whose new messages notifyNewMessages keeps out of the tray, and clears that
     * session's pending message notifications. A null sessionId resets the filter to empty, which
     * only matches an empty session id. msgData must be non-null.
     */
    public void setNotificationFilter(Messenger clientMsg, airGMessage serviceMsg, Bundle msgData) {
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

    /**
     * On server success, removes the contact from the blocked table and clears its block flag,
     * then replies with blocked false, the id and the echoed startChatAfterUnblock flag. On
     * failure the reply carries no data; the response code stays generic either way.
     */
    public void unblockContact(Messenger clientMsg, airGMessage serviceMsg, Bundle msgData)
            throws NetworkServiceException, SSLException, InvalidUserException {
        String contactId = msgData.getString("contactId");
        boolean startChatAfterUnblock = msgData.getBoolean("startChatAfterUnblock", false);
        int replyCode = R.integer.message_response_code_generic;
        boolean success = false;
        Bundle replyData = null;

        // Message to send
        UnblockContactAdapter unblockAdapter = new UnblockContactAdapter(mUserId, contactId);

        // proccess the adapter
        if (mDispatch.sendAdapter(unblockAdapter, mApiToken)) {
            // Write to DB
            ContactDataHelper.getInstance(this).deleteBlockedUser(contactId);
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
	
	/**
	 * When the server confirms the block, records it locally and deletes every one-to-one chat
	 * with the contact; with removeAndBlock it also deletes the contact's row, photo data and
	 * image. If the server answers but isBlocked is false, the reply is a failure with no data and
	 * nothing changes locally.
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
				if (existingSessionIds.size() > 0) {
					int deleted = deleteConversationByList(existingSessionIds);
					// deleteConversationByList counts only sessions the server confirmed, so a
					// shortfall means some chats remain; the toast names the contact.
					if (deleted < existingSessionIds.size()) {
						// Showing a toast throws on a thread without a looper; the exception is
						// only logged so the block still completes.
						try {
							Toast.makeText(this, airGString.getStringResource(getResources(), R.string.cant_delete_contact_chats,
									new String[]{ dispName }), Toast.LENGTH_SHORT).show();
						}
						catch (Exception e) {
							airGLogger.d("Couldn't tost for block contact");
						}
					}
				}
				
				
				
				// With removeAndBlock the contact's name is first copied into participant rows, so
				// old conversations still show it.
				if (removeAndBlock)
					deleteIMContactData(toBeBlockedContactId);
				
				messageResponseData = new Bundle();
				messageResponseData.putBoolean("blocked", true);
				messageResponseData.putBoolean("removeAndBlock", removeAndBlock);	
				// The reply's display name comes from the server answer, not from the request.
				messageResponseData.putString("displayName", blockAdapter.getDisplayName());
				messageResponseData.putString("contactId", toBeBlockedContactId);
				messageResponseSuccess = true;	
			}
		}
		else if (blockAdapter.isDeprecated()) {
			Bundle data = new Bundle();
			data.putString("nosoupforyou", blockAdapter.getDeprecationMessage());
			ServiceHelper.broadcastMessage(this, -666, data);
		}

		ServiceHelper.replyMessage(this, processedMessenger, incomingMessage.getType(), messageResponseData, messageResponseSuccess, messageResponseCode);
	}
	
	/**
	 * Saves into the profile directory under the user's profile file name and overwrites any
	 * earlier file.
	 */
	private URI downloadMyProfilePhoto(String remoteResource) {
		return downloadImage(mHttpClient, 
				remoteResource,
				mStorageManager.getDirectory("profile"), 
				AppHelper.getMyProfileFilenameWithoutExt(mUserId), true);
	}
	
	
	/**
	 * Takes three parallel arrays in which index i describes one contact, as packed by
	 * requestContactPhoto; a null array or any length mismatch skips the whole batch. An empty
	 * contact id is skipped. A photo id that is empty or '0' removes the contact's local photo
	 * uri, photo row and image file. Otherwise the image is downloaded only when the stored photo
	 * id is missing or differs.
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
			if (airGCursor.cursorRecordExists(cursor)) {
					contactPhotoExist = true;
					curPhotoId = airGCursor.getStringFromCursor(cursor, "photoId");
			}
			airGCursor.CloseCursor(cursor);
			
			
			boolean shouldDownLoad = false;
			// Example: stored 'p1' with incoming 'p2' downloads, stored 'p1' with incoming 'p1'
			// skips, and a contact with no stored row always downloads.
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
				
				// A failed download leaves the database untouched and sends no broadcast, so a
				// later request with the same photo id still downloads.
				if(destination !=null){
					ContactDataHelper.getInstance(this).updateLocalPhotoByContactId(contactId, destination.toString()); 
					// The photo row is updated when one existed before the download and inserted
					// otherwise.
					if (contactPhotoExist)
						ContactDataHelper.getInstance(this).updateContactPhoto(contactId, remoteResource, photoId);
					else 
						ContactDataHelper.getInstance(this).insertContactPhoto(contactId, remoteResource, photoId);
				
					Bundle data = new Bundle();
					data.putString("contactId", contactId);
					data.putString("localPhotoUri", destination.toString());
					ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_CONTACT_PROFILE_PHOTO_READY, data);
					
					 // A 1 ms pause follows each broadcast; an interrupt is ignored.
					 try{Thread.sleep(1); } catch (Exception e){}
				}
		}
	}
	
	/**
	 * Single-contact download with no photo id comparison. The local uri and photo info are stored
	 * only after success, and a failure is only logged.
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
					ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_CONTACT_PROFILE_PHOTO_READY, data);
		}
	}


	
	/**
	 * Relative urls get the image-manager host prefixed by addHostNameToPhotoUrl; when no host is
	 * known the result is null and no request is made. AppHelper.DownloadImage performs the GET
	 * and writes the file, and callers treat a null URI as failure.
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

	/**
	 * Fetches the user's own profile, copies name, hookt id, photo id and status into session
	 * preferences through processUserProfileAdapterResult, and broadcasts the resulting bundle
	 * under the incoming type instead of replying. The request is sent with a null token.
	 */
	public void getMyProfile(Messenger processedMessenger,
			airGMessage incomingMessage, Bundle messageData) throws NetworkServiceException, SSLException, InvalidUserException
	{
		
		GetUserProfileAdapter getMyProfileAdapter = new GetUserProfileAdapter(mUserId);
		if (mDispatch.sendAdapter(getMyProfileAdapter, null)) {	
			Pair<Bundle, Boolean> result = processUserProfileAdapterResult(getMyProfileAdapter);	
			Bundle messageResponseData = result.first;
			if (messageResponseData != null) {
				ServiceHelper.broadcastMessage(this, incomingMessage.getType(), messageResponseData);
			}
		}
		else if (getMyProfileAdapter.isDeprecated()) {
			Bundle data = new Bundle();
			data.putString("nosoupforyou", getMyProfileAdapter.getDeprecationMessage());
			ServiceHelper.broadcastMessage(this, -666, data);
		}

	}
	
	
	/**
	 * The reply comes from processUserDetailsAdapterResult, which always uses the
	 * BG_APP_MSG_GET_MY_DETAILS type; a failed send gets no reply.
	 */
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
	 * A contactId array in messageData limits the sync to those ids and turns off adding missing
	 * contacts; without it, a full sync also inserts server contacts unknown locally.
	 * phoneContactsHash starts with the local contacts, and syncContact removes each one the
	 * server still lists, so only stale entries reach deleteContacts, which asks the server again
	 * before deleting. Returns the server contacts kept, or an empty map when the adapter failed.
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
		
		// For a partial sync only the listed local contacts are loaded, so this call cannot delete
		// any other contact.
		HashMap<String, Contact> phoneContactsHash = getExistingContacts(contactIdList);
		HashMap<String, Boolean> toDeleteContactsHash = new HashMap<String, Boolean>();
		
		HashMap<String, Contact> serverContactsHash = new HashMap<String, Contact>();
		boolean shouldBroadcast = false;
		
		airGLogger.d("---- syncContacts 0 ----", null);

		
		// A null or failed adapter changes nothing and queues no scans or photos.
		if ((userContactsAdapter == null) || !userContactsAdapter.isSuccess()){
			airGLogger.d("---- syncContacts adapter failed ----", null);
		}
		else {
			int serverContactCount = userContactsAdapter.getContactCount();
			airGLogger.d("---- syncContacts contact count " + serverContactCount, null);
			for(ii=0; ii<serverContactCount;ii++) {
				currentContact = userContactsAdapter.getContactAt(ii);
				// toDeleteContactsHash serves as syncContact's processedHash, so a contact listed
				// twice by the server is handled once.
				syncContact(currentContact,toDeleteContactsHash,phoneContactsHash,
						toInsertContactsList, toUpdateContactsList,
						contactWithNewPhotosList, photoIdsForContacts, photoRemoteResourcesForContacts,
						serverContactsHash, fullSync);
			}
		
			// New contacts go in as one batch, while updates are written one contact at a time.
			long newContactCount = ContactDataHelper.getInstance(this).batchAddNewContacts(toInsertContactsList);
			boolean contactsUpdated = updateExistingContact(toUpdateContactsList);
			boolean contactsDeleted = deleteContacts(phoneContactsHash);
			// The incoming message is broadcast back only when something was inserted, updated or
			// deleted.
			if ((newContactCount > 0) || contactsUpdated || contactsDeleted)
				shouldBroadcast = true;
			
			if (shouldBroadcast)
				ServiceHelper.broadcastMessage(this, incomingMessage.getType(), messageData);
			
			airGLogger.v("------processUserContactAdapterResult start scan Im contact android Id-----", DebugConfig.DEBUG_TAG_FIND_FRIEND);
			// An Android-id scan is queued after every successful fetch, and the photos flagged by
			// syncContact are queued for download.
			AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_SCAN_CONTACT_ANDROID_ID, null);
			requestContactPhoto(contactWithNewPhotosList,photoIdsForContacts, photoRemoteResourcesForContacts);
		}
		return serverContactsHash;
	}

	
	/**
	 * Merges a contact list from an add or find request into the local table. Self and null
	 * entries are skipped, known ids go to the update batch as their local objects, and new ids
	 * are inserted. Returns a Pair of whether anything was added or deleted and whether every step
	 * succeeded; a null or failed adapter gives (false, true).
	 */
	protected Pair<Boolean, Boolean> processUserContactResults(IGetUserContactAdapter userContactsAdatper, HashMap<String, Contact> inputDBContactsHash,
			HashMap<String, Contact> outputServerContactHash) {
		Pair<Boolean, Boolean> result = null;

		int ii=0;;
		Contact currentContact = null;
		boolean noError = true;
		ArrayList<Contact> toInsertContactsList = new ArrayList<Contact>();
		ArrayList<Contact> toUpdateContactsList = new ArrayList<Contact>();

		// findFriend passes null, so a throwaway map is used and the caller never sees it.
		if (outputServerContactHash == null) {
			outputServerContactHash = new HashMap<String, Contact>();
		}
		
		if ((userContactsAdatper == null) || !userContactsAdatper.isSuccess()){
			airGLogger.d(false,"---- syncContacts adapter failed ----");
			// A failed adapter is not counted as an error, only as no change.
			result = new Pair<Boolean, Boolean>(new Boolean(false), new Boolean(noError));
		}
		else {
			int serverContactCount = userContactsAdatper.getContactCount();
			String myId = getSignedInUserId();
			for(ii=0; ii<serverContactCount;ii++) 
			{
				currentContact = userContactsAdatper.getContactAt(ii);
				if (currentContact == null) 
				{
					airGLogger.e("null contact from userContactsAdatper", true);
				}
				else if (!myId.equals(currentContact.getContactId()))
				{
					outputServerContactHash.put(currentContact.getContactId(), currentContact);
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
				// A count mismatch only marks the error; the later steps still run.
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
			
			// Local ids absent from this response are deleted only after deleteMissingContacts
			// confirms their absence with the full server list.
			Pair<Boolean, Boolean> removedStatus = deleteMissingContacts(inputDBContactsHash, outputServerContactHash);
			if (!removedStatus.second) {
				noError = false;
				airGLogger.e("DELETE CONTACTS HAS ERROR", DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
			}
			
			// Example: two inserts and no deletion give (true, noError); no insert and one
			// deletion also give true in the first element.
			boolean hasAddOrDeleted = toInsertContactsList.size() > 0 || removedStatus.first;
			result = new Pair<Boolean, Boolean>(new Boolean(hasAddOrDeleted), new Boolean(noError));
		}
		return result;
	}
	
	// contactsServerinfo may represent only a part of the whole list of contacts
	// and does not always represent the whole contact list
	// inputContactsHash is the local hash of contacts which needs to be updated
	private Pair<Boolean, Boolean> deleteMissingContacts(HashMap<String, Contact> inputContactsHash, HashMap<String, Contact> contactsServerinfo) {
		// Returns a Pair of whether something was deleted and whether no error occurred. Example:
		// local {A, B, C} against server map {A, B} makes C a candidate, deleted only if
		// shouldDeleteMissingContacts finds C absent from the full server list; otherwise the
		// result is (false, false) and nothing is removed.
		boolean noError = true;
		
		
		// Nothing to compare gives (false, true).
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
		
		
		// One server check covers the whole candidate list; a single candidate still on the server
		// blocks every deletion.
		boolean deletMissingContactsFromServer = shouldDeleteMissingContacts(toBeDeletedContactIdsList);
		if (!deletMissingContactsFromServer) {
			return new Pair<Boolean, Boolean>(false, false);
		}
		
		
		boolean hasDeletion = false;
		if (toBeDeletedContactsList.size()  > 0) {
			for(ii=0; ii<toBeDeletedContactsList.size(); ii++) {
				// Image files are deleted before the rows are removed in one batch.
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
	 * Check before any deletion: fetches the complete contact list and returns true only when the
	 * request succeeds and none of the missing ids appears on it. If one does, the error is
	 * reported, as a RuntimeException under crashOnErrors and otherwise as a log line, and the
	 * answer is false. Any exception, network ones included, is caught and gives false, so a
	 * failed check never deletes.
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
	 * Returns a Pair of the reply bundle and whether every preference write succeeded; the bundle
	 * is null when the adapter is null or failed. Name, hookt id and photo id are each written
	 * only when defined and changed. The photo uri is added when a local profile file exists, and
	 * a non-null status is stored without comparison.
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
			// A changed photo id is only stored here; the image itself is not downloaded by this
			// method.
			oldPhotoId = SessionPreferences.getUserProfilePhotoId(this);
			String myPhotoId = userProfileAdapter.getPhotoId();
			if (airGString.isDefined(myPhotoId) && !myPhotoId.equals(oldPhotoId))
			{
				if (!SessionPreferences.setUserProfilePhotoId(this, myPhotoId))
				{
					noError = false;
					airGLogger.e("setUserProfilePhotoId failed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				}
			}

			String filename = mStorageManager.getProfileImageUri(mUserId);
			if (filename != null)
			{
				messageResponseData.putSerializable("photoUri", filename);
			}

			if (userProfileAdapter.getStatus() != null)
			{
				SessionPreferences.setUserStatus(this, userProfileAdapter.getStatus());
			}
		}

        return new Pair<Bundle, Boolean>(messageResponseData, new Boolean(noError));
	}	

	/**
	 * Copies email, phone number and Facebook id into session preferences when they are defined
	 * and changed, and replies if replyTo is given. The phone number is not overwritten while a
	 * change is pending, so a number just entered locally is not replaced by the server's earlier
	 * one. The return value is the combined preference write result, true when nothing was
	 * written, separate from the success flag in the reply.
	 */
	public boolean processUserDetailsAdapterResult(Messenger replyTo, IUserDetailsAdapter adapter) {
		boolean status = true;
    	boolean success = false;
    	int responseCode = R.integer.message_response_code_generic;
    	Bundle bundle = null;
    	if (adapter!=null && adapter.isSuccess()) {
    		bundle = new Bundle();

    		final String email = adapter.getEmail();
    		if (!TextUtils.isEmpty(email)) {
    			bundle.putString("email", email);
    			final String oldEmail = SessionPreferences.getUserEmail(this);
    			if (!email.equals(oldEmail)) {
    				// &= keeps a false from any earlier write.
    				status &= SessionPreferences.setUserEmail(this, email);
    			}
    		}

    		final String phoneNumber = adapter.getPhoneNumber();
    		if (!TextUtils.isEmpty(phoneNumber)) {
    			bundle.putString("phonenumber", phoneNumber);
    			final String oldPhoneNumber = SessionPreferences.getUserPhoneNumber(this);
    			// getPhonePendingSince is non-zero while a phone change awaits confirmation.
    			if (!phoneNumber.equals(oldPhoneNumber) && SessionPreferences.getPhonePendingSince(this) == 0) {
    				status &= SessionPreferences.setUserPhoneNumber(this, phoneNumber);
    			}
    		}

    		final String fbId = adapter.getFacebookId();
    		if (!TextUtils.isEmpty(fbId)) {
    			bundle.putString("facebookId", fbId);
    			final String oldFbId = SessionPreferences.getFacebookId(this);
    			if (!fbId.equals(oldFbId)) {
    				status &= SessionPreferences.setFacebookId(this, fbId);
    			}
    		}
    		success = true;
    	}
    	else
    	{
    		airGLogger.w("Updated user details failed processing");
    	}
    	if(replyTo != null){
    		ServiceHelper.replyMessage(this, replyTo, GlobalMessage.BG_APP_MSG_GET_MY_DETAILS, null, success, responseCode);
    	}

    	return status;
	}

    /**
     * A pending change has expired when its timestamp is at or before now minus
     * UPDATE_PENDING_VALIDITY_PERIOD_MSEC; the saved restore value is then written back and the
     * pending mark cleared. Example with validity period V: a change made exactly V ago is
     * restored, and one made V minus 1 ms ago stays pending. Phone and email are checked
     * independently.
     */
    private void updateCurrentPendingStatus()
    {
    	final long now = System.currentTimeMillis();
    	final long expire = (now - airGConstant.UPDATE_PENDING_VALIDITY_PERIOD_MSEC);

    	// One Date object is reused only for log text.
    	final Date date = new Date(expire);

    	airGLogger.d(false, "All pending updates submitted before %s have expired", new Object[]{date.toLocaleString()});

    	long since = SessionPreferences.getPhonePendingSince(this);
    	if (since>0){
    		date.setTime(since);
    		airGLogger.i("Phone number updated on %s. Not yet verified.", date.toLocaleString());
			if (since<=expire){
				airGLogger.i("Phone number change has not been confirmed within the alotted time. Restoring previous.");
				SessionPreferences.setUserPhoneNumber(this, SessionPreferences.getUserRestorePhoneNumber(this));
				SessionPreferences.clearPhonePendingSince(this);
			}
		}

    	since = SessionPreferences.getEmailPendingSince(this);
    	if (since>0){
    		date.setTime(since);
    		airGLogger.i("Email address updated on %s. Not yet verified.", date.toLocaleString());
			if (since<=expire){
				airGLogger.i("Email change has not been confirmed within the alotted time. Restoring previous.");
				SessionPreferences.setUserEmail(this, SessionPreferences.getUserRestoreEmail(this));
				SessionPreferences.clearEmailPendingSince(this);
			}
    	}
    }

	/**
	 * Only positive server timestamps are stored. A zero timestamp or a failed adapter leaves any
	 * local pending mark in place, and only the expiry check clears it here.
	 */
	private void extractPendingUpdates(GetUserSummaryAdapter adapter) {
		if (adapter!=null&&adapter.isSuccess()){
			long since = adapter.getPhonePendingTimestamp();
			if (since>0){
				SessionPreferences.setPhonePendingSince(this,since);
			}

			since = adapter.getEmailPendingTimestamp();
			if (since>0){
				SessionPreferences.setEmailPendingSince(this,since);
			}
		}
		else	// FAILED
		{
			airGLogger.d("GetUserSummaryAdapter failed");
			// Do not alter existing valid value on failure
		}
	}

	/**
	 * Updates the session from the user summary based on whether there are any pending <br/>
	 * updates (and if so whether they have expired). The check is made on both phone # and email change. <br/>
	 * If expired the original value is restored
	 * @param adapter The user summary adapter holding the pending update timestamps
	 */
	public void processUserPendingUpdates(GetUserSummaryAdapter adapter) {
		// Server timestamps are stored first, so the expiry check sees them.
		extractPendingUpdates(adapter);
		updateCurrentPendingStatus();
	}

    /**
     * Id, remote url and local uri are saved together only after the download succeeds, and then
     * MSG_USER_PROFILE_PHOTO_READY is broadcast. An undefined url logs and returns.
     */
    protected void downloadUserProfilePhoto(final String profilePhotoUrl, final String profilePhotoId) {
    	if (!airGString.isDefined(profilePhotoUrl)) {
    		airGLogger.w("invalid url");
    		return;
    	}

        final URI profilePhotoURI = downloadMyProfilePhoto(profilePhotoUrl);

        if (profilePhotoURI != null) {
        	final String profilePhotoUri = profilePhotoURI.toString();

        	// convert to string and cache it
        	SessionPreferences.setUserProfilePhoto(this, profilePhotoId, profilePhotoUrl, profilePhotoUri);
        	// broadcast the download complete
        	final Bundle data = new Bundle();
    		data.putString("photoUri", profilePhotoUri);

    		ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_USER_PROFILE_PHOTO_READY, data);

    		airGLogger.v("PROFILE PHOTO downloaded!", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
        else
        {
        	airGLogger.e("Download PROFILE PHOTO failed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
    }

    protected String addHostNameToPhotoUrl(final String photoUrl) {
        String _url = photoUrl;

        if (!airGString.isDefined(_url)) {
        	_url = null;
        }
        else
        {
        	if (!_url.startsWith(airGConfig.IMGMGR_PROTOCOL)) {
        		final String hostname = getImageManagerHostname(false);
        		if (!airGString.isDefined(hostname)) {
        			_url = null;
        		} else {
        			_url = new StringBuilder().append(airGConfig.IMGMGR_PROTOCOL).append("://").append(hostname).append(":").append(airGConfig.IMGMGR_PORT).append(_url).toString();
        		}
        	}
        }

        return _url;
    }

    /**
     * Store downloaded contact profile photo information.
     * @param contact The contact to process photo for
     */
    protected void processSingleContactPhoto(final Contact contact) {
    	// An empty photo id or '0' means no photo, as in downloadContactProfilePhotos. A download
    	// is requested when the id changed or no local file exists; while it is pending, and when
    	// there is no photo, the stored local uri is set to null. Only an unchanged id with an
    	// existing file keeps its uri.
    	if (contact.getContactId()==null) return;

		final String contactId = contact.getContactId();
    	final String photoId = contact.getPhotoId();
		final boolean hasPhoto = photoId!=null && photoId.length()!=0 && !photoId.equals("0");

		String uriStr = null;
		if (hasPhoto) {
			final String oldPhotoId = airGCursor.getValueAndCloseCursor(ContactDataHelper.getInstance(this).getContactPhoto(contact.getContactId()), "photoId");
			uriStr = mStorageManager.getContactProfileImageUri(contact.getContactId());
			if ( !photoId.equals(oldPhotoId) || uriStr==null )
			{
				// kick off the download
				if ( requestSingleContactPhoto(contactId, photoId) )
				{
					// if we requested it, mark the profile as 'incomplete'
					uriStr = null;
				}
			}
		}

		ContactDataHelper.getInstance(this).updateLocalPhotoByContactId(contact.getContactId(), uriStr);
    }

    /**
     * get a refreshed profile for the specified contact
     *
     * @param replyTo	Messenger to reply to
     * @param airgMsg	Airgmessage
     */
	public void getContactProfile(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException, SSLException, InvalidUserException {

        // Refreshes one contact. The row is updated (a count of 0 or less is only logged), its
        // photo is checked, MSG_CONTACT_PROFILE_UPDATED is broadcast with the id in a one-element
        // array, and then the reply is sent. Reply data is always null; a null contactId or a null
        // contact from the server gives a failure reply.
        final String contactId = bundle.getString("contactId");

        boolean success = false;
        int responseCode = R.integer.message_response_code_generic;
        Bundle responseData = null;

        if(contactId != null) {
        	final GetSingleContactAdapter adapter = new GetSingleContactAdapter(mUserId, contactId);
            if (mDispatch.sendAdapter(adapter, mApiToken)) {
            	final Contact contact = adapter.getContact();
            	if (contact!=null) {
            		if (ContactDataHelper.getInstance(this).updateImContact(
            				contact.getContactId(),
            				contact.getIMId(),
            				contact.getAliasName(),
            				contact.getDisplayName(),
            				contact.getLocalName(),
            				contact.getLocalPhotoUri(),
            				contact.getStatus().toJson().toString(),
            				contact.isBlocked(),
            				contact.getUserHash()
            				) <= 0) {
            			airGLogger.e("Update contact failed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            		}
            		processSingleContactPhoto(adapter.getContact());
            		success = true;

            	}
            } else {
            	if (adapter.isDeprecated()) {
            		final Bundle b = new Bundle();
            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
            		ServiceHelper.broadcastMessage(this, -666, b);
            	}
            }
        }

        if (success) {
        	// create a bundle containing the contact ID of the contact being updated
        	Bundle data = new Bundle();
        	// The one-element array matches the contactId array format that
        	// processUserContactAdapterResult reads for partial syncs.
        	data.putStringArray("contactId", new String[] { contactId });

        	// broadcast the contact profile download
        	ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_CONTACT_PROFILE_UPDATED, data);
        }

        ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
    }

    /**
	 * Renames the alias name for the specified contact.
	 *
	 * @param replyTo Messenger to reply to
	 * @param airgMsg Message that contains the command.
	 */
    public void updateContact(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException,
			SSLException, InvalidUserException {
		// Renames through AddContactAdapter.addContactByUserId, and only for a contact that exists
		// locally. Success needs the server to return the same id with a derived name equal to the
		// requested one; alias and display name are then stored separately.
		// validateMaxContactsAdded may replace the response code.
		String display = bundle.getString("display");
		String contactId = bundle.getString("contactId");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;
		Bundle responseData = null;

		if (contactId != null && display != null) {
			final Cursor c = ContactDataHelper.getInstance(this).getContactById(contactId);

			// A contact missing locally skips the request and gives a failure reply with the
			// generic code.
			if (c.moveToFirst()) {
				final AddContactAdapter adapter = new AddContactAdapter(mUserId);
				adapter.addContactByUserId(contactId, display);

				if (mDispatch.sendAdapter(adapter, mApiToken)) {
					if (adapter.getContactCount() > 0) {
						final Contact contact = adapter.getContactAt(0);

						if (contact!=null && contactId.equals(contact.getContactId()) && display.equals(contact.getDerivedName())) {
							final ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
							contactDataHelper.updateAliasNameById(contactId, contact.getAliasName());
							contactDataHelper.updateDisplayNameById(contactId, contact.getDisplayName());
							responseData = new Bundle();
							responseData.putSerializable("display", display);
							success = true;
						}
					}
				}
				else
				{
					if (adapter.isDeprecated()) {
						final Bundle b = new Bundle();
                		b.putString("nosoupforyou", adapter.getDeprecationMessage());
                		ServiceHelper.broadcastMessage(this, -666, b);
                	}
				}

				responseCode = validateMaxContactsAdded(adapter, responseCode);
			}

			airGCursor.CloseCursor(c);
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
	}

    /**
	 * Changes the display name for the current user.
	 *
	 * @param replyTo Messenger to reply to
	 * @param airgMsg Message that contains the command.
	 */
    public void changeProfile(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException, SSLException, InvalidUserException {
		// The local display name is set to the requested value, while the reply carries the name
		// the adapter reports.
		final String display = bundle.getString("display");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;
		Bundle responseData = null;

		if(display != null)
		{
			final UpdateUserProfileAdapter adapter = new UpdateUserProfileAdapter(mUserId);
			adapter.setDisplayName(display);

            if (mDispatch.sendAdapter(adapter, mApiToken))
            {
                SessionPreferences.setUserDisplayName(this, display);
                responseData = new Bundle();
                responseData.putString("display", adapter.getDisplayName());
                success = true;
            } else {
            	if (adapter.isDeprecated()) {
            		final Bundle b = new Bundle();
            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
            		ServiceHelper.broadcastMessage(this, -666, b);
            	}
            }
		}

        ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
    }

	/**
     * Changes the phone number associated with the current account.
     *
     * @param replyTo Messenger to reply to
     * @param airgMsg Message that contains the command.
     */
	public void changePhoneNumber(Messenger replyTo,
			airGMessage airgMsg, Bundle bundle) throws NetworkServiceException,
			SSLException, InvalidUserException {
		// On success the previous number is saved as the restore value, the new number stored and
		// the pending time set to now. updateCurrentPendingStatus later restores the old number if
		// the change is not confirmed in time.
		final String phoneNumber = bundle.getString("phonenumber");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;
		Bundle responseData = null;

		if (phoneNumber != null) {
			final ChangePhoneNumberAdapter adapter = new ChangePhoneNumberAdapter(mUserId, phoneNumber);
			if (mDispatch.sendAdapter(adapter, mApiToken)) {

				// The old value is read before it is overwritten, so the restore copy is the
				// previous number.
				SessionPreferences.setUserRestorePhoneNumber(this, SessionPreferences.getUserPhoneNumber(this));	// save previous value
				SessionPreferences.setUserPhoneNumber(this, phoneNumber);
				responseData = new Bundle();
				responseData.putString("phonenumber", phoneNumber);
				success = true;

				// Update the record of this phone's last phone update
				SessionPreferences.setPhonePendingSince(this, System.currentTimeMillis());
			}
			else
			{
				if (adapter.isDeprecated()) {
					final Bundle b = new Bundle();
            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
            		ServiceHelper.broadcastMessage(this, -666, b);
            	}
			}
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
	}

    /**
     * Changes the account email address.
     *
     * @param replyTo Messenger to reply to
     * @param airgMsg Message that contains the command.
     */
    public void changeEmail(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException, SSLException {
        // Same scheme as changePhoneNumber, for the email: the previous value is saved for
        // restore, the new value stored and the pending time set to now.
        final String email = bundle.getString("email");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;
		Bundle responseData = null;

		if (email != null) {
			final UpdateUserEmailAdapter adapter = new UpdateUserEmailAdapter(mUserId, email);

			if (mDispatch.sendAdapter(adapter, mApiToken)) {
				SessionPreferences.setUserRestoreEmail(this, SessionPreferences.getUserEmail(this));
				SessionPreferences.setUserEmail(this, email);
				responseData = new Bundle();
				responseData.putString("email", email);
				success = true;

				// Update the record of this account's last email update
				SessionPreferences.setEmailPendingSince(this, System.currentTimeMillis());
			}
			else
			{
				if (adapter.isDeprecated()) {
            		final Bundle b = new Bundle();
            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
            		ServiceHelper.broadcastMessage(this, -666, b);
            	}
			}
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
    }

    /**
     * Updates the facebook Id and token for the current user.
     *
     * @param replyTo Messenger to reply to
     * @param airgMsg Message that contains the command.
     */
    public void connectWithFacebook(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException, SSLException {
        // Both the Facebook id and the token must be non-empty. On failure the code tells why:
        // account_exists when the adapter reports idExists, user_not_found when its authentication
        // lookup failed, and otherwise a deprecation broadcast if flagged.
        final String fbId = bundle.getString("facebookId");
        final String fbToekn = bundle.getString("facebookToken");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;
		Bundle responseData = null;

		if (!TextUtils.isEmpty(fbId) && !TextUtils.isEmpty(fbToekn)) {
			final FacebookConnectAdapter adapter = new FacebookConnectAdapter(mUserId, fbId, fbToekn);

			if (mDispatch.sendAdapter(adapter, mApiToken)) {
			    SessionPreferences.setFacebookId(this, fbId);
			    responseData = new Bundle();
			    responseData.putString("facebookId", fbId);
			    success = true;
			} else {
			    if (adapter.idExists()){
			    	responseCode = R.integer.message_response_code_account_exists;
			    }
			    else if (adapter.authenticationLookupFailed())
			    {
			    	responseCode = R.integer.message_response_code_user_not_found;
			    }
			    else
			    {
			    	if (adapter.isDeprecated()) {
	            		final Bundle b = new Bundle();
	            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
	            		ServiceHelper.broadcastMessage(this, -666, b);
	            	}
			    }
			}
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), responseData, success, responseCode);
    }

    /**
     * Updates the status of the current user.
     *
     * @param replyTo Messenger to reply to
     * @param airgMsg Message that contains the command.
     */
	public void updateStatus(Messenger replyTo, final airGMessage airgMsg, Bundle bundle) throws
			SSLException, NetworkServiceException, InvalidUserException {
		// Needs the text key; a null value is sent as an empty status. The stored status is the
		// one the adapter returns, and the reply has no data and the generic code.
		boolean success = false;

		if (bundle.containsKey("text")) {
			String textStatus = bundle.getString("text");
            if (textStatus == null) {
            	textStatus = "";
            }

            final UpdateUserProfileAdapter adapter = new UpdateUserProfileAdapter(mUserId);
			adapter.setTextStatus(textStatus);

			if (mDispatch.sendAdapter(adapter, mApiToken)) {
				SessionPreferences.setUserStatus(this, adapter.getNewStatus());
				success = true;
			} else {
            	if (adapter.isDeprecated()) {
            		final Bundle b = new Bundle();
            		b.putString("nosoupforyou", adapter.getDeprecationMessage());
            		ServiceHelper.broadcastMessage(this, -666, b);
            	}
            }
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), null, success, R.integer.message_response_code_generic);
	}

	/**
	 * Changes the password for the current logged in account.
	 *
	 * @param replyTo Messenger to reply to
	 * @param airgMsg Message that contains the command.
	 */
	public void changePassword(Messenger replyTo, airGMessage airgMsg, Bundle bundle) throws NetworkServiceException,
			SSLException, InvalidUserException {
		// On success with remember-me, saved account data is rewritten with the new password and
		// the auto flag false; remember-me without a stored credential throws in debug builds.
		// With remember-me off, the saved data is reset. An invalid current password answers
		// password_invalid.
		final String currentPassword = bundle.getString("password");
		final String newPassword = bundle.getString("newPassword");

		boolean success = false;
		int responseCode = R.integer.message_response_code_generic;

		if (newPassword != null && currentPassword != null) {
			final UpdateUserPasswordAdapter adapter = new UpdateUserPasswordAdapter(mUserId);
			adapter.setChangePasswordParam(currentPassword, newPassword);

			if (mDispatch.sendAdapter(adapter, mApiToken)) {
				success = true;

				// if they were remembered, update the saved password
            	if( DevicePreferences.getRememberMe(this)) {
            		final AccountData accData = DevicePreferences.getAccountData(this);
            		if (accData!=null && airGString.isDefined(accData.getCredential())) {
            			final boolean usePhone = false;
            			DevicePreferences.setAccountData(this, accData.getPhoneNumber(), accData.getEmail(), newPassword, usePhone);
            		} else if (airGConfig.Debug()) {
            			throw new RuntimeException("Conflict remember state: remember me is on without credential data");
            		}
            	} else {
            		DevicePreferences.resetAccountData(this);	// clear recollection
            	}
            } else {
            	if (adapter.isInvalidPassword()) {
            		responseCode = R.integer.message_response_code_password_invalid;
            	} else {
            		if (adapter.isDeprecated()) {
            			final Bundle b = new Bundle();
                		b.putString("nosoupforyou", adapter.getDeprecationMessage());
                		ServiceHelper.broadcastMessage(this, -666, b);
                	}
            	}
			}
		}

		ServiceHelper.replyMessage(this, replyTo, airgMsg.getType(), null, success, responseCode);
	}

	/**
	 * Adds a contact from a typed phone number, email or hookt code. OTHER input is rejected with
	 * data_invalid, phone numbers are normalized and a leading '+' dropped before hashing, and a
	 * local contact with the same hash answers account_exists without a server call. Otherwise the
	 * server add runs with unblocking. Self, existing and new contacts get different codes; a new
	 * contact is stored, its presence messages updated and its photo requested.
	 */
	public void addIMContactByPhoneEmailHooktcode(Messenger messageOut, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		String addFriendData = messageData.getString("addFriendData");
		boolean messageResponseSuccess = false;
		int messageResponseDataCode = R.integer.message_response_code_generic;
		Bundle messageResponseData = new Bundle();

		// Include original data in response
		messageResponseData.putString("addFriendData", addFriendData);

		if (airGString.isDefined(addFriendData)) {
			addFriendData = addFriendData.trim();

			airGConstant.InviteType inviteType = AppHelper.checkInviteType(this, addFriendData);

			if (inviteType.equals(airGConstant.InviteType.OTHER)) {
				ServiceHelper.replyMessage(this, messageOut, message.getType(), null, false, R.integer.message_response_code_data_invalid);
				return;
			} else if (inviteType.equals(airGConstant.InviteType.PHONE_NUMBER))	{
				addFriendData = airGPhoneNumber.normalize(this, addFriendData);

				// Example: if normalize returns '+4912345', the hash is computed from '4912345'.
				if (addFriendData.indexOf("+") == 0) {
					addFriendData = addFriendData.substring(1, addFriendData.length());
				}
			}
		}

		// Generate the hash from the user-provided data
		String userHash = airGString.computeUserHash(null, addFriendData);

		HooktContact contact = ContactDataHelper.getInstance(this).getHooktContactByUserHash(userHash);

		if (contact != null) {
			messageResponseData.putString("displayName", contact.getName());
			ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, false, R.integer.message_response_code_account_exists);

			return;
		}

		AddContactAdapter adapter = new AddContactAdapter(mUserId);

		// Add a contact by user hash
		adapter.addContactByUserHash(userHash, null);

		// Unblocking is requested, so the stored row is always unblocked whatever the server's
		// flag says.
		boolean unblockBlockedContacts = true;
		adapter.setUnblockBlockedContacts(unblockBlockedContacts);

		// Dispatch and send the message
		if (mDispatch.sendAdapter(adapter, mApiToken)) {
			// Get the added contact information
			if (adapter.getContactCount() > 0) {
				Contact addedContact = adapter.getContactAt(0);

				if (addedContact != null) {
					String contactId = addedContact.getContactId();

					// The server may resolve the hash to the user's own account.
					if (mUserId.equals(contactId)) {
						messageResponseDataCode = R.integer.message_response_code_account_is_self;
					} else {
						if (ContactDataHelper.getInstance(this).doesContactExist(contactId)) {
							messageResponseData.putString("displayName", addedContact.getDerivedName());

							messageResponseDataCode = R.integer.message_response_code_account_exists;
						} else {
							// Save contact
							long newContactId = ContactDataHelper.getInstance(this).insertImContact(contactId, addedContact.getIMId(), addedContact.getAliasName(), addedContact.getDisplayName(), addedContact.getLocalName(), addedContact.getLocalPhotoUri(),
									addedContact.getStatus().toJson().toString(), (unblockBlockedContacts ? false : addedContact.isBlocked()), addedContact.getUserHash());

							// Only a real insert counts as success; a failed insert replies with
							// the generic code.
							if (newContactId > 0) {
								updateContactPresenceMessages(contactId, true);

								// Download profile image
								requestSingleContactPhoto(contactId, addedContact.getPhotoId());

								messageResponseData.putString("contactId", contactId);
								messageResponseData.putString("displayName", addedContact.getDerivedName());

								messageResponseSuccess = true;
							}
						}
					}
				} else {
					messageResponseDataCode = R.integer.message_response_code_account_not_exists;
				}
			} else {
				messageResponseDataCode = R.integer.message_response_code_account_not_exists;
			}
		} else {
			if (adapter.singleTargetIsNotHooktUser()) {
				messageResponseDataCode = R.integer.message_response_code_account_not_exists;
			} else if (adapter.isBackgroundQueued()) {
				messageResponseDataCode = R.integer.message_response_code_background_queued;
			} else if (adapter.isDeprecated()) {
                Bundle bundle = new Bundle();

                bundle.putString("nosoupforyou", adapter.getDeprecationMessage());

                ServiceHelper.broadcastMessage(this, -666, bundle);
            }
		}

		// validateMaxContactsAdded may still replace the code; for example, a successful add that
		// crosses 950 contacts replies success with the warning code.
		messageResponseDataCode = validateMaxContactsAdded(adapter, messageResponseDataCode);

		if (messageResponseSuccess) {
			ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, true, messageResponseDataCode);
		} else  {
			ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, false, messageResponseDataCode);
		}
	}

	/**
	 * Adds a contact by id with an optional name, which defaults to empty. Self answers
	 * account_is_self, a local contact answers account_exists without a server call, and a null id
	 * answers account_not_exists. A new contact is stored unblocked and its presence messages
	 * updated; unlike the hash path, no photo download is requested here.
	 */
	public void addIMContactByContactId(Messenger messageOut, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		String displayName = messageData.getString("displayName");
		String contactId = messageData.getString("contactId");
		boolean messageResponseSuccess = false;
		int messageResponseDataCode = R.integer.message_response_code_generic;

		if (displayName == null) {
			displayName = "";
		}

		Bundle messageResponseData = new Bundle();

		messageResponseData.putString("displayName", displayName);

		if (contactId != null) {
			if (mUserId.equals(contactId)) {
				messageResponseDataCode = R.integer.message_response_code_account_is_self;
			} else {
				Cursor contactCursor = ContactDataHelper.getInstance(this).getContactById(contactId);
				boolean recordExists = airGCursor.cursorRecordExists(contactCursor);

				airGCursor.CloseCursor(contactCursor);

				if (!recordExists) {
					AddContactAdapter adapter = new AddContactAdapter(mUserId);

					// Add a contact with the given contact id
					adapter.addContactByUserId(contactId, displayName);

					boolean unblockBlockedContacts = true;
					adapter.setUnblockBlockedContacts(unblockBlockedContacts);

					// Dispatch and send the message
					if (mDispatch.sendAdapter(adapter, mApiToken)) {

						// Get the added contact
						if (adapter.getContactCount() > 0) {
							Contact addedContact = adapter.getContactAt(0);

							if (addedContact != null) {
								// The id from the server answer replaces the requested one before
								// the row is stored.
								contactId = addedContact.getContactId();

								// Save contact
								long newContactId = ContactDataHelper.getInstance(this).insertImContact(contactId, addedContact.getIMId(), addedContact.getAliasName(), addedContact.getDisplayName(), addedContact.getLocalName(), addedContact.getLocalPhotoUri(),
										addedContact.getStatus().toJson().toString(), (unblockBlockedContacts ? false : addedContact.isBlocked()), addedContact.getUserHash());

								if (newContactId > 0) {
									updateContactPresenceMessages(contactId, true);

									messageResponseData.putString("contactId", contactId);

									messageResponseSuccess = true;
								}
							} else {
								messageResponseDataCode = R.integer.message_response_code_data_invalid;
							}
						} else {
							messageResponseDataCode = R.integer.message_response_code_account_not_exists;
						}
					} else {
						if (adapter.singleTargetIsNotHooktUser()) {
							messageResponseDataCode = R.integer.message_response_code_account_not_exists;
						} else if (adapter.isBackgroundQueued()) {
							messageResponseDataCode = R.integer.message_response_code_background_queued;
						} else if (adapter.isDeprecated()) {
                            Bundle bundle = new Bundle();

                            bundle.putString("nosoupforyou", adapter.getDeprecationMessage());

                            ServiceHelper.broadcastMessage(this, -666, bundle);
                        }
					}

					messageResponseDataCode = validateMaxContactsAdded(adapter, messageResponseDataCode);
				} else {
					messageResponseDataCode = R.integer.message_response_code_account_exists;
				}
			}
		} else  {
			messageResponseDataCode = R.integer.message_response_code_account_not_exists;
		}

		ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, messageResponseSuccess, messageResponseDataCode);
	}

	/**
	 * The server's max flag wins with limit_max_reached. Otherwise the warning fires once, when
	 * this add crosses 950 local contacts: with one contact returned, 949 before and 950 after
	 * gives the warning, while 950 before and 951 after keeps the given code. A failed add returns
	 * no contacts, so no warning.
	 */
	private int validateMaxContactsAdded(AddContactAdapter adapter, int currentResponseCode) {
		int responseSuccessCode = currentResponseCode;

		if (adapter.isMaxContactsAdded()) {
			responseSuccessCode = R.integer.message_response_code_limit_max_reached;
		} else {
			ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
			int totalContacts = contactDataHelper.getContactCount();
			int totalContactsBeforeAdd = totalContacts - adapter.getContactCount();
			
			// Warn once when this add crosses the contact count threshold
			if (totalContactsBeforeAdd < 950 && totalContacts >= 950) {
				responseSuccessCode = R.integer.message_response_code_limit_warning_reached;
			}
		}
		
		return responseSuccessCode;
	}

	/**
	 * Scales the picture to a temporary file and uploads it. On success it builds the relative url
	 * for the new photo id at PROFILE_PHOTO_DOWNLOAD_SIZE square, copies the scaled file into
	 * profile storage, saves id, url and path, and broadcasts the original content uri. The
	 * temporary file is deleted after any attempt. messageOut may be null, as from
	 * onFacebookProfilePicDownloaded, and then message may be null too, because no reply is sent.
	 */
	public void changeProfilePhoto(Messenger messageOut, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		String contentUri = messageData.getString("photoUri");
		boolean messageResponseSuccess = false;
		int messageResponseDataCode = R.integer.message_response_code_generic;
		Bundle messageResponseData = new Bundle();

		if (contentUri != null) {
			File photoFile = null;

			String uploadingScaledImagePath = AppHelper.scaleUploadingImageFile(this, contentUri, UPLOAD_PROFILE_PHOTO_TEMP_FILE);

			if (uploadingScaledImagePath != null) {
				photoFile = airGFile.getFileFromPath(uploadingScaledImagePath);
			} else {
				airGLogger.e("changeProfilePhoto could not scale source photo", null);
			}

			// A failed scale leaves photoFile null, so nothing is uploaded and the reply is a
			// failure.
			if (photoFile != null && photoFile.exists()) {
				PostProfilePhotoAdapter adapter = new PostProfilePhotoAdapter(mUserId);

				adapter.setFile(photoFile, "application/binary");

				if (mDispatch.sendAdapter(adapter, mApiToken)) {
					String photoId = adapter.getPhotoId();
					String relativeUrl = constructRelativeDownloadImageUrl(GlobalMessage.DownloadImageType.PROFILE, photoId, PROFILE_PHOTO_DOWNLOAD_SIZE, PROFILE_PHOTO_DOWNLOAD_SIZE);

					// relativeUrl is null when the server gave no photo id, and then nothing is
					// stored.
					if (relativeUrl != null) {
						String path = mStorageManager.saveProfileImage(uploadingScaledImagePath, mUserId);

						SessionPreferences.setUserProfilePhoto(this, photoId, relativeUrl, path);

						// Reply and broadcast carry the source content uri, while preferences keep
						// the copied local path.
						messageResponseData.putSerializable("photoUri", contentUri);
						messageResponseSuccess = true;

                        Bundle bundle = new Bundle();

                        bundle.putString("photoUri", contentUri);

                        ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_USER_PROFILE_PHOTO_READY, bundle);
					}
				} else {
                    if (adapter.isDeprecated()) {
                        Bundle bundle = new Bundle();

                        bundle.putString("nosoupforyou", adapter.getDeprecationMessage());

                        ServiceHelper.broadcastMessage(this, -666, bundle);
                    }
                }
			}

			airGFile.deleteFile(photoFile);
		}

		if (messageOut != null) {
			ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, messageResponseSuccess, messageResponseDataCode);
		}
	}

	/**
	 * Fire and forget: no reply, and every exception is logged.
	 */
	protected void sendUsageAction(Messenger messageOut, airGMessage message, Bundle messageData) {
	    try {
	        UsageAdapter usageAdapter = new UsageAdapter();
	        String action = messageData.getString("usageAction");

	        usageAdapter.setAction(action);

	        if (!mDispatch.sendAdapter(usageAdapter, mApiToken)) {
	        	airGLogger.e("Send read message usage data failed", new String[] {"usage"});

	        	if (usageAdapter.isDeprecated()) {
                    Bundle bundle = new Bundle();

                    bundle.putString("nosoupforyou", usageAdapter.getDeprecationMessage());

                    ServiceHelper.broadcastMessage(this, -666, bundle);
                }
	        } else {
	        	airGLogger.v("Send read message usage data succeeded", new String[] {"usage"});
	        }
	    } catch (Exception ex) {
	        airGLogger.e(ex);
	    }
	}

	/**
	 * Collects contact-book hashes not yet submitted and, with a valid Facebook session, hashes of
	 * 'fb_' plus each friend id, then submits them all in one AddContactAdapter. Returned contacts
	 * are stored through processUserContactResults with an empty local map, so each one is treated
	 * as new. Hashes are recorded as submitted on success, background queueing or
	 * single-target-not-user, and the request bundle is broadcast at the end. Nothing happens when
	 * not logged in.
	 */
	protected void findFriend(Messenger messageOut, airGMessage message, Bundle messageData) {
		boolean checkFacebook = messageData.containsKey("facebookToken");

		// Start find friends
		if (isLoggedIn()) {
			ArrayList<ArrayList<String>> oneOneContactUserHashes = new ArrayList<ArrayList<String>>();
			// submitQueue knows the hashes submitted before, both for the contact-book lookup and
			// for the Facebook check below.
			SubmittedUserHashChecker submitQueue = new SubmittedUserHashChecker(this);
			FindFriendUserHashRetriver.getNonHooktContactUserHashes(this, submitQueue, oneOneContactUserHashes);
			
			airGLogger.v("        ", DebugConfig.DEBUG_TAG_FIND_FRIEND);
			airGLogger.v("        >>>>>>>>>>>>>>> start findFriend --------", DebugConfig.DEBUG_TAG_FIND_FRIEND);

			AddContactAdapter adapter = new AddContactAdapter(getSignedInUserId());			

			// Each inner list from the contact book is added as its own group of hashes.
			if (oneOneContactUserHashes.size() > 0) {
				int length = oneOneContactUserHashes.size();
				for (int i = 0; i < length; i++) {
					ArrayList<String> hashs = oneOneContactUserHashes.get(i);
					adapter.addContactByUserHashList(hashs);
				}
			}

			if (checkFacebook) {
				airGLogger.d("************************* checkFacebook ");
				String token = messageData.getString("facebookToken");
				long expireTime = messageData.getLong("facebookExpire");

				Facebook fb = null;

				if (token != null) {
					// The Facebook object only carries the given token and expiry; isSessionValid
					// then decides whether the session may be used.
					fb = new Facebook("YOUR_FACEBOOK_APP_ID");
					fb.setAccessToken(token);
					fb.setAccessExpires(expireTime);
				} else {
					airGLogger.e("Findfriend fb token is null");
				}

				if (fb != null) {
					if (fb != null && !fb.isSessionValid()) {
						airGLogger.e("Could not restore facebook session");
					}
					else {
						// Profile downloading thread.
						FacebookPhotoDownloader mDownloadThread = new FacebookPhotoDownloader(this, fb, this);

						mDownloadThread.start();

						airGLogger.d("Profile pic downloader thread starting");
						String response = null;

						try {
							// Every Throwable is caught, so a failed friend request drops only the
							// Facebook hashes.
							response = fb.request("me/friends");

							JSONObject object = Util.parseJson(response);

							JSONArray friendsFacebookList = object.getJSONArray("data");
							int length = friendsFacebookList.length();

							StringBuffer buffer = new StringBuffer();

							airGLogger.e("fb numContacts " + length);

							for (int i = 0; i < length; i++) {
								JSONObject jsonObject = friendsFacebookList.getJSONObject(i);

								String id = jsonObject.optString("id");

								if (airGString.isDefined(id)) {
									id = "fb_" + id;

									// The shared buffer is handed to each hash computation in the
									// loop.
									String userHash = airGString.computeUserHash(buffer, id);

									if (userHash != null) {
										// Hashes already submitted earlier are skipped.
										if (!submitQueue.checkExists(userHash)) {
											adapter.addContactByUserHash(userHash, null);
										}
									}
								}
							}
						} catch (Throwable ex) {
							airGLogger.e(ex.toString());
						}
					}
				}
			}

			// With no hashes nothing is sent and nothing recorded, but the final broadcast still
			// happens.
			if (adapter.getContactToChangeNum() > 0) {
				airGLogger.v("   Num of hashes to submit:" + adapter.getContactToChangeNum(), DebugConfig.DEBUG_TAG_FIND_FRIEND);
				try {
					if (mDispatch.sendAdapter(adapter, mApiToken)) {
						if (adapter.getContactCount() > 0) {
							// The returned contacts only are stored, with an empty local map, so
							// no existing contact is updated or deleted.
							processUserContactResults(adapter, new HashMap<String, Contact>(), null);

							// Send screen refresh message
							AppHelper.forwardMessage(getMainMessageIn(), GlobalMessage.BG_LOW_MSG_PROCESS_CONTACT_PROFILE_PHOTOS, null);
						}

						// The adapter's result data is released once it has been stored.
						adapter.freeResult();
					} else {
	                    if (adapter.isDeprecated()) {
	                        Bundle bundle = new Bundle();

	                        bundle.putString("nosoupforyou", adapter.getDeprecationMessage());

	                        ServiceHelper.broadcastMessage(this, -666, bundle);
	                    }
	                }
					
					// Runs even after a failed send, so background-queued and not-a-user hashes
					// are not submitted again.
					if(adapter.isSuccess() || adapter.isBackgroundQueued() ||adapter.singleTargetIsNotHooktUser()){
					    ArrayList<String> submitHash = adapter.getUserHashesToSubmit();
					    long addRows = ContactDataHelper.getInstance(this).batchAddSubmittedUserHashes(submitHash);
			            airGLogger.v("   add  " + addRows + " to submitted table", DebugConfig.DEBUG_TAG_FIND_FRIEND);
					}
					
					if (adapter.isBackgroundQueued()) {
						// Written into the request bundle, which the final broadcast carries.
						messageData.putBoolean("findFriendBgQueued", true);
					}

					airGLogger.v("------service findFriend() start scan Im contact android Id-----", DebugConfig.DEBUG_TAG_FIND_FRIEND);
					//START scan for IM contact android ID
					AppHelper.forwardMessage(this.getMainMessageIn(), GlobalMessage.BG_APP_MSG_SCAN_CONTACT_ANDROID_ID, null);
				} catch (SSLException ex) {
					airGLogger.e(ex);
				}
			} else {
			    airGLogger.v("   No hash to submit ", DebugConfig.DEBUG_TAG_FIND_FRIEND);
			}
			
			airGLogger.v("        --------- end findFriend >>>>>>>>>>>>>>>>>>>>>>", DebugConfig.DEBUG_TAG_FIND_FRIEND);
			airGLogger.v("        ", DebugConfig.DEBUG_TAG_FIND_FRIEND);

			ServiceHelper.broadcastMessage(this, message.getType(), messageData);
		}
	}

	/**
	 * Copies the contact's name into participant rows before the server call, so conversations
	 * keep showing it. After the server confirms, one-to-one chats are deleted (with a toast if
	 * some remain), the local contact data is removed and presence messages switch to not-contact.
	 * A failed reply echoes the given display name.
	 */
	public void deleteIMContact(Messenger messageOut, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		boolean messageResponseSuccess = false;
		int messageResponseDataCode = R.integer.message_response_code_generic;
		Bundle messageResponseData = new Bundle();
		boolean onlineSuccess = false;

		String contactId = messageData.getString("contactId");

		messageResponseData.putString("contactId", contactId);

		DeleteContactAdapter adapter = new DeleteContactAdapter(mUserId, contactId);

		// Retrieve display name
		ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
		Cursor cursor = contactDataHelper.getContactById(contactId);

		String displayName = "";

		// The cursor is used without a null check, so the contact helper must return one.
		if (cursor.moveToFirst()) {
			displayName = contactDataHelper.getDerivedName(cursor);

			IMSessionsDataHelper sessionDataHelper = IMSessionsDataHelper.getInstance(this);

			sessionDataHelper.updateParticipantDisplayName(contactId, displayName);
		}

		airGCursor.CloseCursor(cursor);

		if (mDispatch.sendAdapter(adapter, mApiToken)) {
			onlineSuccess = true;

			// Delete one on one sessions
			ArrayList<String> oneOneSessionIdList = IMSessionsDataHelper.getInstance(this).getOneOneChatForContact(contactId);

			if (oneOneSessionIdList.size() > 0) {
				int num = deleteConversationByList(oneOneSessionIdList);
				if (num < oneOneSessionIdList.size()) {
					// Could not finish deleting
					try {
					    Toast.makeText(this, airGString.getStringResource(this.getResources(),R.string.cant_delete_contact_chats, new String[]{ displayName}), Toast.LENGTH_SHORT).show();
					} catch(Exception e) {
					    airGLogger.d("Couldn't toast for delete");
					}
				}
			}
		} else {
            if (adapter.isDeprecated()) {
                Bundle bundle = new Bundle();

                bundle.putString("nosoupforyou", adapter.getDeprecationMessage());

                ServiceHelper.broadcastMessage(this, -666, bundle);
            }
		}

		if (onlineSuccess) {
			// deleteIMContactData copies the name again before removing the row, photo data and
			// file.
			deleteIMContactData(contactId);

			// Presence system messages of this contact lose the contact flag and gain the
			// add-as-friend prompt.
			updateContactPresenceMessages(contactId, false);

			messageResponseSuccess = true;
		} else {
			messageResponseData.putString("displayName", messageData.getString("displayName"));
			messageResponseData.putString("contactId", contactId);
		}

		ServiceHelper.replyMessage(this, messageOut, message.getType(), messageResponseData, messageResponseSuccess, messageResponseDataCode);
	}

	/**
	 * Copies the name into participant rows, then deletes photo data, the contact row and the
	 * image file; a null id does nothing. The finally block closes the cursor even if the name
	 * update throws.
	 */
	private void deleteIMContactData(String contactId) {
		if (contactId != null) {
			ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
			Cursor contactCursor = contactDataHelper.getContactById(contactId);

			if (contactCursor != null) {
				try {
					if (contactCursor.moveToFirst()) {
						String displayName = contactDataHelper.getDerivedName(contactCursor);

						if (airGString.isDefined(displayName)) {
							// Update all conversations with username
							IMSessionsDataHelper.getInstance(this).updateParticipantDisplayName(contactId, displayName);
						}
					}
				} finally {
					airGCursor.CloseCursor(contactCursor);
				}
			}

			contactDataHelper.deleteContactPhotoData(contactId);
			contactDataHelper.deleteContactById(contactId);

			mStorageManager.deleteContactProfileImage(contactId);
		}
	}

	/**
	 * Success only when every listed session was deleted: 3 ids with 2 deleted reply failure. The
	 * data bundle must carry the list.
	 */
	public void deleteConversation(Messenger replyTo, airGMessage msg, Bundle data) {
		//could be many sessions here
		ArrayList<String> sessionIdList = data.getStringArrayList("sessionId");
		boolean messageResponseSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		int success = deleteConversationByList(sessionIdList);

		if (success == sessionIdList.size()) {
			messageResponseSuccess = true;
		}

		ServiceHelper.replyMessage(this, replyTo, msg.getType(), null, messageResponseSuccess, messageResponseCode);
	}

	/**
	 * Sends one request for all ids. For each id the server confirms, it deletes the conversation
	 * and all its messages and images; removeMessages with 0 keeps none. When the server answers
	 * doesNotExist, only the first id is removed locally, counting 1 when a row was deleted. A
	 * null list or an SSL error returns the count so far.
	 */
	public int deleteConversationByList(ArrayList<String> sessionIdList) {
		int numOfDeletedItems = 0;
		if (sessionIdList != null) {
			DeleteConversationAdapter dca = new DeleteConversationAdapter(mUserId);
			dca.addDeleteConversationIds(sessionIdList);
			try {
				if (mDispatch.sendAdapter(dca, mApiToken)) {
					for (String sessionId : sessionIdList) {
						if (dca.isDeleted(sessionId)) {
							//do db cleanup
							IMSessionsDataHelper.getInstance(this).deleteConversation(sessionId);
							numOfDeletedItems++;
							//remove queued messages
							removeMessages(sessionId, 0);
						}
					}
				} else {
					if (dca.doesNotExist()) {
						String sessionId = sessionIdList.get(0);
						if (sessionId != null) {
							//simply delete db conv
							if (IMSessionsDataHelper.getInstance(this).deleteConversation(sessionId) > 0) {
								numOfDeletedItems += 1;
								// remove queued messages
								removeMessages(sessionId, 0);
							}
						}
					} else if (dca.isDeprecated()) {
						Bundle b = new Bundle();
						b.putString("nosoupforyou", dca.getDeprecationMessage());
						ServiceHelper.broadcastMessage(this, -666, b);
					}
				}
			} catch (SSLException e) {
				airGLogger.e(e);
			}
		}
		return numOfDeletedItems;
	}

	/**
	 * Local only, with no server request. When anything was deleted, the messages of every listed
	 * id are removed.
	 */
	public long batchDeleteConversations(ArrayList<String> toDeleteList) {
		long num = IMSessionsDataHelper.getInstance(this).batchDeleteConversation(toDeleteList);
		if (num > 0) {
			for (String sessionId : toDeleteList) {
				removeMessages(sessionId, 0);
			}
		}
		return num;
	}

	/**
	 * Returns true at once when credentials are in memory; otherwise tries session preferences
	 * once.
	 */
	private boolean checkCredentials() {
		if (!isLoggedIn()) {
			loadCredentials();
			if (!isLoggedIn()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The values go through assignCredentialData, which clears all three unless all are defined.
	 */
	private void loadCredentials() {
		HashMap<String, String> credentialHash = SessionPreferences.getSessionPreferencesHashMap(this);
		assignCredentialData(credentialHash.get("userId"),
				credentialHash.get("apiToken"), credentialHash.get("tube"));
	}

	/**
	 * Chooses the start path and replies once. Saved credentials mean ok and a full start. Stored
	 * account data, unless authError is set, means auto sign-in, answering go_to_login on failure.
	 * An app used before answers go_to_login. A first run tries autoSignUp. A catch-up sync is
	 * forwarded only after a full start and outside a running sync, since signIn forwards its own.
	 */
	public void startClient(Messenger replyTo, airGMessage msg, Bundle data) throws NetworkServiceException, SSLException {
		boolean ok = false;
		boolean fullStart = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		boolean skipAutoSignup = data.getBoolean("authError", false);
		if (checkCredentials()) {
			ok = true;
			fullStart = true;
		} else if (!skipAutoSignup && AppHelper.hasAcccountData(this)) {
			//should auto signIn - if auth data exists
			AccountData accData = DevicePreferences.getAccountData(this);
			// Incomplete account data leaves ok false with the generic code.
			if (accData != null && accData.isComplete()) {
				signIn(accData.getPhoneNumber(), accData.getEmail(), accData.getPassword(), true);
				if (isLoggedIn()) {
					ok = true;
				} else {
					messageResponseCode = R.integer.message_response_code_go_to_login;
				}
			}
		} else if (AppHelper.hasBeenUsedAtLeastOnce(this)) {
			if (AppHelper.hasBeenUsedAtLeastOnce(this)) {
				airGLogger.v("######################### start client this App was used, force to login screen --",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
			}
			//ok stays false to force login.
			messageResponseCode = R.integer.message_response_code_go_to_login;
		} else {
			// A first run with no credentials and no account data tries to create an account from
			// device data.
			messageResponseCode = autoSignUp();
			if (messageResponseCode == R.integer.message_response_code_account_created) {
				airGLogger.v("######################### start client auto signup succeeded",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				ok = true;
				fullStart = true;
			}
		}

		// The reply goes out before the sync is queued.
		ServiceHelper.replyMessage(this, replyTo, msg.getType(), null, ok, messageResponseCode);

		if (fullStart && !mIsInDataSync) {
			airGLogger.v("######################### start client send sync message --", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logToFileWithTimeStamp("--CommServ: START-CLIENT send sync message BG_APP_MSG_SYNC --");
			//start sync protocol with server (catch up sync)
			Bundle bundle = new Bundle();
			bundle.putString("syncOriginator", "startClient");
			AppHelper.forwardMessage(getMainMessageIn(), GlobalMessage.BG_APP_MSG_SYNC, bundle);
		}
	}

	private int autoSignUp() throws NetworkServiceException, SSLException {
		int messageResponseCode = R.integer.message_response_code_auto_sign_up_failed;
		final String googleEmail = airGAndroidOS.getFirstGoogleAccount(this);
		if (!AppHelper.isValidEmail(googleEmail)) {
			airGLogger.v("######################### start client auto sign up invalid email --",
					DebugConfig.DEBUG_TAG_COMM_SERVICE);
			Flurry.sessionStart(this);
			Flurry.autoSignup("auto acc bad gmail");
			Flurry.sessionEnd(this);
		} else {
			final String phoneNumber = airGPhoneNumber.getDeviceNumber(this);
			if (TextUtils.isEmpty(phoneNumber)) {
				airGLogger.v("######################### start client auto sign up invalid phone --",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				Flurry.sessionStart(this);
				Flurry.autoSignup("auto acc empty phone number");
				Flurry.sessionEnd(this);
			} else {
				String displayName = googleEmail.substring(0, googleEmail.indexOf('@'));
				messageResponseCode = signUp(phoneNumber, googleEmail, displayName, null, null);
				airGLogger.v("######################### start client auto sign up response code:" + messageResponseCode,
						DebugConfig.DEBUG_TAG_COMM_SERVICE);

				if (messageResponseCode == R.integer.message_response_code_account_created) {
					Flurry.sessionStart(this);
					Flurry.autoSignup("auto acc succeeded");
					Flurry.sessionEnd(this);
				} else if (messageResponseCode == R.integer.message_response_code_account_exists) {
					Flurry.sessionStart(this);
					Flurry.autoSignup("auto acc acc exists");
					Flurry.sessionEnd(this);
				} else if (messageResponseCode == R.integer.message_response_code_account_locked) {
					Flurry.sessionStart(this);
					Flurry.autoSignup("auto acc acc locked");
					Flurry.sessionEnd(this);
				} else if (messageResponseCode == R.integer.message_response_code_over_capacity) {
					Flurry.sessionStart(this);
					Flurry.autoSignup("auto acc over capacity");
					Flurry.sessionEnd(this);
				}
			}
		}

		return messageResponseCode;
	}

	/**
	 * Only while logged in; the service notification comes from the notification manager and uses
	 * the notify_service id. Errors are logged, and crashOnErrors builds rethrow them.
	 */
	public void startForeground() {
		if (isLoggedIn()) {
			try {
				startForeground(R.integer.notify_service, mNotificationMgr.getServiceNotification());
				airGLogger.i("Hookt service switching to foreground mode.");
				airGLogger.logToInternalDebugFile(this, "service switching to foreground mode.");
			} catch (Exception e) {
				airGLogger.e(e);
				if (airGConfig.crashOnErrors()) {
					throw new RuntimeException("startForground error " + e.toString());
				}
			}
		}
	}

	/**
	 * Undefined values become null and a partial set is cleared, so login is all or nothing: a
	 * user id and token with an empty tube leave all three null.
	 */
	private synchronized void assignCredentialData(String userId, String apiToken, String tube) {
		if (airGString.isDefined(userId)) {
			mUserId = userId;
		} else {
			mUserId = null;
		}
		if (airGString.isDefined(apiToken)) {
			mApiToken = apiToken;
		} else {
			mApiToken = null;
		}
		if (airGString.isDefined(tube)) {
			mTube = tube;
		} else {
			mTube = null;
		}
		if (!isLoggedIn()) {
			resetCredentialData();
		}
	}

	/**
	 * synchronized with the setters, so a reader on another thread sees the three fields of one
	 * assignment together.
	 */
	private synchronized boolean isLoggedIn() {
		return (mUserId != null && mApiToken != null && mTube != null);
	}

	private synchronized void resetCredentialData() {
		mUserId = mApiToken = mTube = null;
	}

	/**
	 * Success only when signUp answers account_created; the reply carries that code.
	 */
	public void processSignUpRequest(Messenger replyTo, airGMessage msg, Bundle data)
					throws NetworkServiceException, SSLException {
		String phoneNumber = data.getString("phonenumber");
		String email = data.getString("email");
		String displayName = data.getString("display");
		String facebookId = data.getString("facebookId");
		String facebookToken = data.getString("facebookToken");

		int messageResponseCode = signUp(phoneNumber, email, displayName, facebookId, facebookToken);
		boolean messageResponseSuccess = (messageResponseCode == R.integer.message_response_code_account_created);

		ServiceHelper.replyMessage(this, replyTo, msg.getType(), null, messageResponseSuccess, messageResponseCode);
	}

	/**
	 * Clears credentials first, so a failed sign-up leaves the service logged out. The email is
	 * trimmed and lower-cased, the phone normalized, and a random password generated; a phone or
	 * email is required. On success, session and device preferences are set up, remember-me turned
	 * on, the generated password saved with the auto flag, and push or foreground mode started.
	 * Failure codes come from the adapter flags; with none set, the generic code stays.
	 */
	private int signUp(String phoneNumber, String email, String displayName, String facebookId, String facebookToken)
					throws NetworkServiceException, SSLException {
		int messageResponseCode = R.integer.message_response_code_generic;
		resetCredentialData();

		if (email != null) {
			email = email.trim().toLowerCase();
		}
		String normalizedPhone = airGPhoneNumber.normalize(this, phoneNumber);
		String password = airGString.genUserPassword();

		if ((normalizedPhone != null) || (email != null)) {
			RegisterUserAdapter registerAdapter = new RegisterUserAdapter(normalizedPhone, email, password, mDeviceId,
							displayName, facebookId, facebookToken);
			if (mDispatch.sendAdapter(registerAdapter, null)) {
				// The three credentials come from the register answer; isLoggedIn below tells
				// whether all three were defined.
				assignCredentialData(registerAdapter.getUserId(), registerAdapter.getApiToken(), registerAdapter.getTube());
				if (isLoggedIn()) {
					// The signed-out mark and the server-service notification from an earlier
					// sign-out are cleared.
					AppHelper.forgetSignedOut(this);
					mNotificationMgr.cancelServerServiceNotification();
					AppHelper.createUsageFile(this);
					SessionPreferences.initSessionPreferences(this, mTube, mApiToken, displayName, mUserId);
					DevicePreferences.initDevicePreferences(this, true);
					DevicePreferences.setRememberMe(this, true);
					// The last argument true marks the password as automatic, as
					// migrateAutoPassword does.
					DevicePreferences.setAccountData(this, normalizedPhone, email, password, true);
					if (airGString.isDefined(facebookId)) {
						SessionPreferences.setFacebookId(this, facebookId);
					}
					if (!C2DMHandler.registerC2DM(this)) {
						airGLogger.logToInternalDebugFile(this, "SIGN UP call STARTE FOREGROUND");
						startForeground();
					}
					String hooktId = registerAdapter.getHooktId();
					if (hooktId != null) {
						SessionPreferences.setUserHooktId(this, hooktId);
					}
					// Only reached when the answer carried full credentials.
					messageResponseCode = R.integer.message_response_code_account_created;
				}
			} else {
				// sign up failed
				if (registerAdapter.requiresPassword()) {
					/*
					 * The account exists. Go to login screen.
					 */
					messageResponseCode = R.integer.message_response_code_account_exists;
				} else if (registerAdapter.isDeprecated()) {
					// no sign up allowed !! (old version)
					Bundle b = new Bundle();
					b.putString("nosoupforyou", registerAdapter.getDeprecationMessage());
					ServiceHelper.broadcastMessage(this, -666, b);
					messageResponseCode = R.integer.message_response_code_no_soup_for_you;
				} else if (registerAdapter.isLockedOut()) {
					messageResponseCode = R.integer.message_response_code_account_locked;
				} else if (registerAdapter.isOverCapacity()) {
					messageResponseCode = R.integer.message_response_code_over_capacity;
				} else if (registerAdapter.isDeprecated()) {
					// no sign up allowed !! (old version)
					messageResponseCode = R.integer.message_response_code_no_soup_for_you;
				}
			}
		}

		return messageResponseCode;
	}

	/**
	 * remember_me defaults to true when the key is missing.
	 */
	protected void signIn(Messenger replyTo, airGMessage msg, Bundle data) throws NetworkServiceException, SSLException {
		String pn = data.getString("phonenumber");
		String em = data.getString("email");
		String pw = data.getString("password");
		boolean shouldStoreCredential = data.getBoolean("remember_me", true);

		final Pair<Boolean, Integer> signInResult = signIn(pn, em, pw, shouldStoreCredential);
		final boolean messageResponseSuccess = signInResult.first;
		final int messageResponseCode = signInResult.second;

		ServiceHelper.replyMessage(this, replyTo, msg.getType(), null, messageResponseSuccess, messageResponseCode);
	}

	/**
	 * Clears credentials, normalizes the input and needs a password plus a phone or email.
	 * Remembered data is read before the login so an identical credential keeps its auto flag. On
	 * failure with remember-me, an invalid password or account keeps the saved data without the
	 * password and with auto off; without remember-me, the saved data is reset. Success forwards a
	 * sync and starts push or foreground mode; the success code stays generic.
	 */
	private Pair<Boolean, Integer> signIn(String pn, String em, String pw, boolean shouldStoreCredential) throws SSLException {
		//search for account on server

		resetCredentialData();

		boolean messageResponseSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;

		if (em != null) {
			em = em.trim().toLowerCase();
		}
		String normalizedPhone = airGPhoneNumber.normalize(this, pn);
		if ((normalizedPhone != null || em != null) && pw != null) {
			//try if account remember is available
			AccountData rememberedAccData = DevicePreferences.getAccountData(this);

			// The request is sent without a token, since none exists before login.
			LoginAdapter signInAdapter = new LoginAdapter(normalizedPhone, em, pw, this.mDeviceId);
			if (mDispatch.sendAdapter(signInAdapter, null)) {
				assignCredentialData(signInAdapter.getUserId(), signInAdapter.getApiToken(), signInAdapter.getTube());

				if (isLoggedIn()) {
					AppHelper.forgetSignedOut(this);
					mNotificationMgr.cancelServerServiceNotification();
					AppHelper.createUsageFile(this);

					final String displayName = signInAdapter.getDisplayName();
					SessionPreferences
									.initSessionPreferences(this, mTube, mApiToken, displayName, mUserId);
					DevicePreferences.initDevicePreferences(this, false);

					final String facebookId = signInAdapter.getFacebookId();
					if (airGString.isDefined(facebookId)) {
						SessionPreferences.setFacebookId(this, facebookId);
					}

					messageResponseSuccess = true;

					final String hooktId = signInAdapter.getHooktId();
					if (hooktId != null) {
						SessionPreferences.setUserHooktId(this, hooktId);
					}

					if (shouldStoreCredential) {
						boolean isAuto = false;
						// isSameAs compares password, phone and email with the remembered data;
						// any difference saves the credential as a manual one.
						if (rememberedAccData != null && rememberedAccData.isSameAs(pw, normalizedPhone, em)) {
							isAuto = rememberedAccData.isAutoPassword();
						}
						DevicePreferences.setAccountData(this, normalizedPhone, em, pw, isAuto);
					} else {
						DevicePreferences.resetAccountData(this);
					}
				}
			} else {
				if (signInAdapter.isDeprecated()) {
					Bundle b = new Bundle();
					b.putString("nosoupforyou", signInAdapter.getDeprecationMessage());
					ServiceHelper.broadcastMessage(this, -666, b);
				}
				if (!shouldStoreCredential) {
					DevicePreferences.resetAccountData(this);
				} else {
					//invalid account/pass requires resetting password in shared PREF
					if (signInAdapter.isInvalidPassword() || signInAdapter.isInvalidAccount()) {
						airGLogger.v("Login failed, remove ACC password & set credential",
								DebugConfig.DEBUG_TAG_COMM_SERVICE);
						// The phone and email are kept for the login form while the password is
						// dropped.
						DevicePreferences.setAccountData(this, normalizedPhone, em, null, false);
					}
				}
				if (signInAdapter.isInvalidPassword()) {
					messageResponseCode = R.integer.message_response_code_password_invalid;
				} else if (signInAdapter.isInvalidAccount()) {
					messageResponseCode = R.integer.message_response_code_account_invalid;
				} else if (signInAdapter.isLockedOut()) {
					messageResponseCode = R.integer.message_response_code_account_locked;
				} else if (signInAdapter.isOverCapacity()) {
					messageResponseCode = R.integer.message_response_code_over_capacity;
				} else if (signInAdapter.isDeprecated()) {
					// no sign in allowed !! (old version)
					messageResponseCode = R.integer.message_response_code_no_soup_for_you;
				}
			}
		}
		if (messageResponseSuccess) {
			airGLogger.v("################ Sign in, send sync message --", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logToFileWithTimeStamp("--CommServ: SIGN-IN done, send sync message BG_APP_MSG_SYNC --");
			//start sync protocol with server (catch up sync)
			Bundle bundle = new Bundle();
			bundle.putString("syncOriginator", "SignIn");
			AppHelper.forwardMessage(getMainMessageIn(), GlobalMessage.BG_APP_MSG_SYNC, bundle);
			if (!C2DMHandler.registerC2DM(this)) {
				airGLogger.logToInternalDebugFile(this, "SIGN-IN call START FOREGROUND");
				// start service in the foreground to avoid being killed by the Service Manager
				startForeground();
			}
		}
		return new Pair<Boolean, Integer>(messageResponseSuccess, messageResponseCode);
	}

	/**
	 * Without a sessionId, creates a conversation with the given participants, stores it locally
	 * if missing, stores the server's name and marks the participants active. With one, drops the
	 * session's failed messages, adds only participants not yet active, and always replies
	 * success, reporting a participant-limit refusal through the response code. The user's own
	 * profile photo uri is added to the reply when a local file exists.
	 */
	public void startConversation(Messenger replyTo, airGMessage msg, Bundle data) throws NetworkServiceException, SSLException {
		String sessionId = null;
		if (data.containsKey("sessionId")) {
			sessionId = data.getString("sessionId");
		}
		String[] participants;
		if (data.containsKey("contactId")) {
			participants = data.getStringArray("contactId");
		} else {
			participants = new String[0];
		}
		int numParticipants = participants.length;

		boolean messageResponseSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		Bundle messageResponseData = new Bundle();

		final String myProfilePhotoString = mStorageManager.getProfileImageUri(mUserId);
		if (myProfilePhotoString != null) {
			messageResponseData.putString("photoUri", myProfilePhotoString);
		}

		if (sessionId == null) {
			// Create a new conversation
			StartConversationAdapter startConversationAdapter = new StartConversationAdapter(mUserId);
			for (int i = 0; i < numParticipants; i++) {
				startConversationAdapter.addParticipant(participants[i]);
			}
			if (mDispatch.sendAdapter(startConversationAdapter, mApiToken)) {
				sessionId = startConversationAdapter.getConversationId();

				if (sessionId != null) {
					messageResponseData.putString("sessionId", sessionId);

					//insert sessionId locally (if not already inserted, but should be already)
					if (!IMSessionsDataHelper.getInstance(this).doesSessionExist(sessionId)) {
						IMSessionsDataHelper.getInstance(this).insertIMSession(sessionId);
					}

					if (startConversationAdapter.getName() != null) {
						IMSessionsDataHelper.getInstance(this).updateConversationName(sessionId,
								startConversationAdapter.getName());
						messageResponseData.putString("sessionName", startConversationAdapter.getName());
					}

					// Only the participants the server returns are marked active.
					setActiveParticipants(sessionId, startConversationAdapter.getParticipants());
					messageResponseSuccess = true;
				} else {
					airGLogger.e("Got null sessionId from server", null);
				}
			} else {
				airGLogger.e("Send startConversationAdapter failed", null);
			}
			// The reply name is read from the local table after the update and replaces the key
			// set above.
			messageResponseData.putString("sessionName",
					IMSessionsDataHelper.getInstance(this).getConversationName(sessionId));
		} else {
			//drop failed messages of this conversation
			removeFailedMessages(sessionId);

			messageResponseData.putString("sessionId", sessionId);
			String sessionDisplayName = IMSessionsDataHelper.getInstance(this).getConversationName(sessionId);
			// Already active participants are not sent again.
			HashSet<String> currentParticipants =
					IMSessionsDataHelper.getInstance(this).getActiveParticipantIds(sessionId);

			if (numParticipants > 0) {
				AddParticipantAdapter addParticipantAdapter = new AddParticipantAdapter(mUserId, sessionId);
				for (int i = 0; i < participants.length; i++) {
					if (!currentParticipants.contains(participants[i])) {
						addParticipantAdapter.addParticipant(participants[i]);
					}
				}
				if (mDispatch.sendAdapter(addParticipantAdapter, mApiToken)) {
					if (sessionDisplayName == null && addParticipantAdapter.getName() != null) {
						IMSessionsDataHelper.getInstance(this).updateConversationName(sessionId,
								addParticipantAdapter.getName());
					}
					setActiveParticipants(sessionId, addParticipantAdapter.getParticipants());
				} else {
					// exceeded participant limit ?
					if (addParticipantAdapter.exceedsMaxParticipants()) {
						messageResponseCode = R.integer.message_response_code_limit_max_reached;
					} else if (addParticipantAdapter.isDeprecated()) {
						Bundle b = new Bundle();
						b.putString("nosoupforyou", addParticipantAdapter.getDeprecationMessage());
						ServiceHelper.broadcastMessage(this, -666, b);
					}
				}
			}
			if (sessionDisplayName != null) {
				messageResponseData.putString("sessionName", sessionDisplayName);
			}
			messageResponseSuccess = true;
		}

		ServiceHelper.replyMessage(this, replyTo, msg.getType(), messageResponseData, messageResponseSuccess,
				messageResponseCode);
	}
		
	/**
	 * Reports a message's send state to the sending messenger, or to every registered client when
	 * there is none. Group chats report NONE instead of PENDING or SENT, while FAILED stays. An
	 * errorCode of 0 is left out. With no messenger and broadCastIfNoMessenger false, nothing is
	 * sent.
	 */
	private void dispatchNewMessageState(Messenger messenger, airGMessage message, Bundle messageData,
			String sessionId, String rowId, String messageId, MessageSendingState msgState, long postDate,
			int errorCode, boolean isGroupChat, boolean broadCastIfNoMessenger)
	{
		// "-2" is the row id used for typing indicators
		if ("-2".equals(rowId)) {
			Log.v("msg", "Skip typing indicator");
		} else if (messenger != null || broadCastIfNoMessenger) {
		
			if (isGroupChat && msgState != MessageSendingState.FAILED)
				msgState = MessageSendingState.NONE;
				
			Bundle newMessageData = new Bundle();
			newMessageData.putString("rowId", rowId);
			newMessageData.putString("messageId", messageId);
			newMessageData.putString("sendingState", msgState.toString());
			newMessageData.putString("sessionId", sessionId);
			newMessageData.putLong("postDate", postDate);
			
			if (errorCode != 0)
				newMessageData.putInt("errorCode", errorCode);		
			
			if (messenger != null)
				ServiceHelper.replySuccessMessage(this, messenger, GlobalMessage.SEND_IM_MSG_INSTANTMESSAGE, newMessageData);
			else {
				airGLogger.v("== Send IM states: no messenger, broadcast " + msgState.toString(),
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				ServiceHelper.broadcast(getRegisteredMessengers(),
						GlobalMessage.SEND_IM_MSG_INSTANTMESSAGE, newMessageData, true,
						R.integer.message_response_code_generic);
			}
		}
	}
		
	/**
	 * Inserts the local image row first and reports PENDING, then scales the picture to a
	 * temporary file and uploads it. Success stores the server's message id and post date, marks
	 * one-to-one messages sent and reports SENT; failure marks the row failed and reports FAILED.
	 * A failed insert skips the upload and reports FAILED with an empty row id.
	 */
	private void sendImageIM(Messenger messenger, airGMessage message, Bundle messageData, String sessionId,
			String uri, String postDate, MessageSendingState msgState, boolean isGroupChat)
	{
		boolean isSendOK = false;
		PostImageAdapter imAdapter = null;
		String rowId = "";
	
		IMMessagesDataHelper dbHelper = IMMessagesDataHelper.getInstance(this);
		long row = dbHelper.createImageMessage(sessionId, null, postDate, uri, null, null, msgState, false);
		
		if (row != -1) {
		
			rowId = Long.toString(row);
			
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
									MessageSendingState.PENDING, -1, 0, isGroupChat, true);
			
			// scale down a temp image and upload
			String processedUri = AppHelper.scaleUploadingImageFile(this, uri, UPLOAD_PHOTO_TEMP_FILE);
			
			// Falls back to the original file when scaling fails; only the scaled copy is deleted
			// afterwards, never the original.
			File aFile = airGFile.getFileFromPath(processedUri != null ? processedUri : uri);
			
			if (aFile != null) {
				imAdapter = new PostImageAdapter(sessionId);
				imAdapter.setFile(aFile, "application/binary");

				try {
					isSendOK = mDispatch.sendAdapter(imAdapter, mApiToken);
				} catch (NetworkServiceException e) {
					airGLogger.e("send image message error " + e.toString(), null);
					// Network and SSL errors also send a separate error reply to the sender before
					// FAILED is reported.
					ServiceHelper.replySuccessMessage(this, messenger, GlobalMessage.MSG_NO_NETWORK_CONNECTION, null);
				} catch(SSLException sslE) {
					airGLogger.e(sslE);
					ServiceHelper.replySuccessMessage(this, messenger, GlobalMessage.MSG_SSL_CONNECTION_ERROR, null);
				}
			}
				
			// remove the processed image
			if (processedUri != null)
				airGFile.deleteFile(aFile);
		}
												
		if (isSendOK) {
		
			String newMesgId = imAdapter.getMessageId();
			long newPostDate = imAdapter.getPostDate();
			String newPostDateStr = Long.toString(newPostDate);
			
			// Group messages are not marked sent, matching the NONE state dispatchNewMessageState
			// reports for them.
			if (!isGroupChat)
				dbHelper.markMessageSent(rowId);
				
			dbHelper.updateMessageMetaData(rowId, newMesgId, newPostDateStr);
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId,
									newMesgId, MessageSendingState.SENT, newPostDate, 0,
									isGroupChat, true);
		} else {
			if (imAdapter != null && imAdapter.isDeprecated()) {
				// display the no soup for you message
				Bundle bundle = new Bundle();
				bundle.putString("nosoupforyou", imAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, bundle);
			}
			
			dbHelper.markMessageFailed(rowId);
			
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
									MessageSendingState.FAILED, -1, 0, isGroupChat, true);
		}			
	}
	
	/**
	 * Same flow as sendImageIM without scaling: a local sticker row, PENDING, the post, then SENT
	 * with the server's id and date, or FAILED.
	 */
	private void sendStickerIM(Messenger messenger, airGMessage message, Bundle messageData, String sessionId,
			String stickerId, String postDate, MessageSendingState msgState, boolean isGroupChat)
	{
		boolean isSendOK = false;
		PostMessageAdapter sAdapter = null;
		String rowId = "";
	
		IMMessagesDataHelper dbHelper = IMMessagesDataHelper.getInstance(this);
		long row = dbHelper.createStickerMessage(sessionId, null, postDate, stickerId, null, msgState, false);
		
		if (row != -1) {
		
			rowId = Long.toString(row);
			
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
									MessageSendingState.PENDING, -1, 0, isGroupChat, true);
			
			sAdapter = new PostMessageAdapter(sessionId);
			sAdapter.setStickerMessage(stickerId);

			try {
				isSendOK = mDispatch.sendAdapter(sAdapter, mApiToken);
			} catch (NetworkServiceException e) {
				airGLogger.e("send sticker message error " + e.toString(), null);
				ServiceHelper.replySuccessMessage(this, messenger, GlobalMessage.MSG_NO_NETWORK_CONNECTION, null);
			} catch(SSLException sslE) {
				airGLogger.e(sslE);
				ServiceHelper.replySuccessMessage(this, messenger, GlobalMessage.MSG_SSL_CONNECTION_ERROR, null);
			}
		}
												
		if (isSendOK) {
		
			String newMesgId = sAdapter.getMessageId();
			long newPostDate = sAdapter.getPostDate();
			String newPostDateStr = Long.toString(newPostDate);
			
			if (!isGroupChat)
				dbHelper.markMessageSent(rowId);
				
			dbHelper.updateMessageMetaData(rowId, newMesgId, newPostDateStr);
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId,
									newMesgId, MessageSendingState.SENT, newPostDate, 0,
									isGroupChat, true);
		} else {
			if (sAdapter != null && sAdapter.isDeprecated()) {
				// display the no soup for you message
				Bundle bundle = new Bundle();
				bundle.putString("nosoupforyou", sAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, bundle);
			}
			
			dbHelper.markMessageFailed(rowId);
			
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
									MessageSendingState.FAILED, -1, 0, isGroupChat, true);
		}			
	}
	
	/**
	 * Creates the local row for the message type, reports PENDING, posts it, then reports SENT
	 * with the server's id and date or FAILED with an error code. Images and stickers are handed
	 * to their own methods. Typing status uses row id -2, which is not stored and never reported,
	 * and network errors for it are not shown to the sender.
	 */
	public void sendIM(Messenger messenger, airGMessage message, Bundle messageData)
	{
		String msgType = messageData.getString("type");
		String sessionId = messageData.getString("sessionId");
		int conversationMode = messageData.getInt("conversationMode");
		IMMessagesDataHelper dbHelper = IMMessagesDataHelper.getInstance(this);
		long row = -1;
		long aPostDateNum = -1, lPostDateNum = -1;
		String aPostDate = "", lPostDate = "", rowId = "", msgId = "";
		PostMessageAdapter msgAdapter = null;
		Cursor cursor = null;
		boolean isGroupChat = conversationMode == ConversationMode.GROUP.ordinal();
		boolean isSendOK = false;
		// Group messages start in state NONE, one-to-one messages as PENDING.
		MessageSendingState msgState = isGroupChat ? MessageSendingState.NONE : MessageSendingState.PENDING; 
		
		// retrieve our last message time
		aPostDateNum = System.currentTimeMillis();
		cursor = dbHelper.getLastMsgForSession(sessionId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				lPostDate = airGCursor.getStringFromCursor(cursor, "postDate");
				try {
					lPostDateNum = Long.valueOf(lPostDate);
				} catch(Exception e) {
					airGLogger.w(e.toString(), null);
				}
			}				
		}
		airGCursor.CloseCursor(cursor);

		// The local post date is one ms after the session's last message unless the clock is
		// later, so the new message sorts last: last 1,000,500 with clock 1,000,200 gives
		// 1,000,501. With no earlier message, lPostDateNum stays -1 and the clock wins.
		aPostDateNum = Math.max(lPostDateNum + 1, aPostDateNum);
		aPostDate = String.valueOf(aPostDateNum);
		
		// save a message to local db and send over the network 
		MessageType eMsgType = null;
		
		try {
			// valueOf throws for an unknown type string; eMsgType then stays null and nothing is
			// posted.
			eMsgType = MessageType.valueOf(msgType);
		} catch (Exception e) {
			airGLogger.e(e.toString(), null);
		}
			
		msgAdapter = new PostMessageAdapter(sessionId);
		
		if (eMsgType != null) {
			switch(eMsgType) {
				case TEXT:
				{
					String msgContent = messageData.getString("msg");
					row = dbHelper.createTextMessage(sessionId, null, aPostDate, msgContent, null, msgState, false);
					msgAdapter.setTextMessage(msgContent);
					break;
				}
				case CONTACT:
				{
					String contactId = messageData.getString("sharedContactId");
					String contactName = null;
					ContactDataHelper dbContacts = ContactDataHelper.getInstance(this);
					Cursor cur = dbContacts.getContactById(contactId);
					// The unknown-name text is the default when the shared contact is not local.
					contactName = airGString.getStringResource(getResources(), android.R.string.unknownName);

					if (cur.moveToFirst())
					{
						contactName = dbContacts.getDerivedName(cur);
					}
					airGCursor.CloseCursor(cur);
				
					row = dbHelper.createContactMessage(sessionId, null, aPostDate, contactId, contactName, null, msgState, false);						
					msgAdapter.setContactMessage(contactId);
					break;
				}
				case IMAGE:
				{
					String uri = messageData.getString("uri");
					sendImageIM(messenger, message, messageData, sessionId, uri, aPostDate, msgState,
											isGroupChat);
					return;
				}
				case LOCATION:
				{
					String longitude = messageData.getString("longitude");
					String latitude = messageData.getString("latitude");
					row = dbHelper.createLocationMessage(sessionId, null, aPostDate, longitude, latitude, null, msgState, false);						
					msgAdapter.setLocationMessage(longitude, latitude);
					break;
				}
				case TYPING_STATUS:
				{
					String mesg = messageData.getString("value");
					row = Long.parseLong("-2");
					msgAdapter.setTypingStatusMessage(mesg);
					break;
				}
				case STICKER:
				{
					String stickerId = messageData.getString("sticker_id");				
					sendStickerIM(messenger, message, messageData, sessionId, stickerId, aPostDate, msgState,
												isGroupChat);
					return;
				}
				default:
					airGLogger.w("Unhandled MessageType: " + eMsgType.toString(), null);
					break;
			}
				
			
			// Image and sticker cases returned above, so only text, contact, location and typing
			// rows reach here.
			if (row != -1) {
			
				rowId = Long.toString(row);
				
				dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
										MessageSendingState.PENDING, -1, 0, isGroupChat, true);
				
				try {
					isSendOK = mDispatch.sendAdapter(msgAdapter, mApiToken);
				} catch (NetworkServiceException e) {
					airGLogger.e(e.toString(), null);
					if (eMsgType != MessageType.TYPING_STATUS)
						ServiceHelper.replySuccessMessage(this, messenger, GlobalMessage.MSG_NO_NETWORK_CONNECTION, null);
				} catch(SSLException sslE) {
					airGLogger.e(sslE);
					if (eMsgType != MessageType.TYPING_STATUS)
						ServiceHelper.replySuccessMessage(this, messenger, GlobalMessage.MSG_SSL_CONNECTION_ERROR, null);
				}
			}
		}															
		
		if (isSendOK) {
		
			// success to send the message
			msgId = msgAdapter.getMessageId();
			aPostDateNum = msgAdapter.getPostDate();
			aPostDate = Long.toString(aPostDateNum);
		
			if (!isGroupChat)
				dbHelper.markMessageSent(rowId);
			// The local post date is replaced by the server's, so ordering follows the server
			// after a successful send.
			dbHelper.updateMessageMetaData(rowId, msgId, aPostDate);
			if (eMsgType != MessageType.TYPING_STATUS)
				dispatchNewMessageState(messenger, message, messageData, sessionId, rowId,
									msgId, MessageSendingState.SENT, aPostDateNum, 0,
									isGroupChat, true);
		} else {
			// deprecation
			if (msgAdapter.isDeprecated()) {
				// display the no soup for you message
				Bundle bundle = new Bundle();
				bundle.putString("nosoupforyou", msgAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, bundle);
			}
			
			int errorCode = 0;
			dbHelper.markMessageFailed(rowId);
			
			if (eMsgType != MessageType.TYPING_STATUS) {
				// Only a forbidden answer changes errorCode; it also removes the conversation
				// locally.
				errorCode = validatePostMessageErrorCode(msgAdapter, sessionId, errorCode);
				dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, 
						null, MessageSendingState.FAILED, -1, errorCode, isGroupChat, true);
			}
		}
	}
	
	/**
	 * Rebuilds the send bundle from the stored row's type and JSON content, deletes the old row
	 * (acknowledging with the incoming type when a row was removed), and calls sendIM, so the
	 * message gets a new row and post date. A missing row, an unknown type, bad JSON or a type
	 * without a resend case reports FAILED for the old row id.
	 */
	public void resendIM(Messenger messenger, airGMessage message, Bundle messageData)
	{
		String rowId = messageData.getString("rowId");
		String sessionId = messageData.getString("sessionId");
		int conversationMode = messageData.getInt("conversationMode");
		boolean isGroupChat = conversationMode == ConversationMode.GROUP.ordinal();
		
		// retrieve message detail from db
		boolean isFetchOK = false;
		JSONObject imObject = null;
		MessageType msgType = null;
		IMMessagesDataHelper dbHelper = IMMessagesDataHelper.getInstance(this);
		Cursor cursor = dbHelper.getMessageByRowId(rowId);
		
		if (cursor != null && cursor.moveToFirst()) {
			String sType = airGCursor.getStringFromCursor(cursor, "type");
			
			try {
				msgType = MessageType.valueOf(sType);
			} catch(Exception e) {
				airGLogger.e(e.toString(), null);
			}
			
			if (msgType != null) {
				String msgContent = airGCursor.getStringFromCursor(cursor, "content");
				try {
					imObject = new JSONObject(msgContent);
				} catch (JSONException e) {
					airGLogger.e(e.toString(), null);
				}				
				
				if (imObject != null) {
					// build and execute a message
					Bundle newMessageData = new Bundle();
					newMessageData.putString("type", sType);
					newMessageData.putString("sessionId", sessionId);
					newMessageData.putInt("conversationMode", conversationMode);
					
					isFetchOK = true;
					
					switch(msgType) {
						case TEXT:
						{
							String text = imObject.optString("msg");
							newMessageData.putString("msg", text);
							break;
						}
						case CONTACT:
						{
							String contact = imObject.optString("sharedContactId");
							newMessageData.putString("sharedContactId", contact);
							break;
						}
						case IMAGE:
						{
							String image = imObject.optString("uri");
							newMessageData.putString("uri", image);								
							break;
						}
						case LOCATION:
						{
							String longitude = imObject.optString("longitude");
							String latitude = imObject.optString("latitude");
							newMessageData.putString("longitude", longitude);								
							newMessageData.putString("latitude", latitude);				
							break;
						}
						case STICKER:
						{
							String stickerId = imObject.optString("sticker_id");
							newMessageData.putString("sticker_id", stickerId);								
							break;
						}
						default:
							// TYPING_STATUS and other types without a case cannot be resent.
							isFetchOK = false;
							airGLogger.w("Unhandled MessageType: " + msgType.toString(), null);
							break;
					}
					
					if (isFetchOK) {
						// on resend, delete the previous record from the local db
						int rowNum = IMMessagesDataHelper.getInstance(this).deleteMessage(rowId);
						if(rowNum > 0)
						{
								ServiceHelper.replySuccessMessage(this, messenger, message.getType(), null);
						}							
						sendIM(messenger, message, newMessageData);
					}
				} 
			}
		} else
			airGLogger.w("No data found at message table row id: " + rowId + " to resend");
		
		airGCursor.CloseCursor(cursor);
		
		if (!isFetchOK)
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
				MessageSendingState.FAILED, -1, 0, isGroupChat, true);
	}
	
	/**
	 * An access-denied answer returns request_forbidden and removes the conversation, its
	 * participants when the conversation row existed, and all its messages and images; any other
	 * failure returns errorCode unchanged.
	 */
	private int validatePostMessageErrorCode(PostMessageAdapter msgAdapter, String sessionId, int errorCode) {
		if(msgAdapter.isAccessDenied())
		{
			errorCode = R.integer.message_response_code_request_forbidden;
			IMSessionsDataHelper aDataHelp = IMSessionsDataHelper.getInstance(this);
			int delRowCount = aDataHelp.deleteConversation(sessionId);
			if(delRowCount > 0)
			{
				aDataHelp.deleteParticipants(sessionId);
			}
			removeMessages(sessionId, 0);
		}
		return errorCode;
	}
	
	/**
	 * Writes inSync into the caller's bundle and replies with it.
	 */
	public synchronized void replyIMSyncStatus(Messenger messenger, airGMessage message, Bundle msgData)
	{
		msgData.putBoolean("inSync", mIsInDataSync);
		ServiceHelper.replySuccessMessage(this, messenger, message.getType(), msgData);
	}
	
	/**
	 * Broadcasts only transitions: true to false sends MSG_SYNC_COMPLETE, and false to true sends
	 * MAIN_MSG_IM_SYNC_STATUS; setting the same value again is silent.
	 */
	public synchronized void setIMSessionsSyncStatus(boolean isSync)
	{
		boolean wasInSync = mIsInDataSync;
		mIsInDataSync = isSync;
		
		// only broadcast changes
		if (wasInSync && !isSync) {
			// The sync is complete.
			ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_SYNC_COMPLETE, null);
			airGLogger.d("*** broadcast MSG_SYNC_COMPLETE in setSyncStatus", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		} else if (!wasInSync && isSync) {
			Bundle b = new Bundle();
			b.putBoolean("inSync", mIsInDataSync);
			airGLogger.v("*** broadcast MSG_IM_SYNC_STATUS in setSyncStatus", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			ServiceHelper.broadcastMessage(this, GlobalMessage.MAIN_MSG_IM_SYNC_STATUS, b);
		}
	}
    
	/**
	 * Trims a session only when it holds more than 110 messages, then back to 100: 115 deletes 15,
	 * and 108 is left alone. Deletion starts at the first row getAllMessages returns. The result
	 * is true whenever the count query has at least one row, whether or not anything was trimmed.
	 */
	public boolean doMaxHistoryCleanup()
	{
    	boolean showNotice = false;
        final int MAX_MSGS_PER_CONV = 100;
        final int MAX_MSGS_PER_CONV_LIMIT = MAX_MSGS_PER_CONV + 10;
    	
        // check if we need to delete messages right now
    	IMMessagesDataHelper dbHelper = IMMessagesDataHelper.getInstance(this);
    	Cursor cur = dbHelper.getSessionMessageCount();
    	
    	if (cur.moveToFirst()) {
    		int count1;
    		
    		do  {
	    		int idx1 = cur.getColumnIndex("sessionId");
	    		String sessionId = cur.getString(idx1);
	    		
	    		idx1 = cur.getColumnIndex("total");
	    		count1 = cur.getInt(idx1);
	    		
	    		if (count1 > MAX_MSGS_PER_CONV_LIMIT) {
	    			// delete older messages to maintain constant number
	    			removeMessages(sessionId, MAX_MSGS_PER_CONV);
	    		}
    		} while (cur.moveToNext()) ;
    		
    		cur.close();
    		
    		showNotice = true;
    	} else
    		cur.close();
    	
    	return showNotice;
	}
	
	/**
	 * Needs an open cursor on a valid row. Only IMAGE messages have a file, whose path is the uri
	 * in the JSON content; other types and unparsable content leave files alone.
	 */
	private void removeMessageFiles(Cursor cur)
	{
		if (cur != null && !cur.isClosed()) {
			int totalMessages = cur.getCount();
			if (totalMessages != 0) {
				int curPos = cur.getPosition();
				if (curPos >= 0 && curPos < totalMessages) {
					
					String sType = airGCursor.getStringFromCursor(cur, "type");
					MessageType msgType = null;
					
					try {
						msgType = MessageType.valueOf(sType);
					} catch(Exception e) {
						airGLogger.e(e.toString(), null);
					}
					
					if (msgType != null) {
						switch(msgType) {
							case IMAGE:
							{
								String uri = null;
								String msgContent = airGCursor.getStringFromCursor(cur, "content");
								try {
									JSONObject obj = new JSONObject(msgContent);
									uri = obj.getString("uri");
								} catch(Exception e) {
									airGLogger.e(e.toString(), null);
								}
								
								airGFile.deleteFile(uri);
								break;
							}
							default:
								break;
						}
					}					
				}
			}
		}
	}
	

	/**
	 * Removes all but 'keepNum' IM messages of a conversation from the database
	 * and the associated files.
	 * @param keepNum - Specify how many messages to keep. 0 or less to keep none 
	 */
	private void removeMessages(String sessionId, int keepNum) {

		// Deletes count minus keepNum rows, starting from the cursor's first row, each with its
		// file: 12 messages with keepNum 10 delete the first 2, and keepNum 0 deletes all. An
		// undefined session id does nothing.
		if (airGString.isDefined(sessionId)) {
			IMMessagesDataHelper imMessagesDataHelper = IMMessagesDataHelper.getInstance(this);						
			Cursor cursor = imMessagesDataHelper.getAllMessages(sessionId, -1L);
			if(cursor.moveToFirst()) {
				int numToBeDeleted = cursor.getCount();
				if(keepNum > 0) {
					numToBeDeleted -= keepNum;
				}
				
				if (numToBeDeleted <= 0) {
					airGCursor.CloseCursor(cursor);
					return;
				}
				
				int tempCount = 0;
				do{
					// delete individual message from local storage
					removeMessageFiles(cursor);
					
					// delete the message record from db
					String rowId = airGCursor.getStringFromCursor(cursor, "rowId");
					imMessagesDataHelper.deleteMessage(rowId);
				}while(((++tempCount) < numToBeDeleted) && cursor.moveToNext());
			}		
			airGCursor.CloseCursor(cursor);
		}			
	}
		

	/**
	 * Remove the failed messages of a conversation from the database
	 */
	private void removeFailedMessages(String sessionId) {
		// A failed row's file is deleted only when no non-failed row shares its message id, since
		// a sent copy may still use it; the failed row itself is always deleted.
		IMMessagesDataHelper imMessagesDataHelper = IMMessagesDataHelper.getInstance(this);								
		Cursor cursor = imMessagesDataHelper.getFailedMessage(sessionId);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				do {
					String rowId;
					Cursor ck = null;
					String msgId = airGCursor.getStringFromCursor(cursor, "messageId");
					ck = imMessagesDataHelper.getNonFailedMessagesForId(msgId);
					int numSentMessages = ck.getCount();
					airGCursor.CloseCursor(ck);
					
					// failed message set could contain a message which has been
					// successfully sent but whose response have not yet arrived
					if(numSentMessages == 0) {
						// delete individual message from local storage
						removeMessageFiles(cursor);						
					}
					rowId = airGCursor.getStringFromCursor(cursor, "rowId");
					// delete the message record from db
					imMessagesDataHelper.deleteMessage(rowId);
				}while(cursor.moveToNext());
			}
			airGCursor.CloseCursor(cursor);
		}
	}
	
	/**
	 * Send recovery password message to server
	 */
	public void recoverPassword(Messenger replyTo, airGMessage msg, Bundle data)
	throws NetworkServiceException, SSLException {
		/*
		 * Get the phonenumber and e-mail from the bundle and execute adapter
		 */
		String phonenumber = data.getString("phonenumber");
		// Needs a phone number or an email; the request is sent without a token. Failures answer
		// user_not_found or sms_failed, or broadcast deprecation; any other failure keeps the
		// generic code.
		String email = data.getString("email");
		boolean bSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		if(airGString.isDefined(phonenumber) || airGString.isDefined(email)) {
			PasswordAdapter passwordRecovery = new PasswordAdapter(phonenumber, email);
			if(mDispatch.sendAdapter(passwordRecovery, null)) {
				bSuccess = true;
			} else {
				if(passwordRecovery.userNotFound()) {
					messageResponseCode = R.integer.message_response_code_user_not_found;
				}
				else if(passwordRecovery.isDeprecated()) {
					Bundle nb = new Bundle();
					nb.putString("nosoupforyou", passwordRecovery.getDeprecationMessage());
					ServiceHelper.broadcastMessage(this, -666, nb);
				}
				else if(passwordRecovery.sendSMSFailed()) {
					messageResponseCode = R.integer.message_response_code_sms_failed;
				}
			}
		}
		ServiceHelper.replyMessage(this, replyTo, msg.getType(), null, bSuccess, messageResponseCode);
	}
	
	/*
	 * Processes and stores the messages downloaded by the adapter; returns the latest
	 * post time seen and whether storing succeeded
	 */
	public Pair<Long, Boolean> processIGetMessagesAdapter(IGetMessagesAdapter adapter, HashMap<String, ArrayList<IMSessionMessage>> completeMsgHash) 
	 {

			
		// Walks the list from its end to its start. Each session message is processed without
		// skipping missing sessions and without downloading unknown names; its JSON is collected
		// in outputMsgJSONHash, and accepted messages are inserted in one batch as SENT. Postable
		// ones are grouped by session into completeMsgHash. Returns the latest post time (-1 when
		// none parsed) and the batch result, which is true when there were no messages.
		ArrayList<IMMessage> downloadedMessageList = adapter.getMessages();
		long latestMessagePostTime = -1;
		

		boolean bSuccess = true;
		
		int msgCount = downloadedMessageList.size();
		airGLogger.d(false, "msg count=%d", msgCount);
		airGLogger.d(" ++++  processIGetMessagesAdapter: downloaded  " + msgCount + " msgs", 
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
		airGLogger.logToFileWithTimeStamp("--CommServ: processIGetMessagesAdapter: downloaed  " + msgCount + " msgs");
		
		if (msgCount > 0) {
			HashMap<String, JSONObject> outputMsgJSONHash = new HashMap<String, JSONObject>(msgCount); 
			ArrayList<IMSessionMessage> toAddMsgLists = new ArrayList<IMSessionMessage>(msgCount);
			
			
			for (int ii = msgCount - 1; ii >= 0; ii--) {

				IMMessage tmpMessage = downloadedMessageList.get(ii);

				if (airGConfig.Debug() == true && tmpMessage instanceof IMTextMessage) {
					((IMTextMessage)tmpMessage).logSpammingMsgToFile("history");
				}
				if (tmpMessage instanceof IMSessionMessage) {
					IMSessionMessage toBeProcessedSessionMsg = (IMSessionMessage) tmpMessage;					
			
					// store the most recent server created time returned to client
					try {
						// Unparsable dates are only logged and do not change the latest time.
						long messagePostTime = Long.parseLong(toBeProcessedSessionMsg.getPostDate());
						latestMessagePostTime = Math.max(latestMessagePostTime, messagePostTime);
					} catch (Exception ex) {
						airGLogger.e("processIGetMessagesAdapter: invalid message post date from server");
					}

					// processIMSessionMessage only builds JSON here, because a map is passed; the
					// rows are written by the batch below.
					if(processIMSessionMessage(toBeProcessedSessionMsg, false, false, outputMsgJSONHash) == true) {
						toAddMsgLists.add(toBeProcessedSessionMsg);
						if(isPostableMessage(toBeProcessedSessionMsg) == true) {
							String sessionId = toBeProcessedSessionMsg.getConversationId();
							if(completeMsgHash.containsKey(sessionId) == false) {
								completeMsgHash.put(sessionId, new ArrayList<IMSessionMessage>());
							}
							completeMsgHash.get(sessionId).add(toBeProcessedSessionMsg);
						}
					}

				} else {
					airGLogger.v("\t\t downloadConversationMessages  wrong message type!!");
				}
			}
			airGLogger.d(" ++++  processIGetMessagesAdapter: msg to add count " + toAddMsgLists.size(), 
							DebugConfig.DEBUG_TAG_COMM_SERVICE);
			IMMessagesDataHelper imMessageDataHelper = IMMessagesDataHelper.getInstance(this);
			bSuccess &= imMessageDataHelper.batchInsertMessages(toAddMsgLists, outputMsgJSONHash, mUserId, IMMessagesDataHelper.MessageSendingState.SENT);

		} 
		
		return new Pair<Long, Boolean>(new Long(latestMessagePostTime), new Boolean(bSuccess));
	}
	
	/**
	 * Change the conversation name and update the corresponding local
	 * records (session total conversation names)
	 */
	public void changeConversationName(Messenger replyTo, airGMessage msg, Bundle data) 
	throws NetworkServiceException, SSLException {
		/*
		 * Get the ID and the name of the session
		 */
		String sessionId = data.getString("sessionId");
		// Success needs the server rename and at least one local row updated; the reply echoes id
		// and name either way.
		String sessionName = data.getString("sessionName");
		boolean bSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		Bundle messageResponseData = new Bundle();
		messageResponseData.putString("sessionId", sessionId);
		messageResponseData.putString("sessionName", sessionName);
		
		RenameConversationAdapter renameConversationAdapter = new RenameConversationAdapter(sessionId, sessionName);
		if(mDispatch.sendAdapter(renameConversationAdapter, mApiToken) == true) {
			IMSessionsDataHelper imSessionsDataHelper = IMSessionsDataHelper.getInstance(this);
			if(imSessionsDataHelper.updateConversationName(sessionId, sessionName) > 0) {
				bSuccess = true;
			}
		}
		else {
			if(renameConversationAdapter.isDeprecated()) {
				Bundle nb = new Bundle();
				nb.putString("nosoupforyou", renameConversationAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, nb);
			}
		}
		ServiceHelper.replyMessage(this, replyTo, msg.getType(), messageResponseData, bSuccess, messageResponseCode);
	}

	/**
	 * Update the content of the presence system messages of a contact whenever
	 * the contact is added or removed as a contact.
	 * 
	 * @param hookId - the hook Id of the contact
	 * @param isContact - whether the contact has been added as a contact
	 */
	private void updateContactPresenceMessages(String hookId, boolean isContact) 
	{
		// For every session the id takes part in, rewrites that contact's PRESENCE system
		// messages. systemMsgIsContact is set or removed, and a join message's text is rebuilt
		// from the joined string, followed by ' - ' and the add-as-friend string when the id is no
		// longer a contact. Other system message types and unparsable content are skipped.
		if(hookId != null) {
			IMSessionsDataHelper imSessionsDataHelper = IMSessionsDataHelper.getInstance(this);
			IMMessagesDataHelper imMessagesDataHelper = IMMessagesDataHelper.getInstance(this);
			Cursor cursor = imSessionsDataHelper.getParticipantSessions(hookId);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					do {
						// iterate through all conversations
						String sessionId = airGCursor.getStringFromCursor(cursor, "sessionId");
						if(sessionId != null) {
							// get all system messages in that conversation
							Cursor messageCursor = imMessagesDataHelper.getAllSystemMessages(sessionId);
							if(messageCursor != null) {
								if(messageCursor.moveToFirst()) {
									do {
										// iterate through all messages in the conversation
										String messageHookId = airGCursor.getStringFromCursor(messageCursor, "contactId");
										if(hookId.equals(messageHookId)) {
											// the system message belongs to this contact
											int rowId = airGCursor.getIntFromCursor(messageCursor, "rowId");
											String content = airGCursor.getStringFromCursor(messageCursor, "content");
											if(content != null && rowId >= 0) {
												// parse the message content into JSON object
												JSONObject json = null;
												try {
													json = new JSONObject(content);									
												}catch (JSONException ex) {
													airGLogger.e(ex.toString(), null);
												}
												if(json != null) {
													String sm= json.optString("systemMsgType");
													// continue inside this do-while jumps to the
													// moveToNext condition, so the next message is still
													// read.
													if(sm == null || sm.length() == 0) {
														// no system message type, skip
														continue;
													}
													IMMessagesDataHelper.SystemMessageType smt = null;
													try {
														smt = IMMessagesDataHelper.SystemMessageType.valueOf(sm);
													}catch (Exception ex) {
														airGLogger.e(ex.toString(), null);
													}
													if(smt != null && smt == IMMessagesDataHelper.SystemMessageType.PRESENCE) {
														// it's a presence message, process it
														Iterator<?> jit = json.keys();
														HashMap<String, String> messageContent = new HashMap<String, String>();
														while(jit.hasNext()) {
															String key = (String)jit.next();
															String value = json.optString(key);
															messageContent.put(key, value);
														}
														
														// set the new presence flag
														if(isContact) {
															messageContent.put("systemMsgIsContact", "1");
														}else{
															messageContent.remove("systemMsgIsContact");
														}
														
														// rebuild the "has joined" text for the new presence flag
														if(messageContent.get("systemMsgHasJoined") != null) {
															String displayName = messageContent.get("systemMsgDisplayName");
															Resources resource =getResources(); 
															String msg = airGString.getStringResource(resource, 
																	R.string.x_has_joined, new String[]{displayName});
															if(isContact ==  false) {
																msg += " - ";
																msg += airGString.getStringResource(resource,
																		R.string.add_as_friend);
															}
															messageContent.put("systemMsgMsg", msg);
														}
														
														// re-create the JSON object
														JSONObject newJson = IMMessagesDataHelper.createSystemTextMessageJSON(
																IMMessagesDataHelper.SystemMessageType.PRESENCE, messageContent);
														// update the database with the new JSON object
														imMessagesDataHelper.updateMessageContent(rowId, IMMessagesDataHelper.MessageType.SYSTEM, newJson);
													}
												}
											}
										}
									}while(messageCursor.moveToNext());
								}
							}
							airGCursor.CloseCursor(messageCursor);							
						}
					}while(cursor.moveToNext());
					
				}
			}
			airGCursor.CloseCursor(cursor);
		}
	}	
	
	/**
	 * No reply; a failure is logged and deprecation broadcast.
	 */
	public void sendViralUsageData(Bundle data) throws NetworkServiceException, SSLException {
		String viralType = data.getString("viralType");
		ArrayList<String> hashValues = data.getStringArrayList("viralHashData");
		String stringId = data.getString("viralStringId");

		UsageAdapter usageAdapter = new UsageAdapter();
		usageAdapter.setData(viralType, hashValues);
		usageAdapter.setStringId(stringId);
		if (mDispatch.sendAdapter(usageAdapter, mApiToken) == false) {
			airGLogger.e("Send usage data failed");
			if (usageAdapter.isDeprecated()) {
				Bundle nb = new Bundle();
				nb.putString("nosoupforyou", usageAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, nb);
			}
		}
	}
	
	/**
	 * An empty or missing new id counts as failure even when the request succeeded.
	 */
	public void resetIMId(Messenger replyTo, airGMessage msg, Bundle data) 
	throws NetworkServiceException, SSLException {
		
		boolean bSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		Bundle bb = null;
		ResetIMIdAdapter resetIMIdAdapter = new ResetIMIdAdapter(mUserId);
		if(mDispatch.sendAdapter(resetIMIdAdapter, mApiToken) == true) {
			String newIMId = resetIMIdAdapter.getIMId();
			
			if(newIMId != null && newIMId.length() > 0) {
				// saved the new hook ID to preferences
				SessionPreferences.setUserHooktId(this, newIMId);
				bb = new Bundle();
				bb.putString("hookId", newIMId);
				bSuccess = true;
			}
		}
		else {
			if(resetIMIdAdapter.isDeprecated()) {
				Bundle nb = new Bundle();
				nb.putString("nosoupforyou", resetIMIdAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, nb);
			}
		}
		ServiceHelper.replyMessage(this, replyTo, msg.getType(), bb, bSuccess, messageResponseCode);
	}
	
	
	public String getSignedInUserId() {
		return mUserId;
	}
	
	/**
	 * Sends a logout to the server; any failure is ignored.
	 */
	public void notifyServerOffline() {
		// The deprecation broadcast also runs after a successful send.
		try {
			airGLogger.d("**** notifyServerOffline ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			
			LogoutAdapter adapter = new LogoutAdapter();
			boolean rs = mDispatch.sendAdapter(adapter, mApiToken);
			airGLogger.v(rs ? "notifyServerOffline adapter done" : "notifyServerOffline adapter failed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			
			if (adapter.isDeprecated()) {
				Bundle nb = new Bundle();
				nb.putString("nosoupforyou", adapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, nb);
			}			
		} catch (Exception ex) {
		}
	}
	
	public boolean isDeletingAccount() {
		return this.mIsDeletingAccount;
	}

	/**
	 * Purges the message and profile image directories, then cleans each table group in its own
	 * try so one failure does not stop the rest, and finally clears session preferences and
	 * credentials. Device preferences, such as remembered account data, are untouched.
	 */
	private void deleteAccountData() {
		airGLogger.d("**** deleteAccountData ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);

	    // Delete cached images
		mStorageManager.purgeDirectory("msg");
		mStorageManager.purgeDirectory("profile");

		// Delete the database content
		try {
			IMMessagesDataHelper.getInstance(this).cleanUpTables();
		}catch (Exception ex){
			airGLogger.e(ex.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
		try {
			IMSessionsDataHelper.getInstance(this).cleanUpTables();
		}catch (Exception ex){
			airGLogger.e(ex.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
		try {
			ContactDataHelper.getInstance(this).cleanUpTables();
		}catch (Exception ex){
			airGLogger.e(ex.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
		try {
			GlobalDataHelper.getInstance(this).cleanUpTables();
		}catch (Exception ex){
			airGLogger.e(ex.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
	
		SessionPreferences.clearSessionPreferences(this);
		resetCredentialData();
	}


	/**
	 * Uses the hostname cached in session preferences and asks the server only when forced or when
	 * none is cached. The host part of the returned url is cached, including null after a failure.
	 * An exception returns null without caching, and a deprecated answer writes back the previous
	 * value.
	 */
	private String getImageManagerHostname(boolean forceUpdate) {
		String hostname = SessionPreferences.getImageMangerHostname(this);
		
		if ((forceUpdate || airGString.isDefined(hostname) == false)) {
			GetDownloadProfileImageUrlAdapter imageDownloadAdapter = new GetDownloadProfileImageUrlAdapter(this.mUserId);			
			try {
				if(mDispatch.sendAdapter(imageDownloadAdapter, mApiToken) == true) {
					String imgMgrUrl = imageDownloadAdapter.getRemoteUrl();
					if(airGString.isDefined(imgMgrUrl) == true) {
						URL url = null;
						try {
							url = new URL(imgMgrUrl);
						}catch (MalformedURLException mue) {
							airGLogger.e(mue.toString(), null);
						}
						if(url != null){
							hostname = url.getHost();
						}
						else {
							hostname = null;
							airGLogger.e("Unable to parse out imagemanager hostname from " +
								         "url: " + imgMgrUrl);
						}
					}
					else {
						hostname = null;
						airGLogger.e("Imagemanager url string returned for server is undefined");
					}
				}
				else {
					if(imageDownloadAdapter.isDeprecated() == true) {
						Bundle nb = new Bundle();
						nb.putString("nosoupforyou", imageDownloadAdapter.getDeprecationMessage());
						ServiceHelper.broadcastMessage(this, -666, nb);
					}
					else {
						hostname = null;
						airGLogger.e("GetDownloadProfileImageUrlAdapter failed to " +
								     "retrieve the imagemanager hostname");
					}
				}
			} catch (SSLException ssle) {
				airGLogger.e(ssle);
				
				return null;
			} catch (Exception e) {
				airGLogger.e(e);
				
				return null;
			}
			
			SessionPreferences.setImageMangerHostname(this, hostname);
		}
				
		return(hostname);
	}
			 
	/**
	 * Format: IMGMGR_SUBPATH, then '/message' or '/profile', then /id/width/height/id.jpg. For
	 * example, PROFILE, 'abc', 90 and 90 give IMGMGR_SUBPATH + '/profile/abc/90/90/abc.jpg'. The
	 * result is null when the id is undefined or a size is not positive.
	 */
	public static String constructRelativeDownloadImageUrl(GlobalMessage.DownloadImageType imageType, String imageId, int width, int height) {
		String relativeUrl = null;
		if ((airGString.isDefined(imageId) == true) && (width > 0) && (height > 0)) {
			relativeUrl = airGConfig.IMGMGR_SUBPATH;
			switch(imageType) {
			case MESSAGE:
				relativeUrl = relativeUrl + "/message";
				break;
			case PROFILE:
				relativeUrl = relativeUrl + "/profile";		
				break;
			default:
				break;
			}
			relativeUrl = relativeUrl + "/" + imageId;
			relativeUrl = relativeUrl + "/" + width;
			relativeUrl = relativeUrl + "/" + height;
			relativeUrl = relativeUrl + "/" + imageId;
			relativeUrl = relativeUrl + ".jpg";
		}
		return relativeUrl;
	}

	/**
	 * Tells the server that the messages of a conversation have been read up to the
	 * given message. No reply is sent to the UI.
	 */
	public void sendMessageRead(Messenger replyTo, airGMessage msg, Bundle data)
	{
		// No reply. A failed send goes through validatePostMessageErrorCode, so a forbidden answer
		// removes the conversation locally.
		String sessionId = data.getString("sessionId");
		String lastMessageId = data.getString("messageId");		
				
		if (sessionId != null && lastMessageId != null ) {			
			PostMessageAdapter postAdapter = new PostMessageAdapter(sessionId);
			postAdapter.setMessageReadMessage(lastMessageId);
			
			try {			
				if (mDispatch.sendAdapter(postAdapter, mApiToken) == false) {
					validatePostMessageErrorCode(postAdapter, sessionId, 0);
				}
				if (postAdapter.isDeprecated()) {
					Bundle nb = new Bundle();
					nb.putString("nosoupforyou", postAdapter.getDeprecationMessage());
					ServiceHelper.broadcastMessage(this, -666, nb);
				}			
			}catch(NetworkServiceException ex) {
				airGLogger.e(ex.toString(), null);
			}catch(SSLException ssle) {
				airGLogger.e(ssle);
			}
		}		
	}
	
	
	/**
	 * Process a message passed from the polling service
	 */
	public void processPollMessage(Messenger replyTo, airGMessage msg, Bundle data) 
	throws SSLException {
		/*
		 * gets the poll message data from the bundle  
		 * convert data from String to ArrayList<IMMessage>
		 */
		if(data != null) {
			// The poll thread hands the messages over as JSON text; they are processed without
			// skipping missing sessions.
			String pollData = data.getString("pollData");
			if(pollData != null) {
				ArrayList<IMMessage> msgList = GetMessagesAdapter.JASONStringToMsgList(pollData);
				// polled messages are processed with broadcasting enabled
				processIMMessages(msgList, false, true);
			}
		} else {
			airGLogger.e("-+-+-+ processPollMessage no data", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
	}

    /**
     * Any parsed message other than a status message also counts as use and forces a sync; then it
     * is processed like a polled one. Invalid JSON or unknown content is only logged.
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
     * Runs only while logged in and not shutting down. With checkPrevThreadDone, an old thread
     * that is alive but marked done gets up to 2,000 ms to end, is interrupted if still alive, and
     * is dropped. A new thread is then started when none remains, the old one is dead, or it is
     * marked done.
     */
    public synchronized void startPollThread(boolean checkPrevThreadDone) {
        if (isLoggedIn() && !mShutDown) {

            /*
             * if we're still polling, wait for that thread to exit so we don't
             * have multiple threads running
             */

            if (mPollThread != null && checkPrevThreadDone && mPollThread.isAlive() && mPollThread.isDone()) {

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

            if (mPollThread == null || !mPollThread.isAlive() || mPollThread.isDone()) {
                if (mPollThread != null) {
                    mPollThread.setIsDone();
                    airGLogger.logToFileWithTimeStamp("--CommServ: START-POLL-THREAD old polling thread is not NULL, but DEAD");
                }

                // The new thread receives the tube, token and Dispatcher current at this moment.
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
     * A null array loads every contact; the map is keyed by contact id.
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
     * Writes alias, display name and status for each entry and returns true when the list was
     * non-empty. A contact listed twice is written twice.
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
     * Deletes only after shouldDeleteMissingContacts confirms with the server; returns true when
     * at least one contact was deleted.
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
        // Packs the three parallel lists into arrays under contactId, photoId and photoURL and
        // queues BG_LOW_MSG_GET_PROFILE_PHOTO. A null list or unequal sizes give false; empty
        // lists are still queued.
        boolean opSuccess = false;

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
            AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_LOW_MSG_GET_PROFILE_PHOTO, data);
        } else {
            opSuccess = false;
        }

        return opSuccess;
    }
    
    /**
     * Builds the profile url at PROFILE_PHOTO_DOWNLOAD_SIZE square and queues a one-entry batch; a
     * null id or url gives false.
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

    /**
     * Fresh when a good sync or a good poll started less than PollThread.MAX_OUT_OF_SYNC_TIME ago.
     * With window W, a good poll W/2 ago is enough even if the last sync is old. Zero times from
     * abortPolling are always stale.
     */
    public synchronized boolean isDataSynced(){
        boolean result = false;
        long currTime = System.currentTimeMillis();
        if ((currTime - mLastGoodSyncStartTime < PollThread.MAX_OUT_OF_SYNC_TIME) ||
                (currTime - mLastGoodPollStartTime < PollThread.MAX_OUT_OF_SYNC_TIME)) {
            result = true;
        }
        return result;
    }

    public synchronized boolean isLastPollWithinTimeframe(){
        long currTime = System.currentTimeMillis();
        if (currTime - mLastGoodPollStartTime < PollThread.MAX_OUT_OF_SYNC_TIME) {
            return true;
        }
        else
            return false;
    }

    /**
     * Aborting also zeroes both good times, so the next sync request runs a full sync instead of
     * only polling.
     */
    public synchronized void abortPolling() {
        if (mPollThread != null && mPollThread.isAlive())
            mPollThread.abortPoll();
        setLastGoodSyncStartTime(0);
    }

    /**
     * In idle mode the periodic check alarm is set even if processing throws, so syncing resumes
     * later without any UI.
     */
    public void syncData(Bundle messageData) {
        try {
            processSyncDataMessage(messageData);
        } finally {
            if (shouldInIdleMode()) {
                ServiceHelper.setPeriodCheckAlarm(this);
            }
        }
    }

    /**
     * Cancels any pending retry, carrying its interval forward. Then it either starts the poll
     * thread, when the data is fresh and the sync is not forced, or runs DataSyncHandler. A failed
     * sync schedules a forced retry with a growing random backoff; no network marks a poll error
     * instead. Nothing happens when logged out or shutting down.
     */
    public void processSyncDataMessage(Bundle messageData) {
        if (isLoggedIn() && !mShutDown) {

            airGLogger.v("-- sync data start --", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger.logToFileWithTimeStamp("--CommServ: SYNC-DATA start --");

            boolean forceSync = messageData.getBoolean("forceSync");
            // A missing key gives 0, meaning no earlier failure.
            long interval = messageData.getLong("syncBackoffInterval", 0);
            airGLogger.v(" -- backoff interval is " + interval, DebugConfig.DEBUG_TAG_COMM_SERVICE);

            if (airGConfig.Debug()){
                String synOriginator = messageData.getString("syncOriginator");
                airGLogger.logToFileWithTimeStamp("------ CommServ: SYNC-DATA originator="+ synOriginator +" backoff interval=" + interval);
                airGLogger.v("------------ CommServ: SYNC-DATA originator="+ synOriginator +" backoff interval=" + interval + " ---------------------", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }

            if (mSyncBackoffTimer!=null){
                mSyncBackoffTimer.cancel();
                mSyncBackoffTimer = null;
            }

            if (mSyncBackoffTimerTask!=null) {
                mSyncBackoffTimerTask.cancel();
                // Keeps the larger interval, so a sync arriving before the timer fires does not
                // restart the backoff at 2,000 ms.
                interval = Math.max(interval, mSyncBackoffTimerTask.getInterval());
                airGLogger.logToFileWithTimeStamp("--CommServ: SYNC-DATA Adjusted backoff interval is " + interval);
                mSyncBackoffTimerTask = null;
            }

            // data counts as synced within 65s of the last good sync or poll
            if (!forceSync && isDataSynced()) {
                airGLogger.v("-- not forceSync and data is synced, start polling --", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger.logToFileWithTimeStamp("--CommServ: SYNC-DATA -- not forceSync and data is synced, start polling --");
                // Fresh data only needs the poll thread, which is started if none is running.
                startPollThread(true);
            }
            else {
                if (hasNetworkService()) {
                    DataSyncHandler syncHandler = new DataSyncHandler(this, mDispatch, mApiToken);
                    // doSync runs on this handler thread and returns false on failure.
                    boolean doSyncResult = syncHandler.doSync();
                    if (!doSyncResult) {
                        if (!isShuttingDown()) {
                            // Backoff: 0 becomes 2,000 ms; otherwise the interval doubles plus a
                            // random value below the old interval, capped at 32,000 plus a random
                            // value below 32,000. Example: 2,000 gives 4,000 to 5,999; 20,000
                            // gives 40,000 to 59,999 against a cap of 32,000 to 63,999, and the
                            // smaller value wins.
                            if (interval <= 0) {
                                interval = SYNC_BACK_OFF_INITIAL_INTERVAL;
                            } else {
                                // Note: the interval is in msec
                                interval = Math.min((interval * 2) + ServiceHelper.sRandom.nextInt((int) interval),
                                        SYNC_BACK_OFF_MAX_INTERVAL + ServiceHelper.sRandom.nextInt(32000));
                            }
                            mSyncBackoffTimer = new Timer();
                            mSyncBackoffTimerTask = new SyncBackOffTimerTask(interval);
                            // A fresh Timer each time, because the previous one was cancelled
                            // above.
                            mSyncBackoffTimer.schedule(mSyncBackoffTimerTask, interval);
                            airGLogger.v("sync failed, schedule retry " + interval, DebugConfig.DEBUG_TAG_COMM_SERVICE);
                            airGLogger.logToFileWithTimeStamp("--CommServ: SYNC-DATA - sync failed, schedule retry " + interval);
                        }
                    } else {
                        // Retry the push status check if it failed before
                        if(SessionPreferences.getPushStatusCheckFailed(this)){
                            airGLogger.logToInternalDebugFile(this,
                                    "getPushStatusCheckFailed-- retry");
                            AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_VALIDATE_PUSH_STATUS, null);
                        }
                    }
                } else {
                    airGLogger.v("sync no network, set poll has error", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    airGLogger.logToInternalDebugFile(this,"sync no network, set poll has error");
                    // Marking a poll error lets handleNetworkChanged start a sync in idle mode
                    // when the network returns.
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
     * Sorts one server contact into the insert and update lists and the photo lists. Self and ids
     * already in processedHash are skipped and return false. A known contact has its block status
     * written at once, joins updateList when its derived name or status differs, and is removed
     * from existingHash so it is not deleted. An unknown contact is inserted only when addMissing
     * is true.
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

            if (!mUserId.equals(contactId) && !processedHash.containsKey(contact.getContactId())) {
                processedHash.put(contactId, true);

                boolean downloadPhoto = false;
                if (existingHash.containsKey(contactId)) {
                    //update blocked status
                    ContactDataHelper.getInstance(CommunicationService.this).updateBlockStatus(contactId, contact.isBlocked());

                    // Check whether the contact name has been changed.
                    Contact dbContact = existingHash.get(contactId);
                    String serverName = contact.getDerivedName();
                    String dbName = dbContact.getDerivedName();
                    // A null server name never counts as a change.
                    if (serverName != null && !serverName.equals(dbName)) {
                        updateList.add(contact);
                    }
                    // Status and name are checked separately, so a contact may be added to
                    // updateList twice.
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
                            // A changed photo id always downloads.
                            downloadPhoto = true;
                        }
                    }
                    else {
                        // No photo: the local uri and photo row are cleared and the image file
                        // deleted.
                        ContactDataHelper.getInstance(CommunicationService.this).updateLocalPhotoByContactId(contactId, null);
                        ContactDataHelper.getInstance(CommunicationService.this).updateContactPhoto(contactId,null,null);

                        //remove the stored profile image
                        mStorageManager.deleteContactProfileImage(contactId);
                    }

                    //the contact is still active, remove from deletion list
                    existingHash.remove(contactId);
                    // updatedHash collects every server contact kept, which
                    // processUserContactAdapterResult returns.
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
                    // A null url, from an undefined photo id, adds nothing, so the three lists
                    // stay parallel.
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

    /**
     * Fetches all contacts and processes them; messageData may limit the local side through its
     * contactId array.
     */
    public void syncContacts(Messenger sender, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
        GetUserContactsAdapter getContactsAdapter = new GetUserContactsAdapter(mUserId);
        if (mDispatch.sendAdapter(getContactsAdapter, mApiToken)) {
            processUserContactAdapterResult(sender, message, messageData, getContactsAdapter);
        }
        else {
            if (getContactsAdapter.isDeprecated()) {
                Bundle b = new Bundle();
                b.putString("nosoupforyou", getContactsAdapter.getDeprecationMessage());
                ServiceHelper.broadcastMessage(this, -666, b);
            }
        }
    }

    /**
     * True only when the server returns exactly one conversation and addNewSession has run for it.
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

    /**
     * A failed insert is fine when the session already exists; only its presence afterwards
     * decides the result. Its name and participants, with server name lookup, are then stored.
     */
    private boolean addNewSession(com.jaldelor.hookt.model.Conversation c)
        throws NetworkServiceException, SSLException {
        boolean result = true;
        String conversationId = c.getConversationId();
        String name = c.getName();

        if (IMSessionsDataHelper.getInstance(this).insertIMSession(conversationId) > 0) {
            airGLogger.d("-+-+-+ add one session succeed", null);

        } else {
            airGLogger.d("-+-+-+ add one session failed", null);
        }

        if (IMSessionsDataHelper.getInstance(this).doesSessionExist(conversationId)) {
            airGLogger.d("-+-+-+ the session is in DB", null);
            String[] participants = c.getParticipants();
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

    /**
     * -1 when no cursor is returned, otherwise the number of active participant rows.
     */
    private int getNumActiveParticipants(String conversationId) {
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
        // True only when the sender is not self, is a blocked contact, and the conversation has
        // exactly one active participant.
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
        return mStorageManager.getDirectory("msg");
    }


    /**
     * Typing and read messages are not postable: they are neither grouped for notifications nor
     * cause a missing session to be fetched.
     */
    private boolean isPostableMessage(IMSessionMessage imMessage) {
        if (imMessage instanceof IMTypingStatusMessage ||
                imMessage instanceof IMReadMessage) {
            return false;
        }
        return true;
    }

    /**
     * Walks the list from its end. Session messages are processed with name downloads, and
     * postable ones are grouped by session; system and ping messages go to their own handlers.
     * With broadcast false the grouping is dropped, and a null list returns at once.
     */
    public void processIMMessages(ArrayList<IMMessage> messageList,
                                  boolean skipIfSessionIsMissing,
                                  boolean broadcast) throws SSLException {

        if (messageList == null) {
            return;
        }

        int count = messageList.size();
        HashMap<String, ArrayList<IMSessionMessage>> sessionMessageMap = new HashMap<>();

        airGLogger.d(false, "-+-+-+ process messages");

        // walk the list from the end
        for (int i = count - 1; i >= 0; i--) {
            IMMessage imMessage = messageList.get(i);
            if (imMessage == null) {
                continue;
            }

            if (imMessage instanceof IMSessionMessage) {
                IMSessionMessage sessionMessage = (IMSessionMessage) imMessage;
                // skipIfSessionIsMissing is passed through; the poll and push paths pass false, so
                // missing sessions are fetched.
                if (processIMSessionMessage(sessionMessage, skipIfSessionIsMissing, true, null)
                        && isPostableMessage(sessionMessage)) {
                    String sessionId = sessionMessage.getConversationId();
                    if (!sessionMessageMap.containsKey(sessionId)) {
                        sessionMessageMap.put(sessionId, new ArrayList<>());
                    }
                    sessionMessageMap.get(sessionId).add(sessionMessage);
                }
            } else if (imMessage instanceof IMSystemMessage) {
                processIMSystemMessage((IMSystemMessage) imMessage);
            } else if (imMessage instanceof IMPingMessage) {
                processIMPingMessage((IMPingMessage) imMessage);
            }
        }

        if (broadcast) {
            notifyNewMessages(sessionMessageMap);
        }
    }

    /**
     * For each session, picks the newer of the first and last grouped message, taking the first on
     * a tie or unparsable dates. Sessions other than the filtered one get a tray notification:
     * presence, a message notification with the count, or none for a message from self. Every
     * session is broadcast as MSG_RECEIVE_INSTANTMESSAGE, and pending notifications are flushed
     * once at the end if any session passed the filter.
     */
    protected void notifyNewMessages(HashMap<String, ArrayList<IMSessionMessage>> sessionMessageMap) {

        boolean shouldNotify = false;

        for (String sessionId : sessionMessageMap.keySet()) {
            ArrayList<IMSessionMessage> sessionMessageList = sessionMessageMap.get(sessionId);
            if (sessionMessageList == null || sessionMessageList.size() == 0) {
                continue;
            }

            int numSessionMessages = sessionMessageList.size();
            IMSessionMessage lastMessage;

            if (numSessionMessages == 1) {
                lastMessage = sessionMessageList.get(0);
            } else {
                // pick the newer of the first and the last message
                IMSessionMessage msgA = sessionMessageList.get(0);
                IMSessionMessage msgB = sessionMessageList.get(sessionMessageList.size() - 1);
                long msgAPostTime = airGString.parseLong(msgA.getPostDate(), -1L);
                long msgBPostTime = airGString.parseLong(msgB.getPostDate(), -1L);
                // Example: first 200 and last 150 pick the first; unparsable dates become -1.
                if (msgAPostTime < msgBPostTime) {
                    lastMessage = msgB;
                    airGLogger.v("==== use msgB", new String[]{"not"});
                } else {
                    lastMessage = msgA;
                    airGLogger.v("==== use msga", new String[]{"not"});
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("sessionId", sessionId);

            if (sessionId != null && !sessionId.equals(mNotificationFilter)) {
                if (lastMessage instanceof IMPresenceMessage) {
                    PresenceNotification notification = new PresenceNotification((IMPresenceMessage) lastMessage);
                    mNotificationMgr.notify(notification);
                } else if (lastMessage.getParticipantName() != null) {
                    MessageNotification notification = new MessageNotification(lastMessage, numSessionMessages);
                    mNotificationMgr.notify(notification);
                } else {
                    airGLogger.d("Ignoring notification from self");
                }
                // Set for every session that passes the filter, including one whose message came
                // from self.
                shouldNotify = true;
            }

            // The broadcast also goes out for the filtered session, so an open conversation still
            // refreshes.
            ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_RECEIVE_INSTANTMESSAGE, bundle);
        }

        if (shouldNotify) {
            mNotificationMgr.flushNotifications(false);
        }
    }

    /**
     * synchronized, so the poll, push and sync paths do not store the same message twice. Returns
     * false for null, blocked one-to-one or already stored messages. A missing session of a
     * postable message is either skipped, returning true without storing anything, or fetched from
     * the server, returning false on failure. The participant name is set for all but presence
     * messages, and then the type handler runs.
     */
    public synchronized boolean processIMSessionMessage(IMSessionMessage imMessage,
                                                        boolean skipIfSessionIsMissing,
                                                        boolean downloadMissingParticipant,
                                                        HashMap<String, JSONObject> outputMsgJSONHash) {

        if (imMessage == null) {
            airGLogger.w("-+-+-+ process a null Message ", null);
            return false;
        }

        airGLogger.d(false, "-+-+-+ process a Message " + imMessage.toString());

        String sessionId = imMessage.getConversationId();
        String messageId = imMessage.getMessageId();
        String participantId = imMessage.getUserId();
        String date = imMessage.getPostDate();

        if (filterBlockedOneToOneMessages(participantId, sessionId)) {
            airGLogger.w("Filtering message id: " + messageId, null);
            return false;
        }

        // Duplicate ids are dropped here, before any session fetch or name lookup.
        if (IMMessagesDataHelper.getInstance(this).doesMessageExist(messageId)) {
            return false;
        }

        Cursor conversation = IMSessionsDataHelper.getInstance(this).getConversation(sessionId);
        try {
            if (!conversation.moveToFirst() && isPostableMessage(imMessage)) {
                if (skipIfSessionIsMissing) {
                    airGLogger.d("-+-+-+ skip, session is missing " + sessionId,
                            DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    return true;
                }

                try {
                    // A successful fetch stores the session and its participants, so the message
                    // can be stored below.
                    if (!getSessionFromServer(sessionId)) {
                        airGLogger.d("-+-+-+ get new session from server failed " + sessionId,
                                DebugConfig.DEBUG_TAG_COMM_SERVICE);
                        return false;
                    }
                } catch (NetworkServiceException e) {
                    airGLogger.d("-+-+-+ get new session from server failed " + sessionId + " "
                            + e.toString(), null);
                    return false;
                } catch (SSLException e) {
                    airGLogger.e(e);
                    return false;
                }
            }
        } finally {
            airGCursor.CloseCursor(conversation);
        }

        // Name lookup failures are only logged, and the name may stay null; notifyNewMessages
        // treats a null name as a message from self.
        if (!(imMessage instanceof IMPresenceMessage)) {
            HashMap<String, String> name = new HashMap<>();
            try {
                getParticipantData(sessionId, new String[]{participantId}, name, null, null, true, null,
                        downloadMissingParticipant);
            } catch (NetworkServiceException e) {
                airGLogger.d("-+-+-+ processMessage getParticipantData failed " + sessionId + " "
                        + e.toString(), null);
            } catch (SSLException e) {
                airGLogger.e(e);
            }
            imMessage.setParticipantName(name.get(participantId));
        }

        boolean processed = false;
        boolean unsupportedSessionMessage = false;

        if (imMessage instanceof IMTextMessage) {
            airGLogger.d(false, "IMTextMessage");
            processed = processIMTextMessage((IMTextMessage) imMessage, sessionId, participantId, date,
                    messageId, outputMsgJSONHash);
        } else if (imMessage instanceof IMImageMessage) {
            airGLogger.d(false, "IMImageMessage");
            processed = processIMImageMessage((IMImageMessage) imMessage, sessionId, participantId, date,
                    messageId, outputMsgJSONHash);
        } else if (imMessage instanceof IMStickerMessage) {
            airGLogger.d(false, "IMStickerMessage");
            processed = processIMStickerMessage((IMStickerMessage) imMessage, sessionId, participantId, date,
                    messageId, outputMsgJSONHash);
        } else if (imMessage instanceof IMContactMessage) {
            airGLogger.d(false, "IMContactMessage");
            processed = processIMContactMessage((IMContactMessage) imMessage, sessionId, participantId, date,
                    messageId, outputMsgJSONHash);
        } else if (imMessage instanceof IMLocationMessage) {
            airGLogger.d(false, "IMLocationMessage");
            processed = processIMLocationMessage((IMLocationMessage) imMessage, sessionId, participantId,
                    date, messageId, outputMsgJSONHash);
        } else if (imMessage instanceof IMServerMessage) {
            if (imMessage instanceof IMPresenceMessage) {
                airGLogger.d(false, "IMPresenceMessage");
                processed = processIMPresenceMessage((IMPresenceMessage) imMessage, sessionId, participantId,
                        date, messageId, outputMsgJSONHash);
            } else if (imMessage instanceof IMReadMessage) {
                airGLogger.d(false, "IMReadMessage");
                processed = processIMReadMessage((IMReadMessage) imMessage, sessionId, participantId, date,
                        messageId);
            } else if (imMessage instanceof IMTypingStatusMessage) {
                airGLogger.d(false, "IMTypingStatusMessage");
                // The typing handler's result is not used, so processed stays false and the
                // message is neither stored nor grouped.
                processIMTypingStatusMessage((IMTypingStatusMessage) imMessage, sessionId, participantId, date,
                        messageId);
            } else {
                airGLogger.d(false, "Unhandled IMServerMessage");
                unsupportedSessionMessage = true;
            }
        } else if (imMessage instanceof IMUnsupportedSessionMessage) {
            airGLogger.d(false, "IMUnsupportedSessionMessage");
            unsupportedSessionMessage = true;
        }

        // Unhandled server messages and unsupported ones are stored as unsupported; a processed
        // non-server message counts as use.
        if (unsupportedSessionMessage) {
            processed = processIMUnsupportedSessionMessage((IMUnsupportedSessionMessage) imMessage,
                    sessionId, participantId, date, messageId, outputMsgJSONHash);
        } else if (processed && !(imMessage instanceof IMServerMessage)) {
            setLastUseTime();
        }

        return processed;
    }

    /**
     * Dispatches each system message type to its handler; unknown types give false.
     */
    private boolean processIMSystemMessage(IMSystemMessage imMessage) throws SSLException {

        boolean processed = false;

        if (imMessage instanceof IMClientUpdateMessage) {
            processed = processClientUpdateMessage((IMClientUpdateMessage) imMessage);
        } else if (imMessage instanceof IMStatusMessage) {
            processed = processStatusMessage((IMStatusMessage) imMessage);

        } else if (imMessage instanceof IMServerNotificationMessage) {
            airGLogger.d(false, "IMServerNotificationMessage");
            processed = processIMServerNotificationMessage((IMServerNotificationMessage) imMessage);
        } else if (imMessage instanceof IMContactSyncMessage) {
            airGLogger.d(false, "IMContactSyncMessage");
            processed = processIMContactSyncMessage((IMContactSyncMessage) imMessage);
        } else if (imMessage instanceof IMPhotoUpdatedMessage) {
            airGLogger.d(false, "IMPhotoUpdatedMessage");
            processed = processIMPhotoUpdatedMessage((IMPhotoUpdatedMessage) imMessage);
        } else if (imMessage instanceof IMProfileUpdatedMessage) {
            airGLogger.d(false, "IMProfileUpdatedMessage");
            processed = processIMProfileUpdatedMessage((IMProfileUpdatedMessage) imMessage);
        } else if (imMessage instanceof IMUserDetailsUpdatedMessage) {
            airGLogger.d(false, "IMUserDetailsUpdatedMessage");
            processed = processIMUserDetailsUpdatedMessage((IMUserDetailsUpdatedMessage) imMessage);
        } else if (imMessage instanceof IMNewFriendMessage) {
            airGLogger.d(false, "IMNewFriendMessage");
            processed = processIMNewFriendMessage((IMNewFriendMessage) imMessage);
        } else if (imMessage instanceof IMGameMessage) {
            airGLogger.d(false, "IMGameMessage");
            processed = processIMGameMessage((IMGameMessage) imMessage);
        } else if (imMessage instanceof IMStatusToggleSystemMessage) {
            airGLogger.d(false, "IMStatusToggleMessage");
            processed = processIMStatusToggleMessage((IMStatusToggleSystemMessage) imMessage);
        }

        return processed;
    }

    /**
     * Answers a ping by posting its payload back through PingAdapter; a null payload or a network
     * error gives false.
     */
    private boolean processIMPingMessage(IMPingMessage imMessage) {

        JSONObject payload = imMessage.getPingPayload();

        if (payload == null) {
            airGLogger.e("Ping payload is null");
            return false;
        }

        PingAdapter pingAdapter = new PingAdapter();
        pingAdapter.setPingPayload(payload);

        try {

            airGLogger.v("--------- processIMPingMessage: " +
                    (new Date(System.currentTimeMillis())).toGMTString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);

            boolean processed = mDispatch.sendAdapter(pingAdapter, mApiToken);

            if (pingAdapter.isDeprecated())
            {
                Bundle b = new Bundle();
                b.putString("nosoupforyou", pingAdapter.getDeprecationMessage());
                ServiceHelper.broadcastMessage(this, -666, b);
            }

            return processed;

        } catch (NetworkServiceException ne) {
            airGLogger.e("processIMPingMessage err " + ne.toString(), null);
        } catch (SSLException e) {
            airGLogger.e(e);
        }
        return false;
    }

    /**
     * Broadcasts MSG_UNSUPPORTED_SYSTEM_MESSAGE and always returns true.
     */
    private boolean processIMUnsupportedSystemMessage() {

        ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_UNSUPPORTED_SYSTEM_MESSAGE, null);

        return true;
    }

    /**
     * Unsupported messages ---------------------------
     */
    private boolean processIMUnsupportedSessionMessage(IMUnsupportedSessionMessage imMessage,
                                                       String sessionId,
                                                       String participantId,
                                                       String date,
                                                       String messageId,
                                                       HashMap<String, JSONObject> messagesJSONHash) {

        // Stores the localized unsupported-message text with the raw content. Own messages get no
        // participant and are marked read. With a JSON map, the content is only collected for a
        // batch insert.
        String displayText = airGString.getStringResource(getResources(),
                R.string.unsupported_message);

        String content = imMessage.getRaw();

        boolean read = false;

        if (mUserId.equals(participantId)) {
            participantId = null;
            read = true; // mark my own message as read
        }

        if (messagesJSONHash != null) {
            JSONObject msgJSON = IMMessagesDataHelper.createUnsupportedMessageJSON(displayText, content);
            messagesJSONHash.put(messageId, msgJSON);
        } else {
            IMMessagesDataHelper.getInstance(this).createUnsupportedMessage(
                    sessionId, participantId, date, displayText, content, messageId,
                    IMMessagesDataHelper.MessageSendingState.SENT, read);
        }

        return true;
    }

    private boolean processIMTextMessage(IMTextMessage imMessage,
                                         String sessionId,
                                         String participantId,
                                         String date,
                                         String messageId,
                                         HashMap<String, JSONObject> messagesJSONHash) {

        // URIs in the text are normalized first. With a JSON map only the content is collected for
        // the caller's batch insert; otherwise the row is inserted now. Own messages get a null
        // participant and are marked read.
        String content = airGString.normalizeURIs(imMessage.getText());

        // it likely is a message from self
        boolean read = false;
        if (mUserId.equals(participantId)) {
            participantId = null;
            read = true; // mark my own message as read
        }

        if (messagesJSONHash != null) {
            JSONObject msgJSON = IMMessagesDataHelper.createTextMessageJSON(content);
            messagesJSONHash.put(imMessage.getMessageId(), msgJSON);
        } else {
            IMMessagesDataHelper.getInstance(this).createTextMessage(
                    sessionId, participantId, date, content, messageId,
                    IMMessagesDataHelper.MessageSendingState.SENT, read);
        }

        return true;
    }

    private boolean processIMImageMessage(IMImageMessage imMessage,
                                          String sessionId,
                                          String participantId,
                                          String date,
                                          String messageId,
                                          HashMap<String, JSONObject> messagesJSONHash) {

        // The image is requested at 800 by 800 and queued for low-priority download in both modes;
        // the row stores the remote url with a null local path until the download completes.
        String photoName = imMessage.getPhotoName();
        String imageUrl = constructRelativeDownloadImageUrl(GlobalMessage.DownloadImageType.MESSAGE,
                photoName, 800, 800);

        if (airGString.isDefined(imageUrl)) {

            // request the image download
            Bundle _bundle = new Bundle();
            _bundle.putString("sessionId", sessionId);
            _bundle.putString("messageId", imMessage.getMessageId());
            _bundle.putString("url", imageUrl);
            _bundle.putInt("downloadPriority", BackgroundLowPriorityThread.PhotoDownloadPriority.LOW.ordinal());
            _bundle.putInt("downloadPhotoType", GlobalMessage.DownloadImageType.MESSAGE.ordinal());

            AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_LOW_MSG_DOWNLOAD_PHOTO, _bundle);
        } else {
            airGLogger.e("processIMImageMessage could not construct image URL");
        }

        // it likely is a message from self
        boolean read = false;
        if (mUserId.equals(participantId)) {
            participantId = null;
            read = true; // mark my own message as read
        }

        if (messagesJSONHash != null) {
            JSONObject msgJSON = IMMessagesDataHelper.createImageMessageJSON(null, imageUrl);
            messagesJSONHash.put(imMessage.getMessageId(), msgJSON);
        } else {
            IMMessagesDataHelper.getInstance(this).createImageMessage(
                    sessionId, participantId, date, null, imageUrl, messageId,
                    IMMessagesDataHelper.MessageSendingState.SENT, read);
        }

        return true;
    }

    private boolean processIMStickerMessage(IMStickerMessage imMessage,
                                            String sessionId,
                                            String participantId,
                                            String date,
                                            String messageId,
                                            HashMap<String, JSONObject> messagesJSONHash) {

        // Stores only the sticker id; own stickers get a null participant and are marked read.
        String stickerId = imMessage.getStickerId();

        // TODO: send a message to fetch sticker image URL if it does not exist

        Bundle _bundle = new Bundle();
        _bundle.putString("sessionId", sessionId);
        _bundle.putString("messageId", imMessage.getMessageId());
        _bundle.putString("sticker_id", stickerId);

        // it likely is a message from self
        boolean read = false;
        if (mUserId.equals(participantId)) {
            participantId = null;
            read = true; // mark my own message as read
        }

        if (messagesJSONHash != null) {
            JSONObject msgJSON = IMMessagesDataHelper.createStickerMessageJSON(stickerId);
            messagesJSONHash.put(imMessage.getMessageId(), msgJSON);
        } else {
            IMMessagesDataHelper.getInstance(this).createStickerMessage(
                    sessionId, participantId, date, stickerId, messageId,
                    IMMessagesDataHelper.MessageSendingState.SENT, read);
        }

        return true;
    }

    /**
     * The shared contact's name is fetched from the server each time. On failure it falls back to
     * the unknown-name string; after a deprecation answer it stays empty.
     */
    private boolean processIMContactMessage(IMContactMessage imMessage,
                                            String sessionId,
                                            String participantId,
                                            String date,
                                            String messageId,
                                            HashMap<String, JSONObject> messagesJSONHash) {

        // it likely is a message from self
        boolean read = false;
        if (mUserId.equals(participantId)) {
            participantId = null;
            read = true; // mark my own message as read
        }

        // create the contact message
        String userId = imMessage.getContactId();
        String displayName = "";

        GetStrangerDetailsAdapter getDisplayName = new GetStrangerDetailsAdapter();
        getDisplayName.addId(userId);

        Resources resources = getResources();
        boolean getDisplayNameDone = false;

        try {
            getDisplayNameDone = mDispatch.sendAdapter(getDisplayName, mApiToken);
        } catch (NetworkServiceException ne) {
            airGLogger.e("processIMContactMessage err " + ne.toString(), null);
        } catch (SSLException e) {
            airGLogger.e(e);
        }

        if (getDisplayNameDone) {
            displayName = getDisplayName.getNameFor(userId);

            if (displayName == null) {
                displayName = airGString.getStringResource(resources,
                        android.R.string.unknownName);
            }
        } else if (getDisplayName.isDeprecated()) {
            Bundle bundle = new Bundle();
            bundle.putString("nosoupforyou", getDisplayName.getDeprecationMessage());
            ServiceHelper.broadcastMessage(this, -666, bundle);
        } else {
            displayName = airGString.getStringResource(resources,
                    android.R.string.unknownName);
        }

        if (messagesJSONHash != null) {
            JSONObject msgJSON = IMMessagesDataHelper.createContactMessageJSON(userId, displayName);
            messagesJSONHash.put(imMessage.getMessageId(), msgJSON);
        } else {
            IMMessagesDataHelper.getInstance(this).createContactMessage(
                    sessionId, participantId, date, userId, displayName, messageId,
                    IMMessagesDataHelper.MessageSendingState.SENT, read);
        }

        return true;
    }

    /**
     * Missing coordinates give false; own locations get a null sender and are stored as read.
     */
    private boolean processIMLocationMessage(IMLocationMessage imLocationMessage,
              String sessionId, String sender, String createdAt, String networkRowId,
              HashMap<String, JSONObject> outMsgJsonHash) {
          boolean result = true;
          String longitude = imLocationMessage.getLongitude();
          String latitude = imLocationMessage.getLatitude();
          if (longitude == null || latitude == null) {
              result = false;
          } else {
              boolean myLocation = false;
              if (mUserId.equals(sender)) {
                  myLocation = true;
                  sender = null;
              }
              if (outMsgJsonHash != null) {
                  JSONObject locJsonMsg = IMMessagesDataHelper.CreateLocationMessageJSON(longitude,
                          latitude);
                  outMsgJsonHash.put(imLocationMessage.getMessageId(), locJsonMsg);
              } else {
                  IMMessagesDataHelper.getInstance(this).createLocationMessage(sessionId, sender,
                          createdAt, imLocationMessage.getLongitude(),
                          imLocationMessage.getLatitude(), networkRowId,
                          IMMessagesDataHelper.MessageSendingState.SENT, myLocation);
              }
          }
          return result;
      }

      /**
       * Own presence returns false. The sender's data is resolved with isActive as the flag for a
       * new row, and a stored flag that differs is updated. The mode becomes UPDATED_TO_GROUP when
       * someone joins and two participants are active, UPDATED_TO_ONE_TO_ONE when someone leaves
       * and one remains, and NO_UPDATE otherwise. A presence system message is stored unless its
       * id exists, and MSG_PARTICIPANT_PRESENCE is broadcast.
       */
      private boolean processIMPresenceMessage(IMPresenceMessage imPresenceMessage,
              String sessionId, String sender, String createdAt, String networkRowId,
              HashMap<String, JSONObject> outMsgJsonHash) {
          boolean result = true;

        Resources resources = getResources();

        if (mUserId.equals(sender)) {
            result = false;
          } else {
              boolean isActive = imPresenceMessage.isPresent();

              HashMap<String, String> displayNameHash = new HashMap<String, String>();
              HashMap<String, Boolean> isContactHash = new HashMap<String, Boolean>();
              HashMap<String, Boolean> activeHash = new HashMap<String, Boolean>();
              try {
                  getParticipantData(sessionId, new String[] {
                      sender
                  }, displayNameHash, isContactHash, activeHash, isActive, null, true);
              } catch (NetworkServiceException e) {
                  airGLogger.e("processIMPresenceMessage err " + e.toString(), null);
              } catch (SSLException e) {
                  airGLogger.e(e);
              }

              // activeHash holds the flag stored before this message, or isActive for a new row,
              // so only a real change is written.
              if (isActive != activeHash.get(sender).booleanValue()) {
                IMSessionsDataHelper.getInstance(this)
                        .updateParticipantActivity(sessionId, sender, isActive);
              }

            IMMessagesDataHelper imMessagesDataHelper = IMMessagesDataHelper.getInstance(this);

            // Counted after the update above, so the count includes this join or leave.
            int nActiveMembers = getNumActiveParticipants(sessionId);
              Conversation.ConversationMode mode = Conversation.ConversationMode.NO_UPDATE;
              // number of active members is affected.
              if (isActive) {
                  if (nActiveMembers == 2) {
                      // likely updating to group conversation.
                      mode = Conversation.ConversationMode.UPDATED_TO_GROUP;
                  }
              } else {
                  if (nActiveMembers == 1) {
                      // likely updating to one-to-one conversation.
                      mode = Conversation.ConversationMode.UPDATED_TO_ONE_TO_ONE;
                  }
              }
              imPresenceMessage.setParticipantName(displayNameHash.get(sender));

            if (!imMessagesDataHelper.doesMessageExist(networkRowId)) {
                  if (outMsgJsonHash != null) {
                      HashMap<String, String> data = new HashMap<String, String>();
                      String participantName = displayNameHash.get(sender);
                      String presenceMsg = IMMessagesDataHelper.getPresenceNotificationText(
                              resources, participantName, isActive);
                      // The JSON carries the text plus flags, systemMsgIsContact for contacts and
                      // systemMsgHasJoined for joins, which updateContactPresenceMessages later
                      // rewrites.
                      data.put("systemMsgMsg", presenceMsg);
                      data.put("systemMsgDisplayName", participantName);

                      if (isContactHash.get(sender).booleanValue()) {
                          data.put("systemMsgIsContact", "1");
                      }
                      if (isActive) {
                          data.put("systemMsgHasJoined", "1");
                      }

                      JSONObject sysTxtJsonMsg = IMMessagesDataHelper.createSystemTextMessageJSON(
                              IMMessagesDataHelper.SystemMessageType.PRESENCE, data);
                      outMsgJsonHash.put(networkRowId, sysTxtJsonMsg);
                  } else {
                      imMessagesDataHelper.createPresenceSystemTextMessage(resources,
                              imPresenceMessage, displayNameHash.get(sender), isContactHash.get(
                                      sender).booleanValue(), isActive);
                  }
              }

            Bundle data = new Bundle();
            data.putString("contactId", sender);
            data.putString("displayName", displayNameHash
                    .get(sender));
            data.putBoolean("participantIsContact", isContactHash.get(sender)
                    .booleanValue());
            data.putBoolean("active", isActive);
              // The mode is sent as its ordinal.
              data.putInt("conversationMode", mode.ordinal());
              ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_PARTICIPANT_PRESENCE, data);
          }
          return result;
      }

      /**
       * UNKNOWN status returns false; any other status is only broadcast as MSG_TYPING_INDICATOR.
       */
      private boolean processIMTypingStatusMessage(IMTypingStatusMessage imTypingStatusMessage,
              String sessionId, String sender, String createdAt, String networkRowId) {
          boolean result = true;
          IMTypingStatusMessage.TypingStatus status = imTypingStatusMessage.getTypingStatus();

          if (status == IMTypingStatusMessage.TypingStatus.UNKNOWN) {
              airGLogger.w("Received unknown typing status", null);
              result = false;
          } else {
            Bundle data = new Bundle();
            data.putString("sessionId", sessionId);
            data.putString("contactId", sender);

            ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_TYPING_INDICATOR, data);

        }
        return result;
    }

    /**
     * Marks sent messages up to the given id as read and broadcasts MSG_RECEIVE_MESSAGE_READ only
     * on success.
     */
    private boolean processIMReadMessage(IMReadMessage imReadMessage, String sessionId,
            String sender, String createdAt, String networkRowId) {
        boolean result = true;
        String messageId = imReadMessage.getLastReadMessageId();

        if (!IMMessagesDataHelper.getInstance(CommunicationService.this).markMessagesSentAsRead(
                sessionId, messageId)) {
            result = false;
        } else {
            Bundle data = new Bundle();
            data.putString("sessionId", sessionId);
            data.putString("messageId", messageId);
            ServiceHelper.broadcastMessage(CommunicationService.this,
                    GlobalMessage.MSG_RECEIVE_MESSAGE_READ, data);
        }

        return result;
    }

    /**
     * Always returns true. For Android updates, a newer or equal version not yet notified is
     * recorded with its download url and shown as an update notification, so each version is
     * announced once.
     */
    private boolean processClientUpdateMessage(IMClientUpdateMessage clientUpdateMessage) {
        boolean clearMessage = true;

        if (clientUpdateMessage.isAndroid()) {
            String notifyVersion = clientUpdateMessage.getNewVersion();
            String installedVersion = AppHelper.getNormalizedVersion(this);
            String downloadUrl = clientUpdateMessage.getUrl();

            // Versions are compared part by part as numbers, and an equal version also counts as
            // newer. Only Android update messages reach this point, and all others are cleared
            // untouched.
            boolean isNewerPackage = (UpdateInfo.compareVersions(notifyVersion, installedVersion) >= 0);

            if (!isNewerPackage) {
                airGLogger.d("Installed version (%s) is newer than update notification (%s)",
                        installedVersion, notifyVersion);
            } else if (AccountPreferences.isClientUpdateNotified(this, notifyVersion)) {
                airGLogger.d("User already notified about Hookt-%s", notifyVersion);
            } else {
                String notifyTitle = clientUpdateMessage.getTitle();
                String notifyMessage = clientUpdateMessage.getMessage();
                airGLogger.i("Update to version %s now available (%s)", notifyVersion, downloadUrl);

                // A failed write is only logged; the notification is still shown.
                if (!AccountPreferences.setClientUpdateNotified(this, notifyVersion,
                        Uri.parse(downloadUrl))) {
                    airGLogger.w("Failed to remember update notification");
                }

                Bundle data = new Bundle();
                data.putString("version", clientUpdateMessage.getNewVersion());
                data.putString("url", downloadUrl);
                data.putString("message", notifyMessage);
                data.putString("title", notifyTitle);
                data.putString("positive",
                        clientUpdateMessage.getPositiveLabel());
                data.putString("negative",
                        clientUpdateMessage.getNegativeLabel());

                UpdateNotification updateNotification = new UpdateNotification(clientUpdateMessage);
                mNotificationMgr.notify(updateNotification);
                airGLogger.d("Notified user about Hookt-%s (%s)", notifyVersion, downloadUrl);
            }
        }

        return clearMessage;
    }

    /**
     * Only logs the text and returns true.
     */
    private boolean processIMServerNotificationMessage(
            IMServerNotificationMessage imServerNotificationMessage) {
        boolean result = true;
        airGLogger.d("SystemNotification Message");
        airGLogger.d(imServerNotificationMessage.getMessage());
        return result;
    }

    private boolean processIMContactSyncMessage(IMContactSyncMessage imContactSyncMessage) {
        boolean result = true;
        // No contactId in the data, so a full contact sync is queued.
        AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_LOW_MSG_SYNC_CONTACTS, null);
        return result;
    }

    private boolean processStatusMessage(IMStatusMessage statusMessage) {
        ArrayList<Pair<String, Status>> statusList = statusMessage.getStatusList();
        String token = statusMessage.getStatusToken();
        return processStatusList(statusList, token);

    }

    /**
     * Keeps the newest status per user, stores the user's own status in preferences, drops
     * unchanged ones, batch-updates the rest, and then stores the token. Blocked users and
     * statuses without notify are then dropped. One remaining status gives a StatusNotification;
     * several give a summary or one notification each, depending on the status-expand preference.
     * A null list only stores the token.
     */
    public boolean processStatusList(ArrayList<Pair<String, Status>> statusList,
            String statusToken) {
        boolean result = false;

        if (statusList != null) {
            // Filter statusList to the most recent status for each user
            ContactDataHelper cdh = ContactDataHelper.getInstance(this);

            HashMap<String, Status> statusHashMap = new HashMap<String, Status>();
            // Walks from the end and replaces only on a strictly newer time: (A, 5) then (A, 9)
            // keeps 9, and equal times keep the later list entry.
            for (int l = statusList.size() - 1; l >= 0; --l) {
                Pair<String, Status> pairStatus = statusList.get(l);
                Status status = pairStatus.second;
                String userId = pairStatus.first;

                Status oldStatus = statusHashMap.get(userId);
                if (oldStatus == null || oldStatus.getCreatedTime() < status.getCreatedTime()) {
                    statusHashMap.put(userId, status);
                }
            }

            // The map's entries become the new list; their order follows the HashMap, not the
            // input.
            statusList = new ArrayList<Pair<String, Status>>(statusHashMap.size());
            Iterator<Map.Entry<String, Status>> it = statusHashMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Status> pairs = it.next();
                statusList.add(new Pair<String, Status>(pairs.getKey(), pairs.getValue()));
            }

            // Walking backwards lets entries be removed by index without skipping the next one.
            for (int i = statusList.size() - 1; i >= 0; --i) {
                Pair<String, Status> pairStatus = statusList.get(i);
                if (mUserId.equals(pairStatus.first)) {
                    SessionPreferences.setUserStatus(this, pairStatus.second);
                    statusList.remove(i);
                } else {

                    String oldStatus = cdh.getContactStatus(pairStatus.first);
                    // Compares the stored JSON with the new status as JSON text.
                    if (airGString.sameString(oldStatus, pairStatus.second.toJson().toString())) {
                        airGLogger.e("processStatusList status DID NOT change: " + oldStatus,
                                DebugConfig.DEBUG_TAG_COMM_SERVICE);
                        statusList.remove(i);
                    }
                }
            }
            // The token is stored only after the batch update succeeds, and notifications need
            // both.
            result = cdh.batchUpdateStatus(statusList);

            if (result) {

                if (statusToken != null) {
                    // Store status token in shared prefs
                    result = SessionPreferences.setStatusToken(this, statusToken);
                    if (!result) {
                        airGLogger.e("set status token has error ",
                                DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    }
                }

            } else {
                airGLogger.e("batchUpdateStatus has error ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }

            if (result) {
                // Blocked users and statuses with notify off are still stored but not shown.
                for (int i = statusList.size() - 1; i >= 0; --i) {
                    Pair<String, Status> pairStatus = statusList.get(i);
                    if (cdh.isUserBlocked(pairStatus.first)) {
                        statusList.remove(i);
                    } else if (!pairStatus.second.getNotify()) {
                        statusList.remove(i);
                        airGLogger.e(
                                "processStatusList status NOTIFY DISABLED "
                                        + pairStatus.second.toJson().toString(),
                                DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    }
                }

                if (statusList.size() == 1) {
                    Pair<String, Status> pairStatus = statusList.get(0);

                    StatusNotification statusNotification = new StatusNotification(this,
                            cdh.getDerivedName(pairStatus.first), pairStatus.first, pairStatus.second
                                    .getText());
                    mNotificationMgr.notify(statusNotification);
                } else if (statusList.size() > 1) {
                    // Several statuses give one summary notification unless the expand preference
                    // asks for one each.
                    if (!DevicePreferences.getStatusExpand(getApplicationContext())) {
                        MultiStatusNotification statusNotification = new MultiStatusNotification(
                                statusList.size());
                        mNotificationMgr.notify(statusNotification);
                    } else {
                        for (int i = 0; i < statusList.size(); i++) {
                            Pair<String, Status> pairStatus = statusList.get(i);

                            StatusNotification statusNotification = new StatusNotification(this,
                                    cdh.getDerivedName(pairStatus.first), pairStatus.first,
                                    pairStatus.second.getText());
                            mNotificationMgr.notify(statusNotification);
                        }
                    }
                }

            }

        } else {
            // Store status token in shared prefs
            result = SessionPreferences.setStatusToken(this, statusToken);
        }
        return result;
    }

    /**
     * Own photo refreshes the profile; another user's photo queues a contact sync limited to that
     * id with photoUpdated set. A null user id gives false.
     */
    private boolean processIMPhotoUpdatedMessage(IMPhotoUpdatedMessage photoUpdatedMessage) {
        boolean result = false;
        if (photoUpdatedMessage != null) {
            String userId = photoUpdatedMessage.getUserId();
            if (userId != null) {
                if (userId.equals(mUserId)) {
                    // Update my photo
                    AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_GET_MY_PROFILE, null);
                } else {
                    // Update contact photo
                    Bundle data = new Bundle();
                    String[] uids = {
                        userId
                    };
                    data.putStringArray("contactId", uids);
                    data.putBoolean("photoUpdated", true);
                    AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_LOW_MSG_SYNC_CONTACTS, data);
                }

                result = true;
            }
        }
        return result;
    }

    /**
     * Own profile queues BG_APP_MSG_GET_MY_PROFILE, and another user's queues
     * BG_APP_MSG_GET_OTHER_PROFILE with the contact id.
     */
    private boolean processIMProfileUpdatedMessage(IMProfileUpdatedMessage profileUpdatedMessage) {
        boolean result = false;
        if (profileUpdatedMessage != null) {
            String userId = profileUpdatedMessage.getUserId();
            if (userId != null) {
                if (userId.equals(mUserId)) {
                    // Update my profile
                    AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_GET_MY_PROFILE, null);
                } else {
                    // Update contact profile
                    Bundle data = new Bundle();
                    data.putString("contactId", userId);
                    AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_GET_OTHER_PROFILE, data);
                }
                result = true;
            }
        }

        return result;
    }

    private boolean processIMUserDetailsUpdatedMessage(
            IMUserDetailsUpdatedMessage imUserUpdatedMessage) {
        // Queues a refresh of the user's own details for any non-null message.
        boolean result = false;
        if (imUserUpdatedMessage != null) {
            AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_GET_MY_DETAILS, null);
            result = true;
        }

        return result;
    }

    /**
     * Inserts a minimal row with the friend name first, then fetches full details and updates the
     * row; the photo is checked only when exactly one row was updated. The broadcast carries no
     * data, and the tray notification uses the server's name when it was fetched.
     */
    private boolean processIMNewFriendMessage(IMNewFriendMessage imNewFriendMessage)
            throws NetworkServiceException, SSLException {
        boolean result = false;
        if (imNewFriendMessage == null) {
            return result;
        }
        String userId = imNewFriendMessage.getUserId();
        if (userId != null && !mUserId.equals(userId)) {

            // Insert into Db
            if (ContactDataHelper.getInstance(this).insertImContact(userId, null, null,
                   imNewFriendMessage.getFriendName(), null, null, null, false, null) < 0) {
                airGLogger.e("Failed to add a new contact into db");
                return result;
            }

            String derivedName = imNewFriendMessage.getFriendName();

            Bundle data = null;

            // Get contact info for the new friend
            GetSingleContactAdapter adapter = new GetSingleContactAdapter(mUserId, userId);

            if (mDispatch.sendAdapter(adapter, mApiToken)) {
                Contact contact = adapter.getContact();
                if (contact != null) {
                  derivedName = contact.getDerivedName();
                  ContactDataHelper cdh = ContactDataHelper.getInstance(this);
                  if (1 == cdh.updateImContact(
                          contact.getContactId(),
                          contact.getIMId(),
                          contact.getAliasName(),
                          contact.getDisplayName(),
                          contact.getLocalName(),
                          contact.getLocalPhotoUri(),
                          contact.getStatus().toJson().toString(),
                          contact.isBlocked(),
                          contact.getUserHash())) {
                      processSingleContactPhoto(contact);
                  }
                } else {
                    airGLogger.e("Failed to get a new contact's info");
                }
            } else {
                if (adapter.isDeprecated()) {
                    final Bundle error = new Bundle();
                    error.putString("nosoupforyou", adapter
                            .getDeprecationMessage());
                    ServiceHelper.broadcastMessage(this, -666, error);
                } else {
                    airGLogger.e("Failed to get a new contact's info");
                }
            }

            airGLogger.v(
                    "------service processIMNewFriendMessage() start scan Im contact android Id-----",
                    DebugConfig.DEBUG_TAG_FIND_FRIEND);

            AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_SCAN_CONTACT_ANDROID_ID, null);

            ServiceHelper.broadcastMessage(this, GlobalMessage.MSG_NEW_IM_CONTACT_ADDED_BY_SERVER, data);

            // Show a system tray notification
            FriendNotification friendNotification = new FriendNotification(this, derivedName,
                    userId);
            mNotificationMgr.notify(friendNotification);

            result = true;

        } else {
            airGLogger.e("invalid user id");
        }
        return result;
    }

    private boolean processIMGameMessage(IMGameMessage gameMessage) throws NetworkServiceException,
            SSLException {
        boolean result = false;
        if (gameMessage != null) {
            gameMessage.getSender();
            gameMessage.getGame();
            gameMessage.getData();
            int action = gameMessage.getAction();

            // Actions below 1 are rejected without a notification.
            if (action < 1) {
                airGLogger.e("invalid action supplied in game message");
            } else {
              GameNotification gamenotification = new GameNotification(this, gameMessage);
              mNotificationMgr.notify(gamenotification);
                result = true;
            }
        }
        return result;
    }

    private boolean processIMStatusToggleMessage(IMStatusToggleSystemMessage imStatusToggle)
            throws NetworkServiceException, SSLException {
        boolean result = false;
        if (imStatusToggle != null) {
            // Mute all passes a null id with false; otherwise only the named contact changes.
            if (imStatusToggle.isMuteAll()) {
              ContactDataHelper.getInstance(this).updateStatusNotifications(null, false);
            } else {
              ContactDataHelper.getInstance(this).updateStatusNotifications(imStatusToggle.getUserId(), imStatusToggle.getShowStatus());
            }
            result = true;
        }
        return result;
    }

    /**
     * Shuts the shared connection manager down before the threads are told to stop, then aborts
     * and interrupts a running poll thread and stops the handler threads. It does not wait;
     * waitForThreadsFinishing does.
     */
    private void shutDownConnectionStopThreads() {
        mHttpClient.getConnectionManager().shutdown();

        // If we are polling, stop right away
        airGLogger.d("**** interrupt polling thread ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        if (mPollThread != null && mPollThread.isAlive()) {
            mPollThread.abortPoll();

            mPollThread.interrupt();
        }

        // Tell the message handler to stop processing any messages.
        mMainMessageIn.stopMessageHandlerThreads();
    }

    /**
     * Joins the handler threads first, then the poll thread without a timeout; an interrupt is
     * logged.
     */
    private void waitForThreadsFinishing() {
        // Wait for the message handler threads to finish
        mMainMessageIn.waitForTheadsToFinish();

        // Join with the poll thread
        try {
            if (mPollThread != null && mPollThread.isAlive()) {
                mPollThread.join();
            }
            airGLogger.d("----Joined poll thread------", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        } catch (InterruptedException e) {
            airGLogger.e(e);
        }
    }

    /**
     * @return true if there is a connected active network
     */
    public boolean hasNetworkService() {
        NetworkInfo activeNets = mConnectivityManager.getActiveNetworkInfo();
        return (activeNets != null && activeNets.isConnected());

    }

    public boolean backgroundDataEnabled() {
        return mConnectivityManager.getBackgroundDataSetting();
    }

    /**
     * One third of the larger screen dimension: 800 by 480 gives 266. A non-positive result keeps
     * 90.
     */
    private void setProfilePhotoDownloadSize() {
        int maxDimen = Math.max(getResources().getDisplayMetrics().heightPixels, getResources()
                .getDisplayMetrics().widthPixels);
        PROFILE_PHOTO_DOWNLOAD_SIZE = maxDimen / 3;
        if (PROFILE_PHOTO_DOWNLOAD_SIZE <= 0) {
            PROFILE_PHOTO_DOWNLOAD_SIZE = DEFAULT_PROFILE_PHOTO_DOWNLOAD_SIZE;
        }
    }

	/**
	 * Watches the device contact book. A change more than a day after the last scan queues an
	 * Android-id scan and, with network, a friend search, recording the scan time. Without network
	 * the time stays unchanged, so the next change tries again.
	 */
	private class ContactObserverHandler extends ContentObserver {

		public ContactObserverHandler(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// rescan at most once a day
			if ((System.currentTimeMillis() - mLastContactScanTime) > DateUtils.DAY_IN_MILLIS) {

				airGLogger.v("------ContactObserverHandler start scan contact", DebugConfig.DEBUG_TAG_FIND_FRIEND);
				AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_SCAN_CONTACT_ANDROID_ID, null);
				if (hasNetworkService()) {
					AppHelper.forwardMessage(getMainMessageIn(), GlobalMessage.BG_LOW_MSG_FINDING_FRIEND, null);
					setLastCountactScanTime(System.currentTimeMillis());
				} else {
					airGLogger.v("------ContactObserverHandler has no network service, skip contact scan ", DebugConfig.DEBUG_TAG_FIND_FRIEND);
				}
			} else {
				airGLogger.v("------ContactObserverHandler skip contact scan ", DebugConfig.DEBUG_TAG_FIND_FRIEND);
			}
		}

	}

	/**
	 * Runs sign-out off the handler thread. It stops and joins the threads, then wipes local data,
	 * remembers the sign-out unless kicked out, resets the service, broadcasts MSG_SIGN_OUT and
	 * finally deletes the tube with the old credentials.
	 */
	private class DeleteAccountThread extends Thread {
		private boolean mKickedOut = false;

		public DeleteAccountThread(boolean kickedOut) {
			super();
			mKickedOut = kickedOut;
		}

		@Override
		public void run() {
			// keep the credentials for deleting the tube afterwards
			String oldTube = mTube;
			String oldApiToken = mApiToken;
			// Blocks new polls and syncs while the data is deleted.
			mShutDown = true;

			if (mSyncBackoffTimer != null)
				mSyncBackoffTimer.cancel();
			
			if (mSyncBackoffTimerTask != null)
				mSyncBackoffTimerTask.cancel();

			airGLogger.d("**** Start delAcc thread ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			try {
				shutDownConnectionStopThreads();
				waitForThreadsFinishing();
			} finally {
				// The finally block runs the wipe and sign-out even if stopping or joining the
				// threads throws.
				deleteAccountData();

				// set sign out flag
				if (mKickedOut == false)
					AppHelper.rememberSignedOut(CommunicationService.this);

				// reset() rebuilds mDispatch, so the DeleteTubeThread below gets the new one.
				reset();

				airGLogger.d("**** Sendback MSG_SIGN_OUT ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				Bundle data = new Bundle();
				// authError in the broadcast tells clients whether the sign-out came from an
				// authentication error.
				data.putBoolean("authError", mKickedOut);
				ServiceHelper.broadcastMessage(CommunicationService.this, GlobalMessage.MSG_SIGN_OUT, data);

				// deleting tube would be the last thing that happens
				DeleteTubeThread deleteTubeThread = new DeleteTubeThread(mDispatch, oldTube, oldApiToken);
				deleteTubeThread.start();
			}
		}

	}

	/**
	 * Fires once after its delay and forwards a forced sync carrying its interval, from which
	 * processSyncDataMessage grows the next delay.
	 */
	private class SyncBackOffTimerTask extends TimerTask {
		private long mInterval = 0;

		public SyncBackOffTimerTask(long backOffInterval) {
			super();
			mInterval = backOffInterval;
		}

		public long getInterval() {
			return mInterval;
		}

		@Override
		public void run() {
			Bundle data = new Bundle();
			data.putLong("syncBackoffInterval", mInterval);
			data.putBoolean("forceSync", true);
			data.putString("syncOriginator", "SyncBackOffTimerTask");
			airGLogger.v("################ SyncBackOffTimerTask, send sync message (force)", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			AppHelper.forwardMessage(getMainMessageIn(), GlobalMessage.BG_APP_MSG_SYNC, data);

			airGLogger.v(">>> Sync backoff timer fired", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logToFileWithTimeStamp("--SyncBackOffTimerTask: Sync backoff timer fired BG_APP_MSG_SYNC");
		}
	}

	/**
	 * Queues a sync labelled NetworkListener. While logged in with no posted push id, it also
	 * retries posting the id with backoff.
	 */
	private void sendSyncMessageOnNetworkConnected(boolean forceSync) {
		Bundle data = new Bundle();

		data.putString("syncOriginator", "NetworkListener");
		if (forceSync) {
			data.putBoolean("forceSync", true);
		}

		airGLogger.logToFileWithTimeStamp("--CommServ: sendSyncMessage BG_APP_MSG_SYNC");

		// sync with the server
		AppHelper.forwardMessage(getMainMessageIn(), GlobalMessage.BG_APP_MSG_SYNC, data);

		// retry registering push
		if (isLoggedIn()) {
			if (airGString.isDefined(SessionPreferences.getPostedC2DMId(this)) == false) {
				airGLogger.d("sendSyncMessageOnNetworkConnected call backoffRetryPost", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				C2DMHandler.backoffRetryPost(this, true);
			}
		}
	}

	/**
	 * Only sets the Facebook picture when the user has no local profile photo; with a null
	 * messenger, changeProfilePhoto sends no reply.
	 */
	@Override
	public void onFacebookProfilePicDownloaded(String localUri) {
		// go in if user has not yet changed profile pic
		if (mStorageManager.getProfileImageUri(mUserId) == null) {
			Bundle params = new Bundle();
			params.putString("photoUri", localUri);

			try {
				changeProfilePhoto(null, null, params);
			} catch (Exception e) {
				airGLogger.e(e);
			}
		}
	}

	/**
	 * Returns the API token.
	 * 
	 * @return the API token
	 */
	public String getApiToken() {
		return mApiToken;
	}

	/**
	 * Loads mobile-only device contacts, normalizes every number and sends one invite request.
	 * Code 0 remains on success or deprecation; other failures give result_invite_failed, and no
	 * contacts give invite_all_no_friends.
	 */
	public void sendMassSMS(Messenger messenger, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		String inviteString = messageData.getString("message");
		HashMap<String, AndroidContact> androidContactsHash = AndroidContactProvider.quickLoadContacts(this, true,
				AndroidContactProvider.AndroidContactLoadType.MOBILE_ONLY, false);
		boolean messageResponseSuccess = false;
		int messageResponseCode = 0;
		if (androidContactsHash.size() > 0) {
			ArrayList<String> phonenumbers = new ArrayList<String>();
			for (AndroidContact ac : androidContactsHash.values()) {
				for (String number : ac.getPhoneList()) {
					phonenumbers.add(airGPhoneNumber.normalize(this, number));
				}
			}
			ServerSMSAdapter sms = new ServerSMSAdapter(mUserId, inviteString, phonenumbers);
			if (mDispatch.sendAdapter(sms, mApiToken)) {
				messageResponseSuccess = true;
			} else {
                if (sms.isDeprecated()) {
                    final Bundle b = new Bundle();
                    b.putString("nosoupforyou", sms.getDeprecationMessage());
                    ServiceHelper.broadcastMessage(this, -666, b);
                } else {
                    airGLogger.e("Unable to send mass SMS");
                    messageResponseCode = R.integer.result_invite_failed;
                }
			}
		} else {
			messageResponseCode = R.integer.message_response_code_invite_all_no_friends;
		}
		ServiceHelper.replyMessage(this, messenger, message.getType(), null, messageResponseSuccess, messageResponseCode);
	}

	/**
	 * Takes the id from the bundle or from preferences, and skips when it is undefined or already
	 * posted. Success is read from the adapter's isSuccess. Failure schedules a backoff retry;
	 * success records the posted id and sets the post backoff to 4,000 ms.
	 */
	public void postPushTokenToServer(Bundle data) {
		String c2dmid = data.getString("c2dm_id");
		if (!airGString.isDefined(c2dmid)) {
			// not in msg params, try to get from prefs
			airGLogger.d("postPushTokenToServer: token is not from msg, try pref", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			c2dmid = SessionPreferences.getC2DMId(this);
		}

		if (!airGString.isDefined(c2dmid)) {
			airGLogger.d("postPushTokenToServer: token is not defined", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}

		// don't post same push token again
		String postedC2dmId = SessionPreferences.getPostedC2DMId(this);
		if (c2dmid.equals(postedC2dmId)) {
			airGLogger.d("postPushTokenToServer: token was already sent", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}

		boolean pushFail = false;

		UpdateNotificationAdapter pushAdapter = new UpdateNotificationAdapter(true, c2dmid);
		try {
			if (this.mDispatch.sendAdapter(pushAdapter, this.mApiToken))
				;
			{
			}

			pushFail = !pushAdapter.isSuccess();

		} catch (SSLException ex) {
			airGLogger.e(ex);
			pushFail = true;
		}

        if (pushAdapter.isDeprecated()) {
            final Bundle b = new Bundle();
            b.putString("nosoupforyou", pushAdapter.getDeprecationMessage());
            ServiceHelper.broadcastMessage(this, -666, b);
        }

		airGLogger.logToInternalDebugFile(this, "postPushTokenToServer failed=" + pushFail);

		if (pushFail) {
			airGLogger.e("postPushTokenToServer failed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			C2DMHandler.backoffRetryPost(this, false);
		} else {
			airGLogger.d("postPushTokenToServer succeeded ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			// Recording the posted id makes later calls with the same id return early.
			SessionPreferences.setPostedC2DMId(this, c2dmid);
			SessionPreferences.setC2DMPostBackoff(this, 4000L);
		}
	}

	/**
	 * Skips before Froyo or without a stored id, and queues a token post first when the id was
	 * never posted. Otherwise it asks the server. Push disabled, or a server id that differs from
	 * the posted one, clears the push data and registers again, starting the poll thread when
	 * registration cannot start. A failed check sets PushStatusCheckFailed, which the next good
	 * sync retries.
	 */
	public void validatePushStatus() {
		if (airGAndroidOS.ANDROID_SDK_VERSION < Build.VERSION_CODES.FROYO) {
			airGLogger.v("validatePushStatus: This version does not support c2dm v=" + airGAndroidOS.ANDROID_SDK_VERSION,
					DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}

		airGLogger.logToInternalDebugFile(this, ">>> validatePushStatus is called >>>>>");

		String myc2dmid = SessionPreferences.getC2DMId(this);
		if (!airGString.isDefined(myc2dmid)) {
			// no push id, give up. account mgr listener should handle it
			airGLogger.v(">>> validatePushStatus c2dmid is NULL. Give up. AccountMgr listener should handle it", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}
		if (SessionPreferences.hasPostedC2DMId(this) == false) {
			// push id is not posted, retry post first
			AppHelper.forwardMessage(mMainMessageIn, GlobalMessage.BG_APP_MSG_SEND_PUSH_TOKEN, null);
			airGLogger.v(">>> validatePushStatus c2dmid is not posed, retry post first.", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logToInternalDebugFile(this, ">>> validatePushStatus c2dmid is not posed, retry post first.");
			return;
		}

		boolean needValidateRegistrationId = false;

		GetPUSHStatusAdapter getPushAdapter = new GetPUSHStatusAdapter();
		try {
			if (mDispatch.sendAdapter(getPushAdapter, this.mApiToken)) {
				if (getPushAdapter.isSuccess()) {
					SessionPreferences.setPushStatusCheckFailed(this, false);

					needValidateRegistrationId = !getPushAdapter.isPushEnabled();

					if (!needValidateRegistrationId) {
						String postedPushToken = SessionPreferences.getPostedC2DMId(this);
						if (!getPushAdapter.getC2DMRegistrationId().equals(postedPushToken))
							needValidateRegistrationId = true;
					}

					if (needValidateRegistrationId) {
						airGLogger.logToInternalDebugFile(this, "we need to reregister c2dmId");
						// Time since the id was received is recorded before the data is cleared.
						long invalidAfterRegistrationMS = System.currentTimeMillis() - SessionPreferences.getC2DMIdReceivedTime(this);
						Flurry.sessionStart(this);
						Flurry.pushTokenInvalid(invalidAfterRegistrationMS);
						Flurry.sessionEnd(this);

						SessionPreferences.clearC2DMData(this);
						if (!C2DMHandler.registerC2DM(this))
							startPollThread(true);
					} else {
						airGLogger.logToInternalDebugFile(this, "validatePushStatus passed");
						airGLogger.v("validatePushStatus passed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
					}
				} else {
					airGLogger.logToInternalDebugFile(this, "GetPUSHStatusAdapter failed");
					SessionPreferences.setPushStatusCheckFailed(this, true);
				}
			} else {
                if (getPushAdapter.isDeprecated()) {
                    final Bundle b = new Bundle();
                    b.putString("nosoupforyou", getPushAdapter.getDeprecationMessage());
                    ServiceHelper.broadcastMessage(this, -666, b);
                }
                airGLogger.logToInternalDebugFile(this, "GetPUSHStatusAdapter failed");
                SessionPreferences.setPushStatusCheckFailed(this, true);
            }
		} catch (Exception e) {
			airGLogger.e(e);
			airGLogger.logToInternalDebugFile(this, ">>> validatePushStatus err " + e.toString());
		}
	}

	/**
	 * Always replies success with code 0; the token is present only when the request succeeded.
	 */
	public void getGamesToken(CommunicationService commServ, Messenger messenger, airGMessage message) throws SSLException {
		GamesAuthenticationAdapter gamesAdapter = new GamesAuthenticationAdapter();
		Bundle data = new Bundle();
		if (mDispatch.sendAdapter(gamesAdapter, mApiToken)) {
			data.putString("token", gamesAdapter.getToken());
		} else if (gamesAdapter.isDeprecated()) {
            final Bundle b = new Bundle();
            b.putString("nosoupforyou", gamesAdapter.getDeprecationMessage());
            ServiceHelper.broadcastMessage(this, -666, b);
        }
		ServiceHelper.replyMessage(commServ, messenger, message.getType(), data, true, 0);
	}

	/**
	 * A null contactId means all contacts, which selects the failure code and the toasts. It
	 * chooses the show or hide adapter; on success the local flag is updated and the generic code
	 * replied.
	 */
	public void setStatusNotifications(Messenger messenger, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		String contactId = messageData.getString("contactId");
		boolean showNotifications = messageData.getBoolean("statusNotifications", false);
		boolean messageResponseSuccess = false;
		int messageResponseCode;
		if (contactId == null) {
			messageResponseCode = R.integer.message_response_code_status_mute_all_failed;
		} else {
			messageResponseCode = R.integer.message_response_code_status_mute_change_failed;
		}
		BaseServerAPIAdapter adapter;
		Bundle messageResponseData = null;
		if (showNotifications) {
			adapter = new ShowStatusNotificationAdapter(mUserId, contactId);
		} else {
			adapter = new HideStatusNotificationAdapter(mUserId, contactId);
		}
		if (mDispatch.sendAdapter(adapter, mApiToken)) {
			ContactDataHelper.getInstance(this).updateStatusNotifications(contactId, showNotifications);
			messageResponseData = new Bundle();
			messageResponseData.putBoolean("statusNotifications", showNotifications);
			messageResponseData.putString("contactId", contactId);
			messageResponseSuccess = true;
			messageResponseCode = R.integer.message_response_code_generic;
			if (contactId == null) {
				try {
					Toast.makeText(this, R.string.status_mute_all_complete, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					airGLogger.d("Couldn't toast on mute all complete");
				}
			}
		} else {
            if (adapter.isDeprecated()) {
                final Bundle b = new Bundle();
                b.putString("nosoupforyou", adapter.getDeprecationMessage());
                ServiceHelper.broadcastMessage(this, -666, b);
            }
			if (contactId == null) {
				try {
					Toast.makeText(this, R.string.status_mute_all_failed, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					airGLogger.d("Couldn't toast on mute all failure");
				}
			}
		}
		ServiceHelper.replyMessage(this, messenger, message.getType(), messageResponseData, messageResponseSuccess, messageResponseCode);
	}

}
