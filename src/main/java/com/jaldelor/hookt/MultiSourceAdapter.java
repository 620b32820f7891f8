/*
 * Merges contacts from several providers into one list split into sections. For each provider tag
 * it keeps the full list, with excluded IDs dropped, in mProviderLists, and the name-filtered view
 * of it in mSearchResults; syncLists derives the second from the first using the current search
 * pattern. Each section is an optional heading row followed by either its contacts or one
 * placeholder row when it is empty. The constructor registers the adapter with every provider and
 * starts each load. getItem tells headings, placeholders and contacts apart by the type it
 * returns, and getView routes each one to the matching IContactViewHandler method.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiSourceAdapter extends BaseAdapter implements IContactListHandler {

	public interface IContactViewHandler {
		View getHeading(Object tag, View currentView);
		View getContactView(BaseContact contact, View currentView);

		View getEmptyListItemView(View currentView, int providerId);
	}

	private static final BaseContact.ContactComparator mComparator = new BaseContact.ContactComparator();
	private static final BaseContact.ContactIdComparator mIdComparator = new BaseContact.ContactIdComparator();

	private Context mContext = null;
	private boolean mShowHeadings;

	private IContactProvider[] mProviders;
	/**
	 * Both maps are keyed by provider tag; providers that share a tag would share one entry.
	 */
	private HashMap<Object, ArrayList<BaseContact>> mProviderLists;
	private HashMap<Object, ArrayList<BaseContact>> mSearchResults;

	private IContactViewHandler mViewHandler;

	private HashSet<String> mExcludeIds;

	private Pattern mSearchRegex;
	private String mLastFilter;

	public MultiSourceAdapter(Context c, IContactProvider[] providers,
			IContactViewHandler viewHandler, HashSet<String> excludeIds) {
		this(c, providers, viewHandler, excludeIds, true);
	}

	public MultiSourceAdapter(Context c, IContactProvider[] providers,
			IContactViewHandler viewHandler, HashSet<String> excludeIds,
			boolean showHeadings) {
		mContext = c.getApplicationContext();
		mShowHeadings = showHeadings;

		mProviders = new IContactProvider[providers.length];
		mProviderLists = new HashMap<Object, ArrayList<BaseContact>>(
				providers.length);
		mSearchResults = new HashMap<Object, ArrayList<BaseContact>>(
				providers.length);
		mExcludeIds = excludeIds;

		if (excludeIds != null) {
			airGLogger.d("excluding the following IDs:");
			for (String id : mExcludeIds)
				airGLogger.d(id);

			airGLogger.d("done.");
		} else {
			airGLogger.d("not using excludes");
		}
		
		// For each provider the adapter registers itself and creates empty full and filtered lists
		// before starting the load, so the callbacks always find their lists.
		for (int i = 0; i < providers.length; i++) {
			Object tag = providers[i].getTag();

			mProviders[i] = providers[i];
			mProviders[i].addHandler(this);

			ArrayList<BaseContact> list = new ArrayList<BaseContact>();
			mProviderLists.put(tag, list);

			ArrayList<BaseContact> searchList = new ArrayList<BaseContact>();
			mSearchResults.put(tag, searchList);

			mProviders[i].loadContacts();
		}
		mViewHandler = viewHandler;
	}

	/**
	 * The check compares references, so only the same String object, or null twice, skips the
	 * rebuild; an equal but distinct String still rebuilds. A null or empty filter turns searching
	 * off.
	 */
	public void setSearchFilter(String contactFilter) {
		if (mLastFilter == contactFilter) {
			return;
		}

		if (contactFilter == null || contactFilter.length() == 0) {
			mSearchRegex = null;
			airGLogger.d("Search off");
		} else {
			// The text is quoted so it matches literally and case-insensitively anywhere in the
			// full display name.
			mSearchRegex = Pattern.compile("^.*("
					+ Pattern.quote(contactFilter) + ").*$",
					Pattern.CASE_INSENSITIVE);
		}

		for (int i = 0; i < mProviders.length; i++) {
			syncLists(mProviders[i].getTag());
		}
		mLastFilter = contactFilter;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;

		for (int i = 0; i < mProviders.length; i++) {
			ArrayList<BaseContact> list = mSearchResults.get(mProviders[i]
					.getTag());
			int thisCount = list.size();

			if (thisCount == 0)
				thisCount++;

			if (mShowHeadings)
				thisCount++;

			count += thisCount;
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		int sum = 0;

		for (int i = 0; i < mProviders.length; i++) {
			String providerId = (String) mProviders[i].getTag();
			ArrayList<BaseContact> list = mSearchResults.get(providerId);
			int count = list.size();
			int countRemaining = position - sum;

			if (!mShowHeadings)
				countRemaining++;

			if (count == 0)
				sum++;

			if (mShowHeadings && countRemaining == 0)
				return providerId;

			if (count == 0 && countRemaining == 1) {
				airGLogger.d("returned %d", i);
				return i;
			}

			if (countRemaining <= count)
				return list.get(countRemaining - 1);

			sum += count;

			if (mShowHeadings)
				sum++;
		}

		// A position past the last row throws.
		throw new ArrayIndexOutOfBoundsException(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View currentView, ViewGroup parent) {
		Object item = getItem(position);

		// The Integer that marks a placeholder is the provider's array index, and it is passed on
		// as providerId.
		if (item instanceof Integer) {
			int providerId = (Integer) item;
			return mViewHandler.getEmptyListItemView(currentView, providerId);
		}

		if (item instanceof BaseContact)
			return mViewHandler.getContactView((BaseContact) item, currentView);

		return mViewHandler.getHeading(item, currentView);
	}

	/**
	 * Refills the filtered list of one tag from its full list, either copying everything when no
	 * pattern is set or keeping only the matching names, then sorts it. Unknown tags are ignored.
	 */
	private void syncLists(Object tag) {
		ArrayList<BaseContact> list = mProviderLists.get(tag);
		ArrayList<BaseContact> results = mSearchResults.get(tag);

		if (list == null || results == null) {
			return;
		}

		results.clear();

		if (mSearchRegex == null) {
			results.addAll(list);
		} else {
			for (BaseContact contact : list) {
				String displayName = contact
						.getDisplayName(airGConstant.getDefaultDisplayName(mContext));

				Matcher matcher = mSearchRegex.matcher(displayName);
				if (matcher.matches()) {
					results.add(contact);
				}
			}
		}

		Collections.sort(results, mComparator);
	}

	@Override
	public void onContactListLoaded(ArrayList<? extends BaseContact> contacts,
			Object tag) {
		ArrayList<BaseContact> list = mProviderLists.get(tag);
		if (list == null) {
			return;
		}

		list.clear();

		if (mExcludeIds != null && mExcludeIds.size() > 0) {
			for (BaseContact contact : contacts) {
				if (!mExcludeIds.contains(contact.getId())) {
					list.add(contact);
				}
			}
		} else {
			list.addAll(contacts);
		}

		Collections.sort(list, mComparator);

		syncLists(tag);
		notifyDataSetChanged();
	}

	@Override
	public void onContactsUpdated(ArrayList<? extends BaseContact> contacts,
			Object tag) {
		ArrayList<BaseContact> list = mProviderLists.get(tag);
		if (list == null) {
			return;
		}

		boolean useExclusions = mExcludeIds != null && mExcludeIds.size() > 0;

		for (BaseContact updatedContact : contacts) {
			if (useExclusions && mExcludeIds.contains(updatedContact.getId()))
				continue;

			int idx = -1;
			for (int i = 0; i < list.size() && idx < 0; i++) {
				if (mIdComparator.compare(list.get(i), updatedContact) == 0)
					idx = i;
			}
			if (idx < 0) {
				list.add(updatedContact);
				continue;
			}

			BaseContact thisContact = list.get(idx);
			thisContact.copy(updatedContact);
		}

		syncLists(tag);
		notifyDataSetChanged();
	}

	@Override
	public void onFailure(String msg, Object tag) {
		airGLogger.e("Failed to get contacts from %s: %s", tag, msg);
	}

	@Override
	public void onContactAdded(String id, Object tag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onContactDeleted(String id, Object tag) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onContactBlocked(String id, boolean status, Object tag,
			String displayName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onContactUnblocked(String id, Object tag, String displayName) {
		throw new UnsupportedOperationException();
	}
}
