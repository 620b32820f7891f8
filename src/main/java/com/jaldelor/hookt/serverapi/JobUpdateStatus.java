/*
 * Posts a multipart status update that carries a text, a photo file or both. On success it writes
 * the sent text and the photo URL from the reply into the current user's row in the user provider.
 * createRequest builds the parts from the two constructor fields. processSuccessObject reads "sp"
 * from the JSON reply and updates the row whose id equals AccountProvider.userId().
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentValues;
import android.text.TextUtils;

import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.provider.UserColumns;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public final class JobUpdateStatus extends BaseServerApiJob {

    private final String mStatusText;
    private final File mStatusPhotoFile;

    protected JobUpdateStatus(IServerAPICallback callback,
            ServerAPI serverApi, String statusText, File statusPhoto) {
        super(callback, serverApi);
        mStatusText = statusText;
        mStatusPhotoFile = statusPhoto;
    }

    @Override
    protected HttpUriRequest createRequest() {
        // At least one of photo or text is required, and an empty string counts as no text; in
        // that case no request is built and null is returned.
        if (mStatusPhotoFile == null && TextUtils.isEmpty(mStatusText)) {
            LOG.e("Neither a status test nor a status photo was specified. Invalid request.");
            return null;
        }

        final List<HttpRequestFactory.MultipartPayload> pcs = new ArrayList<>();
        // The photo part goes first under the part name "sp" and the text under "sts", so with
        // both set the payload has two parts in that order.
        if (mStatusPhotoFile != null) {
            pcs.add(new HttpRequestFactory.MultipartPayload("sp", mStatusPhotoFile));
        }
        if (!TextUtils.isEmpty(mStatusText)) {
            pcs.add(new HttpRequestFactory.MultipartPayload("sts", mStatusText));
        }
        if (pcs.size() == 0) {
            LOG.e("Refusing to create a request with empty payload");
            return null;
        }

        final URI url = ServerAPIConfig.getServerUrl("status", null);
        return HttpRequestFactory.withMultipartPayload(APIConstants.Method.POST, url,
                pcs.toArray(new HttpRequestFactory.MultipartPayload[pcs.size()]));
    }

    @Override
    protected Object processSuccessObject(Object result)
            throws APIResultProcessException {
        final JSONObject json = (JSONObject) result;

        // optString with a null fallback gives null when the reply has no "sp" key, and
        // ContentValues then stores a null for status_photo.
        String statusPhotoUrl = json.optString("sp", null);

        final ContentValues cv = new ContentValues();
        // Both columns are written together, so a text-only update also writes a null
        // status_photo, and a photo-only update writes a null status.
        if (!TextUtils.isEmpty(mStatusText) || !TextUtils.isEmpty(statusPhotoUrl)) {
            cv.put("status", mStatusText);
            cv.put("status_photo", statusPhotoUrl);
        }

        final String selfId = AccountProvider.userId();
        if (cv.size() == 0)
            return null;

        getContext().getContentResolver().update(UserColumns.CONTENT_URI, cv, "id"
                + "=?", new String[] { selfId });
        return null;
    }

}
