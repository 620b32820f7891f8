/*
 * Supplies integer message type codes, split into numeric bands with one band per processing
 * queue, and string keys that name the values sent with those messages. The bands are main UI
 * 0–199, IM sending 200–299, background 300–599, low-priority background 600–699 and service
 * replies 700–899. IMSendingThread, for example, hands the 200–299 bounds to its base thread and
 * switches on codes 201–203. Codes outside every band include the negative ones, the 900s and
 * 97777. The class holds no mutable state.
 */
package com.jaldelor.hookt.service;

/**
 * Every member is a compile-time constant, so Java inlines the values into the classes that use
 * them; after changing a value, recompile every user or it keeps the old number or string.
 */
public class GlobalMessage {
	
	/**
	 * These two keys sit outside both Key and the DATA_KEY_ group. Sender and reader must agree on
	 * the string literal, not on the constant name.
	 */
	public static final String MESSAGE_RESPONSE_DATA = "messageResponseData";	
	public static final String MESSAGE_RESPONSE_TYPE = "messageResponseType";
	
	/**
	 * common pool for all message keys
	 */
	public static class Key {
		/**
		 * Key's literals mix camelCase and snake_case spellings. Copy a literal exactly when
		 * reading a value, since a lookup with a differently spelled string matches nothing.
		 */
		public static final String SMS_INVITE_URL = "smsInviteUrl";		
		public static final String ACTIVITY_REQUEST_CODE = "activity_request_code";
				
		public static final String C2DM_ID = "c2dm_id";
		
		public static final String SERVICE_MSG_TYPE = "service_msg_type";
		
		// Polling 
		public static final String POLL_DATA = "pollData";

		// Push message
		public static final String PUSH_MESSAGE = "pushMessage";

		public static final String USAGE_ACTION_READ_MSG = "read_msg";
		
		public static final String PUSH_MESSAGE_TARGET_ID = "pushMessageTargetID";
	}
	
	//----------------------------messages processed by the main ui thread.------------------------------------
	public static final int MAIN_MSG_RANGE_START = 0;
	/**
	 * The main UI band uses only 2–7, 9 and 10, so 0, 1 and 8 have no constant here. A new
	 * main-thread code must stay at or below MAIN_MSG_RANGE_END to fall inside the band.
	 */
	public static final int MAIN_MSG_UNREGISTER_MESSENGER = 2;
	public static final int MAIN_MSG_REGISTER_MESSENGER = 3;
	public static final int MAIN_MSG_SET_NOTIFICATION_FILTER = 4;
	public static final int MAIN_MSG_REMOVE_NOTIFICATION = 5;
	public static final int MAIN_MSG_START_CLIENT = 6;
	public static final int MAIN_MSG_IM_SYNC_STATUS = 7;
	public static final int MAIN_MSG_GET_PROFILE_INFO = 9;
	public static final int MAIN_MSG_START_CLIENT_FAILED = 10;
	
	/**
	 * The bands sit back to back with no overlap. This end, 199, is one below
	 * SEND_IM_MSG_RANGE_START, 200, so any code matches at most one queue band.
	 */
	public static final int MAIN_MSG_RANGE_END = 199;
	//----------------------------------------end: main ui messages----------------------------------------------
	
	//----------------------------messages processed by the IM sending queue.-----------------------------------
	public static final int SEND_IM_MSG_RANGE_START = 200;
	
	/**
	 * These three codes are exactly the cases IMSendingThread switches on. A fourth IM code added
	 * here also needs a matching case there, or that thread only logs it as invalid.
	 */
	public static final int SEND_IM_MSG_INSTANTMESSAGE = 201;
	public static final int SEND_IM_MSG_SEND_MESSAGE_READ = 202;
	public static final int SEND_IM_MSG_RESEND_INSTANTMESSAGE = 203;
	
	/**
	 * The band ends at 299 although only 201–203 are used, which leaves 204–299 free for new IM
	 * codes.
	 */
	public static final int SEND_IM_MSG_RANGE_END = 299;
	//----------------------------------------end: IM sending messages------------------------------------------
	
