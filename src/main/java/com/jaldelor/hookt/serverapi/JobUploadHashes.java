/*
 * Posts a JSON array of hashes to "contact/phonebook", either as a full upload or, when the diff
 * flag is set, with the query argument add=1 built by ApiUtils.getCGIQuery; the reply content is
 * not used.
 */
package com.jaldelor.hookt.serverapi;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;

public final class JobUploadHashes extends BaseServerApiJob {

    private final JSONArray hashes;
    private boolean diff;

    protected JobUploadHashes(IServerAPICallback callback,
            ServerAPI serverApi, JSONArray hashes, boolean isDiff) {
        super(callback, serverApi);
        this.hashes = hashes;
        this.diff = isDiff;
    }

    @Override
    protected HttpUriRequest createRequest() {
        // Both branches send the same body and method; only the query string differs, so a diff
        // upload is the full-upload URL plus add=1.
        if (!diff) {
            final URI url = ServerAPIConfig.getServerUrl("contact/phonebook", null);
            return HttpRequestFactory.withPayload(APIConstants.Method.POST, url, hashes);
        } else {
            final Map<String, String> args = new HashMap<String, String>(1);
            args.put("add", "1");
            final URI url = ServerAPIConfig.getServerUrl("contact/phonebook", ApiUtils
                    .getCGIQuery(args));
            return HttpRequestFactory.withPayload(APIConstants.Method.POST, url, hashes);
        }
    }

    @Override
    protected Object processSuccessObject(@SuppressWarnings("unused") Object result)
            throws APIResultProcessException {
        // Nothing is read from the server reply; the job always yields null.
        return null;
    }
}
