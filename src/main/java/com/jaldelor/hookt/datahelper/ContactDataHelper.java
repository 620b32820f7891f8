/*
 * Keeps the app's contacts in a local SQLite database and turns their rows into HooktContact or
 * Contact objects. getInstance hands out one shared helper whose writable connection stays open
 * until close. Single-row reads and writes go straight to that connection. The batch methods used
 * when syncing with the server each run their writes in one transaction while holding a lock on
 * the connection; they log any exception and return a count or a success flag, and after an
 * exception none of their writes are kept. Contact queries left-join contactPhoto so that each row
 * also carries its photoId.
 */
package com.jaldelor.hookt.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGDatabase;
import com.jaldelor.hookt.util.airGLogger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Process-wide singleton over airGIMContacts.db. The contact table has one row per contactId;
 * blocked and statusNotifications hold 1 for true and NULL for false, as model.Contact reads them.
 * contactPhoto keeps the photo id and URL of the downloaded profile photo of each contact, and
 * contact queries join it to supply photoId. blockedUser lists the users this user blocks,
 * submittedUserHash the hashes already sent to the server, and deletedUserHash the hashes of
 * deleted contacts.
 */
public class ContactDataHelper {
	
	/**
	 * The shared helper: null until the first getInstance, and null again after close, so the next
	 * getInstance opens a fresh connection.
	 */
	private static ContactDataHelper mInstance = null;
	
	/**
	 * Only the application context is kept, so the process-long singleton holds no reference to
	 * the activity or service that first asked for it.
	 */
	private Context mContext = null;
	
	/**
	 * The one connection every method uses. The batch methods, cleanUpTables and close lock on
	 * this object; the single-row methods do not take the lock.
	 */
	private SQLiteDatabase mDatabase = null;
	
	private static final String DATABASE_NAME = "airGIMContacts.db";
	/**
	 * SQLiteOpenHelper checks this version when the database is opened; on a device with no
	 * database file yet, onCreate builds every table at this version.
	 */
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * Names of the five tables, used both in the schema built by createTables and in every query.
	 */
	private static final String CONTACT_TABLE_NAME = "contact";
	private static final String CONTACT_PHOTO_TABLE_NAME = "contactPhoto";
	private static final String BLOCKED_USER_TABLE_NAME = "blockedUser";
	private static final String SUBMITTED_USER_HASH_TABLE_NAME = "submittedUserHash";
	private static final String DELETED_USER_HASH_TABLE_NAME = "deletedUserHash";
	// contact rows with the photo id of their contactPhoto row
	private static final String CONTACT_WITH_PHOTO_TABLES = CONTACT_TABLE_NAME + " LEFT JOIN " + CONTACT_PHOTO_TABLE_NAME + " USING (contactId)";
	
	/**
	 * Public so that code reading the returned cursors can find columns by name.
	 */
	public final static String CONTACT_COLUMN_CONTACT_ID = "contactId";
	public final static String CONTACT_COLUMN_IMID = "imid";
	public final static String CONTACT_COLUMN_ALIAS_NAME = "aliasName";
	public final static String CONTACT_COLUMN_DISPLAY_NAME = "displayName";
	public final static String CONTACT_COLUMN_LOCAL_NAME = "localName";
	public final static String CONTACT_COLUMN_LOCAL_PHOTO_URI = "localPhotoUri";
	public final static String CONTACT_COLUMN_STATUS = "status";
	public final static String CONTACT_COLUMN_STATUS_NOTIFICATIONS = "statusNotifications";
	public final static String CONTACT_COLUMN_BLOCKED = "blocked";
	public final static String CONTACT_COLUMN_BLOCKED_NOTIFIED = "blockedNotified";
	public final static String CONTACT_COLUMN_USER_HASH = "userHash";
	public final static String CONTACT_COLUMN_ANDROID_ID = "androidId";
	
	public final static String PHOTO_COLUMN_CONTACT_ID = "contactId";
	public final static String PHOTO_COLUMN_PHOTO_ID = "photoId";
	public final static String PHOTO_COLUMN_PHOTO_URL = "photoURL";
	
	/**
	 * blockedUser has only this column, and both hash tables have only the userHash column.
	 */
	private final static String USER_COLUMN_USER_ID = "userId";
	private final static String USER_HASH_COLUMN_USER_HASH = "userHash";
	
	/**
	 * photoId comes from the joined contactPhoto table. Because the join is written with USING
	 * (contactId), the two contactId columns merge into one, so selecting contactId by name is not
	 * ambiguous.
	 */
	private static final String[] CONTACT_COLUMNS = new String[] {
		CONTACT_COLUMN_CONTACT_ID, CONTACT_COLUMN_IMID, CONTACT_COLUMN_ALIAS_NAME, CONTACT_COLUMN_DISPLAY_NAME,
		CONTACT_COLUMN_LOCAL_NAME, CONTACT_COLUMN_LOCAL_PHOTO_URI, CONTACT_COLUMN_STATUS,
		CONTACT_COLUMN_STATUS_NOTIFICATIONS, CONTACT_COLUMN_BLOCKED, CONTACT_COLUMN_BLOCKED_NOTIFIED,
		CONTACT_COLUMN_USER_HASH, CONTACT_COLUMN_ANDROID_ID, PHOTO_COLUMN_PHOTO_ID };
	
	// the same columns without the user hash
	private static final String[] CONTACT_COLUMNS_WITHOUT_USER_HASH = new String[] {
		CONTACT_COLUMN_CONTACT_ID, CONTACT_COLUMN_IMID, CONTACT_COLUMN_ALIAS_NAME, CONTACT_COLUMN_DISPLAY_NAME,
		CONTACT_COLUMN_LOCAL_NAME, CONTACT_COLUMN_LOCAL_PHOTO_URI, CONTACT_COLUMN_STATUS,
		CONTACT_COLUMN_STATUS_NOTIFICATIONS, CONTACT_COLUMN_BLOCKED, CONTACT_COLUMN_BLOCKED_NOTIFIED,
		CONTACT_COLUMN_ANDROID_ID, PHOTO_COLUMN_PHOTO_ID };
	
