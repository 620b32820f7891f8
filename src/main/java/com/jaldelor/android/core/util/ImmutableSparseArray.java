/*
 * Copies a SparseArray's key-value pairs once, in the constructor, and then blocks every later
 * change by overriding each mutator to throw UnsupportedOperationException; reads use the
 * inherited SparseArray methods.
 */
package com.jaldelor.android.core.util;

import android.util.SparseArray;

/**
 * A copy of a SparseArray that cannot be changed: every mutator throws
 * UnsupportedOperationException.
 */
public class ImmutableSparseArray<E> extends SparseArray<E> {

	public ImmutableSparseArray(final SparseArray<E> source) {
		super(source.size());
		// Calls super.put because this class's own put throws. Walking the source by index visits
		// its keys in ascending order, so each entry lands at the end.
		for (int i = 0; i < source.size(); i++)
			super.put(source.keyAt(i), source.valueAt(i));
	}

	@Override
	public void put(final int key, final E value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void append(final int key, final E value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete(final int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void remove(final int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeAt(final int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeAtRange(final int index, final int size) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setValueAt(final int index, final E value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}
}
