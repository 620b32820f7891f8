/*
 * Routes every lifecycle step, menu, key, service-connection and activity-result callback of a
 * plain activity to one BaseActivityHelper that the instance owns. The helper is created in
 * onCreate, after the framework's own onCreate, and every forwarding method reads
 * mBaseActivityHelper, so none of them may run before onCreate. Lifecycle overrides call the
 * framework first and the helper second. Menu selection and key dispatch ask the helper first and
 * fall back to the framework only when it returns false.
 */
package com.jaldelor.hookt.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseActivity extends Activity implements IBaseActivity {

	/**
	 * Null until onCreate runs. Subclasses reach the helper through this field for header text and
	 * progress dialogs.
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
        // The framework's onCreate has to run before the helper is built. A subclass must
        // therefore call an onCreate overload before setContentView or any other forwarding
        // method, or those calls hit a null helper.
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
		// Results are handed only to the helper, and Activity.onActivityResult is not called.
		mBaseActivityHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return mBaseActivityHelper.onCreateOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The short-circuit skips the framework handler whenever the helper reports the item as
		// handled.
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
    	// The layout id goes to the helper rather than to Activity.setContentView, so a subclass
    	// layout is set only through the helper.
    	mBaseActivityHelper.onSetContentView(layoutResID);
    }

    /**
     * Subclasses that override this call super first and then set their own title text through the
     * helper.
     */
    public void initHeader() {
    	mBaseActivityHelper.initHeader();
    	mBaseActivityHelper.setHeaderTitleVisibility(true);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When the helper returns true, the event is consumed and never reaches the framework's
		// dispatch.
		return mBaseActivityHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean loginRequired() {
		// Defaults to true; a subclass overrides it to opt out.
		return true;
	}

	@Override
	public BaseActivityHelper getBaseActivityHelper() {
		return mBaseActivityHelper;
	}

	/**
	 * The two sync callbacks are no-op defaults for subclasses to override.
	 */
	@Override
	public void onDataSyncStartMessage(Bundle messageData) {
		//do nothing	
	}

	@Override
	public void onDataSyncDoneMessage(Bundle messageData) {
		//do nothing		
	}

	@Override
	public void showUpgradeScreen() {
		mBaseActivityHelper.showUpgradeScreen();
	} 	
    
}
