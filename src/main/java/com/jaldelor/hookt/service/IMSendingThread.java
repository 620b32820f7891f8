/*
 * Handles messages from the IM sending band. The constructor gives the base thread the 200–299
 * bounds and names the thread hookt.imsending, and handleMessage forwards codes 201, 202 and 203
 * to CommunicationService's sendIM, sendMessageRead and resendIM.
 */
package com.jaldelor.hookt.service;

import android.os.Bundle;
import android.os.Messenger;

import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

import javax.net.ssl.SSLException;

public class IMSendingThread extends BaseMessageProcessThread {

	public IMSendingThread(CommunicationService commService) {
		super(commService, GlobalMessage.SEND_IM_MSG_RANGE_START, GlobalMessage.SEND_IM_MSG_RANGE_END);
		setName("hookt.imsending");
	}

	@Override
	public void handleMessage(Messenger messenger, Bundle messageData,
			airGMessage airgMsg) throws SSLException {
		
		switch(airgMsg.getType()) {
			case GlobalMessage.SEND_IM_MSG_INSTANTMESSAGE:
				mCommService.sendIM(messenger, airgMsg, messageData);
				break;
			case GlobalMessage.SEND_IM_MSG_SEND_MESSAGE_READ:
				mCommService.sendMessageRead(messenger, airgMsg, messageData);
				break;
			case GlobalMessage.SEND_IM_MSG_RESEND_INSTANTMESSAGE:
				mCommService.resendIM(messenger, airgMsg, messageData);
				break;
			default:
				// Any other type, for example 250, gets only an error log and no service call.
				airGLogger.e("Invalid message type " + airgMsg.getType() + " for queue " + getName());
				break;
		}

	}
}
