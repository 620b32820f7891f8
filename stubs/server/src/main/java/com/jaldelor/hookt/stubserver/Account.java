// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// One user: keys, devices, verified phone, profile, social graph, settings and inbox queue.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tests read these fields; the server changes them while it holds its lock.
 */
public final class Account {
    /** Account statuses ("vf") the server hands out. */
    static final int EXISTS_ELSEWHERE = -3, GUEST = 0, VERIFIED = 1, AUTO_VERIFIED = 2, PITA_VERIFIED = 3;

    public final String uid;
    /** Null once revoked: calls with the old key then get 401/201. */
    public String apiKey;
    public final Set<String> devices = new LinkedHashSet<String>();
    /** Verified phone digits (e.g. 16045551234), null until verified. */
    public String phone;
    public int status = GUEST;
    /** pid, sts, sp, em, ma, lo, bd as the client sent them. */
    public final JsonObject profile = new JsonObject();
    public final Set<String> friends = new LinkedHashSet<String>();
    /** Incoming friend requests: sender uid to the message sent with it (may be null). */
    public final Map<String, String> requestsFrom = new LinkedHashMap<String, String>();
    /** Address-book hashes as uploaded. */
    public final Set<String> phonebook = new LinkedHashSet<String>();
    public final List<String> meactions = new ArrayList<String>();
    /** Caption of the last meaction share. */
    public String meactionShareText;
    public boolean pushEnabled;
    public String pushToken;
    /** Pullback flags sent to user/spam, e.g. {"pfr":1,"cor":0}. */
    public final JsonObject pullbacks = new JsonObject();
    /** Set by a birthday under 13: every call then gets 403/212. */
    public boolean locked;
    /** False after user/offline or a background poll. */
    public boolean online;

    String pin;
    String pinPhone;
    int wrongPins;
    final Inbox inbox = new Inbox();

    Account(String uid, String apiKey) {
        this.uid = uid;
        this.apiKey = apiKey;
    }

    /**
     * SHA-1 hex of the verified phone digits, lower case. An account without a phone gets one from
     * its uid, which no address book holds, so friend profiles always carry a hash.
     */
    public String hash() {
        return Store.sha1(phone != null ? phone : "uid:" + uid);
    }

    /** The PIN waiting for DELETE user/pin/{pin}, or null. */
    public String pendingPin() {
        return pin;
    }
}
