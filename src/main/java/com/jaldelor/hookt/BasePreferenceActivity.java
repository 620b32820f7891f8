/*
 * A PreferenceActivity with no window title that shows its own layout and a header with a logo, a
 * separator image and a title text. onCreate sets up the window, the layout and the header, then
 * changes how the preference list draws while it scrolls. setHeaderTitle writes to the title view
 * found in initTitle, so it only works after onCreate.
 */
package com.jaldelor.hookt;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Basically a {@link PreferenceActivity} using the
 * {@link R.layout#base_preference_layout} layout with a custom header.
 *
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

    private ImageView mLogo;

    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform requires this window feature request to come before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_preference_layout);

        initTitle();

        ListView listView = getListView();
        // A cache color hint of 0 is transparent, so the layout background shows through the list
        // while it scrolls.
        listView.setCacheColorHint(0);
        listView.setScrollingCacheEnabled(false);
        listView.setVerticalFadingEdgeEnabled(false);
    }

    /**
     * This must run after setContentView, since it looks up views in that layout and stores mTitle
     * for setHeaderTitle.
     */
    private void initTitle() {
        ViewGroup container = (ViewGroup)findViewById(R.id.custom_title_container);
        container.setBackgroundResource(R.drawable.header_bg_tile);

        ViewGroup headerPrimary = (ViewGroup)container.findViewById(R.id.headerPrimary);
        ViewGroup headerTitleContainer = (ViewGroup)headerPrimary.findViewById(R.id.headerTitleContainer);

        mTitle = (TextView)headerTitleContainer.findViewById(R.id.headerTitleText);

        mLogo = (ImageView)headerTitleContainer.findViewById(R.id.headerTitleImage);
        mLogo.setImageResource(R.drawable.header_logo);
        mLogo.setVisibility(View.VISIBLE);

        mTitle.setVisibility(View.VISIBLE);

        ImageView mSeparator = (ImageView)headerTitleContainer.findViewById(R.id.headerTitleImageTextSeparator);
        mSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * mTitle is null until onCreate has run initTitle.
     */
    protected void setHeaderTitle(int titleResId) {
        mTitle.setText(titleResId);
    }

    protected void setHeaderTitle(String title) {
        mTitle.setText(title);
    }
}
