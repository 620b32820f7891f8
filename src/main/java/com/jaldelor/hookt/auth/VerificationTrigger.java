/*
 * Where in the app phone verification was requested. Each constant carries a readable label that
 * toString returns, for example INVITE_FROM_ADDRESS_BOOK prints "Invite from AB".
 */
package com.jaldelor.hookt.auth;

public enum VerificationTrigger {
    UNKNOWN("Unknown"),
    FORCED("Forced"),
    CONVERSATION_PAGE("Conversation page"),
    SAVE_PROFILE("Save profile"),
    SET_PROFILE_PHOTO("Set profile photo"),
    CONNECT_TO_FACEBOOK("Connect to Facebook"),
    SAVE_STATUS_FROM_HOME_PAGE("Save status from home page"),
    INVITE_FROM_PROFILE_PAGE("Invite from profile page"),
    INVITE_FROM_SUGGESTED_FRIENDS("Invite from suggested friends"),
    INVITE_FROM_ADDRESS_BOOK("Invite from AB"),
    ACCEPT_FRIEND_REQUEST("Accept friend request"),
    BBM_INVITE("BBM invite"),
    SCAN_QR_CODE("Scan QR code"),
    IGNORE_FRIEND_REQUEST("Ignore friend request"),
    TWITTER_INVITE("Twitter invite"),
    SAVE_STATUS_FROM_PROFILE("Save status from profile page"),
    ONBOARDING("Onboarding");

    private final String label;

    VerificationTrigger(final String label) {
        this.label = label;
    }

    /**
     * Because toString is overridden, use name() for the constant identifier; valueOf does not
     * accept the label.
     */
    @Override
    public String toString() {
        return label;
    }
}
