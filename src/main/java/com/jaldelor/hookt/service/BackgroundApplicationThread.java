package com.jaldelor.hookt.service;

import android.os.Bundle;
import android.os.Messenger;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

import javax.net.ssl.SSLException;

/**
 * Dispatches application-level requests to CommunicationService, one message type per operation.
 */
public class BackgroundApplicationThread extends BaseMessageProcessThread {

    private IMContactAndroidIdScanThread mAndroidIdScanThread = null;

    public BackgroundApplicationThread(CommunicationService commService) {
        // Passes the range 300–599 to the base; this switch handles types 301–337.
        super(commService, 300, 599);
        setName("hookt.bg.app");
    }

    @Override
    public void handleMessage(Messenger client, Bundle data, airGMessage msg) throws SSLException {
        switch (msg.getType()) {
            case 301:
                mCommService.processPollMessage(client, msg, data);
                break;
            case 302:
                mCommService.processSignUpRequest(client, msg, data);
                break;
            case 303:
                mCommService.signIn(client, msg, data);
                break;
            case 304:
                mCommService.startConversation(client, msg, data);
                break;
            case 305:
                mCommService.deleteConversation(client, msg, data);
                break;
            case 306:
                mCommService.changeProfile(client, msg, data);
                break;
            case 307:
                mCommService.updateContact(client, msg, data);
                break;
            case 308:
                mCommService.getMyProfile(client, msg, data);
                break;
            case 309:
                mCommService.getContactProfile(client, msg, data);
                break;
            case 310:
                mCommService.blockContact(client, msg, data);
                break;
            case 311:
                mCommService.unblockContact(client, msg, data);
                break;
            case 312:
                mCommService.addIMContactByContactId(client, msg, data);
                break;
            case 313:
                mCommService.deleteIMContact(client, msg, data);
                break;
            case 314:
                mCommService.changeProfilePhoto(client, msg, data);
                break;
            case 315:
                mCommService.resetIMId(client, msg, data);
                break;
            case 316:
                mCommService.addIMContactByPhoneEmailHooktcode(client, msg, data);
                break;
            case 317:
                mCommService.findFriend(client, msg, data);
                break;
            case 318:
                mCommService.changeConversationName(client, msg, data);
                break;
            case 319:
                mCommService.changePhoneNumber(client, msg, data);
                break;
            case 320:
                // Forward the find-friend request, then request a non-forced sync
                AppHelper.forwardMessage(mCommService.getMainMessageIn(), 317, data);
                airGLogger.logToFileWithTimeStamp("--BgAppThread: BG_APP_MSG_FIND_FRIEND_START_POLL sends BG_APP_MSG_SYNC none-forece");
                airGLogger.v("############### BG_APP_MSG_FIND_FRIEND_START_POLL, send sync msg (NOT force) ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                
                // Both steps are sent as new messages, 317 and then 329, and this thread handles
                // both types. The originator tag lets the sync be traced back to this path.
                Bundle newData = new Bundle();
                newData.putString("syncOriginator", "BG_APP_MSG_FIND_FRIEND_START_POLL");
                AppHelper.forwardMessage(mCommService.getMainMessageIn(), 329, newData);

                break;
            case 321:
                mCommService.recoverPassword(client, msg, data);
                break;
            case 322:
                mCommService.changePassword(client, msg, data);
                break;
            case 323:
                mCommService.downloadParticipantNames(client, msg, data);
                break;
            case 324:
                // Restarts the scan instead of running a second one alongside.
                startAndroidIdScan();
                break;
            case 325:
                mCommService.getMyDetails(client, msg, data);
                break;
            case 326:
                mCommService.changeEmail(client, msg, data);
                break;
            case 327:
                mCommService.connectWithFacebook(client, msg, data);
                break;
            case 328:
                mCommService.updateStatus(client, msg, data);
                break;
            case 329:
                mCommService.syncData(data);
                break;
            case 330:
                mCommService.sendViralUsageData(data);
                break;
            case 331:
                mCommService.sendMassSMS(client, msg, data);
                break;
            case 332:
                mCommService.postPushTokenToServer(data);
                break;
            case 333:
                mCommService.processPushMessage(data);
                break;
            case 334:
                mCommService.notifyServerOffline();
                break;
            case 335:
                mCommService.validatePushStatus();
                break;
            case 336:
                mCommService.getGamesToken(mCommService, client, msg);
                break;
            case 337:
                mCommService.setStatusNotifications(client, msg, data);
                break;
            default:
                // Unknown types are logged and otherwise ignored.
                airGLogger.e("Invalid message type " + msg.getType() + " for queue " + getName());
                break;
        }
    }

    /**
     * A running scan is told to stop and given up to 2 s to finish. If it is still alive after
     * that, the new scan starts anyway.
     */
    private void startAndroidIdScan() {
        if (mAndroidIdScanThread != null) {
            if (mAndroidIdScanThread.isAlive()) {
                mAndroidIdScanThread.terminate();

                try {
                    mAndroidIdScanThread.join(2000L);
                } catch (InterruptedException ex) {
                    // An interrupt only cuts the wait short; the new scan still starts.
                    airGLogger.e(ex);
                }
            }
        }

        // A fresh thread is needed each time because a Thread cannot be started twice.
        mAndroidIdScanThread = new IMContactAndroidIdScanThread(mCommService);
        mAndroidIdScanThread.start();
    }
}
