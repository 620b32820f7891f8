// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// Accounts and devices: registration, PIN verification, key recovery, push, pullback flags,
// deletion and system updates.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class AccountApi {
    /** The sender the PIN SMS comes from ("sc"). */
    static final String SHORT_CODE = "46658";
    private static final int MAX_WRONG_PINS = 3;
    /** Version of the invite strings; a client holding it ("strt") is not sent them again. */
    private static final String STRINGS_TOKEN = "1";
    /** The app's download link (its hookt_dl); an invite carries it with the inviter's uid. */
    private static final String DOWNLOAD_URL = "http://download.example/";

    private final Store store;
    private final ContactApi contacts;
    private final ChatApi chats;
    private final WallApi wall;

    AccountApi(Store store, ContactApi contacts, ChatApi chats, WallApi wall) {
        this.store = store;
        this.contacts = contacts;
        this.chats = chats;
        this.wall = wall;
    }

    private static String digits(String phone) {
        if (phone == null) {
            return null;
        }
        final String d = phone.replaceAll("\\D", "");
        return d.isEmpty() ? null : d;
    }

    /** AccountInfo {"phn","vf","ak","uid","ep","vr","rest"}. */
    private JsonObject info(Account a, boolean restored) {
        return Json.of("phn", a.phone == null ? "" : a.phone, "vf", a.status, "ak", a.apiKey, "uid", a.uid,
                "ep", a.pushEnabled, "vr", store.pinBySms ? 1 : 0, "rest", restored ? 1 : 0);
    }

    /**
     * POST user/register {"phn"?,"odid"?,"did","hid"}: a known device (or old device id) gets its
     * account back with "rest":1; otherwise a new guest account, or one marked "exists elsewhere"
     * (-3) when the phone given belongs to another account.
     */
    JsonElement register(Request r) {
        final JsonObject b = r.object();
        final String did = Json.str(b, "did");
        final String odid = Json.str(b, "odid");
        final String phone = digits(Json.str(b, "phn"));
        Account a = did == null ? null : store.devices.get(did);
        if (a == null && odid != null) {
            a = store.devices.get(odid);
            if (a != null) {
                store.addDevice(a, did);
            }
        }
        final boolean restored = a != null;
        if (a == null) {
            a = store.newAccount(did);
            a.status = phone != null && store.byPhone(phone) != null ? Account.EXISTS_ELSEWHERE : Account.GUEST;
        } else if (a.apiKey == null) {
            store.issueKey(a);
        }
        return info(a, restored);
    }

    /** GET user */
    JsonElement get(Request r) {
        return info(r.caller, false);
    }

    /**
     * POST user/pin[?voice=1] {"phn"}. Without SMS PINs the number is verified at once and "sc" is
     * empty; with them a PIN is made for DELETE user/pin/{pin} and the short code returned.
     */
    JsonElement requestPin(Request r) {
        final Account a = r.caller;
        final String phone = digits(Json.str(r.object(), "phn"));
        if (phone == null || phone.length() < 6) {
            throw new ApiError(400, -2, "InvalidPhone", "Invalid phone number");
        }
        if (a.status > Account.GUEST && phone.equals(a.phone)) {
            throw new ApiError(409, 206, "AlreadyInUse", "Already verified");
        }
        if (!store.pinBySms) {
            verified(a, phone, Account.AUTO_VERIFIED);
            return Json.of("sc", new JsonArray(), "voice", 0);
        }
        a.pin = store.newPin();
        a.pinPhone = phone;
        a.wrongPins = 0;
        final JsonArray sc = new JsonArray();
        sc.add(SHORT_CODE);
        return Json.of("sc", sc, "voice", 1);
    }

    /** DELETE user/pin/{pin}: 400/200 when wrong, 400/302 after too many wrong ones. */
    JsonElement confirmPin(Request r) {
        final Account a = r.caller;
        if (a.pin == null) {
            throw new ApiError(400, 200, "InvalidPin", "No PIN was requested");
        }
        if (!a.pin.equals(r.part(2))) {
            if (++a.wrongPins >= MAX_WRONG_PINS) {
                a.pin = null;
                throw new ApiError(400, 302, "CapReached", "Too many wrong PINs");
            }
            throw new ApiError(400, 200, "InvalidPin", "Wrong PIN");
        }
        final String phone = a.pinPhone;
        a.pin = null;
        a.pinPhone = null;
        verified(a, phone, Account.VERIFIED);
        return new JsonObject();
    }

    /**
     * The account proved it has the phone. If another account already had that number, that one
     * takes over this account's devices and keys, and its next poll carries a summary with its uid.
     */
    Account verified(Account a, String phone, int status) {
        final Account owner = store.byPhone(phone);
        if (owner != null && owner != a) {
            for (String device : a.devices) {
                store.addDevice(owner, device);
            }
            if (a.apiKey != null) {
                store.keys.put(a.apiKey, owner);
            }
            store.accounts.remove(a.uid);
            owner.status = status;
            owner.inbox.summaryDue = true;
            store.notifyAll();
            return owner;
        }
        a.phone = phone;
        a.status = status;
        contacts.joined(a);
        return a;
    }

    /**
     * POST user/apikey {"phn","did"}: a new key for the account with that verified number, asked
     * from one of its devices; 404/-1 otherwise.
     */
    JsonElement recover(Request r) {
        final JsonObject b = r.object();
        final String phone = digits(Json.str(b, "phn"));
        final Account a = phone == null ? null : store.byPhone(phone);
        if (a == null || !a.devices.contains(Json.str(b, "did"))) {
            throw ApiError.notFound("No account to recover");
        }
        store.issueKey(a);
        a.status = Account.PITA_VERIFIED;
        a.inbox.summaryDue = true;
        return Json.of("ak", a.apiKey);
    }

    /** GET user/offline */
    JsonElement offline(Request r) {
        r.caller.online = false;
        return new JsonObject();
    }

    /** GET user/notification */
    JsonElement pushStatus(Request r) {
        return Json.of("ep", r.caller.pushEnabled);
    }

    /** POST user/notification {"ep","pt"?} */
    JsonElement setPush(Request r) {
        final JsonObject b = r.object();
        r.caller.pushEnabled = b.has("ep") && b.get("ep").getAsBoolean();
        if (b.has("pt")) {
            r.caller.pushToken = Json.str(b, "pt");
        }
        return Json.of("ep", r.caller.pushEnabled);
    }

    /** POST user/spam with pullback flags; the flags set are echoed. */
    JsonElement spam(Request r) {
        final JsonObject b = r.object();
        for (String key : b.keySet()) {
            r.caller.pullbacks.add(key, b.get(key));
        }
        return b;
    }

    /** POST user/del {"did","phn"}: the account and its posts go; the others are told. */
    JsonElement delete(Request r) {
        final Account a = r.caller;
        final String phone = digits(Json.str(r.object(), "phn"));
        if (a.phone != null && !a.phone.equals(phone)) {
            throw new ApiError(400, -2, "InvalidPhone", "Not this account's number");
        }
        contacts.left(a);
        chats.leaveAll(a);
        wall.removeAll(a);
        store.remove(a);
        return new JsonObject();
    }

    /**
     * GET system/updates[?strt=token]: viral level, update info when set, and the invite strings
     * unless the client already has this version of them.
     */
    JsonElement systemUpdates(Request r) {
        return Json.of("sl", store.viralLevel, "ud", store.updateInfo == null ? null : store.updateInfo.deepCopy(),
                "strs", STRINGS_TOKEN.equals(r.q("strt")) ? null : inviteStrings(r.caller), "strt", STRINGS_TOKEN);
    }

    /**
     * The invite strings as the client sends them, without macros: the caller's display name
     * (known only from API v2) and download link are filled in.
     */
    private JsonObject inviteStrings(Account a) {
        final V2User v2 = store.v2.users.get(a.uid);
        final String name = v2 == null || v2.display == null || v2.display.isEmpty() ? null : v2.display;
        final String url = DOWNLOAD_URL + a.uid;
        final String invite = name == null ? "Join me on Hookt: " + url : name + " invites you to Hookt: " + url;
        return Json.of(
                "mas", Json.of("val", "Check out my meaction!", "id", "mas1"),
                "mai", Json.of("val", (name == null ? "I" : name) + " sent you a meaction", "id", "mai1"),
                "fbi", Json.of("val", "Join me on Hookt: " + url, "id", "fbi1"),
                "tti", Json.of("val", "I'm on Hookt, join me: " + url, "id", "tti1"),
                "smsi", Json.of("val", invite, "id", "smsi1"),
                "emi", Json.of("val", invite, "id", "emi1", "su", "Join me on Hookt"));
    }
}
