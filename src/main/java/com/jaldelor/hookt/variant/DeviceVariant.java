/*
 * Supplies the suggested-friends CursorLoader. With showAll it selects every non-friend,
 * non-system user that has a name, hash, phone number and lookup key; otherwise it uses the
 * priority selection from Queries, with the same sort and projection.
 */
package com.jaldelor.hookt.variant;

import android.content.Context;
import android.support.v4.content.CursorLoader;

import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.UserColumns;

public class DeviceVariant {

    public static final String NAME = "Phone";

    public static CursorLoader suggestedFriendsCursorLoader(Context context, boolean showAll) {
        if (showAll) {

            // Both selection placeholders are bound to 0, meaning is_friend and is_system must be
            // 0.
            return new CursorLoader(
                    context, UserColumns.CONTENT_URI, UserColumns.PROJECTION,
                    "name NOT NULL AND hash NOT NULL  AND phone_number NOT NULL  AND lookup_key NOT NULL  AND is_friend=?  AND is_system=?",
                    new String[] { String.valueOf(0), String.valueOf(0) },
                    Queries.sortSuggestedFriendsBy());

        } else {
            return Queries.getUsersLoader(
                    context,
                    Queries.sortSuggestedFriendsBy(),
                    Queries.selectPrioritySuggestedFriends(),
                    Queries.getPrioritysuggestedFriendsSelectionArgs(),
                    UserColumns.PROJECTION);
        }
    }
}
