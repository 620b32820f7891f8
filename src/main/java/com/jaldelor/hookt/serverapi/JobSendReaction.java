/*
 * Posts a reaction to a wall item and records it locally as read. The payload carries the reaction
 * under ty, and getAPIFilter supplies "/react" to the base job. On success, one batch inserts the
 * parsed reaction, marks every reaction on the same target READ, and marks the target feed row
 * READ. The parsed reaction is then returned.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.ReactionColumns;
import com.jaldelor.hookt.serverapi.objects.wall.WallReaction;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job implementation for posting reactions to the wall.<br /> 
 */
final class JobSendReaction extends JobBaseSendCommentOrReaction {
    
    /**
     * Reaction type string, sent as the ty value.
     */
    private String mReaction;
    
    /**
     * Constructor
     * @param reaction	Reaction type
     * @param callback	Your callback handler for all api related objects.
     * @param parent	Parent class
     */
    protected JobSendReaction(final IServerAPICallback callback, final ServerAPI parent,
    	final String targetId, final String wallOwner, final String reaction) {
        super(callback, parent, targetId, wallOwner);
        
        mReaction = reaction;
    }
    
    @Override
    protected JSONObject getPayloadJSON() {
        final JSONObject json = new JSONObject();

        try {
			json.put("ty", mReaction);
		} catch (final JSONException e) {
			LOG.e("couldn't put reaction type into json payload", e);
		}
        
        return json;
    }
    
    @Override
    protected Object processSuccessObject(final Object obj) throws APIResultProcessException {
        LOG.d("Processing results of successful Reaction post");

        final WallReaction reaction = WallReaction.fromJSON((JSONObject) obj);
        
        // A null parse result throws LOCAL_PARSE_FAILED before any row is written.
        if (reaction == null)
            throw new APIResultProcessException(new Error("Invalid Reaction",
			                                              "Cannot parse server response",
			                                              APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED), null);
        
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        // The insert comes first, so the update that follows also covers the new row, alongside
        // every reaction already stored for that target.
        ops.add(ContentProviderOperation.newInsert(ReactionColumns.CONTENT_URI).
        		withValues(reaction.toValues(this.getContext(), true, AbstractHooktChatMessage.MessageReadState.READ)).
        		build());

        // Selects by target alone, so reactions from other users on the same item are marked READ
        // as well.
        ops.add(ContentProviderOperation.newUpdate(ReactionColumns.CONTENT_URI).
        		withSelection("target=?", new String[] { reaction.target }).
        		withValue("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal()).
        		build());

        // The feed row is addressed by the reaction's target id through ProviderUtils.byId.
        ops.add(ContentProviderOperation.newUpdate(ProviderUtils.byId(FeedColumns.CONTENT_URI, reaction.target)).
        		withValue("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal()).
        		build());
        
        final ContentResolver resolver = this.getContext().getContentResolver();
        
        // All three operations are handed to ProviderUtils.applyBatch together, in the order they
        // were added.
        ProviderUtils.applyBatch(resolver, ops);
        return reaction;
    }

    @Override
	protected String getAPIFilter() {
		return "/react";
	}
    
}
