package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements support for adding one or more Contacts
 * 
 */
public class AddContactAdapter extends BasePostAdapter implements IGetUserContactAdapter {

    /**
     * Creates an instance with consumer id and user id to find contact
     * 
     * @param userId
     */
    public AddContactAdapter(String userId) {
        super();

        mContactToChange = null;
        mContactReturned = null;
        mUserId = userId;
        mCount = 0;

        mBackgroundQueued = false;
        mMaxContactsAdded = false;
        mUnblockBlockedContacts = false;
        mSingleTargetIsNotHooktUser = false;

        // create contact List for posting
        mContactToChange = new JSONArray();
    }

    public void setUnblockBlockedContacts(boolean value) {
        mUnblockBlockedContacts = value;
    }

    /*
     * Cached query, this is the input of what was sent to the server.
     */
    private JSONArray mContactToChange;
    private JSONArray mContactReturned;
    private int mCount;
    private String mUserId; // consumerId
    private boolean mBackgroundQueued;
    private boolean mMaxContactsAdded; // Indicates user is over the max contacts allowed
    private boolean mUnblockBlockedContacts;
    private boolean mSingleTargetIsNotHooktUser;

    /**
     * Each call appends one entry, e.g. {"userId": "42", "name": "alias"}. The name key is left
     * out when the alias is not defined.
     */
    private boolean addContact(String parameter, String value, String aliasName) {
        // Creates new JSONObjects and puts the new contact into it
        boolean result = true;

        // create a new JSONObject
        JSONObject contactAdd = new JSONObject();
        try {
            contactAdd.put(parameter, value);
            if (airGString.isDefined(aliasName)) {
                contactAdd.put("name", aliasName);
            }

            // Adds the JSONObject into the JSONArray
            mContactToChange.put(contactAdd);
        }
        catch (JSONException ex) {
            airGLogger.e(ex.toString());
            result = false;
        }

        return result;
    }

    /**
     * Added existing IMHookt user
     * 
     * @param id
     *            of the contact being added
     * @param aliasName -
     *            alias name of the contact
     * @return True if contact added successfully
     */
    public boolean addContactByUserId(String id, String aliasName) {
        return addContact("userId", id, aliasName);
    }

    /**
     * adds contact via hash
     * 
     * @param userHash -
     *            hash of the contact being added
     * @param aliasName -
     *            alias name of the contact
     * @return true if contact added successfully
     */
    public boolean addContactByUserHash(String userHash, String aliasName) {
        return addContact("hash", userHash, aliasName);
    }

    /**
     * adds contacts with hashes, it take a single call for invitation.
     * 
     * @param userHashList
     *            List should not be null or zero length
     * @return true if contacts added successfully
     */
    public boolean addContactByUserHashList(ArrayList<String> userHashList) {
        if (userHashList == null || userHashList.size() == 0) { // protect
                                                                // against
                                                                // passing in
                                                                // wrong
                                                                // argument
            return false;
        }

        // A single hash is stored as a plain "hash" entry, so the request goes out as a bare
        // object rather than an array.
        if (userHashList.size() == 1) {
            return addContactByUserHash(userHashList.get(0), null);
        }

        JSONArray hashJSONArray = new JSONArray();
        for (int i = 0; i < userHashList.size(); i++) {
            String hash = userHashList.get(i);
            // Null hashes are skipped. A list of only nulls adds nothing and still reports
            // success.
            if (hash != null) {
                hashJSONArray.put(hash);
            }
        }

        if (hashJSONArray.length() == 0) {
            return true;
        }

        JSONObject hashesJSONObj = new JSONObject();
        try {
            hashesJSONObj.put("hashes", hashJSONArray);
            // Many hashes become one {"hashes": [...]} entry, so they count as a single entry in
            // mContactToChange.
            mContactToChange.put(hashesJSONObj);
        }
        catch (JSONException e) {
            airGLogger.e(e);
            return false;
        }

        return true;
    }

    /**
     * getters: get Contact count cached in contactReturned
     * 
     * @return contact count
     */
    @Override
    public int getContactCount() {
        // This stays 0 until handleSuccess counts the non-null returned contacts.
        return mCount;
    }

    /**
     * get contact number cached in contactToChange
     * 
     * @return number of contact cached in contact to change
     */
    public int getContactToChangeNum() {
        return mContactToChange != null ? mContactToChange.length() : 0;
    }

    /**
     * reset mContactReturned list
     */
    public void freeResult() {
        mContactReturned = null;
    }

