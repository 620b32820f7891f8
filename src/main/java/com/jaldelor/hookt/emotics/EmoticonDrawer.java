/*
 * A fragment that lists every Emoticon in a grid built from the emoticon_drawer layout. An inner
 * adapter gets each cell's image from the EmoticonManager singleton. A tap turns the grid position
 * back into an Emoticon and hands it to the host activity, which must implement EmoticonListener.
 */
package com.jaldelor.hookt.emotics;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.ui.widget.SquarableImageView;

public final class EmoticonDrawer extends BaseEmoticsDrawer
{

    private EmoticonListener mListener;
    /**
     * get() throws IllegalStateException unless EmoticonManager.create ran first, so this drawer
     * cannot be constructed before that.
     */
    private final EmoticonManager mEmoteMgr = EmoticonManager.get();

    /**
     * Instantiates a new emoticon drawer
     */
    public EmoticonDrawer()
    {
    	super(R.layout.emoticon_drawer);
    }

    /**
     * Called immediately after the fragment is attached to an activity, verifies that the activity implements the
     * EmoticonListener.
     */
    @Override
    public void onAttach(Activity activity)
    {
        // Checking at attach fails at once, not on the first tap.
        if (!(activity instanceof EmoticonListener))
        {
            throw new IllegalArgumentException("Activity does not implement " + EmoticonListener.class.getCanonicalName());
        }

        mListener = (EmoticonListener) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Assign emoticons to the grid
        EmoticonAdapter adapter = new EmoticonAdapter(getActivity());
        // This must follow super.onCreateView, which is what assigns drawerGrid.
        drawerGrid.setAdapter(adapter);

        return v;
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Position equals ordinal because the adapter lists Emoticon.values() in the same order.
		// For example, position 0 is SMILE and position 4 is SHOCKED.
		Emoticon emote = Emoticon.values()[position];
		mListener.onEmoticonSelected(emote);
	}

    private class EmoticonAdapter extends BaseAdapter
    {

        private final Emoticon[] EMOTICONS = Emoticon.values();
        private final int padding;

        public EmoticonAdapter(Context context)
        {
            padding = getActivity().getResources().getDimensionPixelSize(R.dimen.small_spacing);
        }

        @Override
        public int getCount()
        {
            return EMOTICONS.length;
        }

        @Override
        public Emoticon getItem(int position)
        {
            return EMOTICONS[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public SquarableImageView getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled views come from newView, so the cast holds.
            SquarableImageView emoteView = (SquarableImageView) (convertView == null ? newView() : convertView);

            // The literal is always a key in EmoticonManager's map, so a drawable comes back
            // scaled with its bounds set.
            Drawable emote = mEmoteMgr
                            .getEmoticonDrawable(getItem(position).Literal, getActivity());
            emoteView.setImageDrawable(emote);
            
            return emoteView;
        }
        
        private SquarableImageView newView() {
            SquarableImageView emoteView = new SquarableImageView(getActivity());
            // Each cell is kept square and padded by small_spacing on all four sides.
            emoteView.setSquareAspect(true);
            emoteView.setPadding(padding, padding, padding, padding);
            return emoteView;
        }
    }
}
