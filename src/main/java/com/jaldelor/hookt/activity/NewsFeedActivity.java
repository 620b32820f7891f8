package com.jaldelor.hookt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktWallPostReactorActivity;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.preferences.screens.HooktPreferences;

/**
 * Home: the news feed (a WallFragment without a user, see activity_news_feed), with the way to
 * the chats, the friends, the own profile and the settings.
 */
public final class NewsFeedActivity extends BaseHooktWallPostReactorActivity {

	private static final int MENU_CHATS = Menu.FIRST;
	private static final int MENU_FRIENDS = Menu.FIRST + 1;
	private static final int MENU_MY_PROFILE = Menu.FIRST + 2;
	private static final int MENU_SETTINGS = Menu.FIRST + 3;

	public NewsFeedActivity() {
		super(R.layout.activity_news_feed);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a usable account, e.g. after AccountProvider found the API key invalid and sent
		// us here, Start registers or recovers it. Signing out first makes Start wait for the
		// first poll of the account it ends up with.
		if (!AccountProvider.isRegistered()) {
			HooktApplication.signedOut();
			startActivity(new Intent(this, Start.class));
			finish();
			return;
		}

		// home has nowhere to go up to
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, MENU_CHATS, 0, R.string.messages_)
				.setIcon(R.drawable.ic_action_chat)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, MENU_FRIENDS, 1, R.string.friends)
				.setIcon(R.drawable.ic_action_friends)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, MENU_MY_PROFILE, 2, R.string.my_profile_)
				.setIcon(R.drawable.ic_action_profile)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_SETTINGS, 3, R.string.settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final Class<?> screen;
		switch (item.getItemId()) {
		case MENU_CHATS:
			screen = ChatListActivity.class;
			break;
		case MENU_FRIENDS:
			screen = FriendsActivity.class;
			break;
		case MENU_MY_PROFILE:
			screen = MyProfileActivity.class;
			break;
		case MENU_SETTINGS:
			screen = HooktPreferences.class;
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		startActivity(new Intent(this, screen));
		return true;
	}
}
