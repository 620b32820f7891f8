/*
 * Base for plain fragments hosted by a BaseHooktFragmentActivity: it checks and caches the host on
 * attach, adds a fixed entry to the saved state, runs work on the UI thread on request and keeps
 * the fragment registered on the application bus only while resumed.
 */
package com.jaldelor.hookt.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;

public abstract class BaseHooktFragment extends Fragment {


    /////////////////////////////////////////////////////////////////////////////
    // Overrides
    /////////////////////////////////////////////////////////////////////////////


    private BaseHooktFragmentActivity activity;

    public BaseHooktFragmentActivity getHooktActivity() {
        return activity;
    }
	
	@Override
	public void onAttach(final Activity activity) {
		// Any other host fails here, before the superclass attach runs.
		if (!(activity instanceof BaseHooktFragmentActivity))
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a " + BaseHooktFragmentActivity.class.getSimpleName() + ". Found: " + activity.getClass().getSimpleName());

		this.activity = (BaseHooktFragmentActivity) activity;
		super.onAttach(activity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts a fixed key/value pair into outState before the superclass writes its own state.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Runs fn at once on the main thread; from any other thread it posts through the host
	 * activity, so that path needs the fragment attached, because getHooktActivity is null before
	 * onAttach.
	 */
	protected void safeRunOnUiThread(final Runnable fn) {
		if ( Device.isOnMainThread() ) {
			fn.run();
			return;
		}
		
		getHooktActivity().runOnUiThread(fn);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    HooktApplication.BUS.register(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    HooktApplication.BUS.unregister(this);
	}
}
