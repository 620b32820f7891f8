/*
 * Records app activity as analytics events through the FlurryAgent library. Each public method
 * turns one user action, failure or state into an event name and, when needed, a map of string
 * parameters, then passes both to the private logEvent pair. logEvent attaches the map only when
 * it holds entries, so methods that build no map log a bare event. The class keeps no mutable
 * state. The static initializer sets location reporting off when the class loads, sessionStart
 * builds the agent with the API key picked from Config.API_SERVER, and sessionEnd ends the session
 * for the given context.
 */
package com.jaldelor.hookt.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.Config;
import com.jaldelor.hookt.auth.AuthError;
import com.jaldelor.hookt.auth.RegistrationTrigger;
import com.jaldelor.hookt.auth.impl.AccountStatus;
import com.jaldelor.hookt.emotics.MeactionsPack;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.serverapi.ServerAPIConfig;
import com.jaldelor.hookt.serverapi.objects.Profile;
import com.jaldelor.hookt.util.PhoneNumberUtils;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * All members are static, and the class is final, so it cannot be subclassed.
 */
public final class Analytics {

    private static final boolean DISABLE_FINE_LOCATION = false;

    /**
     * Public page names that callers can pass as the page argument of sessionTime or
     * verificationStarted, where they become the Page parameter value.
     */
    public static final String PAGE_WALL = "Wall";
    public static final String PAGE_NEWS = "News";
    public static final String PAGE_CHAT = "Chat";
    public static final String PAGE_CHATS = "Chat list";
    public static final String PAGE_GALLERY = "Photos";
    public static final String PAGE_FRIENDS = "Friends";
    public static final String PAGE_INFO = "Info";
    public static final String PAGE_COMMENT = "Comment";

    /**
     * Public values for the Type parameter and for the typeName of inviteStart. TYPE_NEW and NEW
     * hold the same text, so either one gives the same reported value.
     */
    public static final String TYPE_SEARCH = "Search";
    public static final String TYPE_EMAIL = "Email";
    public static final String TYPE_NEW = "New";
    public static final String NEW = "New";
    public static final String RESTORE = "Restore";
    public static final String TYPE_DELTA = "Subsequent";
    public static final String TYPE_ACCEPT = "Accept";
    public static final String TYPE_IGNORE = "Ignore";
    public static final String TYPE_REMIND = "Remind";
    public static final String TYPE_CONTACTS = "Contacts";
    public static final String TYPE_INVITE = "Invite";
    public static final String TYPE_SUGGESTED = "Suggested";
    public static final String TYPE_SMS = "SMS";
    public static final String TYPE_HOOKT = "Hookt";
    public static final String TYPE_NATIVE_SHARE = "Android Native Share";

    /**
     * Values that profileUpdated records for each profile field.
     */
    public static final String YES = "yes";
    public static final String NO = "no";

    /**
     * Public keys that callers can use to fill the maps they hand to bulkActivity and
     * bulkActivity2.
     */
    public static final String KEY_FRIENDS = "Friends";
    public static final String KEY_PENDING_FRIENDS = "Pending Friends";
    public static final String KEY_SUGGESTED_FRIENDS = "Suggested Friends";
    public static final String KEY_ON_HOOKT = "On Hookt";
    public static final String KEY_MESSAGES = "Messages";
    public static final String KEY_POSTS = "Posts";
    public static final String KEY_UNREAD_POSTS = "Unread News";
    public static final String KEY_COMMENTS = "Comments";
    public static final String KEY_REACTIONS = "Reactions";
    public static final String KEY_GROUPCHATS_CREATED = "Group Chats Created";
    public static final String KEY_ELAPSED_TIME = "Elapsed Time";

    // Profile fields: yes/no depending on whether the user has filled them out
	public static final String KEY_EMAIL = "Email";
    public static final String KEY_ADDRESS = "Address";
    public static final String KEY_LOCATION = "Location";
    public static final String KEY_BIRTHDAY = "Birthday";

    /**
     * Keys that only this class's methods put into parameter maps.
     */
    private static final String KEY_TYPE = "Type";
    private static final String KEY_PAGE = "Page";
    private static final String KEY_TIME = "Time spent";

