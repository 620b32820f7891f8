/*
 * Drives the own-profile screens end to end against a StubServer started before each test,
 * checking both what the server records and what lands in the local self row. The setup method
 * reaches the feed, opens the profile from its menu and keeps that screen in profile. Each test
 * then taps into the photo or details flow, lets the SystemDriver move the app along, and asserts
 * on SignedInStart.selfRow() and the server's Account. Waits go through FeedSupport.await with a
 * condition callable, so the asserts only run once the asynchronous save has shown up.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.jaldelor.hookt.activity.MyProfileActivity;
import com.jaldelor.hookt.activity.MyProfileEditActivity;
import com.jaldelor.hookt.activity.PhotoCropActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.fragment.CoppaLockDialogFragment;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J19: the own profile, its photo and its details, from the feed's menu. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /**
     * Shared by setup, both tests and the helpers; its runUntil calls hand back the screen each
     * step waits for.
     */
    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;
    /**
     * The profile screen opened in setup; both tests start their taps from it, and the first test
     * comes back to it between the photo and the details.
     */
    private Activity profile;

    @Before
    public void toMyProfile() throws Exception {
        server = StubServer.start(7000, 80);
        // The feed's menu item with id Menu.FIRST + 2 is the one this setup expects to open
        // MyProfileActivity; if the menu ids shift, setup does not reach the profile.
        shadowOf(FirstStart.toFeed(system)).clickMenuItem(Menu.FIRST + 2);
        profile = system.runUntil(MyProfileActivity.class, 30000);
    }

    @After
    public void tearDown() {
        // the server first: it lets go of the app's waiting poll, which then ends with the app
        server.stop();
        system.shutdown();
    }

    @Test
    public void photoFromTheGalleryAndDetailsAreSavedOnTheServerAndInTheSelfRow() throws Exception {
        // the photo: no camera, so the gallery opens; the user picks a picture there
        profile.findViewById(R.id.photo).performClick();
        // One step lets the click's work run before the outgoing gallery intent is looked up.
        system.step();
        // toOtherApp returns the ACTION_PICK intent the app sent out, which is needed below to
        // address the result to that same request.
        final Intent pick = SignedInStart.toOtherApp(system, Intent.ACTION_PICK);
        final File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg");
        // The public pictures directory may not exist in the test environment, and the
        // FileOutputStream below would fail without it.
        picture.getParentFile().mkdirs();
        final FileOutputStream out = new FileOutputStream(picture);
        out.write(SignedInStart.jpeg());
        out.close();
        // Delivers the written file as if the gallery had answered the app's pick request with
        // RESULT_OK; the app is then expected to move to the crop screen.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        final Activity crop = system.runUntil(PhotoCropActivity.class, 30000);
        // Waits until the crop screen enables its done button, and only then clicks it.
        FeedSupport.await(system, "the crop's done button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return crop.findViewById(R.id.action_done).isEnabled();
            }
        });
        crop.findViewById(R.id.action_done).performClick();
        system.runUntil(MyProfileActivity.class, 30000);
        // The photo id reaches the self row asynchronously after the crop returns, so this waits
        // for it instead of reading it at once.
        FeedSupport.await(system, "the profile photo stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SignedInStart.selfRow().getAsString(UserColumns.PHOTO) != null;
            }
        });
        final Account me = server.account(AccountProvider.userId());
        final String pid = SignedInStart.selfRow().getAsString(UserColumns.PHOTO);
        // The local PHOTO column must equal the pid the server stored in the account's profile,
        // and the server must hold a photo under that id.
        assertEquals(me.profile.get("pid").getAsString(), pid);
        assertNotNull(server.photo(pid));

        // the details
        profile.findViewById(R.id.info).performClick();
        final Activity edit = system.runUntil(MyProfileEditActivity.class, 30000);
        ((EditText) edit.findViewById(R.id.email)).setText("me@example.com");
        ((EditText) edit.findViewById(R.id.address)).setText("1 Main St");
        ((EditText) edit.findViewById(R.id.location)).setText("Vancouver");
        // Months are zero-based as in Calendar, so MARCH, day 5 of 1990 must end up stored as
        // "19900305": year, one-based month and day, each padded to two digits.
        pickBirthday(edit, 1990, Calendar.MARCH, 5);
        // Saving goes through the options menu item, not a button; the app then returns to the
        // profile screen.
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        system.runUntil(MyProfileActivity.class, 30000);

        // Every detail is checked in the self row; only the em and bd keys are also checked in the
        // server's profile.
        final ContentValues self = SignedInStart.selfRow();
        assertEquals("me@example.com", self.getAsString(UserColumns.EMAIL));
        assertEquals("1 Main St", self.getAsString(UserColumns.ADDRESS));
        assertEquals("Vancouver", self.getAsString(UserColumns.LOCATION));
        assertEquals("19900305", self.getAsString(UserColumns.BIRTHDAY));
        assertEquals("me@example.com", me.profile.get("em").getAsString());
        assertEquals("19900305", me.profile.get("bd").getAsString());
        // The profile screen, described as text by SystemDriver, must show the new location once
        // the app is back on it.
        assertTrue(SystemDriver.describe(system.current()).contains("Vancouver"));
    }

    @Test
    public void aWrongEmailIsRefusedAndAnUnderageBirthdayLocksTheAccount() throws Exception {
        // The second test saves twice from one edit screen: first a refused email, then a birthday
        // the server refuses.
        profile.findViewById(R.id.info).performClick();
        final Activity edit = system.runUntil(MyProfileEditActivity.class, 30000);
        ((EditText) edit.findViewById(R.id.email)).setText("me.example.com");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // After the fixed 500 ms the refusal dialog must be showing and no profile request may
        // have gone out.
        system.run(500);

        final AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals(edit.getString(R.string.invalid_email_title), shadowOf(refused).getTitle());
        // requestLog().contains matches whole entries, so this checks for an entry reading exactly
        // "POST profile".
        assertFalse(server.requestLog().contains("POST profile"));
        // The neutral button dismisses the refusal so the same edit screen can be saved again.
        refused.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // a child's birthday: the server locks the account (403/212) and the app says so
        ((EditText) edit.findViewById(R.id.email)).setText("");
        // With the email emptied, the next save is not held back by the email check; the birthday
        // is five years before today by the device clock, so the age is the same whatever day the
        // test runs.
        final Calendar child = Calendar.getInstance();
        child.add(Calendar.YEAR, -5);
        // Calendar.MONTH is zero-based, matching what pickBirthday passes on to the picker.
        pickBirthday(edit, child.get(Calendar.YEAR), child.get(Calendar.MONTH), child.get(Calendar.DAY_OF_MONTH));
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        // The lock dialog appears only after the server's refusal comes back, so coppaLock() is
        // polled until it returns a dialog.
        FeedSupport.await(system, "the COPPA lock", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return coppaLock() != null;
            }
        });

        final TextView message = (TextView) coppaLock().findViewById(android.R.id.message);
        assertEquals(edit.getString(R.string.coppa_message), message.getText().toString());
        assertTrue(server.account(AccountProvider.userId()).locked);
        // The refused birthday is not written locally: the self row's BIRTHDAY stays null.
        assertEquals(null, SignedInStart.selfRow().getAsString(UserColumns.BIRTHDAY));
    }

    /** The COPPA lock dialog showing on the screen on top, or null. */
    private Dialog coppaLock() {
        // current() must be a FragmentActivity or the cast throws; the first
        // CoppaLockDialogFragment whose dialog is showing is returned, and null means none is.
        for (Fragment f : ((FragmentActivity) system.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof CoppaLockDialogFragment && ((CoppaLockDialogFragment) f).getDialog().isShowing()) {
                return ((CoppaLockDialogFragment) f).getDialog();
            }
        }
        return null;
    }

    /** Taps the birthday button and sets the date in the picker it opens. */
    private void pickBirthday(Activity edit, int year, int month, int day) {
        edit.findViewById(R.id.birthday).performClick();
        // The newest dialog is taken as the picker the click just opened; the cast fails if
        // another dialog was shown after it.
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One step lets the chosen date reach the edit screen before the caller saves.
        system.step();
    }
}
