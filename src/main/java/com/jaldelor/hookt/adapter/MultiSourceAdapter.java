package com.jaldelor.hookt.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.model.BaseContact;
import com.jaldelor.hookt.provider.IContactListHandler;
import com.jaldelor.hookt.provider.IContactProvider;
import com.jaldelor.hookt.util.airGLogger;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data adapter for the contacts selection list.
 * 
 *
 */
public class MultiSourceAdapter extends BaseAdapter implements IContactListHandler
{
	/**
	 * Item view handler
	 */
	public interface IContactViewHandler
	{
		View getContactView(BaseContact contact, View convertView);
		
		View getEmptyListItemView(View convertView, int idx);

		View getHeading(Object tag, View convertView);
		
		View getExtra(int idx, View convertView);
	}
	
	/**
	 * The kind of row decides which view handler method builds it.
	 */
	private enum ItemType { HEADING, CONTACT, EXTRA };
	
	/**
	 * Class used to identify the item in the adapter and know what kind of
	 * thing it is.
	 */
	public class ItemData
	{
		private ItemType type;
		private Object data;
		
		/**
		 * Private constructor to ensure this is called only internally.
		 * 
		 * @param type Type of item
		 * @param data Data for item
		 */
		private ItemData( ItemType type, Object data )
		{
			this.type = type;
			this.data = data;
		}
		
		/**
		 * Returns the data for the item.
		 * @return the item's data
		 */
		public Object getData()
		{
			return data;
		}
	}
	
	/**
	 * Sorting comparator for sorting the list of contacts so they are easier 
	 * to manage.
	 * 
	 */
	private static final BaseContact.ContactComparator mComparator = new BaseContact.ContactComparator();
	
	/**
	 * Sorting comparator for quick filtering of duplicate contacts.
	 */
	private static final BaseContact.ContactIdComparator mIdComparator = new BaseContact.ContactIdComparator();
	
	/**
	 * The application context
	 */
	private Context mContext = null;
	
	/**
	 * Information about the associated list providers
	 */
	private IContactProvider[] mProviders;

	// store lists of contacts for display and search results
 	private HashMap<Object, ArrayList<BaseContact>> mProviderLists;
 	/**
 	 * Both maps are keyed by provider tag. mProviderLists holds each provider's full list after
 	 * exclusions, and mSearchResults holds the filtered, sorted list that is actually displayed.
 	 */
 	private HashMap<Object, ArrayList<BaseContact>> mSearchResults;
 	
 	/**
 	 * Headings will be shown if this is true
 	 */
 	private boolean mShowHeadings;
 	
 	/**
 	 * Which data providers should show data. This is checked when doing the real get count.
 	 */
 	private boolean[] mShowProviderData;
	
 	/**
 	 * This points to additional amount of data to reserve
 	 */
 	private HashMap<Object, Integer> mExtrasCount;
 	
 	/**
 	 * Handles view generation
 	 */
 	private IContactViewHandler mViewHandler;
	
 	/**
 	 * If this is defined, excludes all matching contacts based on the ID of the contact
 	 */
 	private HashSet<String> mExcludeIds;

 	/**
 	 * Last applied search filter
 	 */
	private String mLastFilter;

	/**
	 * Null means no filter, and syncLists then copies every contact.
	 */
	private Pattern mSearchRegex;
	
