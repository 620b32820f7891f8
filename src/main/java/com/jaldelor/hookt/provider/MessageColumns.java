/*
 * Defines the message table's columns, cursor offsets, schema and the SQLite triggers that keep
 * each chat row's summary (last message, sender name, send and read state, unread count) and the
 * participant rows in step with message inserts, updates and deletes. onCreate builds the table
 * and indices first and then the current trigger set, because the triggers name the table. Every
 * trigger set reuses the same three trigger names, and SQLite allows one trigger per name, so at
 * most one set is installed at a time. Trigger SQL embeds enum ordinals as literals. Reordering
 * ServerContentState, MessageReadState or MessageType therefore changes what installed triggers
 * and stored rows mean.
 */
package com.jaldelor.hookt.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.message.MessageFactory.MessageType;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage.MessageReadState;

import java.util.Locale;

/**
 *
 * Column names, schema and triggers of the message table.
 *
 */
public final class MessageColumns extends BaseServerContentColumns {
	/**
	 * Names the table both in SQL and in CONTENT_URI, so renaming it also changes the provider
	 * path.
	 */
	public static final String TABLE_NAME = "message";

	public static final Uri CONTENT_URI = Uri.withAppendedPath
                            (HooktContentProvider.BASE_CONTENT_URI, TABLE_NAME);

    /**
     * The column order here fixes the IDX_* offsets below, so adding or moving a column means
     * updating both together.
     */
    public static final String[] PROJECTION =
    {
        "_id", //0
        "id", //1
        "chat", //2
        "sender", //3
        "timestamp", //4
        "type", //5
        "content", //6
        "state", //7
        "read_state", //8
    };

    /**
     * These offsets are valid only for cursors queried with exactly PROJECTION.
     */
    public static final int IDX_ROW = 0;
    public static final int IDX_ID = 1;
    public static final int IDX_CHAT = 2;
    public static final int IDX_SENDER = 3;
    public static final int IDX_TIMESTAMP = 4;
    public static final int IDX_TYPE = 5;
    public static final int IDX_CONTENT = 6;
    public static final int IDX_STATE = 7;
    public static final int IDX_READ_STATE = 8;



    /**
     * There is no NOT NULL here, so a message can be stored before it has a server id.
     * MessageOperations.insert takes the plain-insert path when id is empty.
     */
    protected static String idNullOKColumn() {
    	return "id TEXT ";
    }

    /**
     * The table and its indices must exist before createV8Accessories attaches triggers to them.
     */
    static void onCreate(SQLiteDatabase db) {
    	createV6TableAndIndices(db);
    	createV8Accessories(db);
    }

    /**
     * Create the table and its indices
     *
     * @param db
     */
    public static void createV6TableAndIndices(SQLiteDatabase db) {
        // The chat and sender columns reference chat.id and user.id, both with CASCADE actions.
        // state and read_state are set up with PENDING and UNREAD.
        createTable(db, TABLE_NAME, true,
        		indexColumn(),
                idNullOKColumn(),
                chatIdFK("chat", "chat", "id", "CASCADE", "CASCADE"),
                userIdFK("sender", "user", "id", "CASCADE", "CASCADE"),
                timestampColumn(),
                contentTypeColumn(false/*null ok*/ ),
                contentColumn(),
                sendingStateColumn("state", ServerContentState.PENDING),
                readStateColumn("read_state", MessageReadState.UNREAD));

        // The id index backs the lookup by id that MessageOperations.insert runs whenever values
        // carry an id. The chat and sender indices serve the per-chat and per-sender subqueries in
        // the triggers.
        createIndex(db, TABLE_NAME + "_id", TABLE_NAME, true, "id");
        createIndex(db, TABLE_NAME + "_chat", TABLE_NAME, false, "chat");
        createIndex(db, TABLE_NAME + "_sender", TABLE_NAME, false, "sender");
    }

