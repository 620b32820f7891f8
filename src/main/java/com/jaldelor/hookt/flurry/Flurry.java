/*
 * Sends the app's analytics to Flurry. sessionStart configures the agent (location reporting off,
 * uncaught-exception capture on, key chosen by build type) and opens a session, and sessionEnd
 * closes it for the same context. Each public report method maps one user or service action to a
 * fixed event name. Where the action carries data, the method packs it into a string map under the
 * shared KEY_ constants: screen names, counts, yes/no or true/false flags, or rounded days. Every
 * report goes through one of the two private logEvent overloads, which send to FlurryAgent and,
 * since SUPER_VERBOSE is set, echo the event to the verbose log under the Flurry debug tag.
 */
package com.jaldelor.hookt.flurry;

import android.content.Context;

import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.util.airGLogger;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 *
 * Manage all reports that need to be created for flurry.
 *
 * Please add report calls here when needed for flurry reporting.
 *
 * There's several constants here for flurry reporting. Consts can be used more than once for each report.
 *
 * Naming conventions
 *   KEY_* - String for the key of a key value pair, meant to be used only for the key of a flurry event.
 *   EVENT_* - String for key of flurry report.
 *   KEY_CHECKED - Used for check box key values. The value should be "yes" or "no", which is added in the
 *                 function as it supports two values.
 *
 */

public final class Flurry {
    /**
     * When true, every event is also written to the verbose log, with its parameters, so reports
     * can be checked in the device log.
     */
    private static final boolean SUPER_VERBOSE = true;
    /**
     * Passed to FlurryAgent.setReportLocation in sessionStart; false keeps location reporting off.
     */
    private static final boolean USE_FINE_LOCATION = false;
    /**
     * Passed to the builder in sessionStart so the agent captures uncaught exceptions.
     */
    private static final boolean USE_EXCEPTION_LOGGING = true;

    /**
     * Flurry API key for the current build type.
     */
    private static final String getAPIKey() {
        // Only the Production build type gets the production key; every other build type falls
        // through to the staging key.
        if (airGConfig.getBuildType() == airGConfig.Constants.BuildType.Production) {
            return "YOUR_FLURRY_PRODUCTION_API_KEY";
        } else {
            return "YOUR_FLURRY_STAGING_API_KEY";
        }
    }

    /**
     * Sends an event with no parameters, then echoes its name to the verbose log when
     * SUPER_VERBOSE is on.
     */
    private static void logEvent(String reportKey) {
        FlurryAgent.logEvent(reportKey);
        if (SUPER_VERBOSE) {
            airGLogger.v("Flurry: " + reportKey, DebugConfig.DEBUG_TAG_FLURRY);
        }
    }

    /**
     * Parameter variant; keyValues must be non-null while SUPER_VERBOSE is on, because its
     * toString is called for the log line. Every caller here passes a map it has just built,
     * holding one or two entries.
     */
    private static void logEvent(String reportKey, HashMap<String, String> keyValues) {
        FlurryAgent.logEvent(reportKey, keyValues);
        if (SUPER_VERBOSE) {
            // The logged key order follows HashMap iteration, so it can differ from the order in
            // which the caller put the entries.
            airGLogger.v("Flurry: " + reportKey + " " + keyValues.toString(), DebugConfig.DEBUG_TAG_FLURRY);
        }
    }

    private static final String KEY_SCREEN = "Screen";
    private static final String KEY_FACEBOOK = "Facebook";
    private static final String KEY_INVITEE_COUNT = "Invitee Count";
    private static final String KEY_INVITE_STRING_ID = "Invite String Id";
    private static final String KEY_AUTO_SIGN_UP_RESULT = "Auto account result";
    /**
     * Values under this key are "yes" or "no", unlike KEY_FACEBOOK, which receives
     * String.valueOf(boolean), that is "true" or "false".
     */
    private static final String KEY_CHECKED = "checked";
    private static final String KEY_C2DM_INVALID_TIME = "c2dm invalid after days";
    private static final String KEY_C2DM_REFRESH_TIME = "c2dm refresh time days";
    private static final String KEY_SERVICE_EVENT = "Event name";
    private static final String KEY_STICKER_ID = "Sticker ID";
    private static final String KEY_REASON = "Reason";