	/**
	 * Constructor.
	 * 
	 * @param c Application context
	 * @param providers Contact providers to get data from
	 * @param extrasCount The count of extras we need for use by the view data, one per provider. Can be NULL to signify no extras needed.
	 * @param handler View handler
	 * @param excludeIds List of IDs to exclude based on the contact.getId()
	 * @param useHeadings Whether headings are shown
	 */
	public MultiSourceAdapter(Context c, IContactProvider[] providers, int[] extrasCount, IContactViewHandler handler, HashSet<String> excludeIds,
							  boolean useHeadings)
	{
		mContext = c.getApplicationContext();
		
		mShowHeadings = useHeadings;
		
		mProviders = new IContactProvider[providers.length];
		mShowProviderData = new boolean[providers.length];
		
		// When given, extrasCount must hold exactly one entry per provider, in provider order.
		if(extrasCount != null && extrasCount.length != providers.length) throw new InvalidParameterException("extras count doesn't match providers count");
		
		mProviderLists = new HashMap<Object, ArrayList<BaseContact>>(providers.length);
		mSearchResults = new HashMap<Object, ArrayList<BaseContact>>(providers.length);
		mExtrasCount = new HashMap<Object, Integer>();
		
		mExcludeIds = excludeIds;
		
		if(excludeIds != null)
		{
			airGLogger.d("excluding the following IDs:");
			for(String id : mExcludeIds) airGLogger.d(id);
			airGLogger.d("done.");
		}
		else
		{
			airGLogger.d("not using excludes");
		}
		
		// Both lists for a tag are put in the maps before loadContacts(), because
		// onContactListLoaded ignores tags without a list. Providers with equal tags share one map
		// entry.
		for(int i = 0; i < providers.length; i++) {
			// Initialize the contact lists as empty
			Object tag = providers[i].getTag();
			
			mProviders[i] = providers[i];
			mProviders[i].addHandler(this);
			mShowProviderData[i] = true;
			ArrayList<BaseContact> providerList = new ArrayList<BaseContact>();
			mProviderLists.put(tag, providerList);
			ArrayList<BaseContact> providerSearchResultsList = new ArrayList<BaseContact>();
			mSearchResults.put(tag, providerSearchResultsList);
			mProviders[i].loadContacts();
			mExtrasCount.put(tag, (extrasCount == null ? 0 : extrasCount[i]));
		}

		mViewHandler = handler;
	}
	
	/**
	 * Constructor with headings and no extras.
	 * @param c
	 * @param providers
	 * @param handler
	 * @param excludes List of IDs to exclude based on the contact.getId()
	 */
	public MultiSourceAdapter(Context c, IContactProvider[] providers, IContactViewHandler handler, HashSet<String> excludes)
	{
		this(c,providers,handler,excludes,true);
	}
	
	/**
	 * Constructor without extras, headings optional
	 * @param c
	 * @param providers
	 * @param handler
	 * @param excludes List of IDs to exclude based on the contact.getId()
	 * @param useHeadings
	 */
	public MultiSourceAdapter(Context c, IContactProvider[] providers, IContactViewHandler handler, HashSet<String> excludes, boolean useHeadings)
	{
		this(c,providers,null,handler,excludes,useHeadings);
	}
	
