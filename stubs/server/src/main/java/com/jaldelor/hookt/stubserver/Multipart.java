// A stand-in for the app's own server, which can't be had here, written from the app's calls.
// Reads a multipart/form-data body (the status post) into its named parts.
package com.jaldelor.hookt.stubserver;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");

    private final Map<String, byte[]> parts = new HashMap<String, byte[]>();

    private Multipart() {
    }

    static Multipart parse(Request r) {
        final Matcher boundary = BOUNDARY.matcher(r.contentType);
        if (!boundary.find()) {
            throw ApiError.badRequest("No multipart boundary");
        }
        final byte[] body = r.body;
        final byte[] delimiter = ("--" + boundary.group(1)).getBytes(LATIN1);
        final byte[] headerEnd = "\r\n\r\n".getBytes(LATIN1);
        final Multipart m = new Multipart();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            final int start = at + delimiter.length + 2;
            final int next = indexOf(body, delimiter, start);
            final int headers = indexOf(body, headerEnd, start);
            if (next < 0 || headers < 0 || headers > next) {
                break;
            }
            final Matcher name = NAME.matcher(new String(body, start, headers - start, LATIN1));
            if (name.find()) {
                // the part ends with the CRLF before the next delimiter
                m.parts.put(name.group(1), Arrays.copyOfRange(body, headers + headerEnd.length, next - 2));
            }
            at = next;
        }
        return m;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    byte[] bytes(String name) {
        return parts.get(name);
    }

    String text(String name) {
        final byte[] b = parts.get(name);
        return b == null ? null : new String(b, Request.UTF8);
    }
}
