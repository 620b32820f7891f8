/*
 * Represents one phone entry: a contact-provider phone type, the number, and an optional server
 * user id when the number belongs to a user of the service. It travels in Parcels inside Contact,
 * formats itself as a localized label, and compares by all three fields.
 */
package com.jaldelor.hookt.model.contact;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.jaldelor.hookt.R;

public class ContactPhoneNumber implements Parcelable {
    public final int Type;
    public final String Number;
    /**
     * This is the only mutable field, and setOnHookt changes it after construction.
     */
    private String hooktId;

    public ContactPhoneNumber(final int type, final String number) {
	this(type, number, null);
    }

    public ContactPhoneNumber(final int type, final String number, final String hooktId) {
	Type = type;
	Number = number;
	this.hooktId = hooktId;
    }

    public void setOnHookt(final String id) {
	hooktId = id;
    }

    /**
     * An empty-string id counts the same as null.
     */
    public boolean isOnHookt() {
	return !TextUtils.isEmpty(hooktId);
    }

    public String hooktId() {
	return hooktId;
    }

    @Override
    public int describeContents() {
	return 0;
    }

    /**
     * A 0/1 flag precedes the id so the reader knows whether an id string follows. An empty id is
     * written as absent and so reads back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(Type);
	dest.writeString(Number);
	final boolean hasId = isOnHookt();
	dest.writeInt(hasId ? 1 : 0);
	if (!hasId) {
	    return;
	}
	dest.writeString(hooktId);
    }

    public static final Parcelable.Creator<ContactPhoneNumber> CREATOR = new Parcelable.Creator<ContactPhoneNumber>() {
	@Override
	public ContactPhoneNumber[] newArray(int size) {
	    return new ContactPhoneNumber[size];
	}

	@Override
	public ContactPhoneNumber createFromParcel(Parcel source) {
	    return new ContactPhoneNumber(source);
	}
    };

    /**
     * Maps the type to a localized label, e.g. TYPE_MOBILE gives the mobile label. Any type other
     * than home, mobile or work, custom types included, gets the other label.
     */
    public String toString(final Context context) {
	final String type;
	switch (Type) {
	case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
	    type = context.getString(R.string.contact_type_home);
	    break;
	case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
	    type = context.getString(R.string.contact_type_mobile);
	    break;
	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
	    type = context.getString(R.string.contact_type_work);
	    break;
	default:
	    type = context.getString(R.string.contact_type_other);
	    break;
	}

	return context.getString(R.string.contact_item_phone_format, type, Number);
    }

    /**
     * Reached through CREATOR or Contact(Parcel), this reads in exactly the order writeToParcel
     * wrote, and any non-zero flag means an id follows.
     */
    ContactPhoneNumber(final Parcel src) {
	Type = src.readInt();
	Number = src.readString();
	final boolean hasId = src.readInt() != 0;
	hooktId = hasId ? src.readString() : null;
    }

    public boolean canEqual(Object other) {
	return other instanceof ContactPhoneNumber;
    }

    /**
     * hooktId takes part in equality and hashCode, so setOnHookt changes both. Do not call it
     * while the object sits in a hash-based collection.
     */
    @Override
    public boolean equals(Object o) {
	if (o == this) {
	    return true;
	}
	if (!(o instanceof ContactPhoneNumber)) {
	    return false;
	}
	final ContactPhoneNumber other = (ContactPhoneNumber) o;
	if (!other.canEqual(this)) {
	    return false;
	}
	if (this.Type != other.Type) {
	    return false;
	}
	if (this.Number == null ? other.Number != null : !this.Number.equals(other.Number)) {
	    return false;
	}
	if (this.hooktId == null ? other.hooktId != null : !this.hooktId.equals(other.hooktId)) {
	    return false;
	}
	return true;
    }

    @Override
    public int hashCode() {
	final int PRIME = 31;
	int result = 1;
	result = result * PRIME + this.Type;
	result = result * PRIME + (this.Number == null ? 0 : this.Number.hashCode());
	result = result * PRIME + (this.hooktId == null ? 0 : this.hooktId.hashCode());
	return result;
    }
}
