/*
 * Routes a tab host's lifecycle, menu, key, service and result callbacks to one
 * BaseActivityHelper, which is built in onCreate after TabActivity's own onCreate. The framework
 * handles each lifecycle step before the helper. For menu items and key events the helper goes
 * first, and the framework acts only if the helper declines. Separately, removeTabStrip uses
 * reflection to hide the strip drawn under the tab widget. It tries the widget's strip fields
 * first and falls back to its setStripEnabled method.
 */
package com.jaldelor.hookt.activity;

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

import com.jaldelor.hookt.util.airGLogger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseTabActivity extends TabActivity implements IBaseActivity {

	/**
	 * Null until onCreate builds it, and every forwarding method depends on it.
	 */
	protected BaseActivityHelper mBaseActivityHelper = null; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		onCreate( savedInstanceState, true );		
	}

	/*
	 * This can be used to create activities without the common header
	 */
	protected void onCreate(Bundle savedInstanceState, boolean useCommonHeader ) {

		// TabActivity has to finish its own onCreate before the helper is created. Subclasses must
		// call an onCreate overload before setContentView, because that call also goes through the
		// helper.
		super.onCreate(savedInstanceState);
		mBaseActivityHelper = new BaseActivityHelper(this); 
		mBaseActivityHelper.onCreate(savedInstanceState, useCommonHeader);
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

		//nothing to do
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		//nothing to do
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		//nothing to do
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBaseActivityHelper.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		//nothing to do
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//nothing to do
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The helper alone handles results; TabActivity's onActivityResult is skipped.
		mBaseActivityHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return mBaseActivityHelper.onCreateOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The framework's handler runs only when the helper returns false.
		return mBaseActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onServiceConnected(ComponentName name, IBinder service, boolean registerMessenger) {
		return mBaseActivityHelper.onServiceConnected(name, service, registerMessenger);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		mBaseActivityHelper.onServiceDisconnected(className);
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
		// The tab layout id is passed to the helper instead of TabActivity.setContentView.
		mBaseActivityHelper.onSetContentView(layoutResID);
	}

	public void initHeader() {
		mBaseActivityHelper.initHeader();
		mBaseActivityHelper.setHeaderTitleVisibility(true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// If the helper consumes the key event, TabActivity never dispatches it.
		return mBaseActivityHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean loginRequired() {
		return true;
	}
	
	/**
	 * Both fields are looked up before either is written. If one is missing, NoSuchFieldException
	 * is thrown while the widget is still unchanged, and the method fallback runs.
	 */
	protected void removeTabStrip() {
		
		TabWidget tabWidget =  getTabWidget();
        Field bottomLeftStrip;
        Field bottomRightStrip;
        
		try {

			// getDeclaredField searches only the widget's exact runtime class, not its
			// superclasses.
			bottomLeftStrip = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
			bottomRightStrip = tabWidget.getClass().getDeclaredField("mBottomRightStrip");

			// Both fields are private, so each must be made accessible before it can be set.
			if (!bottomLeftStrip.isAccessible()) {
			    bottomLeftStrip.setAccessible(true);
			}
			
			if (!bottomRightStrip.isAccessible()) {
			    bottomRightStrip.setAccessible(true);
			}

			Resources res = getResources();			

			// Replacing both strip drawables with a transparent one leaves the strip in place but
			// invisible.
			bottomLeftStrip.set(tabWidget, res.getDrawable(android.R.color.transparent));
			bottomRightStrip.set(tabWidget, res.getDrawable(android.R.color.transparent));
		}
		catch(NoSuchFieldException nsfe) {

			// The strip fields are missing from this TabWidget, so fall back to
			//  its setStripEnabled method.
            try {
                // getDeclaredMethod also looks only in the runtime class. A missing method or a
                // failed invoke is logged, and the strip is left as it was.
                Method method = tabWidget.getClass().getDeclaredMethod("setStripEnabled", boolean.class);
                method.invoke(tabWidget, false);
            } 
            catch (Exception ex) {
            	airGLogger.e(ex.toString(), null);
            }                            
		}
		catch(Exception e) {
           	// Any other reflection failure, such as an access error while setting a field, is
           	// logged rather than thrown, so the tab screen still opens with its strip showing.
           	airGLogger.e(e.toString(), null);
		}		
	}

	@Override
	public BaseActivityHelper getBaseActivityHelper() {
		return mBaseActivityHelper;
	}

	/**
	 * Sync messages are ignored by default, and subclasses override these callbacks to respond.
	 */
	@Override
	public void onDataSyncStartMessage(Bundle messageData) {
		//do nothing	
	}

	@Override
	public void onDataSyncDoneMessage(Bundle messageData) {
		//do nothing		
	}
}