    /**
     * Both products stay within int range (43,200,000 and 86,400,000) before being widened to
     * long.
     */
    private static final long half_day_ms = 1000 * 60 * 60 * 12;
    private static final long day_ms = 1000 * 60 * 60 * 24;

    /**
     * Rounds a millisecond span to the nearest whole day by adding half a day before integer
     * division. For example, 36 hours (129,600,000 ms) gives 172,800,000 / 86,400,000 = 2, while
     * 11 hours gives 82,800,000 / 86,400,000 = 0. Exact halves round up for positive spans, and
     * negative spans truncate toward zero, so -36 hours gives -86,400,000 / 86,400,000 = -1.
     */
    private static long timeMsToDays(long time_ms) {
        return (half_day_ms + time_ms) / day_ms;
    }
    
    public static void sessionStart(Context context) {
        // The location setting is applied before the agent is built, so it is in place when the
        // session opens.
        FlurryAgent.setReportLocation(USE_FINE_LOCATION);
        // The agent is built with the build-type key before onStartSession, so the session is
        // opened against a configured agent.
        new FlurryAgent.Builder().withCaptureUncaughtExceptions(USE_EXCEPTION_LOGGING).build(context, Flurry.getAPIKey());

        // Each call here should be matched by sessionEnd with the same context.
        FlurryAgent.onStartSession(context);
        airGLogger.d("Started flurry session for %s", context.getClass().getName());
    }

    /**
     * Ends the flurry session for the provided context
     */
    public static void sessionEnd(Context context) {
        // Counterpart to sessionStart; pass the same context that opened the session.
        FlurryAgent.onEndSession(context);
        airGLogger.d("End flurry session for %s", context.getClass().getName());
    }

    // *****************************
    // ** new chat screen things.
    // *****************************

    // get started screen
    private static final String EVENT_CLICKED_GET_STARTED = "Get Started Clicked";

    
    /**
     *
     * Reports a click on the "Get Started" button.
     */
    public static void getStartedClicked() {
        // Parameterless reports like this one go through the single-argument logEvent, so only the
        // event name reaches Flurry.
        logEvent(EVENT_CLICKED_GET_STARTED);
    }

    // generic screen reprts
    private static final String EVENT_SCREEN_CANCEL_BACK = "Screen Cancel/Back";

    /**
     *
     * Reports a cancel/back button click.
     */
    public static void screenCancelBack() {
        logEvent(EVENT_SCREEN_CANCEL_BACK);
    }

    private static final String EVENT_NATIVE_SHARE = "Native Share Clicked";

    /**
     *
     * Reports a native share button click.
     *
     * @param screen - Name of the screen.
     */
    public static void nativeShareClicked(String screen) {
        // A new map is built on each call, so separate reports never share parameter state.
        HashMap<String, String> params = new HashMap<String, String>();
        // The screen name is stored as given; callers choose the string, and no check is made for
        // null or empty values.
        params.put(KEY_SCREEN, screen);
        logEvent(EVENT_NATIVE_SHARE, params);
    }

    private static final String EVENT_EDIT_STATUS = "Edit Status Clicked";

