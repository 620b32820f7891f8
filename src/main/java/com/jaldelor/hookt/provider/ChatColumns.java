/*
 * Defines the chat table schema, its column names and the chat_view join used for reads. onCreate
 * and the version 5 upgrade both build the table, its indices and the view through
 * createV6TableAndIndices, so a new database and an upgraded one end with the same layout. Readers
 * query chat_view with PROJECTION and read columns by the IDX constants, which are positions in
 * that array, while writes go to the chat table itself.
 */
package com.jaldelor.hookt.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;

import java.util.Locale;

public final class ChatColumns extends BaseServerContentColumns {
	public static final String TABLE_NAME = "chat";
	public static final String VIEW_NAME = "chat_view";
	
	/**
	 * Base content URI with the table name appended; chat operations build the row URIs they
	 * return from it.
	 */
	public static final Uri CONTENT_URI = Uri.withAppendedPath(HooktContentProvider.BASE_CONTENT_URI, TABLE_NAME);
	
	// the last 3 can be null
	public static final String MSG_ID = "msg_id";
	public static final String MSG_CONTENT = "msg_content";
	public static final String MSG_SENDER_NAME = "msg_sender_name";
	
	public static final String MSG_TIME = "msg_time";
	
	/**
	 * Starts at zero for a new row, through the intNotNull default in createV6TableAndIndices.
	 */
	public static final String UNREAD_COUNT = "unread_count";	
	
	public static final String LOOKUP_KEY = "lookup_key";
	public static final String IS_DELETED = "is_deleted";
	public static final String IS_SERVER_GENERATED = "is_server_generated";
	public static final String OWNER = "owner"; // owner of current record
	
	public static final String LAST_MSG_SEND_STATE = "last_msg_send_state";
	
	public static final String LAST_MSG_READ_STATE = "last_msg_read_state";
	
	/**
	 * Column order here fixes the IDX constants below. sender, photo and LOOKUP_KEY are resolved
	 * through chat_view, with photo and lookup key coming from the joined user row, so this
	 * projection has to be used against the view and not the table. IS_DELETED is in the view but
	 * not listed here.
	 */
	public static final String[] PROJECTION = {
		_ID, ID, NAME, MSG_TIME, STATE, TYPE,  MSG_CONTENT, MSG_SENDER_NAME,
		"sender", "photo", LOOKUP_KEY, UNREAD_COUNT, LAST_MSG_SEND_STATE, LAST_MSG_READ_STATE, IS_SERVER_GENERATED, OWNER, TIMESTAMP
	};
	
	static void onCreate(final SQLiteDatabase db) {
		createV6TableAndIndices(db);
	}
	
	/**
	 * Rebuilds the table without the version 5 constraints. Rows are copied to chat2, the old
	 * table is dropped, and the v6 table, indices and view are recreated. The rows are then copied
	 * back with an explicit column list, so column order in chat2 does not matter.
	 */
	static void removeV5constraints(final SQLiteDatabase db) {
		// to remove constraints from version 5
		execSQL(db, "create table chat2 as select * from chat");
		execSQL(db, String.format(Locale.ENGLISH, "drop table '%s'", TABLE_NAME));
		execSQL(db, "drop view chat_view;chat");
		
		createV6TableAndIndices(db);
		
		// lookup_key is not copied because it is not a chat table column; it only appears in the
		// view through the user join.
		execSQL(db, "INSERT INTO chat (_id,id,name,state,is_deleted,is_server_generated,owner,msg_id,msg_time,type,msg_content,msg_sender_name,sender,unread_count,last_msg_send_state,last_msg_read_state,timestamp) " +
				" SELECT _id,id,name,state,is_deleted,is_server_generated,owner,msg_id,msg_time,type,msg_content,msg_sender_name,sender,unread_count,last_msg_send_state,last_msg_read_state,timestamp FROM chat2;");
	}
	
