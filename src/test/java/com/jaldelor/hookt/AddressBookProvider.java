/*
 * Backs the ContactsContract URIs with an in-memory SQLite database. The raw_contacts, data and
 * groups tables feed two views, contacts and view_data, which derive contact ids, lookup keys and
 * display names. Queries are routed by a UriMatcher to those tables and views. Only raw contacts
 * and data rows can be inserted, and each insert notifies observers of the whole contacts
 * authority. Tests create the provider with install, fill it with add and remove, and read it back
 * with numberOf.
 */
package com.jaldelor.hookt;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;

/**
 * The device's address book for the tests: Robolectric has no contacts provider, so this one
 * serves the com.android.contacts URIs the app reads and writes (contacts, lookup, raw contacts,
 * data, phones, emails, postal addresses, phone and email lookup, groups), one raw contact per
 * contact.
 */
public final class AddressBookProvider extends ContentProvider {

    /**
     * The codes returned by URIS.match; CONTACT_LOOKUP serves two patterns.
     */
    private static final int CONTACTS = 1, CONTACT_LOOKUP = 2, CONTACT_ID = 3, RAW_CONTACTS = 4, DATA = 5,
            PHONES = 6, EMAILS = 7, EMAIL_LOOKUP = 8, PHONE_LOOKUP = 9, GROUPS = 10, POSTALS = 11;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        final String a = ContactsContract.AUTHORITY;
        URIS.addURI(a, "contacts", CONTACTS);
        URIS.addURI(a, "contacts/lookup/*", CONTACT_LOOKUP);
        // With or without a trailing contact id, the lookup route reads only the lookup-key
        // segment, so the id is ignored.
        URIS.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
        URIS.addURI(a, "contacts/#", CONTACT_ID);
        URIS.addURI(a, "raw_contacts", RAW_CONTACTS);
        URIS.addURI(a, "data", DATA);
        URIS.addURI(a, "data/phones", PHONES);
        URIS.addURI(a, "data/emails", EMAILS);
        URIS.addURI(a, "data/emails/lookup/*", EMAIL_LOOKUP);
        URIS.addURI(a, "data/postals", POSTALS);
        URIS.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        URIS.addURI(a, "groups", GROUPS);
    }

    /**
     * A correlated subquery that yields a raw contact's display name, taken from the data1 of its
     * structured-name row. Both views splice it in and alias the raw contact as r. It gives null
     * for a raw contact without a name row.
     */
    private static final String NAME = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id=r._id AND n.mimetype='"
            + StructuredName.CONTENT_ITEM_TYPE + "')";

    /**
     * Set in onCreate; the database lives only in memory, so each provider instance starts empty.
     */
    private SQLiteDatabase db;

    /** Installs an empty address book. */
    public static AddressBookProvider install() {
        // Registering under ContactsContract.AUTHORITY is what lets the app's content resolver
        // reach this provider; create runs onCreate.
        return Robolectric.buildContentProvider(AddressBookProvider.class).create(ContactsContract.AUTHORITY).get();
    }

    /** Adds a contact with a mobile number and/or an e-mail address (either may be null). */
    public void add(String name, String mobile, String email) {
        // Going through insert sets contact_id and notifies observers. parseId reads the new raw
        // contact id back from the returned URI.
        final long raw = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        data(raw, StructuredName.CONTENT_ITEM_TYPE, name, null);
        if (mobile != null) {
            data(raw, Phone.CONTENT_ITEM_TYPE, mobile, Phone.TYPE_MOBILE);
        }
        if (email != null) {
            data(raw, Email.CONTENT_ITEM_TYPE, email, Email.TYPE_HOME);
        }
    }

    /** The first number stored for the contact of that name, or null. */
    public String numberOf(String name) {
        // Reads the database directly, bypassing the URI routing. With no sort order, when a
        // contact has several numbers, whichever row SQLite returns first wins.
        final Cursor c = db.query("view_data", new String[] {"data1"}, "display_name=? AND mimetype=?",
                new String[] {name, Phone.CONTENT_ITEM_TYPE}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Deletes the contact with this name, as the user would in the contacts app. */
    public void remove(String name) {
        // Deletes every raw contact carrying that name. The data rows stay in their table but drop
        // out of both views, since each view is built over raw_contacts.
        db.delete("raw_contacts", "_id IN (SELECT raw_contact_id FROM data WHERE mimetype=? AND data1=?)",
                new String[] {StructuredName.CONTENT_ITEM_TYPE, name});
        // The provider's delete throws, so this direct deletion has to notify observers itself.
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    /**
     * The data2 column has TEXT affinity, so a type such as Phone.TYPE_MOBILE is stored and read
     * back as text; a null data2 stays NULL.
     */
    private void data(long raw, String mimetype, String data1, Integer data2) {
        final ContentValues v = new ContentValues();
        v.put("raw_contact_id", raw);
        v.put("mimetype", mimetype);
        v.put("data1", data1);
        v.put("data2", data2);
        insert(ContactsContract.Data.CONTENT_URI, v);
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory SQLite database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT,"
                + " starred INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT,"
                + " account_type TEXT, group_visible INTEGER)");
        // One contact row per raw contact. The lookup key is 'lookup' followed by the id, so
        // contact 5 gets lookup5, and every contact counts as visible.
        db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, 'lookup' || r.contact_id AS lookup, " + NAME
                + " AS display_name, CAST(1 AS INTEGER) AS in_visible_group, r.starred AS starred FROM raw_contacts r");
        // Besides the raw data columns, the view repeats data1 as number and data2 as type, the
        // names that phone queries use.
        db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " r.contact_id AS contact_id, 'lookup' || r.contact_id AS lookup, " + NAME + " AS display_name,"
                + " CAST(1 AS INTEGER) AS in_visible_group, d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4,"
                + " d.data1 AS number, d.data2 AS type FROM data d JOIN raw_contacts r ON r._id=d.raw_contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        switch (URIS.match(uri)) {
        case CONTACTS:
            return db.query("contacts", projection, selection, args, null, null, sortOrder);
        case CONTACT_LOOKUP:
            // For contacts/lookup/key/7 the path segments are contacts, lookup, key, 7, so index 2
            // is the key; the caller's selection and sort are ignored.
            return db.query("contacts", projection, "lookup=?", new String[] {uri.getPathSegments().get(2)}, null, null, null);
        case CONTACT_ID:
            return db.query("contacts", projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        case RAW_CONTACTS:
            return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
        case DATA:
            return db.query("view_data", projection, selection, args, null, null, sortOrder);
        case PHONES:
            return ofType(Phone.CONTENT_ITEM_TYPE, projection, selection, args, sortOrder);
        case EMAILS:
            return ofType(Email.CONTENT_ITEM_TYPE, projection, selection, args, sortOrder);
        case POSTALS:
            return ofType(StructuredPostal.CONTENT_ITEM_TYPE, projection, selection, args, sortOrder);
        case EMAIL_LOOKUP:
            return ofType(Email.CONTENT_ITEM_TYPE, projection, "data1=?", new String[] {uri.getLastPathSegment()}, null);
        case PHONE_LOOKUP:
            return phoneLookup(uri.getLastPathSegment(), projection);
        case GROUPS:
            return db.query("groups", projection, selection, args, null, null, sortOrder);
        default:
            // Unmatched URIs yield a null cursor here, whereas insert throws for them.
            return null;
        }
    }

    private Cursor ofType(String mimetype, String[] projection, String selection, String[] args, String sortOrder) {
        // The mimetype is inlined, and the caller's selection is parenthesised so that an OR
        // inside it cannot escape the type filter; args bind only to the caller's placeholders.
        final String where = "mimetype='" + mimetype + "'" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
        return db.query("view_data", projection, where, args, null, null, sortOrder);
    }

    /** Matches numbers the way the system does: loosely, ignoring formatting and the country code. */
    private Cursor phoneLookup(String number, String[] projection) {
        // Two cursors run the same query. The caller's projection may leave out the number, so a
        // second cursor supplies it, and the code relies on both returning rows in the same order.
        final Cursor phones = ofType(Phone.CONTENT_ITEM_TYPE, projection, null, null, null);
        final MatrixCursor out = new MatrixCursor(phones.getColumnNames());
        final Cursor numbers = ofType(Phone.CONTENT_ITEM_TYPE, new String[] {"number"}, null, null, null);
        while (phones.moveToNext() && numbers.moveToNext()) {
            if (PhoneNumberUtils.compare(number, numbers.getString(0))) {
                final Object[] row = new Object[phones.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // Every column is copied as a string, whatever type the row stored.
                    row[i] = phones.getString(i);
                }
                out.addRow(row);
            }
        }
        phones.close();
        numbers.close();
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final long id;
        switch (URIS.match(uri)) {
        case RAW_CONTACTS:
            // The nullColumnHack lets add insert empty ContentValues, since SQLite rejects an
            // insert that names no column.
            id = db.insert("raw_contacts", "account_name", values);
            // Each raw contact becomes its own contact, its contact_id equal to its own _id.
            db.execSQL("UPDATE raw_contacts SET contact_id=_id WHERE _id=?", new Object[] {id});
            break;
        case DATA:
            id = db.insert("data", null, values);
            break;
        default:
            throw new UnsupportedOperationException(uri.toString());
        }
        // Notifies on the authority root rather than the inserted URI.
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Unsupported here: any update or delete from the app throws and fails the test.
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException(uri.toString());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
