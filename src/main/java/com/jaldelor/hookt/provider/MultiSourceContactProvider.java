package com.jaldelor.hookt.provider;

import android.content.Context;

import com.jaldelor.hookt.model.BaseContact;
import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Contact Provider that combines multiple sources
 *
 */
public class MultiSourceContactProvider extends BaseContactProvider implements IContactProvider, IContactListHandler {

    // map of contact id to contact
    protected HashMap<String, BaseContact> mContactsHash;
    // list of contacts, represents map
    protected ArrayList<BaseContact> mContactsList;
    // list of providers for us to track load
    protected HashMap<Object, IContactProvider> mProviders;
    // list of providers still in loading mode
    protected HashSet<Object> mPendingProviders;
    // map of providers to contacts
    protected HashMap<Object, HashMap<String, BaseContact>> mContactLists;
    // map of priorities to contact lists
    protected Object[] mTagPriority;
    // true while the last request was a reload of given ids rather than a full load
    private boolean mPartialReload;

    /**
     * The lock is static, so every instance of this class serialises on the same monitor, not just
     * this one.
     */
    protected static final Object mLock = new Object();

    /**
     * @param context
     * @param providers The list of providers to use in order of preference
     * @param handler
     */
    public MultiSourceContactProvider(Context context, IContactProvider[] providers, IContactListHandler handler) {
        super(context, handler);
        mTag = MultiSourceContactProvider.class.getName();
        mContactLists = new HashMap<Object, HashMap<String, BaseContact>>();
        // Index order is preference order. Index 0 is consulted first by getContact and by
        // reloadContact(String).
        mTagPriority = new Object[providers.length];
        mContactsHash = new HashMap<String, BaseContact>();
        mContactsList = new ArrayList<BaseContact>();
        mProviders = new HashMap<Object, IContactProvider>();
        mPendingProviders = new HashSet<Object>();

        //create lists and set priority
        for (int i = 0; i < providers.length; i++) {
            Object tag = providers[i].getTag();
            // Registering this as a handler routes each provider's load, update and failure
            // callbacks back here, keyed by its tag.
            providers[i].addHandler(this);//monitor the updates for this
            mTagPriority[i] = tag;
            HashMap<String, BaseContact> map = new HashMap<String, BaseContact>();
            // Tags key everything. A repeated tag keeps only the later provider with a fresh map,
            // while mTagPriority lists the tag twice.
            mContactLists.put(tag, map);
            mProviders.put(tag, providers[i]);
            airGLogger.i("added %s", mTagPriority[i].toString());
        }
    }

    public int getProviderCount() {
        return mProviders.size();
    }

    /**
     * Get the total count across all sources
     * @return
     */
    public int getCount() {
        // Sums per-source sizes, so a contact held by two sources counts twice and the total can
        // exceed mContactsList.size().
        int count = 0;
        for (int i = 0; i < mTagPriority.length; i++) {
            count += getCount(mTagPriority[i]);
        }
        return count;
    }

    /**
     * Get the count for the specific source
     * @param tag
     * @return
     */
    public int getCount(Object tag) {
        HashMap<String, BaseContact> map = mContactLists.get(tag);
        return map == null ? 0 : map.size();
    }

    @Override
    public ContactSource getDataSource() {
        return ContactSource.Other;
    }

    @Override
    public void loadContacts() {
        synchronized(mLock) {
            // While a load or reload is still in flight this call does nothing; it is not queued.
            if (mPendingProviders.isEmpty()) {
                mContactsList.clear();
                mContactsHash.clear();
                mPartialReload = false;
                mPendingProviders.clear();
                for (int i = 0; i < mTagPriority.length; i++) {
                    // The tag is marked pending before its thread starts. Callbacks take mLock
                    // too, so none can complete until this method returns.
                    mPendingProviders.add(mTagPriority[i]);//prepare to deliver result
                    IContactProvider provider = mProviders.get(mTagPriority[i]);
                    loadProviderContacts(provider, null);
                }

                // Every tag was just added above, so this is only true when there are no
                // providers. In that case an empty list is delivered at once.
                if (mPendingProviders.isEmpty()) {
                    //if there's no results pending, then empty the contacts and send empty list
                    loadDone(mContactsList);
                }
            }
        }
    }