	//----------------------------messages processed by the background sending queue.----------------------------
	public static final int BG_APP_MSG_RANGE_START = 300;
	
	/**
	 * Background codes run without gaps from 301 to 337, so the next free value is 338. Anything
	 * up to 599 still falls in this band.
	 */
	public static final int BG_APP_MSG_HANDLE_POLL_DATA = 301;
	
	public static final int BG_APP_MSG_SIGN_UP = 302;
	public static final int BG_APP_MSG_SIGN_IN = 303;
	public static final int BG_APP_MSG_START_CONVERSATION = 304;
	public static final int BG_APP_MSG_DELETE_IM = 305;
	public static final int BG_APP_MSG_CHANGE_PROFILE = 306;
	public static final int BG_APP_MSG_UPDATE_CONTACT = 307;
	public static final int BG_APP_MSG_GET_MY_PROFILE = 308;
	public static final int BG_APP_MSG_GET_OTHER_PROFILE = 309;
	public static final int BG_APP_MSG_BLOCK_CONTACT = 310;	
	public static final int BG_APP_MSG_UNBLOCK_CONTACT = 311;
	public static final int BG_APP_MSG_ADD_IM_CONTACT = 312;	
	public static final int BG_APP_MSG_DELETE_IM_CONTACT = 313;
	public static final int BG_APP_MSG_CHANGE_PROFILE_PHOTO = 314;
	public static final int BG_APP_MSG_RESET_IM_ID = 315;
	public static final int BG_APP_MSG_ADD_FRIEND_BY_PHONE_EMAIL_HOOKTID = 316;
	public static final int BG_APP_MSG_FIND_FRIEND = 317;
	public static final int BG_APP_MSG_CHANGE_SESSION_NAME = 318;
	public static final int BG_APP_MSG_CHANGE_PHONE_NUMBER = 319;
	public static final int BG_APP_MSG_FIND_FRIEND_START_POLL = 320;
	public static final int BG_APP_MSG_RECOVER_PASSWORD = 321;
	public static final int BG_APP_MSG_CHANGE_PASSWORD = 322;
	public static final int BG_APP_MSG_GET_PARTICIPANTS_DATA = 323;
	public static final int BG_APP_MSG_SCAN_CONTACT_ANDROID_ID = 324;
	public static final int BG_APP_MSG_GET_MY_DETAILS = 325;
	public static final int BG_APP_MSG_CHANGE_EMAIL = 326;
	public static final int BG_APP_MSG_CONNECT_FACEBOOK = 327;
	public static final int BG_APP_MSG_UPDATE_USER_STATUS = 328;
	public static final int BG_APP_MSG_SYNC = 329;	
	public static final int BG_APP_MSG_SEND_VIRAL_USAGE_DATA = 330;
	public static final int BG_APP_MSG_INVITE_ALL_FRIENDS = 331;
	public static final int BG_APP_MSG_SEND_PUSH_TOKEN = 332;
	public static final int BG_APP_MSG_HANDLE_PUSH_MESSAGE = 333;	
	public static final int BG_APP_MSG_NOTIFY_SERVER_OFF_LINE = 334;
	public static final int BG_APP_MSG_VALIDATE_PUSH_STATUS = 335;
	public static final int BG_APP_MSG_GET_GAME_TOKEN = 336;
	public static final int BG_APP_MSG_SHOW_STATUS_NOTIFICATIONS = 337;
	
	/**
	 * At 300–599 this is the widest band, three times the 100 codes of the IM or low-priority
	 * band.
	 */
	public static final int BG_APP_MSG_RANGE_END = 599;
	//----------------------------------------end: background messages------------------------------------------
	
	//----------------------------messages processed by the background low priority sending queue.----------------------------
	public static final int BG_LOW_MSG_RANGE_START = 600;
	
