/*
 * Loads the current user's friends from the Facebook Graph API through an AsyncFacebookRunner and
 * reports them to handlers. A full load requests me/friends with this object as the listener. The
 * response's data array is parsed into FacebookContact objects cached by id in mContactsHash, and
 * the sorted list then goes to loadDone. A partial reload fetches the same list with a
 * ReloadRequestListener, merges it into the cache without clearing it, and sends only the
 * requested ids to updateDone. Parse errors and runner errors both reach handlers through
 * loadFailed.
 */
package com.jaldelor.hookt.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jaldelor.hookt.model.BaseContact;
import com.jaldelor.hookt.model.FacebookContact;
import com.jaldelor.hookt.util.airGLogger;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookException;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookContactProvider extends BaseContactProvider implements IContactProvider,
		AsyncFacebookRunner.RequestListener {
	private static final BaseContact.ContactComparator SORTER = new BaseContact.ContactComparator();
	private static final String FILTER_SELF = "me";
	private static final String FILTER_FRIENDS = "/friends";
	// keep track of all the contacts we've loaded
	private HashMap<String, FacebookContact> mContactsHash = new HashMap<String, FacebookContact>();
	private AsyncFacebookRunner mAsyncRunner;
	
	public FacebookContactProvider(Facebook fb, Context c) {
		this(fb, c, null);
    }

    public FacebookContactProvider(Facebook fb, Context c, IContactListHandler handler) {
    	super(c, handler);

    	// The default tag is the class name, which lets a handler shared by several providers tell
    	// this one apart. setTag may replace it.
    	mTag = FacebookContactProvider.class.getName();
    	
    	mAsyncRunner = new AsyncFacebookRunner(fb);
    }
    
	@Override
	public synchronized void loadContacts() {
		// The path becomes "me/friends". The call returns at once, and the result arrives later in
		// onComplete or in one of the error callbacks below.
		mAsyncRunner.request(FILTER_SELF + FILTER_FRIENDS, this);
	}
	
	@Override
	public void reloadContacts() {
		loadContacts();
	}

	@Override
	public synchronized FacebookContact reloadContact(String contactId) {
		throw new UnsupportedOperationException("reloading single contacts is not currently supported");
	}
	
	@Override
	public ContactSource getDataSource() {
		return ContactSource.Facebook;
	}

	protected static final String JSON_KEY_DATA = "data";
	public static final String JSON_KEY_NAME = "name";
	public static final String JSON_KEY_ID = "id";
	
	/**
	 * Returns null instead of throwing when the object lacks an id or a name; the JSONException is
	 * logged.
	 */
	public static FacebookContact fromJSON(JSONObject json) {
		FacebookContact contact = null;
		
		try {
			contact = new FacebookContact(json.getString(JSON_KEY_ID), json.getString(JSON_KEY_NAME));
		} catch (JSONException e) {
			airGLogger.e(e);
		}
		
		return contact;
	}
	
    /**
     * With update false, the response replaces the cache. With update true, it is merged in:
     * entries with the same id are overwritten and entries absent from the response are kept.
     */
    private void extractContacts(String response, boolean update) throws JSONException, FacebookException {
		if (!update) {
			// we weren't merely doing an update
			// so clear the hash
			mContactsHash.clear();
		}

		// parse the entire response as JSON
		JSONArray data = Util.parseJson(response).getJSONArray(JSON_KEY_DATA);
		// Each element of the data array becomes one cache entry, so a response listing 3 friends
		// adds or overwrites 3 ids.
		final int numContacts  = data.length();
		
		for (int i = 0; i < numContacts; i++) {
			// extract individual record
			JSONObject json = data.getJSONObject(i);
			FacebookContact contact = fromJSON(json);
			// A null result from fromJSON makes this call throw. The catch of Throwable in the
			// callers turns that into a failure report.
			String id = contact.getId();
			
			// store by ID
			mContactsHash.put(id, contact);
		}
    }
	
    /**
     * A null include means every cached contact. Otherwise only ids found in the cache are added
     * and unknown ids are skipped, so include {"1","9"} with cache {"1","2"} yields just contact
     * "1". The result is always sorted with BaseContact.ContactComparator.
     */
    private ArrayList<FacebookContact> toSortedList(HashSet<String> include) {
		ArrayList<FacebookContact> contacts = new ArrayList<FacebookContact>();
		
		if (null == include) {
			// load all contacts
			contacts.addAll(mContactsHash.values());
		}
		else {
			// load only specific contacts
			for (String id : include) {
				FacebookContact contact = mContactsHash.get(id);
				if (null != contact) {
					contacts.add(contact);
				}
			}
		}
		
		Collections.sort(contacts, SORTER);
		
		return contacts;
    }
    
	@Override
	public void onComplete(String response, Object state) {
		try {
			// Catching Throwable sends parse errors, JSON errors and null contacts to loadFailed.
			// An exception thrown by a handler inside loadDone is caught here too and becomes an
			// onFailure call.
			extractContacts(response, false);
			loadDone(toSortedList(null));
		} catch (Throwable e) {
			loadFailed(e.getMessage());
		}
	}

	@Override
	public synchronized void onIOException(IOException e, Object state) {
		loadFailed(e.getMessage());
	}

	@Override
	public synchronized void onFileNotFoundException(FileNotFoundException e,Object state) {
		loadFailed(e.getMessage());
	}

	@Override
	public synchronized void onMalformedURLException(MalformedURLException e, Object state) {
		loadFailed(e.getMessage());
	}

	@Override
	public synchronized void onFacebookError(FacebookException e, Object state) {
		loadFailed(e.getMessage());
	}

	@Override
	public boolean isContactBlocked(String contactId) {
		// we don't support blocking facebook contacts
		return false;
	}

	/**
	 * Serves a partial reload. The full friend list is fetched and merged into the cache, and only
	 * the requested IDs are reported through updateDone. Failures here are logged, reported to the
	 * handlers' onFailure and shown in a toast.
	 */
	private class ReloadRequestListener implements AsyncFacebookRunner.RequestListener {
		private HashSet<String> mIncludes = new HashSet<String>();

		/**
		 * Duplicate ids collapse in the set, so the toast counts distinct ids.
		 */
		public ReloadRequestListener(String[] conactIds) {
			for (int i = 0; i < conactIds.length; i++) {
				mIncludes.add(conactIds[i]);
			}
		}
		
		@Override
		public void onComplete(String response, Object state) {
			try {
				// Passing true keeps contacts already cached from earlier loads.
				extractContacts(response, true);
				updateDone(toSortedList(mIncludes));
			} catch (Throwable e) {
				reloadFailed(e);
			}			
		}

		@Override
		public void onIOException(IOException e, Object state) {
			reloadFailed(e);	
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			reloadFailed(e);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			reloadFailed(e);
		}

		@Override
		public void onFacebookError(FacebookException e, Object state) {
			reloadFailed(e);
		}

		/**
		 * Handlers hear of the failure; the runner reports on its own thread, so the toast is shown
		 * on the main thread.
		 */
		private void reloadFailed(Throwable e) {
			airGLogger.e(e);
			loadFailed(e.getMessage());
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, String.format("Failed to reload %d contacts", mIncludes.size()), Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Each call gets its own listener, so overlapping partial reloads keep separate id sets.
	 */
	@Override
	public void reloadContacts(String[] conactIds) {
		// fetch the entire list and filter out the requested contacts
		mAsyncRunner.request(FILTER_SELF + FILTER_FRIENDS, new ReloadRequestListener(conactIds));
	}

	@Override
	public BaseContact getContact(String id) {
		// Reads only the cache, so this is null until a load has completed, and it is also null
		// for unknown ids.
		return mContactsHash.get(id);
	}
}
