/*
 * Shows the user's chats in a list, newest first, from a cursor loader over the chat provider, and
 * reruns that query each time a second loader over the messages provider delivers data. Tapping a
 * row opens the chat in ChatActivity; a long press starts a contextual action mode in which taps
 * toggle selection, tracked as sets of chat ids split into group and non-group chats. Deleting the
 * selection asks for confirmation, then passes both id sets to the server's leave-conversation
 * call while a progress dialog is shown. The inner adapter binds each row, looking up the sender's
 * contact through a per-fragment cache and reading the fragment's action-mode state to color
 * selected rows.
 */
package com.jaldelor.hookt.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.android.ui.dialog.TwoButtonDialog;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.ChatActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.fragment.base.BaseHooktListFragment;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.message.ChatViewUtils;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.BaseServerContentColumns;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.tags.ChatRow;
import com.jaldelor.hookt.util.ChatUtils;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Fragment that lists chats
 */
public class ChatListFragment extends BaseHooktListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ActionMode.Callback {
    private final Log.Tagged LOG = Log.tag("Chat List");

    /**
     * Loader ids used to tell the two cursors apart in onCreateLoader, onLoadFinished and
     * onLoaderReset.
     */
    public static final int LOADER_ID_CHAT_CURSOR = 1000;
    public static final int LOADER_ID_MSG_CURSOR = 2000;

    private ChatListAdapter mAdapter;
    private String mMyUid;

    // Action mode stuff
    private ActionMode mActionMode;
    /**
     * Every selected chat id, whatever its kind; its size drives the action mode title and the
     * delete confirmation text.
     */
    private final HashSet<String> mActionModeSelectedIds = new HashSet<String>();
    /**
     * Selected chats whose IS_GROUP column is 1; passed to the server as the remote ids and
     * checked by LeaveChatListener to decide whether a failure is reported.
     */
    private final HashSet<String> mActionModeRemoteIds = new HashSet<String>();
    /**
     * Selected chats whose IS_GROUP column is not 1; passed to the server as the local ids.
     */
    private final HashSet<String> mActionModeLocalIds = new HashSet<String>();

