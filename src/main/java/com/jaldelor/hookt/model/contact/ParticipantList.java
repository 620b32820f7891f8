/*
 * Holds a chat's participants as a List whose order lives in a list of user ids, while a map from
 * id to Participant holds the objects and a set records which ids are active. Every mutating path
 * updates all three together, so an id appears at most once and each listed id has a map entry.
 * Participants come in through load, either from a caller's cursor or from a query on the chat id.
 * The list keeps insertion order until sort() reorders it by display name, and the name helpers
 * join display names with the separator for chat titles and logging.
 */
package com.jaldelor.hookt.model.contact;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.provider.ParticipantColumns;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.Queries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/*
 * ParticipantList
 * Keeps participants ordered by user id, with a lookup map and the set of active user ids.
 */
public final class ParticipantList implements List<Participant> {
	
	/**
	 * Placed between names; its length is also what getChatName and getNames cut from the front of
	 * the built string.
	 */
	public static final String PARTICIPANT_NAME_SEPARATOR=", ";
	
	private final Log.Tagged LOG = Log.tag("ParticipantList");
	/**
	 * Placeholder that getChatName shows for a participant without a display name, read from
	 * resources at construction.
	 */
	private String mUnknownUserName;
	/**
	 * User id of the local user; getChatName skips it and load hands it to each Participant.
	 */
	public final String me;
	/**
	 * User id of the chat owner; load builds the owner contact from it and getChatOwner looks it
	 * up in the map.
	 */
	public final String chatOwner;
	
	/**
	 * Orders ids by their participants' display names, ignoring case, with empty names first: ""
	 * against "bob" gives -1, and "Ann" against "bob" is negative. Both ids must already be in
	 * mMap, since the names come from there.
	 */
	private final Comparator<String> mComparator=new Comparator<String>() {
		@Override
		public int compare(final String userId, final String otherId) {
			// we have Strings but we want to compare Participants so look them up in the internal collection
			final Participant one = mMap.get(userId);
			final Participant two = mMap.get(otherId);
			if (TextUtils.isEmpty(one.profile.displayName))
				return TextUtils.isEmpty(two.profile.displayName) ? 0 : -1;
			
			if (TextUtils.isEmpty(two.profile.displayName))
				return 1;
			
			return one.profile.displayName.compareToIgnoreCase(two.profile.displayName);
		}
	};
	
	/**
	 * User ids in list order; every position and index in the List API refers to this list.
	 */
	private final List<String> mList=new ArrayList<String>();
	/**
	 * Ids whose participant was last added as active.
	 */
	private final HashSet<String> mActives=new HashSet<String>();
	/**
	 * Maps each id in mList to its current Participant.
	 */
	private final HashMap<String, Participant> mMap=new HashMap<String, Participant>();
	
	/**
	 * Leaves the list empty; callers fill it with load or add.
	 */
	public ParticipantList(final Context context, final String me, final String chatOwner) {
		this.me=me;
		this.chatOwner=chatOwner;
		mUnknownUserName=context.getString(R.string.deleted_friend);
	}
	
	/**
	 * Fills from a caller-owned cursor, which load leaves open.
	 */
	public ParticipantList(final Context context, final String me, final Cursor cursor, final String chatOwner) {
		this(context, me, chatOwner);
		load(context, cursor);
	}
	