	/**
	 * The three contactPhoto columns returned by getContactPhoto and getContactPhotos.
	 */
	private static final String[] PHOTO_COLUMNS = new String[] {
		PHOTO_COLUMN_CONTACT_ID, PHOTO_COLUMN_PHOTO_ID, PHOTO_COLUMN_PHOTO_URL };
	
	/**
	 * Synchronized on the class, so two threads calling at the same time still get one helper.
	 * Only the first caller's context is used; contexts passed later are ignored.
	 */
	public static synchronized ContactDataHelper getInstance(Context context){
		if (mInstance == null) {
			mInstance = new ContactDataHelper(context);
		}
		
		return mInstance;		
	}
	
	/**
	 * Private; getInstance is the only way to obtain the helper.
	 */
	private ContactDataHelper (Context context) {
		mContext = context.getApplicationContext();
		ContactOpenHelper contactOpenHelper = new ContactOpenHelper(mContext);
		// On first use this creates the database file and calls ContactOpenHelper.onCreate, which
		// builds the tables. Because it runs while getInstance holds its lock, the first call can
		// block.
		mDatabase =  contactOpenHelper.getWritableDatabase();
		// Adds a reference to the connection; close gives it back with releaseReference before
		// closing.
		mDatabase.acquireReference();
	}
	
	/**
	 * Reads the contact on the cursor's current row. An index of -1 leaves that field at its
	 * default, and localName is not kept because HooktContact has no field for it.
	 */
	public static HooktContact fromCursor(Cursor cursor, int idxContactId, int idxIMId, int idxAliasName,
			int idxDisplayName, int idxLocalName, int idxLocalPhotoUri, int idxStatus,
			int idxStatusNotifications, int idxBlocked, int idxPhotoId, int idxUserHash) {
		// Cursor.getColumnIndex gives -1 for a column the query did not select, which is why each
		// field is guarded by its index.
		String contactId = idxContactId > -1 ? cursor.getString(idxContactId) : null;
		String imid = idxIMId > -1 ? cursor.getString(idxIMId) : null;
		String aliasName = idxAliasName > -1 ? cursor.getString(idxAliasName) : null;
		String displayName = idxDisplayName > -1 ? cursor.getString(idxDisplayName) : null;
		String localPhotoUri = idxLocalPhotoUri > -1 ? cursor.getString(idxLocalPhotoUri) : null;
		String status = idxStatus > -1 ? cursor.getString(idxStatus) : null;
		// as in Contact.createFromCursor: notifications are on unless the column holds NULL
		boolean statusNotifications = idxStatusNotifications > -1 ? cursor.getString(idxStatusNotifications) != null : true;
		// Any non-NULL value counts as blocked, including 0, so false must be written as NULL;
		// putFlag does this.
		boolean blocked = idxBlocked > -1 ? cursor.getString(idxBlocked) != null : false;
		String photoId = idxPhotoId > -1 ? cursor.getString(idxPhotoId) : null;
		String userHash = idxUserHash > -1 ? cursor.getString(idxUserHash) : null;
		
		// The status column holds JSON text written by getStatusJSONString or batchUpdateStatus,
		// and it is parsed back here.
		return new HooktContact(contactId, displayName, imid, aliasName, localPhotoUri,
				Status.fromJSONString(status), statusNotifications, blocked, userHash, photoId);
	}
	
	/**
	 * Looks up every index by name, so it works with either column list. For example, with
	 * CONTACT_COLUMNS_WITHOUT_USER_HASH the hash index is -1 and userHash stays null.
	 */
	private static HooktContact hooktContactFromCursor(Cursor cursor) {
		return fromCursor(cursor,
				cursor.getColumnIndex(CONTACT_COLUMN_CONTACT_ID),
				cursor.getColumnIndex(CONTACT_COLUMN_IMID),
				cursor.getColumnIndex(CONTACT_COLUMN_ALIAS_NAME),
				cursor.getColumnIndex(CONTACT_COLUMN_DISPLAY_NAME),
				cursor.getColumnIndex(CONTACT_COLUMN_LOCAL_NAME),
				cursor.getColumnIndex(CONTACT_COLUMN_LOCAL_PHOTO_URI),
				cursor.getColumnIndex(CONTACT_COLUMN_STATUS),
				cursor.getColumnIndex(CONTACT_COLUMN_STATUS_NOTIFICATIONS),
				cursor.getColumnIndex(CONTACT_COLUMN_BLOCKED),
				cursor.getColumnIndex(PHOTO_COLUMN_PHOTO_ID),
				cursor.getColumnIndex(CONTACT_COLUMN_USER_HASH));
	}
	
	/**
	 * All contacts, each with the photo id of its contactPhoto row. The caller closes the cursor.
	 */
	public Cursor getAllContacts() {
		// No selection, so each row of the contact table appears once. A contact with no
		// contactPhoto row gets a NULL photoId because of the left join.
		return airGDatabase.dbQuery(mDatabase, CONTACT_WITH_PHOTO_TABLES, CONTACT_COLUMNS, 
				null, null, null, null, null);
	}
	
	/**
	 * Matches the NULL that putFlag writes for an unblocked contact.
	 */
	public Cursor getNoneBlockedContacts() {
		return airGDatabase.dbQuery(mDatabase, CONTACT_WITH_PHOTO_TABLES, CONTACT_COLUMNS, 
				CONTACT_COLUMN_BLOCKED + " IS NULL", null, null, null, null);
	}
	
