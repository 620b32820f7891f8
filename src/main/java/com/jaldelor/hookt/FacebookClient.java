package com.jaldelor.hookt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.util.airGLogger;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class FacebookClient 
{
    /**
     * Set to null by releasActivity. Every toast and dialog below reads it, so posting must finish
     * before the release.
     */
    private Context mActivity = null;
    private Facebook mFbClient = null;

    public FacebookClient(Activity activity) 
    {
        mActivity = activity;
    }

    public void releasActivity()
    {
        mActivity = null;
    }

    /**
     * Passes the Facebook auth result to the facebook client.
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void handleFacebookAuthResult(int requestCode, int resultCode, Intent data) 
    {
        airGLogger.d("Result: %d", resultCode);
        // mFbClient is created only in facebookInitPost, so this must come after that call. The
        // request code must match the one passed to authorize there.
        mFbClient.authorizeCallback(requestCode, resultCode, data);
    }

    /**
     * Posts the specified message to Facebook, if and only if the user's Hookt code is available.
     */
    public void facebookPost(String msg) 
    {
        // Posting needs a non-empty Hookt code. A missing code and a null message both show the
        // same failure toast.
        String hooktCode = SessionPreferences.getUserIMId(mActivity);
        if ((hooktCode == null) || (hooktCode.length() == 0)) {
            airGLogger.e("Unable to get user Hookt Code");
            facebookPostFailed();
        }
        else if (msg == null) {
            airGLogger.e("Unable to get string resource 'R.string.postFacebookDefaultMessage'");
            facebookPostFailed();
        }
        else {
            Bundle params = new Bundle();
            params.putString("message", msg);
            // The outcome arrives in FacebookPostListener, not here.
            mFbClient.dialog(mActivity, "stream.publish", params, new FacebookPostListener());
        }
    }

    public void facebookInitPost(Activity activity, String msgToPost)
    {
        // Initialize client and start process of posting to Facebook
        Flurry.startFacebookPost();
        // A new client is built on every post attempt and replaces any earlier one, along with its
        // session.
        mFbClient = new Facebook("YOUR_FACEBOOK_APP_ID");
        // The auth result comes back through the activity's result, using
        // R.integer.request_post_facebook. It must be forwarded to handleFacebookAuthResult, or no
        // listener callback fires.
        mFbClient.authorize(activity, airGConstant.FB_PERMISSIONS, R.integer.request_post_facebook, new FacebookAuthListener(msgToPost));
    }

    /**
     * Sends an alert to the user that the Facebook posting has failed.
     */
    private void facebookPostFailed() 
    {
        Toast.makeText(mActivity, R.string.facebook_failed_try_later, Toast.LENGTH_LONG).show();
    }

    /**
     * FacebookAuthListener
     * <p>
     * Receives events for the process of authorizing with Facebook, these events include onComplete, onCancel, onError
     */
    private class FacebookAuthListener implements Facebook.DialogListener 
    {
        private String mMessageToPost = null;

        /**
         * Constructor
         * @param msgToPost
         */
        public FacebookAuthListener(String msgToPost)
        {
            mMessageToPost = msgToPost;
        }

        @Override
        public void onComplete(Bundle values) {
            // Authorization done, post the message
            airGLogger.d("completed");
            // Posts the message captured when the flow started, not one read at this point.
            facebookPost(mMessageToPost);
        }

        @Override
        public void onFacebookError(FacebookError e) {
            airGLogger.e(e);
            facebookPostFailed();
        }

        @Override
        public void onError(DialogError e) {
            airGLogger.e(e);
            facebookPostFailed();
        }

        @Override
        public void onCancel() {
            // Cancelling only logs. Unlike the error paths, the user sees no toast.
            airGLogger.i("Post to Facebook cancelled.");
        }
    }

    /**
     * FacebookPostListener
     * <p>
     * Receives events related to posting to Facebook complete, cancel, error, performance the following actions:
     * - Displays alert of the status of the posting
     */
    private class FacebookPostListener implements Facebook.DialogListener 
    {
        private final String KEY_POST_ID = "post_id";

        @Override
        public void onComplete(Bundle values) {
            // Parses the Facebook response for the returned PostId; a missing PostId is treated as cancelled.
            String post_id = values.getString(KEY_POST_ID);
            Toast alert;
            if (post_id == null) {
                alert = Toast.makeText(mActivity, R.string.facebook_post_cancelled, Toast.LENGTH_LONG);
            }
            else {
                airGLogger.i("Facebook postId: %s", post_id);
                alert = Toast.makeText(mActivity, R.string.facebook_post_done, Toast.LENGTH_LONG);
            }
            alert.show();
        }

        @Override
        public void onFacebookError(FacebookError e) {
            airGLogger.e(e);
            facebookPostFailed();
        }

        @Override
        public void onError(DialogError e) {
            airGLogger.e(e);
            facebookPostFailed();
        }

        @Override
        public void onCancel() {
            // A cancelled post dialog is only logged, with no toast.
            airGLogger.i("Post to Facebook cancelled.");
        }
    }
}
