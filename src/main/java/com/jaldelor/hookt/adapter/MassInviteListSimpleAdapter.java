/*
 * Turns a contact list into selectable invite rows, optionally split into a favourites section and
 * an other-contacts section, each introduced by a string heading row. getItem maps a list position
 * to either a heading string or a contact by offsetting past the heading rows, and getCount adds
 * those rows to the contact count. getView inflates a heading for strings and fills a contact row
 * for contacts, marking it checked when the contact is in the selected set. Callers change that
 * set through the add, remove and clear methods. The click listener receives rows tagged with
 * their contact.
 */
package com.jaldelor.hookt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.config.airGConfig;
import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.config.airGConstant.InviteType;
import com.jaldelor.hookt.model.AndroidContact;
import com.jaldelor.hookt.util.airGAndroidOS;
import com.jaldelor.hookt.util.airGString;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashSet;

public class MassInviteListSimpleAdapter extends BaseAdapter 
{
	
	/**
	 * The first mFavouriteCount entries of this list form the favourites section, and the
	 * remainder form the other-contacts section.
	 */
	private ArrayList<AndroidContact> mAndroidContactList = null;
	
	/**
	 * The onClick handler
	 */
	 View.OnClickListener mClickListener = null;
	 
	 
	 /**
	  * Set of selected contacts
	  */
	 private HashSet<AndroidContact> mSelectedContacts = new HashSet<AndroidContact>();
	 
	 
	 /**
	  * The application's context
	  */
	private Context mContext = null;
	
	
	/**
	 * Favourite contacts count
	 */
	private int mFavouriteCount = 0;
	
	
	/**
	 * Invite type
	 */
	private InviteType mInviteType = InviteType.PHONE_NUMBER;
	 
	private LayoutInflater mLayoutInflater;
		
	
	
	
	
	public MassInviteListSimpleAdapter(Context context, ArrayList<AndroidContact> list, View.OnClickListener onClickListener, InviteType inviteType)
	{
		mContext = context.getApplicationContext();
		
		this.mAndroidContactList = list;
		
		mLayoutInflater = airGAndroidOS.getLayoutInflater(context);
		
		mClickListener = onClickListener;
		
		mInviteType = inviteType;
		
		// Only EMAIL and PHONE_NUMBER pass; getView shows the first email for EMAIL and the first
		// phone number otherwise.
		if (mInviteType == null || !(InviteType.EMAIL.equals(mInviteType) || InviteType.PHONE_NUMBER.equals(mInviteType)))
		{
			throw new InvalidParameterException("Invalid invite type "+mInviteType);
		}
	}
	
	
	/**
	 * Heading rows are inflated fresh on every call and carry no contact tag, so getView never
	 * recycles them as contact rows.
	 */
	private View getDivider(String dividerString)
	{
		View rootView = mLayoutInflater.inflate(R.layout.chat_invite_heading_item, null);
		TextView headingText = (TextView)rootView.findViewById(R.id.chat_invite_heading_text);
		headingText.setText(dividerString);
			
		return rootView;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parentView) 
	{
		View returnView;
		Object list_item = getItem(position);
		
		if (list_item instanceof String)
		{
			returnView = getDivider((String)list_item);
		}
		else
		{
			AndroidContact contact = (AndroidContact)list_item;
			
			RelativeLayout inviteContactView = null;	
			
			// A recycled view is reused only when it is a RelativeLayout tagged with a contact,
			// which rules out heading rows.
			if (convertView == null || !(convertView instanceof RelativeLayout) || !(convertView.getTag() instanceof AndroidContact))
			{	
				inviteContactView = (RelativeLayout) mLayoutInflater.inflate(R.layout.mass_invite_contact, null);	
			}
			else
			{
				inviteContactView = (RelativeLayout)convertView;
			}
			
			// Clears any pressed or selected state left over from a recycled row.
			inviteContactView.setSelected(false);
			inviteContactView.setPressed(false);
		
			TextView displayNameTextView = (TextView) inviteContactView.findViewById(R.id.contact_name);
			TextView credentialTextView = (TextView) inviteContactView.findViewById(R.id.contact_credential);

			displayNameTextView.setText(contact.getDisplayName(airGConstant.getDefaultDisplayName(mContext)));
			// A single space is the default, so the credential line is not empty when no usable
			// credential is found below.
			credentialTextView.setText(" ");
			
			if (mInviteType.equals(InviteType.EMAIL) == true)
			{
				ArrayList<String> emailList = contact.getEmailList();

				if (emailList.size() > 0)
				{
					String credential = emailList.get(0);
					
					// Only the first entry is shown; an undefined one leaves the space in place
					// unless crashOnErrors is on.
					if (airGString.isDefined(credential))
					{
						credentialTextView.setText(credential);
					}
					else if (airGConfig.crashOnErrors())
					{
						throw new RuntimeException("Mass invite misses credential for "+contact.getDisplayName("unknown"));
					}
				}
			}
			else
			{
				ArrayList<String> phoneNumberList = contact.getPhoneList();
				
				if (phoneNumberList.size() > 0)
				{
					String credential = phoneNumberList.get(0);
					
					if (airGString.isDefined(credential))
					{
						credentialTextView.setText(credential);
					}
					else if (airGConfig.crashOnErrors())
					{
						throw new RuntimeException("Mass invite misses credential for "+contact.getDisplayName("unknown"));
					}
				}
			}
			
			inviteContactView.setClickable(true);
			inviteContactView.setEnabled(true);			
			
			CheckBox tempCheckBox = (CheckBox) inviteContactView.findViewById(R.id.check_box);
			// Keeping the checkbox unclickable lets taps reach the row's click listener instead.
			tempCheckBox.setClickable(false);
			
			// The tag lets the click listener find which contact the tapped row shows, and it
			// marks the view as reusable for contact rows.
			inviteContactView.setTag(contact);
			inviteContactView.setOnClickListener(mClickListener);
			
			// Now check if the contact is selected
			if (mSelectedContacts.contains(contact))
			{
				tempCheckBox.setChecked(true);
				inviteContactView.setBackgroundResource(R.drawable.list_selected);
			}
			else
			{
				inviteContactView.setBackgroundResource(R.drawable.list_unselected);	
				tempCheckBox.setChecked(false);
			}
			
			returnView = inviteContactView;
		}
		
		
		return returnView;
	}


