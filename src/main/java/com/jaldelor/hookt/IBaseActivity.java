package com.jaldelor.hookt;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;

import com.jaldelor.hookt.util.airGMessage;

/**
 * Contract for activities: header and overlay setup, data sync events, service connection events,
 * incoming messages and key handling.
 */
public interface IBaseActivity {
	public void onDataSyncStartMessage(Bundle extra);
	public void onDataSyncDoneMessage(Bundle extra);
	
	public void initHeader();
	
	public BaseActivityHelper getBaseActivityHelper();
	
	/**
	 * Gets the background resource to use for this Activity
	 * @return The background resource to use for this Activity
	 */
	public int getContentBackgroundResId();

	public void setContentOverlay();

	public boolean loginRequired();
	
	/**
	 * success tells whether the service connection succeeded.
	 */
	public boolean onServiceConnected(ComponentName token, IBinder service, boolean success);
	
	public void onServiceDisconnected(ComponentName token);
	
	/**
	 * return true to indicate message processed, false if it was not
	 */
	public boolean handleIncomingMessage(airGMessage msg, Bundle data);
	
	public boolean onKeyPressed(int keyCode);

	public boolean onBackKeyPressed();
	
	public void initTooltipOverlay();
}
