/*
 * Supports an activity that implements IBaseActivity; the activity forwards its lifecycle, key,
 * menu and result callbacks here. onResume starts and binds CommunicationService, the connection
 * callbacks pass back through the activity into onServiceConnected, and that keeps an outgoing
 * Messenger and registers the incoming one, whose IncomingHandler hands messages to the activity
 * only while it is in the foreground. The helper also runs the window chrome: a custom title
 * header whose views are found in initHeader and then driven by setters that fail until that has
 * run, a lazily loaded content background, and progress, sync and network-error dialogs. onCreate
 * must run before onResume, because the ServiceConnection it builds is what gets bound. Static
 * helpers build single-top intents for starting other activities.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.service.CommunicationService;
import com.jaldelor.hookt.ui.ProgressDialogEx;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

/**
 * Helper base class for being in charge of common activity requirements
 * 
 */
public class BaseActivityHelper{

	/**
	 * mMessengerOut wraps the bound service's binder and is cleared on disconnect and in
	 * onDestroy; mMessengerIn wraps IncomingHandler and is built in onCreate.
	 */
	private Messenger mMessengerOut, mMessengerIn;
	/**
	 * Built in onCreate and reused for every bind and unbind, so both calls go through the same
	 * connection object.
	 */
	private ServiceConnection mServiceConnection;
	private IBaseActivity mBaseActivity;
	private Activity mActivity;
	private ProgressDialogEx mProgressDialog;
    private Dialog mNetworkErrorDialog;
    private ProgressDialog mSyncDialog;
	private IncomingHandler mIncomingHandler;
	/**
	 * mCustomHeader is fixed in onCreate; mIsHeaderInit turns true the first time initHeader runs
	 * with a custom header, and every header setter and getter checks it first.
	 */
	private boolean mCustomHeader, mIsHeaderInit;
	private RelativeLayout mHeaderPrimaryView, mHeaderSecondaryView;
	private LinearLayout mHeaderActionsContainerView;
	private RelativeLayout mHeaderTitleContainerView;
	private TextView mHeaderTitleTextView;
	private ImageView mHeaderTitleImageView, mHeaderTitleImageTextSeparatorView;
	private RelativeLayout mHeaderStatusContainerView;
	private ImageView mHeaderStatusIconView;
	/**
	 * True from onResume until onPause; it decides whether a service connection is accepted and
	 * whether incoming messages are processed.
	 */
	private boolean mIsInForeground;

	/**
	 * Inflated once by onSetContentView and kept until clearContentView; the background drawable
	 * is loaded lazily and released in onStop.
	 */
	private View mContentView;
	private Drawable mContentViewBackground;

	//
	// Constructors
	//
	
	public BaseActivityHelper(IBaseActivity activity) {
		super();
		this.mMessengerOut = null;
		this.mMessengerIn = null;
        this.mServiceConnection = null;
        this.mBaseActivity = null;
        this.mActivity = null;
        this.mNetworkErrorDialog = null;
        this.mIncomingHandler = null;
        this.mCustomHeader = false;
        this.mIsHeaderInit = false;
        this.mHeaderPrimaryView = null;
        this.mHeaderSecondaryView = null;
        
        this.mIsInForeground = false;
        this.mContentView = null;
        this.mContentViewBackground = null;
        
        // The argument must also be an Activity, or the cast throws ClassCastException; both
        // fields point at the same object, one used for callbacks and one for platform calls.
        mBaseActivity = activity;
        mActivity = (Activity)activity;
        // The progress dialog exists from construction on, so the show and hide methods can be
        // called at any point in the lifecycle.
        mProgressDialog = new ProgressDialogEx(mActivity);
	}
	
	//
	// Methods invoked by owning activity
	//

    public void onCreate(Bundle savedInstanceState, boolean customHeader) {

    	mCustomHeader = customHeader;
    	
    	// Request the custom title bar feature
    	if (mActivity.getParent() == null) {
    		// Only a top-level activity asks for a title feature, and it must do so before any
    		// content is set. An activity embedded in a parent, such as a HomeTabScreen tab,
    		// shares the parent's title, which initHeader reads from the parent window.
    		if (mCustomHeader) {
    			mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    		} else {
    			mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		}
    	}
    	
    	// The handler and incoming Messenger are built once here and handed to the service at
    	// registration time in onServiceConnected.
    	mIncomingHandler = new IncomingHandler(this, mActivity);
        mMessengerIn = new Messenger(mIncomingHandler);
        // The callbacks go through the activity so it can override them; the connected callback
        // passes true, so the default path registers the incoming Messenger.
        mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBaseActivity.onServiceConnected(name, service, true);
            }

