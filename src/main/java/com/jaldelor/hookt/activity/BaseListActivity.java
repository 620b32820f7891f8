/*
 * Gives list screens the same forwarding that BaseActivity gives plain activities, built on
 * ListActivity. One BaseActivityHelper is created in onCreate and then receives each lifecycle
 * step, menu event, key event, service connection and activity result. The framework handles each
 * lifecycle step before the helper does. For menu items and key events the helper decides first,
 * and the framework acts only when the helper returns false.
 */
package com.jaldelor.hookt.activity;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

public abstract class BaseListActivity extends ListActivity implements IBaseActivity {

	/**
	 * Stays null until onCreate, and subclasses use it directly.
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

        // ListActivity's onCreate must run before the helper exists. Any forwarding call made
        // before this point, such as setContentView, would dereference a null helper.
        super.onCreate(savedInstanceState);
        mBaseActivityHelper = new BaseActivityHelper(this); 
        // Passing false for useCommonHeader lets a list screen skip the shared header.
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
		// Only the helper receives activity results; ListActivity's own handler is bypassed.
		mBaseActivityHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return mBaseActivityHelper.onCreateOptionsMenu(menu);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The framework sees the item only when the helper leaves it unhandled.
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
    	// ListActivity's setContentView is not called here. The helper alone receives the layout
    	// id, so a list layout is set only through the helper.
    	mBaseActivityHelper.onSetContentView(layoutResID);
    }
    
    /**
     * Builds the header through the helper and then makes its title visible. Overrides should call
     * super before setting the title text.
     */
    public void initHeader() {
    	mBaseActivityHelper.initHeader();
    	mBaseActivityHelper.setHeaderTitleVisibility(true);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A true result from the helper swallows the key event before ListActivity dispatches it.
		return mBaseActivityHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public boolean loginRequired() {
		// Screens built on this class require login unless they override this.
		return true;
	}

	@Override
	public BaseActivityHelper getBaseActivityHelper() {
		return mBaseActivityHelper;
	}

	/**
	 * Ignores sync start and done messages unless a subclass overrides these callbacks.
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
