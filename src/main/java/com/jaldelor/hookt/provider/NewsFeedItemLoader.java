/*
 * Cursor loader for a single newsfeed item, read from the feed table by its id URI with
 * FeedColumns.PROJECTION, newest first. When the base loader calls startRemoteLoad, the item is
 * requested from the server by owner and item id, marked UNREAD.
 */
package com.jaldelor.hookt.provider;

import android.content.Context;

import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.serverapi.ServerAPI;

public final class NewsFeedItemLoader extends AbstractHttpBackedCursorLoader {
	private final String mItemId;
	private final String mOwnerId;
	
	public NewsFeedItemLoader(Context context, 
			final String itemId,
			final String ownerId) {
		super(context, 
				ProviderUtils.byId(FeedColumns.CONTENT_URI, itemId),
				FeedColumns.PROJECTION, 
				null /*selection*/,
				null /*selection args*/, 
				"timestamp DESC" /*sort*/);
		
		mItemId = itemId;
		mOwnerId = ownerId;
	}
	
	@Override
	protected void startRemoteLoad() {
		LOG.i("Newsfeed item '%s' of '%s' was not found locally. Attempting to fetch from server", mItemId, mOwnerId);
		ServerAPI.get().getWallItem(this, mOwnerId, mItemId, AbstractHooktChatMessage.MessageReadState.UNREAD);
	}
}
