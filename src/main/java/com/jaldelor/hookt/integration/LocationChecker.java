/*
 * Gets one location fix from the network provider and reports it to a Handler through
 * AppHelper.forwardMessage. startLocationListener checks that the network provider is enabled,
 * stores the last known location as a fallback, registers for updates and starts a 20-second
 * timer. The request ends at the first update, a disabled provider, any status other than
 * AVAILABLE, or the timeout; each of these goes through stopLocationChecking, which sends either
 * coordinates or an error and then unregisters. The public and stop methods are synchronized
 * because the timer fires on its own thread.
 */
package com.jaldelor.hookt.integration;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.service.GlobalMessage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationChecker implements LocationListener {

	/**
	 * Milliseconds before the timer ends the wait and falls back to the last known location.
	 */
	private static final int LOCATION_TIME_OUT = 20000; // wait for 20 seconds for location service
	private LocationManager mLocationManager = null;
	private Location mLastLocation = null;
	private Timer mLocationTimer = null;
	private Handler mLocationRequesterHandler = null;
	
	public static final String MSG_KEY_LOCATION = "location";
	
	public LocationChecker(Handler requesterHandler) {
		mLocationRequesterHandler = requesterHandler;
	}
	
	public void onLocationChanged(Location location) {
		stopLocationChecking(location);
	}

	public void onProviderDisabled(String provider) {
		stopLocationChecking(null);
	}

	/**
	 * An enabled provider does not restart checking; only startLocationListener does.
	 */
	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Every status except AVAILABLE, including unknown values through default, ends the
		// request at once.
		switch(status) {
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
		case LocationProvider.OUT_OF_SERVICE:
		default:
			stopLocationChecking(null);
			break;
			
		case LocationProvider.AVAILABLE:
			break;
		}
		
	}

	public synchronized void startLocationListener(Context context) {
		
		if (context != null) {
			// Cancels any earlier timer and registration so at most one request and one timer are
			// active.
			unregisterLocationListener();
		
			// The manager is fetched once and reused on later calls.
			if (mLocationManager == null) {
				try {
					mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				} catch (Exception e) {
					mLocationManager = null;
					//Location Services are not available
					AppHelper.forwardMessage(mLocationRequesterHandler, GlobalMessage.MSG_LOCATION_DATA, null, false, R.integer.message_response_code_service_unavailable);
					return;
				}
	
			}
			
			// Only enabled providers are returned, so a disabled network provider is treated like
			// a missing one.
			List<String> providers = mLocationManager.getProviders(true);
			boolean hasNetworkProvider = false;
			if (providers != null) {

				for (String p : providers) {
					if (LocationManager.NETWORK_PROVIDER.equals(p)) {
						hasNetworkProvider = true;
						break;
					}
				}
			}
			
			if (! hasNetworkProvider) {
				//Network location provider is disabled
				AppHelper.forwardMessage(mLocationRequesterHandler, GlobalMessage.MSG_LOCATION_DATA, null, false, R.integer.message_response_code_service_disabled);
				unregisterLocationListener();
				mLastLocation = null;
			} else {
				try {
					// Kept as the fallback sent if no fresh fix arrives before the timeout or a
					// provider event.
					mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					// Zero time and distance limits mean the first update is delivered as soon as
					// it is available, and that update ends the request.
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				} catch (Exception e) {
					//Location Services are not available
					AppHelper.forwardMessage(mLocationRequesterHandler, GlobalMessage.MSG_LOCATION_ERROR, null, false, R.integer.message_response_code_data_unavailable);
					unregisterLocationListener();
					mLastLocation = null;
					return;
				}
				
				//Stop waiting for a location update after the timeout
				TimerTask locationTimerTask = new TimerTask() {
					@Override
					public void run() {
						stopLocationChecking(null);
					}
				};
				
				mLocationTimer = new Timer();
				mLocationTimer.schedule(locationTimerTask, LOCATION_TIME_OUT);

			} 
		
		}
	}

	/**
	 * A fresh fix wins; for example, when the timer fires with location null and a stored last
	 * location, that stored fix is sent with its longitude and latitude as decimal strings. With
	 * neither, a data-unavailable error is sent.
	 */
	private synchronized void stopLocationChecking(Location location) {
		//Give priority to current location over last known
		if (location == null) {
			location = mLastLocation;
		}
		
		if (location != null) {
			Bundle inviteLocation = new Bundle();
			inviteLocation.putString("longitude", Double.toString(location.getLongitude()));
			inviteLocation.putString("latitude", Double.toString(location.getLatitude()));
			AppHelper.forwardMessage(mLocationRequesterHandler, GlobalMessage.MSG_LOCATION_DATA, inviteLocation);
		} else {
			AppHelper.forwardMessage(mLocationRequesterHandler, GlobalMessage.MSG_LOCATION_ERROR, null, false, R.integer.message_response_code_data_unavailable);
		}
		
		unregisterLocationListener();
		// Cleared so the fallback belongs only to the request that stored it.
		mLastLocation = null;
	
	}


	/**
	 * Safe to call when nothing is registered: both steps are null-checked, and removeUpdates on
	 * an unregistered listener has no effect.
	 */
	public synchronized void unregisterLocationListener() {
		if (mLocationTimer != null) {
			mLocationTimer.cancel();
			mLocationTimer = null;
		}
		
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}
}
