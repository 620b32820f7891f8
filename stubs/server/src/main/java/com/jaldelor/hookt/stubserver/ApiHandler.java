// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// The HTTP side of the API (v3 under /3/, v2 under /2/): reads the call, applies a failure a test
// asked for, writes JSON.
package com.jaldelor.hookt.stubserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class ApiHandler implements HttpHandler {
    private final StubServer server;

    ApiHandler(StubServer server) {
        this.server = server;
    }

    /**
     * Every answer is JSON: 200 with the call's result, or the error status with
     * {"status","code","name","msg"}.
     */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement out;
        try {
            if (ex.getRequestURI().getRawPath().startsWith(V2Api.PREFIX)) {
                out = server.serveV2(Request.from(ex, V2Api.PREFIX, V2Api.KEY_HEADER));
            } else {
                out = server.serve(Request.from(ex));
            }
        } catch (ApiError e) {
            status = e.status;
            out = e.toJson();
        } catch (InterruptedException e) {
            status = 503;
            out = new ApiError(503, -4, "Unavailable", "Server stopping").toJson();
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = new ApiError(500, 0, "ServerError", e.toString()).toJson();
        }
        send(ex, status, "application/json; charset=utf-8", out.toString().getBytes(Request.UTF8));
    }

    /** Writes the answer with a Date header, which the client's poll needs for its clock drift. */
    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        final SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Date", date.format(new Date()));
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        final OutputStream os = ex.getResponseBody();
        try {
            os.write(body);
        } finally {
            os.close();
        }
    }
}
