/*
 * Exercises the older account screens and several small screens against a StubServer started
 * before each test and stopped, with the driver, after it. Most tests launch a screen through
 * SystemDriver, type into its EditText fields and click, then assert on three sides: what the
 * server's Account and V2User records hold, what SessionPreferences and DevicePreferences stored,
 * and which dialog, toast or finished state the screen shows. Waits use the private await, which
 * hands a condition to FeedSupport.await; awaitDialog builds on it to find an AlertDialog by its
 * message text. Screens that need a session first sign in through OldSignIn.signIn.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldelor.hookt.activity.BackgroundDataNotificationScreen;
import com.jaldelor.hookt.activity.ChangePasswordScreen;
import com.jaldelor.hookt.activity.CreateAccount;
import com.jaldelor.hookt.activity.ForgotPassword;
import com.jaldelor.hookt.activity.SignIn;
import com.jaldelor.hookt.activity.SplashActivity;
import com.jaldelor.hookt.activity.WebLauncher;
import com.jaldelor.hookt.config.DebugDump;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.model.AccountData;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;
import com.jaldelor.hookt.stubserver.V2User;
import com.jaldelor.hookt.util.LogViewer;
import com.jaldelor.hookt.util.airGLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The older generation's account screens (activity/CreateAccount, ForgotPassword,
 * ChangePasswordScreen, WebLauncher → CommunicationService → API v2 on the stand-in: O1, O3, O4,
 * O12) and its small screens (SplashActivity, BackgroundDataNotificationScreen, DebugDump,
 * LogViewer).
 */
@RunWith(RobolectricTestRunner.class)
public class OldAccountScreensTest {

