// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// Profiles, profile photos and status: stored, posted to the wall, told to friends.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class ProfileApi {
    /** Profile keys POST profile may change; "bd" comes as an int yyyyMMdd. */
    private static final String[] EDITABLE = { "em", "ma", "lo", "bd" };
    /** Younger users are locked out (COPPA). */
    private static final int MINIMUM_AGE = 13;

    private final Store store;
    private final WallApi wall;

    ProfileApi(Store store, WallApi wall) {
        this.store = store;
        this.wall = wall;
    }

    /** GET profile/{uid} */
    JsonElement get(Request r) {
        return Json.of("pro", store.profileFor(store.user(r.part(1)), r.caller));
    }

    /**
     * POST profile with the changed fields; answers the whole profile with the caller's uid. A
     * birthday under the minimum age locks the account: 403/212.
     */
    JsonElement update(Request r) {
        final Account a = r.caller;
        final JsonObject b = r.object();
        final JsonObject changed = new JsonObject();
        for (String key : EDITABLE) {
            if (b.has(key) && !b.get(key).isJsonNull()) {
                changed.addProperty(key, Json.str(b, key));
            }
        }
        if (changed.has("bd") && isUnderAge(Json.str(changed, "bd"))) {
            a.locked = true;
            throw new ApiError(403, 212, "Lockout", "Account locked: under " + MINIMUM_AGE);
        }
        if (changed.size() > 0) {
            for (String key : changed.keySet()) {
                a.profile.add(key, changed.get(key));
            }
            publish(a, changed);
        }
        return store.profileFor(a, a);
    }

    private static boolean isUnderAge(String yyyyMMdd) {
        final Date born;
        try {
            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            format.setLenient(false);
            born = format.parse(yyyyMMdd);
        } catch (ParseException e) {
            throw ApiError.badRequest("Bad birthday " + yyyyMMdd);
        }
        final Calendar limit = Calendar.getInstance();
        limit.add(Calendar.YEAR, -MINIMUM_AGE);
        return born.after(limit.getTime());
    }

    /** PUT photo/profile/{uid} with the image bytes. */
    JsonElement photo(Request r) {
        final Account a = r.caller;
        if (!a.uid.equals(r.part(2))) {
            throw new ApiError(403, 0, "Forbidden", "Not your profile");
        }
        final String pid = store.putPhoto(r.body);
        a.profile.addProperty("pid", pid);
        publish(a, Json.of("pid", pid));
        return Json.of("pid", pid);
    }

    /** A profile change goes on the wall and to friends as sys.pu. */
    private void publish(Account a, JsonObject changed) {
        wall.newPost(a, changed.deepCopy());
        for (Account f : store.friendsOf(a)) {
            store.deliverSystem(f, Json.of("uid", a.uid, "pu", changed.deepCopy()));
        }
    }

    /**
     * POST status, multipart with "sts" (text) and/or "sp" (image); a JSON body {"sts"} is taken
     * too. The new status replaces text and photo, goes on the wall and to friends as sys.su.
     */
    JsonElement status(Request r) {
        final Account a = r.caller;
        final String text;
        final byte[] image;
        if (r.contentType.startsWith("multipart/")) {
            final Multipart parts = Multipart.parse(r);
            text = parts.text("sts");
            image = parts.bytes("sp");
        } else {
            text = Json.str(r.object(), "sts");
            image = null;
        }
        if (text == null && image == null) {
            throw ApiError.badRequest("Neither status text nor photo");
        }
        final String sp = image == null ? null : store.putPhoto(image);
        final JsonObject su = Json.of("sts", text == null ? "" : text, "sp", sp);
        a.profile.addProperty("sts", Json.str(su, "sts"));
        a.profile.remove("sp");
        if (sp != null) {
            a.profile.addProperty("sp", sp);
        }
        wall.newPost(a, su.deepCopy());
        for (Account f : store.friendsOf(a)) {
            store.deliverSystem(f, Json.of("uid", a.uid, "su", su.deepCopy()));
        }
        return Json.of("sp", sp);
    }
}
