/*
 * Turns each incoming Message into an airGMessage parsed from its data bundle and dispatches on
 * the message's what value, acting on the activity and helper given at construction. Most cases
 * act only when the parsed message reports success; they close progress or sync dialogs and show
 * dialogs, toasts or the sign-out flow. Sync start and sync done messages are also forwarded to
 * the activity when it implements IBaseActivity. Unknown types go to the base Handler.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

// Fallback handler for common incoming messages.
// This handler will handle any BaseActivity screen
// common incoming messages, and in some cases pass the message back to screens
// for more specific message handling that's implemented by the specific screen.
public class CommonIncomingHandler extends Handler {
	
	private Activity mActivity;
	private BaseActivityHelper mBaseActivityHelper;
	
	public CommonIncomingHandler(BaseActivityHelper baseActivityHelper, Activity activity) {	
		mBaseActivityHelper = baseActivityHelper;
		mActivity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {					
	
		Bundle messageData = msg.getData();
		airGMessage message = airGMessage.parse(messageData);
		
		switch (msg.what) {				
			
			case 9: {
			
				if (message.isSuccess()) {

					// Short pause before handling the sign out result
					try {
						// Sleeps 200 ms on whatever thread this handler runs on before the
						// sign-out result is handled; an interruption is ignored.
						Thread.sleep(200);
					} catch (final Exception e) {}
					
					AppHelper.handleSignOutResult(mActivity);
				}			
				
				break;
			}
			
			case 729: {
				
				if (message.isSuccess()) {
					
					mBaseActivityHelper.hideProgressDialog();
					
					AppHelper.handleSignOutResult(mActivity);
				}
				
				break;
			}
						
			// On success the update dialog is shown, and with no break control falls into the 747
			// case and also posts the client update notification. On failure it breaks out before
			// that.
			case 746: {			
					
				if (message.isSuccess()) {				
					
					AppHelper.showUpdateDialog(mActivity);
				}
				else {
					break;
				}
				
			}
			
			case 747: {
												
				AppHelper.showClientUpdateNotification(mActivity, msg.getData());
				
				break;
			}
			
			case 730: {
				if (message.isSuccess()) {
					mBaseActivityHelper.hideSyncDialog();
					airGLogger.d(false, "***last sync done time ");
								
					// Only activities implementing IBaseActivity receive the done callback; others
					// just get the sync dialog hidden.
					if (mActivity instanceof IBaseActivity) {
						((IBaseActivity)mActivity).onDataSyncDoneMessage(messageData);
					}
					
				}
				
				break;
			}
			
			case 10: {	
				
				if (message.isSuccess()) {					
					airGLogger.d(false, "***MSG_IM_SYNC_STATUS ");
					
					// Without the inSync key the dialog is left as it is, but the activity below
					// is still told that a sync started.
					if (messageData.containsKey("inSync")) {
						
						boolean inSync = messageData.getBoolean("inSync");
						
						if (inSync) {
							String displayText = mActivity.getResources().getString(R.string.syncing_data);
							
						    mBaseActivityHelper.showSyncDialog(mActivity, displayText);
						}
						else {
							//Just in case hide if previously shown
							mBaseActivityHelper.hideSyncDialog();
							airGLogger.d(false, "***MSG_IM_SYNC_STATUS NOT in Sync");
						}
					}	
					if (mActivity instanceof IBaseActivity) {
						((IBaseActivity)mActivity).onDataSyncStartMessage(messageData);
					}
				}	
				
				break;
			}
			
			case 909: {
				
				Toast toast = Toast.makeText(mActivity, R.string.sync_failed, Toast.LENGTH_LONG);
				toast.show();
				
				break;
			}
			
			case -2: {	
				
				if (message.isSuccess()) {
				
					mBaseActivityHelper.hideProgressDialog();							
					String errorMessage = mActivity.getResources().getString(R.string.service_error);
					
					if (airGConfig.Debug()) {
						// In debug builds the service's own error text is appended on a new line;
						// a missing key appends the text "null".
						errorMessage += "\n" + messageData.getString("serviceError");
					}
				
					airGDialog.buildSimpleDialog(mActivity, (String)null,  errorMessage, true, true);
				}
				
				break;						
			}		
			
			case 733: {					
				
				if (message.isSuccess()) {
				
					mBaseActivityHelper.hideProgressDialog();
							
					mBaseActivityHelper.showNetworkErrorDialog();
				}
				
				break;
				
			}
						
			case 908: {
									
				mBaseActivityHelper.hideProgressDialog();
				
				int smsStatus = messageData.getInt("smsStatus");
				
				// smsStatus is passed to Toast.makeText's resource-id overload, so it must hold a
				// string resource id rather than a number to display.
				Toast.makeText(mActivity.getApplicationContext(), smsStatus, Toast.LENGTH_SHORT).show();
							
				// Only the mass-invite screen closes after the result; other screens stay open.
				if (mActivity instanceof MassInviteListScreen) {
															
					mActivity.finish();
				}
								
				break;
			}	
			
			default: {
				
				super.handleMessage(msg);
				
				break;
			
			}
		}
		
	}
	
}