    /**
     * Rebuilds the table under the V6 definition: rows are copied to message2, the original is
     * dropped and recreated, and the rows are copied back. The triggers are dropped first, and
     * createV6TableAndIndices creates none, so the copy-back fires no chat updates. Triggers must
     * be created afterwards.
     */
    static void removeV5constraints(SQLiteDatabase db) {
        dropV5Accessories(db);
        execSQL(db, "create table " + TABLE_NAME + "2 as select * from " + TABLE_NAME + ";"); // backup
        execSQL(db, "drop table " + TABLE_NAME + ";");  // drop original
        createV6TableAndIndices(db); // restore
        // _id values are copied explicitly, so row URIs built earlier by ProviderUtils.byRow still
        // point at the same messages.
        execSQL(db, "INSERT INTO " + TABLE_NAME + " ("
                    + "_id,"
                    + "id,"
                    + "chat,"
                    + "sender,"
                    + "timestamp,"
                    + "type,"
                    + "content,"
                    + "state,"
                    + "read_state)"
                    + "  SELECT _id,"
                    + "id,"
                    + "chat,"
                    + "sender,"
                    + "timestamp,"
                    + "type,"
                    + "content,"
                    + "state,"
                    + "read_state"
                    + " FROM " + TABLE_NAME + "2;");
    }

