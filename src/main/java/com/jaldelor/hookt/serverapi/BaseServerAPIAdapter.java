/*
 * Holds what the server API adapters share: a server address read from airGConfig, a versioned
 * path and URL built around each subclass's getPath, a query string built from getCGIParams, a
 * failure flag, a stored send exception, and default handlers for HTTP error responses. Subclasses
 * supply getPath and handleSuccess, and they may override getCGIParams, getPayload and any of the
 * handlers. The GET, POST and PUT base classes call createRequestUri while building a request, and
 * they call setFailed when it returns null. The handle*Error methods return whether the adapter
 * dealt with the error itself. The string constants are path segments, query keys and JSON field
 * names that subclasses share.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.util.airGLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class to help eliminate some of the common code between server API adapters
 *
 */
public abstract class BaseServerAPIAdapter implements IServerAPIAdapter {

    // class static data
    //
    protected static final String HTTP_CONTENT_TYPE = "Content-Type";
    /**
     * Sent as the Content-Type on every request that the GET, POST and PUT base classes build.
     */
    protected static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * HTTP status codes that the handler methods below are named after; each handler logs its own
     * code in its debug message.
     */
    public static final int HTTP_STATUS_OK = 200;

    public static final int HTTP_STATUS_AUTHENTICATION    = 401;
    public static final int HTTP_STATUS_FORBIDDEN         = 403;
    public static final int HTTP_STATUS_NOT_FOUND         = 404;
    public static final int HTTP_STATUS_CONFLICT          = 409;
    public static final int HTTP_STATUS_GONE              = 410;
    public static final int HTTP_STATUS_BAD_REQUEST       = 400;
    public static final int HTTP_STATUS_UNSUPPORTED_MEDIA_TYPE = 415;
    public static final int HTTP_STATUS_OVER_CAPACITY     = 405;
    public static final int HTTP_STATUS_BAD_GATEWAY       = 502;
    public static final int HTTP_STATUS_GATEWAY_TIMEOUT   = 504;
    public static final int HTTP_STATUS_SERVICE_UNAVAILABLE = 503;

    public static final int SERVER_ERROR_MAX_OFFLINE_MSG = 111;

    // CGI definitions
    //
    protected static final String CGI_URL              = "url";
    protected static final String CGI_IMAGE_WIDTH      = "imageWidth";
    protected static final String CGI_IMAGE_HEIGHT     = "imageHeight";
    protected static final String CGI_MESSAGE_ID       = "messageId";
    protected static final String CGI_SIZE             = "size";
    /**
     * Also the value that DeleteConversationAdapter.isDeleted compares against a conversation's
     * entry in the response.
     */
    protected static final String CGI_VALUE_ONE        = "1";
    protected static final String CGI_PARAM_DELETE     = "delete";
    protected static final String CGI_PARAM_BACKGROUND = "background";
    protected static final String CGI_ALL              = "all";
    protected static final String CGI_CREATED          = "created";

    // Interface definitions
    //
    protected static final String INTERFACE_USERS              = "/users";
    protected static final String INTERFACE_USAGE              = "/usage";
    protected static final String INTERFACE_MESSAGES           = "/messages";
    protected static final String INTERFACE_CONFIG             = "/config";
    protected static final String INTERFACE_GAMES              = "/agames";
    protected static final String INTERFACE_PROFILES           = "/profiles";
    protected static final String INTERFACE_USER               = "/user";
    protected static final String INTERFACE_PHOTOS             = "/photos";
    protected static final String INTERFACE_NOTIFICATION       = "/notifications";
    protected static final String INTERFACE_CONVERSATIONS      = "/conversations";
    protected static final String INTERFACE_TUBE               = "/tubes";
    protected static final String INTERFACE_PING               = "/ping";
    protected static final String INTERFACE_LOGOUT             = "/logout";
    protected static final String INTERFACE_CONTACTS           = "/contacts";
    protected static final String INTERFACE_PASSWORD           = "/password";

