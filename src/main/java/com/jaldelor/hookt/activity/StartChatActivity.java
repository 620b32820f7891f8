/*
 * Lets the user pick friends for a new chat from a list shown inside an action mode that starts as
 * soon as the activity is created. One loader feeds the friends cursor to ContactsAdapter, and
 * another counts server-generated, non-deleted chats, which serves as the group-chat count.
 * Tapping a row toggles its id in mSelectedIds, capped at MAX_FRIENDS_IN_CHAT, and updates the
 * action mode title and the row highlight. The action item checks the group limit, records
 * analytics and starts AsyncStartChat; ending the action mode without a chat in progress finishes
 * the activity.
 */
package com.jaldelor.hookt.activity;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.widget.SquarableImageView;
import com.jaldelor.hookt.util.AsyncCreateChat;

import java.util.HashSet;

public final class StartChatActivity extends BaseHooktFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, ActionMode.Callback {

  /**
   * toggleSelected refuses to add a tenth id, and AsyncStartChat is given the same limit.
   */
  private static final int MAX_FRIENDS_IN_CHAT = 9; // max folks in a chat with self, show space for self
  /**
   * canCreateChat refuses new group chats once mGroupChatCount reaches this value; one-to-one
   * chats are not limited.
   */
  private static final int MAX_GROUP_CHAT_COUNT = 20;

  private final Log.Tagged LOG = Log.tag("New Chat");

  private ContactsAdapter mAdapter;

  private final static int FRIENDS_LOADER = 1000;
  private final static int GROUP_CHATS_LOADER = 2000;

  /**
   * Holds the cursor column IDX_ID value of each selected row.
   */
  private final HashSet<String> mSelectedIds = new HashSet<String>();
  private ActionMode mActionMode;

  /**
   * Set by createChat while a chat is being created, so onDestroyActionMode does not finish the
   * activity.
   */
  private boolean mCreatingChat;

  /**
   * Guards mGroupChatCount between the loader callback that writes it and canCreateChat, which
   * reads it.
   */
  private final Object chatCountLock = new Object();
  private int mGroupChatCount;

  /**
   * Pixel size of row photos, read in onCreate and used to load and resize each friend's photo.
   */
  private int mIconSize = -1;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mIconSize = getResources().getDimensionPixelSize(R.dimen.photo_icon_size);
    setContentView(R.layout.activity_start_chat);
    getSupportActionBar().setIcon(R.drawable.ic_action_addchat);
    final ListView lv = (ListView) findViewById(android.R.id.list);
    mAdapter = new ContactsAdapter();
    lv.setAdapter(mAdapter);
    lv.setOnItemClickListener(this);
    final LoaderManager lm = getSupportLoaderManager();
    // Both loaders report back to this activity's callbacks, which tell them apart by id.
    lm.initLoader(GROUP_CHATS_LOADER, null, this);
    lm.initLoader(FRIENDS_LOADER, null, this);

