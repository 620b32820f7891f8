/*
 * Holds the constants shared by the server API code: error codes and their short descriptions,
 * HTTP status values, URL path pieces, query parameter names, JSON keys, screen location ids and
 * timeouts. The static block builds ERROR_DESCRIPTIONS once, at class load, from ERROR_CODE
 * values. The only logic besides that block is extractBaseImageManagerUrl, which reduces a URL
 * string to its host. Some literals recur across groups; "ak", for one, appears in CONTENT and
 * JSON and is also sent as a header by ServerHelpers.
 */
package com.jaldelor.hookt.serverapi;

import android.util.SparseArray;

import com.jaldelor.android.core.util.ImmutableSparseArray;

import java.net.MalformedURLException;
import java.net.URL;

public final class APIConstants {
	
	/**
	 * Maps an ERROR_CODE value to a short English text; for example, key -201 gives "SSL
	 * Exception". Only codes put in the static block have an entry: NONE, LOCAL_INSERT_FAILED,
	 * REMOTE_ALREADY_IN_USE, REMOTE_ALREADY_FRIENDS, MEMBER_NOT_FOUND, NOT_ALLOWED and
	 * REMOTE_NOT_IMPLEMENTED have none.
	 */
	public final static ImmutableSparseArray<String> ERROR_DESCRIPTIONS;
	
	static {
		// Filled first, then passed to the ImmutableSparseArray constructor at the end of the
		// block; SparseArray takes negative int keys, which the local codes need.
		final SparseArray<String> err = new SparseArray<String>();
		
		// Each put here uses a distinct key; a new code whose value matched an existing one would
		// replace that text, because put on an existing key overwrites it.
		err.put(ERROR_CODE.LOCAL_GENERIC, "Generic/Unknown error");
		err.put(ERROR_CODE.LOCAL_BAD_DATA, "Bad data received");
		err.put(ERROR_CODE.LOCAL_NO_CONNECTION, "No network connection");
		err.put(ERROR_CODE.LOCAL_SSL_EXCEPTION, "SSL Exception");
		err.put(ERROR_CODE.LOCAL_INTERRUPTED, "Work thread interrupted");
		err.put(ERROR_CODE.LOCAL_NO_AUTH_TOKEN, "Authenticated call without token");
		err.put(ERROR_CODE.LOCAL_NO_TUBE_ID, "Tube call without tube id");
		err.put(ERROR_CODE.LOCAL_NO_CURRENT_USER, "No current user");
		err.put(ERROR_CODE.LOCAL_PARSE_FAILED, "Unable to parse server JSON");
		err.put(ERROR_CODE.LOCAL_SAVE_FAILED, "Failed to save temp img");
		// From here on the remote codes mix negative values (-5, -2, -1) with positive ones, while
		// all local codes above are -100 or lower.
		err.put(ERROR_CODE.REMOTE_BACKGROUND_QUEUED, "Request queued by server");
		err.put(ERROR_CODE.REMOTE_INVALID_PHONENUMBER, "Phone# rejected by server");
		err.put(ERROR_CODE.REMOTE_LOOK_UP_FAILED, "User lookup failed");
		err.put(ERROR_CODE.REMOTE_DUPLICATE_RECORD, "Duplicate record");
		err.put(ERROR_CODE.REMOTE_INVALID_PIN, "Invalid user PIN");
		err.put(ERROR_CODE.REMOTE_INVALID_API_TOKEN, "Api token is not valid");
		err.put(ERROR_CODE.REMOTE_INVALID_PASSWORD, "password is not valid");
		err.put(ERROR_CODE.REMOTE_REQUIRES_PASSWORD, "Operation requires a password");
		err.put(ERROR_CODE.REMOTE_SEND_SMS_FAILED, "Server cant send SMS");
		err.put(ERROR_CODE.REMOTE_REQUIRES_PIN, "op requires a PIN");
		err.put(ERROR_CODE.REMOTE_MAX_PARTICIPANT, "Chat max participant reached");
		err.put(ERROR_CODE.REMOTE_ACCOUNT_LOCKOUT, "Account is suspended");
		err.put(ERROR_CODE.REMOTE_FACEBOOK_ID_LOCKED, "Facebook id is locked");
		err.put(ERROR_CODE.REMOTE_TARGET_NOT_FOUND, "Target not found");
		err.put(ERROR_CODE.REMOTE_CAP_REACHED, "Cap reached");
		
		// Assigned only after every put, so the final field is set exactly once and holds the full
		// set.
		ERROR_DESCRIPTIONS = new ImmutableSparseArray<String>(err);
	}
	
