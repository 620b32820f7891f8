/*
 * Wraps all client-to-server traffic in one process-wide object: each public request method wraps
 * its arguments in a job and queues it on the shared worker executor, and the jobs call back into
 * execute(HttpUriRequest, boolean) to do the HTTP round trip. That method checks connectivity,
 * blocks until an API key is known, adds gzip and user-agent headers, and tags the thread's
 * network traffic for the call's duration. The key wait is coordinated through a shared latch that
 * whenAccountInfo releases when account info arrives on the event bus. create must be called once
 * before get, and the bus registration in the constructor is what lets waiting threads wake up.
 */
package com.jaldelor.hookt.serverapi;

import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.ConnectivityMonitor;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.async.Executors;
import com.jaldelor.hookt.async.ScopedThreadName;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.exception.NotAuthenticatedException;
import com.jaldelor.hookt.exception.NotConnectedException;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.model.pullback.PullbackJSONBuilder;
import com.jaldelor.hookt.provider.BaseServerContentColumns;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.serverapi.objects.Profile;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;

/**
 * A base proxy for the server api
 */
public class ServerAPI
{
    private static final boolean DEBUG_SHOW_URLS = false;

    /** The log tag */
    static final String LOGTAG = "ServerAPI";

    /**
     * Instance logger used for local failures such as a message that could not be stored.
     */
    private final Log.Tagged LOG = Log.tag(LOGTAG);

    /** The user agent */
    public final String USER_AGENT;

    private final HttpTraceClient mHttpClient;
    private final Context mAppContext;
    private final Executor mExecutor;
    private final Bus mBus;
    /**
     * Holds the latch that threads without an API key wait on; null means no thread is currently
     * waiting, and whenAccountInfo swaps it back to null as it releases them.
     */
    private AtomicReference<CountDownLatch> mWaitForApiKey = new AtomicReference<CountDownLatch>(null);

    /**
     * Process-wide instance, written only by create under the class lock and read by get under the
     * same lock.
     */
    private static ServerAPI sInstance;
    private ServerAPI(final Context context, final Bus bus) {
        USER_AGENT = String.format(Locale.ENGLISH, "Hookt/%s (Android; %s; %s %s; %s)",
                Device.getInstalledVersionName(context),
                Build.VERSION.RELEASE,
                Build.MANUFACTURER,
                Build.MODEL,
                getLocaleStr(context));

        // Only the application context is kept, so the singleton does not hold on to whatever
        // activity or service created it.
        this.mAppContext = context.getApplicationContext();

        mExecutor = Executors.WORKER_THREAD;
        mHttpClient = ServerAPIConfig.createHttpClient(mAppContext);
        mBus = bus;
        // Registering here is what delivers User.AccountInfo events to whenAccountInfo, so bus
        // must not be null.
        mBus.register(this);
    }

    /**
     * Builds the locale part of the user agent, preferring the locale's own country and falling
     * back to the SIM country. For example, "en" with country "US" gives "en-US", "en" with no
     * country and SIM "nl" gives "en-NL", and with neither it gives just "en".
     */
    private String getLocaleStr(final Context context) {
        final Locale l = Locale.getDefault();
        final String language = l.getLanguage();
        final String country = l.getCountry();
        if(!TextUtils.isEmpty(country)) {
            return String.format(Locale.ENGLISH, "%s-%s", language, country); // language-REGION
        }
 
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String simCountry = telephonyManager.getSimCountryIso();
        if(!TextUtils.isEmpty(simCountry)) {
            return String.format(Locale.ENGLISH, "%s-%s", language, simCountry.toUpperCase(Locale.ENGLISH)); // language-REGION
        }
        
        return language;
    }
    
    /**
     * @return The application context of {@link ServerAPI}
     */
    public Context getContext() {
        return mAppContext;
    }

    /**
     * Create the {@link ServerAPI}
     * @throws IllegalStateException if an instance is already created
     */
    public synchronized static ServerAPI create(final Context context, final Bus bus) {
        // Only one instance may ever be created; a second call fails rather than replacing the bus
        // registration and HTTP client of the first.
        if(null != sInstance)
            throw new IllegalStateException("An instance is already created");
        
        sInstance = new ServerAPI(context, bus);
        return sInstance;
    }
    
    /**
     * Gets the global instance of {@link ServerAPI}
     * @throws IllegalStateException if no instance has been created or the instance has been destroyed
     */
    public synchronized static ServerAPI get() {
        // Callers must have called create first; there is no lazy creation here.
        if (null == sInstance)
            throw new IllegalStateException("No instance has been created or the instance has already been destroyed");

        return sInstance;
    }

