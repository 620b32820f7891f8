package com.jaldelor.hookt.service;

import android.app.Service;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.immessage.IMClientUpdateMessage;
import com.jaldelor.hookt.immessage.IMContactMessage;
import com.jaldelor.hookt.immessage.IMContactSyncMessage;
import com.jaldelor.hookt.immessage.IMGameMessage;
import com.jaldelor.hookt.immessage.IMImageMessage;
import com.jaldelor.hookt.immessage.IMLocationMessage;
import com.jaldelor.hookt.immessage.IMMessage;
import com.jaldelor.hookt.immessage.IMNewFriendMessage;
import com.jaldelor.hookt.immessage.IMPhotoUpdatedMessage;
import com.jaldelor.hookt.immessage.IMPingMessage;
import com.jaldelor.hookt.immessage.IMPresenceMessage;
import com.jaldelor.hookt.immessage.IMProfileUpdatedMessage;
import com.jaldelor.hookt.immessage.IMReadMessage;
import com.jaldelor.hookt.immessage.IMServerMessage;
import com.jaldelor.hookt.immessage.IMServerNotificationMessage;
import com.jaldelor.hookt.immessage.IMSessionMessage;
import com.jaldelor.hookt.immessage.IMStatusMessage;
import com.jaldelor.hookt.immessage.IMStatusToggleSystemMessage;
import com.jaldelor.hookt.immessage.IMStickerMessage;
import com.jaldelor.hookt.immessage.IMSystemMessage;
import com.jaldelor.hookt.immessage.IMTextMessage;
import com.jaldelor.hookt.immessage.IMTypingStatusMessage;
import com.jaldelor.hookt.immessage.IMUnsupportedSessionMessage;
import com.jaldelor.hookt.immessage.IMUserDetailsUpdatedMessage;
import com.jaldelor.hookt.notification.HooktNotificationManager;
import com.jaldelor.hookt.notification.MessageNotification;
import com.jaldelor.hookt.notification.PresenceNotification;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.GetStrangerDetailsAdapter;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.serverapi.PingAdapter;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLException;
import org.json.JSONObject;

/**
 * Service that turns incoming IM messages into stored chat messages, status-bar notifications and
 * in-app broadcasts. It also receives Facebook photo download callbacks through the listener
 * interface.
 */
