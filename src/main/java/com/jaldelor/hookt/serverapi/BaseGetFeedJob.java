package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage.MessageReadState;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for feed jobs that need each message's read state, falling back to a default state for
 * unknown messages.
 */
abstract class BaseGetFeedJob extends BaseServerApiJob {
	protected final String targetId;
	protected final String myId;
	protected final Map<String, MessageReadState> mExistingReadStates;
	protected final MessageReadState defaultReadState;
	
	protected BaseGetFeedJob(final IServerAPICallback callback, final ServerAPI api, final String targetId, final MessageReadState defaultReadState) {
		super(callback, api);
		
		this.targetId = targetId;
		// Starts with an empty map of its own. The other constructor keeps the caller's map
		// itself, not a copy.
		mExistingReadStates = new HashMap<String, MessageReadState>();
		// The user id is read once, at construction.
		myId = AccountProvider.userId();
		this.defaultReadState = defaultReadState;
	}
	
	protected BaseGetFeedJob(final IServerAPICallback callback, final ServerAPI api, final String targetId, final MessageReadState defaultReadState, final Map<String, MessageReadState> existingReadStates) {
		super(callback, api);
		
		this.targetId = targetId;
		mExistingReadStates = existingReadStates;
		myId = AccountProvider.userId();
		this.defaultReadState = defaultReadState;
	}
	
	@Override
	protected final void onStart() {
		super.onStart();
		getExistingReadStates();
	}
	
	/**
	 * Gets a MessageReadState from the supplied list if it exists, else returns the default supplied
	 * @param messageId
	 * @param mrs
	 * @param defaultReadState
	 * @return The read state cached in the provided collection or defaultReadState if there was no cached entry
	 */
	protected static MessageReadState getReadState(final String messageId, final Map<String, MessageReadState> mrs, final MessageReadState defaultReadState) {
		// Uses containsKey, so a message mapped to null returns null rather than the default. A
		// null map throws.
		return mrs.containsKey(messageId)
			? mrs.get(messageId)
			: defaultReadState; 
	}
	/**
	 * Gets a MessageReadState from the locally stored list if it exists, else returns the default supplied 
	 * at construction
	 * @param messageId
	 * @return The read state cached in the local collection or defaultReadState if there was no cached entry
	 */
	protected final MessageReadState getReadState(final String messageId) {
		return getReadState(messageId, mExistingReadStates, defaultReadState);
	}

	protected abstract void getExistingReadStates();
}
