/*
 * Loads the signed-in Facebook user's friends through an AsyncFacebookRunner and reports them,
 * sorted, through the base provider's callbacks. loadContacts requests the friends list with this
 * object as listener. onComplete parses the response's "data" array into FacebookContact objects
 * keyed by id in mContactsHash, replacing what was there, and then passes the whole sorted list to
 * loadDone. reloadContacts(String[]) sends the same request with a ReloadRequestListener, which
 * merges the response into the map and passes only the requested ids to updateDone. Failures on
 * both paths end in loadFailed, and getContact reads whatever the last response left in the map.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jaldelor.hookt.util.airGLogger;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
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

public class FacebookContactProvider extends BaseContactProvider implements
        IContactProvider, AsyncFacebookRunner.RequestListener {
    /**
     * Built from the Facebook session given to the constructor; its callbacks arrive on the
     * runner's own thread, not the caller's.
     */
    private AsyncFacebookRunner mAsyncRunner;

    // see JSON response
    // {"data": [{"name":"...","id":"..."}, ...]}
    protected static final String JSON_KEY_DATA = "data";

    /**
     * Also read by FacebookContact's JSONObject constructor, so both parsers agree on the response
     * field names.
     */
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_NAME = "name";

    /**
     * Joined with FILTER_FRIENDS into the graph path "me/friends" used by both load and reload
     * requests.
     */
    private static final String FILTER_SELF = "me";
    private static final String FILTER_FRIENDS = "/" + "friends";

    /**
     * One shared comparator, so full loads and partial reloads report their lists in the same
     * order.
     */
    private static final BaseContact.ContactComparator SORTER = new BaseContact.ContactComparator();

    // <facebook friend id, contact>
    private HashMap<String, FacebookContact> mContactsHash;

    /**
     * Passes a null list handler to the base provider.
     */
    public FacebookContactProvider(Facebook fb, Context c) {
        this(fb, c, null);
    }

    public FacebookContactProvider(Facebook fb, Context c,
            IContactListHandler handler) {
        super(c, handler);

        mContactsHash = new HashMap<String, FacebookContact>();

        mTag = FacebookContactProvider.class.getName();
        mAsyncRunner = new AsyncFacebookRunner(fb);
    }

    // Requests the user's friends list
    @Override
    public synchronized void loadContacts() {
        // Passing this as listener routes the reply to onComplete and the on...Exception methods
        // below.
        mAsyncRunner.request(FILTER_SELF + FILTER_FRIENDS, this);
    }

    @Override
    public void reloadContacts() {
        // A full reload is the same request as a first load, so the map is cleared and rebuilt.
        loadContacts();
    }

    @Override
    public synchronized FacebookContact reloadContact(String contactId) {
        // Single-contact reloads always fail here; callers must use reloadContacts(String[]) for
        // partial refreshes.
        throw new UnsupportedOperationException(
                "reloading single contacts is not currently supported");
    }

    @Override
    public ContactSource getDataSource() {
        return ContactSource.Facebook;
    }

    /**
     * Reads only id and name, so contacts built here always have a null email; on a missing key it
     * logs and returns null.
     */
    public static FacebookContact fromJSON(JSONObject json) {
        FacebookContact contact;
        try {
            contact = new FacebookContact(json.getString(JSON_KEY_ID),
                    json.getString(JSON_KEY_NAME));
        } catch (JSONException e) {
            airGLogger.e(e);
            contact = null;
        }

        return contact;
    }

    private void extractContacts(String response, boolean update)
            throws JSONException, FacebookError {
        // With update false, contacts missing from the new response drop out of the map. With
        // update true, existing entries stay and same-id entries are overwritten: with map {1,2}
        // and response {2,3}, the map becomes {1,2,3}.
        if (!update) {
            mContactsHash.clear();
        }

        // Declared to throw JSONException or FacebookError; callers catch both as Throwable.
        JSONObject jsonObject = Util.parseJson(response);
        JSONArray data = jsonObject.getJSONArray(JSON_KEY_DATA);
        int numContacts = data.length();
        for (int i = 0; i < numContacts; ++i) {
            JSONObject json = data.getJSONObject(i);
            FacebookContact contact = fromJSON(json);

            String id = contact.getId();
            mContactsHash.put(id, contact);
        }
    }

    /**
     * A null include set returns every cached contact; otherwise ids not in the map are skipped.
     * For example, include {a,b} with only a cached yields [a].
     */
    private ArrayList<FacebookContact> toSortedList(HashSet<String> include) {
        ArrayList<FacebookContact> contacts = new ArrayList<FacebookContact>();
        if (include == null) {
            contacts.addAll(mContactsHash.values());
        } else {
            for (String id : include) {
                FacebookContact contact = mContactsHash.get(id);
                if (contact != null) {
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
            // Passing false makes this a full replace; any Throwable from parsing or reporting is
            // turned into a loadFailed message.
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
    public synchronized void onFileNotFoundException(FileNotFoundException e,
            Object state) {
        loadFailed(e.getMessage());
    }

    @Override
    public synchronized void onMalformedURLException(MalformedURLException e,
            Object state) {
        loadFailed(e.getMessage());
    }

    @Override
    public synchronized void onFacebookError(FacebookError e, Object state) {
        loadFailed(e.getMessage());
    }

    @Override
    public boolean isContactBlocked(String contactIdOrIMId) {
        // Facebook contacts are never reported as blocked, whatever id is passed.
        return false;
    }

    @Override
    public void reloadContacts(String[] conactIds) {
        // Same request as loadContacts, but the listener carries the ids, so only they are
        // reported back.
        mAsyncRunner.request(FILTER_SELF + FILTER_FRIENDS,
                new ReloadRequestListener(conactIds));
    }

    @Override
    public BaseContact getContact(String id) {
        return mContactsHash.get(id);
    }

    private class ReloadRequestListener implements AsyncFacebookRunner.RequestListener {
        private HashSet<String> mIncludes;

        /**
         * Ids go into a set, so duplicates collapse: ["1","1","2"] gives two entries, and the
         * failure toast counts 2.
         */
        public ReloadRequestListener(String[] conactIds) {
            mIncludes = new HashSet<String>();
            for (int i = 0; i < conactIds.length; ++i) {
                mIncludes.add(conactIds[i]);
            }
        }

        @Override
        public void onComplete(String response, Object state) {
            try {
                // Merge mode keeps contacts not in this response, so ids cached from earlier still
                // resolve.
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
        public void onFileNotFoundException(FileNotFoundException e,
                Object state) {
            reloadFailed(e);
        }

        @Override
        public void onMalformedURLException(MalformedURLException e,
                Object state) {
            reloadFailed(e);
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            reloadFailed(e);
        }

        /**
         * Handlers hear of the failure; the runner reports on its own thread, so the toast is shown
         * on the main thread.
         */
        private void reloadFailed(Throwable e) {
            airGLogger.e(e);
            // Goes through the same loadFailed path as a full load, so handlers see one failure
            // callback either way.
            loadFailed(e.getMessage());
            // Toast must run on the main looper; posting a Runnable moves it off the runner's
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext,
                            String.format("Failed to reload %d contacts",
                                    mIncludes.size()), Toast.LENGTH_LONG).show();
                }
            });
        }

    }
}
