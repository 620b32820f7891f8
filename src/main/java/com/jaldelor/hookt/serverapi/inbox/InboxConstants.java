package com.jaldelor.hookt.serverapi.inbox;

public final class InboxConstants {
	static final String LOGTAG = "Inbox";

    public static final String ACTION_POLL_COMPLETE = "com.jaldelor.hookt.action.POLL_COMPLETE";
    public static final String EXTRA_POLL_STATS = "poll_stats";

    /** Ack ID stored when the user has never received an ack from the server. */
    public static final String ZERO_ACK = "0";

    public static final String CONFIRMED_ACK = "";


    /**
     * True only when the ack ID equals ZERO_ACK, the value stored before any server ack has
     * arrived.
     */
    public static boolean isFirstAckEver(final String ackId) {
        return ZERO_ACK.equals(ackId);
    }
}
