/*
 * Base for list fragments that send reactions to wall posts through their host, which must
 * implement WallPostReactionSender. onAttach gets a ReactionManager and registers this fragment as
 * a client of the host, and onDetach clears the manager and unregisters, so getReactManager
 * returns null while the fragment is not attached.
 */
package com.jaldelor.hookt.fragment.base;

import android.app.Activity;

import com.jaldelor.hookt.emotics.ReactionManager;
import com.jaldelor.hookt.emotics.WallPostReactionSender;

public abstract class WallPostReactionClientFragment extends BaseHooktListFragment implements WallPostReactionSender.Client {
	protected WallPostReactionSender mReactionSender;
	private ReactionManager reactionManager;
	
	@Override
	public void onAttach(Activity activity) {
		if ( !(activity instanceof WallPostReactionSender) )
			throw new IllegalStateException(activity.getClass().getSimpleName() + " does not implement " + WallPostReactionSender.class.getCanonicalName());

		reactionManager = ReactionManager.get(activity);
		mReactionSender = (WallPostReactionSender) activity;
		mReactionSender.registerClient(this);
		
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {
		reactionManager = null;
		mReactionSender.unregisterClient(this);
		super.onDetach();
	}

	protected ReactionManager getReactManager() {
		return reactionManager;
	}
}
