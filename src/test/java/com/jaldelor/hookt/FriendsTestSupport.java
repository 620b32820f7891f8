package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaldelor.hookt.activity.FriendsActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the friends tests share: the stand-in server, the device's address book and Google
 * account, the app started and registered up to the news feed, and a person's taps on the way.
 */
final class FriendsTestSupport {
    /** The phone number this device's user verifies with. */
    static final String MY_PHONE = "12125550100";

    final SystemDriver system = new SystemDriver(null);
    final StubServer server;
    final AddressBookProvider addressBook = AddressBookProvider.install();

    FriendsTestSupport() throws Exception {
        server = StubServer.start(7000, 80);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new android.accounts.Account("me@example.com", "com.google"));
    }

    void shutdown() {
        system.shutdown();
        server.stop();
    }

    /** Starts the program, leaves the onboarding (if it shows) with Back and waits for the news feed. */
    NewsFeedActivity startToNewsFeed() {
        system.launch(Hookt.class);
        final long end = System.currentTimeMillis() + 30000;
        while (!(system.current() instanceof NewsFeedActivity) && System.currentTimeMillis() < end) {
            if (system.current() instanceof OnboardingWizardActivity) {
                system.current().onBackPressed();
            }
            system.run(100);
        }
        return system.runUntil(NewsFeedActivity.class, 1000);
    }

    /** The news feed's Friends menu item. */
    FriendsActivity openFriends(Activity feed) {
        shadowOf(feed).clickMenuItem(Menu.FIRST + 1);
        final FriendsActivity friends = system.runUntil(FriendsActivity.class, 30000);
        system.run(300);
        return friends;
    }

    /** Runs the app until the stand-in holds the user's friend request to that account. */
    void awaitRequest(final Account to) {
        FeedSupport.await(system, "a request to " + to.uid, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return to.requestsFrom.containsKey(me().uid);
            }
        });
    }

    Account me() {
        return server.account(AccountProvider.userId());
    }

    /** Another user asks this one to be friends, as from their own device. */
    void requestFrom(Account other) throws Exception {
        server.call(other, "POST", "contact/request", JsonParser.parseString("{\"uid\":[\"" + me().uid + "\"]}"));
    }

    /**
     * This user had asked the other to be friends, and the other accepts on their own device; the
     * app hears of it through its inbox.
     */
    void befriend(Account other) throws Exception {
        server.call(me(), "POST", "contact/request", JsonParser.parseString("{\"uid\":[\"" + other.uid + "\"]}"));
        server.call(other, "DELETE", "contact/request/" + me().uid + "?accept=1", null);
        waitForUser(other.uid, "is_friend=1");
    }

    /** Runs the app until it hands other apps a chooser for an intent with this action. */
    Intent awaitChooserFor(String action) {
        final long end = System.currentTimeMillis() + 30000;
        while (chooserFor(action) == null && System.currentTimeMillis() < end) {
            system.run(100);
        }
        return chooserFor(action);
    }

    /** The chooser the app handed to other apps for an intent with this action, or null. */
    Intent chooserFor(String action) {
        for (Intent chooser : system.otherApps) {
            final Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null && action.equals(inner.getAction())) {
                return chooser;
            }
        }
        return null;
    }

    /** The other user posts a status with a photo from their own device (multipart POST status). */
    void postPhotoStatus(Account who, String text) throws Exception {
        final String boundary = "----status";
        final HttpURLConnection http = (HttpURLConnection) new URL(
                "http://" + StubServer.API_HOST + ":" + server.apiPort() + "/3/status").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("ak", who.apiKey);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        final String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"sts\"\r\n\r\n" + text
                + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"sp\"; filename=\"sp.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\nphoto\r\n--" + boundary + "--\r\n";
        http.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    /** The page of the given class on a tabbed screen. */
    <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + SystemDriver.describe(activity));
    }

    /** Runs the app until the stored user row of uid matches the selection, e.g. "is_friend=1". */
    void waitForUser(String uid, String selection) {
        final long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (userCount(uid, selection) > 0) {
                return;
            }
            system.run(100);
        }
        throw new AssertionError("user " + uid + " never matched " + selection);
    }

    static int userCount(String uid, String selection) {
        final Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(UserColumns.CONTENT_URI, null,
                "id=? AND " + selection, new String[] {uid}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** Answers the verification prompt the program shows before a social action. */
    void verify() {
        final Activity top = system.current();
        system.run(300);
        ((EditText) top.findViewById(R.id.phone_number_edit)).setText(MY_PHONE);
        top.findViewById(R.id.verify_button).performClick();
        final long end = System.currentTimeMillis() + 30000;
        while (!AccountProvider.isVerified() && System.currentTimeMillis() < end) {
            system.run(100);
        }
        assertTrue("verified", AccountProvider.isVerified());
        system.run(500);
    }

    /** The add-contact dialog, once it shows the accounts to save to (they load in the background). */
    AlertDialog addContactDialog() {
        FeedSupport.await(system, "the add-contact dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.accounts)).getAdapter() != null;
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The list row under root that shows the text, once the list (loaded in the background) shows it. */
    View row(final View root, final String text) {
        FeedSupport.await(system, "a row showing " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                FeedSupport.pass(system, 20);
                return find(root, text) != null;
            }
        });
        View view = find(root, text);
        while (!(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Runs the app until no row under root shows the text: the list reloads in the background. */
    void awaitGone(final View root, final String text) {
        FeedSupport.await(system, text + " gone from the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                FeedSupport.pass(system, 20);
                return find(root, text) == null;
            }
        });
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
