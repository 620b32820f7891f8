/*
 * Sends a friend request identified by contact hashes under the "hash" key; when it finishes it
 * only logs, and only on status 200, with no local updates.
 */
package com.jaldelor.hookt.serverapi;

import org.apache.http.HttpStatus;

final class JobFriendRequestByHash extends JobFriendRequestBase {

	JobFriendRequestByHash (final IServerAPICallback cb,
			final String msg,
			final ServerAPI serverApi,
			final String... values) {
		super(cb, msg, serverApi, values);
	}
	
	@Override
	protected void onChildFinish() {
		if (this.status != HttpStatus.SC_OK) {
			return;
		}
		
        LOG.d("upload result: %d", this.status);
	}

	@Override
	protected String getPayloadKey() {
		return "hash";
	}
}
