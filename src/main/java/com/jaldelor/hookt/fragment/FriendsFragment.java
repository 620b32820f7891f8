/*
 * Lists Hookt friends from a provider query, gives each row a chat button, and offers a long-press
 * Delete that removes the friendship on the server. onCreateContextMenu records the pressed row's
 * user id and name in fields. onContextItemSelected reads and clears them, then calls resetFriend.
 * resetFriend is static and needs only an activity. It shows a progress dialog, sends the delete
 * request, and on success resets local data and rebuilds the notification.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.ChatActivity;
import com.jaldelor.hookt.adapter.FriendsAdapter;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.dialog.ProgressDialogApiServerCallback;
import com.jaldelor.hookt.fragment.base.BaseHooktCursorListFragment;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.syncadapter.Unfriender;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.tags.FriendRow;

/**
 * This represents the list of friends.
 *
 */
public class FriendsFragment extends BaseHooktCursorListFragment {
	/**
	 * Serves as both the item id and the order of the Delete entry. onContextItemSelected checks
	 * the order to recognise it.
	 */
	private static final int MENU_ORDER_DELETE = 0;
	private String mContextMenuSelectionUserId;
	private String mContextMenuSelectionName;
	
	@Override
	public void onStart() {
		super.onStart();
		
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Copied to locals and cleared first, so a later menu never reuses a stale selection, even
		// when the chosen item is not Delete.
		final String userId = mContextMenuSelectionUserId;
		final String userName = mContextMenuSelectionName;
		mContextMenuSelectionUserId = null;
		mContextMenuSelectionName = null;  // consume the values
		
		if(item.getOrder() != MENU_ORDER_DELETE) {
			return super.onContextItemSelected(item);
		}
		
		resetFriend(getActivity(), userId, userName);
		
		return true;
	}
	
	/**
	 * Reset a friend relationship
	 */
	public static void resetFriend(final Activity activity, final String userId, final String userName) {
		Analytics.deleteFriend();
		
		final ContentResolver cr = activity.getContentResolver();

		final ProgressDialogApiServerCallback callback = new ProgressDialogApiServerCallback(activity, R.string.delete_friend_progress, new Object[]{ userName }, false) {

			@Override
			protected void processSuccess(Object...data) {
				// On success, the local friendship data for the user id is reset through the
				// resolver captured above. The notification is then rebuilt, and a confirmation
				// naming the user is shown.
				Unfriender.resetById(cr, userId);
				
				// re-build the notification
				NotificationBuilder.notify(activity, true);
				
				Toaster.confirm(activity, activity.getString(R.string.delete_friend_success, userName));
			}
			
			@Override
			protected void processFailure(int statusCode, int errorCode, Object...data) {
				// Hides the progress dialog, then shows an alert naming the user.
				done(R.string.delete_friend_fail, userName);
				Toaster.alert(activity, activity.getString(R.string.delete_friend_fail, userName));		
			}
			
			private void done(int messageId, String userName) {
				hide();
			}			
		};
		
		// The dialog is shown before the request is sent, so it stays visible for the whole call.
		callback.show();
		ServerAPI.get().deleteFriend(callback, userId);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		v.setSelected(false);
		
		FriendRow tag = (FriendRow)v.getTag();
		// Rows without a FriendRow tag get no menu items and leave the selection fields unchanged.
		if(tag == null)
			return;
		mContextMenuSelectionUserId = tag.uid;
		mContextMenuSelectionName = tag.name;
		
		// The id and name are stored even when the id is empty, but no Delete item is added, so
		// nothing can be selected.
		if(TextUtils.isEmpty(mContextMenuSelectionUserId))
			return;
		
		menu.add(R.id.hookt_context_menu_group_friends, MENU_ORDER_DELETE, MENU_ORDER_DELETE, R.string.delete);
	}

	/**
	 * Create the cursor loader
	 */
	@Override
	public CursorLoader createLoader(Context context, int id, Bundle args) {
		return Queries.getHooktFriendsLoader(context, UserColumns.PROJECTION);
	}

	class FriendsFragmentAdapter extends FriendsAdapter {
		public FriendsFragmentAdapter(Context context, Cursor cursor) {
			super(context, cursor, getResources().getDimensionPixelSize(R.dimen.photo_icon_size));
		}

		@Override
		protected FriendRow getNewViewTag(View view) {
			return new FriendRow(view);
		}

		@Override
		protected void onBindView(View view, Context context, Cursor cursor) {
			final FriendRow row = (FriendRow)view.getTag();
			// Stored on the tag so the context menu can put the name into the progress and result
			// messages.
			row.name = cursor.getString(UserColumns.IDX_NAME);
			row.chatButton.setVisibility(View.VISIBLE);
			row.chatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.enterChat("Friends");
					final Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
					chatIntent.putExtra("chat_id", row.uid);
					startActivity(chatIntent);
				}
			});
			
			row.summary.setText(cursor.getString(UserColumns.IDX_STATUS));
			
			view.setBackgroundResource(R.drawable.selector_friendlist_item);
			// Registered on every bind, so long presses on recycled rows still open the menu built
			// in onCreateContextMenu.
			registerForContextMenu(view);
		}
	}
	
	@Override
	protected CursorAdapter createAdapter(int id, Cursor c) {
		return new FriendsFragmentAdapter(getActivity(), c);
	}
}
