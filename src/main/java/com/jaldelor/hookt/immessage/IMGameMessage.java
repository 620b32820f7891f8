/*
 * System message holding one game event: the sender, the game, a numeric action and a data string,
 * all set once in the constructor and exposed read-only.
 */
package com.jaldelor.hookt.immessage;

public class IMGameMessage extends IMSystemMessage {

	private String mSender = null;
	private String mGame = null;
	private int mAction = 0;
	private String mData = null;

	public IMGameMessage(String sender, String game, int action, String data) {
		mSender = sender;
		mGame = game;
		mAction = action;
		mData = data;
	}

	public String getSender() {
		return mSender;
	}

	public String getGame() {
		return mGame;
	}

	public int getAction() {
		return mAction;
	}

	public String getData() {
		return mData;
	}

}
