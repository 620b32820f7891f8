/*
 * Posts a status from the news feed's intro card, first with nothing and with too long a text,
 * then with text and a picture, against a StubServer. The two rejected attempts are judged by the
 * server's request log and by the editor still being on top. For the real post, the gallery result
 * is faked with a PNG written to the cache directory, and saving must return to the feed. The
 * server account's profile then has to hold the text and a stored photo, and the friend's pending
 * inbox must carry the post's wid. The local user table and news table must also hold matching
 * rows, which are polled because the app writes them asynchronously.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.jaldelor.hookt.activity.HooktStatusEditActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.feed.FeedType;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** J6: post a status, text and photo. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    /**
     * With a null log the driver prints nothing; its constructor also makes it the running driver
     * that ServiceBinding hands the app's bindService calls to.
     */
    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;

    @After
    public void tearDown() {
        // the server first, so that the app's held poll ends before its process does
        if (server != null) {
            server.stop();
        }
        system.shutdown();
    }

    @Test
    public void statusWithAPhotoFromTheIntroCardIsStoredAndReachesTheFriend() throws Exception {
        server = StubServer.start(7000, 80);
        final NewsFeedActivity feed = FirstStart.toFeed(system);
        final Account friend = FeedSupport.otherUser(server);
        FeedSupport.befriend(system, server, friend);
        // Feed types are stored by enum ordinal, so the intro card's row is found by comparing
        // feed_type with the ordinal as a string.
        FeedSupport.tap(system, feed, FeedSupport.value(FeedColumns.NEWS_CONTENT_URI, "id", "feed_type=?",
                String.valueOf(FeedType.INTRO_STATUS.ordinal())));
        final HooktStatusEditActivity edit = system.runUntil(HooktStatusEditActivity.class, 30000);

        // neither text nor photo: nothing is sent
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        system.run(500);
        assertFalse(server.requestLog().contains("POST status"));
        assertSame(edit, system.current());

        // over the 1000 character limit the keyboard's Done sends nothing either
        final EditText status = (EditText) edit.findViewById(R.id.status);
        // A 1001-char array of '\0' with each replaced by 'a' gives 1001 letters, one over the
        // limit.
        status.setText(new String(new char[1001]).replace('\0', 'a'));
        status.onEditorAction(EditorInfo.IME_ACTION_DONE);
        system.run(500);
        assertFalse(server.requestLog().contains("POST status"));
        assertSame(edit, system.current());

        status.setText("Off to the lake");
        edit.findViewById(R.id.status_photo_button).performClick();
        system.step();
        // the gallery hands back the picture picked
        final ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        final File picture = new File(edit.getCacheDir(), "lake.png");
        // An 8 by 8 image written with the JVM's ImageIO stands as the picked file, and its file
        // Uri is the gallery's result data.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picture is applied asynchronously, so the test waits for the add button to be hidden
        // before saving.
        FeedSupport.await(system, "the picture in place of the add button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.findViewById(R.id.status_photo_button).getVisibility() == View.GONE;
            }
        });
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        system.runUntil(NewsFeedActivity.class, 30000);

        final Account me = server.account(AccountProvider.userId());
        // The profile's "sp" value is the photo id that server.photo looks up and that the local
        // row must hold as status_photo.
        final String sp = me.profile.get("sp").getAsString();
        assertEquals("Off to the lake", me.profile.get("sts").getAsString());
        assertNotNull(server.photo(sp));
        FeedSupport.awaitRows(system, UserColumns.CONTENT_URI, 1, "id=? AND status=? AND status_photo=?", me.uid,
                "Off to the lake", sp);
        // the post goes to the friend's feed, and through the inbox to the own one
        final String wid = FeedSupport.newest(server, me).wid;
        // Items without a wid are skipped, and any one item carrying the post's wid is enough.
        boolean reached = false;
        for (JsonObject item : server.pendingInbox(friend.uid)) {
            reached |= item.has("wid") && wid.equals(item.get("wid").getAsString());
        }
        assertTrue(reached);
        FeedSupport.awaitRows(system, FeedColumns.NEWS_CONTENT_URI, 1, "id=? AND feed_type=?", wid,
                String.valueOf(FeedType.STATUS_UPDATE.ordinal()));
    }
}
