/*
 * Shows the user's contacts as tiles spread over the pages of a multi-page workspace, with a
 * search header that filters the tiles by display name. Contacts arrive from HooktContactProvider
 * through the IContactListHandler callbacks into mContactDataList. handleSearchTextChanged filters
 * them into mSearchResults, and initGrids rebuilds one FriendGridView per adapter page, all
 * sharing FriendsListAdapter. Profile photos come from AsyncImageLoader and are applied on the UI
 * thread by addProfilePhotoToViews, which keeps each shown bitmap on its tile so it can be
 * recycled later. updateGridSize must set rows and columns before getMaximumGridSize or the
 * adapter uses them. onPause tears the pages down, and onResume reloads the data and returns to
 * the saved page.
 */
package com.jaldelor.hookt;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.AccountPreferences;
import com.jaldelor.hookt.ui.AsyncImageLoader;
import com.jaldelor.hookt.ui.FriendGridView;
import com.jaldelor.hookt.ui.IAsyncImageLoaderListener;
import com.jaldelor.hookt.ui.IPagedGridListener;
import com.jaldelor.hookt.ui.IPagedGridView;
import com.jaldelor.hookt.ui.MultiPageScrollerView;
import com.jaldelor.hookt.ui.TooltipMap;
import com.jaldelor.hookt.ui.TooltipOverlay;
import com.jaldelor.hookt.ui.TooltipView;
import com.jaldelor.hookt.util.ArrayHash;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FriendsList Activity
 * 
 */
