// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// API v2 accounts: registration, login, passwords, phone/e-mail/Facebook id/visibility changes, the
// IM code, user details, push settings, ping, usage, logout and the games token.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class V2AccountApi {
    private final Store store;
    private final V2Tubes tubes;
    private final AccountApi accounts;
    private final ContactApi contacts;

    V2AccountApi(Store store, V2Tubes tubes, AccountApi accounts, ContactApi contacts) {
        this.store = store;
        this.tubes = tubes;
        this.accounts = accounts;
        this.contacts = contacts;
    }

    private V2User user(Account a) {
        return V2Api.user(store, a);
    }

    /** Digits of a phone number the client sends as "+digits", or null. */
    static String digits(String phone) {
        if (phone == null) {
            return null;
        }
        final String d = phone.replaceAll("\\D", "");
        return d.isEmpty() ? null : d;
    }

    /** The phone as v2 shows it, "+digits", or null. */
    static String phone(String digits) {
        return digits == null ? null : "+" + digits;
    }

    private static String email(String email) {
        return email == null || email.trim().isEmpty() ? null : email.trim().toLowerCase();
    }

    private Account byEmail(String email) {
        for (V2User u : store.v2.users.values()) {
            if (email.equals(u.email) && store.accounts.containsKey(u.uid)) {
                return store.accounts.get(u.uid);
            }
        }
        return null;
    }

    private Account byFacebookId(String facebookId) {
        for (V2User u : store.v2.users.values()) {
            if (facebookId.equals(u.facebookId) && store.accounts.containsKey(u.uid)) {
                return store.accounts.get(u.uid);
            }
        }
        return null;
    }

    /** A session: a new tube, the account's key (made if it has none) and who it is. */
    private JsonObject session(Account a) {
        if (a.apiKey == null) {
            store.issueKey(a);
        }
        final V2User u = user(a);
        return Json.of("tube", tubes.open(a), "apiToken", a.apiKey, "userId", a.uid, "display", u.display, "hooktId",
                u.hooktId, "facebookId", u.facebookId, "accessToken", u.facebookToken);
    }

    /**
     * POST users/register {"phonenumber"?,"email"?,"password","deviceGuid","display","auto",
     * "facebookId"?,"accessToken"?}: a new account with that password, IM code, tube and API key; a
     * phone given becomes its verified phone (as over v3). 409/203 when the phone, e-mail or Facebook
     * id belongs to an account already (the client then asks for its password).
     */
    JsonElement register(Request r) {
        final JsonObject b = r.object();
        final String phone = digits(Json.str(b, "phonenumber"));
        final String email = email(Json.str(b, "email"));
        final String facebookId = Json.str(b, "facebookId");
        final String password = Json.str(b, "password");
        if (phone == null && email == null) {
            throw new ApiError(400, -2, "InvalidPhone", "Neither phone number nor e-mail");
        }
        if (password == null || password.isEmpty()) {
            throw ApiError.badRequest("No password");
        }
        if ((phone != null && store.byPhone(phone) != null) || (email != null && byEmail(email) != null)
                || (facebookId != null && byFacebookId(facebookId) != null)) {
            throw new ApiError(409, 203, "RequiresPassword", "The account exists");
        }
        Account a = store.newAccount(Json.str(b, "deviceGuid"));
        final V2User u = user(a);
        u.password = password;
        u.autoPassword = "1".equals(Json.str(b, "auto"));
        u.display = Json.str(b, "display");
        u.email = email;
        u.facebookId = facebookId;
        u.facebookToken = facebookId == null ? null : Json.str(b, "accessToken");
        if (phone != null) {
            a = accounts.verified(a, phone, Account.VERIFIED);
        }
        return session(a);
    }

    /** The account of the body's "phonenumber", else of its "email"; null for none. */
    private Account byPhoneOrEmail(JsonObject b) {
        final String phone = digits(Json.str(b, "phonenumber"));
        final String email = email(Json.str(b, "email"));
        final Account a = phone == null ? null : store.byPhone(phone);
        return a == null && email != null ? byEmail(email) : a;
    }

    /**
     * POST users/login {"phonenumber"|"email","password","deviceGuid"}: a new session. 401/201 for
     * no such account, 401/202 for a wrong password, 403/212 for a locked one.
     */
    JsonElement login(Request r) {
        final JsonObject b = r.object();
        final Account a = byPhoneOrEmail(b);
        if (a == null) {
            throw new ApiError(401, 201, "InvalidAccount", "No such account");
        }
        final V2User u = user(a);
        if (u.password == null || !u.password.equals(Json.str(b, "password"))) {
            throw new ApiError(401, 202, "InvalidPassword", "Wrong password");
        }
        if (a.locked) {
            throw new ApiError(403, 212, "Lockout", "Account is locked");
        }
        store.addDevice(a, Json.str(b, "deviceGuid"));
        return session(a);
    }

    /**
     * POST users/password {"phonenumber"|"email"}: sends the account its password (a new one when it
     * has none, as an account made over v3), recorded in V2User.passwordsSent; 404/-1 for no such
     * account.
     */
    JsonElement sendPassword(Request r) {
        final JsonObject b = r.object();
        final Account a = byPhoneOrEmail(b);
        if (a == null) {
            throw ApiError.notFound("No such account");
        }
        final V2User u = user(a);
        if (u.password == null) {
            u.password = store.newId().substring(0, 10);
            u.autoPassword = false;
        }
        u.passwordsSent.add(u.password);
        return new JsonObject();
    }

    /**
     * POST users/{uid} {"password","oldPassword"?}: a new password; 401/202 when oldPassword is given
     * and wrong. Answers {"userId"}.
     */
    JsonElement changePassword(Request r) {
        V2Api.requireSelf(r, 1);
        final V2User u = user(r.caller);
        final JsonObject b = r.object();
        final String password = Json.str(b, "password");
        if (b.has("oldPassword") && (u.password == null || !u.password.equals(Json.str(b, "oldPassword")))) {
            throw new ApiError(401, 202, "InvalidPassword", "Wrong password");
        }
        if (password == null || password.isEmpty()) {
            throw ApiError.badRequest("No password");
        }
        u.password = password;
        u.autoPassword = false;
        return Json.of("userId", r.caller.uid, "code", 1);
    }

    /** The JSON string (or number) a PUT users/{uid}/… carries. */
    private static String value(Request r) {
        final JsonElement e = JsonParser.parseString(r.text());
        if (!e.isJsonPrimitive()) {
            throw ApiError.badRequest("A JSON string was expected");
        }
        return e.getAsString();
    }

    /**
     * PUT users/{uid}/phonenumber "+digits": the change waits for confirmation (the summary's
     * "updates" shows since when; StubServer.confirmV2Update makes it). 409/100 when another account
     * has the number.
     */
    JsonElement changePhone(Request r) {
        V2Api.requireSelf(r, 1);
        final String phone = digits(value(r));
        if (phone == null) {
            throw new ApiError(400, -2, "InvalidPhone", "Invalid phone number");
        }
        final Account owner = store.byPhone(phone);
        if (owner != null && owner != r.caller) {
            throw new ApiError(409, 100, "Duplicate", "Number in use");
        }
        final V2User u = user(r.caller);
        u.pendingPhone = phone;
        u.phonePendingSince = store.now();
        return new JsonObject();
    }

    /** PUT users/{uid}/email "address": waits for confirmation as the phone does; 409/100 when taken. */
    JsonElement changeEmail(Request r) {
        V2Api.requireSelf(r, 1);
        final String email = email(value(r));
        if (email == null) {
            throw ApiError.badRequest("No e-mail");
        }
        final Account owner = byEmail(email);
        if (owner != null && owner != r.caller) {
            throw new ApiError(409, 100, "Duplicate", "E-mail in use");
        }
        final V2User u = user(r.caller);
        u.pendingEmail = email;
        u.emailPendingSince = store.now();
        return new JsonObject();
    }

    /**
     * Makes the pending phone and e-mail changes (the user confirmed them); the user's tubes get
     * {"system":{"userUpdated":1}}.
     */
    void confirm(Account a) {
        final V2User u = user(a);
        if (u.pendingPhone != null && store.byPhone(u.pendingPhone) == null) {
            a.phone = u.pendingPhone;
            contacts.joined(a);
        }
        if (u.pendingEmail != null) {
            u.email = u.pendingEmail;
        }
        u.pendingPhone = null;
        u.pendingEmail = null;
        u.phonePendingSince = 0;
        u.emailPendingSince = 0;
        tubes.push(a.uid, Json.of("system", Json.of("userUpdated", 1)));
    }

    /**
     * PUT users/{uid}/facebookId?accessToken=… "id": connects the Facebook id; 400/213 when another
     * account has it, 401 without a token.
     */
    JsonElement connectFacebook(Request r) {
        V2Api.requireSelf(r, 1);
        final String token = r.q("accessToken");
        if (token == null || token.isEmpty() || "null".equals(token)) {
            throw new ApiError(401, 201, "FacebookLookupFailed", "No access token");
        }
        final String id = value(r);
        final Account owner = byFacebookId(id);
        if (owner != null && owner != r.caller) {
            throw new ApiError(400, 213, "FacebookIdLocked", "Facebook id in use");
        }
        final V2User u = user(r.caller);
        u.facebookId = id;
        u.facebookToken = token;
        return new JsonObject();
    }

    /** PUT users/{uid}/showPhonenumber or showEmail "1"/"0": whether friends see it. */
    JsonElement setVisibility(Request r) {
        V2Api.requireSelf(r, 1);
        final boolean show = "1".equals(value(r));
        if ("showPhonenumber".equals(r.part(2))) {
            user(r.caller).showPhonenumber = show;
        } else {
            user(r.caller).showEmail = show;
        }
        return new JsonObject();
    }

    /** DELETE users/{uid}/hooktid: a new IM code, answered as {"hooktId","userId"}. */
    JsonElement resetHooktId(Request r) {
        V2Api.requireSelf(r, 1);
        final V2User u = user(r.caller);
        u.hooktId = V2Api.newHooktId(store);
        return Json.of("hooktId", u.hooktId, "userId", r.caller.uid);
    }

    /** The user details {"userId","phonenumber","email","facebookId","hooktId"}. */
    JsonObject details(Account a) {
        final V2User u = user(a);
        return Json.of("userId", a.uid, "phonenumber", phone(a.phone), "email", u.email, "facebookId", u.facebookId,
                "hooktId", u.hooktId);
    }

    /** GET user/{uid}: the caller's own details; 403 for another uid. */
    JsonElement getDetails(Request r) {
        V2Api.requireSelf(r, 1);
        return details(r.caller);
    }

    /**
     * GET users/{cid}: a friend's {"phonenumber","email","hooktId"} as far as the friend shows them;
     * 403 when not a friend, 404 for an unknown user.
     */
    JsonElement getContactDetails(Request r) {
        final Account f = store.accounts.get(r.part(1));
        if (f == null) {
            throw ApiError.notFound("Unknown user " + r.part(1));
        }
        if (f != r.caller && !r.caller.friends.contains(f.uid)) {
            throw new ApiError(403, 403, "Forbidden", "Not a friend");
        }
        final V2User u = user(f);
        return Json.of("userId", f.uid, "phonenumber", u.showPhonenumber ? phone(f.phone) : null, "email",
                u.showEmail ? u.email : null, "hooktId", u.hooktId);
    }

    /** GET notifications: {"enablePush","pushToken"} (the Account's, as over v3); "" for no token. */
    JsonElement pushStatus(Request r) {
        final Account a = r.caller;
        return Json.of("enablePush", a.pushEnabled, "pushToken", a.pushToken == null ? "" : a.pushToken);
    }

    /** POST notifications {"enablePush":"1"|"0","pushToken"}: answers {"code":1,…}. */
    JsonElement setPush(Request r) {
        final Account a = r.caller;
        final JsonObject b = r.object();
        a.pushEnabled = "1".equals(Json.str(b, "enablePush")) || "true".equals(Json.str(b, "enablePush"));
        if (b.has("pushToken")) {
            a.pushToken = Json.str(b, "pushToken");
        }
        return Json.of("code", 1, "enablePush", a.pushEnabled, "pushToken", a.pushToken == null ? "" : a.pushToken);
    }

    /** POST ping with the payload of a {"ping":…} tube item (or {}): kept in V2User.pings. */
    JsonElement ping(Request r) {
        user(r.caller).pings.add(r.object());
        return new JsonObject();
    }

    /** POST usage {"action"?,"invite_type"?,"invite_count"?,"invite_data"?,"invite_string_id"?}: kept. */
    JsonElement usage(Request r) {
        user(r.caller).usage.add(r.object());
        return new JsonObject();
    }

    /** POST logout {"logout":"1"}: the user is offline (Account.online) until its next poll. */
    JsonElement logout(Request r) {
        r.caller.online = false;
        user(r.caller).logouts++;
        return new JsonObject();
    }

    /** POST agames/tokens {}: a new games token {"token"}. */
    JsonElement gamesToken(Request r) {
        final V2User u = user(r.caller);
        u.gamesToken = store.newId();
        return Json.of("token", u.gamesToken);
    }
}