    private static final String KEY_CARRIER = "Carrier";
    private static final String KEY_COUNTRY = "Country";
    private static final String KEY_PARTICIPANTS = "Participants";
    private static final String KEY_ENTRY_POINT = "Entry Point";
    private static final String KEY_COUNT = "Count";

    private static final String KEY_REACTION_ID = "Reaction ID";
    private static final String KEY_ERROR = "Error";
    private static final String KEY_JSON = "JSON";
    private static final String KEY_EXCEPTION = "Exception";
    public static final String KEY_REASON = "reason";
    private static final String KEY_VOICE = "Voice";
    private static final String KEY_TRIGGER = "Trigger";
    private static final String KEY_MODE = "Mode";
    private static final String KEY_STATUS = "Status";

    private static final String KEY_CONTENT_TYPE = "Content-type";

    private static final String KEY_ADDED = "Added";
    private static final String KEY_DELETED = "Deleted";
    private static final String KEY_ELEMENT = "Element";

    /**
     * Key for the mode string that onboardingVerificationExit reports.
     */
    private static final String KEY_VERIFICATION_TYPE = "Restore vs New Account";

    private static final String KEY_VERIFICATION_ACCOUNT_STATUS_PRE = "Account Status Pre-Event";
    private static final String KEY_VERIFICATION_ACCOUNT_ERROR = "Account Error";
    private static final String KEY_VERIFICATION_ACCOUNT_VERIFIED_METHOD = "Account Verified";

    // Title of the pullback that launched the activity
    private static final String KEY_TITLE = "title";
    /**
     * Parameter key whose value sentOnboardingInvites sets to Skip or Add.
     */
    private static final String ONBOARD_SKIP_VS_ADD = "Skip vs Add";
    private static final String ONBOARD_SKIP_VS_SHARE = "Skip vs Share";

    /**
     * First word of every verification event name. For example, verificationFailed on a user whose
     * needsPinToVerify() is nonzero logs "Verification Failed (SMS on)".
     */
    private static final String PREFIX_VERIFICATION_EVENT = "Verification";

    private static final String LOGTAG = "Analytics";
    private static final boolean SUPER_VERBOSE = false;

    /**
     * Divisor that sessionTime uses to turn milliseconds into whole seconds.
     */
    private static final long ms_per_second = 1000;

    /**
     * Mode suffix chosen when needsPinToVerify() returns nonzero. The (SMS off) suffix below is
     * chosen when it returns zero.
     */
    private static final String SUFFIX_SMS_ON = "(SMS on)";

    private static final String SUFFIX_SMS_OFF = "(SMS off)";

    /**
     * Evaluated once, when the class is initialised. The production key is used only when
     * Config.API_SERVER is the Production enum constant, and every other server gets the beta key.
     * The == comparison is valid because enum constants are singletons.
     */
    private static final String FLURRY_API_KEY = Config.API_SERVER == ServerAPIConfig.Server.Production
            ? "FLURRY_PRODUCTION_API_KEY"       // production key
            : "FLURRY_BETA_API_KEY";            // beta key

    static {
        // Runs once before any static method of this class executes, so location reporting is
        // already off when the first session or event reaches the agent.
        FlurryAgent.setReportLocation(false);
    }

    /**
     * cause must not be null, because getMessage is called on it. When the cause has no message,
     * defaultString replaces null with an empty string.
     */
    public static void onError(String messagePart, Throwable cause) {
        FlurryAgent.onError(messagePart, StringUtils.defaultString(cause.getMessage()), cause);
    }

    /**
     * A null map and an empty map both go to the parameterless overload, so callers may pass
     * either one to log a bare event.
     */
    private static void logEvent(final String eventName, final HashMap<String, String> map) {
        if (map != null && map.size() > 0) {
            FlurryAgent.logEvent(eventName, map);
        }
        else {
            FlurryAgent.logEvent(eventName);
        }
    }

    /**
     * Convenience form for events that have no parameters.
     */
    private static void logEvent(final String eventName) {
        logEvent(eventName, null);
    }

