/*
 * Merges contacts from several IContactProvider sources into one sorted list, keeping a separate
 * id-to-contact map for each source tag. A full or partial reload marks every tag pending and
 * starts one thread per source. Each source reports back through the IContactListHandler callbacks
 * on this object. When the last pending tag reports, the per-source maps are merged into
 * mContactsHash, the merged list is re-sorted, and loadDone or updateDone is raised. When two
 * sources hold the same id, the one earlier in the constructor array wins, and all shared state is
 * guarded by mLock.
 */
package com.jaldelor.hookt;

import android.content.Context;

import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class MultiSourceContactProvider extends BaseContactProvider implements IContactProvider, IContactListHandler {
    /**
     * Static, so one lock is shared by every instance of this class, not just this object.
     */
    protected static final Object mLock = new Object();

    /**
     * Per-source id-to-contact maps keyed by provider tag; the merged hash and list hold the same
     * BaseContact references.
     */
    protected HashMap<Object, HashMap<String, BaseContact>> mContactLists;
    protected HashMap<String, BaseContact> mContactsHash;
    protected ArrayList<BaseContact> mContactsList;

    protected HashMap<Object, IContactProvider> mProviders;
    /**
     * Tags in constructor-array order; index 0 has the highest priority for merging and lookups.
     */
    protected Object []mTagPriority;
    /**
     * Tags whose load or reload has been started but not yet reported; while non-empty, new
     * loadContacts and reloadContacts(ids) calls return at once.
     */
    protected HashSet<Object> mPendingProviders;
    /**
     * True after reloadContacts(ids) and false after loadContacts; it decides whether a failure
     * finishes as an update or as a load.
     */
    private boolean mPartialReload;

    public MultiSourceContactProvider(Context c, IContactProvider []contactProviders, IContactListHandler contactListListener) {
        super(c, contactListListener);

        mTag = MultiSourceContactProvider.class.getName();

        mContactLists = new HashMap<>();
        mTagPriority = new Object[contactProviders.length];
        mContactsHash = new HashMap<>();
        mContactsList = new ArrayList<>();

        mProviders = new HashMap<>();
        mPendingProviders = new HashSet<>();

        // Registering this object as handler on each provider routes their results into the
        // callbacks below. If two providers report equal tags, the later one replaces the earlier
        // in mProviders and mContactLists, while the tag appears twice in mTagPriority.
        for(int i = 0; i < contactProviders.length; ++i) {
            Object tag = contactProviders[i].getTag();
            IContactProvider provider = contactProviders[i];
            provider.addHandler(this);

            mTagPriority[i] = tag;
            HashMap<String, BaseContact> contactList = new HashMap<>();
            mContactLists.put(tag, contactList);
            mProviders.put(tag, contactProviders[i]);
            airGLogger.i("added %s", mTagPriority[i].toString());
        }
    }

    public int getProviderCount() {
        return mProviders.size();
    }

    public int getCount() {
        int total = 0;
        // Sums per-source map sizes, so an id held by two sources counts twice and the merged
        // mContactsList can be smaller; an unknown tag counts 0.
        for(int i = 0; i < mTagPriority.length; ++i) {
            total += getCount(mTagPriority[i]);
        }
        return total;
    }

    public int getCount(Object tag) {
        HashMap<String, BaseContact> contactList = mContactLists.get(tag);
        return (contactList == null) ? 0 : contactList.size();
    }

    @Override
    public IContactProvider.ContactSource getDataSource() {
        return IContactProvider.ContactSource.Other;
    }

    @Override
    public void loadContacts() {
        synchronized(mLock) {
            // disregard all this if we are already reloading
            if(!mPendingProviders.isEmpty())
                return;

            // Only the merged views are cleared; per-source maps keep their old contents until
            // each source reports and replaces them.
            mContactsList.clear();
            mContactsHash.clear();
            mPartialReload = false;

            mPendingProviders.clear();
            // Worker threads may finish at once, but their callbacks block on mLock until this
            // method returns, so the pending set is complete before any tag is removed from it.
            for(int i = 0; i < mTagPriority.length; ++i) {
                mPendingProviders.add(mTagPriority[i]);
                IContactProvider provider = mProviders.get(mTagPriority[i]);
                loadProviderContacts(provider, null);
            }

            // Every tag was just added, so the set can be empty here only when there are no
            // providers.
            if(mPendingProviders.isEmpty()) {
                // then this is an edge case where none of the providers
                // are loading anything
                loadDone(mContactsList);
            }
        }
    }

    // loads the given provider on its own thread, named after the provider tag
    private void loadProviderContacts(final IContactProvider p, final String []ids) {
        // Each call starts an unjoined thread and returns at once. A null ids array selects a full
        // load; otherwise reloadContacts gets the given ids, which may be an empty array.
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                if(ids == null)
                    p.loadContacts();
                else
                    p.reloadContacts(ids);
            }
        });
        loader.setName(p.getTag().toString());
        loader.start();
    }

    @Override
    public void reloadContacts() {
        loadContacts();
    }

    @Override
    public boolean isContactBlocked(String contactId) {
        return false;
    }

    @Override
    public BaseContact reloadContact(String id) {
        // Asks each provider synchronously, in priority order, on the calling thread and without
        // mLock, and returns the first non-null contact.
        for(int i = 0; i < mTagPriority.length; ++i) {
            IContactProvider provider = mProviders.get(mTagPriority[i]);
            BaseContact contact = provider.reloadContact(id);

            if(contact != null) {
                // return the first match
                return contact;
            }
        }

        return null;
    }

    public BaseContact reloadContact(String id, Object tag) {
        IContactProvider provider = mProviders.get(tag);
        // An unknown tag gives null rather than an exception.
        return (provider == null) ? null : provider.reloadContact(id);
    }

    @Override
    public void reloadContacts(String[] ids) {
        synchronized(mLock) {
            // disregard all this if we are already reloading
            if (!mPendingProviders.isEmpty())
                return;

            mPartialReload = true;
            ArrayList<String>[] providerIds = new ArrayList[mTagPriority.length];
            for (int i = 0; i < mTagPriority.length; ++i)
                providerIds[i] = new ArrayList<>();

            // Routes each id to every source whose map already holds it. With ids {"1","2"}, where
            // A holds "1" and B holds "1" and "2", A gets ["1"] and B gets ["1","2"]; an id no
            // source holds goes to none.
            for (int id = 0; id < ids.length; ++id) {
                for (int provider = 0; provider < mTagPriority.length; ++provider) {
                    HashMap<String, BaseContact> contactList = mContactLists.get(mTagPriority[provider]);

                    if (contactList.containsKey(ids[id])) {
                          // then we need to load this only for this provider
                        providerIds[provider].add(ids[id]);
                    }
                }
            }

            // Every source is marked pending and started, even with an empty id array, so each
            // must report before updateDone fires.
            for (int i = 0; i < mTagPriority.length; ++i) {
                mPendingProviders.add(mTagPriority[i]);
                IContactProvider provider = mProviders.get(mTagPriority[i]);

                String []idsToLoad = new String[providerIds[i].size()];
                loadProviderContacts(provider, providerIds[i].toArray(idsToLoad));
            }
        }
    }

    /**
     * Rebuilds mContactsList from mContactsHash and sorts it with BaseContact.ContactComparator.
     */
    protected void syncContactHash() {
        synchronized(mLock) {
            // contactList's Collection should stay in sync with mContactsList
            // since we share BaseContact references
            for (int i = mTagPriority.length - 1; i >= 0; --i) {
                // Tags are merged in reverse priority order, so when two providers hold the same id,
                // the earlier one wins. With tags A then B both holding "7", mContactsHash ends with
                // A's contact. Ids that no provider holds any more stay in mContactsHash, because only
                // loadContacts clears it.
                HashMap<String, BaseContact> contactList = mContactLists.get(mTagPriority[i]);
                mContactsHash.putAll(contactList);
            }

            mContactsList.clear();
            mContactsList.addAll(mContactsHash.values());
            Collections.sort(mContactsList, new BaseContact.ContactComparator());
        }
    }

    @Override
    public void onContactListLoaded(ArrayList<? extends BaseContact> data, Object tag) {
        synchronized(mLock) {
            // Reports for tags that are not pending are ignored, so a load result arriving outside
            // a reload changes nothing.
            if(mPendingProviders.contains(tag)) {
                HashMap<String, BaseContact> contactList = mContactLists.get(tag);
                // clear the the stored hash for this provider of contacts
                contactList.clear();

                for (BaseContact contact : data) {
                    String id = contact.getId();
                    contactList.put(id, contact);
                }

                sourceLoadDone(tag, true);
            }
        }
    }

    private void sourceLoadDone(Object tag, boolean success) {
        synchronized(mLock) {
            mPendingProviders.remove(tag);

            if(!success) {
                // On failure the source's ids are dropped from the merged hash and its map is
                // emptied, so its contacts are gone after the merge below.
                HashMap<String, BaseContact> contactList = mContactLists.get(tag);
                // clear the the stored hash for this provider of contacts
                mContactsHash.keySet().removeAll(contactList.keySet());
                contactList.clear();

                loadFailed("Load failed for provider source " + tag.toString());
            }

            // Only the last source to report triggers the merge and loadDone.
            if(mPendingProviders.isEmpty()) {
                syncContactHash();
                loadDone(mContactsList);
            }
        }
    }

    private void sourceUpdateDone(ArrayList<? extends BaseContact> data, Object tag, boolean success) {
        synchronized (mLock) {
            // Removing a tag that is not pending is harmless, so updates outside a reload go
            // straight to the empty check.
            mPendingProviders.remove(tag);
            // Unlike sourceLoadDone, a failure here keeps this source's contacts.
            if (!success)
                loadFailed("Load failed for provider " + tag.toString());

            if (mPendingProviders.isEmpty()) {
                syncContactHash();

                // Only the data of the callback that emptied the pending set is passed on.
                updateDone(data);
            }
        }
    }

    @Override
    public void onContactsUpdated(ArrayList<? extends BaseContact> data, Object tag) {
        // Unknown tags are dropped before the lock is taken.
        HashMap<String, BaseContact> contactList = mContactLists.get(tag);
        IContactProvider provider = mProviders.get(tag);
        if(provider == null || contactList == null)
            return;

        synchronized(mLock) {
            for(BaseContact contact : data) {
                String id = contact.getId();
                boolean newObject = false;

                BaseContact updated = contactList.get(id);

                // A new id gets a fresh instance of the incoming contact's class through its
                // no-argument constructor; if that fails, the error is logged and the contact is
                // skipped.
                if(updated == null) {
                    try {
                        updated = contact.getClass().newInstance();
                        newObject = true;
                    } catch(Exception ex) {
                        airGLogger.e(ex);
                        continue;
                    }
                }

                // copy elements into the item in our list
                // so the references will not change
                updated.copy(contact);

                if(newObject)
                    contactList.put(id, updated);
            }
        }

        // This runs for every update except one from a provider whose full load is still pending.
        // updateDone fires only when no provider remains pending.
        synchronized(mLock) {
            if(mPartialReload || !mPendingProviders.contains(tag))
                sourceUpdateDone(data, tag, true);
        }
    }

    @Override
    public void onFailure(String message, Object tag) {
        // A failed partial reload keeps the source's contacts and ends as an update.
        if (mPartialReload)
            sourceUpdateDone(new ArrayList<BaseContact>(), tag, false);
        else
            sourceLoadDone(tag, false);

        airGLogger.e("An error occured in provider %s: %s", tag.toString(), message);
    }

    @Override
    public void onContactAdded(String id, Object tag) {
        IContactProvider provider = mProviders.get(tag);

        synchronized(mLock) {
            // The provider is queried synchronously while mLock is held; a null result leaves
            // everything unchanged.
            BaseContact contact = provider.reloadContact(id);
            if(contact == null)
                return;

            mContactLists.get(tag).put(id, contact);
            mContactsHash.put(id, contact);
            mContactsList.add(contact);
            // The merge re-sorts the list, and if a higher-priority source already holds this id,
            // that source's contact replaces this one in the hash.
            syncContactHash();
        }
    }

    @Override
    public void onContactDeleted(String id, Object tag) {
        synchronized(mLock) {
            HashMap<String, BaseContact> contactList = mContactLists.get(tag);

            // If another source still holds this id, syncContactHash puts that source's contact
            // back into the merged hash and list.
            contactList.remove(id);

            // remove from both the hash and the list
            mContactsList.remove(mContactsHash.remove(id));

            // rebuild the merged contact list after the removal
            syncContactHash();
        }
    }

    @Override
    public void onContactBlocked(String id, boolean blocked, Object tag, String fakeName) {
    }

    @Override
    public void onContactUnblocked(String id, Object tag, String fakeName) {
    }

    @Override
    public BaseContact getContact(String id) {
        // Looks up the per-source maps in priority order, matching the winner chosen by
        // syncContactHash; null if no source holds the id.
        for(int i = 0; i < mTagPriority.length; ++i) {
            HashMap<String, BaseContact> contactList = mContactLists.get(mTagPriority[i]);
            BaseContact contact = contactList.get(id);

            if(contact != null)
                return contact;
        }

        return null;
    }
}