	public static void createV6TableAndIndices(final SQLiteDatabase db) {
		// Builds the table from _id and id columns (indexColumn, idColumn) and state columns that
		// default to PENDING and UNREAD. It adds foreign keys from msg_id to the message table and
		// from sender to the user table.
		createTable(db, TABLE_NAME, true,
				indexColumn(), idColumn(), // ID, ID_INDEX
				textNullOkColumn(NAME, false), // can be null
				sendingStateColumn(STATE, ServerContentState.PENDING),
				booleanColumn(IS_DELETED, true),
				booleanColumn(IS_SERVER_GENERATED, false),
				textNotNull(OWNER, true), 
				msgIdFK( MSG_ID, MessageColumns.TABLE_NAME, MessageColumns.ID, "RESTRICT", "CASCADE" ),
            	timestampColumn(MSG_TIME, true),
				contentTypeColumn(true),
				textNullOkColumn(MSG_CONTENT, false),
				textNullOkColumn(MSG_SENDER_NAME, false),
				userIdFK("sender", UserColumns.TABLE_NAME, UserColumns.ID, "RESTRICT", "CASCADE"),
				intNotNull(UNREAD_COUNT, 0),
				sendingStateColumn(LAST_MSG_SEND_STATE, ServerContentState.PENDING),
				readStateColumn(LAST_MSG_READ_STATE, AbstractHooktChatMessage.MessageReadState.UNREAD),
				timestampColumn()
        );
		// Lookups by chat id and by last message id each get their own index, and sender and owner
		// get non-flagged ones below.
		createIndex(db, "chat_id", TABLE_NAME, true, ID);
		createIndex(db, "chat_msg_id", TABLE_NAME, true, MSG_ID);
		
		createIndex(db, "chat_sender", TABLE_NAME, false, "sender");
		createIndex(db, "chat_owner", TABLE_NAME, false, OWNER);
		
		// the user row is joined on the chat id
		createView(db, VIEW_NAME, "SELECT " + 
					 /*chat*/   TABLE_NAME + "." + _ID + " AS " + _ID + ", " 
					    		+ TABLE_NAME + "." + ID + " AS " + ID + ", "
					    		+ TABLE_NAME + "." + NAME + " AS " + NAME + ","
					    		+ TABLE_NAME + "." + MSG_TIME + " AS " + MSG_TIME + ","
					    		+ TABLE_NAME + "." + STATE + " AS " + STATE + ","
					    		+ TABLE_NAME + "." + TYPE + " AS " + TYPE + ","
					    		+ TABLE_NAME + "." + MSG_CONTENT + " AS " + MSG_CONTENT + ","
					    		+ TABLE_NAME + "." + MSG_SENDER_NAME + " AS " + MSG_SENDER_NAME + ","
					    		+ TABLE_NAME + ".sender AS sender,"
					    		+ TABLE_NAME + "." + UNREAD_COUNT + " AS " + UNREAD_COUNT + ","
					    		+ TABLE_NAME + "." + LAST_MSG_SEND_STATE + " AS " + LAST_MSG_SEND_STATE + ", "
					    		+ TABLE_NAME + "." + LAST_MSG_READ_STATE + " AS " + LAST_MSG_READ_STATE + ","
					    		+ TABLE_NAME + "." + IS_SERVER_GENERATED + " AS " + IS_SERVER_GENERATED + ", "
					    		+ TABLE_NAME + "." + OWNER + " AS " + OWNER + ","
					    		+ TABLE_NAME + "." + IS_DELETED + " AS " + IS_DELETED + ","
					    		+ TABLE_NAME + "." + TIMESTAMP + " AS " + TIMESTAMP + ","
					    	 /*user*/
					    		+ UserColumns.PHOTO + ", " + UserColumns.LOOKUP_KEY
				+ " FROM " + TABLE_NAME
				+ " LEFT OUTER JOIN " + UserColumns.TABLE_NAME + " ON " + TABLE_NAME + "." + ID + "=" + UserColumns.TABLE_NAME + "." + UserColumns.ID);		
	}
	
	/**
	 * Positions within PROJECTION, so change both together: IDX_SENDER is 8 because "sender" is
	 * the ninth entry, and IDX_CREATED reads TIMESTAMP at position 16.
	 */
	public static final int IDX_ROW = 0;					// UNIQUE
	public static final int IDX_ID = 1;						// UNIQUE
	public static final int IDX_NAME = 2;
	public static final int IDX_MSG_TIME = 3;
	public static final int IDX_STATE = 4;

	public static final int IDX_TYPE = 5;
	public static final int IDX_MSG_CONTENT = 6;
	public static final int IDX_MSG_SENDER_NAME = 7;
	public static final int IDX_SENDER = 8;
	public static final int IDX_PHOTO = 9;
	public static final int IDX_LOOKUP_KEY = 10;
	public static final int IDX_UNREAD_COUNT = 11;
	public static final int IDX_MSG_SEND_STATE = 12;
	public static final int IDX_MSG_READ_STATE = 13;
	public static final int IDX_IS_SERVER_GENERATED = 14;
	public static final int IDX_OWNER = 15;
	public static final int IDX_CREATED = 16;

}
