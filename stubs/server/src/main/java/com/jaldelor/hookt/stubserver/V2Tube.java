// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// One API v2 tube: the queue a device's long poll (GET tubes/{tube}) empties.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class V2Tube {
    final String id;
    final String uid;
    /** Items not yet polled, oldest first. */
    final List<JsonObject> queue = new ArrayList<JsonObject>();
    /** Index into Store.messages up to which conversation messages were queued. */
    int cursor;
    /** Number of the newest poll; an older poll still held is answered 403. */
    long pollTicket;
    boolean deleted;

    V2Tube(String id, String uid, int cursor) {
        this.id = id;
        this.uid = uid;
        this.cursor = cursor;
    }
}
