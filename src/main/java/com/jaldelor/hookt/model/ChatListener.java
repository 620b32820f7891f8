/*
 * Single-method callback that receives a chat message through onMessageSent.
 */
package com.jaldelor.hookt.model;

import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;

public interface ChatListener {
	void onMessageSent(AbstractHooktChatMessage msg);
}
