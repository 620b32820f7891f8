package com.jaldelor.hookt;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * A phone with one SIM that sends texts: Robolectric's SmsManager has no SMS service behind it, so
 * the default manager cannot tell its subscription and fails to split a text (divideMessage). Here
 * it is the phone's default SMS subscription; sending is Robolectric's (it keeps what was sent).
 * A test class takes it with {@code @Config(shadows = PhoneSms.class)}.
 */
@Implements(SmsManager.class)
public class PhoneSms extends ShadowSmsManager {

    @Implementation
    protected int getSubscriptionId() {
        return SmsManager.getDefaultSmsSubscriptionId();
    }
}