	/**
	 * Low-priority codes run 601–611 without gaps. The name for 602 lacks the MSG_ part the others
	 * carry, but its value still places it in this band.
	 */
	public static final int BG_LOW_MSG_GET_PROFILE_PHOTO = 601;
	public static final int BG_LOW_MAX_MESSAGE_TRUNCATION = 602;
	public static final int BG_LOW_MSG_SYNC_CONTACTS = 603;
	public static final int BG_LOW_MSG_DOWNLOAD_PHOTO = 604;
	public static final int BG_LOW_MSG_DOWNLOAD_PHOTO_BATCH = 605;
	public static final int BG_LOW_MSG_PROCESS_USER_PROFILE_PHOTO = 606;
	public static final int BG_LOW_MSG_FINDING_FRIEND = 607;
	public static final int BG_LOW_MSG_SEND_USAGE_DATA = 608;
	public static final int BG_LOW_MSG_PROCESS_CONTACT_PROFILE_PHOTOS = 609;
	public static final int BG_LOW_MSG_SERVICE_FLURRY = 610;
	public static final int BG_LOW_MSG_FLURRY_C2DM_REFRESH = 611;
		
	public static final int BG_LOW_MSG_RANGE_END = 699;
	//----------------------------------------end: background low priority messages------------------------------------------
	
	public static final int MSG_SERVICE_MESSAGE_RANGE_START = 700;	
	/**
	 * Service reply codes 701–746 are declared out of numeric order, and 706, 710, 717, 720 and
	 * 734 are not defined. Check every value in this group before choosing a new one, because the
	 * order of the lines does not show which numbers are taken.
	 */
	public static final int MSG_UNBLOCK_CONTACT_FAILED = 701;
	public static final int MSG_BLOCK_CONTACT_FAILED = 702;
	public static final int MSG_GET_OTHER_PROFILE_FAIL = 703;
	public static final int MSG_GET_MY_PROFILE_FAIL = 704;
	public static final int MSG_LOGGED_IN = 705;
	public static final int MSG_START_CONVERSATION_FAILED = 708;
	public static final int MSG_DELETE_IM_CONTACT_FAILED = 707;		
	public static final int MSG_UPDATE_CONTACT_FAIL = 711;	
	public static final int MSG_CHANGE_PROFILE_PHOTO_FAILED = 709;
	public static final int MSG_CHANGE_PROFILE_FAILED = 713;
	public static final int MSG_DELETE_IM_FAILED = 714;
	public static final int MSG_IMAGE_FILESAVE_FAILED = 712;
	public static final int MSG_RECEIVE_INSTANTMESSAGE = 716;
	public static final int MSG_SEND_INSTANTMESSAGE_FAILED = 715;
	public static final int MSG_SYNC_CONTACT_COMPLETE = 718;
	public static final int MSG_CHANGE_PHONE_NUMBER_FAILED = 719;
	public static final int MSG_CHANGE_SESSION_NAME_FAILED = 721;
	public static final int MSG_CONTACT_PROFILE_UPDATED = 722; // profile info updated for this contact, no photo available
	public static final int MSG_CONTACT_PROFILE_PHOTO_READY = 723; // reply for BG_LOW_MSG_PROCESS_CONTACT_PROFILE_PHOTOS
	public static final int MSG_PARTICIPANT_PRESENCE = 724;
	public static final int MSG_RECOVER_PASSWORD_FAILED = 725;
	public static final int MSG_CHANGE_PASSWORD_FAILED = 726;
	public static final int MSG_CHANGE_PASSWORD_FAILED_INVALID_PWD = 727;
	public static final int MSG_RESET_IM_ID_FAILED = 728;
	public static final int MSG_LOGIN_CHECK_FAILED = 729;
	public static final int MSG_SYNC_COMPLETE = 730;
	public static final int MSG_TYPING_INDICATOR = 731;
	public static final int MSG_RECEIVE_MESSAGE_READ = 732;
	public static final int MSG_NO_NETWORK_CONNECTION = 733;
	public static final int MSG_GET_MESSAGE_PHOTO = 735;
	public static final int MSG_GET_MY_PROFILE_PHOTO = 736;
	/**
	 * The values -1, -2 and -666 sit among the service codes in the source but are below 700. A
	 * range check against 700–899 therefore rejects them: new MessageRange(700, 899).isInRange(-1)
	 * is false.
	 */
	public static final int MSG_CRITICAL_FAIL = -1;
	public static final int MSG_SERVICE_ERROR = -2;
	public static final int MSG_NO_SOUP_FOR_YOU = -666;
	
