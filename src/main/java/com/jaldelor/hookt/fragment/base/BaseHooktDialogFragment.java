/*
 * Base for dialog fragments hosted by a BaseHooktFragmentActivity. start() shows one instance of a
 * class, using the class name both as fragment tag and as back-stack entry name, and onAttach
 * rejects any other host and caches the activity. The fragment sits on the application bus only
 * between onResume and onPause, so subclass @Subscribe methods get events only in that window, and
 * dismiss() does nothing once the fragment is detached.
 */
package com.jaldelor.hookt.fragment.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;

public abstract class BaseHooktDialogFragment extends DialogFragment {

	private BaseHooktFragmentActivity activity;


	/////////////////////////////////////////////////////////////////////////////
	// Static
	/////////////////////////////////////////////////////////////////////////////


	@SuppressLint("CommitTransaction")
	protected static <DialogFrament extends BaseHooktDialogFragment> DialogFrament start(final Class<DialogFrament> fragmentClass, final BaseHooktFragmentActivity activity) {
		// An instance already tagged with this class name is popped, together with its back-stack
		// entry, before the new one is shown.
		final String key = fragmentClass.getName();
		final FragmentManager fm = activity.getSupportFragmentManager();

		final Fragment frag = fm.findFragmentByTag(key);
		
		// if we're already in the activity, pop it
		// because we're going to recreate it
		if ( null != frag )
			fm.popBackStack(key, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		final FragmentTransaction transaction = fm.beginTransaction();

		transaction.addToBackStack(key);

		try {
			// Needs a public no-argument constructor; reflection failures go through
			// DebugUtils.logThenFailOrRethrow, and its result is thrown.
			final DialogFrament instance = fragmentClass.newInstance();
			// show() adds the dialog under the key and commits the transaction, which runs
			// asynchronously, so the caller gets the instance before its lifecycle callbacks have
			// run.
			instance.show(transaction, key);
			return instance;
		} catch (java.lang.InstantiationException e) {
			throw DebugUtils.logThenFailOrRethrow(e);
		} catch (IllegalAccessException e) {
			throw DebugUtils.logThenFailOrRethrow(e);
		}
	}


	/////////////////////////////////////////////////////////////////////////////
	// Overrides
	/////////////////////////////////////////////////////////////////////////////


	@Override
	public void onAttach(final Activity activity) {
		if (!(activity instanceof BaseHooktFragmentActivity))
			throw new IllegalStateException(getClass().getSimpleName() + " must be attached to a " + BaseHooktFragmentActivity.class.getSimpleName() + ". Found: " + activity.getClass().getSimpleName());

		this.activity = (BaseHooktFragmentActivity) activity;
		super.onAttach(activity);
	}

	public BaseHooktFragmentActivity getHooktActivity() {
		return activity;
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

	@Override
	public void dismiss() {
		// Returns early when no activity is attached, so a later dismiss after teardown does
		// nothing.
		if (null == getActivity())
			return; // Closed already
		super.dismiss();
	}
}
