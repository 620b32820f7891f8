/*
 * Base for list fragments hosted by a BaseHooktFragmentActivity. On attach it checks and caches
 * the host and creates a LayoutInflater from it; it keeps the fragment on the application bus only
 * while resumed.
 */
package com.jaldelor.hookt.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;

/**
 * Provides common utilities for lists
 */
public abstract class BaseHooktListFragment extends ListFragment {
	/**
	 * Created in onAttach from the host; null before then.
	 */
	protected LayoutInflater inflater;
    private BaseHooktFragmentActivity activity;

    public BaseHooktFragmentActivity getHooktActivity() {
        return activity;
    }

	@Override
	public void onAttach(Activity activity) {
		// A null activity fails this check too and is reported as "null" in the message.
		if (!(activity instanceof BaseHooktFragmentActivity))
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a " + BaseHooktFragmentActivity.class.getSimpleName() + ". Found: " + (null == activity ? "null" : activity.getClass().getSimpleName()));

		this.activity = (BaseHooktFragmentActivity) activity;
		inflater = LayoutInflater.from(activity);
		
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs inline on the main thread and otherwise posts through the host activity, so calls from
	 * other threads need the fragment attached.
	 */
	protected void safeRunOnUiThread(final Runnable fn) {
		if (Device.isOnMainThread()) {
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