            public void onServiceDisconnected(ComponentName name) {
                mBaseActivity.onServiceDisconnected(name);
            }
        };

        // Keeps the soft keyboard hidden when the window first gains focus.
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        mBaseActivity.initTooltipOverlay();
    }

    public void onRestart() {
    }

    public void onStart() {
        Flurry.sessionStart(mActivity);
        // Puts back the background drawable that onStop released.
        loadContentBackground();
    }

    public void onResume() {
    	// Set before binding so that a connection arriving afterwards passes the foreground check
    	// in onServiceConnected.
    	mIsInForeground = true;
    	
        Intent intent = new Intent(mActivity, CommunicationService.class);
        // Starting the service as well as binding it keeps it alive after the unbind in onPause.
        mActivity.startService(intent);
        // Binding goes through the application context, and every unbind in this class uses the
        // same context, as Android requires for matching calls.
        mActivity.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onPause() {
    	// Cleared first, so a connection or message that arrives after this point is ignored.
    	mIsInForeground = false;
    
    	AppHelper.sendMessage(this, 1, null);

        if (mServiceConnection != null) {
        	mActivity.getApplicationContext().unbindService(mServiceConnection);
        }
        
        // A finishing activity closes the progress dialog and the sync dialog; otherwise only
        // hideProgressDialog runs and the sync dialog stays as it is.
        if (mActivity.isFinishing()) {
        	mProgressDialog.close();
            hideSyncDialog();
        } else {
        	hideProgressDialog();
        }
    }

    public void onStop() {
        Flurry.sessionEnd(mActivity);
    	
        if (mContentView != null) {
        	// Detaching the drawable from the view and clearing its callback leaves the drawable
        	// without a reference to the view; the next onStart loads it again.
        	mContentView.setBackgroundDrawable(null);
        }
        if (mContentViewBackground != null) {
        	mContentViewBackground.setCallback(null);
        	mContentViewBackground = null;
        }
    }

    public void onDestroy() {
        mMessengerOut = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            // The result code is compared with integer resource IDs; the show-active-IM result
            // switches tabs only when the parent is a HomeTabScreen, and any other code is
            // ignored.
            case R.integer.result_signed_out:
                AppHelper.handleSignOutResult((Activity)mBaseActivity);
                break;

            case R.integer.result_start_conversation:
                AppHelper.handleStartConversationResult((Activity)mBaseActivity, data);
                break;

            case R.integer.result_show_active_im: {
            	Activity parent = mActivity.getParent();
            	if (parent instanceof HomeTabScreen) {
            		HomeTabScreen tabScreen = (HomeTabScreen)parent;
            		tabScreen.setCurrentTab(HomeTabScreen.HomeTab.ACTIVE_IM);
            	}
            } break;

            default:
                break; // ignore
        }
    }

    /**
     * Returning false tells Android not to show an options menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Provide no menu

        return false;
    }

    /**
     * Only the settings item is handled, by opening HooktPreferences; any other item returns false
     * so the caller can handle it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menuSettings:
                startActivityForResult((Activity)mBaseActivity, HooktPreferences.class, null, R.integer.request_none);
                break;

            default:
                handled = false;
                break; // ignore
        }

        return handled;
    }

    /**
     * Returns true only when the activity is in the foreground and, if registration was asked for,
     * the message carrying the loginRequired flag was sent with a null result. In the background
     * it logs a warning, returns false and leaves mMessengerOut unchanged.
     */
    public boolean onServiceConnected(ComponentName name, IBinder service, boolean registerMessenger) {
        boolean registered = false;
    	
        if (!mIsInForeground) {
        	airGLogger.w("***************** bad onServiceConnected ****************", null);
        } else {
        	// The outgoing Messenger is stored before any message is sent and stays set even when
        	// registration then fails.
        	mMessengerOut = new Messenger(service);
        	registered = true;
        
        	if (registerMessenger) {
 	            Bundle msgData = new Bundle();        	            
        	    msgData.putBoolean("loginRequired", mBaseActivity.loginRequired());

        	    // A non-null result from sendMessage counts as failure; only on success is the
        	    // follow-up message sent.
        	    if (AppHelper.sendMessage(this, 2, msgData) != null) {
        	    	registered = false;
        	    } else {
        	    	AppHelper.sendMessage(this, 10, null);
        	    }
        	}
        }

        return registered;
    }

    public void onServiceDisconnected(ComponentName name) {
        if (mServiceConnection != null) {
            // Unbinding a connection Android no longer holds throws IllegalArgumentException,
            // which is only logged so the rebind below still runs.
            try {
            	mActivity.getApplicationContext().unbindService(mServiceConnection);
            } catch (IllegalArgumentException ex) {
            	airGLogger.w(ex.getMessage());
            }

            // Starts and binds the service again with the same connection, so the activity
            // reconnects without user action.
            Intent intent = new Intent(mActivity, CommunicationService.class);
            mActivity.startService(intent);
            mActivity.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            
            // The stopped-service notice is shown only when a progress dialog was up, that is,
            // when the user was waiting on the service.
            if (mProgressDialog.isShowing()) {
                airGDialog.buildSimpleDialog(mActivity, R.string.service_stopped_title, R.string.service_stopped_msg, true, true);
            }
        }

        // Until the next connection, getMessengerOut returns null.
        mMessengerOut = null;
        hideProgressDialog();
    }
    
    public void onSetContentView(int layoutResId) {
    	// Inflation and setContentView happen only on the first call after construction or
    	// clearContentView; later calls still add the overlay and set up the header again.
    	if (mContentView == null) {
            // Inflate the view for this screen and add it to the view stack
            mContentView = airGAndroidOS.getLayoutInflater(mActivity).inflate(layoutResId, null);
	        mActivity.setContentView(mContentView);
    	}
    	
        mBaseActivity.setContentOverlay();
        if (mCustomHeader) {
            mBaseActivity.initHeader();
        }
    }

    /**
     * Only the back key is handled, through the activity's onBackKeyPressed so subclasses can
     * override it; any other key returns false.
     */
    public boolean onKeyPressed(int keyCode) {
    	boolean handled = false;

    	switch (keyCode) {
	    	case KeyEvent.KEYCODE_BACK: 
	    		handled = mBaseActivity.onBackKeyPressed();
	    		break;
    	}
    	
    	return handled;	
    }

    public boolean onBackKeyPressed() {
    	boolean handled = false;

    	// Outside a HomeTabScreen the method returns false, so the default back behaviour runs.
    	Activity parent = mActivity.getParent();

    	if (parent instanceof HomeTabScreen) {
    		final HomeTabScreen homeTabScreen = (HomeTabScreen)parent;

    		TabHost tabHost = homeTabScreen.getTabHost();
    		// Relies on the tab host's tabs being added in the same order as the HomeTab
    		// constants.
    		int homeTabIndex = HomeTabScreen.HomeTab.ACTIVE_IM.ordinal();
    		// From any other tab, back returns to the active IM tab; only on that tab does it ask
    		// for confirmation before leaving.
    		if (tabHost.getCurrentTab() != homeTabIndex) {
    			tabHost.setCurrentTab(homeTabIndex);
    		} else {
	            // Prompt user on exit
	            DialogInterface.OnClickListener removeDialogListener = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    // Confirming moves the whole task to the background instead of finishing
	                    // the activity.
	                    homeTabScreen.moveTaskToBack(true);
	                }
	            };
	            airGDialog.buildDialog(mActivity, R.string.exit_app, R.string.exit_app_message,
	            				android.R.string.ok, removeDialogListener, true, false, true);
    		}
    		
    		handled = true;
    	}
    	
    	return handled;
    }

    /**
     * Overlays a view so as to add drop-shadow below custom title bar.
     */
    public void setContentOverlay () {
        //add drop shadow
        View dropshadow = airGAndroidOS.getLayoutInflater(mActivity).inflate(R.layout.custom_titlebar_dropshadow, null);
        // Filling both dimensions makes the drop-shadow layer cover the whole content area;
        // addContentView adds it on top of the existing content instead of replacing it.
        ViewGroup.LayoutParams dropshowLayout = new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,   //width
        		ViewGroup.LayoutParams.FILL_PARENT    //height
        		);
    	Window window = mActivity.getWindow();
        window.addContentView(dropshadow, dropshowLayout);
    }
    
    public void initHeader() {
    	// Does nothing unless onCreate asked for a custom header.
    	if (mCustomHeader) {
    		Activity parent = mActivity.getParent();
    		
	    	// Initialize the custom header
    		if (!mIsHeaderInit) {
		    	// setFeatureInt works only on a window that asked for FEATURE_CUSTOM_TITLE in
		    	// onCreate, which only top-level activities do, and it runs only once.
		    	if (parent == null) {
		    		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
		    	}
		    	
		    	mIsHeaderInit = true;
    		}
    		
    		Window w;
    		// An embedded activity finds the header views in its parent's window, since the title
    		// bar belongs there.
    		if (parent == null) {
    			w = mActivity.getWindow();
    		} else {
    			w = parent.getWindow();
    		}
    		
    		mHeaderPrimaryView = (RelativeLayout)w.findViewById(R.id.headerPrimary);
    		mHeaderSecondaryView = (RelativeLayout)w.findViewById(R.id.headerSecondary);
    		
    		mHeaderActionsContainerView = (LinearLayout)mHeaderPrimaryView.findViewById(R.id.headerActionsContainer);
    		// Clears action items left by an earlier call, so addHeaderActionItem must be called
    		// after initHeader and its indices start from zero again.
    		mHeaderActionsContainerView.removeAllViews();
    		
    		mHeaderTitleContainerView = (RelativeLayout)mHeaderPrimaryView.findViewById(R.id.headerTitleContainer);
    		mHeaderTitleTextView = (TextView)mHeaderTitleContainerView.findViewById(R.id.headerTitleText);
    		mHeaderTitleImageView = (ImageView)mHeaderTitleContainerView.findViewById(R.id.headerTitleImage);
    		mHeaderTitleImageTextSeparatorView = (ImageView)mHeaderTitleContainerView.findViewById(R.id.headerTitleImageTextSeparator);

    		mHeaderStatusContainerView = (RelativeLayout)mHeaderPrimaryView.findViewById(R.id.headerStatusContainer);
    		mHeaderStatusIconView = (ImageView)mHeaderStatusContainerView.findViewById(R.id.headerStatusIcon);
    		
    		//
    		// Set Default visibility
    		//
    		setHeaderViewVisible(HeaderView.PRIMARY);
    		setHeaderActionItemsVisibility(true);
    		setHeaderTitleVisibility(true);
    		setHeaderStatusIconVisibility(false);
    	}
    }

    private void loadContentBackground() {
    	if (mContentView != null) {
    		if (mContentViewBackground == null) {
    			int contentBackgroundResId = mBaseActivity.getContentBackgroundResId();
    			// A negative resource ID from the activity means the screen wants no background.
    			if (contentBackgroundResId < 0) {
        			return;
    			}
    			
		    	// Setup the bitmap used in the background
				try {
					mContentViewBackground = mActivity.getResources().getDrawable(contentBackgroundResId);
				} catch (OutOfMemoryError ome) {
					airGLogger.e(ome.toString(), null);
					return;
				}
    		}		
	
			// Once loaded, the same drawable is reused on each onStart until onStop releases it.
			mContentView.setBackgroundDrawable(mContentViewBackground);
    	}
    }
    
    /**
     * Returns null before the first load, after onStop, or when the activity supplies no
     * background.
     */
    public Drawable getContentBackground() {
    	return mContentViewBackground;
    }

    // Forwards key-down events to the activity's key handler
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean handled = false;

    	int keyCode = event.getKeyCode();
        // Key-up and other actions return false, leaving them to the activity's normal dispatch.
        switch (event.getAction()) {
        	case KeyEvent.ACTION_DOWN: {
        		handled = mBaseActivity.onKeyPressed(keyCode);
        	} break;
            
        	default: {
        	} break;
        }

        return handled;
    }
    
    // Retrieve the default content background resource ID
	public int getDefaultContentBackgroundResId() {
		return R.drawable.bitmap_app_bg;
    }

	/**
	 * Enumerated type for custom titlebar.
	 */
	public enum HeaderView {
		/**
		 * NONE hides both header rows; PRIMARY and SECONDARY each show one row and hide the other.
		 */
		NONE, PRIMARY, SECONDARY
	}	
	
	//
	// Header Setters
	//
    
	public boolean setHeaderTitleVisibility(boolean visible) {
		if (!mIsHeaderInit) return false;

		// Toggles the whole title container, so text, image and separator are shown or hidden
		// together.
		return airGView.setViewVisibility(mHeaderTitleContainerView, visible);
	}
	
	/**
	 * Sets the custom titlebar TextView's text. Also hides the ImageView.
	 *
	 * @param titleString String to display as custom titlebar
	 */
    public boolean setHeaderTitleText(String titleString) {
		if (!mIsHeaderInit) return false;

		boolean success = airGView.setTextViewText(mHeaderTitleTextView, titleString);
		
		// Visibility changes only when the text was set; on failure the header keeps its previous
		// look.
		if (success) {
			mHeaderTitleImageView.setVisibility(View.GONE);
			mHeaderTitleTextView.setVisibility(View.VISIBLE);
			mHeaderTitleImageTextSeparatorView.setVisibility(View.GONE);
		}
		
		return success;
    }

    public boolean setHeaderTitleText(int stringResId) {
		if (!mIsHeaderInit) return false;

		String titleString;
		try {
			// The string is resolved through the application context; a missing ID is logged and
			// returns false without changing the header.
			titleString = mActivity.getApplicationContext().getResources().getString(stringResId);
		} catch (Resources.NotFoundException ex) {
			airGLogger.e(ex);
			return false;
		}
	
		return setHeaderTitleText(titleString);
	}

	/**
	 * Sets the custom titlebar TextView's color.
	 *
	 * @param value Color value (if not a resource ID)
	 * @param isResId Whether or not color is a resource ID
	 */
	public boolean setHeaderTitleTextColor(int value, boolean isResId) {
		if (!mIsHeaderInit) return false;

		return airGView.setTextViewTextColor(mActivity, mHeaderTitleTextView, value, isResId);
    }
	
	// Title text view getter
	public TextView getHeaderTitleText() {
		if (!mIsHeaderInit) return null;

		return mHeaderTitleTextView;
	}
	
	public boolean setHeaderTitleImage(int imageResId) {
		// Mirrors setHeaderTitleText: a successful image hides the text and the separator.
		if (!mIsHeaderInit) return false;

		boolean success = airGView.setImageViewResource(mHeaderTitleImageView, imageResId);
		
		if (success) {
			mHeaderTitleImageView.setVisibility(View.VISIBLE);
			mHeaderTitleTextView.setVisibility(View.GONE);
			mHeaderTitleImageTextSeparatorView.setVisibility(View.GONE);
		}
		
		return success;
	}
	
	public boolean setHeaderTitleTextAndImage(int imageResId, int textResId) {
		if (!mIsHeaderInit) return false;

		String titleString;
		try {
			titleString = mActivity.getApplicationContext().getResources().getString(textResId);
		} catch (Resources.NotFoundException ex) {
			airGLogger.e(ex);
			return false;
		}

		return setHeaderTitleTextAndImage(imageResId, titleString);
	}

	public boolean setHeaderTitleTextAndImage(int imageResId, String title) {
		if (!mIsHeaderInit) return false;

		boolean imgSuccess = airGView.setImageViewResource(mHeaderTitleImageView, imageResId);
		boolean txtSuccess = airGView.setTextViewText(mHeaderTitleTextView, title);
		
		// Each part's visibility follows its own result, and the separator shows only when both
		// succeed. Example: a valid image and text that fails leave the image visible, the text
		// and separator gone, and a false return.
		mHeaderTitleImageView.setVisibility(imgSuccess ? View.VISIBLE : View.GONE);
		mHeaderTitleTextView.setVisibility(txtSuccess ? View.VISIBLE : View.GONE);
		mHeaderTitleImageTextSeparatorView.setVisibility((imgSuccess && txtSuccess) ? View.VISIBLE : View.GONE);
		
		return imgSuccess && txtSuccess;
	}
	
	// Title image view getter
	public ImageView getHeaderTitleImage() {
		if (!mIsHeaderInit) return null;

		return mHeaderTitleImageView;
	}

	public boolean setHeaderStatusIconVisibility(boolean visible) {
		if (!mIsHeaderInit) return false;

		// Toggles the container rather than the icon, so size and resource settings survive
		// hiding.
		return airGView.setViewVisibility(mHeaderStatusContainerView, visible);
	}
	
	public boolean setHeaderStatusIconResource(int resourceId) {
		if (!mIsHeaderInit) return false;

		return airGView.setImageViewResource(mHeaderStatusIconView, resourceId);
	}
	
	public boolean setHeaderStatusIconDimensions(int width, int height) {
		if (!mIsHeaderInit) return false;

		return airGView.setViewDimensions(mActivity, mHeaderStatusIconView, width, height);
	}
	
	// Status icon image view getter
	public ImageView getHeaderStatusIcon() {
		if (!mIsHeaderInit) return null;

		return mHeaderStatusIconView;
	}
	
	public boolean addHeaderActionItem(int drawableResId, View.OnClickListener onClickListener, boolean visible) {
		if (!mIsHeaderInit) return false;

    	// Each item is inflated from its own layout and appended, so its index is its position in
    	// the order of addition since the last initHeader.
    	View headerActionItemView = airGAndroidOS.getLayoutInflater(mActivity).inflate(R.layout.custom_titlebar_action, null);

    	final ImageView headerActionImageView = (ImageView)headerActionItemView.findViewById(R.id.headerActionImage);

    	// Create onClick listener that forwards clicks on the action item to its image view
        View.OnClickListener headerActionClickListener = new View.OnClickListener() {
            public void onClick(View v) {
            	headerActionImageView.performClick();
            }
        };
        
		// Set the properties of the header action view
		if (!airGView.setImageViewResource(headerActionImageView, drawableResId) ||
			!airGView.setViewClickListener(headerActionImageView, onClickListener) ||
			!airGView.setViewClickListener(headerActionItemView, headerActionClickListener)
			) {
			// If any property fails, the method returns before the view is added, so no half-built
			// item is appended and existing indices stay the same.
			return false;
		}

		// Add header action item to view
		mHeaderActionsContainerView.addView(headerActionItemView);

		// Apply the requested visibility
		return airGView.setViewVisibility(headerActionItemView, visible);
	}
	
	public boolean setHeaderActionItemsVisibility(boolean visible) {
		if (!mIsHeaderInit) return false;

		return airGView.setViewVisibility(mHeaderActionsContainerView, visible);
	}
	
	public boolean setHeaderActionItemVisibility(int index, boolean visible) {
		if (!mIsHeaderInit) return false;

		// getChildAt returns null for an index outside the container, which turns into a false
		// return here.
		View headerActionItemView = mHeaderActionsContainerView.getChildAt(index);
		if (headerActionItemView == null) return false;

		return airGView.setViewVisibility(headerActionItemView, visible);
	}
	
	public boolean setHeaderActionItemResource(int index, int resourceId) {
		if (!mIsHeaderInit) return false;

		View headerActionItemView = mHeaderActionsContainerView.getChildAt(index);
		if (headerActionItemView == null) return false;

		// Get the image view from the custom title layout
		ImageView image = (ImageView)headerActionItemView.findViewById(R.id.headerActionImage);

		return airGView.setImageViewResource(image, resourceId);
	}
	
	public boolean setHeaderActionItemDimensions(int index, int width, int height) {
		if (!mIsHeaderInit) return false;

		View headerActionItemView = mHeaderActionsContainerView.getChildAt(index);
		if (headerActionItemView == null) return false;

		// Get the image view from the custom title layout
		ImageView image = (ImageView)headerActionItemView.findViewById(R.id.headerActionImage);

		return airGView.setViewDimensions(mActivity, image, width, height);
	}
	
	public boolean setHeaderActionItemClickListener(int index, View.OnClickListener onClickListener) {
		if (!mIsHeaderInit) return false;

		View headerActionItemView = mHeaderActionsContainerView.getChildAt(index);
		if (headerActionItemView == null) return false;

		// Replaces the listener on the item view, the one that forwarded taps to the image; the
		// image keeps its own listener.
		return airGView.setViewClickListener(headerActionItemView, onClickListener);
	}
	
	public boolean setHeaderViewVisible(HeaderView headerView) {
		if (!mIsHeaderInit || headerView == null) return false;
		
		boolean success = false;
		switch (headerView) {
			case NONE:
				// The && short-circuits, so if the first row cannot be changed the second is left
				// untouched and the result is false.
				success = airGView.setViewVisibility(mHeaderPrimaryView, false) &&
						  airGView.setViewVisibility(mHeaderSecondaryView, false);
				break;
				
			case PRIMARY:
				success = airGView.setViewVisibility(mHeaderPrimaryView, true) &&
   						  airGView.setViewVisibility(mHeaderSecondaryView, false);
				break;
				
			case SECONDARY:
				success = airGView.setViewVisibility(mHeaderPrimaryView, false) &&
   						  airGView.setViewVisibility(mHeaderSecondaryView, true);
				break;
				
			default:
				success = false;
				break;
		}
		
		return success;
	}
	
	public RelativeLayout getHeaderPrimaryView() {
		if (!mIsHeaderInit) return null;

		return mHeaderPrimaryView;
	}
	
	public RelativeLayout getHeaderSecondaryView() {
		if (!mIsHeaderInit) return null;
		
		return mHeaderSecondaryView;
	}
    
	//
	// Getters
	//
	
    public Handler getHandler() {
        return mIncomingHandler;
    }

    public Messenger getMessengerIn() {
        return mMessengerIn;
    }

    public Messenger getMessengerOut() {
        return mMessengerOut;
    }
    
	//
	// Animated Dialogs Methods
	//
    
    public void showNetworkErrorDialog() {
    	// Any progress indicator is hidden first so the error is not shown behind it.
    	hideProgressDialog();
    	
        // A new dialog is built only when none is showing, so repeated network errors show a
        // single dialog.
        if (mNetworkErrorDialog == null || !mNetworkErrorDialog.isShowing()) {
            // Dismiss a stale instance before building a new one
            if (mNetworkErrorDialog != null) {
                mNetworkErrorDialog.dismiss();
            }

            mNetworkErrorDialog = airGDialog.buildSimpleDialog(mActivity,
                            R.string.network_error, R.string.check_connection_retry, true, true);
        }
    }

    public void showProgressDialog(int messageResId, int type) {
    	// A single type is wrapped in a one-element array so every overload ends in the String and
    	// int[] form.
    	showProgressDialog(messageResId, new int[]{type});
    }

    public void showProgressDialog(String message, int type) {
    	showProgressDialog(message, new int[]{type});
    }

    public void showProgressDialog(int messageResId, int[] types) {
    	showProgressDialog(airGString.getStringResource(mActivity.getApplicationContext().getResources(), messageResId), types);
    }

    public void showProgressDialog(String message, int[] types) {
		// BadTokenException means the activity's window is no longer valid; it is logged and no
		// dialog appears.
		try {
	    	mProgressDialog.show(message, types);
		} catch (WindowManager.BadTokenException ex) {
	        airGLogger.e("showProgressDialog err: %s", ex.toString());
		}
    }

    public void hideProgressDialog(int type) {
    	mProgressDialog.hide(type);
    }
    
    public void hideProgressDialog() {
    	mProgressDialog.hide();
    }
	
	/**
	 * Forgets the content view so that the next onSetContentView inflates it again.
	 */
	public void clearContentView() {
		mContentView = null;
	}
	
	//
	// Activity Intent Launching Methods
	//

    public Context getActivity () {
        // Returns the owning Activity, typed as Context.
        return mActivity;
    }

    // Launches with FLAG_ACTIVITY_SINGLE_TOP
    public static void startActivity(Activity currentActivity, Class<?> nextActivity, Bundle extras) {
        currentActivity.startActivity(buildIntent(currentActivity, nextActivity, extras));
    }

    // Launches with FLAG_ACTIVITY_SINGLE_TOP
    public static void startChooserActivity(Activity currentActivity, String action, String mimeType, Bundle extras, String chooserMessage) {
        currentActivity.startActivity(Intent.createChooser(buildIntent(action, mimeType, extras), chooserMessage));
    }

    // Launches with FLAG_ACTIVITY_SINGLE_TOP
    public static void startActionActivity(Activity currentActivity, String action, Uri data, Bundle extras) {
        currentActivity.startActivity(buildIntent(action, data, extras));
    }

    // Launches with FLAG_ACTIVITY_SINGLE_TOP
    public static void startActivityForResult(Activity currentActivity, Class<?> nextActivity, Bundle extras, int requestCode) {
        currentActivity.startActivityForResult(buildIntent(currentActivity, nextActivity, extras), requestCode);
    }

    public static void startActionActivityForResult(Activity currentActivity, String action, String mimeType, Bundle extras, int requestCode) {
        currentActivity.startActivityForResult(buildIntent(action, mimeType, extras), requestCode);
    }

    public static void startActionActivityForResult(Activity currentActivity, String action, Uri data, Bundle extras, int requestCode) {
        currentActivity.startActivityForResult(buildIntent(action, data, extras), requestCode);
    }
    
    // Returns an intent with FLAG_ACTIVITY_SINGLE_TOP
    public static Intent buildIntent(Context context, Class<?> nextActivity, Bundle extras) {
        // Intents started through this class are built here or in the overloads below, all passing
        // through initializeIntentDefaults.
        Intent intent = new Intent(context, nextActivity);
        initializeIntentDefaults(intent, null, extras);
        return intent;
    }

    private static Intent buildIntent(String action, String mimeType, Bundle extras) {
        Intent intent = new Intent(action);
        initializeIntentDefaults(intent, mimeType, extras);
        return intent;
    }

    private static Intent buildIntent(String action, Uri data, Bundle extras) {
        Intent intent = new Intent(action, data);
        initializeIntentDefaults(intent, null, extras);
        return intent;
    }

    private static void initializeIntentDefaults(Intent intent, String mimeType, Bundle extras) {
        // A null MIME type leaves the intent's type unset, and null extras add nothing.
        if (mimeType != null) {
            intent.setType(mimeType);
        }

        if (extras != null) {
            Bundle scratch = intent.getExtras();
            if (scratch == null) {
                intent.putExtras(extras);
            } else {
                scratch.putAll(extras);
            }
        }

        // setFlags replaces any flags already on the intent, so FLAG_ACTIVITY_SINGLE_TOP is the
        // only one left.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    
	//
	// Sync Dialog Methods
	//

    public void showSyncDialog(Context context, String message) {
    	try {
            // The message is applied first and reports whether it was defined; that result decides
            // whether a new dialog may be created. Example: no dialog and an empty message do
            // nothing.
            boolean updatedMessage = updateSyncDialogMessage(message);

            // Only create the dialog when a message was given
            if (mSyncDialog == null) {
            	if (updatedMessage) {
					mSyncDialog = ProgressDialog.show(context, "", message, true);
            	}
			} else if (!mSyncDialog.isShowing()) {
	        	// An existing dialog that was hidden is shown again with the updated message.
	        	mSyncDialog.show();
	        }
    	} catch (Exception e) { airGLogger.e(e); }
    }

    public void hideSyncDialog() {
        try {
	        // The reference is cleared only when the dialog was showing; a dialog that exists but
	        // is hidden is kept for showSyncDialog to reuse.
	        if (mSyncDialog != null && mSyncDialog.isShowing()) {
		    	mSyncDialog.dismiss();
	    		mSyncDialog = null;
	        }
        } catch (Exception e) { airGLogger.e(e); }
    }

    public boolean updateSyncDialogMessage(String message) {
    	// Returns true for any defined message, even when there is no dialog yet, which is what
    	// lets showSyncDialog create one.
    	if (!airGString.isDefined(message)) return false;

    	if (mSyncDialog != null) {
        	mSyncDialog.setMessage(message);
    	}
    	
    	return true;
    }

    /**
     * An inner class, so it reads the helper's foreground flag and activity and calls its dialog
     * methods directly.
     */
    private class IncomingHandler extends CommonIncomingHandler {

    	public IncomingHandler(BaseActivityHelper baseActivityHelper, Activity activity) {
    		super(baseActivityHelper, activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	// Messages that arrive while in the background are dropped entirely, including the
        	// progress-dialog hide below.
        	if (mIsInForeground) {
            	Bundle msgData = msg.getData();
            	airGMessage message = airGMessage.parse(msgData);
            	
            	// The activity sees each message first; only messages it does not handle reach the
            	// common handler.
            	if (!mBaseActivity.handleIncomingMessage(message, msgData)) {
            		// Pass unhandled messages on to the common handler
                    super.handleMessage(msg);
            	}
            	
            	// Whoever handled the message, the progress dialog for its type is hidden
            	// afterwards.
            	hideProgressDialog(message.getType());
        	}
        }
    }
}
