/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the Android SDK at API 23 and can't be
 * had here. Only the two statics the app calls, handing the work on to Apache httpclient 4.5.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.entity.GzipDecompressingEntity;

public final class AndroidHttpClient {

    private AndroidHttpClient() {
    }

    /** Asks the server for a gzip-encoded response. */
    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    /** The entity's content, unzipped when the server sent it gzip-encoded. */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        final Header encoding = entity.getContentEncoding();
        if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
            return new GzipDecompressingEntity(entity).getContent();
        }
        return entity.getContent();
    }
}
