/*
 * Fragment drawer that lists the reactions of one pack, whose name arrives in the arguments bundle
 * built by createArgsBundle. onCreateView reads that name and fails fast when it is absent. The
 * adapter then counts and fetches reactions by pack and position from reactionManager, binding
 * each image through setReactionDrawable. Non-reaction items are refused with
 * UnsupportedOperationException.
 */
package com.jaldelor.hookt.emotics;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.ui.widget.SquarableImageView;

public final class ReactionDrawer extends BaseReactionDrawer {
    private static final String ARG_PACK_NAME = "pack";
	protected final Log.Tagged LOG = Log.tag("Reactions");

	private String pack;
	
	public ReactionDrawer() {
		super(R.layout.reaction_drawer);
	}
	
	public static Bundle createArgsBundle(String pack) {
		Bundle args = new Bundle();
		args.putString(ARG_PACK_NAME, pack);
		return args;
	}
    
	@Override
	protected BaseAdapter getAdapter() {
		return new ReactionAdapter();
	}

	@Override
	protected void onNonReactionItemClick(View v, Object item) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support non-reaction items");
	}
	
    private class ReactionAdapter extends BaseReactionAdapter {
        ReactionAdapter() {
            super(getActivity());
        }
        
        @Override
        public int getCount() {
            // Reads pack on each call, so it depends on onCreateView having set it first.
            return reactionManager.count(pack);
        }
        
        @Override
        public Reaction getItem(int position) {
            return (Reaction) reactionManager.getReaction(pack, position, false);
        }
        
        @Override
        protected void bindView(final SquarableImageView view, final BaseReaction r) {
        	setReactionDrawable(view, r);
        }

		@Override
		protected void bindNonReactionView(ImageView view, Object extra) {
			throw new UnsupportedOperationException(getClass().getCanonicalName() + " only handles reactions");
		}
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		final Bundle args = getArguments();
		// Both checks throw NullPointerException, so a drawer created without createArgsBundle
		// fails at view creation.
		if (args == null)
			throw new NullPointerException("Arguments are required");
		
		pack = args.getString(ARG_PACK_NAME);
		
		if (TextUtils.isEmpty(pack))
			throw new NullPointerException("Pack missing");
		
		return v;
	}

}
