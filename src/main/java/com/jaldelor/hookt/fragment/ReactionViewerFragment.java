/*
 * Shows the reactions left on one wall item, newest first, and lets the user delete a reaction
 * when it is their own or they own the wall item. onAttach reads the wall item's URI from the
 * arguments and caches the account, owner and icon data the adapter needs. onViewCreated then
 * installs an empty ReactionAdapter and starts a CursorLoader over the reactions whose target is
 * that wall id. Each finished load swaps the cursor into the adapter and marks the wall item's
 * unread reactions as read. Deleting goes through a confirm dialog and then a server call, and the
 * outcome is reported with a toast.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.ui.dialog.TwoButtonDialog;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.MyProfileActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.auth.AccountUtils;
import com.jaldelor.hookt.emotics.ReactionManager;
import com.jaldelor.hookt.fragment.base.BaseHooktListFragment;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.ReactionColumns;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.tags.ReactionRow;

/**
 * List of reactions for a wall item
 */
public class ReactionViewerFragment extends BaseHooktListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Fixed id on this fragment's loader manager, so initLoader reuses an existing loader with this
	 * id instead of starting a new one.
	 */
	private static final int LOADER_ID = 22;
	/**
	 * Passed as CursorAdapter's autoRequery flag, so the adapter also watches its cursor for
	 * content changes.
	 */
	private static final boolean AUTO_REQUERY = true;
	/**
	 * Pixel size for row photos; it stays -1 until onAttach reads the dimension, and bindView uses
	 * it for both resize dimensions.
	 */
	private int mIconSize = -1;
	private String mMyId;
	private String mMyPhotoId;
	private String mWallId; 
	private String mMyDisplayName;
	/**
	 * Owner of the wall item, queried once in onAttach; bindView compares its ID with the user's
	 * id to decide on deletion, and deleteReaction sends it with each request.
	 */
	private Contact mWallItemOwner;
	private ReactionManager reactionManager;
	
	private Uri mUri;
	private ReactionAdapter mAdapter;
	
	@Override
	public void onAttach(final Activity activity) {
		
		mIconSize = activity.getResources().getDimensionPixelSize(R.dimen.photo_icon_size);
		
		// The arguments must hold a Uri under "wall_uri"; the wall id used in every query and
		// server call is parsed from it.
		mUri = (Uri)getArguments().get("wall_uri");
		mWallId = ProviderUtils.getIdFromUri(mUri);
		// Kept for onCreateLoader and the row click listener, both of which run after attach.
		mActivity = activity;
		final ContentResolver resolver = activity.getContentResolver();
		mMyId = AccountProvider.userId();
		mMyPhotoId = AccountUtils.getMyPhoto(activity);
		mMyDisplayName = activity.getString(R.string.me);
		reactionManager = ReactionManager.get(activity);

		mWallItemOwner = Queries.getWallItemOwnerContact(resolver, mWallId);
		
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Released on detach; the next onAttach sets it again.
		reactionManager = null;
		super.onDetach();
	}

	private LayoutInflater mInflater;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);		
		// Saved for newView, which inflates every row with it, so rows can only be created after
		// onCreateView has run.
		mInflater = inflater;
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		final FragmentActivity activity = getActivity();
		
		// Starts with no cursor; onLoadFinished supplies it.
		mAdapter = new ReactionAdapter(activity, null, AUTO_REQUERY);
		setListAdapter(mAdapter);
		// onCreateLoader relies on mActivity and mWallId, which onAttach has already set by this
		// point.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	
	
	private Activity mActivity;
	/**
	 * Asks for confirmation before deleting; only the positive button calls deleteReaction, using
	 * the activity captured when the dialog was shown.
	 */
	private void deleteReactionDialog(final String reactionId) {
		final Activity activity = getActivity();
		TwoButtonDialog.show(activity, 
				R.string.delete_reaction_dialog_title, 
				R.string.delete_reaction_dialog_message, 
	        	new DialogInterface.OnClickListener(){
	        		@Override
				    public void onClick(DialogInterface dialog, int arg1) {
	        			dialog.dismiss();	        			
	        			deleteReaction(activity, reactionId);
	        		}
	        	}, 
	        	new DialogInterface.OnClickListener() {
		               @Override
		               public void onClick(DialogInterface dialog, int id) {
		                   dialog.dismiss();
		               }
	        	}, 
	        	true);
	}
	
	/**
	 * Delete a reaction on the server
	 */
	private void deleteReaction(final Activity activity, String reactionId) {
		// Indeterminate progress dialog, which each callback path dismisses before it shows a
		// toast.
		final ProgressDialog dialog = ProgressDialog.show(activity, null, getString(R.string.delete_reaction_progress), true);
		final ServerAPI serverApi = ServerAPI.get();
		serverApi.deleteReaction(new BaseServerApiCallback() {
				@Override
				public void onSuccess(Object... data) {
					Analytics.deleteReaction(true);
					dialog.dismiss();
					Toaster.alert(activity, R.string.delete_reaction_succeeded);
				}
	
				@Override
				public void onFailure(int statusCode, int errorCode, Object... data) {
					dialog.dismiss();
					// A failure whose first data item is Boolean true still counts as a deletion
					// and is logged and toasted as a success. Any other data, or none, is logged
					// as a failed delete.
					if(data != null && data.length > 0){
						final boolean status = (Boolean)data[0];
						
						if(status){
							Analytics.deleteReaction(true);
							Toaster.alert(activity, R.string.delete_reaction_succeeded);
							return;
						}
					}
					
					Analytics.deleteReaction(false);
					Toaster.alert(activity, R.string.delete_reaction_failed);
				}
			},
			mWallId, // target (wall id)
			mWallItemOwner.ID,
			reactionId
		);
	}
	
	private void markReactionsAsRead(){
		final ContentValues values = new ContentValues();
		// Read states are stored as enum ordinals, so the update writes READ's ordinal into rows
		// whose read_state equals UNREAD's ordinal, passed as a string.
		values.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
		// update all reactions for this wallId, which have not been read
		final ContentResolver resolver = getActivity().getContentResolver();
		resolver.update(
			ReactionColumns.CONTENT_URI, 
			values, 
			"target=? AND read_state=?", 
			new String[]{ mWallId, "" + AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal() }
		);
		// Runs after every load, even when the update changed no rows.
		NotificationBuilder.notify(getActivity(), true);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Selects only reactions whose target equals this wall id, ordered newest timestamp first.
		return new CursorLoader(mActivity, ReactionColumns.CONTENT_URI,	ReactionColumns.PROJECTION, "target=?", new String[] { mWallId }, "timestamp DESC");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor hands back the old cursor without closing it; the loader owns its cursors and
		// closes them itself.
		mAdapter.swapCursor(cursor);
		markReactionsAsRead();
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}
	
	class ReactionAdapter extends CursorAdapter
	{
		public ReactionAdapter(final Context context, final Cursor cursor, final boolean autoRequery)
		{
			super(context, cursor, autoRequery);
		}
		 
		@Override
		public void bindView(final View view, final Context context, final Cursor cursor)
		{
			// newView attached the ReactionRow holder; every field is rewritten here because row
			// views are reused for other reactions.
			final ReactionRow tag = (ReactionRow)view.getTag();
			
			tag.photo.clearId();
			tag.userId = cursor.getString(ReactionColumns.IDX_USER);
			tag.photo.setUserId(tag.userId);
			// Reset before the branch below may set it; it becomes true only for another user
			// whose name column is empty.
			tag.isFOAF = false;
			tag.reactionId = cursor.getString(ReactionColumns.IDX_ID);
			
			final boolean isMe = mMyId.equals(tag.userId);
			final Contact who = Contact.loadMakeOrFake(context, tag.userId, mMyId, mWallItemOwner);
			
			if(isMe){
				tag.name.setText(mMyDisplayName);
				Contact.loadHooktOrAddressbookPhoto(context, mIconSize, mMyPhotoId, null, R.drawable.ic_photo_default_big)
						.resize(mIconSize, mIconSize).centerCrop().into(tag.photo);
			} else {			
				if(TextUtils.isEmpty(cursor.getString(ReactionColumns.IDX_NAME)))
					tag.isFOAF = true;
				
				tag.displayName = who.displayName;
				tag.name.setText(who.displayName);
				
				Contact.loadHooktOrAddressbookPhoto(context, mIconSize, cursor.getString(ReactionColumns.IDX_PHOTO), null, R.drawable.ic_photo_default_big)
						.resize(mIconSize, mIconSize).centerCrop().into(tag.photo);
			}
			
			// Long-press deletion is offered on the user's own reactions, and on every reaction
			// when the user owns the wall item. Otherwise the listener is cleared, so a reused
			// view does not keep one from an earlier row.
			if(isMe || mMyId.equals(mWallItemOwner.ID)){
				view.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						deleteReactionDialog(tag.reactionId);
						// Returning true consumes the long press, so the row's click
						// listener does not fire when it is released.
						return true;
					}
	
				});
			} else {
				view.setOnLongClickListener(null);	
			}
			
			final String resId = cursor.getString(ReactionColumns.IDX_TYPE);
			reactionManager.getReactionDrawable(resId, tag.reaction, true);
			// if the reaction isn't available, clicking it opens the Play Store
			if(!reactionManager.hasReaction(resId)){
				tag.reaction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent intent = Device.getPlayStoreIntent(getActivity());
						startActivity(intent);
					}
				});
			} else {
				// Cleared for available reactions so that a reused view does not keep the Play
				// Store click.
				tag.reaction.setOnClickListener(null);
			}
		}
		
		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
		{
			// Inflated without a parent, using the inflater saved in onCreateView.
			final ViewGroup view = (ViewGroup)mInflater.inflate(R.layout.reaction_list_item, null);
			
			final ReactionRow tag = new ReactionRow(view);
			view.setTag(tag);
			
			// Set once per view and reads tag.userId at click time, so it follows whichever
			// reaction bindView last put into the row.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// if me, go to MyProfileActivity
					// otherwise, go to UserProfileActivity
					Intent intent = null;
					if(mMyId.equals(tag.userId)) {
						intent = new Intent(mActivity, MyProfileActivity.class);
					}
					else {
						intent = new Intent(mActivity, UserProfileActivity.class);
							// Other users are passed to UserProfileActivity as a Contact extra,
							// built by the same lookup that bindView uses.
							final Contact contact = Contact.loadMakeOrFake(context, tag.userId, mMyId, mWallItemOwner);
						intent.putExtra("contact", contact);
					}
					
					mActivity.startActivity(intent);
				}
			});
			
			return view;
		}
	}
}
