/*
 * Single worker thread that loads bitmaps for queued tasks one at a time in arrival order and
 * hands each non-null result, with the task's tag, to a listener. Callers add tasks with addTask,
 * may drop pending ones with clear or setBitmapSize, and stop the thread with finish. Queue access
 * is guarded by one lock, and its notifyAll wakes the worker.
 */
package com.jaldelor.hookt.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.jaldelor.hookt.util.airGLogger;

import java.util.LinkedList;
import java.util.Queue;

public class AsyncImageLoader extends Thread {
	
	private static final int INVALID_SIZE=-1;
	
	private volatile Queue<BaseAsyncImageLoadTask> mItemQueue=null;
	private int mProfilePicSize;
	private IAsyncImageLoaderListener mImageLoaderListener = null;
	private boolean mTerminate = false;

	public interface IAsyncImageLoaderListener {
		void onBitmapLoaded( Object tag, Bitmap bitmap );
	}
	
	private final Object lock = new Object();
	
	public AsyncImageLoader(final Context context,int profilePicSize, IAsyncImageLoaderListener listener ) {
		if( listener == null )
			throw new NullPointerException( "listener" );
		
		setName( this.getClass().getName() );
		mItemQueue = new LinkedList<BaseAsyncImageLoadTask>();
		mProfilePicSize=profilePicSize;
		mTerminate = false;
		mImageLoaderListener = listener;
	}
	public void setBitmapSize(int size) {
		synchronized( lock )
		{
			mProfilePicSize = size;
		}
		// Pending tasks are discarded on a size change and have to be added again.
		clear();
	}

	public boolean addTask(BaseAsyncImageLoadTask item) {
		boolean retValue=false;
		
		// Null or invalid tasks are refused and false is returned, without waking the worker.
		if(item!=null && item.isValid()) {
			synchronized(lock) {
				try {
					retValue=mItemQueue.add(item);
				}catch(Exception ex) {
					airGLogger.e( ex );
				}finally{
					lock.notifyAll();
				}
			}
		}
		
		return retValue;
	}
	
	public void clear() 
	{
		synchronized(lock) 
		{
			mItemQueue.clear();
			lock.notifyAll();
		}
	}
	
	@Override
	public void run() {
		// Starting the thread while the size is -1 fails at once with an exception on the worker
		// thread.
		if(INVALID_SIZE==mProfilePicSize) {
			throw new IllegalStateException("Profile Picture size is not set");
		}
		
		while( !mTerminate )
		{
			BaseAsyncImageLoadTask currentTask=null;
		
			synchronized( lock )
			{
				if(mItemQueue.size()>0) {
					currentTask = mItemQueue.remove();
				} else if( !mTerminate ) {
					try {
						// Wakes on addTask, clear, setBitmapSize or finish; the outer loop then
						// rechecks the queue and the flag.
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			//do loading outside the lock above so we don't block adding items to the queue
			if( currentTask != null ) 
			{
				currentTask.loadImage(mProfilePicSize,mProfilePicSize);
				Bitmap result = currentTask.getResult();
				// The listener runs on this worker thread, not the UI thread; tasks that produce
				// no bitmap are skipped without a callback.
				if( result != null ) 
					mImageLoaderListener.onBitmapLoaded(currentTask.getTag(), result);
			}
		}
	}
	
	public void finish() {
		synchronized(lock) {
			mItemQueue.clear();
			mTerminate=true;
			lock.notifyAll();
		}
	}
}
