package com.jaldelor.android.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A hash map that keeps its keys in order, so entries can also be read by index. Keys keep the
 * place of their first put; putHead moves a key to the front.
 */
public class ArrayHash<K, V> {
	private final HashMap<K, V> map = new HashMap<K, V>();
	private final ArrayList<K> keys = new ArrayList<K>();

	public V get(final Object key) {
		return map.get(key);
	}

	public V get(final int index) {
		return getAtIndex(index);
	}

	public V getAtIndex(final int index) {
		return map.get(keys.get(index));
	}

	/**
	 * @return the index of key, or -1
	 */
	public int indexOf(final Object key) {
		return keys.indexOf(key);
	}

	public boolean containsKey(final Object key) {
		return map.containsKey(key);
	}

	public int size() {
		return keys.size();
	}

	public boolean isEmpty() {
		return keys.isEmpty();
	}

	public void clear() {
		map.clear();
		keys.clear();
	}

	/**
	 * Appends a new key; an existing key keeps its index.
	 * @return the previous value of key, or null
	 */
	public V put(final K key, final V value) {
		if (!map.containsKey(key))
			keys.add(key);
		return map.put(key, value);
	}

	/**
	 * Like put, but the key moves to index 0.
	 */
	public V putHead(final K key, final V value) {
		if (map.containsKey(key))
			keys.remove(key);
		keys.add(0, key);
		return map.put(key, value);
	}

	public V remove(final Object key) {
		if (!map.containsKey(key))
			return null;
		keys.remove(key);
		return map.remove(key);
	}

	/**
	 * @return the value that was at index
	 */
	public V removeAtIndex(final int index) {
		return map.remove(keys.remove(index));
	}

	/**
	 * @return a copy of the values, in index order
	 */
	public Collection<V> values() {
		final ArrayList<V> values = new ArrayList<V>(keys.size());
		for (final K key : keys)
			values.add(map.get(key));
		return values;
	}

	/**
	 * @return a copy of the keys, in index order
	 */
	public Set<K> keySet() {
		return new LinkedHashSet<K>(keys);
	}
}
