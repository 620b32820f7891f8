/*
 * Shows either a news feed or, when a user id argument is given, one user's wall, as a list of
 * cards. The cards are bound from a cursor that a CursorLoader reads from the feed content
 * provider. Each card is filled by the static populateNewsItem, which parses the row's JSON
 * content into title, message, icon, photo, counts, click intent and reactions. A post is marked
 * read when it is clicked or, with auto-read on, through a delayed message to a static handler
 * that starts a background task to update the feed and reaction rows. Ids marked read this way go
 * into a static set shared by every instance until the next load finishes. The static helpers also
 * show the not-friends and deleted-post dialogs that reactFailed chooses between from the server's
 * error codes.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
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
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Views;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.android.ui.dialog.SingleButtonDialog;
import com.jaldelor.hookt.Config;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.PhotoSliderActivity;
import com.jaldelor.hookt.activity.ReactionViewerActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.emotics.ReactionManager;
import com.jaldelor.hookt.emotics.WallPostReactionSender;
import com.jaldelor.hookt.fragment.base.WallPostReactionClientFragment;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.feed.FeedType;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.provider.CommentColumns;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.ReactionColumns;
import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;
import com.jaldelor.hookt.serverapi.objects.wall.WallReaction;
import com.jaldelor.hookt.syncadapter.Unfriender;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.tags.NewsRow;
import com.jaldelor.hookt.ui.widget.SquarableImageView;
import com.jaldelor.hookt.util.ChatUtils;
import com.jaldelor.hookt.util.PicassoUtil;
import com.jaldelor.hookt.util.ViralUtils;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class WallFragment extends WallPostReactionClientFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.RecyclerListener {
	private final Log.Tagged LOG = Log.tag(LOGTAG);

	public static final String EXTRA_USER_ID = "user_id";
	private final static String LOGTAG = "Wall";

	/**
	 * Loader ids; the callbacks use them to tell the user-wall query from the news query.
	 */
	private static final int LOADER_NEWS_ID = 1000;
	private static final int LOADER_WALL_ID = 2000;
	/**
	 * The message's what value for auto-read messages; onPause and onMovedToScrapHeap cancel
	 * pending messages by it.
	 */
	private static final int MESSAGE_AUTO_MARK_READ = 1;
	/**
	 * Line cap for the message text of status-update cards in this list.
	 */
	private static final int WALL_MAX_LINES = 3;

	private ListView mListView;
	private FeedAdapter mAdapter;
	private String mUserId;

	/**
	 * Static, so it is shared with the static binding code and across instances. It holds row ids
	 * marked read since the last load, so a row rebound before the cursor reloads still shows as
	 * read. onLoadFinished clears it because the new cursor carries the stored read state.
	 */
	private static HashSet<Long> mIsRead = new HashSet<Long>();

	/**
	 * Both sizes stay -1 until refreshConfiguration runs. mPhotoSize becomes the screen width, for
	 * example 1080, so post photos are resized to 1080x1080.
	 */
	private int mPhotoSize = -1;
	private int mIconSize = -1;
	private int autoReadDelay = -1;
	private boolean autoRead = false;
	/**
	 * Added to each row's timestamp before the relative time text is formatted.
	 */
	private long mClockDrift;
	private LayoutInflater mInflater;

	/**
	 * Static, so MarkAsRead and populateNewsItem can reach it without an instance. It is replaced
	 * on each attach, and MarkAsRead also borrows its context for notifications.
	 */
	private static WallPostReadHandler mWallPostReadHandler;
	private static final int MAX_REACTIONS_SHOWN_PER_POST = 4;

	private long mStartTime;

	/**
	 * The analytics mode name, either "Wall" or "News"; onPause reports session time under it.
	 */
	private static String mMode;

	/**
	 * Holds what the background task needs in order to update one post and its views: the row id,
	 * the unread indicator view, and the reaction-count badge that is switched to grey.
	 */
	static class ReadInfo {
		long id;
		View blueLine;
		View reactionCount;
		
		ReadInfo(long id, View blueLine, View reationCount) {
			this.id = id;
			this.blueLine = blueLine;
			this.reactionCount = reationCount;
		}
	}

	/**
	 * AsyncTask to mark posts as read in the background. 
	 */
	private static class MarkAsRead extends AsyncTask<ReadInfo, Void, ReadInfo> {
		private final ContentResolver cr;

		MarkAsRead(Context context) {
			cr = context.getContentResolver();
		}
		
		@Override
		protected ReadInfo doInBackground(ReadInfo... params) {
			if (params == null || params.length == 0) {
				return null;
			}
			
			ReadInfo info = params[0];
			
			int modified = 0;

			ContentValues values = new ContentValues();
			values.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());

			Uri uri = ProviderUtils.byRow(FeedColumns.SILENT_CONTENT_URI, info.id);
			// The "read_state<> ?" filter updates only rows not already READ, so modified counts
			// only real changes.
			modified += cr.update(uri, values, "read_state<> ?",
					new String[] { String.valueOf(AbstractHooktChatMessage.MessageReadState.READ.ordinal()) });
			
			// The same row is looked up in the news table by its local _id. Column 0 is the server
			// id that reaction rows use as their target, and column 1 is the feed type.
			Cursor cursor = cr.query(FeedColumns.NEWS_CONTENT_URI, new String[] {"id", "feed_type"}, "_id=?", new String[] { info.id + ""}, null);
			try {
				if (cursor.moveToFirst()) {
					values = new ContentValues();
					values.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
					
					modified += cr.update(ReactionColumns.SILENT_CONTENT_URI, values, "read_state<> ? AND target=?",
							new String[] { String.valueOf(AbstractHooktChatMessage.MessageReadState.READ.ordinal()), cursor.getString(0) });

					// for a "joined hookt" post, refresh the new contact notification
					if (cursor.getInt(1) == FeedType.JOINED_HOOKT.ordinal()) {
						// An empty list is passed, and only for posts whose type is JOINED_HOOKT.
						NotificationBuilder.notifyNewContactOnHookt(mWallPostReadHandler.context, new ArrayList<String>());
					}
				}
				
				if (modified == 0) {
					return null;
				}
				
				
				// Runs only when at least one feed or reaction row changed.
				NotificationBuilder.notify(mWallPostReadHandler.context, true);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			return info;
		}

		@Override
		protected void onPostExecute(ReadInfo info) {
			if (info == null) {
				return;
			}
			mIsRead.add(info.id);
			info.blueLine.setVisibility(View.INVISIBLE);
			info.reactionCount.setBackgroundResource(R.drawable.ic_reactions_grey);
		}
	}

	/**
	 * Turns an auto-read message into a MarkAsRead task. msg.obj must be the ReadInfo that
	 * populateNewsItem queued.
	 */
	private static class WallPostReadHandler extends Handler {
		private Context context;

		public WallPostReadHandler(Context context) {
			this.context = context;
		}

		@Override
		public void handleMessage(final Message msg) {

			// The Runnable is run at once on the handler's thread, so the task is started from
			// there.
			new Runnable() {
				@Override
				public void run() {
					new MarkAsRead(context).execute((ReadInfo) msg.obj);
				}
			}.run();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = Views.findById(view, android.R.id.list);
		// Lets onMovedToScrapHeap clear recycled rows and cancel their pending auto-read messages.
		mListView.setRecyclerListener(this);

		// The adapter starts with no cursor; the loader supplies one in onLoadFinished.
		mAdapter = new FeedAdapter(null, getActivity());
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// The NewsRow tag is set by initNewsItem. The bitmaps are dropped so a recycled view does
		// not keep an old post's images.
		NewsRow row = (NewsRow) view.getTag();
		if (row == null) {
			return;
		}
		row.Icon.setImageBitmap(null);
		row.Photo.setImageBitmap(null);
		// A row that never queued a message has no tag; a null object would remove every row's message.
		if (row.UnreadIndicator.getTag() != null) {
			// The message is matched by its ReadInfo object, so only this row's pending auto-read
			// is cancelled.
			mWallPostReadHandler.removeMessages(MESSAGE_AUTO_MARK_READ, row.UnreadIndicator.getTag());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// The activity is passed in explicitly, so the sizes and settings are ready before any row
		// is bound.
		refreshConfiguration(activity);
		super.onAttach(activity);

		mWallPostReadHandler = new WallPostReadHandler(activity);
		mClockDrift = PreferenceStore.getClockDrift(activity);
	}

	private void refreshConfiguration(Activity activity) {
		// Returns early on a null activity; in that case the earlier values, or -1, stay in place.
		if (null == activity) {
			return;
		}
		mClockDrift = PreferenceStore.getClockDrift(activity);
		autoReadDelay = PreferenceStore.getAutoReadDelay(activity);
		autoRead = Config.shouldAutoMarkRead(activity);

		mIconSize = activity.getResources().getDimensionPixelSize(R.dimen.photo_icon_size_small);
		DisplayMetrics outMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		mPhotoSize = outMetrics.widthPixels;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refreshConfiguration(getActivity());
	}

	@Override
	public void onStart() {
		super.onStart();
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// A non-empty set means rows were marked read in the background. Notifying the news URI
		// makes cursors that observe it reload with the stored read state.
		if (mIsRead != null && mIsRead.size() > 0) {
			getActivity().getContentResolver().notifyChange(FeedColumns.NEWS_CONTENT_URI, null);
		}
		
		FragmentActivity activity = getActivity();

		refreshConfiguration(activity);

		// The handler is recreated here if it is missing, because onPause and populateNewsItem
		// call it without a null check.
		if (mWallPostReadHandler == null) {
			mWallPostReadHandler = new WallPostReadHandler(getActivity());
		}
		// Rebinds visible rows with the settings that refreshConfiguration just read.
		mAdapter.notifyDataSetChanged();
		
		mStartTime = System.currentTimeMillis();

		Bundle arguments = getArguments();
		if (arguments != null && arguments.containsKey(EXTRA_USER_ID)) {
			mUserId = arguments.getString(EXTRA_USER_ID);
		} else {
			mUserId = null;
		}

		// mUserId has to be set before initLoader, since onCreateLoader puts it in the wall
		// query's selection arguments.
		if (mUserId != null) {
			activity.getSupportLoaderManager().initLoader(LOADER_WALL_ID, null, this);
			mMode = "Wall";
		} else {
			activity.getSupportLoaderManager().initLoader(LOADER_NEWS_ID, null, this);
			mMode = "News";
		}

	}
	
	@Override
	public void onPause() {
		long now = System.currentTimeMillis();
		// Session length is measured from the mStartTime that onResume set.
		Analytics.sessionTime(mMode, now - mStartTime);
		
		// Cancels every pending auto-read message, so rows seen briefly are not marked read after
		// the screen is left.
		mWallPostReadHandler.removeMessages(MESSAGE_AUTO_MARK_READ);
		super.onPause();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		LOG.d("onCreateLoader. loader : %s", id == LOADER_WALL_ID ? "Wall" : "News");

		Context activity = getContext();
		// Returns null when there is no context yet.
		if (null == activity) {
			return null;
		}

		Loader<Cursor> loader = null;
		switch (id) {
		case LOADER_NEWS_ID:
			mMode = "News";
			// The news feed holds all posts, newest update first.
			loader = new CursorLoader(activity, FeedColumns.NEWS_CONTENT_URI, FeedColumns.PROJECTION, null, null,
					"updated DESC");
			break;
		case LOADER_WALL_ID:
			mMode = "Wall";
			// A user's wall is limited to that user's posts, leaves out the new-friend and joined
			// posts, and is ordered by post time, newest first.
			loader = new CursorLoader(activity, FeedColumns.WALL_CONTENT_URI, FeedColumns.PROJECTION,
					"user=? AND feed_type!=? AND feed_type!=?",
					new String[] {mUserId, String.valueOf(FeedType.NEW_FRIEND.ordinal()), String.valueOf(FeedType.JOINED_HOOKT.ordinal())}, "timestamp DESC");
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		LOG.d("onLoadFinished. loader: %s", loader.getId() == LOADER_WALL_ID ? "Wall" : "News");

		switch (loader.getId()) {
		case LOADER_WALL_ID:
		case LOADER_NEWS_ID:
			// The fresh cursor carries the stored read state, so the locally kept read ids are no
			// longer needed.
			mIsRead.clear();
			mAdapter.swapCursor(data);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		LOG.d("onLoaderReset. loader: %s", loader.getId() == LOADER_WALL_ID ? "Wall" : "News");

		switch (loader.getId()) {
		case LOADER_WALL_ID:
		case LOADER_NEWS_ID:
			// Releases the old cursor so the adapter no longer reads from it.
			mAdapter.swapCursor(null);
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mInflater = inflater;
		return mInflater.inflate(R.layout.news_feed, container, false);
	}

	/**
	 * Binds feed cursor rows to card views and handles row clicks. It hands the actual binding to
	 * the static populateNewsItem.
	 */
	public class FeedAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {
		private Activity mActivity;
		private ListView mListView;

		public FeedAdapter(Cursor c, Activity activity) {
			// The third argument turns on auto-requery, so the adapter watches its cursor for
			// content changes.
			super(activity, c, true);
			mActivity = activity;

			mListView = getListView();
			// The adapter registers itself as the list's click listener, because clicks depend on
			// tags it sets while binding.
			mListView.setOnItemClickListener(this);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// This list always uses square cropped photos (isHiRes false) and plain emoticons,
			// with a size of 0. Auto-read and line limits come from the fragment's current
			// settings.
			populateNewsItem(view, context, cursor, false, false, 0, mIconSize, mPhotoSize, getReactManager(), mReactionSender, mInflater, autoRead, autoReadDelay, WALL_MAX_LINES, mClockDrift);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			ViewGroup child = (ViewGroup) mInflater.inflate(R.layout.news_card, null);
			// initNewsItem attaches the NewsRow tag that bindView and the click handler expect.
			return initNewsItem(context, child);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The intent was stored by populateNewsItem while binding; rows with no action store
			// null and do not navigate.
			Intent intent = (Intent) view.getTag(R.id.tag_intent);
			if (intent != null) {
				intent.putExtra("from_wall", "true");
				mActivity.startActivity(intent);
			}

			NewsRow row = (NewsRow) view.getTag();

			if (row.feedType.equals(FeedType.INTRO_NATIVE_SHARE)) {
				Analytics.cardInvite();
			}

			// The read state recorded at bind time decides whether the click marks the post read
			// and refreshes notifications.
			Boolean isVisited = (Boolean) view.getTag(R.id.tag_item_state);
			if (!isVisited) {
				new MarkAsRead(mActivity).execute(new ReadInfo(row.RowId, row.UnreadIndicator, row.ReactionCount));
				
				if (intent != null && "com.jaldelor.hookt.ACTION_ADD_FRIENDS".equals(intent.getAction())) {
				    Analytics.suggestedWallItemClicked();
				}
				
				NotificationBuilder.notify(mActivity, true);
			}
		}

		@Override
		public boolean hasStableIds() {
			// Row ids come from the cursor's _id column, so they stay the same across reloads.
			return true;
		}
	}

	public static View initNewsItem(Context context, View view) {
		// Creates the view holder once per inflated card. The click listener reads row.WallId when
		// clicked, so a recycled card opens whichever post it currently shows.
		final NewsRow row = new NewsRow(view);

		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ReactionViewerActivity.class);
				i.setData(ProviderUtils.byId(FeedColumns.CONTENT_URI, row.WallId));
				context.startActivity(i);
			}
		};

		row.ReactionBoundary.setOnClickListener(l);
		row.ReactionCount.setOnClickListener(l);
		row.MyReaction.setOnClickListener(l);

		view.setTag(row);

		return view;
	}

	public static View populateNewsItem(View view, Context context, Cursor cursor, boolean isHiRes, boolean prettyEmoticons, int emoticonSize, int iconSize, int photoSize, ReactionManager reactManager,
			WallPostReactionSender reactionSender, LayoutInflater inflater, boolean isAutoReadEnabled, int autoReadDelay, int maxLines, long clockDrift) {
		// Binds one card from the current cursor row using the NewsRow tag set by initNewsItem.
		// Every visibility and listener is reset first, because a recycled view still carries the
		// last post's state.
		final NewsRow tag = (NewsRow) view.getTag();

		// A new listener is set on each bind so it starts the reaction for this row's WallId and
		// Owner.
		tag.ReactionClickTarget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reactionSender.startReaction(tag.WallId, tag.Owner);
			}
		});

		// we load these by task so clear everything up front..

		tag.Icon.clearId();
		tag.Photo.setVisibility(View.GONE);
		tag.Icon.setVisibility(View.GONE);
		tag.WallId = cursor.getString(FeedColumns.IDX_ID);
		tag.ReactionBoundary.setVisibility(View.GONE);
		tag.ReactionArrow.setVisibility(View.GONE);
		tag.MessageSpacer.setVisibility(View.GONE);
		tag.Owner = cursor.getString(FeedColumns.IDX_USER);
		tag.Name = cursor.getString(FeedColumns.IDX_NAME);
		tag.feedType = FeedType.which(cursor.getInt(FeedColumns.IDX_FEED_TYPE));

		final boolean hasComments = cursor.getInt(FeedColumns.IDX_HAS_UNREAD_COMMENTS) == 1;
		final boolean hasReactions = cursor.getInt(FeedColumns.IDX_HAS_UNREAD_REACTIONS) == 1;
		final String json = cursor.getString(FeedColumns.IDX_CONTENT);
		tag.RowId = cursor.getLong(FeedColumns.IDX_INDEX);
		// A row counts as read when it is stored as READ or was marked read in this session,
		// before the cursor reloaded.
		final boolean isRead = (cursor.getInt(FeedColumns.IDX_READ_STATE) == AbstractHooktChatMessage.MessageReadState.READ.ordinal() || mIsRead.contains(tag.RowId));
		final JSONObject feedUpdate;

		try {
			feedUpdate = new JSONObject(json);

			// Cards with no title show the poster's name.
			if (!feedUpdate.has("title")) {
				tag.Title.setText(tag.Name);
			} else {
				tag.Title.setText(feedUpdate.optString("title"));
			}

			final String text = feedUpdate.optString("message");
			if (TextUtils.isEmpty(text)) {
				tag.Message.setVisibility(View.GONE);
			} else {
				
				// Only status updates are capped, for example at the 3 lines the fragment passes,
				// with an ellipsis at the end.
				if (maxLines > 0 && tag.feedType.equals(FeedType.STATUS_UPDATE)) {
					tag.Message.setMaxLines(maxLines);
					tag.Message.setEllipsize(TextUtils.TruncateAt.END);
				}
				
				ChatUtils.setPrettyMessageText(tag.Message, text, prettyEmoticons, emoticonSize);
				tag.Message.setVisibility(View.VISIBLE);
			}

			final CharSequence timestamp = DateUtils.getRelativeTimeSpanString(cursor.getLong(FeedColumns.IDX_TIMESTAMP) + clockDrift);
			tag.Timestamp.setText(timestamp);

			// Presence of the key alone hides the feedback area; its value is never read.
			if (!feedUpdate.has("hide_feedback")) {
				tag.FeedBackBoundary.setVisibility(View.VISIBLE);
				tag.Feedback.setVisibility(View.VISIBLE);
			} else {
				tag.Feedback.setVisibility(View.GONE);
				tag.FeedBackBoundary.setVisibility(View.GONE);
			}

			tag.Icon.setVisibility(View.VISIBLE);
			// clear the click listeners
			tag.Photo.setOnClickListener(null);

			if (!isHiRes) {
				tag.Photo.setSquareAspect(true);
				tag.Photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				tag.Photo.setSquareAspect(false);
				tag.Photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			tag.Photo.setVisibility(View.VISIBLE);
			
			// Icon selection, first match wins. Intro cards read "thumb" as a drawable resource
			// id. The add-friends action with no thumb uses the app icon. Any other thumb loads a
			// post image from the image server. With no thumb, the row's photo column is used, or
			// the user id when that column is empty, as a contact image.
			if ((tag.feedType.equals(FeedType.INTRO_STATUS) || tag.feedType.equals(FeedType.INTRO_NATIVE_SHARE) || tag.feedType.equals(FeedType.INTRO_REACTIONS) || tag.feedType.equals(FeedType.INTRO_FIND_FRIENDS)) && feedUpdate.has("thumb")) {
				PicassoUtil.drawable(feedUpdate.getInt("thumb")).into(tag.Icon);
			} else if (!feedUpdate.has("thumb") && feedUpdate.has("action") && "com.jaldelor.hookt.ACTION_ADD_FRIENDS".equals(feedUpdate.getString("action"))) {
                PicassoUtil.drawable(R.drawable.ic_launcher).into(tag.Icon);
            } else if (feedUpdate.has("thumb")) {
			    PicassoUtil.posts(ImageServerUriBuilder.jpg(feedUpdate.optString("thumb"))).placeholder(R.drawable.ic_photo_default).resize(iconSize, iconSize).centerCrop().into(tag.Icon);
			} else {
				final String photoId = StringUtils.defaultIfEmpty(cursor.getString(FeedColumns.IDX_PHOTO), cursor.getString(FeedColumns.IDX_USER));
				tag.Icon.setUserId(tag.Owner);
				PicassoUtil.contacts(ImageServerUriBuilder.jpg(photoId)).placeholder(R.drawable.ic_photo_default).resize(iconSize, iconSize).centerCrop().into(tag.Icon);
			}

			// "status_photo" takes priority over "photo". Both are resized to photoSize square,
			// then fitted whole in hi-res mode or cropped to fill otherwise.
			if (feedUpdate.has("status_photo")) {
				final String photoId = feedUpdate.optString("status_photo");
				RequestCreator b = PicassoUtil.posts(ImageServerUriBuilder.jpg(photoId)).placeholder(R.drawable.default_photo).resize(photoSize, photoSize);
				if (isHiRes) {
					b.centerInside().into(tag.Photo);
				} else {
					b.centerCrop().into(tag.Photo);
				}

				tag.Photo.setVisibility(View.VISIBLE);
				tag.Photo.setOnClickListener(new PhotoSliderActivity.OnStatusPhotoClickListener(photoId));
			} else if (feedUpdate.has("photo")) {
				final String photoId = feedUpdate.optString("photo");
				RequestCreator b = PicassoUtil.posts(ImageServerUriBuilder.jpg(photoId)).placeholder(R.drawable.default_photo).resize(photoSize, photoSize);
				if (isHiRes) {
					b.centerInside().into(tag.Photo);
				} else {
					b.centerCrop().into(tag.Photo);
				}

				tag.Photo.setVisibility(View.VISIBLE);
				tag.Photo.setOnClickListener(new PhotoSliderActivity.OnStatusPhotoClickListener(photoId));
			} else {
				tag.Photo.setVisibility(View.GONE);
			}

			int commentCount = cursor.getInt(FeedColumns.IDX_COMMENT_COUNT);

			// An orange badge marks unread comments. The count badge is hidden when the count is 0
			// and shows the number otherwise.
			if (!hasComments) {
				tag.CommentCount.setBackgroundResource(R.drawable.ic_comment_grey);
			} else {
				tag.CommentCount.setBackgroundResource(R.drawable.ic_comment_orange);
			}

			if (commentCount > 0) {
				tag.CommentCount.setText("" + commentCount);
				tag.CommentCount.setVisibility(View.VISIBLE);
			} else {
				tag.CommentCount.setVisibility(View.GONE);
			}

			int count = cursor.getInt(FeedColumns.IDX_REACTION_COUNT);

			// The reaction badge turns orange only when the row has unread reactions and has not
			// been marked read during this session.
			if (!hasReactions) {
				tag.ReactionCount.setBackgroundResource(R.drawable.ic_reactions_grey);
			} else {
				if (!mIsRead.contains(tag.RowId)) {
					tag.ReactionCount.setBackgroundResource(R.drawable.ic_reactions_orange);
				} else {
					tag.ReactionCount.setBackgroundResource(R.drawable.ic_reactions_grey);
				}
			}

			if (count > 0) {
				tag.ReactionCount.setText("" + count);
				tag.ReactionCount.setVisibility(View.VISIBLE);
			} else {
				tag.ReactionCount.setVisibility(View.GONE);
			}

			final String wallId = cursor.getString(FeedColumns.IDX_ID);
			// The intent tag is cleared first so a recycled view cannot launch the previous post's
			// intent.
			view.setTag(R.id.tag_intent, null);

			// Ids starting with "NF_" open the poster's profile. A native-share type or an
			// "action" key set afterwards replaces that intent.
			if (wallId.startsWith("NF_")) {
				Intent intent = new Intent(context, UserProfileActivity.class);
				intent.putExtra("contact", new Contact(null, cursor.getString(FeedColumns.IDX_NAME), cursor.getString(FeedColumns.IDX_USER)));
				view.setTag(R.id.tag_intent, intent);
			}

			final String action = feedUpdate.optString("action", null);
			final String uri = feedUpdate.optString("uri", null);
			if (tag.feedType.equals(FeedType.INTRO_NATIVE_SHARE)) {
				view.setTag(R.id.tag_intent, ViralUtils.getNativeShareIntent(context));
			} else if (!TextUtils.isEmpty(action)) {
				Intent intent;
				// The intent carries a data URI only when the JSON gives a non-empty "uri".
				if (TextUtils.isEmpty(uri)) {
					intent = new Intent(action);
				} else {
					intent = new Intent(action, Uri.parse(uri));
				}
				view.setTag(R.id.tag_intent, intent);
			}

			// The current user's own reaction to this post decides between the react button and
			// the reaction image.
			final String reaction = Queries.getReaction(context.getContentResolver(), tag.WallId, AccountProvider.userId());

			if (reaction == null) {
				clearReaction(tag);
			} else {
				setMyReaction(tag, reaction, reactManager);
			}

			populateReactions(context, tag, reactManager, inflater);

			// The spacer is shown only when the reaction area is visible and there is no photo to
			// separate it from the message.
			if (tag.ReactionBoundary.getVisibility() == View.VISIBLE && tag.Photo.getVisibility() == View.GONE) {
				tag.MessageSpacer.setVisibility(View.VISIBLE);
			}

		} catch (final JSONException e) {
			DebugUtils.logThenFailOrRethrow(LOGTAG, e);
		}

		// This runs even when the JSON fails to parse, so the unread indicator and click state are
		// always set.
		tag.UnreadIndicator.setVisibility(isRead ? View.GONE : View.VISIBLE);
		view.setTag(R.id.tag_item_state, Boolean.valueOf(isRead));

		if (!isAutoReadEnabled) {
			return view;
		}

		// Auto-read is skipped for rows already read that have no unread reactions, so a read row
		// with new reactions is still queued.
		if (isRead && !hasReactions) {
			return view;
		}
		
		final ReadInfo info = new ReadInfo(tag.RowId, tag.UnreadIndicator, tag.ReactionCount);
		// Tagging the indicator with the same ReadInfo object lets onMovedToScrapHeap cancel this
		// exact message.
		tag.UnreadIndicator.setTag(info);
		final Message m = mWallPostReadHandler.obtainMessage(MESSAGE_AUTO_MARK_READ, info);

		// On Honeycomb and later, the row is marked read autoReadDelay ms after binding unless the
		// message is cancelled first. Older versions wait for the first touch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWallPostReadHandler.sendMessageDelayed(m, autoReadDelay);
		} else {
			enableAutoReadPreHoneyComb(view, tag, m);
		}
		
		return view;
	}

	private static void enableAutoReadPreHoneyComb(final View view, final NewsRow tag, final Message msg) {
		// On the first touch the queued message is sent at once and the listener removed, so it
		// fires only once. Returning false lets the list still handle the touch.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mWallPostReadHandler.sendMessageDelayed(msg, 0l);
				view.setOnTouchListener(null);
				return false;
			}
		});
	}

	public static void showBeMyFriendDialog(final Context context, String wallId) {
		final ContentResolver cr = context.getContentResolver();
		final String cid = Queries.getWallItemOwner(cr, wallId);
		// With no owner found, the generic not-friends text is used; otherwise the owner's display
		// name is put into the message.
		final String text = TextUtils.isEmpty(cid) ? context.getString(R.string.not_friends_dialog_message) : context.getString(R.string.x_not_friends_dialog_message, Contact.loadMakeOrFake(context, cid, AccountProvider.userId()).displayName);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The OK button does nothing beyond closing the dialog.
		builder.setTitle(R.string.not_friends_dialog_title).setMessage(text).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	/**
	 * Shows up to MAX_REACTIONS_SHOWN_PER_POST friend reaction icons, plus "..." when there are
	 * more. It reveals the reaction area only if at least one friend reacted.
	 */
	public static void populateReactions(Context context, NewsRow tag, ReactionManager manager, LayoutInflater inflater) {
		tag.FriendReactions.removeAllViews();

		int margin = context.getResources().getDimensionPixelSize(R.dimen.tiny_spacing);
		int size = context.getResources().getDimensionPixelSize(R.dimen.friend_reaction);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.weight = 0;
		params.leftMargin = margin;

		final Cursor cursor = Queries.getFriendReactions(context.getContentResolver(), tag.WallId, AccountProvider.userId());
		try {
		    // With no friend reactions, it returns before touching the reaction area's visibility.
		    // The finally block still closes the cursor.
		    if (!cursor.moveToFirst()) {
	            return;
	        }

		    do {
	            final SquarableImageView friendView = (SquarableImageView) inflater.inflate(R.layout.friend_reaction_item, null);
	            final String code = cursor.getString(0);
	            manager.getReactionDrawable(code, friendView, false);
	            tag.FriendReactions.addView(friendView, params);
	        } while (cursor.moveToNext() && cursor.getPosition() < MAX_REACTIONS_SHOWN_PER_POST);
		    
		    // The count is checked against the full cursor, so with 6 reactions the "..." is added
		    // after the 4 icons.
		    if (cursor.getCount() > MAX_REACTIONS_SHOWN_PER_POST) {
		        TextView overflow = new TextView(context);
		        overflow.setPadding(0, 0, 0, 0);
		        overflow.setGravity(Gravity.BOTTOM);
		        overflow.setTextColor(context.getResources().getColor(R.color.text_normal));
		        overflow.setText("...");
		        tag.FriendReactions.addView(overflow, params);
		    }
		    
            tag.ReactionBoundary.setVisibility(View.VISIBLE);
            tag.ReactionArrow.setVisibility(View.VISIBLE);
		} finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}

	/**
	 * Shows the react button and the click target in place of the user's own reaction image.
	 */
	public static void clearReaction(NewsRow tag) {
		tag.ReactionClickTarget.setVisibility(View.VISIBLE);
		tag.MyReaction.setImageBitmap(null);
		tag.MyReaction.setVisibility(View.GONE);
		tag.React.setVisibility(View.VISIBLE);
	}

	public static void setMyReaction(NewsRow row, String reaction, ReactionManager reactMgr) {
		row.ReactionClickTarget.setVisibility(View.GONE);
		reactMgr.getReactionDrawable(reaction, row.MyReaction, false);
		row.MyReaction.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the react button's space in the layout.
		row.React.setVisibility(View.INVISIBLE);

		// Having a reaction of one's own always shows the reaction area, even when no friend
		// reacted.
		row.ReactionBoundary.setVisibility(View.VISIBLE);
		row.ReactionArrow.setVisibility(View.VISIBLE);
	}

	public static void notAfriend(final Activity activity, final String wallId, final String ownerId) {

		if (activity == null) {
			return;
		}

		final ContentResolver cr = activity.getContentResolver();
		// Runs when the dialog button is pressed. If the owner is still stored as a friend it
		// calls Unfriender.resetById, then closes the activity unless it is already finishing.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (Queries.isMyFriend(cr, ownerId)) {
				    Unfriender.resetById(cr, ownerId);
			    }

				if (activity.isFinishing()) {
					return;
				}
				activity.finish();
			}
		};

		// The dialog is built on the UI thread, so this method can be called from another thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String cid = Queries.getWallItemOwner(cr, wallId);

				final String text = TextUtils.isEmpty(cid) ? activity.getString(R.string.not_friends_dialog_message) : activity.getString(R.string.x_not_friends_dialog_message, Contact.loadMakeOrFake(activity, cid, AccountProvider
						.userId()).displayName);
				SingleButtonDialog.show(activity, activity.getString(R.string.not_friends_dialog_title), text, listener, false);
			}
		});
	}

	public static void removePost(final Activity activity, final String wallId) {
		if (activity == null) {
			return;
		}

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				final ContentResolver cr = activity.getContentResolver();
				cr.delete(ReactionColumns.CONTENT_URI, "target=?", new String[] { wallId });
                cr.delete(CommentColumns.CONTENT_URI, "target=?", new String[] { wallId });
				cr.delete(FeedColumns.CONTENT_URI, "id=?", new String[] { wallId });

				if (activity.isFinishing()) {
					return;
				}
				activity.finish();
			}
		};

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SingleButtonDialog.show(activity, R.string.deleted_post_dialog_title, R.string.ok, false, listener, R.string.deleted_post_dialog_title);
			}
		});
	}

	@Override
	public void reacted(WallReaction response, String wallId) {

		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		NotificationBuilder.notify(activity, true);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void reactFailed(int statusCode, int serverCode, String wallId) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		// A forbidden response with server code 403 means the poster is not a friend. A not-found
		// response with server code -1 means the post is gone and its local rows are removed.
		if ((statusCode == HttpStatus.SC_FORBIDDEN) && serverCode == 403) {
			showBeMyFriendDialog(activity, wallId);
		} else if ((statusCode == HttpStatus.SC_NOT_FOUND) && serverCode == -1) {
			removePost(activity, wallId);
		}
		
		// The failure toast is shown in every case where the activity is still attached, alongside
		// any dialog.
		Toaster.alert(getActivity(), R.string.failed_to_save);
	}
}
