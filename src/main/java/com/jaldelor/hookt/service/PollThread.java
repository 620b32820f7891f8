/*
 * Runs a long-poll loop on its own max-priority thread. Each pass checks the CommunicationService
 * for idle state, network availability and sync status, then doPoll builds a PollAdapter and
 * executePollRequest sends one GET over a persistent HTTP/1.1 connection that prepareConnection
 * opens or reuses. Received poll data is forwarded to the service's main message handler as a
 * bundle. A failed receive after the request went out raises PollReceiveDataFailedException, which
 * makes the next pass flag an error, request a forced sync and leave the loop. The volatile
 * mIsDone flag, which abortPoll may set from another thread, is checked throughout so that polling
 * stops, and run's finally block handles idle notification, teardown and the done flag on exit.
 */
package com.jaldelor.hookt.service;

import android.os.Bundle;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.immessage.IMMessage;
import com.jaldelor.hookt.immessage.IMTextMessage;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.InvalidUserException;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.serverapi.PollAdapter;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGNet;
import com.jaldelor.hookt.util.airGString;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpClientConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;

/**
 * <p>
 * PollThread implements polling operation by maintaining a persistent HTTP
 * connection in a background thread.
 * </p>
 * 
 * <p>
 * New poll is sent only when poll request from previous cycle has finished,
 * therefore the poll frequency depends on round trip time between the client
 * and the server.
 * </p>
 * 
 * It's possible to check poll status by calling {@link #isDone} method.
 */

public class PollThread extends Thread {

