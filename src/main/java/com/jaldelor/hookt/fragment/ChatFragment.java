/*
 * Shows one chat thread and sends its messages. setChatId starts a chain of three cursor loaders:
 * the chat row sets the group flag and owner and starts the participants loader, and the
 * participant task builds mParticipants and then starts the messages loader, whose cursor feeds
 * ChatMessagesAdapter. Text, stickers, typing indicators, deletions, photos and read receipts go
 * out through ServerAPI, and failures come back to onFailure. Most methods share mChatId,
 * mSelfUid, mIsServerChat and mParticipants. A draft is stored per chat in onPause and restored in
 * onResume, and onAttach throws unless the host implements ChatListener.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.android.ui.dialog.TwoButtonDialog;
import com.jaldelor.android.ui.util.Keyboard;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.PhotoSliderActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.emotics.Emoticon;
import com.jaldelor.hookt.emotics.ParticipantDrawer;
import com.jaldelor.hookt.emotics.ReactionManager;
import com.jaldelor.hookt.exception.NotConnectedException;
import com.jaldelor.hookt.fragment.base.BaseHooktListFragment;
import com.jaldelor.hookt.jobs.Job;
import com.jaldelor.hookt.jobs.JobManager;
import com.jaldelor.hookt.model.ChatListener;
import com.jaldelor.hookt.model.UserTypingReceiver;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.contact.Participant;
import com.jaldelor.hookt.model.contact.ParticipantList;
import com.jaldelor.hookt.model.message.ChatViewUtils;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.model.message.chat.HooktPictureMessage;
import com.jaldelor.hookt.model.message.chat.HooktRemovedMessage;
import com.jaldelor.hookt.model.message.chat.HooktStickerMessage;
import com.jaldelor.hookt.model.message.chat.HooktTextMessage;
import com.jaldelor.hookt.model.message.chat.HooktUserPresenceMessage;
import com.jaldelor.hookt.model.message.chat.HooktUserTypingMessage;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.BaseServerContentColumns;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.provider.ParticipantColumns;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ISendMessageCallback;
import com.jaldelor.hookt.serverapi.IServerAPICallback;
import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;
import com.jaldelor.hookt.serverapi.JobUploadMessagePhoto;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.syncadapter.Unfriender;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.tags.ChatMessageRow;
import com.jaldelor.hookt.ui.widget.SquarableImageView;
import com.jaldelor.hookt.util.ChatUtils;
import com.jaldelor.hookt.util.Device;
import com.jaldelor.hookt.util.PicassoUtil;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

/** 
 * Hookt's single chat thread UI. 
 * An Activity that uses this must implement ChatListener.
 * 
*/
public class ChatFragment extends BaseHooktListFragment implements View.OnClickListener, ISendMessageCallback, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Logger tagged "Chat", used for all diagnostics in this fragment and its inner classes.
     */
    private final Log.Tagged LOG = Log.tag("Chat");
    /**
     * Loader ids for the chat row, its messages and its participants. onCreateLoader,
     * onLoadFinished and onLoaderReset switch on these three, and the first two throw on any other
     * id.
     */
    private static final int CHAT_LOADER_ID = 1000;
    private static final int MESSAGE_LOADER_ID = 1001;
    private static final int PARTICIPANTS_LOADER_ID = 1002;
    /**
     * Handler message code that TypingHandler handles by restoring the chat icon and title.
     */
    private static final int CLEAR_TYPING_STATUS = 6;
    /**
     * Milliseconds used twice: as the smallest gap between outgoing typing indicators, and as how
     * long the incoming "typing" title stays before it is cleared.
     */
    private static final long TYPING_INDICATOR_MIN_INTERVAL = 5000;
    
    private LayoutInflater mInflater;
    private ChatListener mListener;
    private ChatMessagesAdapter mMessagesAdapter;
    /**
     * Guards the message field and send button together across the text watcher, sendTextMessage
     * and insertEmoticon.
     */
    private final Object sendingLock = new Object();
    /**
     * Guards the check-and-reset of mLastTypingIndicatorSent and mCharsChangedSinceIndicator in
     * sendTypingIndicatorMaybe.
     */
    private final Object typeLock = new Object();
    
    private String mCurrentChatTitle;
    private String mSelfUid;
    private String mMyId;

    private Contact mOtherGuy = null;
    private Contact mMe = null;
    private EditText mMessageEdit;
    
    /**
     * The three pixel sizes stay -1 until onAttach reads them from resources and the display.
     */
    private int mParticipantPictureSize = -1;
    private int mDisplayPictureSize = -1;
    private int mMaxPhotoSize = -1;    
    private Button mSendBtn;

    /**
     * Guards mReceiptMap, which AsyncMarkChatRead reads on a background thread and the receipt
     * callback adds to.
     */
    private final Object receiptLock = new Object();
    /**
     * Ids of messages whose read receipt the server accepted, so the same latest unread message is
     * not reported twice. Entries are only added, never removed.
     */
    private HashSet<String> mReceiptMap = new HashSet<String>();
    private ParticipantDrawer mParticipantsDrawer;
    private LinearLayout mParticipantsView;
    /**
     * Null until setChatId runs; onChatCursorLoaded later overwrites it with the id column of the
     * loaded chat row.
     */
    private String mChatId = null;
    /**
     * True when the chat row's server-generated column equals 1, which marks a group chat. It
     * stays false until the chat cursor loads, so earlier calls treat the chat as one-to-one.
     */
    private boolean mIsServerChat;
    
    private UserTypingReceiver mTypingReceiver;
    private ReactionManager reactManager;
    private String mUnknownUserName;
    /**
     * Null until the first participants cursor is processed; after that the same object is
     * reloaded in place.
     */
    private ParticipantList mParticipants;
    /**
     * Owner id from the chat row, or this user's id when the row has none.
     */
    private String mChatOwner;
    private long mStartTime;

    /**
     * Text messages are handed to this manager as SendTextMessageJob instances instead of being
     * sent from the click handler.
     */
    private final JobManager mSendManager = new JobManager(1);
    /**
     * Throttle state for outgoing typing indicators: time of the last one sent and edits counted
     * since then.
     */
    private long mLastTypingIndicatorSent = 0;
    private int mCharsChangedSinceIndicator = 0;
    /**
     * Clears the incoming "typing" title; created once per fragment with a reference to it.
     */
    private final TypingHandler mTypingHandler = new TypingHandler(this);
    private TextWatcher textWatcher;
    
    /**
     * Starts a UserTypingReceiver for mChatId, reusing the current one when it already watches the
     * same chat. It returns without doing anything while no activity is attached.
     */
    private void initUserTypingReceiverMaybe() {
        if (mTypingReceiver != null && mTypingReceiver.chat.equals(mChatId))
            return;
        
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        // The old receiver is stopped before it is replaced, so that two receivers never run at
        // the same time.
        if (mTypingReceiver != null)
            mTypingReceiver.stop(activity);
        
        mTypingReceiver = new UserTypingReceiver(mChatId) {
            @Override
            protected void userStopTyping(String chat) {
                LOG.d("Not typing: %s", chat);
            }

            @Override
            protected void userStartTyping(String chat) {
                LOG.d("typing: %s", chat);
                // Group chats never show the typing state in the action bar.
                if (mIsServerChat)
                    return;
                
                final AppCompatActivity act = (AppCompatActivity)getActivity();
                if (act == null)
                    return;
                
                final ActionBar actionBar = act.getSupportActionBar();
                if (actionBar == null)
                    return;
                
                // Each typing event queues another clear after 5000 ms. Because the handler
                // removes every pending clear when the first one fires, events at t=0 and t=3000
                // both end at t=5000, not at t=8000.
                actionBar.setIcon(R.drawable.ic_action_edit);
                actionBar.setTitle(R.string.typing);
                mTypingHandler.sendEmptyMessageDelayed(CLEAR_TYPING_STATUS, TYPING_INDICATOR_MIN_INTERVAL);
            }
        };
        mTypingReceiver.start(activity);
    }
    
    /**
     * Restores the stored draft for this chat and records when the chat became visible, so onPause
     * can report the session time.
     */
    @Override
    public void onResume() {
        super.onResume();
        mUnknownUserName = getString(R.string.deleted_friend);
        mStartTime = System.currentTimeMillis();
        final String draft = PreferenceStore.getMessageDraft(getActivity(), mChatId);
        mMessageEdit.setText(draft);
        // The watcher is attached after the draft is set, so restoring text neither counts as
        // typing nor sends an indicator. For that reason the send button is enabled here by hand.
        initTextWatcher();
        if (!TextUtils.isEmpty(draft))
            mSendBtn.setEnabled(true);
    }
    
    /**
     * Reports the visible time, then stores a non-empty draft or clears the stored one for this
     * chat id. The watcher is removed so that later text changes do not fire it.
     */
    @Override
    public void onPause() {
        Analytics.sessionTime("Chat", System.currentTimeMillis() - mStartTime);
        final String draft = mMessageEdit.getText().toString();
        final Activity host = getActivity();
        if (TextUtils.isEmpty(draft))
            PreferenceStore.clearMessageDraft(host, mChatId);
        else
            PreferenceStore.storeMessageDraft(getActivity(), mChatId, draft);
            
        removeTextWatcher();
        super.onPause();
    }
    
    /**
     * Fails fast with IllegalArgumentException before super.onAttach when the host is not a
     * ChatListener. It caches the icon sizes and takes the display width as the edge of every chat
     * photo: on a 1080 px wide screen, pictures are resized to 1080x1080 and center-cropped.
     */
    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof ChatListener))
            throw new IllegalArgumentException("activity does not implement ChatListener");
        
        mListener = (ChatListener)activity;
        reactManager = ReactionManager.get(activity);
        final Resources resources = activity.getResources();
        mDisplayPictureSize = resources.getDimensionPixelSize(R.dimen.photo_icon_size_small);
        mParticipantPictureSize = resources.getDimensionPixelSize(R.dimen.participant_photo_size);
    
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mMaxPhotoSize = metrics.widthPixels;
        super.onAttach(activity);
    }

    /**
     * The activity is read before super.onDetach so the typing receiver, if one was started, can
     * be stopped against it. The reaction manager is dropped in every case.
     */
    @Override
    public void onDetach() {
        final FragmentActivity activity = getActivity();
        super.onDetach();
        reactManager = null;
        if (mTypingReceiver == null)
            return;
        
        if (activity == null)
            return;
        
        mTypingReceiver.stop(activity);
    }
    
    /**
     * The inflater is kept for the message rows and participant views that are inflated later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mInflater = inflater;
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    /**
     * Row of the last long-pressed message, set in onCreateContextMenu and read in
     * onContextItemSelected.
     */
    private ChatMessageRow mContextSelectedRow;
    
    /**
     * Builds the menu from the row tag of the pressed view and adds nothing when there is no tag.
     * Copy is always offered; Delete only when this user sent the message.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        v.setSelected(false);
        final ChatMessageRow row = (ChatMessageRow)v.getTag();
        if (row == null) {
            return;
        }
        
        mContextSelectedRow = row;
        
        menu.add(R.id.hookt_context_menu_group_friends, MENU_ORDER_COPY, MENU_ORDER_COPY, 
                android.R.string.copy);
        
        if (mMyId.equals(row.senderId)) {
            menu.add(R.id.hookt_context_menu_group_friends, MENU_ORDER_COPY, MENU_ORDER_DELETE, 
                    R.string.delete);
        }
    }

    /**
     * Menu items are told apart by their order value, not their id, because onContextItemSelected
     * switches on getOrder.
     */
    private static final int MENU_ORDER_DELETE = 1;
    private static final int MENU_ORDER_COPY = 0;
    @SuppressWarnings("deprecation")
    @Override public boolean onContextItemSelected(MenuItem item) {
        switch (item.getOrder()) {
        case MENU_ORDER_COPY: {
                final String text = mContextSelectedRow.messageText.getText().toString();
                // Rows with no message text, such as photo or sticker rows, get an alert instead
                // of an empty clip.
                if (TextUtils.isEmpty(text)) {
                    Toaster.alert(getActivity(), R.string.no_text_to_copy);
                } else {
                    // Below Honeycomb only the older android.text.ClipboardManager exists, with
                    // setText; newer systems take a ClipData.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(text);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
                                .getSystemService(Context.CLIPBOARD_SERVICE); 
                        ClipData clip = ClipData.newPlainText("Copied Text", text);
                        clipboard.setPrimaryClip(clip);
                    }
                    Toaster.alert(getActivity(), R.string.copied_to_clipboard);
                }
            }
            break;
        case MENU_ORDER_DELETE:
            // A row without a message id cannot be named in a removal message, so a dialog
            // explains this instead of asking to confirm.
            if (TextUtils.isEmpty(mContextSelectedRow.messageId)) {
                LOG.e("Missing message Id!");
                SingleButtonDialog.show(getActivity(), R.string.cannot_delete, 
                        R.string.cannot_delete_old_photo, true);
                
            } else
                deleteMessageDialog(mContextSelectedRow.messageId, mContextSelectedRow.photoId);
            break;
        default:
            // Items from other groups fall through to the default handling.
            return super.onContextItemSelected(item);
            
        }
         
        return true;
    }
    
    /**
     * When setChatId ran before the view existed, it runs again here. The touch listener asks for
     * focus only while the fragment is visible and returns false, so the EditText still handles
     * the touch.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (StringUtils.isNotEmpty(mChatId))
            setChatId(mChatId);
        mMessageEdit = (EditText) view.findViewById(R.id.message_input);
        mMessageEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isVisible())
                    v.requestFocusFromTouch();
                return false;
            }
        });
        mSendBtn = (Button) view.findViewById(R.id.send);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage();
            }
        });

        LOG.d("Chat fragment created");
        // The participant drawer is found under the platform id candidatesArea in the chat layout.
        mParticipantsDrawer = (ParticipantDrawer) view.findViewById(android.R.id.candidatesArea);
        mParticipantsView = (LinearLayout)view.findViewById(R.id.participants_drawer);
        // Own user id, compared with each message sender to decide whether Delete is offered.
        mMyId = AccountProvider.userId();
    }
    
    /**
     * Asks the user to confirm before deleting. Only the OK button goes on to deleteMessage; both
     * buttons dismiss the dialog.
     */
    private void deleteMessageDialog(final String messageId, String photoId) {
        final FragmentActivity activity = getActivity();
        
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
                deleteMessage(activity, messageId);
            }
        };
        
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                dlg.dismiss();
            }
        };
        
        
        TwoButtonDialog.show(activity, R.string.delete_message_dialog_title, 
                R.string.delete_message_dialog_message, 
                ok, cancel, true);
    }
    
    /**
     * Shows a progress dialog and sends a HooktRemovedMessage that names the message id. The local
     * row is deleted only after the server reports success, and the dialog is dismissed on both
     * success and failure.
     */
    private void deleteMessage(final FragmentActivity activity, final String messageId) {
        final ProgressDialog dialog = ProgressDialog.show(activity, null, 
                getString(R.string.delete_message_progress), true);
        
        final ISendMessageCallback callback = new ISendMessageCallback() {

            @Override
            public void onHttpRequestCreated(HttpUriRequest request) {
                // n/a
            }

            @Override
            public void onSuccess(Object... params) {
                Analytics.deleteMessage(true);
                dialog.dismiss();
                
                // Removes the stored message whose id column matches, which drops it from the
                // messages cursor.
                activity.getContentResolver().delete(MessageColumns.CONTENT_URI, "id=?", 
                        new String[] { messageId });
                
                Toaster.alert(activity, R.string.delete_message_succeeded);
            }

            @Override
            public void onInsert(Uri row) {
                // n/a
            }

            @Override
            public void onFailure(int statusCode, int failureCode, Object... params) {
                Analytics.deleteMessage(false);
                dialog.dismiss();
                Toaster.alert(activity, R.string.delete_message_failed);
            }

            @Override
            public void cancel() {
                // n/a
            }};
        ServerAPI.get().sendMessage(callback, new HooktRemovedMessage(mChatId, mMyId, messageId), mIsServerChat);
    }
    
    
    /**
     * Leaves the chat (or for 1-on-1 chats, deletes it.)
     */
    public void leave() {
        // The task reads mChatId and mIsServerChat itself when it runs in the background.
        new AsyncLeaveChat().execute(mChatId);
    }
    
    /**
     * Leaves a chat in the background. A one-to-one chat is deleted from the local store only,
     * while a group chat asks the server to leave the conversation with this task as the callback,
     * whose results are only logged.
     */
    private class AsyncLeaveChat extends AsyncTask<String, Void, Void> implements IServerAPICallback {
        /**
         * The application context is taken when the task is built, so the batch in the background
         * does not depend on the fragment still being attached.
         */
        private final Context mContext = getActivity().getApplicationContext();
        
        @Override
        protected Void doInBackground(final String... chatIds) {
            if (!mIsServerChat) {
                deleteLocalChat();
            } else {
                ServerAPI.get().leaveConversation(this, new String[] { mChatId }, mChatId);
            }
            
            return null;
        }
        
        /**
         * Runs two operations in one batch: delete every message of the chat, then mark the chat
         * row deleted with an unread count of zero. The result indexes 0 and 1 follow that order,
         * and a null result counts as zero.
         */
        private void deleteLocalChat() {
            LOG.w("Delete local chat");
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newDelete(MessageColumns.CONTENT_URI)
                    .withSelection("chat=?", new String[] { mChatId }).build());
            ops.add(ContentProviderOperation.newUpdate(ChatColumns.CONTENT_URI)
                    .withSelection("id=?", new String[] { mChatId })
                    .withValue("is_deleted", 1)
                    .withValue("unread_count", 0)
                    .build());
            
            final ContentProviderResult[] results = ProviderUtils.applyBatch(mContext.getContentResolver(), ops);
            // For example, 12 messages and 1 chat row logs "Deleted 12 messages and 1 chat" at
            // info level, while an empty chat, with 0 messages, logs the same line as a warning.
            final int deletedMsgs = results[0] == null ? 0 : results[0].count;
            final int deletedChats = results[1] == null ? 0 : results[1].count;
            if (deletedMsgs == 0 || deletedChats == 0)
                LOG.w("Deleted %d messages and %d chat", deletedMsgs, deletedChats);
            else
                LOG.i("Deleted %d messages and %d chat", deletedMsgs, deletedChats);
        }
        
        @Override
        public void onSuccess(Object... data) {
            LOG.i("Successfully left group chat.");
        }

        @Override
        public void onFailure(int statusCode, int failureCode, Object... data) {
            LOG.w("Leave chat failed: (%d/%d)", statusCode, failureCode);
        }

        @Override
        public void cancel() {
            // n/a
        }

        @Override
        public void onHttpRequestCreated(HttpUriRequest request) {
            // n/a
        }
        
    }
    
    /**
     * Creates a new watcher each time and keeps it in textWatcher so removeTextWatcher can take it
     * off. onResume and onPause call the two in turn. The IME send action goes to sendTextMessage.
     */
    private void initTextWatcher() {
        textWatcher = new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // n/a
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // n/a
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Counts every edit so the indicator throttle knows the user typed since the last
                // indicator.
                mCharsChangedSinceIndicator++;
                
                synchronized (sendingLock) {
                    // The send button follows the field: enabled for any text, including spaces
                    // only, and disabled when the field is empty.
                    if (s.length() > 0) {
                        mSendBtn.setEnabled(true);
                    } else {
                        mSendBtn.setEnabled(false);
                    }
                }
                
                sendTypingIndicatorMaybe();
            }
        };
        mMessageEdit.addTextChangedListener(textWatcher);
        // Asks the keyboard to show a send action, which the editor listener below catches.
        mMessageEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        mMessageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendTextMessage();
                    return true;
                }
                // Other editor actions are left to default handling.
                return false;
            }
        });
    }
    
    private void removeTextWatcher() {
        mMessageEdit.removeTextChangedListener(textWatcher);
        mMessageEdit.setOnEditorActionListener(null);
    }

    /**
     * Sends a typing message in one-to-one chats at most once per 5000 ms, and only after at least
     * one edit. With the last indicator at 10000 ms, an edit at 12000 is skipped and an edit at
     * 15500 sends one, records 15500 and resets the counter. Check and update share typeLock.
     */
    private void sendTypingIndicatorMaybe() {
        if (mIsServerChat)
            return;
        
        final long now = System.currentTimeMillis();
        synchronized(typeLock) {
            if (now - mLastTypingIndicatorSent < TYPING_INDICATOR_MIN_INTERVAL ||
                    mCharsChangedSinceIndicator == 0) {
                return;
            }
            
            mLastTypingIndicatorSent = now;
            mCharsChangedSinceIndicator = 0;
        }
        
        // Goes through sendMessage, which tells the listener only when the message reports itself
        // storable.
        sendMessage(new HooktUserTypingMessage(mChatId, mSelfUid));
    }
    
    /**
     * Returns the live participant list, which is null until the participants cursor has been
     * processed.
     */
    public Collection<Participant> getParticipants() {
        return mParticipants;
    }
    
    /**
     * Runs on every messages load, so newly arrived messages are marked read while the chat is
     * open.
     */
    private void setChatAsReadMaybe() {
        new AsyncMarkChatRead().execute();
        
    }

    private void markAsReceived(String id) {
        synchronized (receiptLock) {
            mReceiptMap.add(id);
            LOG.i("Marked message %s as read", id);
        }
    }
    
    private boolean isAlreadyMarkedReceived(String id) {
        synchronized (receiptLock) {
            return mReceiptMap.contains(id);
        }
    }

    /**
     * Empty or null ids throw NullPointerException. The contact stored under the chat id gives the
     * title and mOtherGuy when it has a display name. It returns early with no activity; otherwise
     * it installs a new adapter, reads this user's id and contact, and starts the chat loader that
     * begins the load chain.
     */
    public synchronized void setChatId(final String chatId) {
        if (TextUtils.isEmpty(chatId))
            throw new NullPointerException("chatId");
        
        mChatId = chatId;
        final Contact other = Contact.load(getActivity().getContentResolver(), mChatId);
        
        if (other != null && !TextUtils.isEmpty(other.displayName)) {
            mCurrentChatTitle = other.displayName;
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mCurrentChatTitle);
            mOtherGuy = other;
        }
        
        LOG.d("Chat Id: %s", mChatId);
        
        Activity activity = getActivity();
        if (activity == null)
            return;
        
        // Each call installs a fresh adapter with no cursor; the messages loader fills it later.
        mMessagesAdapter = new ChatMessagesAdapter();
        setListAdapter(mMessagesAdapter);
        
        mSelfUid = AccountProvider.userId();
        mMe = Contact.load(getActivity().getContentResolver(), mSelfUid);
        
        LOG.d("my Id: %s", mSelfUid);
        
        // Only the chat row is loaded here; onChatCursorLoaded starts the participants loader, and
        // the participant task starts the messages loader.
        getLoaderManager().initLoader(CHAT_LOADER_ID, null, this);
    }
    
    /**
     * This fragment is the callback, so send failures reach onFailure. Only storable messages are
     * passed to the listener.
     */
    private void sendMessage(final AbstractHooktChatMessage message) {
        ServerAPI.get().sendMessage(this, message, mIsServerChat);
        if (!message.isStorable())
            return;
        mListener.onMessageSent(message);
    }
    
    /**
     * An empty field is ignored. The text is copied into the job before the field is cleared, all
     * under sendingLock so the watcher and emoticon inserts cannot interleave. Spaces-only text
     * clears the field here, but the job trims it and drops it: "  hi " is sent as "hi".
     */
    private void sendTextMessage() {
        synchronized (sendingLock) {
            if (mMessageEdit.getText().length() <= 0)
                return;
            
            mSendManager.execute(new SendTextMessageJob(mMessageEdit.getText().toString()));
            mMessageEdit.getText().clear();
            mSendBtn.setEnabled(false);
        }
    }
    
    /**
     * Sends the sticker and records its id with analytics.
     */
    public void sendSticker(String stickerId) {
        sendMessage(new HooktStickerMessage(mChatId, stickerId, mSelfUid));
        Analytics.sentReactionMessage(stickerId);
    }
    
    /**
     * Asks the media scanner to index the file so it appears in the gallery.
     */
    private void addPicToGallery(Uri fileUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(fileUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }
    
    /**
     * Uploads the file at the uri's path to the conversation (group) or user (one-to-one) target
     * built from mChatId. Every callback outcome dismisses the progress dialog on the UI thread,
     * and only the fault and empty-id paths also tell the user.
     */
    public void sendPhoto(final Uri file, final ProgressDialog progressDialog) {
        File path = new File(file.getPath());
        
        JobUploadMessagePhoto.AsyncResult onUploadComplete = new JobUploadMessagePhoto.AsyncResult() {
            @Override
            public void onFaulted(final Activity activity, final Exception ex) {
                ChatFragment.this.LOG.d(ex.getClass().getSimpleName());
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
                // A connection failure gets a dialog suggesting the user check settings and retry;
                // any other exception gets a toast.
                if (ex instanceof NotConnectedException) {
                    SingleButtonDialog.show(activity, R.string.no_network_connection, R.string.no_network_check_settings_retry, true);
                } else {
                    Toaster.alert(activity, R.string.profile_photo_update_failed);
                }
            }
            
            @Override
            public void onDone(Activity activity, String id) {
                // An upload that finishes without a photo id is reported as an unknown error.
                if (TextUtils.isEmpty(id))
                    sendPhotoFailed(activity);
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
            
            @Override
            public void onDead(String pathToFile, final Exception ex) {
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
            
            @Override
            public void onCanceled(Activity activity) {
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
            }
        };
        
        JobUploadMessagePhoto.upload(mChatId, getActivity(), path, mIsServerChat ? 
                JobUploadMessagePhoto.toConversation(mChatId) :
                    JobUploadMessagePhoto.toUser(mChatId), 
                    onUploadComplete);
    } 
    
    /**
     * Static, so it needs the context passed in by the upload callback.
     */
    private static void sendPhotoFailed(Context cxt) {
        Toaster.alert(cxt, R.string.unknown_error_retry_later);
    }
    
    /**
     * Replaces the current selection with the emoticon text, or inserts it at the cursor when
     * start equals end. Min and max are used because a backward selection has start after end:
     * start 7 and end 3 replace characters 3 to 7.
     */
    public void insertEmoticon(Emoticon e) {
        synchronized (sendingLock) {
            int from = mMessageEdit.getSelectionStart();
            int to = mMessageEdit.getSelectionEnd();
            
            Editable editable = mMessageEdit.getText();
            editable.replace(Math.min(from, to), Math.max(from, to), e.Literal);
        }
    }
    
    /**
     * Only group chats have participant cells. The drawer is closed on the UI thread because
     * callers may be on other threads.
     */
    public void hideParticipantCells() {
        LOG.d("hideParticipantCells");
        if (!mIsServerChat)
            return;
        
        safeRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                mParticipantsDrawer.close();
            }
        });
    }


    /**
     * Only group chats have participant cells; the drawer is opened on the UI thread.
     */
    public void showParticipantCells() {
        LOG.d("showParticipantCells");
        if (!mIsServerChat)
            return;
        safeRunOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mParticipantsDrawer.open();
            }
        });
    }

    /**
     * One-to-one chats report false without touching the drawer.
     */
    public boolean isShowingParticipantCells() {
        return mIsServerChat && mParticipantsDrawer.isOpen();
    }
    
    /**
     * The fragment as a click listener opens the app's store page.
     */
    @Override
    public void onClick(View v) {
        Device.showHooktInPlayStore(getActivity());
    }

    @Override
    public void onHttpRequestCreated(HttpUriRequest request) {
        // n/a
    }


    @Override
    public void onInsert(Uri row) {
        // n/a
    }

    @Override
    public void cancel() {
        // n/a
    }

    @Override
    public void onSuccess(Object... params) {
        // n/a
    }

    /**
     * A 403 status with failure code 403 means the other user is no longer a friend; a 404 status
     * with failure code -1 means the group conversation is gone. Any other failure is only logged.
     */
    @Override
    public void onFailure(int statusCode, int failureCode, Object... params) {
        LOG.e("Failed to send message (%d/%d)", statusCode, failureCode);
        if (statusCode == HttpStatus.SC_FORBIDDEN && failureCode == 403) {
            userNotFriend();
        } else if (statusCode == HttpStatus.SC_NOT_FOUND && failureCode == -1) {
            conversationExpired();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled. Its button resets the friend record for the chat id
     * and then finishes the activity unless it is already finishing.
     */
    private void userNotFriend() {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        
        final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Unfriender.resetById(activity.getContentResolver(), mChatId);
                if (activity.isFinishing())
                    return;
                activity.finish();
            }
        };
        
        safeRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                SingleButtonDialog.show(activity, R.string.not_friends_dialog_title, 
                        R.string.not_friend_cannot_send_message, R.string.exit, click, false);
            }
        });
    }
    
    /**
     * Shows a dialog that cannot be cancelled. Its button deletes the chat row and its participant
     * rows, then finishes the activity unless it is already finishing.
     */
    private void conversationExpired() {
        final Activity activity = getActivity();
        if (activity == null)
            return;
        
        final DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ContentResolver cr = activity.getContentResolver();
                cr.delete(ChatColumns.CONTENT_URI, "id=?", new String[] { mChatId });
                cr.delete(ParticipantColumns.CONTENT_URI, "chat=?", new String[] { mChatId });
                if (activity.isFinishing())
                    return;
                activity.finish();
            }
        };
        
        safeRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                SingleButtonDialog.show(activity, R.string.no_recipients, 
                        R.string.deleted_group_conversation, R.string.exit, click, false);
            }
        });
    }
    
    /**
     * Builds or reloads mParticipants off the main thread, then starts the messages loader and
     * sorts the list. onPostExecute redraws the participant strip, reusing child views by index.
     */
    private class AsyncParticipantListCreator extends AsyncTask<Cursor, Void, Void> {
        private final LinearLayout.LayoutParams params;

        /**
         * Wrap-content params with a small left margin, built on the calling thread, where the
         * resources are read through the activity.
         */
        AsyncParticipantListCreator() {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            final int margin = getActivity().getResources().getDimensionPixelSize(R.dimen.small_spacing);
            params.leftMargin = margin;
        }
        
        @Override
        protected Void doInBackground(Cursor... cursor) {
            
            // load all participants
            final FragmentActivity activity = getActivity();
            // The first cursor builds the list with this user's id and the chat owner; later
            // cursors reload the same object.
            if (mParticipants == null) {
                mParticipants = new ParticipantList(activity, mSelfUid, cursor[0], mChatOwner);
            } else {
                mParticipants.load(activity, cursor[0]);
            }
            
            // now that we know if this is a 1-1 or 1-group, we can start showing the messages
            loadMessagesMaybe();
            
            // sort them
            mParticipants.sort();
            
            // Only active participants count toward the drawer and title.
            final int realParticipants = mParticipants.getActivesCount();
            LOG.d("%d participants (%d active)", mParticipants.size(), realParticipants);
            
            LOG.d("refreshing participant drawer");
            
            // now it's the GUI's turn
            return null;
        }
        
        @Override
        protected void onPostExecute(Void none) {
            // Updates the title and menu, then fills the strip with every active participant
            // except this user.
            final int realParticipants = mParticipants.getActivesCount();
            final int childCount = mParticipantsView.getChildCount();
            LOG.d("Participants: %d\tChildren: %d", realParticipants, childCount);
            
            // this is called on main thread, so this is valid
            updateTitle();
            refreshActionItemes();
            
            // The drawer is used only for group chats with at least one active member besides this
            // user. Otherwise the strip is hidden, and a group chat with no one else left is
            // disabled.
            if (mIsServerChat && realParticipants > 1)  { 
                // only group chats show the participants drawer
                mParticipantsView.setVisibility(View.VISIBLE);
                
                // One slot per active participant other than this user, which assumes this user is
                // among the actives: 4 actives give 3 slots.
                final View[] next = new View[realParticipants - 1]; // -1 to avoid showing myself
                int idx = 0;
                for (Participant p : mParticipants) {
                    if (!p.isActive)
                        continue;
                    
                    // Child views already in the strip are reused by position, and only missing
                    // positions get a newly inflated view.
                    if (!mSelfUid.equals(p.profile.ID)) {
                        next[idx] = mParticipantsView.getChildAt(idx);
                        if (next[idx] == null) {
                            LOG.d("New view at %d", idx);
                            next[idx] = newView();
                        } else
                            LOG.d("Reuse view at %d", idx);
                        bindView(p.profile, next[idx]);
                        LOG.d("bound view %d to %s (%s)", idx, p.profile.displayName, p.profile.ID);
                        idx++;
                    }
                }
                // Compares existing children with views bound. With 5 children and 3 bound, diff
                // is 2 and views 3 and 4 are removed. With 1 child and 3 bound, diff is -2,
                // lastView is 1, and next[1] and next[2] are added. With diff 0, lastView equals
                // next.length and nothing is added.
                final int diff = childCount - idx;
                LOG.d("diff: %d\tnext: %d\tchildren: %d", diff, idx, childCount);
                final int lastView = idx + diff;
                if (diff > 0) {
                    LOG.d("remove extra views");
                    mParticipantsView.removeViewsInLayout(idx, diff);
                } else {
                    LOG.d("adding %d views, starting at %d", next.length, lastView);
                    // New views are added after VIEW_POP_DELAY_MS rather than at once.
                    mParticipantsView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = lastView; i < next.length; i++) {
                                LOG.d("add %s at %d", next[i], i);
                                mParticipantsView.addView(next[i], params);
                            }
                        }
                    }, VIEW_POP_DELAY_MS); 
                }

                // open the drawer for an active chat, otherwise disable the conversation
                if (isActiveChat()) {
                    // An active group opens the drawer if it is closed; a group left with only
                    // this user is shut by noParticipantsLeft.
                    if (!mParticipantsDrawer.isOpen())
                        mParticipantsDrawer.open();
                } else {
                    noParticipantsLeft();
                }
            } else {
                // One-to-one chats and groups with at most one active member hide the strip.
                mParticipantsView.setVisibility(View.GONE);
                if (mIsServerChat && !isActiveChat())
                    noParticipantsLeft();
            }
        }
        
        /**
         * Looks up the participant by the id that bindView stored in the tag and opens the
         * profile. The display name and hash extras are added only when they are non-empty.
         */
        private final View.OnClickListener mParticipantClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ParticipantItem item = (ParticipantItem)v.getTag();
                final Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                final Participant contact = mParticipants.get(item.id);
                intent.putExtra("user_id", contact.profile.ID);
                if (!TextUtils.isEmpty(contact.profile.displayName))
                    intent.putExtra("display", contact.profile.displayName);
                if (!TextUtils.isEmpty(contact.profile.hash))
                    intent.putExtra("user_hash", contact.profile.hash);
                
                LOG.d("Opening user profile for '%s'. Id=%s\thash=%s", 
                        contact.profile.displayName, contact.profile.ID, contact.profile.hash);
                startActivity(intent);
            }
        };
        
        /**
         * Sets the name, falling back to the deleted-friend text, and stores the contact id for
         * clicks. The photo is loaded only while an activity is attached.
         */
        private void bindView(Contact contact, View view) {
            final ParticipantItem item = (ParticipantItem)view.getTag();
            final String name = TextUtils.isEmpty(contact.displayName) ? 
                    mUnknownUserName : contact.displayName;
            item.name.setText(name);
            item.id = contact.ID;
            final FragmentActivity activity = getActivity();
            if (activity == null)
                return;
            Contact.loadHooktOrAddressbookPhoto(activity, mParticipantPictureSize, 
                    contact.photoId, contact.lookupKey, R.drawable.ic_photo_default).
                    resize(mParticipantPictureSize, mParticipantPictureSize).
                    centerCrop().into(item.icon);
        }
        
        /**
         * Inflated without a parent; the holder tag and click listener are set once and reused
         * when the view is rebound.
         */
        private View newView() {
            final View view = mInflater.inflate(R.layout.chat_participant_item, null);
            view.setTag(new ParticipantItem(view));
            view.setOnClickListener(mParticipantClick);
            return view;
        }
        
        /**
         * Holder for one participant view; id is rewritten on each bind.
         */
        private class ParticipantItem {
            final SquarableImageView icon;
            final TextView name;
            String id;
            
            ParticipantItem(View view) {
                icon = (SquarableImageView)view.findViewById(android.R.id.icon);
                name = (TextView)view.findViewById(android.R.id.title);
            }
        }
    }
    
    /**
     * Renames the chat row to the empty-chat name on its own thread. A null context makes it do
     * nothing.
     */
    private static class MarkAsEmptyThread extends Thread {
        private final Context mContext;
        private final String mId;
        
        public MarkAsEmptyThread(Context context, String chatId) {
            mContext = context;
            mId = chatId;
        }
        @Override
        public void run() {
            if (mContext == null)
                return;
            
            final ContentValues values = new ContentValues();
            values.put("name", mContext.getString(R.string.empty_chat_name));
            mContext.getContentResolver().update(ChatColumns.CONTENT_URI, 
                    values, "id=?", new String[] { mId });
        }
    }
    
    /**
     * Marks the open chat read in the background. Groups update the local read state of every
     * unread message; one-to-one chats send a read receipt for the latest unread message only.
     */
    private class AsyncMarkChatRead extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            final FragmentActivity activity = getActivity();
            if (activity == null)
                return null;
            
            if (mIsServerChat)
                markGroupChatRead(activity);
            else 
                markOne2OneChatRead(activity);
            return null;
        }
        
        private void markGroupChatRead(Context activity) {
            final ContentValues values = new ContentValues();
            // Read state is stored as the enum ordinal, so reordering MessageReadState changes
            // what stored values mean.
            values.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
            final int messages = activity.getContentResolver().update(MessageColumns.CONTENT_URI, values, 
                    "chat=? AND read_state<>?", 
                    new String[] {
                        mChatId,
                        String.valueOf(AbstractHooktChatMessage.MessageReadState.READ.ordinal())
                    });
            
            LOG.i("Marked %d messages as read", messages);
        }

        private void markOne2OneChatRead(Context activity) {
            // No unread message, or one whose receipt was already accepted, sends nothing.
            final String lastMsgId = Queries.getChatLatestUnread(activity, mChatId);
            if (TextUtils.isEmpty(lastMsgId)) {
                LOG.d("No last unread message");
                return;
            }
            
            if (isAlreadyMarkedReceived(lastMsgId))
                return;
                
            LOG.i("Last unread message: %s", lastMsgId);
            
            final BaseServerApiCallback callback = new BaseServerApiCallback() {
                @Override
                public void onSuccess(Object... response) {
                    // Recorded only on success, so a failed receipt is retried on the next
                    // messages load.
                    markAsReceived(lastMsgId);
                }
            };
            
            ServerAPI.get().sendMessageReciept(callback, lastMsgId, mChatId, mIsServerChat);
        }
    }
    
    /**
     * Trims the text when it runs and drops it if nothing remains, then sends it as a text
     * message.
     */
    private class SendTextMessageJob extends Job {
        private final String mText;
        protected SendTextMessageJob(String text) {
            super("msg");
            mText = text;
        }

        @Override
        public void run() {
            final String msg = mText.trim();
            if (TextUtils.isEmpty(msg))
                return;
            
            sendMessage(new HooktTextMessage(mChatId, mSelfUid, msg));
        }
    }
    
    /**
     * Starts with no cursor; onMessagesLoaded swaps cursors in. Colors and the "me" label are read
     * once.
     */
    private class ChatMessagesAdapter extends CursorAdapter {
        private final int mMyBGColor;
        private final int mTheirBGColor;
        private final String selfDisplayNameString;
        private final int mLinkColor;
        
        public ChatMessagesAdapter() {
            super(ChatFragment.this.getActivity(), null, 0);
            final Resources resources = ChatFragment.this.getResources();
            mMyBGColor = resources.getColor(R.color.my_background);
            mTheirBGColor = resources.getColor(R.color.their_background);
            selfDisplayNameString = resources.getString(R.string.me);
            mLinkColor = resources.getColor(R.color.link_color);
        }
        
        /**
         * A resend button appears only for FAILED messages and resends the stored row by uri.
         * Group chats hide the status icon unless the send failed; otherwise the icon comes from
         * the send and read states.
         */
        private void setMessageStatus(final Uri uri, final ChatMessageRow messageRow,
                final AbstractHooktChatMessage.MessageReadState isRead,
                final BaseServerContentColumns.ServerContentState sendState) {
            switch (sendState) {
            case DELIVERED:
            case COMPLETE:
                messageRow.resend.setVisibility(View.GONE);
                break;
            case FAILED:
                messageRow.resend.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        ServerAPI.get().sendMessage(ChatFragment.this, uri, mIsServerChat);
                    }
                });
                messageRow.resend.setVisibility(View.VISIBLE);
                break;
            default:
                messageRow.resend.setVisibility(View.GONE);
            }
            
            // For example, a group message in DELIVERED state gets an invisible status icon, while
            // a FAILED one shows the failure icon.
            if (mIsServerChat && sendState != BaseServerContentColumns.ServerContentState.FAILED) {
                messageRow.msgStatus.setVisibility(View.INVISIBLE);
                return;
            }
            
            int resource = ChatViewUtils.getMessageStatusResource(sendState, isRead);
            messageRow.msgStatus.setVisibility(View.VISIBLE);
            messageRow.msgStatus.setClickable(false);
            messageRow.msgStatus.setOnClickListener(null);
            messageRow.msgStatus.setImageResource(resource);
        }
        
        private Uri getMsgUri(Cursor cursor) {
            return ProviderUtils.byRow(MessageColumns.CONTENT_URI, cursor.getLong(MessageColumns.IDX_ROW));
        }
        
        /**
         * Send state is stored as an ordinal; a value outside the enum range makes values()[i]
         * throw.
         */
        private BaseServerContentColumns.ServerContentState getSendState(Cursor cursor) {
            return BaseServerContentColumns.ServerContentState.values()[cursor.getInt(MessageColumns.IDX_STATE)];
        }
        
        /**
         * Own rows use the cached mMe contact: its server photo when it has a photo id, else the
         * default image.
         */
        private void bindMyRow(final AbstractHooktChatMessage entry, final ChatMessageRow row, final Cursor cursor) {
            row.view.setBackgroundColor(mMyBGColor);
            row.name.setText(selfDisplayNameString);
            setMessageStatus(getMsgUri(cursor), row, entry.ReadState, getSendState(cursor));
            if (TextUtils.isEmpty(mMe.photoId)) {
                PicassoUtil.contacts(R.drawable.ic_photo_default).into(row.icon);
            } else {
                PicassoUtil.contacts(Contact.getServerPhotoUri(mMe.photoId))
                    .placeholder(R.drawable.ic_photo_default)
                    .resize(mDisplayPictureSize, mDisplayPictureSize) 
                    .centerCrop()
                    .into(row.icon);
            }
        }
        
        /**
         * The sender is looked up in the participant list first, then in mOtherGuy, then falls
         * back to the unknown name and default photo. Every photo is resized to the display
         * picture size.
         */
        private void bindTheirRow(final AbstractHooktChatMessage entry, final ChatMessageRow row, final Cursor cursor) {
            row.view.setBackgroundColor(mTheirBGColor);
            row.resend.setVisibility(View.GONE);
            row.msgStatus.setVisibility(View.INVISIBLE);
            final Participant p = mParticipants.get(entry.SenderId);
            RequestCreator creator;
            String displayName;
            if (p != null) {
                creator = Contact.loadHooktOrAddressbookPhoto(row.view.getContext(), mDisplayPictureSize, 
                            p.profile.photoId, p.profile.lookupKey, R.drawable.ic_photo_default);
                displayName = TextUtils.isEmpty(p.profile.displayName) ? 
                        mUnknownUserName : p.profile.displayName;
            } else if (mOtherGuy != null) {
                creator = Contact.loadHooktOrAddressbookPhoto(row.view.getContext(), mDisplayPictureSize, 
                            mOtherGuy.photoId, mOtherGuy.lookupKey, R.drawable.ic_photo_default);
                displayName = TextUtils.isEmpty(mOtherGuy.displayName) ? mUnknownUserName : mOtherGuy.displayName;
            } else {
                LOG.e("Missing sender (%s)", entry.SenderId);
                row.name.setText(displayName = mUnknownUserName);
                creator = PicassoUtil.contacts(R.drawable.ic_photo_default);
            }
            
            row.name.setText(displayName);
            creator.resize(mDisplayPictureSize, mDisplayPictureSize).centerCrop().into(row.icon);
        }
        
        /**
         * Resets the recycled row, builds the typed message from the cursor, and stores its id and
         * sender for the context menu. Sender decides background and status; type decides content.
         * Each bound row is registered for the context menu.
         */
        @Override
        public void bindView(final View rootView, Context context, Cursor cursor) {
            final ChatMessageRow row = (ChatMessageRow) rootView.getTag();
            row.reset();

            final AbstractHooktChatMessage entry = MessageFactory.fromCursor(cursor);
            row.timestamp.setText(DateUtils.getRelativeTimeSpanString(context, entry.Created));
            row.messageId = entry.Id;
            row.senderId = entry.SenderId;
            
            row.icon.setUserId(entry.SenderId);
            final boolean isMyMessage = mSelfUid.equals(entry.SenderId);
            if (isMyMessage)
                bindMyRow(entry, row, cursor);
            else
                bindTheirRow(entry, row, cursor);
            
            switch (entry.Type) {
            case PICTURE:
                setPictureContent(row, (HooktPictureMessage)entry, isMyMessage);
                break;
            case PRESENCE:
                setPresenceContent(row, (HooktUserPresenceMessage)entry);
                break;
            case STICKER:
                HooktStickerMessage sticker = (HooktStickerMessage)entry;
                // A sticker the reaction manager does not know is shown as unsupported, with the
                // update prompt.
                if (reactManager.hasReaction(sticker.StickerId))
                    setStickerContent(row, sticker, isMyMessage);
                else
                    setUnknownContent(row, entry, isMyMessage);
                break;
            case TEXT:
                setTextContent(row, (HooktTextMessage)entry, isMyMessage, false);
                break;
            // Removed messages are cast to HooktTextMessage and shown as italic text in the
            // deleted color.
            case REMOVED:
                setTextContent(row, (HooktTextMessage)entry, isMyMessage, true);
                break;
            default:
                // unsupported messages prompt the user to check for updates
                setUnknownContent(row, entry, isMyMessage);
                break;
            }
            
            registerForContextMenu(rootView);
        }
        
        /**
         * Presence rows show only the centered "joined" or "left" line, so every other part of the
         * row is hidden. A sender with no stored contact is named as an unknown user.
         */
        private void setPresenceContent(ChatMessageRow row, HooktUserPresenceMessage pres) {
            final Contact c = Contact.load(getActivity().getContentResolver(), pres.SenderId);
            row.presence.setText(getString(pres.joined ? 
                        R.string.x_joined_conversation : R.string.x_left_conversation, 
                        c == null ? getString(R.string.unknown_hookt_user) : c.displayName));
            row.presence.setVisibility(View.VISIBLE);
            row.reaction.setVisibility(View.GONE);
            row.photo.setVisibility(View.GONE);
            row.photo.setOnClickListener(null);
            row.messageText.setVisibility(View.GONE);
            row.msgStatus.setVisibility(View.GONE);
            row.icon.setVisibility(View.GONE);
            row.name.setVisibility(View.GONE);
            row.timestamp.setVisibility(View.GONE);
            row.update.setVisibility(View.GONE);
        }

        /**
         * Own stickers get the row as the reaction view's tag; the status icon shows only for own
         * messages.
         */
        private void setStickerContent(ChatMessageRow row, HooktStickerMessage entry, boolean isMyMessage) {
            reactManager.getReactionDrawable(entry.StickerId, row.reaction, true);
            if (isMyMessage)
                row.reaction.setTag(row);
            row.reaction.setVisibility(View.VISIBLE);
            row.photo.setOnClickListener(null);
            row.msgStatus.setVisibility(isMyMessage ? View.VISIBLE : View.INVISIBLE);
            row.icon.setVisibility(View.VISIBLE);
            row.timestamp.setVisibility(View.VISIBLE);
            row.name.setVisibility(View.VISIBLE);
            row.presence.setVisibility(View.GONE);
            row.messageText.setVisibility(View.GONE);
            row.photo.setVisibility(View.GONE);
            row.update.setVisibility(View.GONE);
        }

        /**
         * Deleted text is italic in the deleted color, otherwise normal in the message color. Only
         * own, non-deleted text gets the row as its tag.
         */
        private void setTextContent(ChatMessageRow row, HooktTextMessage entry, boolean isMyMessage, boolean deleted) {
            final Resources res = getResources();
            if (deleted) {
                row.messageText.setTypeface(null, Typeface.ITALIC);
                row.messageText.setTextColor(res.getColor(R.color.deleted_text));
            } else {
                row.messageText.setTypeface(null, Typeface.NORMAL);
                row.messageText.setTextColor(res.getColor(R.color.message_text));
            }
            ChatUtils.setPrettyMessageText(row.messageText, entry.Text, true, mLinkColor);
            if (isMyMessage && !deleted)
                row.messageText.setTag(row);
            row.messageText.setVisibility(View.VISIBLE);
            row.timestamp.setVisibility(View.VISIBLE);
            row.msgStatus.setVisibility(isMyMessage ? View.VISIBLE : View.INVISIBLE);
            row.icon.setVisibility(View.VISIBLE);
            row.name.setVisibility(View.VISIBLE);
            row.reaction.setVisibility(View.GONE);
            row.photo.setVisibility(View.GONE);
            row.photo.setOnClickListener(null);
            row.presence.setVisibility(View.GONE);
            row.update.setVisibility(View.GONE);
        }
        
        /**
         * Loads the JPEG for the photo id as a square of display width with a pending placeholder.
         * A click opens the slider for that photo in this chat.
         */
        private void setPictureContent(ChatMessageRow row, HooktPictureMessage entry, boolean isMyMessage) {
            PicassoUtil.messages(ImageServerUriBuilder.jpg(entry.photoId))
                .placeholder(R.drawable.ic_pending)
                .resize(mMaxPhotoSize, mMaxPhotoSize)
                .centerCrop()
                .into(row.photo);
            row.photoId = entry.photoId;
            row.photo.setOnClickListener(new PhotoSliderActivity.OnChatPhotoClickListener(entry.photoId, mChatId));
            if (isMyMessage)
                row.photo.setTag(row);
            row.photo.setVisibility(View.VISIBLE);
            row.reaction.setVisibility(View.GONE);
            row.messageText.setVisibility(View.GONE);
            row.msgStatus.setVisibility(isMyMessage ? View.VISIBLE : View.INVISIBLE);
            row.icon.setVisibility(View.VISIBLE);
            row.name.setVisibility(View.VISIBLE);
            row.timestamp.setVisibility(View.VISIBLE);
            row.messageText.setVisibility(View.GONE);
            row.presence.setVisibility(View.GONE);
            row.update.setVisibility(View.GONE);
        }
        
        /**
         * Unknown types show a fixed prompt and an update button that opens the store page while
         * an activity is attached.
         */
        private void setUnknownContent(ChatMessageRow row, AbstractHooktChatMessage entry, boolean isMyMessage) {
            row.messageText.setText(R.string.unsupported_message_check_updates);
            row.update.setVisibility(View.VISIBLE);
            row.update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FragmentActivity activity = getActivity();
                    if (activity == null)
                        return;
                    Device.showHooktInPlayStore(activity);
                }
            });
            row.messageText.setVisibility(View.VISIBLE);
            row.timestamp.setVisibility(View.VISIBLE);
            row.msgStatus.setVisibility(isMyMessage ? View.VISIBLE : View.INVISIBLE);
            row.icon.setVisibility(View.VISIBLE);
            row.name.setVisibility(View.VISIBLE);
            row.presence.setVisibility(View.GONE);
            row.photo.setVisibility(View.GONE);
            row.photo.setOnClickListener(null);
            row.reaction.setVisibility(View.GONE);
        }

        /**
         * Inflated without a parent; the ChatMessageRow holder set as tag is read back in
         * bindView.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            ViewGroup view = (ViewGroup) mInflater.inflate(R.layout.chat_message_item, null);
            view.setTag(new ChatMessageRow(view));
            return view;
        }
    }

    /**
     * Chat row by id, the chat's messages oldest first, and its participants through Queries. Any
     * other id throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
        case CHAT_LOADER_ID:
            return new CursorLoader(getActivity(), ChatColumns.CONTENT_URI, ChatColumns.PROJECTION, "id=?", 
                    new String[] { mChatId }, null);
        case MESSAGE_LOADER_ID:
            return new CursorLoader(getActivity(), MessageColumns.CONTENT_URI, MessageColumns.PROJECTION, 
                    "chat=?", new String[] { mChatId }, "timestamp ASC");
        case PARTICIPANTS_LOADER_ID:
            return Queries.getChatParticipants(getActivity(), mChatId, "chat", 
                    "user", "is_active");
        default:
            throw new IllegalArgumentException("Unknown loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
        case CHAT_LOADER_ID:
            LOG.d("Chat loader finished");
            onChatCursorLoaded(cursor);
            break;
        case MESSAGE_LOADER_ID:
            LOG.d("Messages loader finished");
            onMessagesLoaded(cursor);
            break;
        case PARTICIPANTS_LOADER_ID: 
            LOG.d("Participants loader finished");
            // Participants are processed in a background task, which later starts the messages
            // loader.
            new AsyncParticipantListCreator().execute(cursor);
            break;
        default:
            throw new IllegalArgumentException("Unknown loader id: " + loader.getId());
        }
    }
    
    /**
     * Swaps in the new cursor, clears any typing title since new data arrived, and marks the chat
     * read again.
     */
    private void onMessagesLoaded(Cursor cursor) {
        mMessagesAdapter.swapCursor(cursor);
        mTypingHandler.sendEmptyMessage(CLEAR_TYPING_STATUS);
        setChatAsReadMaybe();
    }

    /**
     * Only the messages cursor is held by an adapter, so only it is dropped on reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
        case CHAT_LOADER_ID:
            LOG.d("Chat loader reset");
            break;
        case MESSAGE_LOADER_ID:
            LOG.d("Messages loader reset");
            mMessagesAdapter.swapCursor(null);
            break;
        case PARTICIPANTS_LOADER_ID: 
            LOG.d("Participants loader reset");
            break;
        }
    }
    
    /**
     * An empty chat cursor stops the chain here, so participants and messages are never loaded.
     * Otherwise it sets the id, typing receiver, group flag (column value 1), owner (falling back
     * to self) and drawer visibility, then starts the participants loader.
     */
    private void onChatCursorLoaded(final Cursor cursor) {
        if (!cursor.moveToFirst()) {
            LOG.d("Chat cursor empty");
            return;
        }
        
        mChatId = cursor.getString(ChatColumns.IDX_ID);
        initUserTypingReceiverMaybe();
        
        mIsServerChat = cursor.getInt(ChatColumns.IDX_IS_SERVER_GENERATED) == 1;
        mChatOwner = cursor.getString(ChatColumns.IDX_OWNER);
        if (TextUtils.isEmpty(mChatOwner))
            mChatOwner = mSelfUid;
        mParticipantsDrawer.setVisibility(mIsServerChat ? View.VISIBLE : View.GONE);
        
        loadParticipantsMaybe();
    }
    
    /**
     * Starts the participants loader once; an existing loader is left as is. The start is posted
     * through safeRunOnUiThread.
     */
    private void loadParticipantsMaybe() {
        final LoaderManager lm = getLoaderManager();
        Loader<Cursor> loader = lm.getLoader(PARTICIPANTS_LOADER_ID);
        
        if (loader == null) {
            LOG.d("Participants not yet loaded. Initializing loader.");
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lm.initLoader(PARTICIPANTS_LOADER_ID, null, ChatFragment.this);
                }
            });
        } else {
            LOG.d("Participants already loaded. Not initializing loader.");
        }
    }
    
    /**
     * Called from the participant task's background thread, so it checks that the fragment is
     * still added before touching the loader manager, and starts the messages loader through
     * safeRunOnUiThread.
     */
    private void loadMessagesMaybe() {
        if (!isAdded() || isDetached())
            return;
        
        final LoaderManager lm = getLoaderManager();
        Loader<Cursor> loader = lm.getLoader(MESSAGE_LOADER_ID);
        if (loader == null) {
            LOG.d("Messages not yet loaded. Initializing loader.");
            safeRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lm.initLoader(MESSAGE_LOADER_ID, null, ChatFragment.this);
                }
            });
        } else {
            LOG.d("Messages already loaded. Not initializing loader.");
        }
    }
    
    /**
     * Shuts a group with no one else left: closes the drawer, disables and empties the input with
     * an explanatory hint, refreshes title and menu, then renames the chat row on a background
     * thread.
     */
    private void noParticipantsLeft() {
        mParticipantsDrawer.close();
        updateTitle();
        mMessageEdit.setText(null);
        mMessageEdit.setHint(R.string.empty_conversation);
        mMessageEdit.setEnabled(false);
        mSendBtn.setEnabled(false);
        refreshActionItemes();
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        new MarkAsEmptyThread(activity, mChatId).start();
    }
    
    
    /**
     * Asks the host to rebuild its options menu so actions reflect the chat state.
     */
    private void refreshActionItemes() {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        
        activity.supportInvalidateOptionsMenu();
    }
        
    /**
     * Groups use the participants' chat name or the fallback name. One-to-one chats use the other
     * contact's name, then the participants' name when the list has entries, then the fallback.
     */
    private String getChatName() {
        String chatName;
        if (mIsServerChat) {
            chatName = mParticipants.getChatName();
            return TextUtils.isEmpty(chatName) ? getString(R.string.fallback_group_chat_name) : chatName;
        }
        
        if (mOtherGuy != null && !TextUtils.isEmpty(mOtherGuy.displayName))
            return mOtherGuy.displayName;
        
        // no name for the other party -- fall back to the participants
        chatName = mParticipants.size() > 0 ? mParticipants.getChatName() : null;
        return TextUtils.isEmpty(chatName) ? getString(R.string.fallback_group_chat_name) : chatName;            
    }
    
    /**
     * Groups show the active count minus this user as the subtitle, so 4 actives show 3
     * recipients; one-to-one chats clear the subtitle.
     */
    public void updateTitle() {
        final AppCompatActivity activit = (AppCompatActivity)getActivity();
        if (activit == null)
            return;
        mCurrentChatTitle = getChatName();
        final ActionBar actionBar = activit.getSupportActionBar();
        actionBar.setTitle(mCurrentChatTitle);
        if (mIsServerChat)
            actionBar.setSubtitle(activit.getString(R.string.x_recipients, mParticipants.getActivesCount() - 1));
        else
            actionBar.setSubtitle(null);
    }
    
    /**
     * While the drawer is open the participant cells are hidden and the keyboard is closed;
     * closing the drawer shows the cells again.
     */
    public void drawerOpened() {
        hideParticipantCells();
        Keyboard.close(getActivity());
    }

    public void drawerClosed() {
        showParticipantCells();
    }
    
    /**
     * For a group chat with no one (but you) left -- this is false.
     */
    public boolean isActiveChat() {
        // a 1-1 chat requires no further analysis
        // a group chat requires 2 or more active participants, one being "you"
        return !mIsServerChat || 
                mParticipants != null && 
                mParticipants.getActivesCount() >= 2;
    }
    
    /**
     * Restores the chat icon and title after a typing indicator. It reaches the fragment through
     * mHost.
     */
    private static class TypingHandler extends Handler {
        private final ChatFragment mHost;

        private TypingHandler(ChatFragment self) {
            mHost = self;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case CLEAR_TYPING_STATUS:
                // Pending clears are removed first, so one clear ends every typing indicator
                // queued before it.
                removeMessages(CLEAR_TYPING_STATUS);
                final AppCompatActivity act = (AppCompatActivity)mHost.getActivity();
                if (act == null)
                    return;
                
                final ActionBar actionBar = act.getSupportActionBar();
                actionBar.setIcon(R.drawable.ic_action_chat);
                actionBar.setTitle(mHost.mCurrentChatTitle);
                break;
            }
        }
    }

    /**
     * Delay in milliseconds before new participant views are added to the strip.
     */
    private static final int VIEW_POP_DELAY_MS = 50;
}
