/*
 * Shows a searchable, alphabetized list of contacts, with clicks on contacts passed to a subclass.
 * onCreate sets the layout, lets the subclass fill mContactDataList and mContactDataHash (usually
 * through loadImContacts), wires the search field, creates an empty result list, and then runs an
 * empty filter so every named contact is shown. Each change of search text rebuilds mSearchResults
 * from mContactDataList, can insert one-letter separator rows, and records each contact's row in
 * mContactPositions. mContactDataList, mContactDataHash and mSearchResults hold the same HashMap
 * objects, so an edit to one entry shows in all three. A profile-updated message rewrites display
 * names and then reloads the data.
 */
package com.jaldelor.hookt;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.jaldelor.hookt.activity.BaseListActivity;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The base class for an activity to view a list of contacts for the purposes of viewing a contact's info,
 * taking some action on a contact, or selecting one or more contacts for some action.
 *
 */
public abstract class BaseContactList extends BaseListActivity implements OnScrollListener {
    /**
     * A click is ignored when this key is present with any value, because onListItemClick only
     * tests whether get() returns null.
     */
    public static final String ITEM_VIEW_DATA_KEY_DISABLED = "disabled";              //if you do not interact with the item if click on it
    public static final String ITEM_VIEW_DATA_KEY_SELECTED = "selected";
    /**
     * handleSearchTextChanged tags every shown contact map with the contact value and every
     * separator map it creates with the separator value.
     */
    public static final String ITEM_VIEW_DATA_KEY_TYPE = "itemType";                  //item type, either contact or separator (for the A-B-C-D separation
    /**
     * Holds the upper-cased first letter of the contacts that follow the separator row.
     */
    public static final String ITEM_VIEW_DATA_KEY_SEPARATOR_CHAR = "separatorChar";
    public static final String ITEM_VIEW_DATA_VALUE_TYPE_CONTACT = "itemTypeContact";
    public static final String ITEM_VIEW_DATA_VALUE_TYPE_SEPARATOR = "itemTypeSeparator";

    public static final String CONTACT_NO_LONGER_EXISTS = "contactNoLongerExists";

    /**
     * true while the list is flinging
     */
    protected static boolean mBusy = false;

    protected EditText mSearchField = null;
    /**
     * Rows that back the adapter, including separator rows, so a list position indexes straight
     * into this list.
     */
    protected ArrayList<HashMap<String,String>> mSearchResults = null;
    protected SimpleAdapter mSearchResultsAdapter = null;
    protected View mNoSearchResultsField = null;
    /**
     * Sorted case-insensitively by displayName; mContactDataHash maps each contactId to the same
     * map objects.
     */
    protected ArrayList<HashMap<String,String>> mContactDataList = null;
    protected HashMap<String,HashMap<String,String>> mContactDataHash = null;
    /**
     * The last filter after trimming and lower-casing; null makes the next handleSearchTextChanged
     * rebuild even if the text is unchanged.
     */
    protected String mPreviousFilter = null;
    /**
     * Maps a contactId to its row index in mSearchResults, with separator rows counted.
     */
    protected HashMap<String,Integer> mContactPositions = null;
    /**
     * These three view ids stay -1 until initContentView sets them, so a subclass that overrides
     * initContentView must set them too.
     */
    protected int mSearchFieldViewId = -1;
    protected int mNoSearchResultsFieldViewId = -1;
    protected int mSearchFieldClearViewId = -1;
    /**
     * When true, handleSearchTextChanged inserts a letter separator row before each group of
     * contacts that share a first letter.
     */
    protected boolean mSearchResultsSeparatorEnabled = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: the subclass data must exist and initSearchResults must create
        // mSearchResults and mContactPositions before handleSearchTextChanged clears and fills
        // them. Because mPreviousFilter is still null, the "" filter always builds the full list.
        initContentView();
        initContactData();
        initSearchField();
        initSearchResults();
        handleSearchTextChanged("");
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The position indexes mSearchResults directly, because the adapter was built over that
        // same list.
        HashMap<String, String> mSelectedContactData = mSearchResults.get(position);

