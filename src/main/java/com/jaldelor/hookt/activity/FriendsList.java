/*
 * Shows two sections of contacts in one list: Hookt friends from a Hookt contact provider, then
 * address book contacts from a non-Hookt provider. Both providers feed a single
 * MultiSourceAdapter, which calls back into this activity to build each row, heading and extra
 * item. On creation the activity may first launch a find-friends screen based on intent extras,
 * then starts an asynchronous photo loader and builds the providers and the adapter. Every resume,
 * and most background messages routed through handleIncomingMessage, reload all providers and
 * reapply the current search filter. Photos loaded off the UI thread go into a static rolling
 * cache and are placed on the list row whose tag matches.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.adapter.MultiSourceAdapter;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.model.BaseContact;
import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.provider.AndroidContactNonHooktProvider;
import com.jaldelor.hookt.provider.HooktContactProvider;
import com.jaldelor.hookt.provider.IContactProvider;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.ui.AndroidContactImageLoadTask;
import com.jaldelor.hookt.ui.AsyncImageLoader;
import com.jaldelor.hookt.ui.BaseAsyncImageLoadTask;
import com.jaldelor.hookt.ui.HooktContactImageLoadTask;
import com.jaldelor.hookt.util.InviteStringExpansion;
import com.jaldelor.hookt.util.RollingBitmapCache;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

/**
 * Lists the user's Hookt friends followed by address book contacts that are not on Hookt, with search and invite actions.
 *
 */
public class FriendsList extends BaseListActivity implements MultiSourceAdapter.IContactViewHandler, AsyncImageLoader.IAsyncImageLoaderListener {

    //region CONSTANTS

    private static final boolean EXTRA_DEBUG_INFO = false;
    /**
     * Starting value for mShowAndroidContacts; the toggle in the All Contacts heading flips the
     * per-instance copy, not this constant.
     */
    private static final boolean SHOW_ANDROID_CONTACTS = true;
    /**
     * Static, so getScrollState returns the same value for every instance of this screen.
     */
    protected static boolean mBusy = false;
    /**
     * Positions in mProviders and allowedExtras. The adapter receives the providers in this order,
     * so the Hookt friends section comes first.
     */
    private static final int HOOKT_PROVIDER_IDX = 0;
    private static final int CONTACTS_PROVIDER_IDX = 1;

    public static final String ITEM_VIEW_DATA_KEY_TYPE = "itemType";
    public static final String ITEM_VIEW_DATA_VALUE_TYPE_SEPARATOR = "itemTypeSeparator";
    public static final String ITEM_VIEW_DATA_VALUE_TYPE_CONTACT = "itemTypeContact";
    public static final String ITEM_VIEW_DATA_KEY_SEPARATOR_CHAR = "separatorChar";
    /**
     * Sizes both mProviders and allowedExtras, so it must stay one more than the highest provider
     * index above.
     */
    private static final int CONTACT_PROVIDERS_COUNT = 2;

    /**
     * int - The type of add contact failure event
     */
    public static final String ADD_CONTACT_FAILED_TYPE = "addContactFailedType";
    public static final String CONTACT_NO_LONGER_EXISTS = "contactNoLongerExists";
    //endregion CONSTANTS

    public static final int MAX_PHONENUMBER_INPUT_LENGTH = 30;    
    /**
     * Capacity handed to the RollingBitmapCache that holds contact photos.
     */
    public static final int PHOTO_CACHE_SIZE = 100;

    //region MEMBER VARIABLES

    private LayoutInflater mInflater;
    /**
     * Pixel size read from a dimension resource and truncated to int; it is passed to
     * AsyncImageLoader as the target photo size.
     */
    private int mProfilePicSize;    

    /**
     * Cache of contact photos, keyed by contact id
     */
    private static RollingBitmapCache mPhotoCache = new RollingBitmapCache(PHOTO_CACHE_SIZE);

    /**
     * Built in initAdapters during onCreate. reloadContactData, handleIncomingMessage and the
     * click listeners index into it, so they rely on onCreate having run.
     */
    private IContactProvider[] mProviders = null;
    private MultiSourceAdapter mCurrentResultsAdapter = null;

    /**
     * Set in onPause and cleared on the next onResume.
     */
    protected boolean mJustPaused = false;
    protected boolean mNudgeScroll;
    /**
     * Created lazily by initSearchHeader from initHeader. onPause reads its window token, so it
     * must exist by then.
     */
    protected EditText mSearchField = null;
    /**
     * Last trimmed filter pushed to the adapter. Null means the next handleSearchTextChanged call
     * applies its filter even when the text is unchanged.
     */
    protected String mPreviousFilter = null;

    /**
     * Receives image load tasks from row binding and photo-update messages, and reports results
     * through onBitmapLoaded.
     */
    private AsyncImageLoader mAsyncPhotoLoader;

    /**
     * Each listener is created once in initAdapters and shared by every row, so per-row data must
     * come from view tags rather than listener state.
     */
    private View.OnClickListener mChatClickListener = null;
    private FriendsListProfileClickListener mProfileClickListener = null;
    private View.OnLongClickListener mBuddyLongClickListener = null;
    private View.OnClickListener mInviteClickListener = null;

