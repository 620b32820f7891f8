/*
 * Shows a dialog that saves a phone number or email as a new device contact under a chosen account
 * and contact group, then optionally accepts a friend request for the matching user. Arguments
 * built by newInstance feed initValues, which normalizes the phone number and starts an
 * OnHooktDetector lookup whose result goes to the shared onHooktLock. Meanwhile
 * AsyncGoogleAccountsLoader fills the account spinner, and each account choice reloads a
 * CursorLoader that fills the group spinner. On Save, onClick checks the name and runs
 * AsyncContactInserter, which applies one ContentProvider batch, waits on onHooktLock until the
 * lookup has finished, runs the post-insert operation and reports the new contact to
 * AddContactListener. The static entry points either accept a request at once when userExists
 * finds a linked contact or show this dialog first.
 */
package com.jaldelor.hookt.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.android.ui.util.Keyboard;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.syncadapter.FriendFinderService;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.util.OnHooktDetector;
import com.jaldelor.hookt.util.OperationLock;
import com.jaldelor.hookt.util.PhoneNumberUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 *  - Query contacts content provider to determine if Phone Number
 *    appears in the contacts db
 *  - If number does not appear, add to contact.  Allow selection
 *    of Google Account and Group for the contact
 */
@SuppressWarnings("unused")
public final class AddContactFragment extends DialogFragment
    implements DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Tagged logger named after the runtime class's simple name; the inserter logs its failure
     * paths through it.
     */
    protected final Log.Tagged LOG = Log.tag(getClass().getSimpleName());

    /**
     * Callback for when listener has been invoked and new contact with given URI was added
     */
    public interface AddContactListener {
        /**
         * @param contactUri the uri of the contact that was created
         * @param userId user id associated with the contact
         */
        void onContactAdded(Uri contactUri, String userId);
    }

    /**
     * Argument keys for the Bundle built by newInstance and read back in initValues; newInstance
     * stores the string extras only when they are non-empty, so missing keys read back as null.
     */
    private static final String EXTRA_OPERATION = "op";
    private static final String EXTRA_TITLE_RESOURCE = "title";
    private static final String EXTRA_MESSAGE_RESOURCE = "msg";
    private static final String EXTRA_PHONE_NUMBER = "phone";
    private static final String EXTRA_DISPLAY_NAME = "name";
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_USER_ID = "uid";

    /**
     * Single loader id for the groups query; onLoadFinished and onLoaderReset ignore callbacks for
     * any other id.
     */
    private static final int LOADER_ID_GROUPS = 1000;
    /**
     * Sentinel group row id meaning no group was chosen; the inserter adds a group membership row
     * only when mCurrentGroup differs from it.
     */
    protected static final long NO_GROUP = -1;

    /**
     * Post-insert operation codes stored under EXTRA_OPERATION; after the batch, ACCEPT_INVITE
     * accepts the friend request and ADD_CONTACT does nothing more, while any other value,
     * including the -1 default, makes the inserter throw.
     */
    private static final int OPERATION_ACCEPT_INVITE = 1;
    private static final int OPERATION_ADD_CONTACT = 2;

    /**
     * Column index of Groups.TITLE in GROUPS_PROJECTION, used by findMyContacts and
     * GroupsAdapter.bindView, so it must follow the projection order.
     */
    private static final int GROUP_TITLE = 1;
    private final static String [] GROUPS_PROJECTION = new String[] {
        BaseColumns._ID,
        ContactsContract.Groups.TITLE
    };

    /**
     * Account the new raw contact is created under and whose groups are queried; null until an
     * account is loaded or selected.
     */
    private Account mCurrentAccount;
    /**
     * Row id of the selected contact group, taken from the groups adapter, or NO_GROUP.
     */
    private long mCurrentGroup;

    private GoogleAccountsAdapter mAccountsAdapter;
    private GroupsAdapter mGroupsAdapter;

    private View mContent;
    private TextView mMessagetext;
    private EditText mDisplayNameTxt;

    private Spinner mAccountSpinner;
    private Spinner mGroupSpinner;
    private View mOnHooktIndicator;
    private Button mExpandCollapse;

    private AddContactListener mAddContactListener;
    /**
     * True until the groups loader is first created; refreshGroups uses it to call initLoader once
     * and restartLoader after that.
     */
    private boolean mFirstLoad = true;

    /**
     * String resource id for the dialog title, read from the arguments, and 0 when the key is
     * absent.
     */
    private int mDialogTitle;

    /**
     * User id from the arguments, replaced by the OnHooktDetector result when a phone number was
     * given; acceptRequest sends this value.
     */
    private String mUserId;
    /**
     * Phone number, rewritten in initValues to a '+'-prefixed normalized form before it is shown,
     * looked up and stored.
     */
    private String mPhoneNumber;
    private String mEmail;

    private View mDialogView;
    /**
     * Shows child 0 while AsyncGoogleAccountsLoader or AsyncContactInserter runs, and child 1 once
     * the accounts have loaded.
     */
    private ViewSwitcher mViewSwitcher;

    /**
     * One of the OPERATION_ codes, or -1 when the argument is missing; chosen by the static entry
     * points and acted on after the insert.
     */
    private int mPostInsertOperation;

    /**
     * Inflater kept from onCreateDialog for the shared newView helper that both spinner adapters
     * use.
     */
    private LayoutInflater mInflater;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /** {@inheritDoc} */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        mInflater = LayoutInflater.from(activity);

        View view = mInflater.inflate(R.layout.fragment_add_contact, null);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // older platforms use a dark dialog theme
            // so change the colors to make this more light-themed and just generally readable
            //noinspection deprecation
            view.setBackgroundColor(getResources().getColor(android.R.color.white));
            final TextView messageText = (TextView) view.findViewById(android.R.id.message);
            //noinspection deprecation
            messageText.setTextColor(getResources().getColor(android.R.color.black));
        }

        // The order matters: extractViews binds the fields that initValues writes and the detector
        // callback updates, and the groups adapter must exist before the accounts loader finishes,
        // because onAccountsLoaded calls refreshGroups, whose results land in mGroupsAdapter.
        extractViews(view);
        initValues(activity);
        initListeners();
        initGroupsSpinner();
        initAccountsSpinner(getActivity());

        // Both buttons route to this fragment's onClick(DialogInterface, int).
        return new AlertDialog.Builder(activity)
            .setTitle(mDialogTitle)
            .setView(view)
            .setPositiveButton(R.string.save, this)
            .setCancelable(true)
            .setNegativeButton(R.string.cancel, this)
            .create();
    }

    /**
     * Reads the arguments into fields, starts the user lookup and fills the message and name
     * views. onHooktLock is marked started first so an early Save waits; with no phone number it
     * is marked finished at once with a null result, so the inserter never blocks on it.
     */
    private void initValues(final Context context) {
        final Bundle arguments = getArguments();

        mPostInsertOperation = arguments.getInt(EXTRA_OPERATION, -1);

        mUserId = arguments.getString(EXTRA_USER_ID);
        mPhoneNumber = arguments.getString(EXTRA_PHONE_NUMBER);
        mEmail = arguments.getString(EXTRA_EMAIL);

        final boolean hasEmail = !TextUtils.isEmpty(mEmail);
        final boolean hasPhone = !TextUtils.isEmpty(mPhoneNumber);

        synchronized (onHooktLock) {
            onHooktLock.setStarted();
        }

        if(hasPhone) { // populate
            // get an E164 formatted number
            mPhoneNumber = '+'+ PhoneNumberUtils.getNormalizedDigits(context, mPhoneNumber);

            final OnHooktDetector.OnHooktDetectorClient client = new OnHooktDetector.OnHooktDetectorClient() {
                @Override
                public void onQueryComplete(String userId) {
                    LOG.d("OnHookt query complete: %s", userId);

                    // Runs under the lock's monitor, the same one the inserter waits on, so
                    // mUserId and the finished state change together before the waiting thread
                    // checks inProgress() again.
                    synchronized (onHooktLock) {
                        mUserId = userId;
                        mOnHooktIndicator.setVisibility(TextUtils.isEmpty(mUserId) ? View.GONE  : View.VISIBLE);
                        onHooktLock.setFinished(true, userId);
                    }
                }
            };

            new OnHooktDetector(context, client).execute(mPhoneNumber);
        } else {
            synchronized (onHooktLock) {
                onHooktLock.setFinished(true, null);
            }
        }

        mDialogTitle = arguments.getInt(EXTRA_TITLE_RESOURCE);
        // The message resource gets one format argument: the normalized phone when present,
        // otherwise the email.
        final int messageResource = arguments.getInt(EXTRA_MESSAGE_RESOURCE, R.string.x_not_in_addressbook_add_before_accept);

        // At least one of phone or email is required; with neither, dialog creation fails with
        // IllegalArgumentException.
        if(hasEmail || hasPhone) {
            final String message = getString(messageResource, hasPhone ? mPhoneNumber : mEmail);
            mMessagetext.setText(message);
        } else {
            throw new IllegalArgumentException("No email and no phone makes hookt a dull boy!");
        }

        mDisplayNameTxt.setText(arguments.getString(EXTRA_DISPLAY_NAME));
    }

    /**
     * Looks up every view the fragment touches under the switcher's primary child; the advanced
     * section that holds both spinners starts hidden until toggleExpandCollapse shows it.
     */
    private void extractViews(final View view) {
        mViewSwitcher = (ViewSwitcher) view.findViewById(R.id.switcher);

        mDialogView = mViewSwitcher.findViewById(android.R.id.primary);
        mContent = mDialogView.findViewById(R.id.hookt_content);
        mGroupSpinner = (Spinner) mContent.findViewById(R.id.groups);
        mAccountSpinner = (Spinner) mContent.findViewById(R.id.accounts);
        mMessagetext = (TextView) mDialogView.findViewById(android.R.id.message);
        mDisplayNameTxt = (EditText) mDialogView.findViewById(android.R.id.edit);

        mOnHooktIndicator = mDialogView.findViewById(android.R.id.icon1);

        mExpandCollapse = (Button) mDialogView.findViewById(R.id.expand);

        mContent.setVisibility(View.GONE);
    }

    /**
     * Resets the selection state so the dialog starts with no account and NO_GROUP until the
     * spinners or the accounts loader supply a choice.
     */
    private void initListeners() {
        mCurrentAccount = null;
        mCurrentGroup = NO_GROUP;

        mExpandCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpandCollapse((Button) v);
            }
        });
    }

    /**
     * The group spinner starts with an empty cursor adapter; a selection stores the adapter's item
     * id, which for a CursorAdapter is the group's _ID, so the inserter can write it straight into
     * GROUP_ROW_ID.
     */
    private void initGroupsSpinner() {
        mGroupsAdapter = new GroupsAdapter();
        mGroupSpinner.setAdapter(mGroupsAdapter);
        mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCurrentGroup = mGroupsAdapter.getItemId(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mCurrentGroup = NO_GROUP;
            }
        });
    }

    /**
     * Each account selection updates mCurrentAccount and reloads the groups for it; the account
     * list itself comes from AsyncGoogleAccountsLoader, which installs mAccountsAdapter when it
     * finishes.
     */
    private void initAccountsSpinner(final Activity activity) {
        mAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCurrentAccount = mAccountsAdapter.getItem(position);
                refreshGroups();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mCurrentAccount = null;
            }
        });

        final AsyncGoogleAccountsLoader loader = new AsyncGoogleAccountsLoader(activity);
        loader.execute();
    }

    /**
     * initLoader would return an existing loader with its old query, so after the first call
     * restartLoader is used to make onCreateLoader build a new query for the current account.
     */
    private void refreshGroups() {
        if(mFirstLoad) {
            getActivity().getSupportLoaderManager().initLoader(LOADER_ID_GROUPS, null, this);
            mFirstLoad = false;
        } else {
            getActivity().getSupportLoaderManager().restartLoader(LOADER_ID_GROUPS, null, this);
        }
    }

    /**
     * Flips the advanced section's visibility; the button label and end drawable switch to name
     * the next action, advanced when collapsed and simple when expanded.
     */
    private void toggleExpandCollapse(final Button button) {
        if(mContent.getVisibility() == View.VISIBLE) {
            mContent.setVisibility(View.GONE);
            button.setText(R.string.advanced);
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigation_expand, 0);
        } else {
            mContent.setVisibility(View.VISIBLE);
            button.setText(R.string.simple);
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigation_collapse, 0);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button goes on to the save path; negative cancels the dialog and any
        // other button code is ignored.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                return;
            default:
                return;
        }

        final String displayName = mDisplayNameTxt.getText().toString().trim();

        final FragmentActivity activity = getActivity();
        // The fragment may already be detached, in which case nothing is saved.
        if(null == activity) {
            return;
        }

        Keyboard.close(mDisplayNameTxt);

        // An empty or whitespace-only name shows an error dialog whose button shows this same
        // fragment again under its existing tag, so the other entered values are kept.
        if(TextUtils.isEmpty(displayName)) { // try again
            SingleButtonDialog.show(activity, R.string.invalid_name, android.R.string.ok, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // show this dialog again so a name can be entered
                    AddContactFragment.this.show(activity.getSupportFragmentManager(), AddContactFragment.this.getTag());
                }
            }, R.string.please_enter_display_name_for_x, mPhoneNumber);

            return;
        }

        // If the spinner never reported a selection, the first loaded account is used; a null here
        // stops the save with NullPointerException before any work starts.
        if(null == mCurrentAccount) { // default to google account
            mCurrentAccount = mAccountsAdapter.getItem(0);
        }

        if(null == mCurrentAccount) {
            throw new NullPointerException("No account");
        }

        // The inserter reads mCurrentAccount, mCurrentGroup, mPhoneNumber and mEmail from this
        // fragment; only the trimmed name is passed as the task argument.
        final AsyncContactInserter task = new AsyncContactInserter(activity);
        task.execute(displayName);
    }

    /**
     * Builds the fragment with its arguments; empty phone, user id, name and email values are left
     * out of the Bundle, so initValues sees them as null.
     */
    public static AddContactFragment newInstance(final int dialogTitleResource,
                                                 final int messageResource,
                                                 final String phoneNumber,
                                                 final String userId,
                                                 final String displayName,
                                                 final String email,
                                                 final int op) {
        final Bundle b = new Bundle();
        b.putInt(EXTRA_TITLE_RESOURCE, dialogTitleResource);
        b.putInt(EXTRA_MESSAGE_RESOURCE, messageResource);

        if(!TextUtils.isEmpty(phoneNumber)) {
            b.putString(EXTRA_PHONE_NUMBER, phoneNumber);
        }

        if(!TextUtils.isEmpty(userId)) {
            b.putString(EXTRA_USER_ID, userId);
        }

        if(!TextUtils.isEmpty(displayName)) {
            b.putString(EXTRA_DISPLAY_NAME, displayName);
        }

        if(!TextUtils.isEmpty(email)) {
            b.putString(EXTRA_EMAIL, email);
        }

        b.putInt(EXTRA_OPERATION, op);
        final AddContactFragment fragment = new AddContactFragment();
        fragment.setArguments(b);

        return fragment;
    }

    /** {@inheritDoc} */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No loader is created while no account is known; refreshGroups runs only after
        // mCurrentAccount has been set, so a query is then built for that account.
        if(null == mCurrentAccount) {
            return null;
        } else {
            if(null == mCurrentAccount) {
                return new CursorLoader(getActivity(),
                                        ContactsContract.Groups.CONTENT_URI,
                                        GROUPS_PROJECTION,
                                        ContactsContract.Groups.ACCOUNT_TYPE+" IS NULL "+ ContactsContract.Groups.GROUP_VISIBLE+"=?",
                                        new String[] { "1" },
                                        ContactsContract.Groups.TITLE);
            } else {
                // Selects the visible groups of the current account by name and type, sorted by
                // title, returning _ID and TITLE in GROUPS_PROJECTION order.
                return new CursorLoader(getActivity(),
                                        ContactsContract.Groups.CONTENT_URI,
                                        GROUPS_PROJECTION,
                                        ContactsContract.Groups.ACCOUNT_NAME+"=? AND "+ContactsContract.Groups.ACCOUNT_TYPE+"=? AND "+ ContactsContract.Groups.GROUP_VISIBLE+"=?",
                                        new String[] { mCurrentAccount.name, mCurrentAccount.type, "1" },
                                        ContactsContract.Groups.TITLE);
            }
        }
    }

    /**
     * Returns the cursor position of the first group titled my contacts in any letter case, or -1;
     * for titles Family, My Contacts, Work in that order it returns 1. It leaves the cursor moved,
     * which the adapter tolerates because it repositions the cursor before each bind.
     */
    private int findMyContacts(Cursor cursor) {
        if(cursor.moveToFirst()) {
            do {
                if("my contacts".equalsIgnoreCase(cursor.getString(GROUP_TITLE))) {
                    return cursor.getPosition();
                }
            } while(cursor.moveToNext());
        }

        return -1;
    }

    /** {@inheritDoc} */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results from other loader ids and null cursors are ignored.
        if(loader.getId()!=LOADER_ID_GROUPS || null == data) {
            return;
        }

        final int myContactsIndex = findMyContacts(data);

        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mGroupsAdapter.swapCursor(data);

        // When the account has a My Contacts group it becomes the default selection; otherwise the
        // spinner keeps its current position.
        if(myContactsIndex>=0) {
            mGroupSpinner.setSelection(myContactsIndex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(loader.getId()!=LOADER_ID_GROUPS) {
            return;
        }

        // Drops the cursor so the adapter no longer points at data the loader is about to close.
        mGroupsAdapter.swapCursor(null);
    }

    /**
     * Spinner adapter over the groups cursor; both item and dropdown views keep their TextView in
     * the view tag, set by the fragment's newView.
     */
    private class GroupsAdapter extends CursorAdapter {
        GroupsAdapter() {
            // Starts with no cursor and no auto-requery; cursors arrive only through swapCursor in
            // the loader callbacks.
            super(getActivity(), null, false);
        }

        /** {@inheritDoc} */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if(null == convertView) {
                convertView = AddContactFragment.this.newView(R.layout.dropdown_item, android.R.id.text1);
            }

            // getItem moves the adapter's cursor to position and returns it, so bindView reads the
            // title of that row.
            bindView(convertView, convertView.getContext(), (Cursor) getItem(position));

            return convertView;
        }

        /** {@inheritDoc} */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView tv = (TextView) view.getTag();

            tv.setText(cursor.getString(GROUP_TITLE));
        }

        /** {@inheritDoc} */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return AddContactFragment.this.newView(android.R.layout.simple_spinner_item, android.R.id.text1);
        }
    }

    /**
     * Inflates the layout and stores the TextView with the given id as the view's tag, so binding
     * code reads it with getTag instead of searching the view tree each time.
     */
    private View newView(int layout, int textViewId) {
        final View retVal = mInflater.inflate(layout, null);

        // we need a reference to the text view
        // set it as the tag for easy reference
        retVal.setTag(retVal.findViewById(textViewId));
        return retVal;
    }

    /**
     * Spinner adapter over a fixed Account array that shows each account's name; item ids are
     * simply positions.
     */
    private class GoogleAccountsAdapter extends BaseAdapter {
        private final Account [] mAccounts;

        GoogleAccountsAdapter(final Account [] accounts) {
            mAccounts = accounts;
        }

        /** {@inheritDoc} */
        @Override
        public int getCount() {
            return mAccounts.length;
        }

        /** {@inheritDoc} */
        @Override
        public Account getItem(int position) {
            return mAccounts[position];
        }

        private void bindTaggedView(int position, View convertView) {
            final TextView tv = (TextView) convertView.getTag();
            tv.setText(getItem(position).name);
        }

        /** {@inheritDoc} */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if(null == convertView) {
                convertView = newView(R.layout.dropdown_item, android.R.id.text1);
            }

            bindTaggedView(position, convertView);

            return convertView;
        }

        /** {@inheritDoc} */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(null == convertView) {
                convertView = newView(android.R.layout.simple_spinner_item, android.R.id.text1);
            }

            bindTaggedView(position, convertView);

            return convertView;
        }

        /** {@inheritDoc} */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Fetches accounts of type com.google off the main thread. It holds the activity weakly and
     * treats a finishing activity as gone, returning null, which onPostExecute handles the same as
     * an empty list.
     */
    private class AsyncGoogleAccountsLoader extends AsyncTask<Void, Void, Account[]> {
        private final WeakReference<Activity> activityWeakReference;

        AsyncGoogleAccountsLoader(final Activity activity) {
            activityWeakReference = new WeakReference<Activity>(activity);
        }

        private Activity getActivity() {
            final Activity retVal = activityWeakReference.get();
            if(null == retVal || retVal.isFinishing()) {
                return null;
            }

            return retVal;
        }

        /** {@inheritDoc} */
        @Override
        protected Account[] doInBackground(Void... params) {
            final Activity activity = getActivity();
            if(null != activity) {
                return AccountManager.get(activity).getAccountsByType("com.google");
            }

            return null;
        }

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(Account[] accounts) {
            // With no accounts the contact has nowhere to be saved, so the dialog is replaced;
            // otherwise the spinner is filled.
            if(null == accounts || accounts.length<=0) {
                noAccountsFound();
            } else {
                onAccountsLoaded(accounts);
            }

            super.onPostExecute(accounts);

            // Switches away from the loading child in both cases.
            mViewSwitcher.setDisplayedChild(1);
        }

        /** {@inheritDoc} */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mViewSwitcher.setDisplayedChild(0);
        }

    }

    /**
     * Installs the accounts, selects the first one and sets mCurrentAccount directly so the groups
     * load without waiting for the spinner's selection callback; the advanced toggle appears only
     * once there is something to choose.
     */
    private void onAccountsLoaded(final Account [] accounts) {
        mAccountsAdapter = new GoogleAccountsAdapter(accounts);

        mAccountSpinner.setAdapter(mAccountsAdapter);
        mAccountSpinner.setSelection(0);
        mCurrentAccount = mAccountsAdapter.getItem(0);

        refreshGroups();

        mGroupSpinner.setSelection(0);

        mExpandCollapse.setVisibility(View.VISIBLE);
    }

    /**
     * The FragmentManager is read before dismiss so the replacement dialog can still be shown
     * after this fragment is removed.
     */
    private void noAccountsFound() {
        mExpandCollapse.setVisibility(View.GONE);
        mContent.setVisibility(View.GONE);

        // close this dialog and show a no accounts available message dialog instead
        final FragmentManager fm = getFragmentManager();
        dismiss();
        GoogleAccountsMissingDialog.instantiate(R.string.no_google_account_text)
            .show(fm, "noaccounts");
    }

    /**
     * Returns true when a stored user row with this id has a lookup key that still resolves to a
     * device contact; rows whose contact no longer resolves are skipped. An empty or null id
     * throws IllegalArgumentException, and the cursor is closed on every path.
     */
    private static boolean userExists(final ContentResolver cr, final String userId) {
        if(TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("userid empty or null");
        }

        final Cursor cursor = Queries.getUsers(cr, null, "id=? AND lookup_key IS NOT NULL", new String[]{userId}, "lookup_key");

        try {
            if(cursor.moveToFirst()) {
                do {
                    final String lookupKey = cursor.getString(0);

                    if(null != ContactsContract.Contacts.lookupContact(cr, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey))) {
                        return true;
                    }
                } while(cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return false;
    }

    /**
     * Shows the dialog for adding a contact with no request acceptance afterwards; the listener is
     * set on the field directly and receives the new contact URI when the save succeeds.
     */
    public static void createAddressBookEntry(final Activity activity,
                                              final FragmentManager fm,
                                              final String userId,
                                              final String phoneNumber,
                                              final String displayName,
                                              final String email,
                                              final AddContactListener addContactListener) {
        final AddContactFragment fragment = AddContactFragment.newInstance(
            R.string.add_contact,
            R.string.x_not_in_addressbook_add_before_send,
            phoneNumber,
            userId,
            displayName,
            email,
            OPERATION_ADD_CONTACT);
        fragment.mAddContactListener = addContactListener;
        fragment.show(fm, "new contact");
    }

    /**
     * Accepts the request right away if the user is already in the address book, otherwise
     * an "Add Contact" dialog is presented and the request is accepted once the contact is saved.
     */
    public static void createAddressBookEntryIfMissingAndAcceptRequest(final Context context,
                                                                       final FragmentManager fm,
                                                                       final String userId,
                                                                       final String phoneNumber,
                                                                       final String username) {
        // Accepts at once when a linked contact exists; otherwise the dialog is shown and
        // acceptance runs after a successful insert.
        if(userExists(context.getContentResolver(), userId)) {
            acceptRequest(context, userId);
        } else {
            AddContactFragment.newInstance(
                R.string.add_contact,
                R.string.x_not_in_addressbook_add_before_accept,
                phoneNumber,
                userId,
                username,
                null,
                OPERATION_ACCEPT_INVITE).show(fm, "new contact");
        }
    }

    /**
     * Posts the accept call to the UI thread, because its callback creates a ProgressDialog when
     * it is constructed; this matters when the inserter calls it from its background thread.
     * Nothing is sent unless the context is an Activity that is not finishing.
     */
    private static void acceptRequest(final Context context, final String userId) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final BaseServerApiCallback baseServerApiCallback = new BaseServerApiCallback() {
                    // Shown as indeterminate when the callback object is created, and dismissed on
                    // either server outcome; a failure also shows a toast.
                    final ProgressDialog dialog = ProgressDialog.show(context,
                        null,
                        context.getString(R.string.accepting_friend),
                        true);

                    @Override
                    public void onSuccess(Object... data) {
                        super.onSuccess(data);

                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(int resultCode, int errorCode, Object... data) {
                        super.onFailure(resultCode, errorCode, data);

                        dialog.dismiss();
                        Toaster.alert(context, R.string.failed_accept);
                    }
                };
                ServerAPI.get().acceptFriendRequestByUserId(baseServerApiCallback, userId);
            }
        };

        if(context instanceof Activity) {
            final Activity activity = (Activity) context;
            if(!activity.isFinishing()) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    /**
     * Shared between the detector callback and the inserter; as an instance field it exists before
     * onCreateDialog runs initValues.
     */
    private final OperationLock onHooktLock = new OperationLock(true);

    /**
     * Saves the contact in one batch on a background thread, then completes the post-insert
     * operation and returns the new aggregate contact id, or -1 on any failure.
     */
    private class AsyncContactInserter extends AsyncTask<String, Void, Long> {
        private final WeakReference<Activity> activityWeakReference;

        AsyncContactInserter(final Activity activity) {
            activityWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows child 0 while saving.
            mViewSwitcher.setDisplayedChild(0);
        }

        private Activity getActivity() {
            final Activity retVal = activityWeakReference.get();
            if(null == retVal || retVal.isFinishing()) {
                return null;
            }

            return retVal;
        }

        /** {@inheritDoc} */
        @Override
        protected Long doInBackground(String ... displayName) {
            final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // The raw contact insert must stay first: every data row below refers to its new id
            // through back reference index 0.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, mCurrentAccount.name)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, mCurrentAccount.type)
                .build());

            // Phone and email rows are added only when present, and both use the mobile type.
            if(!TextUtils.isEmpty(mPhoneNumber)) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mPhoneNumber)
                    .build());
            }

            if(!TextUtils.isEmpty(mEmail)) {
                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, mEmail)
                    .build());
            }

            // The name row is always added, using the trimmed name passed to execute.
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName[0])
                .build());

            // Group membership is written only when a real group row id was selected.
            if(NO_GROUP != mCurrentGroup) {
                final ContentProviderOperation insertGroupMembershipOperation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, mCurrentGroup)
                    .build();

                operations.add(insertGroupMembershipOperation);
            }

            try {
                final Activity activity = getActivity();
                if(null != activity) {
                    final ContentResolver cr = activity.getContentResolver();
                    final ContentProviderResult[] result = cr.applyBatch(ContactsContract.AUTHORITY, operations);

                    // An empty result counts as failure and returns -1 without waiting or running
                    // the post-insert operation.
                    if(null == result || result.length==0) {
                        LOG.d("AsyncContactInserter null == result || result.length == 0");
                        return -1L;
                    } else {
                        // result[0] holds the new raw contact's URI, because its insert comes
                        // first in the batch; the listener needs the id of its aggregate contact.
                        final Cursor contact = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts.CONTACT_ID },
                                BaseColumns._ID + "=?", new String[] { String.valueOf(ContentUris.parseId(result[0].uri)) }, null);
                        final Long retVal;
                        try {
                            // A missing raw contact row gives -1, which onPostExecute reports as a
                            // failure.
                            retVal = (null != contact && contact.moveToFirst()) ? contact.getLong(0) : -1L;
                        } finally {
                            if(null != contact) {
                                contact.close();
                            }
                        }

                        // Blocks until the user lookup started in initValues has finished, so
                        // acceptRequest and the listener see its result; an InterruptedException
                        // from wait lands in the catch below and gives -1.
                        synchronized (onHooktLock) {
                            while(onHooktLock.inProgress()) {
                                onHooktLock.wait();
                            }
                        }

                        switch (mPostInsertOperation) {
                            case OPERATION_ACCEPT_INVITE:
                                acceptRequest(activity, mUserId);
                                break;
                            case OPERATION_ADD_CONTACT:
                                // nothing more to do
                                break;
                            default:
                                LOG.d("AsyncContactInserter UnsupportedOperationException");

                                // An unknown operation code goes to the catch below, so the task
                                // returns -1 and the failure dialog is shown.
                                throw new UnsupportedOperationException(mPostInsertOperation+" is not a supported operation code");
                        }

                        // Starts FriendFinderService after either supported operation, before
                        // returning the contact id.
                        FriendFinderService.start(activity, false);
                        return retVal;
                    }
                }
            } catch (Exception e) {
                LOG.d("AsyncContactInserter Exception");
                LOG.e(e);
            }

            return -1L;
        }

        /** {@inheritDoc} */
        @Override
        protected void onPostExecute(final Long result) {
            // Ids of zero or less are failures; the error dialog is shown only if the activity is
            // still usable.
            if(null == result || result<=0) { // failed to save
                LOG.d("AsyncContactInserter failed to save");

                final Activity activity = getActivity();

                if(null != activity) {
                    SingleButtonDialog.show(activity, R.string.failed_to_save, R.string.unknown_error_retry_later, false);
                }
            } else {
                if(null != mAddContactListener) {
                    // Example: for contact id 42 the listener gets the Contacts content URI ending
                    // in /42, together with onHooktLock.result(); setFinished was given the
                    // lookup's user id, or null when no phone number was given.
                    mAddContactListener.onContactAdded(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, result), (String) onHooktLock.result());
                }
            }
        }
    }
}
