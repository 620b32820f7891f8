/*
 * Fetches a batch of chat messages from the server and turns each JSON entry into a typed
 * IMMessage. The constructors set the conversation id, start message id and size, and getPath and
 * getCGIParams build the request from them. handleSuccess stores the returned JSON array and its
 * length; getMessageAt, getRawMessageAt and getMessages read that stored state, so they only work
 * after a successful response. The static helpers sort a raw JSON object by its top-level key
 * (msg, system, ping or status) and, for msg entries, by the first known field inside it.
 * MessageJSONToObject then builds the matching message subclass, and JASONStringToMsgList applies
 * it to every entry of a whole JSON string.
 */
package com.jaldelor.hookt.serverapi;

import android.util.Pair;

import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.immessage.IMClientUpdateMessage;
import com.jaldelor.hookt.immessage.IMContactSyncMessage;
import com.jaldelor.hookt.immessage.IMGameMessage;
import com.jaldelor.hookt.immessage.IMImageMessage;
import com.jaldelor.hookt.immessage.IMMessage;
import com.jaldelor.hookt.immessage.IMNewFriendMessage;
import com.jaldelor.hookt.immessage.IMPhotoUpdatedMessage;
import com.jaldelor.hookt.immessage.IMPingMessage;
import com.jaldelor.hookt.immessage.IMPresenceMessage;
import com.jaldelor.hookt.immessage.IMProfileUpdatedMessage;
import com.jaldelor.hookt.immessage.IMReadMessage;
import com.jaldelor.hookt.immessage.IMServerNotificationMessage;
import com.jaldelor.hookt.immessage.IMStatusMessage;
import com.jaldelor.hookt.immessage.IMStatusToggleSystemMessage;
import com.jaldelor.hookt.immessage.IMStickerMessage;
import com.jaldelor.hookt.immessage.IMTextMessage;
import com.jaldelor.hookt.immessage.IMTypingStatusMessage;
import com.jaldelor.hookt.immessage.IMUnsupportedSessionMessage;
import com.jaldelor.hookt.immessage.IMUnsupportedSystemMessage;
import com.jaldelor.hookt.immessage.IMUserDetailsUpdatedMessage;
import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request to the server for a particular messageId.
 */
public class GetMessagesAdapter extends BaseGetAdapter implements IGetMessagesAdapter {

    /**
     * Sent as the messageId query parameter; when it is null or empty, getCGIParams sends no
     * parameters at all, not even size.
     */
    private String mMessageId = null;     // the starting message to get from
    private String mConversationId = null;// the conversationId to get messages from
    /**
     * Zero means no size parameter is sent, even when a messageId is set.
     */
    private int mSize = 0;      // the amount of messages to get
    
    /**
     * Set by handleSuccess to the array length; getMessages builds exactly this many entries.
     */
    protected int mCount = 0;           // the number of messages returned from the server
    /**
     * Null until handleSuccess runs; getMessageAt and getRawMessageAt index straight into it.
     */
    protected JSONArray mMessageJSONArray = null;

    /**
     * Sets no messageId and no size
     */
    public GetMessagesAdapter() {
    }
    
    /**
     * Sets the messageId and size
     */
    public GetMessagesAdapter(String messageId, int size) {
        // No conversation id is set here, so getPath returns the plain "/messages" path.
        mMessageId = messageId;
        mSize = size;
    }
    
    /**
     * Sets the conversationId and messageId
     */
    public GetMessagesAdapter(String conversationId, String messageId) {
        // Size stays 0 on this path, so only messageId is sent and the path gains the conversation
        // id.
        mConversationId = conversationId;
        mMessageId = messageId;
    }
    
    /**
     * Returns the conversationId for this adapter
     */
    public String getConversationId() {
        return mConversationId;
    }
    
    /**
     * Parses the entry through MessageJSONToObject and returns null when that entry is not a JSON
     * object, when the index is outside the array, or when conversion produces no message.
     */
    public IMMessage getMessageAt(int index) {
        
        IMMessage message = null;
        
        try {
            // get the json object at the index
            JSONObject messageJSON = mMessageJSONArray.getJSONObject(index);
            
            // convert to message object
            message = MessageJSONToObject(messageJSON);
        }catch (JSONException ex) {
            airGLogger.e(ex.toString(), null);
        }
        
        return message;
    }
    
    /**
     * Same lookup as getMessageAt but without conversion; a JSONException is logged and null is
     * returned.
     */
    public JSONObject getRawMessageAt(int index) {
        
        JSONObject object = null;
        
        try {
            object = mMessageJSONArray.getJSONObject(index);
        } catch (JSONException ex) {
            airGLogger.e(ex.toString(), null);
        }
        
        return object;
    }
    
