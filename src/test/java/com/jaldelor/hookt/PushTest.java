/*
 * Checks how push registration and incoming pushes drive the app, with Firebase and the
 * push-enabling service run under Robolectric. Tokens and messages are handed straight to a
 * FirebaseService built for the test, and the server's account then shows whether push was enabled
 * and with which token. A push makes the app poll the inbox: app.calls counts those polls by their
 * query text, and the polled message is awaited as a row in the message table. The offline test
 * starts GCMPushEnabler by hand with no active network, then restores a network and broadcasts
 * CONNECTIVITY_ACTION so the app tries again.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaldelor.hookt.gcm.GCMPushEnabler;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.stubserver.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private BackgroundJobs app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void theTokenStartAsksForEnablesPushAndAPushPollsTheInbox() throws Exception {
        app = new BackgroundJobs();
        app.register();
        app.verify("16045550100");
        // FirebaseInstanceId, set up as the process started, was asked for the token at sign-in.
        // Its token sync needs Google Play services, which this device lacks (it logs so); on a
        // phone the sync gets the token and the library hands it to the app's messaging service
        // as a new token, as done here.
        app.await("FirebaseInstanceId asking Play services", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scans everything logged under the FirebaseInstanceId tag, ending the wait as
                // soon as one line reports Play services missing.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseInstanceId")) {
                    if (item.msg.startsWith("Google Play services missing")) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Built and created through Robolectric so that its callbacks can be called directly.
        final FirebaseService firebase = Robolectric.buildService(FirebaseService.class).create().get();

        firebase.onNewToken("token-1");
        // Enabling runs in the background, so the local flag is polled, and the server's account
        // is checked only after it turns true.
        app.await("push enabled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceStore.isPushEnabled(app.context);
            }
        });
        assertTrue(app.me().pushEnabled);
        assertEquals("token-1", app.me().pushToken);

        final Account friend = app.server.createUser("16045550111");
        app.background(friend);
        // The friend's message is on the server before any push arrives, so only a poll can bring
        // it in.
        app.message(friend, "ping");
        // A push of kind msg with no payload.
        firebase.onMessageReceived(BackgroundJobs.push("msg", null));
        app.awaitRows(MessageColumns.CONTENT_URI, "chat=? AND content=?", friend.uid, "ping");
        // Exactly one inbox poll for the one push.
        assertEquals(1, app.calls("bg=1&ol=0"));
    }

    @Test
    public void pushWithAnUnknownKeyPollsAndABrokenPullbackShowsNothing() throws Exception {
        app = new BackgroundJobs();
        final Account friend = app.server.createUser("16045550111");
        app.register();
        app.background(friend);
        final FirebaseService firebase = Robolectric.buildService(FirebaseService.class).create().get();

        app.message(friend, "ping");
        // An nt push that carries only a title.
        firebase.onMessageReceived(BackgroundJobs.push("nt", "{\"nt\":{\"tit\":\"Come back\"}}"));
        // A push under a key the app has no case for.
        firebase.onMessageReceived(BackgroundJobs.push("xyz", null));
        app.awaitRows(MessageColumns.CONTENT_URI, "chat=? AND content=?", friend.uid, "ping");
        // The two pushes together lead to exactly one inbox poll.
        assertEquals(1, app.calls("bg=1&ol=0"));
        // The title-only pullback posted no notification.
        assertNull(app.notification(R.id.notification_pullback));
    }

    @Test
    public void enablingPushThatFailedOfflineIsRetriedWhenTheNetworkReturns() throws Exception {
        app = new BackgroundJobs();
        app.register();
        app.verify("16045550100");
        final ConnectivityManager connectivity = (ConnectivityManager) app.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before it is removed, so the same one can be put back later.
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // offline the request fails at once; the service stops itself on its own thread and is destroyed
        final ServiceController<GCMPushEnabler> enabler = Robolectric.buildService(GCMPushEnabler.class,
                new Intent(GCMPushEnabler.ACTION_ENABLE_PUSH).putExtra(GCMPushEnabler.EXTRA_REG_ID, "token-1")).create().startCommand(0, 1);
        app.await("the failed request handled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(enabler.get()).isStoppedBySelf();
            }
        });
        // destroy() runs onDestroy, which the controller does not do when the service stops
        // itself.
        enabler.destroy();
        // The failed request left push off.
        assertFalse(PreferenceStore.isPushEnabled(app.context));

        // The saved network comes back if there was one; otherwise a connected Wi-Fi network is
        // made up.
        shadowOf(connectivity).setActiveNetworkInfo(online != null ? online
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sends the broadcast a device sends when connectivity changes.
        app.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.await("push enabled once the network is back", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PreferenceStore.isPushEnabled(app.context);
            }
        });
        // The retry carries the same token the failed request did.
        assertEquals("token-1", app.me().pushToken);
    }
}
