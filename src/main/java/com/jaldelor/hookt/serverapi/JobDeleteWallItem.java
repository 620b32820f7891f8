/*
 * Deletes a whole wall item with a DELETE to wall/ plus the item id, and removes the local feed
 * row once the server confirms. A 404 carrying the remote lookup-failed code also deletes the row
 * and returns Boolean.TRUE, because the item is already gone on the server. Other failures go to
 * the base handler.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentResolver;
import android.content.Context;

import com.jaldelor.hookt.provider.FeedColumns;

import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

final class JobDeleteWallItem extends BaseServerApiJob {

	private final URI serverUri;
	private String wallItemId;
	
	protected JobDeleteWallItem(
			final IServerAPICallback cb,
			final ServerAPI serverApi,
			final String wallItemId) {
		
		super(cb, serverApi);
		
		this.wallItemId = wallItemId;
		// Only the item id is in the path, with no owner segment, unlike the comment and reaction
		// deletes.
		final String uri = "wall/" + wallItemId; 
		this.serverUri = ServerAPIConfig.getServerUrl(uri, null);
	}

	@Override
	protected Object processFailureObject(Object result, Error error) {
		if (error.code == APIConstants.ERROR_CODE.REMOTE_LOOK_UP_FAILED && this.status == HttpStatus.SC_NOT_FOUND) {
			deleteLocalData();
			return Boolean.TRUE;
		}
		return super.processFailureObject(result, error);
	}
	
	private void deleteLocalData() {
		final Context context = getContext();
		final ContentResolver resolver = context.getContentResolver();
		
		resolver.delete(FeedColumns.CONTENT_URI,
        		"id=?",
        		new String[] { this.wallItemId });
	}

	@Override
	protected HttpUriRequest createRequest() {
		return HttpRequestFactory.simpleRequest(APIConstants.Method.DELETE, this.serverUri);
	}

	@Override
	protected Object processSuccessObject(Object result)
			throws APIResultProcessException {
		
		deleteLocalData();
		return result;
	}

}