    private final SystemDriver system = new SystemDriver(null);
    /**
     * The application context, used to read string resources and the preferences the app writes.
     */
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
    public void creatingAnAccountRegistersThePhoneAndNameAndStoresTheSession() throws Exception {
        system.launch(CreateAccount.class);
        // The screen instance used for the clicks is the one runUntil returns.
        final CreateAccount screen = system.runUntil(CreateAccount.class, 30000);
        ((EditText) screen.findViewById(R.id.createAccountEditTextFieldDisplayName)).setText("Cleo");
        ((EditText) screen.findViewById(R.id.createAccountEditTextFieldPhoneNumber)).setText("+16042531234");
        // Registration takes a display name and a number typed in international form with a
        // leading plus.
        screen.findViewById(R.id.createNewAccountButton).performClick();

        // POST /2/users/register; the session is stored, then the screen finds friends and is done
        await("the screen done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done means no activity is left current; the result code is then read from the
                // finished screen's shadow.
                return system.current() == null;
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The server keys the account by the number without its leading plus.
        final Account me = server.accountByPhone("16042531234");
        assertNotNull(me);
        assertEquals(me.uid, SessionPreferences.getUserId(context));
        // The session map must carry the account's apiKey under apiToken, and the stored user id
        // must be the server's uid.
        assertEquals(me.apiKey, SessionPreferences.getSessionPreferencesHashMap(context).get("apiToken"));
        final V2User v2 = server.v2User(me.uid);
        assertEquals("Cleo", v2.display);
        assertEquals("Cleo", SessionPreferences.getUserDisplayName(context));
        assertEquals(v2.hooktId, SessionPreferences.getUserIMId(context));
        // The stored tube only has to be one of the tubes the server lists for the user.
        assertTrue(v2.tubes.contains(SessionPreferences.getSessionPreferencesHashMap(context).get("tube")));
        // the generated password is the one the server holds, kept to sign in again
        final AccountData stored = DevicePreferences.getAccountData(context);
        assertEquals(v2.password, stored.getPassword());
        // Both the device and the server flag the password as generated.
        assertTrue(stored.isAutoPassword());
        assertTrue(v2.autoPassword);
    }

    @Test
    public void forgotPasswordFromSignInSendsTheRecoveryRequestForTheTypedNumber() throws Exception {
        // The account exists on the server before sign-in opens, so the recovery request has a
        // user to match.
        final Account me = server.createUserV2("16042531234", null, "Ann");
        final SignIn signIn = OldSignIn.open(system);
        ((EditText) signIn.findViewById(R.id.signInEditTextFieldId)).setText("+16042531234");
        signIn.findViewById(R.id.signInButtonForgotPassword).performClick();
        final ForgotPassword screen = system.runUntil(ForgotPassword.class, 30000);
        // The number typed on sign-in is carried into the recovery field unchanged.
        assertEquals("+16042531234", ((EditText) screen.findViewById(R.id.forgot_password_edit)).getText().toString());
        screen.findViewById(R.id.forgotPasswordSendLinkButton).performClick();

        // POST /2/users/password with the number as the API takes it
        final AlertDialog sent = awaitDialog(context.getString(R.string.sent_reset_instructions));
        // Exactly one recovery must be recorded for the user on the server.
        assertEquals(1, server.v2User(me.uid).passwordsSent.size());
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Identity, not just type: confirming the dialog must return to the same SignIn instance,
        // so the recovery screen finishes instead of starting a new sign-in.
        assertTrue(system.runUntil(SignIn.class, 30000) == signIn);
    }

    @Test
    public void forgotPasswordRefusesAMalformedEmailBeforeSending() throws Exception {
        system.launch(ForgotPassword.class);
        final ForgotPassword screen = system.runUntil(ForgotPassword.class, 30000);
        final EditText id = (EditText) screen.findViewById(R.id.forgot_password_edit);
        // A value with an at sign but no dot after it leaves the send button disabled.
        id.setText("ann@mail");
        assertFalse(screen.findViewById(R.id.forgotPasswordSendLinkButton).isEnabled());
        // "Done" on the keyboard still asks to send
        id.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The validation dialog is the answer to the editor action instead of a request.
        awaitDialog(context.getString(R.string.user_id_validation));
        system.run(300);
        // toString() turns the whole log into one string, so this fails on any entry containing
        // users/password, not only an exact one.
        assertFalse(server.requestLog().toString().contains("users/password"));
        // The screen stays open after the refusal.
        assertTrue(system.current() instanceof ForgotPassword);
    }

    @Test
    public void changingThePasswordGivesTheServerTheNewOne() throws Exception {
        // signIn returns the server account; its password is OldSignIn.PASSWORD, which is typed
        // below as the current password.
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        system.launch(ChangePasswordScreen.class);
        final ChangePasswordScreen screen = system.runUntil(ChangePasswordScreen.class, 30000);
        typePasswords(screen, OldSignIn.PASSWORD, "brand-new-1", "brand-new-1");
        screen.findViewById(R.id.changePasswordButtonSave).performClick();

        await("the screen done", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return system.current() == null;
            }
        });
        // The server's V2User must now hold exactly the new password.
        assertEquals("brand-new-1", server.v2User(me.uid).password);
        assertEquals(context.getString(R.string.password_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewPasswordThatDoesNotMatchItsConfirmationIsRefused() throws Exception {
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        system.launch(ChangePasswordScreen.class);
        final ChangePasswordScreen screen = system.runUntil(ChangePasswordScreen.class, 30000);
        // New password and confirmation differ only in their last character.
        typePasswords(screen, OldSignIn.PASSWORD, "brand-new-1", "brand-new-2");
        screen.findViewById(R.id.changePasswordButtonSave).performClick();

        awaitDialog(context.getString(R.string.passwords_dont_match));
        system.run(300);
        // contains compares whole entries, so this rules out an entry of exactly that form.
        assertFalse(server.requestLog().contains("POST /2/users/" + me.uid));
        // The server keeps the old password.
        assertEquals(OldSignIn.PASSWORD, server.v2User(me.uid).password);
        // After the mismatch the screen clears the new-password field.
        assertEquals("", ((EditText) screen.findViewById(R.id.changePasswordEditTextFieldNewPassword)).getText().toString());
        assertTrue(system.current() instanceof ChangePasswordScreen);
    }

    @Test
    public void theGamesScreenLoadsTheGamesPageWithTheServersToken() throws Exception {
        final Account me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        system.launch(WebLauncher.class);
        final WebLauncher screen = system.runUntil(WebLauncher.class, 30000);
        // The WebView is read through its shadow, which records the last URL loaded.
        final WebView web = (WebView) screen.findViewById(R.id.webview);

        // POST /2/agames/tokens, then the page with the token
        await("the games page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final String url = shadowOf(web).getLastLoadedUrl();
                // Only a URL starting with the games base counts, so an earlier load of another
                // page keeps the wait going.
                return url != null && url.startsWith(airGConfig.getAirGamesUrl());
            }
        });
        final String token = server.v2User(me.uid).gamesToken;
        assertNotNull(token);
        // The token is appended as the agToken query parameter after hookt=1: with base B and
        // token T the URL is B + "?hookt=1&agToken=" + T.
        assertEquals(airGConfig.getAirGamesUrl() + "?hookt=1&agToken=" + token, shadowOf(web).getLastLoadedUrl());

        // Back on a page without history closes the screen
        assertFalse(web.canGoBack());
        // Back is sent as a down event followed by an up event, the pair a real key press
        // produces.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // With no history to go back to, Back finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSplashScreenReturnsGetStarted() {
        final Activity splash = system.launch(SplashActivity.class);
        splash.findViewById(R.id.splashStart).performClick();

        assertTrue(splash.isFinishing());
        // The start tap finishes the splash with RESULT_OK for whoever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }

    @Test
    public void theBackgroundDataNoticeOpensTheSyncSettings() {
        // as its notification starts it
        system.launch(new Intent(context, BackgroundDataNotificationScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // One step lets the screen show its dialog, which is then taken as the latest dialog.
        system.step();
        final Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.btnEditSettings).performClick();
        system.step();

        // otherApps lists intents sent outside the app in order; its last entry must carry the
        // sync settings action.
        assertEquals(Settings.ACTION_SYNC_SETTINGS, system.otherApps.get(system.otherApps.size() - 1).getAction());
        // The notice closes itself after handing off, leaving no current activity.
        assertNull(system.current());
    }

    @Test
    public void theDebugDumpLogsWhoAndWhatRuns() {
        final Activity dump = system.launch(DebugDump.class);

        // The dump finishes at once after logging.
        assertTrue(dump.isFinishing());
        String logged = null;
        // Keeps the last error-level log entry containing the dump's header, so a later dump
        // replaces an earlier match.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.ERROR && item.msg.contains("Hookt DebugDump")) {
                logged = item.msg;
            }
        }
        assertNotNull(logged);
        // The logged text is passed as the failure message, so a failing assert shows what was
        // logged.
        assertTrue(logged, logged.contains("User Id: <not logged in>"));
        // The server line carries the name of the build type enum constant.
        assertTrue(logged, logged.contains("Server: " + airGConfig.getBuildType().name()));
    }

