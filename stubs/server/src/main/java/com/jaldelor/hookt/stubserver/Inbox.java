// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// One account's queue of undelivered inbox items, numbered for the ackId.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Inbox {
    static final class Event {
        final long seq;
        /** True for "nf" items, false for "msgs" entries. */
        final boolean feed;
        final JsonObject item;
        /** The chat message this entry delivers, or null. */
        final Message message;

        Event(long seq, boolean feed, JsonObject item, Message message) {
            this.seq = seq;
            this.feed = feed;
            this.item = item;
            this.message = message;
        }
    }

    /** Queued items not yet acknowledged, oldest first. */
    final List<Event> events = new ArrayList<Event>();
    /**
     * Number of the newest item, sent as ackId. It starts at 1 so the server never answers "0",
     * which the client keeps for its very first poll.
     */
    long lastSeq = 1;
    /** Send a summary with the next poll (account restored or taken over). */
    boolean summaryDue;

    void add(boolean feed, JsonObject item, Message message) {
        events.add(new Event(++lastSeq, feed, item, message));
    }

    /**
     * Drops and returns the items up to ackId, which the client has stored.
     */
    List<Event> acknowledge(long ackId) {
        final List<Event> done = new ArrayList<Event>();
        for (Iterator<Event> it = events.iterator(); it.hasNext();) {
            final Event e = it.next();
            if (e.seq <= ackId) {
                done.add(e);
                it.remove();
            }
        }
        return done;
    }

    /**
     * A summary carries friends, requests, matches, conversations and meactions, so queued system
     * signals about them are dropped; delivery receipts stay.
     */
    void dropSummarizedEvents() {
        for (Iterator<Event> it = events.iterator(); it.hasNext();) {
            final JsonObject item = it.next().item;
            if (item.has("sys") && !item.getAsJsonObject("sys").has("mdn")) {
                it.remove();
            }
        }
    }
}
