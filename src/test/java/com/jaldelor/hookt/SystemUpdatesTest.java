/*
 * Signs in against the stub server with a viral level and an update payload already set, then
 * waits for the update notification and the stored system values. It then backs out of onboarding
 * so that Start offers the update, and checks that accepting it hands a view intent for the
 * payload's link to another app. The BackgroundJobs harness is kept in a field so that tearDown
 * can shut it down after the test.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;

import com.jaldelor.hookt.activity.Start;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SystemUpdatesTest {

    /**
     * Assigned inside the test rather than in a setup method, and shut down in tearDown.
     */
    private BackgroundJobs app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void signInStoresTheUpdatesAndStartShowsTheForcedUpdate() throws Exception {
        app = new BackgroundJobs();
        // Set before register so that sign-in receives it. The test later expects 2 back from
        // PreferenceStore.
        app.server.setViralLevel(2);
        // The payload's version becomes the notification title "Hookt 9.00.00", its txt the popup
        // message and its url the data of the launched intent.
        app.server.setUpdateInfo(JsonParser.parseString("{\"tit\":\"New Hookt\",\"txt\":\"Please update now\","
                + "\"ok\":\"Update\",\"ccl\":\"Later\",\"url\":\"http://updates.example/hookt.apk\","
                + "\"version\":\"9.00.00\",\"rpt\":0,\"frc\":1}").getAsJsonObject());

        app.register();
        // Polls until a notification with the update id exists, because register does its work in
        // the background.
        app.await("update notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.notification(R.id.notification_update) != null;
            }
        });
        // the notification comes before the invite strings and the token are stored
        FeedSupport.awaitSystemUpdates(app.system);
        assertEquals("Hookt 9.00.00", app.notification(R.id.notification_update).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, PreferenceStore.getViralLevel(app.context));
        assertEquals("1", PreferenceStore.getSysToken(app.context));
        assertEquals("Join me on Hookt: http://download.example/" + app.me().uid, PreferenceStore.getSMSInviteString(app.context).toString());

        // leaving onboarding brings Start back, which offers the update before going home
        app.system.current().onBackPressed();
        // Advances the simulated system by 1000 so that Start resumes and shows its dialog.
        app.system.run(1000);
        assertTrue(app.system.current() instanceof Start);
        final AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Please update now", shadowOf(popup).getMessage().toString());
        assertTrue(popup.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        // With this payload the popup shows only the positive button.
        assertFalse(popup.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One step lets the click's intent reach the record of launches to other apps, where the
        // last entry is the newest.
        app.system.step();
        final Intent update = app.system.otherApps.get(app.system.otherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("http://updates.example/hookt.apk", update.getDataString());
    }
}
