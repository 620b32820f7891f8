/*
 * Polls a tube: it reuses GetMessagesAdapter's reply handling but targets the tube protocol, host
 * and port from airGConfig at "/tubes/<tube>". The raw reply is kept for getString, and not-found
 * and forbidden replies are recorded as flags and reported handled.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.config.airGConfig;

import java.util.HashMap;

public class PollAdapter extends GetMessagesAdapter {
	protected String mOriginalReply = null;
	private String mTube = null;

	private boolean mTubeNotFound = false;
	private boolean mPrematureTubeRequest = false;

	public PollAdapter() {
	}

	public PollAdapter(String tube) {
		mTube = tube;

	}

	public String getProtocol() {
		return airGConfig.TUBE_PROTOCOL;
	}

	public String getHost() {
		return airGConfig.TUBE_HOST;
	}

	public int getPort() {
		return airGConfig.TUBE_PORT;
	}

	/**
	 * Returning null supplies no query parameters.
	 */
	public HashMap<String, String> getCGIParams() {
		return null;
	}

	public boolean tubeNotFound() {
		return mTubeNotFound;
	}

	public boolean isPrematureTubeRequest() {
		return mPrematureTubeRequest;
	}

	public String getPath() {
		return "/tubes/" + mTube;
	}

	public String getString() {
		return mOriginalReply;
	}

	@Override
	public void handleSuccess(String jsonData) {
		// Stored before delegating, so getString holds the unparsed reply even if the parent's
		// handling throws.
		mOriginalReply = jsonData;
		super.handleSuccess(mOriginalReply);
	}

	@Override
	public boolean handleNotFoundError(String jsonData) {
		mTubeNotFound = true;
		return true;
	}

	@Override
	public boolean handleForbiddenError(String jsonData) {
		mPrematureTubeRequest = true;
		return true;
	}
}
