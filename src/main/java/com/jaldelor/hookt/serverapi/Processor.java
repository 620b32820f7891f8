/*
 * Static helpers that classify an HTTP response by its Content-Type header and read its body.
 * which maps the header to NONE, JSON, IMAGE or TEXT. extractJSON and extractText require the
 * matching type, throw IllegalArgumentException otherwise, and then read the body through
 * ApiUtils.getContent. processUnknownContent reads the body without checking the type. When
 * reading fails, each returns null.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Processor {

    public enum ResponseContentType {
        NONE, JSON, IMAGE, TEXT;

        /**
         * Returns the type of content held in this response so it can be processed appropriately.
         * 
         * @param response the response to inspect, may be null
         */
        public static ResponseContentType which(HttpResponse response) {
            // A null response, entity, header or header value gives NONE rather than an exception,
            // so which accepts a null response.
            if (null == response || null == response.getEntity()
                    || null == response.getEntity().getContentType()
                    || null == response.getEntity().getContentType().getValue()) {
                return ResponseContentType.NONE;
            }

            final String contentType = response.getEntity().getContentType().getValue();
            // Matching is by substring in this order, and the first match wins: "application/json;
            // charset=utf-8" gives JSON, while an unlisted type such as "text/html" falls through
            // to NONE.
            if (contentType.contains("application/json"))
                return JSON;
            else if (contentType.contains("image/jpeg"))
                return IMAGE;
            else if (contentType.contains("image/png"))
                return IMAGE;
            else if (contentType.contains("text/plain"))
                return TEXT;

            return NONE;
        }
    }

    public static int getStatus(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }

    public static Object extractJSON(HttpResponse response) {
        final ResponseContentType contentType = ResponseContentType.which(response);
        if (ResponseContentType.JSON != contentType)
            throw new IllegalArgumentException(contentType + " is not JSON");

        try {
            final String content = ApiUtils.getContent(response).trim();

            // The type is picked from the first and last characters after trimming: "{...}" gives
            // a JSONObject, "[...]" a JSONArray, and anything else, such as "42" or "ok", is
            // returned as the trimmed String.
            if (content.startsWith("{") && content.endsWith("}"))
                return new JSONObject(content);
            else if (content.startsWith("[") && content.endsWith("]"))
                return new JSONArray(content);
            else
                return content;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            // A malformed body such as "{oops" goes to DebugUtils.logThenFailOrRethrow; if that
            // call returns, the result is null.
            DebugUtils.logThenFailOrRethrow("ServerAPI", e);
            e.printStackTrace();
            return null;
        }
    }

    public static Object extractText(HttpResponse response) {
        final ResponseContentType contentType = ResponseContentType.which(response);
        if (ResponseContentType.TEXT != contentType)
            throw new IllegalArgumentException(contentType + " is not TEXT");

        try {
            // Plain text comes back trimmed of surrounding whitespace.
            return ApiUtils.getContent(response).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String processUnknownContent(HttpResponse response) {
        try {
            // Unlike the other readers, this returns the body untrimmed; an IOException is logged
            // under "ServerAPI" and null is returned.
            return ApiUtils.getContent(response);
        } catch (IOException e) {
            Log.e("ServerAPI", e);
            return null;
        }
    }
}
