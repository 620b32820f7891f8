/*
 * Wraps ContentObserver so that subclasses override only the one-argument onChange: the Uri
 * variant is final and forwards to it, and self-notification delivery is fixed at construction.
 */
package com.jaldelor.android.core.util;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * A very simple <code>ContentObserver</code> that reduces the complexity of
 * content-provider change notifications.
 * 
 */
public class SimpleContentObserver extends ContentObserver
{
	private final boolean deliverSelfNotifications;
	
	public SimpleContentObserver(boolean selfNotifications)
	{
		// Callbacks run on the Looper of the thread that constructs the observer.
		super(new Handler());
		deliverSelfNotifications = selfNotifications;
	}
	
	@Override
	public final boolean deliverSelfNotifications()
	{
		return deliverSelfNotifications;
	}

	@Override
	public final void onChange(boolean selfChange, Uri uri)
	{
		onChange(selfChange);
	}
}
