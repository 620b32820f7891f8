/*
 * Contract for fragments that build a CursorLoader for a loader id, take an external callback for
 * an id, receive the loaded cursor and report an item count.
 */
package com.jaldelor.hookt.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;

public interface CursorLoaderFragment {	
	/**
	 * Create the cursor loader
	 */
	public abstract CursorLoader createLoader(Context context, int id, Bundle args);
	
	
	public abstract void setLoaderCallback(int loadId, LoaderManager.LoaderCallbacks<Cursor> callback);
	public abstract void onCursorLoaded(int id, Cursor c);
	public int getCount();
}
