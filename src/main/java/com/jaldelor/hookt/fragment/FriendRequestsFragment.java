/*
 * Lists incoming friend requests from the request content provider and lets the user open the
 * sender's profile, accept the request or ignore it. The base cursor list fragment runs the loader
 * from createLoader and wraps its cursor with createAdapter. Each bound row wires three click
 * handlers. Accept and ignore are each wrapped in a Runnable and handed to the host activity's
 * ensureVerified with their own verification trigger. The tab listener methods are empty.
 */
package com.jaldelor.hookt.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;
import com.jaldelor.hookt.auth.VerificationTrigger;
import com.jaldelor.hookt.fragment.base.BaseHooktCursorListFragment;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.provider.RequestColumns;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.Toaster;
import com.jaldelor.hookt.ui.tags.FriendRequestRow;

/**
 * Represents the list of incoming friend requests.
 * 
 *
 */
public class FriendRequestsFragment extends BaseHooktCursorListFragment implements ActionBar.TabListener {
	private LayoutInflater mInflater;
	/**
	 * Stays -1 until onAttach reads the full photo icon dimension used for row photos.
	 */
	private int mIconSize = -1;
	
	public FriendRequestsFragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stored before the base view is built, because the adapter's newView inflates rows with
		// it.
		mInflater = inflater;
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mIconSize = activity.getResources().getDimensionPixelSize(R.dimen.photo_icon_size);
	}
	
	/**
	 * The work is delegated to AddContactFragment with the user id, number and display name, and
	 * ensureVerified decides when it runs.
	 */
	private void acceptRequest(final String userId, final String number, final String displayName) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				AddContactFragment.createAddressBookEntryIfMissingAndAcceptRequest(getActivity(), getFragmentManager(), userId,  number, displayName);
			}
		};
		getHooktActivity().ensureVerified(VerificationTrigger.ACCEPT_FRIEND_REQUEST, action);
	}
	
	private void deleteRequest(final String userId) {
		BaseHooktFragmentActivity activity = getHooktActivity();
		
		Runnable action = new Runnable() {
			@Override
			public void run() {
				BaseServerApiCallback callback = new BaseServerApiCallback() {
					// Created together with the callback object, so the indeterminate progress
					// dialog appears just before the deny request is sent. It is dismissed on both
					// success and failure.
					final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, getString(R.string.ignoring_friend_request), true);
					@Override
					public void onFailure(int statusCode, int errorCode, Object... errorArgs) {						
						super.onFailure(statusCode, errorCode, errorArgs);
						
						dialog.dismiss();
						
						// On failure, an alert toast is shown as well. On success, the dialog is
						// only dismissed.
						Toaster.alert(getActivity(), R.string.failed_ignore);
					}
					@Override
					public void onSuccess(Object... data) {
						super.onSuccess(data);
						dialog.dismiss();
					}
				};
				ServerAPI.get().denyFriendRequestByUserId(callback, userId);
			}
		};
		
		// ensure verification is complete
		activity.ensureVerified(VerificationTrigger.IGNORE_FRIEND_REQUEST, action);
	}

	/**
	 * Create the cursor loader
	 */
	@Override
	public CursorLoader createLoader(Context context, int id, Bundle args) {
		// Selection, arguments and sort order are null, so every row at the request URI is loaded
		// with the request projection, in the provider's default order.
		return new CursorLoader(context, RequestColumns.CONTENT_URI, RequestColumns.PROJECTION, null, null, null);
	}

	class FriendRequestsAdapter extends CursorAdapter {
		
		public FriendRequestsAdapter(Cursor cursor) {
			// The true flag asks CursorAdapter to requery automatically when the cursor's content
			// changes.
			super(getActivity(), cursor, true);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			FriendRequestRow row = (FriendRequestRow)view.getTag();

			final String phone = cursor.getString(RequestColumns.IDX_PHONE);
			final String displayName = cursor.getString(RequestColumns.IDX_NAME);
			final String photoId = cursor.getString(RequestColumns.IDX_PHOTO);
			final String uid = cursor.getString(RequestColumns.IDX_ID);
			final String lookupKey = cursor.getString(RequestColumns.IDX_LOOKUP);
			
			Contact.loadHooktOrAddressbookPhoto(getContext(), mIconSize, photoId, lookupKey, R.drawable.ic_photo_default).
					into(row.icon);
			
			// Falls back to the phone number when the request has no display name.
			row.title.setText(displayName != null ? displayName : phone);
			
			final String message = cursor.getString(RequestColumns.IDX_MESSAGE);
			// A null or empty message gives the generic new-request text. Otherwise the invitation
			// prefix and the message are joined with one space.
			final String summary = 
					TextUtils.isEmpty(message) ?
							getString(R.string.new_friend_request) :
							getString(R.string.invitation_prefix) + " " + message;

			row.summary.setText(summary);
			
			// Listeners are replaced on every bind, so a recycled row always acts on the uid,
			// phone and name of the cursor row it currently shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the row selected, then opens UserProfileActivity with the request's
					// uid as the user_id extra.
					v.setSelected(true);
					Intent intent = new Intent(context, UserProfileActivity.class);
					intent.putExtra("user_id", uid);
					context.startActivity(intent);
				}
			});
			
			row.decline.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					deleteRequest(uid);
				}
			});

			row.accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					acceptRequest(uid, phone, displayName);
				}
			});

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.request_list_item, null);
			
			FriendRequestRow tag = new FriendRequestRow(view);
			view.setTag(tag);
			return view;
		}
	}

	@Override
	protected CursorAdapter createAdapter(int id, Cursor c) {
		return new FriendRequestsAdapter(c);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}
}
