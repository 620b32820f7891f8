package com.jaldelor.hookt.service;

import android.app.Service;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.Conversation.ConversationMode;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.MessageSendingState;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.MessageType;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.serverapi.Dispatcher;
import com.jaldelor.hookt.serverapi.NetworkServiceException;
import com.jaldelor.hookt.serverapi.PostImageAdapter;
import com.jaldelor.hookt.serverapi.PostMessageAdapter;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;

import java.io.File;

import javax.net.ssl.SSLException;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationService extends Service implements FacebookPhotoDownloader.IFacebookPhotoDownloadListener
{
	private Dispatcher mDispatch;
	private String mApiToken;
	
	private boolean mIsInDataSync = false;
		
	/**
	 * Reports a message's sending state with code 201. If a messenger is given, it replies to that
	 * messenger. Otherwise it broadcasts to every registered messenger, but only when
	 * broadcastIfNoMessenger is set.
	 */
	private void dispatchNewMessageState(Messenger messenger, airGMessage message, Bundle messageData,
			String sessionId, String rowId, String messageId, MessageSendingState msgState, long postDate,
			int errorCode, boolean isGroupChat, boolean broadCastIfNoMessenger)
	{
		// "-2" is the row id used for typing indicators
		if ("-2".equals(rowId)) {
			Log.v("msg", "Skip typing indicator");
		} else if (messenger != null || broadCastIfNoMessenger) {
		
			// Group chats report only NONE or FAILED, never PENDING or SENT, to match how their
			// rows are stored.
			if (isGroupChat && msgState != MessageSendingState.FAILED)
				msgState = MessageSendingState.NONE;
				
			Bundle newMessageData = new Bundle();
			newMessageData.putString("rowId", rowId);
			newMessageData.putString("messageId", messageId);
			newMessageData.putString("sendingState", msgState.toString());
			newMessageData.putString("sessionId", sessionId);
			newMessageData.putLong("postDate", postDate);
			
			// errorCode is added only when non-zero, so receivers treat a missing key as no error.
			if (errorCode != 0)
				newMessageData.putInt("errorCode", errorCode);		
			
			if (messenger != null)
				ServiceHelper.replySuccessMessage(this, messenger, 201, newMessageData);
			else {
				airGLogger.v("== Send IM states: no messenger, broadcast " + msgState.toString(),
						DebugConfig.DEBUG_TAG_COMM_SERVICE);
				ServiceHelper.broadcast(getRegisteredMessengers(),
						201, newMessageData, true,
						R.integer.message_response_code_generic);
			}
		}
	}
		
	private void sendImageIM(Messenger messenger, airGMessage message, Bundle messageData, String sessionId,
			String uri, String postDate, MessageSendingState msgState, boolean isGroupChat)
	{
		boolean isSendOK = false;
		PostImageAdapter imAdapter = null;
		String rowId = "";
	
		IMMessagesDataHelper dbHelper = IMMessagesDataHelper.getInstance(this);
		// A return of -1 means the row could not be stored. In that case nothing is uploaded, and
		// the failure path runs with an empty rowId.
		long row = dbHelper.createImageMessage(sessionId, null, postDate, uri, null, null, msgState, false);
		
		if (row != -1) {
		
			rowId = Long.toString(row);
			
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
									MessageSendingState.PENDING, -1, 0, isGroupChat, true);
			
			// scale down a temp image and upload
			String processedUri = AppHelper.scaleUploadingImageFile(this, uri, "a3i45g775im");
			
			// Uploads the original file if scaling produced no temporary copy.
			File aFile = airGFile.getFileFromPath(processedUri != null ? processedUri : uri);
			
			if (aFile != null) {
				imAdapter = new PostImageAdapter(sessionId);
				imAdapter.setFile(aFile, "application/binary");

				try {
					isSendOK = mDispatch.sendAdapter(imAdapter, mApiToken);
				} catch (NetworkServiceException e) {
					airGLogger.e("send image message error " + e.toString(), null);
					ServiceHelper.replySuccessMessage(this, messenger, 733, null);
				} catch(SSLException sslE) {
					airGLogger.e(sslE);
					ServiceHelper.replySuccessMessage(this, messenger, 745, null);
				}
			}
				
			// remove the processed image
			if (processedUri != null)
				airGFile.deleteFile(aFile);
		}
												
		if (isSendOK) {
		
			String newMesgId = imAdapter.getMessageId();
			long newPostDate = imAdapter.getPostDate();
			String newPostDateStr = Long.toString(newPostDate);
			
			// Group chat rows are never marked sent; only their server id and post date are
			// updated.
			if (!isGroupChat)
				dbHelper.markMessageSent(rowId);
				
			dbHelper.updateMessageMetaData(rowId, newMesgId, newPostDateStr);
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId,
									newMesgId, MessageSendingState.SENT, newPostDate, 0,
									isGroupChat, true);
		} else {
			// imAdapter is still null if the row insert failed or no file was found for the uri.
			if (imAdapter != null && imAdapter.isDeprecated()) {
				// display the no soup for you message
				Bundle bundle = new Bundle();
				bundle.putString("nosoupforyou", imAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, bundle);
			}
			
			dbHelper.markMessageFailed(rowId);
			
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
									MessageSendingState.FAILED, -1, 0, isGroupChat, true);
		}			
	}
	
	private void sendStickerIM(Messenger messenger, airGMessage message, Bundle messageData, String sessionId,
			String stickerId, String postDate, MessageSendingState msgState, boolean isGroupChat)
	{
		boolean isSendOK = false;
		PostMessageAdapter sAdapter = null;
		String rowId = "";
	
		IMMessagesDataHelper dbHelper = IMMessagesDataHelper.getInstance(this);
		long row = dbHelper.createStickerMessage(sessionId, null, postDate, stickerId, null, msgState, false);
		
		if (row != -1) {
		
			rowId = Long.toString(row);
			
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
									MessageSendingState.PENDING, -1, 0, isGroupChat, true);
			
			sAdapter = new PostMessageAdapter(sessionId);
			sAdapter.setStickerMessage(stickerId);

			try {
				isSendOK = mDispatch.sendAdapter(sAdapter, mApiToken);
			} catch (NetworkServiceException e) {
				airGLogger.e("send sticker message error " + e.toString(), null);
				ServiceHelper.replySuccessMessage(this, messenger, 733, null);
			} catch(SSLException sslE) {
				airGLogger.e(sslE);
				ServiceHelper.replySuccessMessage(this, messenger, 745, null);
			}
		}
												
		if (isSendOK) {
		
			String newMesgId = sAdapter.getMessageId();
			long newPostDate = sAdapter.getPostDate();
			String newPostDateStr = Long.toString(newPostDate);
			
			if (!isGroupChat)
				dbHelper.markMessageSent(rowId);
				
			dbHelper.updateMessageMetaData(rowId, newMesgId, newPostDateStr);
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId,
									newMesgId, MessageSendingState.SENT, newPostDate, 0,
									isGroupChat, true);
		} else {
			if (sAdapter.isDeprecated()) {
				// display the no soup for you message
				Bundle bundle = new Bundle();
				bundle.putString("nosoupforyou", sAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, bundle);
			}
			
			dbHelper.markMessageFailed(rowId);
			
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
									MessageSendingState.FAILED, -1, 0, isGroupChat, true);
		}			
	}
	
	public void sendIM(Messenger messenger, airGMessage message, Bundle messageData)
	{
		String msgType = messageData.getString("type");
		String sessionId = messageData.getString("sessionId");
		int conversationMode = messageData.getInt("conversationMode");
		IMMessagesDataHelper dbHelper = IMMessagesDataHelper.getInstance(this);
		long row = -1;
		long aPostDateNum = -1, lPostDateNum = -1;
		String aPostDate = "", lPostDate = "", rowId = "", msgId = "";
		PostMessageAdapter msgAdapter = null;
		Cursor cursor = null;
		// Relies on conversationMode being sent as the ordinal of ConversationMode, so reordering
		// that enum changes this test.
		boolean isGroupChat = conversationMode == ConversationMode.GROUP.ordinal();
		boolean isSendOK = false;
		MessageSendingState msgState = isGroupChat ? MessageSendingState.NONE : MessageSendingState.PENDING; 
		
		// retrieve our last message time
		aPostDateNum = System.currentTimeMillis();
		cursor = dbHelper.getLastMsgForSession(sessionId);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				lPostDate = airGCursor.getStringFromCursor(cursor, "postDate");
				try {
					lPostDateNum = Long.valueOf(lPostDate);
				} catch(Exception e) {
					airGLogger.w(e.toString(), null);
				}
			}				
		}
		airGCursor.CloseCursor(cursor);

		// Keeps post dates strictly increasing within a session, even if the device clock is
		// behind the last stored message. For example, a last postDate of 1000 and a current time
		// of 900 give 1001. If no last message exists or its postDate fails to parse, lPostDateNum
		// stays -1, so the current time wins.
		aPostDateNum = Math.max(lPostDateNum + 1, aPostDateNum);
		aPostDate = String.valueOf(aPostDateNum);
		
		// save a message to local db and send over the network 
		MessageType eMsgType = null;
		
		try {
			// An unknown or missing type leaves eMsgType null. Nothing is stored or sent, and the
			// failure branch below runs with an empty rowId.
			eMsgType = MessageType.valueOf(msgType);
		} catch (Exception e) {
			airGLogger.e(e.toString(), null);
		}
			
		msgAdapter = new PostMessageAdapter(sessionId);
		
		if (eMsgType != null) {
			switch(eMsgType) {
				case TEXT:
				{
					String msgContent = messageData.getString("msg");
					row = dbHelper.createTextMessage(sessionId, null, aPostDate, msgContent, null, msgState, false);
					msgAdapter.setTextMessage(msgContent);
					break;
				}
				case CONTACT:
				{
					String contactId = messageData.getString("sharedContactId");
					String contactName = null;
					ContactDataHelper dbContacts = ContactDataHelper.getInstance(this);
					Cursor cur = dbContacts.getContactById(contactId);
					// Falls back to the platform's unknown-name string when the contact isn't
					// found locally.
					contactName = airGString.getStringResource(getResources(), android.R.string.unknownName);

					if (cur.moveToFirst())
					{
						contactName = dbContacts.getDerivedName(cur);
					}
					airGCursor.CloseCursor(cur);
				
					row = dbHelper.createContactMessage(sessionId, null, aPostDate, contactId, contactName, null, msgState, false);						
					msgAdapter.setContactMessage(contactId);
					break;
				}
				case IMAGE:
				{
					String uri = messageData.getString("uri");
					sendImageIM(messenger, message, messageData, sessionId, uri, aPostDate, msgState,
											isGroupChat);
					// Images have their own store-and-upload flow, so the shared send and result
					// handling below must not run for them.
					return;
				}
				case LOCATION:
				{
					String longitude = messageData.getString("longitude");
					String latitude = messageData.getString("latitude");
					row = dbHelper.createLocationMessage(sessionId, null, aPostDate, longitude, latitude, null, msgState, false);						
					msgAdapter.setLocationMessage(longitude, latitude);
					break;
				}
				case TYPING_STATUS:
				{
					String mesg = messageData.getString("value");
					// Typing indicators get no database row. The -2 passes the row != -1 check
					// below so the indicator is still sent, and dispatchNewMessageState recognises
					// "-2" and never reports a state for it.
					row = Long.parseLong("-2");
					msgAdapter.setTypingStatusMessage(mesg);
					break;
				}
				case STICKER:
				{
					String stickerId = messageData.getString("sticker_id");				
					sendStickerIM(messenger, message, messageData, sessionId, stickerId, aPostDate, msgState,
												isGroupChat);
					// Stickers likewise complete in sendStickerIM.
					return;
				}
				default:
					airGLogger.w("Unhandled MessageType: " + eMsgType.toString(), null);
					break;
			}
				
			
			if (row != -1) {
			
				rowId = Long.toString(row);
				
				dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
										MessageSendingState.PENDING, -1, 0, isGroupChat, true);
				
				try {
					isSendOK = mDispatch.sendAdapter(msgAdapter, mApiToken);
				} catch (NetworkServiceException e) {
					airGLogger.e(e.toString(), null);
					// Failed typing indicators are not reported to the caller; only real messages
					// get the 733 or 745 replies.
					if (eMsgType != MessageType.TYPING_STATUS)
						ServiceHelper.replySuccessMessage(this, messenger, 733, null);
				} catch(SSLException sslE) {
					airGLogger.e(sslE);
					if (eMsgType != MessageType.TYPING_STATUS)
						ServiceHelper.replySuccessMessage(this, messenger, 745, null);
				}
			}
		}															
		
		if (isSendOK) {
		
			// success to send the message
			msgId = msgAdapter.getMessageId();
			aPostDateNum = msgAdapter.getPostDate();
			aPostDate = Long.toString(aPostDateNum);
		
			if (!isGroupChat)
				dbHelper.markMessageSent(rowId);
			dbHelper.updateMessageMetaData(rowId, msgId, aPostDate);
			// Typing indicators never report SENT or FAILED, since they have no visible row.
			if (eMsgType != MessageType.TYPING_STATUS)
				dispatchNewMessageState(messenger, message, messageData, sessionId, rowId,
									msgId, MessageSendingState.SENT, aPostDateNum, 0,
									isGroupChat, true);
		} else {
			// deprecation
			if (msgAdapter.isDeprecated()) {
				// display the no soup for you message
				Bundle bundle = new Bundle();
				bundle.putString("nosoupforyou", msgAdapter.getDeprecationMessage());
				ServiceHelper.broadcastMessage(this, -666, bundle);
			}
			
			int errorCode = 0;
			dbHelper.markMessageFailed(rowId);
			
			if (eMsgType != MessageType.TYPING_STATUS) {
				// Only for access-denied failures does this return a different code. In that case
				// it also removes the conversation locally.
				errorCode = validatePostMessageErrorCode(msgAdapter, sessionId, errorCode);
				dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, 
						null, MessageSendingState.FAILED, -1, errorCode, isGroupChat, true);
			}
		}
	}
	
	public void resendIM(Messenger messenger, airGMessage message, Bundle messageData)
	{
		String rowId = messageData.getString("rowId");
		String sessionId = messageData.getString("sessionId");
		int conversationMode = messageData.getInt("conversationMode");
		boolean isGroupChat = conversationMode == ConversationMode.GROUP.ordinal();
		
		// retrieve message detail from db
		boolean isFetchOK = false;
		JSONObject imObject = null;
		MessageType msgType = null;
		IMMessagesDataHelper dbHelper = IMMessagesDataHelper.getInstance(this);
		Cursor cursor = dbHelper.getMessageByRowId(rowId);
		
		if (cursor != null && cursor.moveToFirst()) {
			String sType = airGCursor.getStringFromCursor(cursor, "type");
			
			try {
				msgType = MessageType.valueOf(sType);
			} catch(Exception e) {
				airGLogger.e(e.toString(), null);
			}
			
			if (msgType != null) {
				String msgContent = airGCursor.getStringFromCursor(cursor, "content");
				try {
					imObject = new JSONObject(msgContent);
				} catch (JSONException e) {
					airGLogger.e(e.toString(), null);
				}				
				
				if (imObject != null) {
					// build and execute a message
					Bundle newMessageData = new Bundle();
					newMessageData.putString("type", sType);
					newMessageData.putString("sessionId", sessionId);
					newMessageData.putInt("conversationMode", (int)conversationMode);
					
					isFetchOK = true;
					
					switch(msgType) {
						case TEXT:
						{
							String text = imObject.optString("msg");
							newMessageData.putString("msg", text);
							break;
						}
						case CONTACT:
						{
							String contact = imObject.optString("sharedContactId");
							newMessageData.putString("sharedContactId", contact);
							break;
						}
						case IMAGE:
						{
							String image = imObject.optString("uri");
							newMessageData.putString("uri", image);								
							break;
						}
						case LOCATION:
						{
							String longitude = imObject.optString("longitude");
							String latitude = imObject.optString("latitude");
							newMessageData.putString("longitude", longitude);								
							newMessageData.putString("latitude", latitude);				
							break;
						}
						case STICKER:
						{
							String stickerId = imObject.optString("sticker_id");
							newMessageData.putString("sticker_id", stickerId);								
							break;
						}
						default:
							// Typing indicators and any other types are not resent.
							isFetchOK = false;
							airGLogger.w("Unhandled MessageType: " + msgType.toString(), null);
							break;
					}
					
					if (isFetchOK) {
						// on resend, delete the previous record from the local db
						int rowNum = IMMessagesDataHelper.getInstance(this).deleteMessage(rowId);
						if(rowNum > 0)
						{
								ServiceHelper.replySuccessMessage(this, messenger, message.getType(), null);
						}							
						sendIM(messenger, message, newMessageData);
					}
				} 
			}
		} else
			airGLogger.w("No data found at message table row id: " + rowId + " to resend");
		
		airGCursor.CloseCursor(cursor);
		
		// Any failure to rebuild the message reports FAILED against the original rowId. This
		// covers a missing row, an unknown type, unparsable content or an unsupported type.
		if (!isFetchOK)
			dispatchNewMessageState(messenger, message, messageData, sessionId, rowId, null,
				MessageSendingState.FAILED, -1, 0, isGroupChat, true);
	}
	
	/**
	 * Returns errorCode unchanged unless the server denied access. On denial the conversation and
	 * its messages are removed. Participants are removed only if a conversation row was actually
	 * deleted.
	 */
	private int validatePostMessageErrorCode(PostMessageAdapter msgAdapter, String sessionId, int errorCode) {
		if(msgAdapter.isAccessDenied())
		{
			errorCode = R.integer.message_response_code_request_forbidden;
			IMSessionsDataHelper aDataHelp = IMSessionsDataHelper.getInstance(this);
			int delRowCount = aDataHelp.deleteConversation(sessionId);
			if(delRowCount > 0)
			{
				aDataHelp.deleteParticipants(sessionId);
			}
			removeMessages(sessionId, 0);
		}
		return errorCode;
	}
	
	/**
	 * Synchronized with setIMSessionsSyncStatus so the reply reflects a single consistent flag
	 * value.
	 */
	public synchronized void replyIMSyncStatus(Messenger messenger, airGMessage message, Bundle msgData)
	{
		msgData.putBoolean("inSync", mIsInDataSync);
		ServiceHelper.replySuccessMessage(this, messenger, message.getType(), msgData);
	}
	
	/**
	 * Broadcasts only on transitions. Code 7 with inSync=true is sent when a sync starts, and 730
	 * when it ends. Setting the same value again sends nothing.
	 */
	public synchronized void setIMSessionsSyncStatus(boolean isSync)
	{
		boolean wasInSync = mIsInDataSync;
		mIsInDataSync = isSync;
		
		// only broadcast changes
		if (wasInSync && !isSync) {
			// The sync is complete.
			ServiceHelper.broadcastMessage(this, 730, null);
			airGLogger.d("*** broadcast MSG_SYNC_COMPLETE in setSyncStatus", DebugConfig.DEBUG_TAG_COMM_SERVICE);
		} else if (!wasInSync && isSync) {
			Bundle b = new Bundle();
			b.putBoolean("inSync", mIsInDataSync);
			airGLogger.v("*** broadcast MSG_IM_SYNC_STATUS in setSyncStatus", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			ServiceHelper.broadcastMessage(this, 7, b);
		}
	}
    
	public boolean doMaxHistoryCleanup()
	{
    	boolean showNotice = false;
        final int MAX_MSGS_PER_CONV = 100;
        // Trimming starts only above 110 messages and cuts back to 100, so a conversation is not
        // trimmed on every new message. A session with 111 messages is trimmed; one with 105 is
        // left alone.
        final int MAX_MSGS_PER_CONV_LIMIT = MAX_MSGS_PER_CONV + 10;
    	
        // check if we need to delete messages right now
    	IMMessagesDataHelper dbHelper = IMMessagesDataHelper.getInstance(this);
    	Cursor cur = dbHelper.getSessionMessageCount();
    	
    	if (cur.moveToFirst()) {
    		int count1;
    		
    		do  {
	    		int idx1 = cur.getColumnIndex("sessionId");
	    		String sessionId = cur.getString(idx1);
	    		
	    		idx1 = cur.getColumnIndex("total");
	    		count1 = cur.getInt(idx1);
	    		
	    		if (count1 > MAX_MSGS_PER_CONV_LIMIT) {
	    			// delete older messages to maintain constant number
	    			removeMessages(sessionId, MAX_MSGS_PER_CONV);
	    		}
    		} while (cur.moveToNext()) ;
    		
    		cur.close();
    		
    		// This is true whenever at least one session row came back, whether or not anything
    		// was removed.
    		showNotice = true;
    	} else
    		cur.close();
    	
    	return showNotice;
	}
	
	/**
	 * Acts only on the row the cursor currently points at. Only IMAGE messages have a file to
	 * delete, which is found through the "uri" field of the JSON content.
	 */
	private void removeMessageFiles(Cursor cur)
	{
		if (cur != null && !cur.isClosed()) {
			int totalMessages = cur.getCount();
			if (totalMessages != 0) {
				int curPos = cur.getPosition();
				if (curPos >= 0 && curPos < totalMessages) {
					
					String sType = airGCursor.getStringFromCursor(cur, "type");
					MessageType msgType = null;
					
					try {
						msgType = MessageType.valueOf(sType);
					} catch(Exception e) {
						airGLogger.e(e.toString(), null);
					}
					
					if (msgType != null) {
						switch(msgType) {
							case IMAGE:
							{
								String uri = null;
								String msgContent = airGCursor.getStringFromCursor(cur, "content");
								try {
									JSONObject obj = new JSONObject(msgContent);
									// If the content fails to parse, uri stays null.
									uri = obj.getString("uri");
								} catch(Exception e) {
									airGLogger.e(e.toString(), null);
								}
								
								airGFile.deleteFile(uri);
								break;
							}
							default:
								break;
						}
					}					
				}
			}
		}
	}
}