    /**
     * V6 trigger set. The local user id is read once here and written into the SQL as a quoted
     * literal. The triggers keep comparing against that id until they are recreated.
     */
    public static void createV6Triggers(SQLiteDatabase db) {
    	String localUser = AccountProvider.info().userId();
        // INSERT OR IGNORE leaves an existing chat row untouched, so owner and name are fixed by
        // the first message seen for the chat. The name comes from the user whose id equals the
        // chat id and is NULL when there is no such user.
        String insertChat = "INSERT OR IGNORE INTO chat (id,owner,state,name,timestamp)"
        		+ " VALUES ("
        		+ "NEW.chat,"
        		+ "NEW.sender," // owner of the chat is the sender of its first message
        		+ ServerContentState.COMPLETE.ordinal() + ","
        		+ " (SELECT name FROM user WHERE user.id=NEW.chat),"
        		+ "NEW.timestamp)";

        // Adds the local user as a participant of the chat. OR IGNORE turns a constraint conflict
        // into a no-op instead of aborting the message insert.
        String insertParticipant = "INSERT OR IGNORE INTO " + ParticipantColumns.TABLE_NAME + " (user,chat)"
                    + " VALUES ('"
                    + localUser + "', NEW.chat)";

        // This statement is used only by the update trigger. The sender therefore becomes a
        // participant when a message row is rewritten, for example when MessageOperations.insert
        // updates an existing id.
        String insertSenderParticipant = "INSERT OR IGNORE INTO " + ParticipantColumns.TABLE_NAME + " (user,chat)"
                    + " VALUES ( NEW.sender, NEW.chat)";

        // Copies the new message into the chat summary and recounts unread_count from message rows
        // that are UNREAD, not REMOVED and not sent by the local user. The last condition skips
        // REMOVED messages, so a removal never becomes the chat's last message.
        String updateChat = "UPDATE chat"
                    + " SET "
                    + "msg_id=NEW.id,"
                    + "msg_time=NEW.timestamp,"
                    + "type=NEW.type,"
                    + "msg_content=NEW.content,"
                    + "last_msg_send_state=NEW.state,"
                    + "is_deleted=0,"
                    + "last_msg_read_state=NEW.read_state,"
                    + "msg_sender_name= "
                        + "(SELECT name FROM user WHERE user.id=NEW.sender),"
                    + "sender=NEW.sender,"
                    + "unread_count= "
                        + "(SELECT COUNT(*)"
                        + " FROM message,chat"
                        + " WHERE chat.id=NEW.chat"
                            + " AND read_state=" + MessageReadState.UNREAD.ordinal()
                            + " AND message.type<>" + MessageType.REMOVED.ordinal()
                          + " AND message.sender<>'" + localUser + "')"
                    + " WHERE chat.id=NEW.chat"
                        + " AND NEW.type<>" + MessageType.REMOVED.ordinal();

        // Runs only for REMOVED rows, the exact complement of updateChat's condition, so each
        // update applies one of the two. msg_content becomes the content of the newest non-removed
        // message by timestamp, or a single space when there is none or its content is NULL. For
        // example, with A at t=1 and B at t=2, updating B to REMOVED leaves A's content, and
        // removing A as well leaves ' '.
        String updateChatContent = "UPDATE chat"
                + " SET "
                + "msg_content= "
                    + "(SELECT"
                    + " (CASE WHEN (SELECT content FROM message WHERE chat=NEW.chat AND type<>" + MessageType.REMOVED.ordinal() + " ORDER  BY timestamp DESC LIMIT 1) ISNULL"
                    	+ " THEN ' '"
                    	+ "ELSE (SELECT content FROM message WHERE chat=NEW.chat AND type<>" + MessageType.REMOVED.ordinal() + " ORDER  BY timestamp DESC LIMIT 1)"
                    	+ " END)), "
                + "last_msg_send_state=" + ServerContentState.COMPLETE.ordinal() + ","
                + "last_msg_read_state=" + MessageReadState.READ.ordinal() + ","
                + "unread_count= "
	                + "(SELECT COUNT(*)"
	                    + " FROM message,chat"
	                    + " WHERE chat.id=NEW.chat"
	                        + " AND read_state=" + MessageReadState.UNREAD.ordinal()
	                        + " AND message.type<>" + MessageType.REMOVED.ordinal()
	                      + " AND message.sender<>'" + localUser + "')"
                + " WHERE chat.id=NEW.chat"
                    + " AND NEW.type=" + MessageType.REMOVED.ordinal();

        // This statement and updateChatContentOnly use opposite comparisons (<> and =) on the chat's
        // msg_id. If msg_id is NULL, neither statement changes the chat.
        String updateUnreadChatCount = "UPDATE chat"
                    + " SET "
                    + "unread_count= "
                        + "(SELECT COUNT(*)"
                        + " FROM message,chat"
                        + " WHERE chat.id=OLD.chat"
                            + " AND read_state=" + MessageReadState.UNREAD.ordinal()
                            + " AND message.type<>" + MessageType.REMOVED.ordinal()
                          + " AND message.sender<>'" + localUser + "')"
                    + " WHERE chat.id=OLD.chat"
                + " AND chat.msg_id<>OLD.id";

        // Applies the same newest-non-removed rule as updateChatContent, but only when the deleted
        // row was the chat's recorded last message. It also forces COMPLETE and READ.
        String updateChatContentOnly = "UPDATE chat"
        	    + " SET "
                + "msg_content= "
                    + "(SELECT"
                    + " (CASE WHEN (SELECT content FROM message WHERE chat=OLD.chat AND type<>" + MessageType.REMOVED.ordinal() + " ORDER  BY timestamp DESC LIMIT 1) ISNULL"
                    	+ " THEN ' '"
                    	+ "ELSE (SELECT content FROM message WHERE chat=OLD.chat AND type<>" + MessageType.REMOVED.ordinal() + " ORDER  BY timestamp DESC LIMIT 1)"
                    	+ " END)), "
                + "last_msg_send_state=" + ServerContentState.COMPLETE.ordinal() + ","
                + "last_msg_read_state=" + MessageReadState.READ.ordinal() + ","
                + "unread_count= "
                + "(SELECT COUNT(*)"
                    + " FROM message,chat"
                    + " WHERE chat.id=OLD.chat"
                        + " AND read_state=" + MessageReadState.UNREAD.ordinal()
                        + " AND message.type<>" + MessageType.REMOVED.ordinal()
                      + " AND message.sender<>'" + localUser + "')"
                + " WHERE chat.id=OLD.chat"
                + " AND chat.msg_id=OLD.id";

        // messages from senders unknown to the user table are marked as read
        String after_insert_trigger =
            "UPDATE message"
                + " SET read_state=" + MessageReadState.READ.ordinal()
                + " WHERE read_state<>" + MessageReadState.READ.ordinal()
                + " AND (SELECT id FROM user WHERE user.id=sender) "
                    + "IS NULL";

        // after_insert_trigger runs first and touches every message row whose sender is missing
        // from user, not only the new one. insertChat must run before updateChat, which can only
        // update a chat row that already exists.
        createTrigger(db, INSERT_TRIGGER,
                TABLE_NAME, "AFTER INSERT", true,
                after_insert_trigger, insertChat, insertParticipant, updateChat);
        // The update trigger has no insertChat, so updating a message whose chat row is missing
        // changes no chat.
        createTrigger(db, UPDATE_TRIGGER,
                TABLE_NAME, "AFTER UPDATE", true,
                insertSenderParticipant, updateChatContent, updateChat);
        // Deletes only recount and refresh the summary, so a chat whose messages are all deleted
        // keeps its row.
        createTrigger(db, DELETE_TRIGGER,
                TABLE_NAME, "AFTER DELETE", true,
                updateUnreadChatCount , updateChatContentOnly);
    }

