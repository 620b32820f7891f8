/*
 * Runs a named worker thread that routes each message type in the background-application range of
 * GlobalMessage to the matching CommunicationService operation, passing along the client
 * messenger, the message and its bundle as that operation needs. Two types are handled here
 * instead. The find-friend-and-poll type is split into two messages sent back into the service's
 * main input. The contact Android id scan type starts a separate scan thread, stopping any running
 * one first. Types not listed are logged as errors and dropped.
 */
package com.jaldelor.hookt.service;

import android.os.Bundle;
import android.os.Messenger;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

import javax.net.ssl.SSLException;

public class BackgroundApplicationThread extends BaseMessageProcessThread {

    /**
     * The most recent scan thread, kept so that a new scan request can stop the previous one
     * first.
     */
    private IMContactAndroidIdScanThread mAndroidIdScanThread = null;

    public BackgroundApplicationThread(CommunicationService commService) {
        // Passes the background-application message range bounds to the base class.
        super(commService, GlobalMessage.BG_APP_MSG_RANGE_START, GlobalMessage.BG_APP_MSG_RANGE_END);
        // The thread name also appears in the error log for unknown types.
        setName("hookt.bg.app");
    }

    @Override
    public void handleMessage(Messenger client, Bundle data, airGMessage msg) throws SSLException {
        switch (msg.getType()) {
            case GlobalMessage.BG_APP_MSG_HANDLE_POLL_DATA:
                mCommService.processPollMessage(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_SIGN_UP:
                mCommService.processSignUpRequest(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_SIGN_IN:
                mCommService.signIn(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_START_CONVERSATION:
                mCommService.startConversation(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_DELETE_IM:
                mCommService.deleteConversation(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_CHANGE_PROFILE:
                mCommService.changeProfile(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_UPDATE_CONTACT:
                mCommService.updateContact(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_GET_MY_PROFILE:
                mCommService.getMyProfile(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_GET_OTHER_PROFILE:
                mCommService.getContactProfile(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_BLOCK_CONTACT:
                mCommService.blockContact(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_UNBLOCK_CONTACT:
                mCommService.unblockContact(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_ADD_IM_CONTACT:
                mCommService.addIMContactByContactId(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_DELETE_IM_CONTACT:
                mCommService.deleteIMContact(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_CHANGE_PROFILE_PHOTO:
                mCommService.changeProfilePhoto(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_RESET_IM_ID:
                mCommService.resetIMId(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_ADD_FRIEND_BY_PHONE_EMAIL_HOOKTID:
                mCommService.addIMContactByPhoneEmailHooktcode(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_FIND_FRIEND:
                mCommService.findFriend(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_CHANGE_SESSION_NAME:
                mCommService.changeConversationName(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_CHANGE_PHONE_NUMBER:
                mCommService.changePhoneNumber(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_FIND_FRIEND_START_POLL:
                // Forward the find-friend request, then request a non-forced sync
                AppHelper.forwardMessage(mCommService.getMainMessageIn(), GlobalMessage.BG_APP_MSG_FIND_FRIEND, data);
                // Writes a timestamped trace to the log file as well as a verbose entry under the
                // communication-service debug tag.
                airGLogger.logToFileWithTimeStamp("--BgAppThread: BG_APP_MSG_FIND_FRIEND_START_POLL sends BG_APP_MSG_SYNC none-forece");
                airGLogger.v("############### BG_APP_MSG_FIND_FRIEND_START_POLL, send sync msg (NOT force) ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                
                // A fresh bundle carries only the syncOriginator tag, so the sync request does not
                // inherit the find-friend data.
                Bundle newData = new Bundle();
                newData.putString("syncOriginator", "BG_APP_MSG_FIND_FRIEND_START_POLL");
                AppHelper.forwardMessage(mCommService.getMainMessageIn(), GlobalMessage.BG_APP_MSG_SYNC, newData);

                break;
            case GlobalMessage.BG_APP_MSG_RECOVER_PASSWORD:
                mCommService.recoverPassword(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_CHANGE_PASSWORD:
                mCommService.changePassword(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_GET_PARTICIPANTS_DATA:
                mCommService.downloadParticipantNames(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_SCAN_CONTACT_ANDROID_ID:
                // The client, message and bundle are not used, and no reply is sent from here.
                startAndroidIdScan();
                break;
            case GlobalMessage.BG_APP_MSG_GET_MY_DETAILS:
                mCommService.getMyDetails(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_CHANGE_EMAIL:
                mCommService.changeEmail(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_CONNECT_FACEBOOK:
                mCommService.connectWithFacebook(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_UPDATE_USER_STATUS:
                mCommService.updateStatus(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_SYNC:
                // The sync, viral usage, push-token and push-message cases pass only the bundle,
                // so no client messenger reaches the service for them.
                mCommService.syncData(data);
                break;
            case GlobalMessage.BG_APP_MSG_SEND_VIRAL_USAGE_DATA:
                mCommService.sendViralUsageData(data);
                break;
            case GlobalMessage.BG_APP_MSG_INVITE_ALL_FRIENDS:
                mCommService.sendMassSMS(client, msg, data);
                break;
            case GlobalMessage.BG_APP_MSG_SEND_PUSH_TOKEN:
                mCommService.postPushTokenToServer(data);
                break;
            case GlobalMessage.BG_APP_MSG_HANDLE_PUSH_MESSAGE:
                mCommService.processPushMessage(data);
                break;
            case GlobalMessage.BG_APP_MSG_NOTIFY_SERVER_OFF_LINE:
                // These two calls take no arguments, so any bundle sent with them is ignored.
                mCommService.notifyServerOffline();
                break;
            case GlobalMessage.BG_APP_MSG_VALIDATE_PUSH_STATUS:
                mCommService.validatePushStatus();
                break;
            case GlobalMessage.BG_APP_MSG_GET_GAME_TOKEN:
                // Passes the service itself as the first argument and leaves out the bundle.
                mCommService.getGamesToken(mCommService, client, msg);
                break;
            case GlobalMessage.BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS:
                mCommService.setStatusNotifications(client, msg, data);
                break;
            default:
                // Unknown types are logged with the queue name, and the client gets no reply.
                airGLogger.e("Invalid message type " + msg.getType() + " for queue " + getName());
                break;
        }
    }

    /**
     * Stops a scan that is still running before starting a new one; a null or finished thread is
     * simply replaced.
     */
    private void startAndroidIdScan() {
        if (mAndroidIdScanThread != null) {
            if (mAndroidIdScanThread.isAlive()) {
                mAndroidIdScanThread.terminate();

                try {
                    // Waits up to two seconds for the old thread to end, and the new scan starts
                    // whether or not it has ended.
                    mAndroidIdScanThread.join(2000L);
                } catch (InterruptedException ex) {
                    // An interrupt during the wait is logged, and the new scan still starts.
                    airGLogger.e(ex);
                }
            }
        }

        // A new thread is always created because a finished Thread cannot be started again.
        mAndroidIdScanThread = new IMContactAndroidIdScanThread(mCommService);
        mAndroidIdScanThread.start();
    }
}
