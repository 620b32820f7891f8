/*
 * Drives a chat with one friend through ChatStand. A picked gallery photo is written to a file and
 * returned to the chat as the pick result, then uploaded, stored as a picture message and placed
 * in the friend's inbox. A photo uploaded by the friend arrives the same way. Both rows show an
 * image, and tapping one opens the photo slider, which loads both pictures from the server. A pick
 * whose file does not exist triggers a toast, and nothing is sent.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.jaldelor.hookt.activity.ChatActivity;
import com.jaldelor.hookt.activity.PhotoSliderActivity;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/** J17: a photo in a chat, sent from the gallery, received, and opened full size. */
@RunWith(RobolectricTestRunner.class)
public class ChatPhotoTest {

    /**
     * The message type of picture rows; it is concatenated into the selections rather than bound
     * as an argument.
     */
    private static final String PICTURE = "2";

    private ChatStand app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void aPickedPhotoIsSentAndOpensFullSize() throws Exception {
        app = new ChatStand();
        final Account bob = app.contact("Bob Friend", "16045550001");
        final ChatActivity chat = app.startChat(app.startWithFriends(bob), "Bob Friend");

        pick(chat, ChatStand.PNG);
        app.waitFor("the photo message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.server.messages().isEmpty();
            }
        });
        // The server had no messages before the pick, so the first one is the photo just sent.
        final Message mine = app.server.messages().get(0);
        final String photo = mine.msg.get("pho").getAsString();
        assertEquals(bob.uid, mine.chat);
        assertTrue(app.server.photo(photo).length > 0);
        app.waitFor("the picture row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The local row must carry the server's message id, with the photo id as its
                // content.
                return FeedSupport.count(MessageColumns.CONTENT_URI, "id=? AND type=" + PICTURE + " AND content=?", mine.mid, photo) == 1;
            }
        });
        boolean bobGotIt = false;
        for (JsonObject item : app.server.pendingInbox(bob.uid)) {
            // Scans the friend's pending inbox for an item whose msg carries the same photo id;
            // the |= means any one match suffices.
            bobGotIt |= item.has("msg") && photo.equals(item.getAsJsonObject("msg").get("pho").getAsString());
        }
        assertTrue(bobGotIt);

        // The friend uploads a picture straight to the server; the reply's mid identifies the
        // message the app should store.
        final String his = app.server.call(bob, "PUT", "photo/message/user/" + app.me.uid, ChatStand.PNG)
                .getAsJsonObject().get("mid").getAsString();
        app.waitFor("his picture row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FeedSupport.count(MessageColumns.CONTENT_URI, "id=? AND type=" + PICTURE + " AND chat=?", his, bob.uid) == 1;
            }
        });
        final ListView rows = (ListView) chat.findViewById(android.R.id.list);
        app.waitFor("both picture rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Running the app inside the check lets the list lay out new rows between polls.
                app.system.run(100);
                return rows.getChildCount() == 2;
            }
        });
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.message_photo).getVisibility());
        // Taps the second row's photo; the slider is then expected to open on item 1.
        rows.getChildAt(1).findViewById(R.id.message_photo).performClick();

        final PhotoSliderActivity slider = app.system.runUntil(PhotoSliderActivity.class, 30000);
        final ViewPager pager = (ViewPager) slider.findViewById(R.id.pager);
        app.waitFor("both pictures from the image server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Picasso hands its results over in batches after a delay: let the clock move
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                // Waits until the adapter holds both pictures and at least one page view exists
                // before checking drawables.
                if (pager.getAdapter().getCount() != 2 || pager.getChildCount() == 0) {
                    return false;
                }
                for (int i = 0; i < pager.getChildCount(); i++) {
                    // the 4 pixels wide picture, not the 48 pixels placeholder
                    final Drawable shown = ((ImageView) pager.getChildAt(i)).getDrawable();
                    if (shown == null || shown.getIntrinsicWidth() != 4) {
                        return false;
                    }
                }
                return true;
            }
        });
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aPickedPhotoThatCannotBeReadIsNotSentAndTheUserIsAlerted() throws Exception {
        app = new ChatStand();
        final Account bob = app.contact("Bob Friend", "16045550001");
        final ChatActivity chat = app.startChat(app.startWithFriends(bob), "Bob Friend");

        // the gallery's file is gone by the time the chat reads it
        pick(chat, null);
        app.waitFor("the alert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.getString(R.string.error_during_photo_picker).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Gives a late send time to reach the server before asserting that none arrived.
        app.system.run(500);
        assertTrue(app.server.messages().isEmpty());
    }

    /** Sends a picture from the chat's menu and hands it the gallery's file with these bytes, or none. */
    private void pick(ChatActivity chat, byte[] content) throws Exception {
        shadowOf(chat).clickMenuItem(R.id.action_send_picture);
        app.system.run(200);
        // The chat asks for the pick through startActivityForResult, so the request is read back
        // from the shadow and must be ACTION_PICK.
        final ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // With null content the file is never created, so the returned URI points to a file that
        // does not exist.
        final File picked = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "beach.png");
        if (content != null) {
            final FileOutputStream out = new FileOutputStream(picked);
            out.write(content);
            out.close();
        }
        // Delivers RESULT_OK with the file URI, as a gallery app would, straight to the chat.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }
}
