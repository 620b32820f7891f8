/*
 * Turns Retrofit's single failure callback into narrower outcomes. Failures with no server
 * response go to networkError. Server errors are checked in turn for an invalid API key, a
 * fail-whale request and an account lockout, and anything left goes to serverError. The finally
 * block runs error() after every failure path, including early returns and exceptions.
 */
package com.jaldelor.hookt.server;

import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.fragment.FailWhaleDialogFragment;
import com.jaldelor.hookt.model.ServerEventsReceiver;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.server.api.MaybeError;
import com.jaldelor.hookt.serverapi.APIConstants;

import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class Callback<T> implements retrofit.Callback<T> {

    @Override
    public abstract void success(final T result, final Response response);

    @Override
    final public void failure(final RetrofitError error) {
        try {
            if(error.isNetworkError())
                networkError(error.getUrl(), error.getCause());
            else {
                final Response response = error.getResponse();
                if(response == null) {
                    networkError(error.getUrl(), error.getCause());
                    return;
                }
                final int status = response.getStatus();

                // Parsing the body may throw, and a null result makes the next line throw. Either
                // way the catch below reports it through networkError.
                final MaybeError errorResponse = (MaybeError)error.getBodyAs(MaybeError.class);
                final int errorCode = errorResponse.errorCode();

                final boolean accountInvalid = AccountProvider.get().invalidApiKey(status, errorCode);

                // When the account handler reports an invalid key, no other hook runs except
                // error() in finally.
                if(accountInvalid)
                    return;

                if(FailWhaleDialogFragment.isFailWhaleRequested(status, errorCode)) {
                    // The broadcast happens only when session preferences allow it. Otherwise the
                    // failure is dropped without calling serverError.
                    if(SessionPreferences.shouldShowFailWhale(HooktApplication.get()))
                        ServerEventsReceiver.broadcastFailWhale(HooktApplication.get(), true);
                } else if(status == APIConstants.HTTP_STATUS.FORBIDDEN && errorCode == APIConstants.ERROR_CODE.REMOTE_ACCOUNT_LOCKOUT) {
                    ServerEventsReceiver.broadcastCoppaLock(HooktApplication.get(), true);
                } else
                    serverError(error.getUrl(), status, errorCode);
            }
        }
        catch(Exception e) {
            // Any exception from parsing or from the hooks above, serverError included, is
            // reported as a network error.
            networkError(error.getUrl(), e);
        }
        finally {
            error();
        }
    }

    /**
     * Called at the end of every {@link #failure}
     */
    public void error() {
    }

    /**
     * Called when the request failed without a usable server response
     */
    public abstract void networkError(String url, Throwable cause);

    /**
     * Called when the server answered with an error that is not handled here
     */
    public abstract void serverError(String url, int status, int errorCode);
}
