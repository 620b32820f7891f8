/*
 * Holds one person's profile (address-book lookup key, server ID, hash, status, photos, phone
 * numbers, emails and friendship flags) and moves it between the app's user table, Android Parcels
 * and image loading. Instances come from the explicit constructors, from a cursor row of the user
 * table, or from a Parcel. load queries that table by any of three keys and then adds
 * pending-request data through addRequestInfo. loadMakeOrFake builds on load and, when no named
 * row exists, returns a placeholder whose name is chosen relative to a reference contact. Static
 * helpers build and write the ContentValues that mark a user as friend or not friend.
 */
package com.jaldelor.hookt.model.contact;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.RequestColumns;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;
import com.jaldelor.hookt.util.PicassoUtil;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Contact implements Parcelable {
    private static final Log.Tagged LOG = Log.tag("Contact");

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that Contact(Parcel) reads back one for one, so
        // adding, removing or reordering a field here needs the same change there; otherwise every
        // later field is read misaligned.
        dest.writeString(lookupKey);
        dest.writeString(displayName);
        dest.writeString(status);
        dest.writeString(statusPhotoId);
        dest.writeString(photoId);
        dest.writeString(birthday);
        dest.writeString(address);

        dest.writeString(location);
        dest.writeString(hash);
        dest.writeString(requestedText);
        // The phone count comes first so the reader knows how many ContactPhoneNumber records
        // follow, each written by its own writeToParcel.
        dest.writeInt(phoneNumbers.size());
        for (ContactPhoneNumber contactPhoneNumber : phoneNumbers) {
            contactPhoneNumber.writeToParcel(dest, flags);
        }
        final String[] emailarray = emails.toArray(new String[emails.size()]);
        // The email count is written ahead of the array so the reading constructor can allocate an
        // array of exactly that length for readStringArray to fill.
        dest.writeInt(emails.size());
        dest.writeStringArray(emailarray);
        dest.writeString(ID);
        // Booleans travel as ints, 1 for true and 0 for false, and the reader treats only 1 as
        // true.
        dest.writeInt(isIncomingFriendRequest ? 1 : 0);
        dest.writeInt(isFriend ? 1 : 0);
        dest.writeInt(isRequested ? 1 : 0);
        dest.writeLong(friendSince);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * lookupKey and ID are final, but the other fields stay public and mutable; addRequestInfo and
     * loadMakeOrFake change them after construction.
     */
    public final String lookupKey;
    public String displayName;
    public String status = "";
    public String photoId = "";
    public String statusPhotoId = "";
    public ArrayList<ContactPhoneNumber> phoneNumbers = new ArrayList<ContactPhoneNumber>();
    public ArrayList<String> emails = new ArrayList<String>();
    public final String ID;
    public String hash;
    public boolean isIncomingFriendRequest = false;
    public boolean isFriend = false;
    public String birthday;
    public String address;
    public String requestedText;
    public String location;
    public long friendSince;
    public boolean isRequested = false;

    
    /**
     * Fills only the identity fields, so status and photo ids stay empty strings, the lists stay
     * empty and the flags stay false. The shorter constructors pass null for hash, and the
     * two-argument form also passes null for ID, which makes isHooktUser false.
     */
    public Contact(final String lookupKey, final String displayName, final String hash, final String ID) {
	this.lookupKey = lookupKey;
	this.displayName = displayName;
	this.ID = ID;
	this.hash = hash;
    }

    public Contact(final String lookupKey, final String displayName) {
	this(lookupKey, displayName, null, null);
    }

    public Contact(final String lookupKey, final String displayName, final String ID) {
	this(lookupKey, displayName, null, ID);
    }

    /**
     * The cursor must already sit on a row laid out as UserColumns.PROJECTION. Exactly one
     * mobile-type phone entry and one email entry are added from the row, whatever their values.
     * isIncomingFriendRequest and requestedText are left for addRequestInfo.
     */
    public Contact(Cursor user) {

	lookupKey = user.getString(UserColumns.IDX_LOOKUP_KEY);
	ID = user.getString(UserColumns.IDX_ID);

	displayName = user.getString(UserColumns.IDX_NAME);
	status = user.getString(UserColumns.IDX_STATUS);
	statusPhotoId = user.getString(UserColumns.IDX_STATUS_PHOTO);
	photoId = user.getString(UserColumns.IDX_PHOTO);
	phoneNumbers.add(new ContactPhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
		user.getString(UserColumns.IDX_PHONE_NUMBER)));
	emails.add(user.getString(UserColumns.IDX_EMAIL));
	birthday = user.getString(UserColumns.IDX_BIRTHDAY);
	address = user.getString(UserColumns.IDX_ADDRESS);
	location = user.getString(UserColumns.IDX_LOCATION);
	isFriend = user.getInt(UserColumns.IDX_IS_FRIEND) == UserColumns.DB_TRUE;
	hash = user.getString(UserColumns.IDX_HASH);
	isRequested = user.getInt(UserColumns.IDX_IS_REQUESTED) == UserColumns.DB_TRUE;
	friendSince = user.getLong(UserColumns.IDX_SINCE);
    }

    public Contact(Parcel source) {
	lookupKey = source.readString();
	displayName = source.readString();
	status = source.readString();
	statusPhotoId = source.readString();
	photoId = source.readString();
	birthday = source.readString();
	address = source.readString();
	location = source.readString();
	hash = source.readString();
	requestedText = source.readString();
	int count = source.readInt();
	phoneNumbers = new ArrayList<ContactPhoneNumber>(count);
	while (count-- > 0) {
	    phoneNumbers.add(new ContactPhoneNumber(source));
	}
	// This length is the one written just before writeStringArray, so the array handed to
	// readStringArray has the size it expects.
	int arraysize = source.readInt();
	String[] emailarray = new String[arraysize];
	source.readStringArray(emailarray);
	emails = new ArrayList<String>(Arrays.asList(emailarray));
	ID = source.readString();
	isIncomingFriendRequest = source.readInt() == 1;
	isFriend = source.readInt() == 1;
	isRequested = source.readInt() == 1;
	friendSince = source.readLong();
    }

    /**
     * Sums both list sizes without null checks, unlike getCount(true, true), which counts a null
     * list as zero.
     */
    public int getContactDetailsCount() {
	return phoneNumbers.size() + emails.size();
    }

    /**
     * A contact counts as a user of the service only when it has a non-empty server ID.
     */
    public boolean isHooktUser() {
	return !TextUtils.isEmpty(ID);
    }

    public boolean hasPhoto() {
	return !TextUtils.isEmpty(photoId);
    }
    
    /**
     * Joins the ids with a colon, e.g. "u1" and "x2" give "u1:x2". A null uid throws from the
     * StringBuilder constructor, while a null xid is appended as "null".
     */
    public static String compositeKey(final String uid, final String xid) {
	return new StringBuilder(uid).append(':').append(xid).toString();
    }

    /**
     * Fills the array through the list's iterator, e.g. [3, 5] gives {3, 5}; a null element throws
     * on unboxing.
     */
    public static int[] convertIntegersToArray(final List<Integer> list) {
	final int[] arr = new int[list.size()];
	final Iterator<Integer> iter = list.iterator();
	for (int i = 0; i < arr.length; ++i) {
	    arr[i] = iter.next();
	}
	return arr;
    }

    public static ArrayList<Integer> convertIntegersToList(final int[] arr) {
	final ArrayList<Integer> list = new ArrayList<Integer>();
	for (final int iv : arr) {
	    list.add(iv);
	}
	return list;
    }

    public Uri getServerPhotoUri(final int whichSize) {
	return getServerPhotoUri(photoId);
    }

    public static Uri getServerPhotoUri(final String id) {
	return ImageServerUriBuilder.jpg(id);
    }

    /**
     * Prefers the server photo id and falls back to the address-book contact named by lookupKey
     * only when that id is empty. For example, an empty photo id with lookup key "k" loads
     * CONTENT_LOOKUP_URI/k. A placeholderResId of 0 means no placeholder. With a source, the
     * placeholder is then simply not set; with neither id nor key, the call throws
     * IllegalArgumentException.
     */
    public static RequestCreator loadHooktOrAddressbookPhoto(final Context context, final int size, final String hooktPhotoId,
	    final String lookupKey, final int placeholderResId) {
	final RequestCreator creator;
	if (!TextUtils.isEmpty(hooktPhotoId) || !TextUtils.isEmpty(lookupKey)) {
	    final Uri uri;
	    if (TextUtils.isEmpty(hooktPhotoId)) {
		uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
	    } else {
		uri = getServerPhotoUri(hooktPhotoId);
	    }

	    creator = PicassoUtil.contacts(uri);
	    if (placeholderResId != 0) {
		creator.placeholder(placeholderResId);
	    }
	} else {
	    if (placeholderResId != 0) {
		creator = PicassoUtil.contacts(placeholderResId);
	    } else {
		throw new IllegalArgumentException("No photo id or look up key and no place holder");
	    }
	}

	return creator;
    }

    /**
     * Matches the one argument against the id, lookup_key and hash columns and uses only the first
     * row returned. An empty or null argument throws NullPointerException, and no match returns
     * null.
     */
    public static Contact load(final ContentResolver resolver, final String contactId) {
	if (TextUtils.isEmpty(contactId)) {
	    throw new NullPointerException("id");
	}

	Contact contact = null;

	final Cursor user = resolver.query(UserColumns.CONTENT_URI, UserColumns.PROJECTION,
		"id=? OR lookup_key=? OR hash=?", new String[] { contactId,
			contactId, contactId }, null);

	try {
	    if (user.moveToFirst()) {
		contact = new Contact(user);
		// Request info is looked up by the row's own ID column rather than the argument, because
		// the argument may have matched as a lookup key or hash.
		addRequestInfo(resolver, user.getString(UserColumns.IDX_ID), contact);
	    }
	} finally {
	    if (user != null) {
		user.close();
	    }
	}
	return contact;
    }

    /**
     * Queries the request table by id. When a row exists, the contact is marked as having an
     * incoming request, the message is copied and the requester's phone is appended, so it ends up
     * last in phoneNumbers. With no row the flag is cleared, and an empty id leaves the contact
     * untouched.
     */
    public static void addRequestInfo(final ContentResolver resolver, final String id, final Contact contact) {
	if (TextUtils.isEmpty(id)) {
	    return;
	}

	final Cursor requestInfo = resolver.query(ProviderUtils.byId(RequestColumns.CONTENT_URI, id), RequestColumns.PROJECTION, null,
		null, null);

	try {
	    if (requestInfo.moveToFirst()) {
		contact.isIncomingFriendRequest = true;
		contact.requestedText = requestInfo.getString(RequestColumns.IDX_MESSAGE);
		contact.phoneNumbers.add(new ContactPhoneNumber(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, requestInfo
			.getString(RequestColumns.IDX_PHONE)));
	    } else {
		contact.isIncomingFriendRequest = false;
	    }
	} finally {
	    if (requestInfo != null) {
		requestInfo.close();
	    }
	}
    }

    /**
     * Loads the reference contact by myUniqueId first, or passes null when myUniqueId is null,
     * then delegates to the Contact overload.
     */
    public static Contact loadMakeOrFake(final Context context, final String contactUniqueId, final String myId, final String myUniqueId) {
	return loadMakeOrFake(context, contactUniqueId, myId, myUniqueId == null ? null : Contact.load(context.getContentResolver(), myUniqueId));
    }

    public static Contact loadMakeOrFake(final Context context, final String contactUniqueId, final String myId) {
	return loadMakeOrFake(context, contactUniqueId, myId, (String) null);
    }

    /**
     * For a non-empty contactUniqueId this never returns null. It returns the reference contact
     * when the ids match, or the loaded row when it has a display name. Otherwise it returns the
     * loaded row renamed to its requester's phone number, or a new placeholder with
     * contactUniqueId as ID and no lookup key.
     */
    public static Contact loadMakeOrFake(final Context context, final String contactUniqueId, final String myId, final Contact whoIsMe) {
	Contact found = null;

	if (TextUtils.isEmpty(contactUniqueId)) {
	    throw new NullPointerException("uid");
	}
	
	if (whoIsMe == null) {
	    LOG.w("No reference contact provided");
	}

	if (whoIsMe != null && contactUniqueId.equals(whoIsMe.ID)) {
	    found = whoIsMe;
	} else {
	    found = Contact.load(context.getContentResolver(), contactUniqueId);
	    if (found == null || TextUtils.isEmpty(found.displayName)) {
		Contact newOne = null;

		if (whoIsMe != null) {
		    if (whoIsMe.ID.equals(myId)) {
			// the reference contact is ourselves, so this is a friend that no longer exists
			newOne = new Contact(null, context.getString(R.string.deleted_friend), contactUniqueId);
			LOG.w("Loaded deleted friend: %s", found);
		    } else if (TextUtils.isEmpty(whoIsMe.displayName)) {
			newOne = new Contact(null, context.getString(R.string.unknown_hookt_user), contactUniqueId);
			LOG.w("Loaded (%s), a friend of the nameless friend (%s)", newOne, whoIsMe);
		    } else {
			newOne = new Contact(null, context.getString(R.string.xs_friend, whoIsMe.displayName), contactUniqueId);
			LOG.d("Loaded (%s), a friend of (%s)", newOne, whoIsMe);
		    }
		} else {
		    newOne = new Contact(null, context.getString(R.string.unknown_hookt_user), contactUniqueId);

		    // the best we can get is the phone number of a pending request;
		    // use it as the name of the "found" one
		    addRequestInfo(context.getContentResolver(), contactUniqueId, newOne);

		    // addRequestInfo inside load already set this flag, so the last phone entry of found
		    // is the requester's number. That number becomes the name, and the loaded row is
		    // returned in place of the placeholder.
		    if (found != null && found.isIncomingFriendRequest) {
			found.displayName = found.phoneNumbers.get(found.phoneNumbers.size() - 1).Number;
			return found;
		    }

		    LOG.d("Loaded (%s), a friend of the unknown contact (%s)", newOne, whoIsMe);
		}
		found = newOne;
	    } else {
		LOG.d("Loaded friend (%s)", found);
	    }
	}

	return found;
    }

    /**
     * Calls Device.assertNotMainThread before querying the contacts provider. An empty lookup key
     * answers false without a query; otherwise the contact exists when lookupContact resolves the
     * lookup URI.
     */
    public boolean isInAddressbook(final ContentResolver resolver) {
	Device.assertNotMainThread();
	if (TextUtils.isEmpty(lookupKey)) {
	    return false;
	}
	return ContactsContract.Contacts.lookupContact(resolver,
		Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey)) != null;
    }

    /**
     * Fills the given values, or a new set when null, with columns for a confirmed friendship
     * starting at since, and clears both outgoing and incoming request state. Keys already present
     * are overwritten and other keys are kept.
     */
    public static ContentValues makeFriendValues(
	    ContentValues userValues,
	    final String contactUniqueId,
	    final long since
    ) {
	if (userValues == null) {
	    userValues = new ContentValues();
	}

	userValues.put("id", contactUniqueId);
	userValues.put("has_outgoing_request", UserColumns.DB_FALSE);

	userValues.put("is_friend", UserColumns.DB_TRUE);
	userValues.put("since", since);

	userValues.put("has_incoming_request", UserColumns.DB_FALSE);
	userValues.put("is_incoming_request_viewed", UserColumns.DB_TRUE);
	userValues.put("incoming_request_message", "");

	return userValues;
    }

    /**
     * Uses the same columns as makeFriendValues, but is_friend is false and since is stored as SQL
     * NULL.
     */
    public static ContentValues makeNotFriendValues(ContentValues userValues, final String uniqueId) {
	if (userValues == null) {
	    userValues = new ContentValues();
	}

	userValues.put("id", uniqueId);
	userValues.put("has_outgoing_request", UserColumns.DB_FALSE);

	userValues.put("is_friend", UserColumns.DB_FALSE);
	userValues.putNull("since");

	userValues.put("has_incoming_request", UserColumns.DB_FALSE);
	userValues.put("is_incoming_request_viewed", UserColumns.DB_TRUE);
	userValues.put("incoming_request_message", "");

	return userValues;
    }

    /**
     * A null resolver makes this a no-op. Otherwise the friend values go through insert on the
     * user table, so any handling of an existing row for this id rests with that provider.
     */
    public static void markAsFriend(final ContentResolver resolver, final String contactUniqueId, final long since) {
	if (resolver == null) {
	    return;
	}

	final ContentValues userValues = makeFriendValues(null, contactUniqueId, since);

	resolver.insert(UserColumns.CONTENT_URI, userValues);
    }

    public static void markAsNotFriend(final ContentResolver resolver, final String contactUniqueId) {
	if (resolver == null) {
	    return;
	}

	final ContentValues userValues = makeNotFriendValues(null, contactUniqueId);

	resolver.insert(UserColumns.CONTENT_URI, userValues);
    }

    /**
     * Sets the id column to NULL on every user row whose id equals contactUniqueId, leaving the
     * rest of each row unchanged.
     */
    public static void removeHooktId(final ContentResolver resolver, final String contactUniqueId) {
	if (resolver == null) {
	    return;
	}

	final ContentValues userValues = new ContentValues();

	userValues.putNull("id");

	resolver.update(UserColumns.CONTENT_URI, userValues, "id=?", new String[] { contactUniqueId });
    }

    /**
     * Gives "name (ID)" when a name is set, e.g. "Ann (u1)", and otherwise falls back to the three
     * keys.
     */
    @Override
    public String toString() {
	if (!TextUtils.isEmpty(displayName)) {
	    return String.format(Locale.ENGLISH, "%s (%s)", displayName, ID);
	}

	return String.format(Locale.ENGLISH, "Uid: %s Hash: %s Lookup: %s", ID, hash, lookupKey);
    }

    /**
     * Adds the sizes of the selected lists and counts a null list as zero. For example, two
     * numbers and one email give 3 for (true, true) and 1 for (false, true).
     */
    public int getCount(final boolean getNumbers, final boolean getEmails) {
	int count = 0;

	if (getNumbers) {
	    count += (phoneNumbers == null ? 0 : phoneNumbers.size());
	}

	if (getEmails) {
	    count += (emails == null ? 0 : emails.size());
	}

	return count;
    }

    /**
     * Compares every field, the mutable ones included, so a contact must not be changed while it
     * sits in a hash-based collection. canEqual lets a subclass refuse equality with a plain
     * Contact.
     */
    @Override
    public boolean equals(final Object o) {
	if (o == this) {
	    return true;
	}
	if (!(o instanceof Contact)) {
	    return false;
	}
	final Contact other = (Contact) o;
	if (!other.canEqual(this)) {
	    return false;
	}
	if (this.lookupKey == null ? other.lookupKey != null : !this.lookupKey.equals(other.lookupKey)) {
	    return false;
	}
	if (this.displayName == null ? other.displayName != null : !this.displayName.equals(other.displayName)) {
	    return false;
	}
	if (this.status == null ? other.status != null : !this.status.equals(other.status)) {
	    return false;
	}
	if (this.photoId == null ? other.photoId != null : !this.photoId.equals(other.photoId)) {
	    return false;
	}
	if (this.statusPhotoId == null ? other.statusPhotoId != null : !this.statusPhotoId.equals(other.statusPhotoId)) {
	    return false;
	}
	if (this.phoneNumbers == null ? other.phoneNumbers != null : !this.phoneNumbers.equals(other.phoneNumbers)) {
	    return false;
	}
	if (this.emails == null ? other.emails != null : !this.emails.equals(other.emails)) {
	    return false;
	}
	if (this.ID == null ? other.ID != null : !this.ID.equals(other.ID)) {
	    return false;
	}
	if (this.isIncomingFriendRequest != other.isIncomingFriendRequest) {
	    return false;
	}
	if (this.isFriend != other.isFriend) {
	    return false;
	}
	if (this.birthday == null ? other.birthday != null : !this.birthday.equals(other.birthday)) {
	    return false;
	}
	if (this.address == null ? other.address != null : !this.address.equals(other.address)) {
	    return false;
	}
	if (this.location == null ? other.location != null : !this.location.equals(other.location)) {
	    return false;
	}
	if (this.requestedText == null ? other.requestedText != null : !this.requestedText.equals(other.requestedText)) {
	    return false;
	}
	if (this.friendSince != other.friendSince) {
	    return false;
	}
	if (this.hash == null ? other.hash != null : !this.hash.equals(other.hash)) {
	    return false;
	}
	if (this.isRequested != other.isRequested) {
	    return false;
	}
	return true;
    }

    public boolean canEqual(final Object other) {
	return other instanceof Contact;
    }

    /**
     * Combines the same fields as equals with a multiplier of 31. Booleans map to 1231 or 1237,
     * and friendSince is folded by XORing its high and low 32 bits, matching Boolean.hashCode and
     * Long.hashCode.
     */
    @Override
    public int hashCode() {
	final int PRIME = 31;
	int result = 1;
	result = result * PRIME + (this.lookupKey == null ? 0 : this.lookupKey.hashCode());
	result = result * PRIME + (this.displayName == null ? 0 : this.displayName.hashCode());
	result = result * PRIME + (this.status == null ? 0 : this.status.hashCode());
	result = result * PRIME + (this.photoId == null ? 0 : this.photoId.hashCode());
	result = result * PRIME + (this.statusPhotoId == null ? 0 : this.statusPhotoId.hashCode());
	result = result * PRIME + (this.phoneNumbers == null ? 0 : this.phoneNumbers.hashCode());
	result = result * PRIME + (this.emails == null ? 0 : this.emails.hashCode());
	result = result * PRIME + (this.ID == null ? 0 : this.ID.hashCode());
	result = result * PRIME + (this.isIncomingFriendRequest ? 1231 : 1237);
	result = result * PRIME + (this.isFriend ? 1231 : 1237);
	result = result * PRIME + (this.birthday == null ? 0 : this.birthday.hashCode());
	result = result * PRIME + (this.address == null ? 0 : this.address.hashCode());
	result = result * PRIME + (this.location == null ? 0 : this.location.hashCode());
	result = result * PRIME + (this.requestedText == null ? 0 : this.requestedText.hashCode());
	result = result * PRIME + (int) (this.friendSince >>> 32 ^ this.friendSince);
	result = result * PRIME + (this.hash == null ? 0 : this.hash.hashCode());
	result = result * PRIME + (this.isRequested ? 1231 : 1237);
	return result;
    }
}