    private final HashMap<String, Contact> mParticipantsCache = new HashMap<String, Contact>();
    /**
     * Pixel size for row photos, read in onAttach; it stays -1 until the fragment is attached.
     */
    private int mIconSize = -1;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's root layout parameters come from the list
        // fragment's container rather than from the layout file.
        return inflater.inflate(R.layout.just_a_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity host = getActivity();
        mMyUid = AccountProvider.userId();

        final ListView lv = getListView();
        // onStart runs after this and switches the list to single choice, so single choice is the
        // mode in effect once the fragment is started.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // Only the first long press starts a mode; onCreateActionMode clears the selection
                // sets before the toggle below adds the pressed chat, so the title first reads one
                // selected.
                if (null == mActionMode) {
                    LOG.d("Starting action mode");
                    mActionMode = host.startActionMode(ChatListFragment.this);
                }

                final Cursor c = (Cursor) mAdapter.getItem(position);
                final String chatId = c.getString(ChatListAdapter.Columns.CHAT_ID);
                toggleSelection(chatId, position);
                // Returning true consumes the long press so the list does not also deliver a click
                // for the same row.
                return true;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view,
                  int position, long id) {
              Cursor c;
              c = (Cursor) mAdapter.getItem(position);
              final String chatId = c.getString(ChatListAdapter.Columns.CHAT_ID);
              // Outside action mode a tap opens the chat; inside it the same tap only adds or
              // removes the row from the selection.
              if (null == mActionMode) {
                  startChat(chatId);
              } else {
                  toggleSelection(chatId, position);
              }
          }
      });

        // Starts with no cursor; the chat loader supplies one through swapCursor when it finishes.
        mAdapter = new ChatListAdapter(host, null, true);
        lv.setAdapter(mAdapter);

        final LoaderManager loaderManager = getLoaderManager();
        // Both loaders start here; onLoadFinished for the message loader restarts the chat loader,
        // so the chat query runs again whenever message data arrives.
        loaderManager.initLoader(LOADER_ID_CHAT_CURSOR, null, this);
        loaderManager.initLoader(LOADER_ID_MSG_CURSOR, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mIconSize = activity.getResources().getDimensionPixelSize(R.dimen.photo_icon_size);
    }

    /**
     * Expects an active action mode, because the title is set on mActionMode; callers reach it
     * only after a mode is started or while one exists.
     */
    private void toggleSelection(String chatId, int position) {
        final Cursor c = (Cursor) mAdapter.getItem(position);

        if (mActionModeSelectedIds.contains(chatId)) {
            LOG.d("Deselecting chat %s", chatId);
            mActionModeSelectedIds.remove(chatId);
            mActionModeRemoteIds.remove(chatId);
            mActionModeLocalIds.remove(chatId);
        } else {
            LOG.d("Selecting chat %s", chatId);
            mActionModeSelectedIds.add(chatId);
            // The row's IS_GROUP value decides which id set receives the chat; removal takes the
            // id out of all three sets, so either kind is handled.
            if (1 == c.getInt(ChatListAdapter.Columns.IS_GROUP)) {
                mActionModeRemoteIds.add(chatId);
            } else {
                mActionModeLocalIds.add(chatId);
            }
        }
        mActionMode.setTitle(getString(R.string.x_selected, mActionModeSelectedIds.size()));
        // Rebinding every row lets bindView repaint backgrounds for the new selection.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LOG.d("Loader %d created", id);
        // Chats that are not deleted and have a sender, ordered by msg_time descending so the
        // latest activity is on top.
        if (LOADER_ID_CHAT_CURSOR == id) {
            return new CursorLoader(getActivity(), ChatColumns.CONTENT_URI, ChatColumns.PROJECTION,
                    "is_deleted=? AND sender NOT NULL",
                    new String[] { String.valueOf(0) }, "msg_time DESC");
        }
        // Only the _id column is requested; this cursor is used only as a change signal, and its
        // rows are never read.
        if (LOADER_ID_MSG_CURSOR == id) {
            return new CursorLoader(getActivity(), MessageColumns.CONTENT_URI,
                    new String[] { "_id" }, null, null, null);
        }

        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        LOG.d("Loader %d finished", id);
        switch (id) {
        case LOADER_ID_CHAT_CURSOR:
            mAdapter.swapCursor(data);
            break;
        // Each delivery from the message loader reruns the chat query so previews, timestamps and
        // unread markers reflect new messages.
        case LOADER_ID_MSG_CURSOR:
            // let's refresh chats
            getLoaderManager().restartLoader(LOADER_ID_CHAT_CURSOR, null, this);
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the chat cursor is held by the adapter, so only its reset needs the adapter to drop
        // its cursor.
        if (LOADER_ID_CHAT_CURSOR != loader.getId()) {
            return;
        }

        mAdapter.swapCursor(null);
    }

    /**
     * Inner class, so it reads the fragment's action mode, selection set, contact cache and icon
     * size directly.
     */
    class ChatListAdapter extends CursorAdapter {
        private final Context context;
        private final String myUid;
        /**
         * Row background colors, resolved from the fragment's resources when the adapter is built
         * in onViewCreated.
         */
        private final int SELECTED = getResources().getColor(R.color.chat_cell_bg_active);
        private final int UNSELECTED = getResources().getColor(R.color.chat_cell_bg_inactive);
        private LayoutInflater mInflater;
        /**
         * Milliseconds added to each stored update time before it is shown relative to now; for
         * example a stored time of 1,000,000 with a drift of 5,000 is shown as if it were
         * 1,005,000.
         */
        private long mClockDrift;

        /**
         * Column positions in the chat cursor as read by bindView and the click handlers; position
         * 11 has no constant and is not read here.
         */
        final class Columns {
            static final int TRACKER_ID = 0;
            static final int CHAT_ID = 1;
            static final int TITLE = 2;
            static final int UPDATED_TIME = 3;
            static final int STATE = 4;
            static final int MESAGE_TYPE = 5;
            static final int TEXT = 6;
            static final int MSG_SENDER_NAME = 7;
            static final int SENDER_UID = 8;
            static final int SENDER_PHOTO = 9;
            static final int SENDER_LOOKUP_KEY = 10;
            static final int SERVER_STATE = 12;
            static final int READ_STATE = 13;
            static final int IS_GROUP = 14;
            static final int OWNER = 15;
        }

        public ChatListAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            this.context = context;
            mInflater = LayoutInflater.from(context);

            myUid = AccountProvider.userId();
            mClockDrift = PreferenceStore.getClockDrift(context);
        }

        @Override
        public void notifyDataSetChanged() {
            // Re-reads the drift on every refresh so timestamps use the latest stored value, not
            // only the one read at construction.
            mClockDrift = PreferenceStore.getClockDrift(context);
            super.notifyDataSetChanged();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ChatRow row = (ChatRow) view.getTag();
            if (null == row) {
                LOG.d("Null tags are BAD mmkay?");
            }

            row.title.setText(cursor.getString(Columns.TITLE));

            final String uid = cursor.getString(Columns.SENDER_UID);
            final boolean isGroupChat = 1 == cursor.getInt(Columns.IS_GROUP);
            // For group chats, the owner uid is passed as the reference uid. It is used only
            // when the contact is not yet cached.
            final String referenceUid = isGroupChat ? cursor.getString(Columns.OWNER) : mMyUid;
            // Without a sender uid the row returns after only the title is set; its other views
            // keep what they last showed.
            if (null == uid) {
                return;
            }

            // Messages from the current user skip the contact lookup, so the preview gets a null
            // name.
            final boolean fromMe = myUid.equals(uid);
            final Contact contact = fromMe ? null : getContact(uid, referenceUid);
            final String name = fromMe ? null : contact.displayName;

            ChatUtils.setMessageTextPreview(row.message, MessageFactory.getMessageType(cursor.getInt(Columns.MESAGE_TYPE)),
                    cursor.getString(Columns.TEXT), fromMe, name);

            final String chatId = cursor.getString(Columns.CHAT_ID);
            // getRelativeTimeSpanString compares the drift-adjusted time against the current time,
            // giving text such as a number of minutes ago.
            CharSequence stamp = DateUtils.getRelativeTimeSpanString(cursor.getLong(Columns.UPDATED_TIME) + mClockDrift);
            row.timestamp.setText(stamp);
            row.unreadIndicator
                    .setVisibility((Queries.getUnreadMessageCount(context, chatId) > 0) ? View.VISIBLE : View.GONE);

            row.status
                    .setImageResource(ChatViewUtils.getMessageStatusResource(
                            BaseServerContentColumns.ServerContentState.which(cursor.getInt(Columns.SERVER_STATE)),
                            AbstractHooktChatMessage.MessageReadState.which(cursor.getInt(Columns.READ_STATE))));

            // Group chats always show the group icon; other chats load the sender's photo, falling
            // back to the default drawable.
            if (isGroupChat) {
                row.icon.setImageResource(R.drawable.ic_groupchat);
            } else {
                Contact
                .loadHooktOrAddressbookPhoto(
                        context,
                        mIconSize,
                        cursor.getString(Columns.SENDER_PHOTO),
                        cursor.getString(Columns.SENDER_LOOKUP_KEY),
                        R.drawable.ic_photo_default)
                .into(row.icon);
            }

            // if row is selected, draw the background
            if (null != mActionMode && mActionModeSelectedIds.contains(chatId)) {
                view.setBackgroundColor(SELECTED);
            } else {
                view.setBackgroundColor(UNSELECTED);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each new row carries a ChatRow holding its child views, which bindView fetches from
            // the tag instead of looking them up again.
            final ViewGroup v = (ViewGroup) mInflater.inflate(R.layout.chat_card, null);
            v.setTag(new ChatRow(v));
            return v;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Selection from any earlier mode is still in these sets until here, because
        // onDestroyActionMode does not clear them.
        mActionModeSelectedIds.clear();
        mActionModeRemoteIds.clear();
        mActionModeLocalIds.clear();
        mode.setTitle(getString(R.string.x_selected, 0));
        getListView().clearChoices();
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Adds the delete item each time the mode is prepared.
        menu.add(0, R.id.menu_delete, 0, R.string.delete).setIcon(R.drawable.ic_action_delete);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_delete:
            confirmDeleteChats();
            return true;
        }
        return false;
    }

    private void confirmDeleteChats() {
        // The message text is chosen by count: with 3 chats selected the plural string is used
        // with 3 as its argument, with 1 the single-conversation string; with none no dialog
        // appears.
        final int chatsToRemove = mActionModeSelectedIds.size();
        if (chatsToRemove > 0) {
            TwoButtonDialog.show(getActivity(), R.string.confirm_delete_chats,
                    R.string.delete, new ConfirmDeleteChatsListener(), R.string.cancel,
                    null, true,
                    chatsToRemove > 1 ? R.string.x_conversations_will_delete :
                        R.string.one_conversation_will_delete, chatsToRemove);
        }
        // The mode ends right away, whether or not a dialog is shown; the selection sets keep
        // their contents, so the confirm listener still reads them when tapped.
        mActionMode.finish();
    }

    /**
     * Attached to the delete button only; cancel gets no listener, so cancelling sends nothing.
     */
    class ConfirmDeleteChatsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Copies the sets into arrays at the moment the user confirms.
            final String[] local = mActionModeLocalIds.toArray(new String[mActionModeLocalIds.size()]);
            final String[] remote = mActionModeRemoteIds.toArray(new String[mActionModeRemoteIds.size()]);
            // The listener shows its progress dialog in its constructor, which runs before the
            // server call is made.
            ServerAPI.get().leaveConversation(new LeaveChatListener(remote), local, remote);
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // With no mode, bindView paints every row unselected and taps open chats again; the rebind
        // applies that at once.
        mActionMode = null;
        getListView().clearChoices();
        mAdapter.notifyDataSetChanged();
    }

  private Contact getContact(String uid, String referenceUid) {
      // TextUtils.isEmpty is true for both null and the empty string, so both raise the exception.
      if (TextUtils.isEmpty(uid)) {
          throw new NullPointerException("uid");
      }

      // The cache is keyed by uid only, so the first reference uid stored for a uid wins. Nothing in
      // this class clears it.
      if (mParticipantsCache.containsKey(uid)) {
          return mParticipantsCache.get(uid);
      }

      // get contact
      final Contact contact = Contact.loadMakeOrFake(getActivity(), uid, mMyUid, referenceUid);
      mParticipantsCache.put(uid, contact);
      return contact;
  }

    /**
     * Dismisses its progress dialog when the server replies either way, and reports a failure only
     * when group chats were part of the request.
     */
    private class LeaveChatListener extends BaseServerApiCallback {
        final ProgressDialog dialog;
        private String[] remoteIds;

        public LeaveChatListener(String[] remoteIds) {
            dialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.delete_chat_progress), true);
            this.remoteIds = remoteIds;
        }

        @Override
        public void onSuccess(Object... result) {
            super.onSuccess(result);
            dialog.dismiss();
        }

        @Override
        public void onFailure(int statusCode, int errorCode, Object... result) {
            dialog.dismiss();
            // If only non-group chats were sent, a failure closes the progress dialog and shows no
            // error; otherwise the error dialog is posted to the UI thread.
            if (remoteIds.length > 0) {
                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SingleButtonDialog.show(getActivity(), R.string.error_deleting_chats,
                                R.string.some_chats_failed_delete_retry_later, true);
                    }
                });
            }
        }
    }

    /**
     * Records the entry in analytics before opening ChatActivity with the chat id in the "chat_id"
     * extra.
     */
    private void startChat(final String chatId) {
        Analytics.enterChat("Chat list");
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("chat_id", chatId);
        startActivity(intent);
    }
}
