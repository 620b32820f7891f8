/*
 * Posts a comment's text and saves the server's copy locally. getPayloadJSON sends the text under
 * txt, and getAPIFilter supplies "/comment" to the base job. processSuccessObject parses the
 * returned comment, inserts it into the comments table marked READ and returns it.
 */
package com.jaldelor.hookt.serverapi;

import android.content.Context;

import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.CommentColumns;
import com.jaldelor.hookt.serverapi.objects.wall.WallComment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job implementation for posting comments to the wall.<br /> 
 */
final class JobSendComment extends JobBaseSendCommentOrReaction {
        
    /**
     * Sent as the txt value; with org.json, putting a null value removes the key, so a null text
     * yields an empty payload.
     */
    private String mCommentText;
    
    /**
     * Constructor
     * @param callback	Your callback handler for all api related objects.
     * @param parent	Parent class
     * @param commentText	The text of the comment to post.
     */
    protected JobSendComment(final IServerAPICallback callback, final ServerAPI parent, final String targetId, 
        final String wallOwner, final String commentText) {
        super(callback, parent, targetId, wallOwner);
        
        mCommentText = commentText;
    }
    
    @Override
    protected JSONObject getPayloadJSON() {
        final JSONObject json = new JSONObject();

        try {
			json.put("txt", mCommentText);
		} catch (final JSONException e) {
			// A failure is only logged, and the payload is still returned.
			LOG.e("Problem building comment payload", e);
		} 
        
        return json;
    }
    
    @Override
    protected Object processSuccessObject(final Object obj) throws APIResultProcessException {
        
        final WallComment comment = WallComment.fromJSON((JSONObject) obj);
        final Context context = getContext();
        // The user's own new comment is stored as READ, so it does not show as unread.
        context.getContentResolver().insert(CommentColumns.CONTENT_URI, comment.toValues(context, true, AbstractHooktChatMessage.MessageReadState.READ));
        return comment;
    }

    @Override
	protected String getAPIFilter() {
		return "/comment";
	}
    
}
