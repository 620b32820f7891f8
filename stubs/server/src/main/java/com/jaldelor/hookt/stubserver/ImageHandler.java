// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// The image server: {ImageUri}{pid}-{W}x{H}-{M}{C}.{ext}[?style=…] and, for API v2, the image
// manager's {subpath}/{message|profile}/{id}/{W}/{H}/{id}.jpg answer the stored bytes of the photo,
// whatever size, flags or extension are asked for.
package com.jaldelor.hookt.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ImageHandler implements HttpHandler {
    private static final Pattern NAME = Pattern.compile("(?:.*/)?(.+)-(\\d+)x(\\d+)-([01])([01])\\.(\\w+)");
    /** v2: the id is a photo id, or for profiles also a uid (its current photo). */
    private static final Pattern V2_NAME =
            Pattern.compile("(?:.*/)?(message|profile)/([^/]+)/\\d+/\\d+/[^/]+\\.(\\w+)");

    private final Store store;

    ImageHandler(Store store) {
        this.store = store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        final String path = ex.getRequestURI().getRawPath();
        final Matcher m = NAME.matcher(path);
        final Matcher v2 = V2_NAME.matcher(path);
        byte[] image = null;
        String ext = null;
        if (m.matches()) {
            synchronized (store) {
                image = store.photos.get(m.group(1));
            }
            ext = m.group(6);
        } else if (v2.matches()) {
            synchronized (store) {
                final Account owner = "profile".equals(v2.group(1)) ? store.accounts.get(v2.group(2)) : null;
                image = store.photos.get(owner == null ? v2.group(2) : Json.str(owner.profile, "pid"));
            }
            ext = v2.group(3);
        }
        if (image == null) {
            ApiHandler.send(ex, 404, "text/plain", "no such image".getBytes(Request.UTF8));
        } else {
            ApiHandler.send(ex, 200, typeOf(image, ext), image);
        }
    }

    /** The type from the bytes' signature, else from the extension asked for. */
    private static String typeOf(byte[] b, String ext) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        if ("png".equalsIgnoreCase(ext) || "gif".equalsIgnoreCase(ext)) {
            return "image/" + ext.toLowerCase();
        }
        return "image/jpeg";
    }
}
