package com.jaldelor.hookt.service;

import android.app.Service;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.activity.Conversation;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.immessage.IMClientUpdateMessage;
import com.jaldelor.hookt.immessage.IMContactSyncMessage;
import com.jaldelor.hookt.immessage.IMGameMessage;
import com.jaldelor.hookt.immessage.IMLocationMessage;
import com.jaldelor.hookt.immessage.IMNewFriendMessage;
import com.jaldelor.hookt.immessage.IMPhotoUpdatedMessage;
import com.jaldelor.hookt.immessage.IMPresenceMessage;
import com.jaldelor.hookt.immessage.IMProfileUpdatedMessage;
import com.jaldelor.hookt.immessage.IMReadMessage;
import com.jaldelor.hookt.immessage.IMServerNotificationMessage;
import com.jaldelor.hookt.immessage.IMStatusMessage;
import com.jaldelor.hookt.immessage.IMStatusToggleSystemMessage;
import com.jaldelor.hookt.immessage.IMTypingStatusMessage;
import com.jaldelor.hookt.immessage.IMUserDetailsUpdatedMessage;
import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.notification.FriendNotification;
import com.jaldelor.hookt.notification.GameNotification;
import com.jaldelor.hookt.notification.HooktNotificationManager;
import com.jaldelor.hookt.notification.MultiStatusNotification;
import com.jaldelor.hookt.notification.StatusNotification;
import com.jaldelor.hookt.notification.UpdateNotification;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.GetSingleContactAdapter;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

/**
 * Android service that turns incoming IM messages into database writes, broadcasts and tray
 * notifications. Each process method returns whether the message was handled, and it also receives
 * Facebook photo download callbacks.
 */
