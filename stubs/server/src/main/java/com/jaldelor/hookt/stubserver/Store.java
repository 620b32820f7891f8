// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// All state, kept in memory and guarded by this object's monitor; lookups and inbox delivery.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** API key to account; a key of an account that was taken over points to the new owner. */
    final Map<String, Account> keys = new HashMap<String, Account>();
    final Map<String, Account> devices = new HashMap<String, Account>();
    final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
    final List<Message> messages = new ArrayList<Message>();
    final Map<String, Post> posts = new LinkedHashMap<String, Post>();
    final Map<String, byte[]> photos = new HashMap<String, byte[]>();
    /** Requests by hash to numbers not on the service yet: lower-case hash to sender uid to message. */
    final Map<String, Map<String, String>> waitingRequests = new HashMap<String, Map<String, String>>();
    /** What API v2 keeps beside the above. */
    final V2State v2 = new V2State();
    /** Image server base, e.g. "http://images-stage.example:80/im/", for share URLs. */
    final String imageBase;

    boolean pinBySms;
    int viralLevel;
    JsonObject updateInfo;
    boolean stopped;

    private final SecureRandom random = new SecureRandom();

    Store(String imageBase) {
        this.imageBase = imageBase;
    }

    /** A new id for users, messages, posts, photos: 24 hex digits. */
    String newId() {
        return hex(12);
    }

    String newPin() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    long now() {
        return System.currentTimeMillis();
    }

    private String hex(int bytes) {
        final byte[] b = new byte[bytes];
        random.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        final StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    static String sha1(String text) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(Request.UTF8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Account newAccount(String device) {
        final Account a = new Account(newId(), null);
        accounts.put(a.uid, a);
        issueKey(a);
        addDevice(a, device);
        return a;
    }

    void addDevice(Account a, String device) {
        if (device != null) {
            a.devices.add(device);
            devices.put(device, a);
        }
    }

    /** Replaces every key of the account by a new one. */
    void issueKey(Account a) {
        revokeKeys(a);
        a.apiKey = hex(20);
        keys.put(a.apiKey, a);
    }

    void revokeKeys(Account a) {
        for (Iterator<Account> it = keys.values().iterator(); it.hasNext();) {
            if (it.next() == a) {
                it.remove();
            }
        }
        a.apiKey = null;
    }

    void remove(Account a) {
        revokeKeys(a);
        for (String d : a.devices) {
            devices.remove(d);
        }
        accounts.remove(a.uid);
        notifyAll();
    }

    /** The account with this uid, or 404/-1. */
    Account user(String uid) {
        final Account a = accounts.get(uid);
        if (a == null) {
            throw ApiError.notFound("Unknown user " + uid);
        }
        return a;
    }

    Account byPhone(String phone) {
        for (Account a : accounts.values()) {
            if (phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    /** The account whose verified phone has this hash, compared without case. */
    Account byHash(String hash) {
        for (Account a : accounts.values()) {
            if (a.phone != null && a.hash().equalsIgnoreCase(hash)) {
                return a;
            }
        }
        return null;
    }

    /** The spelling under which the address book holds the hash, or null. */
    static String spelling(Account holder, String hash) {
        for (String s : holder.phonebook) {
            if (s.equalsIgnoreCase(hash)) {
                return s;
            }
        }
        return null;
    }

    /**
     * The Profile object of who, as the viewer gets it: with uid and with hash spelled as in the
     * viewer's address book, since the client matches rows by that string.
     */
    JsonObject profileFor(Account who, Account viewer) {
        final JsonObject p = who.profile.deepCopy();
        p.addProperty("uid", who.uid);
        final String seen = viewer == null ? null : spelling(viewer, who.hash());
        p.addProperty("hash", seen != null ? seen : who.hash());
        return p;
    }

    List<Account> friendsOf(Account a) {
        final List<Account> out = new ArrayList<Account>();
        for (String uid : a.friends) {
            final Account f = accounts.get(uid);
            if (f != null) {
                out.add(f);
            }
        }
        return out;
    }

    String putPhoto(byte[] bytes) {
        if (bytes.length == 0) {
            throw ApiError.badRequest("No image data");
        }
        final String pid = newId();
        photos.put(pid, bytes);
        return pid;
    }

    void deliverMessage(Account to, JsonObject envelope, Message message) {
        to.inbox.add(false, envelope, message);
        notifyAll();
    }

    /** Queues a system envelope {"mid","ct","sys":sys}. */
    void deliverSystem(Account to, JsonObject sys) {
        to.inbox.add(false, Json.of("mid", newId(), "ct", now(), "sys", sys), null);
        notifyAll();
    }

    /** Queues an "nf" item: a WallPost, {"wc":comment} or {"ra":reaction}. */
    void deliverFeed(Account to, JsonObject item) {
        to.inbox.add(true, item, null);
        notifyAll();
    }
}
