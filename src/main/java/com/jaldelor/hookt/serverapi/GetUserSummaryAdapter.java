/*
 * Sends the caller's stored sync tokens and invite hashes as request parameters to the /user path,
 * then parses the JSON reply into profile, account details, friends, ignores, conversations,
 * status updates, invite strings and messages. The expected order is: construct with the held
 * tokens, optionally call setMessageSize, let getCGIParams build the request, let handleSuccess
 * parse the reply, then read the getters. handleSuccess stores the server's new tokens before
 * anything else. The contact and conversation steps compare the held tokens with the new ones to
 * decide whether a missing section means failure. Before parsing, the getters return null, zero,
 * false or -1.
 */
package com.jaldelor.hookt.serverapi;

import android.text.TextUtils;
import android.util.Pair;

import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.immessage.IMMessage;
import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.model.Conversation;
import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUserSummaryAdapter extends BaseGetAdapter implements IUserProfileAdapter,
                                                                     IUserDetailsAdapter,
                                                                     IGetUserContactAdapter,
                                                                     IGetMessagesAdapter {

    /**
     * Logs its message as an error when it is built, so every missing section is recorded even
     * though handleSuccess catches it. It is thrown only by the user details, contacts and
     * conversations steps.
     */
    private class DataMissingException extends Exception  {

        private static final long serialVersionUID = -4379154248243048526L;

        public DataMissingException(String msg) {
            super(msg);
            airGLogger.e("[[[[DataMissingException]]]" + msg, DebugConfig.DEBUG_TAG_COMM_SERVICE, true);
        }
    }

    private static final boolean SUPER_VERBOSE = true;

    // Invite strings
    public static final String JSON_INVITE_VALUE = "value";
    public static final String JSON_INVITE_ID    = "id";

    /**
     * These keys are used twice: as request parameter names in getCGIParams and as keys inside the
     * reply's syncTokens object.
     */
    protected static final String JSON_SESSION_TOKEN = "sessionToken";
    protected static final String JSON_MESSAGE_TOKEN = "messageToken";
    protected static final String JSON_PROFILE_TOKEN = "profileToken";
    protected static final String JSON_CONTACT_TOKEN = "contactToken";

    protected static final String JSON_SYNC_TOKENS = "syncTokens";

    protected static final String JSON_UPDATES            = "updates";
    protected static final String JSON_STRINGS            = "strings";
    protected static final String JSON_TWITTER_INVITES    = "twitterInvite";
    protected static final String JSON_SMS_INVITES        = "smsInvite";
    protected static final String JSON_TWITTER_INVITE_HASH = "twitterInviteHash";
    protected static final String JSON_SMS_INVITE_HASH    = "smsInviteHash";

    /**
     * True only when all four main tokens were supplied and both status tokens equal "0"; worked
     * out once in the constructor.
     */
    private boolean mDeltaMode;
    private String mTwitterInvitesHash;
    private String mSMSInvitesHash;

    private String   mPhoneNumber;
    private String   mEmail;
    private long     mPhonePendingTimestamp;
    private long     mEmailPendingTimestamp;
    private String   mPhotoId;
    private String   mDisplayName;
    private String   mIMId; // the user's hooktId
    private String   mFacebookId;

    /**
     * Each pair holds the token the client sent (mXToken) and the token the server returned
     * (mNewXToken). Equal values mean that section did not change on the server.
     */
    private String   mMessageToken;
    private String   mNewMessageToken;
    private String   mProfileToken;
    private String   mNewProfileToken;
    private String   mContactToken;
    private String   mNewContactToken;
    private String   mSessionToken;
    private String   mNewSessionToken;

    private Status mUserStatus;
    private String mStatusToken;
    private String mStatusIgnoresToken;
    private String mNewStatusToken;
    private String mNewStatusIgnoresToken;
    private ArrayList<Pair<String, Status>> mStatusList;
    private JSONArray mStatusIgnores;

    private JSONArray mTwitterInvites;
    private JSONArray mSMSInvites;
    private JSONArray mMessageJSONArray = null;

    private boolean   mHasProfile;
    private boolean   mHasUserDetails;

    private JSONArray mConversations;
    private JSONArray mFriendList;
    private JSONArray mIgnores;
    /**
     * Set to -1 when friends were neither received nor required, so callers can tell "not sent"
     * apart from an empty list (0).
     */
    private int       mConversationCount;
    private int       mFriendCount;
    private int       mMessageSize;

    /**
     * A null token means the client holds no sync state for that section. The server is then
     * expected to send that section in full.
     */
    public GetUserSummaryAdapter(final String twitterInvitesHash,
                                 final String SMSInvitesHash,
                                 final String messageToken,
                                 final String profileToken,
                                 final String contactToken,
                                 final String sessionToken,
                                 final String statusToken,
                                 final String statusIgnoresToken) {
        super();

        mConversationCount = 0;
        mFriendCount = 0;
        mMessageSize = 0;
        // -1 marks "no pending change". extractUserUpdates overwrites it only when the reply
        // carries a timestamp.
        mEmailPendingTimestamp = -1;
        mPhonePendingTimestamp = -1;

        mTwitterInvitesHash = twitterInvitesHash;
        mSMSInvitesHash = SMSInvitesHash;
        mMessageToken = messageToken;
        mProfileToken = profileToken;
        mContactToken = contactToken;
        mSessionToken = sessionToken;
        mStatusToken = statusToken;
        mStatusIgnoresToken = statusIgnoresToken;

        // this can be foolish
        mDeltaMode = ( mMessageToken != null && mProfileToken != null && mContactToken != null && mSessionToken != null && "0".equals(mStatusToken) && "0".equals(mStatusIgnoresToken));
    }

    public boolean isDelta () {
        return mDeltaMode;
    }

    public String getTwitterInvitesHash() {
        return mTwitterInvitesHash;
    }

    public String getSMSInvitesHash() {
        return mSMSInvitesHash;
    }

    @Override
    public String getPath() {
        return "/user";
    }

    public String getNewMessageSyncToken() {
        return mNewMessageToken;
    }

    public String getNewProfileSyncToken() {
        return mNewProfileToken;
    }

    public String getNewSessionSyncToken() {
        return mNewSessionToken;
    }

    public String getNewContactSyncToken() {
        return mNewContactToken;
    }

    public String getNewStatusToken() {
        return mNewStatusToken;
    }

    public String getNewStatusIgnoresToken() {
        return mNewStatusIgnoresToken;
    }

    /**
     * If the reply has no syncTokens object, the four new tokens become null and the status tokens
     * become "0". A null new token never equals a held token, so the contacts and conversations
     * sections then become mandatory.
     */
    private void extractSyncTokens(final JSONObject summaryJSON) {
        final JSONObject tokens = summaryJSON.optJSONObject(JSON_SYNC_TOKENS);

        if (tokens == null) {
            mNewMessageToken = null;
            mNewProfileToken = null;
            mNewSessionToken = null;
            mNewContactToken = null;
            mNewStatusToken = "0";
            mNewStatusIgnoresToken = "0";
        } else {
            mNewMessageToken = tokens.optString(JSON_MESSAGE_TOKEN, null);
            mNewProfileToken = tokens.optString(JSON_PROFILE_TOKEN, null);
            mNewSessionToken = tokens.optString(JSON_SESSION_TOKEN, null);
            mNewContactToken = tokens.optString(JSON_CONTACT_TOKEN, null);
            mNewStatusToken = tokens.optString("statusToken", "0");
            mNewStatusIgnoresToken = tokens.optString("statusIgnoresToken", "0");
            airGLogger.v("#### SUMMARY new TOKEN: profile = " + mNewProfileToken, DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger.v("#### SUMMARY new TOKEN: contact = " + mNewContactToken, DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger.v("#### SUMMARY new TOKEN: session = " + mNewSessionToken, DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger.v("#### SUMMARY new TOKEN: message = " + mNewMessageToken, DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger.v("#### SUMMARY new TOKEN: status = " + mNewStatusToken, DebugConfig.DEBUG_TAG_COMM_SERVICE);
            airGLogger.v("#### SUMMARY new TOKEN: statusIgnores = " + mNewStatusIgnoresToken, DebugConfig.DEBUG_TAG_COMM_SERVICE);
        }
    }

    /**
     * There are three outcomes for friends: present sets the count; absent but required throws;
     * absent and not required sets the count to -1. The ignores list is required under the same
     * rule. statusIgnores is read again here and replaces whatever extractStatusIgnores stored
     * earlier.
     */
    private void extractContactsInfo(final JSONObject summaryJSON) throws DataMissingException {
        mFriendList = summaryJSON.optJSONArray("friends");

        if (mFriendList != null) {
            airGLogger.v("#### SUMMARY JSON_FRIENDS count = " + mFriendList.length() + mFriendList.toString(),
                         DebugConfig.DEBUG_TAG_COMM_SERVICE);
            mFriendCount = mFriendList.length();
        } else if (expectContactsData()) {
            throw new DataMissingException("Missing contact data");
        } else {
            airGLogger.w("GetUserSummary did not get friends data");
            mFriendCount = -1;
        }

        mIgnores = summaryJSON.optJSONArray("ignores");
        mStatusIgnores = summaryJSON.optJSONArray("statusIgnores");

        if (mIgnores != null) {
            airGLogger.v("#### SUMMARY JSON_IGNORES count = " + mIgnores.length() + mIgnores.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
        } else if (expectContactsData()) {
            throw new DataMissingException("Missing ignore data");
        }
    }

    /**
     * Contacts are required when the client sent no contact token, or when the server's new token
     * differs from it. Example: sent "c1", got "c1" gives false; sent "c1", got "c2" or null gives
     * true.
     */
    private boolean expectContactsData() {
        return mContactToken == null || !mContactToken.equals(mNewContactToken);
    }

    /**
     * Both friends and ignores must have been received; a reply with only one of them counts as
     * having no contacts.
     */
    public boolean hasContacts() {
        return (mFriendList  != null && mIgnores != null);
    }

    /**
     * A missing conversations array is tolerated only when a held session token equals the new
     * one. Example: held "s1", new "s1" gives a count of 0; held null, or new "s2", throws.
     */
    private void extractConversationsInfo(final JSONObject summaryJSON) throws DataMissingException {
        mConversations = summaryJSON.optJSONArray("conversations");
        if (mConversations != null) {
            mConversationCount = mConversations.length();
            airGLogger.v("#### SUMMARY JSON_CONVERSATIONS count = " + mConversations.length() + mConversations.toString(),
                         DebugConfig.DEBUG_TAG_COMM_SERVICE);
        } else if (mSessionToken != null && mSessionToken.equals(mNewSessionToken)) {
            airGLogger.w("GetUserSummary did not get conversation data");
            mConversationCount = 0;
        } else {
            throw new DataMissingException("Missing session data");
        }
    }

    /**
     * An empty conversations array gives a count of 0, which reads here as no conversations.
     */
    public boolean hasConversations() {
        return (mConversationCount > 0);
    }

    /**
     * The steps outside the try never throw DataMissingException. The three inside it stop at the
     * first missing section. For example, a reply without "user" leaves friends, ignores and
     * conversations unparsed, so the friend count stays 0. Messages are still read after such a
     * failure, unless crashOnErrors rethrows first.
     */
    @Override
    public void handleSuccess(final String stringData) {

        final JSONObject summaryJSON = AdapterHelper.getJSONObject(stringData);

        // An unparseable reply marks the adapter failed and leaves every field untouched.
        if (null == summaryJSON) {
            airGLogger.w("GetUserSummary did not get data");
            setFailed();
        }
        else {
            extractSyncTokens (summaryJSON);
            extractUserProfile(summaryJSON.optJSONObject("profile"));
            extractUserUpdates(summaryJSON.optJSONObject(JSON_UPDATES));
            extractInviteStrings(summaryJSON.optJSONObject(JSON_STRINGS));
            extractStatusUpdates(summaryJSON.optJSONArray("status"));
            extractStatusIgnores(summaryJSON);

            try {
                extractUserDetails(summaryJSON.optJSONObject("user"));
                extractContactsInfo(summaryJSON);
                extractConversationsInfo(summaryJSON);
            } catch (DataMissingException e) {
                // Sets the failure flag inherited from the base adapter directly; the reply is
                // kept for whatever sections were already parsed.
                mFailed = true;

                airGLogger.e(e);
                if (airGConfig.crashOnErrors())
                    throw new RuntimeException ("Summary data error " + e.toString());
            }

            mMessageJSONArray = summaryJSON.optJSONArray("messages");
            if (mMessageJSONArray != null) {
                airGLogger.v("#### SUMMARY messages: " + mMessageJSONArray.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }
        }
    }

    /**
     * Builds one (userId, Status) pair per array entry. An entry that raises JSONException is
     * logged and skipped. An entry without userId is paired with an empty string. When the array
     * is absent, mStatusList is left as it was, which is null on a new adapter.
     */
    private void extractStatusUpdates(JSONArray statusArray) {
        if (statusArray != null) {
            mStatusList = new ArrayList<Pair<String, Status>>(statusArray.length());
            for (int ii = 0; ii < statusArray.length(); ++ii) {
                try {
                    JSONObject statusJSON = statusArray.getJSONObject(ii);
                    if (statusJSON != null) {
                        Status tmpStatus = Status.fromJSON(statusJSON);
                        String userId = statusJSON.optString("userId");
                        mStatusList.add(new Pair<String, Status>(userId, tmpStatus));
                    }
                } catch (JSONException e) {
                    airGLogger.e(e);
                }
            }
        }
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null. A value that is not an
     * array makes getJSONArray throw, which is logged and leaves the field unchanged.
     */
    private void extractStatusIgnores(final JSONObject summaryJSON) {
        if (!summaryJSON.isNull("statusIgnores")) {
            try {
                mStatusIgnores = summaryJSON.getJSONArray("statusIgnores");
            } catch (JSONException e) {
                airGLogger.e(e);
            }
        }
    }

    /**
     * True even for an empty array; only an absent "messages" key gives false.
     */
    public boolean hasMessages() {
        return (mMessageJSONArray != null);
    }

    /**
     * A missing strings section clears both hashes to null, so the next getCGIParams leaves them
     * out. A present section with no hash stores "", which is still sent.
     */
    private void extractInviteStrings(final JSONObject strings) {
        if (strings == null) {
            mTwitterInvites = null;
            mSMSInvites     = null;
            mTwitterInvitesHash = null;
            mSMSInvitesHash = null;
        } else {
            mTwitterInvites = strings.optJSONArray(JSON_TWITTER_INVITES);
            mSMSInvites     = strings.optJSONArray(JSON_SMS_INVITES);
            mTwitterInvitesHash = strings.optString(JSON_TWITTER_INVITE_HASH, "");
            mSMSInvitesHash = strings.optString(JSON_SMS_INVITE_HASH, "");
        }
    }

    /**
     * Each value is a decimal timestamp string, for example "12345" gives 12345L; new Date treats
     * it as milliseconds since the epoch for the log line. An empty or missing value leaves the
     * field at -1.
     */
    private void extractUserUpdates(final JSONObject updatesJSON) {
        if (updatesJSON != null) { 
            if (updatesJSON != null) {
                airGLogger.v("#### SUMMARY updatesJSON = "   + updatesJSON.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }

            String expiryTstamp = updatesJSON.optString("phonenumber");
            if (!TextUtils.isEmpty(expiryTstamp)) {
                mPhonePendingTimestamp = getTimestamp(expiryTstamp);
                Date expiryDate = new Date(mPhonePendingTimestamp);
                airGLogger.d("Phone number change pending since %s (%d)",
                             new Object[]{expiryDate.toLocaleString(), Long.valueOf(mPhonePendingTimestamp)});
            }

            expiryTstamp = updatesJSON.optString("email");
            if (!TextUtils.isEmpty(expiryTstamp)) {
                mEmailPendingTimestamp = getTimestamp(expiryTstamp);
                Date expiryDate = new Date(mEmailPendingTimestamp);
                airGLogger.d("email change pending since %s (%d)",
                             new Object[]{expiryDate.toLocaleString(), Long.valueOf(mEmailPendingTimestamp)});
            }
        }
    }

    /**
     * An unparseable string logs an error and yields -1, the same value used for "no pending
     * change".
     */
    private long getTimestamp(String tstamp) {
        long retval;

        try {
            retval = Long.valueOf(tstamp);
        }
        catch (NumberFormatException e) {
            airGLogger.e("Invalid timestamp: %s", new Object[]{tstamp});
            retval = -1;
        }

        return retval;
    }

    public boolean hasUserDetails() {
        return mHasUserDetails;
    }

    /**
     * A missing user object is a hard failure: it throws and so skips contacts and conversations.
     * Each field is overwritten only when its key is present and not JSON null; otherwise the
     * earlier value stays. Because this runs after extractUserProfile, its hooktId wins over the
     * profile's.
     */
    private void extractUserDetails(final JSONObject userDetailsJSON) throws DataMissingException {

        if (userDetailsJSON == null) {
            mHasUserDetails = false;
            throw new DataMissingException("No user detials data ");
        }
        else {
            airGLogger.v("#### SUMMARY UserDetails: "   + userDetailsJSON.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);

            if (!userDetailsJSON.isNull("email")) {
                mEmail = userDetailsJSON.optString("email");

            }

            if (!userDetailsJSON.isNull("phonenumber")) {
                mPhoneNumber = userDetailsJSON.optString("phonenumber");

            }

            if (!userDetailsJSON.isNull("facebookId")) {
                mFacebookId = userDetailsJSON.optString("facebookId");

            }

            if (!userDetailsJSON.isNull("hooktId")) {
                mIMId = userDetailsJSON.optString("hooktId"); 
            }

            mHasUserDetails = true;
        }
    }
    
    /**
     * A missing profile is not an error; it only clears hasProfile. Fields follow the same
     * present-and-not-null rule as the user details. A status that fails to parse is logged and
     * leaves mUserStatus as it was.
     */
    private void extractUserProfile(final JSONObject userProfileJSON) {
        if (userProfileJSON == null) {
            mHasProfile = false;
        }
        else {
            if (userProfileJSON != null) {
                airGLogger.v("#### SUMMARY userProfileJSON = "   + userProfileJSON.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);
            }

            if (!userProfileJSON.isNull("display")) {
                mDisplayName = userProfileJSON.optString("display");

            }

            if (!userProfileJSON.isNull("hooktId")) {
                mIMId = userProfileJSON.optString("hooktId"); 
            }

            if (!userProfileJSON.isNull("photoId")) {
                mPhotoId = userProfileJSON.optString("photoId"); 
            }

            if (!userProfileJSON.isNull("status")) {
                try {
                    JSONObject statusJson = userProfileJSON.getJSONObject("status");
                    mUserStatus = Status.fromJSON(statusJson);
                } catch (JSONException e) {
                    airGLogger.e(e);
                }
            }

            mHasProfile = true;
        }
    }

    public boolean hasProfile() {
        return mHasProfile;
    }

    /**
     * size is sent only when positive; the four main tokens and both hashes only when non-null.
     * The two status tokens are always put, even when null. setMessageSize must be called before
     * this to take effect.
     */
    @Override
    public HashMap<String, String> getCGIParams() {
        final HashMap<String, String> cgiParams = new HashMap<String, String> ();

        if  (mMessageSize > 0) {
            cgiParams.put("size", Integer.toString(mMessageSize));
        }

        if (null != mMessageToken) {
            cgiParams.put(JSON_MESSAGE_TOKEN, mMessageToken);
        }

        if (null != mProfileToken) {
            cgiParams.put(JSON_PROFILE_TOKEN, mProfileToken);
        }

        if (null != mContactToken) {
            cgiParams.put(JSON_CONTACT_TOKEN, mContactToken);
        }

        if (null != mSessionToken) {
            cgiParams.put(JSON_SESSION_TOKEN, mSessionToken);
        }

        if (null != mTwitterInvitesHash) {
            cgiParams.put(JSON_TWITTER_INVITE_HASH, mTwitterInvitesHash);
        }

        if (null != mSMSInvitesHash) {
            cgiParams.put(JSON_SMS_INVITE_HASH, mSMSInvitesHash);
        }

        cgiParams.put("statusToken", mStatusToken);
        cgiParams.put("statusIgnoresToken", mStatusIgnoresToken);

        airGLogger.v("Summary cgi = " + cgiParams.toString(), DebugConfig.DEBUG_TAG_COMM_SERVICE);

        return cgiParams;
    }

    @Override
    public String getPhotoId() {
        return mPhotoId;
    }

    @Override
    public Status getStatus() {
        return mUserStatus;
    }

    public ArrayList<Pair<String, Status>> getStatusList() {
        return mStatusList;
    }

    /**
     * Builds a fresh list on each call from whichever array was stored last; returns null when
     * none was received.
     */
    public ArrayList<String> getStatusIgnores() {
        final ArrayList<String> ignores;
        if (mStatusIgnores == null) {
            ignores = null;
        } else {
            ignores = new ArrayList<String> ();
            final int num = mStatusIgnores.length();
            for(int ii = 0; ii < num; ++ii) {
                final String ignoredId = mStatusIgnores.optString(ii);
                if (ignoredId != null) {
                    ignores.add(ignoredId);
                }
            }
        }
        return ignores;
    }

    
    @Override
    public boolean hasPhoto() {
        // A photo id of "0" means no photo, as does null.
        return (mPhotoId != null && mPhotoId != null && !mPhotoId.equals("0"));
    }

    /**
     * Each entry is expected to be an object; its userId is collected, and entries that are not
     * objects are skipped. Returns null when ignores were not received.
     */
    public ArrayList<String> getIgnores() {
        final ArrayList<String> ignores;
        if (mIgnores == null) {
            ignores = null;
        } else {
            ignores = new ArrayList<String> ();
            final int num = mIgnores.length();
            for(int ii = 0; ii < num; ++ii) {
                final JSONObject ignoredContact = mIgnores.optJSONObject(ii);
                if (ignoredContact != null) {
                    final String ignoredId = ignoredContact.optString("userId");
                    if (ignoredId != null)
                        ignores.add(ignoredId);
                }
            }
        }
        return ignores;
    }

    public JSONArray getTwitterInviteStrings() {
        return mTwitterInvites;
    }

    public JSONArray getSMSInviteStrings() {
        return mSMSInvites;
    }

    @Override
    public boolean hasDisplayName() {
        return (mDisplayName != null && mDisplayName.length() != 0);
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String getHooktId() {
        return mIMId;
    }

    @Override
    public String getFacebookId() {
        return mFacebookId;
    }

    /**
     * Negative sizes clamp to 0, which getCGIParams treats as "don't send size".
     */
    public void setMessageSize(final int size) {
        mMessageSize = (size < 0 ? 0 : size);
    }

    @Override
    public Contact getContactAt(final int position) {
        // Returns null when no friends array was received. Otherwise it leaves index handling to
        // AdapterHelper.
        return (mFriendList != null ? AdapterHelper.createContactFromJSONArray(mFriendList, position) : null);
    }

    @Override
    public int getContactCount() {
        // Returns -1 when friends were absent but not required, and 0 before a reply is parsed.
        return mFriendCount;
    }

    public int getConversationCount() {
        return mConversationCount;
    }

    /**
     * Only positions below the conversation count are read. With no conversations the count is 0,
     * so the result is always null. A JSONException is logged and also yields null.
     */
    public Conversation getConversationsAt(final int position) {
        Conversation conversation = null;

        if (position < mConversationCount) {
            try {
                final JSONObject conversationJSON = mConversations.getJSONObject(position);
                conversation = AdapterHelper.imJSONToObject(conversationJSON);
            }
            catch (JSONException ex) {
                airGLogger.e(ex.toString(), null);   
            }
        }

        return conversation;
    }
    
    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public long getPhonePendingTimestamp() {
        return mPhonePendingTimestamp;
    }

    public long getEmailPendingTimestamp() {
        return mEmailPendingTimestamp;
    }

	@Override
	public ArrayList<IMMessage> getMessages() {
        // Never returns null. Each entry that fails to parse is logged and left out, so the list
        // can be shorter than the array.
        ArrayList<IMMessage> msgList = new ArrayList<IMMessage>();

        if (mMessageJSONArray != null) {
            final int count = mMessageJSONArray.length();
            for(int ii = 0; ii < count; ++ii) {
                try {
                    final JSONObject message = mMessageJSONArray.getJSONObject(ii);
                    IMMessage msg = GetMessagesAdapter.MessageJSONToObject(message);
                    msgList.add(msg);
                }
                catch (JSONException ex) {
                    airGLogger.e(ex.toString(), null);   
                }
            }

            return msgList;
       }
        else {
            return msgList;
        }
	}
}
