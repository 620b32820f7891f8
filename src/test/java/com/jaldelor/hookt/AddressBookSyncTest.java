/*
 * Checks the address-book sync against the StubServer. The device book holds two contacts, one
 * whose number belongs to a server user. A second server user is not in the book at all. After
 * registration, the matching contact becomes a suggested user with its server id and the other
 * contact is stored without an id. The absent server user never appears locally, and the book's
 * hashes reach the server in a single upload. The second test makes the matching user a friend,
 * removes both contacts, starts a sync from Settings, and expects both rows to be marked removed.
 * It also expects the friendship and the removed hash to be gone from the server.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddressBookSyncTest {

    private BackgroundJobs app;
    private AddressBookProvider book;
    private Account bea;
    private Account dan;

    @After
    public void tearDown() {
        app.shutdown();
    }

    /**
     * The book's numbers are formatted differently from the server's digits, so matching must work
     * through that formatting.
     */
    private void startWithAddressBook() throws Exception {
        app = new BackgroundJobs();
        book = AddressBookProvider.install();
        book.add("Bea Baker", "+1 604 555 0111", null);
        book.add("Cal Cole", "(604) 555-0122", null);
        bea = app.server.createUser("16045550111");
        // This user has no contact in the book, so nothing should link them locally.
        dan = app.server.createUser("16045550199");
        app.register();
    }

    @Test
    public void signInUploadsTheAddressBookAndMatchesComeBackAsSuggestions() throws Exception {
        startWithAddressBook();

        app.awaitRows(UserColumns.CONTENT_URI, "id=? AND name=? AND is_suggested=1", bea.uid, "Bea Baker");
        assertEquals(1, FeedSupport.count(UserColumns.CONTENT_URI, "name=? AND id IS NULL AND is_suggested=0", "Cal Cole"));
        assertEquals(0, FeedSupport.count(UserColumns.CONTENT_URI, "id=?", dan.uid));
        app.await("both hashes uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.me().phonebook.size() == 2;
            }
        });
        assertTrue(app.me().phonebook.contains(bea.hash()));
        // fewer than 99 hashes go out in one request, which replaces the server's copy
        assertEquals(1, app.calls("POST contact/phonebook"));
        assertTrue(app.server.requestLog().contains("POST contact/phonebook"));
    }

    @Test
    public void removedContactsAreDeletedAndNoLongerFriends() throws Exception {
        startWithAddressBook();
        app.awaitRows(UserColumns.CONTENT_URI, "id=? AND is_suggested=1", bea.uid);
        // The hash is read before the removal, since it is needed afterwards to check the server's
        // phonebook.
        final String calHash = FeedSupport.value(UserColumns.CONTENT_URI, "hash", "name=?", "Cal Cole");
        // Bea accepts this user's request; the inbox makes her a friend
        app.server.call(app.me(), "POST", "contact/request", JsonParser.parseString("{\"uid\":[\"" + bea.uid + "\"]}"));
        app.server.call(bea, "DELETE", "contact/request/" + app.me().uid + "?accept=1", null);
        app.awaitRows(UserColumns.CONTENT_URI, "id=? AND is_friend=1", bea.uid);

        book.remove("Bea Baker");
        book.remove("Cal Cole");
        // from the feed's Settings the user asks for an address-book sync
        app.system.current().onBackPressed();
        app.system.runUntil(NewsFeedActivity.class, 30000);
        SettingsSupport.openSettings(app.system);
        SettingsSupport.tapRow(app.system, app.context.getString(R.string.address_book_sync_pref_title));

        // The former friend's row is kept and flagged as removed instead of being deleted.
        app.awaitRows(UserColumns.CONTENT_URI, "id=? AND is_friend=0 AND is_removed=1", bea.uid);
        app.awaitRows(UserColumns.CONTENT_URI, "name=? AND is_removed=1 AND lookup_key IS NULL", "Cal Cole");
        assertTrue(app.me().friends.isEmpty());
        // The removed contact's hash must also have left the server's copy of the phonebook.
        assertFalse(app.me().phonebook.contains(calHash));
    }
}
