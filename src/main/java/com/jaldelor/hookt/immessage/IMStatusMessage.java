/*
 * Collects status updates as pairs of user id and Status, either from a prepared list or parsed
 * from a JSON object with optional statusToken and statusUpdated fields.
 */
package com.jaldelor.hookt.immessage;

import android.util.Pair;

import com.jaldelor.hookt.model.Status;
import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMStatusMessage extends IMSystemMessage {

	private ArrayList<Pair<String, Status>> mStatusList = null;
	private String mStatusToken = null;


	public IMStatusMessage(ArrayList<Pair<String, Status>> statusList) {
		mStatusList = statusList;
	}

	public IMStatusMessage(JSONObject msgContent) {

		// isNull covers both a missing key and an explicit JSON null, so the token stays null in
		// either case.
		if (!msgContent.isNull("statusToken")) {
			mStatusToken = msgContent.optString("statusToken", null);
		}

		if (!msgContent.isNull("statusUpdated")) {
			JSONArray statusArray = msgContent.optJSONArray("statusUpdated");
			// A statusUpdated value that is not an array leaves the list null rather than empty.
			if (statusArray != null) {

				mStatusList = new ArrayList<Pair<String, Status>>(statusArray.length());

				for (int ii = 0; ii < statusArray.length(); ii++) {

					// Elements are parsed one at a time: if the second of three is not an object,
					// getJSONObject throws, that element is logged and skipped, and the list ends
					// with two pairs.
					try {

						JSONObject statusJSON = statusArray.getJSONObject(ii);

						if(statusJSON != null) {
							Status tmpStatus = Status.fromJSON(statusJSON);
							// optString gives an empty string when userId is missing.
							String userId = statusJSON.optString("userId");
							mStatusList.add(new Pair<String, Status>(userId, tmpStatus));
						}

					} catch (JSONException e) {
						airGLogger.e(e);
					}

				}

			}
		}
	}

	public ArrayList<Pair<String, Status>> getStatusList() {
		return mStatusList;
	}

	public String getStatusToken() {
		return mStatusToken;
	}

}
