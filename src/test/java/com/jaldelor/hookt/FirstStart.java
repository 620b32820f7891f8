package com.jaldelor.hookt;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.provider.AccountColumns;
import com.jaldelor.hookt.util.Country;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Steps shared by the tests of the first start: the way to the verification screen, and a
 * person's input on it.
 */
final class FirstStart {

    private FirstStart() {
    }

    /** Starts the app and taps the wizard's introduction away, which shows the verification screen. */
    static OnboardingWizardActivity toVerification(SystemDriver system) {
        system.launch(Hookt.class);
        final OnboardingWizardActivity wizard = system.runUntil(OnboardingWizardActivity.class, 30000);
        wizard.findViewById(android.R.id.button1).performClick();
        system.step();
        return wizard;
    }

    /** Starts the app and walks the wizard, verifying a number, to the news feed. */
    static NewsFeedActivity toFeed(SystemDriver system) {
        final OnboardingWizardActivity wizard = toVerification(system);
        verify(system, wizard, Country.USA, "604 555 1234");
        FeedSupport.await(system, "the number verified", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wizard.findViewById(R.id.phone_number_edit) == null;
            }
        });
        wizard.findViewById(R.id.next).performClick();
        return system.runUntil(NewsFeedActivity.class, 30000);
    }

    /** Picks the country, types the number and taps verify. */
    static void verify(SystemDriver system, Activity screen, Country country, String number) {
        final Spinner countries = (Spinner) screen.findViewById(R.id.country_spinner);
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i) == country) {
                countries.setSelection(i);
            }
        }
        system.step();
        ((EditText) screen.findViewById(R.id.phone_number_edit)).setText(number);
        screen.findViewById(R.id.verify_button).performClick();
        system.step();
    }

    /** The stored account row: {user, verified_phone, account_status, api_key, is_restored}. */
    static String[] storedAccount() {
        final Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AccountColumns.CONTENT_URI,
                AccountColumns.PROJECTION, null, null, null);
        try {
            c.moveToFirst();
            return new String[] {c.getString(AccountColumns.IDX_USER), c.getString(AccountColumns.IDX_VERIFIED_PHONE_NUMBER),
                c.getString(AccountColumns.IDX_ACCOUNT_STATUS), c.getString(AccountColumns.IDX_API_KEY),
                c.getString(AccountColumns.IDX_IS_RESTORED)};
        } finally {
            c.close();
        }
    }

    /**
     * Google Play services' part in the SMS Retriever, which this device lacks: it starts listening
     * at once; the SMS itself comes as its SMS_RETRIEVED_ACTION broadcast.
     */
    @Implements(SmsRetriever.class)
    public static final class PlayServicesSmsRetriever {
        @Implementation
        protected static SmsRetrieverClient getClient(Context context) {
            return new SmsRetrieverClient(context) {
                @Override
                public Task<Void> startSmsRetriever() {
                    return Tasks.forResult(null);
                }
            };
        }
    }
}