    // The action mode is the screen's only control for creating the chat; closing it closes the
    // activity unless a chat is being created.
    startActionMode(this);

  }

  private void selectionChanged() {
    // The string takes the current selection count as its format argument.
    mActionMode.setTitle(getString(R.string.x_selected, mSelectedIds.size()));
  }

  /* (non-Javadoc)
   * @see android.view.ActionMode.Callback#onCreateActionMode(android.view.ActionMode, android.view.Menu)
   */
  @Override
  public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
    // Reset each time the mode is created, so an earlier attempt cannot keep the activity open.
    mCreatingChat = false;
    mActionMode = mode;
    selectionChanged();
    menu.add(Menu.NONE, R.id.menu_start_chat, Menu.NONE, R.string.new_message)
            .setIcon(R.drawable.ic_action_addchat);
    return true;
  }

  /* (non-Javadoc)
   * @see android.view.ActionMode.Callback#onPrepareActionMode(android.view.ActionMode, android.view.Menu)
   */
  @Override
  public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
    // The menu never changes after creation, so false reports that nothing was updated.
    return false;
  }

  /* (non-Javadoc)
   * @see android.view.ActionMode.Callback#onActionItemClicked(android.view.ActionMode, android.view.MenuItem)
   */
  @Override
  public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
    if (item.getItemId() == R.id.menu_start_chat) {
      // Checked before analytics, so refused attempts are not counted as created chats.
      if (!canCreateChat()) {
        SingleButtonDialog.show(this, R.string.too_many_groups, R.string.too_many_groups_delete_before_more, true);
      } else {
        Analytics.chatCreated(mSelectedIds.size());
        createChat();
        // Finishing the mode calls onDestroyActionMode; with no recipients mCreatingChat is false,
        // so the activity closes after the toast.
        mode.finish();
      }
      return true;
    }
    return false;
  }

  /*
   * Rules:
   *
   * If it's 1:1, always OK
   * If MAX_GROUP_CHAT_COUNT reached, no more
   *
   */
  /**
   * @return boolean
   */
  private boolean canCreateChat() {
    // With 0 or 1 recipient the limit is not consulted. For example, with 2 selected, a count of
    // 19 allows the chat and a count of 20 refuses it.
    if (1 >= mSelectedIds.size()) {
      return true;
    }

    synchronized (chatCountLock) {
      return MAX_GROUP_CHAT_COUNT > mGroupChatCount;
    }
  }

  /* (non-Javadoc)
   * @see android.view.ActionMode.Callback#onDestroyActionMode(android.view.ActionMode)
   */
  @Override
  public void onDestroyActionMode(final ActionMode mode) {
    if (mCreatingChat) {
      return;
    }
    finish();
  }

  private void createChat() {
    final int num = mSelectedIds.size();
    mCreatingChat = 0 != num;
    if (mCreatingChat) {
      // The selected ids are passed as an array sized to the current selection.
      new AsyncStartChat().execute(mSelectedIds.toArray(new String[num]));
    } else {
      Toaster.alert(this, R.string.no_recipients_selected);
    }
  }

  private void toggleSelected(final String _id) {

    // Only adding is blocked at the cap. With 9 selected, tapping a new row shows the toast, while
    // tapping one of the 9 still removes it.
    if (!mSelectedIds.contains(_id) && mSelectedIds.size() >= MAX_FRIENDS_IN_CHAT) {
      Toast.makeText(this, R.string.conversation_full_cant_add_more, Toast.LENGTH_LONG).show();
      return;
    }

    if (mSelectedIds.contains(_id)) {
      mSelectedIds.remove(_id);
    } else {
      mSelectedIds.add(_id);
    }
    this.selectionChanged();
    // Redraws the rows so bindView recolors them for the new selection.
    mAdapter.notifyDataSetChanged();
  }

  /* (non-Javadoc)
   * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
   */
  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    final Cursor c = (Cursor) mAdapter.getItem(position);
    // Column IDX_ID is the selection key and must match the column used in bindView.
    final String _id = c.getString(UserColumns.IDX_ID);
    toggleSelected(_id);
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
   */
  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
    // An unknown id returns null.
    Loader<Cursor> loader = null;
    switch (id) {
      case FRIENDS_LOADER:
        loader = Queries.getHooktFriendsLoader(this, UserColumns.PROJECTION);
        break;
      case GROUP_CHATS_LOADER:
        // Projects only _id, because only the row count is used.
        loader = new CursorLoader(this, ChatColumns.CONTENT_URI, new String[]{"_id"}, "is_server_generated=? AND is_deleted=?", new String[]{
          String.valueOf(1), String.valueOf(0)
        }, null);
        break;
    }
    return loader;
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
   */
  @Override
  public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
    switch (loader.getId()) {
      case FRIENDS_LOADER:
        LOG.d("%d friends loaded", data.getCount());
        // The old cursor is swapped out rather than closed here, since the loader manages the
        // cursors it delivers.
        mAdapter.swapCursor(data);
        break;
      case GROUP_CHATS_LOADER:
        synchronized (chatCountLock) {
          // An empty cursor fails moveToFirst and gives 0; otherwise the row count is used.
          mGroupChatCount = data.moveToFirst() ? data.getCount() : 0;
        }
        LOG.d("Currently has %d group chats", mGroupChatCount);
        break;
    }
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
   */
  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
    // Only the friends cursor is held by the adapter; the group loader leaves only a count behind.
    switch (loader.getId()) {
      case FRIENDS_LOADER:
        mAdapter.swapCursor(null);
        break;
    }
  }

  /**
   * View holder that newView stores in each row's tag, so bindView does not repeat findViewById.
   */
  private final class FriendRow {
    public FriendRow(final View v) {
      icon = (SquarableImageView) v.findViewById(android.R.id.icon);
      name = (TextView) v.findViewById(android.R.id.title);
      status = (TextView) v.findViewById(android.R.id.summary);
    }

    final SquarableImageView icon;
    final TextView name, status;
  }

  class ContactsAdapter extends CursorAdapter {

    private final LayoutInflater mInflater = LayoutInflater.from(StartChatActivity.this);
    /**
     * Row background colors, resolved once per adapter from resources.
     */
    private final int SELECTED;
    private final int UNSELECTED;

    public ContactsAdapter() {
      super(StartChatActivity.this, null, 0);
      final Resources r = StartChatActivity.this.getResources();
      SELECTED = r.getColor(R.color.gray_highlight);
      UNSELECTED = r.getColor(android.R.color.white);
    }

    /* (non-Javadoc)
     * @see android.support.v4.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
      final FriendRow row = (FriendRow) view.getTag();
      // Loads the friend's app photo or, by lookup key, the address-book photo, with a default
      // drawable; it is resized to a mIconSize square and center-cropped.
      Contact.loadHooktOrAddressbookPhoto(StartChatActivity.this, mIconSize, cursor.getString(UserColumns.IDX_PHOTO), cursor.getString(UserColumns.IDX_LOOKUP_KEY), R.drawable.ic_photo_default).resize(StartChatActivity.this.mIconSize, mIconSize).centerCrop()
              .into(row.icon);
      row.name.setText(cursor.getString(UserColumns.IDX_NAME));
      row.status.setText(cursor.getString(UserColumns.IDX_STATUS));
      // Highlights the row when its IDX_ID value is in the selection, the same key onItemClick
      // toggles.
      view.setBackgroundColor(mSelectedIds.contains(cursor.getString(UserColumns.IDX_ID)) ? SELECTED : UNSELECTED);
    }

    /* (non-Javadoc)
     * @see android.support.v4.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
      final View v = mInflater.inflate(R.layout.simple_friend_list_item, null);
      v.setTag(new FriendRow(v));
      return v;
    }

  }

  private class AsyncStartChat extends AsyncCreateChat {

    public AsyncStartChat() {
      super(StartChatActivity.this, MAX_FRIENDS_IN_CHAT);
    }

    @Override
    protected void onChatFailed(final int error, final int dialogId) {
      super.onChatFailed(error, dialogId);
      // After the base class handles the failure, this activity also closes.
      StartChatActivity.this.finish();
    }

  }
}
