/*
 * Robolectric tests that drive the app's phone verification against a stub server, which is
 * started before each test and stopped after it together with the system driver. Three tests reach
 * the wizard's verification step through FirstStart, while the fourth launches the app with a
 * device number that already belongs to an account. After each submit, the tests poll with
 * FeedSupport.await until the app shows the expected state. They then compare the server's Account
 * fields with the account the app stored. The SMS retriever is shadowed, so the PIN SMS arrives as
 * a broadcast the test builds itself.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.jaldelor.hookt.activity.ForceVerifyActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;
import com.jaldelor.hookt.util.Country;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J3: verifying the phone number on the onboarding wizard's verification step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirstStart.PlayServicesSmsRetriever.class)
public class VerificationTest {

    /**
     * One driver serves each test; tearDown shuts it down before the server stops.
     */
    private final SystemDriver system = new SystemDriver(null);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(7000, 80);
    }

    @After
    public void tearDown() {
        system.shutdown();
        server.stop();
    }

    @Test
    public void pinArrivingBySmsVerifiesTheNumberPicked() throws Exception {
        // The status of 1 asserted below is the server's value for a confirmed PIN; a number
        // verified without a PIN gets 2 instead.
        server.setPinMode(StubServer.PinMode.CONFIRM_PIN);
        final OnboardingWizardActivity wizard = FirstStart.toVerification(system);

        FirstStart.verify(system, wizard, Country.UK, "07700 900123");
        awaitPinAsked();
        // The wizard's registration made the only account on this fresh server, so index 0 is the
        // account being verified.
        final Account account = server.accounts().get(0);
        // The message carries the PIN the server is waiting for, as the app's retriever receives
        // it.
        final Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your Hookt code is " + server.pendingPin(account.uid));
        // the dialog says it listens before the retriever's start has registered the receiver
        FeedSupport.await(system, "the SMS receiver registered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(sms);
            }
        });
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // Verification counts as finished once the wizard's title shows the invite-contacts step
        // in the wizard title format.
        final String next = wizard.getString(R.string.onboarding_wizard_title_format, wizard.getString(R.string.wizard_title_invite_contacts));
        FeedSupport.await(system, "the next step", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return next.equals(((TextView) wizard.findViewById(android.R.id.title)).getText().toString());
            }
        });

        // The national form "07700 900123" with the UK picked reaches the server as 447700900123:
        // the leading 0 is dropped, 44 is prefixed and the spaces are gone.
        assertEquals("447700900123", account.phone);
        assertEquals(1, account.status);
        assertArrayEquals(new String[] {account.uid, "447700900123", "1", account.apiKey, "0"}, FirstStart.storedAccount());
    }

    @Test
    public void wrongPinTypedByHandShowsItsErrorAndTheRightOneVerifies() throws Exception {
        server.setPinMode(StubServer.PinMode.CONFIRM_PIN);
        final OnboardingWizardActivity wizard = FirstStart.toVerification(system);
        FirstStart.verify(system, wizard, Country.UK, "07700 900123");
        awaitPinAsked();
        final Account account = server.accounts().get(0);
        final String pin = server.pendingPin(account.uid);

        // the waiting dialog's "I have a code" button opens the manual entry
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        system.step();
        // This always types a PIN other than the real one: 4321 if the PIN is 1234, otherwise
        // 1234. A single miss stays under the server's limit of three, after which the pending PIN
        // is dropped.
        enterPin(wizard, pin.equals("1234") ? "4321" : "1234");
        final AlertDialog wrong = FeedSupport.awaitDialog(system, wizard.getString(R.string.verify_invalid_pin_title));
        assertEquals(wizard.getString(R.string.verify_invalid_pin_title), shadowOf(wrong).getTitle().toString());
        // A wrong PIN leaves the account a guest.
        assertEquals(0, account.status);

        // Dismissing the error returns to manual entry, so the right PIN can be typed into the
        // same field.
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        system.step();
        enterPin(wizard, pin);
        FeedSupport.await(system, "the account verified", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Index 2 of the stored account is its status.
                return "1".equals(FirstStart.storedAccount()[2]);
            }
        });
        assertEquals(1, account.status);
    }

    @Test
    public void refusedNumbersAreNotVerified() throws Exception {
        final OnboardingWizardActivity wizard = FirstStart.toVerification(system);

        ((EditText) wizard.findViewById(R.id.phone_number_edit)).setText("1234");
        assertFalse(wizard.findViewById(R.id.verify_button).isEnabled());

        // The server's next user/pin answers 400/-2, the same error it gives for an invalid phone,
        // so a well-formed number still gets the invalid-number dialog.
        server.failNext("POST", "user/pin", 400, -2);
        FirstStart.verify(system, wizard, Country.UK, "07700 900123");
        assertEquals(wizard.getString(R.string.verify_invalid_number_title),
                shadowOf(FeedSupport.awaitDialog(system, wizard.getString(R.string.verify_invalid_number_title))).getTitle().toString());
        assertFalse(AccountProvider.isVerified());
        // The refused request left the server-side account without a phone.
        assertEquals(null, server.accounts().get(0).phone);
    }

    @Test
    public void deviceNumberOfAnotherAccountIsForcedToVerifyBeforeTheFeed() throws Exception {
        // The device's line number below has the same digits as this account's phone, so verifying
        // it hands this device to that account.
        final Account owner = server.createUser("16045551234");
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setLine1Number("+1 604-555-1234");
        system.launch(Hookt.class);
        // leaving the wizard before its verification step still ends at forced verification
        system.runUntil(OnboardingWizardActivity.class, 30000).onBackPressed();
        final ForceVerifyActivity forced = system.runUntil(ForceVerifyActivity.class, 30000);

        FirstStart.verify(system, forced, Country.USA, "604 555 1234");
        system.runUntil(NewsFeedActivity.class, 30000);
        // the number's owner takes this device over, as a later poll tells
        FeedSupport.await(system, "the owner's account taken over", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return owner.uid.equals(FirstStart.storedAccount()[0]);
            }
        });
        // The takeover removed the account the device registered, leaving only the owner's.
        assertEquals(1, server.accounts().size());
        // "2" is the server's status for a number verified without a PIN, now set on the owner.
        assertArrayEquals(new String[] {owner.uid, "16045551234", "2"}, Arrays.copyOf(FirstStart.storedAccount(), 3));
    }

    /** Runs the app until the server has answered the pin request and the app listens for the SMS. */
    private void awaitPinAsked() {
        final String listening = RuntimeEnvironment.getApplication().getString(R.string.awaiting_verification);
        FeedSupport.await(system, "the app listening for the pin", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // The dialog must be showing and contain the awaiting text; an earlier dialog
                // alone does not count.
                return dialog != null && dialog.isShowing() && FriendsTestSupport.find(dialog.getWindow().getDecorView(), listening) != null;
            }
        });
    }

    private void enterPin(OnboardingWizardActivity wizard, String pin) {
        ((EditText) wizard.findViewById(R.id.pin_edit)).setText(pin);
        wizard.findViewById(R.id.button_done).performClick();
        // Lets the app run on so the PIN request is answered before the caller checks the result.
        system.run(1500);
    }
}
