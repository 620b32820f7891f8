/*
 * Builds concrete message objects from three sources: inbound server JSON, rows of the message
 * table and stored detail fields. For JSON, getMessageType classifies the object by its top-level
 * "sys" or "msg" key and by the tag inside "msg". fromJSON then dispatches on that result and
 * hands system messages to sysFromJSON with a signal type read from the "sys" object. For rows,
 * the integer "type" column is decoded by MessageType ordinal, so the enum's order defines the
 * stored codes. The array helpers and tryFromJSON wrap fromJSON for batches and for callers that
 * want null instead of an exception.
 */
package com.jaldelor.hookt.model.message;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.model.message.chat.HooktMessageReadReceipt;
import com.jaldelor.hookt.model.message.chat.HooktPictureMessage;
import com.jaldelor.hookt.model.message.chat.HooktRemovedMessage;
import com.jaldelor.hookt.model.message.chat.HooktStickerMessage;
import com.jaldelor.hookt.model.message.chat.HooktTextMessage;
import com.jaldelor.hookt.model.message.chat.HooktUnsupportedMessage;
import com.jaldelor.hookt.model.message.chat.HooktUserPresenceMessage;
import com.jaldelor.hookt.model.message.chat.HooktUserTypingMessage;
import com.jaldelor.hookt.model.message.system.HooktSystemMessage;
import com.jaldelor.hookt.model.message.system.SysDeliveryReceipt;
import com.jaldelor.hookt.model.message.system.SysFriendRequest;
import com.jaldelor.hookt.model.message.system.SysMatchedFriend;
import com.jaldelor.hookt.model.message.system.SysNewConversation;
import com.jaldelor.hookt.model.message.system.SysNewFriend;
import com.jaldelor.hookt.model.message.system.SysNewMeaction;
import com.jaldelor.hookt.model.message.system.SysProfileUpdate;
import com.jaldelor.hookt.model.message.system.SysRemoveFriend;
import com.jaldelor.hookt.model.message.system.SysRemoveUser;
import com.jaldelor.hookt.model.message.system.SysRemoveWallComment;
import com.jaldelor.hookt.model.message.system.SysRemoveWallItem;
import com.jaldelor.hookt.model.message.system.SysRemoveWallReaction;
import com.jaldelor.hookt.model.message.system.SysReplaceMeaction;
import com.jaldelor.hookt.model.message.system.SysStatusUpdate;
import com.jaldelor.hookt.model.message.system.SysUnsupported;
import com.jaldelor.hookt.model.message.system.SysWallUpdate;
import com.jaldelor.hookt.provider.MessageColumns;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageFactory {
	
	private static final boolean VERBOSE=false;
	private static final String LOGTAG="MsgFactory";
	
	/**
	 * Only key presence is checked, not the shape of the value.
	 */
	public static boolean isMessage(final JSONObject json) {
		return json.has("msg");
	}
	
	public static boolean isSystem(final JSONObject json) {
		return json.has("sys");
	}
	
	/**
	 * Finds the constant whose ordinal equals the code, so 4 gives SYSTEM; codes outside 0 to 8
	 * throw IllegalArgumentException.
	 */
	public static MessageType getMessageType(final int messageCode) {
		for (final MessageType type : MessageType.values()) {
			if (messageCode==type.ordinal())
				return type;
		}
		
		throw new IllegalArgumentException("Unknown message tye");
	}
	
	// system messages carry a "sys" object, chat messages a "msg" object whose tag decides the type
	public static MessageType getMessageType(final JSONObject json) {
		
		try {
			// Checked first, so an object carrying both "sys" and "msg" counts as a system
			// message.
			if (json.has("sys"))
				return MessageType.SYSTEM;
			
			if (json.has("msg")) {
				final JSONObject inner = json.getJSONObject("msg");
				
				// Tags are tried in this order and the first one present wins; "uj" and "ul" both
				// map to PRESENCE.
				if (inner.has("txt"))
					return MessageType.TEXT;
				
				if (inner.has("pho"))
					return MessageType.PICTURE;
				
				if (inner.has("sti"))
					return MessageType.STICKER;
				
				if (inner.has("mr"))
					return MessageType.RECEIPT;
				
				if (inner.has("uj"))
					return MessageType.PRESENCE;
				
				if (inner.has("ul"))
					return MessageType.PRESENCE;
				
				if (inner.has("ut"))
					return MessageType.TYPING;
				
				if (inner.has("rm"))
					return MessageType.REMOVED;
			}
			
			// Also reached when "msg" has none of the known tags or when neither top-level key
			// exists.
			return MessageType.RAW;
		}
		catch (JSONException e) {
			// A "msg" value that is not an object makes getJSONObject throw; the exception goes to
			// DebugUtils and the JSON is logged before the IllegalArgumentException below.
			DebugUtils.logThenFailOrRethrow(LOGTAG, e);
			Log.d(LOGTAG, json.toString());
		}
		
		throw new IllegalArgumentException("candidate is not a message object"); 
	}
	
	/**
	 * Keeps array order; one element that fails to parse throws, and no list is returned.
	 */
	public static ArrayList<AbstractHooktMessage> fromJSONArray(final JSONArray array) throws JSONException {
		final int length = array.length();
		if (length==0)
			return new ArrayList<AbstractHooktMessage>();
		
		final ArrayList<AbstractHooktMessage> messages = new ArrayList<AbstractHooktMessage>(length);
		for (int idx=0; idx<length; ++idx) {
			messages.add(fromJSON(array.getJSONObject(idx)));
		}
		
		return messages;
	}
	
	/**
	 * Keyed by message Id; a later element with the same Id replaces an earlier one.
	 */
	public static HashMap<String, AbstractHooktMessage> mapFromJSONArray(final JSONArray array) throws JSONException {
		final int length = array.length();
		if (length==0)
			return new HashMap<String, AbstractHooktMessage>();
		
		final HashMap<String, AbstractHooktMessage> messages = new HashMap<String, AbstractHooktMessage>(length);
		for (int idx=0; idx<length; ++idx) {
			final AbstractHooktMessage message = fromJSON(array.getJSONObject(idx));
			messages.put(message.Id, message);
		}
		
		return messages;
	}
	
	/**
	 * Any exception from parsing, not only JSONException, is printed and passed to DebugUtils, and
	 * the result is null once control returns here.
	 */
	public static AbstractHooktMessage tryFromJSON(final JSONObject json) {
		try {
			return fromJSON(json);
		}
		catch (Exception e) {
			e.printStackTrace();
			DebugUtils.logThenFailOrRethrow(LOGTAG, e);
			return null;
		}
	}
	
	/**
	 * Parse an inbound server message into a concrete type 
	 * @param json the server message
	 * @return @NonNull
	 * @throws JSONException
	 */
	public static AbstractHooktMessage fromJSON(final JSONObject json) throws JSONException {
		switch (getMessageType(json)) {
			
			case TEXT:
				return new HooktTextMessage(json);
			case PICTURE:
				return new HooktPictureMessage(json);
			case SYSTEM:
				// SignalType.which gets only the inner "sys" object, while the Sys constructors
				// get the whole message.
				return sysFromJSON(json, HooktSystemMessage.SignalType.which(json.getJSONObject("sys")));
			case STICKER:
				return new HooktStickerMessage(json);
			case RECEIPT:
				return new HooktMessageReadReceipt(json);
			case PRESENCE:
				return new HooktUserPresenceMessage(json);
			case TYPING:
				return new HooktUserTypingMessage(json);
			case REMOVED:
				return new HooktRemovedMessage(json);
				
			case RAW:
				// unrecognized or non-msg-wrapped messages
				return new HooktUnsupportedMessage(json);
			
			default:
				throw new IllegalArgumentException("Unknown message tye");
		}
	}
	
	/**
	 * Each SignalType listed maps to its own class and UNSUPPORTED gives SysUnsupported; any other
	 * value throws with the JSON in the exception message.
	 */
	private static HooktSystemMessage sysFromJSON(final JSONObject json, final HooktSystemMessage.SignalType type) throws JSONException {
		switch (type) {
							
			case FRIEND_REQUEST:
				return new SysFriendRequest(json);
			case NEW_FRIEND:
				return new SysNewFriend(json);
			case DELIVERY:
				return new SysDeliveryReceipt(json);
			case MATCHED_FRIEND:
				return new SysMatchedFriend(json);
			case PROFILE_UPDATE:
				return new SysProfileUpdate(json);
			case REMOVE_FRIEND:
				return new SysRemoveFriend(json);
			case WALL:
				return new SysWallUpdate(json);
			case NEW_CONVERSATION:
				return new SysNewConversation(json);
			case STATUS_UPDATE:
				return new SysStatusUpdate(json);
			case REMOVE_USER:
				return new SysRemoveUser(json);
				
			case NEW_MEACTION:
				return new SysNewMeaction(json);
			case REPLACE_MEACTION:
				return new SysReplaceMeaction(json);
				
			case REMOVE_WALL_ITEM:
				return new SysRemoveWallItem(json);
			case REMOVE_WALL_COMMENT:
				return new SysRemoveWallComment(json);
			case REMOVE_WALL_REACTION:
				return new SysRemoveWallReaction(json);
				
			case UNSUPPORTED:
				return new SysUnsupported(json);
				
			default:
				throw new IllegalArgumentException("Unknown message type: " + json.toString());
		}
	}
	
	/**
	 * Only sticker, text and picture types are built from the body as given. Every other type
	 * parses body as JSON and returns null, after logging, when it is not valid JSON.
	 */
	public static AbstractHooktChatMessage fromDetail(final String messageId, final String senderId, final long created, final String chatId, final AbstractHooktChatMessage.MessageReadState readState, final String body, final MessageType messageType) {
		switch (messageType) {
			case STICKER:
				return new HooktStickerMessage(messageId, senderId, created, chatId, readState, body);
			case TEXT:
				return new HooktTextMessage(messageId, senderId, created, chatId, readState, body);
			case PICTURE:
				return new HooktPictureMessage(messageId, senderId, created, chatId, readState, body);
			default:
				try {
					// other types fall back to an unsupported message built from the raw body
					return new HooktUnsupportedMessage(messageId, senderId, created, chatId, messageType, readState, new JSONObject(body));
				}
				catch (JSONException e) {
					Log.e(LOGTAG, e);
					return null;
				}
		}
		
	}
	
	public static AbstractHooktChatMessage fromCursor(final Cursor cursor) {
		// The type column holds a MessageType ordinal; a code outside the enum throws
		// IllegalArgumentException from getMessageType.
		final int type = cursor.getInt(cursor.getColumnIndex("type"));
		switch (getMessageType(type)) {
			case PICTURE:
				return new HooktPictureMessage(cursor);
			case STICKER:
				return new HooktStickerMessage(cursor);
			case TEXT:
				return new HooktTextMessage(cursor);
				
			case PRESENCE:
				return new HooktUserPresenceMessage(cursor);
			// Removed messages are read back through the text message class.
			case REMOVED:
				return new HooktTextMessage(cursor);
				
			// SYSTEM, RECEIPT, TYPING and RAW rows land here; a JSONException from the constructor
			// gives null.
			default:
				try {
					return new HooktUnsupportedMessage(cursor);
				}
				catch (JSONException e) {
					Log.e(LOGTAG, e);
					return null;
				}
		}
	}
	
	/**
	 * Reads only the first row that the URI's query returns with MessageColumns.PROJECTION, and
	 * gives null when there is no row.
	 */
	public static AbstractHooktChatMessage fromUri(final Context context, final Uri messageUri) {
		final Cursor cursor = context.getContentResolver().query(messageUri, MessageColumns.PROJECTION, null, null, null);
		try {
			if (cursor.moveToFirst()==false)
				return null;
			else
				return fromCursor(cursor);
		}
		finally {
			cursor.close();
		}
	}
	
	/**
	 * Ordinals double as the codes passed to getMessageType(int) and read from the type column, so
	 * inserting or reordering constants changes how existing codes decode.
	 */
	public enum MessageType {
		RAW,
		TEXT,
		PICTURE,
		STICKER,
		SYSTEM,
		PRESENCE,
		RECEIPT,
		TYPING,
		REMOVED
	}
}
