package com.jaldelor.hookt.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaldelor.hookt.IMConversation;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.immessage.IMPresenceMessage;
import com.jaldelor.hookt.immessage.IMSessionMessage;
import com.jaldelor.hookt.model.Conversation;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGDatabase;
import com.jaldelor.hookt.util.airGLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton over airGIMMessages.db, holding one message table. Each row is one
 * message of a session: contactId is the sender (NULL for the user's own messages), type, sendingState
 * and read hold enum names, and content holds the message JSON built by the create*JSON methods.
 * Rows are listed in postDate order, then rowId order.
 */
public class IMMessagesDataHelper {
	
	public enum MessageType {
		TEXT, IMAGE, CONTACT, LOCATION, STICKER, SYSTEM, PRESENCE, TYPING_STATUS, READ, UNSUPPORTED, DATE
	}
	
	public enum MessageSendingState {
		NONE, PENDING, SENT, READ, FAILED
	}
	
	public enum MessageReadState {
		UNREAD, READ
	}
	
	/**
	 * The kind of a SYSTEM message, stored as "systemMsgType" in its content.
	 */
	public enum SystemMessageType {
		GENERIC, PRESENCE, TEXT, IMAGE, CONTACT, LOCATION, STICKER, UNSUPPORTED
	}
	
	private static IMMessagesDataHelper mInstance = null;
	
	private Context mContext = null;
	
	private SQLiteDatabase mDatabase = null;
	
	private static final String DATABASE_NAME = "airGIMMessages.db";
	private static final int DATABASE_VERSION = 2;
	
	private static final String MESSAGE_TABLE_NAME = "message";
	
	public final static String MESSAGE_COLUMN_ROW_ID = "rowId";
	public final static String MESSAGE_COLUMN_SESSION_ID = "sessionId";
	public final static String MESSAGE_COLUMN_MESSAGE_ID = "messageId";
	public final static String MESSAGE_COLUMN_CONTACT_ID = "contactId";
	public final static String MESSAGE_COLUMN_POST_DATE = "postDate";
	public final static String MESSAGE_COLUMN_TYPE = "type";
	public final static String MESSAGE_COLUMN_CONTENT = "content";
	public final static String MESSAGE_COLUMN_SENDING_STATE = "sendingState";
	public final static String MESSAGE_COLUMN_READ = "read";
	
	private static final String[] MESSAGE_COLUMNS = new String[] {
		MESSAGE_COLUMN_ROW_ID, MESSAGE_COLUMN_SESSION_ID, MESSAGE_COLUMN_MESSAGE_ID, MESSAGE_COLUMN_CONTACT_ID,
		MESSAGE_COLUMN_POST_DATE, MESSAGE_COLUMN_TYPE, MESSAGE_COLUMN_CONTENT, MESSAGE_COLUMN_SENDING_STATE,
		MESSAGE_COLUMN_READ };
	
	private static final String ORDER_OLDEST_FIRST = MESSAGE_COLUMN_POST_DATE + " ASC, " + MESSAGE_COLUMN_ROW_ID + " ASC";
	private static final String ORDER_NEWEST_FIRST = MESSAGE_COLUMN_POST_DATE + " DESC, " + MESSAGE_COLUMN_ROW_ID + " DESC";
	
	// the user's own messages that were sent and not yet read
	private static final String OWN_SENT_SELECTION = MESSAGE_COLUMN_CONTACT_ID + " IS NULL AND " + MESSAGE_COLUMN_SENDING_STATE + "=?";
	
	public static synchronized IMMessagesDataHelper getInstance(Context context){
		if (mInstance == null) {
			mInstance = new IMMessagesDataHelper(context);
		}
		
		return mInstance;		
	}
	
	private IMMessagesDataHelper (Context context) {
		mContext = context.getApplicationContext();
		MessageOpenHelper messageOpenHelper = new MessageOpenHelper(mContext);
		mDatabase =  messageOpenHelper.getWritableDatabase();
		// This extra reference is the one that close() releases.
		mDatabase.acquireReference();
	}
	
	public static JSONObject createTextMessageJSON(String text) {
		return createJSON(new String[]{ "msg" }, new String[]{ text });
	}
	
	/**
	 * uri is the local file and url the server address; either may be null.
	 */
	public static JSONObject createImageMessageJSON(String uri, String url) {
		return createJSON(new String[]{ "uri", "url" }, new String[]{ uri, url });
	}
	
	public static JSONObject createStickerMessageJSON(String stickerId) {
		return createJSON(new String[]{ "sticker_id" }, new String[]{ stickerId });
	}
	
	public static JSONObject createContactMessageJSON(String sharedContactId, String sharedDisplayName) {
		return createJSON(new String[]{ "sharedContactId", "sharedDisplayName" }, new String[]{ sharedContactId, sharedDisplayName });
	}
	
	public static JSONObject CreateLocationMessageJSON(String longitude, String latitude) {
		return createJSON(new String[]{ "longitude", "latitude" }, new String[]{ longitude, latitude });
	}
	
	/**
	 * displayText is shown in place of the message, content is the raw message as received.
	 */
	public static JSONObject createUnsupportedMessageJSON(String displayText, String content) {
		return createJSON(new String[]{ "unsupportedMsg", "content" }, new String[]{ displayText, content });
	}
	
	/**
	 * The entries of data plus "systemMsgType" holding the type name.
	 */
	public static JSONObject createSystemTextMessageJSON(SystemMessageType type, HashMap<String, String> data) {
		JSONObject json = new JSONObject();
		try {
			if (data != null) {
				for (Map.Entry<String, String> entry : data.entrySet()) {
					json.put(entry.getKey(), entry.getValue());
				}
			}
			json.put("systemMsgType", type.toString());
		} catch (JSONException e) {
			airGLogger.e(e);
		}
		return json;
	}
	
	/**
	 * A null value leaves its key out.
	 */
	private static JSONObject createJSON(String[] keys, String[] values) {
		JSONObject json = new JSONObject();
		try {
			for (int ii = 0; ii < keys.length; ii++) {
				json.put(keys[ii], values[ii]);
			}
		} catch (JSONException e) {
			airGLogger.e(e);
		}
		return json;
	}
	
	/**
	 * "x has joined" or "x has left".
	 */
	public static String getPresenceNotificationText(Resources resources, String displayName, boolean hasJoined) {
		return resources.getString(hasJoined ? R.string.x_has_joined : R.string.x_has_left, displayName);
	}
	
	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	private long insertMessage(String sessionId, String contactId, String postDate, String messageId,
			MessageType type, JSONObject content, MessageSendingState sendingState, boolean read) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_COLUMN_SESSION_ID, sessionId);
		values.put(MESSAGE_COLUMN_CONTACT_ID, contactId);
		values.put(MESSAGE_COLUMN_POST_DATE, postDate);
		values.put(MESSAGE_COLUMN_MESSAGE_ID, messageId);
		values.put(MESSAGE_COLUMN_TYPE, type.toString());
		values.put(MESSAGE_COLUMN_CONTENT, content != null ? content.toString() : null);
		values.put(MESSAGE_COLUMN_SENDING_STATE, sendingState.toString());
		values.put(MESSAGE_COLUMN_READ, (read ? MessageReadState.READ : MessageReadState.UNREAD).toString());
		return airGDatabase.dbInsert(mDatabase, MESSAGE_TABLE_NAME, null, values);
	}
	
	/**
	 * senderId is null for the user's own message, and messageId is null until the server assigned
	 * one.
	 */
	public long createTextMessage(String sessionId, String senderId, String postDate, String text, String messageId,
			MessageSendingState sendingState, boolean read) {
		return insertMessage(sessionId, senderId, postDate, messageId, MessageType.TEXT, createTextMessageJSON(text), sendingState, read);
	}
	
	public long createImageMessage(String sessionId, String senderId, String postDate, String uri, String url, String messageId,
			MessageSendingState sendingState, boolean read) {
		return insertMessage(sessionId, senderId, postDate, messageId, MessageType.IMAGE, createImageMessageJSON(uri, url), sendingState, read);
	}
	
	public long createStickerMessage(String sessionId, String senderId, String postDate, String stickerId, String messageId,
			MessageSendingState sendingState, boolean read) {
		return insertMessage(sessionId, senderId, postDate, messageId, MessageType.STICKER, createStickerMessageJSON(stickerId), sendingState, read);
	}
	
	public long createContactMessage(String sessionId, String senderId, String postDate, String sharedContactId,
			String sharedDisplayName, String messageId, MessageSendingState sendingState, boolean read) {
		return insertMessage(sessionId, senderId, postDate, messageId, MessageType.CONTACT,
				createContactMessageJSON(sharedContactId, sharedDisplayName), sendingState, read);
	}
	
	public long createLocationMessage(String sessionId, String senderId, String postDate, String longitude, String latitude,
			String messageId, MessageSendingState sendingState, boolean read) {
		return insertMessage(sessionId, senderId, postDate, messageId, MessageType.LOCATION,
				CreateLocationMessageJSON(longitude, latitude), sendingState, read);
	}
	
	public long createUnsupportedMessage(String sessionId, String senderId, String postDate, String displayText, String content,
			String messageId, MessageSendingState sendingState, boolean read) {
		return insertMessage(sessionId, senderId, postDate, messageId, MessageType.UNSUPPORTED,
				createUnsupportedMessageJSON(displayText, content), sendingState, read);
	}
	
	/**
	 * Stores the join or leave of the presence message's sender as a read SYSTEM message of type
	 * PRESENCE.
	 */
	public void createPresenceSystemTextMessage(Resources resources, IMPresenceMessage presenceMessage, String displayName,
			boolean isContact, boolean hasJoined) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("systemMsgMsg", getPresenceNotificationText(resources, displayName, hasJoined));
		data.put("systemMsgDisplayName", displayName);
		if (isContact) {
			data.put("systemMsgIsContact", "1");
		}
		if (hasJoined) {
			data.put("systemMsgHasJoined", "1");
		}
		insertMessage(presenceMessage.getConversationId(), presenceMessage.getUserId(), presenceMessage.getPostDate(),
				presenceMessage.getMessageId(), MessageType.SYSTEM, createSystemTextMessageJSON(SystemMessageType.PRESENCE, data),
				MessageSendingState.SENT, true);
	}
	
	/**
	 * Stores each message whose content is in messagesJSON, keyed by message id; the others (read
	 * receipts) have nothing to store. A message from myUserId is stored as the user's own and
	 * read, a presence message as a read SYSTEM message. Returns false if any insert failed.
	 */
	public boolean batchInsertMessages(ArrayList<IMSessionMessage> messages, HashMap<String, JSONObject> messagesJSON,
			String myUserId, MessageSendingState sendingState) {
		boolean result = true;
		if (messages != null && messages.size() != 0 && messagesJSON != null) {
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					for (IMSessionMessage message : messages) {
						JSONObject content = message != null ? messagesJSON.get(message.getMessageId()) : null;
						if (content != null) {
							String senderId = message.getUserId();
							boolean read = false;
							if (senderId != null && senderId.equals(myUserId)) {
								senderId = null;
								read = true;
							}
							MessageType type = message.getType();
							if (type == MessageType.PRESENCE) {
								type = MessageType.SYSTEM;
								read = true;
							}
							long row = insertMessage(message.getConversationId(), senderId, message.getPostDate(), message.getMessageId(),
									type, content, sendingState, read);
							if (row < 0) {
								airGLogger.e("save message failed, msgId=" + message.getMessageId());
								result = false;
							}
						}
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
					result = false;
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		return result;
	}
	
	private Cursor queryMessages(String selection, String[] selectionArgs, String orderBy) {
		return airGDatabase.dbQuery(mDatabase, MESSAGE_TABLE_NAME, MESSAGE_COLUMNS, 
				selection, selectionArgs, null, null, orderBy);
	}
	
	/**
	 * The messages of the session after lastRowId (-1 for all), oldest first. The caller closes the
	 * cursor.
	 */
	public Cursor getAllMessages(String sessionId, long lastRowId) {
		return queryMessages(MESSAGE_COLUMN_SESSION_ID + "=? AND " + MESSAGE_COLUMN_ROW_ID + ">?", 
				new String[]{ sessionId, String.valueOf(lastRowId) }, ORDER_OLDEST_FIRST);
	}
	
	public Cursor getAllSystemMessages(String sessionId) {
		return queryMessages(MESSAGE_COLUMN_SESSION_ID + "=? AND " + MESSAGE_COLUMN_TYPE + "=?", 
				new String[]{ sessionId, MessageType.SYSTEM.toString() }, ORDER_OLDEST_FIRST);
	}
	
	public Cursor getFailedMessage(String sessionId) {
		return queryMessages(MESSAGE_COLUMN_SESSION_ID + "=? AND " + MESSAGE_COLUMN_SENDING_STATE + "=?", 
				new String[]{ sessionId, MessageSendingState.FAILED.toString() }, ORDER_OLDEST_FIRST);
	}
	
	/**
	 * The rows of the message id that are not failed; none for a null id.
	 */
	public Cursor getNonFailedMessagesForId(String messageId) {
		if (messageId == null) {
			return queryMessages("0", null, null);
		}
		return queryMessages(MESSAGE_COLUMN_MESSAGE_ID + "=? AND " + MESSAGE_COLUMN_SENDING_STATE + "<>?", 
				new String[]{ messageId, MessageSendingState.FAILED.toString() }, null);
	}
	
	/**
	 * The newest message of the session first.
	 */
	public Cursor getLastMsgForSession(String sessionId) {
		return queryMessages(MESSAGE_COLUMN_SESSION_ID + "=?", new String[]{ sessionId }, ORDER_NEWEST_FIRST);
	}
	
	/**
	 * The id of the newest message of the session that has one, or null.
	 */
	public String getLastMsgIDForSession(String sessionId) {
		String messageId = null;
		if (sessionId != null) {
			Cursor cursor = queryMessages(MESSAGE_COLUMN_SESSION_ID + "=? AND " + MESSAGE_COLUMN_MESSAGE_ID + " IS NOT NULL", 
					new String[]{ sessionId }, ORDER_NEWEST_FIRST);
			if (cursor != null && cursor.moveToFirst()) {
				messageId = airGCursor.getStringFromCursor(cursor, MESSAGE_COLUMN_MESSAGE_ID);
			}
			airGCursor.CloseCursor(cursor);
		}
		return messageId;
	}
	
	public Cursor getMessageByRowId(String rowId) {
		return queryMessages(MESSAGE_COLUMN_ROW_ID + "=?", new String[]{ rowId }, null);
	}
	
	/**
	 * One row per session: sessionId and the number of its messages as "total".
	 */
	public Cursor getSessionMessageCount() {
		return airGDatabase.dbQuery(mDatabase, MESSAGE_TABLE_NAME, 
				new String[]{ MESSAGE_COLUMN_SESSION_ID, "COUNT(*) AS total" }, 
				null, null, MESSAGE_COLUMN_SESSION_ID, null, null);
	}
	
	public boolean doesMessageExist(String messageId) {
		boolean exists = false;
		if (messageId != null) {
			Cursor cursor = airGDatabase.dbQuery(mDatabase, MESSAGE_TABLE_NAME, new String[]{ MESSAGE_COLUMN_ROW_ID }, 
					MESSAGE_COLUMN_MESSAGE_ID + "=?", new String[]{ messageId }, null, null, null);
			exists = airGCursor.cursorRecordExists(cursor);
			airGCursor.CloseCursor(cursor);
		}
		return exists;
	}
	
	/**
	 * The post date of the message, or -1 when it is not stored.
	 */
	public long getPostdate(String messageId) {
		long postDate = -1;
		if (messageId != null) {
			String postDateString = airGCursor.getValueAndCloseCursor(airGDatabase.dbQuery(mDatabase, MESSAGE_TABLE_NAME, 
					new String[]{ MESSAGE_COLUMN_POST_DATE }, MESSAGE_COLUMN_MESSAGE_ID + "=?", new String[]{ messageId }, 
					null, null, null), MESSAGE_COLUMN_POST_DATE);
			if (postDateString != null) {
				try {
					postDate = Long.parseLong(postDateString);
				} catch (NumberFormatException e) {
					airGLogger.e(e);
				}
			}
		}
		return postDate;
	}
	
	public boolean isMessageRead(String messageId) {
		boolean read = false;
		if (messageId != null) {
			Cursor cursor = airGDatabase.dbQuery(mDatabase, MESSAGE_TABLE_NAME, new String[]{ MESSAGE_COLUMN_ROW_ID }, 
					MESSAGE_COLUMN_MESSAGE_ID + "=? AND " + MESSAGE_COLUMN_READ + "=?", 
					new String[]{ messageId, MessageReadState.READ.toString() }, null, null, null);
			read = airGCursor.cursorRecordExists(cursor);
			airGCursor.CloseCursor(cursor);
		}
		return read;
	}
	
	/**
	 * The number of unread messages from others in the session after lastRowId.
	 */
	public int getUnreadMessagesNum(String sessionId, int lastRowId) {
		int unreadNum = 0;
		Cursor cursor = airGDatabase.dbQuery(mDatabase, MESSAGE_TABLE_NAME, new String[]{ MESSAGE_COLUMN_ROW_ID }, 
				MESSAGE_COLUMN_SESSION_ID + "=? AND " + MESSAGE_COLUMN_ROW_ID + ">? AND " + MESSAGE_COLUMN_CONTACT_ID + " IS NOT NULL AND " + MESSAGE_COLUMN_READ + "=?", 
				new String[]{ sessionId, String.valueOf(lastRowId), MessageReadState.UNREAD.toString() }, null, null, null);
		if (cursor != null) {
			unreadNum = cursor.getCount();
		}
		airGCursor.CloseCursor(cursor);
		return unreadNum;
	}
	
	private int updateMessage(String rowId, ContentValues values) {
		return airGDatabase.dbUpdate(mDatabase, MESSAGE_TABLE_NAME, values, 
				MESSAGE_COLUMN_ROW_ID + "=?", new String[]{ rowId });
	}
	
	private int updateSendingState(String rowId, MessageSendingState sendingState) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_COLUMN_SENDING_STATE, sendingState.toString());
		return updateMessage(rowId, values);
	}
	
	public void markMessageSent(String rowId) {
		updateSendingState(rowId, MessageSendingState.SENT);
	}
	
	public void markMessageFailed(String rowId) {
		updateSendingState(rowId, MessageSendingState.FAILED);
	}
	
	public void markMessageRead(String rowId) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_COLUMN_READ, MessageReadState.READ.toString());
		updateMessage(rowId, values);
	}
	
	/**
	 * Stores the server's message id and post date of a sent message.
	 */
	public void updateMessageMetaData(String rowId, String messageId, String postDate) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_COLUMN_MESSAGE_ID, messageId);
		values.put(MESSAGE_COLUMN_POST_DATE, postDate);
		updateMessage(rowId, values);
	}
	
	public void updateMessageContent(int rowId, MessageType type, JSONObject content) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_COLUMN_TYPE, type.toString());
		values.put(MESSAGE_COLUMN_CONTENT, content.toString());
		updateMessage(String.valueOf(rowId), values);
	}
	
	/**
	 * Sets the local file and the server address of the image message; returns the rows updated.
	 */
	public int updateImageMessage(String messageId, String uri, String url) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_COLUMN_CONTENT, createImageMessageJSON(uri, url).toString());
		return airGDatabase.dbUpdate(mDatabase, MESSAGE_TABLE_NAME, values, 
				MESSAGE_COLUMN_MESSAGE_ID + "=? AND " + MESSAGE_COLUMN_TYPE + "=?", 
				new String[]{ messageId, MessageType.IMAGE.toString() });
	}
	
	public int deleteMessage(String rowId) {
		return airGDatabase.dbDelete(mDatabase, MESSAGE_TABLE_NAME, 
				MESSAGE_COLUMN_ROW_ID + "=?", new String[]{ rowId });
	}
	
	private int markOwnSentMessagesRead(String selection, String[] selectionArgs) {
		ContentValues values = new ContentValues();
		values.put(MESSAGE_COLUMN_SENDING_STATE, MessageSendingState.READ.toString());
		String where = OWN_SENT_SELECTION + (selection != null ? " AND " + selection : "");
		String[] whereArgs = new String[1 + (selectionArgs != null ? selectionArgs.length : 0)];
		whereArgs[0] = MessageSendingState.SENT.toString();
		if (selectionArgs != null) {
			System.arraycopy(selectionArgs, 0, whereArgs, 1, selectionArgs.length);
		}
		return airGDatabase.dbUpdate(mDatabase, MESSAGE_TABLE_NAME, values, where, whereArgs);
	}
	
	/**
	 * Marks the user's sent messages of the session as read; a null session means all sessions.
	 */
	public boolean markMessagesSentAsRead(String sessionId) {
		if (sessionId == null) {
			return markOwnSentMessagesRead(null, null) >= 0;
		}
		return markOwnSentMessagesRead(MESSAGE_COLUMN_SESSION_ID + "=?", new String[]{ sessionId }) >= 0;
	}
	
	/**
	 * A read receipt: marks the user's sent messages of the session up to the post date of
	 * messageId as read. Returns true when a message was marked; false when none was or the
	 * message is not stored.
	 */
	public boolean markMessagesSentAsRead(String sessionId, String messageId) {
		long postDate = getPostdate(messageId);
		if (postDate < 0 || sessionId == null) {
			return false;
		}
		return markOwnSentMessagesRead(MESSAGE_COLUMN_SESSION_ID + "=? AND " + MESSAGE_COLUMN_POST_DATE + "<=?", 
				new String[]{ sessionId, String.valueOf(postDate) }) > 0;
	}
	
	/**
	 * Marks the user's sent messages among the count oldest messages of the session after
	 * lastRowId as read.
	 */
	public boolean markMessagesSentAsRead(String sessionId, long lastRowId, int count) {
		if (count <= 0) {
			return true;
		}
		return markOwnSentMessagesRead(MESSAGE_COLUMN_ROW_ID + " IN (SELECT " + MESSAGE_COLUMN_ROW_ID + " FROM " + MESSAGE_TABLE_NAME 
				+ " WHERE " + MESSAGE_COLUMN_SESSION_ID + "=? AND " + MESSAGE_COLUMN_ROW_ID + ">? ORDER BY " + ORDER_OLDEST_FIRST + " LIMIT ?)", 
				new String[]{ sessionId, String.valueOf(lastRowId), String.valueOf(count) }) >= 0;
	}
	
	/**
	 * Applies the read receipt of each conversation that carries one.
	 */
	public void batchProcessMessageReceipt(Collection<Conversation> conversations) {
		if (conversations != null) {
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					for (Conversation conversation : conversations) {
						if (conversation != null && conversation.getReceiptId() != null) {
							markMessagesSentAsRead(conversation.getConversationId(), conversation.getReceiptId());
						}
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
	}
	
	/**
	 * The server counts unreadNum unread messages in the session: the messages from others before
	 * the newest unreadNum of them (system messages not counted) were read elsewhere and are
	 * marked read.
	 */
	private boolean processUnreadInfo(String sessionId, int unreadNum) {
		if (sessionId == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(MESSAGE_COLUMN_READ, MessageReadState.READ.toString());
		int updated = airGDatabase.dbUpdate(mDatabase, MESSAGE_TABLE_NAME, values, 
				MESSAGE_COLUMN_SESSION_ID + "=? AND " + MESSAGE_COLUMN_CONTACT_ID + " IS NOT NULL AND " + MESSAGE_COLUMN_READ + "=? AND "
				+ MESSAGE_COLUMN_ROW_ID + " NOT IN (SELECT " + MESSAGE_COLUMN_ROW_ID + " FROM " + MESSAGE_TABLE_NAME 
				+ " WHERE " + MESSAGE_COLUMN_SESSION_ID + "=? AND " + MESSAGE_COLUMN_CONTACT_ID + " IS NOT NULL AND " + MESSAGE_COLUMN_TYPE + "<>?"
				+ " ORDER BY " + ORDER_NEWEST_FIRST + " LIMIT ?)", 
				new String[]{ sessionId, MessageReadState.UNREAD.toString(), sessionId, MessageType.SYSTEM.toString(), String.valueOf(Math.max(unreadNum, 0)) });
		return updated >= 0;
	}
	
	public boolean processUnreadInfo(Conversation conversation) {
		return conversation != null && processUnreadInfo(conversation.getConversationId(), conversation.getUnreadMsgNum());
	}
	
	public boolean processUnreadInfo(IMConversation conversation) {
		return conversation != null && processUnreadInfo(conversation.getConversationId(), conversation.getUnreadMsgNum());
	}
	
	public boolean batchProcessUnreadInfo(ArrayList<Conversation> conversations) {
		boolean result = true;
		if (conversations != null && conversations.size() != 0) {
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					for (Conversation conversation : conversations) {
						result &= processUnreadInfo(conversation);
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
					result = false;
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		return result;
	}
	
	public void close( ) {
		synchronized (mDatabase) {
			mDatabase.releaseReference();
			airGDatabase.dbClose(mDatabase);
			synchronized (IMMessagesDataHelper.class) {
				if (mInstance == this) {
					mInstance = null;
				}
			}
		}
	}
	
	/* clean up all items in all tables */
	public void cleanUpTables() {
		airGDatabase.dbDelete(mDatabase, MESSAGE_TABLE_NAME, null, null);
	}
	
	private void createTables(SQLiteDatabase db){
		String createMessageSql = "CREATE TABLE " + MESSAGE_TABLE_NAME + " (";
		createMessageSql += MESSAGE_COLUMN_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
		createMessageSql += MESSAGE_COLUMN_SESSION_ID + " TEXT NOT NULL,";
		createMessageSql += MESSAGE_COLUMN_MESSAGE_ID + " TEXT,";
		createMessageSql += MESSAGE_COLUMN_CONTACT_ID + " TEXT,";
		// INTEGER affinity, so post dates sort and compare as numbers
		createMessageSql += MESSAGE_COLUMN_POST_DATE + " INTEGER,";
		createMessageSql += MESSAGE_COLUMN_TYPE + " TEXT NOT NULL,";
		createMessageSql += MESSAGE_COLUMN_CONTENT + " TEXT,";
		createMessageSql += MESSAGE_COLUMN_SENDING_STATE + " TEXT NOT NULL,";
		createMessageSql += MESSAGE_COLUMN_READ + " TEXT NOT NULL)";
		airGDatabase.dbExecSQL(db, createMessageSql);
	}
	
	private class MessageOpenHelper extends SQLiteOpenHelper {
		
		public MessageOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		/**
		 * Empty, so a version change keeps the existing schema and rows as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
