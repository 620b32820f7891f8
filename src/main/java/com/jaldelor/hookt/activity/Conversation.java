/*
 * Runs the screen for one chat session. It reads the session's stored messages and participants
 * into in-memory lists, shows them through ConversationSimpleAdapter and a participant gallery,
 * and sends each outgoing action as a GlobalMessage request through AppHelper; replies and pushed
 * events come back to handleIncomingMessage, which switches on the message type to refresh rows,
 * header and dialogs. The order is fixed: onCreate builds the views, commonDataInit reads the
 * intent and shows the loading dialog, and onServiceConnected either opens a known session from
 * local data or asks the service to start one. startConversation loads participants before
 * history, so the group/one-to-one flag is set before read receipts go out. mMessageList and
 * mParticipantList are the state shared with the adapters, and the list is trimmed to 100
 * messages.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.ConversationRootView;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.ReadMessagesThrottle;
import com.jaldelor.hookt.RemoteImageShareTask;
import com.jaldelor.hookt.TypingIndicatorThread;
import com.jaldelor.hookt.ConversationParticipantGalleryAdapter;
import com.jaldelor.hookt.adapter.ConversationSimpleAdapter;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.exception.TypingIndicatorThreadFinishedException;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.immessage.IMTypingStatusMessage;
import com.jaldelor.hookt.integration.LocationChecker;
import com.jaldelor.hookt.model.Participant;
import com.jaldelor.hookt.model.ParticipantViewTag;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.ui.AppRater;
import com.jaldelor.hookt.ui.DrawingPadDialog;
import com.jaldelor.hookt.ui.FunDrawer;
import com.jaldelor.hookt.ui.HorizontalListView;
import com.jaldelor.hookt.ui.IViewSizeChangedListener;
import com.jaldelor.hookt.ui.MenuGrid;
import com.jaldelor.android.core.util.ArrayHash;
import com.jaldelor.hookt.util.BitmapCache;
import com.jaldelor.hookt.util.EmoteManager;
import com.jaldelor.hookt.util.StickerManager;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGFile;
import com.jaldelor.hookt.util.airGImage;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the global-layout, fun-drawer, scroll, drawing-pad, remote-image-share
 * and click callbacks itself, so each of those components calls straight back into this instance
 * and shares its fields with no extra listener objects.
 */