    // filter definitions
    //
    protected static final String FILTER_USERS                 = "/users";
    protected static final String FILTER_DISPLAY               = "/display";
    protected static final String FILTER_HOOKTID               = "/hooktid";
    protected static final String FILTER_FACEBOOK_ID           = "/facebookId";
    protected static final String FILTER_COUNTRY               = "/country";
    protected static final String FILTER_PHONENUMBER           = "/phonenumber";
    protected static final String FILTER_PROFILES              = "/profiles";
    protected static final String FILTER_SHOW_PHONE_NUMBER     = "/showPhonenumber";
    protected static final String FILTER_FRIENDS               = "/friends";
    protected static final String FILTER_IGNORES               = "/ignores";
    protected static final String FILTER_EMAIL                 = "/email";
    protected static final String FILTER_SHOW_EMAIL            = "/showEmail";
    protected static final String FILTER_LOGIN                 = "/login";
    protected static final String FILTER_MESSAGES              = "/messages";
    protected static final String FILTER_STATUS_IGNORES        = "/statusIgnores";
    protected static final String FILTER_INVITES            = "/invites";
    protected static final String FILTER_TOKENS              = "/tokens";

    // JSON field definitions
    //
    public static final String JSON_CREATED = "created";
    public static final String JSON_DATA = "data";
    public static final String JSON_NOTIFY = "notification";
    public static final String JSON_MUTE_ALL_STATUS = "statusNotificationOff";
    public static final String JSON_STATUS_UPDATED = "statusUpdated";
    public static final String JSON_STATUS = "status";
    public static final String JSON_TOGGLE_STATUS = "statusNotification";
    public static final String JSON_STATUS_TOKEN = "statusToken";
    public static final String JSON_STATUS_IGNORES_TOKEN = "statusIgnoresToken";
    public static final String JSON_GAMES_TOKEN = "token";
    public static final String JSON_TARGET_ID = "targetId";
    public static final String JSON_USERID = "userId";
    public static final String JSON_TEXT = "text";
    protected static final String JSON_VERSION = "version";
    protected static final String JSON_MESSAGE_CONTENT = "msg";
    protected static final String JSON_FACEBOOK_TOKEN = "accessToken";
    protected static final String JSON_DISPLAYNAME     = "display";
    protected static final String JSON_HOOKT_ID        = "hooktId";
    protected static final String JSON_FACEBOOK_ID     = "facebookId";
    protected static final String JSON_EMAIL           = "email";
    protected static final String JSON_PHONE_NUMBER    = "phonenumber";
    protected static final String JSON_PROFILE         = "profile";
    protected static final String JSON_CONVERSATION_NAME      = "name";
    /**
     * It has the same "name" key as JSON_CONVERSATION_NAME, so which one applies depends only on
     * the object being read.
     */
    protected static final String JSON_PROFILE_ALIASNAME      = "name";
    protected static final String JSON_PHONE_NUMBERS   = "phonenumbers";
    protected static final String JSON_CONTACT_SYNC_COMPLETED = "contactSyncCompleted";
    protected static final String JSON_OK      = "ok";
    /**
     * Private because only handleDeprecationError reads it, to take the deprecation text from an
     * error body.
     */
    private static final String JSON_MSG = "msg";
    protected static final String JSON_ENABLE_PUSH = "enablePush";
    protected static final String JSON_LOGOUT = "logout";


