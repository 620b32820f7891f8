/*
 * Posts an invite text and a list of phone numbers to "/contacts/<userId>/invites"; both the
 * payload and the reply are written to the debug log.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSMSAdapter extends BasePostAdapter {

	private static final String JSON_INVITE_STRING = "inviteString";
	private ArrayList<String> mPhoneNumbers;
	private String mInviteString;
	private String mUserId;

	public ServerSMSAdapter(String userId, String inviteString, Collection<String> invitees) {
		super();

		// Copies the invitees into a new list, so later changes to the caller's collection do not
		// alter the payload.
		mPhoneNumbers = new ArrayList<String>(invitees);
		mInviteString = inviteString;
		mUserId = userId;
	}

	@Override
	public String getPayload() {
		JSONObject payload = new JSONObject();
		try {
			payload.put(JSON_INVITE_STRING, mInviteString);
			// The numbers go out as a JSON array in the copied list's order.
			JSONArray phonenumbers = new JSONArray(mPhoneNumbers);
			payload.put("phonenumbers", phonenumbers);
		} catch (JSONException e) {
			airGLogger.e(e);
		}

		airGLogger.d(payload.toString());

		return payload.toString();
	}

	@Override
	public String getPath() {
		return "/contacts/" + mUserId + "/invites";
	}

	@Override
	public void handleSuccess(String stringData) {
		airGLogger.d(stringData);		
	}
}