	/**
	 * Set the number of favourite contacts that will be displayed at
	 * the top of the list.
	 * 
	 * @param n number of favourite contacts
	 */
	public void setFavouriteCount(int n)
	{
		// Ok to set number of contacts to the whole list
		if (n < 0 || n > mAndroidContactList.size())
		{
			// The accepted range is 0 to the list size inclusive, so every contact may be a
			// favourite.
			throw new InvalidParameterException("Invalid favourite count.");
		}
		mFavouriteCount = n;
	}
	
	
	/**
	 * Check if AndroidContact is selected
	 * 
	 * @param androidContact android contact to check
	 * @return true if contact is part of selected set, otherwise false
	 */
	public boolean isContactSelected(AndroidContact androidContact)
	{
		return mSelectedContacts.contains(androidContact);
	}
	
	
	/**
	 * Add this contact to the selected list.
	 * 
	 * @param androidContact contact to add
	 */
	public void addSelectedContact(AndroidContact androidContact)
	{
		if (androidContact != null)
		{
			mSelectedContacts.add(androidContact);
		}
	}
	
	
	/**
	 * Remove this contact from the selected list.
	 * @param androidContact contact to remove
	 */
	public void removeSelectedContact(AndroidContact androidContact)
	{
		mSelectedContacts.remove(androidContact);
	}
	
	
	/**
	 * Clear all selected contacts.
	 */
	public void clearSelectedContacts()
	{
		mSelectedContacts.clear();
	}
	
	
	/**
	 * Returns the set itself, not a copy, so changes made by the caller change the adapter's
	 * selection.
	 */
	public HashSet<AndroidContact> getSelectedContacts()
	{
		return mSelectedContacts;
	}
	
		
	
	@Override
	public boolean areAllItemsEnabled() 
	{
		// Heading rows also count as enabled items.
		return true;
	}
	
	@Override
    public int getCount() 
	{
		int count = 0;
		
		if (mAndroidContactList == null)
		{
			count = 0;
		}
		else
		{
			
			count = mAndroidContactList.size();
			
			// Example: 10 contacts with 3 favourites gives regularCount 7 and a count of 10 + 2 =
			// 12; with all 10 as favourites the count is 11, because there is no second heading.
			int regularCount = mAndroidContactList.size() - mFavouriteCount;
			
			if (mFavouriteCount > 0)
			{
				// Favourites heading, plus the other contacts heading if there are any
				count++;
				
				if (regularCount > 0)
				{
					count++;	
				}
			}
		}
        return count;
    }

    
    
    public int getSelectedCount() 
    {	
        return mSelectedContacts.size();
    }

    @Override
    public Object getItem(int position) 
    {
    	// With no favourites there are no headings, so positions map straight onto the list.
    	if (mFavouriteCount == 0)
		{
			return mAndroidContactList.get(position);
		}
	
		// Example with 3 favourites: position 0 is the favourites heading, and positions 1 to 3
		// map to list entries 0 to 2.
		if (position <= mFavouriteCount)
		{
			return position == 0 ? mContext.getResources().getString(R.string.favorites) : mAndroidContactList.get(position-1);
		}
	
		// Continuing the example, position 4 is the other-contacts heading, and position 5 maps to
		// list entry 3, two past the headings.
		return position == (mFavouriteCount + 1) ? mContext.getResources().getString(R.string.other_contacts) : mAndroidContactList.get(position-2);
    }

    @Override
    public long getItemId(int position) 
    {
        // The position itself serves as the id, so ids do not stay with a contact when the list
        // changes.
        return position;
    }
    
  
}