        if(mSelectedContactData != null) {
            // Only contact rows without the disabled key reach the subclass. Separator rows, and
            // rows disabled with any value, are ignored.
            String itemType = mSelectedContactData.get(BaseContactList.ITEM_VIEW_DATA_KEY_TYPE);
            // if you don't click on item if disabled (disabled varies based on extended class)
            if(itemType != null &&
               !itemType.equals(BaseContactList.ITEM_VIEW_DATA_VALUE_TYPE_SEPARATOR) &&
               (mSelectedContactData.get(BaseContactList.ITEM_VIEW_DATA_KEY_DISABLED) == null)) {
                handleContactSelectedAction(view, mSelectedContactData);
            }
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

	/**
	 * mBusy is static, so one flag is shared by every instance of this class and its subclasses.
	 * It is true only while flinging. When scrolling goes idle, the adapter is told to redraw its
	 * rows.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch(scrollState)
		{
			case OnScrollListener.SCROLL_STATE_IDLE:
				mBusy = false;
				mSearchResultsAdapter.notifyDataSetChanged();
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mBusy = false;
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				mBusy = true;
				break;
		}
	}

	/**
	 * !MUST be implemented by the extended class
	 * handles what action should happen when clickin on a contact in the list
	 */
    protected abstract boolean handleContactSelectedAction(View view, HashMap<String,String> contactData);

    /**
     * Uses friendlist layout without the contact image
     * and sets the ids of the search views
     */
    protected void initContentView() {
        // This call goes through BaseListActivity.setContentView, which hands the layout to its
        // helper.
        setContentView(R.layout.friendlist_screen_nopics);
        mSearchFieldViewId = R.id.contactsSearchBar;
        mNoSearchResultsFieldViewId = R.id.contactsNoSearchResults;
        mSearchFieldClearViewId = R.id.contactsFilterClearMargin;
    }

    /**
     * Build the search field and watches for changes & clicks
     */
    protected void initSearchField() {
        mSearchField = (EditText)findViewById(mSearchFieldViewId);
        mSearchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs for every edit. Repeats of the same normalized text are dropped by the
                // mPreviousFilter check.
                handleSearchTextChanged(s.toString());
            }
        });

        RelativeLayout contactsFilterClearMargin = (RelativeLayout)findViewById(mSearchFieldClearViewId);
        contactsFilterClearMargin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Setting empty text fires the watcher above, so clearing the field shows the
                // whole list again.
                mSearchField.setText("");
            }
        });
    }

    /**
     * Set up the data adapter, given the datalist, layout idea, and what data you want to be
     * displayed in the views
     */
    protected void initSearchResults() {
        // This creates the list object the adapter keeps. Later searches clear and refill this
        // same list and never replace it.
        mSearchResults = new ArrayList<HashMap<String,String>>();
        setListAdapter();
        mNoSearchResultsField = findViewById(mNoSearchResultsFieldViewId);
        // The no-results view stays hidden until a search matches nothing.
        mNoSearchResultsField.setVisibility(View.GONE);
        mContactPositions = new HashMap<String,Integer>();
    }

    @Override
    public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
        boolean handled = false;
        // Only the profile-updated type is claimed. A failed update is still reported as handled
        // but changes nothing, and all other types return false.
        switch(message.getType()) {
            case GlobalMessage.MSG_CONTACT_PROFILE_UPDATED:
                if(message.isSuccess()) {
                    String[] contactId = messageData.getStringArray("contactId");
                    updateContactData(contactId);
                }
                handled = true;
        }
        return handled;
    }

    protected void setListAdapter() {
        // Only the displayName key is bound, to the name text view in each row.
        mSearchResultsAdapter = new FriendsListSimpleNoPicsAdapter(this, mSearchResults, R.layout.friendlist_item_nopics,
                new String[]{"displayName"},
                new int[]{R.id.friendlist_item_friend_name_txt}
        );
    }

    protected void reloadContactData() {
        // Reloading resets mPreviousFilter, because the unchanged filter would otherwise make
        // handleSearchTextChanged return without rebuilding against the new data.
        initContactData();

        //set back to null so that callback always does the search
        String filter = mPreviousFilter;
        mPreviousFilter = null;
        handleSearchTextChanged(filter);

        // The adapter is notified here even when the rebuilt list is empty.
        mSearchResultsAdapter.notifyDataSetChanged();
    }

    /**
     * This is an optional method that derived classes can call from initContactData().
     * This allows activities to filter out of the contact list the contacts whose ids are given.
     */
    protected void filterContactList(String[] removedImIds) {
        // A null array does nothing. This must run after mContactDataList and mContactDataHash are
        // built. The loop walks backward so each removal only shifts entries it has already
        // checked: removing index 1 of [a, b, c] leaves index 0 still to visit and unchanged.
        if ( removedImIds != null ) {
            HashMap<String,Boolean> tempExcludeHash = new HashMap<String,Boolean>();
            for ( int ii=0; ii < removedImIds.length; ii++ ) {
                tempExcludeHash.put(removedImIds[ii], true);
            }

            String tmpContactId = null;
            for ( int jj=mContactDataList.size() -1; jj >= 0; jj-- ) {
                tmpContactId = mContactDataList.get(jj).get("contactId");
                if ( tmpContactId != null && tempExcludeHash.containsKey(tmpContactId) ) {
                    mContactDataList.remove(jj);
                    mContactDataHash.remove(tmpContactId);
                }
            }
        }
    }

	/**
	 * This is the method to reload the contact data if something happens that
	 * requires that data to be reloaded from either a phonebook update event or
	 * a first time load event.
	 */
    protected abstract void initContactData();

    /**
     * This is an utility function to populate the contact data from the contact data information.
     */
    protected void loadImContacts() {
        // Fresh collections are built on each call, so a reload drops contacts that are no longer
        // returned by the cursor.
        mContactDataList = new ArrayList<HashMap<String,String>>();
    	mContactDataHash = new HashMap<String,HashMap<String,String>>();

        ContactDataHelper mContactDataHelper = ContactDataHelper.getInstance(this);
    	Cursor contacts = mContactDataHelper.getAllContacts();
        // An empty cursor leaves both collections empty and unsorted, and the cursor is still
        // closed below.
        if (contacts.moveToFirst()) {
            int idIdx = contacts.getColumnIndex("contactId");
            int imIdIdx = contacts.getColumnIndex("imid");
            int derivedNamePartIdx = contacts.getColumnIndex("aliasName");
            int phoneNamePartIdx = contacts.getColumnIndex("displayName");
            int photoIdx = contacts.getColumnIndex("localPhotoUri");
            int blockedIdx = contacts.getColumnIndex("blocked");

            String id, imid, photo, tmpDerivedName, isBlocked;
            do {
                id = contacts.getString(idIdx);
                imid = contacts.getString(imIdIdx);
                // The helper derives the name from the alias and phone-name columns. A null or
                // empty result falls back to the platform's unknown-name string, so every item has
                // a displayName.
                tmpDerivedName = mContactDataHelper.getDerivedName(contacts, derivedNamePartIdx, phoneNamePartIdx);
                photo = contacts.getString(photoIdx);
                isBlocked = contacts.getString(blockedIdx);

                HashMap<String,String> item = new HashMap<String,String>();
                item.put("contactId", id);
                if ( tmpDerivedName != null && tmpDerivedName.length() > 0 ) {
                    item.put("displayName", tmpDerivedName);
                }
                else {
                    item.put("displayName",
                        airGString.getStringResource(
                            getResources(),
                            android.R.string.unknownName
                        ));
                }
                // Photo, imid and blocked are only put when the column is non-null, so readers
                // must test for these keys rather than expect empty strings.
                if ( photo != null ) {
                    item.put("localPhotoUri", photo);
                }
                if (imid != null) {
                    item.put("imid", imid);
                }

                if (isBlocked != null) {
                    item.put("blocked", isBlocked);
                }

                mContactDataList.add(item);
                // If the cursor repeats a contactId, the list keeps both items but the hash keeps
                // only the last.
                mContactDataHash.put(id, item);
            } while ( contacts.moveToNext() );

        	Collections.sort(mContactDataList, new Comparator<HashMap<String,String>>() {
                public int compare(HashMap<String,String> contactA, HashMap<String,String> contactB) {
                	String displayA = contactA.get("displayName");
                	String displayB = contactB.get("displayName");

                	// Null names sort first and two nulls are equal. Otherwise the order ignores
                	// case, so "alice" sorts before "Bob".
                	return ((displayA == null) && (displayB == null)) ? 0 :
                       ((displayA == null) ? -1 :
                       ((displayB == null) ? 1 :
                       ((displayA).compareToIgnoreCase(displayB))));
                }
            });
        }
        airGCursor.CloseCursor(contacts);
    }

    /**
     * Sets the filter on the search textfield
     */
    protected void handleSearchTextChanged(String filter) {
        // null becomes "". Any other input is trimmed and, if not empty, lower-cased, so "  Sm "
        // becomes "sm".
        String tmpText = (filter == null) ? "" : filter.trim();
        boolean showAll = (tmpText.length() == 0);

        if (!showAll) {
        	tmpText = tmpText.toLowerCase();
        }

        // If the normalized text equals the last filter, the method returns and leaves the current
        // results untouched.
        if(mPreviousFilter == null || !mPreviousFilter.equals(tmpText)) {
        	mPreviousFilter = tmpText;

        	// The leading space matches the start of a later word. For "sm", the name "john smith"
        	// matches because " sm" is found at index 4. "asmith" does not match, because "sm"
        	// sits at index 1 rather than 0 and " sm" is absent.
        	String tmpSearchText2 = " " + tmpText;
            mSearchResults.clear();
            mContactPositions.clear();
            String previousFirstChar = null;
            int contactPos = 0;
            for (int ii=0; ii < mContactDataList.size(); ii++) {
            	HashMap<String,String> thisContactData = mContactDataList.get(ii);
            	if (thisContactData != null) {
                    // This mutates the shared contact map, which marks it as a clickable contact
                    // row for onListItemClick.
                    thisContactData.put(ITEM_VIEW_DATA_KEY_TYPE, ITEM_VIEW_DATA_VALUE_TYPE_CONTACT);
                	String displayName = thisContactData.get("displayName");
                    String contactId = thisContactData.get("contactId");
                    if ( displayName != null ) {
                		displayName = displayName.trim().toLowerCase();
                		// Names that are blank after trimming are never shown, even when every
                		// contact is wanted.
                		if ((displayName.length() != 0) &&
                			(showAll || (displayName.indexOf(tmpText) == 0) || (displayName.indexOf(tmpSearchText2) > 0))) {
                			// A separator is added whenever the lower-cased first letter differs
                			// from the previous match. For sorted "adam" and "Alice", one "A"
                			// separator sits at row 0, adam at row 1 and Alice at row 2.
                			if (mSearchResultsSeparatorEnabled) {
	                			String firstChar = displayName.substring(0, 1);
	                			if ((previousFirstChar == null) || !firstChar.equals(previousFirstChar)) {
		                			previousFirstChar = firstChar;
		                			HashMap<String,String> separator = new HashMap<String,String>();
		                			separator.put(ITEM_VIEW_DATA_KEY_TYPE, ITEM_VIEW_DATA_VALUE_TYPE_SEPARATOR);
		                			separator.put(ITEM_VIEW_DATA_KEY_SEPARATOR_CHAR, firstChar.toUpperCase());
		                			mSearchResults.add(separator);
		                			contactPos++;
		                		}
                			}

	                		mSearchResults.add(thisContactData);
	                		// contactPos was already advanced past any separator, so the stored
	                		// index equals this contact's list row.
	                		mContactPositions.put(contactId, contactPos);
	                		contactPos++;
                		}
                    }
            	}
            }
            ListView resultsListView = getListView();
            // The same adapter is set again after the list is refilled.
            if(mSearchResults.size() > 0) {
                resultsListView.setVisibility(View.VISIBLE);
                mNoSearchResultsField.setVisibility(View.GONE);
                mSearchResultsAdapter.notifyDataSetChanged();
                setListAdapter(mSearchResultsAdapter);
            }
            else {
                // With no matches the list is hidden and the no-results view is shown in its
                // place.
                resultsListView.setVisibility(View.GONE);
                mNoSearchResultsField.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Updates the display names of the given contacts already in the list
     * and reloads the contact data.
     */
    private void updateContactData(String[] updatedContactIds) {
        // A null id array skips both the update and the reload.
        if ( updatedContactIds != null ) {
            ContactDataHelper mContactDataHelper = ContactDataHelper.getInstance(BaseContactList.this);
            Cursor contacts = mContactDataHelper.getContactsById(updatedContactIds);
            if ( contacts.moveToFirst() ) {
                int idxContactId = contacts.getColumnIndex("contactId");
                int idxContactName = contacts.getColumnIndex("aliasName");
                int idxContactPhoneName = contacts.getColumnIndex("displayName");

                HashMap<String,String> itemToUpdate = null;
                String contactIdValue, contactNameValue;
                do {
                    contactIdValue = contacts.getString(idxContactId);
                    // Ids returned by the cursor that are not in mContactDataHash are skipped.
                    itemToUpdate = mContactDataHash.get(contactIdValue);
                    if ( itemToUpdate != null ) {
                        contactNameValue = mContactDataHelper.getDerivedName(contacts, idxContactName, idxContactPhoneName);
                        if ( contactNameValue != null && contactNameValue.length() > 0 ) {
                            itemToUpdate.put("displayName", contactNameValue);
                        }
                        else {
                            itemToUpdate.put(
                                "displayName",
                                airGString.getStringResource(
                                    getResources(),
                                    android.R.string.unknownName
                            ));
                        }
                    }
                } while ( contacts.moveToNext() );
            }
            airGCursor.CloseCursor(contacts);
            // The data is then rebuilt through initContactData, and the current filter is rerun.
            reloadContactData();
        }
    }
}
