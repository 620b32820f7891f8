/*
 * Reconciles the device's phone contacts with the app's user table and reports contact-hash
 * changes to the server. A run first loads every device phone number into a hash-to-row map. It
 * then walks the stored non-system users: rows matched on the device get their name, number or
 * lookup key updated, and unmatched rows are queued for deletion by hash or by server id. Hashes
 * still in the map, except the user's own number, become inserted users and are uploaded in
 * 99-item chunks, together with removed hashes. A static IntentServiceHelper gates starts, and
 * each run resets the shared lists first.
 */
package com.jaldelor.hookt.syncadapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.provider.FeedOperations;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.server.api.User;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.IServerAPICallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.serverapi.objects.Profile;
import com.jaldelor.hookt.service.IntentServiceHelper;
import com.jaldelor.hookt.service.IntentServiceMethods;
import com.jaldelor.hookt.service.JobIds;
import com.jaldelor.hookt.util.PhoneNumberHasher;
import com.jaldelor.hookt.util.PhoneNumberUtils;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Job service that syncs the device's contacts with the stored users
 * and uploads contact hash changes to the server.
 */
public final class FriendFinderService extends JobIntentService implements IntentServiceMethods {

    private final Log.Tagged LOG = Log.tag("FriendFinder");

    public static final String VND_HOOKT_PROFILE_SYNC_HASH = "data3";

    /**
     * Columns read from each device phone row. Contacts resolves their indices by name, so the
     * order here does not matter.
     */
    private static final String[] PROJECTION = new String[] {
        Phone.CONTACT_ID, Phone.NUMBER, Phone.LOOKUP_KEY, Phone.DISPLAY_NAME
    };

    private static final Uri URI = UserColumns.CONTENT_URI;

    private static final int JOB_ID = JobIds.FriendFinderService_JOB_ID;

    /**
     * Static, so every service instance the system creates shares one running flag. DISABLED makes
     * start drop requests while a scan is in progress.
     */
    private static final IntentServiceHelper intentServiceHelper = new IntentServiceHelper(FriendFinderService.class, IntentServiceHelper.Queueing.DISABLED, JOB_ID);

    /**
     * Filled during syncHooktContacts with stored users missing from the device, split by whether
     * they carry a server id. deleteById drives the server unfriend calls, and both lists feed the
     * analytics count.
     */
    private final ArrayList<String> deleteById = new ArrayList<>();
    private final ArrayList<String> deleteByHash = new ArrayList<>();

    /**
     * Collects every device hash left in the map after syncHooktContacts, except the user's own,
     * for upload.
     */
    private JSONArray newHashes = new JSONArray();
    /**
     * Hashes of stored users that have no server id and have vanished from the device; they are
     * sent to the server as deletions.
     */
    private final ArrayList<String> removedHashes = new ArrayList<>();

    // batch size for content provider inserts and updates
    private static final int MAX_BATCH_SIZE = 411;

    /**
     * Boolean intent extra; when it is true, matched contacts stay in the map and are uploaded
     * again.
     */
    private static final String FULL_SCAN = "full_scan";

    private final String myPhoneNumber;

    public FriendFinderService()
    {
        // Read once per instance. It is null when AccountProvider has no account info, and then
        // neither the own-number skip nor the own-number cleanup applies.
        this.myPhoneNumber = myPhoneNumberOrNull();
    }

    public static void start(final Context context, final boolean fullScan) {
        // Users who are not registered get no scan, and nothing is queued.
        if (!AccountProvider.isRegistered())
            return;
        intentServiceHelper.start(context, new Intent().putExtra(FULL_SCAN, fullScan));
    }

    public static void start(final Context context) {
        start(context, false);
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        // Delegates so the helper can track running state and dispatch on the action before
        // calling run.
        intentServiceHelper.onHandleIntent(intent, this);
    }