    /**
     * V2 trigger set, which bakes in the local user id as a literal just like V6. It has no
     * REMOVED handling, so every insert or update overwrites the chat summary with that message,
     * and deletes only recount unread messages.
     */
    public static void createV2Triggers(SQLiteDatabase db) {
    	String localUser = AccountProvider.info().userId();

    	String insertChat = "INSERT OR IGNORE INTO chat (id,owner,state,name,timestamp)"
    		+ " VALUES ("
    		+ "NEW.chat,"
    		+ "NEW.sender," // owner of the chat is the sender of its first message
    		+ ServerContentState.COMPLETE.ordinal() + ","
    		+ " (SELECT name FROM user WHERE user.id=NEW.chat),"
    		+ "NEW.timestamp)";

    	String insertParticipant = "INSERT OR IGNORE INTO " + ParticipantColumns.TABLE_NAME + " (user,chat)"
        + " VALUES ('"
        + localUser + "', NEW.chat)";

    	String insertSenderParticipant = "INSERT OR IGNORE INTO " + ParticipantColumns.TABLE_NAME + " (user,chat)"
        + " VALUES ( NEW.sender, NEW.chat)";

    	String updateChat = "UPDATE chat"
    		+ " SET "
    		+ "msg_id=NEW.id,"
            + "msg_time=NEW.timestamp,"
            + "type=NEW.type,"
            + "msg_content=NEW.content,"
            + "last_msg_send_state=NEW.state,"
            + "is_deleted=0,"
            + "last_msg_read_state=NEW.read_state,"
            + "msg_sender_name= "
            	+ "(SELECT name FROM user WHERE user.id=NEW.sender),"
            + "sender=NEW.sender,"
            + "unread_count= "
            	+ "(SELECT COUNT(*)"
            	+ " FROM message,chat"
            	+ " WHERE chat.id=NEW.chat"
            		+ " AND read_state=" + MessageReadState.UNREAD.ordinal()
            	  + " AND message.sender<>'" + localUser + "')"
            + " WHERE chat.id=NEW.chat";

        // messages from senders unknown to the user table are marked as read
        String after_insert_trigger =
			"UPDATE message"
				+ " SET read_state=" + MessageReadState.READ.ordinal()
				+ " WHERE read_state<>" + MessageReadState.READ.ordinal()
				+ " AND (SELECT id FROM user WHERE user.id=sender) "
					+ "IS NULL";

        createTrigger(db, INSERT_TRIGGER,
                TABLE_NAME, "AFTER INSERT", true,
                after_insert_trigger, insertChat, insertParticipant, updateChat);
        createTrigger(db, UPDATE_TRIGGER,
        		TABLE_NAME, "AFTER UPDATE", true,
                insertSenderParticipant, updateChat);
        // Counts only message rows of OLD.chat, with no join, and leaves the last-message fields
        // as they were after a delete.
        String updateUnreadCountOnDelete = "UPDATE chat"
            + " SET "
            + "unread_count= "
            	+ "(SELECT COUNT(*)"
            	+ " FROM message"
            	+ " WHERE message.chat=OLD.chat"
            		+ " AND read_state=" + MessageReadState.UNREAD.ordinal()
            	  + " AND message.sender<>'" + localUser + "')"
            + " WHERE chat.id=OLD.chat";

        createTrigger(db, DELETE_TRIGGER,
        		TABLE_NAME, "AFTER DELETE", true,
                updateUnreadCountOnDelete);
    }

