package com.jaldelor.hookt.emotics;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.ui.widget.SquarableImageView;

abstract class BaseReactionDrawer extends BaseEmoticsDrawer {
	
	protected ReactionManager reactionManager;
	protected BaseAdapter adapter;

	private ReactionListener listener;

	protected final Log.Tagged LOG = Log.tag("Reactions");
	
	/**
	 * Instantiates a new Sticker Drawer
	 * 
	 * @param stickerDrawerResource
	 *            the resource id used for the sticker drawer
	 */
	public BaseReactionDrawer(final int stickerDrawerResource) {
		super(stickerDrawerResource);
	}

	/**
	 * Called immediately after the fragment is attached to an activity,
	 * verifies that the activity implements the ReactionListener then obtains an
	 * instance of the ReactionManager.
	 */
	@Override
	public void onAttach(Activity activity) {
		// Fails at attach time, rather than at the first click, if the host cannot receive
		// selections.
		if (!(activity instanceof ReactionListener)) {
			throw new IllegalArgumentException("Activity does not implement "
					+ ReactionListener.class.getCanonicalName());
		}

		this.listener = (ReactionListener) activity;
		this.reactionManager = ReactionManager.get(activity);
		
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach() {		
		// Cleared on detach. setReactionDrawable checks for this and skips loading.
		this.reactionManager = null;
		super.onDetach();
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Runs after onCreateView, so drawerGrid is already set, and reactionManager from
            // onAttach is available to getAdapter.
            this.adapter = getAdapter();
            drawerGrid.setAdapter(adapter);
    }

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		// Relies on the view tag, as set by BaseReactionAdapter.getView, rather than on the
		// position.
		Object objTag = view.getTag();

		if (objTag instanceof BaseReaction) {
			BaseReaction reaction = (BaseReaction) objTag;
			LOG.d("Sending sticker %s to %s", reaction, listener);
			// The listener receives the reaction's full name, not the object.
			listener.onStickerSelected(reaction.fullName());
		}
		else {
			onNonReactionItemClick(view, objTag);
		}
	}
	
	
	/**
	 * Sets the reaction drawable on the given view
	 */
	protected void setReactionDrawable(SquarableImageView view, BaseReaction reaction)
	{
		if(view == null)
		{
			LOG.d("No sticker view found");
			return;
		}
		
		if(reaction == null)
		{
			LOG.d("missing reaction");
			return;
		}

		if(reactionManager == null)
		{
			LOG.e("missing reaction manager");
			return;
		}
		
		reactionManager.getReactionDrawable(reaction, view, false);
	}
	
	/**
	 * Returns the drawer grid adapter
	 * @return the adapter to set on the drawer grid
	 */
	protected abstract BaseAdapter getAdapter();

	/**
	 * Implementation of the handling of a click on a non-sticker item
	 * @param view the view that was clicked
	 * @param tagObject the tag object of the view
	 */
    protected abstract void onNonReactionItemClick(final View view,final Object tagObject);

}
