/*
 * Declares what an activity must provide: service connect and disconnect handling, incoming
 * messages, data-sync start and done notices, key presses, an upgrade screen, a login requirement,
 * header setup and its BaseActivityHelper.
 */
package com.jaldelor.hookt.activity;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.IBinder;

import com.jaldelor.hookt.util.airGMessage;

public interface IBaseActivity
{
	public boolean onServiceConnected(ComponentName name, IBinder service, boolean showLoginOnFailure);
	public void onServiceDisconnected(ComponentName name);
	
	public boolean handleIncomingMessage(airGMessage message, Bundle data);
	public void onDataSyncStartMessage(Bundle data);
	public void onDataSyncDoneMessage(Bundle data);
	
	public boolean onBackKeyPressed();	
	public boolean onKeyPressed(int keyCode);
	
	public BaseActivityHelper getBaseActivityHelper();
	
	public void showUpgradeScreen();	
	
	public boolean loginRequired();
	
	public void initHeader();
}
