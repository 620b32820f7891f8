package com.jaldelor.hookt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.util.EmoteManager;
import com.jaldelor.hookt.util.airGAndroidOS;

/**
 * Data adapter for the emoticon selection dialog.
 * 
 *
 */
public class EmoticonDialogAdapter extends BaseAdapter 
{
	/**
	 * Emoticon size
	 */
	private static final int EMOTICON_SIZE = 30;
	
	/**
	 * Emote manager
	 */
	private EmoteManager mEmoteManager = null;
	
	
	/**
	 * Layout inflater
	 */
	private LayoutInflater mLayoutInflater = null;
	
	
	/**
	 * Constructor.
	 * @param context current context
	 * @param emoteManager Emote manager to use, will use the default pack if this is null
	 */
	public EmoticonDialogAdapter(Context context, EmoteManager emoteManager)
	{
		// A null manager falls back to the shared instance built at EMOTICON_SIZE (30), so callers
		// may pass null for the default pack.
		mEmoteManager = (emoteManager == null) ? EmoteManager.getInstance(context, EMOTICON_SIZE) : emoteManager; 
		mLayoutInflater = airGAndroidOS.getLayoutInflater(context);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	if (convertView == null)
    	{
        	// We don't have a reusable view, so we'll need to create one.
    		convertView = (RelativeLayout) mLayoutInflater.inflate(R.layout.emote_grid_image, null);
    	}
	
    	// Positions index the static RESOURCE_IDS table, not mEmoteManager, so getCount() must
    	// never exceed that table's length.
    	int id = EmoteManager.RESOURCE_IDS[position]; 
        // A negative id leaves the image untouched, so a recycled view keeps whatever image it
        // last showed.
        if (id >= 0)
        {
        	ImageView profileImage = (ImageView) convertView.findViewById(R.id.emote_image);
        	profileImage.setImageResource(id);
        }
    	
    	return convertView;
    }
    
	@Override
    public int getCount() 
	{	
        return mEmoteManager.numEmotes();
    }

    @Override
    public Object getItem(int position) 
    {
        return null;
    }

    @Override
    public long getItemId(int position) 
    {
        return 0;
    }
}
