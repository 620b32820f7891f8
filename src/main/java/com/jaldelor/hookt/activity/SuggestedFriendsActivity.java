/*
 * Shows a checkable list of suggested contacts taken from one of two cursor loaders, and sends
 * invitations to the ones the user picks. Rows are split into app users, keyed by uid, and other
 * contacts, keyed by phone number. scanCursor fills the lists of all candidates, while the row
 * checkboxes and the select-all toggle fill the selected sets. The invite button sends SMS invites
 * to selected numbers at once, then sends friend requests for selected uids from the Runnable
 * given to ensureVerified. The adapter reads the selected sets and the selection mode on every
 * bind, so each change to them is followed by onInviteeSelectionChanged.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.ActivityHelper;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.invite.SMSInviteManager;
import com.jaldelor.hookt.model.SelectionMode;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.tags.SuggestedFriendsRow;
import com.jaldelor.hookt.util.PicassoUtil;
import com.jaldelor.hookt.util.ViralUtils;
import com.jaldelor.hookt.variant.DeviceVariant;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Serves as the callback for both of its loaders, so onCreateLoader and onLoadFinished switch on
 * the loader id.
 */
public final class SuggestedFriendsActivity extends BaseHooktFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader ids are also the values stored in mUsingLoader, where 0 means no loader chosen yet,
     * so neither id may be 0.
     */
    private static final int LOADER_ID_SUGGESTED = 1003;
    private static final int LOADER_ID_MOBILE = 1004;
    private final Log.Tagged LOG = Log.tag("Suggested Friends");
    private LayoutInflater mInflater;
    private Button mSelectAllButton;
    private Button mAddFriendsButton;
    private CursorAdapter mAdapter;
    private int mInvitesSent;
    private ListView mHooktListView;
    private boolean mAlreadySelectedAll;
    /**
     * Localized text appended after the number in rows already invited; set in onCreate before any
     * row is bound.
     */
    private String INVITE_SENT;
    /**
     * Number of uids sent in the most recent processSelectedHooktUsers call.
     */
    private int mHooktUsersInviteCount;
    /**
     * Uids of every app user row in the chosen cursor, refilled by each scanCursor call.
     */
    private ArrayList<String> mAllUserIds = null;
    /**
     * Numbers of rows that have a lookup key and a number but no uid.
     */
    private ArrayList<String> mAllPhoneNumbers = null;
    /**
     * Numbers belonging to app user rows; bindView uses it to mark a row as an app user even when
     * that row has no uid.
     */
    private HashSet<String> mHooktPhoneNumbers = null;
    /**
     * Sets, so checking the same uid or number twice counts it once in the button label.
     */
    private HashSet<String> mSelectedHooktUserIds = null;
    private HashSet<String> mSelectedNumbers = null;

    /**
     * -1 means this loader has not delivered yet; the comparisons in onLoadFinished treat -1 like
     * an empty result.
     */
    private volatile int mSuggestedCount = -1;
    private volatile int mMobileCount = -1;

    // only one loader is allowed to be used. when the first one starts, we capture its id and ignore continuing callbacks from other loaders
    private int mUsingLoader = 0;
    private final Object LoaderLock = new Object(); // prevent conflicts if there is interleaving between the loaders

    public static final String ACTION_SUGGEST_FRIENDS = "com.jaldelor.hookt.ACTION_SUGGEST_FRIENDS";

    /**
     * SELECT_ALL and DESELECT_ALL override the number set when non-user rows are bound; unchecking
     * any box returns to MANUAL.
     */
    private SelectionMode mSelectionMode = SelectionMode.MANUAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_suggested_friends);

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        INVITE_SENT = getString(R.string.invited);

        mHooktListView = (ListView) findViewById(R.id.hookt_list);
        mAddFriendsButton = (Button) findViewById(R.id.action_add_friends);
        mSelectAllButton = (Button) findViewById(R.id.action_select_all);

        getSupportActionBar().setIcon(R.drawable.ic_action_addfriend);

        mAllUserIds = new ArrayList<String>();
        mAllPhoneNumbers = new ArrayList<String>();

        mSelectedHooktUserIds = new HashSet<String>();
        mSelectedNumbers = new HashSet<String>();
        mHooktPhoneNumbers = new HashSet<String>();

        // Starts without a cursor; onLoadFinished supplies one with swapCursor once a loader is
        // chosen.
        mAdapter = new SuggestedFriendsAdapter(null);
        mHooktListView.setAdapter(mAdapter);

        // Both loaders start together and race; onLoadFinished keeps only one of them.
        final LoaderManager loaderManager = getSupportLoaderManager();
        loaderManager.initLoader(LOADER_ID_SUGGESTED, null, this);
        loaderManager.initLoader(LOADER_ID_MOBILE, null, this);

        mAddFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendInvites();
            }
        });

        mSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelect();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void sendInvites() {
        // Reset so the toast and the navigation check count only this press.
        mInvitesSent = 0;

        if (mSelectedNumbers.size() > 0) {
            Analytics.inviteStart("SMS", mSelectedNumbers.size(), ViralUtils.isHighViral(this));

            SMSInviteManager.sendSMSInvite(this, mSelectedNumbers);

            // Counted before the clear below, which would make the size 0.
            mInvitesSent += mSelectedNumbers.size();

            mSelectedNumbers.clear();

            // Refreshes labels and rows so the sent numbers show as unchecked.
            onInviteeSelectionChanged();
        }

        if (mInvitesSent > 0) {
            Toaster.confirm(this, mInvitesSent > 1 ? R.string.friend_requests_sent : R.string.friend_request_sent);
        }

        // SMS invites have already gone out by this point; only the uid requests and the
        // navigation wait for this Runnable.
        ensureVerified(VerificationTrigger.INVITE_FROM_SUGGESTED_FRIENDS, new Runnable() {
            @Override
            public void run() {
                processSelectedHooktUsers();

                // Here the count is the SMS count plus the uids added by
                // processSelectedHooktUsers, e.g. 2 numbers and 3 uids give 5.
                if (mInvitesSent > 0) {
                    LOG.d("Apparently %d invites were sent. Going to friends list", mInvitesSent);

                    ActivityHelper.gotoPendingFriends(SuggestedFriendsActivity.this, true);
                }
            }
        });
    }

    /**
     * Flips between selecting and clearing everything, judged by isEveryoneSelected.
     */
    private void toggleSelect() {
        if (isEveryoneSelected()) { // deselect all
            LOG.d("everyone is selected, deselecting all");
            deselectAll();
        } else { // select all
            LOG.d("Not everyone is selected, selecting all");
            selectAll();
        }

        onInviteeSelectionChanged();
    }

    /**
     * True in SELECT_ALL mode, or when both selected sets match the sizes of the full lists.
     * Checking 3 uids and 4 numbers by hand out of 3 and 4 gives true even in MANUAL mode. With no
     * rows and nothing selected it is also true, so the toggle then clears.
     */
    private boolean isEveryoneSelected() {
        LOG.d("Selected Hookt: %d\tSelected SMS: %d\tAll IDs: %d", mSelectedHooktUserIds.size(), mSelectedNumbers.size(), mAllUserIds.size());

        return mSelectionMode == SelectionMode.SELECT_ALL || (mSelectedHooktUserIds.size() == mAllUserIds.size() && mSelectedNumbers.size() == mAllPhoneNumbers.size());
    }

    /**
     * Adds every candidate to the selected sets; earlier selections stay, since the sets merge
     * duplicates.
     */
    private void selectAll() {
        mSelectionMode = SelectionMode.SELECT_ALL;

        if (mAllUserIds.size() > 0) {
            LOG.d("Selecting %d Hookt users", mAllUserIds.size());
            mSelectedHooktUserIds.addAll(mAllUserIds);
        }

        if (mAllPhoneNumbers.size() > 0) {
            LOG.d("Selecting %d phone numbers", mAllPhoneNumbers.size());
            mSelectedNumbers.addAll(mAllPhoneNumbers);
        }

        LOG.d("Selected Hookt: %d\tSelected SMS: %d\tAll IDs: %d", mSelectedHooktUserIds.size(), mSelectedNumbers.size(), mAllUserIds.size());

        onInviteeSelectionChanged();
    }

    private void onInviteeSelectionChanged() {
        updateButtonLabels();
        mAdapter.notifyDataSetChanged();
    }

    private void deselectAll() {
        mSelectionMode = SelectionMode.DESELECT_ALL;
        mSelectedNumbers.clear();
        mSelectedHooktUserIds.clear();

        LOG.d("Selected Hookt: %d\tSelected SMS: %d\tAll IDs: %d", mSelectedHooktUserIds.size(), mSelectedNumbers.size(), mAllUserIds.size());

        onInviteeSelectionChanged();
    }

    /**
     * With 2 uids and 3 numbers selected the invite button reads the invite text plus " (5)" and
     * is enabled. With none it is disabled, and the select button reads select all whatever the
     * mode.
     */
    private void updateButtonLabels() {
        int totalInvited = mSelectedHooktUserIds.size() + mSelectedNumbers.size();
        int everyoneText = R.string.select_all;

        if (totalInvited > 0) {
            mAddFriendsButton.setText(getString(R.string.invite) + " (" + totalInvited + ")");
            mAddFriendsButton.setEnabled(true);
            mSelectAllButton.setText(isEveryoneSelected() ? R.string.deselect_all : everyoneText);
        } else {
            mAddFriendsButton.setText(R.string.invite);
            mAddFriendsButton.setEnabled(false);
            mSelectAllButton.setText(R.string.select_all);
        }
    }

    /**
     * Copies the uids into an array before clearing the set, so the request keeps them while the
     * list shows them as unchecked.
     */
    private void processSelectedHooktUsers() {
        mHooktUsersInviteCount = mSelectedHooktUserIds.size();

        // With nothing selected, mInvitesSent is left as the SMS count.
        if (mHooktUsersInviteCount == 0)
            return;

        Analytics.inviteStart("Hookt", mHooktUsersInviteCount, ViralUtils.isHighViral(this));

        final String[] userIds = mSelectedHooktUserIds.toArray(new String[mHooktUsersInviteCount]);

        mSelectedHooktUserIds.clear();

        LOG.d("Sending %d invites to Hookt users ...", userIds.length);

        // Creating FriendRequestsCallback shows the progress dialog at this point.
        ServerAPI.get().sendFriendRequestsByUserId(new FriendRequestsCallback(), userIds);

        // Adds to the counter rather than resetting it, so the total includes any SMS invites from
        // sendInvites.
        mInvitesSent += mHooktUsersInviteCount;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 is handled here; every other code goes to the base class
        // unchanged.
        if (requestCode != 100) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (resultCode) {
        // On OK the uid requests go out, and a toast plus navigation follow only if something was
        // sent. Cancel and other codes only show a toast and keep the selection.
        case Activity.RESULT_OK:
            processSelectedHooktUsers();
    
            if (mInvitesSent > 0) {
                Toaster.confirm(this, mInvitesSent > 1 ? R.string.friend_requests_sent : R.string.friend_request_sent);
                ActivityHelper.gotoPendingFriends(this, true);
            }
            break;

        case Activity.RESULT_CANCELED:
            Toaster.inform(this, R.string.verification_cancelled);
            break;

        default:
            Toaster.alert(this, R.string.verification_failed);
        }
    }

    /**
     * The boolean passed to DeviceVariant chooses the mobile variant. Clearing mAlreadySelectedAll
     * lets the viral auto-select run again for a newly created loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        mAlreadySelectedAll = false;

        switch (id) {
        case LOADER_ID_SUGGESTED:
            return DeviceVariant.suggestedFriendsCursorLoader(this, false);

        case LOADER_ID_MOBILE:
            return DeviceVariant.suggestedFriendsCursorLoader(this, true);
        }

        return null;
    }

    /**
     * Keeps one loader's cursor: the first accepted result fixes mUsingLoader, and later results
     * from the other loader return before the viral check.
     */
    @Override
    public synchronized void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        synchronized (LoaderLock) {
            int loaderId = loader.getId();

            if (mUsingLoader != 0 && mUsingLoader != loaderId) {
                LOG.d("Ignoring loader %d because we're set on %d", loaderId, mUsingLoader);
                return;
            }

            switch (loaderId) {
            case LOADER_ID_SUGGESTED:
                mSuggestedCount = cursor.getCount();
                LOG.d("Suggested loader has %d rows", mSuggestedCount);

                // The suggested loader wins whenever it has rows, even if the mobile loader
                // reported rows earlier.
                if (mSuggestedCount > 0) {
                    mUsingLoader = loaderId;
                    scanCursor(cursor);
                    mAdapter.swapCursor(cursor);
                } else if (mMobileCount > 0) {
                    final LoaderManager loaderManager = getSupportLoaderManager();
                    loaderManager.getLoader(LOADER_ID_MOBILE).forceLoad();
                }
                break;

            case LOADER_ID_MOBILE:
                mMobileCount = cursor.getCount();
                LOG.d("Mobiles loader has %d rows", mMobileCount);

                // Accepted only while the suggested loader has no rows or has not reported. For
                // example, mobile returns 5 rows while the suggested count is still -1, so mobile
                // is chosen and a later suggested result is ignored.
                if (mMobileCount > 0 && mSuggestedCount <= 0) {
                    mUsingLoader = loaderId;
                    scanCursor(cursor);
                    mAdapter.swapCursor(cursor);
                }
                break;

            default:
                LOG.e("Unknown loader %d", loaderId);
            }
        }

        // Runs outside the lock after each accepted result; the flag limits the automatic
        // select-all to once per loader creation.
        ViralUtils.ifViral(this, new Runnable() {
            @Override
            public void run() {
                if (mAlreadySelectedAll) {
                    return;
                }
    
                mAlreadySelectedAll = true;
                selectAll();
            }
        });
    }

    /**
     * Classifies each row. A row with a lookup key and a uid is an app user, and its number, if
     * any, is recorded too. A row with a lookup key and a number but no uid is a plain contact.
     * Rows without a lookup key are skipped.
     */
    private void scanCursor(Cursor cursor) {
        // Cleared first so a reload does not append duplicates to the full lists.
        mAllUserIds.clear();
        mAllPhoneNumbers.clear();
        mHooktPhoneNumbers.clear();

        // False on an empty cursor, which leaves all three collections empty.
        if (!cursor.moveToFirst()) {
            LOG.i("No suggested contacts. Empty phone book maybe?");
            return;
        }

        LOG.i("%d suggested contacts", cursor.getCount());

        do {
            // Column IDX_ID holds the uid, column IDX_LOOKUP_KEY the contacts lookup key and column
            // IDX_PHONE_NUMBER the phone number. bindView reads the same columns.
            final String phoneNumber = cursor.getString(UserColumns.IDX_PHONE_NUMBER);
            final String uid = cursor.getString(UserColumns.IDX_ID);
            final String uriAsString = cursor.getString(UserColumns.IDX_LOOKUP_KEY); // yes, this is a string: CONTENT_LOOKUP_URI + "/" + getString(UserColumns.IDX_LOOKUP_KEY)

            if (!TextUtils.isEmpty(uriAsString) && !TextUtils.isEmpty(uid)) {
                LOG.i("Hookt user %s", uid);
                mAllUserIds.add(uid);

                if (!TextUtils.isEmpty(phoneNumber)) {
                    mHooktPhoneNumbers.add(phoneNumber);
                }
            } else if (!TextUtils.isEmpty(uriAsString) && !TextUtils.isEmpty(phoneNumber)) {
                LOG.i("Non Hookt user %s", phoneNumber);

                mAllPhoneNumbers.add(phoneNumber);
            }
        } while (cursor.moveToNext());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the list stops reading a cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }

    /**
     * One listener per bound non-user row. Unchecking drops the mode to MANUAL so later binds read
     * the set instead of forcing boxes on. It updates only the labels, since the box already shows
     * its own state.
     */
    private class NonHooktUserCheckboxChanged implements CompoundButton.OnCheckedChangeListener {
        private final String mPhoneNumber;

        NonHooktUserCheckboxChanged(String number) {
            super();
            mPhoneNumber = number;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            LOG.d("Number %s checked: %s", mPhoneNumber, isChecked);

            if (isChecked) {
                mSelectedNumbers.add(mPhoneNumber);
            } else {
                mSelectedNumbers.remove(mPhoneNumber);
                mSelectionMode = SelectionMode.MANUAL;
            }

            updateButtonLabels();
        }
    }

    private class HooktUserCheckboxChanged implements CompoundButton.OnCheckedChangeListener {
        private final String mUid;

        HooktUserCheckboxChanged(String uid) {
            super();
            mUid = uid;
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            LOG.d("UID %s checked: %s", mUid, isChecked);

            if (isChecked) {
                // An empty uid is never added, so rows marked as app users only by their number
                // cannot be selected.
                if (!TextUtils.isEmpty(mUid)) {
                    mSelectedHooktUserIds.add(mUid);
                }
            } else {
                mSelectedHooktUserIds.remove(mUid);
                mSelectionMode = SelectionMode.MANUAL;
            }

            updateButtonLabels();
        }
    }

    /**
     * The dialog is shown when the callback is constructed and dismissed on either outcome.
     * onSuccess posts to the UI thread before touching views; onFailure dismisses and toasts
     * directly.
     */
    private class FriendRequestsCallback extends BaseServerApiCallback {
        final ProgressDialog dialog = ProgressDialog.show(SuggestedFriendsActivity.this, null, getString(R.string.sending), true);

        @Override
        public void onSuccess(Object... params) {
            LOG.d("upload successful: %s", params);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                    // The selection was cleared before the request, so this refresh shows those
                    // rows unchecked and resets the labels.
                    onInviteeSelectionChanged();
                }
            });
        }

        @Override
        public void onFailure(int code, int reason, Object... args) {
            LOG.e("upload failed: %d/%d", code, reason);
            dialog.dismiss();
            Toaster.alert(SuggestedFriendsActivity.this, R.string.invite_failed_try_again);
        }
    }

    /**
     * Binds rows from whichever cursor was swapped in. The single StringBuilder is reused for each
     * row's summary to avoid allocating one per bind.
     */
    private class SuggestedFriendsAdapter extends CursorAdapter {
        final StringBuilder mSummaryBuilder = new StringBuilder();
        final int mIconSize;

        public SuggestedFriendsAdapter(Cursor cursor) {
            super(SuggestedFriendsActivity.this, cursor, false);
            mIconSize = getResources().getDimensionPixelSize(R.dimen.photo_icon_size);
        }

        @Override
        public void bindView(final View view, Context ctx, Cursor cursor) {
            final SuggestedFriendsRow holder = (SuggestedFriendsRow) view.getTag();

            // Detached first because views are recycled; otherwise the setChecked calls below
            // would fire the previous row's listener and change that row's selection.
            holder.selected.setOnCheckedChangeListener(null);

            // A row counts as invited only when the column holds exactly 1.
            final boolean invited = cursor.getInt(UserColumns.IDX_IS_REQUESTED) == 1;
            final String uid = cursor.getString(UserColumns.IDX_ID);

            holder.title.setText(cursor.getString(UserColumns.IDX_NAME));

            final String phoneNumber = cursor.getString(UserColumns.IDX_PHONE_NUMBER);
            // A row is an app user if it has a uid, or if its number appears among app user
            // numbers found by scanCursor.
            final boolean isHooktUser = mHooktPhoneNumbers.contains(phoneNumber) || !TextUtils.isEmpty(uid);

            holder.onHookt.setVisibility(isHooktUser ? View.VISIBLE : View.GONE);

            // Summary is the number, then a space and the invited text. A row with no number but
            // invited still shows, with a leading space.
            mSummaryBuilder.setLength(0);
            if (phoneNumber != null) {
                mSummaryBuilder.append(phoneNumber);
            }

            if (invited) {
                mSummaryBuilder.append(' ').append(INVITE_SENT);
            }

            if (TextUtils.isEmpty(mSummaryBuilder)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setText(mSummaryBuilder);
                holder.summary.setVisibility(View.VISIBLE);
            }

            if (isHooktUser) {
                fillHooktUserRow(cursor, holder, uid);
            } else {
                fillNonHooktUserRow(cursor, holder, phoneNumber);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated without a parent; the holder stored as the tag lets bindView skip view
            // lookups.
            final View view = mInflater.inflate(R.layout.suggested_friend_item, null);
            final SuggestedFriendsRow holder = new SuggestedFriendsRow(view);
            view.setTag(holder);

            return view;
        }

        /**
         * App user rows take their checked state only from the uid set, so the selection mode does
         * not force them.
         */
        private void fillHooktUserRow(Cursor cursor, final SuggestedFriendsRow holder, String uid) {
            Contact.loadHooktOrAddressbookPhoto(SuggestedFriendsActivity.this, mIconSize, cursor.getString(UserColumns.IDX_PHOTO), cursor.getString(UserColumns.IDX_LOOKUP_KEY), R.drawable.ic_photo_default).into(holder.icon);

            holder.selected.setOnCheckedChangeListener(new HooktUserCheckboxChanged(uid));
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.selected.toggle();
                }
            });

            // The listener is attached before this call, so a change in checked state here runs
            // HooktUserCheckboxChanged.
            holder.selected.setChecked(mSelectedHooktUserIds.contains(uid));
        }

        private void fillNonHooktUserRow(Cursor cursor, final SuggestedFriendsRow holder, String phoneNumber) {
            // Builds the contacts lookup URI from the row's lookup key for loading the address
            // book photo.
            final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cursor.getString(UserColumns.IDX_LOOKUP_KEY));

            PicassoUtil.contacts(uri).placeholder(R.drawable.ic_photo_default).into(holder.icon);

            holder.selected.setOnCheckedChangeListener(new NonHooktUserCheckboxChanged(phoneNumber));
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.selected.toggle();
                }
            });

            // Because the listener is already attached, setChecked runs it when the state changes.
            // Forcing true in SELECT_ALL therefore also adds the number to mSelectedNumbers, and
            // forcing false removes it and sets MANUAL.
            switch (mSelectionMode) {
            case SELECT_ALL:
                holder.selected.setChecked(true);
                break;

            case DESELECT_ALL:
                holder.selected.setChecked(false);
                break;

            default:
                holder.selected.setChecked(mSelectedNumbers.contains(phoneNumber));
                break;
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
