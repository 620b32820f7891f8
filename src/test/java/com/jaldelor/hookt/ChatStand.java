package com.jaldelor.hookt;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldelor.hookt.activity.ChatActivity;
import com.jaldelor.hookt.activity.ChatListActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.activity.StartChatActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;

import java.util.concurrent.Callable;

/**
 * What the chat tests share: the stand-in server, friends in the device's address book, the
 * program started up to the chats, and a person's taps on the way there.
 */
final class ChatStand {

    /** A 4x4 PNG, as a picture on the device or a friend's upload. */
    static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mOQ63gKRwzEcQB1whixaofVswAAAABJRU5ErkJggg==", 0);

    final SystemDriver system = new SystemDriver(null);
    final StubServer server;
    final AddressBookProvider addressBook = AddressBookProvider.install();
    Account me;

    ChatStand() throws Exception {
        server = StubServer.start(7000, 80);
    }

    void shutdown() {
        system.shutdown();
        server.stop();
    }

    /** A user of the service whom this device has in its address book. */
    Account contact(String name, String phone) {
        final Account other = server.createUser(phone);
        addressBook.add(name, "+" + phone, null);
        return other;
    }

    /**
     * Registers from the program's start, then makes each one a friend as the server does (this
     * user asks, the other accepts), and goes from the news feed's menu to the chats.
     */
    ChatListActivity startWithFriends(final Account... friends) throws Exception {
        system.launch(Hookt.class);
        final Activity onboarding = system.runUntil(OnboardingWizardActivity.class, 30000);
        me = server.account(AccountProvider.userId());
        for (final Account friend : friends) {
            server.call(me, "POST", "contact/request", "{\"uid\":[\"" + friend.uid + "\"]}");
            server.call(friend, "DELETE", "contact/request/" + me.uid + "?accept=1", null);
            waitFor("friend " + friend.uid, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return FeedSupport.count(UserColumns.CONTENT_URI, "id=? AND is_friend=1 AND lookup_key NOT NULL", friend.uid) == 1;
                }
            });
        }
        onboarding.onBackPressed();
        final Activity feed = system.runUntil(NewsFeedActivity.class, 30000);
        shadowOf(feed).clickMenuItem(Menu.FIRST);
        return system.runUntil(ChatListActivity.class, 30000);
    }

    /** From the chat list: New message, a tap on each friend's row, then the action's button. */
    ChatActivity startChat(ChatListActivity list, String... names) throws Exception {
        assertNotNull("start chat in the menu", shadowOf(list).getOptionsMenu().findItem(R.id.menu_start_chat));
        shadowOf(list).clickMenuItem(R.id.menu_start_chat);
        final StartChatActivity start = system.runUntil(StartChatActivity.class, 30000);
        system.run(300);
        final ListView friends = (ListView) start.findViewById(android.R.id.list);
        for (String name : names) {
            final View row = waitForRow(friends, name);
            friends.performItemClick(row, friends.getPositionForView(row), 0);
        }
        start.findViewById(R.id.menu_start_chat).performClick();
        final ChatActivity chat = system.runUntil(ChatActivity.class, 30000);
        system.run(500);
        return chat;
    }

    void waitFor(String what, Callable<Boolean> done) {
        FeedSupport.await(system, what, done);
    }

    /** The row of the list that shows the text, or null. */
    static View row(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits until the list shows a row with the text, and returns that row. */
    View waitForRow(final AbsListView list, final String text) throws Exception {
        waitFor("a row showing " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(list, text) != null;
            }
        });
        return row(list, text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
