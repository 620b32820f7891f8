// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// Checks the "ak" key and sends each of the 41 API v3 calls to the part that serves it; holds API v2.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

final class Router {
    final Store store;
    final AccountApi accounts;
    private final ContactApi contacts;
    private final ProfileApi profiles;
    private final ChatApi chats;
    private final WallApi wall;
    private final InboxApi inbox;
    final V2Api v2;

    Router(Store store) {
        this.store = store;
        wall = new WallApi(store);
        chats = new ChatApi(store);
        contacts = new ContactApi(store, wall);
        profiles = new ProfileApi(store, wall);
        accounts = new AccountApi(store, contacts, chats, wall);
        inbox = new InboxApi(store, contacts, chats);
        v2 = new V2Api(store, accounts, contacts, chats);
    }

    /**
     * Runs the call (of API v2 when v2, else v3) under the store's lock and returns its JSON answer;
     * failures are thrown as ApiError. Literal wall paths are matched before wall/{uid}/{wid}.
     */
    JsonElement handle(Request r, boolean v2) throws InterruptedException {
        synchronized (store) {
            try {
                return v2 ? this.v2.route(r) : route(r);
            } catch (JsonParseException e) {
                throw ApiError.badRequest("Bad JSON: " + e.getMessage());
            } catch (IllegalStateException e) {
                throw ApiError.badRequest("Unexpected JSON: " + e.getMessage());
            } catch (UnsupportedOperationException e) {
                throw ApiError.badRequest("Unexpected JSON: " + e.getMessage());
            }
        }
    }

    private JsonElement route(Request r) throws InterruptedException {
        if (r.is("POST", "user/register")) {
            return accounts.register(r);
        }
        if (r.is("POST", "user/apikey")) {
            return accounts.recover(r);
        }
        r.caller = authenticate(r);

        if (r.is("GET", "inbox")) {
            return inbox.poll(r);
        }
        if (r.is("GET", "system/updates")) {
            return accounts.systemUpdates(r);
        }

        if (r.is("POST", "user/pin")) {
            return accounts.requestPin(r);
        }
        if (r.is("DELETE", "user/pin/*")) {
            return accounts.confirmPin(r);
        }
        if (r.is("GET", "user")) {
            return accounts.get(r);
        }
        if (r.is("GET", "user/offline")) {
            return accounts.offline(r);
        }
        if (r.is("GET", "user/notification")) {
            return accounts.pushStatus(r);
        }
        if (r.is("POST", "user/notification")) {
            return accounts.setPush(r);
        }
        if (r.is("POST", "user/spam")) {
            return accounts.spam(r);
        }
        if (r.is("POST", "user/del")) {
            return accounts.delete(r);
        }

        if (r.is("POST", "contact/request")) {
            return contacts.request(r);
        }
        if (r.is("DELETE", "contact/request/*")) {
            return contacts.reply(r);
        }
        if (r.is("DELETE", "contact/friend/*")) {
            return contacts.unfriend(r);
        }
        if (r.is("POST", "contact/phonebook")) {
            return contacts.uploadPhonebook(r);
        }
        if (r.is("DELETE", "contact/phonebook/*")) {
            return contacts.deletePhonebook(r);
        }
        if (r.is("GET", "hashes/*")) {
            return contacts.lookup(r);
        }

        if (r.is("GET", "profile/*")) {
            return profiles.get(r);
        }
        if (r.is("POST", "profile")) {
            return profiles.update(r);
        }
        if (r.is("POST", "status")) {
            return profiles.status(r);
        }
        if (r.is("PUT", "photo/profile/*")) {
            return profiles.photo(r);
        }

        if (r.is("PUT", "photo/message/user/*") || r.is("PUT", "photo/message/conversation/*")) {
            return chats.sendPhoto(r);
        }
        if (r.is("POST", "message/user/*") || r.is("POST", "message/conversation/*")) {
            return chats.send(r);
        }
        if (r.is("POST", "conversation")) {
            return chats.create(r);
        }
        if (r.is("GET", "conversation/*")) {
            return chats.get(r);
        }
        if (r.is("DELETE", "conversation/*")) {
            return chats.delete(r);
        }

        if (r.is("POST", "photo/meaction")) {
            return wall.uploadMeaction(r);
        }
        if (r.is("GET", "wall/meaction")) {
            return wall.meactions(r);
        }
        if (r.is("GET", "wall/meaction/share")) {
            return wall.sharePhoto(r);
        }
        if (r.is("POST", "wall/meaction/share")) {
            return wall.shareUrl(r);
        }
        if (r.is("DELETE", "wall/comment/*/*/*")) {
            return wall.deleteComment(r);
        }
        if (r.is("DELETE", "wall/react/*/*/*")) {
            return wall.deleteReaction(r);
        }
        if (r.is("DELETE", "wall/*")) {
            return wall.deletePost(r);
        }
        if (r.is("GET", "wall/*/comment")) {
            return wall.comments(r);
        }
        if (r.is("GET", "wall/*/react")) {
            return wall.reactions(r);
        }
        if (r.is("GET", "wall/*")) {
            return wall.wall(r);
        }
        if (r.is("GET", "wall/*/*")) {
            return wall.item(r);
        }
        if (r.is("POST", "wall/*/*/comment")) {
            return wall.comment(r);
        }
        if (r.is("POST", "wall/*/*/react")) {
            return wall.react(r);
        }

        throw new ApiError(404, 501, "NotImplemented", "No such call: " + r.method + " " + r.path);
    }

    /**
     * The account of the "ak" key: 401/201 for an unknown or revoked key, 403/212 when locked.
     * POST user/pin without a key is taken from the device id in its body.
     */
    private Account authenticate(Request r) {
        Account a = r.apiKey == null ? null : store.keys.get(r.apiKey);
        if (a == null && r.apiKey == null && r.is("POST", "user/pin")) {
            a = store.devices.get(Json.str(r.object(), "did"));
        }
        if (a == null) {
            throw new ApiError(401, 201, "InvalidApiToken", "Invalid API key");
        }
        if (a.locked) {
            throw new ApiError(403, 212, "Lockout", "Account is locked");
        }
        return a;
    }
}
