/*
 * Base for the app's activities that forwards lifecycle, menu, key, service and content-view
 * callbacks to a BaseActivityHelper built in onCreate. Lifecycle methods call the Activity
 * superclass first and then the helper. Key and menu events go to the helper first, with the
 * superclass handling them only when the helper returns false.
 */
package com.jaldelor.hookt;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.jaldelor.hookt.ui.TooltipOverlay;

/**
 * Provides some basic functionality for Activity's
 */
public abstract class BaseActivity extends Activity implements IBaseActivity {
	protected TooltipOverlay mTooltipOverlay;
	/**
	 * Stays null until onCreate runs, so any forwarded callback reaching this class earlier would
	 * throw NullPointerException.
	 */
	protected BaseActivityHelper mBaseActivityHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Subclasses that do not want the custom header call the two-argument version with false
		// instead.
		onCreate(savedInstanceState, true);
	}

	protected void onCreate(Bundle savedInstanceState, boolean customHeader) {
		super.onCreate(savedInstanceState);
		// The helper is created after super.onCreate so it receives an activity already
		// initialised by the framework.
		mBaseActivityHelper = new BaseActivityHelper(this);
		mBaseActivityHelper.onCreate(savedInstanceState, customHeader);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs after super.onRestart, matching the super-then-helper order used by the other
		// lifecycle methods.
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
		// The superclass version is not called; the helper alone handles every result.
		mBaseActivityHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The helper's return value decides whether the options menu is shown.
		return mBaseActivityHelper.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Short-circuit evaluation means super runs only when the helper returns false for the
		// item.
		return mBaseActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onServiceConnected(ComponentName service, IBinder binder, boolean full) {
		// The full flag and the return value are passed through unchanged between caller and
		// helper.
		return mBaseActivityHelper.onServiceConnected(service, binder, full);
	}

	@Override
	public void onServiceDisconnected(ComponentName fromService) {
		mBaseActivityHelper.onServiceDisconnected(fromService);
	}

	/**
	 * The tooltip overlay is not initialized by this implementation.
	 */
	@Override
	public void initTooltipOverlay() {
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
		// The superclass setContentView is not called here; inflating and setting the layout is
		// left to the helper.
		mBaseActivityHelper.onSetContentView(layoutResID);
	}

	@Override
	public void setContentOverlay() {
		mBaseActivityHelper.setContentOverlay();
	}

	/**
	 * Initializes the header and makes its title visible.
	 */
	@Override
	public void initHeader() {
		mBaseActivityHelper.initHeader();
		mBaseActivityHelper.setHeaderTitleVisibility(true);
	}

	/**
	 * Lets the helper handle the key event first, then falls back to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return mBaseActivityHelper.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public int getContentBackgroundResId() {
		// Gives the helper's default background; subclasses override this to use another one.
		return mBaseActivityHelper.getDefaultContentBackgroundResId();
	}

	@Override
	public boolean loginRequired() {
		// Every subclass requires login unless it overrides this to return false.
		return true;
	}

	@Override
	public BaseActivityHelper getBaseActivityHelper() {
		return mBaseActivityHelper;
	}

	/**
	 * Both data-sync handlers do nothing here, so subclasses override them to react to sync start
	 * and end.
	 */
	@Override
	public void onDataSyncStartMessage(Bundle messageData) {
	}

	@Override
	public void onDataSyncDoneMessage(Bundle messageData) {
	}
}
