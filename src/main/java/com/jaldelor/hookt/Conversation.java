/*
 * Runs the chat screen for one messaging session. It loads the session's participants and stored
 * messages into an in-memory participant cache and a list of string maps, and a list adapter
 * renders that list. Outgoing text, image, contact, location, typing-status and read-receipt
 * messages go out as numbered requests through the activity helper. Replies and pushed events come
 * back through handleIncomingMessage, which updates the message list, participants, header title
 * and typing indicator. The conversation starts only after the service connects, either directly
 * for a stored session or through a start request whose reply calls startConversation. A
 * slide-down menu with a participant gallery takes turns with the conversation view, and the list
 * is capped at 50 messages with a date stamp at each day change.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore.MediaColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.MessageReadState;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.MessageSendingState;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.MessageType;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.SystemMessageType;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.immessage.IMTypingStatusMessage;
import com.jaldelor.hookt.preferences.DevicePreferences;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.ui.HorizontalListView;
import com.jaldelor.hookt.ui.MenuGrid;
import com.jaldelor.hookt.util.ArrayHash;
import com.jaldelor.hookt.util.BitmapCache;
import com.jaldelor.hookt.util.EmoteManager;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversation activity
 *
 */
public class Conversation extends BaseListActivity 
    implements  AbsListView.OnScrollListener, DrawingPadDialog.IDrawingPadDialogHandler, RemoteImageShareTask.IRemoteImageShareHandler {
    
    /**
     * Kind of image source passed to the storage manager when it names or saves a message image
     * file: gallery picks, camera captures and drawings each use their own constant.
     */
    public enum StorageSourceType {
        LIBRARY,
        CAMERA,
        DRAWING
    }
    
    /**
     * Travels as an ordinal in the "conversationMode" bundle entry and is compared with received
     * ordinals. Reordering these constants changes the integers that are sent and matched.
     * UPDATED_TO_ONE_TO_ONE is what triggers a repeat read receipt in the participant-change
     * handler.
     */
    public enum ConversationMode {
        NO_UPDATE,
        ONE_TO_ONE,
        UPDATED_TO_ONE_TO_ONE,
        GROUP,
        UPDATED_TO_GROUP
    }
    
    /**
     * Stored as the tag of each menu option view and switched on in handleMenuClicked. Only
     * RENAME_CHAT and ADD_PARTTICIPANT views are created by initMenuOptions, so the other cases
     * are reached only if more option views are added.
     */
    private static enum MenuActionType {
        SHARE_PHOTO,
        SHARE_CONTACT,
        RENAME_CHAT,
        SHARE_LOCATION,
        ADD_PARTTICIPANT
    }

    private static final boolean SUPER_VERBOSE = false; 
    
    /**
     * Besides emoticons, the same value sizes the shared photo cache and is passed as the last
     * argument of the rounded profile photo helper. Changing it therefore affects all three.
     */
    private static final int EMOTICON_SIZE = 15;
    /**
     * Map key under which checkIMMessageTimeStamp stores each message's post time, formatted as
     * hours and minutes, for the adapter to show.
     */
    public static final String MESSAGE_TIME_STAMP ="msgTimeStamp";
    public static final int PROFILE_PHOTO_SIZE = 40;
    public static final float PROFILE_PHOTO_ROUNDED_RADIUS = 5;
    
    /**
     * Character limit given to the rename input dialog built in handleRenameChat.
     */
    private static final int MAX_RENAME_CHAT_LENGTH = 24; 
    /**
     * Slide duration of the menu in milliseconds. The factor below shapes both curves:
     * decelerating when the menu opens and accelerating when it closes.
     */
    private static final int MENU_VIEW_TRANSITION_DURATION = 800;
    private static final float MENU_VIEW_TRANSITION_INTERPOLATION_FACTOR = 2.0f;
    /**
     * Compared with the long-to-short display ratio. At or above it (800x480 gives about 1.67),
     * adjustMenuOptions sets the grid columns and background. Below it (1024x900 gives about
     * 1.14), only the first pass adjusts the grid, treating the display as portrait.
     */
    private static final float DISPLAY_DIMENSIONS_RATIO_THRESHOLD = 1.25f;
    private static final int NUM_COLUMNS_MENU_VIEW_OPTIONS_LANDSCAPE = 2;
    private static final int NUM_COLUMNS_MENU_VIEW_OPTIONS_PORTRAIT = 2;    
    /**
     * Percentages of display width and height. onCreate takes the smaller of the two results as
     * the dialog size limit.
     */
    private static final int MAX_DIALOG_WIDTH_PERCENT = 80;
    private static final int MAX_DIALOG_HEIGHT_PERCENT = 80;
    /**
     * Milliseconds of typing time that must accumulate before handleTypingIndicator sends another
     * typing-status message.
     */
    private static final long LAST_TYPING_THRESHOLD = 4500;

    /** MediaPlayer for onSend Sound */ 
    private MediaPlayer mOnSendPlayer;
    
    /** MediaPlayer for onReceive Sound */
    private MediaPlayer mOnReceivePlayer;
    
    /** flag to know whether this is a media player that is playing for the first time */ 
    private boolean mSentPlayerFirst;
    
    /**
     * Checked together with mSentPlayerFirst before playback. While the flag is set, the player
     * from MediaPlayer.create is started as is. When it is clear, the player is reset and prepared
     * before start.
     */
    private boolean mReceivedPlayerFirst;
    
    /**
     * Width-to-height ratio of the small profile frame drawable. It is static, so one decode
     * serves every instance; a negative value means it has not been decoded yet.
     */
    private static float sPARTICIPANT_GALLERY_ITEM_WH_RATIO = -1.0f; 
    
    /**
     * Camera output path, built before the photo picker launches. onActivityResult shares from it
     * when the result has no data URI and clears it in the other cases.
     */
    private static String mCapturedImageFilePath=null;
    /**
     * Set by startConversation whenever it receives a photo URI string; getprofileUri returns it.
     */
    private static URI mProfilePhotoUri=null;

    /**
     * True while the list is flinging. onScrollStateChanged uses it to refresh the adapter once
     * the fling ends. It is static, so all instances share it.
     */
    private static boolean mBusy=false;
    
    /**
     * Created in onCreate, where storage watching starts; onDestroy stops the watching. It also
     * names and saves message image files.
     */
    private StorageManager mStorageManager = null;

    /**
     * Contact ids from the launching intent. A non-empty array makes onServiceConnected send a
     * start request instead of opening the stored session directly.
     */
    private String[] mNewParticipantList = null;
    
    /**
     * Renders mMessageList. It must exist before initEmoticonComponents and commonDataInit run,
     * because both call into it.
     */
    private ConversationSimpleAdapter mConversationAdapter = null;
    
    private EditText mMessageBox = null;
    
    private ImageButton mEmoticonButton = null;
    
    /** Photo sharing button */
    private ImageButton mPhotoSharingButton = null;
    
    private Dialog mEmoticonDialog = null;
    private EmoteManager mEmoteManager = null;
    
    /**
     * Backing list of the adapter, one string map per row. A message row has type, rowId,
     * sendingState, postDate, contactId, messageId and keys that depend on its type. A DATE row
     * has only type and postDate.
     */
    private ArrayList<HashMap<String, String>> mMessageList = null;
    
    /** sessionId = the conversation's session id */
    private String mSessionId = null;
    
    /**
     * Last non-temporary header title. resetHeaderTitle shows it again after a typing notice has
     * replaced it.
     */
    private String mDefaultTitle = null;
    
    /**
     * Photo URI string of the user. It is read from session preferences on each init and replaced
     * when a start reply carries a new one.
     */
    private String mPhotoUriString=null;
    
    /**
     * True from commonDataInit until the conversation starts. While it is set, onServiceConnected
     * decides between a start request and a direct load, and addMessages scrolls to the bottom
     * after loading.
     */
    private boolean mInitializingNewConversation = true;
    
    private RelativeLayout mInputBar = null;
    
    private ImageButton mDrawingPadButton = null;
    
    private ConversationRootView mRootView = null;
    
    /**
     * Created on the first location share and kept for later shares. Pause and destroy unregister
     * its listener.
     */
    private LocationChecker mLocationChecker = null;
    
    /**
     * Set while a location request is outstanding. Reply 901 is acted on only while it is set, and
     * it is cleared after either outcome.
     */
    private boolean mShareLocation = false;
    
    /**
     * Count of message rows in mMessageList, excluding date stamps. addMessages compares it with
     * 50 to decide how many to truncate.
     */
    private int mNumConversationMessages = 0;
    
    /**
     * Participants keyed by contact id. get with an int index also reaches them by position, which
     * notifyOfBlockedParticipants and hasValidParticipants rely on.
     */
    private ArrayHash<String, Participant> mParticipantList = null;
    /**
     * Ids of shared contacts that had no local contact record when their card loaded. Adding one
     * of these contacts reloads the history so its card is rebuilt.
     */
    private HashMap<String, Boolean> contactShare = new HashMap<String, Boolean>();

    /**
     * Time of the previous keystroke in milliseconds. It starts at 0, so the first keystroke's gap
     * far exceeds the threshold and a typing status goes out at once.
     */
    private long mLastTypingTime = 0;
    private long mTypingTimeAccumulator = 0;
    
    /**
     * Created lazily on the first remote typing event and replaced once it has finished. While a
     * live, unfinished thread exists, updateHeaderTitle stores new permanent titles without
     * showing them.
     */
    private TypingIndicatorThread mTypingIndicatorThread = null;
    
    /**
     * Post time of the previous row, used to detect a calendar day change; null means the next
     * message gets a date stamp. mTempTime is reused for each message so no Time is allocated per
     * row.
     */
    private Time mLastMessagePostTime = null;
    private Time mTempTime = new Time(Time.getCurrentTimezone());
       
    private String mUserDisplayName = "";
    
    /**
     * Id of the newest message by postDate seen so far; read receipts refer to it. The post date
     * below goes with it, and -1 means none is known.
     */
    private String mLastReadMessageId = null;
    
    private long mLastReadMessagePostDate = -1;
    
    /**
     * Dialog size limit computed in onCreate. For a 480x800 display it is min(384, 640) = 384
     * pixels, which becomes the emoticon dialog width.
     */
    private int mMaxDialogSize = 0;
    
    /**
     * Set by updateConversationMode when the gallery holds more than one participant. It turns off
     * outgoing and incoming typing indicators and routes read receipts through the throttle.
     */
    private boolean mIsGroupChat = false;
    
    /**
     * Contact id of the only participant in one-to-one mode. The participant-change handler
     * compares it before and after the change.
     */
    private String mLastOneToOneParticipant = null;
    
    private ViewGroup mConversationFrameContainer = null;
    private LinearLayout mMenuViewContainer = null;
    private MenuGrid mMenuViewOptions = null;
    /**
     * Set when a menu slide starts and cleared when it ends. handleToggleMenu ignores calls while
     * it is set.
     */
    boolean mInAnimation = false;
    
    /**
     * Last orientation applied to the menu layout. onConfigurationChanged reconfigures only when
     * the new orientation differs from it.
     */
    private int mCurrentOrientation = Configuration.ORIENTATION_UNDEFINED;
       
    private ConversationParticipantGalleryAdapter mParticipantGalleryAdapter = null;
   
    /**
     * Long-to-short display ratio, 1 or more once computed; 0 means adjustMenuOptions has not
     * computed it yet.
     */
    private float mDisplayDimensionsRatio = 0.0f;
 
    /**
     * Recreated by each commonDataInit. updateConversationMode starts it in group mode and stops
     * it otherwise, and onPause stops it.
     */
    private ReadMessagesThrottle mReadMessagesThrottle = null;
    
    /**
     * Chooses whether initMenuVisibility shows the menu instead of the conversation. initMenu
     * clears it once used, so it applies to one init only.
     */
    private boolean mInitMenuVisible = false;
    
    /**
     * Highest rowId loaded so far. -1 asks for every message, and incremental loads ask only for
     * rows after this id.
     */
    private long mLastMessageRowId = -1;
    
    private HorizontalListView mParticipantsGallery;
    /**
     * Caches decoded shared photos for list rows. Rows give up their reference when recycled, and
     * onDestroy force-recycles everything.
     */
    private final BitmapCache mSharedPhotoCache = new BitmapCache(EMOTICON_SIZE);
    private LayoutInflater mLayoutInflater;
    private ListView mMessageListView;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The list and participant containers are created before the adapters below, because the
        // adapters are built around them.
        super.onCreate(savedInstanceState);

        mMessageList = new ArrayList<HashMap<String, String>>();
        mParticipantList = new ArrayHash<String, Participant>();
        
        setContentView(R.layout.conversation_screen);
               
        mConversationFrameContainer = (ViewGroup)findViewById(R.id.conversationFrameContainer);
        mConversationFrameContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        mMenuViewContainer = (LinearLayout)mConversationFrameContainer.findViewById(R.id.conversationMenuViewContainer);
        // Runs once the menu container is found, since the background lives inside it;
        // onConfigurationChanged runs it again.
        enforceMenuBackgroundTileMode();
        mRootView = (ConversationRootView) mConversationFrameContainer.findViewById(R.id.conversationRoot);
        // A resize of the root view is how the keyboard's appearance is noticed; see
        // handleRootViewSizeChanged.
        mRootView.setViewSizeChangeListener(new IViewSizeChangedListener() {            
            @Override
            public void viewSizeChanged(final View view, final int width, final int height, final int oldWidth, final int oldHeight) {
                handleRootViewSizeChanged(view, width, height, oldWidth, oldHeight);
            }
        });
        
        mStorageManager = new StorageManager(this);
        mStorageManager.startWatchingStorage();

        // The adapter shares the activity's handler, the photo cache and mMessageList, so changes
        // to the list show after notifyDataSetChanged.
        mConversationAdapter = new ConversationSimpleAdapter(this, mSharedPhotoCache , mBaseActivityHelper.getHandler(), mMessageList, R.layout.emptylinearlayout);
        mConversationAdapter.setSendingStatusViewOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(final View view) {
                handleSendingStatusViewClick(view);
            }
        });
        
        mMessageListView = (ListView)mRootView.findViewById(android.R.id.list);
        if (mMessageListView != null) {
            // When a row scrolls away and its view is recycled, the bitmap reference it held is
            // released so the shared cache can free it.
            mMessageListView.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(final View view) {
                    removeBitmapReference(view);
                }                
            });
        }
        
        mLayoutInflater = airGAndroidOS.getLayoutInflater(this);
        mParticipantsGallery = (HorizontalListView)mMenuViewContainer.findViewById(R.id.conversationParticipantGallery);
        // Decoded once per process, because the field is static and is set only while still
        // negative.
        if (sPARTICIPANT_GALLERY_ITEM_WH_RATIO < 0) {            
            sPARTICIPANT_GALLERY_ITEM_WH_RATIO = airGImage.decodeBitmapWidthHeightRatio(getResources(), R.drawable.profile_frame_add_small);        
        }
        final airGConstant.ScreenShapeType screenShape = AppHelper.getScreenShape(this);
        mParticipantsGallery.setMeasurementConfiguration(sPARTICIPANT_GALLERY_ITEM_WH_RATIO, screenShape);        
        mParticipantGalleryAdapter = new ConversationParticipantGalleryAdapter(this, mParticipantList);
        mParticipantsGallery.setAdapter(mParticipantGalleryAdapter);

        
        mInputBar = (RelativeLayout)findViewById(R.id.conversationInputBar);

        final Display activityDisplay = getWindow().getWindowManager().getDefaultDisplay();        
        final int displayWidth = activityDisplay.getWidth();
        final int displayHeight = activityDisplay.getHeight();
        // Computed before initEmoticonComponents, which sizes the emoticon dialog window with it.
        mMaxDialogSize = Math.min((displayWidth * MAX_DIALOG_WIDTH_PERCENT) / 100, (displayHeight * MAX_DIALOG_HEIGHT_PERCENT) / 100);

        final ListView thisListView = getListView();
        thisListView.setOnScrollListener(this);   
        setListAdapter(mConversationAdapter);
        
        // Order matters here. initMessageBox sets mMessageBox, initEmoticonComponents needs
        // mMaxDialogSize, and initMenuOptions fills the grid that initMenu later adjusts.
        // commonDataInit then reads the intent and calls initMenu, which may focus the message
        // box.
        initMessageBox();
        initEmoticonComponents();
        initPhotoSharingButton();
        initMenuOptions();
        commonDataInit();
        
        // A click resolves its participant through the ParticipantViewTag on the item view; items
        // without one are ignored.
        mParticipantsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View participantView, final int position, final long id) {
                if (participantView != null) {
                    final Object tag = participantView.getTag();
                    if (tag instanceof ParticipantViewTag) {
                        final ParticipantViewTag participantViewTag = (ParticipantViewTag)tag;
                        handleGalleryParticipantClicked(participantViewTag.mContactId);
                    }
                }                
            }
        });
        
        initMediaPlayers();
        
    }
    
    /**
     * Creates both sound players from raw resources and marks each as not yet played. onDestroy
     * releases them.
     */
    private void initMediaPlayers() {
        
        mOnSendPlayer = MediaPlayer.create(this, R.raw.send);
        mSentPlayerFirst = true;
        
        mOnReceivePlayer = MediaPlayer.create(this, R.raw.receive);
        mReceivedPlayerFirst = true;
    }
    
    /**
     * Resets all per-session state from the current intent; onCreate and onNewIntent both call it.
     * The progress dialog with id 304 stays up until a conversation starts, so participants and
     * history are loaded later, in onServiceConnected or the 304 reply.
     */
    private void commonDataInit() {
        mInitializingNewConversation = true;
        final Bundle data = getIntent().getExtras();
        mSessionId = data.getString("sessionId");
        mLastMessageRowId = -1;
        mNewParticipantList = data.getStringArray("contactId");
        
        mParticipantList.clear();
        mMessageList.clear();
        // The adapter is reset along with the cleared lists so it drops state tied to the previous
        // session.
        mConversationAdapter.resetAdapter();
        mUserDisplayName = "";
        mPhotoUriString = SessionPreferences.getUserProfilePhotoUri(this);
        mBaseActivityHelper.showProgressDialog(R.string.loading_conversation, 304); 
        
        mIsGroupChat = false;
        
        mInitMenuVisible = false;
        
        // A new throttle bound to the activity handler; updateConversationMode starts or stops it
        // once participants are known.
        mReadMessagesThrottle = new ReadMessagesThrottle(mBaseActivityHelper.getHandler());
        
        initMenu();

        // Handle notifications
        final Intent thisIntent = getIntent();
        // When the intent came from a notification, the helper handles that notification's start
        // result here.
        if (AppHelper.needHandleNotification(this, thisIntent)) {
            AppHelper.handleStartConversationResult(this, thisIntent);
        }
    }
    
    @Override
    protected void onResume() {
        // Reloads the newest stored message id for the session so read receipts refer to current
        // data, and clears the adapter's photo map so photos reload.
        mLastReadMessageId = IMMessagesDataHelper.getInstance(this).getLastMsgIDForSession(mSessionId);
        mConversationAdapter.resetPhotoHash(); // force reload of photos 
        setResult(R.integer.result_show_active_im);
        super.onResume();
        // Focus follows whichever of menu or conversation is visible: the menu grid, or the
        // message box after scrolling to the bottom.
        if (mMenuViewContainer.getVisibility() == View.VISIBLE) {
        	initMenuViewVisible();
        } else {
        	initConversationViewVisible();
        }
    }

    @Override
    protected void onPause() {
    	// Sends type 3 with no data, whereas startConversation sends the same type with the
    	// session id.
    	AppHelper.sendMessage(mBaseActivityHelper, 3, null);
        airGView.hideSoftKeyboard(mMessageBox,this);
        
        if (mLocationChecker != null) {            
            mLocationChecker.unregisterLocationListener();
        }
        if (mShareLocation) {                    
            mShareLocation = false;            
        }                
        // Only the emoticon dialog is dismissed here. Rename and contact dialogs are built through
        // helpers and are not tracked.
        if (mEmoticonDialog.isShowing()) {            
            mEmoticonDialog.dismiss();
        }  
       
        // The throttle is started again only by updateConversationMode, which runs when
        // participants are reloaded.
        mReadMessagesThrottle.stop();
        
        super.onPause();
    }   

    @Override
    protected void onDestroy() {        
        // Releases what the activity holds: storage watching, location updates, gallery and
        // participant bitmaps, the shared photo cache and both players. Players are nulled after
        // release so nothing touches a released instance.
        mStorageManager.stopWatchingStorage();
        if (mLocationChecker != null) {            
            mLocationChecker.unregisterLocationListener();
        }
        if (mShareLocation) {                    
            mShareLocation = false;            
        }
        mParticipantGalleryAdapter.recycleProfilePhotos();
        final Collection<Participant> participants = mParticipantList.values();
        // Each participant's cached bitmap is recycled and the reference cleared, so a later
        // getParticipantPhoto decodes again.
        for (Participant particiaptn : participants) {
            airGImage.recycleBitmap(particiaptn.getBitmap());
            particiaptn.setBitmap(null);
        }   
        mSharedPhotoCache.forceRecycleAll();
        if (mOnSendPlayer != null) {
            mOnSendPlayer.release();
            mOnSendPlayer = null;
        }
        if (mOnReceivePlayer != null) {
            mOnReceivePlayer.release();
            mOnReceivePlayer = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
        // setIntent comes first so commonDataInit reads the new extras rather than the old ones.
        setIntent(intent);
        commonDataInit();
        // The header title is blanked until the new session's title is set by startConversation.
        mBaseActivityHelper.setHeaderTitleText("");
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {   
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // After the profile screen reports a blocked user, the screen closes only if the session
        // no longer exists in storage.
        if (requestCode == R.integer.request_view_contact_profile) {
            if (resultCode == R.integer.result_blocked_user) {
                final IMSessionsDataHelper imSessionDataHelper = IMSessionsDataHelper.getInstance(this);
                if (!imSessionDataHelper.doesSessionExist(mSessionId)) {
                    // no more conversation to refer to
                    this.finish();
                }
            }
        } else if (requestCode == R.integer.request_select_or_take_image) {
            if (resultCode == Activity.RESULT_OK) {
                // A result with a data URI is a gallery pick. Without one, the camera wrote to the
                // path prepared in handleSharePhotoButtonClick.
                final Uri image = resultIntent == null ? null : resultIntent.getData();
                if (image != null) {
                    mCapturedImageFilePath=null;
                    handleImageUriResult(image);
                } else {
                    // The camera file is copied to the gallery under the current time in
                    // milliseconds as its name, then sent with error toasts on.
                    AppHelper.saveToGallery(this, mCapturedImageFilePath, System.currentTimeMillis()+"", "", false);
                    sharePhoto(mCapturedImageFilePath, true);
                }
                // Scrolling happens whichever branch ran, and sharePhoto scrolls too.
                scrollToBottom();
            } else {
                mCapturedImageFilePath=null;
            }
        }
    }
    
    /**
     * Routes a picked image by URI scheme. content URIs are resolved to a file, copied and sent;
     * http or https URIs only show a notice. Anything else, including a relative URI with a null
     * scheme (which is logged first), shows the cannot-share toast.
     */
    private void handleImageUriResult(final Uri imageUri) {
        final String scheme = imageUri.getScheme();
        if (scheme == null) {
            airGLogger.e("Received a relative uri for gallery pick");
        }
        if ("content".equals(scheme)) {
            sharePhoto(imageUri);
        } else if (scheme != null && scheme.toLowerCase().startsWith("http")) {
            shareRemoteImage(imageUri);
        } else { // unsupported      
            Toast.makeText(this, R.string.cant_save_to_share, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Remote images are not downloaded here: the user sees a notice that only local images can be
     * shared.
     */
    private void shareRemoteImage(final Uri imageUri) {
         Toast.makeText(this, R.string.share_local_only, Toast.LENGTH_LONG).show();
        
        scrollToBottom();
    }
    
    // IRemoteImageShareHandler methods
    @Override
    public void onImageReady(final String filePath) {
        // The downloaded file is already local, so it goes straight to sharePhoto with error
        // toasts on.
        sharePhoto(filePath, true);
    }
    
    @Override
    public void onDownloadFailed() {
        Toast.makeText(this, R.string.cant_save_to_share, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public boolean onServiceConnected(final ComponentName name, final IBinder service, final boolean registerMessenger) {        
        // When the base class declines the connection, nothing starts and false is returned.
        if (!super.onServiceConnected(name, service, registerMessenger)) {
            return false;
        } else { 
            // need to call intent handling after service connection
            if (mInitializingNewConversation) {
                // A start request is needed when there is no session yet, or when new participants
                // came with the intent. A stored session with no new participants is opened
                // directly.
                if (mSessionId == null || 
                    (mNewParticipantList!=null && mNewParticipantList.length!=0)) {
                    // start new conversation
                    final Bundle data = new Bundle();
                    if (mSessionId != null) {
                        data.putString("sessionId", mSessionId);
                    }
                    if (mNewParticipantList!=null) { 
                        data.putStringArray("contactId", mNewParticipantList);
                    }
                    AppHelper.sendMessage(mBaseActivityHelper, 304, data);
                } else {
                    mInitializingNewConversation = false;
                    // Opening a stored session: its name comes from session storage, and progress
                    // 304 is hidden here because no start reply will follow.
                    startConversation(mSessionId, IMSessionsDataHelper.getInstance(this).getConversationName(mSessionId), mPhotoUriString);
                    mBaseActivityHelper.hideProgressDialog(304);
                }
            } else {
                // Later connections reload the session with a null title, so updateHeaderTitle
                // derives the title from participants.
                startConversation(mSessionId, null, mPhotoUriString);
            }
        }
                
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.conversation, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Three menu items are handled here; all others go to the base class, and handled items
        // return true.
        switch (item.getItemId()) {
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
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {        
        // noop
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        switch (scrollState){
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            // A touch scroll that follows a fling clears the busy flag and refreshes rows that may
            // have been drawn while busy. A plain touch scroll does nothing.
            final boolean needNotifyDataChanged = mBusy;
            mBusy = false;
            if (needNotifyDataChanged) {
                mConversationAdapter.notifyDataSetChanged();
            }
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // Idle always refreshes, so rows drawn during a fling are rebuilt once scrolling
            // stops.
            mBusy = false;
            mConversationAdapter.notifyDataSetChanged();
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            mBusy = true;
            break;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Only an actual orientation change reconfigures rows and menu. The gallery gets the item
        // ratio divided by the row count; a ratio of 0.8 with 2 rows becomes 0.4. Layout is
        // requested only when the gallery reports that its measurement changed.
        if (mCurrentOrientation != newConfig.orientation) {
            mCurrentOrientation = newConfig.orientation;
            mParticipantGalleryAdapter.adjustRowConfiguration();
            adjustMenuOptions();            
            final airGConstant.ScreenShapeType screenShape = AppHelper.getScreenShape(this);
            final boolean measureConfigChanged = mParticipantsGallery.setMeasurementConfiguration(
                sPARTICIPANT_GALLERY_ITEM_WH_RATIO / mParticipantGalleryAdapter.getRowNum(), screenShape);
            if (measureConfigChanged) {
                final View galleryView = mMenuViewContainer.findViewById(R.id.conversationParticipantGallery);
                if (galleryView != null) {
                    galleryView.requestLayout();
                }
            }
        }
        super.onConfigurationChanged(newConfig);

        // Runs after every configuration change, not just orientation changes, so the tiling
        // survives resource reloads.
        enforceMenuBackgroundTileMode();
    }
    
    /**
     * When the menu's scroll content has a bitmap background, it is set to repeat in both
     * directions instead of stretching. Other drawables are left as they are.
     */
    private void enforceMenuBackgroundTileMode() {
        final View menuScrollContent = mMenuViewContainer.findViewById(R.id.conversationMenuScrollContent);
        final Drawable menuBg = menuScrollContent.getBackground();
        if (menuBg instanceof BitmapDrawable) {
            ((BitmapDrawable)menuBg).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }
    
    @Override
    public void onDrawingSent(final Bitmap drawing) {
        // Drawings are saved as JPEG files in message storage and sent as image messages; see
        // handleShareDrawing.
        handleShareDrawing(drawing);
    }
    
    @Override
    public boolean onBackKeyPressed() {
        boolean handled = false;        
        // Back closes an open menu and is consumed; otherwise the base class decides.
        if (mMenuViewContainer.getVisibility() == View.VISIBLE) {
        	handleToggleMenu();
        	handled = true;
        }
        else {
            handled = super.onBackKeyPressed();
        }
            
        return handled;
    }
    
    private void onEmoticonDialogDismissed() {
        // The keyboard is reopened whenever the emoticon dialog goes away, whether by cancel or by
        // picking an emoticon.
        airGView.showSoftKeyboard(mMessageBox,this);
    }
    
    @Override
    public void initHeader() {
        super.initHeader();
        // Adds the header menu button, which slides the menu in or out.
        mBaseActivityHelper.addHeaderActionItem(R.drawable.selector_header_btn_menu,
            new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    handleToggleMenu();
                }
            }, true);
    }
    
    private void initMessageBox() {
        mMessageBox =(EditText)mInputBar.findViewById(R.id.conversationMessageInput);          
        // Typed messages are limited to 500 characters.
        airGView.setEditTextMaxLength(mMessageBox, 500);

        mMessageBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Enter is intercepted to send; see handleMessageBoxEdit.
                return handleMessageBoxEdit(keyCode, event);
            }            
        });
        
        mMessageBox.addTextChangedListener(new TextWatcher() {            
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // count > 0 means characters were inserted, so pure deletions do not count as
                // typing. Group chats send no typing status.
                if (count > 0) {
                    if (!mIsGroupChat) {
                        handleTypingIndicator(IMTypingStatusMessage.TypingStatus.TYPING);
                    }                   
                }
            }            
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // NOOP                
            }            
            @Override
            public void afterTextChanged(final Editable s) {
                // NOOP                
            }
        });
    }
    
    private void initPhotoSharingButton() {
        mPhotoSharingButton = (ImageButton) mInputBar.findViewById(R.id.conversationPhotoSharingButton);
        mPhotoSharingButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(final View view) {
                handleSharePhotoButtonClick();
            }
        });
    }
    
    private void initEmoticonComponents() {
        // The manager is shared with the adapter, which uses it to show emoticons in messages.
        mEmoteManager = EmoteManager.getInstance(this, EMOTICON_SIZE);
        
        mConversationAdapter.setEmoteManager(mEmoteManager);
        
        mEmoticonDialog = new Dialog(this);
        mEmoticonDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        mEmoticonDialog.setContentView(R.layout.emote_dialog);                
        mEmoticonDialog.setCanceledOnTouchOutside(true);

        final Window window = mEmoticonDialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.emoticon_popup_bg);
        // Width is capped at mMaxDialogSize; height wraps the content.
        window.setLayout(mMaxDialogSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        final GridView emoticonDialogContent = (GridView)mEmoticonDialog.findViewById(R.id.emoticonDialogContent);        
        emoticonDialogContent.setAdapter(new EmoticonDialogAdapter(this, mEmoteManager));
        emoticonDialogContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                handleEmoticonClick(position);
            }            
        });
        
        // Only cancel (back key or touch outside) reaches this listener. handleEmoticonClick calls
        // onEmoticonDialogDismissed itself, because dismiss() does not fire the cancel listener.
        mEmoticonDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {            
            @Override
            public void onCancel(final DialogInterface dialog) {
                onEmoticonDialogDismissed();                
            }
        });
        
        mEmoticonButton = (ImageButton) mInputBar.findViewById(R.id.conversationEmoticonButton);
        mEmoticonButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(final View view) {   
                // The button's tag records whether the keyboard was open when the dialog opened.
                mEmoticonButton.setTag(new Boolean(mRootView.isSoftKeyboardOpen()));
                mEmoticonDialog.show();
            }
        });
    }
      
    /**
     * Resets the row list and the date and read tracking ahead of a full history reload. The read
     * id and date are rebuilt by addMessages from the loaded rows.
     */
    private void initMessageData() {
        if (mMessageList == null) {
            mMessageList = new ArrayList<HashMap<String,String>>();
        }
        if (mMessageList.size() > 0) {
            mMessageList.clear();
        }
        mLastMessagePostTime = null;
        mLastReadMessageId = null;
        mLastReadMessagePostDate = -1;
    }
    
    /**
     * Computes the long-to-short ratio, independent of orientation. A 480x800 screen gives 800/480
     * ≈ 1.67 whether held upright or sideways, because values below 1 are inverted.
     */
    private void initDisplayDimensionsRatio() {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        final float displayHeight = displayMetrics.heightPixels;
        final float displayWidth = displayMetrics.widthPixels;              
        float displayDimensionsRatio = displayHeight / displayWidth;
        if (displayDimensionsRatio < 1) {
            displayDimensionsRatio = 1 / displayDimensionsRatio;
        }
        mDisplayDimensionsRatio = displayDimensionsRatio;
    }
    
    private void initMenu() {
        
        // The orientation is captured here so onConfigurationChanged can tell when it really
        // changes.
        mCurrentOrientation = getResources().getConfiguration().orientation;
        mParticipantGalleryAdapter.adjustRowConfiguration();
        final airGConstant.ScreenShapeType screenShape = AppHelper.getScreenShape(this);
        // The item ratio is divided by the row count so items fit the rows the adapter chose.
        mParticipantsGallery.setMeasurementConfiguration(sPARTICIPANT_GALLERY_ITEM_WH_RATIO / mParticipantGalleryAdapter.getRowNum(), screenShape);
        initMenuVisibility();
        if (mInitMenuVisible) {
            mInitMenuVisible = false;
        } else {
        	// The message box gets focus only when the conversation, not the menu, is shown.
        	airGView.setFocus(mMessageBox, true);
        }
    }
    
    private void initMenuViewVisible() {
    	// Focuses the menu grid so keys act on the options.
    	airGView.setFocus(mMenuViewOptions, true);
    }
    
    private void initConversationViewVisible() {
    	// Shows the newest message and focuses the input.
    	scrollToBottom();
    	airGView.setFocus(mMessageBox, true);
    }

    private void initMenuOptions() {
        mMenuViewOptions = (MenuGrid)mMenuViewContainer.findViewById(R.id.conversationMenuOptions);
        final View.OnClickListener menuClicked = new View.OnClickListener() {            
            @Override
            public void onClick(final View v) {
                handleMenuClicked(v);                
            }
        };

        // Each option view is tagged with its action constant, which handleMenuClicked reads back.
        mMenuViewOptions.addMenuItem(AppHelper.createMenuOptionView(mLayoutInflater,
            MenuActionType.RENAME_CHAT, R.string.rename_chat, R.drawable.menu_option_icon_rename, menuClicked));
        mMenuViewOptions.addMenuItem(AppHelper.createMenuOptionView(mLayoutInflater,
            MenuActionType.ADD_PARTTICIPANT, R.string.add_participant, R.drawable.menu_option_icon_add, menuClicked));
    }
    
    private void initMenuVisibility() {
        // Exactly one of the conversation root and the menu is visible after this call.
        airGView.setViewVisibility(mRootView, !mInitMenuVisible);
        airGView.setViewVisibility(mMenuViewContainer, mInitMenuVisible);
        adjustMenuOptions();
    }
    
    private void handleMenuClicked(final View menuView) {
        if (menuView == null) {
            airGLogger.w("null menu item in Conversaton.handleMenuClicked");
            return;
        }
        // Views without a MenuActionType tag are ignored.
        final Object menuAction = menuView.getTag();
        if (menuAction instanceof MenuActionType) {
            switch ((MenuActionType)menuAction) {
                case SHARE_PHOTO:
                    handleSharePhotoButtonClick();
                    break;
                case SHARE_CONTACT:
                    handleShareContact();
                    break;
                case RENAME_CHAT:
                    // true: menu-triggered renames close the menu after a successful submit.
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
    
    /**
     * On key down, Enter sends the trimmed text as a TEXT message and clears the box; blank input
     * is consumed without sending. On key up, Enter is also consumed, so no newline reaches the
     * field. Other keys pass through unhandled.
     */
    private boolean handleMessageBoxEdit(final int keyCode, final KeyEvent event) {
        boolean handled = false;      
                
        if (event.getAction() == KeyEvent.ACTION_DOWN) {            
            if (keyCode == KeyEvent.KEYCODE_ENTER) {                
                String message = mMessageBox.getText().toString().trim();
                if (message.length() > 0) {
                    mMessageBox.setText(null);
                    // URIs in the text are normalized before sending.
                    message = airGString.normalizeURIs(message);                    
                    final Bundle data = new Bundle();
                    data.putString("sessionId", mSessionId);
                    data.putString("type", MessageType.TEXT.toString());
                    data.putString("msg", message);
                    sendIMMessageCommon(data);
                }
                handled = true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {            
            handled = keyCode == KeyEvent.KEYCODE_ENTER;
        }        
        return handled;
    }

    /**
     * Adds the time since the previous keystroke to an accumulator and sends a typing status once
     * it reaches 4500 ms, then restarts from 0. With keystrokes 1 s apart, the fifth one brings
     * the total to 5000 and sends. Because idle gaps count as well, the first keystroke after a 10
     * s pause sends at once.
     */
    private void handleTypingIndicator(final IMTypingStatusMessage.TypingStatus status) {
        if (status == null) {
            return;
        }
        final long currTime = System.currentTimeMillis();
        mTypingTimeAccumulator += (currTime-mLastTypingTime);
        mLastTypingTime = currTime;
        // only notify once enough typing time has accumulated
        if (mTypingTimeAccumulator >= LAST_TYPING_THRESHOLD) {
            mTypingTimeAccumulator = 0;            
            final Bundle data = new Bundle();
            data.putString("sessionId", mSessionId);
            data.putString("type", MessageType.TYPING_STATUS.toString());            
            // The status travels as its ordinal string, so the enum's order is part of the message
            // format.
            data.putString("value", String.valueOf(status.ordinal()));
            sendIMMessageCommon(data);
        }
    }
    
    /**
     * Builds a pick-a-contact dialog from every stored contact. Rows whose contactId is null are
     * skipped. Names fall back to the platform "unknown" string. The cursor is closed in both
     * branches.
     */
    private void handleShareContact() {        
        final ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
        final Cursor allContactsCursor = contactDataHelper.getAllContacts();
        
        if ((allContactsCursor != null) && allContactsCursor.moveToFirst()) {
            final int numContacts = allContactsCursor.getCount();

            // Both arrays are sized for every row, but only the first contactIndex slots are
            // filled. Names are copied into validNames so the dialog has no empty entries.
            final String[] id = new String[numContacts];
            final String[] names = new String[numContacts];

            int contactIndex = 0;

            final int idxContactId = allContactsCursor.getColumnIndex("contactId");
            final int idxAliasName = allContactsCursor.getColumnIndex("aliasName");
            final int idxDisplayName = allContactsCursor.getColumnIndex("displayName");

            int contactId;

            do {
                contactId = idxContactId;
                final String contactIdStr = allContactsCursor.getString(contactId);

                // Skip invalid contacts
                if (contactIdStr != null) {                   
                    String name = contactDataHelper.getDerivedName(allContactsCursor, idxAliasName, idxDisplayName);
                    if (name == null) {
                        name = airGString.getStringResource(getResources(), android.R.string.unknownName);
                    }

                    // Ids and names are packed with the same index. With rows A, (null id), B, id
                    // holds A,B and validNames holds A,B, so dialog position 1 maps to id[1] = B.
                    id[contactIndex] = contactIdStr;
                    names[contactIndex] = name;
                    ++contactIndex;
                }
            } while (allContactsCursor.moveToNext());

            airGCursor.CloseCursor(allContactsCursor);
            final String[] validNames = new String[contactIndex];
            System.arraycopy(names, 0, validNames, 0, contactIndex);

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Sharing the chosen contact also closes the menu.
                    handleShareContactClick(id[which]);
                    handleToggleMenu();
                }
            };
            airGDialog.buildListDialog(this, airGString.getStringResource(getResources(), R.string.choose_contact_share),
                validNames, listener, true, true);
        } else if (allContactsCursor != null) {
            airGCursor.CloseCursor(allContactsCursor);
        }
    }
    
    private void handleShareLocation() {
        if (mLocationChecker == null) {
            mLocationChecker = new LocationChecker(mBaseActivityHelper.getHandler());
        }
        // The location reply arrives as message 901, where mShareLocation decides whether it
        // becomes a LOCATION message. Progress 901 is shown until then.
        mLocationChecker.startLocationListener(this);
        mShareLocation = true;
        mBaseActivityHelper.showProgressDialog(R.string.acquiring_location, 901);
        handleToggleMenu();
    }
    
    private void handleInviteParticipants() {
        // Invites are offered only while fewer than 9 participants are active; at 9 or more the
        // full-group dialog shows. The result returns under the invite-participants request code.
        if (mParticipantGalleryAdapter.getActiveParticipantNum() < 9) {
            final Bundle data = new Bundle();
            data.putString("sessionId", mSessionId);
            BaseActivityHelper.startActivityForResult(this, CreateConversation.class, data, R.integer.request_invite_participants);
        } else {
            AppHelper.showGroupChatFullDialog(this);
        }
    }
    
    private void handleShareDrawing(final Bitmap drawing) {
        // A null drawing is ignored. Otherwise it is saved as a JPEG under the session's DRAWING
        // file name in the "msg" directory. A failed save shows a toast instead of sending.
        if (drawing != null) { // save and send the drawing as an image
            final String directory = mStorageManager.getDirectory("msg");
            final String fileName = mStorageManager.getSaveMessageFileName(mSessionId, StorageSourceType.DRAWING);
            final String filePath = AppHelper.SaveBitmapAsFile(directory,fileName, drawing, mStorageManager, Bitmap.CompressFormat.JPEG);
            if (filePath == null)  { 
                Toast.makeText(this, airGString.getStringResource(getResources(), R.string.cant_save_to_share), Toast.LENGTH_SHORT).show();                      
            } else {
                sharePhoto(filePath, true);
            }
        }
    }
    
    /**
     * Asks for a new name of at most 24 characters. A non-blank trimmed name is sent as rename
     * request 321 with progress 321 shown; the reply updates the header. Blank input sends
     * nothing.
     */
    private void handleRenameChat(final boolean closeMenu) {
        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final AlertDialog dialogView = (AlertDialog)dialog;
                final EditText input = (EditText)dialogView.findViewById(R.id.inputDialogInputField);
                final String name = airGString.trimString(input.getText().toString());
                if (name.length() > 0) {                    
                    final Bundle data = new Bundle();
                    data.putString("sessionName", name);
                    data.putString("sessionId", mSessionId);
                    AppHelper.sendMessage(mBaseActivityHelper, 321, data);
                    mBaseActivityHelper.showProgressDialog(R.string.renaming_chat, 321);
                    // Only menu-triggered renames close the menu; renames from the options menu
                    // leave the view as it is.
                    if (closeMenu) {
                    	handleToggleMenu();
                    }
                }
            }
        };
        airGDialog.buildInputDialog(this, R.string.rename_chat, -1, -1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, MAX_RENAME_CHAT_LENGTH, R.string.done, positiveListener, true, false, true);         
    }
    
    /**
     * Appends the emoticon literal at the clicked grid position, then closes the dialog and
     * reopens the keyboard. The grid adapter is assumed to list emoticons in the same order as
     * LITERALS.
     */
    private void handleEmoticonClick(final int position) {        
        final String emoteLiteral = EmoteManager.LITERALS[position];
        if (emoteLiteral != null) {
            mEmoticonDialog.dismiss();
            onEmoticonDialogDismissed();
            mMessageBox.append(emoteLiteral);
        }
    }
    
    /**
     * Sends a CONTACT message that carries only the shared contact's id.
     */
    private void handleShareContactClick(final String contactId) {            
        final Bundle data = new Bundle();
        data.putString("sessionId", mSessionId);
        data.putString("type", MessageType.CONTACT.toString());            
        data.putString("sharedContactId", contactId);
        sendIMMessageCommon(data);
    }
    
    /**
     * Inactive or unknown participants are ignored. A known contact opens the profile screen,
     * whose blocked-user result may close this chat. A non-contact starts add-friend request 314
     * under a progress dialog that names them.
     */
    protected void handleGalleryParticipantClicked(final String contactId) {
        final Participant theParticipant = mParticipantList.get(contactId);
        if (theParticipant == null || !theParticipant.isActive()) {
            return; // invalid click
        }
        
        if (theParticipant.isContact()) { // view contact profile
        	final Bundle data = new Bundle();
        	data.putString("contactId", contactId);
        	data.putBoolean("participantIsContact", false);
        	BaseActivityHelper.startActivityForResult(this, ContactProfileScreen.class, data, R.integer.request_view_contact_profile);
        } else { // show add friend prompt
	        final Resources resources = getResources();
	        final String displayName = getDisplayName(contactId);
	        mBaseActivityHelper.showProgressDialog(airGString.getStringResource(resources, R.string.adding_friend, new String[]{displayName}), 314);
	        final Bundle data = new Bundle();
	        data.putString("contactId", contactId);
	        data.putString("displayName", displayName);
	        data.putBoolean("updateProfile", true);
	        AppHelper.sendMessage(mBaseActivityHelper, 314, data);
        }
    }
    
    /**
     * When the width stays the same and the height shrinks (for example 480x800 to 480x450), the
     * keyboard is treated as having opened, and message 905 scrolls to the newest message.
     */
    private void handleRootViewSizeChanged(final View view, final int width, final int height, final int oldWidth, final int oldHeight) {
        if (view != mRootView) {
            return;
        }
        if (oldWidth == width) {
            if (height < oldHeight) {  
                AppHelper.forwardMessage(mBaseActivityHelper.getHandler(), 905, null);
            }
        }
    }
    
    /**
     * Slides the menu in or out unless a slide is running, hiding the keyboard first. When
     * closing, the conversation is shown first and the menu slides up. When opening, the menu is
     * shown first and slides down. The covered view is hidden only when the slide ends.
     */
    private void handleToggleMenu() {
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
                    public void onAnimationStart(final Animation animation) {
                        mInAnimation = true;
                    }                    
                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                        // NOOP
                    }                    
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        airGView.setViewVisibility(mMenuViewContainer, false);
                        mBaseActivityHelper.setHeaderActionItemsVisibility(true);
                        initConversationViewVisible();
                        mInAnimation = false;
                    }
                };
            	fromYDelta = 0;
            	// Closing moves the menu from its place to one full container height above it. For
            	// a 600-pixel container that is 0 to -600, accelerating.
            	toYDelta = mConversationFrameContainer.getHeight() * -1;;
            	interpolator = new AccelerateInterpolator(MENU_VIEW_TRANSITION_INTERPOLATION_FACTOR);   	
            	
            } else {
            	airGView.setViewVisibility(mMenuViewContainer, true);
            	adjustMenuOptions();
                animationListener = new Animation.AnimationListener() {                    
                    @Override
                    public void onAnimationStart(final Animation animation) {
                        mInAnimation = true;
                        mBaseActivityHelper.setHeaderActionItemsVisibility(false);
                    }                    
                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                        // NOOP
                    }                    
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        airGView.setViewVisibility(mRootView, false);
                        initMenuViewVisible();                            
                        mInAnimation = false;
                    }
                };
            	toYDelta = 0;
	            // Opening moves the menu from one container height above (-600 for a 600-pixel
	            // container) down to 0, decelerating.
	            fromYDelta = mConversationFrameContainer.getHeight() * -1;
	            interpolator = new DecelerateInterpolator(MENU_VIEW_TRANSITION_INTERPOLATION_FACTOR);                
            }
            
        	final TranslateAnimation animation = new TranslateAnimation(0, 0, fromYDelta, toYDelta);        	
        	animation.setInterpolator(interpolator);
        	animation.setDuration(MENU_VIEW_TRANSITION_DURATION);
            animation.setAnimationListener(animationListener);
            mMenuViewContainer.startAnimation(animation);
        }
    }
    
    private void handleMessageReceived(final Bundle messageData) {
        // Loads only rows newer than mLastMessageRowId. The receive sound plays only when the
        // event carries a "msg" entry.
        addNewMessages();
        if (messageData.containsKey("msg")) {
        	playMessageReceivedSound();
        }
    }
    
    /**
     * The status view's tag is the row's string map. Only a FAILED row with a non-empty rowId is
     * resent, through request 202 with the current mode. Reply 202 reloads the history.
     */
    private void handleSendingStatusViewClick(final View view) {
        final HashMap<String, String> viewData = (HashMap<String, String>)view.getTag();        
        if (viewData != null) {
            final String sendingState = viewData.get("sendingState");
            MessageSendingState messageSendingState = null;
            try {
                messageSendingState = MessageSendingState.valueOf(sendingState);
            } catch (Exception ex) { 
                airGLogger.e(ex.toString(), null);
            }
            if (messageSendingState != null) {
                switch (messageSendingState) {
                case FAILED:
                    final String rowId = viewData.get("rowId");
                    if (rowId!=null && rowId.length()!=0) {
                        final Bundle data = new Bundle();
                        data.putString("rowId", rowId);
                        data.putString("sessionId", mSessionId);
                        data.putInt("conversationMode",
                                (mIsGroupChat?ConversationMode.GROUP:ConversationMode.ONE_TO_ONE).ordinal());
                        AppHelper.sendMessage(mBaseActivityHelper, 202, data);
                    }                    
                    break;
                }
            }            
        }
    }
    
    private void handleDeleteConversation() {        
        // The header's current title is used as the session name for the delete confirmation.
        final String sessionName = mBaseActivityHelper.getHeaderTitleText().getText().toString();
        AppHelper.deleteConversation(this, mBaseActivityHelper, mSessionId, sessionName, mIsGroupChat);
    }
    
    /**
     * Handles messages delivered to this activity.
     * 
     */
    @Override
    public boolean handleIncomingMessage(final airGMessage message, final Bundle messageData) {
        // Returns true when a message type is consumed. For events about another session, some
        // cases return false early so the message stays unhandled. Types not listed also return
        // false.
        boolean handled = false;
        switch (message.getType()) {
            case 200:
                if (message.isSuccess()) {
                    processSentMessageResult(messageData);
                } 
                handled=true;            
                break;
            case 202:  // refresh history after resending a message
                if (message.isSuccess()) {
                    loadHistory();
                }
                handled=true;            
                break;
            case 304:
                if (message.isSuccess()) {
                    final String sessionId = messageData.getString("sessionId");
                    final String title = messageData.getString("sessionName");
                    final String myPhotoUriString = messageData.getString("photoUri");
                    startConversation(sessionId, title, myPhotoUriString);
                    mInitializingNewConversation = false;
                    // Even on success, this reply code reports that the group limit was reached,
                    // so the full-group dialog shows after starting.
                    if (message.getCode() == R.integer.message_response_code_limit_max_reached) {
                        AppHelper.showGroupChatFullDialog(this);
                    }
                }
                else {
                    processFailedStartConversation(messageData);                    
                }
                handled=true;                        
                break;
            case 306:  // after deleting a chat, close chat screen
                if (message.isSuccess()) {
                    finish();
                }
                else {
                    Toast.makeText(this, "Failed to remove the chat", Toast.LENGTH_SHORT).show();
                }
                handled=true;            
                break;                
            case 310:
                if (message.isSuccess()) {
                    processUserDisplayName(true);
                }                
                handled = true;
                break;
            case 314:  // after adding a contact
                if (message.isSuccess()) {         
                    final String contactId = messageData.getString("contactId");
                    final String displayName = messageData.getString("displayName");
                    processSuccessAddIMContact(contactId, displayName);
                } else {
                    AppHelper.processFailedAddIMContact(this, messageData, message.getCode());
                }
                // Runs after both success and failure so the contact limit check sees every reply
                // code.
                AppHelper.validateMaxContactsAdded(this, message.getCode());
                handled = true;
                break;
            case 321: // after rename chat complete, set title
                if (message.isSuccess()) {
                    final String sessionId = messageData.getString("sessionId");
                    final String name = messageData.getString("sessionName");
                    // A rename reply for another session is ignored.
                    if (mSessionId.equals(sessionId)) {
                        updateHeaderTitle(name, false);
                        resetHeaderStatusIcon();
                    }                    
                } 
                else {
                    Toast.makeText(this, "Failed to rename the chat", Toast.LENGTH_SHORT).show();
                }
                handled=true;
                break;
            case 604:  // reload participants
                if (message.isSuccess()) {
                    loadParticipantsData();                    
                }
                handled = true;
                break;
            case 716:
                if (message.isSuccess()) {
                    final String sessionId = messageData.getString("sessionId");                    
                    if (mSessionId != null && mSessionId.equals(sessionId)) {
                        handleMessageReceived(messageData);    
                    } else {
                        // Events for other sessions return false rather than being consumed.
                        return false;
                    }
                    
                }                    
                handled = true;
                break;           
            case 722:
                if (message.isSuccess()) {
                    final String[] contactIds = messageData.getStringArray("contactId");
                    updateParticipantProfiles(contactIds);
                }
                handled = true;
                break;
            case 723:
                if (message.isSuccess()) {
                  final String contactId = messageData.getString("contactId");
                  final String uri = messageData.getString("localPhotoUri");
                  updateParticipantPhoto(contactId, uri);
                }                
                handled = true;
                break;
            case 724:
                if (message.isSuccess()) {
                    final String contactId = messageData.getString("contactId");
                    final boolean isActive = messageData.getBoolean("active");
                    final int conversationModeIndex = messageData.getInt("conversationMode");
                    final String oldLastOneToOneParticipant = mLastOneToOneParticipant;
                    if (isActive) { // add participant
                        insertParticipantView(contactId);
                    } else { // remove participant    
                        deleteParticipantView(contactId);
                    }
                    // Broadcast read when the conversation was updated to one-to-one
                    // and the remaining participant is unchanged
                    if (conversationModeIndex == ConversationMode.UPDATED_TO_ONE_TO_ONE.ordinal()) {
                        // Both ids must be equal and non-null, so a one-to-one change with a
                        // different remaining participant sends no repeat receipt.
                        if (oldLastOneToOneParticipant != null && oldLastOneToOneParticipant.equals(mLastOneToOneParticipant)) {                            
                            sendMessageRead(mLastReadMessageId);
                        }
                    }
                }
                handled = true;
                break;
            case 731:                
                if (message.isSuccess()) {
                    // Group chats show no typing indicators, but the event is still consumed.
                    if (mIsGroupChat) { // no typing indicators in group conversations
                        return true;
                    }
                    final String sessionId = messageData.getString("sessionId");                    
                    // A typing event before any session is known is consumed and dropped.
                    if (mSessionId == null) {
                        return true;
                    }
                    if (!mSessionId.equals(sessionId)) {
                        return false;
                    }
                    final String contactId = messageData.getString("contactId");                    
                    updateTypingIndicator(contactId);
                }
                handled = true;
                break;
            case 732: // mark messages read
                if (message.isSuccess()) {
                    final String sessionId = messageData.getString("sessionId");                    
                    if (mSessionId == null || !mSessionId.equals(sessionId)) {
                        return false;
                    }
                    final String lastReadMessageId = messageData.getString("messageId");
                    updateSentMessagesStateAsRead(lastReadMessageId);
                }                   
                handled=true;            
                break; 
            case 737:          // ImagePhotoAvailable to display  
                if (message.isSuccess()) {
                    processImageMessagePhotoReady(messageData);
                }
                handled=true;            
                break;
            case 738:          // UserPhotoAvailable        
                if (message.isSuccess()) {
                    mConversationAdapter.resetUserProfilePhoto();
                    mConversationAdapter.notifyDataSetChanged();
                }
                handled=true;            
                break;                      
            case 901:  // shared location message
                // Replies that arrive when no share is pending are consumed without effect.
                if (mShareLocation) {
                    if (message.isSuccess()) {                
                        /* send share location message */
                        final Bundle data = new Bundle();
                        data.putString("sessionId", mSessionId);
                        data.putString("type", MessageType.LOCATION.toString());            
                        data.putString("longitude", messageData.getString("longitude"));
                        data.putString("latitude", messageData.getString("latitude"));
                        data.putString("value", "");
                        sendIMMessageCommon(data);
                    } else {
                        // display error dialog
                        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {                    
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        };
                        int dialogMessageResId;
                        // Known failure codes get their own message text; any other code shows the
                        // generic location error.
                        switch (message.getCode()) {
                            case R.integer.message_response_code_data_unavailable:
                                dialogMessageResId = R.string.location_data_unavailable;
                                break;
                            case R.integer.message_response_code_service_disabled:
                                dialogMessageResId = R.string.location_service_disabled;
                                break;
                            case R.integer.message_response_code_service_unavailable:
                                dialogMessageResId = R.string.location_service_unavailable;
                                break;
                            default:
                                dialogMessageResId = R.string.location_error_generic;
                                break; 
                        }
                        airGDialog.buildDialog(this, R.string.location_error, dialogMessageResId, -1, positiveListener, -1, true, false, true);  
                    }
                    
                    mShareLocation = false;
                }
                handled=true;            
                break;
            case 902: // typing indicator update
                if (message.isSuccess()) {                   
                    final String contactId = messageData.getString("contactId");
                    // A contact id in one-to-one mode turns the header into a temporary "typing"
                    // title with the typing icon. A null id, or group mode, restores the saved
                    // title and hides the icon.
                    if (contactId != null && !mIsGroupChat) {
                        final String displayName = getDisplayName(contactId);
                        updateHeaderTitle(displayName, true);
                        updateHeaderStatusIcon(R.drawable.typing_indicator);
                    } else{
                        resetHeaderTitle();
                        resetHeaderStatusIcon();
                    }
                }
                handled = true;
                break;
            case 905: // scroll to the bottom of the list when keyboard is shown
                if (message.isSuccess()) {
                    scrollToBottom();
                }
                handled = true;
                break;            
            case 906:
                if (message.isSuccess()) {
                    // Sends a read receipt for the message id the event names.
                    final String messageId = messageData.getString("messageId");
                    sendMessageRead(messageId);
                }
                handled = true;                
                break;
            case 907: // add the contact
                if (message.isSuccess()) {                    
                    final String contactId = messageData.getString("contactId");
                    final String displayName = messageData.getString("displayName");
                    addContact(contactId, displayName);
                }
                handled = true;
                break;
        } 
        return handled;
    }

    /**
     * Reads the user's display name from session preferences and passes it to the adapter only
     * when it changed. notify controls whether rows refresh now; startConversation passes false
     * because loading history refreshes them anyway.
     */
    private void processUserDisplayName(final boolean notify) {
        final String displayName = SessionPreferences.getUserDisplayName(this);
        if (!mUserDisplayName.equals(displayName)) {
        	mUserDisplayName = displayName;
        	mConversationAdapter.setUserDisplayName(mUserDisplayName);
        	if (notify) {
        	    mConversationAdapter.notifyDataSetChanged();
        	}
        }
    }
    
    /**
     * Makes sessionId current and loads everything for it in order. Participants come first, so
     * group mode and the derived title are known before history loads and read receipts go out. A
     * null title marks the derived title as temporary.
     */
    private void startConversation(final String sessionId, final String title, final String myPhotoUriString) {
        mSessionId = sessionId;
        if (myPhotoUriString!=null) {
        	mPhotoUriString = myPhotoUriString;
        	mProfilePhotoUri = URI.create(myPhotoUriString);
        }
        processUserDisplayName(false);
        loadParticipantsData();
        loadHistory();
        notifyOfBlockedParticipants();
        updateHeaderTitle(title, title == null);
        resetHeaderStatusIcon();
        // set the notification filter for this session
        final Bundle notificationFilterData = new Bundle();
        notificationFilterData.putString("sessionId", mSessionId);
        
        // Type 3 carries this session id here, and onPause sends the same type with no data.
        AppHelper.sendMessage(mBaseActivityHelper, 3, notificationFilterData);
        AppHelper.sendMessage(mBaseActivityHelper, 6, null);
    }
    
    private void loadParticipantsData() {               
        // The cache is cleared first, so participants no longer in the session disappear.
        mParticipantList.clear();
        final Cursor contacts = IMSessionsDataHelper.getInstance(this).getParticipants(mSessionId);
        updateParticipantsDataCache(contacts);
        airGCursor.CloseCursor(contacts);
    }
            
    /**
     * Requests downloads, under type 606, for image messages whose content has no uri. An empty or
     * null list sends nothing.
     */
    private void postImageMessageDownload(final ArrayList<String> imageMessages) {
    	if (imageMessages != null && imageMessages.size() != 0) {
            final Bundle data = new Bundle();
            data.putString("sessionId", mSessionId);
            data.putStringArrayList("value", imageMessages);
            AppHelper.sendMessage(mBaseActivityHelper, 606, data);
    	}
    }
    
    /**
     * Stores a downloaded image's uri on every row with a matching messageId in this session. The
     * call to addNewMessages then fetches any newer rows and refreshes the adapter. With no newer
     * rows, it just closes the cursor and notifies.
     */
    private void processImageMessagePhotoReady(final Bundle data) {
        final String sessionId = data.getString("sessionId");
        if (sessionId == null || !sessionId.equals(mSessionId)) {
            return;
        }
        final String messageId = data.getString("messageId");
        final String imageUri = data.getString("uri");
        if (messageId == null || imageUri == null) {
            airGLogger.w("Supplied data is invalid");
            return;
        }
        final int numMessages = mMessageList.size();
        boolean updated = false;
        HashMap<String, String> currentMessage;
        String currentMessageId;
        for (int messageIndex=0; messageIndex<numMessages; ++messageIndex) {
            currentMessage = mMessageList.get(messageIndex);
            currentMessageId = currentMessage.get("messageId");
            if (currentMessageId != null && currentMessageId.equals(messageId)) {
                currentMessage.put("uri", imageUri);
                updated = true;
            }
        }
        if (updated) {
            addNewMessages();
        }
    }
    
    private void processFailedStartConversation(final Bundle data) {
        // The dialog's only button closes the chat, since there is no conversation to show.
        airGDialog.buildDialog(this, R.string.error, R.string.cant_load_conversation_retry_later, android.R.string.ok,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // cancel currently opened conversation
                    Conversation.this.finish();
                }
            }, true, true, true);
    }
     
    /**
     * Handles the reply to a send request. The sent message's id and postDate may become the
     * newest known message for read receipts. For this session, the row's state is then updated by
     * sendingState, and a type 6 message follows every handled state.
     */
    private void processSentMessageResult(final Bundle messageData) {        
        final String rowId = messageData.getString("rowId");
        final String messageId = messageData.getString("messageId"); 
        final String sendingState = messageData.getString("sendingState");
        final String sessionId = messageData.getString("sessionId");
        final long postDate = messageData.getLong("postDate");
        final int errorCode = messageData.getInt("errorCode");
      
        // Logs unless rowId is "0"; rowId must be present in the reply.
        if (!rowId.equals("0")) airGLogger.d("---processSentMessageResult rowID ="+rowId+" "+System.currentTimeMillis(), new String[]{"sendim"});
        
        if (messageId != null && postDate > mLastReadMessagePostDate) {
            mLastReadMessageId = messageId;
            mLastReadMessagePostDate = postDate;
        }
        
        if (sessionId == null) {
            airGLogger.w("sessionId is null");
        }
        if (sessionId != null && sessionId.equals(mSessionId)) {
            MessageSendingState messageSendingState;
            try { 
                // An unknown state string is logged and the reply is dropped.
                messageSendingState = MessageSendingState.valueOf(sendingState);
            } catch (Exception ex) { 
                airGLogger.e(ex.toString(), null);
                return;
            }
        
            switch (messageSendingState) {
                case FAILED: 
                    processSentMessageFailed(rowId, errorCode);
                    break;
                case PENDING:
                    processSentMessagePending(rowId);
                    break;
                case SENT:
                    processSentMessageSent(rowId, messageId);
                    break;
                case NONE:
                    processSentMessageNone(rowId);
                    break;
                default:
                    airGLogger.w("Unhandled MessageSendingState: "+ messageSendingState.toString(), null);
                    return;
            }
            AppHelper.sendMessage(mBaseActivityHelper, 6, null); 
        }
    }
    
    /**
     * The pending row has just been stored, so an incremental load adds it to the list.
     */
    private void processSentMessagePending(final String rowId) {
        addNewMessages();
    }
    
    /**
     * Error 111 shows a toast at the top of the screen, then falls through to default and marks
     * the row FAILED. A forbidden reply closes the chat without marking the row.
     */
    private void processSentMessageFailed(final String rowId, final int errorCode) {
        switch (errorCode) {
            case 111: 
                final Toast toastMsg = Toast.makeText(this, "You be spamming mofo", Toast.LENGTH_SHORT); 
                toastMsg.setGravity( Gravity.TOP, 0, 0);
                toastMsg.show();
            default:
                updateMessageState(rowId, MessageSendingState.FAILED, null);
                break;
                
            case R.integer.message_response_code_request_forbidden:
                // we're now blocked!
                this.finish();
                break;
        }
    }
    
    /**
     * Plays only when the in-chat receive sound preference is on and the player is idle. Playback
     * errors are logged, not thrown.
     */
    private void playMessageReceivedSound() {
    	if(!DevicePreferences.inChatOnReceiveSoundEnabled(this)) {
    		airGLogger.d(false, "skipping receive sound");
    		return;
    	}
    	if(!mOnReceivePlayer.isPlaying()) {
    		airGLogger.d(false, "dong ding");
    		try {
    			if(!mReceivedPlayerFirst) {
    				mOnReceivePlayer.reset();
    				mOnReceivePlayer.prepare();
    				mReceivedPlayerFirst = false;
    			}
    			mOnReceivePlayer.start();
    		}catch(Exception e) {
    			airGLogger.e(e);
    		}
    	}
    }
    
    /**
     * Same rules as playMessageReceivedSound, with the send preference and the send player.
     */
    private void playMessageSentSound() {
    	if(!DevicePreferences.inChatOnSendSoundEnabled(this)) {
    		airGLogger.d(false, "skipping send sound");
    		return;
    	}
    	if(!mOnSendPlayer.isPlaying()) {
    		airGLogger.d(false, "ding dong");
    		try {
    			if(!mSentPlayerFirst) {
    				mOnSendPlayer.reset();
    				mOnSendPlayer.prepare();
    				mSentPlayerFirst = false;
    			}
    			mOnSendPlayer.start();
    		}catch(Exception e) {
    			airGLogger.e(e);
    		}
    	}
    }
    /**
     * Marks the row SENT and records the id the server assigned, then plays the send sound.
     */
    private void processSentMessageSent(final String rowId, final String messageId) {
        updateMessageState(rowId, MessageSendingState.SENT, messageId); 
        	playMessageSentSound();
    }
    
    /**
     * With state NONE, the row is loaded through an incremental fetch, then the send sound plays.
     */
    private void processSentMessageNone(final String rowId) {
        addNewMessages();
        playMessageSentSound();
    }
    
    /**
     * Searches from the newest row backwards, since sent messages are usually near the end. Only
     * the first row with the matching rowId is updated. messageId is written only when it is
     * given, and the adapter refreshes even when nothing matched.
     */
    private void updateMessageState(final String rowId, final MessageSendingState state, final String messageId) {
        if (mSessionId != null) {
            if (rowId != null) {
                final int numMessages = mMessageList.size();
                HashMap<String, String> messageData;
                for (int messageIndex=numMessages-1; messageIndex>=0; --messageIndex) {
                    messageData = mMessageList.get(messageIndex);                    
                    if (messageData == null) {
                        airGLogger.e("updateMessageState NULL message data at "+messageIndex);
                    } else if (rowId.equals(messageData.get("rowId"))) {
                        messageData.put("sendingState", state.toString());
                        if (messageId != null) {
                            messageData.put("messageId", messageId);
                        }
                        break;
                    }
                }                
                mConversationAdapter.notifyDataSetChanged();
            } else {
                airGLogger.e("updateMessageState NULL rowId");
            }
        }
    }
    
    /**
     * Marks outgoing messages as READ up to the one the remote side read. SENT messages are
     * collected in list order until lastReadMessageId is reached. Given outgoing rows S1 (SENT),
     * S2 (READ), S3 (SENT) and S4 (SENT) with S3 as the read id, S1 and S3 become READ and S4
     * keeps SENT. If the id is never found, nothing changes.
     */
    private void updateSentMessagesStateAsRead(final String lastReadMessageId) {
        if (lastReadMessageId == null) {
            return;
        }
        HashMap<String, String> messageData;
        // need to create a list of messages to mark as read up to & including
        final ArrayList<HashMap<String, String>> sentMessages = new ArrayList<HashMap<String, String>>();
        String sendingState;
        MessageSendingState messageSendingState;
        int messageIndex;
        int numMessages = mMessageList.size();
        boolean found = false;
        for (messageIndex=0; messageIndex<numMessages; ++messageIndex) {
            messageData = mMessageList.get(messageIndex);
            // The user's own messages are the rows whose "contactId" key is present but null. Date
            // stamp rows lack that key and are skipped.
            if (messageData.containsKey("contactId") &&
                messageData.get("contactId") == null &&
                messageData.containsKey("sendingState")) {
                sendingState = messageData.get("sendingState");
                try {
                    messageSendingState = MessageSendingState.valueOf(sendingState);
                } catch (Exception ex) {
                    airGLogger.e(ex.toString(), null);
                    continue;
                }
                if (messageSendingState == MessageSendingState.SENT) {
                    sentMessages.add(messageData);
                    if (lastReadMessageId.equals(messageData.get("messageId"))) {
                        found = true;
                        break;
                    }
                }         
            }
        }
        numMessages = sentMessages.size();
        if (found && numMessages != 0) {
            for (messageIndex=0; messageIndex<numMessages; ++messageIndex) {
                messageData = sentMessages.get(messageIndex);
                messageData.put("sendingState", MessageSendingState.READ.toString());
            }
            mConversationAdapter.notifyDataSetChanged();
        }
    }
 
    /**
     * Rebuilds the list from the session's full history. When there are more than 50 rows, the
     * helper is told to mark the count minus 50 as read: 80 rows gives 30. Those are the rows that
     * truncation will drop from view.
     */
    private void loadHistory() {
        initMessageData();
        mLastMessageRowId = -1;
        final Cursor messageHistory = IMMessagesDataHelper.getInstance(this).getAllMessages(mSessionId, mLastMessageRowId);

        int start = 0;
        int count = messageHistory.getCount();
        if (count>50){
            IMMessagesDataHelper.getInstance(this).markMessagesSentAsRead(mSessionId,mLastMessageRowId,  count-50);
        }

        mNumConversationMessages = 0;
        addMessages(messageHistory, start);
        // An empty history means a new conversation, so the keyboard is forced visible.
        if (count == 0) {
            // it's an empty message, it means we're starting a new conversation, so probably need the keyboard
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

    }
    
    /**
     * A method meant to be used after sending a message. Scrolls to the bottom message in the list.
     */
    private void scrollToBottom() {
        // count - 1 is -1 for an empty list, and scrollToItem ignores it.
        scrollToItem(mConversationAdapter.getCount() - 1);
    }
    
    private void scrollToItem(final int position){
 
         // Out-of-range positions leave the scroll position as it is. The selection is posted with
         // a 100 ms delay so it runs after the current UI work, including the list refresh just
         // requested.
         if ((position < 0) || (position >= mConversationAdapter.getCount())){
             return; // ---> to maintain scroll state
         } else{
             mMessageListView.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     mMessageListView.setSelection(position); 
                 }
             }, 100);
             
         }

     }  
    /**
     * Adds a contact through request 314 under a progress dialog naming them; a null name shows as
     * empty. If the helper returns an exception, the request failed, so a toast shows and the
     * progress dialog is hidden at once.
     */
    protected void addContact(final String contactId, String displayName) {
        if (contactId == null) {
            Toast.makeText(this, "Contact data error", Toast.LENGTH_SHORT).show();
        } else {
            if (displayName == null) {
                displayName = "";
            }
            final Bundle data = new Bundle();
            data.putString("contactId", contactId);
            data.putString("displayName", displayName);
            data.putBoolean("updateProfile", true);
            mBaseActivityHelper.showProgressDialog(airGString.getStringResource(getResources(), R.string.adding_x, new String[]{displayName}),  314);
            final Exception ex = AppHelper.sendMessage(mBaseActivityHelper, 314, data);
            if (ex != null) {
                Toast.makeText(this, "Failed to add IM contact "+displayName, Toast.LENGTH_SHORT).show();
                mBaseActivityHelper.hideProgressDialog(314);
            }
        }
    }
    
    private void addNewMessages() {
        // A null cursor makes addMessages fetch only rows newer than mLastMessageRowId.
        addMessages(null, 0);
    }
    
    /**
     * Turns message rows into list maps. With a null cursor it fetches rows after
     * mLastMessageRowId; otherwise it reads the given cursor from start. Each row updates the
     * highest rowId and the newest-message tracking, clears a typing notice for its sender and
     * marks it read in storage. It also gets a date stamp when the day changes and type-specific
     * keys. After the loop it truncates to 50 messages, refreshes, sends read receipts and
     * requests missing images.
     */
    private void addMessages(final Cursor messageCursor, final int start) {
        boolean addingNewMessages = false;
        Cursor cursor;
        if (messageCursor == null) {
            addingNewMessages = true;
            cursor = IMMessagesDataHelper.getInstance(this).getAllMessages(mSessionId, mLastMessageRowId);
        } else {
            cursor = messageCursor;
        }
        
        // moveToPosition fails when the cursor has no row at start, for example when nothing is
        // newer. The adapter is still refreshed.
        if (!cursor.moveToPosition(start)) {
            airGCursor.CloseCursor(cursor);
            mConversationAdapter.notifyDataSetChanged();            
        } else {         
            String rowIdStr;
            long rowId;
            String messageId;
            String type;
            String postDate;
            long postDateLong;
            String newContactId;
            String sendingState;
            String read;
            String contentString;
            
            HashMap<String, String> messageHash;
            HashMap<String, String> dateMsgHash;
            JSONObject content;
            
            final ArrayList<String> missingImageMessages = new ArrayList<String>();
            
            final int idxRowId = cursor.getColumnIndex("rowId");
            final int idxMessageId = cursor.getColumnIndex("messageId");
            final int idxType = cursor.getColumnIndex("type");
            final int idxPostDate = cursor.getColumnIndex("postDate");
            final int idxContactId = cursor.getColumnIndex("contactId");
            final int idxSendingState = cursor.getColumnIndex("sendingState");
            final int idxRead = cursor.getColumnIndex("read");
            final int idxContent = cursor.getColumnIndex("content");
                   
            String lastReadMessageId = null;
            long lastReadMessagePostDate = -1;
            int numMessagesAdded = 0;            
            // A continue inside this do-while jumps to the moveToNext check, so a skipped row does
            // not end the loop.
            do {
                rowIdStr = cursor.getString(idxRowId);
                messageId = cursor.getString(idxMessageId);
                type = cursor.getString(idxType);
                postDate = cursor.getString(idxPostDate);
                newContactId = cursor.getString(idxContactId);
                sendingState = cursor.getString(idxSendingState);
                read = cursor.getString(idxRead);

                contentString = cursor.getString(idxContent);                
	            
	            rowId = Long.parseLong(rowIdStr);	            
	            
                // Tracks the highest rowId so the next incremental load starts after it.
                if (mLastMessageRowId < rowId) {
                    mLastMessageRowId = rowId;
                }
                
                if (postDate != null) {
                    postDateLong = Long.parseLong(postDate);
                    if (messageId != null && postDateLong > lastReadMessagePostDate) {
                        lastReadMessageId = messageId;
                        lastReadMessagePostDate = postDateLong;
                    }
                }
	        
	            messageHash = new HashMap<String, String>();
                
                // dequeue the contact from the typing queue once a message from it arrives
	            if (mTypingIndicatorThread!=null && mTypingIndicatorThread.dequeue(newContactId)) {
	                resetHeaderTitle();
	                resetHeaderStatusIcon();
	            }
	                	            
	            MessageReadState messageReadState;
	            try {
	                messageReadState = MessageReadState.valueOf(read);
                } catch (Exception ex) {
                    airGLogger.e(ex.toString(), null);
                    continue;
                }
	                
	            // Unread rows are marked read in storage as they are shown.
	            if (messageReadState == MessageReadState.UNREAD) {
	                IMMessagesDataHelper.getInstance(this).markMessageRead(rowIdStr); 
	            }
	                
	            // add the message timestamp
	            dateMsgHash = checkIMMessageTimeStamp(postDate, messageHash);
	            // The date stamp row goes in before the message it precedes.
	            // checkIMMessageTimeStamp has already written the message's time into messageHash.
	            if (dateMsgHash != null) { // null if nothing to add
	                mMessageList.add(dateMsgHash);
	            }

	            try {
	                // Rows whose content is not valid JSON are skipped.
	                content = new JSONObject(contentString);
                } catch (JSONException e) {
                    continue;
                }
	            
	            messageHash.put("type", type);
                messageHash.put("rowId", rowIdStr);
                messageHash.put("sendingState", sendingState);
                messageHash.put("postDate", postDate);
                messageHash.put("contactId", newContactId);                
                messageHash.put("messageId", messageId);		                

                MessageType messageType;
                try {
                    messageType = MessageType.valueOf(type);
                } catch (Exception ex) {
                    airGLogger.e(ex.toString(), null);
                    continue;
                }                
	            switch (messageType) {
	                case UNSUPPORTED:
                        final String unsupportedMsg = content.optString("unsupportedMsg");
	                    messageHash.put("unsupportedMsg", unsupportedMsg);
	                    break;
	                case SYSTEM:               
                        final String subType = content.optString("systemMsgType");
                        SystemMessageType systemMessageType = null;
                        try {
                            systemMessageType = SystemMessageType.valueOf(subType);
                        } catch (Exception ex) {
                            airGLogger.e(ex.toString(), null);
                        }
                        if (systemMessageType == null) {
                            // Rows with an unknown system subtype are skipped.
                            continue;
                        }                        
                        messageHash.put("systemMsgType", subType);
                        switch (systemMessageType) {
                        case GENERIC:
                            messageHash.put("systemMsgMsg", content.optString("systemMsgMsg"));
                            break;

                        case PRESENCE:
                            messageHash.put("systemMsgDisplayName", content.optString("systemMsgDisplayName"));
                            // Optional presence flags are copied only when present and not JSON
                            // null. processSuccessAddIMContact later sets systemMsgIsContact to
                            // "1".
                            if (!content.isNull("systemMsgIsContact")) {
                            messageHash.put("systemMsgIsContact", content.optString("systemMsgIsContact"));
                            }
                            if (!content.isNull("systemMsgHasJoined")) {
                            messageHash.put("systemMsgHasJoined", content.optString("systemMsgHasJoined"));
                            }
                            break;
                        default:
                            airGLogger.w("Unhandled SystemMessageType: "+ systemMessageType.toString(), null);                            
                            continue;
                        }
	                    break;
	                case TEXT:
	                    String message = content.optString("msg");
                        // Emoticon literals in the text are encoded by the manager before the
                        // adapter shows them.
                        final String emotedMessage = mEmoteManager.encode(message);                            
                        messageHash.put("msg", emotedMessage);
	                    break;
	                case IMAGE:   // insert image in ConversationAdapter base on contentString
                        final String imageUri = content.optString("uri");
                        // An image without a uri has not been downloaded. Its content, tagged with
                        // its messageId, is queued for postImageMessageDownload, and the row is
                        // still added with the empty uri.
                        if (!airGString.isDefined(imageUri)) {
                            try {
                                content.put("messageId", messageId);
                                // Inserting at index 0 puts the newest missing image first in the
                                // request.
                                missingImageMessages.add(0, content.toString());
                            } catch (JSONException ex) {
                                airGLogger.w(ex.toString());
                            }                            
                        }
                        messageHash.put("uri", imageUri);
	                    break;
	                 
	                case CONTACT:                
                        final String addContactId = content.optString("sharedContactId");
                        final Cursor contactCursor = ContactDataHelper.getInstance(this).getContactById(addContactId);
	                
	                    // When the shared contact exists locally, its photo is shown. When it does
	                    // not, the id is remembered so that adding it later reloads the history.
	                    if (contactCursor.moveToFirst()) {
	                        final String photoURI = airGCursor.getStringFromCursor(contactCursor, "localPhotoUri");
	                        messageHash.put("localPhotoUri", photoURI);
	                    } else {
	                        contactShare.put(addContactId, true);	                        
	                    }
	                    airGCursor.CloseCursor(contactCursor);	                    
	                    messageHash.put("sharedDisplayName", content.optString("sharedDisplayName"));	                
                        messageHash.put("sharedContactId", content.optString("sharedContactId"));
	                    break;	                     
	                case LOCATION:
                        messageHash.put("longitude", content.optString("longitude"));
                        messageHash.put("latitude", content.optString("latitude"));
	                    break;
                    default:
                        airGLogger.w("Unhandled MessageType: "+ messageType.toString(), null);                        
                        continue;
                }            
	            mMessageList.add(messageHash);
	            ++mNumConversationMessages;
	            ++numMessagesAdded;
            } while (cursor.moveToNext());
            airGCursor.CloseCursor(cursor);
            
            // Only message rows count toward the 50. With 57 messages, the 7 oldest are removed.
            if (mNumConversationMessages > 50) {
                truncateMessages(mNumConversationMessages - 50);
            }            
            if (lastReadMessageId != null) {
                mLastReadMessageId = lastReadMessageId;
                mLastReadMessagePostDate = lastReadMessagePostDate;
            }            
            mConversationAdapter.notifyDataSetChanged();
            // Scrolls only when rows were added, during the initial load or an incremental fetch,
            // so a full reload later in the session keeps the scroll position.
            if ((mInitializingNewConversation || addingNewMessages) && numMessagesAdded > 0) {
                scrollToBottom();
            }            
            // Group chats pace read receipts through the throttle; one-to-one chats send them at
            // once. Either way the receipt names the newest known message.
            if (mIsGroupChat) {
                mReadMessagesThrottle.postMessageRead(mLastReadMessageId);
            } else {
                sendMessageRead(mLastReadMessageId);
            }
            if (missingImageMessages.size() > 0) {
                postImageMessageDownload(missingImageMessages);
            }

            
        }
    }
    
    /**
     * Removes the oldest numToTruncate message rows, keeping date stamps in place as it goes.
     * Afterwards only the last leading date stamp is kept. Truncating 3 from D1,A,B,D2,C,E: A and
     * B are removed, D2 is stepped over, and C is removed, giving D1,D2,E. The cleanup then drops
     * D1, leaving D2,E.
     */
    private void truncateMessages(int numToTruncate) {
        if (numToTruncate <= 0) {
            return;
        }
        
        HashMap<String, String> msgData;
        String type;
        int numMessages = mMessageList.size();
        boolean truncate;
        
        final ArrayList<String> truncatedImagesList = new ArrayList<String>();

        int topMessageIndex = 0;
        
        // Each pass either removes the row at topMessageIndex or steps past a date stamp, so the
        // loop runs until enough rows are gone or every original position has been visited.
        for (int messageIndex=0; messageIndex<numMessages && numToTruncate>0; ++messageIndex) {
            msgData = mMessageList.get(topMessageIndex);
            if (msgData == null) {
                airGLogger.e("Truncating NULL message", null);
                truncate = true;
            } else {
                truncate = false;
                type = msgData.get("type");
                MessageType messageType;
                try {
                    messageType = MessageType.valueOf(type);
                } catch (Exception ex) {
                    airGLogger.e(ex.toString(), null);
                    truncate = true;
                    messageType = null;
                }
                if (messageType != null) {
                    // Date stamps are stepped over, not counted, so only message rows reduce
                    // numToTruncate.
                    if (messageType == MessageType.DATE) {
                        ++topMessageIndex;
                    } else {
                        truncate = true;
                        // Image uris are gathered from removed rows, but this method does not pass
                        // them on.
                        if (messageType == MessageType.IMAGE) {
                            final String imageUri = msgData.get("uri");
                            if (imageUri != null) {
                                truncatedImagesList.add(imageUri);
                            }
                        }
                    }
                }
            }
            
            if (truncate) {
                mMessageList.remove(topMessageIndex);
                --numToTruncate;
                --mNumConversationMessages;
            }
        }
        
        // Find the last date stamp to keep it
        int lastDateToKeepIndex = -1;
        numMessages = mMessageList.size();
        
        // Finds the index of the last date stamp in the leading run. Rows whose type fails to
        // parse are skipped.
        for (int messageIndex=0; messageIndex<numMessages; ++messageIndex) {
            type = mMessageList.get(messageIndex).get("type");
            MessageType messageType;
            try {
                messageType = MessageType.valueOf(type);
            } catch (Exception ex) {
                airGLogger.e(ex.toString(), null);
                continue;
            }  
            
            if (messageType != MessageType.DATE) { 
                break;
            } 
            lastDateToKeepIndex = messageIndex; 
        }
        // If the list does not start with a date stamp, the error is logged and no stamps are
        // removed.
        if (lastDateToKeepIndex == -1) {
            airGLogger.e("lastDateToKeepIndex should not be -1", null);
            return;
        }
                    
        // Remove the rest of the date stamps that are no longer needed
        for (int messageIndex=0; messageIndex<lastDateToKeepIndex; ++messageIndex) {
            // Removing at index 0 repeatedly drops every leading stamp before the kept one.
            mMessageList.remove(0);
        }
    }
    
    /**
     * Stores the post time as hours and minutes in msgData, and returns a DATE row when a stamp is
     * needed. That happens for the first message, or when this message is later than the previous
     * one and falls on another calendar day. A null postDate returns null and changes nothing.
     */
    private HashMap<String, String> checkIMMessageTimeStamp(final String postDate, final HashMap<String, String> msgData) {
        HashMap<String, String> timeStampMsgData = null;
        if (postDate == null) {
        	return timeStampMsgData;
        }
        final Long postTime = Long.parseLong(postDate);
        mTempTime.set(postTime);
        boolean addDateStamp = false;
        if (mLastMessagePostTime == null) {
            mLastMessagePostTime = new Time(Time.getCurrentTimezone());
            addDateStamp = true;
        } else if (mLastMessagePostTime.before(mTempTime)) {
            if (mLastMessagePostTime.year != mTempTime.year ||
                mLastMessagePostTime.month != mTempTime.month ||
                mLastMessagePostTime.monthDay != mTempTime.monthDay) {
                addDateStamp = true;
            }
        }
        // The tracked time moves to this message even when it is earlier, so the next comparison
        // is against this message.
        mLastMessagePostTime.set(postTime);
        
        if (msgData != null) {
            final String currentPostTimeStr = mLastMessagePostTime.format("%H:%M");
            msgData.put(MESSAGE_TIME_STAMP, currentPostTimeStr);
        }
        if (addDateStamp) {
            timeStampMsgData = new HashMap<String, String>();
            timeStampMsgData.put("type", MessageType.DATE.toString());
            timeStampMsgData.put("postDate", postDate);            
        }  
        return timeStampMsgData;
    }
      
    private void addBlockedMessage(final String participantId) {
        // todo: not implemented yet
    }
    
    /**
     * Flags each blocked participant once, then calls addBlockedMessage for it. The
     * blockedNotified flag keeps later reloads from repeating the call.
     */
    private void notifyOfBlockedParticipants() {
        if (mParticipantList != null) {
            Participant participant;
            final int numPartIds = mParticipantList.size();
            for (int partIdIndex=0; partIdIndex<numPartIds; ++partIdIndex) {
                participant = mParticipantList.get(partIdIndex);
                if (participant.isBlocked() && !participant.isBlockedNotified()) {
                    participant.setIsBlockedNotified(true);
                    addBlockedMessage(participant.getContactId());
                }   
            }
        }
    }
    /**
     * Sends a read receipt (type 201) for messageId in this session. A null id sends nothing.
     */
    private void sendMessageRead(final String messageId) {
        if (messageId != null) {
            final Bundle data = new Bundle();
            data.putString("sessionId", mSessionId);
            data.putString("messageId", messageId);
            AppHelper.sendMessage(mBaseActivityHelper, 201, data);
            airGLogger.v((System.currentTimeMillis()%1000000L)+" === sendMessageRead "+messageId, new String[]{"readmsg"});
        }
    }
    
    /**
     * Sends an existing local file as an IMAGE message with its file URI. A null path, a missing
     * file or an exception from the send returns false. A toast shows only when notifyOnError is
     * set, and the list scrolls to the bottom in every case.
     */
    private boolean sharePhoto(final String filePath, final boolean notifyOnError) {
        boolean success = true;
        if (filePath != null) {
            final File file = airGFile.getFileFromPath(filePath);
            if (file != null && file.exists()) {                              
                final URI fileUri = file.toURI();
                
                final Bundle data = new Bundle();
                data.putString("sessionId", mSessionId);
                data.putString("type", MessageType.IMAGE.toString());            
                data.putString("uri", fileUri.toString());
                
                if (success) {
                    if (sendIMMessageCommon(data) != null) {
                        success = false;
                    }
                }
                
            } else {
                success = false;
            }            
        } else {
            success = false;
        }
        if (notifyOnError && !success) {
            Toast.makeText(this, airGString.getStringResource(getResources(), R.string.cant_send_image), Toast.LENGTH_SHORT).show();           
        }
        scrollToBottom();
        return success;
    }
    
    /**
     * Resolves a content URI to its file path through the media store. The file is accepted only
     * with a valid image extension, copied into message storage under the session's LIBRARY name,
     * and sent. A failed copy or a wrong extension shows a toast. A null URI does nothing.
     */
    private void sharePhoto(final Uri imageUri) {
        if (imageUri != null) {
            final String[] filePathColumn = {MediaColumns.DATA};
            final Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
            if (cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String filePath = cursor.getString(columnIndex);
                
                final Resources resources = getResources();
                
                if (AppHelper.hasValidImageFileExtension(filePath)) {
                    filePath = mStorageManager.saveMessageFile(filePath, mSessionId, StorageSourceType.LIBRARY);
                    if (filePath == null) {
                        Toast.makeText(this, airGString.getStringResource(resources, R.string.cant_save_to_share), Toast.LENGTH_SHORT).show();                        
                    } else {
                        sharePhoto(filePath, true);
                    }
                } else {
                    Toast.makeText(this, airGString.getStringResource(resources, R.string.invalid_image_file), Toast.LENGTH_SHORT).show();
                }                
            }
            airGCursor.CloseCursor(cursor);
            scrollToBottom();
        }
    }
    
    /**
     * Every outgoing message passes through here. The current mode is added as an ordinal (GROUP
     * or ONE_TO_ONE), and the message is sent as type 200, whose reply goes to
     * processSentMessageResult. A non-null return means the send failed.
     */
    private Exception sendIMMessageCommon(Bundle data) {
        if (data == null) {
            data = new Bundle();
        }
        data.putInt("conversationMode",
            (mIsGroupChat?ConversationMode.GROUP:ConversationMode.ONE_TO_ONE).ordinal());
        final Exception ex = AppHelper.sendMessage(mBaseActivityHelper, 200, data);
        return ex;
    }
    
    /**
     * Derives a missing title from participants. One gallery entry gives that person's name,
     * several give the group chat title, and none gives the generic chat title. A permanent title
     * is saved as the default but not shown while the typing thread is running. Temporary titles
     * are always shown.
     */
    private void updateHeaderTitle(final String title, final boolean isTempTitle) {
        String newTitle = title;
        final Resources resources = getResources();
        if (newTitle == null) {
            final int numActiveParticipants = mParticipantGalleryAdapter.getCount();
            if (numActiveParticipants > 0) {
                Participant participant;
                if (numActiveParticipants == 1) {
                    participant = (Participant)mParticipantGalleryAdapter.getItem(0);
                    newTitle = getDisplayName(participant.getContactId());
                } else {
                    newTitle = airGString.getStringResource(resources, R.string.header_title_group_chat);
                }
            } else {
                newTitle = airGString.getStringResource(resources, R.string.header_title_chat);
            }
        }
        if (!isTempTitle) {
            mDefaultTitle = newTitle;
            if (mTypingIndicatorThread!=null && mTypingIndicatorThread.isAlive()
                    && !mTypingIndicatorThread.isFinished()) {
                // don't update the displayed title while the typing indicator is shown
              return;  
            }
        }
        
        mBaseActivityHelper.setHeaderTitleText(newTitle);
    }
    private void resetHeaderTitle() {
        updateHeaderTitle(mDefaultTitle, true);
    }
    
    /**
     * Shows the status icon and aligns its top margin with the title text's baseline. With the
     * title at top 10 and baseline 20, the margin becomes 30. When the title reports no baseline
     * (-1), the margin is left as it is.
     */
    private void updateHeaderStatusIcon(final int resourceId) {
        mBaseActivityHelper.setHeaderStatusIconVisibility(true);
        mBaseActivityHelper.setHeaderStatusIconResource(resourceId);
        final ImageView headerStatusIcon = mBaseActivityHelper.getHeaderStatusIcon();
        final RelativeLayout.LayoutParams headerStatusIconLayoutParams = (RelativeLayout.LayoutParams)headerStatusIcon.getLayoutParams();
        final TextView headerTitleText = mBaseActivityHelper.getHeaderTitleText();
        final int headerTitleTextBaseline = headerTitleText.getBaseline();
        if (headerTitleTextBaseline != -1) {
            headerStatusIconLayoutParams.topMargin = headerTitleText.getTop() + headerTitleTextBaseline;
        }
    } 
    
    private void resetHeaderStatusIcon() {
        mBaseActivityHelper.setHeaderStatusIconVisibility(false);
    }
    
    /**
     * Queues a typing notice for an active, unblocked participant. A finished thread rejects new
     * entries, so a new thread is created and the entry retried. The thread is started only when
     * it is neither running nor finished.
     */
    private void updateTypingIndicator(final String contactId) {
        if ((contactId != null) && mParticipantList.containsKey(contactId)) {
            final Participant participant = mParticipantList.get(contactId);            
            // prevent new notification if participant is not currently active or was blocked
            if (participant.isActive() && !participant.isBlocked()) {                      
                if (mTypingIndicatorThread == null) {
                    mTypingIndicatorThread = new TypingIndicatorThread(mBaseActivityHelper.getHandler());
                }
                try {
                    mTypingIndicatorThread.enqueue(contactId);
                } catch (TypingIndicatorThreadFinishedException e) {
                    // recreate since thread finished and reset its state 
                    mTypingIndicatorThread = new TypingIndicatorThread(mBaseActivityHelper.getHandler());
                    try {
                        mTypingIndicatorThread.enqueue(contactId);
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
    
    /**
     * @return always false
     */
    public static boolean getScrollState() {
        return false;
    }  
    public static URI getprofileUri(){
        // Set by startConversation; null until a photo URI has been received.
        return mProfilePhotoUri;
    }

    /**
     * Adds or updates a participant for each cursor row. A local contact record supplies the name,
     * a non-empty photo uri and the blocked flags, and marks the participant as a contact. Without
     * a record, the participant is a non-contact, blocked only if the user is blocked. The gallery
     * and mode are then refreshed.
     */
    private void updateParticipantsDataCache(final Cursor participants) {
        if ((participants != null) && participants.moveToFirst()) {
            String contactId;
            String displayName;
            String uri;
            String active;
            String blocked;
            String blockedNotified;
            Participant theParticipant;
            final int idxContactId = participants.getColumnIndex("contactId");
            final int idxDisplayName = participants.getColumnIndex("displayName");
            final int idxActive = participants.getColumnIndex("active");
            final ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
            Cursor contactDetails;
            
            do {
                contactId = participants.getString(idxContactId);
                displayName = participants.getString(idxDisplayName);
                active = participants.getString(idxActive);

                if (!mParticipantList.containsKey(contactId)) {
                    theParticipant = new Participant(contactId);
                    mParticipantList.put(contactId, theParticipant);
                } else {    
                    theParticipant = mParticipantList.get(contactId);
                }
                // Only "1" sets the participant active here. Clearing happens in
                // deleteParticipantView, or through the full clear in loadParticipantsData.
                if (active != null && active.equals("1")) {
                    theParticipant.setIsActive(true);
                }
                
                contactDetails = contactDataHelper.getContactById(contactId);
                if ((contactDetails != null) && contactDetails.moveToFirst()) {
                    displayName = contactDataHelper.getDerivedName(contactDetails);
                    uri = airGCursor.getStringFromCursor(contactDetails, "localPhotoUri"); 
                    blocked = airGCursor.getStringFromCursor(contactDetails, "blocked"); 
                    blockedNotified = airGCursor.getStringFromCursor(contactDetails, "blockedNotified");  
                    if ((uri != null) && (uri.length() != 0)) {
                        theParticipant.setPhotoUri(uri);
                    }
                    theParticipant.setIsContact(true);
                    theParticipant.setIsBlocked((blocked != null) && blocked.equals("1"));
                    // Any non-null stored value counts as already notified.
                    theParticipant.setIsBlockedNotified(blockedNotified != null);
                } else {
                    theParticipant.setIsContact(false);
                    
                    if (contactDataHelper.isUserBlocked(contactId)) {
                        theParticipant.setIsBlocked(true);
                    }
                }
                
                theParticipant.setDisplayName(displayName);
                
                if (displayName == null || displayName.length() == 0) {
                    airGLogger.w("Empty display name", null);
                }
                airGCursor.CloseCursor(contactDetails);
            } while (participants.moveToNext());
            
            refreshParticipantGallery();

            // Header action items show only when the menu is hidden and at least one active,
            // non-system participant exists.
            mBaseActivityHelper.setHeaderActionItemsVisibility(mMenuViewContainer.getVisibility()!=View.VISIBLE && hasValidParticipants());

        }
    }
    
    private void refreshParticipantGallery() {
        mParticipantGalleryAdapter.notifyDataSetChanged();
        updateConversationMode();
    }
    
    /**
     * More than one gallery entry means group mode, which starts the throttle from the last read
     * message. Otherwise the throttle stops, and a single entry is remembered as the one-to-one
     * participant. Zero entries is logged and clears it. The title is re-derived in every case.
     */
    private void updateConversationMode() {
        final int numActiveParticipants = mParticipantGalleryAdapter.getCount();
        mIsGroupChat = numActiveParticipants > 1;        
        if (mIsGroupChat) {
            mReadMessagesThrottle.start(mLastReadMessageId);     
        } else {
            mReadMessagesThrottle.stop();
            if (numActiveParticipants == 1) {
                mLastOneToOneParticipant = ((Participant)mParticipantGalleryAdapter.getItem(0)).getContactId();               
            } else {
                airGLogger.w("Invalid number of active participants: "+numActiveParticipants, null);
                mLastOneToOneParticipant = null;
            }
        }
        resetHeaderTitle();
    }
    
    /**
     * When the added contact was a pending shared contact, the history is reloaded so its card
     * shows contact data. The participant view is refreshed, a toast names them, and PRESENCE
     * system rows from that contact are marked as being a contact. The adapter refreshes only if
     * such a row changed.
     */
    private void processSuccessAddIMContact(final String contactId, final String nonParticipantDisplayName) {
        if (contactShare.containsKey(contactId)) {
            loadHistory();
            contactShare.remove(contactId);
        }
        insertParticipantView(contactId);
    	final Resources resources = getResources();     
    	Participant participant = mParticipantList.get(contactId);
    	String displayName;
    	if (participant == null) {    	    
    	    displayName = nonParticipantDisplayName;
    	} else {    	    
    	    displayName = participant.getDisplayName();
    	}
        if (displayName == null) {
            displayName = airGString.getStringResource(resources, android.R.string.unknownName);
        }
    	Toast.makeText(this, airGString.getStringResource(resources, R.string.x_added_to_friends, new String[] {displayName}), Toast.LENGTH_SHORT).show();

        
        //Now we need to update the adapter with SystemMessage data
        final int numMessages = mMessageList.size();
        boolean updated = false;
        for (int messageIndex=0; messageIndex<numMessages; ++messageIndex) {
            final HashMap<String, String> messageData = mMessageList.get(messageIndex);
            final String type = messageData.get("type");
            MessageType messageType;
            try {
                messageType = MessageType.valueOf(type);
            } catch (Exception ex) {
                airGLogger.e(ex.toString(), null);
                continue;
            }
            if (messageType == MessageType.SYSTEM) {
                final String subType = messageData.get("systemMsgType");
                SystemMessageType systemMessageType = null;
                try {
                    systemMessageType = SystemMessageType.valueOf(subType);
                } catch (Exception ex) {
                    airGLogger.e(ex.toString(), null);
                }
                if (systemMessageType != null && systemMessageType == SystemMessageType.PRESENCE) {
                    final String currentContactId = messageData.get("contactId");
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
    }
    
    /**
     * True when at least one participant is active and not a system user id.
     */
    private boolean hasValidParticipants() {
        int validParticipantCount = 0;
        String contactId;
        Participant participant;
        final int numParticipants = mParticipantList.size();
        for (int participantIndex=0; participantIndex<numParticipants; ++participantIndex) {
            participant = mParticipantList.get(participantIndex);
            if (participant == null || !participant.isActive()) {
                continue;
            }
            contactId = participant.getContactId();
            if (AppHelper.isSystemUserId(contactId)) {
                continue;
            }
            ++validParticipantCount;
        }        
        return validParticipantCount > 0;
    }
    
    /**
     * Does nothing while the menu is gone. The first call computes the display ratio; if it is
     * below 1.25, the display is treated as portrait and the gallery is reconfigured before the
     * grid is set. Later calls below the threshold return early. Both known orientations use 2
     * columns and the same background, and other orientations change nothing.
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
            // no adjustments for non-wide-screen displays
            return;
        }       
        int backgroundResourceId;
        int numColumns; 
        switch (mCurrentOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                backgroundResourceId = R.drawable.menu_options_bg_1x2;
                numColumns = NUM_COLUMNS_MENU_VIEW_OPTIONS_LANDSCAPE;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                backgroundResourceId = R.drawable.menu_options_bg_1x2;
                numColumns = NUM_COLUMNS_MENU_VIEW_OPTIONS_PORTRAIT;
                break;
            default: 
                return;
        }
        mMenuViewOptions.setBackgroundResource(backgroundResourceId);
        mMenuViewOptions.setNumColumns(numColumns);
    }
        
    /**
     * Reloads one participant's row from session storage into the cache, then refreshes the
     * gallery, mode and message rows. A null id does nothing.
     */
    private void insertParticipantView(final String participantId) {
        if (participantId != null) {
            final Cursor participant = IMSessionsDataHelper.getInstance(this).getParticipant(mSessionId, participantId);
            updateParticipantsDataCache(participant);
            airGCursor.CloseCursor(participant);
            mParticipantGalleryAdapter.notifyDataSetChanged();
            mConversationAdapter.notifyDataSetChanged();
        }        
    }
    
    /**
     * Stores the participant as inactive in session storage and in the cache, then refreshes the
     * gallery, the mode and the message rows. An id missing from the cache is still stored as
     * inactive.
     */
    private void deleteParticipantView(String participantId) {
        if (participantId != null) {
            IMSessionsDataHelper.getInstance(this).updateParticipantActivity(mSessionId, participantId, false);
            final Participant theParticipant = mParticipantList.get(participantId);
            if (theParticipant != null) {                
                theParticipant.setIsActive(false);
                refreshParticipantGallery();
                mConversationAdapter.notifyDataSetChanged();
            }
        }
    }
    
    protected Participant getParticipant(final String participantId) {
        return mParticipantList.get(participantId);
    }
    
    /**
     * Returns the cached name, or the platform's "unknown name" string when the participant is
     * unknown or has no name.
     */
    protected String getDisplayName(final String participantId) {
        String displayName;
        final Participant theParticipant = mParticipantList.get(participantId);
        if (theParticipant != null && (displayName = theParticipant.getDisplayName()) != null) {
            return displayName;
        } else {
            displayName = getString(android.R.string.unknownName);
        }
        return displayName;
    }
    /**
     * Returns the participant's cached bitmap, or decodes a rounded photo from their photo uri and
     * caches it on the participant. Unknown ids, null ids and failed decodes return null.
     * onDestroy recycles these bitmaps.
     */
    protected Bitmap getParticipantPhoto(final String contactId) {
        Bitmap image =  null;
        if (contactId  == null) {
            return null;
        }
        Participant theParticipant = mParticipantList.get(contactId);
        if (theParticipant != null) {
            image = theParticipant.getBitmap();          
        }
        if (image != null) {           
            return image;
        }

        if (mParticipantList.containsKey(contactId)) {
            final String uriString = mParticipantList.get(contactId).getPhotoUri();
            image = getProfileBitmap(uriString);

            if (image != null) {
                theParticipant.setBitmap(image);
            }
        }
        return image;
    }

    /**
     * Stores the new photo uri and clears the cached bitmap, so the next getParticipantPhoto
     * decodes the new photo. The gallery's copy is removed even for an unknown contact, and
     * message rows refresh.
     */
    private void updateParticipantPhoto(final String contactId, final String uri) {
        if (contactId != null) {
            if (mParticipantList.containsKey(contactId)) {
                final Participant theParticipant = mParticipantList.get(contactId);
                theParticipant.setPhotoUri(uri);     
                theParticipant.setBitmap(null);
            }            
            mParticipantGalleryAdapter.removeProfilePhoto(contactId);
            mConversationAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Updates the names of cached participants from contact records. Only trimmed, non-empty names
     * are used, and rows without an id are skipped. Rows, gallery and title refresh only when a
     * name changed.
     */
    private void updateParticipantProfiles(final String[] contactIds) {
        if (contactIds != null) {
            String contactId;
            Participant theParticipant;
            String displayName;
            boolean participantProfilesUpdated = false;
            final ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
            final Cursor contacts = contactDataHelper.getContactsById(contactIds);
            if (contacts.moveToFirst()) {               
                final int idxContactId = contacts.getColumnIndex("contactId");
                final int idxAliasName = contacts.getColumnIndex("aliasName");
                final int idxDisplayName = contacts.getColumnIndex("displayName");
                
                do {                  
                    contactId = contacts.getString(idxContactId);                    
                    if (contactId != null) {
                        displayName = contactDataHelper.getDerivedName(contacts, idxAliasName, idxDisplayName);
                        displayName = airGString.trimString(displayName);
                        if (displayName != null && displayName.length() > 0) {
                            theParticipant = mParticipantList.get(contactId);
                            if (theParticipant != null) {
                                theParticipant.setDisplayName(displayName);
                                participantProfilesUpdated = true;
                            }
                        }
                    }
                } while (contacts.moveToNext());
            }            
            airGCursor.CloseCursor(contacts);
            
            if (participantProfilesUpdated) {
                mConversationAdapter.notifyDataSetChanged();   
                mParticipantGalleryAdapter.notifyDataSetChanged();
                resetHeaderTitle();
            }
        }
    }
    
    /**
     * Decodes the photo at the URI into a 40-pixel, center-cropped bitmap with a corner radius of
     * 5. A null URI string or a failed decode returns null, and the failure is logged.
     */
    public Bitmap getProfileBitmap(final String uriString) {
        Bitmap image;
        if (uriString == null) {
            return null;
        }
        final URI uri = URI.create(uriString);
        image = airGImage.getCenterCroppedRoundedPhoto(this, uri, PROFILE_PHOTO_SIZE, PROFILE_PHOTO_ROUNDED_RADIUS,
            EMOTICON_SIZE);
        if (image == null) {
            airGLogger.e("unable to generateProfileBitmap");
        }
        return image;
    }

    /**
     * Prepares the camera output path as the storage "msg" directory, a slash, and the session's
     * CAMERA file name with ".jpg". The photo activity is then started, and onActivityResult reads
     * the path back when the camera is used.
     */
    private void handleSharePhotoButtonClick() {
        final String filePath = mStorageManager.getDirectory("msg");
        final String fileName = mStorageManager.getSaveMessageFileName(mSessionId, StorageSourceType.CAMERA);
        mCapturedImageFilePath =  airGFile.normalizeDirectoryPath(filePath)+ "/" + fileName + ".jpg";
        airGLogger.d(mCapturedImageFilePath);
        AppHelper.startGetPhotoActivityForResult(this,mCapturedImageFilePath);
    }
    
    /**
     * Called when a list row is recycled. If the row carries a cached bitmap uri, its reference to
     * the shared cache is released, using the weakly held bitmap if it still exists. Both tags are
     * then cleared so the same view never releases twice.
     */
    private void removeBitmapReference(final View listItemView) {
        if (listItemView != null) {
            final String bmpUriStr = (String)listItemView.getTag(R.integer.tag_key_recyclable_bitmap_uri);
            if (bmpUriStr != null) {          
                @SuppressWarnings("unchecked")
                final WeakReference<Bitmap> bmpRef = (WeakReference<Bitmap>)listItemView.getTag(R.integer.tag_key_recyclable_bitmap);
                if (bmpRef != null) {
                    final Bitmap bmp = bmpRef.get();                                     
                    mSharedPhotoCache.removeReference(bmpUriStr, bmp, listItemView);
                } else {
                    airGLogger.v("eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee", new String[]{"listview"});
                    airGLogger.v("eeeeeeeee removeBmpRef bmp ref is null eeeeeeeeeeeeee"+bmpUriStr, new String[]{"listview"});
                    airGLogger.v("eeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee", new String[]{"listview"});
                } 
                listItemView.setTag(R.integer.tag_key_recyclable_bitmap_uri, null);
                listItemView.setTag(R.integer.tag_key_recyclable_bitmap, null);
            }
        }
    }
}