	/**
	 * Initializes a thread to run polling.
	 */
	public PollThread(CommunicationService commService, String tube,
			String apiToken, Dispatcher dispatcher) {
		// Besides storing the service and tube, the constructor builds every HTTP Core object that
		// the loop reuses, so no per-poll allocation is needed except the request itself.
		mCommService = commService;
		mTube = tube;
		// These interceptors run during mHttpExecutor.preProcess in executePollRequest and fill in
		// standard headers such as Host, Connection and Content-Length on each GET;
		// RequestTargetHost takes the host from the context attribute set just before preProcess.
		mHttpProcessor = new BasicHttpProcessor();
		mHttpProcessor.addInterceptor(new RequestContent());
		mHttpProcessor.addInterceptor(new RequestTargetHost());
		mHttpProcessor.addInterceptor(new RequestConnControl());
		mHttpProcessor.addInterceptor(new RequestUserAgent());
		mHttpProcessor.addInterceptor(new RequestExpectContinue());

		// The connection starts unbound, and prepareConnection binds a fresh socket to it whenever
		// it is closed or stale, so this one instance serves every poll until finalCloseConnection
		// nulls it.
		mConnection = new DefaultHttpClientConnection();
		mHttpContext = new BasicHttpContext();
		// The custom executor records whether the request bytes were actually written, which
		// executePollRequest uses to tell a send failure from a receive failure.
		mHttpExecutor = new PollHttpRequestExecuter();
		mReuseStrategy = new DefaultConnectionReuseStrategy();
		// The same host and port are used both to open the raw socket and as the context's target
		// host, so they always match.
		mTargetHost = new HttpHost(airGConfig.TUBE_HOST, airGConfig.TUBE_PORT,
				airGConfig.TUBE_PROTOCOL);

		// Priority is set in the constructor and so takes effect on this Thread object before
		// start is called.
		this.setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Runs the polling loop.
	 */
	public void run() {
		// The name is set inside run so it labels the running polling thread.
		this.setName("hookt.poll");
		airGLogger.d("-+-+-+ polling started -+-+-+ ",
				DebugConfig.DEBUG_TAG_COMM_SERVICE);
		airGLogger.logToFileWithTimeStamp("--PollThread: run - polling: started");
		airGLogger.logToFileWithTimeStamp("--------------------");

		// The finally block runs on a normal break and also when an unchecked exception escapes
		// pollLoop, so idle handling, connection teardown and the done flag happen on every exit
		// path.
		try {
			pollLoop();
		} finally {
			// Idle handling runs before teardown. Its own failures do not skip the close, because
			// each step sits in its own guarded block.
			postIdleOperations();
			finalCloseConnection();
			setIsDone();
			airGLogger.d("poll thread is stopped",
					DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logToFileWithTimeStamp("--PollThread: run ended");
		}
	}

	/**
	 * Acts only when the service reports it should be idle. It zeroes the last good sync start
	 * time, tells the main handler the server is offline and schedules the periodic check alarm.
	 * The inner finally ensures the alarm is set even when forwarding the message throws.
	 */
	private void postIdleOperations() {
		if (mCommService.shouldInIdleMode()) {
			mCommService.setLastGoodSyncStartTime(0L);
			try {
				AppHelper.forwardMessage(mCommService.getMainMessageIn(),
						GlobalMessage.BG_APP_MSG_NOTIFY_SERVER_OFF_LINE, null);
			} finally {
				ServiceHelper.setPeriodCheckAlarm(mCommService);
			}
		}
	}

	/**
	 * lastPollFailedReceiveData carries a PollReceiveDataFailedException from one pass into the
	 * next. That next pass then flags the error, skips the idle stop and takes the sync branch,
	 * which forces a sync and ends the loop.
	 */
	private void pollLoop() {
		boolean lastPollFailedReceiveData = false;
		while (!Thread.currentThread().isInterrupted()) {
			/*
			 * If last poll failed or is out of the timeframe, flag the error
			 */
			if (lastPollFailedReceiveData
					|| !mCommService.isLastPollWithinTimeframe()) {
				// The error flag is set again on each pass while the poll is failed or stale; it
				// is cleared just before each new doPoll call.
				mCommService.setLastPollHasError(true);
			}

			/*
			 * Stop polling when the service should turn into idle mode.
			 */
			if (!lastPollFailedReceiveData
					&& mCommService.isLastPollWithinTimeframe()
					&& mCommService.stopPollingIfShouldTurnIntoIdle()) {
				// The idle check is consulted only when the last poll was healthy and within its
				// timeframe, so a failed or stale poll is never stopped for idleness here. The
				// logged difference is in minutes: for example, 90000 ms since last use gives
				// 90000 / 1000 / 60 = 1.5.
				airGLogger
						.logToInternalDebugFile(
								mCommService,
								"-- Time to stop polling, timediff="
										+ ((System.currentTimeMillis() - mCommService
												.getLastUseTime()) / 1000.0f / 60.0f));
				// This verbose log prints the same difference in raw milliseconds.
				airGLogger.v(
						"-- Time to stop polling, timediff="
								+ (System.currentTimeMillis() - mCommService
										.getLastUseTime()),
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				break;
			}

			// With no network, both good times are reset to 0. Any later elapsed-time check then
			// sees data as stale; for example, now minus 0 far exceeds MAX_OUT_OF_SYNC_TIME.
			if (!mCommService.hasNetworkService()) {
				ServiceHelper.broadcastMessage(mCommService,
						GlobalMessage.MSG_NO_NETWORK_CONNECTION, null);
				airGLogger.d("--xxxx No connection, POLLING is aborted xxx--",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToInternalDebugFile(mCommService,
								"--PollThread: pollLoop - No connection, POLLING is aborted");
				mCommService.setLastGoodPollStartTime(0);
				mCommService.setLastGoodSyncStartTime(0);
				break;
			}

			airGLogger.logToInternalDebugFile(mCommService,
					"-- POLL thead loop");
			// abortPoll may set the flag from another thread; the volatile field and synchronized
			// accessor make that change visible here.
			if (isDone()) {
				airGLogger.d("_+_+ thread is done break _+_+_+ ",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: pollLoop - thread is stopped or aborted, break!");
				break;
			} else if (lastPollFailedReceiveData
					|| !mCommService.isDataSynced()) {
				// Zeroing both times makes the service treat data as unsynced until a new poll
				// succeeds and records a fresh start time.
				mCommService.setLastGoodPollStartTime(0);
				mCommService.setLastGoodSyncStartTime(0);
				if (lastPollFailedReceiveData) {
					airGLogger
							.logToInternalDebugFile(
									mCommService,
									"--PollThread: pollLoop - last poll failed to receive data, call sendSyncMessage");
					airGLogger.v(">>>>> last poll failed to receive data, call sendSyncMessage",
							DebugConfig.DEBUG_TAG_COMM_SERVICE);
				} else {
					airGLogger
							.logToInternalDebugFile(
									mCommService,
									"--PollThread: pollLoop - commSev data is out of sync, call sendSyncMessage");
					airGLogger.v(">>>>> data is out of sync, call sendSyncMessage",
							DebugConfig.DEBUG_TAG_COMM_SERVICE);
				}

				try {
					// A fixed 5 second pause comes before the forced sync. An interrupt here is
					// caught and discarded, which also clears the interrupt status, but the break
					// below ends the loop anyway.
					Thread.sleep(5000);
				} catch (Exception e) {
				}
				// The sync is requested and then the loop exits. This thread does not resume
				// polling after a sync.
				sendSyncMessage();

				break;
			}

			// Poll here
			lastPollFailedReceiveData = false;

			try {
				// Initiate new poll only if last one was complete
				mCommService.setLastPollHasError(false);
				// doPoll's boolean result is ignored here; whether to continue is decided by the
				// exceptions below and the shutdown check after them.
				doPoll();

			} catch (NetworkServiceException e) {
				// A network service failure marks the thread done and ends the loop, with the
				// error flag left set for the service.
				setIsDone();
				airGLogger.e(e);
				airGLogger.e("Poll err " + e.toString(),
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: pollLoop - polling error: "
								+ e.toString());

				/*
				 * The last poll had an error, set the error
				 */
				mCommService.setLastPollHasError(true);

				break;
			} catch (InvalidUserException e) {
				// An invalid user flags the error, marks the thread done and forwards an auth
				// error before the loop exits.
				mCommService.setLastPollHasError(true);
				setIsDone();
				airGLogger.e(e);
				airGLogger.e("Poll err " + e.toString(),
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: pollLoop - polling error: "
								+ e.toString());

				ServiceHelper.forwardAuthErrorMessage(mCommService);

				break;
			} catch (PollReceiveDataFailedException e) {
				// Polling is not stopped here. On the next pass the flag sends the loop into the
				// sync branch, which waits 5 seconds, forces a sync and breaks, unless the thread
				// is done or the network is gone first.
				mCommService.setLastPollHasError(true);
				airGLogger.e(e);
				airGLogger.e("Poll err " + e.toString(),
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: pollLoop - polling error: "
								+ e.toString());

				lastPollFailedReceiveData = true;
				// continue polling after reset connection
			} catch (Exception e) {
				// Any other exception is only logged. The loop goes on to the shutdown check and
				// another poll without setting the error flag.
				airGLogger.e(e);
				airGLogger.e("Poll err " + e.toString(),
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: pollLoop - polling error: "
								+ e.toString());
			}

			// Shutdown is checked after every poll attempt, including failed ones, so a shutdown
			// during a long poll ends the loop once that poll returns.
			if (mCommService.isShuttingDown()) {
				setIsDone();
				break;
			}

			airGLogger.logToFileWithTimeStamp("--------------------");
		}
	}

	/**
	 * The raw socket is closed before the HTTP connection that wraps it. Close failures are
	 * logged, and each field is nulled in finally so it is never closed twice.
	 */
	private void finalCloseConnection() {
		closeSocket();

		if (mConnection != null) {
			try {
				mConnection.close();
			} catch (Exception e) {
				airGLogger.e(e.toString(),
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
			} finally {
				mConnection = null;
			}
		}
	}

	/**
	 * Nulling mSocket even after a failed close lets prepareConnection always start from a fresh
	 * socket.
	 */
	private void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception e) {
				airGLogger.e(e.toString(),
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
			} finally {
				mSocket = null;
			}
		}
	}

	/**
	 * The network is checked again because the caller has just slept 5 seconds and connectivity
	 * may have changed.
	 */
	private void sendSyncMessage() {
		// BG_APP_MSG_SYNC
		if (mCommService.hasNetworkService()) {
			Bundle data = new Bundle();
			// forceSync and the originator string go to the main handler with the BG_APP_MSG_SYNC
			// message.
			data.putBoolean("forceSync", true);
			data.putString("syncOriginator",
					"PollThread sendSyncMessage");

			AppHelper.forwardMessage(mCommService.getMainMessageIn(),
					GlobalMessage.BG_APP_MSG_SYNC, data);
			airGLogger
					.logToInternalDebugFile(mCommService,
							"--PollThread: sendSyncMessage - SEND FORCE SYNC message BG_APP_MSG_SYNC");
		} else {
			airGLogger
					.logToInternalDebugFile(mCommService,
							"--PollThread: sendSyncMessage - no network connection, abort");
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Thread state and connection attributes
	///////////////////////////////////////////////////////////////////////////
	private volatile boolean mIsDone = false;

	/**
	 * The shared service supplies all timing, network, screen and shutdown state and receives
	 * every outgoing message.
	 */
	private CommunicationService mCommService = null;
	/**
	 * Passed to each new PollAdapter to choose which tube is polled.
	 */
	private String mTube;

	/**
	 * This holds the request time of the last truncation message. Starting at 0 means the first
	 * eligible poll sends one.
	 */
	private volatile long mLastGarbageCollectionTime = 0;

	/**
	 * This field is also closed by abortPoll from another thread to break a blocking read.
	 */
	private DefaultHttpClientConnection mConnection = null;
	private HttpContext mHttpContext = null;
	private PollHttpRequestExecuter mHttpExecutor = null;
	private BasicHttpProcessor mHttpProcessor = null;
	private HttpHost mTargetHost = null;
	private ConnectionReuseStrategy mReuseStrategy = null;
	/**
	 * The socket currently bound to mConnection, replaced on every reconnect in prepareConnection.
	 */
	private Socket mSocket = null;

	/**
	 * This subclass tracks whether doSendRequest completed, so a failure can be classed as a
	 * receive problem (request sent) or a send problem (not sent).
	 */
	private class PollHttpRequestExecuter extends HttpRequestExecutor {
		private boolean mRequestSent = false;

		public void resetRequestSent() {
			mRequestSent = false;
		}

		public boolean lastRequestSent() {
			return mRequestSent;
		}

		@Override
		protected HttpResponse doSendRequest(HttpRequest request,
				HttpClientConnection conn, HttpContext context)
				throws IOException, HttpException {

			// The flag is cleared before sending, so an exception thrown by super leaves it false;
			// it becomes true only after the request has gone out.
			mRequestSent = false;
			HttpResponse rsp = super.doSendRequest(request, conn, context);
			mRequestSent = true;
			airGLogger
					.logToFileWithTimeStamp("--PollThread: --MyHttpRequestExecuter doSendRequest done");
			return rsp;
		}

	}

	/**
	 * Thrown by executePollRequest when data is out of sync after connecting, when the tube is not
	 * found, or when the request went out but no successful result came back.
	 */
	private class PollReceiveDataFailedException extends Exception {
		private static final long serialVersionUID = -2407602269523362492L;

	}

	/** Timeout interval for establishing poll connection */
	public static final int TIME_OUT_POLL_CONNECTION = 6000;

	/** Timeout interval for poll */
	public static final int TIME_OUT_POLL = 60000;

	/** The total time the poll should be able to operate before timing out. */
	public static final int TIME_OUT_POLL_OVERALL = TIME_OUT_POLL + 10000;

	/** Amount of time to wait to check GC **/
	private static final long GARBAGE_COLLECTION_INTERVAL_MS = 1440000L;

	/**
	 * Max time since the last good poll before the poll is treated as out of
	 * sync and a sync is requested.
	 */
	public static final int MAX_OUT_OF_SYNC_TIME = TIME_OUT_POLL + 5000;

	/**
	 * Passed to Thread.sleep, so the value is in milliseconds: a 5000 ms pause when the screen is
	 * on.
	 */
	private static final int RUN_AWAY_THREAD_RECOVERY_DELAY = 5000;

	///////////////////// debug method /////////////////////////////
	private void logSpammingBotMessage(PollAdapter poll) {
		// Called only in debug builds. Every exception is caught, so this logging cannot break a
		// poll; only text messages are written.
		try {
			String pollString = poll.getString();
			if (pollString != null && pollString.contains("spamingbot")) {
				int pollMsgCount = poll.getCount();
				for (int ii = 0; ii < pollMsgCount; ii++) {
					IMMessage msg = poll.getMessageAt(ii);
					if (msg instanceof IMTextMessage) {
						((IMTextMessage) msg).logSpammingMsgToFile("tube");
					}
				}
			}
		} catch (Exception ex) {
			airGLogger.e(ex);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// This section is related to thread lock
	///////////////////////////////////////////////////////////////////////////
	public synchronized void setIsDone() {
		// No code here resets the flag to false, so once set, this thread object stops polling for
		// good.
		mIsDone = true;
	}

	public synchronized boolean isDone() {
		return mIsDone;
	}

	/**
	 * Marks the poll as done and closes the poll connection.
	 */
	public void abortPoll() {
		// Closing the connection from another thread makes a blocking read in execute fail with an
		// IOException. executePollRequest then sees the request as sent and throws
		// PollReceiveDataFailedException, and the next pass breaks on isDone.
		try {
			airGLogger.d("--PollThread: ABORT-POLL - Close poll connection",
					DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger
					.logToFileWithTimeStamp("--PollThread: ABORT-POLL - Close poll connection");
			mCommService.setLastGoodSyncStartTime(0);
			setIsDone();
			if (mConnection != null) {
				mConnection.close();
			}
		} catch (Exception err) {
			airGLogger.e("Abort poll err " + err.toString(), null);
		}

	}

	/**
	 * Returns true when the connection is usable, either already open and fresh or newly bound.
	 * Returns false only after a failed connect or bind, once the throttle pause has run.
	 */
	private boolean prepareConnection() {
		mHttpExecutor.resetRequestSent();

		// isStale probes the idle connection, so a server-closed keep-alive connection is replaced
		// before it is used.
		if (!mConnection.isOpen() || mConnection.isStale()) {
			if (!mConnection.isOpen()) {
				airGLogger.v("-- current connection is not OPEN",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: prepareConnection - current connection is not OPEN");
			} else {
				airGLogger.v("-- current connection is STALE",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: prepareConnection - current connection is stale");
			}
			// The old socket and connection are released before mSocket is replaced, so the
			// previous descriptor is not left open.
			closeSocket();
			try {
				mConnection.close();
			} catch (Exception e) {
				airGLogger.e(e);
			}

			// These settings give HTTP/1.1, a 6000 ms connect timeout and a 60000 ms read timeout.
			// A poll with no reply within 60 s therefore fails with a socket timeout.
			BasicHttpParams params = new BasicHttpParams();
			String httpVersion = HttpVersion.HTTP_1_1.toString();
			params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
					httpVersion);

			HttpConnectionParams.setConnectionTimeout(params,
					TIME_OUT_POLL_CONNECTION);

			HttpConnectionParams.setTcpNoDelay(params, true);
			HttpConnectionParams.setSoTimeout(params, TIME_OUT_POLL);

			try {
				// The socket is created unconnected so keep-alive and no-delay can be set before
				// connecting. A null local address and port 0 let the system choose them, and
				// params supply the connect timeout.
				boolean isHttps = airGConfig.TUBE_PROTOCOL
						.equalsIgnoreCase("https");
				long sectionTimer = System.currentTimeMillis();
				if (isHttps) {
					SSLSocketFactory sslFactory = SSLSocketFactory
							.getSocketFactory();
					mSocket = sslFactory.createSocket();
					mSocket.setKeepAlive(true);
					mSocket.setTcpNoDelay(true);
					sslFactory.connectSocket(mSocket,
							mTargetHost.getHostName(), mTargetHost.getPort(),
							null, 0, params);
				} else {
					// The plain socket path connects directly with the same 6000 ms timeout.
					mSocket = new Socket();
					mSocket.setKeepAlive(true);
					mSocket.setTcpNoDelay(true);
					mSocket.connect(
							new InetSocketAddress(mTargetHost.getHostName(),
									mTargetHost.getPort()),
							TIME_OUT_POLL_CONNECTION);
				}
				airGLogger
						.logToFileWithTimeStamp("--- before bind socket time ");
				// bind attaches the socket to the connection and applies params, including the
				// 60000 ms read timeout.
				mConnection.bind(mSocket, params);

				// sectionTimer now holds the connect plus bind time in milliseconds, used only for
				// the log.
				sectionTimer = System.currentTimeMillis() - sectionTimer;
				airGLogger
						.logToFileWithTimeStamp("--- PollSocketConnected socket bind time "
								+ sectionTimer);
			} catch (IOException ex) {
				airGLogger
						.e("Could not to create or bind a socket");
				airGLogger.e(ex);
				airGLogger
						.logToFileWithTimeStamp("-- Could not to create or bind a socket");
				airGLogger.logErrorToFileWithTimeStamp(ex);

				// The throttle pause before returning false stops repeated connect failures from
				// spinning the loop.
				runAwayThreadThrottle();
				return false;
			}

		}

		return true;
	}

	/**
	 * Sends one poll request over the persistent connection using Apache HTTP
	 * Core and hands the result to the poll adapter.
	 * 
	 * @param pollAdapter
	 *            adapter that builds the request and receives the result
	 * @return true if the poll result was processed successfully
	 * @throws PollReceiveDataFailedException
	 *             if the poll could not receive data
	 */
	private boolean executePollRequest(PollAdapter pollAdapter)
			throws PollReceiveDataFailedException {
		// Returns true only when Dispatcher accepts the result. It returns false without throwing
		// when connecting fails, the thread is stopping, or the request never got past preProcess.
		BasicHttpRequest httpget = null;
		boolean succeed = false;
		long maxOutofSyncTime = 0;
		long pollStartTime = 0;

		boolean keepAlive = false;

		HttpResponse response = null;
		try {
			if (!prepareConnection()) {
				return false;
			}

			if (mCommService.isShuttingDown() || isDone()) {
				airGLogger.v(
						"executePollRequest, poll is done or aborted",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: executePollRequest, poll is stopped or aborted");
				return false;
			}

			// maxOutofSyncTime is the time since the last good poll started. For example, 70000 ms
			// since then exceeds 65000 and throws, and so does a start time reset to 0.
			maxOutofSyncTime = System.currentTimeMillis()
					- mCommService.getLastGoodPollStartTime();
			if (maxOutofSyncTime > MAX_OUT_OF_SYNC_TIME) {
				airGLogger.e(
						"after poll connect, data out of sync time = "
								+ (System.currentTimeMillis() - mCommService
										.getLastGoodPollStartTime()),
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: executePollRequest - after connect, time from getLastGoodPollStartTime > MAX_OUT_OF_SYNC_TIME, abort");

				airGLogger.e("after connect, data is out of sync",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				throw new PollReceiveDataFailedException();
			}
			// Bind connection and target host to the HTTP context
			mHttpContext.setAttribute(ExecutionContext.HTTP_CONNECTION,
					mConnection);
			mHttpContext.setAttribute(ExecutionContext.HTTP_TARGET_HOST,
					mTargetHost);

			// The path is "/2" plus the adapter's path, with "?" and the cgi string appended only
			// when cgi is defined. For example, path /x and cgi a=1 give /2/x?a=1.
			String cgi = pollAdapter.createCgiString();
			String path = "/2" + pollAdapter.getPath();

			if (airGString.isDefined(cgi)) {
				path += "?" + cgi;
			}

			httpget = new BasicHttpRequest("GET", path);

			httpget.addHeader("Accept-Encoding", "gzip");
			httpget.addHeader("User-Agent", AppHelper.getUserAgentString(mCommService));
			httpget.addHeader("Connection", "Keep-Alive");

			// The API-KEY header is added only for a non-null token; setHeader replaces any
			// existing header of that name.
			if (mCommService.getApiToken() != null) {
				httpget.setHeader(new BasicHeader(
						"API-KEY", mCommService
								.getApiToken()));
			}

			try {
				// Failures here return false without throwing, because nothing was sent; doPoll
				// then treats the poll as failed.
				mHttpExecutor.preProcess(httpget, mHttpProcessor, mHttpContext);
			} catch (HttpException e) {
				airGLogger.e("poll request preProcess failed");
				airGLogger.e(e);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: executePollRequest - preProcess failed 0: "
								+ e.toString());
				airGLogger.logErrorToFileWithTimeStamp(e);

				return succeed;
			} catch (IOException e) {
				airGLogger.e("poll request preProcess failed");
				airGLogger.e(e);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: executePollRequest - preProcess failed 1: "
								+ e.toString());
				airGLogger.logErrorToFileWithTimeStamp(e);

				return succeed;
			}

			try {
				// The start time is taken just before execute, so a success records when this poll
				// began. The next call's 65000 ms check measures from that point.
				pollStartTime = System.currentTimeMillis();
				response = mHttpExecutor.execute(httpget, mConnection,
						mHttpContext);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: executePollRequest - poll get response");
				mHttpExecutor.postProcess(response, mHttpProcessor,
						mHttpContext);

				int statusCode = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				String contentType = (entity != null && entity.getContentType() != null)
						? entity.getContentType().getValue() : null;

				// The raw bytes and decoded string, together with the status code and content
				// type, go to Dispatcher.processAdapterResult, which alone decides success.
				byte[] pollResultBytes = airGNet
						.readResponsePayloadBytes(response);
				String pollResultStr = airGNet.getResponsePayloadString(
						response, pollResultBytes);

				succeed = Dispatcher.processAdapterResult(pollAdapter,
						statusCode, pollResultStr, contentType);

				if (succeed) {
					mCommService.setLastGoodPollStartTime(pollStartTime);
				} else {
					// A deprecated service broadcasts the adapter's deprecation message without
					// throwing here. A missing tube throws at once, skipping the keep-alive step,
					// though finally still resets the sent flag.
					if (pollAdapter.isDeprecated()) {
						airGLogger.w("Service deprecated");
						Bundle b = new Bundle();
						b.putString(
								"nosoupforyou",
								pollAdapter.getDeprecationMessage());
						ServiceHelper.broadcastMessage(mCommService,
								-666,
								b);

					} else if (pollAdapter.tubeNotFound()) {
						airGLogger
								.e("-+-+-+ ***** tube is not found ****** ",
										DebugConfig.DEBUG_TAG_COMM_SERVICE);
						airGLogger
								.logToFileWithTimeStamp("--PollThread: executePollRequest - tube is not found.");

						throw new PollReceiveDataFailedException();
					}
				}

				// keepAlive is computed only when no exception occurred; otherwise it stays false
				// and the connection is closed below.
				keepAlive = mReuseStrategy.keepAlive(response, mHttpContext);
			} catch (IOException e) {
				// Execute errors are only logged here; the flags below decide whether this ends in
				// an exception or a false return.
				airGLogger.e("poll execute request failed 1 ");
				airGLogger.e(e);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: executePollRequest - poll send execute failed 1:"
								+ e.toString());
				airGLogger.logErrorToFileWithTimeStamp(e);

			} catch (HttpException e) {
				airGLogger.e("poll send request failed 2");
				airGLogger.e(e);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: executePollRequest - poll send request failed 2:"
								+ e.toString());
				airGLogger.logErrorToFileWithTimeStamp(e);
			}

			// Did not succeed in receiving poll data
			if (!succeed && mHttpExecutor.lastRequestSent()) {
				airGLogger
						.logToFileWithTimeStamp("--PollThread: executePollRequest - fire PollReceiveDataFailedException - !succeed && mHttpExecutor.lastRequestSent()");

				airGLogger
						.v("Receive issue PollReceiveDataFailedException, close poll connection",
								DebugConfig.DEBUG_TAG_COMM_SERVICE);
				try {
					mConnection.close();
				} catch (Exception ex) {
					airGLogger.e(ex);
				}
				airGLogger
						.e("Receive poll data failed: not succeed && last request is sent, throw PollReceiveDataFailedException",
								DebugConfig.DEBUG_TAG_COMM_SERVICE);

				throw new PollReceiveDataFailedException();
			}

			// A closed connection fails isOpen in the next prepareConnection, which then opens a
			// fresh socket.
			if (!keepAlive) {
				// If the connection is not keep alive, close it.
				try {
					mConnection.close();
				} catch (Exception ex) {
					airGLogger.e(ex);
				}
				airGLogger.v("Reuse: not keepalive");
			}
		} finally {
			// The sent flag is reset on every exit, including exceptions, so the next poll starts
			// with it false.
			mHttpExecutor.resetRequestSent();
		}

		return succeed;
	}

	/**
	 * Performs one poll and forwards any received messages.
	 * 
	 * @return false if the poll succeeded but polling is shutting down or
	 *         done, true otherwise
	 * @throws PollReceiveDataFailedException
	 *             if the poll could not receive data
	 */
	private boolean doPoll() throws PollReceiveDataFailedException {
		// A fresh adapter is built per poll, so no result or send exception carries over between
		// polls.
		PollAdapter poll = null;

		poll = new PollAdapter(mTube);

		// requestTime is taken before the request and is used only for the truncation-message
		// interval below.
		long requestTime = System.currentTimeMillis();
		airGLogger
				.logToFileWithTimeStamp("--PollThread: doPoll - before sending POLL request");
		if (executePollRequest(poll)) {

			airGLogger
					.logToFileWithTimeStamp("--PollThread: doPoll - after sending POLL request - POLL SUCCEEDED");
			if (mCommService.isShuttingDown() || isDone()) {
				return false;
			}

			// The raw poll string goes to the main handler under pollData only when at least one
			// message arrived.
			if (poll.getCount() > 0) {
				if (airGConfig.Debug()) {
					logSpammingBotMessage(poll);
				}
				Bundle data = new Bundle();
				data.putString("pollData",
						poll.getString());
				AppHelper.forwardMessage(mCommService.getMainMessageIn(),
						GlobalMessage.BG_APP_MSG_HANDLE_POLL_DATA, data);
			} else {
				// When the thread is stopping, this returns early and skips the truncation check
				// below.
				if (mCommService.isShuttingDown() || isDone()) {
					return true;
				}
			}
		} else {
			airGLogger
					.logToFileWithTimeStamp("--PollThread: doPoll - after sending POLL request, POLLING FAILED");
			airGLogger.e("-+-+-+ POLLING FAILED ",
					DebugConfig.DEBUG_TAG_COMM_SERVICE);
			if (mCommService.isShuttingDown() || isDone()) {
				return true;
			}

			// The adapter's send exception, if any, is logged and then used to pick how long to
			// wait before the next poll.
			Exception e = poll.getSendException();
			if (e != null) {
				airGLogger.e("e");
				airGLogger
						.logToFileWithTimeStamp("--PollThread: doPoll - pollException: ");
				airGLogger.logErrorToFileWithTimeStamp(e);
			}

			// A socket timeout goes straight back to polling without any pause.
			if (e != null && e instanceof SocketTimeoutException) {
				airGLogger.e("-+-+-+ *** POLLING SocketTimeout *** ",
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: doPoll - POLLING SocketTimeout");

			} else if (poll.isPrematureTubeRequest()) {
				airGLogger
						.e("Tube request already exists, ignoring current (premature) request", null);
				airGLogger
						.logToFileWithTimeStamp("--PollThread: doPoll - Tube request already exists, ignoring current (premature) request");
				try {
					// A premature tube request waits 8 seconds. An interrupt restores the
					// interrupt status, so pollLoop's isInterrupted check ends the loop.
					Thread.sleep(8000);
				} catch (Exception ex) {
					Thread.currentThread().interrupt();
				}
			} else {
				// Other failures pause through the throttle to avoid a tight retry loop.
				runAwayThreadThrottle();
			}
		}
		

		// Sends the truncation message at most once per 1440000 ms (24 minutes), and only while
		// not stopping and with no foreground UI. For example, with the last send at 0, the first
		// eligible poll sends, and the next waits until requestTime passes 1440000 ms later.
		if ( !mCommService.isShuttingDown() && !isDone() && (mLastGarbageCollectionTime + GARBAGE_COLLECTION_INTERVAL_MS) < requestTime
				&& !mCommService.hasForegroundUI()) {
			AppHelper.forwardMessage(mCommService.getMainMessageIn(), GlobalMessage.BG_LOW_MAX_MESSAGE_TRUNCATION, null);
			mLastGarbageCollectionTime = requestTime;
		}
		return true;
	}

	/**
	 * With the screen on this sleeps 5000 ms; with it off it only yields, so polling resumes
	 * almost at once. An interrupt restores the thread's interrupt status, so pollLoop's
	 * isInterrupted check ends polling.
	 */
	private void runAwayThreadThrottle() {

		try {
			airGLogger
					.logToFileWithTimeStamp("--PollThread: runAwayThreadThrottle");
			if (mCommService.isScreenOn()) {
				airGLogger
						.logToFileWithTimeStamp("--PollThread: runAwayThreadThrottle - screen is ON, sleep 5000");

				airGLogger
						.e("-+-+-+ *** Run away Polling Thread Sleeping for "
								+ RUN_AWAY_THREAD_RECOVERY_DELAY
								+ " seconds *** ",
								new String[] { "Polling" });

				Thread.sleep(RUN_AWAY_THREAD_RECOVERY_DELAY);
			} else {
				airGLogger
						.logToFileWithTimeStamp("--PollThread: runAwayThreadThrottle - screen is OFF, yield");
				yield();
			}
			airGLogger
					.logToFileWithTimeStamp("--PollThread: runAwayThreadThrottle - Run away Polling Thread Sleeping End");
		} catch (InterruptedException e) {
			airGLogger.e("runAwayThreadThrottle error "
					+ e.toString(), null);
			Thread.currentThread().interrupt();
		}
	}

}