public class FriendsList extends BaseActivity
		implements IPagedGridListener, IContactListHandler {

	// CONST
	/**
	 * key for item view data type.
	 */
	public static final String ITEM_VIEW_DATA_KEY_TYPE = "itemType";
	/**
	 * value for item view data type contact.
	 */
	public static final String ITEM_VIEW_DATA_VALUE_TYPE_CONTACT = "itemTypeContact";
	/**
	 * value for item view data type separator.
	 */
	public static final String ITEM_VIEW_DATA_VALUE_TYPE_SEPARATOR = "itemTypeSeparator";
	/**
	 * key for item separator data separator char.
	 */
	public static final String ITEM_VIEW_DATA_KEY_SEPARATOR_CHAR = "separatorChar";
	
	/** Bundle key for the add contact failure type */
	public static final String ADD_CONTACT_FAILED_TYPE = "addContactFailedType";
	/** Bundle key for a contact that no longer exists */
	public static final String CONTACT_NO_LONGER_EXISTS = "contactNoLongerExists";
	
	/** Maximum contact input length */
	public static final int MAX_PHONENUMBER_INPUT_LENGTH = 30;
	
	/** Minimum SDK version which supports multi-page scrolling */
	public static final int MIN_SUPPORTED_MULTIPAGE_SDK_VERSION = Build.VERSION_CODES.ECLAIR;
	
	/**
	 * Indexes into the innermost {rows, cols} pair of ROWS_COLS.
	 */
	private static final int INDEX_ROWS_PER_SCREEN = 0;
	private static final int INDEX_COLS_PER_SCREEN = 1;
	
	/** rows and columns per screen shape and orientation */
	private final static int[][][] ROWS_COLS = {
		{
			/*portrait*/	{3,3},
			/*landscape*/	{3,3}
		},
		{
			/*portrait*/	{3,3},
			/*landscape*/	{2,4}
		},
		{
			/*portrait*/	{4,3},
			/*landscape*/	{2,5}	
		}
	};
	/**
	 * Indexes of the middle dimension of ROWS_COLS, chosen in updateGridSize from the
	 * configuration orientation. The outer dimension is picked by the screen shape's ordinal, so
	 * ROWS_COLS needs an entry for each ScreenShapeType in declaration order.
	 */
	private static final int ROW_COL_INDEX_PORTRAIT = 0;
	private static final int ROW_COL_INDEX_LANDSCAPE = 1;

	private static final boolean EXTRA_DEBUG_INFO = false;
	
	// GLOBALS
	
	private AsyncImageLoader mAsyncPhotoLoader;

	/**
	 * Gaps between tiles in pixels. They are used both to size the photo in getMaximumGridSize and
	 * as the grid spacing in initGrids, so the two stay consistent.
	 */
	private final int HORIZONTAL_SPACING = 10;
	private final int VERTICAL_SPACING = 5;
	private final int VIEW_LAYOUT_MARGINS = 0;
	/**
	 * Largest square tile edge for the grid size set in onCreate; the photo loader is created with
	 * this size.
	 */
	private int mProfilePicSize;
	/**
	 * Current grid dimensions from updateGridSize. They are zero until onCreate sets them, and
	 * getMaximumGridSize rejects zero.
	 */
	private int mRows;
	private int mCols;
	
	private View mNoFriendsView;
	/**
	 * Workspace holding one FriendGridView per page; it is emptied on pause and refilled by
	 * initGrids.
	 */
	private MultiPageScrollerView mFriendsList;
	/**
	 * Single adapter shared by every page; each page asks it for the tiles of its own page index.
	 */
	private FriendsListAdapter mCurrentResultsAdapter = null;
	/**
	 * Set by onPause so that onResume knows to jump back to the saved page after the grids are
	 * rebuilt.
	 */
	protected boolean mJustPaused = false;
	protected EditText mSearchField = null;
	private View.OnClickListener mInviteClickListener;
	/**
	 * Last filter applied by handleSearchTextChanged; null forces the next call to rebuild even if
	 * the text is unchanged.
	 */
	protected String mPreviousFilter = null;
	/**
	 * All loaded contacts keyed by contact id, refilled by onContactListLoaded.
	 */
	protected ArrayHash<String, HooktContact> mContactDataList = null;
	/**
	 * Contacts whose display name matched the current filter, in the iteration order of
	 * mContactDataList.
	 */
	protected ArrayList<HooktContact> mSearchResults = null;
	/**
	 * Maps a contact id to its index in mSearchResults, so that deleteContactData can remove the
	 * contact from both.
	 */
	protected HashMap<String, Integer> mContactPositions = null;
	private View.OnClickListener mBuddyClickListener = null;
	private View.OnLongClickListener mBuddyLongClickListener = null;
	private View.OnTouchListener mBuddyTouchListener = null;
	/**
	 * True while the search header is shown; set only by showSearchHeader and initSearchHeader.
	 */
	private boolean mSearching = false;
	/** page the user was on when the activity was paused - so we can go back after refresh */
	private int mCurrentPage = 0;
	
	private FacebookClient mFacebookClient = null;

	private HooktContactProvider mContactProvider;
	/**
	 * Pages built by initGrids, one per adapter page; dumpGrid empties each of them.
	 */
	private IPagedGridView[] mPages;
	
	protected static boolean mBusy = false;
	/**
	 * Counts of bitmaps loaded and recycled, reported by printBitmapStatistics; they are static
	 * and so shared by all instances.
	 */
	private static int sBmpRecycled = 0;
	private static int sBmpLoaded = 0;
	
	
	/*
	 * (non Javadoc)
	 * @see com.jaldelor.hookt.BaseActivity#onCreate(android.os.Bundle)
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The provider reports back through this activity's IContactListHandler callbacks.
        this.mContactProvider = new HooktContactProvider(this, this.mBaseActivityHelper, this, true);
        
        // initialize screen
        mSearching = false;
        setContentView(R.layout.friendlist_screen);
        
    	mFriendsList = (MultiPageScrollerView)findViewById(R.id.friendslist_workspace);
    	mFriendsList.addListener(this);
    	mNoFriendsView = (View)findViewById(R.id.nofriends);
    	
		// Rows and columns must be set before getMaximumGridSize, which throws while either is
		// zero.
		updateGridSize(getResources().getConfiguration());
		mProfilePicSize = getMaximumGridSize();
    	
	    // The loader has to exist before initAdapters, because the adapter receives it.
	    mAsyncPhotoLoader = new AsyncImageLoader(this, mProfilePicSize);
		mAsyncPhotoLoader.setImageLoadedListener(new IAsyncImageLoaderListener() {
	        public void imageLoaded(final Object tag, final Bitmap imageBmp ) {
	        	// Posted through runOnUiThread because addProfilePhotoToViews changes views, which
	        	// Android allows only on the UI thread.
	        	runOnUiThread(new Runnable() {
	        		public void run() {
	        			addProfilePhotoToViews(tag, imageBmp);
	        		}
	        	});
	        }
		});
		mAsyncPhotoLoader.start();
    	
	    // initialize adapters
	    initAdapters();
	    
	    // initAdapters must run first, since initGrids takes its page count from
	    // mCurrentResultsAdapter.
	    initGrids();
    	
	    // Shows the page stored in mCurrentPage, which onPageChanged keeps current.
	    mFriendsList.jumpToScreen(mCurrentPage);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Recomputes rows and columns for the new orientation and passes them to the shared
    	// adapter. Every page is then rebuilt, since the page layout depends on the new values.
    	updateGridSize(newConfig);
    	mCurrentResultsAdapter.setRowsCols(mRows, mCols);
    	initGrids();
    }
    
    /*
     * (non-Javadoc)
     * @see com.jaldelor.hookt.BaseActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		// Request codes are integer resource ids, matched against the codes passed to
		// startActivityForResult, such as the one in loadAddFriendScreen.
		switch (requestCode) {
		case R.integer.request_add_friend:
			if(resultCode == R.integer.result_friend_added) {
				// A missing name falls back to the platform's unknown-name string before it is
				// inserted into the dialog text.
				String displayName = resultIntent.getStringExtra("displayName");
				if (displayName == null) {
					displayName = airGString.getStringResource(getResources(), android.R.string.unknownName);
				}
				// Defaults to the generic response code when the extra is absent; the code is then
				// passed to AppHelper.validateMaxContactsAdded.
				int addContactResultCode = resultIntent.getIntExtra("addContactResultCode", R.integer.message_response_code_generic);
				airGDialog.buildSimpleDialog(this, R.string.friend_added, null, R.string.x_added_to_friends, new String[] { displayName }, true, true);
				
				AppHelper.validateMaxContactsAdded(this, addContactResultCode);
				
			} else if( resultCode == R.integer.result_tell_a_friend ) {
				openTellAFriendDialog();
			}
			break;	
			
		case R.integer.request_post_facebook: 
			// The result is forwarded only when openTellAFriendDialog has already created a
			// client; otherwise it is dropped.
			if( this.mFacebookClient != null )
			   this.mFacebookClient.handleFacebookAuthResult( requestCode, resultCode, resultIntent );
		   break;
		}
	}
	
	/**
	 * Initialize GridView adapters and listeners
	 */
	private void initAdapters() {

		// Listeners are created before the adapter, which receives all of them for the tiles it
		// builds.
		this.mBuddyClickListener = new FriendsListClickListener();
		this.mBuddyLongClickListener = this.new FriendsListLongClickListener();
		this.mBuddyTouchListener = this.new FriendsListTouchListener();
		this.mInviteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openTellAFriendDialog();
			}
		};
		
        // The adapter is given this map's values view; onContactListLoaded refills the same map
        // and passes the values again.
        this.mContactDataList = new ArrayHash<String, HooktContact>();
        
        if(mBuddyClickListener == null) {
        	throw new NullPointerException("mBuddyClickListener");
        }
        mCurrentResultsAdapter = new FriendsListAdapter(this, this.mContactDataList.values(),
        		R.layout.friendlist_item, mRows, mCols, this.mAsyncPhotoLoader, 
        		mBuddyClickListener, mBuddyLongClickListener, mBuddyTouchListener, mInviteClickListener);
    	// Contacts are requested only after the adapter exists, because the load callbacks call
    	// mCurrentResultsAdapter.setNewData.
    	this.mContactProvider.loadContacts();

    	this.mSearchResults = new ArrayList<HooktContact>();
    	this.mContactPositions = new HashMap<String, Integer>();
	}
	
	@Override
	protected void onResume() {
		// Records the current screen before anything rebuilds the pages.
		onPageChanged(mFriendsList, mFriendsList.getCurrentScreen());
		super.onResume();
		
		// The overlay is shown only when the preference call returns true.
		if( AccountPreferences.updateTooltipOverlayViewed( this, AccountPreferences.TooltipInfoType.FRIENDS ) ) {
			this.mTooltipOverlay.show();
		}
		
		if(AccountPreferences.updateInviteDialogViewedCount(this, false)) {
			this.openInitialInviteDialog();
		}
		
		// onPause removes all views, so the page saved by onPageChanged is restored below.
		int restorePage = mCurrentPage;
		// Grid size is compared with the values in effect before the pause. Pages are rebuilt here
		// only if the screen shape or orientation changed the rows or columns.
		int oldRows = mRows;
		int oldCols = mCols;
		updateGridSize(getResources().getConfiguration());
		if(oldRows != mRows || oldCols != mCols) {
	    	mCurrentResultsAdapter.setRowsCols(mRows, mCols);
			initGrids();
		}
		// Always rebuilds the pages: reloadContactData clears mPreviousFilter, so
		// handleSearchTextChanged cannot skip. This also restores the views that onPause removed.
		reloadContactData();
		if(mJustPaused) {
			mJustPaused = false;
			// initGrids ends on the default screen, so the saved page is applied again after the
			// rebuild.
			mFriendsList.jumpToScreen(restorePage);
		}
	}
	
	@Override
	protected void onPause() {
		
		if(mTooltipOverlay != null && mTooltipOverlay.isShowing()) {
			mTooltipOverlay.dismiss();
		}

		mJustPaused = true;
		// Every page is detached while paused; onResume rebuilds them through reloadContactData.
		mFriendsList.removeAllViews();
		
		super.onPause();
		System.gc();
	}

	/**
	 * TellAFriend method
	 */
	private void openTellAFriendDialog() {
		Flurry.startTellFriend("Friends List");

		// get facebookclient
		if (this.mFacebookClient == null) {
			// The client is created on first use and kept for later calls and for results routed
			// through onActivityResult; onDestroy releases it.
			mFacebookClient = new FacebookClient(this);
		}
		
		AppHelper.handleTellAFriendButtonClick(this, mFacebookClient);
	}
	
	/**
	 * Dump friendslist grid views
	 */
	private void dumpGrid() {
		// Pending photo loads are dropped first, then each page's tiles, then the pages
		// themselves.
		mAsyncPhotoLoader.clear();
		for(int i=0; i<mPages.length; i++) {
			((FrameLayout)mPages[i]).removeAllViews();
		}
		mFriendsList.removeAllViews();
	}
	/**
	 * Activity callback On Destroy
	 */
	@Override
	protected void onDestroy() {
		// dumpGrid runs before the fields it reads are nulled.
		dumpGrid();
		if(mFacebookClient!=null){
			mFacebookClient.releasActivity();
		}
		mFacebookClient = null;  //release facebook client from onDestroy
		mFriendsList = null;
		mCurrentResultsAdapter = null;
		mPages = null;
		mContactDataList = null;
		mSearchResults = null;
		mContactPositions = null;
		// The listener is removed before the loader is finished. addProfilePhotoToViews reads
		// mFriendsList, which is already null at this point.
		mAsyncPhotoLoader.setImageLoadedListener(null);
		mAsyncPhotoLoader.finish();
		mAsyncPhotoLoader = null;
		
		super.onDestroy();
		System.gc();
	}

	// MENU
	
	/**
	 * Activity callback On Create Options Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.friends_list, menu);
        return true;
	}
	
	/**
	 * Activity callback On Options Item Selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch( item.getItemId() ) {
			case R.id.menuAddFriends:
				loadAddFriendScreen();
				break;
			case R.id.menuTellAFriend:
				openTellAFriendDialog();
				break;
			case R.id.menuSearch:
				toggleSearchHeader();
				break;
			default:
				// Unhandled items go to the base class, and its return value is passed on.
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

    // SEARCH
    
    /**
     * Back key handler: closes the search header while searching
     * @return true if the back key was handled
     */
    @Override
    public boolean onBackKeyPressed() {
    	boolean result = false;

    	// While searching, back only closes the search header and is reported as handled.
    	if( mSearching ) {
    		toggleSearchHeader();
    		result = true;
    	} else {
    		result = super.onBackKeyPressed();
    	}
    	
    	return result;
    }
	
	
	// OVERRIDES
	
	/* (non-Javadoc)
	 * @see com.jaldelor.hookt.BaseActivity#initHeader()
	 */
	@Override
	public void initHeader() {
		super.initHeader();
		
		mBaseActivityHelper.setHeaderTitleImage(R.drawable.header_logo);
		
		this.mBaseActivityHelper.addHeaderActionItem(R.drawable.selector_header_btn_search, 
				new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						toggleSearchHeader();					
					}
				}, 
				true);
		
		this.mBaseActivityHelper.addHeaderActionItem(R.drawable.selector_header_btn_add, 
				new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						loadAddFriendScreen();						
					}
				}, 
				true);
		
    	// The search header is inflated only once; later calls reuse mSearchField.
    	if(this.mSearchField == null) {
    		initSearchHeader();
    	}
    	
    	// If the header is rebuilt while searching, the search is closed: showSearchHeader(false)
    	// hides it, clears the text and sets mSearching to false.
    	if(mSearching) {
    		showSearchHeader( false );
    	}
    }
	
	@Override
	public void initTooltipOverlay() {
    	ArrayList<TooltipMap> tooltipMaps = new ArrayList<TooltipMap>();
    	tooltipMaps.add( new TooltipMap( R.id.tooltipFriendListAdd, R.id.headerActionsContainer, TooltipView.TooltipAnchor.MIDDLE_CENTER ) );
    	tooltipMaps.add( new TooltipMap( R.id.tooltipFriendListDelete, -1, null ) );
		
    	mTooltipOverlay = new TooltipOverlay( this, R.layout.tooltip_overlay_friendlist, tooltipMaps );
	}
    
    private void initSearchHeader() {
    	RelativeLayout searchHeader = (RelativeLayout) airGAndroidOS.getLayoutInflater( this ).inflate( R.layout.search_header, null );
    	RelativeLayout searchHeaderClearMargin = (RelativeLayout)searchHeader.findViewById( R.id.header_search_clear_margin );
    	this.mSearchField = (EditText)searchHeader.findViewById( R.id.header_search_field );

    	// The clear area empties a non-empty field. Tapped on an empty field, it closes search
    	// instead.
    	searchHeaderClearMargin.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( mSearchField.getText().length() > 0 ) {
					clearSearchResults();
				} else {
					toggleSearchHeader();
				}
			}   		
    	});
    	
    	this.mSearchField.addTextChangedListener( new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit refilters the tiles. handleSearchTextChanged does nothing when the
				// trimmed text equals the last filter.
				handleSearchTextChanged(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	} );
    	
    	this.mSearchField.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;
				
				// Done or a plain enter key only hides the keyboard, because the filter is already
				// applied on each keystroke.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					airGView.hideSoftKeyboard( mSearchField, FriendsList.this, 0 );
					result = true;
				}
				
				return result;
			}
    	} );
    	
    	this.mSearchField.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				airGView.setFocus( v, true );
				airGView.showSoftKeyboard( v, FriendsList.this );			
			}
    	} );
    	
    	// The search header lives in the secondary header view, which showSearchHeader toggles
    	// against the primary one.
    	RelativeLayout secondaryHeader = mBaseActivityHelper.getHeaderSecondaryView(); 
    	secondaryHeader.addView( searchHeader );

    	this.mSearching = false;
    }
    
	private void openInitialInviteDialog() {
        ContactDataHelper contHelp = ContactDataHelper.getInstance(this);
        int contactNum = contHelp.getContactCount();
        int messageRscId = R.string.no_friend_found_invite_all;
        // The message depends on whether any contacts are stored: zero gives the invite-all text,
        // and any positive count gives the invite-more text.
        if (contactNum > 0) {
        	messageRscId = R.string.found_hookt_friends_invite_more;
        }
        airGDialog.buildTwoButtonDialog(this, R.string.invite_friends, messageRscId, R.string.invite, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppHelper.openMassInviteScreen(FriendsList.this, airGConstant.InviteType.PHONE_NUMBER);
				// Only the invite button updates the viewed count with true; the later button has
				// no listener.
				AccountPreferences.updateInviteDialogViewedCount(FriendsList.this, true);
			}
		}, R.string.later, null, true, true, true);
	}
	
	private void toggleSearchHeader() {
    	RelativeLayout secondaryHeader = mBaseActivityHelper.getHeaderSecondaryView();
    	// The new state comes from the secondary header's visibility, not from mSearching.
    	boolean show = secondaryHeader.getVisibility() != View.VISIBLE;
    	showSearchHeader( show );
	}
	
	private void showSearchHeader( boolean show ) {
    	RelativeLayout primaryHeader = mBaseActivityHelper.getHeaderPrimaryView();
    	RelativeLayout secondaryHeader = mBaseActivityHelper.getHeaderSecondaryView();

    	// Exactly one of the primary and secondary headers is visible.
    	airGView.setViewVisibility( primaryHeader, !show );
    	airGView.setViewVisibility( secondaryHeader, show );
    	
    	airGView.setViewEnabled( this.mSearchField, show );
    	
    	if( show ) {
    		airGView.showSoftKeyboard( this.mSearchField, this );
    	} else {
    		// Closing search clears any typed text, so the text watcher refilters to the full
    		// list.
    		clearSearchResults();
    		airGView.hideSoftKeyboard( this.mSearchField, this );
    	}
    	
    	mSearching = show;
    	
    	// The invite tile is hidden during search and restored when search closes.
    	mCurrentResultsAdapter.showInviteTile(!show);

    	// Pages are rebuilt so the adapter's new invite-tile setting takes effect on every page.
    	initGrids();
	}

	/**
	 * Clear the search results 
	 */
	private void clearSearchResults() {
		// Nulling the filter makes the next handleSearchTextChanged call rebuild, even for an
		// unchanged string.
		this.mPreviousFilter = null;
		
		// Only non-blank text is replaced. setText fires the TextWatcher, which refilters with an
		// empty filter.
		if( airGString.trimString( mSearchField.getText().toString() ).length() != 0 ) {
			mSearchField.setText( "" );
		}

		// Focus and the keyboard stay on the field so the user can type a new search.
		airGView.setFocus( mSearchField, true );
		airGView.showSoftKeyboard( this.mSearchField, this );
	}
	
	/**
	 * Compute the maximum size of a grid cell for the current screen
	 * @return the maximum cell size in pixels
	 */
	private int getMaximumGridSize() {
		if(mRows == 0 || mCols == 0) {
			throw new IllegalStateException("Rows, Columns, or both are zero");
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Each cell gets the display size, minus margins and one spacing per column or row,
		// divided evenly. The smaller side wins so the cell is square. On a 480x800 display with 3
		// columns and 4 rows, the width is (480-0-30)/3=150 and the height is (800-0-20)/4=195, so
		// the result is 150.
		int maxWidth = (dm.widthPixels - VIEW_LAYOUT_MARGINS - (mCols * HORIZONTAL_SPACING)) / mCols;
		int maxHeight = (dm.heightPixels - VIEW_LAYOUT_MARGINS - (mRows * VERTICAL_SPACING)) / mRows;
		return Math.min(maxWidth, maxHeight);
	}
	
	private void jumpToDefaultScreen () {		
		mFriendsList.jumpToDefaultScreen();
	}
	
	private void updateGridSize(Configuration config) {
		int orientation = ROW_COL_INDEX_PORTRAIT;
		// Any orientation other than landscape uses the portrait entry of the table.
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = ROW_COL_INDEX_LANDSCAPE;
		}
		airGConstant.ScreenShapeType screenShape = AppHelper.getScreenShape(this);
		// For the shape with ordinal 2 in landscape, ROWS_COLS[2][1] gives 2 rows and 5 columns,
		// so ten tiles fit on a page.
		mRows = ROWS_COLS[screenShape.ordinal()][orientation][INDEX_ROWS_PER_SCREEN];
		mCols = ROWS_COLS[screenShape.ordinal()][orientation][INDEX_COLS_PER_SCREEN];		
	}
	
	/**
	 * Initialize and load all friendsList gridviews 
	 */
	private void initGrids() {

		// Queued photo loads target tiles that are about to be removed, so the queue is cleared
		// first.
		mAsyncPhotoLoader.clear(); // clear the current load queue
		// The workspace stays invisible while the pages are rebuilt and is shown again at the end.
		mFriendsList.setVisibility(View.INVISIBLE);
		mFriendsList.removeAllViews();

		// The page count comes from the adapter, which already holds the rows, the columns and the
		// current data.
		mPages = new FriendGridView[mCurrentResultsAdapter.getPageCount()];

		int i=0;
		for(i=0; i<mPages.length; i++) {
			mPages[i] = new FriendGridView(this, mRows, mCols);
			IPagedGridView nextPage = mPages[i];
			FriendGridView friendGrid = (FriendGridView)nextPage;
			friendGrid.setSpacing(HORIZONTAL_SPACING, VERTICAL_SPACING);
			// The page index tells the shared adapter which slice of items this grid shows.
			friendGrid.setPage(i);
			friendGrid.setAdapter(mCurrentResultsAdapter);
			friendGrid.setBackgroundColor(0);
			
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
			        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
			        Gravity.FILL);
	        p.setMargins(VIEW_LAYOUT_MARGINS, VIEW_LAYOUT_MARGINS, VIEW_LAYOUT_MARGINS, VIEW_LAYOUT_MARGINS);
	        friendGrid.setLayoutParams(p);
			
			mPages[i] = nextPage;
			mFriendsList.addView(friendGrid);
		}
		
		// The empty-state view is hidden only when the adapter reports more than one item.
		mNoFriendsView.setVisibility(mCurrentResultsAdapter.getCount() > 1 ? View.GONE : View.VISIBLE);
		
		// Every rebuild returns to the default screen; callers that need another page jump
		// afterwards, as onResume does.
		jumpToDefaultScreen();
		mFriendsList.setVisibility(View.VISIBLE);
		System.gc();
	}

	/**
	 * Show the AddFriends screen
	 */
	private void loadAddFriendScreen() {
		// The result comes back to onActivityResult under request_add_friend.
		BaseActivityHelper.startActivityForResult(this, AddFriendScreen.class, null, R.integer.request_add_friend);
	}
	
	
	/**
	 * Reload contact data
	 */
	protected void reloadContactData() {
		// A fresh map replaces the old one before the provider reloads.
		this.mContactDataList = new ArrayHash<String, HooktContact>();
		mContactProvider.reloadContacts();
		
        // The active filter is kept while searching; otherwise the full list is shown. Clearing
        // mPreviousFilter forces handleSearchTextChanged to rebuild.
        String filter = this.mSearching ? this.mPreviousFilter : "";
      	this.mPreviousFilter = null; // set to null so we are forced to reload all
        handleSearchTextChanged(filter);	
	}
	
    @Override
    public boolean onSearchRequested() {
    	toggleSearchHeader();
    	// Returns true when the toggle has just opened search.
    	return      this.mSearching;
    }

    
	private void updateContactProfilePic(String contactId, String newPhotoUri) {
    	if(contactId != null) {
    		// Unknown ids are ignored. The new URI is stored on the contact even when its tile is
    		// not on screen.
    		HooktContact dataObject = (HooktContact)mContactDataList.get(contactId);
    		if(dataObject == null) {
    			return;
    		}
    		dataObject.setLocalPhotoUri(newPhotoUri);
    		// Tiles are tagged with their contact id. The id therefore finds the tile, and it is
    		// also the tag the loader hands back to addProfilePhotoToViews.
    		ViewGroup containerListItem = (ViewGroup) mFriendsList.findViewWithTag(contactId);

    		ImageView profilePic = null;
			if(containerListItem != null) {
				profilePic = (ImageView) containerListItem.findViewById(R.id.friendlist_item_profile_pic);
			}
 		
			if(profilePic != null) {
				profilePic.setTag(newPhotoUri);
				mAsyncPhotoLoader.addTask(newPhotoUri, contactId, containerListItem);
   	 		}    		
    	}
	}
	
	/**
	 * Reload the contacts with the given ids
	 * 
	 * @param contactId the hookt contacts to update
	 */
	private void updateContactData(String[] contactId) {
    	if(contactId != null) {
    		// A null id array is ignored.
    		mContactProvider.reloadContacts(contactId);
    	}
	}
	
	/**
	 * Activity message handler
	 */
	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle messageData) {
		// The contact provider sees every message first; a message it handles is not processed
		// here.
		if(mContactProvider.onIncomingMessage(message, messageData)) {
			return true;
		}
		
		switch(message.getType()) {
			case 315:
				if(message.isSuccess()) {
					reloadContactData();
				} else {
					// A failed message of this type shows the delete-failed toast, using the
					// display name from the bundle.
					AppHelper.showDeleteContactFailedToast(this, messageData.getString("displayName"));
				}				
				break;
			case 604:
				if(message.isSuccess()) {
					reloadContactData();
				}
				break;
			case 722:
				if( message.isSuccess() ) {
					// Only the contacts in the id array are reloaded, not the whole list.
					String[] contactIds = messageData.getStringArray("contactId");
					updateContactData(contactIds);
				}				
				break;
			case 723:
				if(message.isSuccess()) {
					// Updates a single tile's photo without rebuilding the grid.
					updateContactProfilePic(messageData.getString("contactId"), messageData.getString("localPhotoUri"));
				}
				break;
			case 744:
				if(message.isSuccess()) {
					reloadContactData();
				}
				break;
				
			default:
				// Unknown types return false, so the caller can treat the message as unhandled.
				return false;
		}
		
		return true;
	}
	
	@Override
	public void setContentOverlay() {
	}
	
	public static boolean getScrollState() {
		return mBusy;
	}
	
	protected Pattern mSearchRegex;
	/**
	 * Parse Search Text
	 */
	protected void handleSearchTextChanged(String filter) {
    	// A null filter is treated as empty, and surrounding whitespace is ignored, so " an " and
    	// "an" are the same filter.
    	if(filter == null) {
    		filter = "";
    	} else {
    		filter = filter.trim();
    	}
    	
    	// Work is skipped when the trimmed text equals the last filter; callers set
    	// mPreviousFilter to null to force a rebuild.
    	if(mPreviousFilter == null || !mPreviousFilter.equals(filter)) {
    		mPreviousFilter = filter;

    		// The quoted filter is matched anywhere in the name, ignoring case. For example,
    		// filter "an" matches "Dana" and "ANNE", and an empty filter matches every name.
    		// Quoting keeps characters such as '.' or '(' literal.
    		String searchPattern = "(^.*)(" + Pattern.quote(filter) + ")(.*)$";
   	
	    	mSearchRegex = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE);
	    	
	    	// Both result structures are rebuilt from scratch on each pass.
	    	if(mSearchResults != null) {
	    		mSearchResults.clear();
	    	}
	    	if(mContactPositions != null) {
	    		mContactPositions.clear();
	    	}
	    	
	        String contactUserId;
	        HooktContact contactData;
        	int searchResultsPosition = 0;
            	
	        Collection<HooktContact> contacts = mContactDataList.values();
	        for(Iterator<HooktContact> iterator = contacts.iterator(); iterator.hasNext();) {
	            contactData = iterator.next();
	            if(contactData != null) {
	                // Names are matched through getDisplayName, with the default display name as
	                // the fallback.
	                Matcher searchString = mSearchRegex.matcher(contactData.getDisplayName(airGConstant.getDefaultDisplayName(FriendsList.this)));
	                
	    			if(searchString.matches()) {
	    				contactUserId = contactData.getId();
	    				mSearchResults.add(contactData);
	    				// Positions count only matches, so the third matching contact gets index 2
	    				// whatever its place in mContactDataList.
	    				mContactPositions.put(contactUserId, searchResultsPosition++);
	    			}            	
	            }
	        }
	        // The adapter then shows only the matches, and the pages are rebuilt for the new
	        // count.
	        mCurrentResultsAdapter.setNewData(mSearchResults);
	        initGrids();
    	}
	}

	@Override
	public int getContentBackgroundResId() {
		return -1;
	}

	private String getViewContactId(View v) {
    	String contactId = (String) v.getTag();
    	
    	// A missing or empty tag is logged and returned as null, which the click and long-click
    	// listeners treat as nothing to do.
    	if(contactId == null || contactId.length() == 0) {
        	airGLogger.w("Clicked view does not contain a proper tag");
        	contactId = null;
    	}
    	return contactId;
	}
	

	/**
	 * Long-pressing a tile starts the delete flow for its contact, using the name shown on the
	 * tile.
	 */
	private class FriendsListLongClickListener implements View.OnLongClickListener {
		public boolean onLongClick(View v) { 
								
			String contactId = getViewContactId(v);
			if(contactId == null) {
				return false;
			}
			
			TextView displayNameTxt = (TextView) v.findViewById(R.id.friendlist_item_friend_name_txt);
	    	// Returning false when no id or name view is found leaves the long press unconsumed.
	    	if(displayNameTxt == null) {
	    		return false;
	    	}
			Resources resources = getResources();
            CharSequence contactDisplayName = displayNameTxt.getText();
	    	if(contactDisplayName == null || contactDisplayName.length() == 0) {
	    		contactDisplayName = airGString.getStringResource(resources, android.R.string.unknownName);
	    	}
			
        	// show the deleteContact UI
	    	
        	boolean isBlocked = FriendsList.this.mContactProvider.isContactBlocked(contactId);
        	// The delete flow is told whether the contact is blocked, as reported by the provider.
        	AppHelper.deleteContact(FriendsList.this, mBaseActivityHelper, contactId, contactDisplayName.toString(), isBlocked);
        	
			return true;
		}
	}
	
	@Override
	public void onPageChanged(View v, int page) {
		// onResume restores the workspace to this value after rebuilding, and onCreate starts on
		// it.
		mCurrentPage = page;
	}

	/**
	 * Every bitmap handed in is either shown and kept as a tag on its tile for later recycling, or
	 * recycled at once. The tile's previous tagged bitmap is recycled before it is replaced.
	 */
	private void addProfilePhotoToViews(Object tag, Bitmap bitmap) {
		if(isFinishing()) {
			// activity is finishing, the bitmap won't be displayed anywhere
			recycleFriendBitmap( bitmap );
		} else if(tag != null) {
			// The tag is the one the load was queued with; for updateContactProfilePic, that is
			// the contact id.
			View incomingContainer = mFriendsList.findViewWithTag(tag);
			boolean bmpIsSet = false;
			if(incomingContainer!=null){
				// recycle current photo for incomingContainer
				Object currentPhoto = incomingContainer.getTag(R.integer.tag_key_recyclable_bitmap);
				if (currentPhoto instanceof Bitmap) {
					recycleFriendBitmap( (Bitmap) currentPhoto );
					// remove tag
					incomingContainer.setTag(R.integer.tag_key_recyclable_bitmap, null);
				}
				// update the imageview with new photo
				ImageView iv = (ImageView)incomingContainer.findViewById(R.id.friendlist_item_profile_pic);
				if(iv != null){
					if(bitmap != null){
						iv.setImageBitmap(bitmap);
						bmpIsSet = true;
						// keep the bitmap as a tag so it can be recycled later
						incomingContainer.setTag(R.integer.tag_key_recyclable_bitmap, bitmap);
					}else{
						// A null result shows the default profile image instead.
						iv.setImageResource(R.drawable.default_profile_image_medium);
					}
				}
			}
			// Covers a missing tile, a missing image view or a null bitmap.
			if (!bmpIsSet) {
				// recycle the bitmap that was just attempted to display since it is not displayable
				recycleFriendBitmap( bitmap );
			}
		}else {
			// no tag, bitmap has nowhere to go
			recycleFriendBitmap( bitmap );
		}
	}
	
	
	/**
	 * Tapping a tile opens the contact's profile screen.
	 */
	private class FriendsListClickListener implements View.OnClickListener {
		public void onClick(View v) {
						
			String contactId = getViewContactId(v);
			if(contactId == null) {
				return;
			}
			// Search is closed first, which also clears the filter.
			if(mSearching) {
				toggleSearchHeader();
			}
			Bundle data = new Bundle();
			data.putString("contactId", contactId);
			
			data.putBoolean("participantIsContact", false);

			BaseActivityHelper.startActivityForResult(FriendsList.this, ContactProfileScreen.class, data, R.integer.request_view_contact_profile);
		}
	}
	
	
	@Override
	public void onContactAdded(String contactId, Object data) {
		
		// The list is reloaded before the new contact is looked up by id for the display name in
		// the toast.
		reloadContactData();
		HooktContact contact = mContactDataList.get(contactId);
		String contactDisplayName = contact.getDisplayName(airGConstant.getDefaultDisplayName(FriendsList.this));
		String toastStr = airGString.getStringResource(getResources(), R.string.x_added_to_friends, new String [] { contactDisplayName });
		Toast.makeText(FriendsList.this, toastStr, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Delete contact from ContactDataList
	 * @param contactUserId 
	 */
	private HooktContact deleteContactData(String contactUserId) {
		// Removes the contact from the position map, then from the search results at the stored
		// index, and finally from the full map. It returns the removed contact, or null when the
		// id was unknown.
		Integer loc = mContactPositions.remove(contactUserId); // remove the contact from the contact positions list - we don't know if it was there or not
		if( loc != null ) {
			// the contact was in the list and we got it's position --> remove from search results
			int position = loc;
			if(position >= 0)
				mSearchResults.remove(position);			
		}

		return mContactDataList.remove(contactUserId);
	}
	@Override
	public void onContactDeleted(String contactUserId, Object data) {
		airGLogger.i("Deleted contact with id %s", contactUserId);
		
		HooktContact contact = deleteContactData(contactUserId);
		// The list is reloaded and the toast shown only when the contact was in the local map.
		if(contact != null) {
			reloadContactData();
			String displayname = contact.getDisplayName(airGConstant.getDefaultDisplayName(FriendsList.this));
			String toastMessage = airGString.getStringResource(getResources(), R.string.x_deleted_from_friends, new String [] { displayname } );
			
			// An empty message string is not shown.
			if(toastMessage.length() > 0) {
				Toast.makeText(FriendsList.this, toastMessage, Toast.LENGTH_LONG).show();
			}
			// Hands the adapter the current search results after the reload.
			mCurrentResultsAdapter.setNewData(mSearchResults);
		}
	}

	@Override
	public void onContactUnblocked(String contactUserId, Object data, String contactDisplayName) {
		reloadContactData();
		HooktContact contact = mContactDataList.get(contactUserId);

		if( contact != null ) {
			// Names are tried in order: the name passed in, then the contact's own, then the
			// platform unknown-name string. Nothing is shown when the contact is not in the
			// reloaded list.
			String displayname = contactDisplayName;
			if(displayname == null) {
				displayname = contact.getDisplayName(airGConstant.getDefaultDisplayName(FriendsList.this));
			}
			if(displayname == null) {
				displayname = getResources().getString(android.R.string.unknownName);
			}
			String toastMessage = airGString.getStringResource(getResources(), R.string.x_unblocked, new String [] { displayname } );
			Toast.makeText(FriendsList.this, toastMessage, Toast.LENGTH_LONG).show();
		}		
	}
	
	@Override
	public void onContactBlocked(String contactUserId, boolean removedAsFriend, Object data, String inDisplayName) {
		reloadContactData();
		 HooktContact contact;
		 // When blocking also removed the friend, the contact is dropped from the local data;
		 // otherwise it is only looked up.
		 if(removedAsFriend) {
			 contact = deleteContactData(contactUserId);
		 } else {
			contact = mContactDataList.get(contactUserId);
		 }

		 String displayName = null;
		 // A passed-in name wins. Otherwise the contact's name is used, falling back to the
		 // platform unknown-name string. If neither the name nor the contact exists, displayName
		 // stays null.
		 if(inDisplayName == null) {
			if(contact!=null){			
				displayName = contact.getDisplayName(airGConstant.getDefaultDisplayName(FriendsList.this));
				if(displayName == null) {
					displayName = getResources().getString(android.R.string.unknownName);
				}
			}
		 }else {
			 displayName = inDisplayName;
		 }
		 String toastMessage;
		 // The message differs depending on whether the friend was also removed.
		 if(removedAsFriend) {
			 toastMessage = airGString.getStringResource(getResources(), R.string.x_blocked_removed, new String [] { displayName } );
		 } else {
			 toastMessage = airGString.getStringResource(getResources(), R.string.x_blocked, new String [] { displayName } );
		 }
		 
		if(toastMessage.length() > 0) {
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
		}
	}
	
    public enum AddContactFailedType {
    	GENERIC, INVALID_PHONENUMBER, ADDING_SELF, SMS_FAILURE, ALREADY_EXISTS, DUPLICATE_CONTACT
    }

	@Override
	public void onContactListLoaded(
			ArrayList<? extends BaseContact> contactList, Object data) {
		// The map is emptied and refilled in list order, keyed by contact id, so a later contact
		// with the same id replaces an earlier one.
		mContactDataList.clear();
		for(BaseContact contact : contactList) {
			mContactDataList.put(((HooktContact) contact).getId(), (HooktContact) contact);
		}
		// The adapter receives the full list; filtering happens separately in
		// handleSearchTextChanged.
		mCurrentResultsAdapter.setNewData(mContactDataList.values());
	}

	@Override
	public void onFailure(String message, Object data) {
		// On a failed load, the list and the adapter are emptied. The null check covers calls
		// after onDestroy has released the map.
		if(mContactDataList != null) {
			mContactDataList.clear();
			mCurrentResultsAdapter.setNewData(mContactDataList.values());
		}
	}
	
	@Override
	public void onContactsUpdated(ArrayList<? extends BaseContact> contacts, Object data) {
		ArrayList<HooktContact> updateList = (ArrayList<HooktContact>) contacts;
		// The adapter merges the updated contacts. The current filter is then applied again with
		// mPreviousFilter cleared, so the pages are rebuilt.
		mCurrentResultsAdapter.updateData(updateList);				
    	String filter = this.mSearching ? this.mPreviousFilter : "";
      	this.mPreviousFilter = null; // set to null so we are forced to reload all
        handleSearchTextChanged(filter);
	}

	public static void printBitmapStatistics(){
		airGLogger.v("",new String[]{"bmp"});
		// Bitmaps not yet recycled are counted as loaded minus recycled; for example, 40 loaded
		// and 35 recycled log 5.
		airGLogger.v("Bmp statics: not recycled = " + (sBmpLoaded-sBmpRecycled) + " -- loaded=" + sBmpLoaded + " -- recycled=" + sBmpRecycled,new String[]{"bmp"});
	}
	
	public static void bitmapLoaded() {
		sBmpLoaded++;
	}
	
	/**
	 * Every call counts one recycle, including calls for a bitmap that was never shown.
	 */
	public static void recycleFriendBitmap(Bitmap bmp) {
		airGImage.recycleBitmap( bmp );
		sBmpRecycled++;
	}
	
	private class FriendsListTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Both parts of the tile show the pressed state together while a finger is down.
			View frameTop = v.findViewById(R.id.friendlist_item_profile_pic_frame); 
			View frameBottom = v.findViewById(R.id.friendlist_item_friend_name_container);
			
			switch( event.getAction() ) {
				case MotionEvent.ACTION_DOWN:					
					frameTop.setSelected( true );
					frameTop.setPressed( true );
					frameBottom.setSelected( true );
					frameBottom.setPressed( true );
					break;
				
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:							
					frameTop.setSelected( false );
					frameTop.setPressed( false );
					frameBottom.setSelected( false );
					frameBottom.setPressed( false );
					break;
			}
			
			// Returning false leaves the event unconsumed, so the click and long-click listeners
			// still fire.
			return false;
		}		
	}
	
}