    protected static final String JSON_MESSAGES = "messages";
    protected static final String JSON_MESSAGE_COUNT = "messageCount";
    protected static final String JSON_MESSAGE_IS_READ = "messageIsRead";
    protected static final String JSON_MESSAGEID = "messageId";
    protected static final String JSON_USERS = "users";
    protected static final String JSON_PHOTO           = "photo";
    protected static final String JSON_PHOTO_ID        = "photoId";
    protected static final String JSON_PHOTO_UPDATED   = "photoUpdated";
    protected static final String JSON_PROFILE_UPDATED = "profileUpdated";
    protected static final String JSON_USER_DETAILS_UPDATED   = "userUpdated";
    protected static final String JSON_PING            = "ping";
    protected static final String JSON_PUSH_TOKEN      = "pushToken";
    protected static final String JSON_CONVERSATIONS   = "conversations";
    protected static final String JSON_GAME            = "game";
    protected static final String JSON_STICKER         = "sticker";
    protected static final String JSON_TUBE            = "tube";
    protected static final String JSON_IMAGEPATH       = "imagePath";
    protected static final String JSON_IMAGENAME       = "imageName";
    protected static final String JSON_CONVERSATION_ID = "conversationId";
    protected static final String JSON_USER            = "user";
    protected static final String JSON_FRIEND          = "friend";
    protected static final String JSON_URL             = "url";
    protected static final String JSON_USER_JOINED     = "userHasJoined";
    protected static final String JSON_USER_LEFT       = "userHasLeft";
    protected static final String JSON_SYSTEM          = "system";
    protected static final String JSON_USER_IS_TYPING  = "userIsTyping";
    protected static final String JSON_LATITUDE        = "latitude";
    protected static final String JSON_LONGITUDE       = "longitude";
    protected static final String JSON_CHAT_RECEIPT_ID = "receiptId";
    protected static final String JSON_TITLE           = "title";
    protected static final String JSON_SIZE            = "size";
    protected static final String JSON_LANDING_URL     = "landingUrl";
    protected static final String JSON_LAST_ACCESS     = "lastAccess";
    protected static final String JSON_GAME_SENDER     = "sender";

    protected static final String JSON_LAST_MESSAGE      = "lastMessage";
    protected static final String JSON_CANCEL            = "cancel";
    protected static final String JSON_PASSWORD          = "password";
    protected static final String JSON_OLD_PASSWORD      = "oldPassword";
    protected static final String JSON_DEVICE            = "device";
    protected static final String JSON_DEVICE_GUID       = "deviceGuid";
    /**
     * The literal four-character string "null", not a Java null.
     */
    protected static final String JSON_NULL_VALUE = "null";
    // Server error codes
    //
    public static final int ERRORCODE_INVALID_PIN = 200;
    public static final int ERRORCODE_INVALID_API_TOKEN = 201;
    public static final int ERRORCODE_INVALID_PASSWORD = 202;
    public static final int ERRORCODE_REQUIRES_PASSWORD = 203;
    public static final int ERRORCODE_SEND_SMS_FAILED = 204;
    public static final int ERRORCODE_REQUIRES_PIN = 205;
    public static final int ERRORCODE_MAX_PARTICIPANT = 208;
    public static final int ERRORCODE_ACCOUNT_LOCKOUT = 212;
    public static final int ERRORCODE_FACEBOOK_ID_LOCKED = 213;
    /**
     * The only code that handleDeprecationError treats as a deprecated service.
     */
    public static final int ERRORCODE_SERVICE_DEPRECATED = 214;
    public static final int ERRORCODE_LIMIT_REACHED = 302;
    public static final int ERRORCODE_TARGET_NOT_FOUND = 300;
    public static final int ERRORCODE_BACKGROUND_QUEUED = -5;
    public static final int ERRORCODE_INVALID_PHONENUMBER = -2;
    public static final int ERRORCODE_LOOK_UP_FAILED = -1;
    public static final int ERRORCODE_DUPLICATE_RECORD = 100;

    protected static final String JSON_API_TOKEN = "apiToken";
    /**
     * Starts false and is set only by setFailed; nothing shown resets it, so once an adapter
     * instance has failed, isSuccess stays false for that instance.
     */
    protected boolean mFailed = false;
    /**
     * Filled in from outside through setSendException; setting it does not change mFailed or
     * isSuccess.
     */
    protected Exception mSendException = null;
    /**
     * Both fields are written only by handleDeprecationError; the message stays null unless the
     * code matched the deprecated-service value.
     */
    private boolean mDeprecated = false;
    private String mDeprecationMsg = null;