	/**
	 * Keeps only the host: scheme, port, path and query are dropped, so a URL with scheme http,
	 * host h, port 8080 and path /a gives "h". A null input returns null before any parsing.
	 */
	static String extractBaseImageManagerUrl(final String urlString) {
		if (urlString == null) {
			return null;
		}
		try {
			// new URL throws MalformedURLException for an unknown protocol or a string with no
			// scheme, such as a bare host name.
			final URL url = new URL(urlString);
			return url.getHost();
		}
		catch (final MalformedURLException e) {
			// A parse failure is only printed; control then falls through to return null, the same
			// result as for a null input.
			e.printStackTrace();
		}
		return null;
	}

	public static void sanityCheck() {
	}

	public enum ContentType {
		NULL, ARRAY, BOOLEAN, BUNDLE, CONTACT, ID, IMAGE, JSON, OTHER, TEXT, URI,
		ERROR, EXCEPTION
	}

	public enum Method {
		GET, POST, PUT, DELETE
	}

	/**
	 * Header names and content type values; ACCEPT_ENCODING with TYPE_GZIP requests gzip bodies,
	 * which ApiUtils.getContent decompresses when it reads them.
	 */
	public static final class CONTENT {
		public static final String ACCEPT_ENCODING = "Accept-Encoding";

		/**
		 * Same literal as JSON.API_KEY and as the header name ServerHelpers uses for the account's
		 * API key.
		 */
		public static final String API_TOKEN = "ak";

		public static final String TYPE_GZIP = "gzip";

		public static final String TYPE_PNG = "image/png";
		public static final String TYPE_JPG = "image/jpeg";
		public static final String TYPE_JSON = "application/json";

	}

	/**
	 * Numeric result codes. LOCAL_ codes are negative, from -100 to -500; REMOTE_ codes use -1, -2
	 * and -5 and positive values from 100 to 501. Sign alone does not separate local from remote;
	 * the prefixes do.
	 */
	public static final class ERROR_CODE {
		/** No error processing request */
		public static final int NONE = 0;
		/** Error generated locally */
		public static final int LOCAL_GENERIC = -100;
		public static final int LOCAL_BAD_DATA = -101;

		/**
		 * Connection failures take the -200 block, with the SSL failure next to them at -201.
		 */
		public static final int LOCAL_NO_CONNECTION = -200;
		public static final int LOCAL_SSL_EXCEPTION = -201;

		public static final int LOCAL_INTERRUPTED = -500; // work thread was interrupted

		/**
		 * -301 and -302 follow LOCAL_NO_CURRENT_USER at -300, which is declared after them.
		 */
		public static final int LOCAL_NO_AUTH_TOKEN = -301;
		public static final int LOCAL_NO_TUBE_ID = -302;

		public static final int LOCAL_NO_CURRENT_USER = -300;

		public static final int LOCAL_PARSE_FAILED = -400; // Json parse exception
		public static final int LOCAL_SAVE_FAILED = -401; // unable to save temp file

		/**
		 * Has no ERROR_DESCRIPTIONS entry, unlike -400 and -401 beside it.
		 */
		public static final int LOCAL_INSERT_FAILED = -402;

		/** Request handled in the background by the server */
		public static final int REMOTE_BACKGROUND_QUEUED = -5;

		public static final int REMOTE_INVALID_PHONENUMBER = -2;

		public static final int REMOTE_LOOK_UP_FAILED = -1;

		public static final int REMOTE_DUPLICATE_RECORD = 100;

		/* parameter errors */
		public static final int REMOTE_ALREADY_IN_USE = 206;