    /**
     * Package-private so the server info preference screen can show the executor's own description
     * of its queue.
     */
    String getJobsStatus() {
        return this.mExecutor.toString();
    }

    /** Releases threads waiting for an api key once one is known */
    @Subscribe
    public void whenAccountInfo(final User.AccountInfo info) {
        // Events without a key leave any waiters blocked, so they keep waiting for a later event
        // that carries one.
        if (StringUtils.isEmpty(info.apiKey()))
            return;

        // getAndSet clears the slot before releasing, so a thread that finds the key still missing
        // afterwards installs a fresh latch instead of reusing this spent one.
        final CountDownLatch oldConfirm = mWaitForApiKey.getAndSet(null);
        if (oldConfirm == null)
            return;

        oldConfirm.countDown();
    }

    /**
     * Blocks the calling thread until AccountProvider reports a non-empty key, then returns it.
     * All waiters share one latch: the first installs it, later ones reuse it, and whenAccountInfo
     * counts it down once to wake them all.
     */
    private String waitUntilApiKey() {

       while (true) {
            final String apiKey = AccountProvider.info().apiKey();
            if (StringUtils.isNotEmpty(apiKey))
                return apiKey;

            final CountDownLatch confirm = new CountDownLatch(1);
            // If another thread has already installed a latch the compareAndSet fails and that
            // latch is reused; get can still return null when whenAccountInfo cleared the slot in
            // between.
            final CountDownLatch latch = mWaitForApiKey.compareAndSet(null, confirm) ? confirm : mWaitForApiKey.get();
            // Checking the key again after installing the latch covers an account event that
            // arrived before the latch was in place and would otherwise never be counted down.
            if (latch == null || StringUtils.isNotEmpty(AccountProvider.info().apiKey()))
                continue;

            try {
                // An interrupt is swallowed and the loop simply re-checks the key, so this wait
                // ends only once a key exists.
                latch.await();
            } catch (final InterruptedException e) {
                // check again
            }
       }
    }

    public void announceOffline(IServerAPICallback callback) {
        this.mExecutor.execute(new JobAnnounceOffline(callback, this));
    }

    public void deleteFriend(IServerAPICallback callback, String userid) {
        this.mExecutor.execute(new JobDeleteFriend(callback, this, userid));
    }

    public void getPushStatus(IServerAPICallback callback) {
        this.mExecutor.execute(new JobGetPushStatus(callback, this));
    }

    public void push(IServerAPICallback callback, boolean enable, String devicePushId) {
        this.mExecutor.execute(new JobSetPushState(callback, this, devicePushId, enable));
    }

    public void sendFriendRequestsByUserId(IServerAPICallback callback, String... userIds) {
        this.mExecutor.execute(new JobFriendRequestByUserId(callback, null, this, userIds));
    }

    public void sendFriendRequestsByHashes(IServerAPICallback callback, String... hashes) {
        this.mExecutor.execute(new JobFriendRequestByHash(callback, null, this, hashes));
    }

    public void acceptFriendRequestByUserId(IServerAPICallback callback, String userId) {
        Analytics.closeRequest("Accept");
        this.mExecutor.execute(new JobRequestReply(callback, this, userId, true));
    }

    public void createConversation(IServerAPICallback callback, String... userIds) {
        this.mExecutor.execute(new JobCreateConversation(callback, this, userIds));
    }

    public void leaveConversation(IServerAPICallback callback, String[] localIds, String... remoteIds) {
        this.mExecutor.execute(new JobDeleteConversation(callback, this, localIds, remoteIds));
    }

    public void denyFriendRequestByUserId(IServerAPICallback callback, String userId) {
        Analytics.closeRequest("Ignore");
        this.mExecutor.execute(new JobRequestReply(callback, this, userId, false));
    }

    public void sendMessage(ISendMessageCallback callback, AbstractHooktChatMessage message, boolean isGroupChat) {
        // Fails immediately on the caller's thread, before anything is stored or queued.
        if (message == null)
            throw new NullPointerException("message");

        // Storable messages are first written to the content provider and then sent by Uri, so
        // they show up locally before the network call; other messages go straight to the worker.
        if (message.isStorable()) {
            final Uri messageUri = message.insert(mAppContext.getContentResolver());

            if (messageUri == null) {
                LOG.e("Failed to insert message");
                // Local failures call the callback synchronously on the caller's thread, not on
                // the worker.
                callback.onFailure(APIConstants.ERROR_CODE.LOCAL_INSERT_FAILED, 0, (Object[]) null);
                return;
            }
            
            sendMessage(callback, messageUri, isGroupChat);
        }
        else {
            this.mExecutor.execute(new JobSendMessage(message, isGroupChat, callback, this));
        }
    }

