package com.jaldelor.hookt.serverapi;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.text.TextUtils;

import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.UserColumns;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On success, marks the requested users as having an outgoing request; on failure, corrects local
 * state for the uids the server names.
 */
final class JobFriendRequestByUserId extends JobFriendRequestBase {

	JobFriendRequestByUserId (final IServerAPICallback cb,
			final String msg,
			final ServerAPI serverApi,
			final String... values) {
		super(cb, msg, serverApi, values);
	}
	
	@Override
	protected void onChildFinish() {
		if (this.status != HttpStatus.SC_OK) {
			return;
		}
		
        LOG.d("upload result: %d", this.status);
        
        // mark the requested users as having an outgoing request
        final ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
        final ContentResolver resolver = getContext().getContentResolver();
        for (final String id : this.mValues) {
        	// One update per requested id; an id with no local user row matches nothing.
        	list.add(ContentProviderOperation.newUpdate(UserColumns.CONTENT_URI)
        			.withValue("has_outgoing_request", true)
        			.withSelection("id=?", new String[] { id })
        			.build());
        	// apply the batch once it grows large enough
        	if (list.size() >= MAX_BATCH_SIZE) {
       			ProviderUtils.applyBatch(resolver, list);
       		}
        }
        // take care of any stragglers
        if (list.size() > 0) {
        	ProviderUtils.applyBatch(resolver, list);
        }
	}

    @Override
    protected Object processFailureObject(final Object result, final Error error) {
        // A failure without a JSON object body changes nothing locally.
        if (result == null) return null;
        if (! (result instanceof JSONObject)) {
        	LOG.e("Unexpected server response");
        	return null;
        }
        final List<String> errornous = extractErrornous((JSONObject)result);
        if (errornous == null) {
        	return null;
        }
        // A 409 with error code 304 means already friends and a 404 with error code -1 means an
        // unknown uid; any other combination is ignored.
        switch(this.status) {
            case HttpStatus.SC_CONFLICT: {
                if (error.code == APIConstants.ERROR_CODE.REMOTE_ALREADY_FRIENDS) {
                	alreadyFriends(errornous);
                }
                break;
            }
            case HttpStatus.SC_NOT_FOUND: {
                if (error.code == APIConstants.ERROR_CODE.REMOTE_LOOK_UP_FAILED) {
                	unknownUserId(errornous);
                }
                break;
            }
        }
        return null;
    }
    
    /**
     * Extract the user ids to which these results apply
     * @param json Server response
     * @return User ids identifying the errornous results, or null if there are none
     */
    protected List<String> extractErrornous(final JSONObject json) {
        // in this case, `d` MUST be a JSONObject in order to parse invalids
    	final JSONObject d = json.optJSONObject("d");
        if (d == null) {
            return null;
        }
        final JSONArray uids = d.optJSONArray("uids");
        // A missing uids array counts as empty.
        final int length = uids == null ? 0 : uids.length();
        if (length == 0) {
            return null;
        }
        final List<String> ids = new ArrayList<String>();
        for (int i = 0; i < length; ++i) {
            // Non-string and empty entries are skipped, so the list holds only usable ids.
            final String uid = uids.optString(i, null);
            if (!TextUtils.isEmpty(uid)) {
            	ids.add(uid);
            }
        }
        // Returns null instead of an empty list, so callers have one check for nothing to do.
        return ids.size() > 0 ? ids : null;
    }
    
    /**
     * These users are already on your friend list
     * @param errornous User ids that you're already friends with
     */
    private void alreadyFriends(final List<String> errornous) {
    	final ContentResolver resolver = getContext().getContentResolver();
        for (final String uid : errornous) {
        	// Each uid gets its own timestamp from the local clock.
        	Contact.markAsFriend(resolver, uid, System.currentTimeMillis());
        }
    }
    
    /**
     * These user ids are unknown to the server and should be removed from the client
     * @param errornous User ids unknown to the server
     */
    private void unknownUserId(final List<String> errornous) {
    	final ContentResolver resolver = getContext().getContentResolver();
        for (final String uid : errornous) {
        	Contact.removeHooktId(resolver, uid);
        }
    }

	@Override
	protected String getPayloadKey() {
		return "uid";
	}
}
