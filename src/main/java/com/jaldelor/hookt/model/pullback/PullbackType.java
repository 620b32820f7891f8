/*
 * Lists the pullback prompts that can be switched on or off; each constant carries the short JSON
 * key that PullbackJSONBuilder writes with 1 or 0 and that its has() looks up.
 */
package com.jaldelor.hookt.model.pullback;

public enum PullbackType
{
    PROMPT_ADD_PROFILE_PIC("pp"),
    INVITE_SUGGESTED_FRIENDS("sf"),
    INVITE_FACEBOOK_FRIENDS("fbi"),
    REMIND_PENDING_FRIENDS("pfr"),
    PROMPT_SHARE_PHOTO("sp"),
    PROMPT_REACT_OR_COMMENT("cor"),
    
    PROMPT_ADD_PROFILE_INFO("pd"),
    PROMPT_INVITE_MORE_FRIENDS("imf"),
    PROMPT_POST_STATUS("ps"),
    PROMPT_SEND_MESSAGE("scm"),
    PROMPT_SHARE_TO_FACEBOOK("ssf"),
    PROMPT_REACT_OR_PHOTO_TO_FRIEND("scp"),
    PROMPT_START_GROUP_CHAT("sgc"),
    PROMPT_INVITE_TWITTER_FRIENDS("itf"),
    PROMPT_CHECKOUT_FRIENDS("cfa");
    
    final String jsonKey;
    
    private PullbackType(String jsonKey)
    {
        this.jsonKey = jsonKey;
    }
}
