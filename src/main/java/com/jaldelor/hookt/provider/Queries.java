/*
 * Builds and runs content-provider queries, loaders, deletes and updates over the user, feed,
 * comment, reaction, chat, participant and message tables, all as static helpers. Selection
 * strings are built in layers: an entry point such as getHooktFriends adds its own filter and
 * hands it to a broader helper, which wraps it again. getUsers then prefixes the non-system filter
 * and falls back to the default name sort. Most lookups open a cursor, read at most its first row
 * or its count, and close it in a finally block. The two mark-as-read helpers run their updates on
 * an AsyncTask and then refresh notifications, so they return before the work is done.
 */
package com.jaldelor.hookt.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.notification.NotificationBuilder;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state; every member is a static helper or constant, and each call builds its own
 * selection and arguments.
 */
public final class Queries {

    /**
     * Used by sortUsersBy whenever the caller passes a null or empty sort order.
     */
    public static final String DEFAULT_USER_SORTING = "name ASC";

    public static final String WHERE_HOOKT_FRIEND = "is_friend=1";
    /**
     * Holds the same text as WHERE_HOOKT_FRIEND and is the form used inside
     * selectHooktFriendsWhere.
     */
    private static final String WHERE_HOOKT_FRIEND_SMS_ENABLED = "is_friend=1";

    /**
     * Rows with a server id are treated as users on the service; WHERE_NON_HOOKT below is its
     * complement.
     */
    public static final String WHERE_ON_HOOKT = "id NOT NULL";

    public static final String WHERE_NON_HOOKT = "id IS NULL";

    public static final String WHERE_NON_SYSTEM_USER = "is_system=0";
    /**
     * Holds the same text as WHERE_NON_SYSTEM_USER and is the prefix selectNonSysWhere uses when a
     * caller filter is appended.
     */
    private static final String WHERE_NON_SYSTEM_USER_SMS_ENABLED = "is_system=0";

    public static final String WHERE_HAS_LOOKUP_KEY = "lookup_key NOT NULL";

    /**
     * The two placeholders are bound by selectActiveInChatArgs, chat id first and flag second, so
     * that order must be kept.
     */
    private static final String SELECT_ACTIVE_PARTICIPANT_IN_CHAT = "chat=? AND is_active=?";
    private static final String SELECT_PARTICIPANT_IN_CHAT = "chat=?";

    /**
     * Returns null without querying when the account has no user id, so callers must handle a null
     * cursor as well as an empty one.
     */
    public static Cursor getSelfProfile(final ContentResolver contentResolver, final String... projection) {

        final String userId = AccountProvider.info().userId();

        if (StringUtils.isEmpty(userId)) {
            // do not even try...
            return null;
        }

        return getUserProfile(userId, contentResolver, projection);
    }

    /**
     * The same profileId binds both placeholders of selectUserByLookup, so it matches a row whose
     * server id or whose lookup key equals it.
     */
    public static Cursor getUserProfile(final String profileId, final ContentResolver contentResolver, final String... projection) {

        return contentResolver.query(
                UserColumns.CONTENT_URI,
                projection,
                selectUserByLookup(),
                new String[] {
                        profileId,
                        profileId
                },
                null);
    }

    /**
     * Builds the loader counterpart of getUserProfile with the same id-or-lookup-key selection, so
     * the query runs when the loader starts rather than here.
     */
    public static CursorLoader getUserProfileLoader(final String profileId, Context context, final String... projection) {

        return new CursorLoader(
                context,
                UserColumns.CONTENT_URI,
                projection,
                selectUserByLookup(),
                new String[] {
                        profileId,
                        profileId
                },
                null);
    }

    //region users

    /**
     * Users list with given selection criteria.
     * @param resolver
     * @param sortBy
     * @param selection
     * @return
     */
    public static Cursor getUsers(ContentResolver resolver, String sortBy, String selection, String[] selectionArgs, String... projection) {
        // The caller's selection is wrapped by selectNonSysWhere and the sort defaults to name
        // ASC. For example, selection "x=?" becomes "is_system=0 AND (x=?)", with selectionArgs
        // bound unchanged.
        return resolver.query(
                UserColumns.CONTENT_URI,
                projection,
                selectNonSysWhere(selection),
                selectionArgs,
                sortUsersBy(sortBy)
        );
    }

    /**
     * Users list with given selection criteria.
     * @param context
     * @param selection
     * @return
     */
    public static CursorLoader getUsersLoader(Context context, String sortBy, String selection, String[] selectionArgs, String... projection) {
        // Uses the same selection and sort composition as the resolver form of getUsers, so the
        // two stay interchangeable.
        return new CursorLoader(
                context,
                UserColumns.CONTENT_URI,
                projection,
                selectNonSysWhere(selection),
                selectionArgs,
                sortUsersBy(sortBy)
        );
    }

    /**
     * Users list sorted by name
     * @param resolver
     * @return
     */
    public static Cursor getUsers(ContentResolver resolver, String... projection) {
        // Passes nulls for sort, selection and arguments, which yields all non-system users
        // ordered by name ASC.
        return getUsers(resolver, null, null, null, projection);
    }

    /**
     * Users list sorted by name
     * @param context
     * @return
     */
    public static CursorLoader getUsersLoader(Context context, String... projection) {
        // Null sort and selection give every non-system user ordered by name.
        return getUsersLoader(context, null, null, null, projection);
    }

    /**
     * HooktUsers list sorted by name
     * @param resolver
     * @return
     */
    public static Cursor getHooktUsers(ContentResolver resolver, String... projection) {
        // Delegates to the five-argument form with no extra filter.
        return getHooktUsers(resolver, null, null, null, projection);
    }

