/*
 * Runs the older CommunicationService end to end under Robolectric against a StubServer. Each test
 * first signs a v2 account in through OldSignIn. It then sets the service going with a boot
 * broadcast, the chat screen, a C2DM registration intent, a sign-out intent, or a change made on
 * the server. FeedSupport.await then runs the app until the outcome shows in the server's request
 * log, the session preferences, the old message table, the alarm manager or the notification
 * manager. Every test gets a new server in setUp, and tearDown stops it together with the driver.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.jaldelor.hookt.activity.Conversation;
import com.jaldelor.hookt.activity.NoSoupForYouActivity;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.CommunicationService;
import com.jaldelor.hookt.service.ServiceBroadcastReceiver;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.Message;
import com.jaldelor.hookt.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * The older generation's CommunicationService and what starts it on a phone (boot, its alarms, the
 * old screens, the C2DM host), over API v2 on the stand-in: O7, O10, O11, and the error answers the
 * layer rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class OldServiceTest {

    /**
     * The Robolectric application: it receives the test's broadcasts and hands out the alarm and
     * notification services the helpers read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Not final: the boot test replaces it with a new driver to model a restart. tearDown and
     * await read the field at call time, so they always use whichever driver is current.
     */
    private SystemDriver system = new SystemDriver(null);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server object, so accounts, request logs and queued failures
        // start over.
        server = StubServer.start(7000, 80);
    }

    @After
    public void tearDown() {
        // The server is stopped before the driver shuts down.
        server.stop();
        system.shutdown();
    }

    /**
     * Checks that a boot broadcast brings up the service and syncs, and that the service then
     * syncs again when its period alarm fires.
     */
    @Test
    public void theServiceStartsOnBootAndSyncsAgainOnItsPeriodAlarm() throws Exception {
        OldSignIn.signIn(system, server, "16042531234", "Ann");
        // the phone restarts with the account stored
        system.shutdown();
        // A new driver over the same application context: stored preferences stay, so the app
        // starts again with the account signed in.
        system = new SystemDriver(null);
        // No period alarm is scheduled yet, so the one found later must come from the service that
        // the boot started.
        assertNull(periodAlarm());
        // The baseline is taken before the broadcast, so only syncs after boot count. For example,
        // if signing in logged 1 sync, the wait needs 2.
        final int syncs = syncs();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await("a sync after boot", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return syncs() > syncs;
            }
        });
        // The sync alone is not enough; the driver must also hold a running CommunicationService.
        assertNotNull(system.service(CommunicationService.class));

        // in the background the service syncs on its period alarm
        await("the period alarm", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return periodAlarm() != null;
            }
        });
        // Second baseline, so the next wait only passes on a sync caused by the alarm.
        final int bootSyncs = syncs();
        // triggerAtTime is treated as an elapsed-realtime value. The difference is how long until
        // the alarm fires: an alarm at 900000 with the clock at 300000 advances time by 600000 ms.
        system.passTime(periodAlarm().triggerAtTime - android.os.SystemClock.elapsedRealtime());
        await("a sync on the alarm", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return syncs() > bootSyncs;
            }
        });
    }

    @Test
    public void aMessageFromTheConversationReachesTheOtherUserAndTheReplyComesThroughTheTube() throws Exception {
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        // The second user exists only on the server; it acts through server.callV2, never through
        // this device.
        final Account bob = server.createUserV2("16042539876", null, "Bob");

        // Ann opens a chat with Bob and types a message
        final Activity chat = openChat(bob);
        ((EditText) chat.findViewById(R.id.conversationMessageInput)).setText("hi bob");
        chat.findViewById(R.id.btnSend).performClick();
        // sent() scans the server's messages for one from the signed-in user whose "txt" field
        // equals the typed text.
        await("the message on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sent(me, "hi bob") != null;
            }
        });
        // The conversation id the server assigned. The reply is posted to it, and the local table
        // is searched under the same id.
        final String cid = sent(me, "hi bob").chat;
        // get(0) relies on this chat being the only conversation on the server.
        assertTrue(server.conversations().get(0).users.contains(bob.uid));

        // Ann leaves the chat; Bob answers from his phone and the poll brings it with a notification
        chat.onBackPressed();
        // Lets the back press take effect before the reply is posted.
        system.run(300);
        // The reply goes straight to the server's messages endpoint for that conversation, as the
        // second user.
        server.callV2(bob, "POST", "messages/" + cid, JsonParser.parseString("{\"text\":\"hi ann\"}"));
        await("the reply in the old message table", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored(cid, bob.uid, "hi ann");
            }
        });
        await("the message notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notification(R.integer.notify_message) != null;
            }
        });
        assertTrue(notification(R.integer.notify_message).tickerText.toString().contains("hi ann"));
        // The message must have arrived over a GET on the tube id stored in the session, which is
        // the service's poll path.
        assertTrue(calls("GET /2/tubes/" + session("tube")) > 0);
    }

    @Test
    public void aC2dmRegistrationFromTheHostIsPostedToTheServer() throws Exception {
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");

        // setPackage makes the broadcast explicit to this app, as the C2DM host's registration
        // result would be.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(context.getPackageName()).putExtra("registration_id", "c2dm-id-1"));
        await("the id posted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "c2dm-id-1".equals(server.account(me.uid).pushToken);
            }
        });
        // Posting the id also turns push on for the account on the server.
        assertTrue(server.account(me.uid).pushEnabled);
        assertTrue(calls("POST /2/notifications") > 0);
        // The id is also stored locally.
        assertEquals("c2dm-id-1", SessionPreferences.getC2DMId(context));
    }

    @Test
    public void signingOutDeletesTheTube() throws Exception {
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        // Read before signing out, so the check below does not depend on what the session holds
        // afterwards.
        final String tube = session("tube");

        // what the old screens send to sign out (MyProfile, or the settings' result)
        AppHelper.sendIntentMessageToCommService(context, null, -9);
        await("the tube deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.v2User(me.uid).deletedTubes.contains(tube);
            }
        });
        // The delete must appear in the request log as well as in the server's user record.
        assertTrue(server.requestLog().contains("DELETE /2/tubes/" + tube));
        assertNull(SessionPreferences.getUserId(context));
    }

    @Test
    public void aRevokedKeySignsTheAccountOutWithTheServersNotice() throws Exception {
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        // Waits until a poll has gone out, so the key is revoked while a poll is held.
        await("the poll", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls("GET /2/tubes/") > 0;
            }
        });
        server.revokeApiKey(me.uid);

        // a notice ends the held poll; the next one is refused (401)
        server.pushV2(me.uid, JsonParser.parseString("{\"system\":{\"text\":\"hello\"}}").getAsJsonObject());
        // A refused poll signs the account out locally; the user id becomes null.
        await("the account signed out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionPreferences.getUserId(context) == null;
            }
        });
        // The server's notice shows under the notify_server_service notification id.
        await("the notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notification(R.integer.notify_server_service) != null;
            }
        });
    }

    @Test
    public void theDeprecatedApiReachesTheNoSoupScreenFromTheService() throws Exception {
        OldSignIn.signIn(system, server, "16042531234", "Ann");
        final Account bob = server.createUserV2("16042539876", null, "Bob");
        // The chat is opened so the test can check that the deprecation closes it too.
        final Activity chat = openChat(bob);

        // the held poll is answered 410 with code 214
        server.setV2Deprecated("Get the new app.");
        final NoSoupForYouActivity noSoup = system.runUntil(NoSoupForYouActivity.class, 30000);
        assertEquals("Get the new app.", ((TextView) noSoup.findViewById(android.R.id.message)).getText().toString());
        // Either state is accepted, because the driver may already have destroyed the chat.
        assertTrue(chat.isFinishing() || chat.isDestroyed());
    }

    @Test
    public void aPrematurePollAndALostTubeAreEachFollowedByASyncAndTheNextMessageArrives() throws Exception {
        // the first poll is answered "premature" (403), the next "no such tube" (404)
        server.failNextV2("GET", "tubes/.*", 403, 403);
        server.failNextV2("GET", "tubes/.*", 404, -1);
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        // Two polls are refused, so seeing three poll requests means a third poll went out after
        // both failures. The sync count must include one after each refused poll.
        await("a sync after each failed poll", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return syncs() >= 3 && calls("GET /2/tubes/") >= 3;
            }
        });

        final Account bob = server.createUserV2("16042539876", null, "Bob");
        // The second user opens a conversation whose member list is a JSON array holding the
        // signed-in user's uid; the response carries the new conversationId.
        final String cid = server.callV2(bob, "POST", "conversations", JsonParser.parseString("[\"" + me.uid + "\"]"))
                .getAsJsonObject().get("conversationId").getAsString();
        server.callV2(bob, "POST", "messages/" + cid, JsonParser.parseString("{\"text\":\"still there?\"}"));
        await("the message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stored(cid, bob.uid, "still there?");
            }
        });
        // Exactly 3: a message that arrives over the restored poll must not cause another sync.
        assertEquals(3, syncs());
    }

    // ----- helpers -----

    /** Opens activity/Conversation with the user, as AppHelper.startChat does, and waits until it has loaded. */
    private Activity openChat(Account with) {
        // contactId is a String array of uids, here holding just the one contact.
        final Activity chat = system.launch(new Intent(context, Conversation.class).putExtra("contactId", new String[] {with.uid}));
        await("the chat loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The chat counts as loaded when no dialog exists yet or when the latest dialog
                // has been dismissed.
                final Dialog loading = ShadowDialog.getLatestDialog();
                return loading == null || !loading.isShowing();
            }
        });
        return chat;
    }

    /** How many syncs (GET /2/user, the summary) the stand-in answered. */
    private int syncs() {
        // Counts log entries that start with "GET /2/user?" plus entries exactly equal to "GET
        // /2/user". A plain prefix of "GET /2/user" would also count "GET /2/users/..." calls. For
        // example, ["GET /2/user?since=5", "GET /2/user", "POST /2/users/login"] gives 2.
        return calls("GET /2/user?") + java.util.Collections.frequency(server.requestLog(), "GET /2/user");
    }

    /**
     * Counts request-log entries by prefix. For example, "GET /2/tubes/" matches polls on any
     * tube.
     */
    private int calls(String start) {
        int n = 0;
        for (String call : server.requestLog()) {
            if (call.startsWith(start)) {
                n++;
            }
        }
        return n;
    }

    private String session(String key) {
        return SessionPreferences.getSessionPreferencesHashMap(context).get(key);
    }

    /**
     * Returns the first server message from that sender whose "txt" field equals the text. Returns
     * null if there is none, and the waits rely on that null.
     */
    private Message sent(Account from, String text) {
        for (Message m : server.messages()) {
            if (m.from.equals(from.uid) && m.msg.has("txt") && text.equals(m.msg.get("txt").getAsString())) {
                return m;
            }
        }
        return null;
    }

    /** Whether the old message table holds the text from that sender in that conversation. */
    private boolean stored(String sessionId, String from, String text) {
        // The cursor is closed in the finally block on both the match and no-match paths.
        final Cursor c = IMMessagesDataHelper.getInstance(context).getAllMessages(sessionId, -1);
        try {
            while (c.moveToNext()) {
                // The sender must match exactly; the stored content only has to contain the text.
                if (from.equals(c.getString(c.getColumnIndexOrThrow(IMMessagesDataHelper.MESSAGE_COLUMN_CONTACT_ID)))
                        && c.getString(c.getColumnIndexOrThrow(IMMessagesDataHelper.MESSAGE_COLUMN_CONTENT)).contains(text)) {
                    return true;
                }
            }
            return false;
        } finally {
            c.close();
        }
    }

    private ShadowAlarmManager.ScheduledAlarm periodAlarm() {
        // Picks the scheduled alarm whose PendingIntent's saved intent has the period-check
        // action, or null if none is scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (ServiceBroadcastReceiver.SERVICE_ALARM_INTENT_ACTION_PERIOD_CHECK.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private Notification notification(int id) {
        // The notification most recently posted under that id, or null if none has been posted.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void await(String what, Callable<Boolean> condition) {
        FeedSupport.await(system, what, condition);
    }
}
