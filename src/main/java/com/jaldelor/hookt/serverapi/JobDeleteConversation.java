/*
 * Deletes conversations in two phases. createRequest first removes chat, message and participant
 * rows and saved drafts for every local id, then sends one DELETE naming all remote ids,
 * comma-separated. The response decides which remote ids enter deleteIds, and onFinish removes
 * those chats and their messages and refreshes notifications. Local-id rows are removed before the
 * server answers, so they are gone whatever the request's outcome.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.provider.ParticipantColumns;
import com.jaldelor.hookt.provider.ProviderUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public final class JobDeleteConversation extends BaseServerApiJob implements Runnable {
	/**
	 * Operation count at which the local delete batch is applied early; each local id adds three
	 * operations.
	 */
	private static final int MAX_BATCH_SIZE = 400;
	private final String[] remoteIds;
	private final String[] localIds;
	/**
	 * Remote ids treated as deleted, filled by processSuccessObject or processFailureObject and
	 * read by onFinish.
	 */
	private final List<String> deleteIds;

	protected JobDeleteConversation(final IServerAPICallback cb,
			final ServerAPI serverApi,
			final String[] localIds,
			final String... remoteIds) {
		super(cb, serverApi);
		this.remoteIds = remoteIds;
		this.localIds = localIds;
		this.deleteIds = new ArrayList<String>();
	}

	@Override
	protected HttpUriRequest createRequest() {
		// delete local references
		final ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
		final ContentResolver resolver = getContext().getContentResolver();
		for (final String localId : this.localIds) {
			list.add(ContentProviderOperation.newDelete(ChatColumns.CONTENT_URI)
					.withSelection("id=?", new String[] { localId }).build());
			list.add(ContentProviderOperation.newDelete(MessageColumns.CONTENT_URI)
					.withSelection("chat=?", new String[] { localId }).build());
			list.add(ContentProviderOperation.newDelete(ParticipantColumns.CONTENT_URI)
					.withSelection("chat=?", new String[] { localId }).build());
			// apply the batch once it grows large enough
			if (list.size() >= MAX_BATCH_SIZE) {
				ProviderUtils.applyBatch(resolver, list);
			}
			PreferenceStore.clearMessageDraft(getContext(), localId);
		}
		// take care of any stragglers
		if (list.size() > 0) {
			ProviderUtils.applyBatch(resolver, list);
		}
		final String idString;
		// Example: remote ids "a", "b", "c" give idString "a,b,c" and the path conversation/a,b,c;
		// with no remote ids no server call is made.
		switch(this.remoteIds.length) {
		case 0:
			// nothing to delete
			return null;
		case 1:
			idString = this.remoteIds[0];
			break;
		default:
			final StringBuilder sb = new StringBuilder();
			for (final String id : this.remoteIds) {
				PreferenceStore.clearMessageDraft(getContext(), id);
				sb.append(',');
				sb.append(id);
			}
			// drop the leading comma
			idString = sb.substring(1);
			break;
		}
		final URI serverUrl = ServerAPIConfig.getServerUrl("conversation/" + idString, null);
		return HttpRequestFactory.simpleRequest(APIConstants.Method.DELETE, serverUrl);
	}

	@Override
    protected Object processSuccessObject(final Object result) throws APIResultProcessException {
		LOG.d("Delete chat result: %s", result);
		final JSONObject json = (JSONObject)result;
		// Each key of the response object counts as one deleted conversation id; the values are
		// not read.
		final Iterator<String> keys = json.keys();
		while(keys.hasNext()) {
			this.deleteIds.add(keys.next());
		}
		// check for partial success
		if (this.deleteIds.size() != this.remoteIds.length) {
			// The exception carries the ids that were deleted, and deleteIds keeps holding them as
			// well.
			throw new APIResultProcessException(
					new Error("Partial Success", "Not all chats were deleted",
							APIConstants.ERROR_CODE.PARTIAL_SUCCESS), this.deleteIds.toArray(new String[this.deleteIds.size()]));
		}
		return this.remoteIds;
    }
	
	@Override
	protected Object processFailureObject(Object result, Error error) {
		LOG.d("Delete chat result: %s", result);
		// if the server doesn't know these conversations, clean them up locally anyway
		if (   this.status == HttpStatus.SC_NOT_FOUND
			|| (this.status == HttpStatus.SC_BAD_REQUEST  && error.code == HttpStatus.SC_INTERNAL_SERVER_ERROR)
			|| (this.status == HttpStatus.SC_FORBIDDEN    && error.code == HttpStatus.SC_FORBIDDEN)) {
			
			// A 404, a 400 carrying error code 500, or a 403 carrying error code 403 marks every
			// remote id as deleted; any other failure leaves deleteIds unchanged.
			for (final String id : this.remoteIds) {
				this.deleteIds.add(id);
			}
		}
		return null;
	}
	
	/**
	 * Removes the deleted chats locally and refreshes the notifications.
	 */
	@Override
	protected void onFinish() {
		// With no confirmed ids, local data and notifications are left alone.
		if (this.deleteIds.size() == 0) {
			return;
		}
		final ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
		for (final String id : this.deleteIds) {
			list.add(ContentProviderOperation.newDelete(ChatColumns.CONTENT_URI)
					.withSelection("id=?", new String[] { id }).build());
			list.add(ContentProviderOperation.newDelete(MessageColumns.CONTENT_URI)
					.withSelection("chat=?", new String[] { id }).build());
		}
		
		final ContentResolver resolver = this.getContext().getContentResolver();
		ProviderUtils.applyBatch(resolver, list);
		// Notifications are refreshed only after the batch removing the chats has been applied.
		NotificationBuilder.notify(getContext(), true);
	}
}