    @Override
    public void run(final Intent intent) throws Exception {
        boolean fullScan = intent.getBooleanExtra(FULL_SCAN, false);

        // Without contact permission the run ends quietly, with no database change and no upload.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;

            // one instance may run queued scans one after another: each starts empty
            deleteById.clear();
            deleteByHash.clear();
            removedHashes.clear();
            newHashes = new JSONArray();

            // Contacts reads and hashes all device phone rows up front; its cursor stays open
            // until the finally block.
            final Contacts contacts = Contacts.get(this);

            try {
                // Order matters: syncHooktContacts removes matched hashes from the map unless
                // fullScan is set, so syncNonHooktContacts then sees only numbers not yet stored.
                final boolean firstScan = syncHooktContacts(fullScan, contacts);
                syncNonHooktContacts(contacts);

                deleteNonSystemCopiesOfMe();

                // firstScan is true when the user table had no non-system, non-removed rows. The
                // deletion figure adds both deletion lists.
                Analytics.addressBookScan(firstScan ? "New" : "Subsequent", newHashes.length(), deleteByHash.size() + deleteById.size());

                LOG.v("Uploading %s contact hashes", newHashes.length());
                LOG.v("Deleting %s contacts by hash", deleteByHash.size());
                LOG.v("Deleting %s contacts by id", deleteById.size());

                uploadChanges(newHashes, removedHashes);
                // Each queued server id gets its own server request after the hash upload.
                for (final String id : deleteById)
                    deleteById(id, getContentResolver());
                FeedOperations.createSuggestedFriendsMessage(this);
                NotificationBuilder.notify(this, true);
            } finally {
                if (contacts != null)
                    contacts.close();
            }
    }

