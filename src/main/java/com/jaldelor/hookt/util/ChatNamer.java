/*
 * Background service that sets each chat's stored name to the one derived from its participants.
 * An intent may carry one chat id, a list of ids, or both, and every extra that is present is
 * handled. A single chat is updated directly with ContentResolver.update. A list is turned into
 * update operations that are applied in batches through ProviderUtils. Chats whose derived name is
 * empty keep their current name.
 */
package com.jaldelor.hookt.util;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.model.contact.ParticipantList;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.HooktContentProvider;
import com.jaldelor.hookt.provider.ProviderUtils;

import java.util.ArrayList;

public final class ChatNamer extends IntentService { 
	public final static String EXTRA_CHAT_ID = "cid", EXTRA_CHAT_ID_LIST = "cid_list";
	
	private final Log.Tagged LOG = Log.tag("Group Chat Name");
	
    public ChatNamer() {
        super("Naminator");
    }

    /**
     * Returns null when ParticipantList yields an empty or null name, which both callers treat as
     * a reason to skip the chat.
     */
    private ContentValues nameThatChat(final String chatId) {
    	final ParticipantList participants = new ParticipantList(this, chatId);
    	final String chatName = participants.getChatName();
    	if (TextUtils.isEmpty(chatName)) { return null; }
    	
    	final ContentValues cv = new ContentValues();
    	cv.put("name", chatName);
    	
    	LOG.d("Setting name '%s' for chat (%s)", chatName, chatId);
    	
		return cv;
    }
        
    public void processChats(final ArrayList<String> chatIds) {
    	final ContentResolver cr = getContentResolver();
    	final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    	
    	operations.add(HooktContentProvider.APPLY_BATCH_IN_TRANSACTION);
    	    	
    	for (final String chatId : chatIds) {
    		final ContentValues cv = nameThatChat(chatId);
    		if (cv == null) {
    			LOG.d("No name for chat (%s)", chatId);
    			continue;
    		}
    		
    		operations.add(ContentProviderOperation
    				.newUpdate(ChatColumns.CONTENT_URI)
    				.withSelection(selection, new String[] { chatId })
    				.withValues(cv)
    				.build());
    		
    		// The 300 limit also counts the entry added before the loop.
    		if (operations.size() >= MAX_BATCH_SIZE) {
    			ProviderUtils.applyBatch(cr, operations);
    		}
    	}
    	
    	if (operations.size() > 0) {
    		ProviderUtils.applyBatch(cr, operations);
    	}
    }

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent.hasExtra(EXTRA_CHAT_ID)) {
			processChat(intent.getStringExtra(EXTRA_CHAT_ID));
		} 
		
		if (intent.hasExtra(EXTRA_CHAT_ID_LIST)) {
			processChats(intent.getStringArrayListExtra(EXTRA_CHAT_ID_LIST));
		}
	}
	
	private void processChat(final String chatId) {
		// Null or empty ids are ignored without touching the provider.
		if (TextUtils.isEmpty(chatId)) { return; }
		
		final ContentValues cv = nameThatChat(chatId);
		if (cv == null) { return; }
		
		final ContentResolver cr = getContentResolver();
		// Matches on the chat's id column; when no row matches, zero rows are updated and this is
		// only logged.
		final int rows = cr.update(ChatColumns.CONTENT_URI, cv, selection, new String[] { chatId } );
		if (rows > 0) {
			LOG.d("Chat (%s) is now '%s'", chatId, cv.getAsString("name"));
		} else {
			LOG.d("No rows updated while attempting to rename chat (%s) to '%s'", chatId, cv.getAsString("name"));
		}
	}
	
	/**
	 * Selects chat rows by their id column, the same "id" value that AsyncCreateChat writes when
	 * it inserts a chat.
	 */
	private static final String selection = "id=?";
	private static final int MAX_BATCH_SIZE = 300;
}