    public void sendMessage(ISendMessageCallback callback, Uri message, boolean isGroupChat) {
        // Show GUI updates for our message.
        final ContentValues cv = new ContentValues();
        // Marks the stored row as sending with a fresh timestamp so the UI can show it as in
        // flight before the job runs.
        cv.put("state", BaseServerContentColumns.ServerContentState.SENDING.ordinal());
        cv.put("timestamp", System.currentTimeMillis());

        int updated = mAppContext.getContentResolver().update(message, cv, null, null);

        // An update count of zero means the Uri matched no row, so nothing is queued and the
        // callback gets LOCAL_INSERT_FAILED.
        if (updated > 0) {
            this.mExecutor.execute(new JobSendMessage(message, isGroupChat, callback, this));
        }
        else {
            LOG.e("Failed to update message. Message uri is not valid.");
            callback.onFailure(APIConstants.ERROR_CODE.LOCAL_INSERT_FAILED, 0, (Object[]) null);
        }
    }

    public void sendComment(IServerAPICallback callback, String wallItemId, String ownerId, String comment) {
        this.mExecutor.execute(new JobSendComment(callback, this, wallItemId, ownerId, comment));
        Analytics.sentComment();
    }

    public void deleteAccount(IServerAPICallback callback) {
        this.mExecutor.execute(new JobDeleteAccount(callback, this));
    }

    public void deleteComment(IServerAPICallback callback, String wallItemId, String ownerId, String commentId) {
        this.mExecutor.execute(new JobDeleteWallComment(callback, this, wallItemId, ownerId, commentId));
    }
    
    public void sendReaction(IServerAPICallback callback, String wallItemId, String ownerId, String code) {
        Analytics.sentWallReaction(code);
        this.mExecutor.execute(new JobSendReaction(callback, this, wallItemId, ownerId, code));
    }

    public void deleteReaction(IServerAPICallback callback, String wallItemId, String ownerId, String reactionId) {
        this.mExecutor.execute(new JobDeleteReaction(callback, this, wallItemId, ownerId, reactionId));
    }

    public void getConversation(IServerAPICallback callback, String id) {
        this.mExecutor.execute(new JobGetConversation(callback, this, id));
    }

    public void getWall(IServerAPICallback callback, String userId, int limit, AbstractHooktChatMessage.MessageReadState state) {
        this.mExecutor.execute(new JobGetWall(callback, this, userId, limit, state));
    }

    public void getWallItem(IServerAPICallback callback, String wallAddress, String wallItemId, AbstractHooktChatMessage.MessageReadState state) {
        this.mExecutor.execute(new JobGetWallItem(callback, this, wallAddress, wallItemId, state));
    }

    public void deleteWallItem(IServerAPICallback callback, String wallItemId) {
        this.mExecutor.execute(new JobDeleteWallItem(callback, this, wallItemId));
    }

    public void getComments(IServerAPICallback callback, String wallItemId, AbstractHooktChatMessage.MessageReadState state) {
        this.mExecutor.execute(new JobGetComments(callback, this, wallItemId, state));
    }

    public void getReactions(IServerAPICallback callback, String wallItemId, AbstractHooktChatMessage.MessageReadState state) {
        this.mExecutor.execute(new JobGetReactions(callback, this, wallItemId, state));
    }

    public void getSystemUpdates(IServerAPICallback callback) {
        this.mExecutor.execute(new JobGetSystemUpdates(callback, this));
    }

    public void deleteHashes(IServerAPICallback callback, String... hashes) {
        this.mExecutor.execute(new JobDeleteHashes(callback, this, hashes));
    }

    public void uploadHashes(IServerAPICallback callback, JSONArray hashes, boolean isDiff) {
        this.mExecutor.execute(new JobUploadHashes(callback, this, hashes, isDiff));
    }
    
    public void uploadProfilePhoto(IServerAPICallback callback, File photo) {
        this.mExecutor.execute(new JobUploadProfilePhoto(callback, this, photo));
    }

    public void uploadMeaction(IServerAPICallback callback, File photo, String tag) {
        this.mExecutor.execute(new JobUploadMeaction(callback, this, photo, tag));
        Analytics.meactionUploaded(TextUtils.isEmpty(tag));

    }
    
    public void getMeactions(IServerAPICallback callback) {
        this.mExecutor.execute(new JobGetMeactions(callback, this));
    }