	public static final int MSG_IMAGE_MESSAGE_PHOTO_READY = 737;
	public static final int MSG_USER_PROFILE_PHOTO_READY = 738;
	public static final int MSG_PARTICIPANT_NAMES_READY = 739;
	public static final int MSG_SYNC_STAT = 740;
	public static final int MSG_IM_CONTACT_ANDROID_ID_UPDATED = 741;
	public static final int MSG_GET_MY_DETAILS_FAILED = 742;
	public static final int MSG_SSL_CONNECTION_ERROR = 745;
	public static final int MSG_UNSUPPORTED_SYSTEM_MESSAGE = 746;
	public static final int MSG_NEW_IM_CONTACT_ADDED_BY_SERVER = 744;
		
	public static final int MSG_CHANGE_EMAIL_FAILED = 743;
	
	/**
	 * The band reaches 899 although the highest code declared inside it is 746, so 747–899 remain
	 * free.
	 */
	public static final int MSG_SERVICE_MESSAGE_RANGE_END = 899;
	
	/**
	 * The 900s lie past MSG_SERVICE_MESSAGE_RANGE_END and outside every START/END pair in this
	 * class. 904 has no constant, and 905 is declared last in this group, after 910.
	 */
	public static final int MSG_LOCATION_ERROR = 900;
	public static final int MSG_LOCATION_DATA = 901;
	public static final int MSG_TYPING_INDICATOR_UPDATE = 902;
	public static final int MSG_PHOTO_UPDATED = 903;	
	
	public static final int MSG_POST_MESSAGE_READ = 906;
	
	public static final int MSG_ADD_IM_CONTACT_VIA_PRESENCE_MSG = 907;
	public static final int MSG_SMS_SEND_DONE = 908;
	public static final int MSG_DATA_SYNC_FAILED = 909;
	
	public static final int MSG_IS_SIGNING_OUT = 910;
	
	public static final int MSG_SCROLL_TO_BOTTOM = 905;
	
	/**
	 * -9 is negative like the failure codes above, so it also falls outside every band.
	 */
	public static final int MSG_SIGN_OUT = -9;
		
	/**
	 * 97777 is far beyond every band end; the highest band end is 899.
	 */
	public static final int MSG_LOOPER_TEST = 97777;
	
	/**
	 * DATA_KEY_ strings name values carried alongside a message, and the literal is the contract.
	 * Every literal in this class is currently distinct; two constants sharing a string would make
	 * one value overwrite the other in a shared key-value payload.
	 */
	public static final String DATA_KEY_FORCE_SYNC = "forceSync";
	
	public static final String DATA_KEY_PROFILE_UPDATED = "profileUpdated";
	
	public static final String DATA_KEY_PHOTO_UPDATED = "photoUpdated";
	
	public static final String DATA_KEY_CONVERSATION_MODE = "conversationMode";
	
	/**
	 * The literal, showFriendsTab, differs from the constant name. Senders and readers match on
	 * the literal, so the constant can be renamed freely but the string cannot.
	 */
	public static final String DATA_KEY_NEW_ACCOUNT = "showFriendsTab";
	
	public static final String DATA_KEY_AUTO_SIGN_UP_ERROR_ACC_EXISTS = "autoSignUpAccExists";
	public static final String DATA_KEY_USER_PROFILE_OPTION_TYPE = "userProfileOptionType";
	public static final String DATA_KEY_PHOTO_URI = "photoUri";
	public static final String DATA_KEY_OVERRIDE_PHOTO_URI = "overridePhotoUri";
	public static final String DATA_KEY_OVERRIDE_CONTACT_ID = "overrideContactId";
	