		/* login api errors */
		public static final int REMOTE_INVALID_PIN = 200;
		/**
		 * Login codes run from 200 to 205. REMOTE_INVALID_PIN shares 200 with PARTIAL_SUCCESS, so
		 * looking up 200 in ERROR_DESCRIPTIONS gives the PIN text.
		 */
		public static final int REMOTE_INVALID_API_TOKEN = 201;
		public static final int REMOTE_INVALID_PASSWORD = 202;
		public static final int REMOTE_REQUIRES_PASSWORD = 203;
		public static final int REMOTE_SEND_SMS_FAILED = 204;
		public static final int REMOTE_REQUIRES_PIN = 205;

		/* chat errors */
		public static final int REMOTE_MAX_PARTICIPANT = 208;

		/* account errors */
		public static final int REMOTE_ACCOUNT_LOCKOUT = 212;

		/* Facebook API login/signup */
		public static final int REMOTE_FACEBOOK_ID_LOCKED = 213;

		/* HTTP success responses */
		public static final int PARTIAL_SUCCESS = 200;

		/* HTTP error responses */
		public static final int NOT_ALLOWED = 403;

		/**
		 * Target and friend codes sit in the 300 range; MEMBER_NOT_FOUND at 500 and NOT_ALLOWED at
		 * 403 carry no REMOTE_ prefix.
		 */
		public static final int REMOTE_TARGET_NOT_FOUND = 300;
		public static final int MEMBER_NOT_FOUND = 500;

		public static final int REMOTE_ALREADY_FRIENDS = 304;

		public static final int REMOTE_CAP_REACHED = 302;

		/* HTTP server error responses */
		public static final int REMOTE_NOT_IMPLEMENTED = 501;
	}

	/**
	 * Path pieces that carry their own leading slash, unlike the bare SERVLET names below.
	 */
	public static final class FILTER {
		public static final String API_KEY = "/apikey";
		public static final String REGISTER = "/register";
		public static final String OFFLINE = "/offline";
		public static final String PIN = "/pin";
		public static final String PROFILE = "/profile";
		public static final String REQUEST = "/request";
		public static final String USERS = "/users";
		public static final String USER = "/user";
		public static final String PHONEBOOK = "/phonebook";

		public static final String UPDATES = "/updates";

		public static final String MESSAGES = "/messages";

		public static final String MEACTION = "/meaction";
		public static final String COMMENT = "/comment";
		public static final String REACT = "/react";
		public static final String SHARE = "/share";
		public static final String SPAM = "/spam";
		public static final String CONVERSATION = "/conversation";
		public static final String FRIEND = "/friend";
		public static final String DELETE = "/del";
		public static final String INVITES = "/invites";
		public static final String NOTIFICATION = "/notification";

	}

	public static final class SERVLET {
		public static final String DELTA = "delta";
		public static final String HASHES = "hashes";
		public static final String PACKS = "packs";

		public static final String SYSTEM = "system";
		public static final String STATUS = "status";
		public static final String CONTACT = "contact";
		public static final String USER = "user";
		public static final String MESSAGE = "message";

		public static final String WALL = "wall";
		public static final String PROFILE = "profile";
		public static final String CONVERSATION = "conversation";
		public static final String PHOTO = "photo";
		public static final String INBOX = "inbox";
	}

	/*
	 * Keys of the JSON key value pairs known to the backend.
	 */
	public static final class JSON {
		/**
		 * Booleans travel as the ints 1 and 0; CGI_PARAM.YES and NO are the string forms of the
		 * same two values.
		 */
		public static final int TRUE_INT = 1;

		public static final int FALSE_INT = 0;

		public static final String ID = "id";

		public static final String MESSAGE_READ = "mr";
		public static final String MESSAGE_DELIVERED = "mdn";
		public static final String USER_JOINED = "uj";
		public static final String USER_TYPING = "ut";
		public static final String MESSAGE = "msg";
		public static final String USER_LEFT = "ul";

