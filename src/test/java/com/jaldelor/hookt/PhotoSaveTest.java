/*
 * Covers saving a photo from the user's own wall. Before each test, the user is signed in to the
 * feed and a profile photo is put on the server. The profile's posts tab is opened and the
 * photo-update row is tapped, which opens PhotoSliderActivity. The test also keeps the public
 * Pictures/Hookt folder it expects the save to use. Both tests pick the save menu item and read
 * the final notification under notification_photo_save: one expects a decodable file in that
 * folder, and the other blocks the folder with a plain file.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import com.jaldelor.hookt.activity.MyProfileActivity;
import com.jaldelor.hookt.activity.PhotoSliderActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.stubserver.StubServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J25: a photo of the own wall, opened full size from the profile's posts and saved to the public
 * Pictures folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoSaveTest {

    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;
    private Activity slider;
    /**
     * The public Pictures/Hookt path where the saved file is looked for.
     */
    private File folder;

    @Before
    public void openThePhotoFullSize() throws Exception {
        server = StubServer.start(7000, 80);
        final Activity feed = FirstStart.toFeed(system);
        // the user set a profile photo elsewhere; it is on the wall and the image server
        final String me = AccountProvider.userId();
        // Uploads the test's JPEG as the user's profile photo, acting as that user on the server.
        server.call(server.account(me), "PUT", "photo/profile/" + me, SignedInStart.jpeg());

        // The feed's options item with id Menu.FIRST + 2 must lead to MyProfileActivity.
        shadowOf(feed).clickMenuItem(Menu.FIRST + 2);
        final Activity profile = system.runUntil(MyProfileActivity.class, 30000);
        // the posts tab
        ((View) SignedInStart.shown(profile, feed.getString(R.string.tab_title_posts)).getParent()).performClick();
        final String update = feed.getString(R.string.profile_photo_updated);
        // The rows come in asynchronously, so the test waits for the row with the update text
        // before tapping its photo.
        FeedSupport.await(system, "the photo update on the posts tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SignedInStart.row(profile, update) != null;
            }
        });
        SignedInStart.row(profile, update).findViewById(R.id.photo).performClick();
        slider = system.runUntil(PhotoSliderActivity.class, 30000);
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Hookt");
    }

    @After
    public void tearDown() {
        // the server first: it lets go of the app's waiting poll, which then ends with the app
        server.stop();
        system.shutdown();
    }

    @Test
    public void theShownPhotoIsSavedToPicturesAndReported() throws Exception {
        shadowOf(slider).clickMenuItem(R.id.menu_save);
        final Notification done = awaitResult();

        final File[] saved = folder.listFiles();
        // Exactly one file, so the folder holds nothing but this save.
        assertEquals(1, saved.length);
        final Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertNotNull(picture);
        // The saved file must decode, and at a width of 64 pixels.
        assertEquals(64, picture.getWidth());
        assertEquals(slider.getString(R.string.save_complete), done.extras.getString(Notification.EXTRA_TITLE));
        // The notification text reports the count of photos saved.
        assertEquals("Saved 1 photo", done.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aPhotoThatCannotBeWrittenIsReportedAsNotSaved() throws Exception {
        // a file stands where the Pictures/Hookt folder would go
        folder.getParentFile().mkdirs();
        // A plain file at the folder's path keeps the folder from being created as a directory.
        folder.createNewFile();

        shadowOf(slider).clickMenuItem(R.id.menu_save);
        final Notification failed = awaitResult();

        assertEquals(slider.getString(R.string.save_failed), failed.extras.getString(Notification.EXTRA_TITLE));
        // The failure text reports how many photos of the total could not be saved.
        assertEquals("Could not save 1 photo of 1", failed.extras.getString(Notification.EXTRA_TEXT));
        // The blocking file is still there and is not a directory.
        assertFalse(folder.isDirectory());
    }

    /** The photo-save notification once it no longer shows progress. */
    private Notification awaitResult() throws Exception {
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        FeedSupport.await(system, "the save notification finished", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final Notification n = shadowOf(manager).getNotification(R.id.notification_photo_save);
                // The result counts as final once FLAG_ONGOING_EVENT (0x2) is cleared. For
                // example, flags 0x2 still means in progress, while 0x0 passes.
                return n != null && (n.flags & Notification.FLAG_ONGOING_EVENT) == 0;
            }
        });
        // Reads the notification again after the wait, to return the final one.
        return shadowOf(manager).getNotification(R.id.notification_photo_save);
    }
}
