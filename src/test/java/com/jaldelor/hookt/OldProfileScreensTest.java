/*
 * Drives the older generation's own-profile screens end to end under Robolectric. Each test signs
 * in a fresh account on a local StubServer, opens HomeTab's profile tab, and then taps, types and
 * confirms dialogs as a user would. SystemDriver steps the app and returns the activity of a class
 * once it is in front (runUntil), while await polls a condition until the server, the stored
 * session or a view shows the outcome. A lifecycle Recorder keeps every activity created, so
 * started can find the Start screen after sign-out. setUp runs before each test, and tearDown
 * stops the server and the driver so the next test begins from nothing.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldelor.hookt.activity.AboutPreferences;
import com.jaldelor.hookt.activity.ChangePasswordScreen;
import com.jaldelor.hookt.activity.ChangeStatus;
import com.jaldelor.hookt.activity.EditAccount;
import com.jaldelor.hookt.activity.HomeTab;
import com.jaldelor.hookt.activity.HooktPreferences;
import com.jaldelor.hookt.activity.MyProfile;
import com.jaldelor.hookt.activity.Start;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * O8 and O11 on the older generation's own-profile screens (HomeTab's profile tab, activity/MyProfile,
 * and what it opens: ChangeStatus, EditAccount, the old settings and About), through
 * CommunicationService and API v2 on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Embedded.class, RealTabs.Group.class, RealTabs.Activity.class, RealTabs.Host.class,
        RealTabs.Spec.class, RealTabs.Sandbox.class})
public class OldProfileScreensTest {

    // Shared by every helper and test; besides stepping and launching activities, its otherApps
    // list holds the intents sent outside the app, which the camera test reads.
    private final SystemDriver system = new SystemDriver(null);
    // The Robolectric application, used for string resources, both preference stores and
    // registering the Recorder.
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    // The account that setUp signs in; its uid keys every lookup and request-log check on the
    // server.
    private Account me;
    // Set by openProfileTab; the sign-out checks need it to confirm that the home screen was
    // finished.
    private HomeTab home;
    // The MyProfile activity hosted inside HomeTab's tab; tests read its views again after
    // returning to HomeTab.
    private MyProfile profile;

    /** The activities created since the test began, in order. */
    private final List<Activity> created = new CopyOnWriteArrayList<>();

    // The order matters: the Recorder is registered before sign-in and launch, so started also
    // sees activities created while signing in.
    @Before
    public void setUp() throws Exception {
        // a phone with its storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((Application) context).registerActivityLifecycleCallbacks(new Recorder());
        // A new server for each test, so request logs and account state never carry over between
        // tests.
        server = StubServer.start(7000, 80);
        // Later assertions rely on these values: "Ann" is the name the edit test expects back
        // after a refusal, and "16042531234" is the number the server must keep while a new one
        // awaits confirmation.
        me = OldSignIn.signIn(system, server, "16042531234", "Ann");
        openProfileTab();
    }

    @After
    public void tearDown() {
        // Stops the server before the driver shuts down.
        server.stop();
        system.shutdown();
    }

    // Checks that refused names never reach the server and that an accepted one shows up in three
    // places: the server, the session and the profile view.
    @Test
    public void aNewDisplayNameIsSavedAndAnEmptyOrInvalidOneIsRefused() throws Exception {
        final EditAccount edit = openEditAccount();
        final EditText name = (EditText) edit.findViewById(R.id.display_name);

        // refused on the screen, with its message; nothing goes to the server
        typeAndDone(name, "");
        // An empty name gets the length message, formatted here with "2" and "24" as its bounds.
        assertEquals(context.getString(R.string.display_name_validation_length, "2", "24"), latestDialogMessage());
        // This name has an allowed length, so the only reason to refuse it is the "<" character,
        // which gets the character message instead.
        typeAndDone(name, "Ann <3");
        assertEquals(context.getString(R.string.display_name_validation_chars), latestDialogMessage());
        // After a refusal the field holds the stored name again, not the refused text.
        assertEquals("Ann", name.getText().toString());
        // The request log must hold no profile POST for this uid, which proves the refusals stayed
        // on the screen.
        assertFalse(server.requestLog().contains("POST /2/profiles/" + me.uid));

        typeAndDone(name, "Annie");
        // The save goes through the service asynchronously, so the test polls instead of asserting
        // at once.
        await("the name on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Annie".equals(server.v2User(me.uid).display);
            }
        });
        await("the screen's notice", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getString(R.string.display_name_updated).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("Annie", SessionPreferences.getUserDisplayName(context));

        // back on the profile tab, which shows it
        edit.onBackPressed();
        // Waiting for HomeTab brings the profile tab back in front before its name view is read.
        system.runUntil(HomeTab.class, 30000);
        assertEquals("Annie", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void aNewStatusIsConfirmedSavedAndShownOnTheProfile() throws Exception {
        // Tapping the status row opens ChangeStatus as a separate activity.
        profile.findViewById(R.id.status_row).performClick();
        final ChangeStatus status = system.runUntil(ChangeStatus.class, 30000);
        ((EditText) status.findViewById(R.id.editStatus)).setText("at the beach");
        status.findViewById(R.id.btnSave).performClick();

        // the first status asks to confirm
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The warning appears before anything is saved; the server is only updated after the
        // positive button is tapped.
        assertEquals(context.getString(R.string.status_warning), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming returns to HomeTab; the status is then checked on the server, in the session
        // and on the profile view.
        system.runUntil(HomeTab.class, 30000);
        assertEquals("at the beach", server.v2User(me.uid).statusText);
        assertEquals("at the beach", SessionPreferences.getUserStatus(context).getText());
        assertEquals("at the beach", ((TextView) profile.findViewById(R.id.status)).getText().toString());
    }

    // The photo flow takes several rounds between the profile, a chooser sent to another app, the
    // file it writes and the upload; each one is stepped or awaited in order.
    @Test
    public void aPhotoFromTheCameraIsUploadedAndShown() throws Exception {
        // the phone has a camera: the photo tap offers it
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Because the camera feature was reported first, this tap shows a choice dialog, whose
        // item 0 is taken to be the camera.
        profile.findViewById(R.id.user_photo).performClick();
        final AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(choice).clickOnItem(0);
        // One step lets the activity send its chooser intent, which SystemDriver records in
        // otherApps.
        system.step();

        // the camera app writes its photo where it was asked to, and answers OK without data
        final Intent chooser = system.otherApps.get(system.otherApps.size() - 1);
        // The chooser carries the real request as EXTRA_INTENT; the capture action proves the
        // camera option was picked.
        final Intent capture = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app chose this output path, and the test writes JPEG bytes there as the camera
        // would.
        final Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        final FileOutputStream out = new FileOutputStream(new File(output.getPath()));
        out.write(SignedInStart.jpeg());
        out.close();
        // The result has no data intent, so the app must find the photo through the path it chose
        // and not in the reply.
        backFromOtherApp(chooser, Activity.RESULT_OK, null);

        await("the photo on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The upload counts as done when the account's profile JSON on the server gains a
                // "pid" member.
                return server.account(me.uid).profile.has("pid");
            }
        });
        final String pid = server.account(me.uid).profile.get("pid").getAsString();
        // That pid must name a photo the server actually stored.
        assertNotNull(server.photo(pid));
        await("the photo shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The upload button becoming visible is the sign this test uses for the photo
                // being shown.
                return profile.findViewById(R.id.user_photo_upload_btn).getVisibility() == View.VISIBLE;
            }
        });
        // The stored photo URI is a file URI, and it must point to a file that exists on the
        // device.
        assertTrue(new File(java.net.URI.create(SessionPreferences.getUserProfilePhotoUri(context))).exists());
    }

    @Test
    public void aNewEmailAndPhoneNumberWaitForConfirmation() throws Exception {
        // An email and a phone number go through the same steps: type, Done, OK on the verify
        // dialog, then await the pending value on the server.
        final EditAccount edit = openEditAccount();
        final EditText email = (EditText) edit.findViewById(R.id.email_address);
        typeAndDone(email, "ann@mail.example");
        okOn(R.string.verify_email_follow_link);
        await("the e-mail asked for", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "ann@mail.example".equals(server.v2User(me.uid).pendingEmail);
            }
        });
        final EditText phone = (EditText) edit.findViewById(R.id.phone_number);
        // Typed with "+" and spaces; the server's pending value is digits only ("16045550199"),
        // while the session keeps "+16045550199", as the later asserts check.
        typeAndDone(phone, "+1 604 555 0199");
        okOn(R.string.verify_phone_follow_sms_link);
        await("the number asked for", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "16045550199".equals(server.v2User(me.uid).pendingPhone);
            }
        });

        // both wait: the fields can't be changed again meanwhile, the server keeps the old ones
        await("the fields locked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !email.isEnabled() && !phone.isEnabled();
            }
        });
        // While changes are pending, the server's confirmed email stays null and its phone stays
        // the sign-in number.
        assertNull(server.v2User(me.uid).email);
        assertEquals("16042531234", server.account(me.uid).phone);
        // The session already holds the new values even though the server has not confirmed them.
        assertEquals("ann@mail.example", SessionPreferences.getUserEmail(context));
        assertEquals("+16045550199", SessionPreferences.getUserPhoneNumber(context));

        // confirmed: the server tells the app, which reads its details again
        server.confirmV2Update(me.uid);
        // A GET of this user's details is the sign that the app reacted to the confirmation.
        await("the details read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requestLog().contains("GET /2/user/" + me.uid);
            }
        });
        // Runs the driver a little further so the reply to that GET is applied before the session
        // is read.
        system.run(1000);
        assertEquals(me.uid, SessionPreferences.getUserId(context));
        assertEquals("ann@mail.example", SessionPreferences.getUserEmail(context));
    }

    @Test
    public void resettingTheHooktIdGivesANewOneShownOnTheProfile() throws Exception {
        // Taken before the reset so the test can tell when the server has issued a different id.
        final String old = server.v2User(me.uid).hooktId;
        final EditAccount edit = openEditAccount();
        edit.findViewById(R.id.reset_hooktid_button).performClick();
        okOn(R.string.reset_hookt_id_warning);
        await("a new id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !old.equals(server.v2User(me.uid).hooktId);
            }
        });
        final String renewed = server.v2User(me.uid).hooktId;
        await("the new id stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The app stores the new id in the session as its IM id.
                return renewed.equals(SessionPreferences.getUserIMId(context));
            }
        });

        edit.onBackPressed();
        system.runUntil(HomeTab.class, 30000);
        // After going back, the profile tab's id view must show the renewed value.
        assertEquals(renewed, ((TextView) profile.findViewById(R.id.hookt_id)).getText().toString());
    }

    @Test
    public void signingOutFromTheProfileDeletesTheTubeClearsTheAccountAndGoesBackToTheStart() throws Exception {
        // The tube is read before sign-out, because sign-out clears the session it comes from.
        final String tube = SessionPreferences.getSessionPreferencesHashMap(context).get("tube");
        profile.findViewById(R.id.sign_out).performClick();
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.sign_out_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSignedOut(tube);
    }

    @Test
    public void anAccountWithAGeneratedPasswordCreatesOneBeforeSigningOut() throws Exception {
        // the account as CreateAccount leaves it: the password the app generated, kept on the phone
        DevicePreferences.setAccountData(context, "+16042531234", null, OldSignIn.PASSWORD, true);
        // With the account data set as above, the sign-out tap below opens a password screen
        // instead of the confirmation dialog.
        final String tube = SessionPreferences.getSessionPreferencesHashMap(context).get("tube");
        profile.findViewById(R.id.sign_out).performClick();

        final ChangePasswordScreen create = system.runUntil(ChangePasswordScreen.class, 30000);
        // The header shows the "create password" title, which tells this screen apart from an
        // ordinary password change.
        assertEquals(context.getString(R.string.create_password), ((TextView) create.findViewById(R.id.headerTitleText)).getText().toString());
        ((EditText) create.findViewById(R.id.changePasswordEditTextFieldNewPassword)).setText("brand-new-1");
        ((EditText) create.findViewById(R.id.changePasswordEditTextFieldConfirmNewPassword)).setText("brand-new-1");
        create.findViewById(R.id.changePasswordButtonSave).performClick();

        // created: back on the profile, which asks to sign out
        system.runUntil(HomeTab.class, 30000);
        // The password chosen here must have replaced the one on the server.
        assertEquals("brand-new-1", server.v2User(me.uid).password);
        // Only after the password has been created does the profile show the usual sign-out
        // confirmation.
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.sign_out_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSignedOut(tube);
    }

    /** The tube deleted on the stand-in, the stored session cleared and the start screen shown, as AppHelper hands over. */
    private void awaitSignedOut(final String tube) {
        // Waits in order: first the server records the tube as deleted, then the Start activity is
        // created.
        await("the tube deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.v2User(me.uid).deletedTubes.contains(tube);
            }
        });
        await("the start screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return started(Start.class) != null;
            }
        });
        // The default here is true, so the assert passes only when Start received "authError"
        // explicitly set to false, not when the extra is missing.
        assertFalse(started(Start.class).getIntent().getBooleanExtra("authError", true));
        // Either state counts, since the driver may not have destroyed HomeTab yet.
        assertTrue(home.isFinishing() || home.isDestroyed());
        assertNull(SessionPreferences.getUserDisplayName(context));
        assertNull(SessionPreferences.getUserIMId(context));
        assertTrue(AppHelper.hasSignedOut(context));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        final PreferenceActivity settings = openSettings();
        tap(settings, context.getString(R.string.about_hookt));
        final AboutPreferences about = system.runUntil(AboutPreferences.class, 30000);
        // The expected value comes from the package manager, so the test does not depend on a
        // fixed version string.
        final String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertEquals(version, find(about, context.getString(R.string.hookt_version)).getSummary().toString());
    }

    // ----- helpers -----

    /** Starts HomeTab as the launcher would, taps its profile tab and waits until it talks to the service. */
    private void openProfileTab() {
        // Launch and runUntil together make HomeTab the front activity before its tab widget is
        // used.
        system.launch(HomeTab.class);
        home = system.runUntil(HomeTab.class, 30000);
        // Selects the tab by enum ordinal, which only works while the widget's children follow the
        // order of HomeTab.Tabs.
        home.getTabWidget().getChildAt(HomeTab.Tabs.MY_PROFILE_SCREEN.ordinal()).performClick();
        // One step lets the tab host switch tabs, so getCurrentActivity returns the profile.
        system.step();
        profile = (MyProfile) home.getCurrentActivity();
        await("the profile connected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A non-null outgoing messenger is the sign that the profile is bound to the
                // service; requests sent before that point could be lost.
                return profile.getBaseActivityHelper().getMessengerOut() != null;
            }
        });
    }

    // Opens EditAccount from the profile's menu and waits for its own service connection, for the
    // same reason as the profile.
    private EditAccount openEditAccount() {
        shadowOf(profile).clickMenuItem(R.id.menuEditAccount);
        final EditAccount edit = system.runUntil(EditAccount.class, 30000);
        await("the account screen connected", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit.getBaseActivityHelper().getMessengerOut() != null;
            }
        });
        return edit;
    }

    /** The profile's menu "Settings" (BaseActivityHelper's), which opens the old settings. */
    private PreferenceActivity openSettings() {
        shadowOf(profile).clickMenuItem(R.id.menuSettings);
        return system.runUntil(HooktPreferences.class, 30000);
    }

    /** Types into the field and presses the keyboard's Done. */
    private static void typeAndDone(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    // Assumes the latest dialog is an AlertDialog; any other kind fails the cast.
    private static String latestDialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Taps OK on the dialog showing that message. */
    private void okOn(int message) {
        // The message is asserted first, so OK is never tapped on a different dialog.
        assertEquals(context.getString(message), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the settings row with that title. */
    private void tap(PreferenceActivity settings, String title) {
        // Walks the adapter rows and clicks the first selectable Preference whose title matches;
        // rows that are not selectable are skipped, even with the same title.
        final ListView list = settings.getListView();
        final ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            final Object row = rows.getItem(i);
            if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))
                    && ((Preference) row).isSelectable()) {
                // Clicks through the ListView with a freshly built row view, so the
                // PreferenceActivity handles it as a real tap.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                system.step();
                return;
            }
        }
        // Reached only if no row matched, so a misspelled or missing title fails loudly.
        throw new AssertionError("no row " + title);
    }

    // Unlike tap, this does not require the row to be selectable, so it also finds display-only
    // rows such as the version.
    private static Preference find(PreferenceActivity settings, String title) {
        final ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            final Object row = rows.getItem(i);
            if (row instanceof Preference && title.equals(String.valueOf(((Preference) row).getTitle()))) {
                return (Preference) row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * The other app answers: as on a phone, the home screen was paused while the other app showed,
     * gets the result, and resumes.
     */
    private void backFromOtherApp(Intent request, int resultCode, Intent data) {
        // Replays the return from another app: HomeTab is paused, ShadowActivity delivers the
        // result for the given request, and HomeTab is resumed. Each transition is followed by a
        // step so the app can handle it.
        final android.app.Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnPause(home);
        system.step();
        ((ShadowActivity) Shadow.extract(home)).receiveResult(request, resultCode, data);
        instrumentation.callActivityOnResume(home);
        system.step();
    }

    /** The last activity of that class created, or null. */
    private Activity started(Class<? extends Activity> type) {
        // Searches from the end, so the most recently created match wins; returns null when none
        // was created.
        for (int i = created.size() - 1; i >= 0; i--) {
            if (type.isInstance(created.get(i))) {
                return created.get(i);
            }
        }
        return null;
    }

    // Only onActivityCreated records anything; the other callbacks do nothing.
    private final class Recorder implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            created.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    // Every poll in this class goes through FeedSupport with the shared driver; the label is
    // passed along with the condition.
    private void await(String what, Callable<Boolean> condition) {
        FeedSupport.await(system, what, condition);
    }
}
