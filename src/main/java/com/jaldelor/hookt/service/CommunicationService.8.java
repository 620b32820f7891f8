package com.jaldelor.hookt.service;

import android.app.Service;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Pair;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.GlobalDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.immessage.IMMessage;
import com.jaldelor.hookt.immessage.IMSessionMessage;
import com.jaldelor.hookt.immessage.IMTextMessage;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.GetDownloadProfileImageUrlAdapter;
import com.jaldelor.hookt.serverapi.GetMessagesAdapter;
import com.jaldelor.hookt.serverapi.IGetMessagesAdapter;
import com.jaldelor.hookt.serverapi.LogoutAdapter;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.serverapi.PasswordAdapter;
import com.jaldelor.hookt.serverapi.PostMessageAdapter;
import com.jaldelor.hookt.serverapi.RenameConversationAdapter;
import com.jaldelor.hookt.serverapi.ResetIMIdAdapter;
import com.jaldelor.hookt.serverapi.UsageAdapter;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener
{
	private String mUserId;
	private String mApiToken;

	StorageManager mStorageManager = null;

	/**
	 * flag to determine whether the account is being deleted  or not
	 */
	private boolean mIsDeletingAccount = false;

	private Dispatcher mDispatch;
	

	/**
	 * Removes all but 'keepNum' IM messages of a conversation from the database
	 * and the associated files.
	 * @param keepNum - Specify how many messages to keep. 0 or less to keep none 
	 */
	private void removeMessages(String sessionId, int keepNum) {

		if (airGString.isDefined(sessionId)) {
			IMMessagesDataHelper imMessagesDataHelper = IMMessagesDataHelper.getInstance(this);						
			Cursor cursor = imMessagesDataHelper.getAllMessages(sessionId, -1L);
			if(cursor.moveToFirst()) {
				int numToBeDeleted = cursor.getCount();
				if(keepNum > 0) {
					numToBeDeleted -= keepNum;
				}
				
				// Nothing to delete when the conversation already holds keepNum messages or fewer.
				// The cursor must still be closed before returning.
				if (numToBeDeleted <= 0) {
					airGCursor.CloseCursor(cursor);
					return;
				}
				
				int tempCount = 0;
				// The files are removed before the row is deleted because their locations are read
				// from the current cursor row. The count is tested before moveToNext, so the
				// cursor never moves past the last row to delete.
				do{
					// delete individual message from local storage
					removeMessageFiles(cursor);
					
					// delete the message record from db
					String rowId = airGCursor.getStringFromCursor(cursor, "rowId");
					imMessagesDataHelper.deleteMessage(rowId);
				}while(((++tempCount) < numToBeDeleted) && cursor.moveToNext());
			}		
			// Also closes the cursor when it was empty and the loop never ran.
			airGCursor.CloseCursor(cursor);
		}			
	}
		

	/**
	 * Remove the failed messages of a conversation from the database
	 */
	private void removeFailedMessages(String sessionId) {
		IMMessagesDataHelper imMessagesDataHelper = IMMessagesDataHelper.getInstance(this);								
		Cursor cursor = imMessagesDataHelper.getFailedMessage(sessionId);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				do {
					String rowId;
					Cursor ck = null;
					String msgId = airGCursor.getStringFromCursor(cursor, "messageId");
					ck = imMessagesDataHelper.getNonFailedMessagesForId(msgId);
					int numSentMessages = ck.getCount();
					airGCursor.CloseCursor(ck);
					
					// failed message set could contain a message which has been
					// successfully sent but whose response have not yet arrived
					if(numSentMessages == 0) {
						// delete individual message from local storage
						removeMessageFiles(cursor);						
					}
					rowId = airGCursor.getStringFromCursor(cursor, "rowId");
					// delete the message record from db
					imMessagesDataHelper.deleteMessage(rowId);
				}while(cursor.moveToNext());
			}
			airGCursor.CloseCursor(cursor);
		}
	}
	
	/**
	 * Send recovery password message to server
	 */
	public void recoverPassword(Messenger replyTo, airGMessage msg, Bundle data)
	throws NetworkServiceException, SSLException {
		/*
		 * Get the phonenumber and e-mail from the bundle and execute adapter
		 */
		String phonenumber = data.getString("phonenumber");
		String email = data.getString("email");
		boolean bSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		// At least one of phone number or e-mail is required. Otherwise nothing is sent and the
		// reply is a failure with the generic code.
		if(airGString.isDefined(phonenumber) || airGString.isDefined(email)) {
			PasswordAdapter passwordRecovery = new PasswordAdapter(phonenumber, email);
			if(mDispatch.sendAdapter(passwordRecovery, null)) {
				bSuccess = true;
			} else {
				if(passwordRecovery.userNotFound()) {
					messageResponseCode = R.integer.message_response_code_user_not_found;
				}
				else if(passwordRecovery.isDeprecated()) {
					Bundle nb = new Bundle();
					nb.putString("nosoupforyou", passwordRecovery.getDeprecationMessage());
					ServiceHelper.broadcastMessage(this, -666, nb);
				}
				else if(passwordRecovery.sendSMSFailed()) {
					messageResponseCode = R.integer.message_response_code_sms_failed;
				}
			}
		}
		ServiceHelper.replyMessage(this, replyTo, msg.getType(), null, bSuccess, messageResponseCode);
	}
	
	/*
	 * Processes and stores the messages downloaded by the adapter; returns the latest
	 * post time seen and whether storing succeeded
	 */
	public Pair<Long, Boolean> processIGetMessagesAdapter(IGetMessagesAdapter adapter, HashMap<String, ArrayList<IMSessionMessage>> completeMsgHash) 
	 {

			
		ArrayList<IMMessage> downloadedMessageList = adapter.getMessages();
		long latestMessagePostTime = -1;
		

		boolean bSuccess = true;
		
		int msgCount = downloadedMessageList.size();
		airGLogger.d(false, "msg count=%d", msgCount);
		airGLogger.d(" ++++  processIGetMessagesAdapter: downloaded  " + msgCount + " msgs", 
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
		airGLogger.logToFileWithTimeStamp("--CommServ: processIGetMessagesAdapter: downloaed  " + msgCount + " msgs");
		
		if (msgCount > 0) {
			HashMap<String, JSONObject> outputMsgJSONHash = new HashMap<String, JSONObject>(msgCount); 
			ArrayList<IMSessionMessage> toAddMsgLists = new ArrayList<IMSessionMessage>(msgCount);
			
			
			// Walks the downloaded list from last to first. toAddMsgLists and each completeMsgHash
			// list therefore get the messages in reverse download order.
			for (int ii = msgCount - 1; ii >= 0; ii--) {

				IMMessage tmpMessage = downloadedMessageList.get(ii);

				if (airGConfig.Debug() == true && tmpMessage instanceof IMTextMessage) {
					((IMTextMessage)tmpMessage).logSpammingMsgToFile("history");
				}
				if (tmpMessage instanceof IMSessionMessage) {
					IMSessionMessage toBeProcessedSessionMsg = (IMSessionMessage) tmpMessage;					
			
					// store the most recent server created time returned to client
					try {
						// A post date that does not parse is only logged, and the message is still
						// stored. For example, dates "100", "250" and "abc" give 250. With no
						// parsable date the result stays -1.
						long messagePostTime = Long.parseLong(toBeProcessedSessionMsg.getPostDate());
						latestMessagePostTime = Math.max(latestMessagePostTime, messagePostTime);
					} catch (Exception ex) {
						airGLogger.e("processIGetMessagesAdapter: invalid message post date from server");
					}

					if(processIMSessionMessage(toBeProcessedSessionMsg, false, false, outputMsgJSONHash) == true) {
						toAddMsgLists.add(toBeProcessedSessionMsg);
						if(isPostableMessage(toBeProcessedSessionMsg) == true) {
							String sessionId = toBeProcessedSessionMsg.getConversationId();
							// completeMsgHash belongs to the caller and may already hold entries
							// from earlier calls. New messages are appended, and only postable
							// ones are added.
							if(completeMsgHash.containsKey(sessionId) == false) {
								completeMsgHash.put(sessionId, new ArrayList<IMSessionMessage>());
							}
							completeMsgHash.get(sessionId).add(toBeProcessedSessionMsg);
						}
					}

				} else {
					airGLogger.v("\t\t downloadConversationMessages  wrong message type!!");
				}
			}
			airGLogger.d(" ++++  processIGetMessagesAdapter: msg to add count " + toAddMsgLists.size(), 
							DebugConfig.DEBUG_TAG_COMM_SERVICE);
			IMMessagesDataHelper imMessageDataHelper = IMMessagesDataHelper.getInstance(this);
			// All accepted messages are inserted in one batch as SENT. With no downloaded messages
			// this is skipped and the result stays true.
			bSuccess &= imMessageDataHelper.batchInsertMessages(toAddMsgLists, outputMsgJSONHash, mUserId, IMMessagesDataHelper.MessageSendingState.SENT);

		} 
		
		return new Pair<Long, Boolean>(new Long(latestMessagePostTime), new Boolean(bSuccess));
	}
	
	/**
	 * Change the conversation name and update the corresponding local
	 * records (session total conversation names)
	 */
	public void changeConversationName(Messenger replyTo, airGMessage msg, Bundle data) 
	throws NetworkServiceException, SSLException {
		/*
		 * Get the ID and the name of the session
		 */
		String sessionId = data.getString("sessionId");
		String sessionName = data.getString("sessionName");
		boolean bSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		Bundle messageResponseData = new Bundle();
		// The reply carries the requested id and name whether or not the rename succeeded.
		messageResponseData.putString("sessionId", sessionId);
		messageResponseData.putString("sessionName", sessionName);
		
		RenameConversationAdapter renameConversationAdapter = new RenameConversationAdapter(sessionId, sessionName);
		if(mDispatch.sendAdapter(renameConversationAdapter, mApiToken) == true) {
			IMSessionsDataHelper imSessionsDataHelper = IMSessionsDataHelper.getInstance(this);
			// Success needs both the server to accept the rename and at least one local session
			// row to be updated.
			if(imSessionsDataHelper.updateConversationName(sessionId, sessionName) > 0) {
				bSuccess = true;
			}
		}
		else {
			if(renameConversationAdapter.isDeprecated()) {
				Bundle nb = new Bundle();
				nb.putString("nosoupforyou", renameConversationAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, nb);
			}
		}
		ServiceHelper.replyMessage(this, replyTo, msg.getType(), messageResponseData, bSuccess, messageResponseCode);
	}

	/**
	 * Update the content of the presence system messages of a contact whenever
	 * the contact is added or removed as a contact.
	 * 
	 * @param hookId - the hook Id of the contact
	 * @param isContact - whether the contact has been added as a contact
	 */
	private void updateContactPresenceMessages(String hookId, boolean isContact) 
	{
		if(hookId != null) {
			IMSessionsDataHelper imSessionsDataHelper = IMSessionsDataHelper.getInstance(this);
			IMMessagesDataHelper imMessagesDataHelper = IMMessagesDataHelper.getInstance(this);
			Cursor cursor = imSessionsDataHelper.getParticipantSessions(hookId);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					do {
						// iterate through all conversations
						String sessionId = airGCursor.getStringFromCursor(cursor, "sessionId");
						if(sessionId != null) {
							// get all system messages in that conversation
							Cursor messageCursor = imMessagesDataHelper.getAllSystemMessages(sessionId);
							if(messageCursor != null) {
								if(messageCursor.moveToFirst()) {
									do {
										// iterate through all messages in the conversation
										String messageHookId = airGCursor.getStringFromCursor(messageCursor, "contactId");
										if(hookId.equals(messageHookId)) {
											// the system message belongs to this contact
											int rowId = airGCursor.getIntFromCursor(messageCursor, "rowId");
											String content = airGCursor.getStringFromCursor(messageCursor, "content");
											// A negative rowId means the row could not be
											// addressed for the update, so it is skipped.
											if(content != null && rowId >= 0) {
												// parse the message content into JSON object
												JSONObject json = null;
												try {
													json = new JSONObject(content);									
												}catch (JSONException ex) {
													airGLogger.e(ex.toString(), null);
												}
												if(json != null) {
													String sm= json.optString("systemMsgType");
													// Inside do-while, continue jumps to moveToNext(),
													// so the loop still advances to the next message.
													if(sm == null || sm.length() == 0) {
														// no system message type, skip
														continue;
													}
													IMMessagesDataHelper.SystemMessageType smt = null;
													try {
														smt = IMMessagesDataHelper.SystemMessageType.valueOf(sm);
													}catch (Exception ex) {
														airGLogger.e(ex.toString(), null);
													}
													// Only PRESENCE system messages are rewritten.
													// Unknown type names fail valueOf and are skipped
													// after logging.
													if(smt != null && smt == IMMessagesDataHelper.SystemMessageType.PRESENCE) {
														// it's a presence message, process it
														Iterator<?> jit = json.keys();
														HashMap<String, String> messageContent = new HashMap<String, String>();
														while(jit.hasNext()) {
															String key = (String)jit.next();
															String value = json.optString(key);
															messageContent.put(key, value);
														}
														
														// set the new presence flag
														if(isContact) {
															messageContent.put("systemMsgIsContact", "1");
														}else{
															messageContent.remove("systemMsgIsContact");
														}
														
														// rebuild the "has joined" text for the new presence flag
														if(messageContent.get("systemMsgHasJoined") != null) {
															String displayName = messageContent.get("systemMsgDisplayName");
															Resources resource =getResources(); 
															String msg = airGString.getStringResource(resource, 
																	R.string.x_has_joined, new String[]{displayName});
															// For a non-contact, the text becomes the joined
															// text, then " - ", then the add-as-friend text.
															if(isContact ==  false) {
																msg += " - ";
																msg += airGString.getStringResource(resource,
																		R.string.add_as_friend);
															}
															messageContent.put("systemMsgMsg", msg);
														}
														
														// re-create the JSON object
														JSONObject newJson = IMMessagesDataHelper.createSystemTextMessageJSON(
																IMMessagesDataHelper.SystemMessageType.PRESENCE, messageContent);
														// update the database with the new JSON object
														imMessagesDataHelper.updateMessageContent(rowId, IMMessagesDataHelper.MessageType.SYSTEM, newJson);
													}
												}
											}
										}
									}while(messageCursor.moveToNext());
								}
							}
							airGCursor.CloseCursor(messageCursor);							
						}
					}while(cursor.moveToNext());
					
				}
			}
			airGCursor.CloseCursor(cursor);
		}
	}	
	
	public void sendViralUsageData(Bundle data) throws NetworkServiceException, SSLException {
		String viralType = data.getString("viralType");
		ArrayList<String> hashValues = data.getStringArrayList("viralHashData");
		String stringId = data.getString("viralStringId");

		UsageAdapter usageAdapter = new UsageAdapter();
		usageAdapter.setData(viralType, hashValues);
		usageAdapter.setStringId(stringId);
		// This call sends no reply. A failure is only logged, plus the deprecation broadcast.
		if (mDispatch.sendAdapter(usageAdapter, mApiToken) == false) {
			airGLogger.e("Send usage data failed");
			if (usageAdapter.isDeprecated()) {
				Bundle nb = new Bundle();
				nb.putString("nosoupforyou", usageAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, nb);
			}
		}
	}
	
	public void resetIMId(Messenger replyTo, airGMessage msg, Bundle data) 
	throws NetworkServiceException, SSLException {
		
		boolean bSuccess = false;
		int messageResponseCode = R.integer.message_response_code_generic;
		Bundle bb = null;
		ResetIMIdAdapter resetIMIdAdapter = new ResetIMIdAdapter(mUserId);
		if(mDispatch.sendAdapter(resetIMIdAdapter, mApiToken) == true) {
			String newIMId = resetIMIdAdapter.getIMId();
			
			// An empty id from the server counts as failure. The preference is written before the
			// reply, so the caller sees the new id already stored.
			if(newIMId != null && newIMId.length() > 0) {
				// saved the new hook ID to preferences
				SessionPreferences.setUserHooktId(this, newIMId);
				bb = new Bundle();
				bb.putString("hookId", newIMId);
				bSuccess = true;
			}
		}
		else {
			if(resetIMIdAdapter.isDeprecated()) {
				Bundle nb = new Bundle();
				nb.putString("nosoupforyou", resetIMIdAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, nb);
			}
		}
		ServiceHelper.replyMessage(this, replyTo, msg.getType(), bb, bSuccess, messageResponseCode);
	}
	
	
	/**
	 * Returns the same user id the adapters in this class are built with.
	 */
	public String getUserId_2() {
		return mUserId;
	}
	
	/**
	 * Sends a logout to the server; any failure is ignored.
	 */
	public void notifyServerOffline() {
		try {
			airGLogger.d("**** notifyServerOffline ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			
			LogoutAdapter adapter = new LogoutAdapter();
			boolean rs = mDispatch.sendAdapter(adapter, mApiToken);
			airGLogger.v(rs ? "notifyServerOffline adapter done" : "notifyServerOffline adapter failed", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			
			// Deprecation is checked whether the logout succeeded or not. Every exception is
			// swallowed, so this never throws.
			if (adapter.isDeprecated()) {
				Bundle nb = new Bundle();
				nb.putString("nosoupforyou", adapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, nb);
			}			
		} catch (Exception ex) {
		}
	}
	
	public boolean isDeletingAccount() {
		return this.mIsDeletingAccount;
	}

	private void deleteAccountData() {
		airGLogger.d("**** deleteAccountData ****", DebugConfig.DEBUG_TAG_COMM_SERVICE);

	    // Delete cached images
		mStorageManager.purgeDirectory("msg");
		mStorageManager.purgeDirectory("profile");

		// Delete the database content
		try {
			IMMessagesDataHelper.getInstance(this).cleanUpTables();
		}catch (Exception ex){
			airGLogger.e(ex.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
		try {
			IMSessionsDataHelper.getInstance(this).cleanUpTables();
		}catch (Exception ex){
			airGLogger.e(ex.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
		try {
			ContactDataHelper.getInstance(this).cleanUpTables();
		}catch (Exception ex){
			airGLogger.e(ex.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
		try {
			GlobalDataHelper.getInstance(this).cleanUpTables();
		}catch (Exception ex){
			airGLogger.e(ex.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
	
		SessionPreferences.clearSessionPreferences(this);
		resetCredentialData();
	}


	private String getImageManagerHostname(boolean forceUpdate) {
		String hostname = SessionPreferences.getImageMangerHostname(this);
		
		// The cached hostname is used unless a refresh is forced or nothing is cached yet.
		if ((forceUpdate || airGString.isDefined(hostname) == false)) {
			GetDownloadProfileImageUrlAdapter imageDownloadAdapter = new GetDownloadProfileImageUrlAdapter(this.mUserId);			
			try {
				if(mDispatch.sendAdapter(imageDownloadAdapter, mApiToken) == true) {
					String imgMgrUrl = imageDownloadAdapter.getRemoteUrl();
					if(airGString.isDefined(imgMgrUrl) == true) {
						URL url = null;
						try {
							url = new URL(imgMgrUrl);
						}catch (MalformedURLException mue) {
							airGLogger.e(mue.toString(), null);
						}
						if(url != null){
							// Keeps only the host part of the returned URL, without scheme, port
							// or path.
							hostname = url.getHost();
						}
						else {
							hostname = null;
							airGLogger.e("Unable to parse out imagemanager hostname from " +
								         "url: " + imgMgrUrl);
						}
					}
					else {
						hostname = null;
						airGLogger.e("Imagemanager url string returned for server is undefined");
					}
				}
				else {
					// On a deprecated API the previous hostname is kept and written back. Other
					// server failures store null.
					if(imageDownloadAdapter.isDeprecated() == true) {
						Bundle nb = new Bundle();
						nb.putString("nosoupforyou", imageDownloadAdapter.getDeprecationMessage());
						ServiceHelper.broadcastMessage(this, -666, nb);
					}
					else {
						hostname = null;
						airGLogger.e("GetDownloadProfileImageUrlAdapter failed to " +
								     "retrieve the imagemanager hostname");
					}
				}
			} catch (SSLException ssle) {
				airGLogger.e(ssle);
				
				// Exceptions return null without touching the stored preference.
				return null;
			} catch (Exception e) {
				airGLogger.e(e);
				
				return null;
			}
			
			// Stores the result, including null, so a null will make the next call query the
			// server again.
			SessionPreferences.setImageMangerHostname(this, hostname);
		}
				
		return(hostname);
	}
			 
	public static String constructRelativeDownloadImageUrl(GlobalMessage.DownloadImageType imageType, String imageId, int width, int height) {
		String relativeUrl = null;
		// Returns null unless imageId is defined and both sizes are positive. A null imageType
		// throws NullPointerException at the switch.
		if ((airGString.isDefined(imageId) == true) && (width > 0) && (height > 0)) {
			relativeUrl = airGConfig.IMGMGR_SUBPATH;
			switch(imageType) {
			case MESSAGE:
				relativeUrl = relativeUrl + "/message";
				break;
			case PROFILE:
				relativeUrl = relativeUrl + "/profile";		
				break;
			default:
				break;
			}
			// For example, MESSAGE, id "abc", 80x60 gives IMGMGR_SUBPATH +
			// "/message/abc/80/60/abc.jpg". Types other than MESSAGE and PROFILE get no type
			// segment.
			relativeUrl = relativeUrl + "/" + imageId;
			relativeUrl = relativeUrl + "/" + width;
			relativeUrl = relativeUrl + "/" + height;
			relativeUrl = relativeUrl + "/" + imageId;
			relativeUrl = relativeUrl + ".jpg";
		}
		return relativeUrl;
	}

	/**
	 * Tells the server that the messages of a conversation have been read up to the
	 * given message. No reply is sent to the UI.
	 */
	public void sendMessageRead(Messenger replyTo, airGMessage msg, Bundle data)
	{
		String sessionId = data.getString("sessionId");
		String lastMessageId = data.getString("messageId");		
				
		// Nothing is sent unless both the session id and the message id are present.
		if (sessionId != null && lastMessageId != null ) {			
			PostMessageAdapter postAdapter = new PostMessageAdapter(sessionId);
			postAdapter.setMessageReadMessage(lastMessageId);
			
			try {			
				if (mDispatch.sendAdapter(postAdapter, mApiToken) == false) {
					validatePostMessageErrorCode(postAdapter, sessionId, 0);
				}
				// Deprecation is checked whether the send succeeded or not. Network and SSL errors
				// are only logged, so the caller never sees them.
				if (postAdapter.isDeprecated()) {
					Bundle nb = new Bundle();
					nb.putString("nosoupforyou", postAdapter.getDeprecationMessage());
					ServiceHelper.broadcastMessage(this, -666, nb);
				}			
			}catch(NetworkServiceException ex) {
				airGLogger.e(ex.toString(), null);
			}catch(SSLException ssle) {
				airGLogger.e(ssle);
			}
		}		
	}
	
	
	/**
	 * Process a message passed from the polling service
	 */
	public void processPollMessage(Messenger replyTo, airGMessage msg, Bundle data) 
	throws SSLException {
		/*
		 * gets the poll message data from the bundle  
		 * convert data from String to ArrayList<IMMessage>
		 */
		if(data != null) {
			String pollData = data.getString("pollData");
			// A bundle without pollData is ignored without logging. Only a null bundle is logged.
			if(pollData != null) {
				ArrayList<IMMessage> msgList = GetMessagesAdapter.JASONStringToMsgList(pollData);
				// polled messages are processed with broadcasting enabled
				processIMMessages(msgList, false, true);
			}
		} else {
			airGLogger.e("-+-+-+ processPollMessage no data", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		}
	}
}
