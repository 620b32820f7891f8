/*
 * Picks one of three screens from two counts read through the content resolver: the chat list when
 * chats exist, a no-chats prompt when there are friends but no chats, and otherwise suggested
 * friends plus a no-friends notice. Each count is queried at most once per instance and cached in
 * a field that starts at -1. The activity acts as LoaderCallbacks for the suggested-friends
 * fragment and routes that fragment's two loader ids back to it. The start-chat menu appears only
 * when there are friends, and request code 100 produces a verification toast.
 */
package com.jaldelor.hookt.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.fragment.ChatListFragment;
import com.jaldelor.hookt.fragment.SuggestedFriendsFragment;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.ui.Toaster;

public class ChatListActivity extends BaseHooktFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int LOADER_ID_CHATS = 1002;

    /**
     * Sentinel for a count that has not been queried yet; a row count is never negative.
     */
    private static final int NUMBER_COUNT_NOT_YET_DEFINED = -1;

    private FrameLayout mSuggestedFriends;
    private ChatListFragment mChatlistFragment;
    private SuggestedFriendsFragment mSuggestedFriendsFragment;

    /**
     * Cached counts; this class never refreshes them once they are set, so later changes don't
     * show until a new instance is created.
     */
    private int mNumberOfFriends;
    private int mNumberOfChats;

    public ChatListActivity()
    {
        mNumberOfFriends = NUMBER_COUNT_NOT_YET_DEFINED;
        mNumberOfChats = NUMBER_COUNT_NOT_YET_DEFINED;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_action_chat);
        actionBar.setTitle(R.string.messages_);
        // The layout is set before the containers are looked up below.
        setContentView(R.layout.activity_chat_list);
        mSuggestedFriends = (FrameLayout) findViewById(R.id.suggested_friends_frag_container);
        View chatListFragmentContainer = findViewById(R.id.chatlist_fragment_container);

        mChatlistFragment = null;
        mSuggestedFriendsFragment = null;

        // For example, 0 chats and 3 friends show the no_chats prompt, while 0 chats and 0 friends
        // show suggested friends.
        int numChats = getNumberOfChats();
        if (numChats > 0) {
            // We have chats, show list
            mChatlistFragment = (ChatListFragment) getSupportFragmentManager().findFragmentById(R.id.chatlist_fragment_container);
            if (mChatlistFragment == null) {
                mChatlistFragment = new ChatListFragment();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.chatlist_fragment_container, mChatlistFragment);
                ft.commit();
            }
            chatListFragmentContainer.setVisibility(View.VISIBLE);
        }
        else {
            int numFriends = getNumberOfFriends();
            if (numFriends > 0) {
                // We have friends, show prompt to chat
                findViewById(R.id.no_chats).setVisibility(View.VISIBLE);
            }
            else {
                // We don't have chats or friends yet
                // Lets show suggested friends
                mSuggestedFriendsFragment = (SuggestedFriendsFragment) getSupportFragmentManager().findFragmentById(R.id.suggested_friends_frag_container);
                boolean isNewSuggestedFragment = mSuggestedFriendsFragment == null;
                if (isNewSuggestedFragment) {
                    mSuggestedFriendsFragment = new SuggestedFriendsFragment();
                }
                // Callbacks are set on new and restored fragments alike, so a restored fragment is
                // pointed at this activity instance.
                mSuggestedFriendsFragment.setLoaderCallback(SuggestedFriendsFragment.LOADER_ID_SUGGESTED, this);
                mSuggestedFriendsFragment.setLoaderCallback(SuggestedFriendsFragment.LOADER_ID_MOBILE, this);

                // Only a newly created fragment is added; a restored one is already in the
                // container.
                if (isNewSuggestedFragment) {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(R.id.suggested_friends_frag_container, mSuggestedFriendsFragment);
                    ft.commit();
                }
                mSuggestedFriends.setVisibility(View.VISIBLE);

                findViewById(R.id.no_friends).setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public synchronized boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // When chats exist, onCreate skipped the friend query, so the first query may happen here;
        // otherwise the cached value is reused.
        int numFriends = getNumberOfFriends();
        if (numFriends > 0) {
            // only inflate if we have friends. otherwise
            // can't start a chat
            getMenuInflater().inflate(R.menu.chatlist_menu, menu);
        }

        // Returns true even without items, so the menu built by the superclass still shows.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_start_chat) {
            // launch start chat activity
            Intent intent = new Intent(this, StartChatActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The count is the number of rows returned with only the name column projected; the cursor is
     * used without a null check.
     */
    private int getNumberOfChats() {
        if (mNumberOfChats != NUMBER_COUNT_NOT_YET_DEFINED)
            return mNumberOfChats;

        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(ChatColumns.CONTENT_URI, new String[] {
            "name"
        },
            null, null, null);
        try {
            mNumberOfChats = cursor.getCount();
            return mNumberOfChats;
        }
        finally {
            // Closing in finally releases the cursor even if getCount throws.
            cursor.close();
        }
    }

    private int getNumberOfFriends() {
        if (mNumberOfFriends != NUMBER_COUNT_NOT_YET_DEFINED)
            return mNumberOfFriends;

        ContentResolver cr = getContentResolver();

        // Counts the rows returned by Queries.getHooktFriends with the lookup_key column.
        Cursor cursor = Queries.getHooktFriends(cr, "lookup_key");
        try {
            mNumberOfFriends = cursor.getCount();
            return mNumberOfFriends;
        }
        finally {
            cursor.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100: verification request code
        if (100 == requestCode) {
            onVerificationResult(resultCode, data);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onVerificationResult(int resultCode, Intent data) {
        // resultCode = 0 when user presses back on the pin activity
        // resultCode = -1 we have validated
        // anything else, something is jacked

        switch (resultCode) {
            case RESULT_OK: {
                // nothing to do
                break;
            }

            case RESULT_CANCELED: {
                Toaster.inform(this, R.string.verification_cancelled);
                break;
            }

            default: {
                // Any code other than OK or canceled is reported as a failed verification.
                Toaster.alert(this, R.string.verification_failed);
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both suggested-friends loader ids are created by the fragment; any other id returns
        // null.
        switch (id) {
            case SuggestedFriendsFragment.LOADER_ID_SUGGESTED:
            case SuggestedFriendsFragment.LOADER_ID_MOBILE:
                return mSuggestedFriendsFragment.createLoader(this, id, args);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Results for other loader ids are ignored.
        switch (loader.getId()) {
            case SuggestedFriendsFragment.LOADER_ID_SUGGESTED:
            case SuggestedFriendsFragment.LOADER_ID_MOBILE:
                mSuggestedFriendsFragment.onCursorLoaded(loader.getId(), cursor);
                return;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case SuggestedFriendsFragment.LOADER_ID_SUGGESTED:
            case SuggestedFriendsFragment.LOADER_ID_MOBILE:
                // A reset passes a null cursor so the fragment is left with no cursor from that
                // loader.
                mSuggestedFriendsFragment.onCursorLoaded(loader.getId(), null);
                return;
        }
    }
}