    /**
     *
     * Reports an edit status click.
     *
     * @param screen - Name of the screen.
     */
    public static void editStatus(String screen) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_SCREEN, screen);
        logEvent(EVENT_EDIT_STATUS, params);
    }


    private static final String EVENT_DIALOG_CANCEL = "Cancel Dialog";

    public static void cancelDialog() {
        logEvent(EVENT_DIALOG_CANCEL);
    }


    private static final String EVENT_ADD_FRIEND_SCREEN = "Add Friend Screen";

    public static void addFriendScreen() {
        logEvent(EVENT_ADD_FRIEND_SCREEN);
    }


    private static final String EVENT_FIND_FRIEND_SKIPPED = "Find Friends Screen Skipped";

    /**
     * Reports that the find friends screen was skipped, with the reason.
     */
    public static void findFriendScreenSkipped(String reason) {
        // The reason string is passed through unchanged under KEY_REASON.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_REASON, reason);
        logEvent(EVENT_FIND_FRIEND_SKIPPED, params);
    }


    private static final String EVENT_ADD_FRIEND_DONE_BUTTON = "Add Friend - DONE button";

    public static void addFriendScreenDoneButton() {
        logEvent(EVENT_ADD_FRIEND_DONE_BUTTON);
    }


    private static final String EVENT_ADD_FRIEND_SUCCESS = "Add Friend - Success";

    public static void addFriendSuccess() {
        logEvent(EVENT_ADD_FRIEND_SUCCESS);
    }


    private static final String EVENT_ADD_FRIEND_FAILED = "Add Friend - FAILED";

    public static void addFriendFailed() {
            logEvent(EVENT_ADD_FRIEND_FAILED);
    }


    private static final String EVENT_ADD_FRIEND_FAILED_INVITE = "Add Friend - FAILED - INVITE";

    public static void addFriendFailedStartInvite() {
            logEvent(EVENT_ADD_FRIEND_FAILED_INVITE);
    }


    private static final String EVENT_MASS_INVITE_SMS = "Invitees SMS";

    public static void inviteesSMS() {
        logEvent(EVENT_MASS_INVITE_SMS);
    }


    private static final String EVENT_MASS_INVITE_EMAIL = "Invitees Email";

    public static void  inviteesEmail() {
        logEvent(EVENT_MASS_INVITE_EMAIL);
    }


    private static final String EVENT_FIRST_TIME_USER_INVITE_POP_UP = "First time user - Invite popup ";

    public static void  firstTimeUserInvitePopup() {
        logEvent(EVENT_FIRST_TIME_USER_INVITE_POP_UP);
    }

    private static final String EVENT_FIRST_TIME_USER_INVITE_CLICKED = "First time user - Invite popup - invite";

    public static void firstTimeUserInvitePopupInviteClicked() {
        logEvent(EVENT_FIRST_TIME_USER_INVITE_CLICKED);
    }

    private static final String EVENT_INDIVIDUAL_SMS_INVITE_POPUP = "Individual SMS invite popup";

    public static void  indivisualSMSInvitePopup() {
        logEvent(EVENT_INDIVIDUAL_SMS_INVITE_POPUP);
    }

    private static final String EVENT_INDIVIDUAL_EMAIL_INVITE_POPUP = "Individual EMAIL invite popup";

    public static void  indivisualEmailInvitePopup() {
        logEvent(EVENT_INDIVIDUAL_EMAIL_INVITE_POPUP);
    }

    private static final String EVENT_INDIVIDUAL_INVITE_CHOICE_POPUP = "Individual invite CHOICE popup";

    public static void  individualInviteChoicePopup() {
        logEvent(EVENT_INDIVIDUAL_INVITE_CHOICE_POPUP);
    }

    private static final String EVENT_START_NEW_CHAT =  "Start new chat";
    
    public static void  startNewChat() {
        logEvent(EVENT_START_NEW_CHAT);
    }  

    private static final String EVENT_NEW_CHAT_STARTED = "New chat started";
    
    public static void newChatStarted() {
        logEvent(EVENT_NEW_CHAT_STARTED);
    }
    
    private static final String EVENT_ADD_PARTICIPANTS = "Add participants";
    
    /*
     * Adding a particpant to a chat.
     */
    public static void addParticipants() {
        logEvent(EVENT_ADD_PARTICIPANTS);
    }

    // *****************************
    // ** login
    // *****************************
   
    private static final String EVENT_CREATE_ACCOUNT_START = "Create Account Started";
    
    public static void startCreateAccount(boolean withFacebook) {
        HashMap<String, String> params = new HashMap<String, String>();
        // String.valueOf turns the flag into "true" or "false", so this report does not use the
        // "yes"/"no" form of KEY_CHECKED.
        params.put(KEY_FACEBOOK, String.valueOf(withFacebook));
        logEvent(EVENT_CREATE_ACCOUNT_START, params);
    }
    
    private static final String EVENT_CREATE_ACCOUNT_COMPLETE = "Create Account Completed";

    /**
     * Uses the same KEY_FACEBOOK value format as startCreateAccount, "true" or "false", so both
     * events carry the same parameter.
     */
    public static void completeCreateAccount(boolean withFacebook) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_FACEBOOK, String.valueOf(withFacebook));
        logEvent(EVENT_CREATE_ACCOUNT_COMPLETE, params);
    }
    
    private static final String EVENT_SIGN_IN_START = "Sign In Started";

    public static void startSignIn() {
        logEvent(EVENT_SIGN_IN_START);
    }

    private static final String EVENT_SIGN_IN_COMPLETE = "Sign In Completed";

    public static void completeSignIn() {
        logEvent(EVENT_SIGN_IN_COMPLETE);
    }
    
    private static final String EVENT_FACEBOOK_CONNECT_START = "Facebook Connect Started";
    
    public static void startFacebookConnect() {
        logEvent(EVENT_FACEBOOK_CONNECT_START);
    }
    
    private static final String EVENT_FACEBOOK_CONNECT_CANCELLED = "Facebook Connect Cancelled";

    public static void cancelFacebookConnect() {
        logEvent(EVENT_FACEBOOK_CONNECT_CANCELLED);
    }
    
    private static final String EVENT_FACEBOOK_CONNECT_COMPLETE = "Facebook Connect Completed";

    public static void completeFacebookConnect() {
        logEvent(EVENT_FACEBOOK_CONNECT_COMPLETE);
    }
    
    private static final String EVENT_SIGNED_OUT = "Signed Out Started";
    
    public static void signedOut() {
        logEvent(EVENT_SIGNED_OUT);
    }

    
    // *****************************
    // ** Tell Friend things.
    // *****************************
    
    private static final String EVENT_TELL_FRIEND = "Tell a friend";
    
    /**
     * The screen name goes under KEY_SCREEN, the same key used by nativeShareClicked and
     * editStatus.
     */
    public static void tellAFriend(String screen) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_SCREEN, screen);
        logEvent(EVENT_TELL_FRIEND, params);
    }

    // event
    private static final String EVENT_TELL_FRIEND_SMS = "Tell a friend - select SMS";

    public static void tellFriendSMS() {
        logEvent(EVENT_TELL_FRIEND_SMS);
    }
    
    // event
    private static final String EVENT_TELL_FRIEND_EMAIL = "Tell a friend - select EMAIL";
    
    public static void tellFriendEmail() {
        logEvent(EVENT_TELL_FRIEND_EMAIL);
    }
    
    private static final String EVENT_TELL_FRIEND_TWITTER_POST = "Tell a friend - Twitter Post";
    
    public static void tellFriendTwitterPost() {
        logEvent(EVENT_TELL_FRIEND_TWITTER_POST);
    }
    
    private static final String EVENT_TELL_FRIEND_FACEBOOK_POST = "Tell a friend - Facebook Post";
    
    public static void tellFriendFaceBookPost() {
        logEvent(EVENT_TELL_FRIEND_FACEBOOK_POST);
    }
    
    private static final String EVENT_TELL_FRIEND_FACEBOOK_COMPLETE = "Facebook Post Completed";
    
    public static void completeFacebookPost() {
        logEvent(EVENT_TELL_FRIEND_FACEBOOK_COMPLETE);
    }
    
    // ****************************
    // **  sending messages.
    // ****************************
    
    private static final String EVENT_EMAIL_APP = "EMAIL App";
    
    /**
     * The count is reported as its decimal string under KEY_INVITEE_COUNT, so 3 becomes "3". No
     * range check is made, so zero or negative values pass through unchanged.
     */
    public static void openEmailApp(int count) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_INVITEE_COUNT, String.valueOf(count));
        logEvent(EVENT_EMAIL_APP, params);
    }
    
    private static final String EVENT_SMS_APP = "SMS App";

    public static void openSMSApp() {
        logEvent(EVENT_SMS_APP);
    }
    
    private static final String EVENT_SEND_SMS = "Send SMS";
    
    /**
     * Sends two parameters: the invitee count as a decimal string and the templateId, as given,
     * under KEY_INVITE_STRING_ID.
     */
    public static void sendSMSInvite(int count, String templateId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_INVITEE_COUNT, String.valueOf(count));
        params.put(KEY_INVITE_STRING_ID, templateId);
        logEvent(EVENT_SEND_SMS, params);
    }

    /*
     * report invalid token to flurry
     */
    private static final String EVENT_PUSH_TOKEN_INVALID = "Push token invalid";

    /**
     * timeDeltaMs is converted to rounded days by timeMsToDays, so 2.6 days (224,640,000 ms)
     * becomes 267,840,000 / 86,400,000 and is reported as "3".
     */
    public static void pushTokenInvalid(long timeDeltaMs) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_C2DM_INVALID_TIME,  Long.toString(timeMsToDays(timeDeltaMs)));
        logEvent(EVENT_PUSH_TOKEN_INVALID, params);
    }

    /*
     * report the c2dm refresh time in days
     */
    private static final String EVENT_C2DM_REFERESHED = "C2DM Refreshed Days";

    /**
     * deltaTime is a millisecond span, reported as rounded whole days under KEY_C2DM_REFRESH_TIME;
     * any span under half a day reports "0".
     */
    public static void c2dmRefreshed(long deltaTime) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_C2DM_REFRESH_TIME,  Long.toString(timeMsToDays(deltaTime)));
        logEvent(EVENT_C2DM_REFERESHED, params);
    }

    private static final String EVENT_SERVICE_EVENT = "Service event";

    /**
     * All service events share one Flurry event name and are told apart only by this
     * KEY_SERVICE_EVENT value.
     */
    public static void serviceEvent(String eventName) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_SERVICE_EVENT,  eventName);
        logEvent(EVENT_SERVICE_EVENT, params);
    }

    private static final String EVENT_SEND_STICKER = "Sent sticker";

    /**
     *
     * @param id - Sticker ID that was sent
     */
    public static void sendSticker(String id) {
        // The sticker id is attached as given under KEY_STICKER_ID.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_STICKER_ID, id);
        logEvent(EVENT_SEND_STICKER, params);
    }

    private static final String EVENT_SEND_SMS_FAVORITES = "Send SMS Favorites";

    /**
     * Same parameter set as sendSMSInvite but under a separate event name, so favorites sends are
     * counted apart.
     */
    public static void sendSMSInviteFavorites(int count, String templateId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_INVITEE_COUNT, String.valueOf(count));
        params.put(KEY_INVITE_STRING_ID, templateId);
        logEvent(EVENT_SEND_SMS_FAVORITES, params);
    }

    private static final String EVENT_SEND_EMAIL_FAVORITES = "Send Email Favorites";

    /**
     * Only the count is reported; unlike the SMS variants, no template id is attached.
     */
    public static void sendEmailInviteFavorites(int count) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_INVITEE_COUNT, String.valueOf(count));
        logEvent(EVENT_SEND_EMAIL_FAVORITES, params);
    }


    private static final String EVENT_MASS_SEREVER_INVITE_SMS = "Invitees Short Code";

    /**
     * Same count and template parameters as sendSMSInvite, logged under its own event name.
     */
    public static void sendShortCodeSMSInvite(int count, String templateId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_INVITEE_COUNT, String.valueOf(count));
        params.put(KEY_INVITE_STRING_ID, templateId);
        logEvent(EVENT_MASS_SEREVER_INVITE_SMS, params);
    }



    /**
     *  AUTO ACCOUNT
     *
     */
    private static final String EVENT_AUTO_SIGN_UP = "Auto account";

    /**
     * The status string is passed through unchanged as the KEY_AUTO_SIGN_UP_RESULT value.
     */
    public static void autoSignup(String status) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_AUTO_SIGN_UP_RESULT, status);
        logEvent(EVENT_AUTO_SIGN_UP, params);
    }

    // ***********************
    // ** changing state
    // ***********************


    /**
     *  Remember Me
     *
     */
    private static final String EVENT_REMEMBER_ME = "Remember me";

    /**
     * The checkbox state is mapped to "yes" or "no" under KEY_CHECKED, so true reports
     * {checked=yes}.
     */
    public static void rememberMe(final boolean rememberMe) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_CHECKED, rememberMe ? "yes" : "no");
        logEvent(EVENT_REMEMBER_ME, params);
    }


    // ***********************
    // ** Find Friends changing state
    // ***********************


    /**
     * Find Friends Screen
     * Note; there is another report if the screen was skipped (findFriendScreenSkipped)
     */
    private static final String EVENT_FIND_FRIENDS_SCREEN = "Find Friends Screen";

    public static void findFriendsScreen() {
        logEvent(EVENT_FIND_FRIENDS_SCREEN);
    }

    /**
     * find friends
     */
    private static final String EVENT_FIND_FRIENDS_FAVORITES = "Find Friends Favorites";

    public static void findFriendsFavorites() {
        logEvent(EVENT_FIND_FRIENDS_FAVORITES);
    }

    /**
     * find friends manually
     */
    private static final String EVENT_FIND_FRIENDS_MANUALLY = "Find Friends Manually";

    public static void findFriendsManually() {
        logEvent(EVENT_FIND_FRIENDS_MANUALLY);
    }

    /**
     * Invite all friends
     */
    private static final String EVENT_INVITE_ALL_FRIENDS = "Invite All Friends";

    public static void inviteAllFriends() {
        logEvent(EVENT_INVITE_ALL_FRIENDS);
    }

    /**
     * Cancel on the find friends screen
     */
    private static final String EVENT_FIND_FRIENDS_CANCEL = "Find Friends Cancel";

    /**
     * Parameterless, like the other find-friends reports in this group.
     */
    public static void findFriendsCancel() {
        logEvent(EVENT_FIND_FRIENDS_CANCEL);
    }


    // ***********************
    // ** update page  (status)
    // ***********************

    /**
     * Post Status
     */
    private static final String EVENT_POST_STATUS = "Post status";

    public static void postStatus() {
        logEvent(EVENT_POST_STATUS);
    }


    /**
     * Mute
     */
    private static final String EVENT_MUTE_FRIEND_STATUS = "Mute friend's status";

    public static void muteStatus() {
        logEvent(EVENT_MUTE_FRIEND_STATUS);
    }


    /**
     * Subscribe
     */
    private static final String EVENT_SUBSCRIBE_FRIEND_STATUS = "Subscribe to friend's status";

    public static void subscribeStatus() {
        logEvent(EVENT_SUBSCRIBE_FRIEND_STATUS);
    }


    /**
     * Mute All
     */
        private static final String EVENT_MUTE_ALL_FRIENDS_STATUS = "Mute all friends' status";

    public static void muteAllStatus() {
        logEvent(EVENT_MUTE_ALL_FRIENDS_STATUS);
    }


    /**
     * Expand
     */
        private static final String EVENT_EXPAND_STATUS = "Expand status notifications";

    /**
     * @param checked - true for check, false for not
     */
    public static void expandStatus(boolean checked) {
        // Same yes/no mapping as rememberMe, so false reports {checked=no}.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(KEY_CHECKED, checked ? "yes" : "no");
        logEvent(EVENT_EXPAND_STATUS, params);
    }
}
