/*
 * Downloads wall feeds for a list of user ids one request at a time. onHandleIntent skips
 * duplicate ids and, unless told otherwise, users that already have non-new-friend feed rows. For
 * each remaining user it starts a server request and blocks on waitLock until onSuccess or
 * onFailure calls next(). The isDownloading flag on waitLock is the only state shared between the
 * intent thread and the callbacks.
 */
package com.jaldelor.hookt.util;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.model.feed.FeedType;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.Constants;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.serverapi.IServerAPICallback;
import com.jaldelor.hookt.serverapi.ServerAPI;

import java.util.HashSet;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * A service that downloads user wall streams.
 */

public final class WallFetchService extends IntentService implements IServerAPICallback {

	public static final String EXTRA_USER_IDS = "uids";
	public static final String EXTRA_MAX_WALL_ITEMS_PER_USER = "size";
	public static final String EXTRA_SKIP_IF_EXISTS = "skip_existing";
	public static final String EXTRA_MARK_READ = "read";
	
	private static final long DELAY_BETWEEN = 500;
	private static final boolean DEFAULT_SKIP_IF_EXISTS = true;
	
	private final Log.Tagged LOG = Log.tag("Feed Fetcher");
	
	public WallFetchService() {
		super("UserWallFetcher");
	}

	/**
	 * Monitor object; isDownloading is read and written only while holding it.
	 */
	private static class DownloadLock {
		boolean isDownloading = false;
	}
	
	private final DownloadLock waitLock = new DownloadLock();
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// user ids we need to pull for
		final String[] userIds = intent.getStringArrayExtra(EXTRA_USER_IDS);
		if(null == userIds || userIds.length == 0) return;
		
		// keep track of the ids we download for
		// safety check in case we receieved duplicates
		// on the extras
		final HashSet<String> pulledForIds = new HashSet<String>();
		
		// number of wall items per user
		final int size = intent.getIntExtra(EXTRA_MAX_WALL_ITEMS_PER_USER, Constants.MAX_ITEMS_PER_WALL);
		// do we need to check if we already have entries for the user? or just blindly pull.
		final boolean check = intent.getBooleanExtra(EXTRA_SKIP_IF_EXISTS, DEFAULT_SKIP_IF_EXISTS);
		
		// A true extra makes the server request mark fetched items READ; false or absent marks
		// them UNREAD.
		final AbstractHooktChatMessage.MessageReadState mark = intent.getBooleanExtra(EXTRA_MARK_READ, false)
				? AbstractHooktChatMessage.MessageReadState.READ : AbstractHooktChatMessage.MessageReadState.UNREAD;
		
		// iterate over the ids and pull!
		for(final String uid : userIds) {
			
			if(pulledForIds.contains(uid)) {
				LOG.d("Already downloaded wall items for user %s.", uid);
				continue;
			} else {
				// mark as downloaded
				pulledForIds.add(uid);
			}
			
			if(check && hasWall(uid)) {
				LOG.d("User %s already has wall items. Skipping download.", uid);
				continue;
			}
			
			LOG.d("Starting to pull wall for user %s", uid);
			
			// The flag is set and the request started while holding the lock. A callback on
			// another thread can only call next() once wait() releases the lock, and a callback on
			// this thread clears the flag before the loop, so no completion is missed. Spurious
			// wakeups just wait again.
			synchronized(waitLock) {
				waitLock.isDownloading = true;
				ServerAPI.get().getWall(this, uid, size, mark);
				
				// wait for the current request to complete...
				while(waitLock.isDownloading) {
					LOG.d("waiting on user wall...");
					try {
						waitLock.wait();
						// The sleep holds waitLock, which paces requests at least DELAY_BETWEEN
						// milliseconds apart.
						Thread.sleep(DELAY_BETWEEN);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	private boolean hasWall(String user) {
		Cursor c = null;
		try {
			c = getContentResolver().query(FeedColumns.CONTENT_URI, new String[] { "id" },
					"user=? AND feed_type<>?",
					new String[] { user, String.valueOf(FeedType.NEW_FRIEND.ordinal()) }, null);
			// True only when the user has a feed row whose type is not NEW_FRIEND, so a user with
			// only new-friend rows is still fetched; a null cursor counts as no wall.
			return null != c && c.moveToFirst();
		} finally {
			if (null != c) c.close();
		}
	}
	
	private void next() {
		synchronized(waitLock) {
			waitLock.isDownloading = false;
			waitLock.notifyAll();
		}
	}

	@Override
	public void cancel() {	}
	
	@Override
	public void onHttpRequestCreated(HttpUriRequest request) {
	}

	/**
	 * Success and failure both release the waiting loop, so one failed user does not stop the
	 * remaining ids.
	 */
	@Override
	public void onSuccess(Object... data) {
		next();
		
		LOG.d("pulled wall: %s", (data == null || data.length == 0) ? "null" : data[0]);
	}

	@Override
	public void onFailure(int code, int subcode, Object... moreData) {
		next();
	}
	
	
	
}
