/*
 * Starts a chat with one or more contacts off the UI thread, then opens it in ChatActivity and
 * closes the calling activity. A single participant is handled locally: the chat row and its two
 * participant rows are written to the content provider, and the chat id reaches onPostExecute.
 * Several participants go to the server instead. In that case doInBackground returns null, so
 * onPostExecute does nothing, and the id arrives later through onSuccess while mProgress is shown.
 * The HTTP request reported by onHttpRequestCreated is kept so cancel() can abort it.
 */
package com.jaldelor.hookt.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.ChatActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.provider.BaseServerContentColumns;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.ParticipantColumns;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.serverapi.IServerAPICallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.ui.Toaster;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Used to create a new chat asynchronously (cancellable)
 */
public class AsyncCreateChat extends AsyncTask<String, Void, String> 
	implements IServerAPICallback {
	private final Activity mHost;
	protected ProgressDialog mProgress;
	protected HttpUriRequest mChatRequest;
	private final String mMyId;
	/**
	 * Upper bound on the number of ids passed to execute; with a limit of 5, six ids throw
	 * IllegalArgumentException in doInBackground.
	 */
	private final int mMaxNumFriendsInChat;

	public AsyncCreateChat(Activity host, int maxNumFriendsInChat) {
		mHost = host;
		mMaxNumFriendsInChat = maxNumFriendsInChat;
		// Read once at construction and stored as the owner of a 1-on-1 chat.
		mMyId = AccountProvider.userId();
	}
	
	@Override
	protected final String doInBackground(final String... participants) {
		if ((participants == null) || (participants.length == 0)) {
			throw new IllegalArgumentException("No chat participants specified.");
		} else if (participants.length > mMaxNumFriendsInChat) {
			throw new IllegalArgumentException(participants.length + " chat participants are too many.");
		}
		
		if (participants.length == 1) {
			//start a 1-on-1
			return OneOnOne(participants[0]);
		} else {
			//start group chat
			return groupChat(participants);
		}
	}
	
	/**
	 * Creates chat w/ 2 participants
	 */
	private String OneOnOne(String participantId) {
		final ContentResolver cr = mHost.getContentResolver();
		final Contact contact = Contact.load(cr, participantId);
		
		// The chat id of a 1-on-1 chat equals the contact's ID, and the same value is stored below
		// as the second participant.
		final String chatId = contact.ID;
		
		final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		
		operations.add(ContentProviderOperation
				.newInsert(ChatColumns.CONTENT_URI)
				.withValue("id", chatId)
				.withValue("owner", mMyId)
				.withValue("name", contact.displayName)
				.withValue("timestamp", System.currentTimeMillis())
				.withValue("state", BaseServerContentColumns.ServerContentState.COMPLETE.ordinal())
				.build());
		
		operations.add(ContentProviderOperation
				.newInsert(ParticipantColumns.CONTENT_URI)
				.withValue("chat", chatId)
				.withValue("user", AccountProvider.userId())
				.build());
		
		operations.add(ContentProviderOperation
				.newInsert(ParticipantColumns.CONTENT_URI)
				.withValue("chat", chatId)
				.withValue("user", contact.ID)
				.build());
		
		// All three inserts go to the provider in one applyBatch call, made on the background
		// thread because doInBackground calls this method.
		ProviderUtils.applyBatch(cr, operations);
		
		return chatId;
	}
	
	private String groupChat(final String... participants) {
		final String starting = mHost.getString(R.string.starting_conversation); 
		
		// doInBackground runs off the UI thread, so the dialog has to be created through
		// runOnUiThread.
		mHost.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgress = ProgressDialog.show(mHost, null, starting, true);
			}});
		
		//Create the conversation
		ServerAPI.get().createConversation(this, participants);
		
		// A null result tells onPostExecute to do nothing; the server callback finishes the flow
		// instead.
		return null; //noop
	}

	@Override
	protected void onPostExecute(String chatId) {
		if (chatId == null) { 
			return; //NOOP
		}
		
		if (mProgress != null) {
			mProgress.dismiss();
		}
		
		onChatCreated(chatId);
	}

	@Override
	public void onSuccess(Object... extras) {
		mHost.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgress != null) {
					mProgress.dismiss();
				}
			}});
		
		// The server callback passes the new chat id as the first extra.
		final String chatId = (String) extras[0];		
		onChatCreated(chatId);
	}

	@Override
	public void onFailure(int status, int error, Object... extras) {
		mHost.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgress != null) {
					mProgress.dismiss();
				}
				
				onChatFailed(status, error);
			}});
	}

	@Override
	public void onHttpRequestCreated(HttpUriRequest req) {
		// Kept only so that cancel() can abort the request while it is running.
		mChatRequest = req;
	}

	@Override
	public void cancel() {
		if (mChatRequest != null) {
			mChatRequest.abort();
		}
	}

	protected void onChatCreated(String chatId) {
		final Intent svcIntent = new Intent(mHost, ChatActivity.class);
		svcIntent.putExtra("chat_id", chatId);
		svcIntent.putExtra("from_start_chat", true);
		mHost.startActivity(svcIntent);
		// Finishing the host keeps the starting screen from staying under the opened chat.
		mHost.finish();
	}

	protected void onChatFailed(int status, int error) {
		// status and error are ignored here; subclasses can override this protected method to use
		// them.
		Toaster.alert(mHost, R.string.could_not_start_chat);
	}
}
