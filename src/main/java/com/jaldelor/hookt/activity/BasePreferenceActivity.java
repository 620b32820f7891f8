/*
 * Sets up a preference screen without a title bar, using a layout whose custom header shows a
 * logo, a separator and a title. Unlike the other base activities, it has no helper and handles
 * nothing beyond the header and the list's drawing settings. The title can be changed only after
 * onCreate, because initTitle is what fills mTitle.
 */
package com.jaldelor.hookt.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldelor.hookt.R;

public abstract class BasePreferenceActivity extends PreferenceActivity {

	private ImageView mLogo;
	private TextView mTitle;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {      
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    		
        setContentView(R.layout.base_preference_layout);

        // The header views exist only after the layout above is set.
        initTitle();
        
        final ListView list = getListView();        
        // A transparent cache colour hint and no scrolling cache stop the list painting a solid
        // colour over the layout background while it scrolls.
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setScrollingCacheEnabled(false);
        // Turns off the fading shadow at the list's top and bottom edges.
        list.setVerticalFadingEdgeEnabled(false);
    }

    /**
     * The views are found in a fixed chain, from container to primary to title container. If any
     * id is missing from the layout, the next lookup throws a NullPointerException.
     */
    private void initTitle() {

    	ViewGroup rootContainer = (ViewGroup)findViewById(R.id.custom_title_container);
    	rootContainer.setBackgroundResource(R.drawable.header_bg_tile);

    	ViewGroup primary = (ViewGroup)rootContainer.findViewById(R.id.headerPrimary);
    	ViewGroup titleContainer = (ViewGroup)primary.findViewById(R.id.headerTitleContainer);

    	mTitle = (TextView)titleContainer.findViewById(R.id.headerTitleText);
    	mLogo = (ImageView)titleContainer.findViewById(R.id.headerTitleImage);    	
    	
    	mLogo.setImageResource(R.drawable.header_logo);
    	mLogo.setVisibility(View.VISIBLE);  
    	
        mTitle.setVisibility(View.VISIBLE);
        
        ImageView sep = (ImageView)titleContainer.findViewById(R.id.headerTitleImageTextSeparator);    
        sep.setVisibility(View.VISIBLE);
    }
    
    /**
     * Calling this before onCreate fails, because mTitle is still null then.
     */
    protected void setHeaderTitle(int resourceId) {
    	mTitle.setText(resourceId);    	
    }
    
    protected void setHeaderTitle(String title) {
    	mTitle.setText(title);    	
    }
}
