/*
 * Runs a named worker thread for the main message range. It handles messenger unregistration,
 * notification filters and removal, client start-up, IM sync status and profile queries. Most
 * types go straight to CommunicationService. The profile query is answered here from session
 * preferences, and start-up first creates four data helper singletons. Unknown types are logged
 * and dropped.
 */
package com.jaldelor.hookt.service;

import android.os.Bundle;
import android.os.Messenger;

import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.GlobalDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

import javax.net.ssl.SSLException;

public class BackgroundHighPriorityThread extends BaseMessageProcessThread {

    public BackgroundHighPriorityThread(CommunicationService commService) {
        super(commService, GlobalMessage.MAIN_MSG_RANGE_START, GlobalMessage.MAIN_MSG_RANGE_END);
        setName("hookt.bg.highpriority");
    }

    @Override
    public void handleMessage(Messenger client, Bundle data, airGMessage msg) throws SSLException {
        switch (msg.getType()) {
            case GlobalMessage.MAIN_MSG_UNREGISTER_MESSENGER:
                // Only the client messenger is passed; the bundle is not used.
                mCommService.unregisterMessenger(client);
                break;
            case GlobalMessage.MAIN_MSG_SET_NOTIFICATION_FILTER:
                mCommService.setNotificationFilter(client, msg, data);
                break;
            case GlobalMessage.MAIN_MSG_REMOVE_NOTIFICATION:
                // Takes no arguments, so the sender and bundle are ignored.
                mCommService.removeNotifications();
                break;
            case GlobalMessage.MAIN_MSG_START_CLIENT:
                //Instantiate all singletons in the background service thread context.
                GlobalDataHelper.getInstance(mCommService);
                ContactDataHelper.getInstance(mCommService);
                IMSessionsDataHelper.getInstance(mCommService);
                IMMessagesDataHelper.getInstance(mCommService);

                // Runs only after the four helpers above have been obtained.
                mCommService.startClient(client, msg, data);
                break;
            case GlobalMessage.MAIN_MSG_IM_SYNC_STATUS:
                mCommService.replyIMSyncStatus(client, msg, data);
                break;
            case GlobalMessage.MAIN_MSG_GET_PROFILE_INFO:
                // Answered from SessionPreferences instead of by a service call, with the user's
                // IM id under the key hookId plus the display name and photo URI.
                Bundle replyInfo = new Bundle();
                replyInfo.putString("hookId", SessionPreferences.getUserIMId(mCommService));
                replyInfo.putString("display", SessionPreferences.getUserDisplayName(mCommService));
                replyInfo.putString("photoUri", SessionPreferences.getUserProfilePhotoUri(mCommService));

                // The reply is sent with the same type as the request.
                ServiceHelper.replyMessage(mCommService, client, msg.getType(), replyInfo, true, 0);
                break;
            default:
                // Unknown types are logged with this queue's name and otherwise ignored.
                airGLogger.e("Invalid message type " + msg.getType() + " for queue " + getName());
                break;
        }
    }
}