    /**
     * get User Hashes submitted by client
     * 
     * @return List<String> containing userHashes
     */
    public ArrayList<String> getUserHashesToSubmit() {
        ArrayList<String> userHashList = new ArrayList<String>();
        // The do/while(false) serves only as a breakable block for the early exits.
        do {
            if (mContactToChange == null) {
                break;
            }

            int tmpNum = mContactToChange.length();
            if (tmpNum == 0) {
                break;
            }

            for (int i = 0; i < tmpNum; i++) {
                JSONObject jsonObj = mContactToChange.optJSONObject(i);
                if (jsonObj == null) {
                    continue;
                }

                // Single "hash" entries and batched "hashes" entries are both collected, in order.
                // "userId" entries contribute nothing.
                if (jsonObj.has("hash")) {
                    String tmpHash = jsonObj.optString("hash");
                    if (tmpHash != null) {
                        userHashList.add(tmpHash);
                    }
                }
                else if (jsonObj.has("hashes")) {
                    JSONArray jsonArray = jsonObj.optJSONArray("hashes");
                    if (jsonArray == null) {
                        continue;
                    }

                    int tmpHashNum = jsonArray.length();
                    for (int j = 0; j < tmpHashNum; j++) {
                        String tmpHash = jsonArray.optString(j);
                        if (tmpHash != null) {
                            userHashList.add(tmpHash);
                        }
                    }
                }
            }

        } while (false);

        return userHashList;
    }

    /**
     * get flag indicating the request was only placed in the background queue
     * 
     * @return true if the server reported the background queue code
     */
    public boolean isBackgroundQueued() {
        return mBackgroundQueued;
    }

    /**
     * get flag indicating user is over the max contacts allowed
     * 
     * @return true if user is over the max contacts allowed
     */
    public boolean isMaxContactsAdded() {
        return mMaxContactsAdded;
    }

    @Override
    public Contact getContactAt(int position) {
        // Valid only after handleSuccess and before freeResult. position runs from 0 to
        // getContactCount() - 1 over the compacted array.
        return AdapterHelper.createContactFromJSONArray(mContactReturned, position);
    }

    @Override
    public String getPath() {
        return "/contacts/" + mUserId + "/friends";
    }

    @Override
    public void handleSuccess(String json) {

        // A single entry was sent as a bare object, so the reply is a bare object too and is
        // wrapped here to keep one array shape. This includes a single "hashes" batch. An
        // unparsable reply still gives one empty object and a count of 1.
        if (mContactToChange.length() == 1) {
            // provide support for returning json immediately when result
            // to prevent wrapping a json object in array
            JSONObject obj = AdapterHelper.getJSONObject(json);
            mContactReturned = new JSONArray();
            mContactReturned.put(obj);
        }
        else {
            mContactReturned = AdapterHelper.getJSONArray(json);
        }
        mCount = 0;

        int count = mContactReturned.length();

        // with multiple contacts added, it is possible to
        // encounter array with null objects. housekeep any
        // null occurrences
        JSONArray temp = new JSONArray();
        // Null slots are dropped so positions are contiguous: [a, null, b] becomes [a, b] with
        // mCount 2.
        for (int i = 0; i < count; i++) {
            if (!mContactReturned.isNull(i)) {
                temp.put(mContactReturned.opt(i));
                mCount++;
            }
        }

        mContactReturned = temp;
    }

    @Override
    public boolean handleBadRequestError(String json) {

        boolean ret = true;
        // optInt returns 0 when "code" is missing, which falls through to the default. Only codes
        // 302 and -5 return true.
        JSONObject serverMsg = AdapterHelper.getJSONObject(json);

        // Analyze the server message, and determine the response
        switch (serverMsg.optInt("code")) {

        // 302 : Over max Contacts: user is over the number of
        // allowed contacts
        case ERRORCODE_LIMIT_REACHED:
            mMaxContactsAdded = true;
            break;

        // -5 : Background Queue: user has only been inserted into
        // the background queue
        case ERRORCODE_BACKGROUND_QUEUED:
            mBackgroundQueued = true;
            break;

            // handle other exceptions as default
        default:
            ret = false;
            break;
        }

        return ret;
    }

    @Override
    public boolean handleNotFoundError(String json) {
        // Any not-found reply sets this flag and returns true, however many entries were sent.
        mSingleTargetIsNotHooktUser = true;
        return true;
    }

    public boolean singleTargetIsNotHooktUser() {
        return mSingleTargetIsNotHooktUser;
    }

    @Override
    public String getPayload() {
        // provide support for passing a json object with a single
        // contact
        if (mContactToChange.length() == 1) {
            try {
                // getString on an object element returns its JSON text, so the single entry is
                // posted without the surrounding array.
                return mContactToChange.getString(0);
            }
            catch (JSONException ex) {
                // send array if exception encountered
                airGLogger.e(ex.toString(), null);
            }
        }

        // if unable to get single contact, then send array object
        return mContactToChange.toString();
    }

    @Override
    public HashMap<String, String> getCGIParams() {
        // When unblocking is on, "delete=1" is added to the query. Otherwise null means no extra
        // parameters.
        if (mUnblockBlockedContacts) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("delete", "1");
            return map;
        }

        return null;
    }

}