    private boolean syncHooktContacts(final boolean fullScan, final Contacts contacts) {
        // Only non-system users that are not marked removed are compared against the device.
        final Cursor cursor = getContentResolver().query(URI, new String[] { BaseColumns._ID, "id", "hash", "name", "lookup_key", "phone_number", "has_incoming_request" }, "is_system=0 AND is_removed=0", null, null);

        try {
            // An empty table means nothing was matched before, so run reports this as the first
            // scan. The finally still closes the cursor.
            if (!cursor.moveToFirst()) {
                return true;
            }
            final int _id_column = cursor.getColumnIndexOrThrow(BaseColumns._ID);
            final int id_column = cursor.getColumnIndexOrThrow("id");
            final int hash_column = cursor.getColumnIndexOrThrow("hash");
            final int name_column = cursor.getColumnIndexOrThrow("name");
            final int lookup_key_column = cursor.getColumnIndexOrThrow("lookup_key");
            final int phone_number_column = cursor.getColumnIndexOrThrow("phone_number");
            final int has_incoming_request_column = cursor.getColumnIndexOrThrow("has_incoming_request");

            final ArrayList<ContentProviderOperation> contactSync = new ArrayList<>();

            do {
                // from the database
                final String hash = cursor.getString(hash_column);
                final String lookupKey = cursor.getString(lookup_key_column);
                // Rows without a hash, or with has_incoming_request equal to 1, are neither
                // updated nor deleted.
                if (hash != null && cursor.getInt(has_incoming_request_column) != 1) {
                    // from the device
                    if (contacts.tryGet(hash)) {
                        // we have it from both the device and the database, likely a display name or lookup key change
                        ContentProviderOperation.Builder contentUpdates;
                        contentUpdates = contacts.maybeUpdate(cursor.getString(name_column), cursor.getString(phone_number_column), lookupKey);
                        if (contentUpdates != null) {
                            // Targets the exact stored row by its local _id. Yield allowed lets
                            // the provider break a long batch between operations.
                            contentUpdates.withSelection(BaseColumns._ID+"=?", new String[] {cursor.getString(_id_column)});
                            contentUpdates.withYieldAllowed(true);
                            contactSync.add(contentUpdates.build());
                        }

                        // removeKey won't remove it from the cursor
                        if (!fullScan)
                            contacts.removeKey(hash);
                    } else {
                        // hook't contact exists on the server but not on the device
                        final String id = cursor.getString(id_column);
                        // With no server id but a lookup key, the row is dropped by hash and its
                        // hash is reported as removed. With a server id and a lookup key, it is
                        // unfriended on the server. Rows without a lookup key are left alone.
                        if (StringUtils.isEmpty(id) && !StringUtils.isEmpty(lookupKey)) {
                            deleteByHash.add(hash);
                            removedHashes.add(hash);
                        } else if (!StringUtils.isEmpty(lookupKey)) {
                            deleteById.add(id);
                        }
                    }
                    // Flushes once the pending list grows past MAX_BATCH_SIZE, so memory stays
                    // bounded on large tables.
                    applyBatchMaybe(contactSync);
                }
            } while (cursor.moveToNext());

            // Applies whatever the loop left below the threshold.
            applyRest(contactSync);

        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Reached only when the table had at least one row, so run treats the scan as a subsequent
        // one.
        return false;
    }

    private void syncNonHooktContacts(final Contacts contacts) {
        final ArrayList<ContentValues> contactInit = new ArrayList<>();

        // for each contact on the device, either we've uploaded it, or it's brand-new
        for (final Map.Entry<String, Integer> contact : contacts) {
            // The iterator has already moved Contacts to this entry's row, so the check uses the
            // normalized number of the current contact.
            if(contacts.hasPhoneNumber(myPhoneNumber))
            {
                // skip the user's own number
                LOG.d("It's a me, '%s' (%s)", contacts.displayName, contacts.phoneNumber);
            } else {
                final String smallHash = contact.getKey();
                // Builds the user row for this device entry. A null position yields no row, and
                // then nothing is queued for insert.
                final ContentValues newContact = contacts.maybeInsert(contact.getValue(), smallHash, getContentResolver());
                if (newContact != null)
                    contactInit.add(newContact);
                // Each non-own hash visited here is uploaded, whether or not an insert row was
                // produced.
                newHashes.put(smallHash);

                // Flushes once the pending list reaches MAX_BATCH_SIZE.
                bulkInsertMaybe(contactInit);
            }
        }

        // Inserts the remainder left below the threshold.
        bulkInsertRest(contactInit);
    }

    private void deleteNonSystemCopiesOfMe() {
        // Without a known own number there is nothing to match, so no rows are deleted.
        if (TextUtils.isEmpty(myPhoneNumber))
            return;

        // Removes non-system rows that carry the user's own number; rows with is_system=1 and the
        // same number are kept. The selection arguments are bound, so the number needs no
        // escaping.
        final int deleted = getContentResolver()
                .delete(URI,
                        "is_system=? AND phone_number=?",
                        new String[] { String.valueOf(0), myPhoneNumber });

        LOG.d("Deleted %d non-system copies of users with phone number %s", deleted, myPhoneNumber);
    }

    private static String myPhoneNumberOrNull() {
        final User.AccountInfo info = AccountProvider.info();
        return info == null ? null : info.phoneNumber();
    }

    /**
     * Checks the four sync columns of every raw contact under the aggregate contact id. It returns
     * true if any of them contains "whatsapp" in any letter case; Locale.US keeps the lowercasing
     * stable across device locales.
     */
    private static boolean isPriorityFriend(final ContentResolver contentResolver, final long contactId) {
        final Cursor cursor = contentResolver.query(RawContacts.CONTENT_URI,
                new String[] { RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.SYNC3, RawContacts.SYNC4 },
                RawContacts.CONTACT_ID + "=?",
                new String[] { contactId + "" },
                null);
        try {
            for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext()) {
                for (int i = 0; i < 4; ++i) {
                    final String s = cursor.getString(i);
                    if (s != null && s.toLowerCase(Locale.US).contains("whatsapp"))
                        return true;
                }
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Starts from the profile's own values, overrides the relationship flags, and stamps since
     * with the current time in milliseconds.
     */
    public static ContentValues markAsFriend(final Profile profile) {
        final ContentValues v = profile.toValues();
        v.put("is_friend", 1);
        v.put("is_removed", 0);
        v.put("has_outgoing_request", 0);
        v.put("is_suggested", 0);
        v.put("since", System.currentTimeMillis());
        return v;
    }

    private void bulkInsertRest(final ArrayList<ContentValues> contactInit) {
        // An empty list skips the provider call.
        if (contactInit.size() == 0)
            return;
        try {
            ProviderUtils.bulkInsert(getContentResolver(), URI, contactInit);
        } catch (final SQLiteException e) {
            // Insert failures go to DebugUtils.logThenFailOrRethrow instead of escaping directly.
            DebugUtils.logThenFailOrRethrow(LOG.tag, e);
        }
    }

    private void bulkInsertMaybe(final ArrayList<ContentValues> contactInit) {
        // For example, 410 pending rows wait for more; at 411 they are inserted together.
        if (contactInit.size() < MAX_BATCH_SIZE)
            return;
        bulkInsertRest(contactInit);
    }

    private void applyBatchMaybe(final ArrayList<ContentProviderOperation> contactSync) {
        // The batch is applied only once 412 or more operations are pending.
        if (contactSync.size() > MAX_BATCH_SIZE)
            ProviderUtils.applyBatch(getContentResolver(), contactSync);
    }

    private void applyRest(final ArrayList<ContentProviderOperation> contactSync) {
        if (contactSync.size() > 0)
            ProviderUtils.applyBatch(getContentResolver(), contactSync);
    }

    /**
     * Sends additions before deletions, and the same callback is shared by every chunk.
     */
    private void uploadChanges(final JSONArray newHashes, final List<String> deletedHashes) {
        final int addSize = newHashes.length();
        final int deleteSize = deletedHashes.size();
        final int contactChanges = addSize + deleteSize;

        // When there is nothing to add or remove, no server call is made.
        if (contactChanges == 0) {
            LOG.d("no contact changes to upload");
            return;
        }

        final BaseServerApiCallback callback = new BaseServerApiCallback();

        // Post in 99 item chunks
        JSONArray add = new JSONArray();
        for (int i = 0; i < addSize ; ++i) {
            try {
                // A JSONException on get is logged, and the index still counts toward the chunk
                // boundary.
                add.put(newHashes.get(i));
            } catch (final JSONException e) {
                LOG.e("Couldn't move JSONArray item");
            }
            // A chunk is sent after indexes 98, 197 and so on, so 250 hashes go out as 99, 99,
            // then a final 52.
            if ((i + 1) % 99 == 0) {
                addHashes(this, callback, add);
                add = new JSONArray();
            }
        }
        // send the remainder
        addHashes(this, callback, add);

        // Deletions follow the same 99-per-request split; for example, 100 hashes go out as 99,
        // then 1.
        ArrayList<String> delete = new ArrayList<>();
        for (int i = 0; i < deleteSize ; ++i) {
            delete.add(deletedHashes.get(i));
            if ((i + 1) % 99 == 0) {
                deleteHashes(callback, delete);
                delete = new ArrayList<>();
            }
        }
        // send the remainder
        deleteHashes(callback, delete);
    }

    private void addHashes(
            final Context context,
            final IServerAPICallback callback,
            final JSONArray add) {
        // An empty chunk is skipped, such as the remainder after exactly 198 hashes.
        if (add.length() <= 0)
            return;
        LOG.d("Sending %d new contact hashes", add.length());
        // The hash-diff flag from SessionPreferences is passed with every chunk.
        ServerAPI.get().uploadHashes(callback, add, SessionPreferences.isHashDiff(context));
    }

    private void deleteHashes(
            final IServerAPICallback callback,
            final ArrayList<String> delete) {
        if (delete.size() <= 0)
            return;
        LOG.d("Sending %d deleted contact hashes", delete.size());
        ServerAPI.get().deleteHashes(callback, delete.toArray(new String[delete.size()]));
    }

    private static void deleteById(final String id, final ContentResolver contentResolver) {
        // The local copy is removed only after the server confirms. A failure leaves the local
        // rows untouched.
        ServerAPI.get().deleteFriend(new BaseServerApiCallback() {
            @Override
            public void onSuccess(final Object... result) {
                Unfriender.deleteByIds(contentResolver, id);
            }

            @Override
            public void onFailure(final int statusCode, final int errorCode, final Object... result) {
            }
        }, id);
    }

    /**
     * Stop and abort requests have no effect on a running scan.
     */
    @Override
    public void onAbortRequested() {
    }

    @Override
    public void onStopRequested() {
    }

    /**
     * A snapshot of the device's phone rows with a hash index, holding one current row. moveTo
     * loads that row's fields, so callers must position it (through tryGet, iteration or
     * maybeInsert) before reading lookupKey, displayName, phoneNumber or contactId.
     */
    private static final class Contacts implements Closeable, Iterable<Map.Entry<String, Integer>> {
        private String lookupKey, displayName, phoneNumber;
        private long contactId;
        // maps phone number hash to cursor position
        private final HashMap<String, Integer> hashToCursorPos;

        private final Cursor cursor;
        private final String defaultRegion;
        private final int lookupKeyColumn;
        private final int displayNameColumn;
        private final int phoneNumberColumn;
        private final int contactIdColumn;

        private static Contacts get(Context context) {
            return new Contacts(context);
        }

        /**
         * Compares against the normalized number of the current row. It is false whenever either
         * side is empty, so a null own number never matches.
         */
        public boolean hasPhoneNumber(String number) {
            return !TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(number) && phoneNumber.equals(number);
        }

        private Contacts(Context context) {

            // Region used to normalize numbers that are read from the device.
            defaultRegion = PhoneNumberUtils.getCountry(context);

            cursor = context.getContentResolver().query(
                    Phone.CONTENT_URI,
                    PROJECTION,
                    null, null, null);

            // A null query result leaves an empty map, so the iteration in syncNonHooktContacts
            // yields nothing.
            if (cursor == null) {
                contactIdColumn = 0;
                lookupKeyColumn = 0;
                displayNameColumn = 0;
                phoneNumberColumn = 0;
                hashToCursorPos = new HashMap<>(0);
            } else {
                final PhoneNumberHasher hasher = new PhoneNumberHasher(context);
                contactIdColumn = cursor.getColumnIndexOrThrow(Phone.CONTACT_ID);
                lookupKeyColumn = cursor.getColumnIndexOrThrow(Phone.LOOKUP_KEY);
                displayNameColumn = cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME);
                phoneNumberColumn = cursor.getColumnIndexOrThrow(Phone.NUMBER);
                // A capacity of twice the row count keeps the map below its default load factor,
                // so filling it causes no rehash.
                hashToCursorPos = new HashMap<> (cursor.getCount()*2);
                if (cursor.moveToFirst()) {
                    do {
                        // Numbers that cannot be hashed are skipped. When two rows give the same
                        // hash, put keeps the later row's position.
                        final String smallHash = hasher.tryHash(cursor.getString(phoneNumberColumn));
                        // TODO: skip/count hash collisions
                        if (smallHash != null)
                            hashToCursorPos.put(smallHash, cursor.getPosition());
                    } while (cursor.moveToNext());
                }
            }
        }

        @Override
        public void close() {
            if (cursor != null)
                cursor.close();
            else
                android.util.Log.e(FriendFinderService.class.getSimpleName(), "cursor is null");
        }

        @Override
        public Iterator<Map.Entry<String, Integer>> iterator() {
            return new ContactsIterator();
        }

        private class ContactsIterator implements Iterator<Map.Entry<String, Integer>> {

            /**
             * Walks the live map, so keys dropped by earlier removeKey calls are never visited.
             */
            private final Iterator<Map.Entry<String, Integer>> tracker = hashToCursorPos.entrySet().iterator();
            private Map.Entry<String, Integer> current;

            @Override
            public boolean hasNext() {
                return tracker.hasNext();
            }

            @Override
            public Map.Entry<String, Integer> next() {
                current = tracker.next();
                // Loading the row on each step is what lets callers read the Contacts fields for
                // the current entry.
                moveTo(current.getValue());
                return current;
            }

            @Override
            public void remove() {
                removeKey(current.getKey());
                tracker.remove();
            }
        }

        public boolean tryGet(final String hash) {
            final Integer position = hashToCursorPos.get(hash);
            // A miss clears the current fields, so stale values from a previous row cannot be
            // read.
            moveTo(position);
            return position != null;
        }

        public void moveTo(final Integer position) {
            if (position == null) {
                // Position -1 places the cursor before the first row, and a contactId of -1 marks
                // that no row is loaded.
                cursor.moveToPosition(-1);
                lookupKey = displayName = phoneNumber = null;
                contactId = -1;
            } else {
                cursor.moveToPosition(position);
                contactId = cursor.getLong(contactIdColumn);
                lookupKey = cursor.getString(lookupKeyColumn);
                displayName = cursor.getString(displayNameColumn);

                // we keep a normalized phone number
                phoneNumber = normalizedPhoneNumber();
            }
        }

        private String normalizedPhoneNumber() {
            final String phoneNumber = cursor.getString(phoneNumberColumn);

            if (TextUtils.isEmpty(phoneNumber))
                return null;
            // Empty device numbers stay null. Others are normalized against the device region
            // before they are compared or stored.
            final String e164 = PhoneNumberUtils.getNormalizedDigitsWithDefaultRegion(phoneNumber, defaultRegion);

            return e164;
        }

        public void removeKey(final String smallHash) {
            // Also clears the current row, so callers must reposition before reading any fields.
            hashToCursorPos.remove(smallHash);
            moveTo(null);
        }

        public ContentValues maybeInsert(
                final Integer position,
                final String smallHash,
                final ContentResolver contentResolver) {
            if (position == null)
                return null;

            moveTo(position);
            // Each insert row costs one extra raw-contacts query.
            final boolean priority = isPriorityFriend(contentResolver, contactId);

            // report incomplete data inserts
            if (       TextUtils.isEmpty(smallHash)
                    || TextUtils.isEmpty(lookupKey)
                    || TextUtils.isEmpty(displayName)
                    || TextUtils.isEmpty(phoneNumber)) {
                // Whether execution continues after this report depends on
                // DebugUtils.logThenFailOrRethrow; if it returns, the row is still built.
                DebugUtils.logThenFailOrRethrow(new RuntimeException("FriendFinder service will not insert incomplete data."));
            }

            final ContentValues v = new ContentValues();
            v.put("hash", smallHash);
            v.put("lookup_key", lookupKey);
            v.put("name", displayName);
            v.put("phone_number", phoneNumber);
            v.put("has_priority", priority);
            return v;
        }

        /**
         * Returns null when all three stored values match the device row. Otherwise it returns one
         * builder that carries only the changed columns, set to the device values. For example, a
         * stored name Al and a device name Alan, with equal number and key, produce an update that
         * sets name to Alan.
         */
        public ContentProviderOperation.Builder maybeUpdate(final String displayName, final String phoneNumber, final String lookupKey) {
            // if matching on hash, any of these props could have changed

            return conditionalUpdate("lookup_key", lookupKey, this.lookupKey,
                    conditionalUpdate("name", displayName, this.displayName,
                            conditionalUpdate("phone_number", phoneNumber, this.phoneNumber, null)));
        }

        /**
         * a is the stored value and b the device value. StringUtils.equals treats two nulls as
         * equal, and the builder is created only at the first difference.
         */
        private static ContentProviderOperation.Builder conditionalUpdate(final String column, final String a, final String b, ContentProviderOperation.Builder contentUpdates) {
            if (StringUtils.equals(a, b))
                return contentUpdates;
            if (contentUpdates == null)
                contentUpdates = ContentProviderOperation.newUpdate(URI);
            return contentUpdates.withValue(column, b);
        }
    }
}
