/*
 * Carries a URI string and a caller-supplied tag object, plus a dismissed flag that dismiss sets
 * once and isDismissed reads, both synchronized on this task.
 */
package com.jaldelor.hookt.ui;

public class AsyncImageLoadingTask 
{
	private String mUri = null;
	private boolean mDismissed = false;
	
	private Object mTargetTag = null;
	
	public AsyncImageLoadingTask(String uri, Object targetTag)
	{
		mUri = uri;
		mTargetTag = targetTag;
	}
	
	public Object getTargetTag()
	{
		return (mTargetTag);
	}
	
	public synchronized void dismiss()
	{
		mDismissed = true;
	}
	
	public synchronized boolean isDismissed()
	{
		return (mDismissed);
	}
	
	public String getUri()
	{
		return mUri;
	}
}
