/*
 * Tracks whether a time window is open: start() schedules a one-shot task that clears the running
 * flag after mDuration milliseconds, and stop() cancels it early.
 */
package com.jaldelor.hookt.util;

import java.util.Timer;
import java.util.TimerTask;

public class ThresholdTimer {
	private Timer mTimer;
	private TimerTask mTimerTask;
	private long mDuration;
	private boolean mIsRunning;
	
	public ThresholdTimer(long duration){
		mTimer = new Timer();
		mDuration = duration;
	}
	
	public synchronized void start(){
		if (!mIsRunning){
			mTimerTask = new TimerTask(){
				@Override
				public void run() {
					synchronized (ThresholdTimer.this) {
						// A cancelled task may already wait on the lock; this skips it once a
						// newer task replaced it.
						if (mTimerTask == this) {
							mTimerTask = null;
							mIsRunning = false;
						}
					}
				}};
				
			mIsRunning = true;
			mTimer.schedule(mTimerTask, mDuration);
		}
	}
	
	public synchronized void stop(){
		if (mIsRunning){				
			if (mTimerTask != null){
				mTimerTask.cancel();
				mTimerTask = null;
				mIsRunning = false;
			}				
		}			
	}
	
	public synchronized boolean isRunning() {
		return mIsRunning;
	}
}
