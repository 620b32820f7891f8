/*
 * Creates a group conversation on the server and mirrors it into the local provider. createRequest
 * posts the member ids as a bare JSON array. On success the returned conversation is stored as one
 * chat row plus one participant row per member in a single batch, a naming service is started, and
 * the conversation id becomes the result. On failure, user ids the server lists under d.uids are
 * removed locally through Unfriender.
 */
package com.jaldelor.hookt.serverapi;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.provider.BaseServerContentColumns;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.ParticipantColumns;
import com.jaldelor.hookt.provider.ProviderUtils;
import com.jaldelor.hookt.serverapi.objects.Conversation;
import com.jaldelor.hookt.syncadapter.Unfriender;
import com.jaldelor.hookt.util.ChatNamer;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobCreateConversation extends BaseServerApiJob {
	/**
	 * Member ids in the order given; varargs, so the array may be empty and the posted array then
	 * is too.
	 */
	final String[] mUsers;

	public JobCreateConversation(final IServerAPICallback cb,
			final ServerAPI serverApi,
			final String... users) {
		super(cb, serverApi);
		this.mUsers = users;
	}

	@Override
	protected HttpUriRequest createRequest() {
		final JSONArray users = new JSONArray();
		for (final String user : this.mUsers) {
			users.put(user);
		}
		
		final URI uri = ServerAPIConfig.getServerUrl("conversation", null);
		return HttpRequestFactory.withPayload(APIConstants.Method.POST, uri, users);
	}

	@Override
	protected Object processSuccessObject(Object result)
			throws APIResultProcessException {
		
		// A successful response body is taken to be a JSON object; any other type throws
		// ClassCastException here.
		final JSONObject conversationJson = (JSONObject)result;
		
		final Context context = getContext();
		final Conversation conversation = Conversation.fromJSON(conversationJson);
		if (conversation == null) {
			// A parse failure becomes a local error with no result object, and no rows are
			// written.
			throw new APIResultProcessException(new Error("Bad Data", "Cannot parse conversation json", APIConstants.ERROR_CODE.LOCAL_PARSE_FAILED), null);
		}
		
		final ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
		// The chat starts with a placeholder group name from resources, an unread count of zero
		// and the local clock as its timestamp.
		list.add(ContentProviderOperation.newInsert(ChatColumns.CONTENT_URI)
				.withValue("id", conversation.id)
				.withValue("name", getContext().getString(R.string.fallback_group_chat_name))
				.withValue("is_server_generated", 1)
				.withValue("owner", conversation.owner)
				.withValue("timestamp", System.currentTimeMillis())
				.withValue("unread_count", 0)
				// mark this complete as it is fully defined
				.withValue("state", BaseServerContentColumns.ServerContentState.COMPLETE.ordinal())
				.build());
		
		// create new participant records for this chat
		for (final String participant : conversation.participants) {
			list.add(ContentProviderOperation.newInsert(ParticipantColumns.CONTENT_URI)
					.withValue("chat", conversation.id)
					.withValue("user", participant)
					.build());
		}
		
		// commit to db
		final ContentResolver resolver = context.getContentResolver();
		ProviderUtils.applyBatch(resolver, list);
		
		// fire off the service that will attempt to name this convo
		final Intent i = new Intent(context, ChatNamer.class);
		i.putExtra("cid", conversation.id);
		// Naming starts only after the rows are committed; the service gets just the chat id,
		// under "cid".
		context.startService(i);
		
		return conversation.id;
	}

	@Override
	protected Object processFailureObject(Object result, Error error) {
		// Only a JSON object whose "d" field is itself an object can carry uids; every other shape
		// leaves local data untouched.
		if (result == null) return null;
		if (! (result instanceof JSONObject)) return null;
		final JSONObject json = (JSONObject)result;
        final JSONObject d = json.optJSONObject("d");
        // `d` may be a string in the event of non-contact error
        if (d == null) return null;
	    final JSONArray uids = d.optJSONArray("uids");
	    final ContentResolver resolver = getContext().getContentResolver();
        if (uids != null) {
        	final int length = uids.length();
            final String[] deletions = new String[length];
            for (int i = 0; i < length; ++i) {
            	try {
            		deletions[i] = uids.getString(i);
            	} catch(final JSONException e) {
            		// skip entries that aren't strings
            	}
            }
            Unfriender.deleteByIds(resolver, deletions);
        }
		// Failure handling only cleans up and returns null as the result in every case.
		return null;
	}
}