    /**
     * HooktUsers list sorted by name
     * @param context
     * @return
     */
    public static CursorLoader getHooktUsersLoader(Context context, String... projection) {
        // Delegates to the five-argument loader form with no extra filter.
        return getHooktUsersLoader(context, null, null, null, projection);
    }

    /**
     * HooktFriends list sorted by name
     * @param resolver
     * @return
     */
    public static Cursor getHooktFriends(ContentResolver resolver, String... projection) {
        // Delegates to the five-argument form with no extra filter.
        return getHooktFriends(resolver, null, null, null, projection);
    }

    /**
     * HooktFriends list sorted by name
     * @param context
     * @return
     */
    public static CursorLoader getHooktFriendsLoader(Context context, String... projection) {
        // Delegates to the five-argument loader form with no extra filter.
        return getHooktFriendsLoader(context, null, null, null, projection);
    }

    /**
     * HooktFriends list sorted by name
     * @param resolver
     * @return
     */
    public static Cursor getHooktFriends(ContentResolver resolver, String sortBy, String selection, String[] selectionArgs, String... projection) {
        // The friend filter is nested inside the on-service filter and then the non-system filter.
        // With no selection, the final where is "is_system=0 AND (hash NOT NULL AND lookup_key NOT
        // NULL AND is_system=0 AND id NOT NULL AND (hash NOT NULL AND is_system=0 AND
        // is_friend=1))". Friends therefore also need a lookup key and a server id.
        return getHooktUsers(resolver, sortBy, selectHooktFriendsWhere(selection), selectionArgs, projection);
    }

    /**
     * HooktFriends list sorted by name
     * @param context
     * @return
     */
    public static CursorLoader getHooktFriendsLoader(Context context, String sortBy, String selection, String[] selectionArgs, String... projection) {
        // Composes the same nested friend, on-service and non-system filters as the resolver form.
        return getHooktUsersLoader(context, sortBy, selectHooktFriendsWhere(selection), selectionArgs, projection);
    }

    /**
     * HooktUsers list sorted by name
     * @param resolver
     * @return
     */
    public static Cursor getHooktUsers(ContentResolver resolver, String sortBy, String selection, String[] selectionArgs, String... projection) {
        // With no caller selection, the where becomes "is_system=0 AND (hash NOT NULL AND
        // lookup_key NOT NULL AND is_system=0 AND id NOT NULL)".
        return getUsers(resolver, sortBy, selectOnHooktWhere(selection), selectionArgs, projection);
    }

    /**
     * HooktUsers list sorted by name
     * @param context
     * @return
     */
    public static CursorLoader getHooktUsersLoader(Context context, String sortBy, String selection, String[] selectionArgs, String... projection) {
        // Applies the same on-service filter as the resolver form, wrapped by getUsersLoader in
        // the non-system prefix.
        return getUsersLoader(context, sortBy, selectOnHooktWhere(selection), selectionArgs, projection);
    }

    /**
     * Non-Hookt users list sorted by name
     * @param resolver
     * @return
     */
    public static Cursor getNonHooktUsers(ContentResolver resolver, String... projection) {
        // Delegates with no extra filter, which selects non-system rows that have a hash but no
        // server id.
        return getNonHooktUsers(resolver, null, null, null, projection);
    }

    /**
     * Non-Hookt users list sorted by name
     * @param resolver
     * @return
     */
    public static Cursor getNonHooktUsers(ContentResolver resolver, String sortBy, String selection, String[] selectionArgs, String... projection) {
        // Rows must have a hash and no server id; unlike the on-service filter, a lookup key is
        // not required here.
        return getUsers(resolver, sortBy, selectNonHooktUsersWhere(selection), selectionArgs, projection);
    }

    /**
     * Non-Hookt users list sorted by name
     * @param context
     * @return
     */
    public static CursorLoader getNonHooktUsers(Context context, String sortBy, String selection, String[] selectionArgs, String... projection) {
        // Returns a loader despite sharing the name getNonHooktUsers, and is chosen over the
        // resolver form by its Context argument.
        return getUsersLoader(context, sortBy, selectNonHooktUsersWhere(selection), selectionArgs, projection);
    }

    public static int getAllUsersCount(final ContentResolver resolver)
    {
        // Counts every non-system user, with no extra filter.
        return getAllUsersCount(resolver, null, null);
    }

    /**
     * @param resolver
     * @return users count
     */
    public static int getAllUsersCount(final ContentResolver resolver, String selection, String[] selectionArgs) {
        // Only _id is projected because only the row count is read.
        Cursor users = getUsers(resolver, null, selection, selectionArgs, "_id");
        try {
            // An empty cursor yields 0 through the else branch; otherwise the full count is
            // returned, not just the first row.
            if (users.moveToFirst()) {
                return users.getCount();
            }
            else {
                return 0;
            }
        }
        finally {
            // Runs on both return paths, so the cursor is closed whether or not any row matched.
            users.close();
        }
    }

    public static int getHooktUsersCount(final ContentResolver resolver) {
        // Counts all users on the service, with no extra filter.
        return getHooktUsersCount(resolver, null, null);
    }

    /**
     * @param resolver
     * @return users count
     */
    public static int getHooktUsersCount(final ContentResolver resolver, String selection, String[] selectionArgs) {
        // The selection passes through the on-service and non-system wrappers, so the count
        // follows the same rules as getHooktUsers.
        Cursor users = getHooktUsers(resolver, null, selection, selectionArgs, "_id");
        try {
            if (users.moveToFirst()) {
                return users.getCount();
            }
            else {
                return 0;
            }
        }
        finally {
            // Closes the cursor on both the counted and the empty path.
            users.close();
        }
    }

