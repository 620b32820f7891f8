/*
 * Hosts three tabs (chats, friends list and profile) in a TabHost and picks the starting tab from
 * the launching intent's showFriendsTab flag and notification extras. Notification intents are
 * turned into extras on the ActiveIM intent, or into a ContactProfile launch, both on first
 * creation and in onNewIntent. Key events, search requests and orientation changes are forwarded
 * to whichever tab activity is current. Each Tabs constant's ordinal is used as a tab index, so
 * the order in which initializeTabs adds tabs must match the enum order.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.config.airGConstant.IMNotificationType;
import com.jaldelor.hookt.util.StorageManager;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGView;

public class HomeTab extends BaseTabActivity {
    
    /**
     * The ordinals serve as TabHost and TabWidget child indices in setCurrentTab, setEnabled and
     * showTab, so ACTIVE_IM, FRIENDS_LIST and MY_PROFILE_SCREEN must stay in the order their tabs
     * are added.
     */
    public enum Tabs {ACTIVE_IM, FRIENDS_LIST, MY_PROFILE_SCREEN, GAMES};
    
    /**
     * Only chooses the background drawable for a tab indicator in initializeTab.
     */
    private enum TabPosition {LEFT, RIGHT, INTERNAL};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.home_screen);
        initializeTabs();
    }
    
    @Override
    protected void onResume() {
        super.onResume();  
        
        // Checked on every resume, so the toast reappears each time the user returns while storage
        // is unmounted.
        if (!StorageManager.isStorageMounted()){
            AppHelper.showNoSDToast(this);
        }
    }
    
    private void initializeTabs() {
        removeTabStrip();
        // Stays null unless a notification is handled; the tab choice below treats null like a
        // chat notification.
        IMNotificationType imNotificationType = null;
        //activeIM activity
        Intent activeIMIntent = new Intent().setClass(this, ActiveIM.class);
        Intent intent = getIntent();
        
        if(AppHelper.needHandleNotification(this, intent)) {
        	// This must run before the ACTIVE_IM tab is added, because it fills activeIMIntent
        	// with the contactId or sessionId extras the chat tab reads as its content intent.
        	imNotificationType = processNotificationIntent(getIntent(), activeIMIntent);
        }
        
        //allow clients to specify which tab to show on startup with this flag
        boolean newAccount = getIntent().getBooleanExtra("showFriendsTab", false);
       
        //Add active im on the left
        initializeTab(TabPosition.LEFT, R.drawable.selector_tab_icon_chat, Tabs.ACTIVE_IM.name(), activeIMIntent);
        
        Intent friendsList = new Intent().setClass(this, FriendsList.class);
        // Only new accounts get the six flags forwarded; any flag missing from the incoming intent
        // defaults to false.
        if(newAccount) {
        	airGLogger.v("---- HomeTabScreen: it is a new account ", DebugConfig.DEBUG_TAG_FIND_FRIEND);
            friendsList.putExtra("hasStarredNonHooktFriends", intent.getBooleanExtra("hasStarredNonHooktFriends", false));
            friendsList.putExtra("hasStarredNonHooktMobileFriends", intent.getBooleanExtra("hasStarredNonHooktMobileFriends", false));
            friendsList.putExtra("hasStarredNonHooktEmailFriends", intent.getBooleanExtra("hasStarredNonHooktEmailFriends", false));
            friendsList.putExtra("hasNonHooktFriends", intent.getBooleanExtra("hasNonHooktFriends", false));
            friendsList.putExtra("hasNonHooktMobileFriends", intent.getBooleanExtra("hasNonHooktMobileFriends", false));
            friendsList.putExtra("hasNonHooktEmailFriends", intent.getBooleanExtra("hasNonHooktEmailFriends", false));
        }
        
        //friends list // contacts
        initializeTab(TabPosition.INTERNAL, R.drawable.selector_tab_icon_contacts, Tabs.FRIENDS_LIST.name(), friendsList);
        
        //my profile
        initializeTab(TabPosition.RIGHT, R.drawable.selector_tab_icon_profile, Tabs.MY_PROFILE_SCREEN.name(), 
        		new Intent().setClass(this, MyProfile.class));
        
        // A null type, from no notification or an intent without extras, opens on chats like an
        // ACTIVE_IM, conversation or NONE notification.
        if((!newAccount) && (imNotificationType == null || imNotificationType == IMNotificationType.ACTIVE_IM
        		|| imNotificationType == IMNotificationType.CONVERSATION_BY_CONTACT
        		|| imNotificationType == IMNotificationType.CONVERSATION || imNotificationType == IMNotificationType.NONE)) { 
        	// setCurrentTab passes the ordinal, so ACTIVE_IM selects index 0 and FRIENDS_LIST
        	// selects index 1.
        	this.setCurrentTab(Tabs.ACTIVE_IM);
        } else {
        	// New accounts and every other notification type open on the friends list, matching
        	// processNotificationIntent, whose tab choice cannot apply before the tabs exist.
        	this.setCurrentTab(Tabs.FRIENDS_LIST);
        }
        
        // The listener is registered after the initial tab is chosen, so the first selection does
        // not call initHeader.
        getTabHost().setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String currentTab) {
				// The tab tag is the enum name given to newTabSpec, and TabHost uses that tag as
				// the embedded activity's id, so this finds the activity for the newly selected
				// tab.
				Activity activity = getLocalActivityManager().getActivity(currentTab);
				if(activity instanceof IBaseActivity) {
					((IBaseActivity)activity).initHeader();
				}
			}
		});
     }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	//only forward to the profile tab when its orientation actually differs
    	Activity activity = getCurrentActivity();
    	// No other tab activity receives the configuration change from here.
    	if(activity instanceof MyProfile) {
    		MyProfile profileActivity = (MyProfile) activity;
    		if (profileActivity.getCurrentOrientation() != newConfig.orientation) {
    			(profileActivity).onConfigurationChanged(newConfig);
    		}
    	}
    }
    
    /**
     * The order of calls decides the tab index, which the Tabs ordinals rely on.
     */
    private void initializeTab(TabPosition position, int icon, String tag, Intent content) {
        int backgroundResource;
        TabHost tabHost = getTabHost();
        LayoutInflater layoutInflater = airGAndroidOS.getLayoutInflater(this);
        
        // match tab element with background style
        switch(position) {
            case LEFT:
                backgroundResource = R.drawable.selector_tab_left;
                break;
            case RIGHT:
                backgroundResource = R.drawable.selector_tab_right;
                break;
            case INTERNAL:
            // Unknown positions fall back to the plain middle-tab background, the same as
            // INTERNAL.
            default:
                backgroundResource = R.drawable.selector_tab;
                break;
        }
        
        // inflate XML layout    
        View tabIndicator = layoutInflater.inflate(R.layout.home_screen_tab, null);
        
        // set the correct background image
        tabIndicator.setBackgroundResource(backgroundResource);
        
        // set icon on tab and add tab to tabHost
        ((ImageView) tabIndicator.findViewById(R.id.home_screen_tab_icon)).setImageResource(icon);
        // addTab appends, so this tab's index equals the number of tabs added before it.
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tabIndicator).setContent(content));
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        //set the intent so later lookups get data from this one
        airGLogger.v("Tab screen got new intent");
        // Later getIntent calls, including in initializeTabs if the tabs are rebuilt, read this
        // intent instead of the launching one.
        setIntent(intent);
        
        if(AppHelper.needHandleNotification(this, intent)) {
        	Bundle bundle = intent.getExtras();
        	// A missing key gives 0, which selects the first IMNotificationType constant; a stored
        	// value outside the enum's range throws ArrayIndexOutOfBoundsException.
        	int imNotificationTypeUniqueInt = bundle.getInt("imNotificationType");
            IMNotificationType imNotificationType = IMNotificationType.values()[imNotificationTypeUniqueInt];
            
            // An ACTIVE_IM notification only switches tabs and builds no extras.
            if(imNotificationType.equals(IMNotificationType.ACTIVE_IM)) {
            	setCurrentTab(Tabs.ACTIVE_IM);
            } else {
            	// Results from the notification are handed to the currently visible tab, looked up
            	// by its tag.
            	Activity currentActivity = getLocalActivityManager().getActivity(getTabHost().getCurrentTabTag());
            	if(currentActivity != null) {
            		Intent activeIMIntent = new Intent();
            		// The throwaway intent only collects the contactId or sessionId extras; for
            		// types that reach the default branch this call also switches to the friends
            		// list and starts ContactProfile.
            		processNotificationIntent(intent, activeIMIntent);
            		
            		// STATUS notifications are not passed on as a conversation to start.
            		if(!imNotificationType.equals(IMNotificationType.STATUS)) {
            			AppHelper.handleStartConversationResult(currentActivity, activeIMIntent);
            		} 
            	} else {
            		airGLogger.e("Current tab is NULL");
            	}
            }
        }
    }

    @Override
    public boolean handleIncomingMessage(airGMessage msg, Bundle bundle) {
        //override so this is always handled within this Activity
        //bypasses baseActivity handling of broadcasted intent
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The current tab gets the event first, and this activity handles it only if the tab
        // returns false.
        return getCurrentActivity().dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean onSearchRequested() {
        Activity currentActivity = getCurrentActivity();        
        boolean searchOverriden = false;
        if(currentActivity instanceof FriendsList) {
            FriendsList friendsList = (FriendsList)currentActivity;
            searchOverriden = friendsList.onSearchRequested();
        }
        // Stays false for any tab other than the friends list, so no search is started there.
        return searchOverriden;
    }
    
    public void setCurrentTab(Tabs tab) {
        if(tab != null) {
            getTabHost().setCurrentTab(tab.ordinal());
        }
    }
    
    /**
     * Returns null when the intent has no extras, and leaves activeIMIntent untouched in that
     * case.
     */
    private IMNotificationType processNotificationIntent(Intent intent, Intent activeIMIntent) {
    	IMNotificationType imNotificationType = null;
        Bundle bundle = intent.getExtras();
        
        if(bundle == null) {
        	return imNotificationType;
        }
        
        int imNotificationTypeUniqueInt = bundle.getInt("imNotificationType");
        imNotificationType = IMNotificationType.values()[imNotificationTypeUniqueInt];
        
        String contactId = null;
        String sessionId = null;
                
        switch(imNotificationType) {
        case CONVERSATION_BY_CONTACT:
        	contactId = bundle.getString("contactId");
        	// The id is wrapped in a one-element array, and this happens even when the bundle
        	// holds no contactId, which gives an array holding null.
        	String[] contactIdList = new String[] {contactId};
        	activeIMIntent.putExtra("contactId", contactIdList);
        	break;
        case CONVERSATION:
        	sessionId = bundle.getString("sessionId");
        	// Without a sessionId, the chat tab receives no extra for this notification.
        	if(sessionId != null) {
        		activeIMIntent.putExtra("sessionId", sessionId);
        	}
        	break;
        case MULTI_STATUS:
        	// Called during initializeTabs, this runs before any tab exists; initializeTabs then
        	// applies the same choice itself.
        	setCurrentTab(Tabs.FRIENDS_LIST);
        	break;
        case NONE:
        	break;
        default:
        	setCurrentTab(Tabs.FRIENDS_LIST);
        	contactId = bundle.getString("contactId");
        	sessionId = bundle.getString("sessionId");
        	
        	Bundle chatRoomBundle = new Bundle();
        	chatRoomBundle.putString("contactId", contactId);
        	chatRoomBundle.putBoolean("notification", true);
        	
        	if(sessionId != null) {
				activeIMIntent.putExtra("sessionId", sessionId);
            }
        	
        	// ContactProfile is started for this contact with the notification flag set, and its
        	// result returns to this activity.
        	BaseActivityHelper.startActivityForResult(this, ContactProfile.class, chatRoomBundle, R.integer.request_view_contact_profile);
        	break;
        }
        
        return imNotificationType;
    }
    
    /**
     * Null is ignored, and the ordinal picks the matching TabWidget child, so FRIENDS_LIST affects
     * child 1.
     */
    public void setEnabled(Tabs tab, boolean enabled) {
        if(tab != null) {
            getTabHost().getTabWidget().getChildAt(tab.ordinal()).setEnabled(enabled);
        }
    }
    
    public void setEnabled(boolean enabled) {
        // Applies to the whole tab strip, unlike the per-tab overload above.
        getTabHost().getTabWidget().setEnabled(enabled);
    }
    
    public void showTab(Tabs tab, boolean show) {
        if(tab != null) {
            // Changes only the indicator's visibility; the tab and its activity stay in the
            // TabHost.
            airGView.setViewVisibility(getTabHost().getTabWidget().getChildAt(tab.ordinal()), show);
        } 
    }

	@Override
	public void showUpgradeScreen() {
		// Delegates to the shared base helper instead of handling the upgrade screen here.
		mBaseActivityHelper.showUpgradeScreen();
	}
	
	public void showTabs(boolean visible) {
	   // Hides or shows the entire tab strip, while the current tab's content stays as it was.
	   airGView.setViewVisibility(getTabHost().getTabWidget(), visible);
	}
}
