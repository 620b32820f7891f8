package com.jaldelor.hookt.server;

import com.jaldelor.hookt.Config;
import com.jaldelor.hookt.async.Deferred;
import com.jaldelor.hookt.async.Promise;
import com.jaldelor.hookt.server.api.Image;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.server.util.ServerHelpers;
import com.jaldelor.hookt.serverapi.ServerAPIConfig;
import com.squareup.otto.Bus;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Go-to class for retrieving "server" APIs
 */
public final class Server {

    /**
     * Both stay null until initialize() runs, so user() and image() return null before that.
     */
    private static User api;
    private static Image image;

    public static void initialize(final Bus bus) {
        api = ServerHelpers.create(User.class, ServerAPIConfig.BASE_SERVER_URI, bus);
        image = ServerHelpers.create(Image.class, Config.API_SERVER.ImageUri, bus);
    }

    private Server() {}

    /**
     * Hands out the User proxy. Retrofit refuses an interface that extends another, so the
     * proxy is made from User itself.
     */
    public static User user() {
        return api;
    }

    public static Image image() {
        return image;
    }

    /**
     * Return a promise from a Callback<T> request
     */
    public static <T> PromiseFromCallback<T> promise(final Class<T> resultType) {
        // resultType only fixes T for the caller; its value is never used.
        return new PromiseFromCallbackImpl<T>();
    }

    public interface PromiseFromCallback<T> extends Promise<T> {
        /**
         * @return a {@link retrofit.Callback} instance that bridges the promise you just got with the request
         */
        retrofit.Callback<T> asCallback();
    }

    /**
     * One object serves as both promise and Retrofit callback. success resolves it with the
     * result, and failure rejects it with the RetrofitError.
     */
    private static final class PromiseFromCallbackImpl<T> extends Deferred<T> implements PromiseFromCallback<T>, retrofit.Callback<T> {
        @Override
        public void success(final T result, final Response response) {
            done(result);
        }

        @Override
        public void failure(final RetrofitError retrofitError) {
            failed(retrofitError);
        }

        @Override
        public retrofit.Callback<T> asCallback() {
            // The promise itself is the callback, so no separate bridge object is created.
            return this;
        }
    }
}
