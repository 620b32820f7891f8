/*
 * Shows the device's contacts that have an email address or phone number, as chosen by the
 * starting Intent, lets the user filter them by name and pick which to invite, then sends the
 * invites by email or SMS. onCreate builds the views, loads contacts into mContactDataList,
 * derives the visible mSearchResults through handleSearchTextChanged and selects everyone. The
 * adapter holds the selection, and each change to it ends in adjustButtonsBySelections, which
 * refreshes both buttons. SMS progress comes back through ISMSThreadListener callbacks that post
 * their UI work with runOnUiThread and close the activity with a result code.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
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
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.adapter.MassInviteListSimpleAdapter;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.integration.SendSMSThread;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.ProgressDialogCloser;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.regex.Pattern;

/**
 * onClick expects a view whose tag is an AndroidContact and that contains a view with id
 * check_box.
 */
public class MassInviteList extends BaseListActivity implements View.OnClickListener, SendSMSThread.ISMSThreadListener
{
	/**
	 * Replaced in onCreate from the Intent; only PHONE_NUMBER and EMAIL are accepted there.
	 */
	private airGConstant.InviteType mInviteType = airGConstant.InviteType.PHONE_NUMBER;

	/**
	 * Rebuilt on each new filter; matches display names that contain the filter text literally,
	 * ignoring case.
	 */
	private Pattern mSearchRegex;

	private EditText mSearchField = null;

	/**
	 * The filtered, ordered rows the adapter was built with; handleSearchTextChanged clears and
	 * refills this same list object and then notifies the adapter.
	 */
	private ArrayList<AndroidContact> mSearchResults = null;

	private MassInviteListSimpleAdapter mSearchResultsAdapter = null;

	private View mNoSearchResultsField = null;

	/**
	 * Every loaded contact with at least one address of the invite type's kind; selection counts
	 * are compared against this list, not the filtered one.
	 */
	private ArrayList<AndroidContact> mContactDataList = new ArrayList<AndroidContact>();

	/**
	 * Last trimmed filter applied; null means none yet, which forces the next
	 * handleSearchTextChanged call to rebuild the list.
	 */
	private String mPreviousFilter = null;

	/**
	 * Set in initContentView and read in initSearchResults and initSearchField, so initContentView
	 * must run first.
	 */
	private int mNoSearchResultsFieldViewId = -1;

	private int mSearchFieldClearViewId = -1;

	private Button mSelectAllButton = null;

	private Button mInviteButton = null;
	
	private final AndroidContactComparator mSorter = new AndroidContactComparator();
	
	private boolean mStarredOnly = false;

	/**
	 * Milliseconds since the epoch when sending started; 0 once sending is done.
	 */
	private long mDialogStartTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// The invite type travels as an enum ordinal; an ordinal outside the enum makes
		// values()[...] throw.
		final int inviteType = intent.getIntExtra("inviteType", airGConstant.InviteType.PHONE_NUMBER.ordinal());

		mInviteType = airGConstant.InviteType.values()[inviteType];
		
		mStarredOnly = intent.getBooleanExtra("inviteStarred", false);
		
		// Any other invite type throws before any view is created.
		if (airGConstant.InviteType.PHONE_NUMBER.equals(mInviteType))
		{
			Flurry.inviteesSMS();
		}
		else if (airGConstant.InviteType.EMAIL.equals(mInviteType))
		{
			Flurry.inviteesEmail();
		}
		else
		{
			throw new RuntimeException("Invalid invite type");
		}

		// Order matters: views must exist before the search field and adapter are wired, and the
		// adapter must exist before loadContacts, which clears its selection and sets the buttons.
		initContentView();

		initSearchField();
		initSearchResults();

		loadContacts();
		
		// With mPreviousFilter still null this always builds the list; an empty filter matches
		// every single-line name.
		handleSearchTextChanged("");

