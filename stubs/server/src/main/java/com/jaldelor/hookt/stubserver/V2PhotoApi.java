// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// API v2 photos: profile photo upload and the image-manager URLs of profile and message photos.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonElement;

final class V2PhotoApi {
    private final Store store;
    private final V2ContactApi contacts;

    V2PhotoApi(Store store, V2ContactApi contacts) {
        this.store = store;
        this.contacts = contacts;
    }

    /**
     * Stores the uploaded bytes as a photo: 415 unless sent as an image, application/binary or
     * application/octet-stream; 400 when empty.
     */
    static String putPhoto(Store store, Request r) {
        final String type = r.contentType.toLowerCase();
        if (!type.startsWith("image/") && !type.startsWith("application/binary")
                && !type.startsWith("application/octet-stream")) {
            throw new ApiError(415, 0, "UnsupportedMediaType", "Not an image: " + r.contentType);
        }
        return store.putPhoto(r.body);
    }

    /**
     * PUT photos/profiles/{uid} with the image bytes: the caller's profile photo (the Account
     * profile's "pid", as over v3); friends get {"system":{"photoUpdated":uid}}.
     */
    JsonElement uploadProfile(Request r) {
        final Account a = r.caller;
        V2Api.requireSelf(r, 2);
        final String pid = putPhoto(store, r);
        a.profile.addProperty("pid", pid);
        contacts.tellFriends(a, Json.of("system", Json.of("photoUpdated", a.uid)));
        return Json.of("photoId", pid);
    }

    /**
     * GET photos/profiles/{key}?url=1[&imageWidth=…&imageHeight=…]: {"url"} of the photo on the image
     * manager. The key is a uid (its current photo; the uid itself when it has none, so the client
     * still learns the image host) or a photo id; 404 for neither.
     */
    JsonElement profileUrl(Request r) {
        final String key = r.part(2);
        final Account owner = store.accounts.get(key);
        String id = key;
        if (owner != null) {
            final String pid = Json.str(owner.profile, "pid");
            id = pid != null ? pid : key;
        } else if (!store.photos.containsKey(key)) {
            throw ApiError.notFound("No photo " + key);
        }
        return Json.of("url", url("profile", id, r));
    }

    /** GET photos/messages/{pid}?url=1[&imageWidth=…&imageHeight=…]: {"url"}; 404 for an unknown photo. */
    JsonElement messageUrl(Request r) {
        final String pid = r.part(2);
        if (!store.photos.containsKey(pid)) {
            throw ApiError.notFound("No photo " + pid);
        }
        return Json.of("url", url("message", pid, r));
    }

    /** {image base}{type}/{id}/{width}/{height}/{id}.jpg, the form the client builds itself. */
    private String url(String type, String id, Request r) {
        return store.imageBase + type + "/" + id + "/" + r.q("imageWidth", 0) + "/" + r.q("imageHeight", 0) + "/" + id
                + ".jpg";
    }
}