    /**
     * Creates a pseudo message id from given json string
     */
    public static String createPseudoMessageId(JSONObject imJSON) {
        // The current time in milliseconds is hashed with the JSON text, so the same message gets
        // a different id on a later millisecond and the id cannot be recomputed from the JSON
        // alone.
        CRC32 crc32 = new CRC32();
        crc32.reset();
        crc32.update( (imJSON.toString() + System.currentTimeMillis() ) .getBytes() );
        
        // getValue is an unsigned 32-bit value from 0 to 4294967295, so the id has at most ten
        // decimal digits.
        return String.valueOf(crc32.getValue());
    }
    
    /**
     * Checks to see if the given imJSON is a session message
     */
    public static boolean isSessionMessage(JSONObject imJSON) {
        // isNull is true both for a missing key and for an explicit JSON null, so a key whose
        // value is null counts as absent; the three checks below work the same way.
        return !imJSON.isNull("msg");
    }
    
    /**
     * Checks to see if the given imJSON is a system message
     */
    public static boolean isSystemMessage(JSONObject imJSON) {
        return !imJSON.isNull("system");
    }
    
    /**
     * Checks to see if the given imJSON is a ping message
     */
    public static boolean isPingMessage(JSONObject imJSON) {
    	return !imJSON.isNull("ping");
    }
    
    /**
     * Checks to see if the given imJSON is the status of a user(s)
     */
    public static boolean isPushedStatus(JSONObject imJSON) {
		return !imJSON.isNull("status");
	}
    
    /**
     * Returns the MessageType to the given imJSON
     * if it is a conversation message
     */
    public static IMMessagesDataHelper.MessageType getSessionMessageType(JSONObject imJSON) {
        
        // Stays null when imJSON has no msg key or when msg is not an object, since getJSONObject
        // then throws.
        IMMessagesDataHelper.MessageType type = null;
        
        // The checks below run in order and the first match wins: a msg holding both text and
        // photo is TEXT. A location needs both longitude and latitude; with only one of them the
        // later checks decide, for example userId gives CONTACT.
        if (isSessionMessage(imJSON)) {

            try {
                // get the msg section from the json
                JSONObject messageJSON = imJSON.getJSONObject("msg");
                
                // TEXT..?
                if (!messageJSON.isNull("text"))
                    type = IMMessagesDataHelper.MessageType.TEXT;
                // IMAGE..?
                else if (!messageJSON.isNull("photo"))
                    type = IMMessagesDataHelper.MessageType.IMAGE;
                // STICKER..?
                else if (!messageJSON.isNull("sticker")) {
                    airGLogger.d(imJSON.toString());
                    type = IMMessagesDataHelper.MessageType.STICKER;
                }
                // LOCATION..?
                else if (!messageJSON.isNull("longitude") && !messageJSON.isNull("latitude"))
                    type = IMMessagesDataHelper.MessageType.LOCATION;
                // CONTACT..?
                else if (!messageJSON.isNull("userId"))
                    type = IMMessagesDataHelper.MessageType.CONTACT;
                // PRESENCE..?
                else if (!messageJSON.isNull("userHasJoined") || !messageJSON.isNull("userHasLeft"))
                    type = IMMessagesDataHelper.MessageType.PRESENCE;
                // TYPING-STATUS..?    
                else if (!messageJSON.isNull("userIsTyping"))
                    type = IMMessagesDataHelper.MessageType.TYPING_STATUS;
                // READ..?
                else if (!messageJSON.isNull("messageIsRead"))
                    type = IMMessagesDataHelper.MessageType.READ;
                // OTHER UNSUPPORTED
                else
                    type = IMMessagesDataHelper.MessageType.UNSUPPORTED;
                
            }catch (JSONException ex) {
                airGLogger.e(ex.toString(), null);
            }
        }
   
        return type;
    }
    
