package com.jaldelor.hookt.emotics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.ui.widget.SquarableImageView;

abstract class BaseReactionAdapter extends BaseAdapter {
	
	protected final Context context;

	protected final LayoutInflater inflater;
	protected final Log.Tagged LOG = Log.tag("Reactions");
	
	protected BaseReactionAdapter(final Context _context) {
		this.context = _context;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Constructs a new reaction item view
	 * 
	 * @return a newly constructed view
	 */
	protected SquarableImageView newView() {
		// Inflated without a parent, so layout params declared on the item root are ignored.
		SquarableImageView view = (SquarableImageView) inflater
				.inflate(R.layout.reaction_item, null);

		return view;
	}
	
	/**
	 * Updates the view as necessary.
	 * 
	 * @param toUpdate the view object to update
	 * @param reaction the reaction object to use to update the view
	 */
	protected abstract void bindView(final SquarableImageView toUpdate, final BaseReaction reaction);

	/**
	 * Implementation of binding a view to an item that is NOT a reaction
	 * @param imageView the view to bind
	 * @param objNotReaction the non-reaction item
	 */
	protected abstract void bindNonReactionView(
			final ImageView imageView, final Object objNotReaction);
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Every item view must be a SquarableImageView, including views reused for non-reaction
		// items.
		SquarableImageView view = (SquarableImageView) convertView;

		// note: intentionally not checking the tag object as we cycle through
		// stickers there is a potential that two entries hold the same object
		// due to sticky positions	
		// ie. sticker a, b, c, d, e, a, g
		if (view == null) 
		{
			view = this.newView();
		} 

		Object item = getItem(position);

		// The tag is set before binding, and BaseReactionDrawer.onItemClick reads it to tell which
		// item was clicked.
		view.setTag(item);
		
		LOG.d("%d = [%s]", position, item);
		
		if (item instanceof BaseReaction) {
			bindView(view, (BaseReaction) item);

		} else {
			bindNonReactionView(view, item);
		}

		return view;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when items move.
		return position;
	}

}
