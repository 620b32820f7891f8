/*
 * Deletes one comment on a wall item with a DELETE built in the constructor, and removes the local
 * comment row when the server confirms. A 404 carrying the remote lookup-failed code is treated as
 * success as well: the local row is deleted and Boolean.TRUE returned. Any other failure is passed
 * to the base handler.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentResolver;
import android.content.Context;

import com.jaldelor.hookt.provider.CommentColumns;

import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

final class JobDeleteWallComment extends BaseServerApiJob {

	private final URI serverUri;
	private final String commentId;
	
	protected JobDeleteWallComment(
			final IServerAPICallback cb,
			final ServerAPI serverApi,
			final String wallItemId,
			final String ownerId,
			final String commentId) {
		
		super(cb, serverApi);
		
		this.commentId = commentId;
		// Example: owner "o", item "w" and comment "c" give the path wall/comment/o/w/c.
		final String uri = "wall/comment/" + ownerId + "/" + wallItemId + "/" + commentId; 
		this.serverUri = ServerAPIConfig.getServerUrl(uri, null);
	}

	@Override
	protected HttpUriRequest createRequest() {
		return HttpRequestFactory.simpleRequest(APIConstants.Method.DELETE, this.serverUri);
	}
	
	@Override
	protected Object processFailureObject(Object result, Error error) {
		final int code = error.code;
		if (code == APIConstants.ERROR_CODE.REMOTE_LOOK_UP_FAILED && this.status == HttpStatus.SC_NOT_FOUND) {
			// The server no longer has this comment, so the local copy is dropped to match.
			deleteLocalData();
			return Boolean.TRUE;
		}
		return super.processFailureObject(result, error);
	}
	
	private void deleteLocalData() {
		final Context context = getContext();
		final ContentResolver resolver = context.getContentResolver();
		
		resolver.delete(CommentColumns.CONTENT_URI,
        		"id=?",
        		new String[] { this.commentId });
	}

	@Override
	protected Object processSuccessObject(Object result)
			throws APIResultProcessException {
		
		deleteLocalData();
		return result;
	}

}
