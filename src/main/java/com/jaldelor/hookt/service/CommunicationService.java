package com.jaldelor.hookt.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.c2dm.C2DMHandler;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.notification.HooktNotificationManager;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.provider.AndroidContactProvider;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Timer;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {

    static final boolean SUPER_VERBOSE = false;
    
    
    ArrayList<Messenger> mActivityClients = new ArrayList<Messenger>();


    private String mTube;
    private String mApiToken;
    private String mUserId;
    
    private String mDeviceId;

    /**
     * Five minutes, 300,000 ms.
     */
    static final long POLL_CHECK_INTERVAL_MS = 1000 * 60 * 5;
    /**
     * Ten seconds, 10,000 ms.
     */
    static final long NETWORK_RESUME_HANDLE_DELAY = 1000 * 10;
    /**
     * Twelve hours, 43,200,000 ms. onStartCommand uses it to space out storage clean ups.
     */
    static final long STORAGE_CLEAN_UP_INTERVAL_MS = 1000 * 60 * 60 * 12;

    /**
     * One hour, 3,600,000 ms.
     */
    private static final long MAX_PROFILE_PHOTO_CHECK_INTERVAL = 1000 * 60 * 60;
    /**
     * Sync back-off runs between 2 s and 32 s.
     */
    private static final long SYNC_BACK_OFF_INITIAL_INTERVAL = 2000;
    private static final long SYNC_BACK_OFF_MAX_INTERVAL = 32000;

    private Dispatcher mDispatch;
    private ThreadSafeClientConnManager mConnManager;

    private static final String UPLOAD_PROFILE_PHOTO_TEMP_FILE = "a3i4gmyprofile";
    private static final String UPLOAD_PHOTO_TEMP_FILE = "a3i45g775im";

    StorageManager mStorageManager = null;
    
    private HttpClient mHttpClient;

    private PollThread mPollThread;

    private String mNotificationFilter = "";

    private long mLastDataSyncStartTime = 0;

    private HooktNotificationManager mNotificationMgr;
    private ConnectivityManager mConnectivityManager;

    private boolean mIsInDataSync = false;
    private boolean mIsDeletingAccount = false;
    
    private boolean mShutDown = false;

    private final ServiceMainMessengerHandler mMainMessageIn = new ServiceMainMessengerHandler(
            this);
    private final Messenger mServiceMessenger = new Messenger(mMainMessageIn);

    private ContentObserver mContactBookObserver = null;

    private PowerManager mPowerMgr = null;

    /*
     * Start time of the last successful poll.
     */
    private volatile long mLastGoodPollStartTime = 0;

    /*
     * Start time of the last successful poll; it only moves forward.
     * Set it through setActualLastGoodPollStartTime.
     */
    private volatile long mActualLastGoodPollStartTime = 0;

    /**
     * Written through setLastGoodSyncStartTime, which also moves both poll start times.
     */
    private volatile long mLastGoodSyncStartTime = 0;

    private Timer mSyncBackoffTimer = null;

    private SyncBackOffTimerTask mSyncBackoffTimerTask = null;

    /**
     * Only grows; setLastSyncMsgPostDate keeps the larger of the old and new value.
     */
    private volatile long mLastSyncMsgPostDate = 0;

    private long mLastContactScanTime = 0;

    private long mLastUseTime = 0;

    private long mLastActivityPausedTime = 0;
    private long mLastActivityResumedTime = 0;
    
    private boolean mLastPollHasErrors = false;
    
    private long mLastStorageCleanUpTime = 0;
    
    /**
     * tube must not be null. "https" in any case gets an SSL socket factory; any other protocol
     * gets a plain one.
     */
    protected static Scheme getServerScheme(String tube, int port) {
        SocketFactory servrSocketFactory;

        if (tube.toLowerCase().equals("https")) 
            servrSocketFactory =  SSLSocketFactory.getSocketFactory();
        else
            servrSocketFactory = new PlainSocketFactory();
   
        return new Scheme(tube, servrSocketFactory, port);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service starts as if an activity had just paused.
        mLastActivityPausedTime = System.currentTimeMillis();

        if (!airGConfig.DebugToFile())
            airGLogger.deleteDebugLogFile();
            
        if (!airGConfig.Debug())
            airGLogger.deleteInternalLog(this);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        setProfilePhotoDownloadSize();

        airGLogger.d(">>>> Communication Service on create <<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);

        // Schemes are keyed by protocol name, so if two of these share a protocol, the later
        // registration replaces the earlier one with its port.
        SchemeRegistry sr = new SchemeRegistry();
        sr.register(getServerScheme(airGConfig.SERVER_PROTOCOL,
                airGConfig.SERVER_PORT));
        sr.register(getServerScheme(airGConfig.TUBE_PROTOCOL,
                airGConfig.TUBE_PORT));
        sr.register(getServerScheme(airGConfig.IMGMGR_PROTOCOL,
                airGConfig.IMGMGR_PORT));

        // One thread-safe connection manager backs the shared HttpClient, so the poll, sync and
        // upload threads can use the client at the same time.
        mConnManager = new ThreadSafeClientConnManager(new BasicHttpParams(), sr);

        mHttpClient = new DefaultHttpClient(mConnManager, new BasicHttpParams());

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mDeviceId = tm.getDeviceId();

        // On Android Emulator, always return 000000000000000
        if (mDeviceId == null || mDeviceId.equals("000000000000000")) {
            mDeviceId = getString(R.string.subno);
            airGLogger.w("\t\t Could not get valid deviceId, use "
                    + mDeviceId);
        }

        mStorageManager = StorageManager.getInstance(this);
        mDispatch = new Dispatcher(mHttpClient, mConnectivityManager,
        		AppHelper.getUserAgentString(this));
        
        mNotificationMgr = HooktNotificationManager.getInstance(this);

        // The startup sync, C2DM registration and password migration run only with stored
        // credentials. Otherwise stale C2DM data is dropped.
        boolean dataSet = checkCredentials();

        if (dataSet) {
            AppHelper.createUsageFile(this);

            airGLogger.v(
                    "####################### on create send sync message --",
                    DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger
                    .logToFileWithTimeStamp("--CommServ: >>>>>>> on create send sync message BG_APP_MSG_SYNC --");
            
            Bundle data = new Bundle();
            data.putString("syncOriginator", "CommServ onCreate");
            // 329: sync request
            AppHelper.forwardMessage(getMainMessageIn(),
                    329, data);
                    
            // When C2DM registration returns false, the service runs in the foreground instead.
            if (!C2DMHandler.registerC2DM(this)) {
                airGLogger.logToInternalDebugFile(this, "Serv onCreate call STARTE FOREGROUND");
                startForeground();
            }
            
            migrateAutoPassword();
        } else {
            SessionPreferences.clearC2DMData(this);
        }
        
        mContactBookObserver = new ContactObserverHandler(null);
        AndroidContactProvider.registerContactChangedListener(
                this, mContactBookObserver);
                
        mPowerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Photo checks start counting from service creation with a 60 s back-off. reset() restores
        // the same values.
        sLastPhotoCheckTime = System.currentTimeMillis();
        sProfilePhotoCheckBackOffInterval = 60 * 1000;
    }

    /**
     * Drops the session and builds a fresh HTTP stack, so no connection or Dispatcher outlives the
     * old session. mConnectivityManager, mPowerMgr and the registered clients are kept.
     */
    private void reset() {
        airGLogger.d(">>>>--------------------------------<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.d(">>>> Communication Service Reset Start<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.d(">>>>--------------------------------<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
                
        mPollThread = null;
        mHttpClient = null;
        mUserId = null;
        mTube = null;
        mApiToken = null;
        mNotificationMgr.clear();
        mNotificationMgr.clearSessionMessages();
        mNotificationFilter = "";
        mDispatch = null;
        mConnManager = null;
        mLastDataSyncStartTime = 0;
        mIsInDataSync = false;

        mShutDown = false;

        mLastGoodPollStartTime = 0;
        mActualLastGoodPollStartTime = 0;

        mLastGoodSyncStartTime = 0;
        mSyncBackoffTimer = null;
        mSyncBackoffTimerTask = null;

        mLastSyncMsgPostDate = 0;

        mShutDown = false;

        mLastContactScanTime = 0;

        // Same scheme set as onCreate. The connection manager nulled above must be rebuilt before
        // Dispatcher, which takes the new client.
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
        mDispatch = new Dispatcher(mHttpClient, mConnectivityManager,
        		AppHelper.getUserAgentString(this));

        sLastPhotoCheckTime = System.currentTimeMillis();
        sProfilePhotoCheckBackOffInterval = 60 * 1000;

        mLastUseTime = 0;
        mIsDeletingAccount = false;

        // Restarts the handler's worker threads once the new Dispatcher is in place.
        mMainMessageIn.startMessageThreads();

        airGLogger.d(">>>>--------------------------------<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.d(">>>> Communication Service Reset End<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
        airGLogger.d(">>>>--------------------------------<<<<",
                DebugConfig.DEBUG_TAG_COMM_SERVICE);
    }

    /**
     * Moves the auto password into the device account data. It is cleared only after that copy,
     * and only if a phone number or an email is known. With neither, it stays for a later call.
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
    
    public synchronized boolean lastPollHasError() {
        return mLastPollHasErrors;
    }

    public synchronized void setLastPollHasError(boolean hasPollError) {
        if (hasPollError) {
            airGLogger.logToInternalDebugFile(this, "!!!! mLastPollHasErrors is SET as " + hasPollError);
            airGLogger.v("!!!! mLastPollHasErrors is SET as " + hasPollError, DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
        mLastPollHasErrors = hasPollError;
    }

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
     * Only moves forward: with 5000 stored, 4000 is ignored and 6000 is stored. Not atomic, so
     * callers on several threads can race between the check and the write.
     */
    private void setActualLastGoodPollStartTime(long t) {
        if (t > mActualLastGoodPollStartTime) {
            mActualLastGoodPollStartTime = t;
        }
    }
    
    /**
     * mLastGoodPollStartTime takes t even when t is older. The actual time keeps the latest of all
     * values.
     */
    public void setLastGoodPollStartTime(long t) {
        mLastGoodPollStartTime = t;
        setActualLastGoodPollStartTime(t);
    }

    public void setLastSyncMsgPostDate(long t) {
        mLastSyncMsgPostDate = Math.max(mLastSyncMsgPostDate, t);
    }

    public long getLastSyncMsgPostDate() {
        return mLastSyncMsgPostDate;
    }

    /**
     * A good sync also counts as a good poll, so both poll start times follow it.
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

    /**
     * Equal times are accepted; an earlier time throws.
     */
    public void setLastCountactScanTime(long t) {
        if (t < mLastContactScanTime) {
            throw new InvalidParameterException(
                    "the new contact scan time is earlier than the old one");
        }
        mLastContactScanTime = t;
    }

    /**
     * Needs both a registered client messenger and a lit screen. A bound activity behind a dark
     * screen does not count.
     */
    public boolean hasForegroundUI() {
        return getRegisteredMessengersCount() > 0 && isScreenOn();
    }

    /**
     * While mLastUseTime is 0, after start or reset(), the elapsed time is huge. The service then
     * reports idle unless a UI is in the foreground.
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
     * Returns true whenever the idle rule holds, even when no poll thread was running to stop. The
     * thread is only flagged done, not joined.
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
        if (airGConfig.Debug()) {

            airGLogger.v("Service onBind",
                    DebugConfig.DEBUG_TAG_COMM_SERVICE);
            // 97777: liveness check of the message handler
            if (mMainMessageIn.sendEmptyMessage(97777))
                airGLogger.v("onBind: Service message in is alive",
                        DebugConfig.DEBUG_TAG_COMM_SERVICE);
            else {
                airGLogger.e("onBind: Service message in is DEAD",
                        DebugConfig.DEBUG_TAG_COMM_SERVICE);
                airGLogger
                        .logToFileWithTimeStamp("--CommServ: Service message in is DEAD");
            }
        }
        // Clients talk to the service only through this Messenger, whatever the debug check found.
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (airGConfig.Debug()) {

            airGLogger.v("Service onStartCommand",
                    DebugConfig.DEBUG_TAG_COMM_SERVICE_MSG_QUEUE);

            if (!mMainMessageIn.sendEmptyMessage(97777)) {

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
            // The clean up runs on its own thread so onStartCommand, on the main thread, returns
            // at once.
            StorageCleanupThread sct = new StorageCleanupThread(this);
            sct.start();
            mLastStorageCleanUpTime = System.currentTimeMillis();
        }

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
                handleNetworkChanged();
            } else if ("postC2dmToServer".equals(action)) {
                airGLogger.logToInternalDebugFile(this,
                        "onStartCommand get INTENT_ACTION_POST_C2DM");
                handleC2dmPostCommand(extras);
            } else if ("c2dmUnregistered".equals(action)) {
                // The stale registration is cleared before re-registering, and re-registering
                // happens only with a logged-in user.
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
                if (isLoggedIn())
                    C2DMHandler.registerC2DM(this);
            }

        }

        // START_NOT_STICKY除非マニュアルでServiceが起動された時以外には再起動されない
        return START_NOT_STICKY;
    }
    
    /**
     * A background sync starts only when the idle rule holds. With recent use or a foreground UI
     * it is skipped.
     */
    private void handleBgSyncCheck(Bundle extra) {
        if (isLoggedIn()) {
            if (this.shouldInIdleMode()) {
                airGLogger.logToInternalDebugFile(this, "handleBgSyncCheck - start SYNC");
                startSync(true, "syncDataWhenAppInBg");
            } else {
                airGLogger.logToInternalDebugFile(this, "handleBgSyncCheck - skip SYNC");
            }

            // The push receive check is sent only on SDK 8 and above.
            if (airGAndroidOS.ANDROID_SDK_VERSION >= 8) {
                airGLogger.logToInternalDebugFile(this, "handleBgSyncCheck - check PUSH status");
                // 335: push data receive check
                AppHelper.forwardMessage(
                        mMainMessageIn,
                        335, null);
            }
        }
    }


    /**
     * Static, so shared by every instance. onCreate and reset() set it back to 60,000 ms.
     */
    private static long sProfilePhotoCheckBackOffInterval = 60 * 1000;
    /**
     * Not final. It only seeds PROFILE_PHOTO_DOWNLOAD_SIZE below.
     */
    private static int DEFAULT_PROFILE_PHOTO_DOWNLOAD_SIZE = 90;
    private static long sLastPhotoCheckTime = 0;

    /**
     * the profile photo size used when downloading profile images;
     * adjusted in setProfilePhotoDownloadSize()
     */
    static int PROFILE_PHOTO_DOWNLOAD_SIZE = DEFAULT_PROFILE_PHOTO_DOWNLOAD_SIZE;

}
