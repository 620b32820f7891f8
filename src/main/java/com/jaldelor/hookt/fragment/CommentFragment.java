/*
 * Shows one wall post with its comment thread and lets the user add comments or delete the post or
 * their comments. Arguments are read in onAttach, and onCreateView fills in whichever of the wall
 * id and wall uri is missing. init then starts two loaders: the wall-item loader fills the list
 * header and may trigger a server pull of comments, and the comments loader feeds CommentAdapter
 * and marks comments read. GetCommentsAPICallback pauses the comments loader while the pull runs
 * and resumes it afterwards. Server calls for sending and deleting report back through callbacks
 * that show toasts and update Analytics.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.ui.dialog.TwoButtonDialog;
import com.jaldelor.android.ui.util.Keyboard;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.AccountUtils;
import com.jaldelor.hookt.dialog.ProgressDialogApiServerCallback;
import com.jaldelor.hookt.emotics.ReactionManager;
import com.jaldelor.hookt.fragment.base.WallPostReactionClientFragment;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.feed.CommentType;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.CommentColumns;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.NewsFeedItemLoader;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.ReactionColumns;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.serverapi.objects.wall.WallReaction;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.tags.CommentRow;
import com.jaldelor.hookt.ui.tags.NewsRow;
import com.jaldelor.hookt.util.ChatUtils;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

public class CommentFragment extends WallPostReactionClientFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final Log.Tagged LOG = Log.tag("Comments");

    /**
     * Menu group id used for the owner-only delete item added in onCreateOptionsMenu.
     */
    private static final int OWNER_MENU_GROUP = 99;

    /**
     * Loader ids passed to initLoader in init and switched on in onCreateLoader, onLoadFinished
     * and onLoaderReset; both loaders are destroyed in onDetach.
     */
    private static final int LOADER_ID_COMMENTS = 2;
    private static final int LOADER_ID_WALL_ITEM = 1;

    /**
     * Snapshot of one comments-cursor row that bindView renders; type is compared against
     * CommentType ordinals to style removed comments.
     */
    private class Comment {
        long timestamp;
        String userId, photoId, commentId, content;
        int type;

        // column indexes follow the order of the comment projection
        public Comment(Cursor c) {
            content = c.getString(CommentColumns.IDX_CONTENT);
            timestamp = c.getLong(CommentColumns.IDX_TIMESTAMP);
            userId = c.getString(CommentColumns.IDX_USER);
            photoId = c.getString(CommentColumns.IDX_PHOTO);
            commentId = c.getString(CommentColumns.IDX_ID);
            type = c.getInt(CommentColumns.IDX_TYPE);
        }

    }

    /*
     * Instance Data
     */

    private String mWallId;
    /**
     * Initially the "oid" argument, but replaced by the owner read from the wall item each time
     * populateHeaderView runs.
     */
    private String mOwnerId;
    private String mMyId;
    private String mMyPhotoId;
    /**
     * Content uri of the wall item; either passed as "wall_uri" or built from mWallId in
     * onCreateView.
     */
    private Uri mUri;
    /**
     * Set from the wall item's pull-comments column; true makes populateHeaderView fetch comments
     * from the server, and a successful fetch clears it.
     */
    private boolean mPullComments;

    private Button mSendBtn;
    private EditText mMessageEdit;
    private View mInputRow;
    private ListView mListView;

    /**
     * Header row built from the news_card layout; its tag is a NewsRow, which is how the
     * context-menu listener tells it apart from comment rows.
     */
    private View mHeaderView;
    private int mLinkColor;

    private CommentAdapter mAdapter;

    /**
     * True means the next comments load scrolls to the first row; it is reset to true whenever the
     * comments loader is created and cleared after the first scroll.
     */
    private boolean mScrollToTop = true;
    /**
     * Pixel sizes, -1 until refreshResources runs on attach; mPhotoSize is the screen width and
     * mIconSize the small photo icon dimension.
     */
    private int mPhotoSize = -1, mIconSize = -1;

    /**
     * Start of the current visible session, reset in onResume and used by onPause to report
     * session time.
     */
    private long mStartTime;
    /**
     * Set by a successful send during this session, so onPause logs a comment view only when
     * nothing was posted.
     */
    private boolean mCommented;
    /**
     * Kept so populateHeaderView can update its visibility once the real owner id is known.
     */
    protected MenuItem mDeleteMenuItem;

    private ReactionManager reactionManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call runs first, then the id/uri reconciliation; both depend on populateMyIds
        // having read the arguments in onAttach.
        super.onCreateView(inflater, container, savedInstanceState);

        // build the uri when only the wall id was passed
        if (mUri == null && !TextUtils.isEmpty(mWallId)) {
            mUri = ProviderUtils.byId(FeedColumns.WALL_CONTENT_URI, mWallId);
        }

        // or the reverse
        if (mUri != null && TextUtils.isEmpty(mWallId)) {
            mWallId = ProviderUtils.getIdFromUri(mUri);
        }

        return inflater.inflate(R.layout.comment, container, false);
    }

    /**
     * Caches sizes and the link color used by the header and comment rows; no-op when detached.
     */
    private void refreshResources(final Activity act) {
        if (act == null)
            return;

        final Resources res = act.getResources();
        mIconSize = res.getDimensionPixelSize(R.dimen.photo_icon_size_small);
        mLinkColor = res.getColor(R.color.link_color);

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Photos are sized to the full screen width, so this is recomputed on configuration
        // changes such as rotation.
        mPhotoSize = displaymetrics.widthPixels;
    }

    @Override
    public void onAttach(Activity activity) {
        // The reaction manager and ids are set before super.onAttach so they are ready before
        // onCreateView and the loader callbacks use them.
        this.reactionManager = ReactionManager.get(activity);

        populateMyIds(activity);
        refreshResources(activity);
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshResources(getActivity());
    }

    @Override
    public void onDetach() {
        // Loaders are destroyed here so their callbacks stop reaching a fragment that no longer
        // has an activity.
        this.reactionManager = null;
        getLoaderManager().destroyLoader(LOADER_ID_COMMENTS);
        getLoaderManager().destroyLoader(LOADER_ID_WALL_ITEM);
        super.onDetach();
    }

    /**
     * Requires an arguments bundle; "wall_uri", "oid" and "wid" may each be absent, but
     * onCreateLoader needs either the two ids or the uri.
     */
    private void populateMyIds(Activity act) {
        mMyId = AccountProvider.userId();
        mMyPhotoId = AccountUtils.getMyPhoto(act);

        Bundle b = getArguments();
        mUri = b.getParcelable("wall_uri");
        mOwnerId = b.getString("oid");
        mWallId = b.getString("wid");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                deleteWallItemDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirmation dialog; only the positive button starts the server deletion, and the activity
     * is captured now for use in the callbacks.
     */
    private void deleteWallItemDialog() {
        final Activity activity = getActivity();
        TwoButtonDialog.show(activity, R.string.delete_status_dialog_title, R.string.delete_status_dialog_message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteWallItem(activity);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, true);
    }

    /**
     * A blocking progress dialog covers the request; on success the host activity is finished,
     * since the post it shows is gone.
     */
    private void deleteWallItem(final Activity activity) {
        final ProgressDialog dialog = ProgressDialog.show(activity, null, getString(R.string.delete_status_progress), true);

        ServerAPI.get().deleteWallItem(new BaseServerApiCallback() {
            @Override
            public void onSuccess(Object... response) {
                Analytics.deleteStatus(true);
                dialog.dismiss();
                Toaster.alert(activity, R.string.delete_status_succeeded);
                activity.finish();
            }

            @Override
            public void onFailure(int status, int error, Object... values) {
                dialog.dismiss();

                // A failure whose first value is Boolean true is handled like a success: the
                // deletion is counted, announced and the activity closed.
                if (values != null && values.length > 0 && (Boolean) values[0]) {
                    Analytics.deleteStatus(true);
                    Toaster.alert(activity, R.string.delete_status_succeeded);
                    activity.finish();
                }
                else {
                    Analytics.deleteStatus(false);
                    Toaster.alert(activity, R.string.delete_status_failed);
                }
            }
        }, mWallId);
    }

    /**
     * Same confirm-then-delete flow as deleteWallItemDialog, but for one comment identified by
     * commentID.
     */
    private void deleteWallCommentDialog(final String commentID) {
        final Activity activity = getActivity();
        TwoButtonDialog.show(activity, R.string.delete_comment_dialog_title, R.string.delete_comment_dialog_message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteWallComment(activity, commentID);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, true);
    }

    /**
     * Unlike a post deletion, the screen stays open; the comment list changes only when the
     * comments loader reloads its data.
     */
    private void deleteWallComment(final Activity activity, final String commentID) {
        final ProgressDialog dialog = ProgressDialog.show(activity, null, getString(R.string.delete_comment_progress), true);

        ServerAPI.get().deleteComment(new BaseServerApiCallback() {
            @Override
            public void onSuccess(Object... response) {
                Analytics.deleteComment(true);
                dialog.dismiss();
                Toaster.alert(activity, R.string.delete_comment_succeeded);
            }

            @Override
            public void onFailure(int status, int error, Object... values) {
                dialog.dismiss();

                // As with post deletion, a Boolean true first value on failure is reported as a
                // successful deletion.
                if (values != null && values.length > 0 && (Boolean) values[0]) {
                    Analytics.deleteComment(true);
                    Toaster.alert(activity, R.string.delete_comment_succeeded);
                }
                else {
                    Analytics.deleteComment(false);
                    Toaster.alert(activity, R.string.delete_comment_failed);
                }
            }
        }, mWallId, mOwnerId, commentID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the delete item can be added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init(view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Visible only when the signed-in user owns the post; mOwnerId here may still be the
        // argument value.
        mDeleteMenuItem = menu.add(OWNER_MENU_GROUP, R.id.menu_delete, 0, R.string.delete_status);
        mDeleteMenuItem.setVisible(mMyId.equals(mOwnerId));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts a new timed session with no comment posted yet.
        mStartTime = System.currentTimeMillis();
        mCommented = false;
    }

    @Override
    public void onPause() {
        // Reports the time since the last onResume, and counts a plain view only when no comment
        // was sent.
        Analytics.sessionTime("Comment", System.currentTimeMillis() - mStartTime);
        if (!mCommented) {
            Analytics.commentViewed();
        }
        super.onPause();
    }

    /**
     * Wires the views, the context-menu handler and the header, then starts both loaders last so
     * their callbacks find the views ready.
     */
    private void init(View v) {

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setIcon(R.drawable.ic_action_chat);
        activity.getSupportActionBar().setTitle(R.string.comment_);

        mListView = (ListView) v.findViewById(android.R.id.list);

        mMessageEdit = (EditText) v.findViewById(R.id.message_input);

        mInputRow = v.findViewById(R.id.message_input_container);

        mSendBtn = (Button) v.findViewById(R.id.send);
        // Disabled until the text watcher sees a non-empty message.
        mSendBtn.setEnabled(false);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity captured by init is used here, and the keyboard is closed after the
                // send starts.
                sendComment(activity);
                Keyboard.close(activity);
            }
        });

        initTextWatcher();

        // render the header

        mHeaderView = WallFragment.initNewsItem(getContext(), (ViewGroup) inflater.inflate(R.layout.news_card, null));

        // The header is added before the adapter is set in onLoadFinished, so it occupies list
        // position 0.
        mListView.addHeaderView(mHeaderView);

        registerForContextMenu(mListView);
        // Long-pressing a comment row opens the delete confirmation directly instead of filling
        // the menu, and only when the user wrote the comment or owns the post.
        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Object content = info.targetView.getTag();
                // Rows without a CommentRow tag, such as the header, are ignored.
                if (!(content instanceof CommentRow))
                    return;

                final CommentRow comment = (CommentRow) content;

                if (mMyId.equals(comment.ownerId) || mMyId.equals(mOwnerId)) {
                    deleteWallCommentDialog(comment.commentId);
                }
            }
        });


        // we're going to mark all the reactions as read
        markReactionsAsRead();

        // The wall item loader is started first so its load can set the owner and possibly start
        // the comment pull.
        final LoaderManager supportLoaderManager = getLoaderManager();
        supportLoaderManager.initLoader(LOADER_ID_WALL_ITEM, null, this);
        supportLoaderManager.initLoader(LOADER_ID_COMMENTS, null, this);
    }

    /**
     * Called with each wall-item cursor; does nothing if the cursor is empty, otherwise refreshes
     * owner, header content and the permissions it controls.
     */
    public void populateHeaderView(Cursor cursor) {
        if (cursor.moveToFirst()) {
            mOwnerId = cursor.getString(FeedColumns.IDX_USER);
            // A value of exactly 1 means comments must be fetched from the server;
            // GetCommentsAPICallback shows a progress dialog as soon as it is created.
            mPullComments =  cursor.getInt(FeedColumns.IDX_PULL_COMMENTS) == 1;
            if (mPullComments) {
                ServerAPI.get().getComments(new GetCommentsAPICallback(), mWallId, AbstractHooktChatMessage.MessageReadState.UNREAD);
            }

            final Activity activity = getActivity();


            WallFragment.populateNewsItem(mHeaderView, activity, cursor,
                    true,
                    true,
                    mLinkColor, mIconSize, mPhotoSize,
                    reactionManager, mReactionSender, inflater,
                    false,
                    0,
                    0,
                    PreferenceStore.getClockDrift(activity));

            NewsRow nr = (NewsRow) mHeaderView.getTag();

            // The comment count, comment button and unread marker of the news card are hidden
            // because this screen is the comment view itself.
            nr.CommentCount.setVisibility(View.GONE);
            nr.Comment.setVisibility(View.GONE);
            nr.UnreadIndicator.setVisibility(View.GONE);
            mHeaderView.setBackgroundColor(getResources().getColor(android.R.color.white));

            final boolean isMyFriend = Queries.isMyFriend(getActivity().getContentResolver(), mOwnerId);

            // Someone who is neither a friend of the owner nor the owner cannot react or comment,
            // so those controls and the input row are hidden.
            if (!isMyFriend && !mMyId.equals(mOwnerId)) {
                nr.ReactionClickTarget.setVisibility(View.GONE);
                nr.React.setVisibility(View.GONE);
                mInputRow.setVisibility(View.GONE);
            }

            // The options menu may not exist yet when the wall item loads; onCreateOptionsMenu
            // then applies the visibility.
            if (null != mDeleteMenuItem)
                mDeleteMenuItem.setVisible(mOwnerId.equals(mMyId));
        }
    }
    /**
     * Marks every unread comment targeting this wall item as read; no-op when detached. Runs after
     * each comments load and after a successful pull.
     */
    private void markCommentsAsRead() {
        final Activity activity = getActivity();
        if (activity == null)
            return;

        final ContentValues values = new ContentValues();
        values.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
        activity.getContentResolver().update(CommentColumns.CONTENT_URI, values, "target=? AND read_state=?",
                new String[]{mWallId, "" + AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()});
    }

    /**
     * Same update applied to reactions on this wall item; called once from init.
     */
    private void markReactionsAsRead() {
        final Activity activity = getActivity();
        if (activity == null)
            return;

        final ContentValues values = new ContentValues();
        values.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
        activity.getContentResolver().update(ReactionColumns.CONTENT_URI, values, "target=? AND read_state=?",
                new String[]{mWallId, "" + AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()});
    }

    /**
     * The button is disabled before the empty check, so an empty message leaves it disabled until
     * the text changes.
     */
    private void sendComment(final Activity activity) {
        // disable the button as it's a "single use"
        mSendBtn.setEnabled(false);

        final String message = mMessageEdit.getText().toString();

        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Input is cleared before the request starts; on failure it is not restored, only the
        // button is re-enabled.
        mMessageEdit.getText().clear();

        // Creating the callback looks up the owner name and show() displays the posting progress
        // dialog.
        final SendCommentCallback cb = new SendCommentCallback();
        cb.show();
        LOG.i("Profile info changed. Submitting to server");
        ServerAPI.get().sendComment(cb, mWallId, mOwnerId, message);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_ID_WALL_ITEM:
                if (!TextUtils.isEmpty(mOwnerId) && !TextUtils.isEmpty(mWallId))
                    return new NewsFeedItemLoader(getActivity(), mWallId, mOwnerId);
                else if (null != mUri)
                    return new CursorLoader(getActivity(), mUri, FeedColumns.PROJECTION, null, null, null);
                else
                    throw new IllegalStateException("incomplete data");
            case LOADER_ID_COMMENTS:
                // Each new comments loader begins by scrolling to the top; later reloads of the
                // same loader scroll to the newest comment.
                mScrollToTop = true;
                // Comments are ordered oldest first, so the newest are at the bottom of the list.
                return new CursorLoader(getActivity(), CommentColumns.CONTENT_URI, CommentColumns.PROJECTION,
                    "target=?", new String[]{mWallId}, "timestamp ASC");
            default:
                throw new IllegalArgumentException("unknown loader id");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_ID_WALL_ITEM:
                // After populating the header, the feed row for this wall id is updated to the
                // READ state, then NotificationBuilder.notify is called.
                populateHeaderView(cursor);

                final ContentValues broadcast = new ContentValues();
                broadcast.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
                getActivity().getContentResolver().update(FeedColumns.CONTENT_URI, broadcast, "id=? AND read_state<>?", new String[]{mWallId, String.valueOf(1)});
                NotificationBuilder.notify(getActivity(), true);
                break;
            case LOADER_ID_COMMENTS:

                // Posted to the list so it runs after the cursor swap below. Example: the first
                // load with 5 comments selects position 0, the header; a later reload selects
                // getCount(), the end of the list.
                final Runnable scrollTask = new Runnable() {
                    @Override
                    public void run() {
                        if (mScrollToTop) {
                            mListView.setSelection(0);
                            mScrollToTop = false;
                        }
                        else
                            mListView.setSelection(mAdapter.getCount());
                    }
                };

                mListView.post(scrollTask);

                // The adapter is created lazily on the first comments load, after the header was
                // added.
                if (null == mAdapter) {
                    mAdapter = new CommentAdapter();
                    mListView.setAdapter(mAdapter);
                }

                mAdapter.swapCursor(cursor);
                // Comments delivered to the screen count as read, so the store is updated after
                // every load.
                markCommentsAsRead();
                break;
            default:
                throw new IllegalArgumentException("unknown loader id");
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the comments loader's cursor is held by the adapter, so only it needs releasing.
        if (loader.getId() != LOADER_ID_COMMENTS)
            return;

        mAdapter.swapCursor(null);
    }

    private void initTextWatcher() {
        // Keeps the send button enabled exactly when the input has text; for example, deleting the
        // last character disables it.
        mMessageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mSendBtn.setEnabled(true);
                } else {
                    mSendBtn.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    /**
     * The progress dialog is shown when this callback is constructed, so creating it starts the
     * loading UI.
     */
    private class GetCommentsAPICallback extends BaseServerApiCallback {
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true);

        @Override
        public void onSuccess(Object... response) {
            // Cleared before the detach check, so a completed pull is not repeated.
            mPullComments = false;
            if (getActivity() == null)
                return;

            LOG.d("Comments retrieved successfully, hopefully inserted by apijob");

            final Loader<Object> loader = getLoaderManager().getLoader(LOADER_ID_COMMENTS);
            if (loader == null)
                return;

            // Restarting the comments loader picks up comments stored by the pull and undoes the
            // stop made in onHttpRequestCreated.
            loader.startLoading();
            dialog.dismiss();
            markCommentsAsRead();
        }

        @Override
        public void onHttpRequestCreated(HttpUriRequest request) {
            if (getActivity() == null)
                return;

            final Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID_COMMENTS);
            if (loader == null)
                return;

            loader.stopLoading();
        }

        @Override
        public void onFailure(int status, int error, Object... values) {
            final Activity act = getActivity();

            if (act == null)
                return;

            // that's okay, keep using the old ones
            LOG.d("Comments could not be retrieved.(%d)(%d)", status, error);

            final Loader<Object> loader = getLoaderManager().getLoader(LOADER_ID_COMMENTS);
            if (loader == null)
                return;

            loader.startLoading();
            dialog.dismiss();

            Toaster.alert(act, R.string.error_network_message_profile_msg);
        }

        @Override
        public void cancel() {
            super.cancel();

            if (getActivity() == null)
                return;

            dialog.dismiss();

            final Loader<Object> loader = getLoaderManager().getLoader(LOADER_ID_COMMENTS);
            if (loader == null)
                return;

            loader.startLoading();
        }
    }

    /**
     * Posting callback whose base class shows the progress dialog; the owner name is looked up
     * once when it is constructed.
     */
    public class SendCommentCallback extends ProgressDialogApiServerCallback {
        String ownerName;

        public SendCommentCallback() {
            super(getActivity(),
                    R.string.comment_posting,
                    true);

            ownerName = Queries.getWallItemOwnerName(getActivity().getContentResolver(), mWallId);
        }

        @Override
        protected void processSuccess(Object... values) {

            // Marks this session as having a comment, so onPause skips the comment-view event.
            mCommented = true;
            mMessageEdit.getText().clear();
            mSendBtn.setEnabled(true);
        }

        @Override
        protected void processFailure(int status, int error, Object... values) {
            // A 403 with error 403 means the user is not a friend of the owner; the wall fragment
            // helper handles that case.
            if (status == HttpStatus.SC_FORBIDDEN && error == HttpStatus.SC_FORBIDDEN) {
                WallFragment.notAfriend(getActivity(), mWallId, mOwnerId);
            } else if (status == HttpStatus.SC_NOT_FOUND && error == -1) {
                // this means the wall item no longer exists
                WallFragment.removePost(getActivity(), mWallId);
            }

            // The failure toast appears for every failure, including the two handled cases above.
            Toaster.alert(getActivity(), R.string.failed_to_save);
            mSendBtn.setEnabled(true);
        }
    }

    /**
     * Binds comment rows from the comments cursor; rows are built in newView and refilled in
     * bindView.
     */
    class CommentAdapter extends CursorAdapter {

        private int mMyBGColor, mTheirBGColor;

        public CommentAdapter() {
            super(getActivity(), null, 0);

            // Background colors are read once so rows by the user and rows by others differ.
            final Resources res = getResources();
            mMyBGColor = res.getColor(R.color.my_background);
            mTheirBGColor = res.getColor(R.color.their_background);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            // Recycled rows keep the typeface, color and tags set for earlier comments, so every
            // branch below sets each one again.
            final Comment comment = new Comment(cursor);

            final CommentRow tag = (CommentRow) v.getTag();
            final boolean mine = mMyId.equals(comment.userId);

            final Contact contact = Contact.loadMakeOrFake(context, comment.userId, mMyId, mOwnerId);

            String photoUri = null;
            String lookupKey = null;
            // The user's own rows use their stored photo; other rows use the comment's photo and
            // lookup key only when a contact was loaded.
            if (mine) {
                photoUri = mMyPhotoId;
                v.setBackgroundColor(mMyBGColor);
            } else {
                v.setBackgroundColor(mTheirBGColor);
                if (contact != null) {
                    lookupKey = contact.lookupKey;
                    photoUri = comment.photoId;
                }
            }

            tag.commentId = comment.commentId;
            tag.ownerId = comment.userId;

            tag.icon.setUserId(comment.userId);

            // Removed comments are drawn in italics with the deleted-text color; all other types
            // use the normal style.
            if (comment.type == CommentType.REMOVED.ordinal()) {
                tag.message.setTypeface(null, Typeface.ITALIC);
                tag.message.setTextColor(context.getResources().getColor(R.color.deleted_text));
            }
            else {
                tag.message.setTypeface(null, Typeface.NORMAL);
                tag.message.setTextColor(context.getResources().getColor(R.color.message_text));
            }

            ChatUtils.setPrettyMessageText(tag.message, comment.content, true, mLinkColor);

            tag.name.setText(contact.displayName);

            Contact.loadHooktOrAddressbookPhoto(context, mIconSize, photoUri, lookupKey, R.drawable.ic_photo_default)
                    .resize(mIconSize, mIconSize).centerCrop().into(tag.icon);

            final Activity activity = getActivity();
            tag.timestamp.setText(DateUtils.getRelativeTimeSpanString(activity, comment.timestamp));

            // The Comment snapshot and the custom-context-menu flag are stored on the row view.
            v.setTag(R.id.tag_item_content, comment);
            v.setTag(R.id.tag_custom_context_menu, true);
            registerForContextMenu(v);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The CommentRow holder set here is what bindView reads and what the context-menu
            // listener checks for.
            final View v = inflater.inflate(R.layout.comment_item, null);
            v.setTag(new CommentRow(v));

            return v;
        }

    }

    /**
     * Successful reactions need no handling on this screen.
     */
    @Override
    public void reacted(WallReaction wallReaction, String wallId) {

    }

    @Override
    public void reactFailed(int statusCode, int errorCode, String message) {
        // Failed reactions only show the generic save-failed toast.
        Toaster.alert(getActivity(), R.string.failed_to_save);
    }

}
