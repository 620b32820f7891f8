/*
 * Answers an incoming contact request from one user by accepting or declining it, sending a DELETE
 * to contact/request/<user>. On success, the user's row has its suggestion and request flags
 * cleared and is_friend set. Accepting also stamps since and starts wall and profile fetches for
 * that user. Both outcomes then refresh notifications and start FriendFinderService. A 404
 * carrying REMOTE_LOOK_UP_FAILED is handled as an expired request: accepting shows an alert, and
 * declining clears the request values locally.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.syncadapter.FriendFinderService;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.util.ProfileFetchService;
import com.jaldelor.hookt.util.WallFetchService;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

public final class JobRequestReply extends BaseServerApiJob {

    /**
     * Query string sent only when accepting; declining sends no query at all.
     */
    private final static String ACCEPT_REQUEST = "accept=1";
    
    private final String mUserId;
    private final boolean mAccept;
    
    protected JobRequestReply(final IServerAPICallback callback, final ServerAPI parent, final String userId,
            final boolean accept) {
        super(callback, parent);
        mUserId = userId;
        mAccept = accept;
    }

    @Override
    protected HttpUriRequest createRequest() {
        final String path = new StringBuilder().append("contact/request").
			append('/').
			append(mUserId).toString();
        
        // Example: user "u1" accepted gives contact/request/u1 with accept=1; declined gives the
        // same path with a null query.
        return HttpRequestFactory.simpleRequest(APIConstants.Method.DELETE,
        		ServerAPIConfig.getServerUrl(path,
                        mAccept ? ACCEPT_REQUEST : null));
    }

    @Override
    protected Object processSuccessObject(final Object obj) throws APIResultProcessException {
        // status is the inherited HTTP status and is only logged here.
        LOG.d("upload result: %d", status);
        
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        
        final Context ctx = getContext();
        final ContentResolver resolver = ctx.getContentResolver();
        
        // These four values are written on both accept and decline; the branch below adds
        // is_friend and, on accept, since.
        final ContentValues clearVals = new ContentValues();
        clearVals.put("is_suggested", 0);
        clearVals.put("has_outgoing_request", 0);
        clearVals.put("has_incoming_request", 0);
		clearVals.put("is_incoming_request_viewed", 1);
            
        if (mAccept) {
	        clearVals.put("is_friend", 1);
			// since holds the device clock in milliseconds at the moment the success is processed,
			// not a server time.
			clearVals.put("since", System.currentTimeMillis());
			
			// fetch the new friend's wall and profile
			Intent intent = new Intent(ctx, WallFetchService.class);
			// Fetches only this user's wall, as a one-element uids array, with read true and
			// skip_existing false.
			intent.putExtra("uids",new String[] {mUserId});
			intent.putExtra("read", true);
			intent.putExtra("skip_existing", false);
			ctx.startService(intent);

			Intent profileRequestIntent = new Intent(ctx, ProfileFetchService.class);
			profileRequestIntent.putExtra("uids",new String[] {mUserId});
			ctx.startService(profileRequestIntent);			
	        
        }
        else {
       		clearVals.put("is_friend", 0);
        }
        
        // A single update matched by id=mUserId, submitted as a one-operation batch.
        final ContentProviderOperation op = ContentProviderOperation.newUpdate(UserColumns.CONTENT_URI).
        		withSelection("id=?", new String[] {mUserId }).
        		withValues(clearVals).
        		build();
        ops.add(op);
        
        ProviderUtils.applyBatch(resolver, ops);
        
        // Runs for both accept and decline, after the row update has been applied.
        NotificationBuilder.notify(ctx, true);

        FriendFinderService.start(ctx);
        
        return null;
    }

    @Override
    protected Object processFailureObject(final Object object, final Error error) {
        // Only a 404 together with REMOTE_LOOK_UP_FAILED counts as an invalid request; any other
        // failure returns false.
        boolean invalidRequest = (status == HttpStatus.SC_NOT_FOUND) && (error.code == APIConstants.ERROR_CODE.REMOTE_LOOK_UP_FAILED);
        if (invalidRequest) {
            if (mAccept) {
                Analytics.acceptedInvalidInvite(status, error.code);
                try {
                	// Exceptions from showing the alert are caught and dropped, so true is still
                	// returned after the analytics call.
                	Toaster.alert(this.getContext(), R.string.friend_request_expired);
                } catch (Exception ex) {
                	
                }
            } else {
    	        final ContentResolver resolver = getContext().getContentResolver();
    	        // For a declined expired request, the user's row is updated with
    	        // Queries.deleteRequestValues, matched by id.
    	        resolver.update(UserColumns.CONTENT_URI, Queries.deleteRequestValues(), "id=?",
    	                new String[] { mUserId });
                LOG.d("Request was expired and was removed.");
                Analytics.dismissedInvalidInvite(status, error.code);
            }
            // Returns true only for the invalid-request case; all other failures return false.
            return true;
        }
        return false;
    }

}
