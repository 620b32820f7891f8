package com.jaldelor.hookt.model.contact;

import android.content.Context;
import android.database.Cursor;

import com.jaldelor.hookt.provider.ParticipantColumns;

import java.util.Locale;

/**
 * A contact participating in a chat
 */
public class Participant {
    public final Contact profile;
    public final boolean isActive;

    /**
     * referenceContact is the reference contact passed to loadMakeOrFake as whoIsMe. The profile is
     * never null, but an empty uid in the cursor throws.
     */
    public Participant(final Context context, final Cursor cursor, final int uidIndex, final int activeIndex, final String myId,
	    final Contact referenceContact) {
	profile = Contact.loadMakeOrFake(context, cursor.getString(uidIndex), myId, referenceContact);
	isActive = cursor.getInt(activeIndex) == ParticipantColumns.DB_TRUE;
    }

    @Override
    public boolean equals(final Object o) {
	if (this == o) {
	    return true;
	}
	if (!(o instanceof Participant)) {
	    return false;
	}
	final Participant other = (Participant) o;
	return this.profile.equals(other.profile) && this.isActive == other.isActive;
    }

    /**
     * Hashing only the profile stays consistent with equals, since equal participants always share
     * a profile.
     */
    @Override
    public int hashCode() {
	return this.profile.hashCode();
    }

    @Override
    public String toString() {
	return String.format(Locale.ENGLISH, "%s participant %s", isActive ? "Active" : "Inactive", this.profile);
    }
}
