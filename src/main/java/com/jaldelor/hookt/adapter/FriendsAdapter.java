/*
 * Binds user rows from a cursor into list items and opens a user profile when a row is tapped.
 * newView inflates the row layout, asks the subclass for a FriendRow holder and stores it as the
 * view's tag. bindView fills that holder's text, ids and photo from fixed column indexes, then
 * calls onBindView for subclass extras. The click listener reads the ids that bindView left on the
 * holder.
 */
package com.jaldelor.hookt.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.ui.tags.FriendRow;

public abstract class FriendsAdapter extends CursorAdapter {

	protected final LayoutInflater mInflater;
	private final int mIconSize;
	private final int mRowLayout;

    public FriendsAdapter(final Context context, final Cursor cursor,
                          final int iconSize) {

        this(context, cursor, R.layout.friend_list_item, iconSize);
    }

	public FriendsAdapter(final Context context, final Cursor cursor,
			final int rowLayout, final int iconSize) {
		// The true flag asks CursorAdapter to requery the cursor when its content changes.
		super(context, cursor, true);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// mContext is CursorAdapter's field; the click listener starts activities from it.
		this.mContext = context;
		mIconSize = iconSize;
		mRowLayout = rowLayout;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		String title = cursor.getString(UserColumns.IDX_NAME);
    	String photoUrl = cursor.getString(UserColumns.IDX_PHOTO);

		FriendRow holder = (FriendRow) row.getTag();
		holder.title.setText(title);
		String lookupKey = cursor.getString(UserColumns.IDX_LOOKUP_KEY);
		holder.uid = cursor.getString(UserColumns.IDX_ID);
		holder.lookupKey = lookupKey;
		holder.hash = cursor.getString(UserColumns.IDX_HASH);

		// The photo is loaded for mIconSize, then resized to an mIconSize square and
		// center-cropped into the holder's icon.
		Contact.loadHooktOrAddressbookPhoto(context, mIconSize, photoUrl, lookupKey, R.drawable.ic_photo_default)
				.resize(mIconSize, mIconSize).centerCrop().into(holder.icon);

		onBindView(row, context, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(mRowLayout, null);
		FriendRow holder = getNewViewTag(view);
		view.setTag(holder);
		// One listener instance serves every row and finds that row's data through its tag.
		view.setOnClickListener(onClickListener);
		return (view);
	}

	protected abstract void onBindView(View row, Context context, Cursor cursor);

	protected abstract FriendRow getNewViewTag(View view);

	private final View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			final FriendRow holder = (FriendRow) view.getTag();
			final Intent intent = new Intent(mContext, UserProfileActivity.class);
			// Picks one identifier by priority, uid before lookupKey before hash; a row with none
			// of them opens nothing.
			if (!TextUtils.isEmpty(holder.uid)) {
				intent.putExtra("user_id", holder.uid);
			}
			else if (!TextUtils.isEmpty(holder.lookupKey)) {
				intent.putExtra("user_lookup", holder.lookupKey);
			}
			else if (!TextUtils.isEmpty(holder.hash)) {
				intent.putExtra("user_hash", holder.hash);
			}
			else {
				return;
			}
			mContext.startActivity(intent);
		}
	};
}
