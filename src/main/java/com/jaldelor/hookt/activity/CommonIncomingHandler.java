package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

/**
 * Handles service messages shared by all activities. The message type is in msg.what and the
 * payload is in its data bundle.
 */
public class CommonIncomingHandler extends Handler {

	private Activity mActivity = null;
	private BaseActivityHelper mBaseActivityHelper = null;

	public CommonIncomingHandler(BaseActivityHelper baseActivityHelper, Activity activity) {
		mBaseActivityHelper = baseActivityHelper;
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {


		Bundle messageData = msg.getData();
		airGMessage message = airGMessage.parse (messageData);

		switch (msg.what) {
		// This client version is no longer supported
		case -666:
			airGLogger.i("The old Hookt is gone. Upgrade to the new one (or NO SOUP FOR YOU!).");
			// Stores the server-supplied value, disconnects the account through sign-out (-9) and
			// shows the upgrade screen.
			DevicePreferences.setNoSoupForYou(mActivity, msg.getData().getString("nosoupforyou"));
			
			// Disconnect account
			AppHelper.sendIntentMessageToCommService(mActivity, null, -9);
			mBaseActivityHelper.showUpgradeScreen();
			break;
			
		// Sign out result
		case GlobalMessage.MSG_SIGN_OUT:
			if (message.isSuccess()) {
				// authError defaults to false when the key is absent.
				AppHelper.handleSignOutResult(mActivity, messageData.getBoolean("authError", false));
			}
			mBaseActivityHelper.hideProgressDialog();
			break;
		// Service error
		case GlobalMessage.MSG_SERVICE_ERROR:
			if (message.isSuccess()) {
				mBaseActivityHelper.hideProgressDialog();

				String errorStr = mActivity.getResources().getString(R.string.service_error);
				// Raw service error detail is appended only in debug builds.
				if (airGConfig.Debug())
				{
					errorStr += "\n" + messageData.getString("serviceError");
				}

				airGDialog.buildSimpleDialog(mActivity, null, errorStr, true, true);
			}
			break;		
		// No break: after the update dialog, handling continues into the sync status case below.
		case GlobalMessage.MSG_UNSUPPORTED_SYSTEM_MESSAGE:
			// Check to see if the user is running an out of date version.
			if (message.isSuccess()) 
			{
				AppHelper.showUpdateDialog(mActivity);
			}

		case GlobalMessage.MAIN_MSG_IM_SYNC_STATUS:
			// if we know we are in sync then paint the sync indicator.
			// see if we are in sync.

			if (message.isSuccess()) 
			{
				airGLogger.d(false, "***MSG_IM_SYNC_STATUS ");	

				// Without an inSync key the indicator is left as it is.
				if (messageData.containsKey("inSync"))
				{
					boolean inSyn = messageData.getBoolean("inSync");
					if (inSyn)
					{
						mBaseActivityHelper.showSyncIndicator();					
					}
					else 
					{
						mBaseActivityHelper.hideSyncIndicator();
						airGLogger.d(false, "***MSG_IM_SYNC_STATUS NOT in Sync");	
					}
				}

				if (mActivity instanceof IBaseActivity) 
				{
					((IBaseActivity) mActivity).onDataSyncStartMessage(messageData);
				}
			}
			break;

		case GlobalMessage.MSG_SYNC_COMPLETE:
			if (message.isSuccess()) 
			{
				// A sync is done: hide the sync indicator and notify the activity.

				mBaseActivityHelper.hideSyncIndicator();
				airGLogger.d(false, "***last sync done time ");			
				if (mActivity instanceof IBaseActivity) 
				{
					((IBaseActivity) mActivity).onDataSyncDoneMessage(messageData);
				}

			}
			break;
		case GlobalMessage.MSG_LOGIN_CHECK_FAILED:
			if (message.isSuccess()) 
			{
				AppHelper.handleSignOutResult(mActivity, false);
			}
			mBaseActivityHelper.hideProgressDialog();
			break;
		// Signing out
		case GlobalMessage.MSG_IS_SIGNING_OUT:
			mBaseActivityHelper.hideProgressDialog();
			// The new progress dialog is keyed MSG_SIGN_OUT, the sign-out message type.
			mBaseActivityHelper.showProgressDialog(R.string.signing_out, GlobalMessage.MSG_SIGN_OUT);
			break;
		// Network error
		case GlobalMessage.MSG_NO_NETWORK_CONNECTION:
			if (message.isSuccess()) 
			{
				mBaseActivityHelper.hideProgressDialog();
				mBaseActivityHelper.showNetworkErrorDialog();
				if (mActivity instanceof Start) 
				{
					((Start)mActivity).showControls();
				}
			}
			break;
		// SMS sent
		case GlobalMessage.MSG_SMS_SEND_DONE:
			mBaseActivityHelper.hideProgressDialog();
			// smsStatus holds a string resource id, which is shown as the toast text.
			int smsMessageResId = messageData.getInt("smsStatus");
			Toast.makeText(mActivity.getApplicationContext(), smsMessageResId, Toast.LENGTH_SHORT).show();
			if (mActivity instanceof MassInviteList) {
				mActivity.finish();
			}
			// Hides both the general progress dialog and the one keyed MSG_SMS_SEND_DONE.
			mBaseActivityHelper.hideProgressDialog(GlobalMessage.MSG_SMS_SEND_DONE);
			break;
		// Sync failed
		case GlobalMessage.MSG_DATA_SYNC_FAILED:
			Toast.makeText(mActivity, R.string.sync_failed, Toast.LENGTH_LONG).show();
			break;
		default:
			super.handleMessage(msg);
			break;
		}

	}
}
