package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Intent;

import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.stubserver.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** GCMIntentService: a GCM message, as the GCM host broadcasts it, polls the inbox or shows a pullback. */
@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

    /** The host delivers only to apps holding this permission. */
    private static final String C2D_MESSAGE = "com.jaldelor.hookt.permission.C2D_MESSAGE";

    private BackgroundJobs app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void aGcmMessagePollsTheInboxAndAGcmPullbackShowsItsNotification() throws Exception {
        app = new BackgroundJobs();
        final Account friend = app.server.createUser("16045550111");
        app.register();
        app.background(friend);

        app.message(friend, "ping");
        app.context.sendBroadcast(gcm("msg", null), C2D_MESSAGE);
        app.awaitRows(MessageColumns.CONTENT_URI, "chat=? AND content=?", friend.uid, "ping");
        assertEquals(1, app.calls("bg=1&ol=0"));

        app.context.sendBroadcast(gcm("nt", "{\"nt\":{\"tit\":\"Come back\",\"body\":\"Say hi\"},\"lo\":1}"), C2D_MESSAGE);
        app.await("the pullback notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.notification(R.id.notification_pullback) != null;
            }
        });
        final Notification pullback = app.notification(R.id.notification_pullback);
        assertEquals("Come back", pullback.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, app.calls("bg=1&ol=0"));
    }

    /**
     * The GCM host's broadcast of a message, its data as extras, addressed to the GCM client's
     * receiver: the manifest's Firebase and C2DM receivers take the same action.
     */
    private Intent gcm(String collapseKey, String message) {
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setClassName(app.context, "com.google.android.gcm.GCMBroadcastReceiver");
        intent.putExtra("collapse_key", collapseKey);
        intent.putExtra("from", "1234567890");
        if (message != null) {
            intent.putExtra("message", message);
        }
        return intent;
    }
}
