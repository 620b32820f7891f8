/*
 * Shows one contact's profile as a tabbed pager with info, posts and photos tabs, plus panels for
 * inviting the contact or answering their incoming friend request. The contact is resolved once in
 * onCreate from the intent, then drives the action bar title, which fragment classes back the
 * tabs, and, on every resume, which panel is visible. Tab fragments that implement ContactObserver
 * are registered as the pager creates them and get the contact right away. Invite, accept and
 * ignore actions are handed to ensureVerified with a VerificationTrigger, and server callbacks
 * switch back to the UI thread before touching views or the contact's flags.
 */
package com.jaldelor.hookt.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.android.core.util.ContactUtils;
import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktWallPostReactorActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.fragment.AddContactFragment;
import com.jaldelor.hookt.fragment.FakeUserPhotosFragment;
import com.jaldelor.hookt.fragment.FakeWallFragment;
import com.jaldelor.hookt.fragment.UserInfoFragment;
import com.jaldelor.hookt.fragment.UserPhotosFragment;
import com.jaldelor.hookt.fragment.WallFragment;
import com.jaldelor.hookt.invite.SMSInviteManager;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.Toaster;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The UserProfileActivity class is used to display user info, walls, photos and add friends
 */
public class UserProfileActivity extends BaseHooktWallPostReactorActivity {

    private final Log.Tagged LOG = Log.tag("User Profile");

    /**
     * Lets a tab fragment receive the shown contact; getItem registers any created fragment that
     * implements it and calls it at once if a contact is loaded.
     */
    public interface ContactObserver {
        public void onContactUpdated(Contact contact);
    }

    /**
     * Filled by the tab adapter's getItem as fragments are created; initProfile walks it after
     * loading a contact.
     */
    private final ArrayList<ContactObserver> mContactObservers = new ArrayList<ContactObserver>();

    /** Tracks the tabs by tag */
    private final ArrayHash<String, ActionBar.Tab> mTabMap = new ArrayHash<String, ActionBar.Tab>();

    /** User id of the profile to show */
    public static final String EXTRA_USER_ID = "user_id";
    /** Lookup key of the profile to show */
    public static final String EXTRA_USER_LOOKUP = "user_lookup";
    /** Optional display name displayed while loading the user */
    public static final String EXTRA_DISPLAY_NAME = "display";

    /**
     * Contact whose profile is shown.
     */
    public Contact mContact;

    /**
     * Tab identifiers; onTabUnselected compares against TAG_POSTS to decide whether to close the
     * drawer.
     */
    private static final String TAG_INFO = "info";
    private static final String TAG_POSTS = "posts";
    private static final String TAG_PHOTOS = "photos";

    private ActionBar mActionBar;
    private TextView mInviteFriendMessageView;
    private Button mInviteFriendButton;

    private View mInviteFriendView;

    /**
     * Displayed as unknown user if there's no profile name. Displayed whilst
     * loading.
     */
    private Object mDisplayName;

    private View mFriendRequestView;

    private UserProfileTabAdapter mTabsAdapter;
    private ViewPager mPager;

    protected static final String CHOSEN_CONTACT = "chosen_contact";

    /**
     * Rebuilt on each resume with the device's mobile numbers, only for a contact who is neither a
     * friend nor has sent a request.
     */
    private HashMap<String, ArrayList<String>> mKeyNumberMap;

