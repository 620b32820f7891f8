/*
 * Marks users as no longer connected in the content provider and, when an id is given, deletes the
 * chat, message and feed rows that reference them. Each public operation collects
 * ContentProviderOperations into a list and hands the whole list to ProviderUtils.applyBatch in
 * one call. markUserAsRemoved builds the base user-column values, and markUserAsDeleted extends
 * them. Reference deletes are added to the list before the user-row update.
 */
package com.jaldelor.hookt.syncadapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.provider.UserColumns;

import java.util.ArrayList;
import java.util.Collection;

public final class Unfriender {

   private static final String LOGTAG = "Unfriender";

   /**
    * Updates each user row whose "hash" column matches one of the given hashes, with one operation
    * per hash. It does not touch chats, messages or feed rows. An empty array still calls
    * applyBatch, with an empty list.
    */
   public static void deleteByHashes(ContentResolver provider, String... hashes)
   {
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

      for (int i = 0; i < hashes.length; ++i)
      {
         String hash = hashes[i];
         ContentValues values = markUserAsDeleted();
         values.put("lookup_key", (String) null);
         ops.add(newUpdate(UserColumns.CONTENT_URI, "hash", hash, values));
      }

      ProviderUtils.applyBatch(provider, ops);
   }


   /**
    * Starts from markUserAsRemoved and also zeroes "is_suggested" and "has_priority". The result
    * is a fresh ContentValues, so callers may add keys to it.
    */
   public static ContentValues markUserAsDeleted()
   {
      ContentValues values = markUserAsRemoved();
      values.put("is_suggested", 0);
      values.put("has_priority", 0);
      return values;
   }

   /**
    * Clears the friendship and both request flags, marks any incoming request as viewed, sets
    * "is_removed" to 1 and blanks "status".
    */
   public static ContentValues markUserAsRemoved()
   {
      ContentValues values = new ContentValues();
      values.put("is_friend", 0);
      values.put("has_outgoing_request", 0);
      values.put("has_incoming_request", 0);
      values.put("is_incoming_request_viewed", 1);
      values.put("is_removed", 1);

      values.put("status", "");
      return values;
   }

   /**
    * Deletes the user's chats, messages and feed entries and resets the user's row.
    */
   public static void resetById(ContentResolver resolver, String id)
   {
      ArrayList<ContentProviderOperation> ops =
         new ArrayList<ContentProviderOperation>();

      // The reference deletes go into the list ahead of the user-row update, so the batch runs
      // them first.
      deleteAllReferencesInOtherTables(ops, id);

      resetInUserTable(ops, id);

      ProviderUtils.applyBatch(resolver, ops);
   }


   /**
    * For each id, adds three reference deletes and then one user-row update. Two ids therefore
    * give eight operations in a single batch.
    */
   public static void deleteByIds(ContentResolver provider, String... ids)
   {
      ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

      for (int i = 0; i < ids.length; ++i)
      {
         String id = ids[i];
         deleteAllReferencesInOtherTables(ops, id);
         ContentValues values = markUserAsDeleted();
         // Unlike resetInUserTable, this path also sets "lookup_key" to null.
         values.put("lookup_key", (String) null);
         ops.add(newUpdate(UserColumns.CONTENT_URI, "id", id, values));
      }

      ProviderUtils.applyBatch(provider, ops);
   }

   /**
    * Applies markUserAsDeleted to the row whose "id" equals the given id. It leaves "lookup_key"
    * as it is.
    */
   private static void resetInUserTable(Collection<ContentProviderOperation> ops,
                                        String id)
   {
      ops.add(ContentProviderOperation.newUpdate(UserColumns.CONTENT_URI)
              .withSelection("id=?", new String[] { id })
              .withValues(markUserAsDeleted()).build());
   }


   /**
    * Deletes rows in three tables keyed by the same id: chats by "id", messages by "chat" and feed
    * entries by "user".
    */
   private static void deleteAllReferencesInOtherTables(Collection<ContentProviderOperation> ops,
                                                        String id)
   {
      Log.d(LOGTAG, "++++++++++++ DELETING STUFF for person (%s) +++++++++++", id);

      // delete chat
      ops.add(newDelete(ChatColumns.CONTENT_URI, "id", id));

      // delete messages
      ops.add(newDelete(MessageColumns.CONTENT_URI, "chat", id));

      // delete from feed
      ops.add(newDelete(FeedColumns.CONTENT_URI, "user", id));
   }

   /**
    * Builds a delete of every row where the given column equals the value. The value is passed as
    * a selection argument, not written into the SQL text.
    */
   private static ContentProviderOperation newDelete(Uri uri, String column, String equals)
   {
      return ContentProviderOperation.newDelete(uri)
         .withSelection(column + "=?", new String[] { equals })
         .build();
   }

   /**
    * Builds an update of every row where the given column equals the value, setting it to the
    * given values.
    */
   private static ContentProviderOperation newUpdate(Uri uri, String column, String equals,
                                                     ContentValues values)
   {
      return ContentProviderOperation.newUpdate(uri)
            .withValues(values)
            .withSelection(column + "=?", new String[] { equals })
            .build();
   }

   private Unfriender() {}
}
