package com.jaldelor.hookt;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.model.HooktContact;
import com.jaldelor.hookt.ui.AsyncImageLoader;
import com.jaldelor.hookt.ui.HooktContactImageLoadTask;
import com.jaldelor.hookt.ui.IPagedGridAdapter;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Adapter to show the Friends list in a paged grid. Displays friend's name and 
 * image. An optional "invite" tile is shown after the last friend.
 */
public class FriendsListAdapter extends BaseAdapter implements IPagedGridAdapter {
	
	/**
	 * Page number meaning "no page".
	 */
	public static final int INVALID_PAGE = -1;
	
	private int mRows;
	private int mCols;
	
	//This is the context used to inflate any new layout.
	private Context mContext;
	//This is used to download the content in the async way.
	private AsyncImageLoader mLoader;
	/**
	 * The constructor adds contacts in the given order. Only setNewData and updateData sort them
	 * with SORTER.
	 */
	private ArrayList<HooktContact> mContactData = new ArrayList<HooktContact>();	
	private static final HooktContact.ContactComparator
			SORTER = new HooktContact.ContactComparator();
	
	private LayoutInflater mInflater;
	private View.OnClickListener mClickListener;
	private View.OnLongClickListener mLongClickListener;
	private View.OnTouchListener mTouchListener;
	private View.OnClickListener mInviteClickListener;
	
	// is the "invite" tile there (it's always at the end)
	private boolean mShowInviteTile;
	
	/**
	 * Constructor for Mapped List
	 * @param context The Activity's context
	 * @param data List of Contacts
	 * @param resource activity's layout
	 * @param rows number of rows in the grid
	 * @param cols number of columns in the grid
	 * @param loader Async loader
	 * @param clickListener reference to handle the click
	 * @param longClickListener reference to handle long click
	 * @param touchListener reference to handle the touch
	 * @param inviteClickListener reference to handle clicks on the "invite"
	 */
	public FriendsListAdapter(Context context, Collection<HooktContact> data,
			int resource, int rows, int cols, AsyncImageLoader loader, 
			View.OnClickListener clickListener, View.OnLongClickListener longClickListener,
			View.OnTouchListener touchListener, View.OnClickListener inviteClickListener) {
		mContactData.addAll(data);
		// The application context keeps the adapter from holding on to the Activity that created
		// it.
		mContext = context.getApplicationContext();
		mRows = rows;
		mCols = cols;
		mClickListener = clickListener;
		mLongClickListener = longClickListener;
		mTouchListener = touchListener;
		mInviteClickListener = inviteClickListener;
		mLoader = loader;
		mInflater = airGAndroidOS.getLayoutInflater(mContext);
		// The invite tile starts enabled, so getCount includes it until showInviteTile(false) is
		// called.
		mShowInviteTile = true;
	}
	
	/**
	 * This does not call notifyDataSetChanged. Page counts and indexes use the new size on the
	 * next query.
	 */
	public void setRowsCols(int rows, int cols){
		mRows = rows;
		mCols = cols;
	}
	
	public void showInviteTile(boolean enabled){
		mShowInviteTile = enabled;
		notifyDataSetChanged();
	}
		
	/**
	 * replace all data in the adapter with the new data
	 * @param data
	 */
	public void setNewData(Collection<HooktContact> data){
		mContactData.clear();
		mContactData.addAll(data);
		Collections.sort(mContactData, SORTER);
		notifyDataSetChanged();
	}
	
	/**
	 * Merges the given contacts into the existing data. A contact whose id is
	 * already in the list has its fields updated in place, any other contact
	 * is added. The list is sorted again afterwards.
	 * 
	 * @param newData
	 */
	public void updateData(Collection<HooktContact> newData){
		// Each new contact is found by a linear search on id, and newContact.getId() must not be
		// null. Ids repeated within newData update the same entry.
		for (HooktContact newContact : newData) {
			HooktContact existingContact = null;
			for (HooktContact c : mContactData) {
				if(newContact.getId().equals(c.getId())){
					existingContact = c;
					break;
				}
			}
			
			//If it is not in the list then add it
			if(existingContact == null){
				// Existing entries are updated in place rather than replaced, so anything holding
				// the same object sees the new values.
				mContactData.add(newContact);
			} else {
				//If it already exists in the list then copy the new values into it
				existingContact.copy(newContact);
			}
		}
		
		Collections.sort(mContactData, SORTER);
		//This is must, otherwise the new content won't be shown
		notifyDataSetChanged();
	}
	
	/**
	 * Maps grid coordinates to a flat position. With rows 3 and cols 4 there are 12 per page, so
	 * page 1, row 2, col 3 gives 12 + 8 + 3 = 23.
	 */
	private int coords2Index(int page, int row, int col) {
		return getPerPageCount() * page
				+ mCols * row
				+ col;
	} 

	/**
	 * Rows and cols must both be greater than zero. Otherwise the page arithmetic below divides by
	 * zero.
	 */
	public int getPerPageCount() {
		return mRows * mCols;
	}


