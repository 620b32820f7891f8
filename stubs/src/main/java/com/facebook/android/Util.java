/*
 * Stand-in for com.facebook.android.Util of the old Facebook Android SDK (see Facebook), with the
 * members the app calls: JSON parsing of graph replies and the clearing of web cookies and of a
 * web local-storage folder on sign-out.
 */
package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    /**
     * Parses a graph reply; a reply holding an "error" object, or the bare reply "false", throws.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookException {
        if (response.equals("false")) {
            throw new FacebookException("request failed");
        }
        final JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new FacebookException(json.getJSONObject("error").optString("message"));
        }
        return json;
    }

    /** Removes every cookie of the app's web views. */
    public static void clearCookies(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** Deletes the files under path (a web view's local-storage folder); the folder stays. */
    public static void deleteLocalStorage(String path) {
        deleteContents(new File(path));
    }

    private static void deleteContents(File dir) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}