	/**
	 * At most one row, because contactId is UNIQUE.
	 */
	public Cursor getContactById(String contactId) {
		return airGDatabase.dbQuery(mDatabase, CONTACT_WITH_PHOTO_TABLES, CONTACT_COLUMNS, 
				CONTACT_COLUMN_CONTACT_ID + "=?", new String[]{ contactId }, null, null, null);
	}
	
	/**
	 * The rows of the given ids that exist; ids without a row are left out.
	 */
	public Cursor getContactsById(String[] contactIds) {
		// Adds one placeholder per id. For example, three ids give "contactId IN (?,?,?)", and the
		// ids are then bound to the placeholders in array order.
		StringBuilder selection = new StringBuilder(CONTACT_COLUMN_CONTACT_ID + " IN (");
		for (int ii = 0; ii < contactIds.length; ii++) {
			selection.append(ii == 0 ? "?" : ",?");
		}
		selection.append(")");
		return airGDatabase.dbQuery(mDatabase, CONTACT_WITH_PHOTO_TABLES, CONTACT_COLUMNS, 
				selection.toString(), contactIds, null, null, null);
	}
	
	public HooktContact getHooktContactById(String contactId) {
		return getHooktContact(getContactById(contactId));
	}
	
	/**
	 * userHash has no UNIQUE constraint, so when several contacts share a hash, the first row the
	 * query returns is used.
	 */
	public HooktContact getHooktContactByUserHash(String userHash) {
		return getHooktContact(airGDatabase.dbQuery(mDatabase, CONTACT_WITH_PHOTO_TABLES, CONTACT_COLUMNS, 
				CONTACT_COLUMN_USER_HASH + "=?", new String[]{ userHash }, null, null, null));
	}
	
	/**
	 * Reads the first row and closes the cursor; null when there is no row.
	 */
	private HooktContact getHooktContact(Cursor cursor) {
		HooktContact contact = null;
		// moveToFirst is false on an empty cursor, so an unknown id or hash gives null.
		if (cursor != null && cursor.moveToFirst()) {
			contact = hooktContactFromCursor(cursor);
		}
		airGCursor.CloseCursor(cursor);
		return contact;
	}
	