    protected static final String JSON_ID = "id";
    protected static final String JSON_INVITE_COUNT = "invite_count";
    protected static final String JSON_INVITE_STRING_ID = "invite_string_id";
    protected static final String JSON_INVITE_DATA = "invite_data";
    protected static final String JSON_INVITE_TYPE = "invite_type";
    protected static final String JSON_FRIENDS = "friends";
    protected static final String JSON_BLOCKED = "ignore";
    protected static final String JSON_IGNORES = "ignores";
    protected static final String JSON_STATUS_IGNORES = "statusIgnores";
    protected static final String JSON_ACTION = "action";
    protected static final String JSON_AUTO_PASSWORD = "auto";
    protected static final String JSON_HASH_ARRAY = "hashes";
    protected static final String JSON_HASH = "hash";
    /**
     * Key of the integer error code that handleDeprecationError reads with getInt.
     */
    protected static final String JSON_ERROR_CODE       = "code";

    /**
     * Same "action" key as JSON_ACTION, kept under a separate name.
     */
    protected static final String JSON_USAGE_ACTION = "action";

    /**
     * Returns the simple class name, e.g. "com.jaldelor.hookt.serverapi.BlockContactAdapter" gives
     * "BlockContactAdapter".
     */
    public String getName() {
        // use the class name as the name
        String name = null;
        // For a class inside a package, the last '.' separates the package from the class name. A
        // nested class keeps its "Outer$Inner" form, because Class.getName uses '$' for those.
        String fullyQualifiedName = getClass().getName();
        int index = fullyQualifiedName.lastIndexOf('.');
        // No dot means a class in the default package, and a trailing dot would leave an empty
        // name; both get the fixed fallback.
        if(index == -1 || index == fullyQualifiedName.length() - 1) {
            name = "UnknownAdapter";
        } else {
            name = fullyQualifiedName.substring(index + 1);
        }
        return name;
    }

    public void setSendException(Exception ex) {
        mSendException = ex;
    }

    /* (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#getSendException()
    */
    @Override
    public Exception getSendException() {
        return mSendException;
    }

    /* (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#isSuccess()
    */
    @Override
    public boolean isSuccess() {
        // True until setFailed is called, even when a send exception has been stored.
        return ! mFailed;
    }

    public boolean isDeprecated() {
        return mDeprecated;
    }

    /* (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#setFailed()
    */
    @Override
    public void setFailed() {
        mFailed = true;
    }

    /* (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#getProtocol()
    */
    @Override
    public String getProtocol() {
        // Protocol, host and port all come from static airGConfig values, so every adapter targets
        // the same server unless a subclass overrides these getters.
        return airGConfig.SERVER_PROTOCOL;
    }

    /* (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#getHost()
    */
    @Override
    public String getHost() {
        return airGConfig.SERVER_HOST;
    }

    /* (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#getPort()
    */
    @Override
    public int getPort() {
        return airGConfig.SERVER_PORT;
    }

    /* (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#getPath()
    */
    @Override
    public abstract String getPath();

    /**
     * Receives the raw response body as a string; each subclass parses it or ignores it.
     */
    public abstract void handleSuccess(String stringData);

    @Override
    public String getApiVersion() {
        // Becomes the first path segment in getUri, so every adapter path is prefixed with "/2".
        return "2";
    }

    @Override
    public String getUri() {
        // For example, a getPath of "/users/u1/phonenumber" gives "/2/users/u1/phonenumber".
        return new StringBuilder("/").append(getApiVersion()).append(getPath()).toString();
    }

    @Override
    public String getUrl() {
        return getProtocol() + "://" + getHost() + ":" + getPort() + getUri();
    }

    public String getDeprecationMessage() {
        return mDeprecationMsg;
    }

