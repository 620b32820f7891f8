/*
 * Hosts three tabbed child activities (recent chats, friends list, own profile) and routes
 * notifications and input to them. onCreate builds the tabs in HomeTab order, copying conversation
 * extras from a notification launch intent into the chats tab's intent. Later notifications arrive
 * through onNewIntent and either switch to the chats tab or are passed to the current tab's
 * activity. Key events and search requests go to the current child activity first, and the tab
 * helpers address each tab by its HomeTab ordinal.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGView;

public class HomeTabScreen extends BaseTabActivity {
	/**
	 * The ordinals must match the order in which initializeTabs adds the tabs (chats, friends,
	 * profile). setCurrentTab, setEnabled and showTab use the ordinal as the tab index.
	 */
	public enum HomeTab {
		ACTIVE_IM,
		FRIENDS_LIST,
		MY_PROFILE_SCREEN,
	}
	
	/**
	 * Selects the tab background: LEFT and RIGHT get the edge selectors, and INTERNAL falls to the
	 * default case.
	 */
	private static enum TabPosition {
		LEFT,
		RIGHT,
		INTERNAL,
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);
		initializeTabs();
	}

	private void initializeTabs() {
		removeTabStrip();
		
		/* Recent chats */
		Intent activeIMIntent = new Intent().setClass(this, ActiveIM.class);
		
		// This copies the notification's contactId or sessionId into the chats tab's intent, so
		// that activity receives them when it starts.
		if (AppHelper.needHandleNotification(this, this.getIntent())) {
			fillIntentWithConversationNotificationData(
					this.getIntent(), activeIMIntent);
		}
		
		// Each tab tag is the HomeTab name; the local activity manager keys tab activities by that
		// tag, which is how onTabChanged finds them.
		initializeTab(TabPosition.LEFT, R.drawable.selector_tab_icon_chat, 
				HomeTab.ACTIVE_IM.name(), activeIMIntent);
		
		/* Friends list */
		initializeTab(TabPosition.INTERNAL, R.drawable.selector_tab_icon_contacts, 
				HomeTab.FRIENDS_LIST.name(), 
				new Intent().setClass(this, FriendsList.class));
		
		/* My profile */
		initializeTab(TabPosition.RIGHT, R.drawable.selector_tab_icon_profile, 
				HomeTab.MY_PROFILE_SCREEN.name(), 
				new Intent().setClass(this, MyProfileScreen.class));

		// The friends tab is chosen only when the launch intent has "showFriendsTab" set to true;
		// otherwise the app opens on recent chats.
		if (this.getIntent().getBooleanExtra("showFriendsTab", false)) {
			setCurrentTab(HomeTab.FRIENDS_LIST);
		} else {
			setCurrentTab(HomeTab.ACTIVE_IM);
		}
		
		getTabHost().setOnTabChangedListener(
			new TabHost.OnTabChangeListener() {
				public void onTabChanged(String tabId) {
					// Refreshes the header of the newly shown child activity when it implements
					// IBaseActivity.
					Activity currentActivity = getLocalActivityManager()
							.getActivity(tabId);
					
					// update title area of any activity implementing IBaseActivity
			        if (currentActivity instanceof IBaseActivity) {
			            ((IBaseActivity)currentActivity).initHeader();
			        }
				}
			}
		);
	}
	
	private void initializeTab(TabPosition position, int iconId, String tabTag, Intent intent) {
		TabHost tabHost = getTabHost();
		LayoutInflater inflater = airGAndroidOS.getLayoutInflater(this);
		int bgId;
		
		switch (position) {
		case LEFT:
			bgId = R.drawable.selector_tab_left;
			break;
		case RIGHT:
			bgId = R.drawable.selector_tab_right;
			break;
		default:
			bgId = R.drawable.selector_tab;
			break;
		}

		View vTabSpec = inflater.inflate(R.layout.home_screen_tab, null);
		vTabSpec.setBackgroundResource(bgId);
		
		((ImageView)vTabSpec.findViewById(R.id.home_screen_tab_icon))
		   .setImageResource(iconId);
		
		tabHost.addTab(
				tabHost.newTabSpec(tabTag)
					.setIndicator(vTabSpec)
					.setContent(intent));
	} 

	@Override
	protected void onNewIntent(Intent intent) {
		airGLogger.v("Tab screen got new intent");
		// Stored so that later getIntent calls see this newest intent.
		this.setIntent(intent);
		
		if (AppHelper.needHandleNotification(this, intent)) {
			// Bundle.getInt returns 0 when the key is absent, so a missing type maps to the first
			// enum constant.
			int notificationTypeIndex = intent.getExtras().getInt(
				"imNotificationType");
			
			// The extra is an ordinal into IMNotificationType.values(); an index outside that
			// range throws ArrayIndexOutOfBoundsException.
			airGConstant.IMNotificationType notificationType = airGConstant.IMNotificationType.values()[notificationTypeIndex];

			if (notificationType.equals(airGConstant.IMNotificationType.ACTIVE_IM)) {
				// go to active im list
				this.setCurrentTab(HomeTab.ACTIVE_IM);
			} else { 
				// there are some data in intent
				Activity currentTabActivity = getLocalActivityManager().getActivity(
						getTabHost().getCurrentTabTag());
				if (currentTabActivity != null) {
					// we have active screen from current tab
					Intent convIntent = new Intent();
					fillIntentWithConversationNotificationData(intent, convIntent);
					
					// Non-chat-list notifications go to whichever tab activity is showing, with
					// only the conversation extras copied into a fresh intent.
					AppHelper.handleStartConversationResult(currentTabActivity, convIntent);
				} else {
					airGLogger.e("Current tab is NULL");
				}
			}
		}
	}
	
    @Override
	public void setContentOverlay() {
		// nothing here
	}

	@Override
	public boolean handleIncomingMessage(airGMessage msg, Bundle bundle) {
		return true;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent pEvent) {
		Activity currentActivity = getCurrentActivity();
		
		// The current child activity gets the key first; the host handles it only if the child
		// returns false.
		return currentActivity.dispatchKeyEvent(pEvent)
			|| super.dispatchKeyEvent(pEvent);
	}
	
	@Override
	public boolean onSearchRequested() {
		boolean doSearch = false;
		Activity currentActivity = getCurrentActivity();
		
		// Only the friends list tab handles search; on any other tab the request is refused by
		// returning false.
		if (currentActivity instanceof FriendsList) {
			doSearch = currentActivity.onSearchRequested();
		}
		
		return doSearch;
	}
	
	/**
	 * A null tab is ignored; otherwise the ordinal is used as the TabHost index.
	 */
	public void setCurrentTab(HomeTab homeTab) {
		if (homeTab != null) {
			getTabHost().setCurrentTab(homeTab.ordinal());
		}
	}
	
	private void fillIntentWithConversationNotificationData(Intent from, Intent to) {
		Bundle bundle = from.getExtras();
		
		if (bundle != null) {
			// The same ordinal lookup as in onNewIntent, with the same default of 0 when the key
			// is missing.
			int notificationTypeIndex = bundle.getInt(
				"imNotificationType");
			airGConstant.IMNotificationType notificationType = airGConstant.IMNotificationType.values()[notificationTypeIndex]; 
				
			switch (notificationType) {
			case CONVERSATION_BY_CONTACT:
				String contactId = bundle.getString("contactId");				
				// The contact id is wrapped in a one-element String array under the same key.
				to.putExtra("contactId", new String[] { contactId });
				break;
			case CONVERSATION:
				String conversationId = bundle.getString("sessionId");
				
				// A null sessionId is left out of the target intent rather than stored as null.
				if (conversationId != null) {
					to.putExtra("sessionId", conversationId);
				}
				break;
			default:
				break;
			}
		}
	}
	
	public void setEnabled(HomeTab tab, boolean enabled) {
		if (tab != null) {
			// The tab widget's child at the ordinal is the indicator view added by initializeTab.
			View tabView = getTabHost().getTabWidget().getChildAt(
					tab.ordinal());
			tabView.setEnabled(enabled);
		}
	}
	
	public void setEnabled(boolean enabled) {
		getTabHost().getTabWidget().setEnabled(enabled);
	}

	public void showTab(HomeTab tab, boolean show) {
		if (tab != null) {
			airGView.setViewVisibility(
				getTabHost().getTabWidget().getChildAt(
					tab.ordinal()), 
				show);
		}
	}
	
	public void showTabs(boolean show) {
		// Shows or hides the whole tab strip at once, unlike showTab, which affects a single
		// indicator.
		airGView.setViewVisibility(getTabHost().getTabWidget(), show);
	}
	
}
