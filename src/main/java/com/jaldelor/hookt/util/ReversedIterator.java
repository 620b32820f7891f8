package com.jaldelor.hookt.util;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks a list from its last element to its first, for use in a for-each loop. The walk goes by
 * index, so the loop may remove the element it is on from the list.
 */
public class ReversedIterator<T> implements Iterable<T> {
	private final List<T> mList;

	private ReversedIterator(List<T> list) {
		mList = list;
	}

	public static <T> ReversedIterator<T> reverse(List<T> list) {
		return new ReversedIterator<T>(list);
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			private int mIndex = mList.size();

			@Override
			public boolean hasNext() {
				return Math.min(mIndex, mList.size()) > 0;
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				mIndex = Math.min(mIndex, mList.size()) - 1;
				return mList.get(mIndex);
			}
		};
	}
}
