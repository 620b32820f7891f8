package com.jaldelor.hookt.util;

import android.graphics.Bitmap;
import android.view.View;

import com.jaldelor.hookt.adapter.ConversationSimpleAdapter;

import java.util.WeakHashMap;

//It maintains a pair of Bitmap Object and its references (views that use it)
//the reference views are in a WeakHashMap so system can clean up the reference views even if they are not disposed in some rare case
class BitmapReferenceHash {
	private Bitmap mBitmap = null;

	public BitmapReferenceHash(Bitmap bmp) {
		mBitmap = bmp;
		mViewWeakHash = new WeakHashMap<View, Object>();
	}

	/**
	 * The map is used as a weak set of views, and this value is never read.
	 */
	private static final Object DUMMY_VALUE = new Object();
	private WeakHashMap<View, Object> mViewWeakHash = null;

	public synchronized void addView(View view) {
		if (null == view) {
			return;
		}
		// A view is recorded only while the bitmap is usable. Otherwise the entry is emptied.
		if (null != mBitmap && !mBitmap.isRecycled()) {
			if (!mViewWeakHash.containsKey(view)) {
				mViewWeakHash.put(view, DUMMY_VALUE);
			}
		} else {	// bmp is recycled or NULL
			mViewWeakHash.clear();
			mBitmap = null;
			airGLogger.e("EEEEEEEEEEE addView- target bitmap is not valid ", "listview");
		}
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void removeView(View view) {
		mViewWeakHash.remove(view);
	}

	public synchronized int getReferenceCount() {
		return mViewWeakHash.size();
	}

	// it return TRUE if it recycled the bitmap
	public synchronized boolean recycleBitmapIfNoRef() {
		boolean bRet = false;
		// The size excludes views already garbage-collected, since they drop out of the
		// WeakHashMap.
		if (mViewWeakHash.size() == 0) {
			if (null == mBitmap || mBitmap.isRecycled()) {
				// The loaded-bitmap counter is decremented whether or not the bitmap was still
				// alive.
				ConversationSimpleAdapter.sBitmapLoaded--;
				airGLogger.e("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", "listview");
				airGLogger.e("WWWWWWWWWWWWWWW recycleBitmap If Not Refed: bmp is DEAD ", "listview");
				airGLogger.e("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", "listview");
			} else {
				ConversationSimpleAdapter.sBitmapLoaded--;
				airGImage.recycleBitmap(mBitmap);
			}
			// Afterwards getBitmap returns null, and BitmapCache evicts such an entry on lookup.
			mBitmap = null;
			mViewWeakHash.clear();
			bRet = true;
		}
		return bRet;
	}

	// force recycle: may still have reference, but need clear all
	public synchronized void forceRecycle() {
		// Recycles regardless of remaining views, so those views may still hold a recycled bitmap.
		if (null == mBitmap || mBitmap.isRecycled()) {
			ConversationSimpleAdapter.sBitmapLoaded--;
			airGLogger.e("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", "listview");
			airGLogger.e("WWWWWWWWWWWWWWW forceRecycle: bmp is DEAD ", "listview");
			airGLogger.e("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", "listview");
		} else {
			ConversationSimpleAdapter.sBitmapLoaded--;
			airGImage.recycleBitmap(mBitmap);
		}
		mBitmap = null;
		mViewWeakHash.clear();
	}

	/**
	 * Forgets the bitmap without recycling it and without touching the loaded-bitmap counter.
	 */
	public synchronized void releaseCache() {
		mBitmap = null;
		mViewWeakHash.clear();
	}
}
