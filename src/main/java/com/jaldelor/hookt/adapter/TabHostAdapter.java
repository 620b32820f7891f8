package com.jaldelor.hookt.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Ties a TabHost to a ViewPager: each tab is one fragment page. Selecting a tab turns the pager,
 * and swiping the pager selects the tab. The TabHost itself only shows empty views.
 */
public class TabHostAdapter extends FragmentPagerAdapter
implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
	protected final AppCompatActivity mActivity;
	private final TabHost mTabHost;
	private final ViewPager mPager;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	private static final class TabInfo {
		private final Class<?> clazz;
		private final Bundle args;

		TabInfo(final Class<?> clazz, final Bundle args) {
			this.clazz = clazz;
			this.args = args;
		}
	}

	/**
	 * Gives the TabHost a zero-sized view for every tab, since the pager shows the content.
	 */
	private static final class EmptyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		EmptyTabFactory(final Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(final String tag) {
			return new View(mContext);
		}
	}

	/**
	 * The TabHost must be set up already. This adapter becomes the pager's adapter and the
	 * listener of both.
	 */
	public TabHostAdapter(final AppCompatActivity activity, final TabHost tabHost, final ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mTabHost = tabHost;
		mPager = pager;
		mTabHost.setOnTabChangedListener(this);
		mPager.setAdapter(this);
		mPager.setOnPageChangeListener(this);
	}

	/**
	 * The page is added before the tab, because adding the first tab selects it and so turns the
	 * pager to it.
	 */
	public void addTab(final TabHost.TabSpec spec, final Class<?> clazz, final Bundle args) {
		spec.setContent(new EmptyTabFactory(mActivity));
		mTabs.add(new TabInfo(clazz, args));
		notifyDataSetChanged();
		mTabHost.addTab(spec);
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(final int position) {
		final TabInfo info = mTabs.get(position);
		return Fragment.instantiate(mActivity, info.clazz.getName(), info.args);
	}

	@Override
	public void onTabChanged(final String tabId) {
		mPager.setCurrentItem(mTabHost.getCurrentTab());
	}

	@Override
	public void onPageSelected(final int position) {
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		/*no-op*/
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		/*no-op*/
	}
}