    public void getMeactionSharePhoto(IServerAPICallback callback) {
        this.mExecutor.execute(new JobGetMeactionSharePhoto(callback, this));
        Analytics.meactionShareInitiated();
    }

    public void getMeactionShareUrl(IServerAPICallback callback, String statusText) {
        this.mExecutor.execute(new JobGetMeactionShareUrl(callback, this, statusText));
        Analytics.meactionSharePosted();
    }

    public void getProfile(IServerAPICallback callback, String userId) {
        this.mExecutor.execute(new JobGetProfile(callback, this, userId));
    }
    
    public void updateProfileInfo(IServerAPICallback callback, Profile profile) {
        this.mExecutor.execute(new JobUpdateProfile(callback, this, profile));
    }

    public void updateStatus(IServerAPICallback callback, String status, File photo) {
        this.mExecutor.execute(new JobUpdateStatus(callback, this, status, photo));
        Analytics.postUpdate(!TextUtils.isEmpty(status), photo != null);
    }

    public void sendMessageReciept(IServerAPICallback callback, String messageId, String chatId, boolean isGroupChat) {
        this.mExecutor.execute(new JobSendMessageReceipt(callback, this, messageId, chatId, isGroupChat));
    }

    public void spamControl(IServerAPICallback callback, PullbackJSONBuilder request) {
        this.mExecutor.execute(new JobSpamControl(callback, this, request));
    }

    public void userLookup(IServerAPICallback callback, String... hashes) {
        if (hashes == null)
            throw new NullPointerException("hashes");

        // An empty array is rejected here, so a lookup job is never queued without hashes.
        if (hashes.length <= 0)
            throw new IllegalArgumentException("no hashes, no lookup!");

        this.mExecutor.execute(new JobUserLookup(callback, this, hashes));
    }

    /** Executes a polymorphic job from the server api */
    public void execute(BaseServerApiJob job) throws NotConnectedException {
        // Unlike the typed request methods above, this entry point refuses to queue when offline
        // and throws on the caller's thread instead.
        if(!ConnectivityMonitor.isConnected(getContext())) {
            throw new NotConnectedException("Not connected");
        }
        
        mExecutor.execute(job);
    }

    /** DANGER: This should be avoided as to keep the {@link ServerAPI} controlling all the interaction with the server. */
    public HttpResponse execute(final HttpUriRequest req, final boolean applyApiKey) throws NotAuthenticatedException, ClientProtocolException, IOException, NotConnectedException,
            OperationCanceledException
    {
        // Blocking call meant for worker threads: it may wait indefinitely in waitUntilApiKey when
        // applyApiKey is true.
        if(!ConnectivityMonitor.isConnected(getContext())) {
            throw new NotConnectedException("Not connected");
        }

        if (applyApiKey) {
            final String apiKey = waitUntilApiKey();
            // setHeader replaces any "ak" header already on the request, so a request is never
            // sent with two keys.
            req.setHeader(new BasicHeader("ak", apiKey));
        }

        AndroidHttpClient.modifyRequestToAcceptGzipResponse(req);
        
        req.addHeader("User-Agent", USER_AGENT);
        final HttpResponse result;

        // Nested try-with-resources clears the traffic tag and restores the thread name even if
        // the request throws; the name is restored first and the tag cleared last.
        try (TrafficStatsTag tsTag = new TrafficStatsTag(req)) {
            try (ScopedThreadName threadName = new ScopedThreadName("ServerAPI-" + req.getURI().toString())) {
                result = mHttpClient.execute(req);
            }
        }
        
        return result;
    }
    
    /** Returns the internal httpclient of ServerAPI.  This is bad, please don't do this.  :'( */
    public static HttpClient sneakyTemporaryGetHttpClientTodoJaap() {
        // Goes through get, so it throws IllegalStateException if create has not been called.
        return ServerAPI.get().mHttpClient;
    }

    /**
     * Tags network traffic on the current thread with a value derived from the request host for as
     * long as the tag is open; below API 14 both constructor and close do nothing.
     */
    private static final class TrafficStatsTag implements Closeable {
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        public TrafficStatsTag(final HttpUriRequest req) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return;
            }

            final int hashCode = req.getURI().getHost().hashCode();
            // Keeps only the low 24 bits of the host's hash, so a hash code of 0x12345678 becomes
            // the tag 0x345678 and every request to the same host shares one tag.
            final int hash = hashCode & 0xFFFFFF;
            
            TrafficStats.setThreadStatsTag(hash);
        }
        
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void close() throws IOException {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return;
            }

            TrafficStats.clearThreadStatsTag();
        }
    }
}
