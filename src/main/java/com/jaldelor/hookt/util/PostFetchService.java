/*
 * Fetches wall items one at a time on the IntentService worker thread. Each extras key is a user
 * id that maps to a String array of item ids. For each item it calls getWallItem with itself as
 * the callback. It then waits on $WAIT4IT until onSuccess or onFailure calls next(), which clears
 * isDownloading and wakes it.
 */
package com.jaldelor.hookt.util;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.serverapi.IServerAPICallback;
import com.jaldelor.hookt.serverapi.ServerAPI;

import org.apache.http.client.methods.HttpUriRequest;

public final class PostFetchService extends IntentService
                                    implements IServerAPICallback {
	private final Log.Tagged LOG = Log.tag("Post Fetcher");
	
	public PostFetchService() {    super("UserWallFetcher");   }
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    final Bundle bundle = intent.getExtras();
	    // Missing extras count as zero and end the call at once.
	    final int count = bundle == null ? 0 : bundle.size();
	    if(count == 0) {
	        return;
	    }
	    
	    LOG.d("Fetching wall items for %d users", count);
	    
	    for(String userId : bundle.keySet()) {
	        final String[] ids = bundle.getStringArray(userId);
	        final int numIds = ids == null ? 0 : ids.length;
	        
	        LOG.d("%d wall items for user %s", numIds, userId);
	        
	        if (numIds == 0) {
                continue; // Nothing left to do
            }
	        
	        for (String id : ids) {
    	        LOG.d("Starting to pull wall item %s for user %s", id, userId);

    	        // The flag is set and the request made while holding the lock, so next() on
    	        // another thread can't clear the flag before the waiter releases the lock in
    	        // wait(). If the callback runs on this same thread, the lock is reentrant: the
    	        // flag is already false and the loop is skipped.
    	        synchronized ($WAIT4IT) {
    	            $WAIT4IT.isDownloading = true;
    	            ServerAPI.get().getWallItem(this, userId, id, AbstractHooktChatMessage.MessageReadState.READ);
    	            while($WAIT4IT.isDownloading) {
    	                LOG.d("waiting on user post...");
    	                try {
                            $WAIT4IT.wait();
                            // Sleeping after each wake-up spaces requests about 200 ms apart, and
                            // the lock stays held while sleeping.
                            Thread.sleep(DELAY_BETWEEN);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
    	            }
    	        }
	        }
	    }
	}
	
	private static final long DELAY_BETWEEN = 200; // milliseconds
	
	private final DownloadLock $WAIT4IT = new DownloadLock();
    private static class DownloadLock {
        boolean isDownloading = false;
    }
	/**
	 * Both callbacks call this, so a failure releases the waiter just like a success does.
	 */
	private void next() {
        synchronized($WAIT4IT) {
            $WAIT4IT.isDownloading = false;
            $WAIT4IT.notifyAll();
        }
	}
    @Override
    public void onSuccess(Object... results) {
        next();
        LOG.d("pulled item: %s", results == null || results.length == 0 ? "null" : results[0]);
    }
    @Override
    public void onFailure(int error, int code, Object... results) {
        next();
        LOG.d("pulling wall item failed (%d/%d)", error, code);
    }
    @Override
    public void cancel() { /* */ }
    @Override
    public void onHttpRequestCreated(HttpUriRequest request) { /* */ }
	
	
}
