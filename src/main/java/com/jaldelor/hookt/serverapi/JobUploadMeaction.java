/*
 * Uploads a meaction file by POST to "photo/meaction", with an optional replace query naming the
 * meaction it supersedes. On success it reads the new id from "pid", tells MeactionsPack about an
 * add or a replace, and starts a second server call for a fresh share URL. The stored share URL is
 * cleared each time a request is built and set again only when that follow-up call succeeds, so it
 * stays null after a failed fetch.
 */
package com.jaldelor.hookt.serverapi;

import android.text.TextUtils;

import com.jaldelor.hookt.emotics.MeactionsPack;
import com.jaldelor.hookt.preferences.PreferenceStore;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class JobUploadMeaction extends BaseServerApiJob {
    private final File meaction;
    private final String replace;

    protected JobUploadMeaction(IServerAPICallback callback,
            ServerAPI serverApi, File meaction, String replace) {
        super(callback, serverApi);
        this.meaction = meaction;
        this.replace = replace;
    }

    @Override
    protected HttpUriRequest createRequest() {
        PreferenceStore.storeMeactionShareUrl(getContext(), null);
        String query = null;
        // A null or empty replace means a plain add, and query stays null.
        if (!TextUtils.isEmpty(replace)) {
            final Map<String, String> args = new HashMap<String, String>();
            args.put("replace", replace);

            query = ApiUtils.getCGIQuery(args);
        }

        final URI url = ServerAPIConfig.getServerUrl(
                "photo/meaction", query);

        return HttpRequestFactory.withPayload(APIConstants.Method.POST, url, meaction);
    }

    @Override
    protected Object processSuccessObject(Object result)
            throws APIResultProcessException {
        final JSONObject json = (JSONObject) result;

        final String mid;
        try {
            // getString throws when "pid" is missing, which becomes LOCAL_BAD_DATA; an empty value
            // passes getString and is rejected by the next check instead.
            mid = json.getString("pid");
        } catch (JSONException e) {
            throw new APIResultProcessException(APIConstants.ERROR_CODE.LOCAL_BAD_DATA, e, result);
        }
        if (TextUtils.isEmpty(mid)) {
            throw new APIResultProcessException(new Error("Empty Meaction",
                    "Extracted an empty string for meaction id", APIConstants.ERROR_CODE.LOCAL_BAD_DATA), result);
        }

        final MeactionsPack pack = MeactionsPack.get(getContext());
        // The same replace value that chose the query chooses the notification, so the pack sees a
        // replace only when the upload asked for one.
        if (TextUtils.isEmpty(replace))
            pack.notifyMeactionAdded(mid);
        else
            pack.notifyMeactionReplaced(mid, replace);

        // The share URL is requested with the invite string from PreferenceStore; on failure
        // nothing is stored, so the value cleared in createRequest stays null.
        serverApi.getMeactionShareUrl(new BaseServerApiCallback() {
            @Override
            public void onSuccess(Object... params) {
                final String url = (String) params[0];
                PreferenceStore.storeMeactionShareUrl(JobUploadMeaction.this.getContext(), url);
            }

            @Override
            public void onFailure(int status, int errorCode, Object... data) {
            }
        }, PreferenceStore.getMeactionInviteString(getContext()).toString());

        return null;
    }
}
