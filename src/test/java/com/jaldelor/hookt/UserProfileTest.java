/*
 * Drives another user's profile screen through the FriendsTestSupport harness. Each test adds an
 * address-book contact and a matching stub-server account, starts into the news feed, and then
 * opens the profile from a friends list or from a bare intent. For a friend, the test checks the
 * status text, the wall (including a post that arrives while the wall is shown), and the photos
 * tab, whose item opens comments for that post. For a suggested non-friend, it checks the
 * placeholder fragments and that the add button sends a request that later reads as pending.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldelor.hookt.activity.CommentActivity;
import com.jaldelor.hookt.activity.FriendsActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.fragment.FakeUserPhotosFragment;
import com.jaldelor.hookt.fragment.FakeWallFragment;
import com.jaldelor.hookt.fragment.FriendsFragment;
import com.jaldelor.hookt.fragment.SuggestedFriendsFragment;
import com.jaldelor.hookt.fragment.UserInfoFragment;
import com.jaldelor.hookt.fragment.UserPhotosFragment;
import com.jaldelor.hookt.fragment.WallFragment;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.Post;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** J15: another user's profile: info, wall and photos for a friend, placeholders for others. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    /**
     * Assigned anew in each test and shut down by tearDown.
     */
    private FriendsTestSupport app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void friendsProfileShowsInfoWallAndPhotos() throws Exception {
        app = new FriendsTestSupport();
        app.addressBook.add("Bob", "+1 212-555-0101", null);
        // The account number matches the digits of Bob's address-book entry.
        final Account bob = app.server.createUser("12125550101");
        app.postPhotoStatus(bob, "At the beach");
        final Activity feed = app.startToNewsFeed();
        // Befriending after the feed has started makes Bob's row appear in FriendsFragment.
        app.befriend(bob);
        final FriendsActivity friends = app.openFriends(feed);

        app.row(app.fragment(friends, FriendsFragment.class).getView(), "Bob").performClick();
        // Waits up to 30000 for the profile to become current, then runs 1000 more so that its
        // fragments can load.
        final UserProfileActivity profile = app.system.runUntil(UserProfileActivity.class, 30000);
        app.system.run(1000);
        assertEquals("At the beach", ((TextView) app.fragment(profile, UserInfoFragment.class).getView().findViewById(R.id.status)).getText().toString());
        // the wall's posts come from a fetch the friendship started, after the profile opens
        app.row(app.fragment(profile, WallFragment.class).getView(), "At the beach");
        // a post that comes in while the wall shows appears on it
        final ListView wall = (ListView) app.fragment(profile, WallFragment.class).getView().findViewById(android.R.id.list);
        // The count is taken before the new post, so the wait below looks for exactly one more
        // row.
        final int shown = wall.getAdapter().getCount();
        final String back = FeedSupport.post(app.server, bob, "Back home");
        // Waits until the new post's row, matched by its id, is in the feed table before watching
        // the wall's adapter.
        FeedSupport.awaitRows(app.system, FeedColumns.CONTENT_URI, 1, "id=?", back);
        FeedSupport.await(app.system, "the new post on the wall", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wall.getAdapter().getCount() == shown + 1;
            }
        });

        // Index 2 is the tab whose fragment is UserPhotosFragment, as the lookup below shows.
        profile.getSupportActionBar().setSelectedNavigationItem(2);
        app.system.run(1000);
        final GridView photos = (GridView) app.fragment(profile, UserPhotosFragment.class).getView().findViewById(android.R.id.list);
        // There is one photo, from the single photo status posted for Bob before the feed started.
        assertEquals(1, photos.getAdapter().getCount());
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        final CommentActivity comments = app.system.runUntil(CommentActivity.class, 30000);
        // The server's first post is that photo status. Its wid must reach CommentActivity as the
        // "wid" extra.
        final Post post = app.server.posts().get(0);
        assertEquals(post.wid, comments.getIntent().getStringExtra("wid"));
    }

    @Test
    public void someoneElsesProfileShowsPlaceholdersAndSendsARequest() throws Exception {
        app = new FriendsTestSupport();
        app.addressBook.add("Carol", "+1 212-555-0102", null);
        final Account carol = app.server.createUser("12125550102");
        app.postPhotoStatus(carol, "At the beach");
        final Activity feed = app.startToNewsFeed();
        // Waits for Carol's user row flagged is_suggested=1, so that her row is listed in
        // SuggestedFriendsFragment.
        app.waitForUser(carol.uid, "is_suggested=1");
        final FriendsActivity friends = app.openFriends(feed);

        app.row(app.fragment(friends, SuggestedFriendsFragment.class).getView(), "Carol").performClick();
        final UserProfileActivity profile = app.system.runUntil(UserProfileActivity.class, 30000);
        app.system.run(1000);
        // A non-friend's profile shows the noyb_profile string where the status would be.
        assertEquals(profile.getString(R.string.noyb_profile),
                ((TextView) app.fragment(profile, UserInfoFragment.class).getView().findViewById(R.id.status)).getText().toString());
        // Looking up FakeWallFragment here, and FakeUserPhotosFragment after the tab switch,
        // checks that placeholders stand in for the wall and the photos.
        app.fragment(profile, FakeWallFragment.class);
        profile.getSupportActionBar().setSelectedNavigationItem(2);
        app.system.run(500);
        app.fragment(profile, FakeUserPhotosFragment.class);

        final View invite = profile.findViewById(R.id.invite_friend);
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.findViewById(R.id.add).performClick();
        app.verify();
        app.system.run(500);

        // Waits for the server to hold the request to Carol before polling for the pending text.
        app.awaitRequest(carol);
        FeedSupport.await(app.system, "the request shown pending", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.getString(R.string.pending_message).equals(((TextView) invite.findViewById(R.id.invite_friend_message)).getText().toString());
            }
        });
    }

    @Test
    public void aProfileOpenedWithoutAUserShowsWithoutTabs() throws Exception {
        app = new FriendsTestSupport();
        app.startToNewsFeed();
        // Launched with no extras naming a user.
        final UserProfileActivity profile = (UserProfileActivity) app.system.launch(
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class));
        app.system.run(500);
        // A profile with no user gets no tabs in its action bar.
        assertEquals(0, profile.getSupportActionBar().getTabCount());
    }
}
