/*
 * An abstract fragment that inflates the layout given by its subclass, wires the GridView with id
 * grid in that layout to itself for item clicks, and leaves filling the grid and handling clicks
 * to subclasses.
 */
package com.jaldelor.hookt.emotics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.fragment.base.BaseHooktFragment;

/**
 * A base for Emotics type interfaces e.g. Stickers and Emoticons.
 */
abstract class BaseEmoticsDrawer extends BaseHooktFragment implements AdapterView.OnItemClickListener
{
	private final int drawerResourceId;
	protected GridView drawerGrid;
	
	/**
	 * Instantiates a new drawer using the given layout resource
	 */
	protected BaseEmoticsDrawer(final int _drawerResourceId) {
		this.drawerResourceId = _drawerResourceId;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) 
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(drawerResourceId, container, false);
        // The layout must contain a GridView with id grid, or this cast and the next call fail.
        drawerGrid = (GridView) v.findViewById(R.id.grid);
        drawerGrid.setOnItemClickListener(this);
        return v;
    }
}
