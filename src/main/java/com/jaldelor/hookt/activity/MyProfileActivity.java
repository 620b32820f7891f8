/*
 * Shows the signed-in user's own profile as three swipeable pages (info, posts, photos) kept in
 * step with action-bar tabs. onCreate looks up the pager and action bar and switches the bar to
 * tab navigation before initTabs runs, because the adapter's constructor uses mPager and addTab
 * uses mActionBar. The adapter installs itself on the pager and records one TabInfo per tab in
 * insertion order. Tapping a tab moves the pager to that page, and swiping the pager selects the
 * matching tab. Each page's fragment is built in getItem from its stored class and arguments.
 */
package com.jaldelor.hookt.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktWallPostReactorActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.fragment.MyProfileInfoFragment;
import com.jaldelor.hookt.fragment.UserPhotosFragment;
import com.jaldelor.hookt.fragment.WallFragment;
import com.jaldelor.hookt.model.contact.Contact;

import java.util.ArrayList;

public class MyProfileActivity extends BaseHooktWallPostReactorActivity {
	private final Log.Tagged LOG = Log.tag("MyProfile");

	public static final String EXTRA_USER_ID = "user_id";

	public static final String EXTRA_URI = "uri";

	/**
	 * Tab tags serve as keys in mTabMap and as labels in the debug log.
	 */
	private final static String TAG_INFO = "info";
	private final static String TAG_POSTS = "posts";
	private final static String TAG_PHOTOS = "photos";

	private ViewPager mPager;
	private MyProfileTabAdapter mTabsAdapter;
	private ActionBar mActionBar;

	/**
	 * Filled by prepTab, mapping each tab tag to its action-bar Tab.
	 */
	private final ArrayHash<String, ActionBar.Tab> mTabMap = new ArrayHash<String, ActionBar.Tab>();

	public MyProfileActivity() {
		super(R.layout.activity_my_profile);
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		mPager = (ViewPager) findViewById(R.id.pager);

		mActionBar = getSupportActionBar();
		mActionBar.setIcon(R.drawable.ic_action_profile);
		mActionBar.setTitle(R.string.my_profile_);
		// Tab navigation mode is what makes the tabs added in initTabs appear in the action bar.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		initTabs();
	}

	private void initTabs() {
		// Only the posts tab receives these arguments; the info and photos tabs are given null.
		final Bundle args = new Bundle();
		// The user id is read once, when the tabs are built.
		args.putString(EXTRA_USER_ID, AccountProvider.userId());

		mTabsAdapter = new MyProfileTabAdapter();

		mTabsAdapter.addTab(
				mActionBar.newTab().setText(getString(R.string.tab_title_info)),
				TAG_INFO,
				MyProfileInfoFragment.class,
				null);

		mTabsAdapter.addTab(
				mActionBar.newTab().setText(getString(R.string.tab_title_posts)),
				TAG_POSTS,
				WallFragment.class,
				args);

		mTabsAdapter.addTab(
				mActionBar.newTab().setText(getString(R.string.tab_title_photos)),
				TAG_PHOTOS,
				UserPhotosFragment.class,
				null);
	}

	/**
	 * Handles the interaction between tab selection and scrolling between tabs.
	 */
	private class MyProfileTabAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

		private final ArrayList<TabInfo> mTabs    = new ArrayList<TabInfo>();

		private MyProfileTabAdapter() {
			super(getSupportFragmentManager());

			// The pager asks this adapter for its page count and fragments, and reports swipes
			// back through onPageSelected.
			mPager.setAdapter(this);
			mPager.setOnPageChangeListener(this);
		}

		/**
		 * The TabInfo goes both into the tab's tag and into mTabs, so onTabSelected can turn a tab
		 * back into a pager index. TabInfo does not override equals, so that lookup matches by
		 * identity.
		 */
		private void prepTab( final ActionBar.Tab tab, final String tabTag, final Class<?> clss, final Bundle args) {
			final TabInfo ti = new TabInfo(clss, args, tabTag);
			tab.setTag(ti);
			tab.setTabListener(this);

			mTabs.add(ti);
			mTabMap.put(tabTag, tab);
		}

		public void addTab( final ActionBar.Tab tab, final String tabTag, final Class<?> clss, final Bundle args ) {
			prepTab(tab, tabTag, clss, args);

			LOG.d("Adding tab %s", tabTag);
			mActionBar.addTab(tab);

			// Tells the pager that getCount has grown, so the new page can be shown.
			notifyDataSetChanged();

			// Selection is reset to the first tab after every addition, so the screen opens on the
			// info page.
			mActionBar.setSelectedNavigationItem(0);
		}

		@Override
		public void onPageScrollStateChanged( final int state ) {
		}

		@Override
		public void onPageScrolled( final int position, final float positionOffset, final int positionOffsetPixels ) {
		}

		@Override
		public void onPageSelected( final int position ) {
			// Mirrors a swipe onto the tabs. The resulting onTabSelected asks the pager for the
			// page it is already on.
			mActionBar.setSelectedNavigationItem(position);
		}

		@Override
		public void onTabReselected( final ActionBar.Tab tab, final FragmentTransaction ft ) {
		}

		@Override
		public void onTabSelected( final ActionBar.Tab tab, final FragmentTransaction ft) {
			final TabInfo ti = (TabInfo) tab.getTag();

			// The index in mTabs equals the pager position because pages and tabs are both added
			// in the same order.
			mPager.setCurrentItem(mTabs.indexOf(ti), true);

			LOG.d("%s tab selected", ti.tag);
		}

		@Override
		public void onTabUnselected( final ActionBar.Tab tab, final FragmentTransaction ft ) {
		}

		@Override
		public Fragment getItem( final int position ) {
			final TabInfo ti = mTabs.get(position);
			final Fragment f = ti.instantiate();
			// Fragments that implement ContactObserver get the user's Contact before being
			// returned. It is loaded synchronously through the content resolver each time such a
			// page is instantiated.
			if(f instanceof UserProfileActivity.ContactObserver) {
				final UserProfileActivity.ContactObserver observer = (UserProfileActivity.ContactObserver) f;
				final Contact contact = Contact.load(getContentResolver(), AccountProvider.userId());

				observer.onContactUpdated(contact);

			}

			return f;
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		private final class TabInfo {
			private final Bundle args;
			private final String tag;
			private final Class<?> clss;

			TabInfo(Class<?> _class, Bundle _args, String _tag) {
				clss = _class;
				args = _args;
				tag = _tag;
			}

			Fragment instantiate() {
				// Fragment.instantiate creates the class by name through its public no-argument
				// constructor and attaches args, which may be null.
				return Fragment.instantiate(MyProfileActivity.this, clss.getName(), args);
			}
		}
	}
}