    @Test
    public void theLogViewerListsTheDebugLogAndTheInternalLog() {
        // One line goes to the timestamped file log and the other to the internal debug file, so
        // the two views can be told apart.
        airGLogger.logToFileWithTimeStamp("first line to the card");
        airGLogger.logToInternalDebugFile(context, "a line kept inside");
        final LogViewer viewer = (LogViewer) system.launch(LogViewer.class);
        final ListView list = viewer.getListView();

        // populateItems makes the shadow list build its item views so they can be searched by
        // text.
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).findIndexOfItemContainingText("first line to the card") >= 0);
        // -1 means no item holds the text: by default only the file log is listed.
        assertEquals(-1, shadowOf(list).findIndexOfItemContainingText("a line kept inside"));

        // The internalLog menu item switches the same list to the internal file; it is populated
        // again before searching.
        shadowOf(viewer).clickMenuItem(R.id.internalLog);
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).findIndexOfItemContainingText("a line kept inside") >= 0);
    }

    /**
     * Fills the current, new and confirmation fields; the screen reads them when saving.
     */
    private static void typePasswords(Activity screen, String current, String next, String confirm) {
        ((EditText) screen.findViewById(R.id.changePasswordEditTextFieldCurrentPassword)).setText(current);
        ((EditText) screen.findViewById(R.id.changePasswordEditTextFieldNewPassword)).setText(next);
        ((EditText) screen.findViewById(R.id.changePasswordEditTextFieldConfirmNewPassword)).setText(confirm);
    }

    /**
     * Routes every wait through FeedSupport.await with this test's driver.
     */
    private void await(String what, Callable<Boolean> condition) {
        FeedSupport.await(system, what, condition);
    }

    /** Runs the app until the dialog on top shows this message; returns it. */
    private AlertDialog awaitDialog(final String message) {
        // Only the latest alert dialog is checked, so an older dialog with the same message does
        // not count; its message view must be a TextView.
        await("a dialog saying " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && message.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            }
        });
        // Fetched again after the wait; it is the dialog that matched unless another alert
        // appeared in between.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