public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener {

    private static int DEFAULT_PROFILE_PHOTO_DOWNLOAD_SIZE = 90;
    /**
     * Static and package-visible, so one value is shared by every user of the class. It stays at
     * the default of 90 until setProfilePhotoDownloadSize() runs.
     */
    static int PROFILE_PHOTO_DOWNLOAD_SIZE = DEFAULT_PROFILE_PHOTO_DOWNLOAD_SIZE;
    private final ServiceMainMessengerHandler mMainMessageIn = new ServiceMainMessengerHandler(
            this);
    private PollThread mPollThread;
    private ConnectivityManager mConnectivityManager;
    private HooktNotificationManager mNotificationMgr;
    private String mApiToken;
    private String mUserId;
    private Dispatcher mDispatch;
    private HttpClient mHttpClient;

    /**
     * Missing coordinates return false and store nothing. A non-null outMsgJsonHash collects JSON
     * keyed by message id instead of writing to the database.
     */
    private boolean processIMLocationMessage(IMLocationMessage imLocationMessage,
              String sessionId, String sender, String createdAt, String networkRowId,
              HashMap<String, JSONObject> outMsgJsonHash) {
          boolean result = true;
          String longitude = imLocationMessage.getLongitude();
          String latitude = imLocationMessage.getLatitude();
          if (longitude == null || latitude == null) {
              result = false;
          } else {
              boolean myLocation = false;
              // The user's own location is stored with a null sender and flagged as mine, so it is
              // not attributed to a participant.
              if (mUserId.equals(sender)) {
                  myLocation = true;
                  sender = null;
              }
              if (outMsgJsonHash != null) {
                  JSONObject locJsonMsg = IMMessagesDataHelper.CreateLocationMessageJSON(longitude,
                          latitude);
                  outMsgJsonHash.put(imLocationMessage.getMessageId(), locJsonMsg);
              } else {
                  IMMessagesDataHelper.getInstance(this).createLocationMessage(sessionId, sender,
                          createdAt, imLocationMessage.getLongitude(),
                          imLocationMessage.getLatitude(), networkRowId,
                          IMMessagesDataHelper.MessageSendingState.SENT, myLocation);
              }
          }
          return result;
      }

      /**
       * Presence from the user's own id returns false and broadcasts nothing. For others, the
       * stored activity is updated, a system message is written once per networkRowId, and
       * broadcast 724 is always sent.
       */
      private boolean processIMPresenceMessage(IMPresenceMessage imPresenceMessage,
              String sessionId, String sender, String createdAt, String networkRowId,
              HashMap<String, JSONObject> outMsgJsonHash) {
          boolean result = true;

        Resources resources = getResources();

        if (mUserId.equals(sender)) {
            result = false;
          } else {
              boolean isActive = imPresenceMessage.isPresent();

              HashMap<String, String> displayNameHash = new HashMap<String, String>();
              HashMap<String, Boolean> isContactHash = new HashMap<String, Boolean>();
              HashMap<String, Boolean> activeHash = new HashMap<String, Boolean>();
              try {
                  getParticipantData(sessionId, new String[] {
                      sender
                  }, displayNameHash, isContactHash, activeHash, isActive, null, true);
              } catch (NetworkServiceException e) {
                  airGLogger.e("processIMPresenceMessage err " + e.toString(), null);
              } catch (SSLException e) {
                  airGLogger.e(e);
              }

              // The stored participant row is written only when its activity differs from the
              // incoming presence.
              if (isActive != activeHash.get(sender).booleanValue()) {
                IMSessionsDataHelper.getInstance(this)
                        .updateParticipantActivity(sessionId, sender, isActive);
              }

            IMMessagesDataHelper imMessagesDataHelper = IMMessagesDataHelper.getInstance(this);

            // The count is taken after the update above, so it already includes this join or
            // leave. A join that brings the count to 2 means the session became a group, and a
            // leave down to 1 means it became one-to-one.
            int nActiveMembers = getNumActiveParticipants(sessionId);
              Conversation.ConversationMode mode = Conversation.ConversationMode.NO_UPDATE;
              // number of active members is affected.
              if (isActive) {
                  if (nActiveMembers == 2) {
                      // likely updating to group conversation.
                      mode = Conversation.ConversationMode.UPDATED_TO_GROUP;
                  }
              } else {
                  if (nActiveMembers == 1) {
                      // likely updating to one-to-one conversation.
                      mode = Conversation.ConversationMode.UPDATED_TO_ONE_TO_ONE;
                  }
              }
              imPresenceMessage.setParticipantName(displayNameHash.get(sender));

            // The networkRowId check keeps a redelivered presence message from adding a second
            // system line. The broadcast below is still sent.
            if (!imMessagesDataHelper.doesMessageExist(networkRowId)) {
                  // In the batch path the message is returned as JSON keyed by networkRowId
                  // instead of being written to the database.
                  if (outMsgJsonHash != null) {
                      HashMap<String, String> data = new HashMap<String, String>();
                      String participantName = displayNameHash.get(sender);
                      String presenceMsg = IMMessagesDataHelper.getPresenceNotificationText(
                              resources, participantName, isActive);
                      data.put("systemMsgMsg", presenceMsg);
                      data.put("systemMsgDisplayName", participantName);

                      if (isContactHash.get(sender).booleanValue()) {
                          data.put("systemMsgIsContact", "1");
                      }
                      if (isActive) {
                          data.put("systemMsgHasJoined", "1");
                      }

                      JSONObject sysTxtJsonMsg = IMMessagesDataHelper.createSystemTextMessageJSON(
                              IMMessagesDataHelper.SystemMessageType.PRESENCE, data);
                      outMsgJsonHash.put(networkRowId, sysTxtJsonMsg);
                  } else {
                      imMessagesDataHelper.createPresenceSystemTextMessage(resources,
                              imPresenceMessage, displayNameHash.get(sender), isContactHash.get(
                                      sender).booleanValue(), isActive);
                  }
              }

            Bundle data = new Bundle();
            data.putString("contactId", sender);
            data.putString("displayName", displayNameHash
                    .get(sender));
            data.putBoolean("participantIsContact", isContactHash.get(sender)
                    .booleanValue());
            data.putBoolean("active", isActive);
              data.putInt("conversationMode", mode.ordinal());
              ServiceHelper.broadcastMessage(this, 724, data);
          }
          return result;
      }

      private boolean processIMTypingStatusMessage(IMTypingStatusMessage imTypingStatusMessage,
              String sessionId, String sender, String createdAt, String networkRowId) {
          boolean result = true;
          IMTypingStatusMessage.TypingStatus status = imTypingStatusMessage.getTypingStatus();

          // UNKNOWN is rejected. The broadcast carries only the session and sender, not the typing
          // state.
          if (status == IMTypingStatusMessage.TypingStatus.UNKNOWN) {
              airGLogger.w("Received unknown typing status", null);
              result = false;
          } else {
            Bundle data = new Bundle();
            data.putString("sessionId", sessionId);
            data.putString("contactId", sender);

            ServiceHelper.broadcastMessage(this, 731, data);

        }
        return result;
    }

    private boolean processIMReadMessage(IMReadMessage imReadMessage, String sessionId,
            String sender, String createdAt, String networkRowId) {
        boolean result = true;
        String messageId = imReadMessage.getLastReadMessageId();

        // The read broadcast goes out only when the database reports the sent messages were
        // marked.
        if (!IMMessagesDataHelper.getInstance(CommunicationService.this).markMessagesSentAsRead(
                sessionId, messageId)) {
            result = false;
        } else {
            Bundle data = new Bundle();
            data.putString("sessionId", sessionId);
            data.putString("messageId", messageId);
            ServiceHelper.broadcastMessage(CommunicationService.this,
                    732, data);
        }

        return result;
    }

    private boolean processClientUpdateMessage(IMClientUpdateMessage clientUpdateMessage) {
        boolean clearMessage = true;

        if (clientUpdateMessage.isAndroid()) {
            String notifyVersion = clientUpdateMessage.getNewVersion();
            String installedVersion = AppHelper.getNormalizedVersion(this);
            String downloadUrl = clientUpdateMessage.getUrl();

            // This is a lexicographic String comparison, and an equal version also counts as
            // newer. Only Android update messages reach this point, and all others are cleared
            // untouched.
            boolean isNewerPackage = (notifyVersion.compareTo(installedVersion) >= 0);

            if (!isNewerPackage) {
                airGLogger.d("Installed version (%s) is newer than update notification (%s)",
                        installedVersion, notifyVersion);
            } else if (AccountPreferences.isClientUpdateNotified(this, notifyVersion)) {
                airGLogger.d("User already notified about Hookt-%s", notifyVersion);
            } else {
                String notifyTitle = clientUpdateMessage.getTitle();
                String notifyMessage = clientUpdateMessage.getMessage();
                airGLogger.i("Update to version %s now available (%s)", notifyVersion, downloadUrl);

                // The version is recorded as notified before the notification is shown, so the
                // user is not notified again for it. A failed save is only logged and the
                // notification still goes out.
                if (!AccountPreferences.setClientUpdateNotified(this, notifyVersion,
                        Uri.parse(downloadUrl))) {
                    airGLogger.w("Failed to remember update notification");
                }

                Bundle data = new Bundle();
                data.putString("version", clientUpdateMessage.getNewVersion());
                data.putString("url", downloadUrl);
                data.putString("message", notifyMessage);
                data.putString("title", notifyTitle);
                data.putString("positive",
                        clientUpdateMessage.getPositiveLabel());
                data.putString("negative",
                        clientUpdateMessage.getNegativeLabel());

                UpdateNotification updateNotification = new UpdateNotification(clientUpdateMessage);
                mNotificationMgr.notify(updateNotification);
                airGLogger.d("Notified user about Hookt-%s (%s)", notifyVersion, downloadUrl);
            }
        }

        // Always true, so the update message is cleared whether or not the user was notified.
        return clearMessage;
    }

    /**
     * Only logs the text, then reports the message as handled.
     */
    private boolean processIMServerNotificationMessage(
            IMServerNotificationMessage imServerNotificationMessage) {
        boolean result = true;
        airGLogger.d("SystemNotification Message");
        airGLogger.d(imServerNotificationMessage.getMessage());
        return result;
    }

    private boolean processIMContactSyncMessage(IMContactSyncMessage imContactSyncMessage) {
        boolean result = true;
        AppHelper.forwardMessage(mMainMessageIn, 603, null);
        return result;
    }

    private boolean processStatusMessage(IMStatusMessage statusMessage) {
        ArrayList<Pair<String, Status>> statusList = statusMessage.getStatusList();
        String token = statusMessage.getStatusToken();
        return processStatusList(statusList, token);

    }

    /**
     * Keeps the newest status per user and drops the user's own status and unchanged ones. It
     * writes the rest in one batch, saves the token only after that write succeeds, then notifies
     * for non-blocked contacts that allow it. A null list only saves the token.
     */
    public boolean processStatusList(ArrayList<Pair<String, Status>> statusList,
            String statusToken) {
        boolean result = false;

        if (statusList != null) {
            // Filter statusList to the most recent status for each user
            ContactDataHelper cdh = ContactDataHelper.getInstance(this);

            HashMap<String, Status> statusHashMap = new HashMap<String, Status>();
            // Walking backwards with a strict "<" means that, of two statuses with the same
            // created time, the one later in the list wins.
            for (int l = statusList.size() - 1; l >= 0; --l) {
                Pair<String, Status> pairStatus = statusList.get(l);
                Status status = pairStatus.second;
                String userId = pairStatus.first;

                Status oldStatus = statusHashMap.get(userId);
                if (oldStatus == null || oldStatus.getCreatedTime() < status.getCreatedTime()) {
                    statusHashMap.put(userId, status);
                }
            }

            // The list is rebuilt from a HashMap, so from here on its order follows no input
            // order.
            statusList = new ArrayList<Pair<String, Status>>(statusHashMap.size());
            Iterator<Map.Entry<String, Status>> it = statusHashMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Status> pairs = it.next();
                statusList.add(new Pair<String, Status>(pairs.getKey(), pairs.getValue()));
            }

            // The walk goes backwards so remove(i) does not shift indexes still to be visited.
            for (int i = statusList.size() - 1; i >= 0; --i) {
                Pair<String, Status> pairStatus = statusList.get(i);
                if (mUserId.equals(pairStatus.first)) {
                    // The user's own status goes to session preferences and is removed before the
                    // batch contact update.
                    SessionPreferences.setUserStatus(this, pairStatus.second);
                    statusList.remove(i);
                } else {

                    String oldStatus = cdh.getContactStatus(pairStatus.first);
                    // Compares stored JSON text with the new status's JSON. If they are the same,
                    // no update or notification follows.
                    if (airGString.sameString(oldStatus, pairStatus.second.toJson().toString())) {
                        airGLogger.e("processStatusList status DID NOT change: " + oldStatus,
                                DebugConfig.DEBUG_TAG_COMM_SERVICE);
                        statusList.remove(i);
                    }
                }
            }
            result = cdh.batchUpdateStatus(statusList);

            if (result) {

                // The token is saved only after a successful batch, so a failed write does not
                // advance the token.
                if (statusToken != null) {
                    // Store status token in shared prefs
                    result = SessionPreferences.setStatusToken(this, statusToken);
                    if (!result) {
                        airGLogger.e("set status token has error ",
                                DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    }
                }

            } else {
                airGLogger.e("batchUpdateStatus has error ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }

            // Blocked users and statuses with notify off are still stored above. They are filtered
            // only from notifications.
            if (result) {
                for (int i = statusList.size() - 1; i >= 0; --i) {
                    Pair<String, Status> pairStatus = statusList.get(i);
                    if (cdh.isUserBlocked(pairStatus.first)) {
                        statusList.remove(i);
                    } else if (!pairStatus.second.getNotify()) {
                        statusList.remove(i);
                        airGLogger.e(
                                "processStatusList status NOTIFY DISABLED "
                                        + pairStatus.second.toJson().toString(),
                                DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    }
                }

                // One status gives a single named notification. Several give one summary
                // notification, or one per status when the status-expand preference is set.
                if (statusList.size() == 1) {
                    Pair<String, Status> pairStatus = statusList.get(0);

                    StatusNotification statusNotification = new StatusNotification(this,
                            cdh.getDerivedName(pairStatus.first), pairStatus.first, pairStatus.second
                                    .getText());
                    mNotificationMgr.notify(statusNotification);
                } else if (statusList.size() > 1) {
                    if (!DevicePreferences.getStatusExpand(getApplicationContext())) {
                        MultiStatusNotification statusNotification = new MultiStatusNotification(
                                statusList.size());
                        mNotificationMgr.notify(statusNotification);
                    } else {
                        for (int i = 0; i < statusList.size(); i++) {
                            Pair<String, Status> pairStatus = statusList.get(i);

                            StatusNotification statusNotification = new StatusNotification(this,
                                    cdh.getDerivedName(pairStatus.first), pairStatus.first,
                                    pairStatus.second.getText());
                            mNotificationMgr.notify(statusNotification);
                        }
                    }
                }

            }

        } else {
            // Store status token in shared prefs
            result = SessionPreferences.setStatusToken(this, statusToken);
        }
        return result;
    }

    private boolean processIMPhotoUpdatedMessage(IMPhotoUpdatedMessage photoUpdatedMessage) {
        boolean result = false;
        if (photoUpdatedMessage != null) {
            String userId = photoUpdatedMessage.getUserId();
            if (userId != null) {
                // A photo change for the user triggers 308 with no data. For a contact it triggers
                // 603 with a one-element contactId array and photoUpdated set.
                if (userId.equals(mUserId)) {
                    // Update my photo
                    AppHelper.forwardMessage(mMainMessageIn, 308, null);
                } else {
                    // Update contact photo
                    Bundle data = new Bundle();
                    String[] uids = {
                        userId
                    };
                    data.putStringArray("contactId", uids);
                    data.putBoolean("photoUpdated", true);
                    AppHelper.forwardMessage(mMainMessageIn, 603, data);
                }

                result = true;
            }
        }
        return result;
    }

    private boolean processIMProfileUpdatedMessage(IMProfileUpdatedMessage profileUpdatedMessage) {
        boolean result = false;
        if (profileUpdatedMessage != null) {
            String userId = profileUpdatedMessage.getUserId();
            if (userId != null) {
                // The user's own profile change triggers 308, and a contact's triggers 309 with
                // that contactId.
                if (userId.equals(mUserId)) {
                    // Update my profile
                    AppHelper.forwardMessage(mMainMessageIn, 308, null);
                } else {
                    // Update contact profile
                    Bundle data = new Bundle();
                    data.putString("contactId", userId);
                    AppHelper.forwardMessage(mMainMessageIn, 309, data);
                }
                result = true;
            }
        }

        return result;
    }

    private boolean processIMUserDetailsUpdatedMessage(
            IMUserDetailsUpdatedMessage imUserUpdatedMessage) {
        boolean result = false;
        if (imUserUpdatedMessage != null) {
            AppHelper.forwardMessage(mMainMessageIn, 325, null);
            result = true;
        }

        return result;
    }

    /**
     * A null, missing or own user id returns false. If the database insert fails, it returns
     * before any fetch, broadcast or notification.
     */
    private boolean processIMNewFriendMessage(IMNewFriendMessage imNewFriendMessage)
            throws NetworkServiceException, SSLException {
        boolean result = false;
        if (imNewFriendMessage == null) {
            return result;
        }
        String userId = imNewFriendMessage.getUserId();
        if (userId != null && !mUserId.equals(userId)) {

            // Insert into Db
            if (ContactDataHelper.getInstance(this).insertImContact(userId, null, null,
                   imNewFriendMessage.getFriendName(), null, null, null, false, null) < 0) {
                airGLogger.e("Failed to add a new contact into db");
                return result;
            }

            String derivedName = imNewFriendMessage.getFriendName();

            Bundle data = null;

            // Get contact info for the new friend
            GetSingleContactAdapter adapter = new GetSingleContactAdapter(mUserId, userId);

            if (mDispatch.sendAdapter(adapter, mApiToken)) {
                Contact contact = adapter.getContact();
                if (contact != null) {
                  derivedName = contact.getDerivedName();
                  ContactDataHelper cdh = ContactDataHelper.getInstance(this);
                  // The contact's photo is processed only when exactly one row was updated.
                  if (1 == cdh.updateImContact(
                          contact.getContactId(),
                          contact.getIMId(),
                          contact.getAliasName(),
                          contact.getDisplayName(),
                          contact.getLocalName(),
                          contact.getLocalPhotoUri(),
                          contact.getStatus().toJson().toString(),
                          contact.isBlocked(),
                          contact.getUserHash())) {
                      processSingleContactPhoto(contact);
                  }
                } else {
                    airGLogger.e("Failed to get a new contact's info");
                }
            } else {
                // A deprecated client gets broadcast -666 with the server's deprecation message
                // instead of a log line.
                if (adapter.isDeprecated()) {
                    final Bundle error = new Bundle();
                    error.putString("nosoupforyou", adapter
                            .getDeprecationMessage());
                    ServiceHelper.broadcastMessage(this, -666, error);
                } else {
                    airGLogger.e("Failed to get a new contact's info");
                }
            }

            airGLogger.v(
                    "------service processIMNewFriendMessage() start scan Im contact android Id-----",
                    DebugConfig.DEBUG_TAG_FIND_FRIEND);

            AppHelper.forwardMessage(mMainMessageIn, 324, null);

            // This broadcast carries no data. The friend notification below is shown even if
            // fetching contact info failed.
            ServiceHelper.broadcastMessage(this, 744, data);

            // Show a system tray notification
            FriendNotification friendNotification = new FriendNotification(this, derivedName,
                    userId);
            mNotificationMgr.notify(friendNotification);

            result = true;

        } else {
            airGLogger.e("invalid user id");
        }
        return result;
    }

    private boolean processIMGameMessage(IMGameMessage gameMessage) throws NetworkServiceException,
            SSLException {
        boolean result = false;
        if (gameMessage != null) {
            gameMessage.getSender();
            gameMessage.getGame();
            gameMessage.getData();
            int action = gameMessage.getAction();

            // Action values below 1 are rejected and no notification is shown.
            if (action < 1) {
                airGLogger.e("invalid action supplied in game message");
            } else {
              GameNotification gamenotification = new GameNotification(this, gameMessage);
              mNotificationMgr.notify(gamenotification);
                result = true;
            }
        }
        return result;
    }

    private boolean processIMStatusToggleMessage(IMStatusToggleSystemMessage imStatusToggle)
            throws NetworkServiceException, SSLException {
        boolean result = false;
        if (imStatusToggle != null) {
            // Mute-all passes a null user id with false, applying to every contact. Otherwise only
            // the given user's status notifications are toggled.
            if (imStatusToggle.isMuteAll()) {
              ContactDataHelper.getInstance(this).updateStatusNotifications(null, false);
            } else {
              ContactDataHelper.getInstance(this).updateStatusNotifications(imStatusToggle.getUserId(), imStatusToggle.getShowStatus());
            }
            result = true;
        }
        return result;
    }

    /**
     * Connections are shut down first because Thread.interrupt() does not unblock a thread waiting
     * in socket I/O. The poll is then aborted and the thread interrupted, and finally the message
     * handler threads are told to stop.
     */
    private void shutDownConnectionStopThreads() {
        mHttpClient.getConnectionManager().shutdown();

        // If we are polling, stop right away
        airGLogger.d("**** interrupt polling thread ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        if (mPollThread != null && mPollThread.isAlive()) {
            mPollThread.abortPoll();

            mPollThread.interrupt();
        }

        // Tell the message handler to stop processing any messages.
        mMainMessageIn.stopMessageHandlerThreads();
    }

    /**
     * Meant to follow shutDownConnectionStopThreads(). join() has no timeout, so this blocks until
     * the poll thread exits.
     */
    private void waitForThreadsFinishing() {
        // Wait for the message handler threads to finish
        mMainMessageIn.waitForTheadsToFinish();

        // Join with the poll thread
        try {
            if (mPollThread != null && mPollThread.isAlive()) {
                mPollThread.join();
            }
            airGLogger.d("----Joined poll thread------", DebugConfig.DEBUG_TAG_COMM_SERVICE);
        } catch (InterruptedException e) {
            airGLogger.e(e);
        }
    }

    /**
     * @return true if there is a connected active network
     */
    public boolean hasNetworkService() {
        // getActiveNetworkInfo() returns null when there is no default network, which counts as no
        // service.
        NetworkInfo activeNets = mConnectivityManager.getActiveNetworkInfo();
        return (activeNets != null && activeNets.isConnected());

    }

    public boolean backgroundDataEnabled() {
        return mConnectivityManager.getBackgroundDataSetting();
    }

    /**
     * Sets the download size to a third of the longer screen side, for example 800x480 gives 800 /
     * 3 = 266. A result of 0 or less falls back to 90.
     */
    private void setProfilePhotoDownloadSize() {
        int maxDimen = Math.max(getResources().getDisplayMetrics().heightPixels, getResources()
                .getDisplayMetrics().widthPixels);
        PROFILE_PHOTO_DOWNLOAD_SIZE = maxDimen / 3;
        if (PROFILE_PHOTO_DOWNLOAD_SIZE <= 0) {
            PROFILE_PHOTO_DOWNLOAD_SIZE = DEFAULT_PROFILE_PHOTO_DOWNLOAD_SIZE;
        }
    }

}