    /**
     * True while the search header is visible; only showSearchHeader and the reset paths change
     * it.
     */
    private boolean mSearching = false;
    /**
     * Per-instance visibility of the address book rows, flipped by the All Contacts heading and
     * forwarded to the adapter.
     */
    protected boolean mShowAndroidContacts = SHOW_ANDROID_CONTACTS;
    //endregion MEMBER VARIABLES

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is initialised before any preference or intent access.
        super.onCreate(savedInstanceState);
        // When this preference helper returns true, the code below decides from the intent extras
        // whether to open the find-friends screen.
        if (AccountPreferences.updateFindFriendsViewedCount(FriendsList.this, false)) {
            airGLogger.v("---- FriendsList updateInviteDialogViewedCount = true", DebugConfig.DEBUG_TAG_FIND_FRIEND);
            final Intent intent = getIntent();
            boolean hasStarredNonHooktFriends = intent.getBooleanExtra("hasStarredNonHooktFriends", false);
            boolean hasNonHooktFriends = intent.getBooleanExtra("hasNonHooktFriends", false);
            airGLogger.v("---- FriendsList hasStarredNoneHooktContacts = " + hasStarredNonHooktFriends, DebugConfig.DEBUG_TAG_FIND_FRIEND);
            airGLogger.v("---- FriendsList hasNoneHooktContacts = " + hasNonHooktFriends, DebugConfig.DEBUG_TAG_FIND_FRIEND);
            // When neither non-Hookt flag is set, the find-friends screen is not opened; only an
            // analytics event records why it was skipped.
            if (!hasStarredNonHooktFriends && !hasNonHooktFriends) {
                String messageBody = null;
                if (!hasNonHooktFriends) {
                    messageBody = "No non-hookt contacts";
                } else if (!hasStarredNonHooktFriends) {
                    messageBody = "No non-hookt favorites";
                }
                if (messageBody == null) {
                    messageBody = "unknown";
                }

                Flurry.findFriendScreenSkipped(messageBody);
            } else {
                // The starred mobile and email flags are copied only when starred non-Hookt
                // friends exist. The three general flags are always copied, defaulting to false.
                final Bundle findFriendExtras = new Bundle();
                if (hasStarredNonHooktFriends) {
                    findFriendExtras.putBoolean("hasStarredNonHooktFriends", true);
                    findFriendExtras.putBoolean("hasStarredNonHooktMobileFriends",
                            intent.getBooleanExtra("hasStarredNonHooktMobileFriends", false));
                    findFriendExtras.putBoolean("hasStarredNonHooktEmailFriends",
                            intent.getBooleanExtra("hasStarredNonHooktEmailFriends", false));
                }
                findFriendExtras.putBoolean("hasNonHooktFriends", intent.getBooleanExtra("hasNonHooktFriends", false));
                findFriendExtras.putBoolean("hasNonHooktMobileFriends", intent.getBooleanExtra("hasNonHooktMobileFriends", false));
                findFriendExtras.putBoolean("hasNonHooktEmailFriends", intent.getBooleanExtra("hasNonHooktEmailFriends", false));
                BaseActivityHelper.startActivityForResult(this, FindFriendsScreen.class, findFriendExtras, R.integer.request_find_friends);
            }
        }
        // Search starts off before the layout and header are built.
        mSearching = false;

        // getDimension returns pixels as a float; the cast drops the fraction.
        mProfilePicSize = (int) getResources().getDimension(R.dimen.friendlistProfilePicSize);
        setContentView(R.layout.friendlist_screen);


        // This activity is both the context and the listener, so finished bitmaps arrive in
        // onBitmapLoaded.
        mAsyncPhotoLoader = new AsyncImageLoader(this, mProfilePicSize, this);

        mInflater = airGAndroidOS.getLayoutInflater(this);

        // The loader is started before the adapter is attached, so it is already running when row
        // binding queues photo tasks.
        mAsyncPhotoLoader.start();

        // Must run before setAdapter below, because it creates mCurrentResultsAdapter.
        initAdapters();

        ListView list = getListView();
        list.setAdapter(mCurrentResultsAdapter);