		public static final String PUSH_TOKEN = "pt";
		public static final String ENABLE_PUSH = "ep";
		public static final String STATUS = "sts";
		public static final String USER_ID = "uid";
		public static final String USER_IDS = "uids";
		public static final String LAST_UPDATE = "lu";
		public static final String HASH = "hash";
		public static final String STRINGS = "strs";

		public static final String LOCATION = "lo";
		public static final String LANGUAGE_ID = "lid";
		/**
		 * Same literal as CONTENT.API_TOKEN and the key header added by ServerHelpers.
		 */
		public static final String API_KEY = "ak";
		/**
		 * Same literal as CGI_PARAM.SYSTOKEN.
		 */
		public static final String SYS_TOKEN = "strt";
		public static final String CODE = "code";
		public static final String DATA = "d";
		public static final String VALUE = "val";
		public static final String VERSION = "version";
		public static final String PARAMETERS = "p";
		public static final String SUBJECT = "su";
		public static final String WALL_COMMENT = "wc";
		public static final String UPDATE = "ud";
		public static final String WALL_REACTION = "ra";
		public static final String CREATED_TIME = "ct";
		public static final String MESSAGE_ID = "mid";
		public static final String COMMENT_ID = "cid";
		public static final String WALL_ID = "wid";
		public static final String OWNER_ID = "oid";
		public static final String BODY = "body";
		public static final String TEXT = "txt";
		public static final String SHORT_CODE = "sc";
		public static final String TYPE = "ty";
		public static final String REMOVE_USER = "rhu";
		public static final String REMOVE_FRIEND = "rf";
		public static final String WALL = "wall";
		public static final String OWNER = "owner";
		/**
		 * Shares "cid" with COMMENT_ID, just as SUBJECT and STATUS_UPDATE share "su" and
		 * WALL_REACTION and REACTION share "ra"; a parser sees one key for both names.
		 */
		public static final String CONVERSATION_ID = "cid";
		public static final String REACTION_ID = "rid";

		public static final String OK = "ok";

		public static final String SYSTEM = "sys";
		public static final String STATUS_UPDATE = "su";

		public static final String TEST = "test";
		public static final String STICKER = "sti";
		public static final String VOICE = "voice";
		public static final String REQUEST = "req";
		public static final String NEW = "new";
		public static final String FORCED = "frc";
		public static final String TARGET = "tar";
		public static final String CANCEL = "ccl";

		public static final String UNKNOWN = "unknown";

		public static final String MESSAGES = "msgs";

		/**
		 * Same literal as CGI_PARAM.ACK_ID.
		 */
		public static final String ACK_ID = "ackId";

		public static final String FRIEND = "frn";
		public static final String NEWS_FEED = "nf";
		public static final String MEACTION = "mea";

		public static final String PROFILE_UPDATED = "pu";

		public static final String NEW_CONVERSATION = "nc";
		public static final String HOOKT_USER = "hu";
		public static final String PHONE_NUMBER = "phn";

		public static final String NOTIFICATION = "nt";
		public static final String REMOVED_WALL_COMMENT = "rwc";
		public static final String REMOVED_WALL_REACTION = "rra";
		public static final String REMOVED_WALL_ITEM = "rwi";
		public static final String REMOVED_MESSAGE = "rm";

		public static final String HARDWARE_ID = "hid";
		public static final String DEVICE_GUID = "did";
		public static final String DEVICE_ID_OLD = "odid";

		public static final String PROFILE = "pro";

		public static final String TITLE = "tit";
		public static final String URL = "url";

		/* FB/Twitter Invite Strings (multiple languange support) */
		public static final String FACEBOOK_INVITE_STRINGS = "fbi";
		public static final String TWITTER_INVITE_STRINGS = "tti";

		// comments and replies:
		public static final String COMMENT_COUNT = "cc";
		public static final String COMMENT = "com";

		public static final String ADDRESS = "ma";

		// REACTION:
		public static final String REACTION = "ra";
		public static final String REACTION_COUNT = "rc";
		public static final String RESTORED = "rest";

		public static final String PROFILES = "pros";

