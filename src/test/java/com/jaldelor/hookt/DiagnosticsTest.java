/*
 * Tests the Diagnostics settings against StubServer. setUp registers and opens Settings ->
 * Diagnostics. The "Record diagnostics" row toggles the "diagnostics_enable" preference, and a
 * friend request from SettingsSupport makes the app call the server, so the log file from Log.file
 * shows whether the calls were traced. The report test unwraps the chooser intent to reach the
 * e-mail and undoes the attachment's encryption and zipping to find the same trace line.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jaldelor.android.core.crypto.SaltnCrypt;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.core.util.Zipper;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.preferences.screens.DiagnosticPreferences;
import com.jaldelor.hookt.stubserver.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J30: Settings -> Diagnostics: "Record diagnostics" traces the HTTP calls into the log file, and
 * "Send diagnostic report" hands the e-mail app the report with the zipped, encrypted log.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * The trace line for the app's inbox poll. Its presence shows that an HTTP call was recorded.
     */
    private static final String TRACED_POLL = "--> GET http://testenv.example:7000/3/inbox";

    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(7000, 80);
        FirstStart.toFeed(system);
        SettingsSupport.openSettings(system);
        SettingsSupport.tapRow(system, "Diagnostics");
        system.runUntil(DiagnosticPreferences.class, 30000);
    }

    @After
    public void tearDown() {
        // the server first: a call cut off by it then fails on a thread the shutdown has not
        // interrupted yet (an interrupted thread fails its host name look-up, which the JVM remembers)
        server.stop();
        system.shutdown();
    }

    @Test
    public void theReportCarriesTheEncryptedTraceOfTheCalls() throws Exception {
        SettingsSupport.tapRow(system, "Record diagnostics");
        // The default of false makes a missing key fail just as a false value does.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("diagnostics_enable", false));
        // The friend request makes the app poll, which writes the traced call when recording is
        // on.
        SettingsSupport.friendRequestArrives(system, server, "16045550001");
        assertTrue(log().contains(TRACED_POLL));

        final Intent email = sendReport();

        assertArrayEquals(new String[] {"diagnostics@support.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        final String uid = AccountProvider.userId();
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("UserId: " + uid));
        final Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Decrypted with the user's uid and Constants.PEPPER, then gunzipped: the reverse of
        // zipping and then encrypting.
        new SaltnCrypt(uid, Constants.PEPPER).decrypt(new FileInputStream(attachment.getPath()), zipped);
        final ByteArrayOutputStream plain = new ByteArrayOutputStream();
        Zipper.gunzip(new ByteArrayInputStream(zipped.toByteArray()), plain);
        assertTrue(plain.toString("UTF-8").contains(TRACED_POLL));
    }

    @Test
    public void turningRecordingOffStopsTheTrace() throws Exception {
        // Two taps turn recording on and then off. The default of true in getBoolean makes a
        // missing key fail the check.
        SettingsSupport.tapRow(system, "Record diagnostics");
        SettingsSupport.tapRow(system, "Record diagnostics");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("diagnostics_enable", true));

        SettingsSupport.friendRequestArrives(system, server, "16045550001");

        // No "--> " trace line of any call may appear, and a missing log file reads as empty.
        assertFalse(log().contains("--> "));
    }

    @Test
    public void aReportWithNoLogYetGoesWithoutAttachment() {
        // Recording was never turned on, so there is no log: the e-mail has no stream and its text
        // says the log file was not found.
        final Intent email = sendReport();

        assertNull(email.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Log file not found"));
    }

    /** Taps "Send diagnostic report" and returns the e-mail the chooser it starts offers. */
    private Intent sendReport() {
        SettingsSupport.tapRow(system, "Send diagnostic report");
        // Idles the main looper for up to 30 seconds, until a started activity is queued.
        final long end = System.currentTimeMillis() + 30000;
        // the chooser is for apps outside this one, which the driver passes over: look before it does
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // getNextStartedActivity takes the intent off the queue. It must be a chooser, and the
        // e-mail it offers sits in EXTRA_INTENT.
        final Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String log() throws IOException {
        final File file = Log.file();
        // With no log file this returns an empty string, so the contains checks come out false.
        return file == null ? "" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
