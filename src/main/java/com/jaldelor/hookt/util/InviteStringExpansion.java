/*
 * Fills $(KEY) macros in an invite message from a map of user data: first the download URL macro,
 * then the name macro, then the id macro, each by regex replacement over the whole string. The URL
 * is built from the id, and its query suffix depends on the A/B testing flag and the invite type.
 */
package com.jaldelor.hookt.util;

import com.jaldelor.hookt.config.airGConfig;

import java.util.HashMap;
import java.util.regex.Matcher;

public class InviteStringExpansion
{
    public static final String KEY_HOOKT_ID = "HOOKT_ID";
    public static final String KEY_MY_NAME = "MY_NAME";

    private static final String BASE_DOWNLOAD_URL = "http://download.example/";
    private static final String KEY_DL_URL = "DL_URL";
    private static final char STR_ID_SEPARATOR_CHAR = '?';
    
    
    // The following enumeration dictates the order in which the
    // Type tokens are added to their respective URLs 
    public enum InviteKeyType {
		SINGLE, BULK, SHARE
	}
    
    /**
     * Indexed by InviteKeyType ordinal: SINGLE adds nothing, BULK adds "b", SHARE adds "an".
     */
    protected static final String[] TYPE_TOKENS = {"", "b", "an"};
    
    public static String expand(HashMap<String, String> abData, String message, String invtKey, InviteKeyType type)
    {
    	String ret = message;
    	
    	// A null or empty map returns the message unchanged.
    	if (abData != null && abData.size() != 0) {
    		ret = expandDownloadUrl(abData.get(KEY_HOOKT_ID), message, invtKey, type);
    		ret = expandMyName(abData.get(KEY_MY_NAME), ret);
    		ret = expandMyHooktId(abData.get(KEY_HOOKT_ID), ret);
    	}
    	
        return ret;
    }
    
    
    private static String expandMyHooktId(String myId, String string)
    {
        return string.replaceAll(getKeyRegex(KEY_HOOKT_ID), myId);
    }
    
    private static String expandMyName(String myName, String string)
    {
        return string.replaceAll(getKeyRegex(KEY_MY_NAME), Matcher.quoteReplacement(myName));
    }
    
    /**
     * Replace the download URL macro with the profile URL,
     * including the invite key and type token when A/B testing.
     */
    private static String expandDownloadUrl(String hooktId, String string, String invtKey, InviteKeyType type)
    {
    	String url = BASE_DOWNLOAD_URL + hooktId;
    	
    	if (airGConfig.abTesting()) {
    		// Example with A/B testing on, id "abc", key "k" and type BULK: the URL ends "abc?kb".
    		// SHARE drops the key, so it ends "abc?an".
    		url += STR_ID_SEPARATOR_CHAR + (type == InviteKeyType.SHARE ? "" : invtKey) + TYPE_TOKENS[type.ordinal()];    		    		
    	}
    	else if (type == InviteKeyType.SHARE) {
    		url += STR_ID_SEPARATOR_CHAR + "t";
    	}
    	
        return string.replaceAll(getKeyRegex(KEY_DL_URL), url);
    }
    
    private static String getKeyRegex(String key)
    {
        // Escapes the dollar sign and both parentheses so the pattern matches the literal text
        // $(KEY).
        return "\\$\\(" + key + "\\)";
    }
    
}
