package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.immessage.IMMessage;
import com.jaldelor.hookt.immessage.IMSessionMessage;
import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.model.Conversation;
import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for various static methods used for creating Contact/Conversation
 *
 */
public class AdapterHelper {

    /**
     * Retrieve an object describing json
     * 
     * @param json
     * @return Description of the json encoding
     */
    public static JSONObject getJSONObject(String json) {
        // Malformed input yields an empty object, so callers see missing fields rather than an
        // exception and cannot tell the two cases apart.
        JSONObject obj;
        try {
            // parse data passed back from the server into a JSONObject
            obj = new JSONObject(json);
        }
        catch (JSONException ex) {
            // if not valid JSONObject return an empty JSONObject
            obj = new JSONObject();
        }
        return obj;
    }

    /**
     * Convert json from a JSONObject to a Contact object
     * 
     * @param obj
     *            The JSONObject to be converted
     * @param userId
     * @return The Contact object represented by the json
     */
    public static Contact createContactFromJSONObject(JSONObject obj, String userId) {
        Contact contactResult = null;

        if (obj != null) {

            String imHookt = null;
            boolean blocked = false;
            String name = null;
            String display_name = null;
            String photoId = null;
            String hash = null;
            JSONObject statusObj = null; // keep null it a contact status is
                                         // undefined
            try {
                // isNull is true for both absent keys and JSON null, so either case leaves the
                // field at its default.
                if (!obj.isNull("hooktId")) {
                    imHookt = obj.getString("hooktId");
                }
                if (!obj.isNull("userId")) {
                    // The userId argument is only a fallback; a "userId" field in the JSON
                    // overrides it.
                    userId = obj.getString("userId");
                }
                if (!obj.isNull("name")) {
                    name = obj.getString("name");
                }
                if (!obj.isNull("display")) {
                    display_name = obj.getString("display");
                }
                if (!obj.isNull("photoId")) {
                    photoId = obj.getString("photoId");
                }
                if (!obj.isNull("ignore")) {
                    // Only presence counts here: "ignore": false still marks the contact blocked.
                    blocked = true;
                }
                if (!obj.isNull("hash")) {
                    hash = obj.getString("hash");
                }
                if (!obj.isNull("status")) {
                    statusObj = obj.getJSONObject("status");
                }
            }
            catch (JSONException ex) {
                airGLogger.e(ex.toString(), null);
                // A field of the wrong type aborts the whole conversion and returns null.
                return contactResult;
            }

            contactResult = new Contact();
            contactResult.setContactId(userId);
            contactResult.setIMId(imHookt);
            contactResult.setAliasName(name);
            contactResult.setDisplayName(display_name);
            contactResult.setBlocked(blocked);
            contactResult.setPhotoId(photoId);
            contactResult.setUserHash(hash);
            // statusObj stays null when the contact has no status.
            contactResult.setStatus(Status.fromJSON(statusObj));
        }

        return contactResult;
    }

    /**
     * Convert json from a JSONArray to a Contact object
     * 
     * @param ary
     *            The JSONArray to be converted
     * @param index
     *            The index in the JSONArray for the json
     * @return The Contact object represented by the json
     */
    public static Contact createContactFromJSONArray(JSONArray ary, int index) {
        Contact contactResult = null;
        // isNull is also true for an index out of range, so that case returns null too. The null
        // userId means the id comes only from the JSON.
        if (!ary.isNull(index)) {
            try {
                contactResult = createContactFromJSONObject(ary.getJSONObject(index), null);
            }
            catch (JSONException ex) {
                airGLogger.e(ex.toString(), null);
            }
        }
        return contactResult;
    }

    /**
     * Convert json from a JSONObject to a Conversation object
     * 
     * @param obj
     *            The JSONObject to be converted
     * @return The Conversation object represented by the json
     */
    public static Conversation imJSONToObject(JSONObject obj) {
        Conversation result = null;
        if (obj == null) {
            airGLogger.e("JSON object to convert is null", null);
        }
        else {
            try {
                JSONArray ary = obj.getJSONArray("users");
                // "users" and "conversationId" are required. Without them the conversion returns
                // null.
                String id = obj.getString("conversationId");
                String name = null;
                ArrayList<String> aryList = new ArrayList<String>();
                int numOfUsers = ary.length();
                for (int i = 0; i < numOfUsers; i += 1) {
                    // A non-string user entry throws ClassCastException, which is caught below, so
                    // the whole conversation is dropped.
                    aryList.add((String) ary.get(i));
                }
                String[] temp = new String[aryList.size()];

                if (!obj.isNull("name")) {
                    name = obj.getString("name");
                }
                result = new Conversation(id, aryList.toArray(temp), name);
                if (!obj.isNull("messageCount")) {
                    result.setUnreadMsgNum(obj.getInt("messageCount"));
                }
                if (!obj.isNull("lastMessage")) {
                    JSONObject lastMsgObj = obj.getJSONObject("lastMessage");
                    IMMessage message = GetMessagesAdapter.MessageJSONToObject(lastMsgObj);
                    if (message instanceof IMSessionMessage) {
                        result.setLastMessage((IMSessionMessage) message);
                    }
                    else {
                        airGLogger.e("Server reported last message as not an IMSessionMessage", null);
                    }
                }
                
                // optString returns an empty string when the key is absent. The receipt id is set
                // only if isDefined accepts the value.
                String receiptId = obj.optString("receiptId");
                if (airGString.isDefined(receiptId)) {
                    result.setReceiptId(receiptId);
                }
            }
            catch (Exception e) {
                airGLogger.e(e.toString(), null);
                result = null;
            }
        }
        return result;
    }

    /**
     * 
     * @param json
     * @return
     */
    protected static JSONArray getJSONArray(String json) {
        JSONArray obj;
        try {
            obj = new JSONArray(json);
        }
        catch (JSONException ex) {
            // Same fallback as getJSONObject: malformed input gives an empty array.
            obj = new JSONArray();
        }
        return obj;
    }

    /**
     * Prefix the number with '+' if it does not already start with one
     * 
     * @param origNumber
     * @return
     */
    protected static String formatPhoneNumber(String origNumber) {
        String fmtNumber = origNumber;

        // Null is returned unchanged. "123" becomes "+123" and "+123" stays as is; nothing else is
        // normalised.
        if (origNumber != null && !origNumber.startsWith("+")) {
            fmtNumber = "+" + origNumber;
        }

        return fmtNumber;
    }
}
