/*
 * Drives SMSInviteResultReceiver with the broadcasts the SMS stack sends after each invite SMS,
 * and checks on the stub server which invited accounts have received a friend request. Each test
 * builds its own FriendsTestSupport, creates server accounts for the invited numbers and starts
 * the app to the news feed. It then reports each sent SMS through smsSent and polls the accounts'
 * requestsFrom with FeedSupport.await until the expected requests appear. The second test also
 * checks that a repeated number in one round does not keep the next round from going out.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.jaldelor.hookt.invite.SMSInviteResultReceiver;
import com.jaldelor.hookt.stubserver.Account;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** SMSInviteResultReceiver: once every invite SMS is sent, the numbers' hashes go to the server. */
@RunWith(RobolectricTestRunner.class)
public class SmsInviteResultTest {

    private FriendsTestSupport app;

    @After
    public void tearDown() {
        app.shutdown();
    }

    @Test
    public void sentInvitesSendTheNumbersHashesToTheServer() throws Exception {
        app = new FriendsTestSupport();
        final Account bob = app.server.createUser("12125550101");
        final Account dan = app.server.createUser("12125550199");
        app.startToNewsFeed();
        // The numbers are written as a user types them, while the accounts above hold bare digits;
        // the requests can only reach those accounts if the app matches the two forms.
        final String[] invited = {"+1 212-555-0101", "+1 212-555-0199"};

        smsSent(invited, invited[0], Activity.RESULT_OK);
        app.system.run(500);
        // Only one of the two numbers has a result so far, so half a second of running must not
        // yet have produced the first account's request.
        assertFalse(bob.requestsFrom.containsKey(app.me().uid));
        smsSent(invited, invited[1], Activity.RESULT_OK);
        FeedSupport.await(app.system, "requests by hash", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bob.requestsFrom.containsKey(app.me().uid) && dan.requestsFrom.containsKey(app.me().uid);
            }
        });
    }

    @Test
    public void aNumberInvitedTwiceDoesNotHoldUpTheNextRound() throws Exception {
        app = new FriendsTestSupport();
        final Account bob = app.server.createUser("12125550101");
        final Account dan = app.server.createUser("12125550199");
        final Account eve = app.server.createUser("12125550123");
        app.startToNewsFeed();
        // The third entry repeats the first, so the round holds three results for only two
        // distinct numbers.
        final String[] invited = {"+1 212-555-0101", "+1 212-555-0199", "+1 212-555-0101"};

        smsSent(invited, invited[0], Activity.RESULT_OK);
        smsSent(invited, invited[1], Activity.RESULT_OK);
        smsSent(invited, invited[2], Activity.RESULT_OK);
        FeedSupport.await(app.system, "requests by hash", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bob.requestsFrom.containsKey(app.me().uid) && dan.requestsFrom.containsKey(app.me().uid);
            }
        });
        // A fresh array starts a new round; if the repeated number had left the earlier round
        // open, this single request would not arrive and the await fails.
        final String[] next = {"+1 212-555-0123"};
        smsSent(next, next[0], Activity.RESULT_OK);
        FeedSupport.await(app.system, "the next round's request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return eve.requestsFrom.containsKey(app.me().uid);
            }
        });
    }

    /** The SMS stack's broadcast for one sent invite, with its result code. */
    private void smsSent(String[] invited, String number, int result) {
        final Intent sent = new Intent(SMSInviteResultReceiver.ACTION_SMS_SENT);
        sent.putExtra(SMSInviteResultReceiver.EXTRA_NUMBER_ARRAY, invited);
        sent.putExtra(SMSInviteResultReceiver.EXTRA_NUMBER, number);
        // The result code travels as the ordered broadcast's initial code, which is where the
        // receiver reads whether that SMS was sent.
        app.system.current().sendOrderedBroadcast(sent, null, null, null, result, null, null);
        // One turn of the main looper delivers the broadcast to the receiver before the next call.
        app.system.step();
    }
}