	/**
	 * Every contact keyed by contact id, read without the user hash column.
	 */
	public HashMap<String, Contact> getAllContactsHashWithoutUserHash() {
		HashMap<String, Contact> contacts = new HashMap<String, Contact>();
		// Selects every column except userHash, so the Contacts built from these rows carry no
		// hash.
		Cursor cursor = airGDatabase.dbQuery(mDatabase, CONTACT_WITH_PHOTO_TABLES, CONTACT_COLUMNS_WITHOUT_USER_HASH, 
				null, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Contact contact = Contact.createFromCursor(cursor);
				// contactId is UNIQUE, so no entry is overwritten.
				contacts.put(contact.getContactId(), contact);
			} while (cursor.moveToNext());
		}
		airGCursor.CloseCursor(cursor);
		return contacts;
	}
	
	public boolean doesContactExist(String contactId) {
		// Queries the plain table without the join, since only the row's existence matters.
		Cursor cursor = airGDatabase.dbQuery(mDatabase, CONTACT_TABLE_NAME, new String[]{ CONTACT_COLUMN_CONTACT_ID }, 
				CONTACT_COLUMN_CONTACT_ID + "=?", new String[]{ contactId }, null, null, null);
		boolean exists = airGCursor.cursorRecordExists(cursor);
		airGCursor.CloseCursor(cursor);
		return exists;
	}
	
	public int getContactCount() {
		int count = 0;
		Cursor cursor = airGDatabase.dbQuery(mDatabase, CONTACT_TABLE_NAME, new String[]{ CONTACT_COLUMN_CONTACT_ID }, 
				null, null, null, null, null);
		if (cursor != null) {
			// Counts the rows; with the UNIQUE contactId this is the number of distinct contacts.
			count = cursor.getCount();
		}
		airGCursor.CloseCursor(cursor);
		return count;
	}
	
	public String getContactStatus(String contactId) {
		// Returns the status as the stored JSON text, not parsed.
		return airGCursor.getValueAndCloseCursor(airGDatabase.dbQuery(mDatabase, CONTACT_TABLE_NAME, new String[]{ CONTACT_COLUMN_STATUS }, 
				CONTACT_COLUMN_CONTACT_ID + "=?", new String[]{ contactId }, null, null, null), CONTACT_COLUMN_STATUS);
	}
	
	/**
	 * The alias name when it is not null, else the display name; null for an unknown contact.
	 */
	public String getDerivedName(String contactId) {
		String name = null;
		Cursor cursor = getContactById(contactId);
		if (cursor != null && cursor.moveToFirst()) {
			name = getDerivedName(cursor);
		}
		airGCursor.CloseCursor(cursor);
		return name;
	}
	
	/**
	 * Reads the cursor's current row.
	 */
	public String getDerivedName(Cursor cursor) {
		// Works on any cursor that selects the alias and display name columns, such as the ones
		// returned by getAllContacts.
		return getDerivedName(cursor, cursor.getColumnIndex(CONTACT_COLUMN_ALIAS_NAME), cursor.getColumnIndex(CONTACT_COLUMN_DISPLAY_NAME));
	}
	
	public String getDerivedName(Cursor cursor, int idxAliasName, int idxDisplayName) {
		String aliasName = idxAliasName > -1 ? cursor.getString(idxAliasName) : null;
		// For example, alias "Annie" and display name "Ann" give "Annie", while a NULL alias with
		// display name "Ann" gives "Ann".
		return aliasName != null ? aliasName : (idxDisplayName > -1 ? cursor.getString(idxDisplayName) : null);
	}
	
	public long insertImContact(String contactId, String imid, String aliasName, String displayName, String localName,
			String localPhotoUri, String status, boolean blocked, String userHash) {
		// The shared values cover neither contactId nor statusNotifications, so both are added
		// here for the new row.
		ContentValues values = getContactValues(imid, aliasName, displayName, localName, localPhotoUri, status, blocked, userHash);
		values.put(CONTACT_COLUMN_CONTACT_ID, contactId);
		// status notifications are on for a new contact
		values.put(CONTACT_COLUMN_STATUS_NOTIFICATIONS, 1);
		// contactId is UNIQUE, so inserting an id that is already stored fails;
		// batchAddNewContacts treats a negative row id as a failed insert.
		return airGDatabase.dbInsert(mDatabase, CONTACT_TABLE_NAME, null, values);
	}
	
	/**
	 * Rewrites every stored field of the contact; returns the number of rows updated.
	 */
	public int updateImContact(String contactId, String imid, String aliasName, String displayName, String localName,
			String localPhotoUri, String status, boolean blocked, String userHash) {
		// Leaves statusNotifications, blockedNotified and androidId as they are, since
		// getContactValues does not include them.
		ContentValues values = getContactValues(imid, aliasName, displayName, localName, localPhotoUri, status, blocked, userHash);
		return updateContact(contactId, values);
	}
	
	private ContentValues getContactValues(String imid, String aliasName, String displayName, String localName,
			String localPhotoUri, String status, boolean blocked, String userHash) {
		ContentValues values = new ContentValues();
		values.put(CONTACT_COLUMN_IMID, imid);
		values.put(CONTACT_COLUMN_ALIAS_NAME, aliasName);
		values.put(CONTACT_COLUMN_DISPLAY_NAME, displayName);
		values.put(CONTACT_COLUMN_LOCAL_NAME, localName);
		values.put(CONTACT_COLUMN_LOCAL_PHOTO_URI, localPhotoUri);
		values.put(CONTACT_COLUMN_STATUS, status);
		// The blocked flag is stored through putFlag so that readers can test it for NULL.
		putFlag(values, CONTACT_COLUMN_BLOCKED, blocked);
		values.put(CONTACT_COLUMN_USER_HASH, userHash);
		return values;
	}
	
	/**
	 * A true flag is stored as 1 and a false one as NULL.
	 */
	private static void putFlag(ContentValues values, String column, boolean flag) {
		if (flag) {
			values.put(column, 1);
		} else {
			values.putNull(column);
		}
	}
	
	/**
	 * A contact with no status, or a status whose toJson gives null, is stored as NULL.
	 */
	private static String getStatusJSONString(Contact contact) {
		JSONObject statusJSON = contact.getStatus() != null ? contact.getStatus().toJson() : null;
		return statusJSON != null ? statusJSON.toString() : null;
	}
	
	private int updateContact(String contactId, ContentValues values) {
		// Returns the count from dbUpdate; an id with no row updates 0 rows.
		return airGDatabase.dbUpdate(mDatabase, CONTACT_TABLE_NAME, values, 
				CONTACT_COLUMN_CONTACT_ID + "=?", new String[]{ contactId });
	}
	
	/**
	 * Builds values holding one column and updates only that column of the row.
	 */
	private int updateContactColumn(String contactId, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return updateContact(contactId, values);
	}
	
	public void updateAliasNameById(String contactId, String aliasName) {
		updateContactColumn(contactId, CONTACT_COLUMN_ALIAS_NAME, aliasName);
	}
	
	public void updateDisplayNameById(String contactId, String displayName) {
		updateContactColumn(contactId, CONTACT_COLUMN_DISPLAY_NAME, displayName);
	}
	
	public void updateStatusById(String contactId, String status) {
		updateContactColumn(contactId, CONTACT_COLUMN_STATUS, status);
	}
	
	public void updateLocalPhotoByContactId(String contactId, String localPhotoUri) {
		updateContactColumn(contactId, CONTACT_COLUMN_LOCAL_PHOTO_URI, localPhotoUri);
	}
	
	/**
	 * Changes only the flag in the contact row; the blockedUser table is kept separately through
	 * insertBlockedUser and batchUpdateBlockedUsers.
	 */
	public void updateBlockStatus(String contactId, boolean blocked) {
		ContentValues values = new ContentValues();
		putFlag(values, CONTACT_COLUMN_BLOCKED, blocked);
		updateContact(contactId, values);
	}
	
	/**
	 * A null contactId applies the setting to every contact.
	 */
	public void updateStatusNotifications(String contactId, boolean statusNotifications) {
		// true is stored as 1 and false as NULL, which is how fromCursor and Contact read the
		// column.
		ContentValues values = new ContentValues();
		putFlag(values, CONTACT_COLUMN_STATUS_NOTIFICATIONS, statusNotifications);
		if (contactId == null) {
			airGDatabase.dbUpdate(mDatabase, CONTACT_TABLE_NAME, values, null, null);
		} else {
			updateContact(contactId, values);
		}
	}
	
	/**
	 * Each pair is (userId, status). A user with no contact row updates nothing and still counts
	 * as success; only a failed update makes the result false.
	 */
	public boolean batchUpdateStatus(ArrayList<Pair<String, Status>> statusList) {
		boolean result = true;
		if (statusList != null && statusList.size() != 0) {
			// The lock keeps two batch methods from mixing their transactions on the shared
			// connection.
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					for (Pair<String, Status> userStatus : statusList) {
						// A pair whose Status is null throws here. The exception is caught below,
						// and the result is false with none of the updates kept.
						JSONObject statusJSON = userStatus.second.toJson();
						int updated = updateContactColumn(userStatus.first, CONTACT_COLUMN_STATUS, statusJSON != null ? statusJSON.toString() : null);
						if (updated < 0) {
							result = false;
						}
					}
					// Only reached when every update ran without an exception. Otherwise
					// endTransaction rolls back the whole batch.
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
					result = false;
				}
				finally {
					// Commits the transaction if it was marked successful and rolls it back
					// otherwise; it runs on every path.
					mDatabase.endTransaction();
				}
			}
		}
		return result;
	}
	
	/**
	 * The ids are the users whose status notifications are off: they get NULL, every other
	 * contact 1. Returns how many ids were applied without a database error.
	 */
	public int batchUpdateStatusIgnores(ArrayList<String> statusIgnores) {
		int appliedNum = 0;
		synchronized (mDatabase) {
			try {
				mDatabase.beginTransaction();
				ContentValues values = new ContentValues();
				// Sets every contact to 1 first, then the loop sets the listed ids to NULL. For
				// example, contacts A, B and C with ignores [B] end as A=1, B=NULL and C=1, and
				// the method returns 1.
				putFlag(values, CONTACT_COLUMN_STATUS_NOTIFICATIONS, true);
				airGDatabase.dbUpdate(mDatabase, CONTACT_TABLE_NAME, values, null, null);
				
				if (statusIgnores != null) {
					values = new ContentValues();
					putFlag(values, CONTACT_COLUMN_STATUS_NOTIFICATIONS, false);
					for (String userId : statusIgnores) {
						// An id with no contact row updates 0 rows and still counts. For example,
						// ignores [B, X] where X is not a contact returns 2.
						if (updateContact(userId, values) >= 0) {
							appliedNum++;
						}
					}
				}
				mDatabase.setTransactionSuccessful();
			}
			catch (Exception e) {
				// After an exception the reset and the updates are rolled back, but the count made
				// before the failure is still returned.
				airGLogger.e(e);
			}
			finally {
				mDatabase.endTransaction();
			}
		}
		return appliedNum;
	}
	
	/**
	 * Inserts each new contact with status notifications on. Returns how many rows were inserted;
	 * a contact id that already exists fails its insert. The photo id is not stored here: the
	 * photo download records it in contactPhoto.
	 */
	public long batchAddNewContacts(ArrayList<Contact> newContacts) {
		long insertedNum = 0;
		if (newContacts != null && newContacts.size() != 0) {
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					for (Contact contact : newContacts) {
						if (contact != null) {
							// The status is stored as JSON text, and insertImContact turns status
							// notifications on.
							long row = insertImContact(contact.getContactId(), contact.getIMId(), contact.getAliasName(),
									contact.getDisplayName(), contact.getLocalName(), contact.getLocalPhotoUri(),
									getStatusJSONString(contact), contact.isBlocked(), contact.getUserHash());
							// A failed insert, for example an id that is already stored, is logged
							// and left out of the count, and the loop goes on.
							if (row < 0) {
								airGLogger.e("insert contact failed, contactId=" + contact.getContactId());
							} else {
								insertedNum++;
							}
						}
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		return insertedNum;
	}
	
	/**
	 * The list holds the stored copies; the new values come from the server contact with the same
	 * id in serverContacts: IM id, alias, display name, status, blocked flag and user hash. Local
	 * name and local photo stay.
	 */
	public boolean batchUpdateContactsInfo(ArrayList<Contact> dbContacts, HashMap<String, Contact> serverContacts) {
		boolean result = true;
		if (dbContacts != null && dbContacts.size() != 0 && serverContacts != null) {
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					for (Contact dbContact : dbContacts) {
						// Only stored contacts that have a server entry with the same id are
						// rewritten; the others stay as they are.
						Contact serverContact = dbContact != null ? serverContacts.get(dbContact.getContactId()) : null;
						if (serverContact != null) {
							ContentValues values = new ContentValues();
							values.put(CONTACT_COLUMN_IMID, serverContact.getIMId());
							values.put(CONTACT_COLUMN_ALIAS_NAME, serverContact.getAliasName());
							values.put(CONTACT_COLUMN_DISPLAY_NAME, serverContact.getDisplayName());
							values.put(CONTACT_COLUMN_STATUS, getStatusJSONString(serverContact));
							putFlag(values, CONTACT_COLUMN_BLOCKED, serverContact.isBlocked());
							values.put(CONTACT_COLUMN_USER_HASH, serverContact.getUserHash());
							// The update goes to the server contact's id, which is the same id
							// that was used to look it up.
							if (updateContact(serverContact.getContactId(), values) < 0) {
								result = false;
							}
						}
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
					result = false;
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		return result;
	}
	
	/**
	 * Stores the server photo id of each contact whose id differs from the stored one. The photo
	 * URL is left as it is, so the photo check (getContactPhotos) sees the new id and downloads it.
	 */
	public boolean batchUpdateContactsPhotoId(HashMap<String, Contact> dbContacts, HashMap<String, Contact> serverContacts) {
		boolean result = true;
		if (serverContacts != null && serverContacts.size() != 0) {
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					for (Contact serverContact : serverContacts.values()) {
						// When dbContacts is null, every server contact that has a photo id is
						// written.
						Contact dbContact = dbContacts != null ? dbContacts.get(serverContact.getContactId()) : null;
						String photoId = serverContact.getPhotoId();
						String dbPhotoId = dbContact != null ? dbContact.getPhotoId() : null;
						// Null-safe comparison. Server "p2" against stored "p1" is written, and so
						// is server null against "p1", which clears it; null against null is
						// skipped.
						if (photoId == null ? dbPhotoId != null : !photoId.equals(dbPhotoId)) {
							if (!setContactPhotoId(serverContact.getContactId(), photoId)) {
								result = false;
							}
						}
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
					result = false;
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		return result;
	}
	
	/**
	 * Updates the contact's photo row, or inserts one when the update matched 0 rows. The UNIQUE
	 * contactId in contactPhoto keeps it to one row per contact.
	 */
	private boolean setContactPhotoId(String contactId, String photoId) {
		ContentValues values = new ContentValues();
		values.put(PHOTO_COLUMN_PHOTO_ID, photoId);
		int updated = updateContactPhotoRow(contactId, values);
		if (updated == 0) {
			values.put(PHOTO_COLUMN_CONTACT_ID, contactId);
			return airGDatabase.dbInsert(mDatabase, CONTACT_PHOTO_TABLE_NAME, null, values) >= 0;
		}
		// A negative count from the update means it failed.
		return updated > 0;
	}
	
	/**
	 * Deletes the contacts with their photo rows and records their user hashes as deleted.
	 */
	public boolean batchDeleteContactData(ArrayList<Contact> contacts) {
		boolean result = true;
		if (contacts != null && contacts.size() != 0) {
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					for (Contact contact : contacts) {
						if (contact != null) {
							// The photo row is removed first, and its result is not checked; only
							// the contact delete decides the result.
							deleteContactPhotoData(contact.getContactId());
							if (deleteContact(contact.getContactId()) < 0) {
								result = false;
							}
						}
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
					result = false;
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		return result;
	}
	
	/**
	 * Deletes the contact row and records its user hash as deleted.
	 */
	public void deleteContactById(String contactId) {
		deleteContact(contactId);
	}
	
	/**
	 * The hash is read before the delete, because it can no longer be read once the row is gone.
	 * deletedUserHash is UNIQUE, so a hash that is already recorded is not added again.
	 */
	private int deleteContact(String contactId) {
		String userHash = airGCursor.getValueAndCloseCursor(airGDatabase.dbQuery(mDatabase, CONTACT_TABLE_NAME, new String[]{ CONTACT_COLUMN_USER_HASH }, 
				CONTACT_COLUMN_CONTACT_ID + "=?", new String[]{ contactId }, null, null, null), CONTACT_COLUMN_USER_HASH);
		if (userHash != null) {
			ContentValues values = new ContentValues();
			values.put(USER_HASH_COLUMN_USER_HASH, userHash);
			airGDatabase.dbInsert(mDatabase, DELETED_USER_HASH_TABLE_NAME, null, values);
		}
		// Returns the number of rows deleted, which is 0 for an unknown id.
		return airGDatabase.dbDelete(mDatabase, CONTACT_TABLE_NAME, 
				CONTACT_COLUMN_CONTACT_ID + "=?", new String[]{ contactId });
	}
	
	/**
	 * The contactPhoto row of the contact (contactId, photoId, photoURL). The caller closes the
	 * cursor.
	 */
	public Cursor getContactPhoto(String contactId) {
		return airGDatabase.dbQuery(mDatabase, CONTACT_PHOTO_TABLE_NAME, PHOTO_COLUMNS, 
				PHOTO_COLUMN_CONTACT_ID + "=?", new String[]{ contactId }, null, null, null);
	}
	
	/**
	 * Every stored photo row, including rows whose contact has since been deleted through
	 * deleteContactById, which does not remove photo rows.
	 */
	public Cursor getContactPhotos() {
		return airGDatabase.dbQuery(mDatabase, CONTACT_PHOTO_TABLE_NAME, PHOTO_COLUMNS, 
				null, null, null, null, null);
	}
	
	/**
	 * The UNIQUE contactId makes this fail when the contact already has a photo row;
	 * setContactPhotoInfo handles both cases.
	 */
	public void insertContactPhoto(String contactId, String photoUrl, String photoId) {
		ContentValues values = getPhotoValues(photoUrl, photoId);
		values.put(PHOTO_COLUMN_CONTACT_ID, contactId);
		airGDatabase.dbInsert(mDatabase, CONTACT_PHOTO_TABLE_NAME, null, values);
	}
	
	/**
	 * Changes nothing when the contact has no photo row.
	 */
	public void updateContactPhoto(String contactId, String photoUrl, String photoId) {
		updateContactPhotoRow(contactId, getPhotoValues(photoUrl, photoId));
	}
	
	/**
	 * Updates the contactPhoto row of the contact, or inserts one when there is none.
	 */
	public void setContactPhotoInfo(String contactId, String photoId, String photoUrl) {
		// Note the argument order: this method takes (photoId, photoUrl), while getPhotoValues and
		// insertContactPhoto take (photoUrl, photoId).
		if (updateContactPhotoRow(contactId, getPhotoValues(photoUrl, photoId)) == 0) {
			insertContactPhoto(contactId, photoUrl, photoId);
		}
	}
	
	public void deleteContactPhotoData(String contactId) {
		airGDatabase.dbDelete(mDatabase, CONTACT_PHOTO_TABLE_NAME, 
				PHOTO_COLUMN_CONTACT_ID + "=?", new String[]{ contactId });
	}
	
	/**
	 * Sets both columns, so passing a null for either one writes NULL to that column.
	 */
	private static ContentValues getPhotoValues(String photoUrl, String photoId) {
		ContentValues values = new ContentValues();
		values.put(PHOTO_COLUMN_PHOTO_URL, photoUrl);
		values.put(PHOTO_COLUMN_PHOTO_ID, photoId);
		return values;
	}
	
	private int updateContactPhotoRow(String contactId, ContentValues values) {
		return airGDatabase.dbUpdate(mDatabase, CONTACT_PHOTO_TABLE_NAME, values, 
				PHOTO_COLUMN_CONTACT_ID + "=?", new String[]{ contactId });
	}
	
	/**
	 * True when the contact row is flagged as blocked.
	 */
	public boolean isBlocked(String contactId) {
		// Reads the flag from the contact row; a non-NULL value means blocked, which matches how
		// putFlag writes it.
		String blocked = airGCursor.getValueAndCloseCursor(airGDatabase.dbQuery(mDatabase, CONTACT_TABLE_NAME, new String[]{ CONTACT_COLUMN_BLOCKED }, 
				CONTACT_COLUMN_CONTACT_ID + "=?", new String[]{ contactId }, null, null, null), CONTACT_COLUMN_BLOCKED);
		return blocked != null;
	}
	
	/**
	 * True when the user, contact or not, is in the blocked user list.
	 */
	public boolean isUserBlocked(String userId) {
		// Looks in the blockedUser table, not at the contact row's flag, so it also covers users
		// who are not contacts.
		Cursor cursor = airGDatabase.dbQuery(mDatabase, BLOCKED_USER_TABLE_NAME, new String[]{ USER_COLUMN_USER_ID }, 
				USER_COLUMN_USER_ID + "=?", new String[]{ userId }, null, null, null);
		boolean blocked = airGCursor.cursorRecordExists(cursor);
		airGCursor.CloseCursor(cursor);
		return blocked;
	}
	
	/**
	 * userId is UNIQUE, so adding an id that is already listed fails, and the result is not
	 * checked.
	 */
	public void insertBlockedUser(String userId) {
		ContentValues values = new ContentValues();
		values.put(USER_COLUMN_USER_ID, userId);
		airGDatabase.dbInsert(mDatabase, BLOCKED_USER_TABLE_NAME, null, values);
	}
	
	public void deleteBlockedUser(String userId) {
		airGDatabase.dbDelete(mDatabase, BLOCKED_USER_TABLE_NAME, 
				USER_COLUMN_USER_ID + "=?", new String[]{ userId });
	}
	
	/**
	 * Replaces the blocked user list with the given ids and returns how many were inserted.
	 */
	public int batchUpdateBlockedUsers(ArrayList<String> blockedUserIds) {
		int insertedNum = 0;
		synchronized (mDatabase) {
			try {
				mDatabase.beginTransaction();
				// The old list is deleted inside the same transaction, so an exception rolls back
				// to the previous list. A repeated id hits the UNIQUE constraint, so [a, b, a]
				// stores two rows.
				airGDatabase.dbDelete(mDatabase, BLOCKED_USER_TABLE_NAME, null, null);
				if (blockedUserIds != null) {
					for (String userId : blockedUserIds) {
						ContentValues values = new ContentValues();
						values.put(USER_COLUMN_USER_ID, userId);
						if (airGDatabase.dbInsert(mDatabase, BLOCKED_USER_TABLE_NAME, null, values) >= 0) {
							insertedNum++;
						}
					}
				}
				mDatabase.setTransactionSuccessful();
			}
			catch (Exception e) {
				airGLogger.e(e);
			}
			finally {
				mDatabase.endTransaction();
			}
		}
		return insertedNum;
	}
	
	/**
	 * The user hashes of all contacts.
	 */
	public HashSet<String> getUserHashSet() {
		return getStringSet(CONTACT_TABLE_NAME, CONTACT_COLUMN_USER_HASH);
	}
	
	public HashSet<String> getSubmittedUserhashes() {
		return getStringSet(SUBMITTED_USER_HASH_TABLE_NAME, USER_HASH_COLUMN_USER_HASH);
	}
	
	/**
	 * Adds the user hashes of deleted contacts to the given set.
	 */
	public void fillDeletedUserHash(HashSet<String> userHashSet) {
		// Modifies the set the caller passes in rather than returning a new one.
		userHashSet.addAll(getStringSet(DELETED_USER_HASH_TABLE_NAME, USER_HASH_COLUMN_USER_HASH));
	}
	
	/**
	 * The non-null values of one column.
	 */
	private HashSet<String> getStringSet(String table, String column) {
		// Column 0 is the only column selected.
		HashSet<String> values = new HashSet<String>();
		Cursor cursor = airGDatabase.dbQuery(mDatabase, table, new String[]{ column }, 
				column + " IS NOT NULL", null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				values.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		airGCursor.CloseCursor(cursor);
		return values;
	}
	
	/**
	 * Returns how many hashes were added; a hash already recorded is not added again.
	 */
	public long batchAddSubmittedUserHashes(ArrayList<String> userHashes) {
		long insertedNum = 0;
		if (userHashes != null && userHashes.size() != 0) {
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					for (String userHash : userHashes) {
						ContentValues values = new ContentValues();
						values.put(USER_HASH_COLUMN_USER_HASH, userHash);
						// The UNIQUE constraint rejects a hash that was already submitted, so that
						// hash is not counted.
						if (airGDatabase.dbInsert(mDatabase, SUBMITTED_USER_HASH_TABLE_NAME, null, values) >= 0) {
							insertedNum++;
						}
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		return insertedNum;
	}
	
	/**
	 * Maps the user hash of each contact that has one to its contact id.
	 */
	public HashMap<String, String> getUserHashContactIdHashMap() {
		HashMap<String, String> userHashContactIds = new HashMap<String, String>();
		Cursor cursor = airGDatabase.dbQuery(mDatabase, CONTACT_TABLE_NAME, new String[]{ CONTACT_COLUMN_USER_HASH, CONTACT_COLUMN_CONTACT_ID }, 
				CONTACT_COLUMN_USER_HASH + " IS NOT NULL", null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Column 0 is the hash and column 1 the contact id, in the order of the selected
				// columns. When several contacts share a hash, the last one read wins.
				userHashContactIds.put(cursor.getString(0), cursor.getString(1));
			} while (cursor.moveToNext());
		}
		airGCursor.CloseCursor(cursor);
		return userHashContactIds;
	}
	
	/**
	 * Each pair is (contactId, android contact id). The matches replace all stored android ids, so
	 * a contact that no longer matches loses its id.
	 */
	public void batchRefreshImContactAndroidId(ArrayList<Pair<String, String>> contactAndroidIds) {
		synchronized (mDatabase) {
			try {
				mDatabase.beginTransaction();
				ContentValues values = new ContentValues();
				// All android ids are cleared before the pairs are applied. A pair whose contact
				// id has no row updates nothing, and a null list throws inside the try, which
				// rolls back and keeps the old ids.
				values.putNull(CONTACT_COLUMN_ANDROID_ID);
				airGDatabase.dbUpdate(mDatabase, CONTACT_TABLE_NAME, values, null, null);
				for (Pair<String, String> contactAndroidId : contactAndroidIds) {
					updateContactColumn(contactAndroidId.first, CONTACT_COLUMN_ANDROID_ID, contactAndroidId.second);
				}
				mDatabase.setTransactionSuccessful();
			}
			catch (Exception e) {
				airGLogger.e(e);
			}
			finally {
				mDatabase.endTransaction();
			}
		}
	}
	
	/**
	 * The android contact ids matched to contacts.
	 */
	public HashSet<String> getAllContactAndroidId() {
		// Non-null values only, so contacts without a match are left out.
		return getStringSet(CONTACT_TABLE_NAME, CONTACT_COLUMN_ANDROID_ID);
	}
	
	public void close( ) {
		// Uses the same class lock as getInstance, so no caller can obtain the helper while it is
		// being detached. A caller still holding a helper that was already replaced returns here
		// without touching the current connection.
		synchronized (ContactDataHelper.class) {
			if (mInstance != this) {
				return;
			}
			mInstance = null;
		}
		// Gives back the reference taken in the constructor, then closes the connection.
		synchronized (mDatabase) {
			mDatabase.releaseReference();
			airGDatabase.dbClose(mDatabase);
		}
	}
	
	/* clean up all items in all tables */
	public void cleanUpTables() {
		// Empties every table but keeps the schema. Photo rows are deleted before contact rows.
		synchronized (mDatabase) {
			airGDatabase.dbDelete(mDatabase, CONTACT_PHOTO_TABLE_NAME, null, null);
			airGDatabase.dbDelete(mDatabase, CONTACT_TABLE_NAME, null, null);
			airGDatabase.dbDelete(mDatabase, BLOCKED_USER_TABLE_NAME, null, null);
			airGDatabase.dbDelete(mDatabase, SUBMITTED_USER_HASH_TABLE_NAME, null, null);
			airGDatabase.dbDelete(mDatabase, DELETED_USER_HASH_TABLE_NAME, null, null);
		}
	}
	
	/**
	 * Runs only from ContactOpenHelper.onCreate, on the connection being created, which is why it
	 * takes db instead of mDatabase.
	 */
	private void createTables(SQLiteDatabase db){
		String createContactSql = "CREATE TABLE " + CONTACT_TABLE_NAME + " (";
		createContactSql += CONTACT_COLUMN_CONTACT_ID + " TEXT NOT NULL,";
		createContactSql += CONTACT_COLUMN_IMID + " TEXT,";
		createContactSql += CONTACT_COLUMN_ALIAS_NAME + " TEXT,";
		createContactSql += CONTACT_COLUMN_DISPLAY_NAME + " TEXT,";
		createContactSql += CONTACT_COLUMN_LOCAL_NAME + " TEXT,";
		createContactSql += CONTACT_COLUMN_LOCAL_PHOTO_URI + " TEXT,";
		createContactSql += CONTACT_COLUMN_STATUS + " TEXT,";
		createContactSql += CONTACT_COLUMN_STATUS_NOTIFICATIONS + " INTEGER,";
		createContactSql += CONTACT_COLUMN_BLOCKED + " INTEGER,";
		createContactSql += CONTACT_COLUMN_BLOCKED_NOTIFIED + " INTEGER,";
		createContactSql += CONTACT_COLUMN_USER_HASH + " TEXT,";
		createContactSql += CONTACT_COLUMN_ANDROID_ID + " TEXT,";
		// Each id can have only one contact row; insertImContact and the joins rely on this.
		createContactSql += "CONSTRAINT u_contactId UNIQUE (" + CONTACT_COLUMN_CONTACT_ID + "))";
		airGDatabase.dbExecSQL(db, createContactSql);
		
		String createPhotoSql = "CREATE TABLE " + CONTACT_PHOTO_TABLE_NAME + " (";
		createPhotoSql += PHOTO_COLUMN_CONTACT_ID + " TEXT NOT NULL,";
		createPhotoSql += PHOTO_COLUMN_PHOTO_ID + " TEXT,";
		createPhotoSql += PHOTO_COLUMN_PHOTO_URL + " TEXT,";
		// One photo row per contact, which setContactPhotoId and setContactPhotoInfo rely on when
		// they update first and insert only when nothing matched.
		createPhotoSql += "CONSTRAINT u_photoContactId UNIQUE (" + PHOTO_COLUMN_CONTACT_ID + "))";
		airGDatabase.dbExecSQL(db, createPhotoSql);
		
		airGDatabase.dbExecSQL(db, "CREATE TABLE " + BLOCKED_USER_TABLE_NAME + " (" + USER_COLUMN_USER_ID + " TEXT NOT NULL, "
				+ "CONSTRAINT u_blockedUserId UNIQUE (" + USER_COLUMN_USER_ID + "))");
		airGDatabase.dbExecSQL(db, "CREATE TABLE " + SUBMITTED_USER_HASH_TABLE_NAME + " (" + USER_HASH_COLUMN_USER_HASH + " TEXT NOT NULL, "
				+ "CONSTRAINT u_submittedUserHash UNIQUE (" + USER_HASH_COLUMN_USER_HASH + "))");
		airGDatabase.dbExecSQL(db, "CREATE TABLE " + DELETED_USER_HASH_TABLE_NAME + " (" + USER_HASH_COLUMN_USER_HASH + " TEXT NOT NULL, "
				+ "CONSTRAINT u_deletedUserHash UNIQUE (" + USER_HASH_COLUMN_USER_HASH + "))");
	}
	
	/**
	 * An inner, non-static class, so onCreate can call createTables on the helper.
	 */
	private class ContactOpenHelper extends SQLiteOpenHelper {
		
		public ContactOpenHelper(Context context) {
			// A null cursor factory makes SQLite use its default cursors.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Called by SQLiteOpenHelper only when the database file has no tables yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
