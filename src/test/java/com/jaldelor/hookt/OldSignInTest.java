/*
 * Tests the older sign-in and account-creation screens against a new StubServer for each test.
 * Each test fills and submits the screens through OldSignIn or the views directly. It then checks
 * the server's request log, what SessionPreferences and DevicePreferences hold, and the dialogs
 * Robolectric records. A successful sign-in must store the API token, tube, display name, IM id
 * and the remembered credentials. A wrong password and a registration conflict must leave the user
 * id unset and show the screen's own message. A deprecated API must open NoSoupForYouActivity with
 * the server's text. One test rotates the untouched screen and checks that no error dialog
 * appears.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldelor.hookt.activity.CreateAccount;
import com.jaldelor.hookt.activity.NoSoupForYouActivity;
import com.jaldelor.hookt.activity.SignIn;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;
import com.jaldelor.hookt.stubserver.V2User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * O2 and O13 on the older generation's account screens (activity/SignIn and CreateAccount →
 * CommunicationService → POST /2/users/login or register): a signed-in account is stored, a wrong
 * password (401) and a phone that has an account (409) are refused with the screen's message, and a
 * deprecated API (410 with code 214) leads to the "no soup" screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OldSignInTest {

    /**
     * Created with the test instance, so every test starts with its own driver; tearDown shuts it
     * down.
     */
    private final SystemDriver system = new SystemDriver(null);
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(7000, 80);
    }

    @After
    public void tearDown() {
        server.stop();
        system.shutdown();
    }

    @Test
    public void signingInByPhoneStoresTheAccountAndItsTube() throws Exception {
        final Account me = server.createUserV2("16042531234", null, "Ann");
        final SignIn screen = OldSignIn.open(system);
        ((CheckBox) screen.findViewById(R.id.rememberMeCheckBox)).setChecked(true);
        OldSignIn.submit(screen, "+16042531234", OldSignIn.PASSWORD);
        // the screen finishes on the service's answer, sent once the whole session is stored
        FeedSupport.await(system, "the sign-in done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });

        assertEquals(me.uid, SessionPreferences.getUserId(context));
        // The request log proves the v2 login endpoint was called.
        assertTrue(server.requestLog().contains("POST /2/users/login"));
        final V2User v2 = server.v2User(me.uid);
        // The stored apiToken must be the key the server issued, and the stored tube must be one
        // the server holds for that user.
        assertEquals(me.apiKey, SessionPreferences.getSessionPreferencesHashMap(context).get("apiToken"));
        assertTrue(v2.tubes.contains(SessionPreferences.getSessionPreferencesHashMap(context).get("tube")));
        assertEquals("Ann", SessionPreferences.getUserDisplayName(context));
        // The IM id is the server's hooktId for the user.
        assertEquals(v2.hooktId, SessionPreferences.getUserIMId(context));
        final AccountData remembered = DevicePreferences.getAccountData(context);
        // The phone is remembered as typed, with the leading plus.
        assertEquals("+16042531234", remembered.getPhoneNumber());
        assertEquals(OldSignIn.PASSWORD, remembered.getPassword());
        // the screen is done
        system.run(300);
        // Once the screen has finished, the driver has no current activity left.
        assertNull(system.current());
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheScreensMessage() throws Exception {
        // The account has an e-mail address and no phone, so the e-mail address is the sign-in id
        // here.
        server.createUserV2(null, "bob@mail.example", "Bob");
        final SignIn screen = OldSignIn.open(system);
        OldSignIn.submit(screen, "bob@mail.example", "not-the-secret");

        // Passes only when the latest dialog's message equals the localized cannot_sign_in text
        // exactly.
        awaitDialog(context.getString(R.string.cannot_sign_in));
        assertTrue(server.requestLog().contains("POST /2/users/login"));
        assertNull(SessionPreferences.getUserId(context));
        // A refused sign-in keeps the user on SignIn.
        assertTrue(system.current() instanceof SignIn);
    }

    @Test
    public void turningTheUntouchedScreenShowsNoError() {
        OldSignIn.open(system);
        // recreate must rebuild SignIn, and after 300 ms no alert dialog may be showing.
        assertTrue(system.recreate() instanceof SignIn);
        system.run(300);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Either no alert dialog was ever made, or the latest one is not showing.
        assertTrue(dialog == null || !dialog.isShowing());
    }

    @Test
    public void signingUpWithThePhoneOfAnAccountIsRefusedAsAConflict() throws Exception {
        // The existing account's phone is the same one the registration below types.
        server.createUserV2("16042531234", null, "Ann");
        system.launch(CreateAccount.class);
        final CreateAccount screen = system.runUntil(CreateAccount.class, 30000);
        ((EditText) screen.findViewById(R.id.createAccountEditTextFieldDisplayName)).setText("Ann");
        ((EditText) screen.findViewById(R.id.createAccountEditTextFieldPhoneNumber)).setText("+16042531234");
        screen.findViewById(R.id.createNewAccountButton).performClick();

        // POST /2/users/register is answered 409 with code 203
        awaitDialog(context.getString(R.string.already_member_use_sign_in));
        assertTrue(server.requestLog().contains("POST /2/users/register"));
        // Only the first account exists, so the refused registration created nothing.
        assertEquals(1, server.accounts().size());
        assertNull(SessionPreferences.getUserId(context));
    }

    @Test
    public void aDeprecatedApiShowsTheNoSoupScreenWithTheServersMessage() throws Exception {
        server.createUserV2("16042531234", null, "Ann");
        server.setV2Deprecated("This version is retired.");
        OldSignIn.submit(OldSignIn.open(system), "+16042531234", OldSignIn.PASSWORD);

        // The server's deprecation message is shown as the text of the no-soup screen.
        final NoSoupForYouActivity noSoup = system.runUntil(NoSoupForYouActivity.class, 30000);
        assertEquals("This version is retired.", ((TextView) noSoup.findViewById(android.R.id.message)).getText().toString());
        assertNull(SessionPreferences.getUserId(context));
        // The screen must offer its positive button.
        assertNotNull(noSoup.findViewById(android.R.id.button1));
    }

    /** Runs the app until the dialog on top shows this message. */
    private void awaitDialog(final String message) {
        // Checks only the latest AlertDialog. It must be showing, and its message view must equal
        // the text exactly.
        FeedSupport.await(system, "a dialog saying " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            }
        });
    }
}
