/*
 * Contract for adapters exposing messages parsed from a server reply.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.immessage.IMMessage;

import java.util.ArrayList;

public interface IGetMessagesAdapter extends IServerAPIAdapter {

	public ArrayList<IMMessage> getMessages();
}
