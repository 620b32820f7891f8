/*
 * Runs one HTTP call to the server as a job and reports the outcome to an IServerAPICallback. run
 * gets the request from the subclass's createRequest and executes it through ServerAPI. Thrown
 * exceptions and non-200 statuses become an Error through setFailed. Control then goes either to
 * processResponse, where the subclass turns the parsed body into a result through
 * processSuccessObject, or to processFailure. The fields status, errorCode, responseData and
 * processingFailed hold per-run state: run resets them, the execute phase fills them, and the
 * reporting phase reads them.
 */
package com.jaldelor.hookt.serverapi;

import android.content.Context;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.exception.NotAuthenticatedException;
import com.jaldelor.hookt.exception.NotConnectedException;
import com.jaldelor.hookt.fragment.FailWhaleDialogFragment;
import com.jaldelor.hookt.jobs.Job;
import com.jaldelor.hookt.model.ServerEventsReceiver;
import com.jaldelor.hookt.preferences.SessionPreferences;

import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

abstract class BaseServerApiJob extends Job {
    protected static final Log.Tagged LOG = Log.tag("ServerAPI");

    private final IServerAPICallback callback;
    private HttpUriRequest request;
    /**
     * Parsed body of the last run: the JSONObject or String from processError, or the successful
     * body; null when nothing was read. It is handed to processFailureObject.
     */
    private Object responseData;

    /**
     * Set to true only through setFailed. When it is true, run takes the failure route even if a
     * response exists.
     */
    protected boolean processingFailed;

    protected final ServerAPI serverApi;
    /**
     * HTTP status of the last response. It stays 0 when execute threw before a response arrived.
     */
    protected int status;

    private Error errorCode;

    protected BaseServerApiJob(IServerAPICallback callback,
            ServerAPI serverApi) {
        this.serverApi = serverApi;
        this.callback = callback;
        this.request = null;
        this.status = 0;
        this.errorCode = null;
    }

    /**
     * Null before the first run and after createRequest returned null.
     */
    public final HttpUriRequest getRequest() {
        return request;
    }

    public Context getContext() {
        return ServerAPI.get().getContext();
    }

    @Override
    public final void run() {
        request = createRequest();

        if (null == request) {
            // A null request ends the run here, with status 0 and LOCAL_GENERIC, and without
            // onStart or onFinish.
            callback.onFailure(APIConstants.ERROR_CODE.LOCAL_GENERIC, 0);
            return;
        }

        callback.onHttpRequestCreated(request);
        HttpResponse response = null;

        try {
            // Clearing the per-run state lets a job run again without reporting the previous run's
            // failure or body.
            processingFailed = false;
            responseData = null;
            status = 0;
            errorCode = null;

            onStart();

            response = serverApi.execute(request, isAuthenticated());
            status = Processor.getStatus(response);

            // Only exactly 200 counts as success. A 201 or 204, for example, is handled by
            // processError and ends in processFailure.
            if (HttpStatus.SC_OK != status) {
                LOG.e("ERROR: %d", status);
                processError(response);
            }
        } catch (SSLException e) {
            onSSLException(e);
        } catch (NotAuthenticatedException e) {
            onAuthenticationException(e);
        } catch (NotConnectedException e) {
            onNotConnectedException(e);
        } catch (UnknownHostException e) {
            // An unresolvable host is reported like a missing connection, as LOCAL_NO_CONNECTION.
            onNotConnectedException(new NotConnectedException(e));
        } catch (Exception e) {
            LOG.d("Catch-all clause caught a %s", e.getClass().getSimpleName());
            onException(e);
        }

        try {
            // Example: a 200 with no exception goes to processResponse, while a 404 has set
            // processingFailed in processError and goes to processFailure.
            if (!processingFailed && response != null) {
                processResponse(response);
            } else {
                processFailure();
            }
        } catch (Exception e) {
            // Exceptions thrown by either handler, including those thrown by callback methods, end
            // here, and onFinish still runs afterwards.
            DebugUtils.logThenFailOrRethrow("ServerAPI", e);
        } finally {
            onFinish();
        }
    }

    /**
     * These four hooks map an exception to a local error code. An override should still call
     * setFailed, because processFailure reads errorCode.
     */
    protected void onException(Exception e) {
        setFailed(new Error(e, APIConstants.ERROR_CODE.LOCAL_GENERIC));
        LOG.e(e);
    }

    protected void onNotConnectedException(NotConnectedException e) {
        setFailed(new Error(e, APIConstants.ERROR_CODE.LOCAL_NO_CONNECTION));
        LOG.e(e);
    }

    protected void onAuthenticationException(NotAuthenticatedException e) {
        setFailed(new Error(e, APIConstants.ERROR_CODE.LOCAL_NO_AUTH_TOKEN));
        LOG.e(e);
    }

    protected void onSSLException(SSLException e) {
        setFailed(new Error(e, APIConstants.ERROR_CODE.LOCAL_SSL_EXCEPTION));
        LOG.e(e);
    }

    /**
     * Sends onFailure with the subclass's extra data when processFailureObject returns any. The
     * finally block makes the lockout or fail-whale broadcast happen even if the callback throws.
     */
    private void processFailure() {
        LOG.e("Request failed (%d/%d): %s", status, errorCode.code,
                request.getURI());
        try {
            final Object result = processFailureObject(responseData, errorCode);
            if (null == result) {
                callback.onFailure(status, errorCode.code);
            } else {
                callback.onFailure(status, errorCode.code, result);
            }
        } finally {
            // COPPA lock has a special event
            if (status == HttpStatus.SC_FORBIDDEN
                    && errorCode.code == APIConstants.ERROR_CODE.REMOTE_ACCOUNT_LOCKOUT) {
                ServerEventsReceiver.broadcastCoppaLock(getContext(), true);
            } else if (FailWhaleDialogFragment.isFailWhaleRequested(status,
                    errorCode.code)) {
                if (SessionPreferences.shouldShowFailWhale(getContext())) {
                    ServerEventsReceiver
                            .broadcastFailWhale(getContext(), true);
                }
            }
        }
    }

