package com.jaldelor.hookt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaldelor.hookt.util.EmoteManager;
import com.jaldelor.hookt.util.airGAndroidOS;

/**
 * Responsible for attaching EmoteManager emoticon resources to the EmoticonGrid's respective grid cells
 */
public class EmoticonDialogAdapter extends BaseAdapter 
{
    /**
     * Used only for getCount, so the grid shows numEmotes() cells.
     */
    private EmoteManager mEmoteManager = null;
    private LayoutInflater mLayoutInflater = null;

    private static final int EMOTICON_SIZE = 30;

    public EmoticonDialogAdapter(Context context, EmoteManager emoteManager)
    {
        // With no manager passed in, one is fetched at EMOTICON_SIZE (30).
        mEmoteManager = (emoteManager == null) ? EmoteManager.getInstance(context, EMOTICON_SIZE) : emoteManager;

        // reuse same inflater returned by parent context
        mLayoutInflater = airGAndroidOS.getLayoutInflater(context);
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either create a View manually or inflate 
     * it from an XML layout file. When the View is inflated, the parent View (GridView, ListView...) will apply layout 
     * parameters using layoutParams 
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        RelativeLayout gridItemView;
        if (convertView == null) {  // if it's not recycled, create a new RelativeLayout as the grid item view
            gridItemView = (RelativeLayout)mLayoutInflater.inflate(R.layout.emote_grid_image, null);
        }
        else {                      // re-use the recycled view
            gridItemView = (RelativeLayout)convertView;
        }

        // position indexes RESOURCE_IDS directly, so numEmotes() must not exceed that array's
        // length. A negative id skips setImageResource, so a recycled view keeps the image it
        // already had.
        int resourceId = EmoteManager.RESOURCE_IDS[position];
        if (resourceId >= 0) {
            ImageView imageView = (ImageView)gridItemView.findViewById(R.id.emote_image);
            imageView.setImageResource(resourceId);
        }

        return gridItemView;
    }

    @Override
    public int getCount() {
        return mEmoteManager.numEmotes();
    }

    @Override
    public Object getItem(int position) {
        // Every position has a null item and id 0, so callers must go by position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }    
}