    /**
     * Builds and initialises the agent for this context with the key chosen at class load. Agent
     * logging is on at WARN level, uncaught exceptions are captured, and the continue-session
     * window is set to 10 milliseconds.
     */
    public static void sessionStart(final Context context) {
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10)
                .withLogLevel(android.util.Log.WARN)
                .withListener(new FlurryAgentListener() {
                    // The anonymous listener keeps a reference to the context passed in, only to
                    // log its class name when the agent reports a started session.
                    @Override
                    public void onSessionStarted() {
                        Log.d(LOGTAG, "FlurryAgentListener.onSessionStarted  %s", context.getClass().getSimpleName());
                    }
                })
                .build(context, FLURRY_API_KEY);

        Log.d(LOGTAG, "Started flurry session for %s", context.getClass().getSimpleName());
    }

    /**
     * Ends the agent session for the context and logs the context's class name at debug level.
     */
    public static void sessionEnd(final Context context) {
        FlurryAgent.onEndSession(context);
        Log.d(LOGTAG, "End flurry session for %s", context.getClass().getSimpleName());
    }

    public static void suggestedWallItemClicked() {
        logEvent("Suggested Wall Item Clicked");
    }

    public static void addFriendScreen() {
        logEvent("Invite Page");
    }

    public static final String INVITE_FRIENDS_TOTAL = "total";
    public static final String INVITE_FRIENDS_SMS = "sms";
    public static final String INVITE_FRIENDS_EMAIL = "email";
    public static final String INVITE_FRIENDS_HOOKT = "hookt";

    /**
     * Locale.ENGLISH keeps the formatted name independent of the device locale. For example,
     * TYPE_SMS yields the event "Invite(s) Sent SMS" with no parameters.
     */
    public static void inviteStart(final String typeName) {
        logEvent(String.format(Locale.ENGLISH, "Invite(s) Sent %s", typeName), null);
    }

    /**
     * The spam flag becomes part of the event name instead of a parameter. For example, ("Email",
     * 5, true) logs "Invite(s) Sent High Spam Email" with Count "5".
     */
    public static void inviteStart(final String typeName, final int qtyInvites, final boolean spam) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_COUNT, String.valueOf(qtyInvites));
        logEvent(String.format(Locale.ENGLISH, "Invite(s) Sent %s %s", (spam ? "High Spam" : "Low Spam"), typeName), params);
    }

    /**
     * Records which kind of invite was closed, as the Type parameter.
     */
    public static void closeRequest(final String type) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_TYPE, type);
        logEvent("Invite Closed", params);
    }

    /**
     * The division is done in float and then cast to long, which truncates toward zero. For
     * example, 2500 ms gives 2.5f and is reported as "2", and 999 ms is reported as "0".
     */
    public static void sessionTime(final String pageName, final long with_millis) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_PAGE, pageName);
        params.put(KEY_TIME, "" + (long)((with_millis / (float)ms_per_second)));
        logEvent("Session End", params);
    }

    /**
     * Passes the caller's map through unchanged. A null or empty map logs the event without
     * parameters.
     */
    public static void bulkActivity(final HashMap<String, String> params) {
        logEvent("User Activity", params);
    }

    /**
     * Same as bulkActivity, but logged under a second event name.
     */
    public static void bulkActivity2(final HashMap<String, String> params) {
        logEvent("User Activity II", params);
    }

    public static void sentComment() {
        logEvent("Wall Comment Sent");
    }

    /**
     * Any id accepted by MeactionsPack.isMeaction is reported as the single value "meaction".
     * Every other id is reported as given.
     */
    public static void sentWallReaction(final String reactionId) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_REACTION_ID, MeactionsPack.isMeaction(reactionId) ? "meaction" : reactionId);
        logEvent("Wall Reaction Sent", params);
    }

    /**
     * Uses the same id mapping as sentWallReaction, under a different event name.
     */
    public static void sentReactionMessage(final String reactionId) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_REACTION_ID, MeactionsPack.isMeaction(reactionId) ? "meaction" : reactionId);
        logEvent("Reaction Message Sent", params);
    }

    public static void commentViewed() {
        logEvent("Comment Page Closed");
    }

    public static void nativeShareStatus() {
        logEvent("Native Share Status");
    }

    public static void nativeShareInvite() {
        logEvent("Native Share Invite");
    }

    /**
     * A null profile logs nothing. Each field is reported as yes or no through TextUtils.isEmpty,
     * which treats both null and "" as empty. For example, a profile with only an email set gives
     * Email yes and Address, Location and Birthday no.
     */
    private static void profileUpdated(String eventName, Profile profile) {

        if(profile == null) {
            return;
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_EMAIL,    (TextUtils.isEmpty(profile.email) ? NO : YES));
        map.put(KEY_ADDRESS,  (TextUtils.isEmpty(profile.address) ? NO : YES));
        map.put(KEY_LOCATION, (TextUtils.isEmpty(profile.location) ? NO : YES));
        map.put(KEY_BIRTHDAY, (TextUtils.isEmpty(profile.birthday) ? "no" : "yes"));

        logEvent(eventName, map);
    }

    /**
     * Public entry points that differ only in the event name they pass to the shared helper.
     */
    public static void profileUpdated(Profile profile) {
        profileUpdated("Edit Profile", profile);
    }

    public static void onboardProfileUpdated(Profile profile) {
        profileUpdated("Onboard Profile", profile);
    }

    /**
     * String.valueOf reports "true" or "false" here, not the YES/NO values used for profile
     * fields.
     */
    public static void onboardStatusEntered(boolean statusEntered) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_STATUS, String.valueOf(statusEntered));
        logEvent("Onboard Status", map);
    }

    /**
     * Produces either "Onboard - GetStarted - Selected" or "Onboard - GetStarted - Seen".
     */
    public static void onboardGetStarted(boolean channelSelected) {
        final StringBuilder builder = new StringBuilder("Onboard - GetStarted - ");
        if(channelSelected) {
            builder.append("Selected");
        }
        else {
            builder.append("Seen");
        }

        logEvent(builder.toString());
    }

    // Only Add vs. Skip is recorded here
    public static final String ONBOARD_FRIENDS_ADD = "Added";
    public static final String ONBOARD_FRIENDS_SKIP = "skipped";

    /**
     * The map always holds exactly one key set to "true", either "skipped" or "Added". The other
     * key is absent rather than "false".
     */
    public static void onboardInviteFriends(boolean skipped) {

        HashMap<String, String> map = new HashMap<String, String>();

        if(skipped) {
            map.put(ONBOARD_FRIENDS_SKIP, String.valueOf(true));
        } else {
            map.put(ONBOARD_FRIENDS_ADD, String.valueOf(true));
        }

        logEvent("Onboard Invite Friends", map);
    }

    /**
     * total is the plain int sum of the three counts. For example, 2 Hookt, 3 SMS and 1 email
     * invites give total "6". A sum beyond Integer.MAX_VALUE would wrap to a negative number.
     */
    public static void sentInvitesFromAddressbook(final int qtySentHT,
                                                  final int qtySentSMS,
                                                  final int qtySentEmail) {

        HashMap<String, String> map = new HashMap<String, String>();

        map.put(INVITE_FRIENDS_TOTAL, String.valueOf(qtySentHT + qtySentSMS + qtySentEmail));
        map.put(INVITE_FRIENDS_SMS,   String.valueOf(qtySentSMS));
        map.put(INVITE_FRIENDS_EMAIL, String.valueOf(qtySentEmail));
        map.put(INVITE_FRIENDS_HOOKT, String.valueOf(qtySentHT));

        logEvent("Invite(s) From Addressbook", map);
    }

    /**
     * Reports the same counts as sentInvitesFromAddressbook, under longer keys, plus a Skip or Add
     * value taken from didSkip.
     */
    public static void sentOnboardingInvites(boolean didSkip,
                                             final int qtySentHT,
                                             final int qtySentSMS,
                                             final int qtySentEmail) {
        HashMap<String, String> map = new HashMap<String, String>();
        
        map.put("Total Number of Invites Sent", String.valueOf(qtySentHT + qtySentSMS + qtySentEmail));

        map.put("SMS Invites Sent",             String.valueOf(qtySentSMS));

        map.put("Email Invites Sent", String.valueOf(qtySentEmail));

        map.put("Hookt Invites Sent", String.valueOf(qtySentHT));

        map.put(ONBOARD_SKIP_VS_ADD, (didSkip == true ? "Skip" : "Add"));

        logEvent("Onboarding - Add Friends", map);
    }

    /**
     * Records the number of invites found during onboarding as a decimal string.
     */
    public static void onboardInvitesReceived(final int qtyReceived) {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("Number of invites found", String.valueOf(qtyReceived));

        logEvent("Onboarding - Existing invites found", map);
    }

    /**
     * Records only the invite type, as the Type parameter. inviteFromProfile does the same under
     * its own event name.
     */
    public static void inviteFromSuggestedFriendsSingle(final String type) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_TYPE, type);
        logEvent("Suggested Friend Single Invite", params);
    }

    public static void inviteFromProfile(final String type) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_TYPE, type);
        logEvent("Invite From Profile", params);
    }

    /**
     * members is reported as the Participants count of the new chat.
     */
    public static void chatCreated(final int members) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_PARTICIPANTS, String.valueOf(members));
        logEvent("Start Chat", map);
    }

    /**
     * entryPoint is reported as given, and a null value is put into the map as is.
     */
    public static void enterChat(final String entryPoint) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_ENTRY_POINT, entryPoint);
        logEvent("Enter Chat", map);
    }

    public static void deleteFriend() {
        logEvent("Delete Friend");
    }

    /**
     * Reads the launching intent of the activity, so getIntent() must not return null. If the
     * extra is absent, nothing happens. If it is present but null or empty, only a debug line is
     * written. Otherwise the title is logged under the Pullbacks event.
     */
    public static void pullbackClickedMaybe(Activity context) {
        final Intent intent = context.getIntent();
        if(!intent.hasExtra("pullback_title")) {
            return;
        }
        final String title = intent.getStringExtra("pullback_title");
        if (TextUtils.isEmpty(title)) {
            Log.d(LOGTAG, "Not a pullback intent");
            return;
        }

        Log.d(LOGTAG, "Pullback intent %s", title);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_TITLE, title);
        logEvent("Pullbacks", map);
    }

    /**
     * The raw JSON and the exception text are sent as parameter values exactly as given.
     */
    public static void jsonException(final String json, final String exception) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_JSON, json);
        map.put(KEY_EXCEPTION, exception);
        logEvent("JSON Parse Failure", map);
    }

    public static void changeProfilePhoto() {
        logEvent("Profile Photo Changed");
    }

    /**
     * Shared builder for most verification events. The account status before the event is always
     * recorded, so user must not be null. An error is added only when it is neither null nor
     * AuthError.NONE, and wasVerifed is added as "true" or "false" only when it is not null. The
     * event name combines the prefix, the state and a mode suffix.
     */
    private static void verification(String state, User.AccountInfo user, AuthError error, Boolean wasVerifed, Boolean wasAlreadyVerified) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_VERIFICATION_ACCOUNT_STATUS_PRE, user.status().name());

        if(error != null && error != AuthError.NONE) {
            map.put(KEY_VERIFICATION_ACCOUNT_ERROR, error.name());
        }

        if(wasVerifed != null) {
            map.put(KEY_VERIFICATION_ACCOUNT_VERIFIED_METHOD, wasVerifed.toString());
        }

        final String mode;
        // The null check comes before unboxing, which would otherwise throw on a null Boolean.
        // Only Boolean.TRUE selects the already-verified suffix, while null and false both fall
        // back to the SMS on or off suffix.
        if(wasAlreadyVerified != null && wasAlreadyVerified == true) {
            mode = "(already-verified)";
        }
        else {
            mode = user.needsPinToVerify() != 0 ? SUFFIX_SMS_ON : SUFFIX_SMS_OFF;
        }

        String eventName = String.format(Locale.ENGLISH, "%s %s %s", PREFIX_VERIFICATION_EVENT, state, mode);
        logEvent(eventName, map);
    }

    public static void verificationPrompt(User.AccountInfo user) {
        verification("Prompt", user, AuthError.NONE, null, null);
    }

    /**
     * Builds its own event instead of calling verification, so no account status is recorded. The
     * parameters are the voice flag, the page and the trigger, and the mode always comes from
     * needsPinToVerify().
     */
    public static void verificationStarted(User.AccountInfo user, String page, String trigger, boolean isVoice) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_VOICE,   String.valueOf(isVoice));
        map.put(KEY_PAGE,    page);
        map.put(KEY_TRIGGER, trigger);

        final String mode = user.needsPinToVerify() != 0 ? SUFFIX_SMS_ON : SUFFIX_SMS_OFF;
        String eventName = String.format(Locale.ENGLISH, "%s %s %s", PREFIX_VERIFICATION_EVENT, "Started", mode);

        logEvent(eventName, map);
    }

    public static void verificationCancelled(User.AccountInfo user) {
        verification("Cancelled", user, AuthError.NONE, null, null);
    }

    /**
     * Only wasAlreadyVerified reaches the helper. When it is true, the event is "Verification
     * Succeeded (already-verified)" whatever the PIN setting.
     */
    public static void verificationSucceeded(User.AccountInfo user, boolean isBackup, boolean isReInstall, boolean wasAlreadyVerified) {
        verification("Succeeded", user, AuthError.NONE, null, wasAlreadyVerified);
    }

    public static void verificationRecovery(User.AccountInfo user) {
        verification("Recovery", user, AuthError.NONE, null, null);
    }

    /**
     * The given error is recorded as the Account Error unless it is null or AuthError.NONE.
     */
    public static void verificationFailed(User.AccountInfo user, AuthError error) {
        verification("Failed", user, error, null, null);
    }

    /**
     * Logs the type of content in a posted update; nothing is logged if it has neither.
     *
     * @param text  whether the post has text
     * @param photo whether the post has a photo
     */
    public static void postUpdate(boolean text, boolean photo) {
        if (!text && !photo) {
            return;
        }

        String type = null;

        // Both flags are checked first, so a post with text and a photo is reported as Both, not
        // as Text.
        if(photo && text) {
            type = "Both";
        }
        else if(text) {
            type = "Text";
        }
        else {
            type = "Photo";
        }

        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_TYPE, type);

        logEvent("Post update", map);
    }

    /**
     * The trigger's toString() becomes the Mode value, so trigger must not be null.
     */
    public static void registerStart(RegistrationTrigger trigger) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_MODE, trigger.toString());

        logEvent("Registration - Started", map);
    }

    /**
     * The carrier name comes from TelephonyManager.getNetworkOperatorName, and the country comes
     * from PhoneNumberUtils.getCountry for the same context.
     */
    public static void registerGetPhoneNumber(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String networkOperator = telephonyManager.getNetworkOperatorName();

        map.put(KEY_CARRIER, networkOperator);
        map.put(KEY_COUNTRY, PhoneNumberUtils.getCountry(context));

        logEvent("Registration - Get Phone Number", map);

    }

    /**
     * The error text is recorded as given under the Error key.
     */
    public static void registerFailed(String error) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_ERROR, error);
        logEvent("Registration - Failed", map);
    }

    /**
     * Switching on a null enum throws NullPointerException, so status must not be null. The listed
     * cases map to fixed events. For any other status, the sign of asInt decides the event: a
     * status with asInt 2 logs "Registration - Restore" with Mode "2", and asInt 0 or below logs
     * "Registration - New User".
     */
    public static void registerSuccess(Context context, AccountStatus status) {

        switch(status) {
            case NO_BUT_NO_PIN_NECESSARY:
            case GUEST:
                registerNewUser(status.asInt);
                break;
            case NO_EXISTING_ACCOUNT_ELSEWHERE:
                registerNumberExistsAlready();
                break;
            case NO_LOCKED_ACCOUNT:
                registerCoppaLock();
                break;
            case NO_NEED_PHONE_NUMBER:
                registerCantDetectNumber(context);
                break;
            default:
                if(status.asInt > 0) {
                    registerRestore(status.asInt);
                }
                else {
                    registerNewUser(status.asInt);
                }
        }
    }

    /**
     * Records the numeric account status code as the Mode parameter. registerRestore does the same
     * under the Restore event.
     */
    private static void registerNewUser(int code) {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put(KEY_MODE, String.valueOf(code));

        logEvent("Registration - New User", map);
    }

    private static void registerRestore(int code) {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put(KEY_MODE, String.valueOf(code));

        logEvent("Registration - Restore", map);
    }

    /**
     * Parameterless events for the account-elsewhere and locked-account outcomes of
     * registerSuccess.
     */
    private static void registerNumberExistsAlready() {
        logEvent("Registration - Number Exists Already");
    }

    private static void registerCoppaLock() {
        logEvent("Registration - Coppa Lock");
    }

    /**
     * Collects the same carrier and country values as registerGetPhoneNumber, but logs them under
     * the event for an undetected number.
     */
    private static void registerCantDetectNumber(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String networkOperator = telephonyManager.getNetworkOperatorName();

        map.put(KEY_CARRIER, networkOperator);
        map.put(KEY_COUNTRY, PhoneNumberUtils.getCountry(context));

        logEvent("Registration - Can't Detect Number", map);
    }

    /**
     * which becomes part of the event name, and the counts become parameters. For example, which
     * "X" with 3 adds and 1 delete logs "Address Book Scan - X" with Added "3" and Deleted "1".
     */
    public static void addressBookScan(final String which,
                                       final int adds,
                                       final int deletes) {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put(KEY_ADDED, String.valueOf(adds));
        map.put(KEY_DELETED, String.valueOf(deletes));

        logEvent(String.format(Locale.ENGLISH, "Address Book Scan - %s", which), map);
    }

    /**
     * The status code and error code are recorded as decimal strings. The send, dismiss and accept
     * failure methods below use the same two keys under their own event names.
     */
    public static void failedInviteInvalidId(final int statusCode,
                                             final int errorCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_STATUS, String.valueOf(statusCode));
        map.put(KEY_ERROR, String.valueOf(errorCode));
        logEvent("Invite failed - bad ID", map);
    }

    public static void failedInviteAlreadyFriends() {
        logEvent("Invite failed - already friends");
    }

    public static void received1to1MessageFromNonFriend() {
        logEvent("1to1 message from non-friend");
    }

    public static void sendMessageFailed(final int statusCode,
                                         final int errorCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_STATUS, String.valueOf(statusCode));
        map.put(KEY_ERROR, String.valueOf(errorCode));
        logEvent("Send message failed", map);
    }

    public static void dismissedInvalidInvite(final int statusCode,
                                              final int errorCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_STATUS, String.valueOf(statusCode));
        map.put(KEY_ERROR, String.valueOf(errorCode));
        logEvent("Invite dismiss failed", map);
    }

    public static void acceptedInvalidInvite(final int statusCode,
                                              final int errorCode) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_STATUS, String.valueOf(statusCode));
        map.put(KEY_ERROR, String.valueOf(errorCode));
        logEvent("Invite accept failed", map);
    }

    public static void inviteFromFriend() {
        logEvent("Invite received from friend");
    }

    public static void wallPostFromNonFriend() {
        logEvent("Post received from non-friend");
    }

    public static void commentForNonFriendPost() {
        logEvent("Comment received for non-friend post");
    }

    public static void reactionForNonFriendPost() {
        logEvent("Reaction received for non-friend post");
    }

    public static void referencedMissingWallItem() {
        logEvent("Received a reference to a missing post");
    }

    /**
     * cls and cause must not be null. getCanonicalName returns null for local and anonymous
     * classes, and getMessage may be null, so map values can be null.
     */
    public static void inboxElementParseFailed(Class<?> cls, Exception cause) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_ELEMENT, cls.getCanonicalName());
        map.put(KEY_EXCEPTION, cause.getClass().getCanonicalName());
        map.put(KEY_REASON, cause.getMessage());
        logEvent("Failed to parse inbox JSON", map);
    }

    /**
     * Records the same three values as inboxElementParseFailed, under the event for a failed
     * processing step.
     */
    public static void inboxElementProcessFailed(Class<?> cls, Exception cause) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_ELEMENT, cls.getCanonicalName());
        map.put(KEY_EXCEPTION, cause.getClass().getCanonicalName());
        map.put(KEY_REASON, cause.getMessage());
        logEvent("Failed to process inbox element", map);
    }

    /**
     * Type is "upload new" when newMeaction is true and "replace" otherwise.
     */
    public static void meactionUploaded(boolean newMeaction) {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_TYPE, newMeaction ? "upload new" : "replace");
        logEvent("Meaction Uploaded", map);
    }

    public static void meactionShareInitiated() {
        logEvent("Meaction share initiated");
    }

    public static void meactionSharePosted() {
        logEvent("Meaction share posted");
    }

    public static void replacedMeactionMissing() {
        logEvent("Replaced Meaction Missing");
    }

    /**
     * verifiedMode is reported as given under the Restore vs New Account key.
     */
    public static void onboardingVerificationExit(String verifiedMode) {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_VERIFICATION_TYPE, verifiedMode);
        logEvent("Onboarding - Verification Exit", map);
    }

    /**
     * The isIndia flag selects between two event names. It is not recorded as a parameter.
     */
    public static void onboardingMeactionsStarted(boolean isIndia) {
        if(isIndia) {
            logEvent("Onboarding RU - Create Meactions - Started");
        }
        else {
            logEvent("Onboarding - Create Meactions - Started");
        }
    }

    /**
     * The meaction count is recorded the same way for both variants, and only the event name
     * changes with isIndia.
     */
    public static void onboardingMeactionsExit(final boolean isIndia,
                                               final int qtyMeactions) {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("Number of Meactions on Exit", String.valueOf(qtyMeactions));

        if(isIndia) {
            logEvent("Onboarding RU - Create Meactions - Exit", map);
        }
        else {
            logEvent("Onboarding - Create Meactions - Exit", map);
        }
    }

    /**
     * Entry is "Empty" when emptyEntry is true and "Incorrect" otherwise.
     */
    public static void deleteConfirmationFailed(boolean emptyEntry) {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("Entry", (emptyEntry == true ? "Empty" : "Incorrect"));
        logEvent("Delete Confirmation Failed", map);
    }

    public static void deleteConfirmationCancelled() {
        logEvent("Delete Confirmation Cancelled");
    }

    public static void deleteAccountWarningShown() {
        logEvent("Delete Account Warning Shown");
    }

    public static void deleteAccountWarningProceed() {
        logEvent("Delete Account Warning Proceed");
    }

    public static void accountDeleted() {
        logEvent("Account Deleted");
    }

    public static void newIdentityAfterAccountDeleted() {
        logEvent("New Identity After Delete");
    }

    public static void skippedRegistrationBecauseNoNetwork() {
        logEvent("Skipped Registration (No Network)");
    }

    /**
     * The outcome selects the event name, Success or Failure, and the content type is always the
     * only parameter.
     */
    public static void deleteContent(String contentType, boolean isDeleted) {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put(KEY_CONTENT_TYPE, contentType);
        if (isDeleted) logEvent("Delete Content - Success", map);
        else logEvent("Delete Content - Failure", map);
    }

    /**
     * Each wrapper passes a fixed content type whose text matches the corresponding public KEY_
     * constant: Reactions, Messages, Comments or Posts.
     */
    public static void deleteReaction(boolean succeeded) {
        deleteContent("Reactions", succeeded);
    }

    public static void deleteMessage(boolean succeeded) {
        deleteContent("Messages", succeeded);
    }

    public static void deleteComment(boolean succeeded) {
        deleteContent("Comments", succeeded);
    }

    public static void deleteStatus(boolean succeeded) {
        deleteContent("Posts", succeeded);
    }

    /**
     * The caller's string is recorded as the Cancel or Share value, with no checking.
     */
    public static void cardStatus(String cancelOrShare) {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("Cancel or Share", cancelOrShare);
        logEvent("Card - Status", map);
    }


    /**
     * @param exitOn - page number the card was exited on
     */
    public static void cardReaction(int exitOn) {
        // The page number is prefixed with text. For example, exitOn 3 is recorded as "Page 3".
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("When Exit", "Page " + exitOn);
        logEvent("Card - Reaction", map);
    }

    /**
     * @param exitOn - page number the card was exited on
     */
    public static void cardMeaction(int exitOn) {
        // Formats the exit page the same way as cardReaction, but logs it under the meaction card
        // event.
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("When Exit", "Page " + exitOn);
        logEvent("Card - Meaction", map);
    }

    /**
     * Records the meaction count of the shared card as a decimal string.
     */
    public static void cardMeactionShare(int qtyMeactions) {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("Meactions", String.valueOf(qtyMeactions));

        logEvent("Card - Meaction - Share", map);
    }

    public static void cardInvite() {
        logEvent("Card - Invite");
    }

    public static void cardFindFriends() {
        logEvent("Card - Find Friends");
    }

    /**
     * Both flags are recorded as "true" or "false", so every combination is visible in the report.
     */
    public static void selfSanitizationWithoutID(boolean haveUserID, boolean havePhoneNumber) {
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("Has User Id", String.valueOf(haveUserID));
        map.put("Has Phone Num", String.valueOf(havePhoneNumber));
        logEvent("User Sanitization Without ID", map);
    }

}
