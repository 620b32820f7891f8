/*
 * Takes a meaction from the feed's card through to sharing it. The test taps the card, steps
 * through the onboarding wizard, and writes a JPEG as the camera would into the file the app
 * named. It crops the photo and waits until the upload leaves one meaction on the server and in
 * the local pack with a share link. It then saves the share preview and checks that the send
 * intent offered through the chooser carries the server's share text and that link.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.jaldelor.hookt.activity.MeactionSharePreviewActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.activity.PhotoCropActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.emotics.MeactionsPack;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;

import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J20: a meaction taken with the front camera from the feed's card, uploaded and shared. */
@RunWith(RobolectricTestRunner.class)
// the meaction step shows the cropped file in an ImageView, which only native graphics decode
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeactionTest {

    /**
     * Null output, as in the other tests that drive the app.
     */
    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;

    @After
    public void tearDown() {
        // the server first: it lets go of the app's waiting poll, which then ends with the app
        server.stop();
        system.shutdown();
    }

    @Test
    public void aSelfieBecomesAMeactionAndIsSharedWithItsLink() throws Exception {
        server = StubServer.start(7000, 80);
        // Makes the package manager report a front camera for this run.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        final NewsFeedActivity feed = FirstStart.toFeed(system);
        // The card may load after the feed shows, so this waits for its title before tapping it.
        FeedSupport.awaitShown(system, feed, feed.getString(R.string.meaction_card_title));
        SignedInStart.tap(SignedInStart.row(feed, feed.getString(R.string.meaction_card_title)));

        // Starts the wizard's first step, then advances to the camera step with the second click.
        system.runUntil(OnboardingWizardActivity.class, 30000).findViewById(android.R.id.button1).performClick();
        system.step();
        final Activity wizard = system.current();
        wizard.findViewById(android.R.id.button1).performClick();
        system.step();
        // the camera takes the selfie into the file the app named
        final Intent camera = SignedInStart.toOtherApp(system, MediaStore.ACTION_IMAGE_CAPTURE);
        // Writes into the Uri the app passed as EXTRA_OUTPUT, as a camera would, before the result
        // is delivered.
        final OutputStream selfie = RuntimeEnvironment.getApplication().getContentResolver()
                .openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        selfie.write(SignedInStart.jpeg());
        selfie.close();
        // Delivers the camera result to the wizard, which then opens the crop screen.
        shadowOf(wizard).receiveResult(camera, Activity.RESULT_OK, null);

        final Activity crop = system.runUntil(PhotoCropActivity.class, 30000);
        FeedSupport.await(system, "the crop's done button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done enables only once the crop screen has loaded the photo.
                return crop.findViewById(R.id.action_done).isEnabled();
            }
        });
        crop.findViewById(R.id.action_done).performClick();
        system.runUntil(OnboardingWizardActivity.class, 30000);
        final View done = wizard.findViewById(android.R.id.button2);
        FeedSupport.await(system, "the meaction uploaded and its share link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the wizard's done button is enabled and a share URL is stored.
                return done.isEnabled() && PreferenceStore.getShareUrl(wizard) != null;
            }
        });
        final Account me = server.account(AccountProvider.userId());
        // Exactly one meaction on the server and one in the local pack: the upload happened once.
        assertEquals(1, me.meactions.size());
        assertEquals(1, MeactionsPack.get(wizard).size());
        // The share link carries the uploaded meaction's id.
        assertTrue(PreferenceStore.getShareUrl(wizard).contains(me.meactions.get(0)));

        // share: the collage, then the link handed to the share sheet
        done.performClick();
        final Activity share = system.runUntil(MeactionSharePreviewActivity.class, 30000);
        FeedSupport.await(system, "the meaction on the share screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return share.findViewById(R.id.status_photo).getVisibility() == View.VISIBLE;
            }
        });
        // Saving the collage ends the preview and returns to the feed, where the share chooser is
        // started.
        shadowOf(share).clickMenuItem(R.id.menu_save);
        system.runUntil(NewsFeedActivity.class, 30000);

        final Intent chooser = SignedInStart.toOtherApp(system, Intent.ACTION_CHOOSER);
        final Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text ends with ": " and the stored link, and the next check makes it start
        // with the server's share text.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(": " + PreferenceStore.getShareUrl(share)));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(me.meactionShareText));
    }
}
