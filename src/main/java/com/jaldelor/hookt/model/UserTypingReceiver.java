/*
 * Per-chat receiver for typing broadcasts. broadcast() sends the user, chat and typing flag under
 * a permission, and start() registers for that action with the same permission. onReceive passes
 * the user id to userStartTyping or userStopTyping when the chat id matches the one given at
 * construction. Call stop() only after start() on the same context.
 */
package com.jaldelor.hookt.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

public abstract class UserTypingReceiver extends BroadcastReceiver {
	public static final String ACTION_USER_TYPING = "com.jaldelor.hookt.ACTION_USER_TYPING";
	public static final String EXTRA_USER_ID = "uid";
	public static final String EXTRA_CHAT_ID = "cid";
	public static final String EXTRA_IS_TYPING = "typing";
	
	public final String chat;
	
	protected UserTypingReceiver(final String chatId) {
		chat = chatId;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if(!ACTION_USER_TYPING.equals(intent.getAction()))
			return;
		
		String cid = intent.getStringExtra(EXTRA_CHAT_ID);
		// A missing chat id throws even before the chat is compared, so every sender must include
		// one.
		if(TextUtils.isEmpty(cid)) 
			throw new IllegalArgumentException("malformed user typing intent");
		
		// is this about our chat?
		if(!chat.equals(cid))
			return;
		
		final String uid = intent.getStringExtra(EXTRA_USER_ID);
		if(TextUtils.isEmpty(uid)) 
			throw new IllegalArgumentException("malformed user typing intent");
		
		// whew. no more malformed actions. let's parse some info
		if(intent.getBooleanExtra(EXTRA_IS_TYPING, false)) {
			userStartTyping(uid);
		} else {
			userStopTyping(uid);
		}
	}
	
	public final void start(final Context context) {
		final IntentFilter filter = new IntentFilter(ACTION_USER_TYPING);
		// Only broadcasters holding this permission are delivered here, and broadcast() in turn
		// only reaches receivers holding it.
		context.registerReceiver(this, filter, "com.jaldelor.hookt.permission.SYNC_HOOKT_DATA", null);
	}

	public final void stop(final Context context) {
		context.unregisterReceiver(this);
	}
	
	/**
	 * Broadcast that friend has started or stopped typing
	 * @param context
	 * @param friend Friend's id
	 * @param chatId Current chat id
	 * @param start <code>true</code> if started, <code>false</code> if stopped
	 */
	public static void broadcast(final Context context, final String friend, final String chatId, final boolean start) {
		Intent intent = new Intent(ACTION_USER_TYPING);
		intent.putExtra(EXTRA_USER_ID, friend);
		intent.putExtra(EXTRA_CHAT_ID, chatId);
		intent.putExtra(EXTRA_IS_TYPING, start);
		context.sendBroadcast(intent, "com.jaldelor.hookt.permission.SYNC_HOOKT_DATA");
	}
	
	protected abstract void userStartTyping(String uid);
	protected abstract void userStopTyping(String uid);
}
