/*
 * Hosts a single chat: it reads the chat id from the launching intent, passes it to the
 * ChatFragment, and publishes it in the static CurrentChatId while the activity is resumed. Action
 * bar items toggle the emoticon/sticker drawer, start a photo pick or leave the chat. A picked
 * photo goes through AsyncResizeBitmap, and the result is handed to the fragment together with a
 * progress dialog. Drawer, emoticon, sticker and keyboard events are relayed to the fragment, and
 * the drawer is closed when the keyboard opens or a message is sent. The pending photo token is
 * carried across recreation in the saved state bundle.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.ui.util.Keyboard;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.activity.util.ActivityResultToken;
import com.jaldelor.hookt.emotics.DrawerListener;
import com.jaldelor.hookt.emotics.Emoticon;
import com.jaldelor.hookt.emotics.EmoticonListener;
import com.jaldelor.hookt.emotics.EmoticsDrawerFragment;
import com.jaldelor.hookt.emotics.ReactionListener;
import com.jaldelor.hookt.fragment.ChatFragment;
import com.jaldelor.hookt.graphics.BitmapRequest;
import com.jaldelor.hookt.model.ChatListener;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.ui.PhotoPicker;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.util.AsyncResizeBitmap;

/**
 * Chat UI
 * 
 */
public class ChatActivity extends BaseHooktFragmentActivity
    implements ReactionListener, EmoticonListener, ChatListener, DrawerListener {
    /** log tag */
    private static final String TAG = "ChatActivity";

    /**
     * Intent extra naming the chat to open; when it is absent, init falls back to EXTRA_UID.
     */
    public final static String EXTRA_CHAT_ID = "chat_id";
    public final static String EXTRA_UID = "uid";
    /**
     * When true, both Up and Back open the chat list instead of taking the default path.
     */
    public final static String EXTRA_FROM_START_CHAT = "from_start_chat";

    /**
     * Looked up from the layout in onCreate; the keyboard handlers and the menu builder still
     * check it for null.
     */
    private ChatFragment mChatFragment;

    // id of the currently open chat (only 1 can be open at a time)
    public static String CurrentChatId;
    // id of this chat
    private String mChatId;
    /**
     * Copied from EXTRA_FROM_START_CHAT on every init, so a new intent can change it.
     */
    private boolean mFromStartChat;

    // is keyboard open?
    private boolean mKeyboardOpen;

    /**
     * Bundle key for mChatPhotoToken, used in both onSaveInstanceState and the two restore points.
     */
    private static final String KEY_CHAT_PHOTO_TOKEN = "ChatActivity_photo_token";
    /**
     * Returned by PhotoPicker.start and completed in onActivityResult; it is kept in saved state
     * so a pick can finish after the activity is rebuilt, and set back to null once each pick is
     * handled.
     */
    private ActivityResultToken mChatPhotoToken;

    private EmoticsDrawerFragment mFunDrawer;

    private final Log.Tagged LOG = Log.tag("Chat");

    /**
     * Constructor
     */
    public ChatActivity() {
        // The keyboard is assumed closed at start; onConfigurationChanged compares new
        // configurations against this flag.
        mKeyboardOpen = false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The drawer is started before init because init can call finish(), and the menu and event
        // handlers use mFunDrawer without a null check.
        mFunDrawer = EmoticsDrawerFragment.start(getSupportFragmentManager(), R.id.fun_drawer, true);

        // On recreation the pending photo token is read back here; onRestoreInstanceState reads it
        // again later.
        if (null != savedInstanceState) {
            mChatPhotoToken = savedInstanceState.getParcelable(KEY_CHAT_PHOTO_TOKEN);
        }

        // Must be assigned before init, since init calls setChatId on it.
        mChatFragment = (ChatFragment) getFragment(R.id.chat_fragment);

        final Intent intent = getIntent();
        // init may finish the activity when the intent carries no usable id.
        init(intent);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // The token is saved only while a pick is pending, so restore reads null when nothing was
        // stored.
        if (null != mChatPhotoToken) {
            outState.putParcelable(KEY_CHAT_PHOTO_TOKEN, mChatPhotoToken);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mChatPhotoToken = savedInstanceState.getParcelable(KEY_CHAT_PHOTO_TOKEN);
    }

    private void init(final Intent intent)
    {
        // EXTRA_CHAT_ID wins when present; an intent carrying only uid "u1" gives the chat id
        // "u1".
        mChatId = intent.hasExtra(EXTRA_CHAT_ID) ?
                intent.getStringExtra(EXTRA_CHAT_ID) : intent.getStringExtra(EXTRA_UID);

        // A missing or empty id finishes the activity before CurrentChatId or the fragment are
        // touched.
        if (TextUtils.isEmpty(mChatId)) {
            LOG.e("No chat id. Bailing");
            finish();
            return;
        }

        mFromStartChat = intent.getBooleanExtra(EXTRA_FROM_START_CHAT, false);

        // Set here as well as in onResume, because onNewIntent can switch chats while the activity
        // stays resumed.
        CurrentChatId = mChatId;
        LOG.d("ChatId is :%s", mChatId);

        mChatFragment.setChatId(mChatId);

        // The support action bar is used without a null check, so the activity needs a theme that
        // provides one.
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.ic_action_chat);
    }

    @Override
    protected void onResume()
    {
        // onPause clears the field, so this restores it, and no chat counts as open while the
        // activity is paused.
        CurrentChatId = mChatId;
        // Called only after CurrentChatId has been pointed at this chat.
        NotificationBuilder.notify(this, true);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        CurrentChatId = null;
        super.onPause();
    }

    @Override
    public void onHomeAction()
    {
        // Coming from the start-chat flow, Up opens the chat list and finishes this activity
        // instead of using the base handling.
        if (mFromStartChat) {
            gotoChatlist();
        } else {
            super.onHomeAction();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back follows the same rule as Up.
        if (mFromStartChat) {
            gotoChatlist();
        } else {
            super.onBackPressed();
        }
    }

    private void gotoChatlist()
    {
        final Intent intent = new Intent(this, ChatListActivity.class);
        startActivity(intent);
        // finish() runs after startActivity so this chat is not left on the stack.
        finish();
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        LOG.d("---- ChatActivity onNewIntent ----");
        // setIntent is not called, so getIntent() still returns the original intent; only the
        // fields set by init switch to the new chat.
        init(intent);
    }

    @Override
    public synchronized boolean onCreateOptionsMenu (final Menu menu)
    {
        // setup the options that will be shown in the action bar
        if (mChatFragment != null) {
            // An active chat gets emoticon, photo and leave items (orders 0, 1 and 3, with leave
            // in overflow); an inactive chat shows only leave, always on the bar.
            if (mChatFragment.isActiveChat()) {
                // allow reacting to messages
                menu.add(R.id.action_bar, R.id.action_sticker_emoticon, 0, R.string.send_emoticon_react)
                        .setIcon(R.drawable.ic_action_emotions)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // allow sending images
                menu.add(R.id.action_bar, R.id.action_send_picture, 1, R.string.send_picture)
                        .setIcon(R.drawable.ic_action_camera)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // allow leaving
                menu.add(R.id.action_bar, R.id.action_delete, 3, R.string.leave_conversation)
                        .setIcon(R.drawable.ic_action_delete)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            else {
                // chat is not active. only allow leaving
                menu.add(R.id.action_bar, R.id.action_delete, 0, R.string.leave_conversation)
                .setIcon(R.drawable.ic_action_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.action_sticker_emoticon:
            // The same item opens or closes the drawer depending on its current state.
            mFunDrawer.toggle(getSupportFragmentManager());
            break;

        case R.id.action_add_friends:
            Toaster.inform(this, R.string.coming_soon);
            break;

        // The token is replaced on every pick, so only the latest request can be completed.
        case R.id.action_send_picture:
            // 1004: chat photo picker request code
            mChatPhotoToken = PhotoPicker.start(this, 1004, R.string.share_photo);
            break;

        case R.id.action_delete:
            // The fragment is told to leave before the activity finishes.
            mChatFragment.leave();
            finish();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // 1004 matches the code passed to PhotoPicker.start; other codes go to the base class.
        if (1004 == requestCode) {
            // The token is inspected only when tryCompletion returns true.
            if (PhotoPicker.tryCompletion(mChatPhotoToken, requestCode, resultCode, data)) {
                onChatPhotoPicked();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onChatPhotoPicked()
    {
        // No data or an unfinished token counts as failure; a user cancel skips the alert, and the
        // token is cleared in every case.
        if (!mChatPhotoToken.isDone() || null == mChatPhotoToken.getData()) {
            if (!mChatPhotoToken.isCanceled()) {
                // couldn't get an image back from the system for whatever reason
                Toaster.alert(this, R.string.error_during_photo_picker);
            }

            mChatPhotoToken = null;
            return;
        }

        // The dialog is shown before the resize starts; the fault, dead and cancel paths dismiss
        // it, and the success path passes it on to sendPhoto.
        final ProgressDialog modalProgress = ProgressDialog.show(this, null, getString(R.string.uploading_photo));

        // The data is read from the token here, before the token is cleared just after execute();
        // the callbacks never read the token.
        new AsyncResizeBitmap(this, mChatPhotoToken.getData()) {
            @Override
            public void onDone(final Activity activity, final BitmapRequest bitmapRequest) {

                // A null request or id is routed through onFaulted with a NullPointerException, so
                // the dialog is dismissed and the alert is shown.
                if (null == bitmapRequest || null == bitmapRequest.id) {
                    android.util.Log.e(TAG, "bitmapRequest or bitmapRequest.id is null");
                    onFaulted(activity, new NullPointerException());
                    return;
                }

                // The resized image is identified by bitmapRequest.id, which is parsed as a Uri.
                mChatFragment.sendPhoto(Uri.parse(bitmapRequest.id), modalProgress);
            }

            @Override
            public void onFaulted(final Activity activity, final Exception e) {
                modalProgress.dismiss();
                Toaster.alert(activity, R.string.error_during_photo_picker);
            }

            @Override
            public void onDead(final BitmapRequest request, final Exception e) {
                modalProgress.dismiss();
            }

            @Override
            public void onCanceled(final Activity activity) {
                modalProgress.dismiss();
            }
        }.execute();

        // clear result
        mChatPhotoToken = null;
    }

    @Override
    public void onEmoticonSelected(final Emoticon emoticon) {
        // Emoticons go to the fragment and leave the drawer open, while a sticker is sent at once
        // and closes the drawer.
        mChatFragment.insertEmoticon(emoticon);
    }

    @Override
    public void onStickerSelected(final String uri) {
        mChatFragment.sendSticker(uri);

        mFunDrawer.close(getSupportFragmentManager());
    }

    @Override
    public void onMessageSent(final AbstractHooktChatMessage msg) {
        // Any sent message closes the drawer.
        mFunDrawer.close(getSupportFragmentManager());
    }

    private void onKeyboardOpened()
    {
        // The flag guard turns repeated open reports into no-ops.
        if (mKeyboardOpen) return;

        mKeyboardOpen = true;
        LOG.d("Keyboard open");

        // The drawer closes before the fragment null check, so it closes even when there is no
        // fragment.
        mFunDrawer.close(getSupportFragmentManager());

        if (mChatFragment == null) return;

        mChatFragment.hideParticipantCells();
    }

    private void onKeyboardClosed()
    {
        // This mirrors onKeyboardOpened: a repeated close report does nothing.
        if (!mKeyboardOpen) return;

        mKeyboardOpen = false;
        LOG.d("Keyboard close");

        if (mChatFragment == null) return;

        mChatFragment.showParticipantCells();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        // detect if keyboard open state changed
        final boolean oldOpen = mKeyboardOpen;
        // The open state is derived from the new configuration and compared with the remembered
        // flag.
        final boolean newOpen = Keyboard.configHasOpenKeyboard(newConfig);

        // if one is open, and other isn't
        if (oldOpen != newOpen) {
            // The values differ, so if the old state was open the keyboard has just closed;
            // otherwise it has just opened.
            if (oldOpen && !newOpen) { // old WAS open
                onKeyboardClosed();
            }
            else {
                onKeyboardOpened();
            }
        }
        else {
            LOG.d("Keyboard not changed");
        }

        // The base class sees the configuration only after the keyboard handlers have run.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDrawerOpened()
    {
        // Drawer state changes are passed straight to the fragment.
        mChatFragment.drawerOpened();
    }

    @Override
    public void onDrawerClosed()
    {
        mChatFragment.drawerClosed();
    }
}