    private void processError(HttpResponse response) {
        // The response content type decides how the Error is built. A JSON body supplies code,
        // name and msg. A text body becomes the message with code 0. Any other type gives code 0
        // and no message.
        switch (Processor.ResponseContentType.which(response)) {
        case JSON:
            responseData = Processor.extractJSON(response);
            errorCode = new Error((JSONObject) responseData);
            break;
        case TEXT:
            responseData = Processor.extractText(response);
            errorCode = new Error("error", (String) responseData, 0);
            break;
        default:
            responseData = null;
            errorCode = new Error("error", null, 0);
            break;
        }
        setFailed(errorCode);
    }

    protected void processResponse(HttpResponse response) {
        LOG.w("Default reponse handler running");

        Object result = Processor.extractJSON(response);

        LOG.d("response: %s", response.getStatusLine()); //$NON-NLS-1$
        LOG.d("    body: %s", result); //$NON-NLS-1$

        // These two early failures call the callback directly, so they never trigger the lockout
        // or fail-whale broadcasts in processFailure.
        if (null == result) {
            setFailed(new Error("No Result", "Http response is null", APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED));
            processFailureObject(null, errorCode);
            callback.onFailure(APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED, 0);
        } else if (requiresJson()
                && !(result instanceof JSONObject || (result instanceof JSONArray))) {
            setFailed(new Error("No JSON", "Http response is not JSON", APIConstants.ERROR_CODE.LOCAL_BAD_DATA));
            processFailureObject(result, errorCode);
            callback.onFailure(APIConstants.ERROR_CODE.LOCAL_BAD_DATA, 0);
        } else {
            responseData = result;

            // A successful body clears fail-whale state. The "off" broadcast is sent only when
            // clearFailWhale returns true.
            if (SessionPreferences.clearFailWhale(getContext())) {
                ServerEventsReceiver.broadcastFailWhale(getContext(), false);
            }

            try {
                final Object simpleResult = processSuccessObject(result);
                if (null == simpleResult) {
                    callback.onSuccess();
                } else {
                    callback.onSuccess(simpleResult);
                }
            } catch (APIResultProcessException e) {
                // A subclass error keeps the real HTTP status and passes its own code to the
                // callback.
                setFailed(e.error);
                callback.onFailure(status, e.error.code);
            } catch (Exception e) {
                setFailed(new Error(e, APIConstants.ERROR_CODE.LOCAL_BAD_DATA));
                // Any other exception is reported as LOCAL_PARSE_FAILED, with the parsed body
                // attached as error data.
                callback.onFailure(APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED, 0, result);
                DebugUtils.logThenFailOrRethrow(LOG.tag, e);
            }

        }
    }

    protected void setFailed(Error errorCode) {
        // Each call overwrites errorCode, so the last failure recorded in a run is the one
        // reported.
        LOG.e(errorCode.toString());
        processingFailed = true;
        this.errorCode = errorCode;
    }

    public boolean failed() {
        return processingFailed;
    }

    // *** methods to be overridden ***

    protected boolean isAuthenticated() {
        // The value is passed to serverApi.execute on every run. Subclasses override it to change
        // that flag.
        return true;
    }

    /**
     * Returning null aborts the run with LOCAL_GENERIC.
     */
    protected abstract HttpUriRequest createRequest();

    /**
     * A null return leads to onSuccess() with no data and a non-null return to onSuccess(result).
     * Throwing APIResultProcessException reports that error's code.
     */
    protected abstract Object processSuccessObject(Object result)
            throws APIResultProcessException;

    protected boolean requiresJson() {
        // Returning false lets a body that is neither JSONObject nor JSONArray reach
        // processSuccessObject.
        return true;
    }

    protected Object processFailureObject(Object response, Error error) {
        // A non-null return from processFailure is passed as error data to onFailure.
        return null;
    }

    protected void onFinish() {
    }

    protected void onStart() {
    }

    /**
     * Thrown from processSuccessObject. Its error's code is what the callback receives.
     */
    public final static class APIResultProcessException extends Exception {
        private static final long serialVersionUID = 1L;
        final Error error;
        final Object data;
        public APIResultProcessException(final Error error, final Object data) {
            this.error = error;
            this.data = data;
        }

        public APIResultProcessException(int code, Throwable cause, Object data) {
            super(cause);
            this.error = new Error(cause, code);
            this.data = data;
        }
    }

    protected static class Error {
        public final int code;
        public final String message;
        public final String name;

        @Override
        public String toString() {
            return "BaseServerApiJob.Error(name=" + name + ", message="
                    + message + ", code=" + code + ")";
        }

        Error(String name, String msg, int code) {
            this.name = name;
            this.message = msg;
            this.code = code;
        }

        Error(final Throwable e, int serverError) {
            name = e.getClass().getSimpleName();
            message = e.getMessage();
            code = serverError;
        }

        /**
         * A null object, or a missing key, falls back to code 0 and null name or message.
         */
        Error(JSONObject error) {
            if (null == error) {
                code = 0;
                name = null;
                message = null;
            } else {
                code = error.optInt("code", 0);
                name = error.optString("name", null);
                message = error.optString("msg", null);
            }
        }
    }
}
