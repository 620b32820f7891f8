package com.jaldelor.hookt;

import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the stand-in server, then Hookt under Robolectric, printing which
 * activity shows and its texts at each step. Not one of the tests (its name ends in Run).
 */
@RunWith(RobolectricTestRunner.class)
public class HooktRun {

    @Test
    public void start() throws Exception {
        final StubServer server = StubServer.start(7000, 80);
        final SystemDriver system = new SystemDriver(System.out);
        try {
            system.launch(Hookt.class);
            // Onboarding is the user's to walk through; the run ends once it or the feed shows.
            final long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end && !(system.current() instanceof NewsFeedActivity)
                    && !(system.current() instanceof com.jaldelor.hookt.onboarding.OnboardingWizardActivity)) {
                system.run(100);
            }
            system.run(1000);
            System.out.println("now showing: " + SystemDriver.describe(system.current()));
        } finally {
            system.shutdown();
            server.stop();
        }
    }
}