	public static final String DATA_KEY_EVENT = "event";
	public static final String DATA_KEY_NO_SOUP_FOR_YOU = "nosoupforyou";
	public static final String DATA_KEY_DOWNLOAD_PHOTO_TYPE = "downloadPhotoType";
	public static final String DATA_KEY_DOWNLOAD_PHOTO_PRIORITY = "downloadPriority";
	public static final String DATA_KEY_PHOTO_ID = "photoId";
	
	public static final String DATA_KEY_MESSAGE = "message";
	public static final String DATA_KEY_PASSWORD = "password";
	public static final String DATA_KEY_LOGIN_FAILED_TYPE = "loginFailedType";
	public static final String DATA_KEY_SEND_PASSWORD_LINK_FAILED_TYPE = "sendPasswordLinkFailedType";
	public static final String DATA_KEY_API_TOKEN = "apiToken";	
	public static final String DATA_KEY_USER_ID = "userId";
	
	public static final String DATA_KEY_FACEBOOK_TOKEN = "facebookToken";
	public static final String DATA_KEY_FACEBOOK_EXPIRE = "facebookExpire";
	public static final String DATA_KEY_FACEBOOK_ID = "facebookId";
	
	
	public static final String DATA_KEY_INVITE_TYPE = "inviteType";
	public static final String DATA_KEY_INVITE_STARRED = "inviteStarred";
	public static final String DATA_KEY_TOAST_MSG = "toastMsg"; 
	public static final String DATA_KEY_TOAST_DURATION = "toastDuration";
	
	public static final String DATA_KEY_ITEM_TYPE = "itemType";
	
	/**
	 * The literal is all lowercase, phonenumber, unlike the camelCase keys around it. A lookup
	 * with phoneNumber would not find the value.
	 */
	public static final String DATA_KEY_PHONE_NUMBER = "phonenumber";
	
	
	
	public static final String DATA_KEY_NATIVE_UID = "nativeUID"; //profile information - native user ID
	
	public static final String DATA_KEY_TIME = "time"; //Message read new time
	public static final String DATA_KEY_NOTIFICATION_TIME = "notificationTime";

	/**
	 * This literal uses snake_case, remember_me, so it must be read with the underscore.
	 */
	public static final String DATA_KEY_REMEMBER_ME = "remember_me"; 
	
	public static final String DATA_KEY_EMAIL = "email";
	
	public static final String DATA_KEY_AUTH_ERROR = "authError";
	public static final String DATA_KEY_SERVICE_ERROR_MSG = "serviceError";
	
	public static final String DATA_KEY_CONTACT_OBJECT = "contactObject";
	
	public static final String DATA_KEY_ADD_CONTACT_RESULT_CODE="addContactResultCode";
	/**
	 * The literal is hookId, which is not a spelled-out form of the constant name; readers must
	 * use this exact string.
	 */
	public static final String DATA_KEY_HOOKT_ID = "hookId";
	/**
	 * The literal is just display, not displayName.
	 */
	public static final String DATA_KEY_DISPLAYNAME = "display";
	public static final String DATA_KEY_DISABLED = "disabled";
	public static final String DATA_KEY_TEXT = "text";
	public static final String DATA_KEY_PHOTO_URL = "photoURL";
	/**
	 * The literal is strangerIdList, which differs from the constant name.
	 */
	public static final String DATA_KEY_PARTICIPANT_ID_LIST = "strangerIdList";
	
	public static final String DATA_KEY_VERSION = "version";
	public static final String DATA_KEY_MESSAGE_TYPE = "msgType";
	public static final String DATA_KEY_ORIGINAL_MSG_TYPE = "originalMsgType";
	
