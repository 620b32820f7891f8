/*
 * Hosts a CommentFragment: the layout goes to the base constructor, and the fragment's arguments
 * are the intent extras plus the intent's data Uri under "wall_uri". The fragment is added only on
 * first creation, because a restored activity already holds it.
 */
package com.jaldelor.hookt.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktWallPostReactorActivity;
import com.jaldelor.hookt.fragment.CommentFragment;
import com.jaldelor.hookt.notification.NotificationBuilder;

/**
 * Comment UI
 * 
 */
public class CommentActivity extends BaseHooktWallPostReactorActivity {
    /**
     * Extra keys for callers; the shown code forwards every extra to the fragment as is.
     */
    public final static String EXTRA_WALL_ID = "wid";
    public final static String EXTRA_OWNER_ID = "oid";

    /**
     * Constructor
     */
    public CommentActivity() {
        // The layout id is passed to the base class instead of calling setContentView here.
        super(R.layout.activity_comment);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_action_chat);
        actionBar.setTitle(R.string.comment_);

        final FragmentManager fm = getSupportFragmentManager();

        final Intent intent = getIntent();
        Bundle args = intent.getExtras();
        // With no extras, an empty bundle still lets the Uri be attached.
        if (null == args)
            args = new Bundle();

        final Uri wall_uri = intent.getData();
        if (null != wall_uri)
            args.putParcelable("wall_uri", wall_uri);

        // A restored activity already holds its fragment.
        if (null != savedInstanceState)
            return;

        // The fragment is built by class name with the assembled arguments.
        final CommentFragment frag = (CommentFragment) Fragment
                .instantiate(this, CommentFragment.class.getCanonicalName(), args);

        final FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.comment_fragment_container, frag);
        ft.commit();
    }

    @Override
    protected void onResume()
    {
        // Runs before super.onResume, as in ChatActivity.
        NotificationBuilder.notify(this, true);
        super.onResume();
    }

    @Override
    public void onHomeAction()
    {
        super.onHomeAction();
        // After the base Up handling, this activity always finishes.
        finish();
    }

}
