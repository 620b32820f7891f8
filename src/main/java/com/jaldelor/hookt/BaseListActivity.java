/*
 * A ListActivity base that forwards lifecycle, menu, key, service and content-view calls to a
 * BaseActivityHelper created in onCreate. Each lifecycle override calls the platform method first
 * and then the matching helper method. For menus and key events, the helper gets the first chance
 * and the platform handles the call only when the helper returns false. Subclasses get empty hooks
 * for tooltips and data sync, and a login requirement that is on by default.
 */
package com.jaldelor.hookt;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.jaldelor.hookt.ui.TooltipOverlay;

public abstract class BaseListActivity extends ListActivity implements IBaseActivity {
	protected TooltipOverlay mTooltipOverlay;
	
    /**
     * This stays null until onCreate, and the forwarding methods use it directly, so they need
     * onCreate to have run.
     */
    protected BaseActivityHelper mBaseActivityHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The plain lifecycle entry turns tooltip support on. A subclass can call the two-argument
    	// form with false instead.
    	onCreate(savedInstanceState, true);
    }
    
    protected void onCreate(Bundle savedInstanceState, boolean supportTooltip) {
    	super.onCreate(savedInstanceState);
    	// The helper is built after the platform onCreate and before its own onCreate, which
    	// receives the tooltip flag.
    	mBaseActivityHelper = new BaseActivityHelper(this);
    	mBaseActivityHelper.onCreate(savedInstanceState, supportTooltip);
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
        // The platform method is not called here, so the helper alone handles activity results.
        mBaseActivityHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return mBaseActivityHelper.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The platform handler runs only when the helper does not claim the item.
        return mBaseActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public boolean onServiceConnected(ComponentName name, IBinder service, boolean bound) {
        return mBaseActivityHelper.onServiceConnected(name, service, bound);
    }

    public void onServiceDisconnected(ComponentName name) {
        mBaseActivityHelper.onServiceDisconnected(name);
    }

    public boolean onKeyPressed(int keyCode) {
        return mBaseActivityHelper.onKeyPressed(keyCode);
    }

    public boolean onBackKeyPressed() {
        return mBaseActivityHelper.onBackKeyPressed();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is not passed to the platform method here; the helper takes care of it.
        mBaseActivityHelper.onSetContentView(layoutResID);
    }

    @Override
    public void setContentOverlay() {
        mBaseActivityHelper.setContentOverlay();
    }

    @Override
    public void initTooltipOverlay() {
    }

    @Override
    public void initHeader() {
        mBaseActivityHelper.initHeader();
        // After the helper builds the header, the header title is made visible.
        mBaseActivityHelper.setHeaderTitleVisibility(true);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return mBaseActivityHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    public boolean loginRequired() {
        // Login is required by default; a subclass overrides this to return false.
        return true;
    }
    
    public int getContentBackgroundResId() {
        return mBaseActivityHelper.getDefaultContentBackgroundResId();
    }
    
    public BaseActivityHelper getBaseActivityHelper() {
    	return mBaseActivityHelper;
    }
    
    /**
     * Both data-sync hooks do nothing here, and subclasses override them to react.
     */
    public void onDataSyncStartMessage(Bundle messageData) {}
    
    public void onDataSyncDoneMessage(Bundle messageData) {}
}
