package com.jaldelor.hookt.activity.base;

import android.os.Bundle;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.emotics.EmoticsDrawerFragment;
import com.jaldelor.hookt.emotics.ReactionListener;
import com.jaldelor.hookt.emotics.SendReactionCallback;
import com.jaldelor.hookt.emotics.WallPostReactionSender;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.serverapi.objects.wall.WallReaction;

import java.util.ArrayList;

/**
 * Base of the screens that show wall posts. A post's react button opens the reaction drawer; the
 * reaction picked there is sent to the server, and the result goes to every registered client.
 * The layout passed in needs a fun_drawer container.
 */
public abstract class BaseHooktWallPostReactorActivity extends BaseHooktFragmentActivity
		implements WallPostReactionSender, ReactionListener {

	private final int layoutId;
	private final ArrayList<WallPostReactionSender.Client> clients = new ArrayList<WallPostReactionSender.Client>();
	/** The reaction drawer; subclasses may close it, e.g. when the posts leave the screen. */
	protected EmoticsDrawerFragment mFunDrawer;

	/** The post the drawer was opened for, and its owner; null while no reaction is started. */
	private String reactingPostId;
	private String reactingPostOwner;

	protected BaseHooktWallPostReactorActivity(final int layoutId) {
		super();
		this.layoutId = layoutId;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		// reactions only, no emoticons
		mFunDrawer = EmoticsDrawerFragment.start(getSupportFragmentManager(), R.id.fun_drawer, false);
	}

	@Override
	public void registerClient(final WallPostReactionSender.Client client) {
		if (!clients.contains(client))
			clients.add(client);
	}

	@Override
	public void unregisterClient(final WallPostReactionSender.Client client) {
		clients.remove(client);
	}

	/**
	 * Called with the post's id and its owner.
	 */
	@Override
	public void startReaction(final String postId, final String owner) {
		reactingPostId = postId;
		reactingPostOwner = owner;
		mFunDrawer.open(getSupportFragmentManager());
	}

	@Override
	public void endReaction() {
		reactingPostId = null;
		reactingPostOwner = null;
		mFunDrawer.close(getSupportFragmentManager());
	}

	/**
	 * A reaction was picked in the drawer: send it for the post the drawer was opened for.
	 */
	@Override
	public void onStickerSelected(final String reaction) {
		final String postId = reactingPostId;
		final String owner = reactingPostOwner;
		endReaction();
		if (null == postId)
			return;

		final SendReactionCallback callback = new SendReactionCallback(this, new ClientsNotifier(), postId) {
			@Override
			protected void onFinish() {
				// the drawer was closed when the reaction was picked
			}
		};
		callback.show();
		ServerAPI.get().sendReaction(callback, postId, owner, reaction);
	}

	/**
	 * Hands a result to every client registered at that time.
	 */
	private final class ClientsNotifier implements WallPostReactionSender.Client {
		@Override
		public void reacted(final WallReaction reaction, final String postId) {
			for (final WallPostReactionSender.Client client : new ArrayList<WallPostReactionSender.Client>(clients))
				client.reacted(reaction, postId);
		}

		@Override
		public void reactFailed(final int errorCode, final int subErrorCode, final String postId) {
			for (final WallPostReactionSender.Client client : new ArrayList<WallPostReactionSender.Client>(clients))
				client.reactFailed(errorCode, subErrorCode, postId);
		}
	}
}
