// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// What API v2 keeps of one account beside the Account: password, names, ids, settings and what it sent.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Made on the account's first v2 call (or v2 registration). Phone, friends, push and profile photo
 * live in the Account, which v3 shares. Tests read these fields; the server changes them while it
 * holds its lock.
 */
public final class V2User {
    public final String uid;
    /** Null for an account made over v3 until POST users/password sends it one. */
    public String password;
    /** True for the password the client generated at registration ("auto":1). */
    public boolean autoPassword;
    public String display;
    /** The user's IM code, which others can add by (hashed); DELETE users/{uid}/hooktid replaces it. */
    public String hooktId;
    /** Lower case, or null. */
    public String email;
    public String facebookId;
    public String facebookToken;
    public boolean showPhonenumber = true;
    public boolean showEmail = true;
    /** Phone digits and e-mail asked for by PUT, waiting for confirmation (StubServer.confirmV2Update). */
    public String pendingPhone;
    public String pendingEmail;
    /** When the pending change was asked for, in ms; 0 for none. */
    public long phonePendingSince;
    public long emailPendingSince;
    /** Status text (also the Account profile's "sts"), its time and its number in the status sequence. */
    public String statusText;
    public long statusCreated;
    public long statusSeq;
    /** Friends' uids to the alias ("name") this user gave them. */
    public final Map<String, String> aliases = new LinkedHashMap<String, String>();
    /** Blocked users' uids. */
    public final Set<String> ignores = new LinkedHashSet<String>();
    /** Users whose status changes this user is not notified of. */
    public final Set<String> statusIgnores = new LinkedHashSet<String>();
    /** Set by POST contacts/{uid}/statusIgnores?all=1, which puts every friend in statusIgnores. */
    public boolean statusNotificationsOff;
    /** Live tube ids; a login adds one, DELETE tubes/{tube} moves it to deletedTubes. */
    public final List<String> tubes = new ArrayList<String>();
    public final List<String> deletedTubes = new ArrayList<String>();
    /** Bodies of POST contacts/{uid}/invites: {"inviteString","phonenumbers":[…]}. */
    public final List<JsonObject> invites = new ArrayList<JsonObject>();
    /** Passwords POST users/password sent to this user, in order. */
    public final List<String> passwordsSent = new ArrayList<String>();
    /** Bodies of POST ping and POST usage, in order. */
    public final List<JsonObject> pings = new ArrayList<JsonObject>();
    public final List<JsonObject> usage = new ArrayList<JsonObject>();
    /** Number of POST logout calls. */
    public int logouts;
    /** The last token POST agames/tokens handed out. */
    public String gamesToken;

    V2User(String uid) {
        this.uid = uid;
    }
}
