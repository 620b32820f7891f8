package com.jaldelor.hookt;

import android.content.Context;
import android.os.Bundle;

import com.jaldelor.hookt.util.airGMessage;

import java.util.ArrayList;

/**
 * This fans provider events out to every registered handler, passing the current tag with each
 * one.
 */
public abstract class BaseContactProvider implements IContactProvider {
    protected ArrayList<IContactListHandler> mHandlers = new ArrayList<IContactListHandler>();
    protected Context mContext;
    protected Object mTag;

    /**
     * Create a new BaseContactProvider with the given context and
     * IContactListHandler.
     *
     * @param ctx     the context
     * @param handler the {@link IContactListHandler}
     */
    public BaseContactProvider(Context ctx, IContactListHandler handler) {
        mContext = ctx;
        // A null handler is skipped, so a provider can start with no handlers at all.
        if (handler != null) {
            addHandler(handler);
        }
    }

    /**
     * Adds an {@link IContactListHandler} to {@link #mHandlers}
     */
    public void addHandler(IContactListHandler handler) {
        if (handler != null) {
            // Duplicates are not checked, so a handler added twice is notified twice.
            mHandlers.add(handler);
        }
    }

    /**
     * Removes an {@link IContactListHandler} from {@link #mHandlers}.
     * @throws IllegalStateException if this is the last
     * {@link IContactListHandler}.
     */
    public void removeHandler(IContactListHandler handler) {
        // This throws whenever one or no handler remains, even if the given handler was never
        // registered. Only the first occurrence is removed.
        if (mHandlers.size() <= 1) {
            throw new IllegalStateException("You have attempted to remove " +
                "the last IContactListHandler. Contact providers need at " +
                "least one IContactListHandler.");
        }
        mHandlers.remove(handler);
    }

    /**
     * Handles contact addition by calling the
     * {@link IContactListHandler#onContactAdded(String, Object)} method of
     * all {@link IContactListHandler}s assigned to this
     * {@link IContactProvider}.
     *
     * @param contactId the contact ID
     */
    protected void contactAdded(String contactId) {
        // The notify loops iterate mHandlers directly. A handler that adds or removes handlers
        // from inside its callback gets a ConcurrentModificationException.
        for (IContactListHandler h : mHandlers) {
            h.onContactAdded(contactId, mTag);
        }
    }

    /**
     * Handles contact deletion by calling the
     * {@link IContactListHandler#onContactDeleted(String, Object)} method of
     * all {@link IContactListHandler}s assigned to this
     * {@link IContactProvider}.
     *
     * @param contactId the contact ID
     */
    protected void contactDeleted(String contactId) {
        for (IContactListHandler h : mHandlers) {
            h.onContactDeleted(contactId, mTag);
        }
    }

    protected void contactBlocked(String contactId, boolean inOspOnly, String displayName) {
        for (IContactListHandler h : mHandlers) {
            h.onContactBlocked(contactId, inOspOnly, mTag, displayName);
        }
    }

    protected void contactUnblocked(String contactId, String displayName) {
        for (IContactListHandler h : mHandlers) {
            h.onContactUnblocked(contactId, mTag, displayName);
        }
    }

    protected void loadDone(ArrayList<? extends BaseContact> list) {
        for (IContactListHandler h : mHandlers) {
            h.onContactListLoaded(list, mTag);
        }
    }

    protected void updateDone(ArrayList<? extends BaseContact> list) {
        for (IContactListHandler h : mHandlers) {
            h.onContactsUpdated(list, mTag);
        }
    }

    protected void loadFailed(String reason) {
        for (IContactListHandler h : mHandlers) {
            h.onFailure(reason, mTag);
        }
    }

    // ====================================================================
    // ===================                                ===================
    // ===================    interface implementations   ===================
    // ===================                                ===================
    // ===================      for this base class       ===================
    // ===================                                ===================
    // ====================================================================

    public void addContact(String displayName, String id) {
        // These default operations throw. Subclasses override the ones they support.
        throw new UnsupportedOperationException("This provider does not "
            + "support adding contacts");
    }

    public void blockContact(String contactId) {
        throw new UnsupportedOperationException("This provider does not "
            + "support blocking contacts");
    }

    public void deleteContact(String contactId) {
        throw new UnsupportedOperationException("This provider does not "
            + "support deleting contacts");
    }

    public void deleteContact(String contactId, boolean fromHookup) {
        throw new UnsupportedOperationException("This provider does not "
            + "support deleting contacts");
    }

    public boolean onIncomingMessage(airGMessage msg, Bundle b) {
        // Returns false, so the message counts as not handled by this provider.
        return false;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void clearTag() {
        mTag = null;
    }
}
