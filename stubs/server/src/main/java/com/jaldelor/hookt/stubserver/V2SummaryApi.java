// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// API v2 GET user: the summary a client syncs from, with its sync tokens and invite strings.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class V2SummaryApi {
    /** Version of the invite strings; a client holding it is not sent them again. */
    private static final String STRINGS_HASH = "1";

    private final Store store;
    private final V2AccountApi accounts;
    private final V2ContactApi contacts;
    private final V2ChatApi chats;

    V2SummaryApi(Store store, V2AccountApi accounts, V2ContactApi contacts, V2ChatApi chats) {
        this.store = store;
        this.accounts = accounts;
        this.contacts = contacts;
        this.chats = chats;
    }

    private static long number(String token) {
        try {
            return token == null ? 0 : Long.parseLong(token);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * GET user[?size=…&messageToken=…&profileToken=…&contactToken=…&sessionToken=…&statusToken=…
     * &statusIgnoresToken=…&smsInviteHash=…&twitterInviteHash=…]. Always whole: "user", "profile",
     * "friends", "ignores", "statusIgnores" and "conversations"; "messages" stored after the
     * messageToken (all without one; the newest "size" of them), "status" of friends changed after
     * the statusToken, "updates" for pending phone/e-mail changes, "strings" unless the client has
     * this version. The message token counts stored messages, the status token status changes.
     */
    JsonElement summary(Request r) {
        final Account a = r.caller;
        final V2User u = V2Api.user(store, a);
        final String now = String.valueOf(store.now());
        final JsonObject tokens = Json.of("messageToken", String.valueOf(store.messages.size()), "profileToken", now,
                "contactToken", now, "sessionToken", now, "statusToken", String.valueOf(store.v2.statusSeq),
                "statusIgnoresToken", now);
        final JsonArray conversations = new JsonArray();
        for (Conversation c : store.conversations.values()) {
            if (c.users.contains(a.uid)) {
                conversations.add(chats.toJson(c, a));
            }
        }
        final JsonObject updates = new JsonObject();
        if (u.phonePendingSince > 0) {
            updates.addProperty("phonenumber", String.valueOf(u.phonePendingSince));
        }
        if (u.emailPendingSince > 0) {
            updates.addProperty("email", String.valueOf(u.emailPendingSince));
        }
        final boolean hasStrings = STRINGS_HASH.equals(r.q("smsInviteHash"))
                && STRINGS_HASH.equals(r.q("twitterInviteHash"));
        return Json.of("syncTokens", tokens, "user", accounts.details(a), "profile", contacts.profile(a, a),
                "friends", contacts.friends(a), "ignores", contacts.ignores(a), "statusIgnores",
                Json.array(u.statusIgnores), "conversations", conversations,
                "messages", chats.messagesSince(a, (int) number(r.q("messageToken")), r.q("size", 0)),
                "status", contacts.statusesSince(a, number(r.q("statusToken"))),
                "updates", updates.size() == 0 ? null : updates, "strings", hasStrings ? null : inviteStrings());
    }

    private static JsonObject inviteStrings() {
        final JsonArray sms = new JsonArray();
        sms.add(Json.of("id", "sms1", "value", "$(MY_NAME) invites you to Hookt: $(DL_URL)"));
        final JsonArray twitter = new JsonArray();
        twitter.add(Json.of("id", "tw1", "value", "I'm on Hookt as $(HOOKT_ID), join me: $(DL_URL)"));
        return Json.of("smsInvite", sms, "twitterInvite", twitter, "smsInviteHash", STRINGS_HASH, "twitterInviteHash",
                STRINGS_HASH);
    }
}