		public static final String EMAIL = "em";
		public static final String CONVERSATION = "cnv";
		/**
		 * ERROR_NAME and ERROR_STATUS use the plain words "name" and "status", while STATUS above
		 * is "sts".
		 */
		public static final String ERROR_NAME = "name";
		public static final String ERROR_STATUS = "status";

		public static final String REPLACE_MEACTION = "rpma";
		public static final String BIRTHDAY = "bd";
		public static final String USER = "user";
		public static final String USERS = "users";

		public static final String PHOTO = "pho";
		public static final String PHOTO_ID = "pid";
		public static final String STATUS_PHOTO = "sp";

		public static final String SMS_INVITE_STRINGS = "smsi";
		public static final String MEACTION_INVITE_STRINGS = "mai";
		public static final String MEACTION_SHARE_STRINGS = "mas";
		public static final String VIRAL_LEVEL = "sl";
		public static final String REPEAT = "rpt";
		public static final String VERIFIED = "vf";
		public static final String VERIFICATION_REQUIRED = "vr";
		public static final String EMAIL_INVITE_STRINGS = "emi";
		public static final String SUMMARY = "sum";
	}

	/**
	 * Standard HTTP status numbers, plus NONE for a request with no response yet; NOT_ALLOWED here
	 * is 405, not the 403 of ERROR_CODE.NOT_ALLOWED.
	 */
	public static final class HTTP_STATUS {
		/** No HTTP response yet */
		public static final int NONE = 0;
		public static final int OK = 200;
		public static final int BAD_REQUEST = 400;
		public static final int UNAUTHORIZED = 401;
		public static final int FORBIDDEN = 403;
		public static final int NOT_FOUND = 404;
		public static final int NOT_ALLOWED = 405;
		public static final int CONFLICT = 409;
		public static final int UNSUPPORTED_MEDIA_TYPE = 415;
		public static final int BAD_GATEWAY = 502;
		public static final int SERVICE_UNAVAILABLE = 503;
		public static final int GATEWAY_TIMEOUT = 504;
	}

	/**
	 * Query parameter names and values. ApiUtils.getCGIQuery URL-encodes every value except the
	 * one stored under ACK_ID.
	 */
	public static final class CGI_PARAM {
		public static final String SYSTOKEN = "strt";
		public static final String ONLINE = "ol";
		public static final String COMMENTS = "cc";
		public static final String REACTIONS = "rc";

		public static final String OFFSET = "offset";
		public static final String SIZE = "size";

		/**
		 * The only int member in this group, while getCGIQuery accepts only String values.
		 */
		public static final int ALL_ITEMS = 10000;

		/**
		 * String forms of JSON.TRUE_INT and FALSE_INT for use in a query.
		 */
		public static final String YES = "1";
		public static final String NO = "0";

		public static final String STYLE = "style";
		public static final String STYLE_MEACTION = "meaction";
		public static final String ACK_ID = "ackId";
		public static final String ADD = "add";
		public static final String REPLACE = "replace";
		public static final String TIMEOUT = "timeout";
		public static final String BACKGROUND = "bg";

	}

	/**
	 * Ids 1 to 12, each distinct, in declaration order.
	 */
	public static final class LOCATION {
		public static final int HOME = 1;
		public static final int PROFILE = 2;
		public static final int FEED_ITEM = 3;
		public static final int CHAT = 4;

		public static final int SUGGESTED_FRIENDS = 5;
		public static final int INVITE = 6;
		public static final int PENDING_FRIENDS = 7;
		public static final int NEW_STATUS = 8;
		public static final int NEWSFEED = 9;
		public static final int CHATLIST = 10;
		public static final int SETTINGS = 11;
		public static final int FRIENDS = 12;
	}

	/**
	 * Package-private, unlike the other groups, so only code in the serverapi package can read
	 * these.
	 */
	static final class TIMEOUT {
		/**
		 * 20 * 1000 = 20000; HANDSHAKE and REQUEST are 60 * 1000 = 60000, three times as long.
		 */
		public static final int CONNECTION = 20
				* 1000;
		public static final int HANDSHAKE = 60 * 1000;
		public static final int REQUEST = 60 * 1000;
	}
}