	/**
	 * Resolves the local user and the chat owner itself, then queries the participant rows of
	 * chatId. It throws when there is no local user id and stays empty when the chat has no owner.
	 */
	public ParticipantList(final Context context, final String chatId) {
		this(context, AccountProvider.userId(), Queries.getChatOwner(context.getContentResolver(), chatId));
		if (TextUtils.isEmpty(me))
			throw new IllegalStateException("no self user id");
		if (TextUtils.isEmpty(chatOwner))
			return;
		
		final Cursor cursor = context.getContentResolver().query(ParticipantColumns.CONTENT_URI, new String[] {"user", "is_active"}, "chat=?", new String[] { chatId }, null);
		// The cursor is closed here even when load throws.
		try {
			load(context, cursor);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Replaces the contents with one Participant per cursor row; an empty cursor leaves the list
	 * empty. The owner contact is resolved once before the loop and shared by every row's
	 * Participant.
	 */
	public synchronized void load(final Context context, final Cursor cursor) {
		clear();
		if (cursor.moveToFirst()==false)
			return;
		
		final int idColumn = ProviderUtils.ensureColumn(cursor, "user");
		final int isActiveColumn = ProviderUtils.ensureColumn(cursor, "is_active");
		
		final Contact owner = mMap.containsKey(chatOwner)
				? mMap.get(chatOwner).profile
				: Contact.load(context.getContentResolver(), chatOwner);
		
		do {
			final Participant participant=new Participant(context, cursor, idColumn, isActiveColumn, me, owner);
			// Goes through add, so a repeated user id keeps its first position and takes the later
			// row's data.
			add(participant);
			LOG.d("Added %s", participant);
		} while (cursor.moveToNext());
	}
	
	public boolean isActive(final String userId) {
		return mActives.contains(userId);
	}
	
	@Override
	public String toString() {
		// Example: active Ann and Bob with inactive Cara gives "Ann, Bob(Cara)".
		return getNames(true)+"("+getNames(false)+")";
	}
	
	public Participant getChatOwner() {
		return mMap.get(chatOwner);
	}
	
	/**
	 * Names the chat from active participants other than the local user, in list order. It gives
	 * null when nobody is active and "" when the local user is the only active one. Example:
	 * active Ann, me, Bob builds ", Ann, Bob" and returns "Ann, Bob".
	 */
	public String getChatName() {
		if (mActives.size()==0)
			return null;
		
		final StringBuilder builder = new StringBuilder();
		for (final Participant participant : this) {
			if (participant.isActive) {
				if (me.equals(participant.profile.ID))
					continue;
				
				// fall back to a placeholder name when the display name is missing
				final String name=TextUtils.isEmpty(participant.profile.displayName)?mUnknownUserName:participant.profile.displayName;
				builder.append(PARTICIPANT_NAME_SEPARATOR).append(name);
			}
		}
		
		LOG.d(builder.toString());
		return builder.length()>0 ? builder.substring(PARTICIPANT_NAME_SEPARATOR.length()) : "";
	}
	
	/**
	 * Joins the display names of active ids when active is true, and of inactive ids otherwise, in
	 * list order; membership comes from mActives.
	 */
	public synchronized String getNames(final boolean active) {
		final StringBuilder builder=new StringBuilder();
		for (final String userId : mList) {
			final Participant participant=mMap.get(userId);
			final boolean found=mActives.contains(userId);
			if (active==found)
				builder.append(PARTICIPANT_NAME_SEPARATOR).append(participant.profile.displayName);
		}
		
		return builder.length()>0 ? builder.substring(PARTICIPANT_NAME_SEPARATOR.length()) : "";
	}
	
	/**
	 * The order follows the HashSet, not the list or sort().
	 */
	public synchronized List<Participant> getActives() {
		final List<Participant> list = new ArrayList<Participant>();
		for (final String userId : mActives)
			list.add(mMap.get(userId));
		
		return list;
	}
	
	/**
	 * Reorders only the id list; lookups and active state are untouched, and later adds append
	 * after the sorted ids.
	 */
	public void sort() {
		Collections.sort(mList, mComparator);
	}
	
	public int getActivesCount() {
		return mActives.size();
	}
	
	/**
	 * An id already present is replaced in place, keeping its position, and its active flag is
	 * reset from the new object; a new id is appended. Either way the result is true.
	 */
	@Override
	public synchronized boolean add(final Participant object) {
		// only allow singular mapping of participant id 
		if (mMap.containsKey(object.profile.ID)) {
			mMap.put(object.profile.ID, object);
			if (object.isActive)
				mActives.add(object.profile.ID);
			else
				mActives.remove(object.profile.ID);
		
			return true;
		}
	
		if (mList.add(object.profile.ID)) {
			mMap.put(object.profile.ID, object);
			if (object.isActive)
				mActives.add(object.profile.ID);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * An existing id is moved, and because it is taken out first, index counts positions in the
	 * list without it. Example: ids [a, b, c] with add(0, c) gives [c, a, b].
	 */
	@Override
	public synchronized void add(final int index, final Participant object) {
		// only allow singular mapping of participant id 
		if (mMap.containsKey(object.profile.ID)) {
			mList.remove(object.profile.ID);
			mList.add(index, object.profile.ID);
			mMap.put(object.profile.ID, object);
			if (object.isActive)
				mActives.add(object.profile.ID);
			else
				mActives.remove(object.profile.ID);
			return;
		}
		
		mList.add(index, object.profile.ID);
		mMap.put(object.profile.ID, object);
		if (object.isActive)
			mActives.add(object.profile.ID);

	}
	
	/**
	 * Stops at the first participant that add rejects and returns false; earlier ones stay added.
	 */
	@Override
	public synchronized boolean addAll(final Collection<? extends Participant> list) {
		for (final Participant participant : list) {
			if (add(participant)==false)
				return false;
		}
		
		return true;
	}
	
	@Override
	public synchronized boolean addAll(final int location, final Collection<? extends Participant> collection) {
		throw new UnsupportedOperationException("not supported");
	}
	
	@Override
	public synchronized void clear() {
		mList.clear();
		mMap.clear();
		mActives.clear();
	}
	
	
	/**
	 * Matches by user id only, so a different Participant object with the same id counts as
	 * contained; any non-Participant argument gives false.
	 */
	@Override
	public boolean contains(final Object object) {
		if (object instanceof Participant)
			return mMap.containsKey(((Participant)object).profile.ID);
		
		return false;
	}
	
	/**
	 * Unlike contains, this also accepts raw user id strings, checked against mList.
	 */
	@Override
	public boolean containsAll(final Collection<?> list) {
		for (final Object object : list) {
			if (contains(object)==false && mList.contains(object)==false)
				return false;
		}
		
		return true;
	}
	
	@Override
	public Participant get(final int location) {
		return mMap.get(mList.get(location));
	}
	
	public Participant get(final String userId) {
		return mMap.get(userId);
	}
	
	@Override
	public int indexOf(final Object object) {
		// Accepts either a Participant or a user id string.
		return mList.indexOf(object instanceof Participant ? ((Participant)object).profile.ID : object);
	}
	
	@Override
	public boolean isEmpty() {
		return mList.isEmpty();
	}
	
	@Override
	public Iterator<Participant> iterator() {
		return new ParticipantIterator();
	}
	
	@Override
	public int lastIndexOf(final Object object) {
		return mList.lastIndexOf(object instanceof Participant ? ((Participant)object).profile.ID : object);
	}
	
	@Override
	public ListIterator<Participant> listIterator() {
		return new ParticipantListIterator();
	}
	
	@Override
	public ListIterator<Participant> listIterator(final int location) {
		return new ParticipantListIterator(location);
	}
	
	/**
	 * Removes the id from the list, the map and the active set together.
	 */
	@Override
	public synchronized Participant remove(final int location) {
		final String removed = mList.remove(location);
		if (removed==null)
			return null;
		
		final Participant participant = mMap.remove(removed);
		mActives.remove(removed);
		return participant;
	}
	
	@Override
	public synchronized boolean remove(final Object object) {
		// A Participant is reduced to its user id; any other object is used as the key itself.
		final Object key = object instanceof Participant ? ((Participant)object).profile.ID : object;
		if (mList.remove(key)) {
			mMap.remove(key);
			mActives.remove(key);
			return true;
		}
		
		return false;
	}
	
	@Override
	public synchronized boolean removeAll(final Collection<?> collection) {
		for (final Object object : collection) {
			if (remove(object)==false)
				return false;
		}
		
		return true;
	}
	
	@Override
	public boolean retainAll(final Collection<?> collection) {
		throw new UnsupportedOperationException("not supported");
	}
	
	@Override
	public Participant set(final int location, final Participant object) {
		throw new UnsupportedOperationException("not supported");
	}
	
	@Override
	public int size() {
		return mList.size();
	}
	
	/**
	 * Returns a new list copied from the range, not a view, so changes to it don't reach this
	 * list; bounds are checked by ArrayList.subList.
	 */
	@Override
	public List<Participant> subList(final int start, final int end) {
		final List<Participant> list = new ArrayList<Participant>();
		for (final String userId : mList.subList(start, end))
			list.add(mMap.get(userId));
		
		return list;
	}
	
	@Override
	public Object[] toArray() {
		return subList(0, size()).toArray();
	}
	
	@Override
	public <T> T[] toArray(final T[] array) {
		return subList(0, size()).toArray(array);
	}
	
	/**
	 * Read-only walk over the ids in order that returns the mapped Participants; changing the list
	 * structurally during the walk makes the next call throw ConcurrentModificationException.
	 */
	private class ParticipantIterator implements Iterator<Participant> {
		
		final Iterator<String> iter=mList.iterator();
		
		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}
		
		@Override
		public Participant next() {
			return mMap.get(iter.next());
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException("remove not supported");
		}
	}
	
	/**
	 * Wraps a ListIterator over the ids so that add and remove go through the inner iterator and
	 * keep it valid, while the map and the active set are updated alongside.
	 */
	private class ParticipantListIterator implements ListIterator<Participant> {
		
		final ListIterator<String> inner;
		/**
		 * Participant returned by the latest next or previous; remove uses its id.
		 */
		Participant last;
		
		ParticipantListIterator() {
			inner = mList.listIterator();
		}
		
		ParticipantListIterator(final int index) {
			inner = mList.listIterator(index);
		}
		
		@Override
		public void add(final Participant object) {
			// The outer add only updates an existing id in place and leaves mList alone, so the
			// inner iterator stays valid and its cursor does not move.
			if (mMap.containsKey(object.profile.ID)) {
				ParticipantList.this.add(object);
				return;
			}
			
			inner.add(object.profile.ID);
			mMap.put(object.profile.ID, object);
			if (object.isActive)
				mActives.add(object.profile.ID);
		}
		
		@Override
		public boolean hasNext() {
			return inner.hasNext();
		}
		
		@Override
		public boolean hasPrevious() {
			return inner.hasPrevious();
		}
		
		@Override
		public Participant next() {
			last=mMap.get(inner.next());
			return last;
		}
		
		@Override
		public int nextIndex() {
			return inner.nextIndex();
		}
		
		@Override
		public Participant previous() {
			last=mMap.get(inner.previous());
			return last;
		}
		
		@Override
		public int previousIndex() {
			return inner.previousIndex();
		}
		
		@Override
		public void remove() {
			inner.remove();
			mMap.remove(last.profile.ID);
			mActives.remove(last.profile.ID);
		}
		
		@Override
		public void set(final Participant object) {
			throw new UnsupportedOperationException("No set for you");
		}
	}
}
