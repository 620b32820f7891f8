/*
 * Tracks one round of SMS invite result broadcasts in static state shared across receiver
 * instances. The first broadcast of a round reads the full number array and sets a countdown, and
 * every broadcast then records its number as sent or failed from its result code. When the
 * countdown reaches zero, the hashes of sent numbers go to HashSubmitterService, failed numbers
 * raise one notification, and the static state is reset so the next broadcast starts a new round.
 * A sent number also marks the matching contact's user rows as having an outgoing request.
 */
package com.jaldelor.hookt.invite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.util.PhoneNumberHasher;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Handles intent indicating the result of an SMS invitation.
 */
public final class SMSInviteResultReceiver extends BroadcastReceiver {
    
    /** logger */
    private final Log.Tagged LOG = Log.tag("SMSInvites");

    /** Intent fired when messages are sent */
    public static final String ACTION_SMS_SENT = "com.jaldelor.hookt.invite.action.SMS_SENT";
    
    /** extra - phone number */
    public static final String EXTRA_NUMBER = "number";
    /** extra - phone number array */
    public static final String EXTRA_NUMBER_ARRAY = "number_array";

    /** set of numbers being invited via SMS */
    private static HashSet<String> sNumberSet;

    /** result broadcasts still expected in the current round */
    private static int sRemainingCount;
    
    /** numbers sent successfully */
    private static final ArrayList<String> sSentNumbers = new ArrayList<String>();
    
    /** numbers that failed to send */
    private static final ArrayList<String> sFailedNumbers = new ArrayList<String>();

    /** working context */
    private Context mContext;
    
    /*
     * (non-Javadoc)
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        mContext = context;
        
        // A null set marks the start of a round. The countdown comes from the array length, not
        // the set size, so with numbers {"a","b","a"} the set holds 2 entries but three broadcasts
        // are awaited before the round closes.
        if (null == sNumberSet) {
            sNumberSet = new HashSet<String>();
            final String [] numberArray = intent.getStringArrayExtra(EXTRA_NUMBER_ARRAY);
            // Duplicate numbers collapse in the set, but each array entry is expected to report once.
            for (String number : numberArray)
                sNumberSet.add(number);
            sRemainingCount = numberArray.length;
            
            LOG.d("Awaiting completion of %d SMS invites ...", sNumberSet.size());
        }

        // This is the result code the SMS sender attached to this broadcast; RESULT_OK counts as
        // sent and any other value as failed.
        final int result = getResultCode();
        final String number = intent.getStringExtra(EXTRA_NUMBER);
        
        int remaining;
        
        synchronized (sNumberSet) {
            sNumberSet.remove(number);
            remaining = --sRemainingCount;
        }
        
        LOG.d("SMS invite complete for '%s'. Result: %d -- [%d remainig]", number, result, remaining);
        
        if (Activity.RESULT_OK == result)
            messageSent(number);
        else
            messageFailed(number, result);
        
        // Hash submission and the failure notification both read their lists, so each must run
        // before that list is cleared. Nulling the set last lets the next broadcast rebuild it
        // from its own array.
        if (0 == remaining) {
            int sent, failed;
            synchronized (sNumberSet) {
                synchronized (sSentNumbers) {
                    sent = sSentNumbers.size();
                    if (sent > 0)
                        submitSentNumberHashes();
                    sSentNumbers.clear();
                }
                
                synchronized (sFailedNumbers) {
                    failed = sFailedNumbers.size();
                    if (failed > 0)
                        notifyFailedMessages();
                    sFailedNumbers.clear();
                }
                
                sNumberSet = null;
            }
            
            LOG.d("No more numbers remaining: %d sent, %d failures.", sent, failed);
        }
    }

    /**
     * Handle message sent
     * @param number
     */
    private void messageSent(String number) {
        // Empty numbers are not recorded as sent, so they are neither hashed nor marked.
        if (TextUtils.isEmpty(number))
            return;
        
        // submit to the hash store service
        sSentNumbers.add(number);
        
        // Only a number that exactly matches a contact phone entry yields a lookup key. Other
        // numbers stay in the sent list for hashing, but no user row is updated for them.
        String lookupKey = getLookupKey(number);
        if (TextUtils.isEmpty(lookupKey))
            return;
        
        // update sent status
        ContentValues cv = new ContentValues();
        cv.put("has_outgoing_request", true);

        int updated = mContext.getContentResolver().update(UserColumns.CONTENT_URI, cv, "lookup_key=?", new String[] { lookupKey });
        LOG.d("%d users marked as invited", updated);
    }

    /**
     * Get lookup key for number
     * @param number
     * @return lookup key
     */
    private String getLookupKey(final String number) {
        // Queries contact phone rows with an exact NUMBER match and returns the first row's lookup
        // key, or null when no row matches. The cursor is closed on every path.
        final Cursor c = mContext.getContentResolver().query(Phone.CONTENT_URI,
                new String[] { Phone.LOOKUP_KEY, Phone.NUMBER },
                Phone.NUMBER + "=?", new String[] { number }, null);
        try {
            if (!c.moveToFirst())
                return null;
                
            return c.getString(0);
        }finally {
            c.close();
        }
    }

    /**
     * Handle failed message
     * @param number
     * @param resultCode
     */
    private void messageFailed(String number, int resultCode) {
        // Unlike messageSent, this records every failure, including empty or null numbers, so each
        // failed broadcast adds one entry to the notification.
        synchronized (sFailedNumbers) {
            sFailedNumbers.add(number);
        }
        
        
        switch (resultCode) {
        case SmsManager.RESULT_ERROR_GENERIC_FAILURE: LOG.e("Invite SMS to '%s' failed: %s", number, "RESULT_ERROR_GENERIC_FAILURE"); break;
        case SmsManager.RESULT_ERROR_RADIO_OFF: LOG.e("Invite SMS to '%s' failed: %s", number, "RESULT_ERROR_RADIO_OFF"); break;
        case SmsManager.RESULT_ERROR_NULL_PDU: LOG.e("Invite SMS to '%s' failed: %s", number, "RESULT_ERROR_NULL_PDU"); break;
        case SmsManager.RESULT_ERROR_NO_SERVICE: LOG.e("Invite SMS to '%s' failed: %s", number, "RESULT_ERROR_NO_SERVICE"); break;
        default: LOG.e("Invite SMS to '%s' failed: %s", number, "<UNKNOWN>"); break;
        }
    }

    /**
     * Notify the list of failed messages
     */
    private void notifyFailedMessages() {
        NotificationBuilder.notifySMSInviteFailed(mContext, sFailedNumbers.toArray(new String [sFailedNumbers.size()]));
    }

    /**
     * Submit all sent numbers' hashes to the server
     */
    private void submitSentNumberHashes() {
        // Numbers for which tryHash returns null are dropped, so three sent numbers with one
        // unhashable give two submitted hashes. HashSubmitterService then retries with backoff on
        // its own.
        final ArrayList<String> hashes = new ArrayList<String>();
        final PhoneNumberHasher ph = new PhoneNumberHasher(mContext);
        for (String number : sSentNumbers) {
            String hash = ph.tryHash(number);
            if (null != hash)
                hashes.add(hash);
        }

        LOG.d("Kicking off the hash submitter ... ");
        final Intent intent = new Intent(HashSubmitterService.ACTION_SEND_HASHES, null, mContext, HashSubmitterService.class);
        intent.putExtra(HashSubmitterService.EXTRA_HASHES, hashes.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
        mContext.startService(intent);
    }
}