    public static int getHooktFriendsCount(final ContentResolver resolver) {
        // Counts all friends, with no extra filter.
        return getHooktFriendsCount(resolver, null, null);
    }

    /**
     * @param resolver
     * @return users count
     */
    public static int getHooktFriendsCount(final ContentResolver resolver, String selection, String[] selectionArgs) {
        // The selection passes through the friend, on-service and non-system wrappers in turn, so
        // the count matches the rows getHooktFriends would return.
        Cursor users = getHooktFriends(resolver, null, selection, selectionArgs, "_id");
        try {
            if (users.moveToFirst()) {

                return users.getCount();
            }
            else {
                return 0;
            }
        }
        finally {
            // Closes the cursor on both the counted and the empty path.
            users.close();
        }
    }
    //endregion

    public static Cursor getContact(final ContentResolver resolver, final Contact contact) {
        final Uri contentUri;
        // A contact with a server id is matched on the id column. Otherwise the query goes to a
        // URI built from its lookup key, with no selection at all.
        if (!TextUtils.isEmpty(contact.ID)) {
            contentUri = UserColumns.CONTENT_URI;
            return resolver.query(
                    contentUri,
                    UserColumns.PROJECTION,
                    "id=?",
                    new String[] { contact.ID },
                    null
            );
        } else {
            // Taken when contact.ID is null or empty; contact.lookupKey then decides the row.
            contentUri = ProviderUtils.byId(UserColumns.CONTENT_URI, contact.lookupKey);
            return resolver.query(
                    contentUri,
                    UserColumns.PROJECTION,
                    null,
                    null,
                    null
            );
        }
    }

