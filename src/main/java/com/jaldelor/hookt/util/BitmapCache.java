package com.jaldelor.hookt.util;

import android.graphics.Bitmap;
import android.view.View;

import com.jaldelor.android.core.util.ArrayHash;

import java.util.Collection;

/**
 * Bitmap cache for heavy weight Bitmap object
 * 
 * Cache the bitmap object and its reference info here 
 * 
 * Reference Hierarchy: BitmapCache -> BitmapReferenceHash -> bitmap + Views
 *         uri -> Bitmap + weakly held Views
 */
public class BitmapCache {

	private final static int DEFAULT_BITMAP_CACHE_SIZE = 10;
	
	/**
	 * When more views than this share one entry, the entry is dropped from the cache without
	 * recycling its bitmap.
	 */
	private final static int BITMAP_OVER_REFERENCED_COUNT = 20;	// threshold to do workaround

	private int mCacheSize = DEFAULT_BITMAP_CACHE_SIZE;
	
	private final ArrayHash<String, BitmapReferenceHash> mBitmapCache = new ArrayHash<String, BitmapReferenceHash>();

	public BitmapCache(){
	}
	
	public BitmapCache(int bitmapCacheSize) {
		// Zero and negative sizes are rejected.
		if (bitmapCacheSize <= 0) { // invalid
			throw new IllegalArgumentException("Wrong BitmapPool size: " + bitmapCacheSize + ". It must >= 0");

		} else {
			mCacheSize = bitmapCacheSize;
		}
	}

	protected int getPoolSize() {
		return mCacheSize;
	}

	protected int size() {
		return mBitmapCache.size();
	}

	public synchronized Bitmap getBitmap(String uri) {
		airGLogger.d("looking for bitmap: %s", uri);
		Bitmap retBmp = null;

		if (null == uri) {
			return retBmp;
		}

		BitmapReferenceHash bmpRefSet = mBitmapCache.get(uri);
		if (null != bmpRefSet) {
			retBmp = bmpRefSet.getBitmap();
			// A missing or recycled bitmap evicts its entry, and null is returned so the caller
			// can reload.
			if (null == retBmp || retBmp.isRecycled()) {	// there is error
				bmpRefSet.releaseCache();		// bitmap is recycled by system, release this reference set
				mBitmapCache.remove(uri);
				if (null == retBmp) {
					airGLogger.e("getBitmap - bitmapRef refs NULL bitmap ", "listview");
				} else if (retBmp.isRecycled()) {
					airGLogger.e("getBitmap - bitmapRef bitmap IS recycled by system.", "listview");
				}
				retBmp = null;
			}
		}
		return retBmp;
	}

	public synchronized void addBitmap(String uri, Bitmap bmp, View view) {
		airGLogger.d("adding bitmap for uri: %s", uri);
		// All arguments are required, and a recycled bitmap is never cached.
		if (null == uri || null == bmp || bmp.isRecycled() || null == view) {
			return;
		}

		BitmapReferenceHash bmpRefSet = mBitmapCache.get(uri);
		if (null != bmpRefSet) {
			Bitmap bmpInCache = bmpRefSet.getBitmap();
			// Compares object identity, not bitmap content.
			if (bmp == bmpInCache) {
				bmpRefSet.addView(view);
				if (bmpRefSet.getReferenceCount() > BITMAP_OVER_REFERENCED_COUNT) {
					// too many references, drop this entry from the cache
					bmpRefSet.releaseCache();
					mBitmapCache.remove(uri);
					airGLogger.w("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", "listview");
					airGLogger.w("WWWWWWWWWW over referenced bitmap refSize = " + bmpRefSet.getReferenceCount(),
							"listview");
					airGLogger.w("WWWWWWWWWW release the cache", "listview");
					airGLogger.w("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", "listview");
				}
				return;
			} else {
				// should not try to add 2 different bitmap for the same uri
				// release the old reference
				bmpRefSet.releaseCache();
				mBitmapCache.remove(uri);

				airGLogger.w("EEEEEEEEEEEEEEEE BitmapPool::addBitmap try to add another bitmap for the same uri ",
						"listview");
				// fall through:	 go on to add bitmap
			}
		}

		// new bitmap, need create New reference set and add to mBitmapCache
		BitmapReferenceHash bmpRefSetNew = new BitmapReferenceHash(bmp);
		bmpRefSetNew.addView(view);

		// New entries go to the head, and trimming walks from the last index, so the oldest
		// insertions go first.
		mBitmapCache.putHead(uri, bmpRefSetNew);

		// try to recycle bitmap if cache queue is too long
		maintainCacheSize();
	}

	// when the cache queue size is larger than designated size
	// try to recycle bitmap from cache queue
	private synchronized void maintainCacheSize() {
		// With size 10 and 12 entries, 2 must go. This first pass recycles only entries no view
		// references.
		int toRecycleNum = mBitmapCache.size() - mCacheSize;
		if (toRecycleNum > 0) {
			// try to find out the bitmap who has no reference any more and can be released
			// go from the bottom of the queue
			for (int i = mBitmapCache.size() - 1; i >= 0; --i) {
				BitmapReferenceHash brs = mBitmapCache.getAtIndex(i);
				if (null != brs) {
					boolean recycled = brs.recycleBitmapIfNoRef();
					if (recycled) {
						// Walking downward keeps the lower indices valid after a removal.
						mBitmapCache.removeAtIndex(i);
						toRecycleNum--;
					}
				}
				if (toRecycleNum <= 0) {
					break;
				}
			}
		}

		// if still have more bitmap than designated cache size
		// then try to remove has reference bitmap
		toRecycleNum = mBitmapCache.size() - mCacheSize;
		if (toRecycleNum > 0) {
			// go from the bottom of the queue
			for (int i = mBitmapCache.size() - 1; i >= 0; --i) {
				BitmapReferenceHash brs = mBitmapCache.getAtIndex(i);
				if (null != brs) {
					brs.releaseCache();		// release reference, yield bitmap
					mBitmapCache.removeAtIndex(i);
					toRecycleNum--;
				}
				if (toRecycleNum <= 0) {
					break;
				}
			}
		}
	}

	public synchronized void removeReference(String uri, Bitmap bmp, View view) {
		if (null == uri) {
			return;
		}
		BitmapReferenceHash bmpRefSet = mBitmapCache.get(uri);

		if (null != bmpRefSet) {
			// if bmp input is not NULL, need check if passed in bmp is same as one we have in cache
			if (null != bmp) {
				Bitmap bmpInCache = bmpRefSet.getBitmap();
				if (bmp != bmpInCache) {	// they should be same bitmap object
					airGLogger.e("eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee",
							"listview");
					airGLogger.e("remove reference: try to remove ref for a different bmp ", "listview");
					airGLogger.e("eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee",
							"listview");
					return;
				}
			}
			bmpRefSet.removeView(view);
		}
	}

	public synchronized void forceRecycleAll() {
		// Recycles every bitmap even if views still reference it, then empties the cache.
		Collection<BitmapReferenceHash> bmpRefList = mBitmapCache.values();
		for (BitmapReferenceHash bmpRef : bmpRefList) {
			if (bmpRef != null) {
				bmpRef.forceRecycle();
			}
		}
		mBitmapCache.clear();
	}

}
