/*
 * Lets an activity that implements IBaseActivity hand off its shared behaviour: lifecycle hooks,
 * binding to CommunicationService, back-key handling, a custom title-bar header, progress and
 * error dialogs, and intent building. The activity calls the matching helper method from each of
 * its callbacks. onCreate builds the incoming Messenger and the ServiceConnection, onResume starts
 * and binds the service, the connection callback stores the outgoing Messenger and registers with
 * the service, and onPause unregisters and unbinds. The mIsInForeground flag gates both service
 * connections and incoming messages. Several steps route back through mBaseActivity (initHeader,
 * onKeyPressed, onBackKeyPressed, handleIncomingMessage, the connection callbacks) so the activity
 * can override them. Every header setter and getter returns false or null until initHeader has run
 * with a custom header.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.DebugConfig;
import com.jaldelor.hookt.flurry.Flurry;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.service.CommunicationService;
import com.jaldelor.hookt.service.GlobalMessage;
import com.jaldelor.hookt.ui.ProgressDialogEx;
import com.jaldelor.hookt.util.LogViewer;
import com.jaldelor.hookt.util.ThresholdTimer;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGDialog;
import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGMessage;
import com.jaldelor.hookt.util.airGString;
import com.jaldelor.hookt.util.airGView;

public class BaseActivityHelper
{
	/**
	 * Chooses which header layout setHeaderViewVisible shows; NONE hides both the primary and the
	 * secondary layout.
	 */
	public enum HeaderView { NONE, PRIMARY, SECONDARY };

	/**
	 * Wraps the service's binder; set in onServiceConnected and cleared on disconnect and in
	 * onDestroy, so getMessengerOut returns null while no service is connected.
	 */
	private Messenger mMessengerOut = null;
	/**
	 * Wraps mIncomingHandler, so messages sent to it reach IncomingHandler.handleMessage; exposed
	 * through getMessengerIn.
	 */
	private Messenger mMessengerIn = null;
	/**
	 * Created in onCreate; its callbacks pass through mBaseActivity, so the activity's own
	 * implementation decides whether the helper's onServiceConnected runs, and this path always
	 * asks for messenger registration.
	 */
	private ServiceConnection mServiceConnection = null;
	/**
	 * The same object as mActivity, held through its interface so callbacks can reach the
	 * activity's overrides.
	 */
	private IBaseActivity mBaseActivity = null;
	private Activity mActivity = null;
	private ProgressDialogEx mProgressDialog = null;
	private Dialog mNetworkErrorDialog = null;
	private IncomingHandler mIncomingHandler = null;
	/**
	 * Set in onCreate; when false, initHeader does nothing and every header method stays in its
	 * not-initialised branch.
	 */
	private boolean mCustomHeader = false;
	/**
	 * Set only by initHeader; guards every header setter and getter against the view fields still
	 * being null.
	 */
	private boolean mIsHeaderInit = false;
	private RelativeLayout mHeaderPrimaryView = null;
	private RelativeLayout mHeaderSecondaryView = null;
	private LinearLayout mHeaderActionsContainerView = null;
	private RelativeLayout mHeaderTitleContainerView = null;
	private TextView mHeaderTitleTextView = null;
	private TextView mHeaderSubtitleTextView = null;
	private ImageView mHeaderTitleImageView = null;
	private ImageView mHeaderTitleImageTextSeparatorView = null;
	private RelativeLayout mHeaderStatusContainerView = null;
	private ImageView mHeaderStatusIconView = null;
	/**
	 * Stays null until initHeader finds the bar, so showSyncIndicator and hideSyncIndicator only
	 * log until then.
	 */
	private ProgressBar mSyncProgress;

	/**
	 * Keeps track of whether this instance is running in the foreground or not.
	 * Service connections and incoming messages are ignored while the activity
	 * is not in the foreground.
	 */
	private boolean mIsInForeground = false;
	
	/**
	 * Content view inflated by {@link #onSetContentView(int)}; reset by {@link #clearContentView()}.
	 */
	private View mContentView = null;

	/**
	 * Decides whether a back press on the active IM tab is the second one of a pair; see
	 * onBackKeyPressed.
	 */
	private ThresholdTimer mDoubleBackTimer;
	private Toast mDoubleBackToast;

	/**
	 * The argument must also be an Activity, because the cast below is unchecked and a
	 * non-Activity throws ClassCastException.
	 */
	public BaseActivityHelper(IBaseActivity baseActivity)
	{
		mBaseActivity = baseActivity;
		
		mActivity = (Activity)mBaseActivity;

		mProgressDialog = new ProgressDialogEx(mActivity);

		// The threshold handed to ThresholdTimer sets how long a first back press stays armed.
		mDoubleBackTimer = new ThresholdTimer(3000L);
		mDoubleBackToast = Toast.makeText(mActivity, airGString.getStringResource(mActivity.getResources(),
				R.string.double_back_notification), Toast.LENGTH_SHORT);
		// From Android 11 the system draws a text toast itself and getView() is null.
		if (mDoubleBackToast.getView() != null)
			((TextView)((LinearLayout)mDoubleBackToast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * Must run before the activity's setContentView, because requestWindowFeature is only accepted
	 * before content is added.
	 */
	public void onCreate(Bundle savedInstanceState, boolean customHeader)
	{
		mCustomHeader = customHeader;

		// A parent is present when the activity is embedded, for example as a tab; in that case
		// the parent's window owns the title bar.
		if (mActivity.getParent() == null)
		{	// We're showing the header here
			if (mCustomHeader)
				mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			else
				mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		mIncomingHandler = new IncomingHandler(this, mActivity);
		mMessengerIn = new Messenger(mIncomingHandler);

		// Created here, before onResume binds with it, so the same instance can later be unbound
		// in onPause.
		mServiceConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder service)
			{
				mBaseActivity.onServiceConnected(className, service, true);
			}

			public void onServiceDisconnected(ComponentName className)
			{
				mBaseActivity.onServiceDisconnected(className);
			}
		};

		// By default the onscreen keyboard is kept hidden when the window gains focus
		mActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public void onRestart() {
	}
	
	public void onStart()
	{
		Flurry.sessionStart(mActivity);
	}

	public void onResume()
	{
		// Set before binding so the foreground check in onServiceConnected accepts the connection
		// that this bind produces.
		mIsInForeground = true;

		Intent intentService = new Intent(mActivity, CommunicationService.class);
		intentService.setAction("activityStartService");
		// Starting the service as well as binding it keeps it running after onPause unbinds; the
		// bind goes through the application context.
		mActivity.startService(intentService);
		mActivity.getApplicationContext().bindService(intentService, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	public void onPause()
	{
		// Cleared first, so incoming messages that arrive during and after the pause are dropped
		// by IncomingHandler.
		mIsInForeground = false;

		// The unregister message is sent before unbinding, while the outgoing messenger can still
		// be set.
		AppHelper.sendMessage(this, GlobalMessage.MAIN_MSG_UNREGISTER_MESSENGER, null);
		
		if (mServiceConnection != null)
			mActivity.getApplicationContext().unbindService(mServiceConnection);

		// A finishing activity closes the dialog and hides the sync bar; an activity that is only
		// paused just hides the dialog.
		if (mActivity.isFinishing())
		{
			mProgressDialog.close();
			hideSyncIndicator();
		}
		else
		{
			hideProgressDialog();
		}
	}

	public void showUpgradeScreen()
	{
		airGLogger.v("Showing upgrade screen");
		Intent intent = new Intent(mActivity, NoSoupForYouActivity.class);
        mActivity.startActivity(intent);

        // Finishing the current activity means the back key does not return to it from the upgrade
        // screen.
        mActivity.finish();
	}

	public void onStop()
	{
		Flurry.sessionEnd(mActivity);
	}

	public void onDestroy()
	{
		mMessengerOut = null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean wasKickedOut;
		// The switch is on the result code, not the request code; the codes come from the app's
		// integer resources.
		switch (resultCode)
		{
		case R.integer.result_start_conversation:
			AppHelper.handleStartConversationResult((Activity)mBaseActivity, data);
			break;
		case R.integer.result_show_active_im:
			{
				// The tab switch happens only when this activity is hosted inside HomeTab;
				// otherwise this result is ignored.
				Activity activity = mActivity.getParent();
				if (activity instanceof HomeTab)
					((HomeTab)activity).setCurrentTab(HomeTab.Tabs.ACTIVE_IM);
			}
			break;
		case R.integer.result_signed_out:
			// A child that finished without an intent yields null data, and that counts as a plain
			// sign-out rather than an auth error.
			if (data != null)
				wasKickedOut = data.getBooleanExtra("authError", false);
			else
				wasKickedOut = false;
			airGLogger.v("---- onActivityResult wasKickedOut=" + wasKickedOut, DebugConfig.DEBUG_TAG_COMM_SERVICE);
			AppHelper.handleSignOutResult((Activity)mBaseActivity, wasKickedOut);
			break;
		case R.integer.result_user_choose_to_sign_out:	
			airGLogger.v(mActivity.getClass().getSimpleName() + " got result_user_choose_to_sign_out", DebugConfig.DEBUG_TAG_COMM_SERVICE);
			// The same MSG_SIGN_OUT is used as the progress dialog uid, so
			// hideProgressDialog(MSG_SIGN_OUT) can close this dialog.
			AppHelper.sendIntentMessageToCommService(mActivity, null, GlobalMessage.MSG_SIGN_OUT);
			BaseActivityHelper.this.showProgressDialog(R.string.signing_out, GlobalMessage.MSG_SIGN_OUT);
			break;			
		}
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means the activity shows no options menu unless it overrides this
		// method.
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menuSettings:
			// Settings opens for a result with request_none; the result comes back through
			// onActivityResult above.
			startActivityForResult(mActivity, HooktPreferences.class, null, R.integer.request_none);
			break;
		case R.id.menuDebug:
			startActivity(mActivity, LogViewer.class, null);
			break;
		default:
			// Unhandled items return false so the activity's default handling can take them.
			return false;
		}

		return true;
	}

	public boolean onServiceConnected(ComponentName className, IBinder service, boolean registerMessenger)
	{
		boolean bResult = false;
		// The do/while(false) block lets each failed check break straight to the return with
		// bResult still false.
		do
		{
			// A connection that arrives after onPause is refused, and mMessengerOut keeps its old
			// value.
			if (!mIsInForeground)
			{
				airGLogger.w("***************** bad onServiceConnected ****************", null);
				break;
			}

			// Stored before registering, so the register and sync-status messages below have a
			// messenger to go out on.
			mMessengerOut = new Messenger(service);

			if (registerMessenger)
			{
				Bundle data = new Bundle();
				// Tells the service whether this activity needs a signed-in user.
				data.putBoolean("loginRequired", mBaseActivity.loginRequired());
				
				// A non-null return from sendMessage stops the sequence. MAIN_MSG_IM_SYNC_STATUS is then
				// not sent, and false is returned.
				if (AppHelper.sendMessage(this, GlobalMessage.MAIN_MSG_REGISTER_MESSENGER, data) != null)
					break;
				
				AppHelper.sendMessage(this, GlobalMessage.MAIN_MSG_IM_SYNC_STATUS, null);
			}

			bResult = true;
		}
		while (false);

		return bResult;
	}

	public void onServiceDisconnected(ComponentName className)
	{
		// Unbinding a connection that is no longer registered throws IllegalArgumentException,
		// which is only logged here.
		if (mServiceConnection != null)
		{
			try
			{
				mActivity.unbindService(mServiceConnection);
			}
			catch (IllegalArgumentException e)
			{
				airGLogger.w(e.getMessage());
			}
				
			// service has been killed; if a progress dialog is showing, tell the user that the service has stopped.
			if (mProgressDialog.isShowing())
			{
				airGDialog.buildDialog(mActivity, 
						R.string.service_stopped_title, 
						R.string.service_stopped_msg, 
						android.R.string.ok, 
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								mActivity.finish();
							}}, 
						false, 
						true, 
						true);
			}
		}

		mMessengerOut = null;

		// if the associated service has been disconnected, we don't want any progress dialogs still showing
		hideProgressDialog();
	}

	/**
	 * The layout is inflated only while no content view is held, so later calls with another
	 * layout id keep the first view until clearContentView resets it.
	 */
	public void onSetContentView(int layoutResID)
	{
		if (mContentView == null)
		{
			mContentView = airGAndroidOS.getLayoutInflater(mActivity).inflate(layoutResID, null);
			mActivity.setContentView(mContentView);
		}

		// The header is initialised again on every call through the activity, so its override also
		// runs.
		if (mCustomHeader)
			mBaseActivity.initHeader();
	}

	/**
	 * Returns true if the event was captured, false otherwise
	 */
	public boolean onKeyPressed(int keyCode)
	{
		boolean bResult = false;

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// The back press is recorded before the activity decides whether to consume it.
				Flurry.screenCancelBack();
				bResult = mBaseActivity.onBackKeyPressed();
				break;

			default:
				break;
		}

		return bResult;
	}

	/**
	 * Outside HomeTab this returns false and leaves the press to the caller. Inside HomeTab from
	 * another tab, the press switches to ACTIVE_IM and is consumed. On ACTIVE_IM, a first press
	 * starts the timer and shows the toast; a second press while the timer still reports running
	 * stops it, sends the task to the back and cancels the toast. Both of those presses return
	 * true.
	 */
	public boolean onBackKeyPressed()
	{
		boolean bResult = true;

		Activity activity = mActivity.getParent();
		if (activity instanceof HomeTab)
		{
			HomeTab homeTab = (HomeTab)activity;
			TabHost tabHost = homeTab.getTabHost();

			int activeIMTab = HomeTab.Tabs.ACTIVE_IM.ordinal();
			if (tabHost.getCurrentTab() != activeIMTab)
			{
				tabHost.setCurrentTab(activeIMTab);
			}
			else
			{
				if (mDoubleBackTimer.isRunning())
				{
					mDoubleBackTimer.stop();
					activity.moveTaskToBack(true);
					mDoubleBackToast.cancel();
				}
				else
				{
					mDoubleBackTimer.start();
					mDoubleBackToast.show();
				}
			}
		}
		else
			bResult = false;

		return bResult;
	}

	/**
	 * Does nothing unless onCreate received customHeader=true. The title layout is installed only
	 * once and only in an unembedded activity; an embedded one reads the views from the parent's
	 * window, which must contain headerPrimary and headerSecondary, or the lookups below fail with
	 * a null view.
	 */
	public void initHeader()
	{
		if (mCustomHeader)
		{
			Activity parent = mActivity.getParent();

			if (!mIsHeaderInit)
			{
				if (parent == null)
				{	// We're showing the custom header here
					mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_titlebar);
				}

				// Set before the setters at the end of this method, because each of them checks
				// this flag.
				mIsHeaderInit = true;
			}

			Window window;
			if (parent == null)
				window = mActivity.getWindow();
			else
				window = parent.getWindow();

			mHeaderPrimaryView = (RelativeLayout)window.findViewById(R.id.headerPrimary);
			mHeaderSecondaryView = (RelativeLayout)window.findViewById(R.id.headerSecondary);

			mHeaderActionsContainerView = (LinearLayout)mHeaderPrimaryView.findViewById(R.id.headerActionsContainer);
			// Calling initHeader again removes every action item added earlier, so item indexes
			// start from zero again.
			mHeaderActionsContainerView.removeAllViews();
			mSyncProgress = (ProgressBar)mHeaderPrimaryView.findViewById(R.id.sync_progress);
			mHeaderTitleContainerView = (RelativeLayout)mHeaderPrimaryView.findViewById(R.id.headerTitleContainer);
			mHeaderTitleTextView = (TextView)mHeaderTitleContainerView.findViewById(R.id.headerTitleText);
			mHeaderSubtitleTextView = (TextView)mHeaderTitleContainerView.findViewById(R.id.headerSubtitleText);
			mHeaderTitleImageView = (ImageView)mHeaderTitleContainerView.findViewById(R.id.headerTitleImage);
			mHeaderTitleImageTextSeparatorView = (ImageView)mHeaderTitleContainerView.findViewById(R.id.headerTitleImageTextSeparator);

			mHeaderStatusContainerView = (RelativeLayout)mHeaderPrimaryView.findViewById(R.id.headerStatusContainer);
			mHeaderStatusIconView = (ImageView)mHeaderStatusContainerView.findViewById(R.id.headerStatusIcon);

			// Resets the header to its default look: primary layout shown, actions and title
			// visible, status icon hidden.
			setHeaderViewVisible(HeaderView.PRIMARY);
			setHeaderActionItemsVisibility(true);
			setHeaderTitleVisibility(true);
			setHeaderStatusIconVisibility(false);
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean bResult = false;

		int keyCode = event.getKeyCode();
		// Only ACTION_DOWN is sent to the activity's onKeyPressed, so the matching ACTION_UP
		// returns false.
		switch(event.getAction())
		{
			case KeyEvent.ACTION_DOWN:
				bResult = mBaseActivity.onKeyPressed(keyCode);
				break;

			default:
				break;
		}

		return bResult;
	}

	/**
	 * Returns false before initHeader; otherwise returns the airGView helper's result, the same
	 * pattern as the other header setters.
	 */
	public boolean setHeaderTitleVisibility(boolean show)
	{
		boolean result;

		if (!mIsHeaderInit)
			result = false;
		else
			result = airGView.setViewVisibility(mHeaderTitleContainerView, show);

		return result;
	}
	public boolean setHeaderTitleText(String titleString)
	{
		boolean result;

		if (!mIsHeaderInit)
		{
			result = false;
		}
		else
		{
			result = airGView.setTextViewText(mHeaderTitleTextView, titleString);
			// A text title replaces any image title, so the image and the separator are hidden
			// only when the text was set.
			if (result)
			{
				mHeaderTitleImageView.setVisibility(View.GONE);
				mHeaderTitleTextView.setVisibility(View.VISIBLE);
				mHeaderTitleImageTextSeparatorView.setVisibility(View.GONE);
			}
		}

		return result;
	}
	public boolean setHeaderTitleAndSubtitleText(String title, String subtitle)
	{
		// When the title fails the subtitle is left untouched, and nothing here ever hides a
		// subtitle once it is shown.
		boolean result = setHeaderTitleText(title);

		if (result)
		{
			if (airGView.setTextViewText(mHeaderSubtitleTextView, subtitle))
				result = true;
			else
				result = false;
		}

		if (result)
			mHeaderSubtitleTextView.setVisibility(View.VISIBLE);

		return result;
	}
	public boolean setHeaderTitleText(int titleId)
	{
		boolean result = false;

		if (mIsHeaderInit)
		{
			String titleString;

			try
			{
				// A missing string id is logged and gives false rather than throwing to the
				// caller.
				titleString = mActivity.getApplicationContext().getResources().getString(titleId);
			}
			catch (Resources.NotFoundException ex)
			{
				airGLogger.e(ex);
				return result;
			}

			result = setHeaderTitleText(titleString);
		}

		return result;
	}
	public boolean setHeaderTitleTextColor(int colorId, boolean fromResource)
	{
		boolean result;

		if (!mIsHeaderInit)
			result = false;
		else
			result = airGView.setTextViewTextColor(mActivity, mHeaderTitleTextView, colorId, fromResource);

		return result;
	}
	public TextView getHeaderTitleText()
	{
		TextView textView;

		if (!mIsHeaderInit)
			textView = null;
		else
			textView = mHeaderTitleTextView;

		return textView;
	}

	public boolean setHeaderTitleImage(int resourceId)
	{
		boolean result;

		if (!mIsHeaderInit)
			result = false;
		else
		{
			result = airGView.setImageViewResource(mHeaderTitleImageView, resourceId);
			if (result)
			{
				mHeaderTitleImageView.setVisibility(View.VISIBLE);
				mHeaderTitleTextView.setVisibility(View.GONE);
				mHeaderTitleImageTextSeparatorView.setVisibility(View.GONE);
			}
		}

		return result;
	}
	public boolean setHeaderTitleTextAndImage(int resourceId, int textId)
	{
		boolean result = false;

		if (mIsHeaderInit)
		{
			String titleString;

			try
			{
				titleString = mActivity.getApplicationContext().getResources().getString(textId);
			}
			catch (Resources.NotFoundException ex)
			{
				airGLogger.e(ex);
				return result;
			}

			result = setHeaderTitleTextAndImage(resourceId, titleString);
		}

		return result;
	}
	/**
	 * Image and text are applied separately. For example, if the image is set but the text fails,
	 * the image shows, the text and separator are gone, and the result is false.
	 */
	public boolean setHeaderTitleTextAndImage(int resourceId, String textString)
	{
		if (!mIsHeaderInit)
			return false;

		boolean imageSet = airGView.setImageViewResource(mHeaderTitleImageView, resourceId);
		boolean textSet = airGView.setTextViewText(mHeaderTitleTextView, textString);

		mHeaderTitleImageView.setVisibility(imageSet ? View.VISIBLE : View.GONE);
		mHeaderTitleTextView.setVisibility(textSet ? View.VISIBLE : View.GONE);
		mHeaderTitleImageTextSeparatorView.setVisibility(imageSet && textSet ? View.VISIBLE : View.GONE);

		return imageSet && textSet;
	}
	public ImageView getHeaderTitleImage()
	{
		ImageView imageView;

		if (!mIsHeaderInit)
			imageView = null;
		else
			imageView = mHeaderTitleImageView;

		return imageView;
	}

	public boolean setHeaderStatusIconVisibility(boolean show)
	{
		boolean bResult;

		if (!mIsHeaderInit)
			bResult = false;
		else
			bResult = airGView.setViewVisibility(mHeaderStatusContainerView, show);

		return bResult;
	}
	public boolean setHeaderStatusIconResource(int resourceId)
	{
		boolean bResult;

		if (!mIsHeaderInit)
			bResult = false;
		else
			bResult = airGView.setImageViewResource(mHeaderStatusIconView, resourceId);

		return bResult;
	}
	public boolean setHeaderStatusIconDimensions(int width, int height)
	{
		boolean bResult;

		if (!mIsHeaderInit)
			bResult = false;
		else
			bResult = airGView.setViewDimensions(mActivity, mHeaderStatusIconView, width, height);

		return bResult;
	}
	public ImageView getHeaderStatusIcon()
	{
		ImageView imageView;

		if (!mIsHeaderInit)
			imageView = null;
		else
			imageView = mHeaderStatusIconView;

		return imageView;
	}

	/**
	 * The item is added only when the image, its listener and the forwarding listener are all set.
	 * It is appended last, so its index for the index-based setters equals the number of items
	 * added before it since initHeader.
	 */
	public boolean addHeaderActionItem(int resourceId, View.OnClickListener listener, boolean visible)
	{
		boolean result = false;

		if (mIsHeaderInit)
		{
			View headerActionItem =	airGAndroidOS.getLayoutInflater(mActivity).inflate(R.layout.custom_titlebar_action, null);
			final ImageView headerActionImageView = (ImageView)headerActionItem.findViewById(R.id.headerActionImage);

			// clicks on the whole item are forwarded to the image
			View.OnClickListener forwardListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					headerActionImageView.performClick();
				}
			};

			if (airGView.setImageViewResource(headerActionImageView, resourceId) &&
				airGView.setViewClickListener(headerActionImageView, listener) &&
				airGView.setViewClickListener(headerActionItem, forwardListener))
			{
				mHeaderActionsContainerView.addView(headerActionItem);
				result = airGView.setViewVisibility(headerActionItem, visible);
			}
		}

		return result;
	}

	public boolean setHeaderActionItemsVisibility(boolean visible)
	{
		boolean result;

		if (!mIsHeaderInit)
			result = false;
		else
			result = airGView.setViewVisibility(mHeaderActionsContainerView, visible);

		return result;
	}
	/**
	 * getChildAt returns null for an index outside the container, so such an index gives false.
	 */
	public boolean setHeaderActionItemVisibility(int index, boolean visible)
	{
		boolean result = false;

		if (mIsHeaderInit)
		{
			View headerActionItem = mHeaderActionsContainerView.getChildAt(index);
			if (headerActionItem != null)
				result = airGView.setViewVisibility(headerActionItem, visible);
		}

		return result;
	}
	public boolean setHeaderActionItemResource(int index, int resourceId)
	{
		boolean result = false;

		if (mIsHeaderInit)
		{
			View headerActionItem = mHeaderActionsContainerView.getChildAt(index);
			if (headerActionItem != null)
			{
				ImageView headerActionImageView = (ImageView)headerActionItem.findViewById(R.id.headerActionImage);
				result = airGView.setImageViewResource(headerActionImageView, resourceId);
			}
		}

		return result;
	}
	public boolean setHeaderActionItemDimensions(int index, int width, int height)
	{
		boolean result = false;

		if (mIsHeaderInit)
		{
			View headerActionItem = mHeaderActionsContainerView.getChildAt(index);
			if (headerActionItem != null)
			{
				ImageView headerActionImageView = (ImageView)headerActionItem.findViewById(R.id.headerActionImage);
				result = airGView.setViewDimensions(mActivity, headerActionImageView, width, height);
			}
		}

		return result;
	}
	public boolean setHeaderActionItemClickListener(int index, View.OnClickListener listener)
	{
		boolean result = false;

		if (mIsHeaderInit)
		{
			View headerActionItem = mHeaderActionsContainerView.getChildAt(index);
			if (headerActionItem != null)
			{
				// The listener goes on the whole item and replaces its forwarding listener; the
				// image keeps the listener from addHeaderActionItem.
				result = airGView.setViewClickListener(headerActionItem, listener);
			}
		}

		return result;
	}

	/**
	 * The second visibility call is skipped when the first fails, thanks to ||, and the result is
	 * true only when both succeed.
	 */
	public boolean setHeaderViewVisible(HeaderView headerView)
	{
		boolean result = true;

		if (!mIsHeaderInit || headerView == null)
			result = false;
		else
		{
			switch (headerView)
			{
				case NONE:
					if (!airGView.setViewVisibility(mHeaderPrimaryView, false) ||
						!airGView.setViewVisibility(mHeaderSecondaryView, false))
						result = false;
					break;
				case PRIMARY:
					if (!airGView.setViewVisibility(mHeaderPrimaryView, true) ||
						!airGView.setViewVisibility(mHeaderSecondaryView, false))
						result = false;
					break;
				case SECONDARY:
					if (!airGView.setViewVisibility(mHeaderPrimaryView, false) ||
						!airGView.setViewVisibility(mHeaderSecondaryView, true))
						result = false;
					break;
				default:
					result = false;
					break;
			}
		}

		return result;
	}
	public RelativeLayout getHeaderPrimaryView()
	{
		RelativeLayout headerView;

		if (!mIsHeaderInit)
			headerView = null;
		else
			headerView = mHeaderPrimaryView;

		return headerView;
	}
	public RelativeLayout getHeaderSecondaryView()
	{
		RelativeLayout headerView;

		if (!mIsHeaderInit)
			headerView = null;
		else
			headerView = mHeaderSecondaryView;

		return headerView;
	}

	public Handler getHandler()
	{
		return mIncomingHandler;
	}

	public Messenger getMessengerIn()
	{
		return mMessengerIn;
	}

	public Messenger getMessengerOut()
	{
		return mMessengerOut;
	}

	public void showNetworkErrorDialog()
	{
		// The progress dialog is hidden first, so the error dialog is the only one left on screen.
		hideProgressDialog();

		// A new dialog is built only when none is showing; an old one that is not showing is
		// dismissed before it is replaced.
		if ((mNetworkErrorDialog == null) || !mNetworkErrorDialog.isShowing())
		{
			if (mNetworkErrorDialog != null)
				mNetworkErrorDialog.dismiss();

			mNetworkErrorDialog = airGDialog.buildSimpleDialog(mActivity,
															   R.string.network_error,
															   R.string.check_connection_retry,
															   true,
															   true);
		}
	}

	/**
	 * Each of the four overloads ends in showProgressDialog(String, int[]); the uids let
	 * hideProgressDialog(int) target this dialog.
	 */
	public void showProgressDialog(int resId, int uid)
	{
		showProgressDialog(resId, new int[] {uid});
	}
	
	public void showProgressDialog(String msg, int uid)
	{
		showProgressDialog(msg, new int[]{uid});
	}

	public void showProgressDialog(int resId, int[] uids)
	{
		showProgressDialog(airGString.getStringResource(mActivity.getApplicationContext().getResources(), resId), uids);
	}

	public void showProgressDialog(String msg, int[] uids)
	{
		try {
			mProgressDialog.show(msg, uids);
		} catch (WindowManager.BadTokenException ex) {
			airGLogger.e("showProgressDialog err: %s", ex.toString());
		}
	}

	public void hideProgressDialog(int uid)
	{
		// Hides the dialog by uid; the no-argument form below hides it whatever uid showed it.
		mProgressDialog.hide(uid);
	}

	public void hideProgressDialog()
	{
		mProgressDialog.hide();
	}

	public void clearContentView()
	{
		mContentView = null;
	}
	
	public Context getActivity()
	{
		return mActivity;
	}

    /**
     * Each launch helper builds its intent through buildIntent, so every intent it starts carries
     * FLAG_ACTIVITY_SINGLE_TOP.
     */
    public static void startActivity(Activity activity, Class<?> className, Bundle arguments)
	{
		activity.startActivity(buildIntent(activity, className, arguments));
	}

	public static void startChooserActivity(Activity activity, String action, String type, Bundle arguments, String title)
	{
		Intent intent = buildIntent(action, type, arguments);
		activity.startActivity(Intent.createChooser(intent, title));
	}
	
	public static void startActionActivity(Activity activity, String action, Uri data, Bundle arguments)
	{
		activity.startActivity(buildIntent(action, data, arguments));
	}

	public static void startActivityForResult(Activity activity, Class<?> className, Bundle arguments, int requestCode)
	{
		activity.startActivityForResult(buildIntent(activity, className, arguments), requestCode);
	}

	public static void startActionActivityForResult(Activity activity, String action, String type, Bundle arguments, int requestCode)
	{
		activity.startActivityForResult(buildIntent(action, type, arguments), requestCode);
	}

	public static void startActionActivityForResult(Activity activity, String action, Uri data, Bundle arguments, int requestCode)
	{
		activity.startActivityForResult(buildIntent(action, data, arguments), requestCode);
	}

	public static void showShareMenu(Context context)
	{
		Resources res = context.getResources();

		Intent shareIntent=new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		// Uses the second string of the stored share pair; when no pair is stored, it falls back
		// to the built-in text.
		String shareText = "";
		Pair<String, String> shareStrings = SessionPreferences.getShareInviteString(context);

		if (shareStrings != null)
			shareText = shareStrings.second;
		else
		{
			airGLogger.e("No share string. Reverting to default.");
			shareText = airGString.getStringResource(res, R.string.tweet_text);
		}

		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

		context.startActivity(Intent.createChooser(shareIntent, airGString.getStringResource(res, R.string.share_hookt_id)));
	}

	public static void showShareStatus(Context context)
	{
		Resources res = context.getResources();

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		// The shared text is the user's status text, a space, then the tagline.
		String status = SessionPreferences.getUserStatus(context).getText()
						+ " " +
						airGString.getStringResource(res, R.string.status_tagline);

		shareIntent.putExtra(Intent.EXTRA_TEXT, status);

		context.startActivity(Intent.createChooser(shareIntent, airGString.getStringResource(res, R.string.share_status)));
	}

	public static Intent buildIntent(Context context, Class<?> className, Bundle extras)
	{
		Intent intent = new Intent(context, className);

		initializeIntentDefaults(intent, null, extras);

		return intent;
	}

	private static Intent buildIntent(String action, String type, Bundle extras)
	{
		Intent intent = new Intent(action);

		initializeIntentDefaults(intent, type, extras);

		return intent;
	}

	private static Intent buildIntent(String action, Uri data, Bundle extras)
	{
		Intent intent = new Intent(action, data);

		initializeIntentDefaults(intent, null, extras);

		return intent;
	}

	/**
	 * A null type or null extras leaves that part of the intent unchanged.
	 */
	private static void initializeIntentDefaults(Intent intent, String type, Bundle extras)
	{
		if (type != null)
			intent.setType(type);

		if (extras != null)
		{
			Bundle intentExtras = intent.getExtras();
			if (intentExtras == null)
				intent.putExtras(extras);
			else
				intentExtras.putAll(extras);
		}

		// setFlags replaces every flag already on the intent instead of adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}
	
	public void showSyncIndicator(){
		if(mSyncProgress == null){
			airGLogger.d("No sync progressbar to show");
		} else {
			mSyncProgress.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideSyncIndicator(){
		if(mSyncProgress == null){
			airGLogger.d("No sync progressbar to hide");
		} else {
			// View.INVISIBLE keeps the bar's layout space, unlike GONE.
			mSyncProgress.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Messages are parsed into airGMessage and offered to the activity first; only those it does
	 * not handle fall through to CommonIncomingHandler. Everything is dropped while the activity
	 * is not in the foreground.
	 */
	private class IncomingHandler extends CommonIncomingHandler
	{
		public IncomingHandler(BaseActivityHelper baseActivityHelper, Activity activity)
		{
			super(baseActivityHelper, activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (mIsInForeground)
			{ 	// only handle messages here if activity is in foreground
				Bundle bundle = msg.getData();
				airGMessage airgMessage = airGMessage.parse(bundle);

				if (!mBaseActivity.handleIncomingMessage(airgMessage, bundle))
					super.handleMessage(msg);
			}
		}
	}
}
