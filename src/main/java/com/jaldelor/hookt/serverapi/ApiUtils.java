/*
 * Serves the server API layer with several helpers. One reads an HTTP response body as text, one
 * builds a URL-encoded query string, and others convert between the compact yyyyMMdd date form,
 * Calendar and a display string. The JSON extractors walk an object's keys and treat each key as a
 * sender id. They skip entries that do not yield a valid object, so null or partly bad input gives
 * a shorter or empty result rather than null.
 */
package com.jaldelor.hookt.serverapi;

import android.net.http.AndroidHttpClient;
import android.text.format.DateFormat;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.serverapi.objects.FriendRequest;
import com.jaldelor.hookt.serverapi.objects.Profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for reading responses, building queries and parsing JSON into the appropriate objects.
 * 
 */
public final class ApiUtils {
	
	public static String getContent(final HttpResponse response) throws IOException {
		final HttpEntity entity = response.getEntity();
		
		try {
			// getUngzippedContent gives a decompressing stream when the entity's Content-Encoding
			// is gzip, otherwise the raw content; the bytes are then decoded as UTF-8.
			final InputStream in = AndroidHttpClient.getUngzippedContent(entity);
			final StringWriter writer = new StringWriter();
			IOUtils.copy(in, writer, "UTF-8");
			return writer.toString();
		}
		finally {
			// Runs even when reading fails, so the entity's content is always consumed.
			entity.consumeContent();
		}
	}
	
	/**
	 * Given a set of parameters returns a CGI query string in the correct format
	 * @param params The parameters to add to the query
	 * @return The CGI query string in the correct format, or null if there are no parameters
	 */
	public static String getCGIQuery(final Map<String, String> params) {
		if(params == null || params.size() == 0) {
			return null;
		}
		
		final StringBuilder result = new StringBuilder();
		
		try {
			// Appends "&k=v" for each key in the map's iteration order, so {a: "x y"} gives
			// "&a=x+y"; cutting the leading & at the end leaves "a=x+y".
			for(final String key : params.keySet()) {
				result.append('&');
				result.append(URLEncoder.encode(key, "UTF-8"));
				result.append('=');
				
				// The ACK_ID value is appended without encoding, so it must already be valid in a
				// query string.
				if(APIConstants.CGI_PARAM.ACK_ID.equals(key)) {
                    result.append(params.get(key));
                }
				else {            	
                    result.append(URLEncoder.encode(params.get(key), "UTF-8"));
                }
			}
		}
		catch(final Exception e) {
			// Exceptions, such as the NullPointerException URLEncoder throws for a null value, go
			// to DebugUtils.logThenFailOrRethrow; if that returns, the pairs built so far are
			// returned.
			DebugUtils.logThenFailOrRethrow(e);
		}
		
		// skip first &
		return result.substring(1);
	}

	/**
	 * Expects yyyyMMdd: fewer than 8 characters throws StringIndexOutOfBoundsException, and
	 * non-digits throw NumberFormatException. Only year, month and day are set, so the time of day
	 * stays that of the getInstance call.
	 */
	public static Calendar strToCal(String apiDate) {
		Calendar C = Calendar.getInstance();
		int YYYY = Integer.parseInt(apiDate.substring(0,4));
		// For month text "03", parseInt gives 3 and the stored month is 2.
		int MM = Integer.parseInt(apiDate.substring(4,6)) - 1; // 0 based months
		int dd = Integer.parseInt(apiDate.substring(6,8));
		C.set(YYYY,MM,dd);
		return C;
	}

	public static String calToAPIStr(Calendar C) {
		// Writes the same yyyyMMdd form that strToCal reads.
		CharSequence s = DateFormat.format("yyyyMMdd", C);
		return s.toString();
	}
	public static String calToUIStr(Calendar C) {
		// Full month name, unpadded day and four-digit year, so day 5 prints as "5", not "05".
		CharSequence s = DateFormat.format("MMMM d, yyyy", C);
		return s.toString();
	}
	public static String apiDateStrToUIDateStr(String s) {
		// Goes through strToCal, so the same length and digit rules apply.
		return calToUIStr(strToCal(s));
	}
	
	public static HashMap<String, Profile> extractMatchedUsersMap(final JSONObject jso) throws JSONException {
		final HashMap<String, Profile> result = new HashMap<String, Profile>();
		
		// A null object gives an empty map, not null.
		if(jso != null) {
			
			for(final Iterator<String> i = jso.keys(); i.hasNext(); ) {
				final String senderId = i.next();
				
				// getJSONObject throws JSONException when a value is not an object, which ends the
				// whole extraction, not just this entry.
				final JSONObject profileJson = jso.getJSONObject(senderId);
				
				final Profile  p = Profile.fromJSON(profileJson);
				
				// Entries that Profile.fromJSON rejects are skipped rather than stored as null.
				if (p == null) {
					continue;
				}
				
				result.put(senderId, p);
			}
			
		}
		
		return result;
	}
    public static ArrayList<FriendRequest> extractFriendRequests(final JSONObject jsonRequests) throws JSONException {
        final ArrayList<FriendRequest> requests = new ArrayList<FriendRequest>();

        if(jsonRequests != null) {
            for(final Iterator<String> i = jsonRequests.keys(); i.hasNext(); ) {
                final String senderId = i.next();

                Log.d("ServerAPI", "Friend request from user (%s)", senderId);

                final JSONObject reqJson = jsonRequests.getJSONObject(senderId);

                // Requests without a JSON.PROFILE key are dropped before parsing.
                if(!reqJson.has(APIConstants.JSON.PROFILE)) {
                    Log.d("ServerAPI", "Skipping incomplete friend request from (%s)", reqJson);
                    continue;
                }

                final FriendRequest f = FriendRequest.fromJSON(reqJson);

                if (f == null) {
                    continue;
                }

                // The map key must equal the parsed profile's userId; a mismatch is logged and
                // dropped, so each kept request belongs to the sender it was filed under.
                if (!senderId.equals(f.profile.userId)) {
                    Log.e("ServerAPI", "Mistmatched user ids in friend request. Sender: %s, Profile: %s", senderId, f.profile.userId);
                    continue;
                }

                requests.add(f);
            }
        }

        return requests;
    }
}
