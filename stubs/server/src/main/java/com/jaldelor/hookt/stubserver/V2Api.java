// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// API v2, which the older app generation calls under /2/ with its key in "API-KEY": checks the key
// and sends each call to the part that serves it. State is the Store's, shared with v3.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonElement;

final class V2Api {
    static final String PREFIX = "/2/";
    static final String KEY_HEADER = "API-KEY";

    private final Store store;
    final V2Tubes tubes;
    final V2AccountApi accounts;
    private final V2ContactApi contacts;
    private final V2ChatApi chats;
    private final V2PhotoApi photos;
    private final V2SummaryApi summary;

    V2Api(Store store, AccountApi accountApi, ContactApi contactApi, ChatApi chatApi) {
        this.store = store;
        tubes = new V2Tubes(store);
        accounts = new V2AccountApi(store, tubes, accountApi, contactApi);
        contacts = new V2ContactApi(store, tubes);
        chats = new V2ChatApi(store, tubes, chatApi);
        photos = new V2PhotoApi(store, contacts);
        summary = new V2SummaryApi(store, accounts, contacts, chats);
    }

    /** The v2 data of the account, made on first use with a new IM code. */
    static V2User user(Store store, Account a) {
        V2User u = store.v2.users.get(a.uid);
        if (u == null) {
            u = new V2User(a.uid);
            u.hooktId = newHooktId(store);
            store.v2.users.put(a.uid, u);
        }
        return u;
    }

    /** A new IM code: "h" and 7 hex digits, unused. */
    static String newHooktId(Store store) {
        while (true) {
            final String id = "h" + store.newId().substring(0, 7);
            boolean used = false;
            for (V2User u : store.v2.users.values()) {
                used |= id.equals(u.hooktId);
            }
            if (!used) {
                return id;
            }
        }
    }

    /** 403 unless the path segment at index names the caller, as in users/{uid}/…. */
    static void requireSelf(Request r, int index) {
        if (!r.caller.uid.equals(r.part(index))) {
            throw new ApiError(403, 403, "Forbidden", "Not your account: " + r.part(index));
        }
    }

    /** 410 with code 214 and the message: the service is deprecated ("no soup for you"). */
    static ApiError deprecated(Store store) {
        return new ApiError(410, 214, "Deprecated", store.v2.deprecated);
    }

    JsonElement route(Request r) throws InterruptedException {
        if (r.is("POST", "users/register")) {
            return accounts.register(r);
        }
        if (r.is("POST", "users/login")) {
            return accounts.login(r);
        }
        if (r.is("POST", "users/password")) {
            return accounts.sendPassword(r);
        }
        if (r.apiKey == null && (r.is("GET", "user/*") || r.is("GET", "profiles/*")) && store.accounts.containsKey(r.part(1))) {
            // the app reads its own details and profile without its key (GetUserDetailsAdapter,
            // GetUserProfileAdapter): answered as the user the path names
            r.caller = store.accounts.get(r.part(1));
        } else {
            r.caller = authenticate(r);
        }

        if (r.is("GET", "tubes/*")) {
            return tubes.poll(r);
        }
        if (r.is("DELETE", "tubes/*")) {
            return tubes.delete(r);
        }
        if (r.is("GET", "user")) {
            return summary.summary(r);
        }
        if (r.is("GET", "user/*")) {
            return accounts.getDetails(r);
        }

        if (r.is("POST", "users/*")) {
            return accounts.changePassword(r);
        }
        if (r.is("GET", "users/*")) {
            return accounts.getContactDetails(r);
        }
        if (r.is("PUT", "users/*/phonenumber")) {
            return accounts.changePhone(r);
        }
        if (r.is("PUT", "users/*/email")) {
            return accounts.changeEmail(r);
        }
        if (r.is("PUT", "users/*/facebookId")) {
            return accounts.connectFacebook(r);
        }
        if (r.is("PUT", "users/*/showPhonenumber") || r.is("PUT", "users/*/showEmail")) {
            return accounts.setVisibility(r);
        }
        if (r.is("DELETE", "users/*/hooktid")) {
            return accounts.resetHooktId(r);
        }

        if (r.is("GET", "profiles/*/display")) {
            return contacts.displayNames(r);
        }
        if (r.is("GET", "profiles/*")) {
            return contacts.getProfile(r);
        }
        if (r.is("POST", "profiles/*")) {
            return contacts.updateProfile(r);
        }

        if (r.is("GET", "contacts/*/friends")) {
            return contacts.getFriends(r);
        }
        if (r.is("POST", "contacts/*/friends")) {
            return contacts.addFriends(r);
        }
        if (r.is("GET", "contacts/*/friends/*")) {
            return contacts.getFriend(r);
        }
        if (r.is("DELETE", "contacts/*/friends/*")) {
            return contacts.deleteFriend(r);
        }
        if (r.is("GET", "contacts/*/ignores")) {
            return contacts.getIgnores(r);
        }
        if (r.is("POST", "contacts/*/ignores")) {
            return contacts.ignore(r);
        }
        if (r.is("DELETE", "contacts/*/ignores/*")) {
            return contacts.unignore(r);
        }
        if (r.is("POST", "contacts/*/statusIgnores")) {
            return contacts.hideStatus(r);
        }
        if (r.is("DELETE", "contacts/*/statusIgnores/*")) {
            return contacts.showStatus(r);
        }
        if (r.is("POST", "contacts/*/invites")) {
            return contacts.invite(r);
        }

        if (r.is("POST", "conversations")) {
            return chats.start(r);
        }
        if (r.is("GET", "conversations")) {
            return chats.list(r);
        }
        if (r.is("GET", "conversations/*")) {
            return chats.get(r);
        }
        if (r.is("POST", "conversations/*")) {
            return chats.rename(r);
        }
        if (r.is("POST", "conversations/*/users")) {
            return chats.addUsers(r);
        }
        if (r.is("DELETE", "conversations/*/users/*")) {
            return chats.leave(r);
        }
        if (r.is("POST", "messages/*")) {
            return chats.send(r);
        }
        if (r.is("GET", "messages") || r.is("GET", "messages/*")) {
            return chats.messages(r);
        }

        if (r.is("PUT", "photos/messages/*")) {
            return chats.sendPhoto(r);
        }
        if (r.is("PUT", "photos/profiles/*")) {
            return photos.uploadProfile(r);
        }
        if (r.is("GET", "photos/messages/*")) {
            return photos.messageUrl(r);
        }
        if (r.is("GET", "photos/profiles/*")) {
            return photos.profileUrl(r);
        }

        if (r.is("GET", "notifications")) {
            return accounts.pushStatus(r);
        }
        if (r.is("POST", "notifications")) {
            return accounts.setPush(r);
        }
        if (r.is("POST", "ping")) {
            return accounts.ping(r);
        }
        if (r.is("POST", "usage")) {
            return accounts.usage(r);
        }
        if (r.is("POST", "logout")) {
            return accounts.logout(r);
        }
        if (r.is("POST", "agames/tokens")) {
            return accounts.gamesToken(r);
        }

        throw new ApiError(404, 501, "NotImplemented", "No such call: " + r.method + " /2/" + r.path);
    }

    /** The account of the "API-KEY" key: 401/201 for an unknown or revoked key, 403/212 when locked. */
    private Account authenticate(Request r) {
        final Account a = r.apiKey == null ? null : store.keys.get(r.apiKey);
        if (a == null) {
            throw new ApiError(401, 201, "InvalidApiToken", "Invalid API key");
        }
        if (a.locked) {
            throw new ApiError(403, 212, "Lockout", "Account is locked");
        }
        return a;
    }
}