 	/**
 	 * Drops by the shared trigger names, so it removes whichever trigger set is installed, whether
 	 * V2, V6 or V8.
 	 */
 	static void dropV5Accessories(SQLiteDatabase db) {
 	   	dropTrigger(db, INSERT_TRIGGER);
        dropTrigger(db, UPDATE_TRIGGER);
        dropTrigger(db, DELETE_TRIGGER);
    }

 	/**
 	 * Current trigger set, installed by onCreate. It uses the same statements as V6, but the local
 	 * user comes from a subquery on the account table that is evaluated each time a trigger fires.
 	 * The triggers therefore need no rebuild when that row changes. With no account row the
 	 * subquery yields NULL, the sender comparison is never true, and the counts come out 0.
 	 */
 	static void createV8Accessories(SQLiteDatabase db) {
 		// sub-query yielding the local user from the account table
    	String localUser = String.format(Locale.ENGLISH, "(SELECT %s FROM %s)",
    			"user", "account");

        String insertChat = "INSERT OR IGNORE INTO chat (id,owner,state,name,timestamp)"
        		+ " VALUES ("
        		+ "NEW.chat,"
        		+ "NEW.sender," // owner of the chat is the sender of its first message
        		+ ServerContentState.COMPLETE.ordinal() + ","
        		+ " (SELECT name FROM user WHERE user.id=NEW.chat),"
        		+ "NEW.timestamp)";

        // localUser is a subquery here, not a literal, so it is not quoted.
        String insertParticipant = "INSERT OR IGNORE INTO " + ParticipantColumns.TABLE_NAME + " (user,chat)"
                    + " VALUES ("
                    + localUser + ", NEW.chat)";

        String insertSenderParticipant = "INSERT OR IGNORE INTO " + ParticipantColumns.TABLE_NAME + " (user,chat)"
                    + " VALUES ( NEW.sender, NEW.chat)";

        // message.chat=NEW.chat ties the count to this chat. Suppose two UNREAD messages from
        // others are in chat c and one more is in another chat. Then c's unread_count becomes 2.
        String updateChat = "UPDATE chat"
                    + " SET "
                    + "msg_id=NEW.id,"
                    + "msg_time=NEW.timestamp,"
                    + "type=NEW.type,"
                    + "msg_content=NEW.content,"
                    + "last_msg_send_state=NEW.state,"
                    + "is_deleted=0,"
                    + "last_msg_read_state=NEW.read_state,"
                    + "msg_sender_name= "
                        + "(SELECT name FROM user WHERE user.id=NEW.sender),"
                    + "sender=NEW.sender,"
                    + "unread_count= "
                        + "(SELECT COUNT(*)"
                        + " FROM message,chat"
                        + " WHERE chat.id=NEW.chat"
                            + " AND read_state=" + MessageReadState.UNREAD.ordinal()
                            + " AND message.type<>" + MessageType.REMOVED.ordinal()
                            + " AND message.chat=NEW.chat"
                          + " AND message.sender<>" + localUser + ")"
                    + " WHERE chat.id=NEW.chat"
                        + " AND NEW.type<>" + MessageType.REMOVED.ordinal();

        String updateChatContent = "UPDATE chat"
                + " SET "
                + "msg_content= "
                    + "(SELECT"
                    + " (CASE WHEN (SELECT content FROM message WHERE chat=NEW.chat AND type<>" + MessageType.REMOVED.ordinal() + " ORDER  BY timestamp DESC LIMIT 1) ISNULL"
                    	+ " THEN ' '"
                    	+ "ELSE (SELECT content FROM message WHERE chat=NEW.chat AND type<>" + MessageType.REMOVED.ordinal() + " ORDER  BY timestamp DESC LIMIT 1)"
                    	+ " END)), "
                + "last_msg_send_state=" + ServerContentState.COMPLETE.ordinal() + ","
                + "last_msg_read_state=" + MessageReadState.READ.ordinal() + ","
                + "unread_count= "
	                + "(SELECT COUNT(*)"
	                    + " FROM message,chat"
	                    + " WHERE chat.id=NEW.chat"
	                        + " AND read_state=" + MessageReadState.UNREAD.ordinal()
	                        + " AND message.type<>" + MessageType.REMOVED.ordinal()
	                        + " AND message.chat=NEW.chat"
	                      + " AND message.sender<>" + localUser + ")"
                + " WHERE chat.id=NEW.chat AND NEW.type=" + MessageType.REMOVED.ordinal() ;

        // Covers deleting any message other than the chat's last one. In that case only the count
        // can have changed.
        String updateUnreadChatCount = "UPDATE chat"
                    + " SET "
                    + "unread_count= "
                        + "(SELECT COUNT(*)"
                        + " FROM message,chat"
                        + " WHERE chat.id=OLD.chat"
                            + " AND read_state=" + MessageReadState.UNREAD.ordinal()
                            + " AND message.type<>" + MessageType.REMOVED.ordinal()
                            + " AND message.chat=OLD.chat"
                          + " AND message.sender<>" + localUser + ")"
                    + " WHERE chat.id=OLD.chat"
                    + " AND chat.msg_id<>OLD.id";


        String updateChatContentOnly = "UPDATE chat"
        	    + " SET "
                + "msg_content= "
                    + "(SELECT"
                    + " (CASE WHEN (SELECT content FROM message WHERE chat=OLD.chat AND type<>" + MessageType.REMOVED.ordinal() + " ORDER  BY timestamp DESC LIMIT 1) ISNULL"
                    	+ " THEN ' '"
                    	+ "ELSE (SELECT content FROM message WHERE chat=OLD.chat AND type<>" + MessageType.REMOVED.ordinal() + " ORDER  BY timestamp DESC LIMIT 1)"
                    	+ " END)), "
                + "last_msg_send_state=" + ServerContentState.COMPLETE.ordinal() + ","
                + "last_msg_read_state=" + MessageReadState.READ.ordinal() + ","
                + "unread_count= "
                + "(SELECT COUNT(*)"
                    + " FROM message,chat"
                    + " WHERE chat.id=OLD.chat"
                        + " AND read_state=" + MessageReadState.UNREAD.ordinal()
                        + " AND message.type<>" + MessageType.REMOVED.ordinal()
                        + " AND message.chat=OLD.chat"
                      + " AND message.sender<>" + localUser + ")"
                + " WHERE chat.id=OLD.chat"
                + " AND chat.msg_id=OLD.id";


        // messages from senders unknown to the user table are marked as read
        String after_insert_trigger =
            "UPDATE message"
                + " SET read_state=" + MessageReadState.READ.ordinal()
                + " WHERE read_state<>" + MessageReadState.READ.ordinal()
                + " AND (SELECT id FROM user WHERE user.id=sender) "
                    + "IS NULL";

        // The statement order matches V6: the chat row is created before updateChat needs it.
        createTrigger(db, INSERT_TRIGGER,
                TABLE_NAME, "AFTER INSERT", true,
                after_insert_trigger, insertChat, insertParticipant, updateChat);
        createTrigger(db, UPDATE_TRIGGER,
                TABLE_NAME, "AFTER UPDATE", true,
                insertSenderParticipant, updateChatContent, updateChat);
        createTrigger(db, DELETE_TRIGGER,
                TABLE_NAME, "AFTER DELETE", true,
                updateUnreadChatCount , updateChatContentOnly);
    }


    /**
     * Shared by every trigger set and by dropV5Accessories. Renaming one would leave triggers
     * under the old name in place on databases that already have them.
     */
    public static final String INSERT_TRIGGER = "message_insert_trigger";
    public static final String UPDATE_TRIGGER = "message_update_trigger";
    public static final String DELETE_TRIGGER = "message_delete_trigger";
}
