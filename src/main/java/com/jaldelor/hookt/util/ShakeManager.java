package com.jaldelor.hookt.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * This is the manager for sensors
 * It currently manages accelerometer
 * and updates the registered listener
 * when a shake is detected
 *
 */
public class ShakeManager implements SensorEventListener {

	/**
	 * F_max for the accelerometer
	 */
	private static final int ACCELEROMETER_XFORCE_THRESHOLD = 12;
	/**
	 * Accelerometer values are in m/s². A change above 12 on any one axis counts as a shake.
	 */
	private static final int ACCELEROMETER_YFORCE_THRESHOLD = 12;
	private static final int ACCELEROMETER_ZFORCE_THRESHOLD = 12;
	
	/**
	 * Singleton instance
	 */
	private static ShakeManager mInstance = null;
	
	/**
	 * Context to create singleton
	 */
	private static Context mContext = null;	
	
	/**
	 * Android's sensor manager
	 */
	private SensorManager mSensorManager = null;	
	
	/**
	 * Android's accelerometer sensor
	 */
	private Sensor mAccelerometer = null;
	
	/**
	 * Application's listener for shake
	 */
	private IShakeListener mShakeListener = null;
	
	/**
	 * Last x,y,z force observer
	 */
	private float mLastAccelerationXForce = 0;
	private float mLastAccelerationYForce = 0;
	private float mLastAccelerationZForce = 0;
	
	/**
	 * This is the shake listener implemented by
	 * application who want to be notified
	 */
	public interface IShakeListener {
		void onShake();
	}
	
	/**
	 * Use the get instance method of the manager
	 */	
	private ShakeManager(Context ctx, IShakeListener listener){
		mShakeListener = listener;
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Stored statically so getInstance can compare against the context of the current
		// instance.
		mContext = ctx;
	}
	
	/**
	 * To create the singleton instance
	 * and set the listener for shake
	 * 
	 * @param ctx
	 * @param listener
	 * @return ShakeManager
	 */
	public static ShakeManager getInstance(Context ctx, IShakeListener listener) {
		
		// A different context creates a new instance. The listener is used only on creation, so
		// the same context with a new listener keeps the old listener. Call unregisterManager on
		// the old instance before switching, or it stays registered.
		if(mInstance == null || 
		   !(mContext.equals(ctx))) {
			mInstance = new ShakeManager(ctx, listener);		
		}
		return mInstance;
	}

	/**
	 * To register the mananger to
	 * to get all the sensor events
	 * @see SensorManager
	 */
	public void registerManager() {
		mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * To de-register the manager
	 * from the events of the sensors
	 */
	public void unregisterManager() {
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//TODO: do we need to handle this
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events from any other sensor are ignored.
		if(event.sensor.equals(mAccelerometer)) {
			final float x = event.values[0];
			final float y = event.values[1];
			final float z = event.values[2];
			
			// Deltas are measured from the last reading that triggered a shake, not the previous
			// event. The baseline starts at 0, so resting gravity of about 9.8 on one axis stays
			// below 12.
			float deltaX = Math.abs(x - mLastAccelerationXForce);
			float deltaY = Math.abs(y - mLastAccelerationYForce);
			float deltaZ = Math.abs(z - mLastAccelerationZForce);
			
			//check for shake
			if((deltaX > ACCELEROMETER_XFORCE_THRESHOLD || deltaY > ACCELEROMETER_YFORCE_THRESHOLD
				|| deltaZ > ACCELEROMETER_ZFORCE_THRESHOLD)){
				
				//reset the last force 
				mLastAccelerationXForce = x;
				mLastAccelerationYForce = y;
				mLastAccelerationZForce = z;		
				
				if(mShakeListener != null) {
					mShakeListener.onShake();
				}
			}
		}
	}
}
