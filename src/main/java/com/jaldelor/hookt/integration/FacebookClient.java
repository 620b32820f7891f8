/*
 * Posts a message to Facebook on behalf of an activity. facebookInitPost creates the Facebook
 * client and starts authorization; on success the auth listener calls facebookPost, which opens
 * the stream.publish dialog, and the post listener reports the result with a toast and, on
 * success, usage data. The host activity must pass its activity result to handleFacebookAuthResult
 * so authorization can finish. mBaseActivity is cast to Activity for dialogs and toasts, so the
 * IBaseActivity given must be an Activity and must still be set when those callbacks run.
 */
package com.jaldelor.hookt.integration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.IBaseActivity;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.util.airGLogger;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookException;

/*
 * This class handles activities related to facebook e.g. postings to facebook
 */
public class FacebookClient {
	
	/**
	 * Null until facebookInitPost runs, so handleFacebookAuthResult and facebookPost need that
	 * call first.
	 */
	private Facebook mFbClient;
	
	private IBaseActivity mBaseActivity;
	
	
	public FacebookClient(IBaseActivity baseActivity) {
		this.mBaseActivity = baseActivity;
	}
	
	public void releasActivity() {
		mBaseActivity = null;	
	}

	/**
	 * Hands the activity result to the client so it can complete the authorize flow and call the
	 * FacebookAuthListener.
	 */
	public void handleFacebookAuthResult(int requestCode, int resultCode,
			Intent data) {
		airGLogger.d("Result: %d", resultCode);
		mFbClient.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void facebookPost(String msg) {

		// A null message shows the failure toast without opening any dialog; an empty string is
		// not null and still opens the dialog.
		if (msg == null) {
			airGLogger.e("No facebook post message provided");
			facebookPostFailed();
		} else {
			Bundle params = new Bundle();
			params.putString("message", msg);

			mFbClient.dialog((Activity)mBaseActivity, "stream.publish", params, new FacebookPostListener());
		} 

	}

	public void facebookInitPost(Activity activityParam, String msgToPost) {

		// Each call builds a new client, replacing any earlier one.
		mFbClient = new Facebook("YOUR_FACEBOOK_APP_ID");

		// The resource id itself is the request code, so the host should forward results whose
		// request code equals that id.
		mFbClient.authorize(activityParam, airGConstant.FB_PERMISSIONS,
				R.integer.request_post_facebook, new FacebookAuthListener(msgToPost));

	}

	private class FacebookPostListener implements Facebook.DialogListener {
		private final String KEY_POST_ID = "post_id"; 
		
		private FacebookPostListener() {
		}
		
		/**
		 * A returned post id means the post went through: it is logged, a done toast is shown and
		 * usage data is sent.
		 */
		public void onComplete(Bundle values) {
			String post_id = values.getString(KEY_POST_ID);
			Toast alert;
			if (post_id == null) {
				//User hit cancel
				alert = Toast.makeText(((Activity)mBaseActivity) , R.string.facebook_post_cancelled, Toast.LENGTH_LONG);
			} else {
				airGLogger.i("Facebook postId: %s", post_id);
				alert = Toast.makeText(((Activity)mBaseActivity) , R.string.facebook_post_done, Toast.LENGTH_LONG);
				AppHelper.sendFaceBookUsageData(mBaseActivity.getBaseActivityHelper());
			}
			
			alert.show();
		}

		public void onFacebookError(FacebookException e) {
			airGLogger.e(e);
			facebookPostFailed();
		}

		public void onError(DialogError e) {
			airGLogger.e(e);
			facebookPostFailed();
		}

		/**
		 * Only logs; unlike the error callbacks, no toast is shown.
		 */
		public void onCancel() {
			airGLogger.i("Post to Facebook cancelled.");
		}

	}

	/**
	 * Shared failure path for a null message and for auth or dialog errors.
	 */
	private void facebookPostFailed() {
		Toast alert = Toast.makeText(((Activity)mBaseActivity) , R.string.facebook_failed_try_later, Toast.LENGTH_LONG);
		alert.show();
	}

	private class FacebookAuthListener implements Facebook.DialogListener {
		private String mMessageToPost = null;
		
		public FacebookAuthListener(String msgToPost) {
			mMessageToPost = msgToPost;
		}
		
		public void onComplete(Bundle values) {
			airGLogger.d("completed");
			// Posting starts only after authorization succeeds, using the message kept from
			// facebookInitPost.
			facebookPost(mMessageToPost);
		}

		public void onFacebookError(FacebookException e) {
			airGLogger.e(e);
			facebookPostFailed();
		}

		public void onError(DialogError e) {
			airGLogger.e(e);
			facebookPostFailed();
		}

		public void onCancel() {
			airGLogger.i("Post to Facebook cancelled.");
		}

	}

	
}
