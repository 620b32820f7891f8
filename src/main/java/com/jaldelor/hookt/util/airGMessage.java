package com.jaldelor.hookt.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

/**
 * A message between the activities and CommunicationService. The message type, the success flag
 * and the response code (an R.integer id) travel in the message's data Bundle next to the
 * payload; parse() reads them back. The static helpers send, reply and forward such messages.
 */
public class airGMessage {

	private static final String KEY_TYPE = "messageResponseType";
	private static final String KEY_SUCCESS = "messageResponseSuccess";
	private static final String KEY_CODE = "messageResponseCode";

	/** The type of a Bundle that carries none. */
	private static final int NO_TYPE = -999;

	private final int mType;
	private final boolean mSuccess;
	private final int mCode;

	private airGMessage(final int type, final boolean success, final int code) {
		mType = type;
		mSuccess = success;
		mCode = code;
	}

	public static airGMessage parse(final Bundle data) {
		if (data == null)
			return new airGMessage(NO_TYPE, false, 0);
		return new airGMessage(data.getInt(KEY_TYPE, NO_TYPE), data.getBoolean(KEY_SUCCESS, false),
				data.getInt(KEY_CODE, 0));
	}

	public int getType() {
		return mType;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	/** The response code, an R.integer.message_response_code_* id. */
	public int getCode() {
		return mCode;
	}

	@Override
	public String toString() {
		return "airGMessage[type=" + mType + ", success=" + mSuccess + ", code=" + mCode + "]";
	}

	/** Puts the type, success flag and response code into data. */
	public static void initMessageData(final Bundle data, final int type, final boolean success, final int code) {
		data.putInt(KEY_TYPE, type);
		data.putBoolean(KEY_SUCCESS, success);
		data.putInt(KEY_CODE, code);
	}

	/** A copy of msg (what, args, data, replyTo, target) that outlives msg's recycling. */
	public static Message copy(final Message msg) {
		return Message.obtain(msg);
	}

	/**
	 * Sends a message of the given type to the service's messenger out; replies go to in.
	 * Returns null when sent, else the reason it was not.
	 */
	public static Exception send(final Messenger in, final Messenger out, final int type, final Bundle data,
			final boolean success, final int code) {
		if (out == null)
			return new IllegalStateException("Not connected to the service");
		final Message msg = build(type, data, success, code);
		msg.replyTo = in;
		try {
			out.send(msg);
		} catch (Exception ex) {
			return ex;
		}
		return null;
	}

	/**
	 * Sends a reply of the given type to the client's messenger. Returns null when sent, else the
	 * reason it was not (a RemoteException when the client is gone).
	 */
	public static Exception reply(final Messenger to, final int type, final Bundle data, final boolean success,
			final int code) {
		if (to == null)
			return new IllegalArgumentException("No messenger to reply to");
		try {
			to.send(build(type, data, success, code));
		} catch (Exception ex) {
			return ex;
		}
		return null;
	}

	/** Queues a message of the given type on handler; false when it was not queued. */
	public static boolean forward(final Handler handler, final int type, final Bundle data, final boolean success,
			final int code) {
		if (handler == null)
			return false;
		final Message msg = handler.obtainMessage(type);
		msg.setData(withMessageData(data, type, success, code));
		return handler.sendMessage(msg);
	}

	private static Message build(final int type, final Bundle data, final boolean success, final int code) {
		final Message msg = Message.obtain(null, type);
		msg.setData(withMessageData(data, type, success, code));
		return msg;
	}

	private static Bundle withMessageData(Bundle data, final int type, final boolean success, final int code) {
		if (data == null)
			data = new Bundle();
		initMessageData(data, type, success, code);
		return data;
	}
}
