package com.jaldelor.hookt.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Simple class to maintain a caching of bitmaps that will only
 * keep the N most recently accessed/added/updated bitmaps.
 * 
 * Every time a bitmap is accessed or added/updated via this
 * class, it is 'promoted' to 'most recent bitmap'. Thus, when
 * the cache gets full,  the oldest bitmap accessed will be kicked out.
 *
 */
public class RollingBitmapCache {

	private int mPoolSize;
	private HashMap<Object, Bitmap> mBitmaps;
	/**
	 * Ids are held oldest first, and the head is evicted. Each id appears once, and size() counts
	 * this queue.
	 */
	private Queue<Object> mIds;
	
	public RollingBitmapCache(int poolSize) {
		mPoolSize = poolSize;
		mBitmaps = new HashMap<Object,Bitmap>();
		mIds = new LinkedList<Object>();
	}
	
	public int getPoolSize() {
		return mPoolSize;
	}
	
	/**
	 * Get a bitmap from the cache.
	 * This will promote the bitmap to be most recently accessed.
	 * 
	 * @param id - the bitmap's id.
	 * @return The bitmap, or NULL if not found/
	 */
	public Bitmap get(Object id) {
		Bitmap bm = mBitmaps.get(id);
		if (bm != null) {
			// Moves the id to the tail, making it the most recent. LinkedList.remove(Object) is
			// linear in the cache size.
			mIds.remove(id);
			mIds.add(id);
		}
		return mBitmaps.get(id);
	}
	
	/**
	 * Add a bitmap to the cache.
	 * 
	 * If the id currently exists, the current
	 * bitmap will be updated.
	 * 
	 * @param id - the id of the bitmap, used to get it later
	 * @param bitmap - the bitmap
	 */
	public void put(Object id, Bitmap bitmap) {
		// Eviction only runs when the id is not already cached, so updating an existing
		// id in a full cache keeps every other entry. poolSize must be at least 1, or
		// remove() on an empty queue throws.
		while (size() >= mPoolSize && mBitmaps.get(id) == null) {
			removeHead();
		}
		// A null id is ignored, but eviction has already happened.
		if (id != null) {
			Bitmap current = mBitmaps.get(id);
			if (current == null) { // A brand new addition.
				mIds.add(id);
			}
			else { // Promote the current to most recent access
				mIds.remove(id);
				mIds.add(id);
			}
			mBitmaps.put(id, bitmap);
		}
	}
	
	/**
	 * Remove the oldest bitmap from the cache.
	 */
	private void removeHead() {
		Object id = mIds.remove();
		mBitmaps.remove(id);
	}
	
	/**
	 * Get the size of the cache.
	 * @return number of bitmaps in the cache.
	 */
	public int size() {
		return mIds.size();
	}
	
	/**
	 * Clear the cache
	 */
	public synchronized void clear() {
		// Evicts every id so the queue and the map are both emptied.
		while (mIds.size() > 0)
			removeHead();
		mBitmaps = new HashMap<Object,Bitmap>();
	}
}
