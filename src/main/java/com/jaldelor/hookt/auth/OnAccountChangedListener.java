/*
 * Keeps a process-wide copy of the last account info posted on an Otto bus and, once that account
 * is registered, makes sure a local "me" user row exists for it. initialize registers an instance
 * whose when() handler drops posts equal to the stored copy and null posts. onAccountInfoChanged
 * then swaps in a copy of the new info and inserts or updates the self row. The very first insert
 * also resets the feed with intro items. Startup work runs only when the account moves from not
 * registered to registered.
 */
package com.jaldelor.hookt.auth;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.provider.FeedOperations;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.push.PushProvider;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.server.util.ServerHelpers;
import com.jaldelor.hookt.syncadapter.FriendFinderService;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public final class OnAccountChangedListener {
    /**
     * Static, so every instance compares against one shared snapshot; only onAccountInfoChanged
     * replaces it, so a null post never clears it.
     */
    private static User.AccountInfo accountInfo;

    private final Log.Tagged LOG = Log.tag("AccountChangedListener");
    private final Context appContext;

    private OnAccountChangedListener(@NonNull final Context context) {
        // Only the application context is kept, so the listener outlives any activity that passed
        // itself in.
        appContext = context.getApplicationContext();
    }

    public static void initialize(final Context context, final Bus bus) {
        // The instance is reachable only through the bus, which finds its @Subscribe method by
        // reflection.
        bus.register(new OnAccountChangedListener(context));
    }

    /**
     * Both null gives false, exactly one null gives true, otherwise equals decides; for example
     * stored info and a new equal object gives false.
     */
    private boolean didAccountInfoChange(final User.AccountInfo newAccountInfo) {
        if (accountInfo == null) {
            return newAccountInfo != null;
        }
        if (newAccountInfo == null) {
            return true;
        }

        return !OnAccountChangedListener.accountInfo.equals(newAccountInfo);
    }

    @Subscribe
    public void when(final User.AccountInfo newAccountInfo) {
        if (!didAccountInfoChange(newAccountInfo)) {
            return;
        }

        // A null post after stored info passes the change check but is ignored here, so the
        // snapshot keeps the old account.
        final boolean isLoggedIn = newAccountInfo != null;

        if (isLoggedIn) {
            onAccountInfoChanged(newAccountInfo);
        }
    }

    private static boolean isSignedIn(final User.AccountInfo accountInfo) {
        return accountInfo == null ? false
                : accountInfo.isRegistered();
    }

    private boolean justSignedIn(User.AccountInfo oldAccountInfo) {
        return isSignedIn(accountInfo) && !isSignedIn(oldAccountInfo);
    }

    /**
     * Synchronized so reading the old snapshot and writing the new one cannot interleave between
     * two posts.
     */
    private synchronized void onAccountInfoChanged(@NonNull final User.AccountInfo newAccountInfo) {
        User.AccountInfo oldAccountInfo = accountInfo;
        // a copy: AccountProvider changes the posted info in place (key invalid, recovered)
        accountInfo = ServerHelpers.fromJson(ServerHelpers.toJson(newAccountInfo), User.AccountInfo.class);

        // Unregistered info is still stored as the snapshot, so a later registered post is seen as
        // a fresh sign-in.
        if (!accountInfo.isRegistered()) {
            return;
        }

        final String selfUid = accountInfo.userId();

        final ContentValues values = new ContentValues();
        final ContentResolver cr = appContext.getContentResolver();

        // The same values serve update and insert; the id column is added only for the insert.
        values.put("name", appContext.getString(R.string.me));
        values.put("is_system", 1);
        values.put("since", 0);

        Cursor c = null;
        try {
            c = Queries.getSelfProfile(cr);
            // A null cursor and an empty cursor both count as no self row.
            final boolean selfUserExists = c != null && c.moveToFirst();

            if (selfUserExists) {
                cr.update(UserColumns.CONTENT_URI, values, "id=?", new String[]{selfUid});
            } else {
                values.put("id", selfUid);
                cr.insert(UserColumns.CONTENT_URI, values);

                // Runs only when the self row is first created: old feed items are deleted before
                // the intro items and the suggested-friends message are added.
                FeedOperations.deleteFeedItems(appContext);
                FeedOperations.createIntroFeedItems(appContext);
                FeedOperations.createSuggestedFriendsMessage(appContext);
            }

            if (justSignedIn(oldAccountInfo)) {
                LOG.d("Just signed-in");
                HooktApplication.signedIn();

                PushProvider pp = PushProvider.get(appContext);
                pp.start();

                HooktApplication.getSystemUpdates(appContext);

                // also kick off the async friend finder task
                FriendFinderService.start(appContext);
            }
        } finally {
            // Closes the cursor even when a provider call or startup step throws.
            if (c != null) {
                c.close();
            }
        }
    }
}
