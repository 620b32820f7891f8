/*
 * Tab-hosting base screen that hands nearly every lifecycle, menu, key, service and layout call to
 * a BaseActivityHelper, so tabbed screens share the behaviour of the app's other base screens. The
 * helper is created in onCreate after the platform's onCreate, and every later delegating method
 * relies on it, so none of them may run before it. Subclasses can choose through the two-argument
 * onCreate whether the custom header is set up. Once tabs exist, they can call removeTabStrip to
 * hide the tab widget's bottom strip.
 */
package com.jaldelor.hookt;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabWidget;

import com.jaldelor.hookt.ui.TooltipOverlay;
import com.jaldelor.hookt.util.airGLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseTabActivity extends TabActivity
		implements IBaseActivity {
			
	/**
	 * Null until onCreate runs. Every delegating override below dereferences it, so the lifecycle
	 * order set up in onCreate is what keeps those calls valid.
	 */
	protected BaseActivityHelper mBaseActivityHelper;
	
	/**
	 * Declared for subclasses; nothing in this class assigns it, and initTooltipOverlay here
	 * leaves it unset.
	 */
	protected TooltipOverlay mTooltipOverlay;

	public BaseTabActivity() {
		mBaseActivityHelper = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, true);
	}
			
	/**
	 * The platform onCreate runs first so the activity is set up before the helper is built and
	 * initialised. customHeader is passed straight to the helper, and the one-argument onCreate
	 * always passes true.
	 */
	protected void onCreate(Bundle savedInstanceState, boolean customHeader) {
		super.onCreate(savedInstanceState);
		mBaseActivityHelper = new BaseActivityHelper(this);
		mBaseActivityHelper.onCreate(savedInstanceState, customHeader);
	}

	@Override
	protected void onRestart() {
		super.onRestart();		
		mBaseActivityHelper.onRestart();		
	}

	@Override
	protected void onStart() {
		super.onStart();
		mBaseActivityHelper.onStart();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {			
		super.onConfigurationChanged(newConfig);		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {			
		super.onPostCreate(savedInstanceState);		
	}	

	@Override
	protected void onResume() {	
		super.onResume();
		mBaseActivityHelper.onResume();			
	}
	
	@Override
	protected void onPostResume() {			
		super.onPostResume();	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mBaseActivityHelper.onPause();		
	}

	@Override
	protected void onStop() {
		super.onStop();
		mBaseActivityHelper.onStop();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    mBaseActivityHelper.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
    	// Results go only to the helper, which receives the request code, result code and returned
    	// intent as given.
    	mBaseActivityHelper.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		return mBaseActivityHelper.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper gets the first chance; because of short-circuit evaluation, the platform
		// handler runs only when the helper returns false.
		return mBaseActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onServiceConnected(ComponentName name, IBinder service, boolean registerMessenger) {	
		return mBaseActivityHelper.onServiceConnected(name, service, registerMessenger);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {	
		mBaseActivityHelper.onServiceDisconnected(name);
	}
	
	@Override
	public boolean onKeyPressed(int keyCode) {
		return mBaseActivityHelper.onKeyPressed(keyCode);		
	}
	
	@Override
	public boolean onBackKeyPressed() {
		return mBaseActivityHelper.onBackKeyPressed();
	}
		
	@Override
	public void setContentView(int layoutResID) {
		// Layout setting is routed to the helper instead of the platform's setContentView, so any
		// layout a subclass sets passes through the helper.
		mBaseActivityHelper.onSetContentView(layoutResID);		
	}

	@Override
	public void setContentOverlay() {
		mBaseActivityHelper.setContentOverlay();
	}

	@Override
	public void initHeader() {		
		mBaseActivityHelper.initHeader();
		// After the helper builds the header, the title is made visible for tabbed screens.
		mBaseActivityHelper.setHeaderTitleVisibility(true);
	}

	@Override
	public void initTooltipOverlay() {
	}
	
	@Override
	public void onDataSyncStartMessage(Bundle messageData) {
				
	}

	@Override
	public void onDataSyncDoneMessage(Bundle messageData) {
		
	}
			
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Same precedence as menu selection: a key event the helper consumes never reaches the
		// platform dispatcher.
		return mBaseActivityHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}
	
	//////////////////////////////////////////////////
	// COMMON Options Help Methods
		
	@Override
	public int getContentBackgroundResId() {
		return mBaseActivityHelper.getDefaultContentBackgroundResId();
	}
	
	@Override
	public boolean loginRequired() {
		// Tabbed screens report that they require a signed-in user; a subclass overrides this to
		// answer otherwise.
		return true;
	}
	
	//////////////////////////////////////////////////
	// COMMON Tab Specific Helper Methods
	protected void removeTabStrip() {
		
		final TabWidget tabWidget = getTabWidget();
		
		// remove bottom strip
		try {		
			 // Reflection looks up the TabWidget's declared strip fields by name. If either field
			 // is absent, NoSuchFieldException sends control to the setStripEnabled(false)
			 // fallback instead.
			 Field bottomLeftStripField = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
			 Field bottomRightStripField = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
			 if (!bottomLeftStripField.isAccessible()) bottomLeftStripField.setAccessible(true);
			 if (!bottomRightStripField.isAccessible()) bottomRightStripField.setAccessible(true);
			 Resources res = getResources();
			 // Both strips are replaced with a transparent drawable so nothing visible is drawn
			 // below the tabs.
			 bottomLeftStripField.set(tabWidget, res.getDrawable(android.R.color.transparent));
			 bottomRightStripField.set(tabWidget, res.getDrawable(android.R.color.transparent));
		 }
		 catch (NoSuchFieldException nsfe) {	    	
			 
			 try {	    		
				 Method tabStripEnabledMethod = tabWidget.getClass().getDeclaredMethod("setStripEnabled", Boolean.TYPE);	    	
				 tabStripEnabledMethod.invoke(tabWidget, false);
			 }
			 catch (Exception e) {
				 // Failures in either path are logged and swallowed so the screen keeps running
				 // with the tab widget as it then stands.
				 airGLogger.e(e.toString(), null);	
			 }
		 }
		 catch (Exception e) {
			 airGLogger.e(e.toString(), null);			
		 }		
		
	}
	
	////////////////////////////////////////////////////////
	// Getters/Setters
	
	@Override
	public BaseActivityHelper getBaseActivityHelper() {
		return mBaseActivityHelper;
	}
}
