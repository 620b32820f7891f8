package com.jaldelor.hookt.config;

import android.content.Context;

import java.util.regex.Pattern;

/**
 * Constants of the older generation: input patterns, Facebook permissions, the validity of a
 * pending account update, and the enums for invites, screen shapes, viral metrics and IM
 * notifications.
 */
public class airGConstant {

	/** e.g. "jane.doe+x@mail.example.com" */
	public static final Pattern EMAIL_REGEX = Pattern.compile(
			"^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

	/** A display name: 2 to 24 letters, digits, spaces, dots, underscores, apostrophes or dashes. */
	public static final Pattern NAME_REGEX = Pattern.compile("^[\\p{L}\\p{N} ._'\\-]{2,24}$");

	/** A Hookt ID: 4 to 20 letters or digits, any case. */
	public static final Pattern HOOKT_CODE_REGEX = Pattern.compile("^[a-z0-9]{4,20}$", Pattern.CASE_INSENSITIVE);

	/**
	 * Input shaped like a phone number: an optional leading "+", then digits, spaces, dots,
	 * dashes and parentheses, with at least three digits.
	 */
	public static final Pattern POSSIBLE_PHONE_NUMBER_REGEX_STRING = Pattern.compile(
			"^(?=(?:\\D*\\d){3})\\+?[0-9 ().\\-]+$");

	/** The server's system account has an id made of zeros only. */
	public static final Pattern SYSTEM_USERID_REGEX = Pattern.compile("^0+$");

	/** Asked for when connecting Facebook: the e-mail address and posting to the wall. */
	public static final String[] FB_PERMISSIONS = { "email", "publish_stream" };

	/** A phone number or e-mail change waits this long (24 hours) for its confirmation. */
	public static final long UPDATE_PENDING_VALIDITY_PERIOD_MSEC = 24L * 60L * 60L * 1000L;

	public static enum InviteType { PHONE_NUMBER, EMAIL, HOOKT_CODE, OTHER }

	public static enum InvalidInviteType {
		VALID, UNDEFINED_INPUT, UNKNOWN_FORMAT,
		USER_IMID, IMID_FORMAT,
		USER_PHONENUMBER, PHONENUMBER_FORMAT,
		USER_EMAIL, EMAIL_FORMAT
	}

	public static enum ScreenShapeType { SCREEN_TYPE_REGULAR, SCREEN_TYPE_WIDE, SCREEN_TYPE_SQUARE }

	/** Reported to the server as the lower-case name. */
	public static enum ViralType { EMAIL, SMS, FACEBOOK }

	/**
	 * Notification intents carry the ordinal; NONE comes first so that a missing extra (read as
	 * 0) means no type.
	 */
	public static enum IMNotificationType {
		NONE, MULTI_STATUS, ACTIVE_IM, STATUS, CONVERSATION, CONVERSATION_BY_CONTACT, GAME
	}

	private airGConstant() {}

	/** The name shown for a contact that has none. */
	public static String getDefaultDisplayName(final Context context) {
		return context.getString(android.R.string.unknownName);
	}
}
