/*
 * Looks up user ids for one or more hashes with a GET to "hashes/<h1,h2,...>". A JSON object reply
 * yields one uid String. A JSON array reply yields a String[] in the order of the requested
 * hashes, with null where the server sent null. Any other reply type, a size mismatch or an entry
 * without a uid raises APIResultProcessException.
 */
package com.jaldelor.hookt.serverapi;

import android.text.TextUtils;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JobUserLookup extends BaseServerApiJob implements Runnable {

    private final String[] mHashes;

    protected JobUserLookup(IServerAPICallback callback, ServerAPI serverApi,
            String... hashes) {
        super(callback, serverApi);
        mHashes = hashes;
    }

    @Override
    protected HttpUriRequest createRequest() {
        final String lookupTarget;
        // At least one hash is required; with none, substring(1) on an empty builder throws
        // StringIndexOutOfBoundsException. For {"a","b","c"} the builder holds ",a,b,c", and
        // substring(1) gives "hashes/a,b,c".
        if (1 == mHashes.length)
            lookupTarget = "hashes/" + mHashes[0];
        else {
            final StringBuilder b = new StringBuilder();
            for (final String hash : mHashes) {
                b.append(',');
                b.append(hash);
            }

            lookupTarget = "hashes/" + b.substring(1);
        }

        return HttpRequestFactory.simpleRequest(APIConstants.Method.GET, ServerAPIConfig
                .getServerUrl(lookupTarget, null));
    }

    @Override
    protected Object processSuccessObject(final Object result)
            throws APIResultProcessException {
        // The shape of the reply, not the number of hashes sent, decides the result: an object
        // gives a String and an array gives a String[].
        if (result instanceof JSONObject)
            return processSingleResult((JSONObject) result);
        else if (result instanceof JSONArray)
            return processArrayResult((JSONArray) result);
        else
            throw new APIResultProcessException(new Error(
                    "Invalid Data",
                    "Data is neither in JSON or JSONArray format",
                    APIConstants.ERROR_CODE.LOCAL_BAD_DATA), result);
    }

    private Object processSingleResult(final JSONObject json)
            throws APIResultProcessException {
        // optString returns "" when "uid" is absent, so a missing uid and an empty uid both fail
        // with LOCAL_PARSE_FAILED.
        final String uid = json.optString("uid");
        if (TextUtils.isEmpty(uid))
            throw new APIResultProcessException(new Error(
                    "No UID",
                    "Unable to extract a userID from JSON", APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED), json);

        return uid;
    }

    private Object processArrayResult(JSONArray json)
            throws APIResultProcessException {
        // Entries are matched to hashes by position, with out[i] belonging to mHashes[i], so any
        // length difference rejects the whole reply.
        if (json.length() != mHashes.length) {
            LOG.e("Response size (%d) does not match request size (%d)",
                    json.length(), mHashes.length);
            throw new APIResultProcessException(new Error(
                    "Size Mismatch",
                    "Response size does not match request size ", APIConstants.ERROR_CODE.LOCAL_BAD_DATA), json);
        }

        final String[] out = new String[mHashes.length];
        for (int i = 0; i < mHashes.length; ++i) {
            // A JSON null entry marks a hash with no user and is kept as null rather than treated
            // as an error.
            if (json.isNull(i))
                out[i] = null;
            else {
                try {
                    final JSONObject entry = json.getJSONObject(i);
                    // An entry that is not an object, or has no "uid", fails the whole lookup with
                    // LOCAL_BAD_DATA instead of skipping that entry.
                    out[i] = entry.getString("uid");
                } catch (JSONException e) {
                    throw new APIResultProcessException(APIConstants.ERROR_CODE.LOCAL_BAD_DATA, e, json);
                }
            }
        }

        return out;
    }

}
