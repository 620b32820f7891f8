/*
 * Holds compile-time debug switches: one-element string arrays naming log tags for several
 * features, and boolean flags that are all set off.
 */
package com.jaldelor.hookt.config;

/**
 * Set of debugging flags
 *
 */
public class DebugConfig {//NOSONAR

	public static final String[] DEBUG_TAG_COMM_SERVICE = { "service" };
	public static final String[] DEBUG_TAG_FLURRY = { "flurry" };
	public static final String[] DEBUG_TAG_FIND_FRIEND = { "findFriend" };
	public static final String[] DEBUG_TAG_SCAN_ANDROID_ID = { "scanAndroidId" };
	public static final String[] DEBUG_TAG_COMM_SERVICE_MSG_QUEUE = { "serviceMsgQueue" };

	/**
	 * Being static final constants, any if-block guarded by these false flags is dropped by javac.
	 */
	public static final boolean DEBUG_ACTIVITY_LIFE_CYCLE = false;
	
	
	public static final boolean DEBUG_SYNC = false;

}