    public UserProfileActivity() {
        super(R.layout.activity_user_profile);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pager must be found before initTabs runs, because the tab adapter's constructor
        // attaches itself to mPager.
        mPager = (ViewPager) findViewById(R.id.pager);
        mActionBar = getSupportActionBar();
        mActionBar.setIcon(R.drawable.ic_action_profile);
        // Tab navigation mode is set here, before initTabs adds any tabs to the action bar.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // initProfile must run before initLayout, because initLayout and initTabs read mContact.
        initProfile();
        initLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.user_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_start_chat);
        // The chat entry is shown only for a loaded contact who is a friend; with no contact it
        // stays hidden.
        item.setVisible(mContact != null && mContact.isFriend);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_start_chat) {
            Analytics.enterChat("Info");
            Intent intent = new Intent(this, ChatActivity.class);

            // The chat is opened by the contact's ID; the menu item is only visible when mContact
            // is a friend, so mContact is set here.
            intent.putExtra("chat_id", mContact.ID);
            this.startActivity(intent);
        }

        // Control still goes to the base class after a chat is started, and its result is what
        // gets returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sources are tried in a fixed order and the first match wins: data URI, EXTRA_USER_ID,
     * EXTRA_USER_LOOKUP, "user_hash", then a parcelable "contact". An intent carrying both user_id
     * and contact extras loads by user_id. If nothing matches, mContact stays null, and later code
     * checks for null and skips its work.
     */
    private void initProfile() {
        final Intent intent = getIntent();

        final Uri uri = intent.getData();
        if (uri != null)
            mContact = Contact.loadMakeOrFake(this, ProviderUtils.getIdFromUri(uri), AccountProvider.userId());
        else if (intent.hasExtra(EXTRA_USER_ID))
            mContact = Contact.loadMakeOrFake(this, getIntent().getStringExtra(EXTRA_USER_ID), AccountProvider.userId());
        else if (intent.hasExtra(EXTRA_USER_LOOKUP))
            mContact = Contact.loadMakeOrFake(this, getIntent().getStringExtra(EXTRA_USER_LOOKUP), AccountProvider.userId());
        else if (intent.hasExtra("user_hash"))
            mContact = Contact.loadMakeOrFake(this, getIntent().getStringExtra("user_hash"), AccountProvider.userId());
        else if (intent.hasExtra("contact"))
            mContact = (Contact) intent.getParcelableExtra("contact");

        if (mContact != null) {
            // Name fallback chain: the contact's own name, then EXTRA_DISPLAY_NAME, then the
            // unknown-user string. With an empty name and no extra, the title becomes the
            // unknown-user text.
            if (TextUtils.isEmpty(mContact.displayName)) {
                mDisplayName = null;
                // gotta show something - maybe we've got some other source to reference
                if (intent.hasExtra(EXTRA_DISPLAY_NAME))
                    mDisplayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
                if (mDisplayName == null)
                    mDisplayName = getString(R.string.unknown_hookt_user);
            }
            else
                mDisplayName = mContact.displayName;

            // Each branch above leaves mDisplayName non-null, and the empty-string prefix turns
            // the Object into a String for the title.
            mActionBar.setTitle("" + mDisplayName);

            for (ContactObserver co : mContactObservers)
                co.onContactUpdated(mContact);
        }
    }

    private void initLayout() {
        initTabs();

        mFriendRequestView = findViewById(R.id.friend_request);
        mInviteFriendView = findViewById(R.id.invite_friend);
        mInviteFriendMessageView = (TextView) mInviteFriendView.findViewById(R.id.invite_friend_message);

        mInviteFriendButton = (Button) mInviteFriendView.findViewById(R.id.add);
        // A contact with no lookup key is treated as not in the address book; the flag is captured
        // once here, so the button text and its click action stay fixed for this activity.
        final boolean isFriendOfaFriend = mContact != null && TextUtils.isEmpty(mContact.lookupKey);
        if (isFriendOfaFriend)
            mInviteFriendButton.setText(R.string.goto_invite_friend);

        // Ignoring a request needs a network connection; offline, the user only gets an alert and
        // the request panel stays.
        findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Device.isNetworkConnected(UserProfileActivity.this))
                    deleteRequest();
                else
                    Toaster.alert(UserProfileActivity.this, R.string.failed_ignore);
            }
        });

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContact == null)
                    return;
                if (Device.isNetworkConnected(UserProfileActivity.this))
                    acceptRequest();
                else
                    Toaster.alert(UserProfileActivity.this, R.string.failed_accept);
            }
        });

        // The invite action runs as a Runnable passed to ensureVerified. For a contact without a
        // lookup key it opens AddFriendsActivity instead of inviting.
        mInviteFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContact == null)
                    return;
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        if (isFriendOfaFriend) {
                            Intent intent = new Intent(UserProfileActivity.this, AddFriendsActivity.class);
                            startActivity(intent);
                        }
                        else {
                            // Hookt users get a server friend request by ID; others get an SMS to
                            // their first phone number; with no numbers nothing is sent. Both send
                            // methods call ensureVerified again themselves.
                            if (mContact.isHooktUser())
                                sendHooktInvite(mContact.ID);
                            else if (mContact.phoneNumbers.size() > 0)
                                sendSMSInvite(mContact.phoneNumbers.get(0).Number);
                        }
                    }
                };

                ensureVerified(VerificationTrigger.INVITE_FROM_PROFILE_PAGE, run);
            }
        });
    }

    /**
     * The adapter is always created, even without a contact, so the pager gets an adapter either
     * way.
     */
    private void initTabs() {
        mTabsAdapter = new UserProfileTabAdapter();
        // Without a contact there is nothing to show in the tabs.
        if (mContact == null)
            return;

        Bundle args;
        // One Bundle with the user ID and the contact itself is shared by all three tabs.
        args = new Bundle();
        args.putString(EXTRA_USER_ID, mContact.ID);
        args.putParcelable("contact", mContact);
        mTabsAdapter.addTab(mActionBar.newTab().setText(getString(R.string.tab_title_info)), TAG_INFO, UserInfoFragment.class, args);

        // Friends and contacts with an incoming request get WallFragment and UserPhotosFragment;
        // everyone else gets the Fake variants. For example, isFriend false with
        // isIncomingFriendRequest true uses the real classes.
        if (!mContact.isFriend && !mContact.isIncomingFriendRequest) {
            mTabsAdapter.addTab(mActionBar.newTab().setText(getString(R.string.tab_title_posts)), TAG_POSTS, FakeWallFragment.class, args);
        } else {
            mTabsAdapter.addTab(mActionBar.newTab().setText(getString(R.string.tab_title_posts)), TAG_POSTS, WallFragment.class, args);
        }
        if (!mContact.isFriend && !mContact.isIncomingFriendRequest) {
            mTabsAdapter.addTab(mActionBar.newTab().setText(getString(R.string.tab_title_photos)), TAG_PHOTOS, FakeUserPhotosFragment.class, args);
        } else {
            mTabsAdapter.addTab(mActionBar.newTab().setText(getString(R.string.tab_title_photos)), TAG_PHOTOS, UserPhotosFragment.class, args);
        }
    }

    /**
     * Switches the invite panel to its pending state; called on resume for an already requested
     * contact and after a friend request succeeds.
     */
    private void markAsInvited() {
        mInviteFriendMessageView.setText(R.string.pending_message);
        mInviteFriendButton.setText(R.string.remind);
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (mContact == null)
            return;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mContact == null)
            return;

        final ContentValues values = new ContentValues();
        // The read state is stored as the enum's ordinal, so the column value depends on
        // MessageReadState's declaration order.
        values.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
        if (mContact.ID != null) {
            // Marks every feed row for this user as read each time the profile comes to the front.
            getContentResolver().update(FeedColumns.CONTENT_URI, values, "user=?", new String[] {mContact.ID});
        }
        // Three cases choose the panel: not a friend and no incoming request shows the invite
        // panel; an incoming request shows the request panel; a friend hides both.
        if (!mContact.isFriend) {
            if(!mContact.isIncomingFriendRequest) {
                mKeyNumberMap = new HashMap<String, ArrayList<String>>();
                ContactUtils.loadContactNumbersMap(this, mKeyNumberMap, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                if(TextUtils.isEmpty(mContact.lookupKey))
                    mInviteFriendMessageView.setText(R.string.contact_not_in_addressbook_invite_friend);
                else
                    mInviteFriendMessageView.setText(getString(R.string.x_send_a_friend_request, mDisplayName));

                // Both branches show the invite panel; an already requested contact is also
                // switched to the pending text and remind button.
                if(mContact.isRequested) {
                    mInviteFriendView.setVisibility(View.VISIBLE);
                    markAsInvited();
                } else {
                    mInviteFriendView.setVisibility(View.VISIBLE);
                }
            } else {
                mFriendRequestView.setVisibility(View.VISIBLE);
                ((TextView) mFriendRequestView.findViewById(R.id.friend_request_message)).setText(getString(R.string.x_invited_you, mContact.displayName));
                final TextView message = (TextView) mFriendRequestView.findViewById(R.id.friend_request_message_2);
                // The sender's optional message line is shown only when the request text is
                // non-empty, and is otherwise removed from layout.
                if (!TextUtils.isEmpty(mContact.requestedText)) {
                    message.setText(mContact.requestedText);
                    message.setVisibility(View.VISIBLE);
                } else
                    message.setVisibility(View.GONE);
                // mark as read, effectively
                markRequestsAsViewed(mContact.ID);
            }
        } else {
            mInviteFriendView.setVisibility(View.GONE);
            mFriendRequestView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the viewed flag to 1 on the single user row addressed by ID.
     */
    private void markRequestsAsViewed(String userId) {
        final ContentValues cv = new ContentValues();
        cv.put("is_incoming_request_viewed", 1);

        final Uri uri = ProviderUtils.byId(UserColumns.CONTENT_URI, userId);
        getContentResolver().update(uri, cv, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the phone verification result; every other code goes to the base
        // class.
        switch(requestCode) {
            // phone verification result
            case 100:
                onVerificationResult(resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * On success the pending action is chosen again from the contact's state: accept if there is
     * an incoming request, otherwise invite as the invite button does. Cancel gives an
     * informational toast; any other result code an alert.
     */
    private void onVerificationResult(int resultCode, Intent data) {
        switch(resultCode) {
            case RESULT_OK:
                if(mContact.isIncomingFriendRequest)
                    acceptRequest();
                else {
                    if(mContact.isHooktUser())
                        sendHooktInvite(mContact.ID);
                    else if (mContact.phoneNumbers.size() > 0)
                        sendSMSInvite(mContact.phoneNumbers.get(0).Number);
                }
                break;
            case RESULT_CANCELED:
                Toaster.inform(this, R.string.verification_cancelled);
                break;
            default:
                Toaster.alert(this, R.string.verification_failed);
                break;
        }
    }

    private void acceptRequest() {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // The address-book entry and acceptance use the contact's first phone number.
                AddContactFragment.createAddressBookEntryIfMissingAndAcceptRequest(UserProfileActivity.this,
                        getSupportFragmentManager(), mContact.ID, mContact.phoneNumbers.get(0).Number, mContact.displayName);
            }
        };
        ensureVerified(VerificationTrigger.ACCEPT_FRIEND_REQUEST, run);
        // The panel is hidden and the flags flipped right after the Runnable is handed to
        // ensureVerified, without waiting for it to run.
        mFriendRequestView.setVisibility(View.GONE);
        mContact.isIncomingFriendRequest = false;
        mContact.isFriend = true;
    }


    private void deleteRequest() {
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // The server is asked to deny the request only when this ID exists in the local
                // Hookt users table.
                if(Queries.getHooktUsersCount(getContentResolver(), "id=?", new String[]{mContact.ID}) > 0) {
                    final BaseServerApiCallback cb = new BaseServerApiCallback() {
                        @Override
                        public void onSuccess(Object... result) {
                            LOG.d("Successfully replied to request");
                            // The server callback may arrive off the main thread, so the flag and
                            // view changes are posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mContact.isIncomingFriendRequest = false;
                                    mFriendRequestView.setVisibility(View.GONE);
                                }
                            });
                        }
                    };
                    ServerAPI.get().denyFriendRequestByUserId(cb, mContact.ID);
                }
            }
        };

        ensureVerified(VerificationTrigger.IGNORE_FRIEND_REQUEST, run);
    }

    public void sendSMSInvite(String phone) {
        SMSInviteManager.sendSMSInvite(this, phone);
        // The confirmation toast is shown right after SMSInviteManager is called; the
        // ensureVerified call passes no action to run.
        Toaster.confirm(this, R.string.friend_request_sent);
        ensureVerified(VerificationTrigger.INVITE_FROM_PROFILE_PAGE, null);
    }

    public void sendHooktInvite(final String uid) {
        // The server request is sent from inside the Runnable given to ensureVerified.
        ensureVerified(VerificationTrigger.INVITE_FROM_PROFILE_PAGE, new Runnable() {
            @Override
            public void run() {
                ServerAPI.get().sendFriendRequestsByUserId(new FriendRequestsCallback(), uid);
            }
        });
    }

    /**
     * Tells first invites from reminders by isRequested before setting it: the first success logs
     * "Invite" and sets the flag, and a later success logs "Remind". Both switch the panel to its
     * pending state.
     */
    private class FriendRequestsCallback extends BaseServerApiCallback {
        @Override
        public void onSuccess(Object... result) {
            LOG.d("upload successfull: %s", result);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toaster.confirm(UserProfileActivity.this, R.string.friend_request_sent);

                    if (mContact.isRequested)
                        Analytics.inviteFromProfile("Remind");
                    else
                    {
                        Analytics.inviteFromProfile("Invite");
                        mContact.isRequested = true;
                    }

                    markAsInvited();
                }
            });
        }
    }

    @Override
    public void onHomeAction()
    {
        super.onHomeAction();
        // Finishes the profile after the base class handles the home action.
        finish();
    }

    /**
     * This adapter manages the navigation tabs
     */
    private class UserProfileTabAdapter extends FragmentPagerAdapter
            implements ActionBar.TabListener, ViewPager.OnPageChangeListener
    {
        /**
         * Describes one tab: the fragment class to create, its arguments and its tag. The same
         * object is the ActionBar tab's tag, and its index in mTabs is the pager position.
         */
        private final class TabInfo {
            private final Bundle args;
            private final String tag;
            private final Class<?> clss;

            TabInfo(Class<?> _class, Bundle _args, String _tag) {
                clss = _class;
                args = _args;
                tag = _tag;
            }

            Fragment instantiate() {
                // Each call creates a new fragment instance from the class name and the stored
                // arguments.
                return Fragment.instantiate(UserProfileActivity.this, clss.getName(), args);
            }
        }
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        /**
         * Binds itself to mPager as both adapter and page listener, so mPager must be assigned
         * before the adapter is built.
         */
        private UserProfileTabAdapter() {
            super(getSupportFragmentManager());

            mPager.setAdapter(this);
            mPager.setOnPageChangeListener(this);
        }

        private void prepTab(ActionBar.Tab tab, String tabTag, Class<?> _class, Bundle _args) {
            final TabInfo info = new TabInfo(_class, _args, tabTag);
            tab.setTag(info);
            tab.setTabListener(this);

            mTabs.add(info);
            mTabMap.put(tabTag, tab);
        }

        /**
         * Each addition notifies the pager and selects item 0 again, so after the three tabs are
         * added the info tab is selected.
         */
        public void addTab(ActionBar.Tab tab, String tabTag, Class<?> _class, Bundle _args) {
            prepTab(tab, tabTag, _class, _args);

            LOG.d("Adding tab %s", tabTag);

            mActionBar.addTab(tab);
            notifyDataSetChanged();
            mActionBar.setSelectedNavigationItem(0);
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the action bar tab in step with swiping; onTabSelected does the reverse,
            // moving the pager when a tab is tapped.
            mActionBar.setSelectedNavigationItem(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // do nothing
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            final TabInfo info = (TabInfo) tab.getTag();
            // indexOf finds the TabInfo stored in prepTab, and that index is the pager page to
            // show.
            mPager.setCurrentItem(mTabs.indexOf(info), true);
            LOG.d("%s tab selected", info.tag);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            final TabInfo info = (TabInfo) tab.getTag();
            // Leaving the posts tab closes the drawer through the fragment manager.
            if (info.tag.equals(TAG_POSTS))
                mFunDrawer.close(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment for the position;
            // observer fragments are registered here and given the contact at once.
            final Fragment f = mTabs.get(position).instantiate();
            if (f instanceof ContactObserver) {
                final ContactObserver co = (ContactObserver) f;
                mContactObservers.add(co);
                if (mContact != null)
                    co.onContactUpdated(mContact);
            }

            return f;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }
    }
}
