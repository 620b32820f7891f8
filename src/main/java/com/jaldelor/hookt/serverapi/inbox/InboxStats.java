/*
 * Immutable result of one inbox poll, sent as a Parcelable extra in the poll-complete broadcast
 * and kept by the monitor receiver. Equality and hashing cover all three fields, and the parcel
 * layout is written and read in one fixed order.
 */
package com.jaldelor.hookt.serverapi.inbox;

import android.os.Parcel;
import android.os.Parcelable;

public final class InboxStats implements Parcelable {
    public final boolean summary;
    public final boolean push;
    public final String sentAck;

    @Override
    public String toString() {
        return "InboxStats(summary=" + summary + ", push=" + push + ", sentAck=" + sentAck + ")";
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof InboxStats)) return false;
        final InboxStats other = (InboxStats) o;
        if (this.summary != other.summary) return false;
        if (this.push != other.push) return false;
        // Null-safe comparison: two null acks are equal, while a null and a non-null ack are not.
        if (this.sentAck == null ? other.sentAck != null : !this.sentAck.equals(other.sentAck)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
        result = result * 31 + (this.summary ? 1231 : 1237);
        result = result * 31 + (this.push ? 1231 : 1237);
        result = result * 31 + (this.sentAck == null ? 0 : this.sentAck.hashCode());
        return result;
    }


    /**
     * The argument order puts the ack before the push flag, unlike the field order, so positional
     * calls must follow this signature.
     */
    InboxStats(final boolean summary, final String sentAck, final boolean pushTriggered) {
        this.summary = summary;
        this.sentAck = sentAck;
        this.push = pushTriggered;
    }

    InboxStats withAck(final String sentAck) {
        return new InboxStats(summary, sentAck, push);
    }

    /**
     * True only when the ack sent with the poll was the initial "0" ack, meaning no ack had ever
     * been received.
     */
    public boolean isFullSummary() {
        return InboxConstants.isFirstAckEver(sentAck);
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(this.summary ? 1 : 0);
        dest.writeInt(this.push ? 1 : 0);
        // The write order summary, push, sentAck must match the read order in the private Parcel
        // constructor, or fields are restored into the wrong places.
        dest.writeString(this.sentAck);
    }

public static final Creator<InboxStats> CREATOR = new Creator<InboxStats>() {
    @Override
    public InboxStats[] newArray(final int size) {
        return new InboxStats[size];
    }

    @Override
    public InboxStats createFromParcel(final Parcel source) {
        return new InboxStats(source);
    }
};

private InboxStats(final Parcel source) {
    this.summary = source.readInt() > 0;
    this.push = source.readInt() > 0;
    this.sentAck = source.readString();
}
}
