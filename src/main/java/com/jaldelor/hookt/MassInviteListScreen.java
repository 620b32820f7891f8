/*
 * Shows the device contacts that can receive an invite, by email or by SMS as chosen by the
 * "inviteType" extra, and lets the user filter them by name, tick them and send the invites.
 * Contacts from the provider are cut down to those with an address of the chosen kind and kept in
 * mContactDataList. mSearchResults holds the name-filtered subset that the adapter displays, and
 * the adapter also owns the set of selected contacts. Views and the adapter must exist before
 * contacts are processed, because processLoadedData clears the adapter's selection and enables or
 * disables both buttons.
 */
package com.jaldelor.hookt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MassInviteListScreen extends BaseListActivity implements IContactListHandler, View.OnClickListener {
	private static final BaseContact.ContactComparator SORTER = new BaseContact.ContactComparator();

	private airGConstant.InviteType mInviteType = airGConstant.InviteType.PHONE_NUMBER;

	private EditText mSearchField = null;

	private ArrayList<AndroidContact> mSearchResults = null;
	private MassInviteListSimpleAdapter mSearchResultsAdapter = null;
	private View mNoSearchResultsField = null;

	private ArrayList<AndroidContact> mContactDataList = new ArrayList<AndroidContact>();
	private String mPreviousFilter = null;

	private Pattern mSearchRegex;

	private int mNoSearchResultsFieldViewId = -1;
	private int mSearchFieldClearViewId = -1;
	
	private AndroidContactNonHooktProvider mContactProvider = null;
	
	private Button mSelectAllButton = null;
	private Button mInviteButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The extra carries an enum ordinal, so it maps straight into values(); a value outside
		// the enum's range throws ArrayIndexOutOfBoundsException.
		int inviteTypeOrdinal = intent.getIntExtra("inviteType", airGConstant.InviteType.PHONE_NUMBER.ordinal());
		mInviteType = airGConstant.InviteType.values()[inviteTypeOrdinal];

		mContactProvider = new AndroidContactNonHooktProvider(getApplicationContext(), this);

		// Order matters here: initContentView sets the two view ids that initSearchField and
		// initSearchResults then look up.
		initContentView();
		initSearchField();
		initSearchResults();

		mContactProvider.loadContacts();
		
		// mPreviousFilter is still null, so this call is never skipped; the empty filter's pattern
		// matches every name, which fills mSearchResults with all loaded contacts.
		handleSearchTextChanged("");
		
		// The adapter selects everything in mSearchResults, which at this point holds every loaded
		// contact, so the screen opens with all of them ticked.
		mSearchResultsAdapter.selectAllContacts();
		adjustButtonsBySelections();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Any result for the email request, whether sent or cancelled, closes the screen.
		case R.integer.request_send_email:
			finish();
			break;
		}
	}

	@Override
	public void initHeader() {
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleText(R.string.invite_friends);
	}
	
	/**
	 * The label is judged against the full contact list, not the filtered one. For example, with 5
	 * contacts and 5 selected it reads "deselect all", and the invite button is enabled with "5"
	 * filled into its label; with 0 selected the button is disabled.
	 */
	private void adjustButtonsBySelections() {
		int selectedCount = mSearchResultsAdapter.getSelectedCount();

		if (mContactDataList.size() == selectedCount) {
			mSelectAllButton.setText(getString(R.string.deselect_all));
		} else {
			mSelectAllButton.setText(getString(R.string.select_all));
		}
		
		String selectedNum = Integer.toString(selectedCount);
		if (selectedCount==0) {
			mInviteButton.setEnabled(false);
		} else {
			mInviteButton.setEnabled(true);
		}
		
		String inviteStr = airGString.getStringResource(getResources(), R.string.invite_x, new String[] {selectedNum});
		mInviteButton.setText(inviteStr);
	}

	protected void initContentView() {
		setContentView(R.layout.mass_invite_screen);

		mNoSearchResultsFieldViewId = R.id.contactsNoSearchResults;
		mSearchFieldClearViewId = R.id.contactsFilterClearMargin;
		
		mSelectAllButton = (Button) findViewById(R.id.mass_invite_button_select_all);
		mInviteButton = (Button) findViewById(R.id.mass_invite_button_invite);
		
		mSelectAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSelectAllClicked();
			}
		});
		
		mInviteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleInviteClicked();
			}
		});
	}
	
	/**
	 * Toggles between none and all. If every contact is selected, the selection is cleared;
	 * otherwise every contact in the full list is added, including those hidden by the current
	 * filter. The adapter is then invalidated so the checkboxes on screen are redrawn.
	 */
	private void handleSelectAllClicked() {
		int selectedCount = mSearchResultsAdapter.getSelectedCount();

		if (mContactDataList.size() == selectedCount) {
			mSearchResultsAdapter.clearSelectedContacts();
		} else {
			for (AndroidContact contact : mContactDataList) {
				mSearchResultsAdapter.addSelectedContact(contact);
			}
		}
		
		mSearchResultsAdapter.notifyDataSetInvalidated();
		adjustButtonsBySelections();
	}
	
	private void handleInviteClicked() {
		// Email invites gather every address of every selected contact into one list, so a contact
		// with two addresses adds two recipients. Flurry is given the number of contacts, not the
		// number of addresses.
		if (mInviteType.equals(airGConstant.InviteType.EMAIL)) {
			// send invite emails
			ArrayList<String> outgoingEmails = new ArrayList<String>();
			HashSet<AndroidContact> selectedContacts = mSearchResultsAdapter.getSelectedContacts();
			for (AndroidContact contact : selectedContacts) {
				ArrayList<String> emailList = contact.getEmailList();
				for (String email : emailList) {
					outgoingEmails.add(email);
				}
			}		
			
			Flurry.startEmailInvite(selectedContacts.size());
			
			AppHelper.sendInviteEmail(this, getString(R.string.email_invite_subject)
					, airGString.getStringResource(getResources(), R.string.email_invite_body
													, new String[] {SessionPreferences.getUserIMId(this), 
																	SessionPreferences.getUserDisplayName(this)})
			, outgoingEmails);			
		} else if (mInviteType.equals(airGConstant.InviteType.PHONE_NUMBER)) {
			// send invite SMS
			HashSet<AndroidContact> selectedContacts = mSearchResultsAdapter.getSelectedContacts();
			
			ArrayList<AndroidContact> selectAndroidContacts = new ArrayList<AndroidContact>();
			selectAndroidContacts.addAll(selectedContacts);
			
			// The helper receives a list copy of the selected set. When it returns a dialog,
			// cancelling that dialog closes this screen as well.
			AlertDialog alertDialog = AppHelper.buildSendSMSInviteDialog(this, selectAndroidContacts, true);
			if (alertDialog!=null) {
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			}
		}		
	}

	protected void initSearchField() {
		mSearchField = (EditText) findViewById(R.id.contactsFilterInput);

		mSearchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Every edit to the field runs the filter again; handleSearchTextChanged itself skips
			// the work when the trimmed text has not changed.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				handleSearchTextChanged(s.toString());
			}
		});
		
		RelativeLayout rl = (RelativeLayout) findViewById(mSearchFieldClearViewId);
		rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the text fires the watcher above, which restores the unfiltered list.
				mSearchField.setText("");
			}
		});
	}

	protected void initSearchResults() {
		mSearchResults = new ArrayList<AndroidContact>();
		mSearchResultsAdapter = new MassInviteListSimpleAdapter(this, mSearchResults, this);

		mNoSearchResultsField = findViewById(mNoSearchResultsFieldViewId);
		mNoSearchResultsField.setVisibility(View.GONE);

		setListAdapter(mSearchResultsAdapter);
	}

	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
		// Only message type 741 is consumed; every other type returns false, leaving it unhandled
		// here.
		boolean result = false;
		
		switch (message.getType()) {
		
		// contacts database update message 
		case 741:
			reloadContactData();
			result = true;
			break;
		}
		
		return result;
	}

	/**
	 * Asks the provider to load contacts again, then re-applies the current filter to whatever
	 * mContactDataList now holds and refreshes the buttons.
	 */
	protected void reloadContactData() {
		mContactProvider.loadContacts();
		
		String filter = mPreviousFilter;
		
		// to force rebuilding lists
		mPreviousFilter = null;
		handleSearchTextChanged(filter);
		mSearchResultsAdapter.notifyDataSetChanged();
		adjustButtonsBySelections();
	}

	/**
	 * Rebuilds mSearchResults from mContactDataList whenever the trimmed filter differs from the
	 * last one. The filter is quoted, so regex characters match literally, and it is matched
	 * case-insensitively against the whole display name with anything allowed around it. For
	 * example, "an" matches both "Dana" and "ANNE", and an empty filter matches every name.
	 * Matches are sorted with SORTER; if there are none, the list is hidden and the no-results
	 * view is shown.
	 */
	protected void handleSearchTextChanged(String filter) {
		if (filter == null)
			filter = "";
		filter = filter.trim();

		if (mPreviousFilter == null || !mPreviousFilter.equals(filter)) {
			mPreviousFilter = filter;
			String pattern = Pattern.quote(filter);
			mSearchRegex = Pattern.compile("(^.*)(" + pattern + ")(.*)$", Pattern.CASE_INSENSITIVE);		

			if (mSearchResults != null) {
				mSearchResults.clear();
			}
			
			for (AndroidContact contact : mContactDataList) {
				// The app's default display name is passed in with the contact.
				String displayName = contact.getDisplayName(airGConstant.getDefaultDisplayName(this));
				Matcher matcher = mSearchRegex.matcher(displayName);
				if (matcher.matches()) {
					mSearchResults.add(contact);
				}
			}

			ListView searchResultsListView = getListView();
			if (mSearchResults.size() > 0) {
				searchResultsListView.setVisibility(View.VISIBLE);
				mNoSearchResultsField.setVisibility(View.GONE);

				Collections.sort(mSearchResults, SORTER);
				mSearchResultsAdapter.notifyDataSetChanged();
			} else {
				searchResultsListView.setVisibility(View.GONE);
				mNoSearchResultsField.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Replaces the full contact list with the freshly loaded data, so every load drops the current
	 * selection. Null entries are skipped, and each entry is cast to AndroidContact, so any other
	 * BaseContact subtype would throw ClassCastException. Only contacts with at least one email or
	 * at least one phone number are kept, depending on mInviteType.
	 */
	private void processLoadedData(ArrayList<? extends BaseContact> data) {
		mContactDataList.clear();
		mSearchResultsAdapter.clearSelectedContacts();
		
		for (BaseContact baseContact : data) {
			if (null != baseContact) {
				AndroidContact contact = (AndroidContact) baseContact;
				if (mInviteType.equals(airGConstant.InviteType.EMAIL)) {
					// add the contact if it has at least 1 email
					if (contact.getEmailList().size()>0) {
						mContactDataList.add(contact);
					}
				} else if (mInviteType.equals(airGConstant.InviteType.PHONE_NUMBER)) {
					// add the contact if it has at least 1 phone #
					if (contact.getPhoneList().size()>0) {
						mContactDataList.add(contact);
					}
				}
			}
		}
		
		// Select-all is enabled only when at least one contact qualifies. The invite button is
		// disabled because the selection was just cleared.
		mSelectAllButton.setEnabled(!(mContactDataList.size() == 0));		
		mInviteButton.setEnabled(false);

		// Sorts the full list case-insensitively by display name, with null names first.
		Collections.sort(mContactDataList, new AndroidContactComparator());
	}
	
	/**
	 * Does not rebuild the visible list or the button labels itself; onCreate and
	 * reloadContactData do that after their loadContacts calls.
	 */
	public void onContactListLoaded(ArrayList<? extends BaseContact> data, Object o) {
		processLoadedData(data);
	}
	
	/**
	 * Follows the same path as reloadContactData but without asking the provider to load again.
	 * The selection is cleared by processLoadedData, so the invite count drops back to 0.
	 */
	public void onContactsUpdated(ArrayList<? extends BaseContact> data, Object o) {
		processLoadedData(data);
		
		String filter = mPreviousFilter;
		
		// to force rebuilding lists
		mPreviousFilter = null;
		handleSearchTextChanged(filter);
		mSearchResultsAdapter.notifyDataSetChanged();
		adjustButtonsBySelections();
	}
	
	public void onFailure(String reason, Object o) {
	} 
		
	/**
	 * Adding or deleting a single contact reloads the whole list, which also clears the selection.
	 */
	public void onContactAdded(String id, Object o) {
		reloadContactData();
	}
	
	public void onContactDeleted(String id, Object o) {
		reloadContactData();		
	}

	public void onContactBlocked(String id, boolean status, Object o, String exceptionStr) {
		// irrelevant
	}
	
	public void onContactUnblocked(String id, Object o, String exceptionStr)
	{
		// irrelevant
	}
	
	/**
	 * Orders contacts case-insensitively by display name, with a null name before any other. For
	 * example: null, then "alice", then "Bob".
	 */
	class AndroidContactComparator implements Comparator<com.jaldelor.hookt.AndroidContact> {

		@Override
		public int compare(AndroidContact contactA, AndroidContact contactB) {

			String displayNameA, displayNameB;
			
			displayNameA = contactA.getDisplayName(airGConstant.getDefaultDisplayName(MassInviteListScreen.this));
			displayNameB = contactB.getDisplayName(airGConstant.getDefaultDisplayName(MassInviteListScreen.this));

			if (displayNameA == null && displayNameB == null)
				return 0;

			if (displayNameA == null)
				return -1;

			if (displayNameB == null)
				return 1;

			return displayNameA.compareToIgnoreCase(displayNameB);
		}
	}
	
	/**
	 * Row clicks land here. The contact is read from the tag that the adapter's getView sets on
	 * the row. The new state is the opposite of the adapter's selection for that contact, not of
	 * the checkbox. The checkbox, the row's selected state and its background are updated directly
	 * on the clicked view, without refreshing the adapter.
	 */
	@Override
	public void onClick(View v) {
		AndroidContact contact = (AndroidContact)v.getTag();
		
		CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box);

		boolean isChecked = !mSearchResultsAdapter.isContactSelected(contact);
		
		if (isChecked) {
			mSearchResultsAdapter.addSelectedContact(contact);
		} else {
			mSearchResultsAdapter.removeSelectedContact(contact);
		}
		
		checkBox.setChecked(isChecked);
		
		v.setSelected(isChecked);
		v.setBackgroundResource(isChecked ? R.drawable.list_selected : R.drawable.list_unselected);
		
		adjustButtonsBySelections();
	}
}