    /**
     * Parses the error body and reads its integer "code". The adapter is marked deprecated only
     * when that code is 214, and only then is the "msg" text read. A JSONException (bad JSON, a
     * missing code, or a missing msg when the code is 214) is printed and stops the updates at
     * that point. The warning is logged and true is returned in every case, so the error always
     * counts as handled.
     */
    public boolean handleDeprecationError(String jsonData) {
        JSONObject obj;
        try {
            obj = new JSONObject(jsonData);
            int code = obj.getInt(JSON_ERROR_CODE);
            mDeprecated = ERRORCODE_SERVICE_DEPRECATED == code;
            mDeprecationMsg = mDeprecated ? obj.getString(JSON_MSG) : null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        airGLogger.w("API deprecated: %s\nDeprecation Msg: %s", getUrl(), mDeprecationMsg);

        return true;
    }

    /**
     * Each default handler logs the status and URL and returns false, which reports the error as
     * not handled by the adapter. Subclasses override it to return true after recording the case,
     * as DeleteConversationAdapter does for 404 and 403.
     */
    public boolean handleBadRequestError(String jsonData) {
        airGLogger.d("Request Failed with code "+HTTP_STATUS_BAD_REQUEST+": %s", getUrl());
        return false;
    }

    public boolean handleAuthenticationError(String jsonData) {
        airGLogger.d("Request Failed with code "+HTTP_STATUS_AUTHENTICATION+": %s", getUrl());
        return false;
    }

    public boolean handleForbiddenError(String jsonData) {
        airGLogger.d("Request Failed with code "+HTTP_STATUS_FORBIDDEN+": %s", getUrl());
        return false;
    }

    public boolean handleNotFoundError(String jsonData) {
        airGLogger.d("Request Failed with code "+HTTP_STATUS_NOT_FOUND+": %s", getUrl());
        return false;
    }

    /**
     * A no-op with no return value, unlike the other handlers; a subclass must override it to
     * react.
     */
    public void handleOverCapacity(String payload) {
    }

    public boolean handleConflict(String jsonData) {
        airGLogger.d("Request Failed with code "+HTTP_STATUS_CONFLICT+": %s", getUrl());
        return false;
    }

    public boolean handleUnsupportedMediaTypeError(String jsonData) {
        airGLogger.d("Request Failed with code "+HTTP_STATUS_UNSUPPORTED_MEDIA_TYPE+": %s", getUrl());
        return false;
    }

    /**
     * Uses the multi-argument URI constructor, which quotes illegal characters in the path and
     * query. A null query string leaves out the "?" entirely. Because getUri always starts with
     * "/", the path is absolute as the constructor requires when a host is given. On either caught
     * exception the error is logged and null is returned, which the GET, POST and PUT base classes
     * turn into setFailed.
     */
    protected URI createRequestUri() {
        URI uri = null;
        try {
            uri = new URI(getProtocol(), null, getHost(), getPort(), getUri(), createCgiString(), null);
        } catch (NumberFormatException e) {
            airGLogger.e(e);
        } catch (URISyntaxException e) {
            airGLogger.e(e);
        }
        return uri;
    }

    /**
     * Joins the parameter map into "key=value" pairs separated by "&"; for example, {"delete":"1"}
     * gives "delete=1". The order follows HashMap iteration, which is unspecified, so a map with
     * several entries can produce pairs in any order. Keys and values are appended raw, so they
     * must not contain '&' or '=', and a null value appears as "null". A null map returns null (no
     * query); an empty map returns "", which makes the URI end in a bare "?".
     */
    public String createCgiString() {
        String cgi = null;
        HashMap<String, String> content = getCGIParams();
        if(content != null) {
            Iterator<String> keys = content.keySet().iterator();
            StringBuilder out = new StringBuilder();
            while(keys.hasNext()) {
                String key = keys.next();
                out.append(key).append("=").append(content.get(key));
                if(keys.hasNext()) {
                    out.append("&");
                }
            }
            cgi = out.toString();
        }
        return cgi;
    }

    /* (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#getCGIParams()
    */
    @Override
    public HashMap<String, String> getCGIParams() {
        // The default means no query string at all; subclasses that need parameters return a map.
        return null;
    }

    /* (non-Javadoc)
    * @see com.jaldelor.hookt.serverapi.IServerAPIAdapter#getPayload()
    */
    @Override
    public String getPayload() {
        // The default means no body; the POST and PUT adapters override this.
        return null;
    }

}
