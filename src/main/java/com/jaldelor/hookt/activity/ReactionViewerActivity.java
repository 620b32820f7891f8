/*
 * Hosts a ReactionViewerFragment for the wall Uri passed as intent data, under an action bar with
 * a reactions icon and title. The fragment is added only on first creation, because after
 * recreation the fragment manager restores it. Each resume calls NotificationBuilder.notify with
 * true before the usual onResume work.
 */
package com.jaldelor.hookt.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.fragment.ReactionViewerFragment;
import com.jaldelor.hookt.notification.NotificationBuilder;

public class ReactionViewerActivity extends BaseHooktFragmentActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.drawable.ic_action_emotions);
        getSupportActionBar().setTitle(R.string.reactions_);

        setContentView(R.layout.activity_reaction_viewer);

        final Uri wallUri = getIntent().getData();

        if (savedInstanceState == null) {
            final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            final Bundle args = new Bundle();
            args.putParcelable("wall_uri", wallUri);
            trans.add(R.id.reaction_fragment_container, Fragment.instantiate(this, ReactionViewerFragment.class.getCanonicalName(), args));
            trans.commit();
        }
    }

    @Override
    protected void onResume() {
        NotificationBuilder.notify(this, true);
        super.onResume();
    }

}