		// Every invite starts with all loaded contacts selected.
		selectAllContacts();
		adjustButtonsBySelections();
	}

	private void loadContacts()
	{
		// Only the map's values are used; processLoadedData drops nulls and contacts without an
		// address of the needed kind.
		final HashMap<String, AndroidContact> androidContactsHash = AppHelper.getAndroidContacts(this, true, mStarredOnly);
		
		final ArrayList<AndroidContact> contactDataList = new ArrayList<AndroidContact>();
		contactDataList.addAll(androidContactsHash.values());
		
		processLoadedData(contactDataList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// Request and result codes in this class are R.integer resource ids used as plain
			// ints; the email screen's result is passed on and this activity closes.
			case R.integer.request_send_email:
				setResult(resultCode);
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void initHeader()
	{
		super.initHeader();

		mBaseActivityHelper.setHeaderTitleText(R.string.invite_friends);
	}

	private void adjustButtonsBySelections()
	{
		// No loaded contacts means no contact has an address of the needed kind; the caller gets
		// a reason code. finish() does not return, so the buttons below are still updated.
		if (mContactDataList.size() == 0)
		{
			if (mInviteType.equals(airGConstant.InviteType.EMAIL))
			{
				setResult(R.integer.result_invite_failed_no_email_contacts);
				finish();
			}
			else
			{
				setResult(R.integer.result_invite_failed_no_mobile_contacts);
				finish();
			}
		}

		// With 5 loaded contacts all selected, the first button reads "deselect all" and the
		// invite button gets 5 in its text.
		final int selectedCount = mSearchResultsAdapter.getSelectedCount();
		final int contactCount = mContactDataList.size();

		if (contactCount == selectedCount)
		{
			mSelectAllButton.setText(getString(R.string.deselect_all));
		}
		else
		{
			mSelectAllButton.setText(getString(R.string.select_all));
		}

		final String selectedNum = Integer.toString(selectedCount);

		// Nothing selected leaves nothing to send, so inviting is disabled.
		if (selectedCount == 0)
		{
			mInviteButton.setEnabled(false);
		}
		else
		{
			mInviteButton.setEnabled(true);
		}

		final String inviteStr = airGString.getStringResource(getResources(), R.string.invite_x, new String[] { selectedNum });

		mInviteButton.setText(inviteStr);
	}

	protected void initContentView()
	{
		setContentView(R.layout.mass_invite_screen);

		mNoSearchResultsFieldViewId = R.id.contactsNoSearchResults;

		mSearchFieldClearViewId = R.id.contactsFilterClearMargin;

		mSelectAllButton = (Button) findViewById(R.id.mass_invite_button_select_all);
		mInviteButton = (Button) findViewById(R.id.mass_invite_button_invite);

		mSelectAllButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleSelectAllClicked();
			}
		});

		mInviteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleInviteClicked();
			}
		});
	}

	/**
	 * Toggles against all loaded contacts, not just the rows the filter shows, so a filtered view
	 * still selects or clears everyone.
	 */
	private void handleSelectAllClicked()
	{
		final int selectedCount = mSearchResultsAdapter.getSelectedCount();
		final int contactCount = mContactDataList.size();

		if (contactCount == selectedCount)
		{
			mSearchResultsAdapter.clearSelectedContacts();
		}
		else
		{
			selectAllContacts();
		}
		
		// Rows draw their checked state from the adapter's selection, so they are redrawn after a
		// bulk change.
		mSearchResultsAdapter.notifyDataSetInvalidated();

		adjustButtonsBySelections();
	}

	private void selectAllContacts()
	{
		for (final AndroidContact contact : mContactDataList)
		{
			if (contact == null)
			{
				continue;
			}

			mSearchResultsAdapter.addSelectedContact(contact);
		}
	}

	private void handleInviteClicked()
	{
		// Set when more than 50 contacts are chosen: 50 stays false, 51 makes it true.
		boolean bulk = false;

		if (mInviteType.equals(airGConstant.InviteType.EMAIL))
		{
			// The body is filled with the user's IM id and display name.
			final String emailBody = airGString.getStringResource(getResources(), R.string.email_invite_body, new String[] { SessionPreferences.getUserIMId(this), SessionPreferences.getUserDisplayName(this) });
			final ArrayList<String> outgoingEmails = new ArrayList<String>();

			final HashSet<AndroidContact> selectedContacts = mSearchResultsAdapter.getSelectedContacts();

			// Every address of each selected contact is added, so a contact with two emails gets
			// two invites.
			for (final AndroidContact contact : selectedContacts)
			{
				final ArrayList<String> emailList = contact.getEmailList();

				for (final String email : emailList)
				{
					outgoingEmails.add(email);
				}
			}

			AppHelper.sendInviteEmail(this, getString(R.string.email_invite_subject), emailBody, outgoingEmails);
		}
		else if (mInviteType.equals(airGConstant.InviteType.PHONE_NUMBER))
		{
			final HashSet<AndroidContact> selectedContacts = mSearchResultsAdapter.getSelectedContacts();
			final ArrayList<AndroidContact> selectAndroidContacts = new ArrayList<AndroidContact>();
			selectAndroidContacts.addAll(selectedContacts);

			if (selectAndroidContacts.size() > 50)
			{
				bulk = true;
			}

			// A null dialog means nothing further happens here.
			final AlertDialog alertDialog = AppHelper.buildSendSMSInviteDialog(this, this, selectAndroidContacts, true, bulk);

			if (alertDialog != null)
			{
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only records a canceled result; the activity stays open.
						setResult(Activity.RESULT_CANCELED);
						Flurry.cancelDialog();
					}
				});
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Toggles one contact and updates the row's checkbox, selected state and background
		// directly instead of redrawing the list.
		final AndroidContact contact = (AndroidContact) v.getTag();
		final CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_box);

		boolean newSelectedState;

		if (mSearchResultsAdapter.isContactSelected(contact))
		{
			newSelectedState = false;
		}
		else
		{
			newSelectedState = true;
		}

		if (newSelectedState)
		{
			mSearchResultsAdapter.addSelectedContact(contact);
		}
		else
		{
			mSearchResultsAdapter.removeSelectedContact(contact);
		}

		checkBox.setChecked(newSelectedState);

		v.setSelected(newSelectedState);
		v.setBackgroundResource(newSelectedState ? R.drawable.list_selected : R.drawable.list_unselected);

		adjustButtonsBySelections();
	}

	@Override
	public synchronized void onSMSThreadComplete(int sent, int failed)
	{
		// Measures how long the progress dialog has been up, from the time stored in
		// onSMSThreadStart.
		final long dialogRunningTime = System.currentTimeMillis() - mDialogStartTime;
		mDialogStartTime = 0;
		
		// Keep the progress dialog up for at least two seconds
		if (dialogRunningTime >= 2000)
		{
			SMSInvitesFinished(Activity.RESULT_OK);
		}
		else
		{
			// If sending took 500 ms, closeDelay is 1500 and a Timer thread runs
			// ProgressDialogCloser after that wait.
			final Timer t = new Timer();
			final long closeDelay = 2000-dialogRunningTime;
			airGLogger.d("Closing dialog in %d ms", closeDelay);
			
			final ProgressDialogCloser.IInviteFinishedListener listener = new ProgressDialogCloser.IInviteFinishedListener() {
				@Override
				public void taskFinished()
				{
					// Cancelling the timer ends its background thread; finishing is then posted to
					// the UI thread.
					t.cancel();
					SMSInvitesFinished(Activity.RESULT_OK);
				}
			};
			
			t.schedule(new ProgressDialogCloser(this, listener), closeDelay);
		}
	}

	@Override
	public synchronized void onSMSThreadFailure(int errorCode)
	{
		// The thread's error code becomes the activity result and picks the toast shown.
		SMSInvitesFinished(errorCode);
	}

	/**
	 * Per-message outcomes are ignored; only the final totals or failure end the screen.
	 */
	@Override
	public void SMSSendError(int index, int errorCode)
	{
	}

	@Override
	public void SMSSent(int index)
	{
	}

	@Override
	public synchronized void onSMSThreadStart()
	{
		// The dialog is shown on the UI thread; the start time is taken here, before it is posted.
		mDialogStartTime = System.currentTimeMillis();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mBaseActivityHelper.showProgressDialog(R.string.sending_invites, R.integer.request_find_friends);
			}
		});
	}

	/**
	 * Runs on the UI thread because the SMS callbacks may arrive on other threads; sets the
	 * result, shows a toast for the code, hides the progress dialog under the same request id it
	 * was shown with, and closes.
	 */
	private void SMSInvitesFinished(final int resultCode)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setResult(resultCode);
				
				switch (resultCode)
				{
				case Activity.RESULT_OK:
					Toast.makeText(MassInviteList.this, R.string.sms_invites_sent, Toast.LENGTH_LONG).show();
					break;
					
				case R.integer.result_invite_failed_no_mobile_contacts:
					Toast.makeText(MassInviteList.this, R.string.no_mobile_friends, Toast.LENGTH_LONG).show();
					break;
					
				case R.integer.result_invite_failed_no_message:
					Toast.makeText(MassInviteList.this, R.string.empty_message, Toast.LENGTH_LONG).show();
					break;
					
				default:
					// Any code not listed, including RESULT_CANCELED, gets the generic failure
					// message.
					Toast.makeText(MassInviteList.this, R.string.invite_all_failed, Toast.LENGTH_LONG).show();
					break;
				}

				mBaseActivityHelper.hideProgressDialog(R.integer.request_find_friends);
				
				finish();
			}
		});
	}

	protected void initSearchField()
	{
		mSearchField = (EditText) findViewById(R.id.contactsFilterInput);

		mSearchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Called on every edit; a change that trims to the current filter is skipped in
				// handleSearchTextChanged.
				handleSearchTextChanged(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}
		});

		RelativeLayout contactsFilterClearMargin = (RelativeLayout) findViewById(mSearchFieldClearViewId);

		contactsFilterClearMargin.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Clearing the text fires the watcher, which restores the full list.
				mSearchField.setText("");
			}
		});
	}

	protected void initSearchResults()
	{
		mSearchResults = new ArrayList<AndroidContact>();
		mSearchResultsAdapter = new MassInviteListSimpleAdapter(this, mSearchResults, this, mInviteType);

		mNoSearchResultsField = findViewById(mNoSearchResultsFieldViewId);
		// Hidden at start; handleSearchTextChanged shows it only when the filter leaves no rows.
		mNoSearchResultsField.setVisibility(View.GONE);

		setListAdapter(mSearchResultsAdapter);
	}

	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle messageData)
	{
		boolean handled = false;

		switch (message.getType())
		{
			case GlobalMessage.MSG_IM_CONTACT_ANDROID_ID_UPDATED:
				// Contact data changed elsewhere, so the list is rebuilt from the device.
				reloadContactData();
				handled = true;
				break;

			default:
				break;
		}

		return handled;
	}

	protected void reloadContactData()
	{
		String filter;

		// Reloading also clears every selection, since processLoadedData empties the adapter's
		// set.
		loadContacts();
		filter = mPreviousFilter;
		// Resetting the stored filter keeps the equality check in handleSearchTextChanged from
		// skipping the rebuild with the same filter.
		mPreviousFilter = null;

		handleSearchTextChanged(filter);
		mSearchResultsAdapter.notifyDataSetChanged();
		adjustButtonsBySelections();
	}

	protected void handleSearchTextChanged(String filter)
	{
		final String trimmedFilter;

		if (filter == null)
		{
			trimmedFilter = "";
		}
		else
		{
			trimmedFilter = filter.trim();
		}

		// Typing "ann " after "ann" trims to the same text and does no work.
		if (mPreviousFilter != null && mPreviousFilter.equals(trimmedFilter))
		{
			return;
		}

		mPreviousFilter = trimmedFilter;

		// Pattern.quote makes characters such as "." match literally, so "a.b" finds only names
		// containing "a.b".
		mSearchRegex = Pattern.compile("(^.*)("+Pattern.quote(trimmedFilter)+")(.*)$", Pattern.CASE_INSENSITIVE);

		if (mSearchResults != null)
		{
			mSearchResults.clear();
		}

		final ArrayList<AndroidContact> favouriteList = new ArrayList<AndroidContact>();
		final ArrayList<AndroidContact> otherList = new ArrayList<AndroidContact>();

		for (final AndroidContact contact : mContactDataList)
		{
			// Names are taken with the app's default display name passed in, so filtering and
			// sorting see the same strings.
			if (!mSearchRegex.matcher(contact.getDisplayName(airGConstant.getDefaultDisplayName(this)))
					.matches())
			{
				continue;
			}

			if (contact.isFavourite())
			{
				favouriteList.add(contact);
			}
			else
			{
				otherList.add(contact);
			}
		}

		Collections.sort(favouriteList, mSorter);
		Collections.sort(otherList, mSorter);

		// Favourites go first, each group sorted by name: with Zoe starred and Amy not, the list
		// is Zoe then Amy.
		if (otherList.size() > 0)
		{
			mSearchResults.addAll(otherList);
		}

		if (favouriteList.size() > 0)
		{
			mSearchResults.addAll(0, favouriteList);
		}

		ListView searchResultsListView = getListView();

		if (mSearchResults.size() > 0)
		{
			searchResultsListView.setVisibility(View.VISIBLE);
			mNoSearchResultsField.setVisibility(View.GONE);
		}
		else
		{
			searchResultsListView.setVisibility(View.GONE);
			mNoSearchResultsField.setVisibility(View.VISIBLE);
		}

		// Tells the adapter how many leading rows are favourites.
		mSearchResultsAdapter.setFavouriteCount(favouriteList.size());

		mSearchResultsAdapter.notifyDataSetChanged();
	}

	private void processLoadedData(final ArrayList<AndroidContact> data)
	{
		mContactDataList.clear();
		// Selections refer to the old contact objects, so they are dropped with them.
		mSearchResultsAdapter.clearSelectedContacts();

		for (final AndroidContact contact : data)
		{
			if (contact == null)
			{
				continue;
			}

			if (mInviteType.equals(airGConstant.InviteType.EMAIL))
			{
				if (contact.getEmailList().size() > 0)
				{
					mContactDataList.add(contact);
				}
			}
			else if (mInviteType.equals(airGConstant.InviteType.PHONE_NUMBER))
			{
				if (contact.getPhoneList().size() > 0)
				{
					mContactDataList.add(contact);
				}
			}
		}

		// Select-all is only usable when there is someone to select; inviting stays off until
		// adjustButtonsBySelections counts a selection.
		mSelectAllButton.setEnabled(mContactDataList.size() == 0 ? false : true);
		mInviteButton.setEnabled(false);
	}

	/**
	 * Orders contacts by display name ignoring case, with null names first.
	 */
	class AndroidContactComparator implements Comparator<AndroidContact>
	{
		@Override
		public int compare(AndroidContact contactA, AndroidContact contactB)
		{
			String displayA = contactA.getDisplayName(airGConstant.getDefaultDisplayName(MassInviteList.this));
			String displayB = contactB.getDisplayName(airGConstant.getDefaultDisplayName(MassInviteList.this));

			if (displayA == null && displayB == null)
			{
				return 0;
			}
			else if (displayA == null)
			{
				return -1;
			}
			else if (displayB == null)
			{
				return 1;
			}
			else
			{
				return displayA.compareToIgnoreCase(displayB);
			}
		}
	}
}
