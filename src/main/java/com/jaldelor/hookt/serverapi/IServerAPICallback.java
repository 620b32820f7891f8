package com.jaldelor.hookt.serverapi;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Status arguments to onFailure can be negative local codes such as -100, -101 or -400 rather than
 * HTTP statuses. errorCode is 0 when no server code exists.
 */
public interface IServerAPICallback {
    /**
     * The HTTP status code key for the request result
     */
    public static final String KEY_STATUS_CODE = "status"; //$NON-NLS-1$
    public static final String KEY_CONTENT = "content"; //$NON-NLS-1$


    /**
     * Call done (without error)
     * @param data data if any
     */
    void onSuccess(Object... data);
    /**
     * Call failed, with error data providing more error information.
     * @param status the HTTP status
     * @param errorCode an Hookt error
     * @param errorData
     */
    void onFailure(int status, int errorCode, Object... errorData);
    /**
     * Request was cancelled. Used on non-success termination of an activity.
     */
    void cancel();

    /**
     * Callback when HTTP request is created, for debug.
     * @param request
     */
    void onHttpRequestCreated(HttpUriRequest request);
}
