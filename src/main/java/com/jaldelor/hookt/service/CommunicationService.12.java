package com.jaldelor.hookt.service;

import android.app.Service;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.c2dm.C2DMHandler;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.provider.AndroidContactProvider;
import com.jaldelor.hookt.serverapi.BaseServerAPIAdapter;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.GamesAuthenticationAdapter;
import com.jaldelor.hookt.serverapi.GetPUSHStatusAdapter;
import com.jaldelor.hookt.serverapi.HideStatusNotificationAdapter;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.serverapi.ServerSMSAdapter;
import com.jaldelor.hookt.serverapi.ShowStatusNotificationAdapter;
import com.jaldelor.hookt.serverapi.UpdateNotificationAdapter;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGPhoneNumber;
import com.jaldelor.hookt.util.airGString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLException;

public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {

	StorageManager mStorageManager = null;

	private String mTube;
	private String mApiToken;
	private String mUserId;
	private boolean mShutDown = false;
	private Dispatcher mDispatch;

	private final ServiceMainMessengerHandler mMainMessageIn = new ServiceMainMessengerHandler(this);

	private Timer mSyncBackoffTimer = null;

	private SyncBackOffTimerTask mSyncBackoffTimerTask = null;

	private long mLastContactScanTime = 0;

	private class ContactObserverHandler extends ContentObserver {

		public ContactObserverHandler(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// rescan at most once a day
			if ((System.currentTimeMillis() - mLastContactScanTime) > 86400000) {

				airGLogger.v("------ContactObserverHandler start scan contact", DebugConfig.DEBUG_TAG_FIND_FRIEND);
				AppHelper.forwardMessage(mMainMessageIn, 324, null);
				if (hasNetworkService()) {
					AppHelper.forwardMessage(getMainMessageIn(), 607, null);
					// The scan time is stamped only when network service is available, so a change
					// seen offline leaves the window open and the next change tries again.
					setLastCountactScanTime(System.currentTimeMillis());
				} else {
					airGLogger.v("------ContactObserverHandler has no network service, skip contact scan ", DebugConfig.DEBUG_TAG_FIND_FRIEND);
				}
			} else {
				airGLogger.v("------ContactObserverHandler skip contact scan ", DebugConfig.DEBUG_TAG_FIND_FRIEND);
			}
		}

	}

	private class DeleteAccountThread extends Thread {
		private boolean mKickedOut = false;

		public DeleteAccountThread(boolean kickedOut) {
			super();
			mKickedOut = kickedOut;
		}

		@Override
		public void run() {
			// keep the credentials for deleting the tube afterwards
			String oldTube = mTube;
			String oldApiToken = mApiToken;
			// The flag is set first, then both the timer and its task are cancelled, so no forced
			// sync fires during teardown.
			mShutDown = true;

			if (mSyncBackoffTimer != null)
				mSyncBackoffTimer.cancel();
			
			if (mSyncBackoffTimerTask != null)
				mSyncBackoffTimerTask.cancel();

			airGLogger.d("**** Start delAcc thread ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			try {
				shutDownConnectionStopThreads();
				waitForThreadsFinishing();
			} finally {
				deleteAccountData();

				// set sign out flag
				if (mKickedOut == false)
					AppHelper.rememberSignedOut(CommunicationService.this);

				reset();

				airGLogger.d("**** Sendback MSG_SIGN_OUT ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				Bundle data = new Bundle();
				data.putBoolean("authError", mKickedOut);
				ServiceHelper.broadcastMessage(CommunicationService.this, -9, data);

				// deleting tube would be the last thing that happens
				DeleteTubeThread deleteTubeThread = new DeleteTubeThread(mDispatch, oldTube, oldApiToken);
				deleteTubeThread.start();
			}
		}

	}

	private class SyncBackOffTimerTask extends TimerTask {
		private long mInterval = 0;

		public SyncBackOffTimerTask(long backOffInterval) {
			super();
			mInterval = backOffInterval;
		}

		public long getInterval() {
			return mInterval;
		}

		@Override
		public void run() {
			Bundle data = new Bundle();
			// The interval goes out with every fired sync, and forceSync is always true for this
			// originator.
			data.putLong("syncBackoffInterval", mInterval);
			data.putBoolean("forceSync", true);
			data.putString("syncOriginator", "SyncBackOffTimerTask");
			airGLogger.v("################ SyncBackOffTimerTask, send sync message (force)", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			AppHelper.forwardMessage(getMainMessageIn(), 329, data);

			airGLogger.v(">>> Sync backoff timer fired", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logToFileWithTimeStamp("--SyncBackOffTimerTask: Sync backoff timer fired BG_APP_MSG_SYNC");
		}
	}

	private void sendSyncMessageOnNetworkConnected(boolean forceSync) {
		Bundle data = new Bundle();

		data.putString("syncOriginator", "NetworkListener");
		// The forceSync key is added only when true, so a receiver reading it with a false default
		// sees a missing key as not forced.
		if (forceSync) {
			data.putBoolean("forceSync", true);
		}

		airGLogger.logToFileWithTimeStamp("--CommServ: sendSyncMessage BG_APP_MSG_SYNC");

		// sync with the server
		AppHelper.forwardMessage(getMainMessageIn(), 329, data);

		// retry registering push
		if (isLoggedIn()) {
			// Push registration is retried only for a logged-in user whose token has never been
			// posted.
			if (airGString.isDefined(SessionPreferences.getPostedC2DMId(this)) == false) {
				airGLogger.d("sendSyncMessageOnNetworkConnected call backoffRetryPost", DebugConfig.DEBUG_TAG_COMM_SERVICE);
				C2DMHandler.backoffRetryPost(this, true);
			}
		}
	}

	@Override
	public void onFacebookProfilePicDownloaded(String localUri) {
		// go in if user has not yet changed profile pic
		if (mStorageManager.getProfileImageUri(mUserId) == null) {
			Bundle params = new Bundle();
			params.putString("photoUri", localUri);

			try {
				// No messenger or message is passed; only photoUri is supplied. Any failure is
				// logged and dropped.
				changeProfilePhoto(null, null, params);
			} catch (Exception e) {
				airGLogger.e(e);
			}
		}
	}

	/**
	 * Returns the API token.
	 * 
	 * @return the API token
	 */
	public String getApiToken() {
		return mApiToken;
	}

	public void sendMassSMS(Messenger messenger, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		String inviteString = messageData.getString("message");
		HashMap<String, AndroidContact> androidContactsHash = AndroidContactProvider.quickLoadContacts(this, true,
				AndroidContactProvider.AndroidContactLoadType.MOBILE_ONLY, false);
		boolean messageResponseSuccess = false;
		int messageResponseCode = 0;
		// With no mobile contacts, no request is sent and the reply carries the no-friends code.
		if (androidContactsHash.size() > 0) {
			ArrayList<String> phonenumbers = new ArrayList<String>();
			for (AndroidContact ac : androidContactsHash.values()) {
				// Every number of every contact is normalized and sent in a single request.
				for (String number : ac.getPhoneList()) {
					phonenumbers.add(airGPhoneNumber.normalize(this, number));
				}
			}
			ServerSMSAdapter sms = new ServerSMSAdapter(mUserId, inviteString, phonenumbers);
			if (mDispatch.sendAdapter(sms, mApiToken)) {
				messageResponseSuccess = true;
			} else {
                // On a deprecated response the reply is unsuccessful with code 0, and the
                // deprecation message is broadcast instead of the invite-failed code.
                if (sms.isDeprecated()) {
                    final Bundle b = new Bundle();
                    b.putString("nosoupforyou", sms.getDeprecationMessage());
                    ServiceHelper.broadcastMessage(this, -666, b);
                } else {
                    airGLogger.e("Unable to send mass SMS");
                    messageResponseCode = R.integer.result_invite_failed;
                }
			}
		} else {
			messageResponseCode = R.integer.message_response_code_invite_all_no_friends;
		}
		// A reply is always sent, whatever the outcome.
		ServiceHelper.replyMessage(this, messenger, message.getType(), null, messageResponseSuccess, messageResponseCode);
	}

	public void postPushTokenToServer(Bundle data) {
		String c2dmid = data.getString("c2dm_id");
		if (!airGString.isDefined(c2dmid)) {
			// not in msg params, try to get from prefs
			airGLogger.d("postPushTokenToServer: token is not from msg, try pref", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			c2dmid = SessionPreferences.getC2DMId(this);
		}

		if (!airGString.isDefined(c2dmid)) {
			airGLogger.d("postPushTokenToServer: token is not defined", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}

		// don't post same push token again
		String ctimems = SessionPreferences.getPostedC2DMId(this);
		// c2dmid is defined here, so equals is called on a non-null value even when nothing has
		// been posted yet.
		if (c2dmid.equals(ctimems)) {
			airGLogger.d("postPushTokenToServer: token was already sent", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}

		boolean pushFail = false;

		UpdateNotificationAdapter pushAdapter = new UpdateNotificationAdapter(true, c2dmid);
		try {
			if (this.mDispatch.sendAdapter(pushAdapter, this.mApiToken))
				;
			{
			}

			// The outcome is judged by isSuccess() alone, not by the sendAdapter return value.
			pushFail = !pushAdapter.isSuccess();

		} catch (SSLException ex) {
			airGLogger.e(ex);
			pushFail = true;
		}

        if (pushAdapter.isDeprecated()) {
            final Bundle b = new Bundle();
            b.putString("nosoupforyou", pushAdapter.getDeprecationMessage());
            ServiceHelper.broadcastMessage(this, -666, b);
        }

		airGLogger.logToInternalDebugFile(this, "postPushTokenToServer failed=" + pushFail);

		if (pushFail) {
			airGLogger.e("postPushTokenToServer failed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			C2DMHandler.backoffRetryPost(this, false);
		} else {
			airGLogger.d("postPushTokenToServer succeeded ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			// Recording the posted id makes the equality check above skip reposting the same
			// token, and the post backoff goes back to 4000.
			SessionPreferences.setPostedC2DMId(this, c2dmid);
			SessionPreferences.setC2DMPostBackoff(this, 4000L);
		}
	}

	public void validatePushStatus() {
		// C2DM needs SDK level 8 or higher, so older devices skip the check.
		if (airGAndroidOS.ANDROID_SDK_VERSION < 8) {
			airGLogger.v("validatePushStatus: This version does not support c2dm v=" + airGAndroidOS.ANDROID_SDK_VERSION,
					DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}

		airGLogger.logToInternalDebugFile(this, ">>> validatePushStatus is called >>>>>");

		String myc2dmid = SessionPreferences.getC2DMId(this);
		if (!airGString.isDefined(myc2dmid)) {
			// no push id, give up. account mgr listener should handle it
			airGLogger.v(">>> validatePushStatus c2dmid is NULL. Give up. AccountMgr listener should handle it", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			return;
		}
		// Checks run in order: a token must exist, must have been posted, and only then is the
		// server asked.
		if (SessionPreferences.hasPostedC2DMId(this) == false) {
			// push id is not posted, retry post first
			AppHelper.forwardMessage(mMainMessageIn, 332, null);
			airGLogger.v(">>> validatePushStatus c2dmid is not posed, retry post first.", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			airGLogger.logToInternalDebugFile(this, ">>> validatePushStatus c2dmid is not posed, retry post first.");
			return;
		}

		boolean needValidateRegistrationId = false;

		GetPUSHStatusAdapter getPushAdapter = new GetPUSHStatusAdapter();
		try {
			if (mDispatch.sendAdapter(getPushAdapter, this.mApiToken)) {
				if (getPushAdapter.isSuccess()) {
					SessionPreferences.setPushStatusCheckFailed(this, false);

					// Re-registration is needed when the server reports push disabled or holds an
					// id other than the posted one.
					needValidateRegistrationId = !getPushAdapter.isPushEnabled();

					if (!needValidateRegistrationId) {
						String postedPushToken = SessionPreferences.getPostedC2DMId(this);
						if (!getPushAdapter.getC2DMRegistrationId().equals(postedPushToken))
							needValidateRegistrationId = true;
					}

					if (needValidateRegistrationId) {
						airGLogger.logToInternalDebugFile(this, "we need to reregister c2dmId");
						// Time since the id was received, e.g. received at 1,000,000 and now
						// 1,360,000 gives 360,000 ms.
						long invalidAfterRegistrationMS = System.currentTimeMillis() - SessionPreferences.getC2DMIdReceivedTime(this);
						Flurry.sessionStart(this);
						Flurry.pushTokenInvalid(invalidAfterRegistrationMS);
						Flurry.sessionEnd(this);

						// Old C2DM data is cleared before registering again. If registration
						// cannot start, polling takes over.
						SessionPreferences.clearC2DMData(this);
						if (!C2DMHandler.registerC2DM(this))
							startPollThread(true);
					} else {
						airGLogger.logToInternalDebugFile(this, "validatePushStatus passed");
						airGLogger.v("validatePushStatus passed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
					}
				} else {
					airGLogger.logToInternalDebugFile(this, "GetPUSHStatusAdapter failed");
					SessionPreferences.setPushStatusCheckFailed(this, true);
				}
			} else {
                if (getPushAdapter.isDeprecated()) {
                    final Bundle b = new Bundle();
                    b.putString("nosoupforyou", getPushAdapter.getDeprecationMessage());
                    ServiceHelper.broadcastMessage(this, -666, b);
                }
                airGLogger.logToInternalDebugFile(this, "GetPUSHStatusAdapter failed");
                SessionPreferences.setPushStatusCheckFailed(this, true);
            }
		} catch (Exception e) {
			airGLogger.e(e);
			airGLogger.logToInternalDebugFile(this, ">>> validatePushStatus err " + e.toString());
		}
	}

	public void getGamesToken(CommunicationService commServ, Messenger messenger, airGMessage message) throws SSLException {
		GamesAuthenticationAdapter gamesAdapter = new GamesAuthenticationAdapter();
		Bundle data = new Bundle();
		// The reply is always marked successful with code 0. On failure the bundle has no "token"
		// key, so callers must check for it.
		if (mDispatch.sendAdapter(gamesAdapter, mApiToken)) {
			data.putString("token", gamesAdapter.getToken());
		} else if (gamesAdapter.isDeprecated()) {
            final Bundle b = new Bundle();
            b.putString("nosoupforyou", gamesAdapter.getDeprecationMessage());
            ServiceHelper.broadcastMessage(this, -666, b);
        }
		ServiceHelper.replyMessage(commServ, messenger, message.getType(), data, true, 0);
	}

	public void setStatusNotifications(Messenger messenger, airGMessage message, Bundle messageData) throws NetworkServiceException, SSLException {
		String contactId = messageData.getString("contactId");
		boolean showNotifications = messageData.getBoolean("statusNotifications", false);
		boolean messageResponseSuccess = false;
		int messageResponseCode;
		// A null contactId applies the change to all contacts. The failure code is picked here and
		// replaced by the generic code only on success.
		if (contactId == null) {
			messageResponseCode = R.integer.message_response_code_status_mute_all_failed;
		} else {
			messageResponseCode = R.integer.message_response_code_status_mute_change_failed;
		}
		BaseServerAPIAdapter adapter;
		Bundle messageResponseData = null;
		if (showNotifications) {
			adapter = new ShowStatusNotificationAdapter(mUserId, contactId);
		} else {
			adapter = new HideStatusNotificationAdapter(mUserId, contactId);
		}
		if (mDispatch.sendAdapter(adapter, mApiToken)) {
			// The local contact data changes only after the server accepts the request.
			ContactDataHelper.getInstance(this).updateStatusNotifications(contactId, showNotifications);
			messageResponseData = new Bundle();
			messageResponseData.putBoolean("statusNotifications", showNotifications);
			messageResponseData.putString("contactId", contactId);
			messageResponseSuccess = true;
			messageResponseCode = R.integer.message_response_code_generic;
			if (contactId == null) {
				// The toast is shown only for the all-contacts case. It is wrapped because
				// Toast.makeText throws on a thread without a Looper.
				try {
					Toast.makeText(this, R.string.status_mute_all_complete, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					airGLogger.d("Couldn't toast on mute all complete");
				}
			}
		} else {
            if (adapter.isDeprecated()) {
                final Bundle b = new Bundle();
                b.putString("nosoupforyou", adapter.getDeprecationMessage());
                ServiceHelper.broadcastMessage(this, -666, b);
            }
			if (contactId == null) {
				try {
					Toast.makeText(this, R.string.status_mute_all_failed, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					airGLogger.d("Couldn't toast on mute all failure");
				}
			}
		}
		ServiceHelper.replyMessage(this, messenger, message.getType(), messageResponseData, messageResponseSuccess, messageResponseCode);
	}

}
