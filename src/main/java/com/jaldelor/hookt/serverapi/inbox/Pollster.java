package com.jaldelor.hookt.serverapi.inbox;

import android.content.Context;
import android.content.Intent;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.exception.NotAuthenticatedException;
import com.jaldelor.hookt.exception.NotConnectedException;
import com.jaldelor.hookt.model.ServerEventsReceiver;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.APIConstants;
import com.jaldelor.hookt.serverapi.ApiUtils;
import com.jaldelor.hookt.serverapi.HttpRequestFactory;
import com.jaldelor.hookt.serverapi.Processor;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.serverapi.ServerAPIConfig;

import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Provides methods to run poll requests against the Hookt
 * REST server API and process the results.
 */
final class Pollster {
	/**
	 * Means no explicit timeout is sent, but background requests still send timeout=1.
	 */
	private static final int TIMEOUT_DEFAULT = -1;

	private Pollster() {}

	/**
	 * Executes a poll request and processes the result.
	 *
	 * Along the way, updates the stored ack ID with the latest one from the server.
	 */
	static void poll(final Context context, final PollTrace trace, final boolean pushTriggered) throws PollException {
		try {
            // The ack is read before the request, so InboxStats reports the ack that was sent, not
            // the new one that executeRequest stores.
            final String priorAckId = PreferenceStore.getAckId(context);

            trace.pollBegin();
            trace.sentAck(priorAckId);

            HttpUriRequest httpRequest;
		    // Whether this counts as a first poll depends on PollMonitor's static state. After
		    // reset(), the next poll counts as a first poll again.
		    if (PollMonitor.hasFirstPoll()) {
                Log.d(InboxConstants.LOGTAG, "Creating default poll request");
                httpRequest = createRequest(context, priorAckId, pushTriggered, TIMEOUT_DEFAULT);
            } else {
                Log.d(InboxConstants.LOGTAG, "Creating first poll request");
                // the first poll uses a 1 second timeout
                httpRequest = createRequest(context, priorAckId, pushTriggered, 1);
            }

			final JSONObject jsonObject = executeRequest(context, trace, httpRequest);

			// This uses the prior ack, because executeRequest has already replaced the stored one.
			final boolean hadFirstPollEver = InboxConstants.isFirstAckEver(priorAckId);

			// process the inbox
			final boolean gotSummary = new PollProcessor(context).process(hadFirstPollEver, jsonObject);

			broadcastPollComplete(context, new InboxStats(gotSummary, priorAckId, pushTriggered));

			trace.pollSuccess();

		} catch(final Exception exception) {
			// Every failure leaves as a PollException, so PollService can decide on a retry from
			// its status and code.
			final PollException pe = PollException.wrap(exception);
			trace.pollFailure(pe);
			throw pe;
		}
		finally {
			// Runs after both success and failure, which keeps the trace indent balanced.
			trace.pollEnd();
		}
	}

	private static void broadcastPollComplete(final Context context, final InboxStats stats) {
		final Intent intent = new Intent(InboxConstants.ACTION_POLL_COMPLETE);
		intent.putExtra(InboxConstants.EXTRA_POLL_STATS, stats);
		// Only receivers that hold this permission get the broadcast.
		context.sendBroadcast(intent, "com.jaldelor.hookt.permission.ACCESS_HOOKT_DATA");
	}



	/**
	 * Create a poll request against the inbox REST API.
     *
     * This code is where we select which inbox parameters to send to the server.
     *
     * @param context Android context
	 */
	private static HttpUriRequest createRequest(final Context context, final String ackId, final boolean requestedByPush, final int timeout) {
        // In the background the request sends bg=1 and timeout=1, plus ol=0 only when the poll was
        // push-triggered.
        final boolean inBG = !HooktApplication.isOnForeground();
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("ackId", ackId);
        if (inBG) {
            params.put("bg", "1");

            params.put("timeout", "1");

            if (requestedByPush) {
                params.put("ol", "0");
            }
        }

        // An explicit timeout replaces the background value. For example, a first poll in the
        // foreground still sends timeout=1.
        if (TIMEOUT_DEFAULT != timeout) {
            params.put("timeout", String.valueOf(timeout));
        }

        final String query = ApiUtils.getCGIQuery(params);
        final URI serverUrl = ServerAPIConfig.getServerUrl("inbox", query);

        return HttpRequestFactory.simpleRequest(APIConstants.Method.GET, serverUrl);
	}

