package com.jaldelor.hookt.activity;

import android.content.Intent;
import android.os.Bundle;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.fragment.VerificationOverlayFragment;
import com.jaldelor.hookt.server.api.User;
import com.squareup.otto.Subscribe;

/**
 * Forces a registered but unverified account through verification.
 */
public final class ForceVerifyActivity extends BaseHooktFragmentActivity
{
    /**
     * Bus handler, also called directly from onCreate; verified goes to the news feed, registered
     * but unverified shows the forced verification overlay, otherwise back to start.
     */
    @Subscribe
    public void when(final User.AccountInfo info)
    {
        if (info.isVerified()) {
            // got verified, move along
            finish();
            startActivity(new Intent(this, NewsFeedActivity.class));
        }
        else if (AccountProvider.isRegistered()) {
            VerificationOverlayFragment.start(this, VerificationTrigger.FORCED, false);
        }
        else {
            // account no longer registered. can't continue. go to start.
            finish();
            startActivity(new Intent(this, Start.class));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_verify);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Home and up are off so the user cannot leave except through verification.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        when(AccountProvider.info()); // evaluate who we are and what to do
    }
}
