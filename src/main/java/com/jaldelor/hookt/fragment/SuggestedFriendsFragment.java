/*
 * Lists suggested friends to invite, marking those whose hash belongs to a known hookt user. A
 * first loader reads the hookt users' hashes into mHooktHashes, and only when it finishes are the
 * suggested and mobile loaders started, with callbacks registered through setLoaderCallback and
 * cursors built by createLoader and returned through onCursorLoaded. The suggested cursor is shown
 * whenever it has rows, and the mobile cursor only while suggestions are pending or empty. Each
 * row's button sends an SMS invite, or a verified friend request when the row has a uid.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.ListView;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.adapter.FriendsAdapter;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.fragment.base.BaseHooktListFragment;
import com.jaldelor.hookt.invite.SMSInviteManager;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.tags.SuggestedFriendsFragmentRow;
import com.jaldelor.hookt.variant.DeviceVariant;

import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class SuggestedFriendsFragment extends BaseHooktListFragment 
									  implements CursorLoaderFragment, LoaderManager.LoaderCallbacks<Cursor>
{
	private final Log.Tagged LOG = Log.tag("Suggested Friends");

	/**
	 * Loaded through this fragment's own callbacks; the other two ids go to the delegate
	 * callbacks.
	 */
	private static final int LOADER_ID_HOOKT = 2000;
	public static final int LOADER_ID_SUGGESTED = 2002;
	public static final int LOADER_ID_MOBILE = 2003;

	private CursorAdapter mAdapter;

	/**
	 * The last clicked row's phone number and uid, kept so onActivityResult can act on the same
	 * contact.
	 */
	private String mClickedContactPhoneNumber;

	private String mClickedContactUid;
	
	/**
	 * Set by the invite click listener and cleared by both send methods and by a cancelled result;
	 * a click while it is set does nothing.
	 */
	private boolean mBusy = false;
	
	/**
	 * Guards the delegate callbacks and the loaded flag and count, which createLoader, the load
	 * handlers and getCount all read or write.
	 */
	private final Object STATELOCK = new Object();
	/**
	 * mSuggestedLoaded says whether the suggested loader has delivered since it was last created;
	 * mSuggestedCount is the row count of that delivery, or 0 for a null cursor.
	 */
	private volatile boolean mSuggestedLoaded = false;
	private volatile int mSuggestedCount = 0;
	
	// delegate loader callbacks; LOADER_ID_SUGGESTED and LOADER_ID_MOBILE
	// are only started once LOADER_ID_HOOKT has finished
	private LoaderManager.LoaderCallbacks<Cursor> mSuggestedLoader = null;
	private LoaderManager.LoaderCallbacks<Cursor> mMobilesLoader = null;
	
	/**
	 * known hashes of users on hookt
	 */
	private final HashSet<String> mHooktHashes = new HashSet<String>();
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.just_a_list, null);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		final ListView listView = getListView();
		// Stays empty until a suggested or mobile cursor arrives.
		mAdapter = new SuggestedFragmentAdapter(getActivity(), null, this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(mAdapter);
		
		// Only the hash loader starts here; onLoadFinished starts the other two.
		getLoaderManager().initLoader(LOADER_ID_HOOKT, null, this);
	}
	
	/**
	 * Adapter for the suggested friends list
	 */
	private static class SuggestedFragmentAdapter extends FriendsAdapter
	{
		private final SuggestedFriendsFragment suggestedFriendsFragment;
        private final String INVITE_SENT;
		
		public SuggestedFragmentAdapter(final Context context, final Cursor cursor, final SuggestedFriendsFragment suggestedFriendsFragment)
		{
			super(context, cursor, context.getResources().getDimensionPixelSize(R.dimen.photo_icon_size));
			this.suggestedFriendsFragment = suggestedFriendsFragment;
            this.INVITE_SENT = context.getString(R.string.invited);
		}

		@Override
		protected SuggestedFriendsFragmentRow getNewViewTag(final View rootView)
		{
			final SuggestedFriendsFragmentRow result = new SuggestedFriendsFragmentRow(rootView);
			
			// Every row shows the invite button, and its separator view is hidden.
			result.add.setVisibility(View.VISIBLE);
			
			rootView.findViewById(R.id.separator).setVisibility(View.GONE);

			return result;
		}

		@Override
		protected void onBindView(final View view, final Context context, final Cursor cursor)
		{
			final SuggestedFriendsFragmentRow tag = (SuggestedFriendsFragmentRow)view.getTag();
			
			tag.phoneNumber = cursor.getString(UserColumns.IDX_PHONE_NUMBER);
			tag.hash = cursor.getString(UserColumns.IDX_HASH);
			// A row counts as on hookt if its hash is among the loaded hookt hashes or the row
			// holder already has a uid; with an empty hash set only the uid test applies.
			tag.onHookt = suggestedFriendsFragment.mHooktHashes.contains(tag.hash) || !StringUtils.isEmpty(tag.uid);

			// A null IS_REQUESTED column counts as not requested; only the value 1 counts as
			// requested.
			tag.requested = !cursor.isNull(UserColumns.IDX_IS_REQUESTED) && cursor.getInt(UserColumns.IDX_IS_REQUESTED) == 1;

            // The summary is the phone number, followed by a space and the invited text when a
            // request was already sent.
            StringBuilder textBuilder = new StringBuilder(tag.phoneNumber);
			if (tag.requested) {
				tag.add.setText(R.string.remind);
                textBuilder.append(' ').append(INVITE_SENT);
			} else {
				tag.add.setText(R.string.invite);
			}

			tag.onHooktIndicator.setVisibility(tag.onHookt ? View.VISIBLE : View.GONE);
			
			tag.summary.setText(textBuilder);
			// A new listener holding the current tag is set on each bind, so a reused row invites
			// its new contact.
			tag.add.setOnClickListener(new InviteClickListener(tag, suggestedFriendsFragment));
		}

		/**
		 * Convenience listener for listview elements
		 */
		private static class InviteClickListener implements View.OnClickListener
		{
			private final SuggestedFriendsFragment friendsFragment;
			private final SuggestedFriendsFragmentRow viewHolder;

			public InviteClickListener(final SuggestedFriendsFragmentRow viewHolder, final SuggestedFriendsFragment friendsFragment)
			{
				this.friendsFragment = friendsFragment;
				this.viewHolder = viewHolder;
			}

			@Override
			public void onClick(final View view)
			{
				// Ignored while another invite is in progress.
				if (!friendsFragment.mBusy)
				{
					if (viewHolder.requested) {
						Analytics.inviteFromSuggestedFriendsSingle("Remind");
					} else {
						Analytics.inviteFromSuggestedFriendsSingle("Invite");
					}
					friendsFragment.mBusy = true;
				
					// Stored before sending so that onActivityResult can call sendHooktInvite
					// again with the same uid.
					friendsFragment.mClickedContactPhoneNumber = viewHolder.phoneNumber;
					friendsFragment.mClickedContactUid = viewHolder.uid;
					
					// With no uid the contact is reached by SMS; otherwise a friend request goes
					// to that user id.
					if (StringUtils.isEmpty(viewHolder.uid))
					{
						friendsFragment.sendSMSInvite(viewHolder.phoneNumber);
					}
					else
					{
						friendsFragment.sendHooktInvite(viewHolder.uid);
					}
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		final Activity activity = getActivity();
		// Only the hash loader is built here; the other ids are started with the delegate
		// callbacks, not with this one.
		if((activity == null) || (id != LOADER_ID_HOOKT))
			return null;
		
		return Queries.getHooktUsersLoader
				(
					activity, 
					"hash"
				);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		// Results for any other id are ignored here.
		if(loader.getId() != LOADER_ID_HOOKT)
			return;

		extractOnHooktHashes(cursor);
		
		final LoaderManager loaderManager = getLoaderManager();
		
		// start the other loaders now that the hookt hashes are known
		loaderManager.initLoader(LOADER_ID_SUGGESTED, 	null, mSuggestedLoader);
		loaderManager.initLoader(LOADER_ID_MOBILE, 		null, mMobilesLoader);
	}
	
	private void extractOnHooktHashes(final Cursor cursor)
	{
		// Cleared first so that a reload replaces the set; an empty cursor leaves it empty.
		mHooktHashes.clear();
		
		if(!cursor.moveToFirst())
			return;
		
		do
		{
			final String hash = cursor.getString(0);	// we want the hash fields
			// Empty or null hashes are skipped.
			if(!TextUtils.isEmpty(hash))
				mHooktHashes.add(hash);
		}
		while(cursor.moveToNext());	
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// Rows bound after this fall back to the uid test alone for their on-hookt status.
		mHooktHashes.clear();
	}
	
	@Override
	public void setLoaderCallback
	(
		final int id, 
		final LoaderManager.LoaderCallbacks<Cursor> loader
	)
	{
		// Only the suggested and mobile ids can be registered; any other id throws.
		synchronized(STATELOCK)
		{
			switch(id)
			{
				case LOADER_ID_SUGGESTED:
					mSuggestedLoader = loader;
					break;
				
				case LOADER_ID_MOBILE:
					mMobilesLoader = loader;
					break;
				
				default:
					throw new IllegalArgumentException(id + " is not a recognized loader id");
			}
		}
	}

	@Override
	public void onCursorLoaded(int id, Cursor cursor)
	{
		 // Receives results from the delegate loaders; an unknown id throws.
		 switch(id)
		    {
			case LOADER_ID_SUGGESTED:
				onSuggestedFriendsLoaded(cursor);
				break;
			
			case LOADER_ID_MOBILE:
				onSuggestedMobilesLoaded(cursor);
				break;
				
			default:
				throw new IllegalArgumentException(id + " is not a recognized loader id");
		    }
	}
	
	private void onSuggestedFriendsLoaded(final Cursor cursor)
	{
		synchronized(STATELOCK)
		{
			mSuggestedLoaded = true;
			// Example: a 3-row suggested cursor sets the count to 3 and replaces what the adapter
			// shows, while 0 rows or null records 0 and leaves the adapter as it is.
			mSuggestedCount = (cursor == null) ? 0 : cursor.getCount();
			
			if(mSuggestedCount > 0)
				mAdapter.swapCursor(cursor);
		}
	}
	
	private void onSuggestedMobilesLoaded(final Cursor cursor)
	{
		synchronized(STATELOCK)
		{
			final int count = (cursor == null) ? 0 : cursor.getCount();
			if(count <= 0)
				return;
			
			// Example: 5 mobile rows arriving first are shown, and a later 0-row suggestion keeps
			// them. A later 3-row suggestion replaces them, and mobiles arriving after a 3-row
			// suggestion are ignored.
			if(!mSuggestedLoaded || (mSuggestedCount == 0))
				mAdapter.swapCursor(cursor);				
		}
	}

	@Override
	public int getCount()
	{
		synchronized(STATELOCK)
		{
			// Once suggestions have loaded, the count is whatever the adapter holds, which can be
			// the mobile cursor when there were no suggestions. Before that, it asks the provider
			// directly, or returns 0 without an activity.
			if(mSuggestedLoaded)
				return (mAdapter != null) ? mAdapter.getCount() : 0;
			
			final Activity activity = getActivity();
			if(activity == null)
				return 0;
			
			return Queries.getSuggestedFriendsCount(activity.getContentResolver());
		}
	}
	
	public void sendSMSInvite(final String phoneNumber)
	{
		final FragmentActivity activity = getActivity();
		
		SMSInviteManager.sendSMSInvite(activity, phoneNumber);
		
		Toaster.confirm(activity, R.string.friend_request_sent);
		// Verification is requested with no follow-up action, after the SMS has already been sent.
		getHooktActivity().ensureVerified(VerificationTrigger.INVITE_FROM_SUGGESTED_FRIENDS, null);
		
		mBusy = false;
	}
	
	/**
	 * Send a friend request to a hookt user
	 */
	public void sendHooktInvite(final String uid)
	{
		// The friend request runs only through the Runnable passed to ensureVerified; mBusy is
		// cleared when ensureVerified returns, not when the server answers.
		getHooktActivity().ensureVerified(VerificationTrigger.INVITE_FROM_SUGGESTED_FRIENDS, 
			new Runnable(){
				@Override
				public void run() {			
					final BaseServerApiCallback callback = new FriendRequestsCallback();
					final ServerAPI serverApi = ServerAPI.get();
					serverApi.sendFriendRequestsByUserId(callback, uid);
				}
			}
		);
		mBusy = false;
	}

	private class FriendRequestsCallback extends BaseServerApiCallback
	{
		/**
		 * Shown as soon as the callback is constructed inside the Runnable, and dismissed on both
		 * success and failure.
		 */
		final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.sending), true);
		
		@Override
		public void onSuccess(final Object... data)
		{
			LOG.d("upload successfull: %s", data);
			
			dialog.dismiss();
			
			final Activity activity = getActivity();
			if(activity == null)
				return;
		}
	
		@Override
		public void onFailure(final int statusCode, final int errorCode, final Object... data)
		{
			dialog.dismiss();
			// ask the user to try again
			Toaster.alert(getActivity(), R.string.invite_failed_try_again);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    switch(requestCode)
	    {
	    // For request code 100: OK calls sendHooktInvite with the stored uid, if there is one, and
	    // confirms; cancel clears mBusy; any other result shows an alert.
	    case 100:
	    	switch(resultCode)
	    	{
	    	case Activity.RESULT_OK:
	    		if (!StringUtils.isEmpty(mClickedContactUid))
	    			sendHooktInvite(mClickedContactUid);
	    		Toaster.confirm(getActivity(), R.string.friend_request_sent);
	    		break;
	    		
	    	case Activity.RESULT_CANCELED:
	    		mBusy = false;
	    		Toaster.inform(getActivity(), R.string.verification_cancelled);
	    		break;
	    		
	    	default:
	    		Toaster.alert(getActivity(), R.string.verification_failed);
	    		break;
	    	}
	    	
	    	break;
	    	
	    default:
	    	super.onActivityResult(requestCode, resultCode, data);
	    	break;
	    }
	}

	@Override
	public CursorLoader createLoader(Context context, int loaderId, Bundle args) 
	{	
		// we must return a loader for any loader registered via
		// setLoaderCallback(int, LoaderManager.LoaderCallback<Cursor>)
		synchronized(STATELOCK)
		{
			switch(loaderId)
			{
			case LOADER_ID_SUGGESTED:
				// Recreating the suggested loader resets the flag and count, so getCount queries
				// the provider and a mobile cursor may be shown until the new result arrives.
				mSuggestedLoaded = false;
				mSuggestedCount = 0;
				return DeviceVariant.suggestedFriendsCursorLoader(context, false);
				
			case LOADER_ID_MOBILE:
				return DeviceVariant.suggestedFriendsCursorLoader(context, true);
			}
		}
		
		// Reached for any id other than the two delegate ids.
		throw new IllegalArgumentException("unknown loader id");
	}
}