    public static String getWallItemOwner(final ContentResolver resolver, final String id) {
        // Reads the user column of the feed row whose id matches; an absent row gives null.
        final Cursor cursor = resolver.query(FeedColumns.CONTENT_URI, new String[] { "user" }, "id=?", new String[] { id }, null);
        try {
            if (! cursor.moveToFirst()) {
                return null;
            }
            // Reads column 0, the only projected column, from the first matching row.
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    public static boolean haveWallItem(final ContentResolver resolver, final String id) {
        // Only row existence matters here; the projected user column is never read.
        final Cursor cursor = resolver.query(FeedColumns.CONTENT_URI, new String[] { "user" }, "id=?", new String[] { id }, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static boolean haveReaction(final ContentResolver resolver, final String id) {
        // Returns true when at least one reaction row has this id.
        final Cursor cursor = resolver.query(ReactionColumns.CONTENT_URI, new String[] { "id" }, "id=?", new String[] { id }, null);
        try {
            return cursor.moveToFirst();
        }
        finally {
            cursor.close();
        }
    }

    public static boolean haveComment(final ContentResolver resolver, final String commentId) {
        // Returns true when at least one comment row has this id.
        final Cursor cursor = resolver.query(CommentColumns.CONTENT_URI, new String[] { "id" }, "id=?", new String[] { commentId }, null);
        try {
            return cursor.moveToFirst();
        }
        finally {
            cursor.close();
        }
    }

    /**
     * The owner is null when the feed item is not stored locally, and then the result is
     * false.
     */
    public static boolean isWallItemOwnerFriend(final ContentResolver resolver, final String id) {
        final String owner = getWallItemOwner(resolver, id);
        // The null check short-circuits, so the friend lookup runs only when the feed item's owner
        // is found.
        return owner != null && isMyFriend(resolver, owner);
    }

    public static String getWallItemOwnerName(final ContentResolver resolver, final String id) {
        // Same lookup as getWallItemOwner but reads the name column, so both return null for an
        // unknown id.
        final Cursor cursor = resolver.query(FeedColumns.CONTENT_URI, new String[] { "name" }, "id=?", new String[] { id }, null);
        try {
            if (! cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    public static Contact getWallItemOwnerContact(final ContentResolver resolver, final String id) {
        // Resolves the owner's user id first and then hands it to Contact.load with the same
        // resolver. An unknown feed id returns null before Contact.load is reached.
        final Cursor cursor = resolver.query(FeedColumns.CONTENT_URI, new String[] { "user" }, "id=?", new String[] { id }, null);
        try {
            if (! cursor.moveToFirst()) {
                return null;
            }
            return Contact.load(resolver, cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    public static boolean isRequestedFriend(final ContentResolver contentResolver, final String id) {
        // Queries the per-id request URI with no selection, so any row returned counts as a
        // request.
        final Cursor cursor = contentResolver.query(
                ProviderUtils.byId(RequestColumns.CONTENT_URI, id),
                RequestColumns.PROJECTION,
                null,
                null,
                null);
        try {
            // Presence of any row is the whole answer; the projected columns are not read.
            if (cursor.moveToFirst()) {
                return true;
            }
            return false;

        } finally {
            cursor.close();
        }

    }

    /**
     * Queries the Resolver on whether the user with ID is in our list.
     *
     * @param contentResolver
     * @param id
     * @return true if user is in Hookt user list, false else.
     */
    public static boolean isHooktUser(final ContentResolver contentResolver, final String id) {
        // Uses the per-id URI under UserColumns with no further filter, so system and non-friend
        // rows also count.
        final Cursor cursor = contentResolver.query(
                ProviderUtils.byId(UserColumns.CONTENT_URI, id),
                UserColumns.PROJECTION,
                null,
                null,
                null);
        try {
            if (cursor.moveToFirst()) {
                return true;
            }
            return false;

        } finally {
            cursor.close();
        }
    }

    /**
     * @param resolver
     * @param roomId
     * @return Cursor over chat's participants
     */
    public static Cursor getChatParticipants(final ContentResolver resolver, final String roomId, final String... projection) {
        // Returns every participant row for the room, active or not; getActiveChatParticipants
        // adds the is_active test.
        return resolver.query(
                ParticipantColumns.CONTENT_URI,
                projection,
                SELECT_PARTICIPANT_IN_CHAT,
                new String[] { roomId },
                null);
    }

    //region participants

    public static Cursor getActiveChatParticipants(final ContentResolver contentResolver, final String roomId, final String... projection) {
        // The argument array comes from selectActiveInChatArgs, so its order must match the chat=?
        // then is_active=? placeholders.
        return contentResolver.query(
                ParticipantColumns.CONTENT_URI,
               projection,
               SELECT_ACTIVE_PARTICIPANT_IN_CHAT,
                selectActiveInChatArgs(true, roomId),
                null
        );
    }

    /**
     * The loader counterpart of the resolver method above, with the same selection and arguments.
     */
    public static final CursorLoader getActiveChatParticipants(final Context context, final String roomId, final String... projection) {
        return new CursorLoader(
                context,
                ParticipantColumns.CONTENT_URI,
                projection,
                SELECT_ACTIVE_PARTICIPANT_IN_CHAT,
                selectActiveInChatArgs(true, roomId),
                null
        );
    }

    /**
     * The loader counterpart of the resolver form of getChatParticipants, covering active and
     * inactive rows alike.
     */
    public static final CursorLoader getChatParticipants(final Context context, final String roomId, final String... projection) {
        return new CursorLoader(
                context,
                ParticipantColumns.CONTENT_URI,
                projection,
                SELECT_PARTICIPANT_IN_CHAT,
                new String[] { roomId },
                null
        );
    }

    /**
     * Builds the two arguments in placeholder order, chat id first and the active flag second,
     * with the flag written as the decimal string of the database constant.
     */
    public static String[] selectActiveInChatArgs(boolean isActive, String chatId) {
        final String[] args = new String[2];
        args[0] = chatId;
        args[1] = String.valueOf(AbstractHooktDBColumns.DB_TRUE);

        return args;
    }
    //endregion

    /**
     * Return Cursor with priority suggested friends.
     * @param resolver
     * @param projection
     * @return
     */
    public static Cursor getPrioritySuggestedFriends(final ContentResolver resolver, final String... projection) {
        // No sort order is passed, so row order is left to the provider; sortSuggestedFriendsBy is
        // a separate helper for callers that need one.
        return resolver.query(
                UserColumns.CONTENT_URI,
                projection,
                selectPrioritySuggestedFriends(),
                getPrioritysuggestedFriendsSelectionArgs(),
                null
        );
    }

    /**
     * Requires hash, name and lookup key, then binds four flags. A row qualifies when it is not a
     * system user, not a friend, suggested, and either marked priority or known to the service by
     * id. The trailing OR is parenthesised so it does not escape the AND chain.
     */
    public static String selectPrioritySuggestedFriends() {
        return "hash NOT NULL AND " +
                "name NOT NULL AND " +
                "lookup_key NOT NULL AND " +
                "is_system=? AND " +
                "is_friend=? AND " +
                "is_suggested=? AND(" +
                "has_priority=? OR " +
                "id NOT NULL)";
    }

    /**
     * The four values follow the placeholder order of selectPrioritySuggestedFriends: is_system,
     * is_friend, is_suggested, has_priority.
     */
    public static String[] getPrioritysuggestedFriendsSelectionArgs() {
        final String[] selection = new String[4];
        selection[0] = String.valueOf(AbstractHooktDBColumns.DB_FALSE);   // 0 = false;
        selection[1] = String.valueOf(AbstractHooktDBColumns.DB_FALSE);   // 0 = false;
        selection[2] = String.valueOf(AbstractHooktDBColumns.DB_TRUE);   // 1 = true;
        selection[3] = String.valueOf(AbstractHooktDBColumns.DB_TRUE);   // 1 = true;

        return selection;
    }

    public static String sortSuggestedFriendsBy() {
        // Rows with a server id get key 0 and come first, then priority rows, then by name. For
        // example, a priority contact without an id sorts after any non-priority contact that has
        // one.
        return "CASE WHEN id IS NULL THEN 1 ELSE 0 END, has_priority DESC, name ASC";
    }

    /**
     * Return Cursor with users that are not friends.
     * @param resolver
     * @param projection
     * @return
     */
    public static Cursor getMobileSuggestedFriends(final ContentResolver resolver, final String... projection) {
        // Matches only is_friend=0, so system rows and rows without a hash or lookup key are
        // included too.
        return resolver.query(
                UserColumns.CONTENT_URI,
                projection,
                selectNonHooktFriendsWhereAnyContact(),
                mobileSuggestedFriendsSelectionArgs(),
                null
        );
    }

    /**
     * @param resolver
     * @return priority suggested friends count, or the mobile suggested friends count if there are none
     */
    public static int getSuggestedFriendsCount(final ContentResolver resolver) {
        // The priority list wins when it has any rows; the mobile list is queried only when it is
        // empty.
        final Cursor priorityCursor = getPrioritySuggestedFriends(resolver, "_id");
        try {
            if (priorityCursor.moveToFirst()) {
                return priorityCursor.getCount();
            }

            // Opened inside the outer try, so the inner finally closes it before the outer finally
            // closes the priority cursor.
            final Cursor mobileCursor = getMobileSuggestedFriends(resolver, "_id");
            try {
                if (mobileCursor.moveToFirst()) {
                    return mobileCursor.getCount();
                }
            }
            finally {
                mobileCursor.close();
            }
        }
        finally {
            priorityCursor.close();
        }
        // Reached only when both cursors are empty.
        return 0;
    }

    private static String[] mobileSuggestedFriendsSelectionArgs() {
        // Binds the single is_friend placeholder to the database false value.
        return new String[] { String.valueOf(AbstractHooktDBColumns.DB_FALSE) };   // 0 = false
    }

    private static String selectNonSysWhere(String where) {
        // An empty or null filter yields just "is_system=0". Any other filter is parenthesised so
        // an OR inside it cannot bypass the system check.
        return TextUtils.isEmpty(where) ?
                WHERE_NON_SYSTEM_USER : WHERE_NON_SYSTEM_USER_SMS_ENABLED + " AND (" + where + ")";
    }

    private static String selectNonHooktFriendsWhereAnyContact() {
        // Takes its flag as a bound argument rather than inlining a value.
        return "is_friend=?";
    }

    private static String selectHooktFriendsWhere(String where) {
        // Always requires a hash and a non-system row, and the friend flag follows. The caller's
        // filter is parenthesised after it when non-empty.
        return "hash NOT NULL AND " +
                WHERE_NON_SYSTEM_USER + " AND " +
                (TextUtils.isEmpty(where) ?
                        WHERE_HOOKT_FRIEND_SMS_ENABLED : WHERE_HOOKT_FRIEND_SMS_ENABLED + " AND (" + where + ")");
    }

    private static String selectOnHooktWhere(String where) {
        // Requires hash, lookup key, non-system and a server id, then appends the caller's filter
        // in parentheses when one is given.
        return "hash NOT NULL AND " +
                WHERE_HAS_LOOKUP_KEY +" AND " +
                WHERE_NON_SYSTEM_USER + " AND " +
                (TextUtils.isEmpty(where) ?
                        WHERE_ON_HOOKT : WHERE_ON_HOOKT + " AND (" + where + ")");
    }

    private static String selectNonHooktUsersWhere(String where) {
        // Same shape as selectOnHooktWhere but tests for a missing server id and does not require
        // a lookup key.
        return "hash NOT NULL AND " +
                WHERE_NON_SYSTEM_USER + " AND " +
                (TextUtils.isEmpty(where) ?
                        WHERE_NON_HOOKT :
                        WHERE_NON_HOOKT + " AND (" + where + ")");
    }

    private static String selectUserByLookup() {
        // Both placeholders must be bound, usually to the same value.
        return "id=? OR lookup_key=?";
    }

    private static String sortUsersBy(String mSortBy) {
        // Empty or null falls back to DEFAULT_USER_SORTING; any other text is passed through as
        // the ORDER BY clause.
        return TextUtils.isEmpty(mSortBy) ? DEFAULT_USER_SORTING : mSortBy;
    }

    public static String getChatLatestUnread(final Context context, final String chatId) {

        // Fails fast with a named exception before any resolver work is attempted.
        if (context == null) {
            throw new NullPointerException("context");
        }

        final ContentResolver resolver = context.getContentResolver();
        // Excludes the account's own messages and matches only the UNREAD ordinal. The
        // newest-first sort puts the latest unread message in the first row.
        final Cursor cursor = resolver.query(
                MessageColumns.CONTENT_URI,
                 new String[] { "id" },
                 "chat=? AND sender!=? AND read_state=?",
                 new String[] { chatId, AccountProvider.userId(), String.valueOf(AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()) },
                 "timestamp DESC"
        );

        try {

            // Returns null when the chat has no unread incoming message.
            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(0);
        }
        finally {
            cursor.close();
        }
    }

    public static String getMostRecentMessageId(ContentResolver resolver, String chatId) {
        // Sorted newest first, so the first row is the latest message in the chat regardless of
        // sender.
        final Cursor cursor = resolver.query(
                MessageColumns.CONTENT_URI,
                new String[] { "id" },
                "chat=?",
                new String[] { chatId },
                "timestamp DESC"
        );

        try {

            // Returns null for a chat with no stored messages.
            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(0);
        }
        finally {
            cursor.close();
        }
    }

    /**
     * pushUserId must be non-null because equals is called on it. Both database checks may run
     * before the sender test, since that test comes last.
     */
    public static boolean isCommentNotificationWorthy(final ContentResolver contentResolver, final String targetId, final String pushUserId, final String senderId) {
        // push user commented on a friend's post, or it is the push user's own post
        return ((haveCommented(contentResolver, targetId, pushUserId) && isMyFriend(contentResolver, senderId)) || isMyPost(contentResolver, targetId, pushUserId))
                // and the sender is not the push user
                &&  (! pushUserId.equals(senderId));
    }

    /**
     * Returns true only for the push user's own post and a different sender; a locally unknown
     * post gives false.
     */
    public static boolean isReactionNotificationWorthy(final ContentResolver contentResolver, final String targetId, final String pushUserId, final String senderId) {
        return isMyPost(contentResolver, targetId, pushUserId)      // push user made the post
                && (! pushUserId.equals(senderId));                 // and is not the sender
    }

    /**
     * Any of the three relations to the target qualifies it, but a sender equal to the push user
     * always makes the result false.
     */
    public static boolean isFeedInteresting(final ContentResolver contentResolver, final String targetId, final String pushUserId, final String senderId) {

        return (haveCommented(contentResolver, targetId, pushUserId)
                || haveReacted(contentResolver, targetId, pushUserId)
                || isMyPost(contentResolver, targetId, pushUserId))
                // and the sender is not the push user
                && (! pushUserId.equals(senderId));
    }

    /**
     * Returns true when at least one comment row has this user and target.
     */
    public static boolean haveCommented(final ContentResolver contentResolver, final String targetId, final String userId) {
        final Cursor commentCursor = contentResolver.query(CommentColumns.CONTENT_URI,
                CommentColumns.PROJECTION, "user=? AND target=?",
                new String[]{ userId, targetId }, null);

        try {
            // No matching comment gives false.
            if (!commentCursor.moveToFirst()) {
                return false;
            }
            return true;
        } finally {
            commentCursor.close();
        }
    }

    /**
     * Returns true when at least one reaction row has this user and target.
     */
    public static boolean haveReacted(final ContentResolver contentResolver, final String targetId, final String userId) {
        final Cursor reactionCursor = contentResolver.query(ReactionColumns.CONTENT_URI,
                ReactionColumns.PROJECTION, "user=? AND target=?",
                new String[]{ userId, targetId }, null);

        try {
            // No matching reaction gives false.
            if (!reactionCursor.moveToFirst()) {
                return false;
            }
            return true;
        } finally {
            reactionCursor.close();
        }
    }

    /**
     * Matches the feed row by its id and requires the given user as its owner, so another user's
     * post with that id gives false.
     */
    public static boolean isMyPost(final ContentResolver contentResolver, final String targetId, final String userId) {
        final Cursor feedCursor = contentResolver.query(FeedColumns.CONTENT_URI,
                FeedColumns.PROJECTION, "user=? AND id=?",
                new String[]{ userId, targetId }, null);

        try {
            // A missing feed row or a different owner gives false.
            if (!feedCursor.moveToFirst()) {
                return false;
            }
            return true;
        } finally {
            feedCursor.close();
        }
    }

    /**
     * Requires the server id to match and the friend flag to be the database true value; an
     * unknown id gives false.
     */
    public static boolean isMyFriend(final ContentResolver contentResolver, final String senderId) {
        final Cursor userCursor = contentResolver.query(UserColumns.CONTENT_URI,
                UserColumns.PROJECTION,
                "id=? AND is_friend=?",
                new String[]{ senderId, String.valueOf(AbstractHooktDBColumns.DB_TRUE) }, null);

        try {
            // No friend row with this id gives false.
            if (!userCursor.moveToFirst()) {
                return false;
            }
            return true;
        } finally {
            userCursor.close();
        }
    }

    /**
     * Same test as isMyFriend but matches on the hash column instead of the server id.
     */
    public static boolean isMyFriendByHash(final ContentResolver contentResolver, final String userHash) {
        final Cursor userCursor = contentResolver.query(
                UserColumns.CONTENT_URI,
                UserColumns.PROJECTION,
                "hash=? AND is_friend=?",
                new String[]{ userHash, String.valueOf(AbstractHooktDBColumns.DB_TRUE) }, null);

        try {
            // No friend row with this hash gives false.
            if (!userCursor.moveToFirst()) {
                return false;
            }
            return true;
        } finally {
            userCursor.close();
        }
    }

    /**
     * Returns the type column of the user's reaction on the target, or null if there is none. If
     * several rows match, the first in provider order wins.
     */
    public static String getReaction(final ContentResolver contentResolver, final String targetId, final String userId) {
        final Cursor reactionCursor = contentResolver.query(ReactionColumns.CONTENT_URI,
                new String[] { "type" }, "target=? AND user=?",
                new String[]{targetId, userId}, null);

        try {
            if (!reactionCursor.moveToFirst()) {
                return null;
            }
            // Column 0 is the only projected column, type.
            return reactionCursor.getString(0);
        } finally {
            reactionCursor.close();
        }
    }

    /**
     * Selects every reaction on the target except those made by userId; sort and projection are
     * passed through unchanged.
     */
    public static Cursor getFriendReactionColumns(final ContentResolver contentResolver, final String targetId, final String userId, final String sort, final String... projections) {
        return contentResolver.query(ReactionColumns.CONTENT_URI,
                projections,
                "target=? AND user!=?",
                new String[]{ targetId, userId },
                sort);
    }

    public static Cursor getFriendReactions(final ContentResolver contentResolver, final String targetId, final String userId) {
        // Requests only the type column, newest first.
        return getFriendReactionColumns(contentResolver,
                targetId,
                userId,
                "timestamp DESC",
                "type");
    }

    public static int trimWall(final ContentResolver contentResolver, final String myUserId, final int serverSideThreshold) {
        // The subquery skips the newest serverSideThreshold posts of myUserId by updated time and
        // deletes the rest; in SQLite LIMIT -1 means no limit. For example, with a threshold of 50
        // and 70 own posts, the 20 oldest are deleted and 20 is returned. The threshold is an int,
        // so concatenating it adds only digits to the SQL.
        final int numTrimmed = contentResolver.delete(FeedColumns.CONTENT_URI,
                "id IN (SELECT id FROM " +
                        "feed WHERE user=? ORDER BY updated DESC " +
                        "LIMIT -1 OFFSET " + serverSideThreshold + ")",
                new String[] { myUserId });

        return numTrimmed;
    }

    /**
     * @param idReadStates map of id-> read state map
     */
    private static void getExistingReadState(final ContentResolver contentResolver,
        final String selectionArg, final Map<String, AbstractHooktChatMessage.MessageReadState> idReadStates,
                                             final Uri contentUri, final String identifierColumn, final String readStateColumn, final String selection) {

        final String where;
        final String[] selectionArgs;
        // An empty or null selectionArg drops the filter, so every row of the table is read into
        // the map.
        if (TextUtils.isEmpty(selectionArg)) {
            where = null;
            selectionArgs = null;
        }
        else {
            where = selection + "=?";
            selectionArgs = new String[] {
                selectionArg
            };
        }

        final Cursor cursor = contentResolver.query(
                contentUri,
                new String[] {
                    identifierColumn,
                    readStateColumn
                },
                where,
                selectionArgs,
                null);

        try {
            // An empty result leaves the map untouched.
            if (! cursor.moveToFirst()) {
                return;
            }

            // The read-state column stores enum ordinals, so each stored integer indexes this
            // array. A value outside its range throws ArrayIndexOutOfBoundsException.
            final AbstractHooktChatMessage.MessageReadState[] states = AbstractHooktChatMessage.MessageReadState.values();

            do {
                final String id = cursor.getString(0);
                final AbstractHooktChatMessage.MessageReadState state = states[cursor.getInt(1)];
                // Entries already in the map are overwritten when their id appears in the table,
                // so the caller's map ends up as a merge.
                idReadStates.put(id, state);
            }
            while (cursor.moveToNext());
        }
        finally {
            cursor.close();
        }
    }

    /**
     * @param userId
     * @param idReadStates map of id-> read state map
     */
    public static void getExistingFeedReadStates(ContentResolver contentResolver, String userId, Map<String, AbstractHooktChatMessage.MessageReadState> idReadStates) {
        // Fills the map with feed ids and read states for posts owned by userId, or for every post
        // when userId is empty.
        getExistingReadState(contentResolver, userId, idReadStates, FeedColumns.CONTENT_URI, "id", "read_state", "user");
    }

    /**
     * @param commentTarget
     * @param idReadStates map of id-> read state map
     */
    public static void getExistingCommentsReadStates(ContentResolver contentResolver, String commentTarget, Map<String, AbstractHooktChatMessage.MessageReadState> idReadStates) {
        // Fills the map with comment ids and read states for comments on commentTarget, or for all
        // comments when it is empty.
        getExistingReadState(contentResolver, commentTarget, idReadStates, CommentColumns.CONTENT_URI, "id", "read_state", "target");
    }

    /**
     * @param reactionTarget
     * @param idReadStates map of id-> read state map
     */
    public static void getExistingReactionsReadStates(ContentResolver contentResolver, String reactionTarget, Map<String, AbstractHooktChatMessage.MessageReadState> idReadStates) {
        // Fills the map with reaction ids and read states for reactions on reactionTarget, or for
        // all reactions when it is empty.
        getExistingReadState(contentResolver, reactionTarget, idReadStates, ReactionColumns.CONTENT_URI, "id", "read_state", "target");
    }

    public static void markAllNewsAsRead(final Context context) {

        // The work runs on a background thread and the method returns at once. Callers cannot tell
        // when the updates or notifications have finished.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                final ContentResolver resolver = context.getContentResolver();
                final ContentValues commentValues = new ContentValues();
                commentValues.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
                // Only rows not already READ are rewritten, which keeps the update to rows that
                // actually change.
                resolver.update(CommentColumns.CONTENT_URI, commentValues, "read_state<> ?", new String[] { String.valueOf(AbstractHooktChatMessage.MessageReadState.READ.ordinal()) } );

                final ContentValues reactionValues = new ContentValues();
                reactionValues.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
                resolver.update(ReactionColumns.CONTENT_URI, reactionValues, "read_state<> ?", new String[] { String.valueOf(AbstractHooktChatMessage.MessageReadState.READ.ordinal()) } );

                final ContentValues feedValues = new ContentValues();
                feedValues.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
                resolver.update(FeedColumns.CONTENT_URI, feedValues, "read_state<> ?", new String[] { String.valueOf(AbstractHooktChatMessage.MessageReadState.READ.ordinal()) } );

                // Runs after the three updates so the notification state is rebuilt from the newly
                // read rows.
                NotificationBuilder.notify(context, true);
                // Passes a fresh empty list.
                NotificationBuilder.notifyNewContactOnHookt(context, new ArrayList<String>());

                return null;
            }
        }.execute();
    }

    public static void markAllMessagesAsRead(final Context context) {

        // As with markAllNewsAsRead, the update runs on a background thread and the caller is not
        // told when it completes.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                // Unlike markAllNewsAsRead there is no read_state filter, so every incoming
                // message is rewritten, including ones already read.
                final ContentValues values = new ContentValues();
                values.put("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal());
                // incoming messages are the ones that can be unread
                context.getContentResolver().update(MessageColumns.CONTENT_URI, values, "sender!=?", new String [] {AccountProvider.userId()});

                // Called after the update so notifications reflect the cleared messages.
                NotificationBuilder.notify(context, true);

                return null;
            }
        }.execute();
    }

    public static String getChatOwner(final ContentResolver contentResolver, final String chatId) {
        // Returns the owner column of the chat with this id, or null when no such chat is stored.
        final Cursor cursor = contentResolver.query(ChatColumns.CONTENT_URI, new String[] { "owner" }, "id=?",
                new String[] { chatId }, null);

        try {

            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(0);

        }
        finally {
            cursor.close();
        }
    }

    public static ContentValues deleteRequestValues() {

        // Builds a new object on each call, so callers may add to it freely. It clears the
        // incoming request flag and message and marks the request as viewed.
        final ContentValues values = new ContentValues();
        values.put("has_incoming_request", 0);
        values.put("is_incoming_request_viewed", 1);
        values.put("incoming_request_message", "");

        return values;
    }

    public static ContentValues acceptRequestValues() {
        // Starts from the same cleared request fields and also sets is_friend, so accepting and
        // deleting differ only in that column.
        final ContentValues values = deleteRequestValues();
        values.put("is_friend", 1);
        return values;
    }

    public static int getNewMessageActivity(final Context context, final long since){
        final ContentResolver resolver = context.getContentResolver();

        // Counts messages sent by this account strictly after since, which is bound as its decimal
        // text. Equal timestamps are not counted.
        Cursor cursor = resolver.query(MessageColumns.CONTENT_URI,
                new String[]{ "_id" },
                "timestamp>? AND sender=?",
                new String[]{ since + "", AccountProvider.userId() },
                null);

        try {
            // getCount is read directly, so an empty result gives 0.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static int getNewCommentActivity(final Context context, final long since){
        final ContentResolver resolver = context.getContentResolver();

        // Counts this account's comments with timestamps strictly after since.
        Cursor cursor = resolver.query(CommentColumns.CONTENT_URI,
                new String[]{ "_id" },
                "timestamp>? AND user=?",
                new String[]{ since + "", AccountProvider.userId() },
                null);

        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static int getNewReactionActivity(final Context context, final long since){
        final ContentResolver resolver = context.getContentResolver();

        // Counts this account's reactions with timestamps strictly after since.
        Cursor cursor = resolver.query(ReactionColumns.CONTENT_URI,
                new String[]{ "_id" },
                "timestamp>? AND user=?",
                new String[]{ since + "", AccountProvider.userId() },
                null);

        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static int getNewGroupChatsCreated(final Context context, final long since) {
        final ContentResolver resolver = context.getContentResolver();
        // Counts chats owned by this account, flagged as server-generated, and created strictly
        // after since.
        Cursor cursor = resolver.query(ChatColumns.CONTENT_URI,
                new String[]{ "_id" },
                "timestamp>? AND is_server_generated=? AND owner=?",
                new String[]{ String.valueOf(since), String.valueOf(AbstractHooktDBColumns.DB_TRUE), AccountProvider.userId() },
                null);

        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static int getNewPostActivity(final Context context, final long since){
        final ContentResolver resolver = context.getContentResolver();

        // Counts this account's feed posts with timestamps strictly after since.
        Cursor cursor = resolver.query(FeedColumns.CONTENT_URI,
                new String[]{ "_id" },
                "timestamp>? AND user=?",
                new String[]{ since + "", AccountProvider.userId() },
                null);

        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    public static int getPendingFriendCount(final Context context) {
        final ContentResolver resolver = context.getContentResolver();

        // Goes through getUsers, so the final where becomes "is_system=0 AND
        // (has_outgoing_request=?)". System rows are never counted.
        final Cursor users = getUsers(resolver, null, "has_outgoing_request=?", new String[] { String.valueOf(AbstractHooktDBColumns.DB_TRUE) }, "_id");

        try {
            return users.getCount();
        }
        finally {
            users.close();
        }
    }

    public static int getUnreadFeedCount(final Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Counts feed rows in the UNREAD state for all owners, with no user filter.
        Cursor cursor = resolver.query(
                FeedColumns.CONTENT_URI,
                new String[] { "_id" },
                "read_state=?",
                new String[] { String.valueOf(AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()) },
                null
        );

        try {
            return cursor.getCount();
        }
        finally {
            cursor.close();
        }
    }

    public static int getUnreadMessageCount(final Context context, final String roomId) {
        final ContentResolver resolver = context.getContentResolver();
        // Counts unread messages in one room from other senders and skips rows whose type is the
        // REMOVED ordinal. The argument order must match the four placeholders.
        final Cursor cursor = resolver.query(
                MessageColumns.CONTENT_URI,
                new String[] { "_id" },
                "sender!=? AND read_state=? AND chat=? AND type!=?",
                new String[] { AccountProvider.userId(),
                               String.valueOf(AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()),
                               roomId,
                               String.valueOf(MessageFactory.MessageType.REMOVED.ordinal())},
                null
        );

        try {
            return cursor.getCount();
        }
        finally {
            cursor.close();
        }
    }

    public static int getUnreadMessageCount(final Context context) {
        final ContentResolver resolver = context.getContentResolver();
        // Same count as the per-room form but across all chats; in SQLite, <> and != are the same
        // operator.
        final Cursor cursor = resolver.query(
                MessageColumns.CONTENT_URI,
                new String[] { "_id" },
                "sender!=? AND read_state=? AND type<>?",
                new String[] { AccountProvider.userId(),
                               String.valueOf(AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal()),
                               String.valueOf(MessageFactory.MessageType.REMOVED.ordinal())},
                null
        );

        try {
            return cursor.getCount();
        }
        finally {
            cursor.close();
        }
    }

    public static String getMessageSender(final Context context, final String msgUid) {

        final ContentResolver resolver = context.getContentResolver();

        // Returns the sender of the message with this id, or null when no such message is stored.
        final Cursor cursor = resolver.query(
                MessageColumns.CONTENT_URI,
                new String[] { "sender" },
                "id=?",
                new String[]{ msgUid },
                null);
        try{
            // An empty cursor returns null here, before moveToFirst is tried.
            if (cursor.getCount() <= 0) {
                return null;
            }

            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        }
        finally {
            cursor.close();
        }
    }

    public static boolean isMessageOwner(final Context context, final String senderId, final String msgId) {
        final ContentResolver resolver = context.getContentResolver();

        // Both the id and the sender must match, so the result is true only when senderId sent
        // that message.
        final Cursor cursor = resolver.query(
                MessageColumns.CONTENT_URI,
                new String[] { "sender" },
                "id=? AND sender=?",
                new String[]{ msgId, senderId },
                null);
        try{
            // An empty cursor means the id is unknown or was sent by someone else, and gives
            // false.
            if (cursor.getCount() <= 0) {
                return false;
            }

            if (!cursor.moveToFirst()) {
                return false;
            }
            return true;
        }
        finally {
            cursor.close();
        }
    }
}
