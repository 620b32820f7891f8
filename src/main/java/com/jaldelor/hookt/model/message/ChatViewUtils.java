/*
 * Picks the status icon for a chat message from its send state and read state. A READ state shows
 * the read icon for COMPLETE and DELIVERED messages, FAILED always shows the failure icon, and any
 * other state shows the pending icon.
 */
package com.jaldelor.hookt.model.message;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.BaseServerContentColumns;

public final class ChatViewUtils {
	
	public static int getMessageStatusResource(final BaseServerContentColumns.ServerContentState state, final AbstractHooktChatMessage.MessageReadState readState) {
		switch (state) {
			case COMPLETE:
				return readState==AbstractHooktChatMessage.MessageReadState.READ ? R.drawable.ic_read : R.drawable.ic_sent;
			case DELIVERED:
				return readState==AbstractHooktChatMessage.MessageReadState.READ ? R.drawable.ic_read : R.drawable.ic_delivered;
			case FAILED:
				return R.drawable.ic_failed;
			default:
				return R.drawable.message_pending;
		} 
	}
}
