package com.jaldelor.hookt.invite;

import android.app.PendingIntent;
import android.content.Context;

import com.jaldelor.android.core.util.Log;

import java.util.Collection;

/**
 * Class to send SMS messages
 */
public final class SMSInviteManager {
    
    /** logging tag */
    static final String LOGTAG = "SMS";
    
    /**
     * Static helpers only, so there are no instances.
     */
    private SMSInviteManager() {}
    
    /**
     * Sends a list of numbers SMS invites
     * @param context
     * @param numbers
     */
    public static void sendSMSInvite(final Context context, final String... numbers) {
        // A fresh SMSInviter per call, and no state is kept between calls.
        final SMSInviter inviter = new SMSInviter(context);
        inviter.sendSMSInvite(numbers);
    }
    
    /**
     * Sends a list of numbers SMS invites
     * @param context
     * @param numbers
     */
    public static void sendSMSInvite(final Context context, final Collection<String> numbers) {
        final SMSInviter inviter = new SMSInviter(context);
        inviter.sendSMSInvite(numbers.toArray(new String[numbers.size()]));
    }

    /**
     * Retrieve the resend intent for the associated numbers
     * @param context
     * @param numbers
     * @return {@link PendingIntent}
     */
    public static PendingIntent getResendIntent(Context context, String... numbers) {
        final SMSInviter inviter = new SMSInviter(context);
        // Builds an intent that starts the invite service later and sends nothing now.
        return inviter.getServiceIntent(numbers);
    }
    
    /**
     * Abstract class defining an SMS inviter
     */
    abstract static class SMSInviteHandler {
        /** logger */
        protected final Log.Tagged LOG = Log.tag(LOGTAG);

        /** context */
        protected final Context context;
        
        /**
         * Create a new {@link SMSInviteHandler}
         * @param context
         */
        protected SMSInviteHandler(final Context context) {
            this.context = context;
        }

        /**
         * Send SMS Invite
         * @param numbers
         */
        abstract void sendSMSInvite(final String... numbers);

        /**
         * Get resend intent for handler
         * @param numbers
         * @return intent
         */
        abstract PendingIntent getServiceIntent(final String... numbers);
    }
}
