/*
 * Implements the SMS invite handler that SMSInviteManager creates for each call. Sending records
 * an analytics start event and then queues SMSInviteService, and the resend intent is that
 * service's pending start for the same numbers.
 */
package com.jaldelor.hookt.invite;

import android.app.PendingIntent;
import android.content.Context;

import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.util.ViralUtils;

/**
 * Invites by SMS
 */
public class SMSInviter extends SMSInviteManager.SMSInviteHandler {
    /**
     * Create a {@link SMSInviter}
     * @param context
     */
    public SMSInviter(Context context) {
        super(context);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jaldelor.hookt.invite.SMSInviteManager.SMSInviteHandler#sendSMSInvite(java.lang.String[])
     */
    @Override
    void sendSMSInvite(String... numbers) {
        // The count is the raw array length, which includes any empty entries that the service
        // later skips.
        Analytics.inviteStart("SMS", numbers.length, ViralUtils.isHighViral(context));
        SMSInviteService.start(context, numbers);
    }

    /* (non-Javadoc)
     * @see com.jaldelor.hookt.invite.SMSInviteManager.SMSInviteHandler#getServiceIntent(java.lang.String[])
     */
    @Override
    PendingIntent getServiceIntent(String... numbers) {
        return SMSInviteService.getPendingStart(context, numbers);
    }    
}
