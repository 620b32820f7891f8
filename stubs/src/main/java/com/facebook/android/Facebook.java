/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK, whose listeners the
 * app calls with com.facebook.android.FacebookException, which no served version has. No Facebook
 * sign-in can be had here, so it signs nobody in: sessions are never valid, the login and feed
 * dialogs report an error, and graph requests fail with an IOException.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class Facebook {

    /** Hears how a login or feed dialog ended; called on the main thread. */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookException e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mAppId;
    private String mAccessToken;
    private long mAccessExpires;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    /** Reports an error to the listener: there is no login dialog to show. */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        reportError(listener, "Facebook sign-in is not available");
    }

    /** Nothing to finish, as authorize starts no login activity. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** Reports an error to the listener: there is no dialog to show. */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        reportError(listener, "Facebook dialog '" + action + "' is not available");
    }

    /** Always fails: there is no Facebook server to ask. */
    public String request(String graphPath) throws IOException {
        throw new IOException("Facebook is not available: " + graphPath);
    }

    /** Always false: nobody is signed in. */
    public boolean isSessionValid() {
        return false;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    private static void reportError(final DialogListener listener, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new DialogError(message));
            }
        });
    }
}