	public static final String DATA_KEY_URL = "url";
	public static final String DATA_KEY_TITLE = "title";
	public static final String DATA_KEY_NEGATIVE_LABEL = "negative";
	public static final String DATA_KEY_POSITIVE_LABEL = "positive";
	public static final String DATA_KEY_TUBE = "tube";
	public static final String DATA_KEY_ADD_FRIEND_DATA = "addFriendData";
	//items for contact list
	public static final String DATA_KEY_HAS_STARRED_NONHOOKT_FRIENDS = "hasStarredNonHooktFriends";
	public static final String DATA_KEY_HAS_NONHOOKT_FRIENDS = "hasNonHooktFriends";
	public static final String DATA_KEY_ITEM_TYPE_SEPARATOR = "itemTypeSeparator";
	
	public static final String DATA_KEY_SEPARATOR_CHAR = "separatorChar";
	public static final String DATA_KEY_ITEM_TYPE_CONTACT = "itemTypeContact";
	
	//contact invite destination
	public static final String DATA_KEY_HAS_NONHOOKT_EMAIL_FRIENDS = "hasNonHooktEmailFriends";
	public static final String DATA_KEY_HAS_STARRED_NONHOOKT_EMAIL_FRIENDS = "hasStarredNonHooktEmailFriends";
	public static final String DATA_KEY_HAS_NONHOOKT_MOBILE_FRIENDS = "hasNonHooktMobileFriends";
	public static final String DATA_KEY_HAS_STARRED_NONHOOKT_MOBILE_FRIENDS = "hasStarredNonHooktMobileFriends";
	
	public static final String DATA_KEY_VALUE = "value";
	
	public static final String DATA_KEY_GAMES_ACTION = "gamesAction";
	
	public static final String DATA_KEY_GAMES_DATA = "gameData";
	
	/**
	 * The literal is the bare word token. Check it does not collide with another key in the same
	 * payload before reusing it.
	 */
	public static final String DATA_KEY_GAMES_TOKEN = "token";
	
	public static final String DATA_KEY_TRY_ADD_BEFORE_INVITE = "tryAddBeforeInvite";
	
	public static final String DATA_KEY_FORWARD_ACTIVITY = "forwardActivity";

	public static final String DATA_KEY_NEW_PASSWORD = "newPassword";
	
	public static final String DATA_KEY_DEVICE_GUID = "deviceGuid"; //hookt DeviceGuid
	
	public static final String DATA_KEY_IN_SYNC = "inSync";
	
	public static final String DATA_KEY_VIRAL_TYPE = "viralType";
	public static final String DATA_KEY_VIRAL_STRING_ID = "viralStringId";
	public static final String DATA_KEY_VIRAL_HASH_DATA = "viralHashData"; //hash string for the viral string id.
	
	public static final String DATA_KEY_SELECTED = "selected";
	public static final String DATA_KEY_SMS_STATUS = "smsStatus";
	
	public static final String DATA_KEY_USAGE_ACTION = "usageAction";
	
	public static final String DATA_KEY_FORGOT_PASSWORD_INIT_VALUE = "forgotPasswordInitValue";
	
	public static final String DATA_KEY_IMNOTIFICATION_TYPE = "imNotificationType";
	
	public static final String DATA_KEY_SYNC_BACKOFF_INTERVAL= "syncBackoffInterval";
	
	public static final String DATA_KEY_SHOW_STATUS_NOTIFICATIONS = "showStatusNotifications";
	
	public static final String DATA_KEY_LOGIN_REQUIRED = "loginRequired";
	
	public static final String DATA_KEY_START_CHAT_AFTER_UNBLOCK = "startChatAfterUnblock";
	public static final String DATA_KEY_SYNC_ORIGINATOR = "syncOriginator";
	
	public static final String DATA_KEY_FIND_FRIEND_BG_QUEUEED = "findFriendBgQueued";
	
	public static final String DATA_KEY_REMOVE_AND_BLOCK = "removeAndBlock";
	
	
	
	
	/**
	 * Enumeration of download type used in downloading profile and message photos
	 */
	public enum DownloadImageType {
		/**
		 * Java gives MESSAGE ordinal 0 and PROFILE ordinal 1. A switch over this enum survives
		 * reordering the constants, but any value stored or compared by ordinal() would change.
		 */
		MESSAGE,
		PROFILE
	}
	

}
