/*
 * Shows a grid of photos taken from one user's feed entries; tapping a photo opens its comments or
 * a friend-request dialog. onContactUpdated passes the contact to PhotoAdapter.update. update
 * reads that user's feed rows newest first, parses each row's JSON content and keeps one photo ID
 * per row as an Entry. Cell size comes from static fields that calculateSizes recomputes in
 * onResume and after configuration changes; getView and newView read them. onPause logs the time
 * spent since onResume under "Photos".
 */
package com.jaldelor.hookt.fragment;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jaldelor.hookt.HooktApplication;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.CommentActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.fragment.base.BaseHooktFragment;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.serverapi.ImageServerUriBuilder;
import com.jaldelor.hookt.util.PicassoUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserPhotosFragment extends BaseHooktFragment implements UserProfileActivity.ContactObserver
{
    /**
     * Created together with the fragment, so contact updates that arrive before onCreateView still
     * fill the adapter the grid later attaches to.
     */
    private PhotoAdapter photoAdapter = new PhotoAdapter();
    private long mStartTime;
    
	/**
	 * Static, so the values are shared by all instances and readable from the static nested
	 * adapter; they are zero until calculateSizes first runs.
	 */
	private static int mImagePadding;
    private static int mImageWidth;
    public static int mScreenWidth;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_photo_grid, null);
		
		final GridView gv = (GridView) view.findViewById(android.R.id.list);
		gv.setAdapter(photoAdapter);
		// The empty view is shown while the adapter reports zero entries.
		gv.setEmptyView(view.findViewById(android.R.id.empty));
		// The adapter also handles taps, so clicks index the same entries array that the grid
		// displays.
		gv.setOnItemClickListener(photoAdapter);
		
		return view;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();

		calculateSizes();

		mStartTime = System.currentTimeMillis();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		calculateSizes();
	}
	
	public void calculateSizes()
	{
		final DisplayMetrics metrics = new DisplayMetrics(); 
        final WindowManager wm = getActivity().getWindowManager();
		wm.getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;

    	// The integer division truncates before rounding. A 1080 px width gives padding 18 and
    	// image width 540 - 36 = 504; a 1000 px width gives 16 and 468.
    	mImagePadding = Math.round(mScreenWidth / 60);
    	mImageWidth = mScreenWidth/2 - 2*mImagePadding;
	}
	
	@Override
	public void onPause()
	{
		Analytics.sessionTime("Photos", System.currentTimeMillis() - mStartTime);
		super.onPause();
	}

	@Override
	public synchronized void onContactUpdated(Contact contact) 
	{
		// A null contact is ignored, so the grid keeps its previous photos.
		if (contact != null)
			photoAdapter.update(contact);
	}

	private static class PhotoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		/**
		 * Starts empty so getCount returns zero before the first update; update replaces the whole
		 * array.
		 */
		private Entry[] entries = new Entry[0];

		@Override
		public int getCount()
		{
			return entries.length;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns null for every position; getView and onItemClick read entries[position]
			// directly.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// Items are identified by position, which hasStableIds reports as not stable.
			return position;
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	    private ImageView newView(ViewGroup parent)
		{
	    	final Context context = parent.getContext();
	    	final ImageView iv = new ImageView(context);
	    
	    	iv.setPadding(mImagePadding, mImagePadding, mImagePadding, mImagePadding);
	    	iv.setLayoutParams(new AbsListView.LayoutParams(mImageWidth, mImageWidth));
	    	iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

			return iv;
		}

		@Override
	    public View getView(int position, View convertView, ViewGroup parent)
		{
			final ImageView view;
			
			if (convertView == null)
			{
				view = newView(parent);
			}
			else
			{
				// check the measured width of the view, if it's not the size
				// we're expecting, create a new one

				if (convertView.getWidth() != mImageWidth)
					view = newView(parent);
				else
					view = (ImageView) convertView;
			}
			
			// The image is requested again on every bind, at the current cell size.
			PicassoUtil.posts(ImageServerUriBuilder.jpg(entries[position].photoId))
				.placeholder(R.drawable.default_photo)
				.resize(mImageWidth, mImageWidth)
				.centerCrop()
				.into(view);
			
			return view;
		}

		public void update(Contact contact)
		{
			final ArrayList<Entry> list = new ArrayList<Entry>();

			// A null contact or an empty ID produces an empty list, which clears the grid.
			if (contact != null && StringUtils.isNotEmpty(contact.ID))
			{
				// Uses the application's resolver, so the query does not depend on the fragment
				// still being attached to an activity.
				final Cursor c = HooktApplication.get().getContentResolver().query(FeedColumns.CONTENT_URI, 
					new String[] { "id", "content" }, "user=?", 
					new String[] { contact.ID }, "timestamp DESC");
				
				try
				{
					// no feed items: skip the loop, so the entries are replaced by an empty list
					if (c.moveToFirst())
					do
					{
						// The wall ID is read before parsing so that each entry can open its feed
						// item later.
						final String wall_id = c.getString(0);
						
						try
						{
							final String content = c.getString(1);
							
							// In a do-while, continue jumps to the moveToNext condition, so a row
							// with empty content is skipped without ending the loop.
							if (StringUtils.isEmpty(content))
								continue;
							
							final JSONObject json = new JSONObject(content);
							
							// status_photo takes precedence; when that key exists but is empty,
							// the row adds nothing and photo is not checked.
							if (json.has("status_photo"))
							{
								final String photoId = json.optString("status_photo");
								
								if (!StringUtils.isEmpty(photoId))
									list.add(new Entry(wall_id, photoId));
							}
							else if (json.has("photo"))
							{
								final String photoId = json.optString("photo");
								
								if (!StringUtils.isEmpty(photoId))
									list.add(new Entry(wall_id, photoId));
							}
						}
						catch (JSONException e)
						{
							// skip feed items with malformed content
						}
					}
					while (c.moveToNext());
				}
				finally
				{
					if (c != null)
						c.close();
				}
			}

			// The new array is built fully before being assigned, then the grid is told to redraw.
			entries = list.toArray(new Entry[0]);
			notifyDataSetChanged();
		}

		private static class Entry
		{
			public final String wallId;
			public final String photoId;
			
			public Entry(String wallId, String photoId)
			{
				this.wallId = wallId; 
				this.photoId = photoId;
			}
		}
		
		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			final Context context = parent.getContext();
			final ContentResolver cr = context.getContentResolver();
			// Access depends on who owns the feed item, not on whose profile is being shown.
			final String oid = Queries.getWallItemOwner(cr, entries[position].wallId);
			
			// Friends of the owner, and the current user viewing their own items, open the comment
			// screen; anyone else gets the friend-request dialog.
			if (Queries.isMyFriend(cr, oid) || oid.equals(AccountProvider.userId()))
            {
                final Intent i = new Intent(parent.getContext(), CommentActivity.class);
                i.putExtra("oid", oid);
                i.putExtra("wid", entries[position].wallId);
                context.startActivity(i);
            }
            else
            {
            	WallFragment.showBeMyFriendDialog(context, entries[position].wallId);
            }
		}
	}
}