public class Conversation extends BaseListActivity implements ViewTreeObserver.OnGlobalLayoutListener, FunDrawer.IFunHandler, AbsListView.OnScrollListener,
        DrawingPadDialog.IDrawingPadDialogHandler, RemoteImageShareTask.IRemoteImageShareHandler, View.OnClickListener
{
    private static final boolean SUPER_VERBOSE = false;
    
    /**
     * Duration in milliseconds of the TranslateAnimation that handleToggleMenu uses to slide the
     * menu container in or out over the chat view.
     */
    private static final int MENU_VIEW_TRANSITION_DURATION = 800;
    /**
     * Factor given to both the AccelerateInterpolator used when the menu slides away and the
     * DecelerateInterpolator used when it slides in.
     */
    private static final float MENU_VIEW_TRANSITION_INTERPOLATION_FACTOR = 2.0f;
    /**
     * Compared with mDisplayDimensionsRatio, which is long side over short side. Below it,
     * adjustMenuOptions treats the display as near square. E.g. 800x480 gives 1.67, above the
     * threshold, while 1024x900 gives about 1.14, below it.
     */
    private static final float DISPLAY_DIMENSIONS_RATIO_THRESHOLD = 1.25f;
    /**
     * Portrait and landscape both use two columns, and adjustMenuOptions also gives both the same
     * background, so for now orientation only decides whether the menu is adjusted at all.
     */
    private static final int NUM_COLUMNS_MENU_VIEW_OPTIONS_PORTRAIT = 2;
    private static final int NUM_COLUMNS_MENU_VIEW_OPTIONS_LANDSCAPE = 2;
    /**
     * Character limit handed to the rename input dialog in handleRenameChat.
     */
    private static final int MAX_RENAME_CHAT_LENGTH = 24;

    /**
     * Edge length handed to airGImage.getCenterCroppedRoundedPhoto by getProfileBitmap; the radius
     * below is the corner rounding used in the same call.
     */
    public static final int PROFILE_PHOTO_SIZE = 40;
    public static final float PROFILE_PHOTO_ROUNDED_RADIUS = 5;
    /**
     * Key under which checkIMMessageTimeStamp stores each message's HH:MM post time in that
     * message's row map.
     */
    public static final String MESSAGE_TIME_STAMP = "msgTimeStamp";
    
    /**
     * Tag passed to StorageManager.getSaveMessageFileName when a file name is made for an outgoing
     * image: LIBRARY for picked files, CAMERA for the capture target, DRAWING for drawing-pad
     * output.
     */
    public static enum StorageSourceType
    {
        LIBRARY, CAMERA, DRAWING
    }
    
    /**
     * Emoticon and sticker panel. The emoticon button toggles it, and the back key and the soft
     * keyboard opening both close it.
     */
    protected FunDrawer mFunDrawer;

    /**
     * Set by the root view's size listener: true when the width stayed the same and the height
     * shrank, false on any other size change.
     */
    private boolean mKeyboardOpen;
    /**
     * Passed to EmoteManager.getInstance and also as the last argument of
     * getCenterCroppedRoundedPhoto in getProfileBitmap.
     */
    private static final int EMOTICON_SIZE = 15;

    /**
     * Amount of summed keystroke gaps, in milliseconds, that must build up before
     * handleTypingIndicator sends another TYPING status.
     */
    private final static long LAST_TYPING_THRESHOLD_MS = 5000;
    private StorageManager mStorageManager = null;
    /**
     * Contact ids from the intent's contactId extra. When this holds any id, or the session id is
     * missing, onServiceConnected asks the service to start the conversation instead of opening it
     * from local data.
     */
    private String[] mNewParticipantList = null;
    private ConversationSimpleAdapter mConversationAdapter = null;
    private EditText mMessageBox = null;
    private ImageButton mEmoticonButton = null;
    private ImageButton mPhotoSharingButton = null;
    private Dialog mEmoticonDialog = null;
    private EmoteManager mEmoteManager = null;
    /**
     * Rows shown in the conversation list, in display order: message rows plus DATE rows added by
     * checkIMMessageTimeStamp. Each row is a string map keyed by fields such as type, rowId,
     * sendingState, contactId and messageId. The adapter holds this same list, so rows are changed
     * in place and then notifyDataSetChanged is called.
     */
    private ArrayList<HashMap<String, String>> mMessageList = null;
    /**
     * Static, so it belongs to the class rather than this instance. It holds the camera target
     * path set before the photo picker starts, and onActivityResult reads it when the result
     * carries no content uri.
     */
    private static String mCapturedImageFilePath = null;
    /**
     * Null until the intent supplies it or a start-conversation reply does; loadHistory,
     * addNewMessages and the per-session event checks all do nothing or skip while it is null.
     */
    private String mSessionId = null;
    /**
     * Last title set as non-temporary. resetHeaderTitle shows it again once a typing indicator has
     * overridden the header with a participant's name.
     */
    private String mDefaultTitle = null;
    private String mPhotoUriString = null;
    /**
     * True from commonDataInit until the session is opened. onServiceConnected opens or requests a
     * session only while it is set, so a later reconnect does not send a second start request.
     */
    private boolean mInitializingNewConversation = true;
    /**
     * Whether the session had unread messages when the screen was set up; onServiceConnected reads
     * it once to send a single read_msg usage record.
     */
    private boolean mHasUnreadMsgWhenInited = false;
    private RelativeLayout mInputBar = null;
    private ImageButton mDrawingPadButton = null;
    private ConversationRootView mRootView = null;
    private ListView mMessageListView;
    private LocationChecker mLocationChecker = null;
    private boolean mShareLocation = false;
    /**
     * Number of non-DATE rows in mMessageList. processMessageCursor raises it for each row it adds
     * and truncateMessages lowers it for each row it removes, which is how the 100-message cap is
     * measured.
     */
    private int mNumConversationMessages = 0;
    /**
     * Participants of the session keyed by contact id. The gallery adapter was built on this same
     * map, so changing it and calling notifyDataSetChanged updates the gallery.
     */
    private ArrayHash<String, Participant> mParticipantList = null;
    /**
     * Ids of shared contacts that were not in local contact data when their CONTACT message was
     * read. When adding such a contact succeeds, processSuccessAddIMContact reloads history so the
     * card can pick up the stored photo, then removes the id.
     */
    private HashMap<String, Boolean> contactShare = new HashMap<String, Boolean>();

    /**
     * Time of the last keystroke and the total of the gaps between keystrokes since the last
     * TYPING status was sent; both are used only by handleTypingIndicator.
     */
    private long mLastTypingTime = 0;
    private long mTypingTimeAccumulator = 0;
    /**
     * Created on the first typing event and replaced when enqueue reports that the existing thread
     * has finished.
     */
    private TypingIndicatorThread mTypingIndicatorThread = null;

    /**
     * Post time of the previous message seen by checkIMMessageTimeStamp; null means the next
     * message starts a new date row. initMessageData resets it.
     */
    private Time mLastMessagePostTime = null;
    /**
     * Reused for every message's post time in checkIMMessageTimeStamp, compared against
     * mLastMessagePostTime.
     */
    private Time mTempTime = new Time(Time.getCurrentTimezone());
    private String mUserDisplayName = "";
    /**
     * Id and post date of the newest message seen, used as the read marker sent to the service;
     * the date stays -1 while no marker is known.
     */
    private String mLastReadMessageId = null;
    private long mLastReadMessagePostDate = -1;
    /**
     * True when the gallery shows more than one participant. It selects throttled read receipts,
     * stops typing status in both directions and sets the conversationMode sent with outgoing
     * messages.
     */
    private boolean mIsGroupChat = false;
    /**
     * Contact id of the only gallery participant while the chat is one-to-one; cleared by
     * updateConversationMode when the gallery has no participant.
     */
    private String mLastOneToOneParticipant = null;

    private ViewGroup mConversationFrameContainer = null;
    private LinearLayout mMenuViewContainer = null;
    private MenuGrid mMenuViewOptions = null;
    /**
     * True while the menu slide runs; handleToggleMenu ignores calls until onAnimationEnd clears
     * it.
     */
    boolean mInAnimation = false;
    private LayoutInflater mLayoutInflater;
    /**
     * Orientation last applied to the gallery and menu; onConfigurationChanged reconfigures only
     * when the new orientation differs.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;
    private HorizontalListView mParticipantsGallery;
    private ConversationParticipantGalleryAdapter mParticipantGalleryAdapter = null;
    /**
     * Width over height of the add-participant frame drawable, decoded once per process because
     * the field is static; -1 means not decoded yet.
     */
    private static float sPARTICIPANT_GALLERY_ITEM_WH_RATIO = -1;
    /**
     * Zero until initDisplayDimensionsRatio first runs; after that it is always at least 1.
     */
    private float mDisplayDimensionsRatio = 0;
    /**
     * Batches read receipts in group chats. A new one is made in every commonDataInit;
     * updateConversationMode starts or stops it and onPause stops it.
     */
    private ReadMessagesThrottle mReadMessagesThrottle = null;
    /**
     * Whether the menu instead of the chat is shown when the screen is set up. commonDataInit sets
     * it false, and initMenu clears it after use.
     */
    private boolean mInitMenuVisible = false;
    /**
     * Highest database row id already in mMessageList. addNewMessages asks only for rows after it,
     * and loadHistory resets it to -1 to read the whole session.
     */
    private long mLastMessageRowId = -1;

    /**
     * True only while the list is flinging. Static, so it is one flag for the class, exposed
     * through getScrollState.
     */
    private static boolean mBusy = false;
    /**
     * Bitmap cache built with 15 and shared with the adapter. List rows moved to the scrap heap
     * give up their references in removeBitmapReference, and onDestroy force-recycles everything
     * left.
     */
    private final  BitmapCache mSharedPhotoCache = new BitmapCache(15);
    private Button mSendButton;
    /**
     * Players for the send and receive sounds, created in initMediaPlayers and released in
     * onDestroy. The matching flags start true; the play methods reset and prepare a player only
     * when its flag is false.
     */
    private MediaPlayer mOnSendPlayer;
    private boolean mSentPlayerFirst;
    private boolean mReceivedPlayerFirst;
    private MediaPlayer mOnReceivePlayer;
    /**
     * Static copy of the session photo uri set by startConversation, exposed through
     * getprofileUri.
     */
    private static URI mProfilePhotoUri = null;
    private View mTopLevelRootView;
    protected StickerManager mStickerManager = null;

    /**
     * Its ordinal is sent as the conversationMode int in outgoing bundles. This class sends only
     * ONE_TO_ONE and GROUP, and compares MSG_PARTICIPANT_PRESENCE events against
     * UPDATED_TO_ONE_TO_ONE.
     */
    public static enum ConversationMode
    {
        NO_UPDATE, ONE_TO_ONE, UPDATED_TO_ONE_TO_ONE, GROUP, UPDATED_TO_GROUP
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Both collections are created before the adapters below, which are handed these same
        // instances and read them directly.
        mMessageList = new ArrayList<HashMap<String, String>>();
        mParticipantList = new ArrayHash<String, Participant>();

        setContentView(R.layout.conversation_screen);
        
        initGlobalLayoutListener();

        mConversationFrameContainer = (ViewGroup) findViewById(R.id.conversationFrameContainer);
        mConversationFrameContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

        mMenuViewContainer = (LinearLayout) mConversationFrameContainer.findViewById(R.id.conversationMenuViewContainer);
        enforceMenuBackgroundTileMode();

        mRootView = (ConversationRootView) mConversationFrameContainer.findViewById(R.id.conversationRoot);
        
        // Treats a size change with the same width and a smaller height as the soft keyboard
        // opening: the list scrolls to the last message and the fun drawer closes. Any other
        // change, such as rotation or the height growing back, marks the keyboard closed. E.g.
        // 480x800 to 480x500 counts as open, while 480x800 to 800x480 does not.
        mRootView.setViewSizeChangeListener(new IViewSizeChangedListener() {

            @Override
            public void viewSizeChanged(View view, int w, int h, int oldw, int oldh) {
                if (view == mRootView) {
                    
                    if ((oldw == w) && (h < oldh)) {
                        mKeyboardOpen = true;
                        scrollToBottom();
                        hideFunDrawer();
                    } else {
                        mKeyboardOpen = false;
                    }
                }
                return;
            }
        });

        // Storage watching starts here and stops in onDestroy.
        mStorageManager = StorageManager.getInstance(this);
        mStorageManager.startWatchingStorage();

        // The adapter gets the same mMessageList that processMessageCursor fills, the shared photo
        // cache, and the helper's handler.
        mConversationAdapter = new ConversationSimpleAdapter(this, mSharedPhotoCache, mBaseActivityHelper.getHandler(), mMessageList, R.layout.emptylinearlayout);
        // Taps on a row's sending-status view go to handleSendingStatusViewClick, which only
        // reacts for rows in the FAILED state.
        mConversationAdapter.setSendingStatusViewOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                handleSendingStatusViewClick(view);
            }
        });

        mMessageListView = (ListView) mRootView.findViewById(android.R.id.list);
        if (mMessageListView != null)
            mMessageListView.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view)
                {
                    removeBitmapReference(view);
                }
            });
        mLayoutInflater = airGAndroidOS.getLayoutInflater(this);

        mParticipantsGallery = ((HorizontalListView) mMenuViewContainer.findViewById(R.id.conversationParticipantGallery));

        // The decode runs only for the first activity in the process; later instances reuse the
        // static value.
        if (sPARTICIPANT_GALLERY_ITEM_WH_RATIO < 0) {
            sPARTICIPANT_GALLERY_ITEM_WH_RATIO = airGImage.decodeBitmapWidthHeightRatio(getResources(), R.drawable.profile_frame_add_small);
        }
        
        final airGConstant.ScreenShapeType screenShape = AppHelper.getScreenShape(this);
        // The first measurement uses the full ratio; initMenu later divides it by the adapter's
        // row count for the current orientation.
        mParticipantsGallery.setMeasurementConfiguration(sPARTICIPANT_GALLERY_ITEM_WH_RATIO, screenShape);

        mParticipantGalleryAdapter = new ConversationParticipantGalleryAdapter(this, mParticipantList);
        mParticipantsGallery.setAdapter(mParticipantGalleryAdapter);

        mInputBar = (RelativeLayout) findViewById(R.id.conversationInputBar);
        ListView thisListView = getListView();
        // This activity is the scroll listener, so the list's scroll state drives mBusy and
        // adapter refreshes in onScrollStateChanged.
        thisListView.setOnScrollListener(this);
        setListAdapter(this.mConversationAdapter);

        initInputBar();

        initFunDrawer();

        initPhotoSharingButton();
        initSendButton();

        initMenuOptions();
        
        // Runs after every view and adapter exists, because it clears the lists and adapter, shows
        // the loading dialog and calls initMenu, which configures the gallery.
        commonDataInit();
        
        // Gallery items carry a ParticipantViewTag with the contact id; null views and other tags
        // are ignored.
        mParticipantsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View participantView, int position, long arg3)
            {
                if (participantView != null) {
                    final Object tag = participantView.getTag(); 
                    if (tag instanceof ParticipantViewTag) {
                        handleGalleryParticipantClicked(((ParticipantViewTag)tag).mContactId);
                    }
                }
            }

        });

        initMediaPlayers();
    }

    /**
     * Registers this activity for global layout callbacks on the frame container; a missing
     * container means no registration.
     */
    private void initGlobalLayoutListener() {
        mTopLevelRootView = findViewById(R.id.conversationFrameContainer);
        if (mTopLevelRootView != null) {
            mTopLevelRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }
    
    @Override
    public void onGlobalLayout() {
        int activityHeight = mTopLevelRootView.getRootView().getHeight();
        int rootViewHeight = mTopLevelRootView.getHeight();

        if (Math.abs(activityHeight - rootViewHeight) < (int) (activityHeight * 0.20f)) {
            // height difference below 20%: nothing to do
        }
    }

    /**
     * MediaPlayer.create returns a player that is already prepared, or null when creation fails.
     * The flags mark both players as not yet played.
     */
    private void initMediaPlayers()
    {
        mOnSendPlayer = MediaPlayer.create(Conversation.this, R.raw.send);
        mSentPlayerFirst = true;
        mOnReceivePlayer = MediaPlayer.create(Conversation.this, R.raw.receive);
        mReceivedPlayerFirst = true;
    }

    /**
     * Resets per-session state from the current intent. onCreate calls it and onNewIntent calls it
     * again after setIntent, so anything kept from a previous intent must be cleared or
     * overwritten here.
     */
    private void commonDataInit()
    {
        mInitializingNewConversation = true;

        Bundle data = getIntent().getExtras();
        // sessionId is absent when a new chat is being started; contactId then lists the invited
        // contacts.
        mSessionId = data.getString("sessionId");
        mLastMessageRowId = -1;
        mNewParticipantList = data.getStringArray("contactId");

        if (mSessionId != null) {
            // The unread count is taken now, before loading history marks messages read, so
            // onServiceConnected can tell whether this opening read anything new.
            int unreadNum = IMMessagesDataHelper.getInstance(getApplicationContext()).getUnreadMessagesNum(mSessionId, 0);
            mHasUnreadMsgWhenInited = (unreadNum > 0);
        }

        // Matters when onNewIntent switches sessions: the previous session's participants and rows
        // must not stay on screen under the new one.
        mParticipantList.clear();
        mMessageList.clear();
        
        
        mConversationAdapter.resetAdapter();
        mUserDisplayName = "";

        mPhotoUriString = SessionPreferences.getUserProfilePhotoUri(this);

        // The same code BG_APP_MSG_START_CONVERSATION keys this dialog and the start-conversation
        // request. It is hidden in onServiceConnected or in the BG_APP_MSG_START_CONVERSATION
        // reply in handleIncomingMessage.
        mBaseActivityHelper.showProgressDialog(R.string.loading_conversation, GlobalMessage.BG_APP_MSG_START_CONVERSATION);

        mIsGroupChat = false;
        mInitMenuVisible = false;
        // A new throttle for each session, driven by the shared handler; updateConversationMode
        // starts it only for group chats.
        mReadMessagesThrottle = new ReadMessagesThrottle(mBaseActivityHelper.getHandler());
        initMenu();

        Intent thisIntent = getIntent();
        if (AppHelper.needHandleNotification(this, thisIntent)){
            AppHelper.handleStartConversationResult(this, thisIntent);
        }
    }

    /**
     * Refreshes the read marker and photo state before super.onResume, then gives focus to
     * whichever of menu or chat is visible and, when the session is known, rebuilds the whole
     * history from local data.
     */
    @Override
    protected void onResume()
    {
        mLastReadMessageId = IMMessagesDataHelper.getInstance(this).getLastMsgIDForSession(mSessionId);
        mConversationAdapter.resetPhotoHash();
        resetHeaderStatusIcon();
        super.onResume();

        if (mMenuViewContainer.getVisibility() == View.VISIBLE) {
            initMenuViewVisible();
        } else {
            initConversationViewVisible();
        }
        if (mSessionId != null) {
            loadHistory();
        }
        
        // AppRater is asked to count a launch only when its dialog is not already showing.
        if (!AppRater.isShowing()) AppRater.app_launched(this);

    }

    /**
     * Besides clearing the notification filter, it hides the keyboard, stops location updates,
     * drops any pending location share, closes the emoticon dialog and stops the read throttle.
     * With mShareLocation cleared, a location result that arrives later is ignored by
     * handleIncomingMessage.
     */
    @Override
    protected void onPause()
    {
        // Sends message MAIN_MSG_SET_NOTIFICATION_FILTER with no session id;
        // updateNotificationFilter sends the same code with the current session id.
        AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.MAIN_MSG_SET_NOTIFICATION_FILTER, null);
        airGView.hideSoftKeyboard(mMessageBox, this);
        if (mLocationChecker != null) {
            mLocationChecker.unregisterLocationListener();
        }
        if (mShareLocation) {
            mShareLocation = false;
        }

        if (mEmoticonDialog != null && mEmoticonDialog.isShowing()) {
            mEmoticonDialog.dismiss();
        }
        // The throttle is created in commonDataInit during onCreate, so it exists by the time
        // onPause runs.
        mReadMessagesThrottle.stop();
        super.onPause();
    }

    /**
     * Releases what this screen owns: storage watching, location updates, the gallery's and the
     * participants' bitmaps, the shared photo cache and both players. Each participant's bitmap is
     * recycled and then set to null on the participant.
     */
    @Override
    protected void onDestroy() {
        mStorageManager.stopWatchingStorage();
        if (mLocationChecker != null) {
            mLocationChecker.unregisterLocationListener();
        }
        if (mShareLocation) {
            mShareLocation = false;
        }

        mParticipantGalleryAdapter.recycleProfilePhotos();

        Collection<Participant> participants = mParticipantList.values();
        for (Participant particiaptn : participants) {
            airGImage.recycleBitmap(particiaptn.getBitmap());
            particiaptn.setBitmap(null);
        }

        
        mSharedPhotoCache.forceRecycleAll();
        if (mOnSendPlayer != null) {
            mOnSendPlayer.release();
        }
        if (mOnReceivePlayer != null) {
            mOnReceivePlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Reuses this instance for another session. setIntent comes first so commonDataInit reads the
     * new extras; the notification filter then gets the new session id, which may still be null,
     * and the title is blanked until the session opens.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        setIntent(intent);
        commonDataInit();
        updateNotificationFilter();
        mBaseActivityHelper.setHeaderTitleText("");
    }

    /**
     * Handles two request codes. A contact profile that ended in a block finishes this screen when
     * the session no longer exists. A photo pick or capture that succeeded hands the result to
     * SendPhotoMessageTask so decoding and saving run off the UI thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (requestCode == R.integer.request_view_contact_profile
                && resultCode == R.integer.result_blocked_user)
        {
            if (!IMSessionsDataHelper.getInstance(this).doesSessionExist(mSessionId)) {
                finish();
            }
        }
        else if (requestCode == R.integer.request_select_or_take_image)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // A returned uri wins over the camera file: clearing mCapturedImageFilePath makes
                // the task use the uri. With no uri the task falls back to the path set in
                // handleSharePhotoButtonClick.
                Uri uri = (resultIntent == null) ? null : resultIntent.getData();
                if (uri != null)
                    mCapturedImageFilePath = null;

                SendPhotoMessageTask sendPhotoMessageTask = new SendPhotoMessageTask(uri, mCapturedImageFilePath);
                sendPhotoMessageTask.execute((URL[]) null);
            }
            else
            {
                // A cancelled pick forgets the camera target path.
                mCapturedImageFilePath = null;
            }
        }
    }

    /**
     * Called when a remote image has been stored locally; it is shared like any file, with an
     * error toast if the file is missing.
     */
    @Override
    public void onImageReady(String path) {
        sharePhoto(path, true);
    }

    @Override
    public void onDownloadFailed() {
        Toast.makeText(this, R.string.cant_save_to_share, Toast.LENGTH_LONG).show();        
    }

    /**
     * After a data sync only rows newer than mLastMessageRowId are appended, and only when a
     * session is known.
     */
    @Override
    public void onDataSyncDoneMessage(Bundle messageData)
    {
        if (mSessionId != null) {
            addNewMessages();
        }
    }

    /**
     * Runs on every connection the base class reports. The session is opened only while
     * mInitializingNewConversation is set, but the notification filter is sent on every successful
     * connection. Returns false and does nothing when the base class fails to connect.
     */
    @Override
    public boolean onServiceConnected(ComponentName name, IBinder service, boolean registerMessenger)
    {
        boolean connected = false;
        if (super.onServiceConnected(name, service, registerMessenger))
        {
            if (mInitializingNewConversation)
            {
                // An existing session with no new participants opens straight from local data.
                // Otherwise the request goes out as message BG_APP_MSG_START_CONVERSATION, and the
                // reply is handled in case BG_APP_MSG_START_CONVERSATION of handleIncomingMessage.
                if (mSessionId != null && (mNewParticipantList == null || mNewParticipantList.length == 0))
                {
                    mInitializingNewConversation = false;
                    mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_START_CONVERSATION);

                    // log read usage
                    if (mHasUnreadMsgWhenInited) {
                        // The flag is cleared before sending, so later reconnects do not send
                        // another read_msg usage record for the same opening.
                        mHasUnreadMsgWhenInited = false;
                        Bundle data;
                        data = new Bundle();
                        data.putString("usageAction", "read_msg");

                        AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_LOW_MSG_SEND_USAGE_DATA, data);
                    }
                    // An existing session opens with its stored name and the user's profile photo
                    // uri read in commonDataInit.
                    startConversation(mSessionId, IMSessionsDataHelper.getInstance(this).getConversationName(mSessionId), mPhotoUriString);
                }
                else
                {
                    // Whatever is known goes into the request: the session id if any and the new
                    // contact ids if any.
                    Bundle data = new Bundle();
                    if (mSessionId != null) {
                        data.putString("sessionId", mSessionId);
                    }

                    if (mNewParticipantList != null) {
                        data.putStringArray("contactId", mNewParticipantList);
                    }

                    AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_START_CONVERSATION, data);
                }
            }

            updateNotificationFilter();
            connected = true;
        }

        return connected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.conversation, menu);
        return true;
    }

    /**
     * Rename from the options menu passes false, so the slide menu is not toggled after the
     * rename, unlike the same action chosen inside the menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.menuAddParticipants:
            handleInviteParticipants();
            break;
        case R.id.menuRenameChat:
            handleRenameChat(false);
            break;
        case R.id.menuDeleteChat:
            handleDeleteConversation();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }

    /**
     * Keeps mBusy true only during a fling. Reaching idle always refreshes the adapter, and a
     * touch scroll refreshes it only when it follows a fling, so the adapter redraws once the
     * fling is over.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        switch (scrollState)
        {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            mBusy = false;
            mConversationAdapter.notifyDataSetChanged();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            boolean needNotifyDataChanged = mBusy;
            mBusy = false;
            if (needNotifyDataChanged)
            {
                mConversationAdapter.notifyDataSetChanged();
            }
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            mBusy = true;
            break;
        }
    }

    /**
     * Reconfigures the gallery and menu only when the orientation really changed. The item ratio
     * is the drawable's ratio divided by the adapter's row count, e.g. 0.8 with 2 rows gives 0.4;
     * the gallery is laid out again only when setMeasurementConfiguration reports a change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (mCurrentOrientation != newConfig.orientation)
        {
            mCurrentOrientation = newConfig.orientation;
            mParticipantGalleryAdapter.adjustRowConfiguration();
            adjustMenuOptions();
            final airGConstant.ScreenShapeType screenShape = AppHelper.getScreenShape(this);
            final boolean measureConfigChanged = mParticipantsGallery.setMeasurementConfiguration(sPARTICIPANT_GALLERY_ITEM_WH_RATIO / mParticipantGalleryAdapter.getRowNum(), screenShape);
            
            if (measureConfigChanged) {
                // re-layout the gallery with the new measurements
                View galleryView = mMenuViewContainer.findViewById(R.id.conversationParticipantGallery);
                if (galleryView != null) {
                    galleryView.requestLayout();
                }
            }
        }
        super.onConfigurationChanged(newConfig);
        // Reapplied after every configuration change, not only orientation changes.
        enforceMenuBackgroundTileMode();
    }

    /**
     * Makes the menu scroll content's background repeat in both directions when it is a
     * BitmapDrawable; other drawable types are left as they are.
     */
    private void enforceMenuBackgroundTileMode()
    {
        View menuScrollContent = mMenuViewContainer.findViewById(R.id.conversationMenuScrollContent);
        Drawable menuBg = menuScrollContent.getBackground();
        if (menuBg instanceof BitmapDrawable)
        {
            ((BitmapDrawable) menuBg).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    @Override
    public void onDrawingSent(Bitmap drawing)
    {
        handleShareDrawing(drawing);
    }

    /**
     * Back closes the menu first, then the fun drawer, and only then falls through to the base
     * class. Returns true whenever this class consumed the press.
     */
    @Override
    public boolean onBackKeyPressed()
    {
        boolean handled = true;
        if (mMenuViewContainer.getVisibility() == View.VISIBLE) {
            handleToggleMenu();
        } else if (mFunDrawer.isOpen()) {
            hideFunDrawer();
        } else {
            handled = super.onBackKeyPressed();
        }
        
        return handled;
    }

    /**
     * Adds a header button that toggles the menu. updateParticipantsDataCache and the menu
     * animation later show or hide the header action items.
     */
    @Override
    public void initHeader()
    {
        super.initHeader();
        mBaseActivityHelper.addHeaderActionItem(R.drawable.selector_header_btn_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleToggleMenu();
            }}, true);
    }

    private void initInputBar()
    {
        mEmoticonButton = (ImageButton) mInputBar.findViewById(R.id.conversationEmoticonButton);
        mEmoticonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFunDrawer.isOpen()) {
                    hideFunDrawer();
                } else {
                    showFunDrawer();
                }
                // Stores whether the soft keyboard was open at the moment of the tap as a Boolean
                // tag on the button.
                mEmoticonButton.setTag(new Boolean(mRootView.isSoftKeyboardOpen()));
                return;
            }
        });

        mMessageBox = (EditText) mInputBar.findViewById(R.id.conversationMessageInput);

        // Caps the message at 500 characters.
        airGView.setEditTextMaxLength(mMessageBox, 500);

        // Key events go to handleMessageBoxEdit, which turns Enter into a send.
        mMessageBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleMessageBoxEdit(keyCode, event);
            }
        });

        mMessageBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Only insertions count as typing, and only in one-to-one chats; deletions and
                // group chats never send typing status.
                if (count > 0) {
                    if (!mIsGroupChat) {
                        handleTypingIndicator(IMTypingStatusMessage.TypingStatus.TYPING);
                    }
                }
            }
        });
    }

    private void initPhotoSharingButton()
    {
        mPhotoSharingButton = (ImageButton) mInputBar.findViewById(R.id.conversationPhotoSharingButton);
        mPhotoSharingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                handleSharePhotoButtonClick();
            }
        });
    }

    private void initSendButton()
    {
        mSendButton = (Button) mInputBar.findViewById(R.id.btnSend);
        mSendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        });
    }

    /**
     * The adapter gets the same EmoteManager as the drawer, so received text and the drawer use
     * one emoticon set. The drawer starts hidden.
     */
    private void initFunDrawer()
    {
        mEmoteManager = EmoteManager.getInstance(this, EMOTICON_SIZE);
        mConversationAdapter.setEmoteManager(mEmoteManager);
        
        mStickerManager = StickerManager.getInstance(this);

        mFunDrawer = (FunDrawer) findViewById(R.id.funDrawer);
        mFunDrawer.init(this);
        mFunDrawer.setVisibility(View.GONE);
    }

    /**
     * Closing the drawer also clears the emoticon button's selected state so the button reflects
     * the drawer.
     */
    void hideFunDrawer()
    {
        mFunDrawer.close();
        mEmoticonButton.setSelected(false);
    }

    /**
     * Opening scrolls to the last message as well as selecting the button.
     */
    void showFunDrawer()
    {
        mFunDrawer.open();

        mEmoticonButton.setSelected(true);
        scrollToBottom();
    }

    @Override
    public EmoteManager getEmoteManager()
    {
        return mEmoteManager;
    }
    
    @Override
    public StickerManager getStickerManager() {
        return mStickerManager;
    }

    /**
     * Sends a DEL key-down to the message box, so the drawer's delete behaves like the keyboard's
     * and removes the character or selection before the cursor.
     */
    @Override
    public void backSpace()
    {
        KeyEvent backEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        mMessageBox.dispatchKeyEvent(backEvent);
    }

    @Override
    public void dismissKeyboard()
    {
        InputMethodManager inputMethodManager = airGAndroidOS.getInputMethodManager(this);
        inputMethodManager.hideSoftInputFromWindow(mMessageBox.getWindowToken(), 0);
    }

    /**
     * Replaces the current selection with the emoticon text. min and max cover a selection made
     * right to left, and with no selection start equals end, so the text is inserted at the
     * cursor. E.g. a selection from 5 back to 2 replaces characters 2 to 5.
     */
    @Override
    public void handleEmoticon(String literal) {
        int start = mMessageBox.getSelectionStart();
        int end = mMessageBox.getSelectionEnd();
        mMessageBox.getText().replace(Math.min(start, end), Math.max(start, end), literal, 0, literal.length());
    }

    /**
     * Closes the drawer, sends the sticker id as a STICKER message for this session and reports
     * the id through Flurry.sendSticker.
     */
    @Override
    public void handleSticker(final String id)
    {
        hideFunDrawer();
        final Bundle data = new Bundle();
        data.putString("sessionId", mSessionId);
        data.putString("type", IMMessagesDataHelper.MessageType.STICKER.toString());
        data.putString("sticker_id", id);
        sendIMMessageCommon(data);
        
        // flurry
        Flurry.sendSticker(id);
    }

    /**
     * Empties the row list and resets date tracking and the read marker, so loadHistory rebuilds
     * everything from the database.
     */
    private void initMessageData()
    {
        if (mMessageList == null) {
            mMessageList = new ArrayList<HashMap<String, String>>();
        }

        if (mMessageList.size() > 0) {
            mMessageList.clear();
        }
        mLastMessagePostTime = null;
        mLastReadMessageId = null;
        mLastReadMessagePostDate = -1;
    }

    /**
     * Stores long side over short side of the display, so the result is at least 1 in either
     * orientation. E.g. 480x800 gives 1.67, and 800x480 gives 0.6, which is inverted to 1.67.
     */
    private void initDisplayDimensionsRatio()
    {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final float displayHeight = displayMetrics.heightPixels;
        final float displayWidth = displayMetrics.widthPixels;
        float displayDimensionsRatio = displayHeight / displayWidth;

        if (displayDimensionsRatio < 1)
        {
            displayDimensionsRatio = 1.f / displayDimensionsRatio;
        }
        mDisplayDimensionsRatio = displayDimensionsRatio;
    }

    /**
     * Configures gallery rows for the current orientation, then applies menu or chat visibility.
     * mInitMenuVisible is used up here: when set it is cleared and focus stays with the menu,
     * otherwise the message box takes focus.
     */
    private void initMenu()
    {
        mCurrentOrientation = getResources().getConfiguration().orientation;

        mParticipantGalleryAdapter.adjustRowConfiguration();
        airGConstant.ScreenShapeType screenShape = AppHelper.getScreenShape(this);
        mParticipantsGallery.setMeasurementConfiguration(sPARTICIPANT_GALLERY_ITEM_WH_RATIO / mParticipantGalleryAdapter.getRowNum(), screenShape);
        initMenuVisibility();
        if (mInitMenuVisible)
        {
            mInitMenuVisible = false;
        }
        else
        {
            airGView.setFocus(mMessageBox, true);
        }
    }

    /**
     * Each option view carries one of these as its tag and handleMenuClicked switches on it.
     * initMenuOptions adds only the RENAME_CHAT and ADD_PARTTICIPANT options.
     */
    private enum MenuActionType {
        SHARE_PHOTO, SHARE_CONTACT, RENAME_CHAT, SHARE_LOCATION, ADD_PARTTICIPANT
    };

    private void initMenuViewVisible()
    {
        airGView.setFocus(mMenuViewOptions, true);
    }
    private void initConversationViewVisible()
    {
        scrollToBottom();
        airGView.setFocus(mMessageBox, true);
    }

    /**
     * Both options share one click listener; the tag set by AppHelper.createMenuOptionView tells
     * them apart.
     */
    private void initMenuOptions()
    {
        mMenuViewOptions = (MenuGrid) mMenuViewContainer.findViewById(R.id.conversationMenuOptions);

        final View.OnClickListener menuClicked = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleMenuClicked(v);
            }
        };

        mMenuViewOptions.addMenuItem(AppHelper.createMenuOptionView(mLayoutInflater, MenuActionType.RENAME_CHAT, R.string.rename_chat, R.drawable.menu_option_icon_rename,
                menuClicked));

        mMenuViewOptions.addMenuItem(AppHelper.createMenuOptionView(mLayoutInflater, MenuActionType.ADD_PARTTICIPANT, R.string.add_participant, R.drawable.menu_option_icon_add,
                menuClicked));
    }

    /**
     * Shows exactly one of chat or menu according to mInitMenuVisible, then adjusts the menu grid.
     */
    private void initMenuVisibility()
    {
        airGView.setViewVisibility(mRootView, !mInitMenuVisible);
        airGView.setViewVisibility(mMenuViewContainer, mInitMenuVisible);
        adjustMenuOptions();
    }

    /**
     * Null views are logged; tags that are not a MenuActionType are ignored.
     */
    private void handleMenuClicked(View menuView)
    {
        if (menuView == null) {
            airGLogger.w("null menu item in Conversaton.handleMenuClicked");
        } else {
            Object menuAction = menuView.getTag();
            if (menuAction instanceof MenuActionType) {
                switch ((MenuActionType)menuAction) {
                case SHARE_PHOTO:
                    handleSharePhotoButtonClick();
                    break;
                case SHARE_CONTACT:
                    handleShareContact();
                    break;
                case RENAME_CHAT:
                    handleRenameChat(true);
                    break;
                case SHARE_LOCATION:
                    handleShareLocation();
                    break;
                case ADD_PARTTICIPANT:
                    handleInviteParticipants();
                    break;
                }
            }
        }
    }

    /**
     * Enter sends on key down and is reported as handled on both down and up, so the EditText does
     * not act on Enter itself. Every other key returns false and edits as usual.
     */
    private boolean handleMessageBoxEdit(int keyCode, KeyEvent event)
    {
        boolean keyDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyDown)
        {
            if (keyCode == KeyEvent.KEYCODE_ENTER)
            {
                sendMessage();
                return true;
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_UP)
        {
            return (keyCode == KeyEvent.KEYCODE_ENTER);
        }
        return false;
    }

    /**
     * Sends only text that is non-empty after trimming; whitespace-only input is left in the box.
     * The box is cleared and URIs in the text are normalised by airGString before the request goes
     * out.
     */
    private void sendMessage()
    {
        String message = mMessageBox.getText().toString().trim();
        if (message.length() > 0) {
            mMessageBox.setText(null);

            message = airGString.normalizeURIs(message);

            Bundle data = new Bundle();
            data.putString("sessionId", mSessionId);
            data.putString("type", IMMessagesDataHelper.MessageType.TEXT.toString());
            data.putString("msg", message);
            sendIMMessageCommon(data);
        }
    }

    /**
     * mTypingTimeAccumulator sums the gaps between keystrokes and a status is sent once the sum
     * reaches 5000 ms, after which it restarts at zero. mLastTypingTime starts at 0, so the first
     * keystroke's gap is the whole clock value and sends at once. After that, keystrokes one
     * second apart send again on the fifth one.
     */
    private void handleTypingIndicator(IMTypingStatusMessage.TypingStatus typingStatus)
    {
        if (typingStatus != null)
        {
            long currentTime = System.currentTimeMillis();
            mTypingTimeAccumulator += currentTime - mLastTypingTime;
            mLastTypingTime = currentTime;

            if (mTypingTimeAccumulator >= LAST_TYPING_THRESHOLD_MS) {
                mTypingTimeAccumulator = 0;
                Bundle data = new Bundle();
                data.putString("sessionId", mSessionId);
                data.putString("type", IMMessagesDataHelper.MessageType.TYPING_STATUS.toString());
                data.putString("value", String.valueOf(typingStatus.ordinal()));
                sendIMMessageCommon(data);
            }
        }
    }

    /**
     * Reads all contacts into parallel id and name arrays, skipping rows with no id, then closes
     * the cursor and shows a list of only the filled names. contactIndex is both the write
     * position and the final count, so a list position indexes id directly. Contacts with no
     * derived name show the system unknown name.
     */
    private void handleShareContact()
    {
        final ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
        Cursor allContactsCursor = contactDataHelper.getAllContacts();
        if (allContactsCursor != null) {
            final int numContacts = allContactsCursor.getCount();
            final String[] id = new String[numContacts];
            final String[] names = new String[numContacts];

            int contactIndex = 0;
            try {
                if (allContactsCursor.moveToFirst()) {
                    int idxContactId = allContactsCursor.getColumnIndex("contactId");
                    int idxAliasName = allContactsCursor.getColumnIndex("aliasName");
                    int idxDisplayName = allContactsCursor.getColumnIndex("displayName");
                    do {
                        String contactId = allContactsCursor.getString(idxContactId);
                        if (contactId != null) {
                            String name = contactDataHelper.getDerivedName(allContactsCursor, idxAliasName, idxDisplayName);
                            if (name == null) {
                                name = airGString.getStringResource(getResources(), android.R.string.unknownName);
                            }
                            id[contactIndex] = contactId;
                            names[contactIndex] = name;
                            contactIndex++;
                        }
                    } while (allContactsCursor.moveToNext());
                }
            } finally {
                allContactsCursor.close();
            }

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The chosen contact is sent as a CONTACT message and the menu is toggled
                    // closed.
                    handleShareContactClick(id[which]);
                    handleToggleMenu();
                }

            };
            airGDialog.buildListDialog(this, airGString.getStringResource(getResources(), R.string.choose_contact_share), Arrays.copyOf(names, contactIndex), listener, true, true);
        }
    }

    /**
     * Starts a location request under a progress dialog keyed MSG_LOCATION_DATA and marks a share
     * pending. The result comes back as MSG_LOCATION_DATA in handleIncomingMessage, which sends it
     * and clears the flag. The checker is created once and reused.
     */
    private void handleShareLocation()
    {
        mBaseActivityHelper.showProgressDialog(R.string.acquiring_location, GlobalMessage.MSG_LOCATION_DATA);
        
        if (mLocationChecker == null) {
            mLocationChecker = new LocationChecker(mBaseActivityHelper.getHandler());
        }
        mLocationChecker.startLocationListener(this);
        mShareLocation = true;
        handleToggleMenu();
    }

    /**
     * With fewer than 9 active participants opens CreateConversation for this session; at 9 or
     * more shows the group-full dialog instead.
     */
    private void handleInviteParticipants()
    {
        int currentActiveParticipant = mParticipantGalleryAdapter.getActiveParticipantNum();
        
        if (currentActiveParticipant < 9) {
            Bundle data = new Bundle();
            data.putString("sessionId", mSessionId);
            BaseActivityHelper.startActivityForResult(this, CreateConversation.class, data, R.integer.request_invite_participants);
        } else {
            AppHelper.showGroupChatFullDialog(this);
        }
    }

    /**
     * Saves the drawing as a JPEG in the msg directory under a DRAWING file name and shares that
     * file. A null drawing does nothing and a failed save shows a toast.
     */
    private void handleShareDrawing(Bitmap drawing) {
        if (drawing != null) {
            String saveFilePath, saveFileDirectory, saveFileName;
            saveFileDirectory = mStorageManager.getDirectory("msg");
            saveFileName = StorageManager.getSaveMessageFileName(mSessionId, StorageSourceType.DRAWING);
            saveFilePath = AppHelper.SaveBitmapAsFile(saveFileDirectory, saveFileName, drawing, mStorageManager, Bitmap.CompressFormat.JPEG);
            if (saveFilePath == null) {
                Toast.makeText(this, airGString.getStringResource(getResources(), R.string.cant_save_to_share), Toast.LENGTH_SHORT).show();
            } else {
                sharePhoto(saveFilePath, true);
            }
        }
    }

    /**
     * Names that are empty after trimming are ignored. Otherwise a rename request goes out under
     * its own progress dialog, which the BG_APP_MSG_CHANGE_SESSION_NAME reply hides. toggleMenu is
     * true only when the rename was chosen from the slide menu.
     */
    private void handleRenameChat(final boolean toggleMenu)
    {
        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText input = (EditText)((AlertDialog)dialog).findViewById(R.id.inputDialogInputField);
                String name = airGString.trimString(input.getText().toString());
                if (name.length() > 0) {
                    mBaseActivityHelper.showProgressDialog(R.string.renaming_chat, GlobalMessage.BG_APP_MSG_CHANGE_SESSION_NAME);
                    Bundle data = new Bundle();
                    data.putString("sessionName", name);
                    data.putString("sessionId", mSessionId);
                    AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_CHANGE_SESSION_NAME, data);
                    if (toggleMenu) {
                        handleToggleMenu();
                    }
                }
            }
        };
        airGDialog.buildInputDialog(this, R.string.rename_chat, -1, -1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, MAX_RENAME_CHAT_LENGTH, R.string.done, positiveListener, true, false, true);
    }

    /**
     * Sends the shared contact's id as a CONTACT message; the conversationMode is added by
     * sendIMMessageCommon.
     */
    private void handleShareContactClick(String contactId)
    {
        Bundle data = new Bundle();
        data.putString("sessionId", mSessionId);
        data.putString("type", IMMessagesDataHelper.MessageType.CONTACT.toString());
        data.putString("sharedContactId", contactId);
        sendIMMessageCommon(data);
    }

    protected void handleGalleryParticipantClicked(String contactId)
    {
        Participant theParticipant = mParticipantList.get(contactId);
        // Only active participants respond. A known contact opens the profile, and anyone else is
        // sent a BG_APP_MSG_ADD_IM_CONTACT add-friend request under its own progress dialog.
        if (theParticipant != null && theParticipant.isActive()) {
            if (theParticipant.isContact()) {
                Bundle data = new Bundle();
                data.putString("contactId", contactId);
                data.putBoolean("participantIsContact", false);
                BaseActivityHelper.startActivityForResult(this, ContactProfile.class, data, R.integer.request_view_contact_profile);
            } else {
                Resources resources = getResources();
                // getDisplayName falls back to the system unknown name, so the dialog text and the
                // request always carry a name.
                String displayName = getDisplayName(contactId);

                mBaseActivityHelper.showProgressDialog(airGString.getStringResource(resources, R.string.adding_friend, new String[] {displayName}), GlobalMessage.BG_APP_MSG_ADD_IM_CONTACT);
                Bundle data = new Bundle();
                data.putString("contactId", contactId);
                data.putString("displayName", displayName);
                data.putBoolean("updateProfile", true);
                AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_ADD_IM_CONTACT, data);
            }
        }
    }

    /**
     * Slides the menu container over the chat. Both views are visible during the slide and the one
     * going away is hidden in onAnimationEnd. Closing moves the menu from 0 to minus the container
     * height, accelerating; opening moves it from minus the height to 0, decelerating. E.g. a 600
     * px container moves between -600 and 0 over 800 ms.
     */
    private void handleToggleMenu()
    {
        if (!mInAnimation) {
            float fromYDelta = 0;
            float toYDelta = 0;
            airGView.hideSoftKeyboard(mMessageBox, this, 0);

            Animation.AnimationListener animationListener;
            Interpolator interpolator;
            if (mMenuViewContainer.getVisibility() == View.VISIBLE) {
                airGView.setViewVisibility(mRootView, true);
                animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // When the menu has gone, header actions return and the chat scrolls to
                        // the bottom and focuses the message box.
                        airGView.setViewVisibility(mMenuViewContainer, false);
                        mBaseActivityHelper.setHeaderActionItemsVisibility(true);
                        initConversationViewVisible();
                        mInAnimation = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // NOP
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mInAnimation = true;
                    }
                };
                toYDelta = mConversationFrameContainer.getHeight() * -1;
                interpolator = new AccelerateInterpolator(MENU_VIEW_TRANSITION_INTERPOLATION_FACTOR);
            } else {
                airGView.setViewVisibility(mMenuViewContainer, true);
                adjustMenuOptions();
                animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        airGView.setViewVisibility(mRootView, false);
                        initMenuViewVisible();
                        mInAnimation = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // NOP
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        mInAnimation = true;
                        // Header actions are hidden as soon as the menu starts opening and come
                        // back only when it has finished closing.
                        mBaseActivityHelper.setHeaderActionItemsVisibility(false);
                    }
                };
                fromYDelta = mConversationFrameContainer.getHeight() * -1;
                interpolator = new DecelerateInterpolator(MENU_VIEW_TRANSITION_INTERPOLATION_FACTOR);
            }

            TranslateAnimation animation = new TranslateAnimation(0, 0, fromYDelta, toYDelta);
            animation.setInterpolator(interpolator);
            animation.setDuration(MENU_VIEW_TRANSITION_DURATION);
            animation.setAnimationListener(animationListener);
            mMenuViewContainer.startAnimation(animation);
        }
    }

    /**
     * Appends the new rows, and plays the receive sound only when the event carries a msg extra.
     */
    private void handleMessageReceived(Bundle messageData)
    {
        addNewMessages();
        if (messageData.containsKey("msg")) {
            playMessageReceivedSound();
        }
    }

    /**
     * Dispatches service replies and pushed events by message type. Returns false for unknown
     * types and for per-session events that name another session, leaving them to the caller;
     * otherwise true, including for failed replies.
     */
    @Override
    public boolean handleIncomingMessage(airGMessage message, Bundle messageData)
    {
        boolean handled = true;

        switch (message.getType()) {
        case GlobalMessage.BG_APP_MSG_START_CONVERSATION:
            if (message.isSuccess()) {
                String sessionId = messageData.getString("sessionId");
                String sessionName = messageData.getString("sessionName");
                String photoUri = messageData.getString("photoUri");
                startConversation(sessionId, sessionName, photoUri);
                // Only a successful reply ends initialisation. A failure shows a dialog whose OK
                // finishes the activity; the loading dialog is hidden in both cases.
                mInitializingNewConversation = false;

                // A successful reply can still carry the group-limit code; the conversation opens
                // and the full dialog is shown on top.
                if (message.getCode() == R.integer.message_response_code_limit_max_reached) {
                    AppHelper.showGroupChatFullDialog(this);
                }
            } else {
                processFailedStartConversation(messageData);
            }

            mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_START_CONVERSATION);
            break;

        case GlobalMessage.SEND_IM_MSG_INSTANTMESSAGE:
            if (message.isSuccess()) {
                processSentMessageResult(messageData);
            }
            break;

        case GlobalMessage.SEND_IM_MSG_RESEND_INSTANTMESSAGE:
            // A resend reply reloads the whole history instead of patching one row.
            if (message.isSuccess()) {
                loadHistory();
            }
            break;

        case GlobalMessage.BG_APP_MSG_GET_MY_PROFILE:
            if (message.isSuccess()) {
                processUserDisplayName(true);
            }
            break;
            
        case GlobalMessage.BG_APP_MSG_DELETE_IM:
            if (message.isSuccess()) {
                // A successful delete closes this screen.
                finish();
            } else{
                Toast.makeText(this, "Failed to remove the chat", Toast.LENGTH_SHORT).show();
            }
            mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_DELETE_IM);
            break;
            
        case GlobalMessage.BG_APP_MSG_ADD_IM_CONTACT:
            if (message.isSuccess()) {
                String contactId = messageData.getString("contactId");
                String displayName = messageData.getString("displayName");
                processSuccessAddIMContact(contactId, displayName);
            }
            else {
                Toast.makeText(this, R.string.cant_add_friend_retry_later, Toast.LENGTH_LONG).show();
            }
            // Runs for success and failure alike, with the reply's code.
            AppHelper.validateMaxContactsAdded(this, message.getCode());
            mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_ADD_IM_CONTACT);
            break;

        case GlobalMessage.BG_APP_MSG_CHANGE_SESSION_NAME:
            if (message.isSuccess()) {
                String sessionName = messageData.getString("sessionName");
                String sessionId = messageData.getString("sessionId");
                // Only a rename of the session on screen changes the header.
                if (mSessionId.equals(sessionId)) {
                    updateHeaderTitle(sessionName, false);
                    resetHeaderStatusIcon();
                }
            } else {
                Toast.makeText(this, "Failed to rename the chat", Toast.LENGTH_SHORT).show();
            }
            mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_CHANGE_SESSION_NAME);
            break;

        case GlobalMessage.MSG_CONTACT_PROFILE_PHOTO_READY:
            if (message.isSuccess()) {
                String contactId = messageData.getString("contactId");
                String localPhotoUri = messageData.getString("localPhotoUri");
                updateParticipantPhoto(contactId, localPhotoUri);
            }
            break;

        case GlobalMessage.MSG_CONTACT_PROFILE_UPDATED:
            if (message.isSuccess()) {
                String[] contactIds = messageData.getStringArray("contactId");
                updateParticipantProfiles(contactIds);
            }
            break;

        case GlobalMessage.MSG_RECEIVE_INSTANTMESSAGE:
            if (message.isSuccess()) {
                // Messages for another session are left to the caller.
                if (mSessionId != null
                        && mSessionId.equals(messageData.getString("sessionId")))
                {
                    handleMessageReceived(messageData);
                }
                else
                {
                    handled = false;
                }
            }
            break;

        case GlobalMessage.MSG_POST_MESSAGE_READ:
            if (message.isSuccess()) {
                String messageId = messageData.getString("messageId");
                sendMessageRead(messageId);
            }
            break;

        case GlobalMessage.MSG_RECEIVE_MESSAGE_READ:
            if (message.isSuccess()) {
                String sessionId = messageData.getString("sessionId");
                if (mSessionId != null && mSessionId.equals(sessionId)) {
                    String messageId = messageData.getString("messageId");
                    updateSentMessagesStateAsRead(messageId);
                } else {
                    handled = false;
                }
            }
            break;

        case GlobalMessage.BG_LOW_MSG_SYNC_CONTACTS:
            if (message.isSuccess()) {
                loadParticipantsData();
            }
            break;

        case GlobalMessage.MSG_PARTICIPANT_PRESENCE:
            if (message.isSuccess()) {
                String participantId = messageData.getString("contactId");
                boolean isActive = messageData.getBoolean("active");
                int conversationModeIndex = messageData.getInt("conversationMode");
                String oldLastOneToOneParticipant = mLastOneToOneParticipant;
                // update UI
                if (isActive) {
                    insertParticipantView(participantId);
                } else {
                    deleteParticipantView(participantId);
                }
                // Sends the read marker again when presence changed the chat to one-to-one and the
                // partner is the same as before. The old partner is captured before insert or
                // delete, because both refresh mLastOneToOneParticipant through
                // updateConversationMode.
                if (conversationModeIndex == ConversationMode.UPDATED_TO_ONE_TO_ONE.ordinal() && oldLastOneToOneParticipant != null && oldLastOneToOneParticipant.equals(mLastOneToOneParticipant)) {
                    sendMessageRead(mLastReadMessageId);
                }
                // The whole participant map is then rebuilt from the session store.
                loadParticipantsData();
            }
            break;

        case GlobalMessage.MSG_TYPING_INDICATOR:
            if (message.isSuccess()) {
                // Typing indicators are ignored in group chats.
                if (!mIsGroupChat) {
                    String sessionId = messageData.getString("sessionId");
                    if (mSessionId == null) {
                        // ignore - doesn't apply to us
                        break;
                    }
                    if (!mSessionId.equals(sessionId)) {
                        handled = false;
                        break;
                    }
                    String contactId = messageData.getString("contactId");
                    updateTypingIndicator(contactId);
                }
            }
            break;
        case GlobalMessage.MSG_LOCATION_DATA:
            // Location results are acted on only while a share is pending. onPause clears the flag,
            // so a result arriving after that is ignored and dialog MSG_LOCATION_DATA is left as is.
            if (mShareLocation) {
                if (message.isSuccess()) {
                    Bundle data = new Bundle();
                    data.putString("sessionId", mSessionId);
                    data.putString("type", IMMessagesDataHelper.MessageType.LOCATION.toString());
                    data.putString("longitude", messageData.getString("longitude"));
                    data.putString("latitude", messageData.getString("latitude"));
                    data.putString("value", "");
                    sendIMMessageCommon(data);
                } else {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    };
                    
                    // The generic error text is used unless the code maps to one of the three
                    // specific location errors.
                    int resId = R.string.location_error_generic; 
                    
                    switch (message.getCode()) {
                    case R.integer.message_response_code_data_unavailable:
                        resId = R.string.location_data_unavailable; break;
                    case R.integer.message_response_code_service_disabled:
                        resId = R.string.location_service_disabled; break;
                    case R.integer.message_response_code_service_unavailable:
                        resId = R.string.location_service_unavailable; break;
                    }
                    
                    airGDialog.buildDialog(this, R.string.location_error, resId, -1, listener, -1, true, false, true);
                }
                // Cleared on both success and failure, so each request yields at most one send or
                // one error dialog.
                mShareLocation = false;
                mBaseActivityHelper.hideProgressDialog(GlobalMessage.MSG_LOCATION_DATA);
            }
            break;
        case GlobalMessage.MSG_IMAGE_MESSAGE_PHOTO_READY:
            if (message.isSuccess()) {
                processImageMessagePhotoReady(messageData);
            }
            break;
        case GlobalMessage.MSG_USER_PROFILE_PHOTO_READY:
            if (message.isSuccess()) {
                mConversationAdapter.resetUserProfilePhoto();
                mConversationAdapter.notifyDataSetChanged();
            }
            break;

        case GlobalMessage.MSG_TYPING_INDICATOR_UPDATE:
            if (message.isSuccess()) {
                String contactId = messageData.getString("contactId");
                // A null contact id ends the indicator; in group chats the header is always reset
                // instead of showing a name.
                if (contactId == null || mIsGroupChat) {
                    resetHeaderTitle(); // remove '<User> is typing'
                    resetHeaderStatusIcon();
                } else {
                    String participantName = getDisplayName(contactId);
                    updateHeaderTitle(participantName, true);
                    updateHeaderStatusIcon(R.drawable.typing_indicator);
                }
            }
            break;

        case GlobalMessage.MSG_SCROLL_TO_BOTTOM:
            if (message.isSuccess()) {
                scrollToBottom();
            }
            break;

        case GlobalMessage.MSG_ADD_IM_CONTACT_VIA_PRESENCE_MSG:
            if (message.isSuccess()) {
                String contactId = messageData.getString("contactId");
                String displayName = messageData.getString("displayName");
                addContact(contactId, displayName);
            }
            break;

        default:
            handled = false;
        }

        return handled;
    }
    
    /**
     * Pushes the stored display name to the adapter only when it differs from the last one pushed.
     * startConversation passes false because loadHistory refreshes the list right after.
     */
    private void processUserDisplayName(boolean notifyDataChange) {
        String userDisplayName = SessionPreferences.getUserDisplayName(this);
        if (!mUserDisplayName.equals(userDisplayName)) {
            mUserDisplayName = userDisplayName;
            mConversationAdapter.setUserDisplayName(mUserDisplayName);
            if (notifyDataChange) {
                mConversationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens a session: records the id and photo uri, loads participants before history so group
     * mode is known before read receipts go out, reports blocked participants, and sets a title. A
     * null session name gives a temporary title derived from the participants. Throws
     * NullPointerException for a null session id.
     */
    private void startConversation(String sessionId, String sessionName, String photoUri)
    {
        if (sessionId != null)
        {
            mSessionId = sessionId;

            if (photoUri != null)
            {
                mPhotoUriString = photoUri;
                // URI.create throws IllegalArgumentException when photoUri is not a valid URI.
                mProfilePhotoUri = URI.create(photoUri);
            }

            processUserDisplayName(false);
            loadParticipantsData();
            loadHistory();
            notifyOfBlockedParticipants();
            // if we're passed in a null title get a "default" title - it can
            // change later depending on conversation data
            boolean isTempTitle = false;
            if (sessionName == null) {
                isTempTitle = true;
            }
            updateHeaderTitle(sessionName, isTempTitle);
            resetHeaderStatusIcon();
            updateNotificationFilter();
        }
        else
        {
            throw new NullPointerException("sessionId");
        }
    }

    /**
     * Sends the current session id, which may be null, as the notification filter.
     */
    private void updateNotificationFilter() {
        Bundle notificationFilterData = new Bundle();
        notificationFilterData.putString("sessionId", mSessionId);
        AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.MAIN_MSG_SET_NOTIFICATION_FILTER, notificationFilterData);
    }

    /**
     * Rebuilds the participant map from the session store. The map is cleared first, so with no
     * session or no cursor it stays empty; the cursor is closed even if the cache update throws.
     */
    private void loadParticipantsData()
    {
        mParticipantList.clear();
        if (mSessionId != null)
        {
            Cursor contacts = IMSessionsDataHelper.getInstance(this).getParticipants(mSessionId);
            if (contacts != null)
            {
                try
                {
                    updateParticipantsDataCache(contacts);
                }
                finally
                {
                    contacts.close();
                }
            }
        }
    }

    /**
     * Asks for a batch download of image messages that had no uri. Each entry is the message's
     * JSON content with its messageId added; null or empty lists send nothing.
     */
    private void postImageMessageDownload(ArrayList<String> unavailableImageMsgs)
    {
        if (unavailableImageMsgs != null && unavailableImageMsgs.size() != 0) {
            // got a few messages with missing entries, queue download
            Bundle data = new Bundle();
            data.putString("sessionId", mSessionId);
            data.putStringArrayList("value", unavailableImageMsgs);
            AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_LOW_MSG_DOWNLOAD_PHOTO_BATCH, data);
        }
    }

    /**
     * Sets the uri on every row with the matching messageId for this session, then calls
     * addNewMessages, which appends any newer rows and refreshes the adapter. Events for other
     * sessions, or missing messageId or uri, are dropped.
     */
    private void processImageMessagePhotoReady(Bundle data)
    {
        String sessionId = data.getString("sessionId");
        if (sessionId == null || !sessionId.equals(mSessionId)) {
            return;
        }
        
        String messageId = data.getString("messageId");
        String uri = data.getString("uri");

        if (messageId == null || uri == null) {
            airGLogger.w("Supplied data is invalid");
            return;
        }

        final int numMessages = mMessageList.size();
        boolean updated = false;
        for (int messageIndex = 0; messageIndex < numMessages; ++messageIndex) {
            final HashMap<String, String> currentMessage = mMessageList.get(messageIndex);
            final String currentMessageId = currentMessage.get("messageId");
            if (currentMessageId != null && currentMessageId.equals(messageId)) {
                currentMessage.put("uri", uri);
                updated = true;
            }
        }

        if (updated) {
            addNewMessages();
        }
    }

    /**
     * Shows an error dialog whose OK button finishes the activity; the data bundle is not read.
     */
    private void processFailedStartConversation(Bundle data)
    {
        airGDialog.buildDialog(this, R.string.error, R.string.cant_load_conversation_retry_later, android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, true, true, true);
    }

    /**
     * Handles one send result for this session. New rows are appended first, so the row whose
     * state changes is already in mMessageList, then the read marker moves forward if this message
     * is newer, then the state is applied. Unknown state strings are logged and ignored; PENDING
     * needs no change.
     */
    private void processSentMessageResult(Bundle messageData)
    {
        String rowId = messageData.getString("rowId");
        String messageId = messageData.getString("messageId");
        String sendingState = messageData.getString("sendingState");
        String sessionId = messageData.getString("sessionId");
        long postDate = messageData.getLong("postDate");
        int errorCode = messageData.getInt("errorCode");
        if (!airGString.isDefined(sessionId) || !sessionId.equals(mSessionId)) {
            return;
        }

        addNewMessages();

        if ("-2".equals(rowId)) {
            airGLogger.d("---processSentMessageResult rowID =" + rowId + " " + System.currentTimeMillis(), new String[] {"sendim"});
        }

        // track the most recent message id as the last read one
        if (messageId != null && postDate > mLastReadMessagePostDate) {
            mLastReadMessageId = messageId;
            mLastReadMessagePostDate = postDate;
        }

        if (sessionId != null && sessionId.equals(mSessionId))
        {
            IMMessagesDataHelper.MessageSendingState messageSendingState;
            try {
                messageSendingState = IMMessagesDataHelper.MessageSendingState.valueOf(sendingState);
            } catch (Exception ex) {
                airGLogger.e(ex.toString(), null);
                return;
            }

            switch (messageSendingState)
            {
            // NONE only plays the send sound; no row changes.
            case NONE:
                processSentMessageNone(rowId);
                break;
            case PENDING:
                // ignoring
                break;
            case SENT:
                airGLogger.v("===== Get Message Sent signal ", DebugConfig.DEBUG_TAG_COMM_SERVICE);
                processSentMessageSent(rowId, messageId);
                break;
            case FAILED:
                processSentMessageFailed(rowId, errorCode);
                break;
            default:
                airGLogger.w("Unhandled MessageSendingState: " + messageSendingState.toString(), null);
                break;
            }
        }
    }

    /**
     * A forbidden response finishes the activity without marking the row. Code 111 shows a toast
     * at the top of the screen and, having no break, continues into default, so that row is marked
     * FAILED as well.
     */
    private void processSentMessageFailed(String rowId, int errorCode)
    {
        switch (errorCode) {
            case R.integer.message_response_code_request_forbidden:
                finish();
                break;
            case 111:
                final Toast toastMsg = Toast.makeText(this, "You be spamming mofo", Toast.LENGTH_SHORT);
                toastMsg.setGravity(Gravity.TOP, 0, 0);
                toastMsg.show();
            default:
                updateMessageState(rowId, IMMessagesDataHelper.MessageSendingState.FAILED, null);
                break;
        }
    }

    /**
     * Skipped when the in-chat receive sound preference is off or the player is already playing;
     * player errors are logged, not thrown.
     */
    private void playMessageReceivedSound() {
        final boolean inChatReceiveSoundEnabled = DevicePreferences.inChatOnReceiveSoundEnabled(this);
        if (!inChatReceiveSoundEnabled) {
            airGLogger.d(false, "skipping receive sound");
            return;
        }

        
        if (!mOnReceivePlayer.isPlaying()) {
            airGLogger.d(false, "dong ding");                

            try {
                if (!mReceivedPlayerFirst) {
                    mOnReceivePlayer.reset();
                    mOnReceivePlayer.prepare();
                    mReceivedPlayerFirst = false;
                }
                
                mOnReceivePlayer.start();
            } catch (Exception e) {
                airGLogger.e(e);
            }
        }
    }

    /**
     * Unlike the receive sound, it also plays only in normal ringer mode, so silent and vibrate
     * skip it; the preference and the isPlaying check follow, and player errors are logged.
     */
    private void playMessageSentSound() {
        
        if (mOnSendPlayer != null) {
        
            final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    
            if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                airGLogger.d(false, "skipping send sound: not in normal mode");
                return;
            }
    
            final boolean inChatSendSoundEnabled = DevicePreferences.inChatOnSendSoundEnabled(this);
            if (!inChatSendSoundEnabled) {
                airGLogger.d(false, "skipping send sound");
                return;
            }
    
            airGLogger.d(false, "play send sound");
    
            if (!mOnSendPlayer.isPlaying()) {
                airGLogger.d(false, "ding dong"); 
                try {
                    if (!mSentPlayerFirst) {
                        mOnSendPlayer.reset();
                        mOnSendPlayer.prepare();
                        mSentPlayerFirst = false;
                    }
                    mOnSendPlayer.start();
                } catch (Exception e) {
                    airGLogger.e(e);
                }
            }
        }
    }

    /**
     * SENT stores the server's messageId on the row and plays the send sound.
     */
    private void processSentMessageSent(String rowId, String messageId)
    {
        updateMessageState(rowId, IMMessagesDataHelper.MessageSendingState.SENT, messageId);
        playMessageSentSound();
    }

    private void processSentMessageNone(String rowId)
    {
        playMessageSentSound();
    }

    /**
     * The status view's tag is the row's data map. Only rows in the FAILED state with a non-empty
     * rowId react; unparseable states are logged and ignored.
     */
    private void handleSendingStatusViewClick(View view)
    {
        @SuppressWarnings("unchecked")
        HashMap<String, String> viewData = (HashMap<String, String>) view.getTag();
        if (viewData != null)
        {
            String sendingState = viewData.get("sendingState");
            IMMessagesDataHelper.MessageSendingState messageSendingState = null;
            try {
                messageSendingState = IMMessagesDataHelper.MessageSendingState.valueOf(sendingState);
            } catch (Exception ex) {
                airGLogger.e(ex.toString(), null);
            }

            if (messageSendingState != null)
            {
                switch (messageSendingState)
                {
                // Tapping a failed message asks for a resend of that row id as message
                // SEND_IM_MSG_RESEND_INSTANTMESSAGE. The SEND_IM_MSG_RESEND_INSTANTMESSAGE reply
                // reloads history.
                case FAILED:
                    String rowId = viewData.get("rowId");
                    if (rowId != null && rowId.length() != 0)
                    {
                        Bundle data = new Bundle();
                        data.putString("rowId", rowId);
                        data.putString("sessionId", mSessionId);
                        data.putInt("conversationMode", (mIsGroupChat ? ConversationMode.GROUP : ConversationMode.ONE_TO_ONE).ordinal());
                        AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.SEND_IM_MSG_RESEND_INSTANTMESSAGE, data);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Passes the header's current text as the session name, with the group flag, to
     * AppHelper.deleteConversation.
     */
    private void handleDeleteConversation() {
        String sessionName = mBaseActivityHelper.getHeaderTitleText().getText().toString();
        AppHelper.deleteConversation(this, mBaseActivityHelper, mSessionId, sessionName, mIsGroupChat);
    }

    /**
     * Searches from the newest row backwards for the matching rowId and updates only that row,
     * adding messageId when one is given; the adapter is refreshed even if no row matched. A null
     * session or rowId changes nothing.
     */
    private void updateMessageState(String rowId, IMMessagesDataHelper.MessageSendingState state, String messageId)
    {
        if (mSessionId != null) {
            if (rowId != null) {
                for (int messageIndex = mMessageList.size() - 1; messageIndex >= 0; --messageIndex)
                {
                    HashMap<String, String> messageData = mMessageList.get(messageIndex);
                    if (messageData == null) {
                        airGLogger.e("updateMessageState NULL message data at " + messageIndex);
                    } else {
                        String lastMessageId = messageData.get("rowId");
                        if (rowId.equals(lastMessageId))
                        {
                            messageData.put("sendingState", state.toString());
                            if (messageId != null) {
                                messageData.put("messageId", messageId);
                            }
                            break;
                        }
                    }
                }
                mConversationAdapter.notifyDataSetChanged();
            } else {
                airGLogger.e("updateMessageState NULL rowId");
            }
        }
    }

    /**
     * Treats a read marker as covering every earlier sent message. Rows are scanned oldest first,
     * own SENT rows are collected up to and including the one with messageId, and only if that one
     * is found are all collected rows set to READ. E.g. own SENT rows A, B, C with marker B mark A
     * and B; a marker that matches no SENT row changes nothing.
     */
    private void updateSentMessagesStateAsRead(String messageId)
    {
        if (messageId != null) {
            ArrayList<HashMap<String, String>> sentMessages = new ArrayList<HashMap<String, String>>();
            final int numMessages = mMessageList.size();
            boolean found = false; 
            // own messages carry a null contact id; date entries have no contact id key
            // two passes - first collect the sent messages, then update them all
            for (int messageIndex = 0; messageIndex < numMessages; ++messageIndex) {
                final HashMap<String, String> messageData = mMessageList.get(messageIndex);
                if (messageData.containsKey("contactId")
                        && messageData.get("contactId") == null) {
                    if (messageData.containsKey("sendingState")) {
                        String sendingState = messageData.get("sendingState");
                        IMMessagesDataHelper.MessageSendingState messageSendingState;
                        try {
                            messageSendingState = IMMessagesDataHelper.MessageSendingState.valueOf(sendingState);
                        } catch (Exception ex) {
                            airGLogger.e(ex.toString(), null);
                            continue;
                        }
                        if (messageSendingState ==  IMMessagesDataHelper.MessageSendingState.SENT) {
                            sentMessages.add(messageData);
                            if (messageId.equals(messageData.get("messageId"))) {
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            
            final int numSent = sentMessages.size();
            if (found && numSent != 0) {
                for (int messageIndex = 0; messageIndex < numSent; ++messageIndex) {
                    HashMap<String, String> messageData = sentMessages.get(messageIndex);
                    messageData.put("sendingState", IMMessagesDataHelper.MessageSendingState.READ.toString());
                }
                mConversationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds mMessageList from every stored row of the session, starting again from row id -1. A
     * session with no rows makes the window always show the soft keyboard. The cursor is closed
     * here because addMessages leaves caller-supplied cursors open.
     */
    private void loadHistory()
    {
        initMessageData();
        if (mSessionId != null) {
            mLastMessageRowId = -1;
            
            Cursor messageHistory = IMMessagesDataHelper.getInstance(this).getAllMessages(mSessionId, mLastMessageRowId);

            if (messageHistory != null) {
                try {
                    int count = messageHistory.getCount();
                    // E.g. 130 stored rows pass 30 to markMessagesSentAsRead.
                    if (count > 100) {
                        // mark the messages beyond the history limit as read
                        IMMessagesDataHelper.getInstance(this).markMessagesSentAsRead(mSessionId, mLastMessageRowId, count - 100);
                    }
                    
                    mNumConversationMessages = 0;
                    addMessages(messageHistory);
                    if (count == 0) {
                        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                } finally {
                    airGCursor.CloseCursor(messageHistory);
                }
            }
        }
    }

    /**
     * Does nothing once the activity is finishing; otherwise targets the last adapter position.
     */
    private void scrollToBottom()
    {
        if (!isFinishing()) {
            scrollToItem(mConversationAdapter.getCount() - 1);
        }
    }

    /**
     * Out-of-range positions, including -1 for an empty list, are ignored. The selection is posted
     * to the list and runs 300 ms later.
     */
    private void scrollToItem(final int position) {
        if (position >= 0 && position < mConversationAdapter.getCount()) {
            
              final int delay = 300;
              mMessageListView.postDelayed(new Runnable(){
                  @Override
                  public void run()
                  {
                      mMessageListView.setSelection(position);
                  }
                  }, delay);
            
        }
    }

    /**
     * A missing contact id only shows a toast. A null display name becomes empty so the dialog
     * text and request still carry a value.
     */
    protected void addContact(String contactId, String displayName)
    {
        if (contactId == null) {
            Toast.makeText(this, "Contact data error", Toast.LENGTH_SHORT).show();
        } else {
            if (displayName == null) {
                displayName = "";
            }
            Bundle data = new Bundle();
            data.putString("contactId", contactId);
            data.putString("displayName", displayName);
            data.putBoolean("updateProfile", true);

            mBaseActivityHelper.showProgressDialog(airGString.getStringResource(getResources(), R.string.adding_x, new String[] {displayName}), GlobalMessage.BG_APP_MSG_ADD_IM_CONTACT);
            // A non-null exception from sendMessage means the request was not sent. The
            // BG_APP_MSG_ADD_IM_CONTACT dialog is closed here; otherwise the
            // BG_APP_MSG_ADD_IM_CONTACT reply closes it.
            Exception e = AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.BG_APP_MSG_ADD_IM_CONTACT, data);
            if (e != null) {
                Toast.makeText(this, R.string.cant_add_friend_retry_later, Toast.LENGTH_LONG).show();
                mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_ADD_IM_CONTACT);
            }
        }
    }

    /**
     * Passing null makes addMessages query only rows after mLastMessageRowId and close that cursor
     * itself.
     */
    private void addNewMessages()
    {
        this.addMessages(null);
    }

    /**
     * Closes the cursor only if it opened it; a cursor passed in stays with its caller, as
     * loadHistory shows.
     */
    private void addMessages(Cursor messageCursor)
    {
        boolean cursorCreatedLocally = false;
        if (messageCursor == null) {
            messageCursor = IMMessagesDataHelper.getInstance(this).getAllMessages(mSessionId, mLastMessageRowId);
            cursorCreatedLocally = true;
        }

        try {
            processMessageCursor(messageCursor);
        }
        finally {
            if (cursorCreatedLocally) {
                airGCursor.CloseCursor(messageCursor);
            }
        }
    }

    /**
     * Turns each cursor row into one or two list rows: an optional DATE row from
     * checkIMMessageTimeStamp, then a row map whose extra keys depend on the message type. On the
     * way it raises mLastMessageRowId, marks unread rows read, ends the typing indicator for the
     * sender and collects images lacking a uri. Afterwards it trims to 100 messages, updates the
     * read marker, refreshes the adapter, sends a read receipt, queues missing downloads and
     * scrolls down.
     */
    private void processMessageCursor(Cursor messageCursor) {
        if (messageCursor != null && messageCursor.moveToFirst()) {
            ArrayList<String> missingImageMessages = new ArrayList<String>();
            int idxRowId = messageCursor.getColumnIndex("rowId");
            int idxMessageId = messageCursor.getColumnIndex("messageId");
            int idxType = messageCursor.getColumnIndex("type");
            int idxPostDate = messageCursor.getColumnIndex("postDate");
            int idxContactId = messageCursor.getColumnIndex("contactId");
            int idxSendingState = messageCursor.getColumnIndex("sendingState");
            int idxRead = messageCursor.getColumnIndex("read");
            int idxContent = messageCursor.getColumnIndex("content");
            String lastReadMessageId = null;
            long lastReadMessagePostDate = -1;
            do {
                String rowIdStr = messageCursor.getString(idxRowId);
                String messageId = messageCursor.getString(idxMessageId);
                String type = messageCursor.getString(idxType);
                String postDate = messageCursor.getString(idxPostDate);
                String newContactId = messageCursor.getString(idxContactId);
                String sendingState = messageCursor.getString(idxSendingState);
                String read = messageCursor.getString(idxRead);
                String contentString = messageCursor.getString(idxContent);

                // The highest row id seen becomes the starting point for the next addNewMessages
                // query.
                long rowId = Long.parseLong(rowIdStr);
                if (mLastMessageRowId < rowId)
                {
                    mLastMessageRowId = rowId;
                }

                // The marker candidate is the newest row that has both a post date and a message
                // id.
                if (postDate != null) {
                    long postDateLong = Long.parseLong(postDate);
                    if (messageId != null && postDateLong > lastReadMessagePostDate) {
                        lastReadMessageId = messageId;
                        lastReadMessagePostDate = postDateLong;
                    }
                }

                HashMap<String, String> messageHash = new HashMap<String, String>();

                // A row from a participant who was typing ends that participant's indicator and
                // restores the header.
                if (mTypingIndicatorThread != null && mTypingIndicatorThread.dequeue(newContactId))
                {
                    resetHeaderTitle();
                    resetHeaderStatusIcon();
                }

                IMMessagesDataHelper.MessageReadState messageReadState;
                try {
                    messageReadState = IMMessagesDataHelper.MessageReadState.valueOf(read);
                } catch (Exception ex) {
                    airGLogger.e(ex.toString(), null);
                    // An unparseable read state skips the whole row, including its date row,
                    // though the row id was already counted above.
                    continue;
                }
                if (messageReadState == IMMessagesDataHelper.MessageReadState.UNREAD) {
                    IMMessagesDataHelper.getInstance(this).markMessageRead(rowIdStr);
                }

                // The date row is added before the JSON and type checks below, so it stays even
                // when the message row is then skipped.
                HashMap<String, String> dateMsgHash = checkIMMessageTimeStamp(postDate, messageHash);
                if (dateMsgHash != null)
                {
                    mMessageList.add(dateMsgHash);
                }

                JSONObject content;
                try {
                    content = new JSONObject(contentString);
                }
                catch (JSONException e) {
                    // Rows whose content is not valid JSON are skipped.
                    continue;
                }
                
                messageHash.put("type", type);
                messageHash.put("rowId", rowIdStr);
                messageHash.put("sendingState", sendingState);
                messageHash.put("postDate", postDate);
                messageHash.put("contactId", newContactId);
                messageHash.put("messageId", messageId);

                IMMessagesDataHelper.MessageType messageType;
                try {
                    messageType = IMMessagesDataHelper.MessageType.valueOf(type);
                } catch (Exception ex) {
                    airGLogger.e(ex.toString(), null);
                    continue;
                }
                switch (messageType)
                {
                case TEXT:
                    String rawText = content.optString("msg");
                    messageHash.put("content", rawText);
                    // content keeps the raw text, and msg holds the text as encoded by
                    // EmoteManager.
                    String emotedMessage = mEmoteManager.encode(rawText);
                    messageHash.put("msg", emotedMessage);
                    break;
                case IMAGE:
                    String imageUri = content.optString("uri");
                    // An image without a uri is queued with its messageId written into its content
                    // JSON, and its row gets the empty uri for now.
                    if (!airGString.isDefined(imageUri)) {
                        try {
                            content.put("messageId", messageId);
                            missingImageMessages.add(0, content.toString()); // reverse order, that's the actual messaging order
                        } catch (JSONException e) {
                            airGLogger.w(e.toString());
                        }
                    }
                    messageHash.put("uri", imageUri);
                    break;
                case CONTACT:
                    String contactId = content.optString("sharedContactId");
                    // A shared contact found locally adds its stored photo uri to the row; one not
                    // found is remembered in contactShare so adding it later reloads history.
                    final Cursor contactCursor = ContactDataHelper.getInstance(this).getContactById(contactId);
                    if (contactCursor.moveToFirst()) {
                        String photoURI = airGCursor.getStringFromCursor(contactCursor, "localPhotoUri");
                        messageHash.put("localPhotoUri", photoURI);
                    } else {
                        contactShare.put(contactId, true);
                    }
                    airGCursor.CloseCursor(contactCursor);
                    messageHash.put("sharedDisplayName", content.optString("sharedDisplayName"));
                    messageHash.put("sharedContactId", content.optString("sharedContactId"));
                    break;
                case SYSTEM:
                    String subType = content.optString("systemMsgType");
                    IMMessagesDataHelper.SystemMessageType systemMessageType = null;
                    try {
                        systemMessageType = IMMessagesDataHelper.SystemMessageType.valueOf(subType);
                    } catch (Exception ex) {
                        airGLogger.e(ex.toString(), null);
                    }
                    if (systemMessageType != null)
                    {
                        messageHash.put("systemMsgType", subType);
                        switch (systemMessageType)
                        {
                        case PRESENCE:
                            // handle presence messages
                            messageHash.put("systemMsgDisplayName", content.optString("systemMsgDisplayName"));
                            // Flags that are absent or JSON null are left out of the row instead
                            // of being stored as text.
                            if (!content.isNull("systemMsgIsContact")) {
                                messageHash.put("systemMsgIsContact", content.optString("systemMsgIsContact"));
                            }
                            if (!content.isNull("systemMsgHasJoined")) {
                                messageHash.put("systemMsgHasJoined", content.optString("systemMsgHasJoined"));
                            }
                            break;
                        case GENERIC:
                            messageHash.put("systemMsgMsg", content.optString("systemMsgMsg"));
                            break;
                        default:
                            airGLogger.w("Unhandled SystemMessageType: " + systemMessageType.toString(), null);
                            // System rows with any other subtype, or a subtype that does not
                            // parse, are dropped.
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                    break;
                case LOCATION:
                    String longitude = content.optString("longitude");
                    String latitude = content.optString("latitude");
                    // add longitude & latitude to the content hash
                    messageHash.put("longitude", longitude);
                    messageHash.put("latitude", latitude);
                    break;
                case UNSUPPORTED:
                    messageHash.put("unsupportedMsg", content.optString("unsupportedMsg"));
                    break;
                case STICKER:
                    String stickerId = content.optString("sticker_id");
                    messageHash.put("sticker_id", stickerId);
                    break;
                default:
                    airGLogger.w("Unhandled MessageType: " + messageType.toString(), null);
                    continue;
                }

                // Only rows that reach this point count toward mNumConversationMessages; DATE rows
                // never do.
                mMessageList.add(messageHash);
                ++mNumConversationMessages;
            }
            while (messageCursor.moveToNext());

            // E.g. 104 counted messages give overFull 4, so truncateMessages removes the 4 oldest
            // non-DATE rows.
            final int overFull = mNumConversationMessages - 100;
            if (overFull > 0) {
                // over the history limit, drop the oldest messages
                truncateMessages(overFull);
            }

            // Any id found in this batch replaces the stored marker, without comparing against it;
            // a batch with no ids leaves the marker unchanged.
            if (lastReadMessageId != null) {
                mLastReadMessageId = lastReadMessageId;
                mLastReadMessagePostDate = lastReadMessagePostDate;
            }

            mConversationAdapter.notifyDataSetChanged();

            if (mIsGroupChat) {
                // Group chats hand the receipt to the throttle; one-to-one chats send it at once.
                // A null marker sends nothing.
                mReadMessagesThrottle.postMessageRead(mLastReadMessageId);
            } else {
                sendMessageRead(mLastReadMessageId);
            }
            if (missingImageMessages.size() > 0){
                postImageMessageDownload(missingImageMessages);
            }

            scrollToBottom();
        }
        else
        {
            mConversationAdapter.notifyDataSetChanged();
        }
    }

    /*
     * remove the oldest messages beyond the history limit
     */
    private void truncateMessages(int overFull)
    {
        if (overFull > 0) {
            int numMessages = mMessageList.size();
            ArrayList<String> truncatedImagesList = new ArrayList<String>();

            // first pass - drop the oldest messages
            {
                // The first pass always reads at topMessageIndex: a removal shifts the next row
                // into that slot, and only a kept DATE row moves the index forward.
                int topMessageIndex = 0;
                for (int messageIndex = 0; messageIndex < numMessages && overFull > 0; ++messageIndex) {
                    final HashMap<String, String> msgData = mMessageList.get(topMessageIndex);
                    boolean truncate = false;

                    if (msgData == null) {
                        airGLogger.e("Truncating NULL message", null);
                        truncate = true;
                    } else {
                        String typeName = msgData.get("type");
                        IMMessagesDataHelper.MessageType messageType;
                        try
                        {
                            messageType = IMMessagesDataHelper.MessageType.valueOf(typeName);
                            // keep date entries
                            if (messageType != IMMessagesDataHelper.MessageType.DATE) {
                                truncate = true;

                                if (messageType == IMMessagesDataHelper.MessageType.IMAGE) {
                                    String imageUri = msgData.get("uri");
                                    if (imageUri != null) {
                                        truncatedImagesList.add(imageUri);
                                    }
                                }
                            }
                            else
                            {
                                topMessageIndex++;
                            }
                        }
                        catch (Exception ex)
                        {
                            airGLogger.e(ex.toString(), null);
                            truncate = true;
                        }
                    }

                    if (truncate) {
                        mMessageList.remove(topMessageIndex);
                        --overFull;
                        --mNumConversationMessages;
                    }
                }
            }

            // remove dates at the top that have no matching messages after them
            {
                // Finds the last DATE row in the leading run of DATE rows; if the list starts with
                // a non-DATE row the index stays -1 and only an error is logged.
                int lastDateToKeepIndex = -1;
                numMessages = mMessageList.size();
                for (int messageIndex = 0; messageIndex < numMessages; ++messageIndex) {
                    String typeName = mMessageList.get(messageIndex).get("type");
                    IMMessagesDataHelper.MessageType messageType;
                    try
                    {
                        messageType = IMMessagesDataHelper.MessageType.valueOf(typeName);
                        if (messageType != IMMessagesDataHelper.MessageType.DATE) {
                            break;
                        }
                        lastDateToKeepIndex = messageIndex;
                    }
                    catch (Exception ex)
                    {
                        airGLogger.e(ex.toString(), null);
                    }
                }

                if (lastDateToKeepIndex == -1) {
                    airGLogger.e("lastDateToKeepIndex should not be -1", null);
                } else {
                    // remove all DATE entries prior to the last one
                    int numToRemove = lastDateToKeepIndex;
                    for (int messageIndex = 0; messageIndex < numToRemove; ++messageIndex) {
                        mMessageList.remove(0);
                    }
                }
            }
        }
    }

    /**
     * Returns a new DATE row when this message falls on another calendar day than the previous
     * one, in the current timezone, or is the first since initMessageData; otherwise null. It also
     * writes the message's HH:MM time into msgData. A message not later than the previous one
     * never starts a date row but still becomes the new previous time. E.g. 23:50 on the 3rd then
     * 00:05 on the 4th gives a DATE row with the second postDate.
     */
    private HashMap<String, String> checkIMMessageTimeStamp(String messagePostDate, HashMap<String, String> msgData)
    {
        HashMap<String, String> timeStampMsgData = null;

        if (messagePostDate != null) {
            Long postTime = Long.parseLong(messagePostDate);
            mTempTime.set(postTime);

            boolean addDateStamp = false;

            if (mLastMessagePostTime == null)
            {
                mLastMessagePostTime = new Time(Time.getCurrentTimezone());
                addDateStamp = true;
            }
            else if (mLastMessagePostTime.before(mTempTime))
            {
                if (mLastMessagePostTime.year != mTempTime.year || mLastMessagePostTime.month != mTempTime.month || mLastMessagePostTime.monthDay != mTempTime.monthDay)
                {
                    addDateStamp = true;
                }
            }
            mLastMessagePostTime.set(postTime);

            if (msgData != null) {
                String currentPostTimeStr = mLastMessagePostTime.format("%H:%M");
                msgData.put(MESSAGE_TIME_STAMP, currentPostTimeStr);
            }

            if (addDateStamp)
            {
                timeStampMsgData = new HashMap<String, String>();
                timeStampMsgData.put("type", IMMessagesDataHelper.MessageType.DATE.toString());
                timeStampMsgData.put("postDate", messagePostDate);
            }
        }

        return timeStampMsgData;
    }

    private void addBlockedMessage(String participantId) {
    }
    /**
     * Marks each blocked participant not yet notified as notified, in memory only, and passes its
     * id to addBlockedMessage.
     */
    private void notifyOfBlockedParticipants() {
        if (mParticipantList != null) {
            final int numPartIds = mParticipantList.size();
            for (int partIdIndex = 0; partIdIndex < numPartIds; ++partIdIndex) {
                final Participant participant = mParticipantList.getAtIndex(partIdIndex);
                if (participant.isBlocked() && !participant.isBlockedNotified()) {
                    participant.setIsBlockedNotified(true);
                    addBlockedMessage(participant.getContactId());
                }
            }
        }
    }

    /**
     * Null ids send nothing; the log line is prefixed with the current time modulo 1,000,000 ms.
     */
    private void sendMessageRead(String messageId)
    {
        if (messageId != null) {
            Bundle data = new Bundle();
            data.putString("sessionId", mSessionId);
            data.putString("messageId", messageId);
            AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.SEND_IM_MSG_SEND_MESSAGE_READ, data);
            airGLogger.v(System.currentTimeMillis() % 1000000 + " === sendMessageRead " + messageId, new String[] {"readmsg"});
        }
    }

    /**
     * Sends an existing local file as an IMAGE message using its file: URI, through
     * AppHelper.sendIntentMessageToCommService. A null path or missing file returns false and,
     * when displayError is set, shows a toast through runOnUiThread, since SendPhotoMessageTask
     * calls this from its background thread.
     */
    private boolean sharePhoto(final String imageLibraryPath, boolean displayError) {
        boolean success = true;
        if (imageLibraryPath != null)
        {
            File file = airGFile.getFileFromPath(imageLibraryPath);
            if (file != null && file.exists()) {
                URI fileUri = file.toURI();
                Bundle data = new Bundle();
                data.putString("sessionId", mSessionId);
                data.putString("type", IMMessagesDataHelper.MessageType.IMAGE.toString());
                data.putString("uri", fileUri.toString());
                data.putInt("conversationMode", (mIsGroupChat ? ConversationMode.GROUP : ConversationMode.ONE_TO_ONE).ordinal());
                AppHelper.sendIntentMessageToCommService(this, data, GlobalMessage.SEND_IM_MSG_INSTANTMESSAGE);
            } else {
                success = false;
            }
        } else {
            success = false;
        }

        if (!success && displayError) {
            showToastOnUiThread(airGString.getStringResource(getResources(), R.string.cant_send_image));
        }

        scrollToBottom();

        return success;
    }

    /**
     * Resolves a content uri to a file path through MediaStore's DATA column, checks the file
     * extension, then scales and saves a copy in the msg directory and shares that copy. Toasts
     * report a failed save or an invalid file, and the cursor is closed in every case.
     */
    private void sharePhoto(Uri pickedImageUri)
    {
        if (pickedImageUri != null)
        {
            String[] filePathColumn =
            { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(pickedImageUri, filePathColumn, null, null, null);
            try
            {
                if (cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String selectedImagePath = cursor.getString(columnIndex);
                    final Resources resources = getResources();
                    if (AppHelper.hasValidImageFileExtension(selectedImagePath))
                    {
                        String saveFilePath, saveFileDirectory, saveFileName;
                        saveFileDirectory = StorageManager.getInstance(this).getDirectory("msg");
                        saveFileName = StorageManager.getSaveMessageFileName(mSessionId, StorageSourceType.LIBRARY);
                        saveFilePath = AppHelper
                        .scaleSavePickedImageFile(this, selectedImagePath, saveFileDirectory, saveFileName);

                        if (saveFilePath == null) {
                            showToastOnUiThread(airGString.getStringResource(resources, R.string.cant_save_to_share));
                        } else {
                            sharePhoto(saveFilePath, true);
                        }
                    }
                    else
                    {
                        showToastOnUiThread(airGString.getStringResource(resources, R.string.invalid_image_file));
                    }
                }
            }
            finally
            {
                airGCursor.CloseCursor(cursor);
            }
            scrollToBottom();
        }
    }

    /**
     * Posts the toast to the UI thread, so background callers such as SendPhotoMessageTask can
     * report errors.
     */
    private void showToastOnUiThread(final String text)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Conversation.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds conversationMode to an outgoing message bundle, creating an empty one if null, and
     * sends it as SEND_IM_MSG_INSTANTMESSAGE; returns the exception AppHelper.sendMessage reports,
     * if any.
     */
    private Exception sendIMMessageCommon(Bundle data)
    {
        if (data == null)
        {
            data = new Bundle();
        }
        data.putInt("conversationMode", (mIsGroupChat ? ConversationMode.GROUP : ConversationMode.ONE_TO_ONE).ordinal());
        return AppHelper.sendMessage(mBaseActivityHelper, GlobalMessage.SEND_IM_MSG_INSTANTMESSAGE, data);
    }

    /**
     * A null name is derived from the gallery: one participant gives that participant's name,
     * several give the group chat string, none gives the plain chat string. A non-temporary title
     * is stored in mDefaultTitle and is not shown while a live, unfinished typing thread owns the
     * header; temporary titles always show.
     */
    private void updateHeaderTitle(String sessionName, boolean isTempTitle)
    {
        final Resources resources = getResources();
        if (sessionName == null)
        {
            int numActiveParticipants = mParticipantGalleryAdapter.getCount();
            if (numActiveParticipants > 0) {
                if (numActiveParticipants == 1)
                {
                    // single, get the name
                    Participant participant = (Participant)mParticipantGalleryAdapter.getItem(0);
                    sessionName = getDisplayName(participant.getContactId());
                }
                else
                {
                    sessionName = airGString.getStringResource(resources, R.string.group_chat);
                }
            }
            else
            {
                sessionName = airGString.getStringResource(resources, R.string.chat);
            }
        }

        // sessionName is not null here
        if (!isTempTitle) {
            // save the "default" title for use if we temporarily override it
            mDefaultTitle = sessionName;
            // if we're currently showing a temp title, return
            if (mTypingIndicatorThread != null && mTypingIndicatorThread.isAlive() && !mTypingIndicatorThread.isFinished()) {
                return;
            }
        }
        mBaseActivityHelper.setHeaderTitleText(sessionName);
    }

    private void resetHeaderTitle()
    {
        updateHeaderTitle(mDefaultTitle, true);
    }

    /**
     * Shows the icon and aligns its top margin with the title's baseline. getBaseline returns -1
     * when the view has none, and then the margin is left as it was. E.g. a title at top 10 with
     * baseline 20 gives a top margin of 30.
     */
    private void updateHeaderStatusIcon(int imageResource)
    {
        mBaseActivityHelper.setHeaderStatusIconVisibility(true);
        mBaseActivityHelper.setHeaderStatusIconResource(imageResource);

        ImageView statusIconView = mBaseActivityHelper.getHeaderStatusIcon();
        RelativeLayout.LayoutParams rlparams = (android.widget.RelativeLayout.LayoutParams) statusIconView.getLayoutParams();
        TextView titleView = mBaseActivityHelper.getHeaderTitleText();
        int baseLine = titleView.getBaseline();
        if (baseLine != -1)
        {
            rlparams.topMargin = titleView.getTop() + baseLine;
        }
    }

    private void resetHeaderStatusIcon()
    {
        mBaseActivityHelper.setHeaderStatusIconVisibility(false);
    }

    /**
     * Queues a typing participant on the indicator thread when the id is known, active and not
     * blocked. A finished thread cannot take work, so it is replaced and the enqueue tried once
     * more; the thread is started only when it is neither running nor finished.
     */
    private void updateTypingIndicator(String participantId)
    {
        if (participantId != null && mParticipantList.containsKey(participantId))
        {
            Participant participant = mParticipantList.get(participantId);
            if (participant.isActive() && !participant.isBlocked()) {
                if (mTypingIndicatorThread == null) {
                    mTypingIndicatorThread = new TypingIndicatorThread(mBaseActivityHelper.getHandler());
                }

                try {
                    mTypingIndicatorThread.enqueue(participantId);
                } catch (TypingIndicatorThreadFinishedException e) {
                    mTypingIndicatorThread = new TypingIndicatorThread(mBaseActivityHelper.getHandler());
                    try {
                        mTypingIndicatorThread.enqueue(participantId);
                    } catch (Exception ex) {
                        airGLogger.e(ex.toString(), null);
                        return;
                    }
                }

                if (!mTypingIndicatorThread.isAlive() && !mTypingIndicatorThread.isFinished()) {
                    mTypingIndicatorThread.start();
                }
            }
        }
    }

    public static boolean getScrollState(){
        return mBusy;
    }
    
    public static URI getprofileUri(){
        return mProfilePhotoUri;
    }

    /**
     * Merges participant rows into mParticipantList without removing anyone; new ids are added and
     * active is only ever set to true here. Contacts found locally take their derived name, photo
     * uri and blocked flags; others are marked non-contacts and blocked only if the user blocked
     * them. Then the gallery and conversation mode refresh, and header actions show only while the
     * menu is hidden and an active non-system participant exists. An empty cursor changes nothing.
     */
    private void updateParticipantsDataCache(Cursor participants) {
        if (participants.moveToFirst()) {
            int idxContactId = participants.getColumnIndex("contactId");
            int idxDisplayName = participants.getColumnIndex("displayName");
            int idxActive = participants.getColumnIndex("active");
            do {
                String contactId = participants.getString(idxContactId);
                String displayName = participants.getString(idxDisplayName);
                String active = participants.getString(idxActive);

                Participant theParticipant;
                if (!mParticipantList.containsKey(contactId)) {
                    theParticipant = new Participant(contactId);
                    mParticipantList.put(contactId, theParticipant);
                } else {
                    theParticipant = mParticipantList.get(contactId);
                }
                if (active != null && active.equals("1")) {
                    theParticipant.setIsActive(true);
                }

                ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
                Cursor contactDetails = contactDataHelper.getContactById(contactId);
                if (contactDetails != null && contactDetails.moveToFirst()) {
                    displayName = contactDataHelper.getDerivedName(contactDetails);
                    String uri = airGCursor.getStringFromCursor(contactDetails, "localPhotoUri");
                    String blocked = airGCursor.getStringFromCursor(contactDetails, "blocked");
                    String blockedNotified = airGCursor.getStringFromCursor(contactDetails, "blockedNotified");
                    if (uri != null && uri.length() != 0) {
                        theParticipant.setPhotoUri(uri);
                    }

                    theParticipant.setIsContact(true);
                    theParticipant.setIsBlocked(blocked != null && blocked.equals("1"));
                    // A blockedNotified column of any non-null value counts as already notified.
                    theParticipant.setIsBlockedNotified(blockedNotified != null);
                } else {
                    theParticipant.setIsContact(false);
                    if (contactDataHelper.isUserBlocked(contactId)) {
                        theParticipant.setIsBlocked(true);
                    }
                }
                // A name derived from contact data replaces the name from the session row; an
                // empty result is only logged.
                theParticipant.setDisplayName(displayName);
                if (displayName == null || displayName.length() == 0) {
                    airGLogger.w("Empty display name", null);
                }
                airGCursor.CloseCursor(contactDetails);
            } while (participants.moveToNext());

            refreshParticipantGallery();
            mBaseActivityHelper.setHeaderActionItemsVisibility(mMenuViewContainer.getVisibility() != View.VISIBLE && hasValidParticipants());
        }
    }

    /**
     * Refreshes the gallery and then the mode, which depends on the gallery's item count.
     */
    private void refreshParticipantGallery()
    {
        mParticipantGalleryAdapter.notifyDataSetChanged();
        updateConversationMode();
    }

    /**
     * More than one gallery item means a group chat, which starts the read throttle from the
     * current marker. Otherwise the throttle stops and the only participant, if there is one,
     * becomes mLastOneToOneParticipant. The title is then recomputed as a temporary one from
     * mDefaultTitle.
     */
    private void updateConversationMode()
    {
        int numActiveParticipants = mParticipantGalleryAdapter.getCount();
        mIsGroupChat = (numActiveParticipants > 1);
        if (mIsGroupChat) {
            mReadMessagesThrottle.start(mLastReadMessageId);
        } else {
            mReadMessagesThrottle.stop();

            // With no gallery participants, mLastOneToOneParticipant is cleared, so case
            // MSG_PARTICIPANT_PRESENCE cannot match it.
            if (numActiveParticipants == 1) {
                Participant oneToOneParticipant = (Participant)mParticipantGalleryAdapter.getItem(0);
                mLastOneToOneParticipant = oneToOneParticipant.getContactId();
            } else {
                airGLogger.w("Invalid number of active participants: " + numActiveParticipants, null);
                mLastOneToOneParticipant = null;
            }
        }
        // refresh title if we're not already doing indicator related stuff
        resetHeaderTitle();
    }

    /**
     * After a contact was added: reloads history if that contact was waiting in contactShare,
     * merges its participant row, shows a toast with its name, and marks every PRESENCE system row
     * from that contact as a contact. Finally hides the add dialog.
     */
    private void processSuccessAddIMContact(String contactId, String displayName)
    {
        if (contactShare.containsKey(contactId)) {
            loadHistory();
            contactShare.remove(contactId);
        }

        String actualDisplayName = displayName;

        insertParticipantView(contactId);

        final Resources resources = getResources();
        Participant participant = mParticipantList.get(contactId);
        if (participant != null)
        {
            actualDisplayName = participant.getDisplayName();
        }

        if (actualDisplayName == null) {
            actualDisplayName = airGString.getStringResource(resources, android.R.string.unknownName);
        }
        Toast.makeText(this, airGString.getStringResource(resources, R.string.x_added_to_friends, new String[] {actualDisplayName}), Toast.LENGTH_SHORT).show();

        final int numMessages = mMessageList.size();
        boolean updated = false;
        for (int messageIndex = 0; messageIndex < numMessages; ++messageIndex) {
            final HashMap<String, String> messageData = mMessageList.get(messageIndex);

            String typeName = messageData.get("type");
            IMMessagesDataHelper.MessageType messageType;
            try
            {
                messageType = IMMessagesDataHelper.MessageType.valueOf(typeName);
            }
            catch (Exception ex)
            {
                airGLogger.e(ex.toString(), null);
                continue;
            }

            if (messageType == IMMessagesDataHelper.MessageType.SYSTEM) {
                String subType = messageData.get("systemMsgType");
                IMMessagesDataHelper.SystemMessageType systemMessageType = null;
                try {
                    systemMessageType = IMMessagesDataHelper.SystemMessageType.valueOf(subType);
                } catch (Exception ex) {
                    airGLogger.e(ex.toString(), null);
                }

                if (systemMessageType != null && systemMessageType == IMMessagesDataHelper.SystemMessageType.PRESENCE)
                {
                    String currentContactId = messageData.get("contactId");
                    if (contactId.equals(currentContactId)) {
                        messageData.put("systemMsgIsContact", "1");
                        updated = true;
                    }
                }
            }
        }

        if (updated) {
            mConversationAdapter.notifyDataSetChanged();
        }

        mBaseActivityHelper.hideProgressDialog(GlobalMessage.BG_APP_MSG_ADD_IM_CONTACT);
    }

    /**
     * True when at least one active participant is not a system user id.
     */
    private boolean hasValidParticipants()
    {
        final int numParticipants = mParticipantList.size();
        int validParticipantCount = 0;
        for (int participantIndex = 0; participantIndex < numParticipants; ++participantIndex) {
            final Participant participant = mParticipantList.getAtIndex(participantIndex);
            if (participant != null && participant.isActive())
            {
                final String contactId = participant.getContactId();
                if (!AppHelper.isSystemUserId(contactId))
                {
                    validParticipantCount += 1;
                }
            }
        }
        return validParticipantCount > 0;
    }

    /**
     * Does nothing while the menu is gone. The first call measures the display, and a near-square
     * display with ratio under 1.25 is configured as portrait for the gallery; later calls on such
     * a display return early. An undefined orientation returns without touching the grid.
     */
    private void adjustMenuOptions() {
        if (mMenuViewContainer.getVisibility() == View.GONE) {
            return;
        }
        if (mDisplayDimensionsRatio == 0) {
            initDisplayDimensionsRatio();
            if (mDisplayDimensionsRatio < DISPLAY_DIMENSIONS_RATIO_THRESHOLD) {
                mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
                final airGConstant.ScreenShapeType screenShape = AppHelper.getScreenShape(this);
                mParticipantGalleryAdapter.adjustRowConfiguration();
                mParticipantsGallery.setMeasurementConfiguration(sPARTICIPANT_GALLERY_ITEM_WH_RATIO / mParticipantGalleryAdapter.getRowNum(), screenShape);
            }
        } else if (mDisplayDimensionsRatio < DISPLAY_DIMENSIONS_RATIO_THRESHOLD) {
            return;
        }

        final int backgroundResourceId;
        final int numColumns;
        switch (mCurrentOrientation)
        {
        default:
            return;
        case Configuration.ORIENTATION_PORTRAIT:
            backgroundResourceId = R.drawable.menu_options_bg_1x2;
            numColumns = NUM_COLUMNS_MENU_VIEW_OPTIONS_PORTRAIT;
            break;

        case Configuration.ORIENTATION_LANDSCAPE:
            backgroundResourceId = R.drawable.menu_options_bg_1x2;
            numColumns = NUM_COLUMNS_MENU_VIEW_OPTIONS_LANDSCAPE;
            break;
        }

        mMenuViewOptions.setBackgroundResource(backgroundResourceId);
        mMenuViewOptions.setNumColumns(numColumns);
    }

    /**
     * Merges the participant's row for this session into the cache and refreshes both adapters; a
     * null id does nothing.
     */
    private void insertParticipantView(String participantId)
    {
        if (participantId != null)
        {
            Cursor participant = IMSessionsDataHelper.getInstance(this).getParticipant(mSessionId, participantId);
            try {            
                updateParticipantsDataCache(participant);
            } finally {
                participant.close();
            }

            mParticipantGalleryAdapter.notifyDataSetChanged();
            mConversationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the participant inactive in the session store and in memory. The entry stays in the
     * map; only the gallery, the mode and the list change.
     */
    private void deleteParticipantView(String participantId)
    {
        if (participantId != null) {
            IMSessionsDataHelper.getInstance(this).updateParticipantActivity(mSessionId, participantId, false);
            Participant theParticipant = mParticipantList.get(participantId);
            if (theParticipant != null) {
                theParticipant.setIsActive(false);
                refreshParticipantGallery();
                mConversationAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Returns the participant's cached bitmap, decoding it from the photo uri and caching it on
     * first use. Null ids, unknown ids, missing uris and failed decodes give null.
     */
    public Bitmap getParticipantPhoto(String contactId)
    {
        Bitmap image = null;
        if (contactId == null) {
            return image;
        } else {
            final Participant theParticipant = mParticipantList.get(contactId);
            if (theParticipant != null) {
                image = theParticipant.getBitmap();
            }
            
            if (image == null) {
                if (mParticipantList.containsKey(contactId)) {
                    String uriString = mParticipantList.get(contactId).getPhotoUri();
                    image = getProfileBitmap(uriString);
                }
                if (image != null) {
                    theParticipant.setBitmap(image);
                }
            }
        }
        
        return image;
    }

    /**
     * Stores the new uri and drops the cached bitmap so getParticipantPhoto decodes it again. The
     * gallery's photo is removed even when the id is not in the map.
     */
    private void updateParticipantPhoto(String contactId, String photoUri)
    {
        if (contactId != null) {
            if (mParticipantList.containsKey(contactId))
            {
                Participant theParticipant = mParticipantList.get(contactId);
                theParticipant.setPhotoUri(photoUri);
                theParticipant.setBitmap(null);
            }
            mParticipantGalleryAdapter.removeProfilePhoto(contactId);
            mConversationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates names of the listed contacts that are participants; names empty after trimming are
     * ignored. Views and title refresh only when some name changed, and the contacts cursor is
     * closed in every case.
     */
    private void updateParticipantProfiles(String[] contactIds)
    {
        boolean participantProfilesUpdated = false;
        if (contactIds != null) {
            final ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
            final Cursor contacts = contactDataHelper.getContactsById(contactIds);

            try {
                if (contacts.moveToFirst()) {
                    int idxContactId = contacts.getColumnIndex("contactId");
                    int idxAliasName = contacts.getColumnIndex("aliasName");
                    int idxDisplayName = contacts.getColumnIndex("displayName");
                    do {
                        String contactId = contacts.getString(idxContactId);
                        if (contactId != null) {
                            String displayName = airGString.trimString(contactDataHelper.getDerivedName(contacts, idxAliasName, idxDisplayName));
                            if (displayName != null && displayName.length() > 0) {
                                final Participant theParticipant = mParticipantList.get(contactId);
                                if (theParticipant != null) {
                                    theParticipant.setDisplayName(displayName);
                                    participantProfilesUpdated = true;
                                }
                            }
                        }
                    } while (contacts.moveToNext());
                }
            } finally {
                contacts.close();
            }
        }

        if (participantProfilesUpdated) {
            mConversationAdapter.notifyDataSetChanged();
            mParticipantGalleryAdapter.notifyDataSetChanged();
            resetHeaderTitle();
        }
    }

    public Participant getParticipant(String contactId) {
        return mParticipantList.get(contactId); 
    }

    /**
     * Falls back to the system unknown name for unknown ids or null names.
     */
    public String getDisplayName(String contactId)
    {
        Participant theParticipant = mParticipantList.get(contactId);
        String displayName;
        if (theParticipant != null)
        {
            displayName = theParticipant.getDisplayName();
            if (displayName != null)
                return displayName;
        }
        displayName = getString(android.R.string.unknownName);
        return displayName;
    }

    /**
     * Decodes a center-cropped, rounded profile bitmap from a photo URI string; null input or a
     * failed decode gives null, the latter also logged.
     */
    public Bitmap getProfileBitmap(String photoUri) {
        Bitmap image;
        if (photoUri == null) {
            image = null;
        } else {
            URI profileUri = URI.create(photoUri);
            image = airGImage.getCenterCroppedRoundedPhoto(this, profileUri, PROFILE_PHOTO_SIZE, PROFILE_PHOTO_ROUNDED_RADIUS, EMOTICON_SIZE);
            if (image == null)
                airGLogger.e("unable to generateProfileBitmap");
        }
        return image;
    }

    /**
     * Runs photo sharing off the UI thread. doInBackground shares the picked uri, or when there is
     * none saves the camera file to the gallery and shares it; onPostExecute scrolls the list on
     * the UI thread. The camera path is copied into the task when it is created.
     */
    private class SendPhotoMessageTask extends AsyncTask<URL, Integer, Long>
    {
        private Uri mImageUri;

        private String mCapturePath;

        SendPhotoMessageTask(Uri imageUri, String capturedImageFilePath)
        {
            mImageUri = imageUri;
            mCapturePath = capturedImageFilePath;
        }

        @Override
        protected void onPostExecute(Long result)
        {
            scrollToBottom();
        }

        @Override
        protected Long doInBackground(URL... urls)
        {
            try
            {
                if (mImageUri != null)
                    handleImageUriResult(mImageUri);
                else
                {

                    // The captured file is added to the gallery under the current time before it
                    // is shared.
                    AppHelper.saveToGallery(Conversation.this, mCapturePath, String.valueOf(System.currentTimeMillis()), "", false);
                    sharePhoto(mCapturePath, true);
                }
            }
            catch (Exception e)
            {
                airGLogger.e(e);
                showToastOnUiThread(airGString.getStringResource(getResources(), R.string.cant_send_image));
            }
            // The result is always -1; an exception from the share is logged and reported to the user.
            return new Long(-1);
        }

        /**
         * content uris go through MediaStore; http and https uris get a toast saying only local
         * images can be shared; anything else, including a uri with no scheme, is treated as a
         * file path string.
         */
        private void handleImageUriResult(Uri imageUri)
        {
            final String scheme = imageUri.getScheme();
            if (scheme == null) {
                // picked image without scheme; don't know what it is
                airGLogger.e("Received a relative uri for gallery pick");
            }

            if ("content".equals(scheme)) {
                sharePhoto(imageUri);
            } else if (scheme != null && scheme.toLowerCase().startsWith("http")){
                shareRemoteImage(imageUri);
            } else {
                sharePhoto(imageUri.toString(), true);
            }
        }

        /**
         * The toast is skipped when the activity is already finishing.
         */
        private void shareRemoteImage(Uri imageUri)
        {
            // remote image is not supported now
            if(!isFinishing()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Conversation.this, R.string.share_local_only, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    
    /**
     * Builds the camera target path as the msg directory, a CAMERA file name and .jpg, and keeps
     * it in mCapturedImageFilePath before the picker starts, because onActivityResult needs it
     * when the camera writes there.
     */
    private void handleSharePhotoButtonClick() {
        final String saveFileDirectory = mStorageManager.getDirectory("msg");
        final String saveFileName = StorageManager.getSaveMessageFileName(mSessionId, StorageSourceType.CAMERA);
        mCapturedImageFilePath = airGFile.normalizeDirectoryPath(saveFileDirectory) + '/' + saveFileName + ".jpg";
        airGLogger.d(mCapturedImageFilePath);
        AppHelper.startGetPhotoActivityForResult(this, R.string.share_photo_title, mCapturedImageFilePath);
    }
    
    /**
     * Releases the cache reference held by a recycled row: the uri tag names the cache entry and
     * the weak reference gives the bitmap, which may already be null. Both tags are then cleared,
     * so recycling the same view again does nothing.
     */
    private void removeBitmapReference(View listItemView) {
        if (listItemView != null) {
            String bmpUriStr = (String) listItemView.getTag(R.integer.tag_key_recyclable_bitmap_uri);
            if (bmpUriStr != null) {
                @SuppressWarnings("unchecked")
                WeakReference<Bitmap> bmpRef = (WeakReference<Bitmap>) listItemView.getTag(R.integer.tag_key_recyclable_bitmap);
                if (bmpRef != null) {
                    Bitmap bmp = bmpRef.get();
                    mSharedPhotoCache.removeReference(bmpUriStr, bmp, listItemView);
                } else {
                    airGLogger.v("eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee", new String[] {"listview"});
                    airGLogger.v("eeeeeeeee removeBmpRef bmp ref is null eeeeeeeeeeeeee" + bmpUriStr, new String[] {"listview"});
                    airGLogger.v("eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee", new String[] {"listview"});
                }
                
                // make sure we don't "re-recycle" here
                listItemView.setTag(R.integer.tag_key_recyclable_bitmap_uri, null);
                listItemView.setTag(R.integer.tag_key_recyclable_bitmap, null);
            }
        }
    }

    /**
     * Only the upgrade button may use this listener; it opens the update check, and any other view
     * throws RuntimeException.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnUpgrade) {
            airGAndroidOS.findHooktUpdate(this);
        } else {
            throw new RuntimeException("This onclick listener only for upgrade button");
        }
    }
}
