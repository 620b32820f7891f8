package com.jaldelor.hookt.provider;

import android.content.Context;

import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.serverapi.ServerAPI;

/**
 * Loads the wall items of a <tt>User</tt>
 */
public final class UserWallLoader extends AbstractHttpBackedCursorLoader {

    private final String mOwnerId;

    /**
     * @param context  context to run within
     * @param ownerId  user ID whose wall we want
     */
    public UserWallLoader(Context context, final String ownerId) {
        // The local query selects this owner's wall rows, newest first.
        super(context, FeedColumns.WALL_CONTENT_URI, FeedColumns.PROJECTION, "user=?", new String[] { ownerId },
                "timestamp DESC");
        mOwnerId = ownerId;
    }

    /**
     * Called when no wall items are found locally; fetches the owner's wall from the server
     * instead.
     */
    @Override
    protected void startRemoteLoad() {
        LOG.i("Wall items of '%s' were not found locally. Attempting to fetch from server", mOwnerId);
        ServerAPI.get().getWall(this, mOwnerId, Constants.MAX_ITEMS_PER_WALL, AbstractHooktChatMessage.MessageReadState.UNREAD);
    }
}
