/*
 * Lists users whose rows have a non-null hash and has_outgoing_request=1, loaded from the user
 * content provider through a CursorLoader. Rows are drawn with FriendsAdapter, and each row's
 * summary is replaced by a fixed pending message. The list allows a single choice and shows the
 * layout's android.R.id.empty view when no rows match.
 */
package com.jaldelor.hookt.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.adapter.FriendsAdapter;
import com.jaldelor.hookt.fragment.base.BaseHooktCursorListFragment;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.ui.tags.FriendRow;

public class PendingFriendsFragment extends BaseHooktCursorListFragment {

    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.friend_list, null);
    }

    @Override
    public void onViewCreated (final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final View empty = view.findViewById(android.R.id.empty);
        // The empty view comes from the inflated layout, so it appears only when the loaded cursor
        // has no rows.
        listView.setEmptyView(empty);

    }

    @Override
    public CursorLoader createLoader (final Context context, final int id, final Bundle args) {
        // The selection has no arguments, and the null sort order leaves ordering to the provider.
        return new CursorLoader(context, UserColumns.CONTENT_URI, UserColumns.PROJECTION,
                "hash NOT NULL AND has_outgoing_request=1", null, null);
    }

    @Override
    protected CursorAdapter createAdapter (final int id, final Cursor cursor) {
        return new PendingFragmentAdapter(getActivity(), cursor);
    }

    private static final class PendingFragmentAdapter extends FriendsAdapter {

        public PendingFragmentAdapter (final Context context, final Cursor c) {
            // Row photos are sized from the photo_icon_size dimension resource.
            super(context, c, context.getResources().getDimensionPixelSize(R.dimen.photo_icon_size));
        }

        @Override
        protected FriendRow getNewViewTag (final View view) {
            return new FriendRow(view);
        }

        /**
         * Every row gets the same pending summary text, whatever the cursor row holds.
         */
        @Override
        protected void onBindView (final View view, final Context context, final Cursor cursor) {
            ((FriendRow) view.getTag()).summary.setText(R.string.pending_message);
        }
    }

}
