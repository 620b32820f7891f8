/*
 * Feed item kinds; which() decodes an int by ordinal, so reordering constants changes what each
 * int means.
 */
package com.jaldelor.hookt.model.feed;

public enum FeedType {
	SUGGESTED_FRIENDS,
	WELCOME_MESSAGE,
	STATUS_UPDATE,
	NEW_FRIEND,
	PROFILE_UPDATE,
	JOINED_HOOKT,
	
	// INTROS
	INTRO_STATUS,
	INTRO_NATIVE_SHARE,
	INTRO_REACTIONS,
	INTRO_FIND_FRIENDS
	
	;
	
	public static FeedType which(final int value) {
		return values()[value];
	}
}
