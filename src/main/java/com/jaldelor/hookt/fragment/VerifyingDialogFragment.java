/*
 * Shows a progress dialog that drives one phone-verification step and reports how it ended through
 * a promise. confirm() or start() shows the fragment and stores its arguments; onCreateDialog
 * reads them, starts a 14-second countdown and either confirms a PIN or requests one through
 * AccountProvider. Bus events, received only while the fragment is resumed, update the status
 * line, finish with VERIFIED or record an auth error. The buttons finish with MANUAL or CANCELED
 * and the timer with TIMEOUT; each of these endings dismisses the dialog, and onDetach settles the
 * promise from the recorded outcome or error.
 */
package com.jaldelor.hookt.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.async.Deferred;
import com.jaldelor.hookt.async.Promise;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.AuthError;
import com.jaldelor.hookt.auth.AuthException;
import com.jaldelor.hookt.auth.PendingPin;
import com.jaldelor.hookt.fragment.base.BaseHooktDialogFragment;
import com.jaldelor.hookt.server.api.User;
import com.squareup.otto.Subscribe;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Shows feedback while verifying a phone number.
 * <p>
 * The unique aspect of this fragment is that it is used for 2 purposes: First for
 * {@link AccountProvider#startVerification(String, String, String) requesting} a PIN and secondly for receiving the
 * server {@link AccountProvider#confirmVerification(String, boolean, boolean) response} to the PIN.
 */
public class VerifyingDialogFragment extends BaseHooktDialogFragment implements DialogInterface.OnClickListener {

    private static final String ARG_NORMALIZED_PHONE_NUMBER_DIGITS = "arg_normalized_phone_number_digits";
    private static final String ARG_GIVEN_PIN_TO_VERIFY = "arg_given_pin_to_verify";
    private static final String ARG_TRIGGER = "arg_verification_trigger";
    private static final int COUNT_DOWN_INTERVAL = 1; // seconds
    /**
     * Both values are in seconds and are converted with TimeUnit in the CountDown constructor, so
     * the timer runs 14000 ms with 1000 ms between ticks.
     */
    private static final int TIMEOUT_IN_SECONDS = 14;
    public static enum Outcome { CANCELED, TIMEOUT, MANUAL, VERIFIED };

    /**
     * Bound by Views.inject in onCreateDialog and null until then, so nothing may touch them
     * earlier.
     */
    @InjectView(R.id.verifying_count_down) TextView countDownText;
    @InjectView(R.id.status) TextView statusText;

    /**
     * Set by the AuthException handler; any value other than NONE makes onDetach fail the promise
     * instead of delivering outcome.
     */
    private AuthError authError = AuthError.NONE;
    /**
     * Handed to callers of confirm() and start(); it is settled only in onDetach.
     */
    private final Deferred<Outcome> deferred = new Deferred<Outcome>();
    private final CountDown countDown = new CountDown();
    private AlertDialog alertDialog;
    /**
     * Written by done(); if the dialog goes away by a path that never calls done(), this is still
     * null and onDetach delivers null.
     */
    private Outcome outcome;

    /**
     * @return Returns a promise to deliver one of {@link Outcome}s as a result.
     */
    public static Promise<Outcome> confirm(final BaseHooktFragmentActivity activity,
                                           final String phoneNumberDigits,
                                           final String pinToVerify) {
        // The PIN argument stored below makes onCreateDialog take the confirm path; no trigger is
        // stored, so that argument reads as null on this route.
        VerifyingDialogFragment fragment = start(VerifyingDialogFragment.class, activity);
        
        final Bundle args = new Bundle();
        args.putString(ARG_GIVEN_PIN_TO_VERIFY, pinToVerify);
        args.putString(ARG_NORMALIZED_PHONE_NUMBER_DIGITS, phoneNumberDigits);
        
        fragment.setArguments(args);
        return fragment.deferred;
    }

    /**
     * @return Returns a promise to deliver one of {@link Outcome}s as a result.
     */
    public static Promise<Outcome> start(final BaseHooktFragmentActivity activity,
                                         final String phoneNumberDigits,
                                         final String trigger) {
        // No PIN argument is stored, so onCreateDialog sees null and requests a new PIN for these
        // digits with the given trigger.
        VerifyingDialogFragment fragment = start(VerifyingDialogFragment.class, activity);

        final Bundle args = new Bundle();
        args.putString(ARG_NORMALIZED_PHONE_NUMBER_DIGITS, phoneNumberDigits);
        args.putString(ARG_TRIGGER, trigger);

        fragment.setArguments(args);
        return fragment.deferred;
    }

    @Subscribe
    public void when(final User.AccountInfo accountInfo) {
        // Account info that is not verified is ignored; a verified account shows the completion
        // text and finishes with VERIFIED.
        if (! accountInfo.isVerified()) return;
        statusText.setText(R.string.verification_complete);
        // TODO: Disable verification UI after verification during this session
        done(Outcome.VERIFIED);
    }

    @Subscribe
    public void when(final AuthException e) {
        // The error is kept for onDetach, then both the AlertDialog and the fragment are
        // dismissed, so the promise fails with this error rather than receiving an outcome.
        authError = AuthError.from(e);
        if (null != alertDialog) alertDialog.dismiss();
        dismiss();
    }

    @Subscribe
    public void when(PendingPin.AutoListening e) {
        // The three PendingPin handlers only switch the status text to the current step; none of
        // them finishes the dialog.
        statusText.setText(R.string.awaiting_verification);
    }

    @Subscribe
    public void when(PendingPin.VoiceCalling e) {
        statusText.setText(R.string.verify_confirming_phone_number);
    }

    @Subscribe
    public void when(PendingPin.Confirming e) {
        statusText.setText(R.string.checking_verification);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Besides building the dialog this starts the verification work, so each creation of the
        // dialog sends a new request to AccountProvider.
        final View content = getActivity().getLayoutInflater().inflate(R.layout.fragment_verifying_dialog_content, null, false);

        alertDialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.verify_please_wait_title)
            .setView(content)
            .create();

        // TODO: Should this be in OnCreate()?

        final Bundle args = getArguments();
        String pinToConfirm = args.getString(ARG_GIVEN_PIN_TO_VERIFY);
        String normalizedPhoneNumberDigits = args.getString(ARG_NORMALIZED_PHONE_NUMBER_DIGITS);
        final String trigger = args.getString(ARG_TRIGGER);

        // Touching outside the dialog does not cancel it; the negative button is always added, the
        // positive one only when AccountProvider.needsPinToVerify() returns true, and both route
        // to onClick.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.verification_interrupted_stop), this);
        if (AccountProvider.needsPinToVerify()) {
            // TODO: This should request a PIN instead of act like waiting for SMS
            alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.verification_interrupted_have_pin), this);
        }

        // Must come before the countDownText and statusText writes below, which would otherwise
        // hit null fields.
        Views.inject(this, content);

        // Shows 14 straight away, before the first onTick replaces it.
        countDownText.setText(Integer.toString(TIMEOUT_IN_SECONDS)); // Initialized with the full timeout
        // Started only after injection because onTick writes countDownText.
        countDown.start();

        // TODO: Change signature of fragment so it can do either or both in proper order and without passing null
        if (pinToConfirm != null) {
            // A PIN argument (set by confirm()) selects confirmation; without one (start()) a new
            // PIN is requested for the phone digits, tagged with the host activity's simple class
            // name and the trigger.
            statusText.setText(R.string.checking_verification);
            AccountProvider.get().confirmVerification(pinToConfirm, AccountProvider.isVoiceAllowedOnNextRequest(), false);
        } else {
            statusText.setText(R.string.requesting_verification);
            AccountProvider.get().startVerification(normalizedPhoneNumberDigits, getActivity().getClass().getSimpleName(), trigger);
        }

        return alertDialog;
    }


    /////////////////////////////////////////////////////////////////////////////
    // Events
    /////////////////////////////////////////////////////////////////////////////


    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Only the positive button yields MANUAL; the negative button, or any other value of
        // which, yields CANCELED.
        if (Dialog.BUTTON_POSITIVE == which)
            done(Outcome.MANUAL);
        else
            done(Outcome.CANCELED);
    }


    /////////////////////////////////////////////////////////////////////////////
    // Lifecycle Events
    /////////////////////////////////////////////////////////////////////////////


    @Override
    public void onDetach() {
        super.onDetach();
        // Stopping the timer here keeps onFinish from calling done() on a fragment that has
        // already detached.
        countDown.cancel();
        // A recorded AuthError takes precedence: the promise fails even when done() has also set
        // an outcome.
        if (authError != AuthError.NONE)
            deferred.failed(new AuthException(authError));
        else
            deferred.done(outcome);
    }


    /////////////////////////////////////////////////////////////////////////////
    // Instance
    /////////////////////////////////////////////////////////////////////////////


    private void done(final Outcome result) {
        // Stores the result for onDetach to deliver and then dismisses; the promise itself is not
        // settled here.
        outcome = result;
        countDown.cancel();
        dismiss();
    }


    /////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    /////////////////////////////////////////////////////////////////////////////


    private final class CountDown extends CountDownTimer {

        /**
         * Counts down TIMEOUT_IN_SECONDS with one tick per COUNT_DOWN_INTERVAL, and onFinish ends
         * the dialog with TIMEOUT.
         */
        public CountDown() {
            super(TimeUnit.SECONDS.toMillis(TIMEOUT_IN_SECONDS), TimeUnit.SECONDS.toMillis(COUNT_DOWN_INTERVAL));
        }

        @Override
        public void onFinish() {
            // The timer is cancelled by done() and onDetach, so a timeout never replaces an
            // earlier outcome.
            VerifyingDialogFragment.this.done(Outcome.TIMEOUT); // TODO: Verify that onFinish stops calls of onTick here
            Log.d(VerifyingDialogFragment.class.getSimpleName(), "outcome " + String.valueOf(VerifyingDialogFragment.this.outcome));
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // Shows plain seconds below one minute and m:ss from one minute up. With the 14 s
            // timeout, 13500 ms left gives seconds 13, m 0, s 13, shown as "13"; 75000 ms would
            // give m 1, s 15, shown as "1:15".
            final long seconds = millisUntilFinished / 1000;
            final long m = seconds / 60;
            final long s = seconds % 60;

            if (0 == m)
                countDownText.setText(String.valueOf(s));
            else
                countDownText.setText(String.format(Locale.ENGLISH, "%d:%02d", m, s));
        }
    }
}
