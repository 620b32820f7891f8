// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// An error answer: the HTTP status and the body {"code","name","msg"} (plus "d") the client reads.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonObject;

import java.util.Collection;

public final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final int status;
    public final int code;
    public final String name;
    private final Collection<String> uids;

    public ApiError(int status, int code, String name, String msg) {
        this(status, code, name, msg, null);
    }

    /**
     * uids go out as {"d":{"uids":[…]}}, which the friend request and conversation jobs read.
     */
    ApiError(int status, int code, String name, String msg, Collection<String> uids) {
        super(msg);
        this.status = status;
        this.code = code;
        this.name = name;
        this.uids = uids;
    }

    static ApiError notFound(String msg) {
        return new ApiError(404, -1, "NotFound", msg);
    }

    static ApiError badRequest(String msg) {
        return new ApiError(400, 0, "BadRequest", msg);
    }

    /**
     * "status" is read by the Retrofit calls (MaybeError), the rest by the jobs.
     */
    JsonObject toJson() {
        return Json.of("status", status, "code", code, "name", name, "msg", getMessage(),
                "d", uids == null ? null : Json.of("uids", Json.array(uids)));
    }
}