    /**
     * @throws PollException if an error occurs during execution
     */
	private static JSONObject executeRequest(final Context context, final PollTrace trace, final HttpUriRequest httpRequest) throws PollException {
	    Processor.ResponseContentType responseContentType;
	    JSONObject jsonObject;
	    int httpStatus = 0;
	    int errCode;

	    jsonObject = null;
	    httpStatus = 0;

		try {
			final HttpResponse response = ServerAPI.get().execute(httpRequest, true);
			responseContentType = Processor.ResponseContentType.which(response);

			// store the clock drift before processing the response
			storeClockDrift(context, response);

			if( responseContentType == Processor.ResponseContentType.JSON ) {
				jsonObject = (JSONObject) Processor.extractJSON(response);
			} else {
			    jsonObject = null;
		    }

			// this is used to inform us of how the request was processed
			httpStatus = Processor.getStatus(response);

			// this code is used to inform us of what actually happened during the processing
            // of the request
			errCode = jsonObject != null
					? jsonObject.optInt("code", 0)
					: APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED;

			// On a non-200 status the parsed body, or null, travels with the exception as extra.
			if( APIConstants.HTTP_STATUS.OK != httpStatus ) {
				if (httpRequest != null)
				{
		            String method = httpRequest.getMethod();
		            String uri = String.valueOf(httpRequest.getURI());
		            android.util.Log.d("Pollster", "httpUriRequest.getMethod(): " + method + " httpUriRequest.getURI(): " + uri);
		            android.util.Log.d("Pollster", "httpStatus: " + httpStatus + " errorCode: " + errCode + " jsonObject: " + jsonObject);
				}

			    throw new PollException(httpStatus, errCode, jsonObject);
			}

			final String nextAckId = jsonObject != null
					? jsonObject.optString("ackId", null)
					: null;

			// hide the fail whale after previously showing it as we got a good response from server
			if (SessionPreferences.clearFailWhale(context))
			    ServerEventsReceiver.broadcastFailWhale(context, false);

			// A 200 response without a JSON body still fails, with code -400.
			if( jsonObject != null ) {
			    trace.receivedAck(nextAckId);
                // A missing or empty ackId deletes the stored ack instead of keeping the old one.
                if (StringUtils.isNotEmpty(nextAckId)) {
                    PreferenceStore.setAckId(context, nextAckId);
                } else {
                    PreferenceStore.deleteAckId(context);
                }
                return jsonObject;
			}
			else {
			    throw new PollException(httpStatus, errCode, jsonObject);
			}
		}
		catch(final PollException exception) {
			throw exception;
		}
		catch(final SSLException exception) {
			throw new PollException(exception, httpStatus, APIConstants.ERROR_CODE.LOCAL_SSL_EXCEPTION, jsonObject);
		}
		catch(final NotAuthenticatedException exception) {
			throw new PollException(exception, httpStatus, APIConstants.ERROR_CODE.LOCAL_NO_AUTH_TOKEN, jsonObject);
		}
		catch(final NotConnectedException exception) {
			throw new PollException(exception, httpStatus, APIConstants.ERROR_CODE.LOCAL_NO_CONNECTION, jsonObject);
		}
		catch(final Exception exception) {
			throw new PollException(exception, httpStatus, APIConstants.ERROR_CODE.LOCAL_GENERIC, jsonObject);
		}
	}

	private static void storeClockDrift(final Context context, final HttpResponse response) throws ParseException {
	    // ex: Date: Wed, 31 Oct 2012 18:39:00 GMT
	    final String dateString = response.getFirstHeader("date").getValue();

	    try {
	        // Locale.US makes the English day and month names parse whatever the device locale is.
	        final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss zzz", Locale.US);
	        final Date now = sdf.parse(String.valueOf(dateString));

	        // positive offset means the current clock is ahead (reported value is behind)
	        final long offset = new Date().getTime() - now.getTime();

	        Log.d("Pollster", "Drift:" + offset);

	        PreferenceStore.setClockDrift(context, offset);
	    }
	    catch (final Exception e) {
	        // Any parse failure overwrites the stored drift with 0 rather than keeping the
	        // previous value.
	        Log.e("Pollster", "Could not parse header to calculate clock drift, setting to zero");

	        // default the drift to 0
	        PreferenceStore.setClockDrift(context, 0L);
	    }
	}
}
