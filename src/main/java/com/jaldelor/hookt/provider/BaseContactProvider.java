/*
 * Shared base for contact providers. It keeps a list of handlers and a tag object, and it gives
 * subclasses protected notifier methods that send each event to every registered handler along
 * with the current tag. The edit operations (add, delete, block) throw
 * UnsupportedOperationException unless a subclass overrides them. Incoming messages are reported
 * as not handled by default.
 */
package com.jaldelor.hookt.provider;

import android.content.Context;
import android.os.Bundle;

import com.jaldelor.hookt.model.BaseContact;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;

import java.util.ArrayList;

public abstract class BaseContactProvider implements IContactProvider {
	/**
	 * Handlers are called in the order they were added, and a handler added twice is called twice
	 * for each event.
	 */
	protected ArrayList<IContactListHandler> mHandlers = new ArrayList<IContactListHandler>();
	/**
	 * Passed unchanged as the tag argument of every handler callback. Subclasses set it in their
	 * constructors; after clearTag, later callbacks receive null.
	 */
	protected Object mTag;
	protected Context mContext;
	
    /**
     * A null handler is skipped, so a provider can start with no handlers and get them later
     * through addHandler.
     */
    public BaseContactProvider(Context c, IContactListHandler handler) {
    	mContext = c;
    	if (handler != null) {
    		addHandler(handler);
    	}
    }
	
	@Override
	public void addHandler(IContactListHandler handler) {
		if (handler != null) {
	    	mHandlers.add(handler);
		}
	}
	
	@Override
	public void removeHandler(IContactListHandler handler) {
		// Only the count is checked, not whether the handler is registered, so with one handler
		// left any removal throws.
		if (mHandlers.size() <= 1) {
			throw new IllegalStateException("You have attempted to remove the last IContactListHandler. " +
					"Contact providers need at least one IContactListHandler.");
		}
		
		// ArrayList.remove drops only the first matching entry, so a handler added twice stays
		// registered once.
		mHandlers.remove(handler);
	}

	/**
	 * Each notifier loops over the handlers on the caller's thread, so a handler that throws stops
	 * later handlers from hearing the event.
	 */
	protected void contactAdded(String contactId) {
		for (IContactListHandler h : mHandlers) {
			h.onContactAdded(contactId, mTag);
		}
	}
	
	protected void contactDeleted(String contactId) {
		for (IContactListHandler h : mHandlers) {
			h.onContactDeleted(contactId, mTag);
		}
	}
	
	protected void contactBlocked(String contactId, boolean removed, String displayName) {
		// The block is logged before any handler is notified.
		airGLogger.d("blocked %s (%s)", new Object[]{contactId, displayName});
		for (IContactListHandler h : mHandlers) {
			h.onContactBlocked(contactId, removed, mTag, displayName);
		}
	}
	
	protected void contactUnblocked(String contactId, String displayName) {
		airGLogger.d("unblocked %s (%s)", new Object[]{contactId, displayName});
		for (IContactListHandler h : mHandlers) {
			h.onContactUnblocked(contactId, mTag, displayName);
		}
	}
	
	/**
	 * Subclasses use loadDone for a full list and updateDone for a subset. Both hand the same list
	 * object to every handler.
	 */
	protected void loadDone(ArrayList<? extends BaseContact> data) {
		for (IContactListHandler h : mHandlers) {
			h.onContactListLoaded(data, mTag);
		}
	}

	protected void updateDone(ArrayList<? extends BaseContact> data) {
		for (IContactListHandler h : mHandlers) {
			h.onContactsUpdated(data, mTag);
		}
	}
	
	protected void loadFailed(String reason) {
		for (IContactListHandler h : mHandlers) {
			h.onFailure(reason, mTag);
		}
	}
	
	@Override
	public void addContact(String id, String idKey) {
		throw new UnsupportedOperationException("This provider does not support adding contacts");
	}
	
	@Override
	public void deleteContact(String contactId) {
		throw new UnsupportedOperationException("This provider does not support deleting contacts");		
	}
	
	@Override
	 public void deleteContact(String contactId, boolean andBlock) {			
		throw new UnsupportedOperationException("This provider does not support deleting contacts");		
	}
	
	@Override
	public void blockContact(String contactId) {			
		throw new UnsupportedOperationException("This provider does not support blocking contacts");		
	}

	@Override
	public boolean onIncomingMessage(airGMessage message, Bundle messageData) {
		// default implementation handles no messages
		return false;
	}

	@Override
	public void setTag(Object tag) {
		mTag = tag;
	}
	
	@Override
	public Object getTag() {
		return mTag;
	}
	
	@Override
	public void clearTag() {
		mTag = null;
	}
}
