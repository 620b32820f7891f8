/*
 * Contract for sending reactions to wall posts, where registered clients learn per post id whether
 * a started reaction succeeded or failed with error codes.
 */
package com.jaldelor.hookt.emotics;

import com.jaldelor.hookt.serverapi.objects.wall.WallReaction;

public interface WallPostReactionSender {
	public interface Client {
		public void reacted(WallReaction reaction, String postId);

		public void reactFailed(int errorCode, int subErrorCode,
				String postId);
	}

	public void registerClient(Client client);

	public void unregisterClient(Client client);

	public void startReaction(String postId, String reaction);

	public void endReaction();
}
