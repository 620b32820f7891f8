/*
 * Deletes one reaction on a wall item with a DELETE built in the constructor, and removes the
 * local reaction row when the server confirms. A 404 carrying the remote lookup-failed code counts
 * as success too: the local row is deleted and Boolean.TRUE returned, since the server no longer
 * has the reaction. Any other failure goes to the base handler unchanged.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentResolver;
import android.content.Context;

import com.jaldelor.hookt.provider.ReactionColumns;

import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

final class JobDeleteReaction extends BaseServerApiJob {

	private final URI serverUri;
	private final String reactionId;
	
	protected JobDeleteReaction(
			final IServerAPICallback cb,
			final ServerAPI serverApi,
			final String wallItemId,
			final String ownerId,
			final String reactionId) {
		
		super(cb, serverApi);
		
		this.reactionId = reactionId;
		// Example: owner "o", item "w" and reaction "r" give the path wall/react/o/w/r.
		final String uri = "wall/react/" + ownerId + "/" + wallItemId + "/" + reactionId; 
		this.serverUri = ServerAPIConfig.getServerUrl(uri, null);
	}

	@Override
	protected HttpUriRequest createRequest() {
		return HttpRequestFactory.simpleRequest(APIConstants.Method.DELETE, this.serverUri);
	}
	
	@Override
	protected Object processFailureObject(Object result, Error error) {
		if (error.code == APIConstants.ERROR_CODE.REMOTE_LOOK_UP_FAILED && this.status == HttpStatus.SC_NOT_FOUND) {
			// The local row is removed here because the server no longer holds the reaction, so
			// keeping it would leave a stale copy.
			deleteLocalData();
			return Boolean.TRUE;
		}
		return super.processFailureObject(result, error);
	}
	
	private void deleteLocalData() {
		final Context context = getContext();
		final ContentResolver resolver = context.getContentResolver();
		
		resolver.delete(ReactionColumns.CONTENT_URI,
        		"id=?",
        		new String[] { this.reactionId });
	}

	@Override
	protected Object processSuccessObject(Object result)
			throws APIResultProcessException {
		
		deleteLocalData();
		return result;
	}

}