    /**
     * Creates an IMessage from the given JSONObject
     */
    public static IMMessage MessageJSONToObject(JSONObject imJSON) {
        
        IMMessage message = null;
        
        // A null input is logged and yields a null message instead of throwing.
        if (imJSON == null) {
            airGLogger.e("JSONObject to convert is null", null);
        } else {
            // Any required field missing here (conversationId, userId, created, msg, or the field
            // the type needs) throws a JSONException, which is logged at the end, and null is
            // returned.
            try {
                // determine message type
                // is it a conversation message..?
                if (isSessionMessage(imJSON) ) {
                    // get the conversationId
                    String conversationId = imJSON.getString("conversationId");
                    
                    // get the messageId
                    String messageId = null;
                    boolean pseudo = false;
                    
                    // The pseudo flag is passed into every session message built below, so later
                    // code can tell generated ids from server ids.
                    if (imJSON.isNull("id")) { // no id set..? generate a pseudo one
                        messageId = GetMessagesAdapter.createPseudoMessageId(imJSON);
                        pseudo = true;
                    } else {
                        messageId = imJSON.getString("id");
                    }
                    
                    // get the userId
                    String userId = imJSON.getString("userId");
                    
                    // get the date
                    String date = imJSON.getString("created");
                                        
                    // get the msg section of this imJSON
                    JSONObject messageJSON = imJSON.getJSONObject("msg");
                    
                    // get the type of this conversation message
                    IMMessagesDataHelper.MessageType type = GetMessagesAdapter.getSessionMessageType(imJSON);
                    if (type != null) {
                        switch (type) {
                            case TEXT:
                                String text = messageJSON.getString("text");  
                                message = new IMTextMessage(conversationId, messageId, pseudo, userId, date, text);
                                break;
                            case IMAGE:
                                String photoId = messageJSON.getString("photo");                       
                                message = new IMImageMessage(conversationId, messageId, pseudo, userId, date, photoId);
                                break;
                            case STICKER:
                                String sticker = messageJSON.getString("sticker");                      
                                message = new IMStickerMessage(conversationId, messageId, pseudo, userId, date, sticker);
                                break;
                            // Location and contact messages are not parsed; the full raw JSON is
                            // kept in an unsupported message instead.
                            case LOCATION:
                                message = new IMUnsupportedSessionMessage(conversationId, messageId, imJSON.toString(), pseudo, userId, date);
                                break;
                            case CONTACT:
                                message = new IMUnsupportedSessionMessage(conversationId, messageId, imJSON.toString(), pseudo, userId, date);
                                break;
                            case PRESENCE:
                                // userHasJoined is checked first, so an entry carrying both flags
                                // becomes a joined presence message.
                                message = !messageJSON.isNull("userHasJoined") ? new IMPresenceMessage(conversationId, messageId, pseudo, userId, date, true) :
                                         !messageJSON.isNull("userHasLeft")? new IMPresenceMessage(conversationId, messageId, pseudo, userId, date, false) :
                                         new IMUnsupportedSessionMessage(conversationId, messageId, imJSON.toString(), pseudo, userId, date);
                                break;
                            case TYPING_STATUS:
                                String status = messageJSON.getString("userIsTyping");
                                message = new IMTypingStatusMessage(conversationId, messageId, pseudo, userId, date, status);
                                break;
                            case READ:
                                String lastMessageId = messageJSON.getString("messageIsRead");
                                message = new IMReadMessage(conversationId, messageId, pseudo, userId, date, lastMessageId);
                                break;
                            default:
                                message = new IMUnsupportedSessionMessage(conversationId, messageId, imJSON.toString(), pseudo, userId, date);
                                break;
                        }
                    }
                } else { // system message..?
                    // is it a system message..?
                    if ( isSystemMessage(imJSON) ) {
                        // As with session messages, the keys below are tested in order and the
                        // first one present decides the type; for example a system object with
                        // both statusUpdated and text becomes an IMStatusMessage.
                        JSONObject messageJSON = imJSON.getJSONObject("system");
                        airGLogger.v("-- system msg: " +  messageJSON.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
                        
                        if (!messageJSON.isNull("statusUpdated")) {
                            message = new IMStatusMessage(messageJSON);
                        } else if(!messageJSON.isNull("version")) { // client update..?
                            // A client update needs all seven fields; if any one is missing,
                            // getString throws and the whole message becomes null.
                            String device = messageJSON.getString("device");
                            String version = messageJSON.getString("version");
                            String url = messageJSON.getString("url");
                            String text = messageJSON.getString("text");
                            String title = messageJSON.getString("title");
                            String ok = messageJSON.getString("ok");
                            String cancel = messageJSON.getString("cancel");
                            
                            message = new IMClientUpdateMessage(device, version, url, text, title, ok, cancel);
                        } else if (!messageJSON.isNull("text")) { // server notification..?
                            String text = messageJSON.getString("text");
                            
                            message = new IMServerNotificationMessage(text);
                        } else if(!messageJSON.isNull("contactSyncCompleted")) { // contact sync..?
                            
                            message = new IMContactSyncMessage();
                        } else if (!messageJSON.isNull("photoUpdated")){ // photo updated..?
                            String userId = messageJSON.getString("photoUpdated");
                            
                            message = new IMPhotoUpdatedMessage(userId);
                        } else if (!messageJSON.isNull("profileUpdated")) { // profile updated..?
                            String userId = messageJSON.getString("profileUpdated");
                            
                            message = new IMProfileUpdatedMessage(userId);
                        } else if( !messageJSON.isNull("userUpdated")) { // user updated..?
                            
                            message = new IMUserDetailsUpdatedMessage();
                        } else if( !messageJSON.isNull("friend")){ // new friend..?
                            // The sender comes from the top-level userId, not from inside the
                            // system object; without it getString throws and no message is
                            // returned.
                            String friendId = messageJSON.optString("friend");
                            String sender = imJSON.getString("userId");
                            
                            message = new IMNewFriendMessage(sender, friendId);
                        } else if( !messageJSON.isNull("game")){ // game message..?
                            // optString and optInt never throw, so missing sender, game or data
                            // become empty strings and a missing action becomes 0.
                            String sender = messageJSON.optString("sender");
                            String game = messageJSON.optString("game");
                            int action = messageJSON.optInt("action");
                            String challengeId = messageJSON.optString("data");
                            
                            message = new IMGameMessage(sender, game, action, challengeId);
                        } else if( !messageJSON.isNull("statusNotification") || !messageJSON.isNull("statusNotificationOff")) { // status notification..?
                            
                            message = new IMStatusToggleSystemMessage(messageJSON); 
                        } else { // unsupported system message
                            
                            message = new IMUnsupportedSystemMessage();
                        }
                    } else if (isPingMessage(imJSON)) {
                    	JSONObject messageJSON = imJSON.getJSONObject("ping");
                        
                        message = new IMPingMessage(messageJSON);
                    } else if (isPushedStatus(imJSON)) {
	                	// A pushed status becomes a single-entry IMStatusMessage only when
	                	// Status.fromJSON succeeds and the status object carries a userId;
	                	// otherwise message stays null and the warning below is logged.
	                	JSONObject statusJSON = imJSON.getJSONObject("status");

	                	Status status = Status.fromJSON(statusJSON);
	                	
	                	if (status != null) {
	                		// The null fallback makes an absent userId come back as null, which
	                		// skips building the message.
	                		String userId = statusJSON.optString("userId", null);
	                		if (userId != null) {
	                			ArrayList<Pair<String, Status>> list = new ArrayList<Pair<String, Status>>();
	                			list.add(new Pair<String, Status>(userId, status));
	                			message = new IMStatusMessage(list);
	                		}                		
	                	}
	                	
	                	if (message == null)
	                		airGLogger.w("-- MessageJSONToObject COULD NOT create IMStatusMessage for " + imJSON.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    } else {
                        // Objects with none of the four known top-level keys are logged and give a
                        // null message.
                        airGLogger.w("-- invalid message type --", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                    }
                }
            } catch (JSONException ex) {
                airGLogger.e(ex.toString(), null);
            }
        }
        return message;
    }
    
    /**
     * Converts a JSON String into an array of messages
     */
    public static ArrayList<IMMessage> JASONStringToMsgList(String messageJsonStr) {
        JSONArray messageJSONArray = AdapterHelper.getJSONArray(messageJsonStr);
        
        // The list is sized to the array length, but it may end up shorter; see the loop below.
        int size = messageJSONArray.length();
        ArrayList<IMMessage> msgList = new ArrayList<IMMessage>(size);
        
        for (int i = 0; i < size; ++i) {
            // Entries that convert to null are still added as null. The first entry that is not a
            // JSON object stops the loop, so for [text, 5, text] the list holds only the first
            // message.
            try {
                JSONObject messageJSON = messageJSONArray.getJSONObject(i);
                
                msgList.add( MessageJSONToObject(messageJSON) );
                
            }catch (Exception ex) {
                airGLogger.e(ex.toString(), null);
                break;
            }
        }
        
        return msgList;
    }
    
    public int getCount() {
        return mCount;
    }
    
    @Override
    public ArrayList<IMMessage> getMessages() {
        
        // Keeps the server order and has one slot per entry; entries that fail to convert appear
        // as null.
        ArrayList<IMMessage> msgList = new ArrayList<IMMessage>(mCount);
        
        for (int i = 0; i < mCount; ++i) {
            msgList.add( getMessageAt(i) );
        }
        
        return msgList;
    }
    
    /*
     * BaseGetAdapter
     */
    @Override
    public void handleSuccess(String jsonData) {
        // Replaces any earlier result, so the count and the entries always come from the latest
        // response.
        mMessageJSONArray = AdapterHelper.getJSONArray(jsonData);
        mCount = mMessageJSONArray.length();
     }
    
    @Override
    public HashMap<String, String> getCGIParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        
        // For ("abc", 20) the map is messageId=abc and size=20; for (conversationId, messageId) it
        // is only messageId; for the no-argument constructor it is empty.
        if (mMessageId != null && mMessageId.length() > 0) {
            params.put("messageId", mMessageId);
            
            if (mSize != 0)
                params.put("size", Integer.toString(mSize));
        }
         
        return  params;
    }

    @Override
    public String getPath() {
        // For conversationId "c1" the path is "/messages/c1"; without one it is "/messages".
        String path = "/messages";
        
        if (null != mConversationId) {
            path += "/" + mConversationId;
        }
        
        return path;
    }
}
