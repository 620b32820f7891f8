/*
 * Tests the onboarding wizard that the first start opens. It walks the steps through FirstStart,
 * rotates the wizard on its introduction, and opens the reaction tutorial from a feed card.
 * Progress is read from the default SharedPreferences under onboarding_steps, onboarding_step and
 * onboarding_last_completed_version. Each test starts its own StubServer; tearDown shuts the
 * driver down first and stops the server only if one was started.
 */
package com.jaldelor.hookt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.onboarding.OnboardingWizardActivity;
import com.jaldelor.hookt.stubserver.Account;
import com.jaldelor.hookt.stubserver.StubServer;
import com.jaldelor.hookt.util.Country;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * J4: the onboarding wizard that the first start opens.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private final SystemDriver system = new SystemDriver(null);
    /**
     * Assigned inside each test rather than in a setUp method, which is why tearDown checks it for
     * null.
     */
    private StubServer server;

    @After
    public void tearDown() {
        system.shutdown();
        // Guards against a test that failed before its server was started.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void wizardWalksItsStepsAndReturnsToTheFeed() throws Exception {
        server = StubServer.start(7000, 80);
        final SharedPreferences progress = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        final OnboardingWizardActivity wizard = FirstStart.toVerification(system);

        // the stand-in sends no short codes, so the number counts as verified at once
        FirstStart.verify(system, wizard, Country.USA, "604 555 1234");
        FeedSupport.await(system, "the number verified", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The phone field leaves the view hierarchy once the wizard has moved past
                // verification.
                return wizard.findViewById(R.id.phone_number_edit) == null;
            }
        });
        // The first account on the server is the one this start created.
        final Account account = server.accounts().get(0);
        assertEquals(2, account.status);
        // The locally stored account's third field must match the server's status value of 2.
        assertEquals("2", FirstStart.storedAccount()[2]);
        // The planned steps are kept as one comma-separated string in preferences.
        assertEquals("Introduction,Verification,InviteContacts,Exit", progress.getString("onboarding_steps", null));
        // The saved step is an index into that list: 0 is Introduction and 1 is Verification, so 1
        // records that verification is the current step.
        assertEquals(1, progress.getInt("onboarding_step", -1));

        // the invite step's next button skips it
        wizard.findViewById(R.id.next).performClick();
        system.runUntil(NewsFeedActivity.class, 30000);
        // Finishing records the current onboarding version as completed.
        assertEquals(OnboardingWizardActivity.CURRENT_ONBOARDING_VERSION, progress.getInt("onboarding_last_completed_version", 0));
        // The step list is removed once the wizard finishes.
        assertEquals(false, progress.contains("onboarding_steps"));
    }

    @Test
    public void wizardTurnedOnItsIntroductionGoesOnToVerification() throws Exception {
        server = StubServer.start(7000, 80);
        // Starting the app at Hookt on a first start leads to the wizard.
        system.launch(Hookt.class);
        // The wizard is rotated while it shows its introduction; step() then lets the new instance
        // settle.
        system.runUntil(OnboardingWizardActivity.class, 30000).recreate();
        system.step();

        // current() returns the recreated instance, not the one runUntil returned before the
        // rotation.
        final Activity wizard = system.current();
        wizard.findViewById(android.R.id.button1).performClick();
        system.step();
        // Proof of reaching verification: the phone field exists after the introduction's positive
        // button is tapped.
        assertNotNull(wizard.findViewById(R.id.phone_number_edit));
    }

    @Test
    public void reactionCardOpensTheTutorialWhichReturnsToTheFeed() throws Exception {
        server = StubServer.start(7000, 80);
        final NewsFeedActivity feed = FirstStart.toFeed(system);
        final ListView cards = ((ListFragment) feed.getSupportFragmentManager().findFragmentByTag("news_feed")).getListView();
        // the intro cards come in from the database a little after the feed shows
        FeedSupport.await(system, "the reaction card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only list rows that currently have views are scanned, so the wait repeats until
                // the card's row is laid out.
                for (int i = 0; i < cards.getChildCount(); i++) {
                    final Intent action = (Intent) cards.getChildAt(i).getTag(R.id.tag_intent);
                    if (action != null && OnboardingWizardActivity.ACTION_REACTION_TUTORIAL.equals(action.getAction())) {
                        // Clicks inside the condition and returns true right away, so the click
                        // happens once, on the first matching row.
                        cards.performItemClick(cards.getChildAt(i), i, cards.getItemIdAtPosition(i));
                        return true;
                    }
                }
                return false;
            }
        });
        final OnboardingWizardActivity tutorial = system.runUntil(OnboardingWizardActivity.class, 30000);

        // tap where the tutorial points: the React button, then the reaction, then OK
        for (int page = 1; page <= 2; page++) {
            // Advances the main looper by 2 s before each tap, so work the tutorial posts with a
            // delay has run by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            tutorial.findViewById(R.id.onboarding_fake_click_target).performClick();
        }
        // After the two taps, the tutorial's fourth title text must appear somewhere in the
        // screen's description.
        assertTrue(SystemDriver.describe(tutorial).contains(tutorial.getString(R.string.onboarding_reaction_title_4)));
        tutorial.findViewById(android.R.id.closeButton).performClick();
        system.runUntil(NewsFeedActivity.class, 30000);
    }
}
