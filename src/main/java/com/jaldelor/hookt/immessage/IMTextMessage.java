/*
 * Session message holding plain text, with a debug toString and a helper that logs specially
 * marked JSON messages.
 */
package com.jaldelor.hookt.immessage;

import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.util.airGLogger;

import org.json.JSONObject;

public class IMTextMessage extends IMSessionMessage {

	private String mText = null;

	public IMTextMessage(String conversationId, String messageId, boolean isPseudoMessageId, String userId, String postDate, String text) {

		super(conversationId, messageId, isPseudoMessageId, userId, postDate);

		mText = text;
	}

	public String getText() {
		return mText;
	}

	public String toString() {

		return "TextMsg " + mText + " msgId=" + mMessageId;

	}

	public IMMessagesDataHelper.MessageType getType(){
		return IMMessagesDataHelper.MessageType.TEXT;
	}

	public void logSpammingMsgToFile(String from){
		// Messages marked with "spamingbot" are JSON; they are logged with sender and delivery delay
		String msgText = getText();
		try {	
			// A null text throws here and is swallowed by the outer catch; text that contains the
			// marker but is not valid JSON is dropped the same way.
			if(msgText.contains("spamingbot")){
				JSONObject logJSON =  new JSONObject(msgText);
				logJSON.put("from", from);
				String postDataString = this.getPostDate();
				if(postDataString != null){
				try {
						// The post date is treated as epoch milliseconds: postDate "1000" with the
						// clock at 1500 logs delay 500, while a non-numeric date just leaves out
						// the delay.
						long postTime = Long.parseLong(postDataString);
						long delay = System.currentTimeMillis() - postTime;
						logJSON.put("delay", delay);
					} catch (Exception e) {
						//ignore
					}
				logJSON.put("postdate", postDataString);
				airGLogger.logToFileWithTimeStamp(logJSON.toString());
				}
			}
		} catch (Exception e) {
			//ignore
		}

	}
}
