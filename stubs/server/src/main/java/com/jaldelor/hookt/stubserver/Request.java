// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// One API call: method, path below "/3/" (or "/2/"), query, body and the "ak" (or "API-KEY") key, read
// from HTTP or built in-process.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

final class Request {
    static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String PREFIX = "/3/";

    final String method;
    /** Path after "/3/" without the query, e.g. "wall/u1/w2/comment". */
    final String path;
    final String[] parts;
    final Map<String, String> query = new HashMap<String, String>();
    final byte[] body;
    final String contentType;
    final String apiKey;
    /** The account the "ak" header names; set by the Router. */
    Account caller;

    /**
     * pathAndQuery is relative to "/3/", e.g. "inbox?ackId=0&timeout=1".
     */
    Request(String method, String pathAndQuery, byte[] body, String contentType, String apiKey) {
        this.method = method.toUpperCase();
        this.body = body == null ? new byte[0] : body;
        this.contentType = contentType == null ? "" : contentType;
        this.apiKey = apiKey;
        final int q = pathAndQuery.indexOf('?');
        final String rawPath = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        if (q >= 0) {
            for (String pair : pathAndQuery.substring(q + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                final int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        parts = rawPath.split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = decode(parts[i]);
        }
        path = rawPath;
    }

    static Request from(HttpExchange ex) throws IOException {
        return from(ex, PREFIX, "ak");
    }

    /** A call below prefix, e.g. "/2/" with its key in "API-KEY". */
    static Request from(HttpExchange ex, String prefix, String keyHeader) throws IOException {
        final String rawPath = ex.getRequestURI().getRawPath();
        if (!rawPath.startsWith(prefix)) {
            throw new ApiError(404, 501, "NotImplemented", "Only API versions 2 and 3 are served: " + rawPath);
        }
        final String rawQuery = ex.getRequestURI().getRawQuery();
        final String pathAndQuery = rawPath.substring(prefix.length()) + (rawQuery == null ? "" : "?" + rawQuery);
        return new Request(ex.getRequestMethod(), pathAndQuery, readAll(ex.getRequestBody()),
                ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestHeaders().getFirst(keyHeader));
    }

    static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True for this method and a path of the same segments, "*" matching any one segment.
     */
    boolean is(String method, String pattern) {
        if (!this.method.equals(method)) {
            return false;
        }
        final String[] want = pattern.split("/");
        if (want.length != parts.length) {
            return false;
        }
        for (int i = 0; i < want.length; i++) {
            if (!"*".equals(want[i]) && !want[i].equals(parts[i])) {
                return false;
            }
        }
        return true;
    }

    String part(int index) {
        return parts[index];
    }

    String q(String name) {
        return query.get(name);
    }

    int q(String name, int fallback) {
        final String v = query.get(name);
        try {
            return v == null ? fallback : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    String text() {
        return new String(body, UTF8);
    }

    JsonObject object() {
        final JsonElement e = JsonParser.parseString(text());
        if (!e.isJsonObject()) {
            throw ApiError.badRequest("A JSON object was expected");
        }
        return e.getAsJsonObject();
    }

    JsonArray array() {
        final JsonElement e = JsonParser.parseString(text());
        if (!e.isJsonArray()) {
            throw ApiError.badRequest("A JSON array was expected");
        }
        return e.getAsJsonArray();
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder(method).append(' ').append(path);
        char sep = '?';
        for (Map.Entry<String, String> e : query.entrySet()) {
            b.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = '&';
        }
        return b.toString();
    }
}
