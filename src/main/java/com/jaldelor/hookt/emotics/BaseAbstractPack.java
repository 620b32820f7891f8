package com.jaldelor.hookt.emotics;

import com.jaldelor.android.core.util.ArrayHash;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Lombok builds equals, hashCode and toString from both name and reactions.
 */
@EqualsAndHashCode
@ToString
abstract class BaseAbstractPack {
	
	public final String name;

	/**
	 * The reference is final. Its entries are reached either by key or by index.
	 */
	protected final ArrayHash<String, BaseReaction> reactions;

	BaseAbstractPack(final String _name) {
		this.name = _name;
		reactions = new ArrayHash<String, BaseReaction>();
	}
	
	/**
	 * Gets the specified BaseReaction object at the specified key.
	 * 
	 * @param key
	 *            the key to lookup
	 * @return the object or null if not found
	 */
	public BaseReaction get(final String key) {
		return reactions.get(key);
	}

	/**
	 * Gets the specified BaseReaction object at the specified index.
	 * 
	 * @param index
	 *            the numeric index to lookup
	 * @return the object or null if not found
	 */
	public BaseReaction get(int index) {
		// Index order is the one ArrayHash keeps, matching what indexOf returns.
		return reactions.getAtIndex(index);
	}
	
	/**
	 * Gets the index of the specified key.
	 * @param key the key to lookup
	 * @return the index of the key or -1 if not found
	 */
	int indexOf(final String key) {
		return reactions.indexOf(key);
	}
	
	boolean has(final String key) {
		return reactions.containsKey(key);
	}

	/**
	 * Gets the number of stickers in the pack.
	 * @return the number of sticker objects defined for the pack
	 */
	public int size() {
		return reactions.size();
	}
	
	/**
	 * Abstract method to get the drawable icon name used to represent this Pack
	 * @return the icon name as a string
	 */
	public abstract String icon();
}
