/*
 * Base for list fragments whose rows come from a Cursor delivered by a loader. A caller supplies a
 * loader id and callbacks through setLoaderCallback before the view is created; onViewCreated then
 * builds an adapter with no cursor and starts the loader, and onCursorLoaded swaps each result
 * into that adapter. LOADERLOCK guards mAdapter across these steps and getCount.
 */
package com.jaldelor.hookt.fragment.base;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.fragment.CursorLoaderFragment;

/**
 * Provides common utilities for lists based on Cursors
 */
public abstract class BaseHooktCursorListFragment extends BaseHooktListFragment implements CursorLoaderFragment {

	private int mLoaderId;
	private LoaderManager.LoaderCallbacks<Cursor> mCallback;
	protected CursorAdapter mAdapter;
	protected final Object LOADERLOCK = new Object();
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Callbacks must be set before this point; otherwise no adapter is created, no loader runs
		// and getCount stays 0.
		super.onViewCreated(view, savedInstanceState);
		
		// initialize loader
		if ( mCallback == null )
			return;
		
		initLoader();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.just_a_list, null);
	}
	
	protected abstract CursorAdapter createAdapter(int loaderId, Cursor c);
	protected void postCursorLoaded(int loaderId) {}
	
	private void initLoader() {
		final ListView lst = getListView();
		
		synchronized ( LOADERLOCK ) {
			// The adapter starts with no cursor; rows appear only once onCursorLoaded swaps one
			// in.
			mAdapter = createAdapter(mLoaderId, null);
			lst.setAdapter(mAdapter);
		}
		if ( mCallback == null ) return;
		
		// LoaderManager reuses a loader that already exists under this id and creates one through
		// mCallback otherwise.
		getLoaderManager().initLoader(mLoaderId, null, mCallback);
	}
	
	/* (non-Javadoc)
	 * @see com.jaldelor.hookt.fragment.CursorLoaderFragment#onCursorLoaded(int, android.database.Cursor)
	 */
	@Override
	public final void onCursorLoaded(int loaderId, Cursor results) {
		// double-check
		if ( loaderId != mLoaderId )
			return;
		
		// Results for any other loader id were dropped above; postCursorLoaded runs after the swap
		// so subclasses see the new rows.
		synchronized ( LOADERLOCK ) {
			mAdapter.swapCursor(results);
		}
		
		postCursorLoaded(loaderId);
	}
	
	/* (non-Javadoc)
	 * @see com.jaldelor.hookt.fragment.CursorLoaderFragment#setLoaderCallback(int, android.support.v4.app.LoaderManager.LoaderCallbacks)
	 */
	@Override
	public void setLoaderCallback(int loaderId,
			LoaderManager.LoaderCallbacks<Cursor> callbacks) {
		mLoaderId = loaderId;
		mCallback = callbacks;
	}
	
	@Override
	public final int getCount() {
		synchronized ( LOADERLOCK ) {
			// Returns 0 until initLoader has created an adapter.
			return mAdapter == null ? 0 : mAdapter.getCount();
		}
	}
}
