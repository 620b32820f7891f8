/*
 * Base for one image load: a subclass fills mResult in doLoadImage, and loadImage skips that call
 * once abort has been set from any thread, so an aborted task that has not loaded yet yields no
 * result. The tag identifies the target the bitmap belongs to.
 */
package com.jaldelor.hookt.ui;

import android.graphics.Bitmap;

public abstract class BaseAsyncImageLoadTask {
	private Object mTag = null;
	protected Bitmap mResult;
	protected boolean mAborted;
	
	public BaseAsyncImageLoadTask(Object targetTag) {
		mTag = targetTag;
		mAborted = false;
	}
	
	protected abstract void doLoadImage(int width, int height);
	
	public abstract boolean isValid();
	
	public Object getTag() {
		return mTag;
	}
	
	public synchronized void abort() {
		mAborted = true;
	}
	
	public synchronized boolean isAborted() {
		return mAborted;
	}
	
	public Bitmap getResult() {
		return mResult;
	}
	
	public void loadImage(int width, int height) {
		if( !isAborted() ) {
			doLoadImage(width, height);
		}
	}
}
