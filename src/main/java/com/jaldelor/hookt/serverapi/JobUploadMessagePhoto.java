/*
 * Uploads a chat photo by PUT to "photo/message/<tempId>". On success it builds a
 * HooktPictureMessage for the target from the JSON reply, inserts it through the content resolver
 * and returns its photo id. upload is the entry point: it wraps the listener in a Callback tied to
 * the activity, asks the media scanner to scan the photo's folder, and runs the job on the shared
 * ServerAPI. A NotConnectedException is passed to the listener as a fault. Callback turns a String
 * first result into done and anything else, or a failure, into fault. toUser and toConversation
 * build target strings.
 */
package com.jaldelor.hookt.serverapi;

import android.app.Activity;
import android.media.MediaScannerConnection;

import com.jaldelor.hookt.activity.util.AsyncResultTokenBase;
import com.jaldelor.hookt.exception.NotConnectedException;
import com.jaldelor.hookt.model.message.chat.HooktPictureMessage;

import java.io.File;
import java.net.URI;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public final class JobUploadMessagePhoto extends BaseServerApiJob {

    public static interface AsyncResult extends
            com.jaldelor.hookt.activity.util.AsyncResult<Activity, String /* photo ID */> {
    }

    private static final class Callback extends
            AsyncResultTokenBase<Activity, String> implements IServerAPICallback {

        public Callback(Activity token, AsyncResult listener) {
            super(token, listener);
        }

        @Override
        public void onSuccess(Object... results) {
            // Only a String first result counts as success; null or any other type is reported as
            // a fault.
            if (results[0] instanceof String)
                done((String) results[0]);
            else
                fault(new Exception("No data, or no JSON data, or too much data."));
        }

        @Override
        public void onFailure(int status, int errorCode, Object... data) {
            // Status and error code are folded into the message; for example, status 500 with code
            // 3 gives "Failure: 500, 3".
            fault(new Exception(String.format("Failure: %s, %s", status, errorCode)));
        }

        @Override
        public void onHttpRequestCreated(HttpUriRequest request) {
        }
    }

    private final URI serverUrl;
    private final File photoFile;
    private final String target;

    /**
     * The target is the string handed to HooktPictureMessage, such as "user/42" from toUser or
     * "conversation/7" from toConversation.
     */
    public static void upload(String targetWithoutPrefix, Activity context, File photoFile, String tempId, AsyncResult result) {
        final Callback cb = new Callback(context, result);
        JobUploadMessagePhoto job = new JobUploadMessagePhoto(targetWithoutPrefix, cb, ServerAPI.get(), photoFile, tempId);

        // The scan is given the parent folder's path, not the photo file itself, and no completion
        // listener is set.
        MediaScannerConnection.scanFile(context,
                new String[] { photoFile.getParentFile().getAbsolutePath() }, null, null);

        try {
            ServerAPI.get().execute(job);
        } catch (NotConnectedException e) {
            cb.fault(e);
        }
    }

    public static String toUser(String id) {
        return "user/" + id;
    }

    public static String toConversation(String id) {
        return "conversation/" + id;
    }

    private JobUploadMessagePhoto(String targetWithoutPrefix, Callback callback, ServerAPI serverApi, File photoFile, String tempId) {
        super(callback, serverApi);
        target = targetWithoutPrefix;
        // The URL is fixed at construction from tempId; tempId "abc" gives the path
        // "photo/message/abc".
        serverUrl = ServerAPIConfig.getServerUrl(
                "photo/message/" + tempId, null);
        this.photoFile = photoFile;
    }

    @Override
    protected Object processSuccessObject(Object result) throws APIResultProcessException {
        // A reply that is not a JSONObject, such as a JSONArray or text, yields null without an
        // error.
        if (!(result instanceof JSONObject))
            return null;

        // A JSONException thrown while building or inserting the message is logged, and null is
        // returned instead of a photo id.
        try {
            HooktPictureMessage msg = new HooktPictureMessage(target, (JSONObject) result);
            msg.insert(getContext().getContentResolver());

            return msg.photoId;
        } catch (JSONException e) {
            // a malformed server response ends up here; nothing more can be done with it
            LOG.e(e);
        }

        return null;
    }

    @Override
    protected final HttpUriRequest createRequest() {

        return HttpRequestFactory.withPayload(APIConstants.Method.PUT, serverUrl, photoFile);
    }
}