        // The invite button container from the layout is hidden; invites are reached through rows,
        // the extra item and the menu instead.
        View inviteButton = findViewById(R.id.invite_button_container);
        inviteButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cases compare requestCode with the R.integer resource identifiers themselves, which is
        // how the request codes were passed when the child screens were started.
        switch (requestCode) {
            case R.integer.request_mass_invite:
                // The mass-invite result is forwarded to this screen's caller before any branch.
                // RESULT_OK then closes this screen as well.
                setResult(resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                } else if (resultCode == R.integer.result_invite_failed_no_email_contacts) {
                    // No email contacts could be invited, so a generic send intent opens with the
                    // invite subject and the single-invite email text (the second element of the
                    // returned pair).
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("plain/text");
                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_invite_subject));
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            SessionPreferences.getEmailInviteString(this, InviteStringExpansion.InviteKeyType.SINGLE).second);
                    startActivity(sendIntent);
                } else if (resultCode == R.integer.result_invite_failed_no_mobile_contacts) {
                    // No mobile contacts could be invited, so the SMS compose view opens,
                    // prefilled with the single-invite SMS text.
                    Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    sendIntent.putExtra("sms_body",
                            SessionPreferences.getSMSInviteString(this, InviteStringExpansion.InviteKeyType.SINGLE).second);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    startActivity(sendIntent);
                }
                break;
            case R.integer.request_add_friend:
                if (resultCode == R.integer.result_friend_added) {
                    // Here data must be non-null; the name falls back to the platform unknownName
                    // string when the extra is absent.
                    String displayName = data.getStringExtra("displayName");
                    if (displayName == null) {
                        displayName = airGString.getStringResource(getResources(), android.R.string.unknownName);
                    }
                    // Falls back to the generic response code when the child did not supply one.
                    // The code is then checked by validateMaxContactsAdded.
                    int addContactResultCode = data.getIntExtra("addContactResultCode", R.integer.message_response_code_generic);
                    // x_added_to_friends is formatted with displayName as its only argument.
                    airGDialog.buildSimpleDialog(FriendsList.this, R.string.friend_added, null, R.string.x_added_to_friends, new String[]{displayName}, true, true);
                    AppHelper.validateMaxContactsAdded(this, addContactResultCode);
                }
                break;

        }
    }


    /**
     * Creates the shared row listeners, then builds two providers and hands them, in index order,
     * to one MultiSourceAdapter with this activity as the view handler.
     */
    private void initAdapters() {
        mChatClickListener = new FriendsListChatClickListener();
        mProfileClickListener = new FriendsListProfileClickListener();
        mBuddyLongClickListener = new FriendsListLongClickListener();
        mInviteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //region identify item clicked
                // A click on the add image arrives with the ImageView; the contact is tagged on its parent row
                if (v instanceof ImageView) {
                    // A click on the add image arrives with the ImageView; the contact is tagged
                    // on the parent row.
                    v = (View) v.getParent();
                }

                Object tag = v.getTag();
                //endregion identify item clicked
                if (tag != null && tag instanceof AndroidContact) {
                    AndroidContact item = (AndroidContact) tag;

                    AppHelper.handleAndroidContactClicked(FriendsList.this, item);
                }
            }
        };
        if (mChatClickListener == null)
            throw new NullPointerException("mBuddyClickListener");
        Resources resources = getResources();

        // Per-provider values given to the adapter alongside the providers: 1 for Hookt, 0 for
        // address book contacts. getExtra supplies the view for these extras.
        int[] allowedExtras = new int[CONTACT_PROVIDERS_COUNT];

        mProviders = new IContactProvider[CONTACT_PROVIDERS_COUNT];
        mProviders[HOOKT_PROVIDER_IDX] = new HooktContactProvider(this, mBaseActivityHelper, true);
        String hooktFriendsLabel = airGString.getStringResource(resources, R.string.hookt_friends);
        // The label set as the tag reaches getHeading as its data. getHeading compares that text
        // with the all_contacts string, so both must use the same resources.
        mProviders[HOOKT_PROVIDER_IDX].setTag(hooktFriendsLabel);
        allowedExtras[HOOKT_PROVIDER_IDX] = 1;


        mProviders[CONTACTS_PROVIDER_IDX] = new AndroidContactNonHooktProvider(FriendsList.this);
        String allContactsLabel = airGString.getStringResource(resources, R.string.all_contacts);
        mProviders[CONTACTS_PROVIDER_IDX].setTag(allContactsLabel);
        allowedExtras[CONTACTS_PROVIDER_IDX] = 0;

        // The last argument and the null are passed straight to the MultiSourceAdapter
        // constructor; this class does not read them again.
        mCurrentResultsAdapter = new MultiSourceAdapter(this, mProviders, allowedExtras, this, null, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mJustPaused is only reset here; nothing else in this class reads it.
        if (mJustPaused) {
            mJustPaused = false;
        }
        // Reloads on every resume, so changes made on child screens appear when the user returns.
        reloadContactData();
    }

    @Override
    protected void onPause() {
        // The flag is set before the base pause runs.
        mJustPaused = true;
        super.onPause();
        // Empties the static photo cache while the screen is not visible. reloadContactData clears
        // it again on resume before rows are rebound.
        mPhotoCache.clear();
        // Close the soft keyboard when leaving this screen
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses mSearchField, so initHeader must already have created the search header.
        mgr.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy() {
        // The adapter reference is dropped before the base class tears down.
        mCurrentResultsAdapter = null;
        super.onDestroy();
    }

    //region MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.friends_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add-friend and search items do the same as the header buttons. Unknown ids go to the
        // base class, and its result is returned unchanged.
        switch (item.getItemId()) {
            case (R.id.menuAddFriends):
                loadAddFriendScreen();
                break;
            case (R.id.menuSearch):
                toggleSearchHeader();
                break;
            case R.id.menuTellAFriend:
                Flurry.nativeShareClicked("Tell a friend");
                BaseActivityHelper.showShareMenu(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returns true only for the three items handled above.
        return true;
    }
    //endregion MENU

    //region HEADER

    @Override
    public boolean onBackKeyPressed() {
        boolean returnVal;
        // While searching, back closes the search header and is consumed. Otherwise the base class
        // decides.
        if (mSearching) {
            toggleSearchHeader();
            returnVal = true;
        } else {
            returnVal = super.onBackKeyPressed();
        }

        return returnVal;
    }

    @Override
    public void initHeader() {
        // The base header setup runs first; the logo and action items are then added to it.
        super.initHeader();

        // ----------------------------
        // SETUP THE PRIMARY ACTION BAR
        // ----------------------------

        // Show logo instead of static text
        mBaseActivityHelper.setHeaderTitleImage(R.drawable.header_logo);

        // Add Search button
        mBaseActivityHelper.addHeaderActionItem(R.drawable.selector_header_btn_search, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                toggleSearchHeader();
            }
        }, true);

        // Add Add Friend Button
        mBaseActivityHelper.addHeaderActionItem(R.drawable.selector_header_btn_add_friend, new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                loadAddFriendScreen();
            }
        }, true);

        // ------------------------------
        // SETUP THE SECONDAY ACTION BAR
        // ------------------------------
        if (mSearchField == null) {
            // The search header is built once, so repeated initHeader calls do not add a second
            // search view.
            initSearchHeader();
        }
        // If initHeader runs while searching, the search header is hidden, its text is cleared and
        // mSearching becomes false.
        if (mSearching) {
            showSearchHeader(false);
        }
    }

    //endregion HEADER

    //region PRIVATE METHODS

    /**
     * Build the Search Header and add it to the secondary header view; searching
     * starts switched off (see {@link #mSearching})
     */
    private void initSearchHeader() {
        // Inflated without a parent; it is attached to the secondary header at the end of this
        // method.
        LayoutInflater inflater = airGAndroidOS.getLayoutInflater(this);
        RelativeLayout searchHeader = (RelativeLayout) inflater.inflate(R.layout.search_header, null);
        // The clear area acts in two steps: the first tap clears non-empty text, and a tap on an
        // empty field closes the search header.
        RelativeLayout clearMargin = (RelativeLayout) searchHeader.findViewById(R.id.header_search_clear_margin);
        mSearchField = (EditText) searchHeader.findViewById(R.id.header_search_field);

        clearMargin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clear search text if needed
                if (mSearchField.getText().length() > 0) {
                    clearSearchResults();
                } else {
                    toggleSearchHeader();
                }
            }
        });

        // Every edit pushes the whole text through handleSearchTextChanged. That method ignores
        // edits whose trimmed text matches the last filter.
        mSearchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int j) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                handleSearchTextChanged(editable.toString());
            }
        });
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, or an unspecified action (the Enter key can report this), hides the
                // keyboard and consumes the event. Other actions return false and keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    airGView.hideSoftKeyboard(mSearchField, FriendsList.this, 0);
                    return true;
                }
                return false;
            }
        });

        // Tapping the field focuses it and opens the keyboard, even after the keyboard was
        // dismissed.
        mSearchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                airGView.setFocus(view, true);
                airGView.showSoftKeyboard(view, FriendsList.this);
            }
        });

        RelativeLayout headerSecondary = mBaseActivityHelper.getHeaderSecondaryView();
        // Its visibility is controlled afterwards by showSearchHeader swapping it with the primary
        // header.
        headerSecondary.addView(searchHeader);

        // Default state to OFF
        mSearching = false;
    }

    /**
     * Toggles the search header from its current state
     */
    private void toggleSearchHeader() {
        RelativeLayout headerSecondary = mBaseActivityHelper.getHeaderSecondaryView();
        // Decides from the secondary header's actual visibility rather than from mSearching.
        boolean show = headerSecondary.getVisibility() != View.VISIBLE;
        showSearchHeader(show);
    }

    /**
     * Show or hide the search header
     */
    private void showSearchHeader(boolean show) {
        // Exactly one of the two headers is visible after this call. The field is disabled while
        // hidden, so it cannot take input.
        RelativeLayout headerPrimary = mBaseActivityHelper.getHeaderPrimaryView();
        RelativeLayout headerSecondary = mBaseActivityHelper.getHeaderSecondaryView();

        // Swap primary and secondary headers
        airGView.setViewVisibility(headerPrimary, !show);
        airGView.setViewVisibility(headerSecondary, show);
        airGView.setViewEnabled(mSearchField, show);
        if (show) {
            // Show Keyboard
            airGView.showSoftKeyboard(mSearchField, this);
        } else {
            // Hide Keyboard and clear search results. This triggers resetting the adapter.
            clearSearchResults();
            // The keyboard is hidden after clearSearchResults, which opens it, so the keyboard
            // ends up closed.
            airGView.hideSoftKeyboard(mSearchField, this);
        }
        // Updated last; clearSearchResults above does not read mSearching.
        mSearching = show;
    }

    /**
     * Empty out the search results and setup for the next time the search field is used
     */
    private void clearSearchResults() {
        // Nulling the previous filter makes the next handleSearchTextChanged call push its filter
        // to the adapter, even an empty one.
        mPreviousFilter = null;
        // setText runs only when the trimmed text is non-empty. Example: "ann " gives "ann", so
        // setText("") fires afterTextChanged and the adapter filter becomes "".
        if (airGString.trimString(mSearchField.getText().toString()).length() != 0) {
            mSearchField.setText("");
        }
        // Focus and keyboard return to the field so the user can type a new search at once.
        airGView.setFocus(mSearchField, true);
        airGView.showSoftKeyboard(mSearchField, this);
    }

    private void loadAddFriendScreen() {
        // A successful add comes back to onActivityResult as request_add_friend.
        BaseActivityHelper.startActivityForResult(this, AddFriend.class, null, R.integer.request_add_friend);
    }

    /**
     * Trigger the process of loading all contact data from providers. Then update the display based on the current in-memory data.
     */
    protected void reloadContactData() {
        // drop cached photos before reloading
        mPhotoCache.clear();

        // Every provider reloads before the filter is reapplied, so the adapter filters fresh
        // data.
        for (int i = 0; i < mProviders.length; i++)
            mProviders[i].reloadContacts();

        String filter;
        // While searching, the last filter is reapplied, and a null one becomes "". Otherwise the
        // filter resets to "".
        if (mSearching) {
            filter = mPreviousFilter;
        } else {
            filter = "";
        }
        // Cleared so handleSearchTextChanged always pushes the filter. Example: searching "bo"
        // sets filter to "bo", mPreviousFilter to null, and the adapter gets setSearchFilter("bo")
        // again.
        mPreviousFilter = null;
        handleSearchTextChanged(filter);
    }

    @Override
    public boolean onSearchRequested() {
        // Returns the state after toggling: true when the header is now shown.
        toggleSearchHeader();
        return mSearching;
    }

    /**
     * Handle the processing after a contact's profile image has been updated
     *
     * @param contactId    The contactId that was updated
     * @param localPhotoUri The newly updated Profile Pic uri for the contact
     */
    private void updateContactProfilePic(String contactId, String localPhotoUri) {
        // A null id is ignored, and so is an id the Hookt provider does not know.
        if (contactId != null) {
            HooktContact contact = (HooktContact) mProviders[HOOKT_PROVIDER_IDX].getContact(contactId);
            if (contact != null) {
                // Clears the image on the row tagged with this contact before the new photo loads.
                // onBitmapLoaded places the result later.
                unsetPhoto(contact);
                // Store the local photo path
                contact.setLocalPhotoUri(localPhotoUri);
                // Add an image load task for this contact
                HooktContactImageLoadTask task = new HooktContactImageLoadTask(contact);
                mAsyncPhotoLoader.addTask(task);
            }
        }
    }

    /**
     * Handle the processing after a contact's display name or profile image has been updated
     *
     * @param contactId The contactId that was updated
     */
    private void updateContactData(String[] contactId) {
        // Only the given ids are reloaded in the Hookt provider; address book contacts are
        // untouched.
        if (contactId != null) {
            mProviders[HOOKT_PROVIDER_IDX].reloadContacts(contactId);
        }
    }
    //endregion PRIVATE METHODS

    @Override
    public boolean handleIncomingMessage(airGMessage msg, Bundle data) {
        // Returns true when this screen handled the message and false for types it does not
        // handle.
        int what = msg.getType();
        boolean returnVal = true;

        // Messages are offered to the Hookt provider first. When it consumes one, only types
        // BG_APP_MSG_BLOCK_CONTACT and BG_APP_MSG_UNBLOCK_CONTACT trigger the reload and the
        // unblock-then-chat handling, and the method returns true.
        if (mProviders[HOOKT_PROVIDER_IDX].onIncomingMessage(msg, data)) {
            // It was a message sent to the contacts provider
            airGLogger.d("Message %d handled by HooktContactProvider", what);

            // Unblock / block results
            if (what == GlobalMessage.BG_APP_MSG_UNBLOCK_CONTACT || what == GlobalMessage.BG_APP_MSG_BLOCK_CONTACT) {
                // Reloads, then hides the progress dialog keyed by this message type. data must be
                // non-null for the lookups below.
                reloadContactData();
                mBaseActivityHelper.hideProgressDialog(what);

                // Check if this was an unblock that should start a chat in response
                boolean chatAfterUnblock = data.getBoolean("startChatAfterUnblock", false);
                if (chatAfterUnblock) {
                    String contactId = data.getString("contactId");
                    // getContact returns null for a missing or empty id, so no chat starts in that
                    // case.
                    HooktContact contact = getContact(contactId);
                    airGLogger.d("Chat after unblock");
                    if (contact != null) {
                        airGLogger.d("Chat after unblock with id: %s", contact.getId());
                        AppHelper.startChat(this, contact.getId(), contact.getDisplayName(airGString.getStringResource(getResources(), android.R.string.unknownName)),
                                mBaseActivityHelper, false);
                    }
                }

            }
            // Runs for every message the Hookt provider consumed; its body does nothing.
            refreshCount();
        } else {
            // It was NOT handled by the Contacts Provider
            airGLogger.d("Processing message %d", what);
            switch (what) {
                case GlobalMessage.BG_APP_MSG_UPDATE_CONTACT:
                    // Handle the result of the rename operation
                    if (msg.isSuccess()) {
                        // A successful rename reloads the list; a failure shows a dialog instead.
                        reloadContactData();
                    } else {
                        airGDialog.buildSimpleDialog(this, R.string.rename_failed, R.string.cant_rename_contact_try_later, true, true);
                    }
                    // Runs on success and on failure, with the message's response code.
                    AppHelper.validateMaxContactsAdded(this, msg.getCode());
                    mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_UPDATE_CONTACT);
                    break;
                case GlobalMessage.BG_APP_MSG_DELETE_IM_CONTACT:
                    // Result of deleting a contact; remove the loading dialog afterwards
                    if (msg.isSuccess()) {
                        reloadContactData();
                    } else {
                        AppHelper.showDeleteContactFailedToast(FriendsList.this, data.getString("displayName"));
                    }
                    // The progress dialog is hidden after both outcomes. A failure shows a toast
                    // naming the contact from the data bundle.
                    mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_DELETE_IM_CONTACT);
                    break;
                case GlobalMessage.BG_LOW_MSG_SYNC_CONTACTS:
                    // A failed sync leaves the list as it is, with no message shown.
                    if (msg.isSuccess()) {
                        reloadContactData();
                    }
                    break;
                case GlobalMessage.MSG_CONTACT_PROFILE_UPDATED:
                    // Reload the contacts whose data was updated
                    if (msg.isSuccess()) {
                        // A string array of ids; updateContactData skips it when it is absent.
                        String[] contactIdArray = data.getStringArray("contactId");
                        updateContactData(contactIdArray); //display name, created time, etc.
                    }
                    break;
                case GlobalMessage.MSG_CONTACT_PROFILE_PHOTO_READY:
                    // A contact's profile image was updated
                    if (msg.isSuccess()) {
                        updateContactProfilePic(data.getString("contactId"), data.getString("localPhotoUri"));
                    }
                    break;
                case GlobalMessage.MSG_IM_CONTACT_ANDROID_ID_UPDATED:
                    // Reloads without checking msg.isSuccess, unlike the cases around it.
                    reloadContactData();
                    break;
                case GlobalMessage.MSG_NEW_IM_CONTACT_ADDED_BY_SERVER:
                    if (msg.isSuccess()) {
                        reloadContactData();
                    }
                    break;
                case GlobalMessage.MSG_SMS_SEND_DONE:
                    // Only dismisses the SMS progress dialog; the list is not reloaded.
                    mBaseActivityHelper.hideProgressDialog(GlobalMessage.MSG_SMS_SEND_DONE);
                    break;
                default:
                    // Unknown types return false so the caller can route them elsewhere.
                    returnVal = false;
            }
        }
        return returnVal;
    }

    /**
     * Static accessor for mBusy, readable without an instance of this screen.
     */
    public static boolean getScrollState() {
        return mBusy;
    }

    //region SEARCH FILTER

    /**
     * Called when text is changed in the search input box
     *
     * @param filter the text to filter the list by
     */
    protected void handleSearchTextChanged(String filter) {
        // Null becomes "" and other text is trimmed, so " bob " and "bob" count as the same
        // filter.
        if (filter == null)
            filter = "";
        else
            filter = filter.trim();

        // The adapter is refiltered only when the filter differs from the last one applied. A null
        // previous filter always passes.
        if (mPreviousFilter == null || !mPreviousFilter.equals(filter)) {
            mPreviousFilter = filter;            

            mCurrentResultsAdapter.setSearchFilter(filter);
        }
    }
    //endregion SEARCH FILTER

    //region VIEW HELPERS

    // ****************
    // **** Helpers ***
    // ****************

    /**
     * Get the contact id from a view
     *
     * @param v The View with the friend id tag for the contact
     * @return The contact id
     */
    private String getViewContactId(View v) {
        // Returns null unless the view's tag is a HooktContact with a non-empty id. Address book
        // rows therefore give null, and callers treat null as no action.
        String contactId = null;
        Object tag = v.getTag();
        if (tag != null && tag instanceof HooktContact) {
            HooktContact contact = (HooktContact) tag;
            contactId = contact.getId();
            if (contactId == null || contactId.length() == 0) {
                airGLogger.w("Clicked view does not contain a proper tag");
                contactId = null;
            }
        }
        return contactId;
    }

    private String getViewContactDisplayName(View v) {
        String contactName;
        // Starts with the platform unknownName string and replaces it only when the name TextView
        // exists and holds text.
        TextView tv = (TextView) v.findViewById(R.id.friendlist_item_friend_name_txt);
        contactName = airGString.getStringResource(this.getResources(), android.R.string.unknownName);
        if (tv != null) {
            CharSequence charSequence = tv.getText();
            if (!TextUtils.isEmpty(charSequence)) {
                contactName = charSequence.toString();
            }
        }
        return contactName;
    }

    //endregion VIEW HELPERS

    //********************************************************
    //********************************************************
    //********************************************************
    // SETTERS & GETTERS
    //********************************************************
    //********************************************************
    //********************************************************

    private HooktContact getContact(String id) {
        HooktContact result = null;
        // Null or empty ids skip the lookup. The cast relies on the Hookt provider returning
        // HooktContact instances.
        if (!TextUtils.isEmpty(id)) {
            result = (HooktContact) mProviders[HOOKT_PROVIDER_IDX].getContact(id);
        }
        return result;
    }

    private TextView getDisplayNameView(LinearLayout item) {
        return (TextView) item.findViewById(R.id.friendlist_item_friend_name_txt);
    }

    /**
     * Returns the TextView so callers can style it further.
     */
    private TextView setDisplayName(LinearLayout item, String name) {
        TextView displayname = getDisplayNameView(item);
        displayname.setText(name);
        return displayname;
    }

    private TextView setStatus(LinearLayout item, String status) {
        TextView statusView = (TextView) item.findViewById(R.id.friendlist_item_friend_status);
        statusView.setText(status);
        return statusView;
    }

    private String getStatus(View root) {
        TextView statusView = (TextView) root.findViewById(R.id.friendlist_item_friend_status);
        // The status TextView's text is cast straight to String.
        return (String) statusView.getText();
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's layout space, so rows line up whether or not
     * a contact is blocked.
     */
    private View setBlocked(LinearLayout item, boolean blocked) {
        View result = item.findViewById(R.id.friendlist_item_profile_pic_blocked_overlay);
        // Hide or show as appropriate
        result.setVisibility(blocked ? View.VISIBLE : View.INVISIBLE);
        return result;
    }

    private void getHooktContactView(LinearLayout item, HooktContact contact) {
        // Blocked contacts get the blocked overlay and the blocked text color. Both are set on
        // every bind, because rows may be reused.
        boolean blocked = contact.isBlocked();
        String contactId = contact.getId();

        // Set the click listener for the chat button
        View chatButton = item.findViewById(R.id.startChat);
        // The shared listeners find their contact through the tag of the button's parent, set
        // below.
        chatButton.setOnClickListener(mChatClickListener);
        View profileButton = item.findViewById(R.id.profileItem);
        profileButton.setOnClickListener(mProfileClickListener);
        profileButton.setOnLongClickListener(mBuddyLongClickListener);

        setBlocked(item, blocked);
        TextView displayname = getDisplayNameView(item);

        int color = getResources().getColor(blocked ? R.color.ContactListBlockedTextColor : R.color.ContactListTextColor);
        displayname.setTextColor(color);

        // The tag must be set before a photo task is queued, because onBitmapLoaded locates the
        // row with findViewWithTag.
        item.setTag(contact);
        // A missing photo queues a background load; a cached one goes through safeSetBitmapImage,
        // which handles a recycled bitmap.
        Bitmap photo = mPhotoCache.get(contactId);

        if (photo == null) {
            mAsyncPhotoLoader.addTask(new HooktContactImageLoadTask(contact));
        } else {
            ImageView imageView = (ImageView) item.findViewById(R.id.friendlist_item_profile_pic);
            safeSetBitmapImage(imageView, photo, contact);
        }
    }

    private void getAndroidContactView(LinearLayout item, AndroidContact contact) {
        // The row is never shown as blocked, and both the row and its add image use the invite
        // listener.
        String contactId = contact.getId();
        setBlocked(item, false);
        item.setTag(contact);
        // The invite listener reads the AndroidContact from this row's tag.
        item.setOnClickListener(mInviteClickListener);

        // set the status
        setStatus(item);

        // vvvv -- NOT A HOOKT CONTACT -- vvvv

        // No round overlay to show for an android contact
        setBlocked(item, false);

        // Check if we have the contact photo cached
        Bitmap photo = mPhotoCache.get(contactId);
        item.setTag(contact);

        // Invite the contact when the add button is tapped
        ImageView addContactImage = (ImageView) item.findViewById(R.id.addContact);
        // A click here arrives with the ImageView; the invite listener then climbs to its parent
        // row to read the tag.
        addContactImage.setOnClickListener(mInviteClickListener);

        // set the status
        setStatus(item);

        // Load the photo in a background thread if we don't have it cached
        if (photo == null) {
            // An uncached photo is loaded in the background, and onBitmapLoaded places it once the
            // load finishes.
            mAsyncPhotoLoader.addTask(new AndroidContactImageLoadTask(this, contact));
        } else {
            ImageView imageView = (ImageView) item.findViewById(R.id.friendlist_item_profile_pic);
            safeSetBitmapImage(imageView, photo, contact);
        }
        // ^^^^-- END NOT A HOOKT CONTACT --^^^^

        item.findViewById(R.id.addContact).setVisibility(View.VISIBLE);
        // The add button is shown and the chat button hidden, since the row layout is shared with
        // Hookt contacts.
        item.findViewById(R.id.startChat).setVisibility(View.GONE);
        // Address book rows are hidden or shown per bind, following the All Contacts heading
        // toggle.
        if (mShowAndroidContacts)
            item.setVisibility(View.VISIBLE);
        else
            item.setVisibility(View.GONE);
    }

    /**
     * Has no effect; getContactView sets the status text for these rows after binding.
     */
    private void setStatus(LinearLayout item) {
    }

    private void safeSetBitmapImage(ImageView v, Bitmap bmp, BaseContact contact) {
        // A recycled bitmap is not drawn. A fresh load task for the contact's type is queued
        // instead.
        if (bmp.isRecycled()) {
            airGLogger.w("Attempted to set recycled bitmap for contact %s", contact.getId());
            BaseAsyncImageLoadTask task = null;
            if (contact instanceof HooktContact) {
                task = new HooktContactImageLoadTask((HooktContact) contact);
            } else if (contact instanceof AndroidContact) {
                task = new AndroidContactImageLoadTask(this, (AndroidContact) contact);
            }
            // Contacts that are neither HooktContact nor AndroidContact cannot be reloaded, so
            // only an error is logged.
            if (task != null)
                mAsyncPhotoLoader.addTask(task);
            else
                airGLogger.e("Unable to create image load task for contact with id %s", contact.getId());
        } else
            v.setImageBitmap(bmp);
    }

    public enum AddContactFailedType {GENERIC, INVALID_PHONENUMBER, ADDING_SELF, SMS_FAILURE, ALREADY_EXISTS, DUPLICATE_CONTACT}

    //********************************************************
    //********************************************************
    //********************************************************
    // View Listeners
    //********************************************************
    //********************************************************
    //********************************************************

    // Event Handlers

    @Override
    public void onBitmapLoaded(final Object tag, final Bitmap bmp) {
        // cache the photo and show it on the UI thread
        runOnUiThread(new Runnable() {
            // The Runnable touches views and the shared cache, so it runs on the UI thread
            // whichever thread delivered the bitmap.
            @Override
            public void run() {
                // The row's old image is cleared, the bitmap is cached under the tag, and then it
                // is drawn on the matching row if one is visible.
                unsetPhoto(tag);
                mPhotoCache.put(tag, bmp);
                setProfilePic(tag, bmp);
            }
        });
    }


    /**
     * Empty body; calling it from handleIncomingMessage has no effect.
     */
    private void refreshCount() {
    }

    /**
     * Set a new profile pic on the ListView item that matches the given tag
     *
     * @param tag    we look for the ListView item to set this on by using the ListView find method on this tag
     * @param bitmap the Bitmap containing the new profile pic
     */
    private void setProfilePic(Object tag, Bitmap bitmap) {
        ListView lv = getListView();
        // findViewWithTag matches the object set by item.setTag. A row scrolled off screen gives
        // null, and the bitmap stays only in the cache.
        View view = lv.findViewWithTag(tag);
        setProfilePic(view, bitmap);
    }


    /**
     * Set a new profile pic on the given ListView item
     *
     * @param view   the ListView item to set this on
     * @param bitmap the Bitmap containing the new profile pic
     */
    private void setProfilePic(View view, Bitmap bitmap) {
        // A null view does nothing. A null or recycled bitmap shows the default small profile
        // image instead.
        if (view != null) {
            ImageView profile_pic = (ImageView) view.findViewById(R.id.friendlist_item_profile_pic);
            if (profile_pic != null) {
                if (bitmap != null && !bitmap.isRecycled())
                    profile_pic.setImageBitmap(bitmap);
                else
                    profile_pic.setImageResource(R.drawable.default_profile_image_small);
            }
        }
    }

    /**
     * Unset the profile picture for an item associated with the given id
     *
     * @param id the id for the item that we will unset the profile picture on
     */
    private void unsetPhoto(Object id) {
        // Does nothing when no visible row carries this tag.
        ImageView imageView = getContactImageView(id);
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
    }

    /**
     * get the contact image view view for the contact with the matching id
     *
     * @param id the contact id that we use to get the ImageView
     * @return ImageView For the element with the matching id
     */
    private ImageView getContactImageView(Object id) {
        // Returns null when no visible row carries the tag or the row has no profile picture view.
        ImageView result = null;
        ListView lv = getListView();
        View layout = lv.findViewWithTag(id);
        if (layout != null) {
            result = (ImageView) layout.findViewById(R.id.friendlist_item_profile_pic);
        }
        return result;
    }

    /**
     * Click Listener for the Chat action on a ListView Item for a specific contact
     */
    private class FriendsListChatClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The chat button's parent row carries the contact tag and the name view.
            String contactId = getViewContactId((View) v.getParent());
            String contactName = getViewContactDisplayName((View) v.getParent());

            // A null id (a non-Hookt row, or an empty id) makes the click do nothing.
            if (contactId != null) {
                // The search header is closed before the chat opens, which also clears the filter.
                if (mSearching) {
                    // If search field is open, close it
                    toggleSearchHeader();
                }
                // The blocked state comes from the provider, not from the row, and is passed to
                // startChat.
                boolean contactBlocked = mProviders[HOOKT_PROVIDER_IDX].isContactBlocked(contactId);
                // open the chat screen
                AppHelper.startChat(FriendsList.this, contactId, contactName, mBaseActivityHelper, contactBlocked);
            }
        }
    }

    /**
     * Click Listener for the Profile action on a listView item for a specific contact
     */
    private class FriendsListProfileClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The id comes from the profile area's parent row, while the status is read from the
            // clicked view's own subtree.
            String contactId = getViewContactId((View) v.getParent());
            Bundle extras = new Bundle();
            extras.putString("contactId", contactId);
            extras.putString("status", getStatus(v));
            BaseActivityHelper.startActivityForResult(FriendsList.this, ContactProfile.class, extras,
                    R.integer.request_view_contact_profile);
        }
    }

    /**
     * Long Click Listener for a specific ListView item that represents a contact and gives the user additional options on that contact
     */
    private class FriendsListLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {

            // Returns false, leaving the long press unconsumed, when the row is not a valid Hookt
            // contact or has no name view.
            String contactId = getViewContactId((View) v.getParent());
            if (contactId == null) {
                return false;
            }
            // Lookup the display name in the TextView
            TextView tv = (TextView) v.findViewById(R.id.friendlist_item_friend_name_txt);
            if (tv == null) {
                return false;
            }
            Resources resources = FriendsList.this.getResources();
            CharSequence contactNameCS = tv.getText();

            // An empty or missing name is replaced with the platform unknownName string before the
            // options are shown.
            if (contactNameCS == null || contactNameCS.length() == 0) {
                contactNameCS = airGString.getStringResource(resources, android.R.string.unknownName);
            }
            boolean blocked = mProviders[HOOKT_PROVIDER_IDX].isContactBlocked(contactId);
            AppHelper.handleContactLongClick(FriendsList.this, mBaseActivityHelper, contactId, contactNameCS.toString(), blocked);
            // Returning true consumes the long press so no click follows.
            return true;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.jaldelor.hookt.adapter.MultiSourceAdapter.IContactViewHandler#getContactView(com.jaldelor.hookt.model.BaseContact, android.view.View)
     */
    @Override
    public View getContactView(BaseContact contact, View convertView) {
        // Builds or rebinds one contact row, choosing the Hookt or address book binding by the
        // contact's runtime type.
        LinearLayout item = null;

        // A convertView is reused only when its view id equals the friendlist_item layout id;
        // otherwise a new row is inflated.
        if (convertView == null || convertView.getId() != R.layout.friendlist_item) {
            item = (LinearLayout) mInflater.inflate(R.layout.friendlist_item, null);
        } else {
            item = (LinearLayout) convertView;
        }

        // set the display name
        setDisplayName(item, contact.getDisplayName(airGString.getStringResource(getResources(), android.R.string.unknownName)));

        if (contact instanceof HooktContact) {
            getHooktContactView(item, (HooktContact) contact);
            // Status text is set after the type-specific binding, so it overrides anything that
            // binding left on a reused row.
            setStatus(item, ((HooktContact) contact).getStatus().getText());
        } else if (contact instanceof AndroidContact) {
            getAndroidContactView(item, (AndroidContact) contact);
            // Every non-Hookt row shows this fixed status text.
            setStatus(item, "Wishing I had hookt ...");
        } else {
            // Any other BaseContact subtype stops the adapter with an exception.
            throw new IllegalArgumentException("Only expecting HooktContact or AndroidContact here");
        }

        return item;
    }

    @Override
    public View getEmptyListItemView(View convertView, int providerIndex) {
        // Returns a fresh empty layout on each call, ignoring convertView and the provider index.
        return new LinearLayout(this);
    }

    @Override
    public View getHeading(Object data, View convertView) {
        RelativeLayout item = null;

        // A heading view is reused only when its view id equals the heading layout id.
        if (convertView == null || convertView.getId() != R.layout.friendlist_heading) {
            item = (RelativeLayout) mInflater.inflate(R.layout.friendlist_heading, null);
        } else {
            item = (RelativeLayout) convertView;
        }

        TextView view = (TextView) item.findViewById(R.id.heading_title);
        ImageView toggleShowAndroidContacts = (ImageView) item.findViewById(R.id.toggleDisplay);

        // data is the provider tag set in initAdapters, so its text is the section label.
        view.setText(data.toString());

        TextView count = (TextView) item.findViewById(R.id.heading_count);
        // The adapter's count for this heading. Example: 12 contacts show as "(12)".
        count.setText(String.format("(%d)", mCurrentResultsAdapter.getCount(data)));


        // Only the All Contacts heading gets the toggle arrow and click handler. The arrow shows
        // arrow_open while the rows are hidden and arrow_closed while they are shown.
        if (data.toString().equals(airGString.getStringResource(getResources(), R.string.all_contacts))) {
            toggleShowAndroidContacts.setVisibility(View.VISIBLE);

            toggleShowAndroidContacts.setImageResource(!mShowAndroidContacts ? R.drawable.arrow_open : R.drawable.arrow_closed);
            item.setOnClickListener(toggleContactsClickListener());
        }

        return item;
    }

    /*
     * (non-Javadoc)
     * @see com.jaldelor.hookt.adapter.MultiSourceAdapter.IContactViewHandler#getExtra(int, android.view.View)
     */
    @Override
    public View getExtra(int index, View convertView) {
        // Inflates a new view on each call, ignoring index and convertView.
        View item = null;

        item = mInflater.inflate(R.layout.friendlist_get_more_friends, null);

        Button addFriendButton = (Button) item.findViewById(R.id.send_invites);

        addFriendButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap logs an analytics event, then hands off to the shared tell-a-friend
                // handler.
                Flurry.tellAFriend("Friends List");
                AppHelper.handleTellAFriendButtonClick(FriendsList.this);
            }
        });

        return item;
    }

    /**
     * Each call builds a new listener for the heading being bound.
     */
    private View.OnClickListener toggleContactsClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleContacts(v);
            }

            private void toggleContacts(View v) {
                // Flips visibility, tells the adapter to show or hide the address book provider,
                // then reloads so counts and rows are rebuilt.
                mShowAndroidContacts = !mShowAndroidContacts;
                mCurrentResultsAdapter.setShowProvider(CONTACTS_PROVIDER_IDX, mShowAndroidContacts);
                reloadContactData();
            }
        };
    }


}
