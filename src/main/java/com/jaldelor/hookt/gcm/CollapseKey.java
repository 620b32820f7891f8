/*
 * Maps short wire strings to three collapse-key constants and back, using a lookup map that the
 * static initializer builds once from values() so that key() can turn a received string into its
 * constant.
 */
package com.jaldelor.hookt.gcm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum CollapseKey {
	SYSTEM ("sys"),
	MESSAGE ("msg"),
	NOTIFICATION ("nt");
	
	public final String value;
	
	private CollapseKey(final String value) {
		this.value = value;
	}
	
	private static final Map<String,CollapseKey> valuesMap;
	static {
		final HashMap<String,CollapseKey> map = new HashMap<String,CollapseKey>();
		final CollapseKey[] ckeys = CollapseKey.values();
		for (CollapseKey ckey : ckeys)
			map.put(ckey.value, ckey);
		valuesMap = Collections.unmodifiableMap(map);
	}
	
	/**
	 * Returns null for null or for any string other than the three values, because the map holds
	 * no such entry, so callers must handle a null result.
	 */
	public static CollapseKey key(String key) {
		return valuesMap.get(key);
	}

}
