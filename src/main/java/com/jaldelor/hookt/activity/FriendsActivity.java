/*
 * Shows four friend lists (incoming requests, friends, suggested and pending) as pages of a
 * ViewPager that is driven by action bar tabs, and each tab title carries its list's count.
 * onCreate builds the pager and posts initTabs, which counts rows through the content resolver,
 * adds the tabs through FriendsTabAdapter and picks a starting tab. As the adapter creates or
 * restores each page, assign stores the fragment in a field and makes this activity its loader
 * callback. onCreateLoader then delegates to that fragment, and onLoadFinished and onLoaderReset
 * hand the cursor back to it and re-post the tab title using the fragment's new count. When the
 * requests tab is shown, either by selection or by a load while it is selected, a background task
 * marks unviewed incoming requests as viewed and refreshes notifications.
 */
package com.jaldelor.hookt.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.fragment.CursorLoaderFragment;
import com.jaldelor.hookt.fragment.FriendRequestsFragment;
import com.jaldelor.hookt.fragment.FriendsFragment;
import com.jaldelor.hookt.fragment.PendingFriendsFragment;
import com.jaldelor.hookt.fragment.SuggestedFriendsFragment;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.RequestColumns;
import com.jaldelor.hookt.provider.UserColumns;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public final class FriendsActivity
    extends BaseHooktFragmentActivity
    implements LoaderManager.LoaderCallbacks<Cursor>
{
    private final Log.Tagged LOG = Log.tag( "Friends" );

    /**
     * Optional intent extra holding one of the TAG_ values below; initTabs reads it from the
     * launch intent and onNewIntent reads it from later intents.
     */
    public static final String EXTRA_SELECTED_TAB = "selected_tab";

    /**
     * selectTab maps these tags to tab positions 0 to 3, which must match the order in which
     * initTabs adds the tabs; they are also the keys of mTabMap.
     */
    public static final String TAG_REQUESTS = "requests";
    public static final String TAG_FRIENDS = "friends";
    public static final String TAG_SUGGESTED = "suggested";
    public static final String TAG_PENDING = "pending";

    /**
     * Each page's fragment loads under one of these ids. LOADER_ID_MOBILE has no tab of its own
     * and is routed to the suggested fragment and title along with LOADER_ID_SUGGESTED.
     */
    private final static int LOADER_ID_FRIENDS=1000;
    private final static int LOADER_ID_REQUESTS=1001;
    private final static int LOADER_ID_PENDING=1002;
    private final static int LOADER_ID_SUGGESTED=2002;
    private final static int LOADER_ID_MOBILE=2003;

    /**
     * Filled by prepTab as tabs are added; refreshTabTitle finds tabs here by tag and does nothing
     * for a tag that has not been added.
     */
    private final ArrayHash<String, ActionBar.Tab> mTabMap = new ArrayHash<String, ActionBar.Tab>();

    private ViewPager mPager;
    private ActionBar mActionBar;
    private FriendsTabAdapter mTabsAdapter;

    /**
     * Set only by assign, so each field stays null until the pager has created or restored its
     * page; onCreateLoader and refreshFragment use them without a null check.
     */
    private CursorLoaderFragment mPendingFriendsFragment;
    private CursorLoaderFragment mSuggestedFriendsFragment;
    private CursorLoaderFragment mFriendsFragment;
    private CursorLoaderFragment mFriendrequestsFragment;

    @Override
    protected void onCreate( final Bundle bundle ) {
        super.onCreate( bundle );
        // no, there is no xml layout for this; it's viewpager only
        mPager = new ViewPager( this );
        // FragmentPagerAdapter names its fragments from the container's view id, so the pager
        // needs a fixed id for restored pages to be matched to their positions.
        mPager.setId( R.id.pager );
        setContentView( mPager );

        // prep a tab host

        mActionBar = getSupportActionBar();
        mActionBar.setIcon( R.drawable.ic_action_friends );
        mActionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );

        // Posted through the pager's queue so the tab setup runs on the UI thread after onCreate
        // has returned.
        mPager.post( new Runnable() {
            public void run() {
                initTabs();
            };
        } );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent( final Intent intent )
    {
        final String tab = intent.getStringExtra( EXTRA_SELECTED_TAB );
        // Only switches tabs; the tabs themselves are built once, from the launch intent, in
        // initTabs.
        selectTab( tab );
        super.onNewIntent( intent );
    }

    public void selectTab( final String tab ) {
        // A null or empty tag leaves the selection unchanged, and so does an unknown tag, because
        // no branch matches it.
        if( TextUtils.isEmpty( tab ) )
            return;
        LOG.d( "Selecting '%s' tab", tab );
        if( TAG_REQUESTS.equals( tab ) )
            mActionBar.selectTab( mActionBar.getTabAt( 0 ) );
        else if( TAG_FRIENDS.equals( tab ) )
            mActionBar.selectTab( mActionBar.getTabAt( 1 ) );
        else if( TAG_SUGGESTED.equals( tab ) )
            mActionBar.selectTab( mActionBar.getTabAt( 2 ) );
        else if( TAG_PENDING.equals( tab ) )
            mActionBar.selectTab( mActionBar.getTabAt( 3 ) );
    }

    /**
     * Counts users whose has_outgoing_request column is 1; the cursor is closed in finally even
     * when getCount throws.
     */
    private int getPendingCount( final ContentResolver contentResolver ) {
        final Cursor cursor = Queries.getUsers( contentResolver, null, "has_outgoing_request=?", new String[] {
            String.valueOf( 1 )
        } );

        try {
            return cursor.getCount();
        }
        finally {
            if( cursor != null )
                cursor.close();
        }
    }

    /**
     * Counts rows of the request table, fetching only _id because only the row count is used.
     */
    private int getRequestCount() {
        final Cursor cursor = getContentResolver().query( RequestColumns.CONTENT_URI, new String[] { "_id" }, null, null, null );

        try {
            return cursor.getCount();
        }
        finally {
            if( cursor != null )
                cursor.close();
        }
    }

    /**
     * The counts are read before any tab exists so that each title can be formatted with its
     * count; they are queried on the UI thread.
     */
    private void initTabs()
    {
        final ContentResolver contentResolver = getContentResolver();

        final int requestCount = getRequestCount();
        final int friendsCount = Queries.getHooktFriendsCount( contentResolver );
        final int pendingCount = getPendingCount( contentResolver );
        final int suggestedCount = Queries.getSuggestedFriendsCount( contentResolver );

        mTabsAdapter = new FriendsTabAdapter();

        // Added in the order requests, friends, suggested, pending, which gives the positions 0 to
        // 3 that selectTab assumes.
        mTabsAdapter.addTab( mActionBar.newTab().setText( getString( R.string.tab_title_friend_requests, requestCount ) ),
                             TAG_REQUESTS, FriendRequestsFragment.class, LOADER_ID_REQUESTS );
        mTabsAdapter.addTab( mActionBar.newTab().setText( getString( R.string.tab_title_friends, friendsCount ) ), TAG_FRIENDS,
                             FriendsFragment.class, LOADER_ID_FRIENDS );
        mTabsAdapter.addTab( mActionBar.newTab().setText( getString( R.string.tab_title_suggested, suggestedCount ) ), TAG_SUGGESTED,
                             SuggestedFriendsFragment.class, LOADER_ID_SUGGESTED );
        mTabsAdapter.addTab( mActionBar.newTab().setText( getString( R.string.tab_title_pending_requests, pendingCount ) ), TAG_PENDING,
                             PendingFriendsFragment.class, LOADER_ID_PENDING );

        // if we were asked for a specific tab - do that
        final String selectedTab = getIntent().getStringExtra( EXTRA_SELECTED_TAB );
        // An explicit extra wins; otherwise the first non-empty list is chosen. For example, with
        // no extra, requestCount 0 and friendsCount 3, the friends tab is selected. The pending
        // tab is never chosen by default.
        if( StringUtils.isNotEmpty( selectedTab ) ) {
            selectTab( selectedTab );
        } else {
            if( requestCount != 0 ) {
                // requests
                selectTab( TAG_REQUESTS );
            }
            else if( friendsCount != 0 ) {
                // friends
                selectTab( TAG_FRIENDS );
            }
            else {
                // suggested
                selectTab( TAG_SUGGESTED );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item )
    {
        // The add-friends item opens AddFriendsActivity; every other item goes to the base class.
        switch( item.getItemId() ) {
            case R.id.menu_add_friends:
                startActivity( new Intent( this, AddFriendsActivity.class ) );
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public synchronized boolean onCreateOptionsMenu( final Menu menu )
    {
        getMenuInflater().inflate( R.menu.friends_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    /**
     * Posted so the label changes on the UI thread. Any exception from getCount or from formatting
     * is swallowed, and the title then keeps its old text.
     */
    private void refreshTabTitle( final int stringId,
                                  final String tag,
                                  final Callable<Integer> getCount )
    {
        // update the tab label with the current count on the UI thread
        mPager.post( new Runnable() {
            public void run() {
                try {
                    final ActionBar.Tab tab = mTabMap.get( tag );
                    if( tab == null )
                        return;
                    // The count is read when the runnable runs rather than when it is posted, so
                    // it reflects the fragment after onCursorLoaded has run.
                    final int count = getCount.call();
                    tab.setText( getString( stringId, count ) );
                } catch( final Exception e ) {
                    /*no-op*/
                }
            }
        } );
    }

    /**
     * Called from getItem and instantiateItem as the pager creates or restores each page. It keeps a reference to the fragment and
     * points its loader callback at this activity. The suggested fragment is registered for both
     * of its loader ids, whichever id it was created under. An unknown id throws.
     */
    private CursorLoaderFragment assign( final int id, final Fragment fragment ) {
        switch( id ) {
            case LOADER_ID_FRIENDS:
                mFriendsFragment = (CursorLoaderFragment)fragment;
                mFriendsFragment.setLoaderCallback( id, this );
                return mFriendsFragment;

            case LOADER_ID_REQUESTS:
                mFriendrequestsFragment = (CursorLoaderFragment)fragment;
                mFriendrequestsFragment.setLoaderCallback( id, this );
                return mFriendrequestsFragment;

            case LOADER_ID_PENDING:
                mPendingFriendsFragment = (CursorLoaderFragment)fragment;
                mPendingFriendsFragment.setLoaderCallback( id, this );
                return mPendingFriendsFragment;

            case LOADER_ID_SUGGESTED:
            case LOADER_ID_MOBILE:
                mSuggestedFriendsFragment = (CursorLoaderFragment)fragment;
                // Registering both ids sends the callbacks for either loader to this activity,
                // whichever id the fragment was created under, and onCreateLoader and
                // onLoadFinished route both ids back to this same fragment.
                mSuggestedFriendsFragment.setLoaderCallback( LOADER_ID_SUGGESTED, this );
                mSuggestedFriendsFragment.setLoaderCallback( LOADER_ID_MOBILE, this );
                return mSuggestedFriendsFragment;

            default:
                throw new IllegalArgumentException( "Invalid loader id" );
        }
    }

    /**
     * The bundle is ignored; an id outside the five loader ids returns null.
     */
    public Loader<Cursor> onCreateLoader( final int id, final Bundle bundle ) {
        switch( id ) {
            case LOADER_ID_FRIENDS:
                return mFriendsFragment.createLoader( this, id, null );

            case LOADER_ID_REQUESTS:
                return mFriendrequestsFragment.createLoader( this, id, null );

            case LOADER_ID_PENDING:
                return mPendingFriendsFragment.createLoader( this, id, null );

            case LOADER_ID_SUGGESTED:
            case LOADER_ID_MOBILE:
                return mSuggestedFriendsFragment.createLoader( this, id, null );
        }

        return null;
    }

    public void onLoadFinished( final Loader<Cursor> loader, final Cursor cursor ) {
        final int id = loader.getId();
        LOG.d( "Loader %d finished", id );

        switch( id ) {
            case LOADER_ID_FRIENDS:
                refreshFragment( mFriendsFragment, id, cursor, TAG_FRIENDS, R.string.tab_title_friends );
                break;

            case LOADER_ID_REQUESTS:
                refreshFragment( mFriendrequestsFragment, id, cursor, TAG_REQUESTS, R.string.tab_title_friend_requests );
                // The selected tab's tag is the TabInfo set by prepTab. Fresh request data that
                // arrives while the requests tab is showing is therefore marked as viewed straight
                // away.
                if( TAG_REQUESTS.equals( ((FriendsTabAdapter.TabInfo)mActionBar.getSelectedTab().getTag()).tag ) )
                    markRequestsAsViewed();
                break;

            case LOADER_ID_PENDING:
                refreshFragment( mPendingFriendsFragment, id, cursor, TAG_PENDING, R.string.tab_title_pending_requests );
                break;

            case LOADER_ID_SUGGESTED:
            case LOADER_ID_MOBILE:
                refreshFragment( mSuggestedFriendsFragment, id, cursor, TAG_SUGGESTED, R.string.tab_title_suggested );
                break;

            default:
                break;
        }
    }

    /**
     * Mirrors onLoadFinished, but passes a null cursor to the fragment and then refreshes the
     * title from the fragment's count.
     */
    public void onLoaderReset( final Loader<Cursor> loader ) {
        final int id = loader.getId();
        LOG.d( "Loader %d reset", id );

        switch( id ) {
            case LOADER_ID_FRIENDS:
                refreshFragment( mFriendsFragment, id, null, TAG_FRIENDS, R.string.tab_title_friends );
                break;

            case LOADER_ID_REQUESTS:
                refreshFragment( mFriendrequestsFragment, id, null, TAG_REQUESTS, R.string.tab_title_friend_requests );
                break;

            case LOADER_ID_PENDING:
                refreshFragment( mPendingFriendsFragment, id, null, TAG_PENDING, R.string.tab_title_pending_requests );
                break;

            case LOADER_ID_SUGGESTED:
            case LOADER_ID_MOBILE:
                refreshFragment( mSuggestedFriendsFragment, id, null, TAG_SUGGESTED, R.string.tab_title_suggested );
                break;

            default:
                break;
        }
    }

    /**
     * The cursor goes to the fragment first so that the posted count callable reads the new data;
     * notifyDataSetChanged then lets the pager re-query the adapter.
     */
    private void refreshFragment( final CursorLoaderFragment loaderFragment,
                                  final int id,
                                  final Cursor cursor,
                                  final String tag,
                                  final int labelResId )
    {
        loaderFragment.onCursorLoaded( id, cursor );
        refreshTabTitle( labelResId, tag, new Callable<Integer>() {
            public Integer call() {
                return loaderFragment.getCount();
            }
        } );
        mTabsAdapter.notifyDataSetChanged();
    }

    private void markRequestsAsViewed()
    {
        // Each call starts a new task, so repeated selections or loads can run several tasks.
        new RequestReader().execute();
    }

    /**
     * Runs the query and update off the UI thread and calls the notification builder once there is
     * something to mark.
     */
    private class RequestReader
        extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground( final Void... params )
        {
            final ContentResolver cr = getContentResolver();
            // The same "0" argument serves both the count query and the update, so only rows whose
            // is_incoming_request_viewed is 0 are counted and then set to 1.
            final String[] selection = { String.valueOf( 0 ) };

            Cursor cursor = cr.query( UserColumns.CONTENT_URI,
                                      new String[] { "is_incoming_request_viewed" },
                                      "is_incoming_request_viewed=?",
                                      selection,
                                      null );

            try {
                final int unreadRequestCount = cursor.getCount();
                // With nothing unviewed, the task returns before updating anything or touching
                // notifications.
                if( unreadRequestCount == 0 ) {
                    LOG.d( "No unread requests" );
                    return null;
                }

                LOG.i( "%d unread requests", unreadRequestCount );

                final ContentValues cv = new ContentValues();
                cv.put( "is_incoming_request_viewed", 1 );
                final int updateCount = cr
                    .update( UserColumns.CONTENT_URI, cv, "is_incoming_request_viewed=?", selection );

                // refresh notifications now that the requests are marked as viewed
                NotificationBuilder.notify( getApplicationContext(), true );

                LOG.i( "Marked %d unread requests as read", updateCount );
            }
            finally {
                if( cursor != null )
                    cursor.close();
            }

            return null;
        }
    }

    /**
     * Acts as the pager adapter, the tab listener and the page listener together, which keeps tab
     * and page in step: selecting a tab moves the pager, and swiping selects the matching tab.
     */
    private class FriendsTabAdapter
        extends FragmentPagerAdapter
        implements ActionBar.TabListener, ViewPager.OnPageChangeListener
    {
        /**
         * A tab's index here is its page position and its action bar position.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        private FriendsTabAdapter()
        {
            // Attaches itself to mPager, so it can only be built after onCreate has created the
            // pager.
            super( getSupportFragmentManager() );
            mPager.setAdapter( this );
            mPager.setOnPageChangeListener( this );
        }

        /**
         * Stored as each tab's tag. It does not override equals, so mTabs.indexOf finds the very
         * instance the tab carries.
         */
        private final class TabInfo
        {
            private final Class<?> clazz;
            private final String tag;
            private final int id;

            TabInfo( final Class<?> c, final String tag, final int id )
            {
                this.clazz = c;
                this.tag = tag;
                this.id = id;
            }

            Fragment instantiate()
            {
                // Creates a new fragment from the class name with no arguments.
                return Fragment.instantiate( FriendsActivity.this, clazz.getName(), null );
            }
        }

        private void prepTab( final ActionBar.Tab tab, final Class<?> clazz, final String tabTag, final int id ) {
            final TabInfo info = new TabInfo( clazz, tabTag, id );
            tab.setTag( info );
            tab.setTabListener( this );
            mTabs.add( info );
            mTabMap.put( tabTag, tab );
        }

        public void addTab( final ActionBar.Tab tab,
                            final String tabTag,
                            final Class<?> clazz,
                            final int id )
        {
            prepTab( tab, clazz, tabTag, id );
            LOG.d( "Adding tab %s", tabTag );

            mActionBar.addTab( tab );
            // Lets the pager see the larger getCount before the next tab is added.
            notifyDataSetChanged();

            // Every addTab resets the selection to the first tab, so initTabs applies its chosen
            // tab only after all four tabs are added.
            mActionBar.setSelectedNavigationItem( 0 );
        }

        public void onPageScrollStateChanged( final int state )
        {
            /*no-op*/
        }

        public void onPageScrolled( final int position, final float positionOffset, final int positionOffsetPixels )
        {
            /*no-op*/
        }

        public void onPageSelected( final int position )
        {
            // Mirrors a swipe into the tab bar; this calls onTabSelected, which asks the pager for
            // the page it is already on.
            mActionBar.setSelectedNavigationItem( position );
        }

        public void onTabReselected( final ActionBar.Tab tab,
                                     final FragmentTransaction ft )
        {
            /*no-op*/
        }

        @Override
        public void onTabSelected( final ActionBar.Tab tab, final FragmentTransaction ft )
        {
            final TabInfo info = (TabInfo)(tab.getTag());
            // Also runs when the tab is selected from code, for example by selectTab or by
            // setSelectedNavigationItem in addTab.
            mPager.setCurrentItem( mTabs.indexOf( info ), true );
            LOG.d( "%s tab selected", info.tag );
            // Selecting the requests tab marks its requests as viewed, on every selection.
            if( TAG_REQUESTS.equals( info.tag ) ) {
                markRequestsAsViewed();
            }
        }

        public void onTabUnselected( final ActionBar.Tab tab,
                                     final FragmentTransaction ft )
        {
            /*no-op*/
        }

        @Override
        public Fragment getItem( final int position )
        {
            // FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
            // instantiateItem also wires fragments restored by the fragment manager to the loader callbacks.
            final TabInfo info = mTabs.get( position );
            // The new fragment is registered before it is returned, so its loader callback points
            // here before the page loads.
            return (Fragment) assign( info.id, info.instantiate() );
        }

        @Override
        public Object instantiateItem( final ViewGroup container, final int position )
        {
            final Fragment fragment = (Fragment) super.instantiateItem( container, position );
            // For a fragment that getItem has just made, this repeats the same assignment with the
            // same fragment.
            assign( mTabs.get( position ).id, fragment );
            return fragment;
        }

        @Override
        public int getCount()
        {
            return mTabs.size();
        }
    }
}