	public void setSearchFilter(String regex) {
		// This is a reference comparison. Only the same String object (or null twice) skips the
		// rebuild; an equal string from another object still re-filters.
		if(mLastFilter == regex) return;
		
		// Null or empty text clears the filter. Otherwise the text is quoted, so regex characters
		// match literally, case-insensitively, anywhere in the display name.
		if(regex == null || regex.length() == 0) {
			mSearchRegex = null;
			airGLogger.d("Search off");
		} else {		
			// Matches on any entry that contains this text anywhere
			mSearchRegex = Pattern.compile("^.*(" + Pattern.quote(regex) + ").*$", Pattern.CASE_INSENSITIVE);
		}
		
		// Every provider's filtered list is rebuilt before the single notifyDataSetChanged().
		for(int i = 0; i < mProviders.length; i++)
			syncLists(mProviders[i].getTag());
		
		mLastFilter = regex;
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the correct count for all the elements displayd in the list, with data type and headings.
	 * 
	 */
	@Override
	public int getCount() 
	{
	    // Each provider adds its heading (if shown), its filtered contacts (if the provider is
	    // shown) and its extras. Example: headings on, providers with 3 and 0 contacts and 1 and 0
	    // extras give (1+3+1) + (1+0+0) = 6.
	    int total = 0;
	    
		for (int i=0; i < mProviders.length; i++) {
			int subtotal = 0;
			Object tag = mProviders[i].getTag();
			
			// A hidden provider still contributes its heading and its extras.
			if(mShowProviderData[i]) subtotal = mSearchResults.get(tag).size();
			if(mShowHeadings) subtotal++;
			
			subtotal += mExtrasCount.get(tag);
			
			total += subtotal;
		}

        return total;
	}

	/**
	 * Returns filtered contacts only, with no heading or extras. An unknown tag gives 0.
	 */
	public int getCount(Object tag) {
		// Only return non-heading data
	    ArrayList<BaseContact> list = mSearchResults.get(tag);
	    
	    if(list == null) return 0;
	    
	    return list.size();
	}
	
	/**
	 * Accounts for the view type when returning data.
	 */
    @Override
    public Object getItem(int idx) 
    {
    	// Each provider occupies one block: heading, contacts, extras. Example with headings on, 3
    	// contacts and 1 extra: idx 0 is the heading, 1-3 are contacts 0-2, 4 is extra 1 (4 - 3),
    	// and the next provider starts at 5.
    	ItemData returnData = null;
    	
    	int headingIdx = 0;
        if(mShowHeadings) headingIdx = 1;
    	    	
    	int countMin = 0;
    	int countMax = 0;
    	Object tag;
    	
    	// TODO make this iterate over both the provider list and the extras count at the same time, based on the tag
    	for(int i = 0; i < mProviders.length; i++) {
    		// This checks the position as long as the position is in range of this provider
    		int idxAdj = idx - countMin;
    		if(idxAdj < 0) throw new IllegalStateException("Passed item in list");
    		
    		tag = mProviders[i].getTag();
    		if(mShowHeadings && idxAdj == 0) {
    			// heading
    			returnData = new ItemData(ItemType.HEADING, tag);
    			break;
    		}

    		// contact
    		int shown = mShowProviderData[i] ? mSearchResults.get(tag).size() : 0;
    		countMax = headingIdx + shown;
    		if(idxAdj < countMax) {
    			returnData = new ItemData(ItemType.CONTACT, mSearchResults.get(tag).get(idxAdj - headingIdx));
    			break;
    		}
    		
    		// extra data
    		countMax = headingIdx + shown + mExtrasCount.get(tag);
    		if(idxAdj < countMax) {
    			returnData = new ItemData(ItemType.EXTRA, idxAdj - shown);
    			break;
    		}
    		
    		// Skip past this provider's whole block to the start of the next one.
    		countMin += headingIdx + shown + mExtrasCount.get(tag);    		
    	}
    	
    	if(returnData == null)
    	{
    		// idx lies past the last provider's block.
    		throw new ArrayIndexOutOfBoundsException(idx);
    	}
    		
        return returnData;
    }

    @Override
    public long getItemId(int position) 
    {
        return position;
    }
    
    /**
     * Handles contact data locations and can get correct view.
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parentView) 
    {
    	View returnView = null;
      	
    	ItemData entryData = (ItemData) getItem(index);
    	
    	// Data is the provider tag for HEADING, a BaseContact for CONTACT and an Integer index for
    	// EXTRA.
    	switch(entryData.type) {
    	case HEADING:
    		returnView = mViewHandler.getHeading(entryData.data, convertView);
    		break;
    	case CONTACT:
    		returnView = mViewHandler.getContactView((BaseContact) entryData.data, convertView);
    		break;
    	case EXTRA:
    		returnView = mViewHandler.getExtra((Integer) entryData.data, convertView);
    		break;
    	}

		return returnView;
    }
    
    /**
	 * Syncs the array of contacts and the array modified by the search
	 */
	private void syncLists(Object tag)
	{
		// Gets the contacts, if they exist
		ArrayList<BaseContact> contacts = mProviderLists.get(tag);
		ArrayList<BaseContact> searchResults = mSearchResults.get(tag);
		
		// Tags not registered in the constructor are ignored.
		if(contacts == null || searchResults == null) return;
		
		searchResults.clear();
		
		if (mSearchRegex == null)
		{
			// Default to the list being the search results
			searchResults.addAll(contacts);
		}
		else 
		{
			for (BaseContact contact: contacts) 
			{	
				// Contact display name
	            Matcher m = mSearchRegex.matcher(contact.getDisplayName(airGConstant.getDefaultDisplayName(mContext)));
		            
	            if (m.matches())
				{
	            	searchResults.add(contact);
				}
			}
		}
		
		// Only the filtered copy is sorted here. The order shown always comes from mComparator.
		Collections.sort(searchResults, mComparator); 
	}
	
    /**
	 * Loads the list and syncs it to the supplemental search list
	 * 
	 */
	@Override
	public void onContactListLoaded(ArrayList<? extends BaseContact> contactList, Object tag)
	{
		// Gets the contacts, if they exist
		ArrayList<BaseContact> providerList = mProviderLists.get(tag);
		if(providerList != null) {
			providerList.clear();
				
			// Exclusions match on contact getId(). An empty set behaves like no set.
			boolean excludesDefined = (mExcludeIds != null && mExcludeIds.size() > 0);
			
			if(excludesDefined) {
				for(BaseContact bcDataItem : contactList) {
					if(!mExcludeIds.contains(bcDataItem.getId())) providerList.add(bcDataItem);
				}
			} else {
				providerList.addAll(contactList);
			}
	
			// The full list is sorted before it is copied into the filtered list.
			Collections.sort(providerList, mComparator);
			syncLists(tag);
			
			notifyDataSetChanged();
		}
	}

	/**
	 * Syncs the list starting with the main list of displayable data, then syncing to the search results
	 * 
	 */
	@Override
	public void onContactsUpdated(ArrayList<? extends BaseContact> results, Object tag) {
		// Gets the contacts, if they exist
		ArrayList<BaseContact> list = mProviderLists.get(tag);
		if(list != null) {
			boolean excludesDefined = (mExcludeIds != null && mExcludeIds.size() > 0);
			
			// Updates merge by id. Matching entries are overwritten in place through copy(), and
			// unknown ids are appended. Nothing is removed here.
			for (BaseContact c : results) {
				if(excludesDefined && mExcludeIds.contains(c.getId())) continue;
				
	            boolean found = false;
	            
	            for (BaseContact c2 : list) {
	                // Every entry with the same id is updated, not just the first one.
	                if (c.getId().equals(c2.getId())) {
	                    c2.copy(c);
	                    found = true;
	                }
	            }
	            
	            if (!found) {
	                list.add(c);
	            }
	        }
	         
			syncLists(tag);
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Logs failures.
	 */
	@Override
	public void onFailure(String message, Object tag) {
		// The lists keep their previous contents, and nothing is refreshed.
		airGLogger.e("Failed to get contacts from %s: %s", tag, message);
	}

	/**
	 * Reloads contacts so we don't have to manage the lists here
	 */
	@Override
	public void onContactAdded(String contactId, Object tag) {
		for(int i = 0; i < mProviders.length; i++) {
			// The reload's result comes back through onContactListLoaded, which rebuilds the
			// lists.
			if(mProviders[i].getTag().equals(tag)) mProviders[i].reloadContacts();
		}
	}
	
	/**
	 * Reloads contacts so we don't have to manage the lists here
	 */
	@Override
	public void onContactDeleted(String contactId, Object tag) {
        for(int i = 0; i < mProviders.length; i++) {
			if(mProviders[i].getTag().equals(tag)) mProviders[i].reloadContacts();
		}
    }

	@Override
    public void onContactBlocked(String contactId, boolean removed, Object tag, String displayName) {
        for(int i = 0; i < mProviders.length; i++) {
			if(mProviders[i].getTag().equals(tag)) {
				// A removed contact triggers a full reload. Otherwise only that contact is
				// refreshed.
				if(removed) {
					mProviders[i].reloadContacts();
				} else {
					mProviders[i].reloadContact(contactId);
				}
			}
		}
    }

    @Override
    public void onContactUnblocked(String contactId, Object tag, String displayName)
    {    	
        for(int i = 0; i < mProviders.length; i++) {
			if(mProviders[i].getTag().equals(tag)) mProviders[i].reloadContact(contactId);
		}
    }
    
    /**
     * Set whether a provider's data is shown
     * @param preferenceId index of the provider
     * @param enabled Whether or not it should show up
     */
    public void setShowProvider(int preferenceId, boolean enabled)
    {
    	// preferenceId is an index into the provider array. This does not refresh the list;
    	// notifyDataSetChanged() is needed for the change to show.
    	mShowProviderData[preferenceId] = enabled;
    }
}