	public int getCount() {
		// The invite tile counts as one item and sits at position mContactData.size(), after every
		// contact.
		return mContactData.size() + (mShowInviteTile ? 1 : 0);
	}
	
	public int getPageCount() {
		// 25 contacts plus the invite tile are 26 items. At 12 per page that is ceil(26 / 12) = 3
		// pages.
		return (int) Math.ceil((double) getCount() / (double)getPerPageCount());
	}
	
	public int getPageItemCount(int page) {
		int contactCount = getCount();
		int perPageCount = getPerPageCount();
		int totalPages = getPageCount();
		int result = 0;
		
		// Negative page numbers, and page numbers of totalPages or more, report zero items.
		if (page < 0 || page >= totalPages) {
			return result;
		}

		// When everything fits on one page, only page 0 is valid and holds all items.
		if (contactCount == 0 || contactCount <= perPageCount) {
			if (page == 0) {
				result = contactCount;
			} else {
				throw new java.lang.IllegalArgumentException(String.format(
						"Received inquiry for page %d, but there are only %d pages",
						page, totalPages));
			}
		} else {
			// 26 items at 12 per page give rem 2: pages 0 and 1 hold 12 each and page 2 holds 2.
			// With rem 0, every page is full.
			int rem = contactCount % perPageCount;
			
			if (rem == 0 || page < totalPages - 1 ) {
				result = perPageCount;
			} else {
				result = rem;
			}
		}
		
		return result;
	}
	
	public long getItemId(int page, int row, int col) {
		return getItemId(coords2Index(page, row, col));
	}
	
	public Object getItem(int page, int row, int col) {
		return getItem(coords2Index(page, row, col));
	}
	
	public View getView(int page, int row, int col, 
			View convertView, ViewGroup parent) {
		return getView(coords2Index(page, row, col), convertView, parent);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		HooktContact item = (HooktContact) getItem(position);
		
		// A null item is the invite tile at the end of the list.
		if (item == null) {
			if (!mShowInviteTile) {
				throw new java.lang.IllegalStateException(
						"invite tile is disabled, but requested");
			}
			
			//Using default layout to inflate for invite
			v = mInflater.inflate(R.layout.friendlist_item_invite, null);
			v.setOnClickListener(mInviteClickListener);
		} else {
			// A recycled view is reused only if its class is exactly RelativeLayout. Any other
			// view is replaced by a new friendlist_item.
			if (v == null || !v.getClass().equals( RelativeLayout.class )) {
				v = mInflater.inflate(R.layout.friendlist_item, null);
			}
			
			boolean isBuddyBlocked = item.isBlocked();
			View blockedOverlayView = v.findViewById(
				R.id.friendlist_item_profile_pic_blocked_overlay);
			
			// Both branches set the overlay, so a recycled view never keeps the previous contact's
			// blocked look.
			if (isBuddyBlocked) {
				blockedOverlayView.setBackgroundResource(
						R.drawable.blocked_overlay_sm);
			} else {
				blockedOverlayView.setBackgroundColor(
						Color.TRANSPARENT);
			}

			int textColor = mContext.getResources().getColor(
				isBuddyBlocked? 
					R.color.ContactListBlockedTextColor : 
					R.color.ContactListTextColor);
			
			TextView tvName = (TextView) 
				v.findViewById(R.id.friendlist_item_friend_name_txt);
			tvName.setText(item.getDisplayName(
					airGConstant.getDefaultDisplayName(mContext)));
			tvName.setTextColor(textColor);

			setProfilePic(item, (ViewGroup)v);
			
			// The contact id in the tag lets the shared listeners tell which contact was touched.
			v.setTag(item.getId());
			v.setOnClickListener(mClickListener);
			v.setOnLongClickListener(mLongClickListener);
			v.setOnTouchListener(mTouchListener);
		}
	
		return v;	
	}
	
	/**
	 * All items of this adapter are enabled.
	 * @return always return true
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * Returns the HooktContact at the given position, or null for the invite tile.
	 */
	public Object getItem(int position) {
		//if there's no data in the row, that's the invite tile
		return position == mContactData.size() ?  null :
  		  mContactData.get(position);
	}

	/**
	 * Returns the id of the item, which is its position.
	 */
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list is resorted or updated.
		return position;
	}
	
	public void setProfilePic(HooktContact item, ViewGroup v) {
		ImageView pfile = (ImageView) 
			v.findViewById(R.id.friendlist_item_profile_pic);
		if(null != pfile) {
			// The default image is set first, so a recycled view doesn't show the previous
			// contact's photo while the loader works.
			pfile.setImageResource(R.drawable.default_profile_image_medium);
			String localPhotoUri = item.getLocalPhotoUri();

			// without a local photo URI the default image stays
			if(localPhotoUri != null) {
				pfile.setTag(localPhotoUri);
				mLoader.addTask(new HooktContactImageLoadTask(item));
			}
		}else {
			airGLogger.e("Profile pic image view not found");
		}
	}

}
