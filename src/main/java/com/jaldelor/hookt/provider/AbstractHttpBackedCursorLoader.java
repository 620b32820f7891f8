/*
 * Loads rows from the content provider and, when the result is empty, has the subclass fetch the
 * data over HTTP. The subclass's startRemoteLoad reports back through the IServerAPICallback
 * methods. onHttpRequestCreated records the live request, and onSuccess clears it and calls
 * forceLoad so loadInBackground queries the provider again. onFailure only clears the request and
 * logs. mRequest is shared between these callbacks and cancel, always under $REQLOCK.
 */
package com.jaldelor.hookt.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.serverapi.IServerAPICallback;

import org.apache.http.client.methods.HttpUriRequest;

abstract class AbstractHttpBackedCursorLoader extends CursorLoader implements IServerAPICallback
{
    protected final Log.Tagged LOG = Log.tag("HooktDB");

	public AbstractHttpBackedCursorLoader (final Context context,
			final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder)
	{
		super (context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public final Cursor loadInBackground()
	{
		final Cursor c = super.loadInBackground();

		// A null cursor skips the remote load, as a non-empty one does; moveToFirst also leaves
		// the cursor on its first row.
		if ( c != null )
		{
			if ( !c.moveToFirst() )
			{
				// cursor is empty; go to the network
				startRemoteLoad();
			}
		}

		return c;
	}

	@Override
	public final void onCanceled ( final Cursor cursor )
	{
		cancel();
		super.onCanceled(cursor);
	}

    @Override
    public final boolean cancelLoad()
    {
        cancel();
        return super.cancelLoad();
    }

    @Override
    public final void setUri( Uri uri )
    {
    	// The URI is fixed at construction and cannot be changed afterwards.
    	throw new UnsupportedOperationException ("You cannot set the Uri for this loader");
    }

    @Override
    public final void onSuccess(Object... output)
    {
    	synchronized ($REQLOCK)
    	{
    		mRequest = null;
    	}

    	LOG.i ("Downloaded remote data. Forcing reload");
    	forceLoad();
    }

    @Override
    public final void onFailure(int statusCode, int responseCode, Object... args)
    {
    	synchronized ($REQLOCK)
    	{
    		mRequest = null;
    	}

    	LOG.e ("Failed to download data: status %d/%d", statusCode, responseCode);
    }

    @Override
    public final void onHttpRequestCreated(HttpUriRequest request)
    {
    	synchronized ($REQLOCK)
    	{
    		mRequest = request;
    	}
    }

    abstract protected void startRemoteLoad();

    final private Object $REQLOCK = new Object();

    HttpUriRequest mRequest;

    @Override
    public final void cancel()
    {
    	// The abort runs on its own thread, so whoever calls cancel, cancelLoad or onCanceled does
    	// not wait for $REQLOCK or for the abort. With no recorded request it does nothing.
    	Thread t = new Thread()
    	{
    		public void run()
    		{
    		   	synchronized ($REQLOCK)
    		   	{
    		   		if ( mRequest == null ) return;

    		   		mRequest.abort();
    		   		mRequest = null;
    		   	}
    		}
    	};
    	t.start();
    }
}
