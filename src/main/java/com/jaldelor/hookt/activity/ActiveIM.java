package com.jaldelor.hookt.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.jaldelor.hookt.ActiveIMSimpleAdapter;
import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper.MessageType;
import com.jaldelor.hookt.datahelper.IMSessionsDataHelper;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.util.EmoteManager;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * HomeTab's chats tab: one row per stored conversation with its newest message and its unread
 * count, newest first. Tapping a row opens the conversation. A "sessionId" or "contactId" extra,
 * put in by HomeTab from a notification, opens that conversation when the screen is created.
 */
public class ActiveIM extends BaseListActivity {

	/** Emote size in dips, as in Conversation. */
	private static final int EMOTICON_SIZE = 15;

	private final ArrayList<HashMap<String, String>> mRows = new ArrayList<HashMap<String, String>>();
	private ActiveIMSimpleAdapter mAdapter = null;
	private EmoteManager mEmoteManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activeim_screen);

		mEmoteManager = EmoteManager.getInstance(this, EMOTICON_SIZE);
		mAdapter = new ActiveIMSimpleAdapter(this, mRows, R.layout.activeim_list_item, mEmoteManager, StorageManager.getInstance(this));
		mAdapter.invalidateActiveIMUserPhoto();
		setListAdapter(mAdapter);

		// Only on the first creation, so a recreated screen does not open the conversation again.
		Bundle extras = getIntent().getExtras();
		if (savedInstanceState == null && extras != null && (extras.containsKey("sessionId") || extras.containsKey("contactId"))) {
			AppHelper.handleStartConversationResult(this, getIntent());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadConversations();
	}

	@Override
	public void initHeader() {
		super.initHeader();
		mBaseActivityHelper.setHeaderTitleImage(R.drawable.header_logo);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("sessionId", mRows.get(position).get("sessionId"));
		AppHelper.handleStartConversationResult(this, intent);
	}

	/**
	 * A received message (MSG_RECEIVE_INSTANTMESSAGE) reloads the rows; every other message is
	 * left to the common handler.
	 */
	@Override
	public boolean handleIncomingMessage(airGMessage message, Bundle data) {
		if (message.getType() == GlobalMessage.MSG_RECEIVE_INSTANTMESSAGE) {
			if (message.isSuccess()) {
				loadConversations();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onDataSyncDoneMessage(Bundle messageData) {
		loadConversations();
	}

	/**
	 * Rebuilds the rows from the stored conversations and their messages.
	 */
	private void loadConversations() {
		final IMMessagesDataHelper messages = IMMessagesDataHelper.getInstance(this);
		final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		final IdentityHashMap<HashMap<String, String>, Long> postTimes = new IdentityHashMap<HashMap<String, String>, Long>();

		Cursor sessions = IMSessionsDataHelper.getInstance(this).getAllConversations();
		if (sessions != null) {
			while (sessions.moveToNext()) {
				String sessionId = airGCursor.getStringFromCursor(sessions, IMSessionsDataHelper.SESSION_COLUMN_SESSION_ID);
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("sessionId", sessionId);
				row.put("sessionName", AppHelper.getIMSessionName(this, sessionId));
				int unread = messages.getUnreadMessagesNum(sessionId, 0);
				if (unread > 0) {
					row.put("unread", String.valueOf(unread));
				}
				postTimes.put(row, putLastMessage(row, messages.getLastMsgForSession(sessionId)));
				rows.add(row);
			}
			airGCursor.CloseCursor(sessions);
		}

		Collections.sort(rows, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
				return postTimes.get(rhs).compareTo(postTimes.get(lhs));
			}
		});

		mRows.clear();
		mRows.addAll(rows);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Puts the newest shown message of the cursor (newest first) into the row: its text, or for
	 * other kinds a line naming the sender, its type, its date, and its sender's id and photo (a
	 * null sender id is the user). System, presence and other kinds of rows are skipped. Returns
	 * the post time, 0 when no message is shown. Closes the cursor.
	 */
	private long putLastMessage(HashMap<String, String> row, Cursor cursor) {
		long postTime = 0;
		if (cursor == null) {
			return postTime;
		}
		while (cursor.moveToNext()) {
			MessageType type;
			try {
				type = MessageType.valueOf(airGCursor.getStringFromCursor(cursor, IMMessagesDataHelper.MESSAGE_COLUMN_TYPE));
			} catch (Exception e) {
				continue;
			}
			int sharedResId;
			switch (type) {
			case TEXT:
			case UNSUPPORTED:
				sharedResId = -1;
				break;
			case IMAGE:
				sharedResId = R.string.x_shared_photo;
				break;
			case CONTACT:
				sharedResId = R.string.x_shared_contact;
				break;
			case LOCATION:
				sharedResId = R.string.x_shared_location;
				break;
			case STICKER:
				sharedResId = R.string.x_sent_sticker;
				break;
			default:
				continue;
			}

			JSONObject content;
			try {
				content = new JSONObject(airGCursor.getStringFromCursor(cursor, IMMessagesDataHelper.MESSAGE_COLUMN_CONTENT));
			} catch (Exception e) {
				airGLogger.w(e.toString());
				content = new JSONObject();
			}

			String senderId = airGCursor.getStringFromCursor(cursor, IMMessagesDataHelper.MESSAGE_COLUMN_CONTACT_ID);
			String senderName;
			row.put("contactId", senderId);
			if (senderId == null) {
				senderName = SessionPreferences.getUserDisplayName(this);
			} else {
				ContactDataHelper contactDataHelper = ContactDataHelper.getInstance(this);
				Cursor contact = contactDataHelper.getContactById(senderId);
				senderName = null;
				if (contact != null && contact.moveToFirst()) {
					senderName = contactDataHelper.getDerivedName(contact);
					row.put("localPhotoUri", airGCursor.getStringFromCursor(contact, ContactDataHelper.CONTACT_COLUMN_LOCAL_PHOTO_URI));
				}
				airGCursor.CloseCursor(contact);
			}
			if (!airGString.isDefined(senderName)) {
				senderName = getString(android.R.string.unknownName);
			}

			if (type == MessageType.TEXT) {
				row.put("msg", mEmoteManager.encode(content.optString("msg")));
			} else if (type == MessageType.UNSUPPORTED) {
				row.put("msg", TextUtils.htmlEncode(content.optString("unsupportedMsg")));
			} else {
				row.put("msg", TextUtils.htmlEncode(getString(sharedResId, senderName)));
			}
			row.put("msgType", type.toString());

			try {
				postTime = Long.parseLong(airGCursor.getStringFromCursor(cursor, IMMessagesDataHelper.MESSAGE_COLUMN_POST_DATE));
				row.put("postDate", AppHelper.formatPostDate(this, postTime, null, null, true));
			} catch (NumberFormatException e) {
				airGLogger.w(e.toString());
			}
			break;
		}
		airGCursor.CloseCursor(cursor);
		return postTime;
	}
}
