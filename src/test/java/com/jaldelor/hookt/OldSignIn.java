package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.jaldelor.hookt.activity.SignIn;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The older generation's sign-in (activity/SignIn, through CommunicationService and API v2), as a
 * person types it: for the tests of what needs a signed-in old account.
 */
final class OldSignIn {

    /** The password the stand-in gives the users createUserV2 makes. */
    static final String PASSWORD = "secret";

    private OldSignIn() {
    }

    /**
     * Makes a v2 user with this phone (digits with the country code) on the stand-in, and signs it
     * in on activity/SignIn by its phone; returns it once the sign-in is done: the screen finishes on
     * the service's answer, which comes after the whole session is stored (a screen started before
     * would pause it, and a paused screen drops that answer).
     */
    static Account signIn(SystemDriver system, StubServer server, String phone, String display) throws Exception {
        final Account account = server.createUserV2(phone, null, display);
        final SignIn screen = open(system);
        submit(screen, "+" + phone, PASSWORD);
        FeedSupport.await(system, "the old sign-in of " + account.uid, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals(account.uid, SessionPreferences.getUserId(RuntimeEnvironment.getApplication()));
        return account;
    }

    /** Starts the sign-in screen, as the old start screen does. */
    static SignIn open(SystemDriver system) {
        system.launch(SignIn.class);
        return system.runUntil(SignIn.class, 30000);
    }

    /** Types the id (phone or e-mail) and password into the screen and taps "Sign in". */
    static void submit(Activity screen, String id, String password) {
        ((EditText) screen.findViewById(R.id.signInEditTextFieldId)).setText(id);
        ((EditText) screen.findViewById(R.id.signInEditTextFieldPassword)).setText(password);
        screen.findViewById(R.id.signInButton).performClick();
    }
}