    private void loadProviderContacts(final IContactProvider provider, final String[] ids) {
        // Each provider runs on its own new thread named after its tag. A null ids means a full
        // load; an array, even an empty one, means a reload of those ids.
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (ids == null) {
                    provider.loadContacts();
                } else {
                    provider.reloadContacts(ids);
                }
            }
        });
        t.setName(provider.getTag().toString());
        t.start();
    }

    @Override
    public void reloadContacts() {
        loadContacts();
    }
    
    /**
     * Determine if this contact is blocked
     * @param id
     * @return
     */
    @Override
    @SuppressWarnings({ "static-method" })
    public boolean isContactBlocked(String id) {
        return false;
    }
    
    @Override
    public BaseContact reloadContact(String id) {
        // Providers are asked in priority order and the first non-null contact wins. Later
        // providers are not called.
        for (int i = 0; i < mTagPriority.length; i++) {
            IContactProvider provider = mProviders.get(mTagPriority[i]);
            BaseContact contact = provider.reloadContact(id);
            if (contact != null) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Reload the contact from the specified provider
     * @param id
     * @param tag
     * @return
     */
    public BaseContact reloadContact(String id, Object tag) {
        IContactProvider provider = mProviders.get(tag);
        if (provider != null) {
            return provider.reloadContact(id);
        }
        return null;
    }

    @Override
    public void reloadContacts(String[] ids) {
        synchronized(mLock) {
            if (mPendingProviders.isEmpty()) {
                mPartialReload = true;
                // Each id is routed to every source whose map currently holds it, so one id can be
                // reloaded by several providers. ids must not be null.
                ArrayList<String>[] idlist = new ArrayList[mTagPriority.length];
                for (int i = 0; i < mTagPriority.length; i++) {
                    idlist[i] = new ArrayList<String>();
                }
                for (int i = 0; i < ids.length; i++) {
                    for (int j = 0; j < mTagPriority.length; j++) {
                        HashMap<String, BaseContact> map = mContactLists.get(mTagPriority[j]);
                        if (map.containsKey(ids[i])) {
                            idlist[j].add(ids[i]);//add the contact to this provider for refresh
                        }
                    }
                }
                //now request to refresh
                for (int i = 0; i < mTagPriority.length; i++) {
                    // Every provider is marked pending, even one with an empty id list, so all
                    // must answer before updateDone fires.
                    mPendingProviders.add(mTagPriority[i]);//prepare to deliver result
                    IContactProvider provider = mProviders.get(mTagPriority[i]);
                    String[] list = new String[idlist[i].size()];
                    list = idlist[i].toArray(list);
                    loadProviderContacts(provider, list);
                }
            }
        }
    }

    protected void syncContactHash() {
        synchronized(mLock) {
            //copy all content into the master hash
            for (int i = mTagPriority.length - 1; i >= 0; i--) {
                // putAll runs in reverse priority order, so for an id held by several sources the
                // highest-priority object ends up in the master hash. The hash is not cleared here;
                // ids leave it only through loadContacts, onContactDeleted or a source failure.
                HashMap<String, BaseContact> map = mContactLists.get(mTagPriority[i]);
                mContactsHash.putAll(map);
            }
            //build the list from the hash
            mContactsList.clear();
            mContactsList.addAll(mContactsHash.values());
            BaseContact.ContactComparator compare = new BaseContact.ContactComparator();
            // The list is rebuilt and re-sorted on every sync, so anything appended since the last
            // sync is put in order here.
            Collections.sort(mContactsList, compare);
        }
    }

    @Override
    public void onContactListLoaded(ArrayList<? extends BaseContact> contactListResults, Object tag) {
        synchronized(mLock) {
            // Results from a source that is not pending are dropped. Otherwise the source's map is
            // replaced wholesale, and a repeated id keeps its last contact.
            if (mPendingProviders.contains(tag)) {
                HashMap<String, BaseContact> map = mContactLists.get(tag);
                map.clear();
                for (BaseContact contact : contactListResults) {
                    String id = contact.getId();
                    map.put(id, contact);//insert the contact into the list for the sender
                }
                sourceLoadDone(tag, true);
            }
        }
    }

    /**
     * Load result from source is done
     * @param tag
     */
    private void sourceLoadDone(Object tag, boolean success) {
        synchronized(mLock) {
            // Removal comes before the empty check, so the last source to finish triggers
            // delivery. A failed source has its map cleared, but the load still completes with the
            // other sources' data.
            mPendingProviders.remove(tag);//remove the provider
            if (!success) {
                //load failed, so flush out our data
                HashMap<String, BaseContact> map = mContactLists.get(tag);
                mContactsHash.keySet().removeAll(map.keySet());
                map.clear();
                loadFailed("Load failed for provider source " + tag.toString());
            }
            if (mPendingProviders.isEmpty()) {
                //if there's no more pending results, then the contacts are delivered to the listener
                syncContactHash();
                loadDone(mContactsList);
            }
        }
        
    }

    /**
     * Update result from source is done
     * @param tag
     */
    private void sourceUpdateDone(ArrayList<? extends BaseContact> contactListResults, Object tag, boolean success) {
        synchronized(mLock) {
            mPendingProviders.remove(tag);//remove the provider
            if (!success) {
                loadFailed("Load failed for provider " + tag.toString());
            }
    
            if (mPendingProviders.isEmpty()) {
                //if there's no more pending results, then the contacts are delivered to the listener
                syncContactHash();
                // updateDone receives only the list from the source that finished last. The merged
                // view is in mContactsList.
                updateDone(contactListResults);
            }
        }
    }
    
    @Override
    public void onContactsUpdated(ArrayList<? extends BaseContact> contactListResults, Object tag) {
        HashMap<String, BaseContact> map = mContactLists.get(tag);
        IContactProvider provider = mProviders.get(tag);
        // Updates carrying an unknown tag are ignored.
        if (provider == null || map == null) {
            return;
        }
        synchronized(mLock) {
            for (BaseContact source : contactListResults) {
                String id = source.getId();
                BaseContact dest = map.get(id);
                boolean added = false;
                if (dest == null) {
                    try {
                        // A new contact is built by reflection, which needs a no-argument
                        // constructor on the source's class. If that fails the contact is logged
                        // and skipped.
                        dest = source.getClass().newInstance();
                        added = true;
                    } catch (Exception e) {
                        airGLogger.e(e);
                        continue;//could not create a copy, skip this contact
                    }
                }
                // Existing entries are updated in place, so references already in mContactsList
                // see the new values. The provider's own object is never stored.
                dest.copy(source);
                if (added) {
                    map.put(id, dest);//insert the contact into the list for the sender
                }
            }
        }
        // This also runs when no reload is pending. The pending set is then already empty, so
        // updateDone fires for this update alone. An update from a source whose full load is
        // still pending leaves it pending, so its list is still taken when it arrives.
        synchronized(mLock) {
            if (mPartialReload || !mPendingProviders.contains(tag)) {
                sourceUpdateDone(contactListResults, tag, true);
            }
        }
    }

    @Override
    public void onFailure(final String message, Object tag) {
        // A failed full load flushes the source's data; a failed partial reload keeps it and ends
        // as an update. Either way loadFailed is reported.
        if (mPartialReload)
            sourceUpdateDone(new ArrayList<BaseContact>(), tag, false);
        else
            sourceLoadDone(tag, false);
        airGLogger.e("An error occured in provider %s: %s", tag.toString(), message);
    }

    /**
     * Handle new contact added on the server-side
     */
    @Override
    public void onContactAdded(String id, Object tag) {
        IContactProvider provider = mProviders.get(tag);
        synchronized(mLock) {
            // The provider is called while mLock is held. The contact goes into the source map,
            // the master hash and the list, and the list stays unsorted until the next
            // sync.
            BaseContact contact = provider.reloadContact(id);
            if (contact != null) {
                mContactLists.get(tag).put(id, contact);
                mContactsHash.put(id, contact);
                mContactsList.add(contact);
            }
        }
    }

    @Override
    public void onContactDeleted(String id, Object tag) {
        synchronized(mLock) {
            HashMap<String, BaseContact> map = mContactLists.get(tag);
            map.remove(id);//remove the contact from the recieved list
            //now, remove the record from the cached copy
            mContactsList.remove(mContactsHash.remove(id));
            syncContactHash();
        }
    }

    @Override
    public void onContactBlocked(String contactId, boolean removed, Object tag, String displayName) {
        airGLogger.d("Blocked: %s (%s), Removed: %s", displayName, contactId, removed ? "yes" : "no");
        IContactProvider provider = mProviders.get(tag);
        if (provider != null) {
            // The returned contact is discarded. Only the provider's own state is refreshed here,
            // not the merged list.
            provider.reloadContact(contactId);//refresh the contact
        }
        else {
            airGLogger.w("Provider %s not found", tag.toString());
        }
    }

    @Override
    public void onContactUnblocked(String contactId, Object tag, String displayName) {
        airGLogger.d("Unblocked: %s (%s)", displayName, contactId);
        IContactProvider provider = mProviders.get(tag);
        if (provider != null) {
            provider.reloadContact(contactId);//refresh the contact
        }
        else {
            airGLogger.w("Provider %s not found", tag.toString());
        }
    }

    /**
     * Get the contact by ID
     * @param id The contact id
     * @return contact or null
     */
    @Override
    public BaseContact getContact(String id) {
        // Sources are searched in priority order, so the highest-priority copy is returned, as in
        // mContactsHash after a sync.
        for (int i = 0; i < mTagPriority.length; i++) {
            HashMap<String, BaseContact> map = mContactLists.get(mTagPriority[i]);
            BaseContact contact = map.get(id);
            if (contact != null) {
                return contact;
            }
        }
        return null;
    }

}
