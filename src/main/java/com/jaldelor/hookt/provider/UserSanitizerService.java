package com.jaldelor.hookt.provider;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.serverapi.objects.Profile;
import com.jaldelor.hookt.util.PhoneNumberUtils;

/**
 * Merges duplicate self users into one and normalizes stored phone numbers.
 */
public final class UserSanitizerService extends IntentService {

    private static final String LOGTAG = "UserSanitizer";
    private final Log.Tagged LOG = Log.tag("UserSanitizer");

    /**
     * Minimum version where self-sanitization was added.
     * Old users needs a bit of handling to cleanup any possible old data from before.
     */
    private static final int MINIMUM_SANE_VERSION = 2_130_200;

    public UserSanitizerService() {
        super(LOGTAG);
    }

    /**
     * Decides whether the full sanitize job must run, and does nothing for unverified accounts. An
     * oldAppVersionCode of zero or less skips the version check and falls through to counting self
     * rows.
     */
    public static void selfSanitizeMaybe(final Context context, int oldAppVersionCode) {
        if(!AccountProvider.isVerified()) // nothing to sanitize for an unverified account
            return;

        // Upgrades from any version below MINIMUM_SANE_VERSION always start the job, without
        // counting self rows first.
        if(oldAppVersionCode > 0 && oldAppVersionCode < MINIMUM_SANE_VERSION) {
            // older versions need an abrupt sanitizing job / cleanup
            context.startService(new Intent(context, UserSanitizerService.class));
            return;
        }

        int meRows = 0;
        final ContentResolver contentResolver = context.getContentResolver();
        // Counts rows flagged is_system=1 other than the "_HOOKT_" row. More than one such row
        // means duplicate self users. A null cursor counts as zero rows, so no job starts.
        try (Cursor meCursor = contentResolver.query(
                UserColumns.CONTENT_URI, null,
                "is_system=? AND id<>?",
                new String[] { String.valueOf(AbstractHooktDBColumns.DB_TRUE), "_HOOKT_" },
                null)) {
            if(meCursor != null)
                meRows = meCursor.getCount();

            if(meRows > 1) {
                Log.d(LOGTAG, "Found %d self users. Sanitizing.", meRows);
                context.startService(new Intent(context, UserSanitizerService.class));
            }
            else {
                Log.d(LOGTAG, "Found %d self users. Sanitization not needed.", meRows);
            }
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Without account info there is nothing to match rows against, so the job ends quietly.
        final User.AccountInfo accountInfo = AccountProvider.info();
        if(accountInfo == null)
            return;

        final String myId = accountInfo.userId();
        final String myPhoneNumber = accountInfo.phoneNumber();
        final boolean noUserId = TextUtils.isEmpty(myId),
                      noMyPhonenumber = TextUtils.isEmpty(myPhoneNumber);
        // Only when both id and phone number are missing is this reported and skipped. With just a
        // phone number, getMasterProfile returns null, so only phone normalization runs.
        if(noUserId && noMyPhonenumber) {
            Analytics.selfSanitizationWithoutID(noUserId, noMyPhonenumber);
            return;
        }

        /*
            sanitize my user id. Since we don't know who we were before, some cases we might match TWO users.
         */
        final ContentResolver contentResolver = getContentResolver();
        // Runs before phone normalization, so the duplicate rows are already deleted when numbers
        // are normalized.
        sanitizeMe(contentResolver, myId, myPhoneNumber);

        // now, sanitize user's phone numbers
        sanitizeUsers(contentResolver);
    }

    /**
     * Folds every row that has my phone number or is_system=1 (except my own id and "_HOOKT_")
     * into the row with my id, then deletes those rows. The self update is added to the batch
     * last, after all deletes.
     */
    private void sanitizeMe(final ContentResolver contentResolver, final String myId,
                            final String myPhoneNumber) {
        final ContentValues mySelfValues = getMasterProfile(contentResolver, myId);
        if(mySelfValues == null)
            return; // something went very wrong

        try (Cursor userCursor = contentResolver.query(
                UserColumns.CONTENT_URI, null,
                "id NOT IN (?,?) AND (phone_number=? OR is_system=? )",
                new String[] { myId, "_HOOKT_", myPhoneNumber, String.valueOf(AbstractHooktDBColumns.DB_TRUE) },
                null)) {
            if(!userCursor.moveToFirst())
                return;

            final BatchManager batchOp =
                    new BatchManager(contentResolver, 200, true, "com.jaldelor.hookt");

            // update / fill out already found values as we go
            do {
                // fold data together. Will only fill in fields that are missing / empty.
                fillInIfMissing(mySelfValues, userCursor, myPhoneNumber);

                // delete the duplicate row by its _id
                final long _id = userCursor.getLong(userCursor.getColumnIndexOrThrow("_id"));
                // Rows without a positive _id still contribute values but are not deleted.
                if(_id > 0)
                    batchOp.add(
                            ContentProviderOperation.newDelete(
                                    ContentUris.withAppendedId(UserColumns.SILENT_USER_CONTENT_URI, _id))
                                    .build());
            } while(userCursor.moveToNext());

            // set default self values, fill in where missing, etc.
            setDefaultSelfValues(myPhoneNumber, mySelfValues);

            // write the merged values back to the self user
            batchOp.add(
                    ContentProviderOperation.newUpdate(
                            ProviderUtils.byId(UserColumns.SILENT_USER_CONTENT_URI, myId))
                        .withValues(mySelfValues).build());

            batchOp.apply();
        }
    }

    /**
     * Runs after folding, so these fixed self values always win over anything copied from
     * duplicates. The phone comes from the account, all relationship flags are cleared, is_system
     * is 1, and the name is the "me" string.
     */
    private void setDefaultSelfValues(String myPhoneNumber, ContentValues mySelfValues) {
        mySelfValues.put("phone_number", myPhoneNumber);

        mySelfValues.put("is_suggested", 0);
        mySelfValues.put("is_friend", 0);
        mySelfValues.put("is_system", 1);
        mySelfValues.put("has_priority", 0);
        mySelfValues.put("has_outgoing_request", 0);
        mySelfValues.put("has_incoming_request", 0);
        mySelfValues.put("is_removed", 0);
        mySelfValues.put("since", 0);
        mySelfValues.putNull("incoming_request_message");
        mySelfValues.put("name", getString(R.string.me));
    }

    /**
     * String columns copied from duplicates into the self row only when the self row lacks them.
     * Relationship flags are not listed because setDefaultSelfValues resets them anyway.
     */
    private static final String[] KEYS_TO_PRESERVE = {
            "lookup_key",
            "hash",
            "photo",
            "status",
            "status_photo",
            "email",
            "address",
            "location",
            "birthday",
    };

    private void fillInIfMissing(final ContentValues accumulator, final Cursor cursor, String myPhoneNumber) {
        for(final String key : KEYS_TO_PRESERVE) {
            updateStringMaybe(accumulator, key, cursor);
        }
    }

    /**
     * Writes only into an absent or empty key, so the first non-empty value found wins. Example:
     * self photo "" and duplicates with photo "a", then "b", gives "a".
     */
    private static void updateStringMaybe(final ContentValues accumulator, final String key, final Cursor from) {
        final int ix = from.getColumnIndex(key);
        if(ix < 0)
            return; // column doesn't exist

        final String value = from.getString(ix);
        if(TextUtils.isEmpty(value))
            return; // value not set

        if(!accumulator.containsKey(key)) {
            accumulator.put(key, value); // first value to be set
            return;
        }

        if(TextUtils.isEmpty(accumulator.getAsString(key))) {
            accumulator.put(key, value); // override previous value with this
            return;
        }

        // value existed and was set.
    }

    /**
     * Builds the base values from the row whose id equals myId. Returns null when myId is empty or
     * no such row exists, and sanitizeMe then skips the merge.
     */
    private ContentValues getMasterProfile(final ContentResolver contentResolver, final String myId) {
        if(TextUtils.isEmpty(myId)) {
            // no user id known. can't fix anything here.
            LOG.e("No user id known");
            return null;
        }

        // use the record with our id as base for who our self user will be after sanitization
        try (Cursor mySelfCursor = contentResolver.query(
                UserColumns.CONTENT_URI, null,
                "id=?", new String[] { myId }, null)) {
            if(!mySelfCursor.moveToFirst()) {
                LOG.e("No self user in DB");
                return null;
            }

            // reuse existing profile reading from DB so we get all data out.
            final ContentValues mySelfValues = new Profile(mySelfCursor).toValues();

            // Keeps the stored phone number in the base values when non-empty.
            // setDefaultSelfValues later replaces it with the account number.
            final String phoneNumberIfSet = getStringIfExistsWithValue(mySelfCursor, "phone_number");
            if(phoneNumberIfSet != null)
                mySelfValues.put("phone_number", phoneNumberIfSet);

            return mySelfValues;
        }
    }

    /**
     * Returns null for a missing column or an empty value, so callers only ever get non-empty
     * strings.
     */
    private static String getStringIfExistsWithValue(final Cursor cursor, final String column) {
        int ix = cursor.getColumnIndex("phone_number");
        if(ix < 0)
            return null;
        String value = cursor.getString(ix);
        if(TextUtils.isEmpty(value))
            return null;
        return value;
    }

    /**
     * Uses phone number normalization and updates any known users to that phone number format.
     * All normalized operations are batch-updated.
     */
    private void sanitizeUsers(final ContentResolver contentResolver) {
        // Only rows with both id and phone number are visited, because each update is addressed by
        // id.
        try (Cursor silentCursor = contentResolver.query(
                UserColumns.CONTENT_URI,
                new String[] { "id", "phone_number" },
                "phone_number NOT NULL AND id NOT NULL",
                null, null)) {
            if(!silentCursor.moveToFirst())
                return;

            final int idix = silentCursor.getColumnIndex("id"),
                            pix = silentCursor.getColumnIndex("phone_number");

            final BatchManager batchOp =
                    new BatchManager(contentResolver, 300, true, "com.jaldelor.hookt");

            // Counts the queued updates. The explicit change notification on CONTENT_URI is sent
            // only when at least one number changed.
            int numChanged = 0;
            final String defaultRegion = PhoneNumberUtils.getCountry(this);
            do {
                ContentProviderOperation update = normalize(silentCursor, idix, pix, defaultRegion);
                if(update != null) {
                    ++numChanged;
                    batchOp.add(update);
                }
            }
            while(silentCursor.moveToNext());
            batchOp.apply();

            // notify anyone that we've made progress
            if(numChanged <= 0)
                return;
            LOG.i("Sanitized %d phone numbers", numChanged);
            getContentResolver().notifyChange(UserColumns.CONTENT_URI, null);
        }
    }

    /**
     * Returns an update only when normalization changes the stored number. Returns null for empty
     * or already-normalized numbers.
     */
    private ContentProviderOperation normalize(final Cursor cursor, final int idix, final int pix, final String defaultRegion) {
        final String userId = cursor.getString(idix),
                currentPhoneNumber = cursor.getString(pix);
        if(TextUtils.isEmpty(currentPhoneNumber))
            return null;

        final ContentProviderOperation.Builder update = ContentProviderOperation.newUpdate(ProviderUtils.byId(UserColumns.SILENT_USER_CONTENT_URI, userId));

        final String normalized = PhoneNumberUtils.getNormalizedDigitsWithDefaultRegion(currentPhoneNumber, defaultRegion);
        if(currentPhoneNumber.equals(normalized))
            return null; // no change

        LOG.d("Normalized: %s --> %s", currentPhoneNumber, normalized);
        update.withValue("phone_number", normalized);
        return update.build();
    }
}
