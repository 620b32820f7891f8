/*
 * Downloads user profiles one at a time on the IntentService worker thread, reading ids from the
 * EXTRA_USER_IDS string array. For each new id it calls getProfile with itself as the callback. It
 * then waits on $WAIT4IT until onSuccess or onFailure calls next(), which clears the flag and
 * wakes it.
 */
package com.jaldelor.hookt.util;

import android.app.IntentService;
import android.content.Intent;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.serverapi.IServerAPICallback;
import com.jaldelor.hookt.serverapi.ServerAPI;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.methods.HttpUriRequest;

public final class ProfileFetchService extends IntentService implements IServerAPICallback {
	public static final String EXTRA_USER_IDS = "uids";
    
	private final Log.Tagged LOG = Log.tag("Profile Fetcher");
	
	public ProfileFetchService() {    super("ProfileFetchService");   }
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    final String[] ids = intent.getStringArrayExtra(EXTRA_USER_IDS);
	    final int numIds = ids == null ? 0 : ids.length;
	    if (numIds == 0) {
            return; // Nothing left to do
        }
	    
	    // The set lives only for one intent, so duplicates are skipped within one call only; for
	    // example, ["a","b","a"] fetches a and b once each.
	    Set<String> alreadyDownloaded = new HashSet<String>();
	    for (String id : ids) {
	        if (alreadyDownloaded.contains(id)) {
                LOG.d("Already downloaded profile for user %s.", id);
                continue;
            } else {
                alreadyDownloaded.add(id);
            }
	        
	        LOG.d("Starting to pull profile for user %s", id);
	        
	        synchronized ($WAIT4IT) {
                $WAIT4IT.isDownloading = true;
                // The request is made under the lock, so a callback on another thread can't clear
                // the flag before wait() releases the lock.
                ServerAPI.get().getProfile(this, id);
                while($WAIT4IT.isDownloading) {
                    LOG.d("waiting on user profile...");
                    try {
                        $WAIT4IT.wait();
                        // Adds a pause of about half a second after each response, while still
                        // holding the lock.
                        Thread.sleep(DELAY_BETWEEN);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
	    }
	}
	
	private static final long DELAY_BETWEEN = 500; // half a second in milliseconds
	
	private final DownloadLock $WAIT4IT = new DownloadLock();
    private static class DownloadLock {
        boolean isDownloading = false;
    }
	private void next() {
        synchronized($WAIT4IT) {
            $WAIT4IT.isDownloading = false;
            $WAIT4IT.notifyAll();
        }
	}
    @Override
    public void onSuccess(Object... results) {
        next();
        LOG.d("pulled profile: %s", results == null || results.length == 0 ? "null" : results[0]);
    }
    @Override
    public void onFailure(int error, int code, Object... results) {
        // Failures are not logged; this only releases the waiting loop.
        next();
    }
    @Override
    public void cancel() { /* */ }
    @Override
    public void onHttpRequestCreated(HttpUriRequest request) { /* */ }
	
	
}