public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {

    private Dispatcher mDispatch;

    private String mUserId;

    // api token
    private String mApiToken;

    // session id filter for notifications
    private String mNotificationFilter = "";

    private HooktNotificationManager mNotificationMgr;


    /**
     * Image download requests from processIMImageMessage are forwarded to this handler under code
     * 604.
     */
    private final ServiceMainMessengerHandler mMainMessageIn = new ServiceMainMessengerHandler(this);


    /**
     * Typing and read receipts are not chat content. They never enter the notification map, and a
     * missing session is not fetched for them.
     */
    private boolean isPostableMessage(IMSessionMessage imMessage) {
        if (imMessage instanceof IMTypingStatusMessage ||
                imMessage instanceof IMReadMessage) {
            return false;
        }
        return true;
    }

    /**
     * Routes each message by kind. Session messages that are accepted and postable are grouped by
     * conversation id so each session gets one notification. A null list is a no-op. With
     * broadcast false, messages are still stored but nothing is notified.
     */
    public void processIMMessages(ArrayList<IMMessage> messageList,
                                  boolean skipIfSessionIsMissing,
                                  boolean broadcast) throws SSLException {

        if (messageList == null) {
            return;
        }

        int count = messageList.size();
        HashMap<String, ArrayList<IMSessionMessage>> sessionMessageMap = new HashMap<>();

        airGLogger.d(false, "-+-+-+ process messages");

        // walk the list from the end
        for (int i = count - 1; i >= 0; i--) {
            IMMessage imMessage = messageList.get(i);
            if (imMessage == null) {
                continue;
            }

            if (imMessage instanceof IMSessionMessage) {
                IMSessionMessage sessionMessage = (IMSessionMessage) imMessage;
                // A true result is enough to be grouped, including the case where the session is
                // missing and skipped unstored.
                if (processIMSessionMessage(sessionMessage, skipIfSessionIsMissing, true, null)
                        && isPostableMessage(sessionMessage)) {
                    String sessionId = sessionMessage.getConversationId();
                    if (!sessionMessageMap.containsKey(sessionId)) {
                        sessionMessageMap.put(sessionId, new ArrayList<>());
                    }
                    sessionMessageMap.get(sessionId).add(sessionMessage);
                }
            } else if (imMessage instanceof IMSystemMessage) {
                processIMSystemMessage((IMSystemMessage) imMessage);
            } else if (imMessage instanceof IMPingMessage) {
                processIMPingMessage((IMPingMessage) imMessage);
            }
        }

        // System and ping messages were already handled inline above; only session messages are
        // notified here.
        if (broadcast) {
            notifyNewMessages(sessionMessageMap);
        }
    }

    /**
     * Emits one 716 broadcast per session that has messages. Notifications are queued per session
     * and flushed once at the end rather than once per session.
     */
    protected void notifyNewMessages(HashMap<String, ArrayList<IMSessionMessage>> sessionMessageMap) {

        boolean shouldNotify = false;

        for (String sessionId : sessionMessageMap.keySet()) {
            ArrayList<IMSessionMessage> sessionMessageList = sessionMessageMap.get(sessionId);
            if (sessionMessageList == null || sessionMessageList.size() == 0) {
                continue;
            }

            int numSessionMessages = sessionMessageList.size();
            IMSessionMessage lastMessage;

            if (numSessionMessages == 1) {
                lastMessage = sessionMessageList.get(0);
            } else {
                // pick the newer of the first and the last message
                IMSessionMessage msgA = sessionMessageList.get(0);
                IMSessionMessage msgB = sessionMessageList.get(sessionMessageList.size() - 1);
                long msgAPostTime = airGString.parseLong(msgA.getPostDate(), -1L);
                long msgBPostTime = airGString.parseLong(msgB.getPostDate(), -1L);
                if (msgAPostTime < msgBPostTime) {
                    lastMessage = msgB;
                    airGLogger.v("==== use msgB", new String[]{"not"});
                } else {
                    lastMessage = msgA;
                    airGLogger.v("==== use msga", new String[]{"not"});
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("sessionId", sessionId);

            // A null session id (HashMap allows it) skips the notification but still gets the
            // broadcast below.
            if (sessionId != null && !sessionId.equals(mNotificationFilter)) {
                if (lastMessage instanceof IMPresenceMessage) {
                    PresenceNotification notification = new PresenceNotification((IMPresenceMessage) lastMessage);
                    mNotificationMgr.notify(notification);
                } else if (lastMessage.getParticipantName() != null) {
                    // The count lets the notification reflect how many messages arrived for this
                    // session in this batch.
                    MessageNotification notification = new MessageNotification(lastMessage, numSessionMessages);
                    mNotificationMgr.notify(notification);
                } else {
                    airGLogger.d("Ignoring notification from self");
                }
                shouldNotify = true;
            }

            ServiceHelper.broadcastMessage(this, 716, bundle);
        }

        if (shouldNotify) {
            mNotificationMgr.flushNotifications(false);
        }
    }

    /**
     * Synchronized so the duplicate check and the insert cannot interleave between threads. The
     * order of checks is: blocked sender, already-stored id, missing session, participant name,
     * then store. When outputMsgJSONHash is non-null, the message becomes a JSON entry keyed by
     * message id instead of a database row.
     */
    public synchronized boolean processIMSessionMessage(IMSessionMessage imMessage,
                                                        boolean skipIfSessionIsMissing,
                                                        boolean downloadMissingParticipant,
                                                        HashMap<String, JSONObject> outputMsgJSONHash) {

        if (imMessage == null) {
            airGLogger.w("-+-+-+ process a null Message ", null);
            return false;
        }

        airGLogger.d(false, "-+-+-+ process a Message " + imMessage.toString());

        String sessionId = imMessage.getConversationId();
        String messageId = imMessage.getMessageId();
        String participantId = imMessage.getUserId();
        String date = imMessage.getPostDate();

        if (filterBlockedOneToOneMessages(participantId, sessionId)) {
            airGLogger.w("Filtering message id: " + messageId, null);
            return false;
        }

        // Re-delivered messages are dropped here, so replaying a batch does not create duplicates.
        if (IMMessagesDataHelper.getInstance(this).doesMessageExist(messageId)) {
            return false;
        }

        // The cursor is closed in the finally block even on the early returns inside it.
        Cursor conversation = IMSessionsDataHelper.getInstance(this).getConversation(sessionId);
        try {
            // Only postable messages need the session to exist locally. Typing and read messages
            // for unknown sessions fall through.
            if (!conversation.moveToFirst() && isPostableMessage(imMessage)) {
                if (skipIfSessionIsMissing) {
                    airGLogger.d("-+-+-+ skip, session is missing " + sessionId,
                            DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    // Returns true although nothing is stored, so processIMMessages still counts
                    // the message for notification.
                    return true;
                }

                try {
                    if (!getSessionFromServer(sessionId)) {
                        airGLogger.d("-+-+-+ get new session from server failed " + sessionId,
                                DebugConfig.DEBUG_TAG_COMM_SERVICE);
                        return false;
                    }
                } catch (NetworkServiceException e) {
                    airGLogger.d("-+-+-+ get new session from server failed " + sessionId + " "
                            + e.toString(), null);
                    return false;
                } catch (SSLException e) {
                    airGLogger.e(e);
                    return false;
                }
            }
        } finally {
            airGCursor.CloseCursor(conversation);
        }

        // Presence messages skip the participant lookup. A failed lookup leaves the name null,
        // which later suppresses the message notification.
        if (!(imMessage instanceof IMPresenceMessage)) {
            HashMap<String, String> name = new HashMap<>();
            try {
                getParticipantData(sessionId, new String[]{participantId}, name, null, null, true, null,
                        downloadMissingParticipant);
            } catch (NetworkServiceException e) {
                airGLogger.d("-+-+-+ processMessage getParticipantData failed " + sessionId + " "
                        + e.toString(), null);
            } catch (SSLException e) {
                airGLogger.e(e);
            }
            imMessage.setParticipantName(name.get(participantId));
        }

        boolean processed = false;
        boolean unsupportedSessionMessage = false;

        if (imMessage instanceof IMTextMessage) {
            airGLogger.d(false, "IMTextMessage");
            processed = processIMTextMessage((IMTextMessage) imMessage, sessionId, participantId, date,
                    messageId, outputMsgJSONHash);
        } else if (imMessage instanceof IMImageMessage) {
            airGLogger.d(false, "IMImageMessage");
            processed = processIMImageMessage((IMImageMessage) imMessage, sessionId, participantId, date,
                    messageId, outputMsgJSONHash);
        } else if (imMessage instanceof IMStickerMessage) {
            airGLogger.d(false, "IMStickerMessage");
            processed = processIMStickerMessage((IMStickerMessage) imMessage, sessionId, participantId, date,
                    messageId, outputMsgJSONHash);
        } else if (imMessage instanceof IMContactMessage) {
            airGLogger.d(false, "IMContactMessage");
            processed = processIMContactMessage((IMContactMessage) imMessage, sessionId, participantId, date,
                    messageId, outputMsgJSONHash);
        } else if (imMessage instanceof IMLocationMessage) {
            airGLogger.d(false, "IMLocationMessage");
            processed = processIMLocationMessage((IMLocationMessage) imMessage, sessionId, participantId,
                    date, messageId, outputMsgJSONHash);
        } else if (imMessage instanceof IMServerMessage) {
            if (imMessage instanceof IMPresenceMessage) {
                airGLogger.d(false, "IMPresenceMessage");
                processed = processIMPresenceMessage((IMPresenceMessage) imMessage, sessionId, participantId,
                        date, messageId, outputMsgJSONHash);
            } else if (imMessage instanceof IMReadMessage) {
                airGLogger.d(false, "IMReadMessage");
                processed = processIMReadMessage((IMReadMessage) imMessage, sessionId, participantId, date,
                        messageId);
            } else if (imMessage instanceof IMTypingStatusMessage) {
                airGLogger.d(false, "IMTypingStatusMessage");
                // The result is not kept, so typing updates always make this method return false.
                processIMTypingStatusMessage((IMTypingStatusMessage) imMessage, sessionId, participantId, date,
                        messageId);
            } else {
                airGLogger.d(false, "Unhandled IMServerMessage");
                unsupportedSessionMessage = true;
            }
        } else if (imMessage instanceof IMUnsupportedSessionMessage) {
            airGLogger.d(false, "IMUnsupportedSessionMessage");
            unsupportedSessionMessage = true;
        }

        // Unsupported messages are stored as a placeholder with the raw payload so they still show
        // in the conversation.
        if (unsupportedSessionMessage) {
            processed = processIMUnsupportedSessionMessage((IMUnsupportedSessionMessage) imMessage,
                    sessionId, participantId, date, messageId, outputMsgJSONHash);
        } else if (processed && !(imMessage instanceof IMServerMessage)) {
            setLastUseTime();
        }

        return processed;
    }

    /**
     * Returns false for system message types not listed here.
     */
    private boolean processIMSystemMessage(IMSystemMessage imMessage) throws SSLException {

        boolean processed = false;

        if (imMessage instanceof IMClientUpdateMessage) {
            processed = processClientUpdateMessage((IMClientUpdateMessage) imMessage);
        } else if (imMessage instanceof IMStatusMessage) {
            processed = processStatusMessage((IMStatusMessage) imMessage);

        } else if (imMessage instanceof IMServerNotificationMessage) {
            airGLogger.d(false, "IMServerNotificationMessage");
            processed = processIMServerNotificationMessage((IMServerNotificationMessage) imMessage);
        } else if (imMessage instanceof IMContactSyncMessage) {
            airGLogger.d(false, "IMContactSyncMessage");
            processed = processIMContactSyncMessage((IMContactSyncMessage) imMessage);
        } else if (imMessage instanceof IMPhotoUpdatedMessage) {
            airGLogger.d(false, "IMPhotoUpdatedMessage");
            processed = processIMPhotoUpdatedMessage((IMPhotoUpdatedMessage) imMessage);
        } else if (imMessage instanceof IMProfileUpdatedMessage) {
            airGLogger.d(false, "IMProfileUpdatedMessage");
            processed = processIMProfileUpdatedMessage((IMProfileUpdatedMessage) imMessage);
        } else if (imMessage instanceof IMUserDetailsUpdatedMessage) {
            airGLogger.d(false, "IMUserDetailsUpdatedMessage");
            processed = processIMUserDetailsUpdatedMessage((IMUserDetailsUpdatedMessage) imMessage);
        } else if (imMessage instanceof IMNewFriendMessage) {
            airGLogger.d(false, "IMNewFriendMessage");
            processed = processIMNewFriendMessage((IMNewFriendMessage) imMessage);
        } else if (imMessage instanceof IMGameMessage) {
            airGLogger.d(false, "IMGameMessage");
            processed = processIMGameMessage((IMGameMessage) imMessage);
        } else if (imMessage instanceof IMStatusToggleSystemMessage) {
            airGLogger.d(false, "IMStatusToggleMessage");
            processed = processIMStatusToggleMessage((IMStatusToggleSystemMessage) imMessage);
        }

        return processed;
    }

    /**
     * Forwards the ping payload to the server. A null payload or a network or SSL error returns
     * false. The deprecation check runs whatever sendAdapter returned.
     */
    private boolean processIMPingMessage(IMPingMessage imMessage) {

        JSONObject payload = imMessage.getPingPayload();

        if (payload == null) {
            airGLogger.e("Ping payload is null");
            return false;
        }

        PingAdapter pingAdapter = new PingAdapter();
        pingAdapter.setPingPayload(payload);

        try {

            airGLogger.v("--------- processIMPingMessage: " +
                    (new Date(System.currentTimeMillis())).toGMTString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);

            boolean processed = mDispatch.sendAdapter(pingAdapter, mApiToken);

            if (pingAdapter.isDeprecated())
            {
                Bundle b = new Bundle();
                b.putString("nosoupforyou", pingAdapter.getDeprecationMessage());
                // A deprecated client is reported with code -666, with the server's text under
                // "nosoupforyou".
                ServiceHelper.broadcastMessage(this, -666, b);
            }

            return processed;

        } catch (NetworkServiceException ne) {
            airGLogger.e("processIMPingMessage err " + ne.toString(), null);
        } catch (SSLException e) {
            airGLogger.e(e);
        }
        return false;
    }

    /**
     * Does not inspect the message; it only signals listeners with code 746 and always reports
     * success.
     */
    private boolean processIMUnsupportedSystemMessage() {

        ServiceHelper.broadcastMessage(this, 746, null);

        return true;
    }

    /**
     * Unsupported messages ---------------------------
     */
    private boolean processIMUnsupportedSessionMessage(IMUnsupportedSessionMessage imMessage,
                                                       String sessionId,
                                                       String participantId,
                                                       String date,
                                                       String messageId,
                                                       HashMap<String, JSONObject> messagesJSONHash) {

        // The placeholder text is shown to the user, while the raw content is kept alongside it.
        String displayText = airGString.getStringResource(getResources(),
                R.string.unsupported_message);

        String content = imMessage.getRaw();

        boolean read = false;

        // mUserId must be set before messages are processed, or this throws. A message from self
        // is stored with no participant and already marked read. The same rule applies in each
        // handler below.
        if (mUserId.equals(participantId)) {
            participantId = null;
            read = true; // mark my own message as read
        }

        if (messagesJSONHash != null) {
            JSONObject msgJSON = IMMessagesDataHelper.createUnsupportedMessageJSON(displayText, content);
            messagesJSONHash.put(messageId, msgJSON);
        } else {
            IMMessagesDataHelper.getInstance(this).createUnsupportedMessage(
                    sessionId, participantId, date, displayText, content, messageId,
                    IMMessagesDataHelper.MessageSendingState.SENT, read);
        }

        return true;
    }

    private boolean processIMTextMessage(IMTextMessage imMessage,
                                         String sessionId,
                                         String participantId,
                                         String date,
                                         String messageId,
                                         HashMap<String, JSONObject> messagesJSONHash) {

        // URIs in the text are normalized before it is stored or put into the JSON map.
        String content = airGString.normalizeURIs(imMessage.getText());

        // it likely is a message from self
        boolean read = false;
        if (mUserId.equals(participantId)) {
            participantId = null;
            read = true; // mark my own message as read
        }

        if (messagesJSONHash != null) {
            JSONObject msgJSON = IMMessagesDataHelper.createTextMessageJSON(content);
            messagesJSONHash.put(imMessage.getMessageId(), msgJSON);
        } else {
            IMMessagesDataHelper.getInstance(this).createTextMessage(
                    sessionId, participantId, date, content, messageId,
                    IMMessagesDataHelper.MessageSendingState.SENT, read);
        }

        return true;
    }

    private boolean processIMImageMessage(IMImageMessage imMessage,
                                          String sessionId,
                                          String participantId,
                                          String date,
                                          String messageId,
                                          HashMap<String, JSONObject> messagesJSONHash) {

        String photoName = imMessage.getPhotoName();
        // The server is asked for an 800 by 800 rendition of the photo.
        String imageUrl = constructRelativeDownloadImageUrl(GlobalMessage.DownloadImageType.MESSAGE,
                photoName, 800, 800);

        // The message is stored even when no URL could be built; only the download request is
        // skipped.
        if (airGString.isDefined(imageUrl)) {

            // request the image download
            Bundle _bundle = new Bundle();
            _bundle.putString("sessionId", sessionId);
            _bundle.putString("messageId", imMessage.getMessageId());
            _bundle.putString("url", imageUrl);
            // The priority and photo type are sent as enum ordinals, so the receiver must decode
            // them with the same enum order.
            _bundle.putInt("downloadPriority", BackgroundLowPriorityThread.PhotoDownloadPriority.LOW.ordinal());
            _bundle.putInt("downloadPhotoType", GlobalMessage.DownloadImageType.MESSAGE.ordinal());

            AppHelper.forwardMessage(mMainMessageIn, 604, _bundle);
        } else {
            airGLogger.e("processIMImageMessage could not construct image URL");
        }

        // it likely is a message from self
        boolean read = false;
        if (mUserId.equals(participantId)) {
            participantId = null;
            read = true; // mark my own message as read
        }

        if (messagesJSONHash != null) {
            JSONObject msgJSON = IMMessagesDataHelper.createImageMessageJSON(null, imageUrl);
            messagesJSONHash.put(imMessage.getMessageId(), msgJSON);
        } else {
            IMMessagesDataHelper.getInstance(this).createImageMessage(
                    sessionId, participantId, date, null, imageUrl, messageId,
                    IMMessagesDataHelper.MessageSendingState.SENT, read);
        }

        return true;
    }

    private boolean processIMStickerMessage(IMStickerMessage imMessage,
                                            String sessionId,
                                            String participantId,
                                            String date,
                                            String messageId,
                                            HashMap<String, JSONObject> messagesJSONHash) {

        String stickerId = imMessage.getStickerId();

        // TODO: send a message to fetch sticker image URL if it does not exist

        Bundle _bundle = new Bundle();
        _bundle.putString("sessionId", sessionId);
        _bundle.putString("messageId", imMessage.getMessageId());
        _bundle.putString("sticker_id", stickerId);

        // it likely is a message from self
        boolean read = false;
        if (mUserId.equals(participantId)) {
            participantId = null;
            read = true; // mark my own message as read
        }

        if (messagesJSONHash != null) {
            JSONObject msgJSON = IMMessagesDataHelper.createStickerMessageJSON(stickerId);
            messagesJSONHash.put(imMessage.getMessageId(), msgJSON);
        } else {
            IMMessagesDataHelper.getInstance(this).createStickerMessage(
                    sessionId, participantId, date, stickerId, messageId,
                    IMMessagesDataHelper.MessageSendingState.SENT, read);
        }

        return true;
    }

    private boolean processIMContactMessage(IMContactMessage imMessage,
                                            String sessionId,
                                            String participantId,
                                            String date,
                                            String messageId,
                                            HashMap<String, JSONObject> messagesJSONHash) {

        // it likely is a message from self
        boolean read = false;
        if (mUserId.equals(participantId)) {
            participantId = null;
            read = true; // mark my own message as read
        }

        // create the contact message
        String userId = imMessage.getContactId();
        // If the server reports the client as deprecated, this empty name is what gets stored.
        String displayName = "";

        GetStrangerDetailsAdapter getDisplayName = new GetStrangerDetailsAdapter();
        getDisplayName.addId(userId);

        Resources resources = getResources();
        boolean getDisplayNameDone = false;

        try {
            // Blocking network call made while the synchronized caller holds the lock. Network and
            // SSL errors are logged and treated as a failed lookup.
            getDisplayNameDone = mDispatch.sendAdapter(getDisplayName, mApiToken);
        } catch (NetworkServiceException ne) {
            airGLogger.e("processIMContactMessage err " + ne.toString(), null);
        } catch (SSLException e) {
            airGLogger.e(e);
        }

        // A successful lookup that has no name for this id falls back to the platform "unknown"
        // label, as an ordinary failure does.
        if (getDisplayNameDone) {
            displayName = getDisplayName.getNameFor(userId);

            if (displayName == null) {
                displayName = airGString.getStringResource(resources,
                        android.R.string.unknownName);
            }
        } else if (getDisplayName.isDeprecated()) {
            Bundle bundle = new Bundle();
            bundle.putString("nosoupforyou", getDisplayName.getDeprecationMessage());
            ServiceHelper.broadcastMessage(this, -666, bundle);
        } else {
            displayName = airGString.getStringResource(resources,
                    android.R.string.unknownName);
        }

        // The contact message is stored in every branch, so this handler always returns true.
        if (messagesJSONHash != null) {
            JSONObject msgJSON = IMMessagesDataHelper.createContactMessageJSON(userId, displayName);
            messagesJSONHash.put(imMessage.getMessageId(), msgJSON);
        } else {
            IMMessagesDataHelper.getInstance(this).createContactMessage(
                    sessionId, participantId, date, userId, displayName, messageId,
                    IMMessagesDataHelper.MessageSendingState.SENT, read);
        }

        return true;
    }

}
