/*
 * Binds a list of string maps to rows whose layout holds both a contact sub-layout and a separator
 * sub-layout, and shows only one of them per row. getView lets SimpleAdapter fill the mapped
 * fields first, then reads the "itemType" entry to pick the sub-layout. For contact rows, the
 * presence of the "disabled" and "selected" keys sets the name colour and the view's enabled and
 * selected state. isEnabled reads the same "disabled" key, so the list treats those rows as not
 * selectable.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SimpleAdapter for the contacts list showing contact rows and separator rows.
 * Items marked as "disabled" are not selectable.
 *
 */
public class FriendsListSimpleNoPicsAdapter extends SimpleAdapter {
	/**
	 * Name colours for contact rows with and without a "disabled" entry; the selection colours
	 * applied afterwards in getView replace them.
	 */
	private static final int ENABLED_TEXT_COLOR = Color.BLACK;
	private static final int DISABLED_TEXT_COLOR = Color.GRAY;
	String new_messages =new String();
	Context mContext = null;
	
	/**
	 * Only the application context is stored, and it is used just for resource lookups in
	 * setSelectedUnselected.
	 */
	public FriendsListSimpleNoPicsAdapter(Context context,
			ArrayList<HashMap<String, String>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		mContext = context.getApplicationContext();
	}
	
	public View getView(int position, View convertView, ViewGroup parent){

	    // The superclass does the from/to binding and reuses convertView, so the row already holds
	    // its mapped text before visibility is changed here.
	    View v = super.getView(position, convertView, parent);

	    Object item = getItem(position);

	    String itemType;
	    if (item instanceof HashMap)  {
	       @SuppressWarnings("unchecked") HashMap<String, Object> map = (HashMap<String, Object>) item;

	       itemType = (String)map.get("itemType");
	       // A map without "itemType" is returned as bound, and its sub-layouts keep whatever
	       // visibility the inflated or recycled view already had.
	       if(itemType != null) {
	    	   RelativeLayout rlContactsItem = (RelativeLayout)v.findViewById(R.id.contactsItem);
	    	   RelativeLayout rlContactsSep = (RelativeLayout)v.findViewById(R.id.contactsSeparator);
	    	   
	    	   //Contacts list depends on the type ...
	    	   if(itemType=="itemTypeContact"){
	    		   rlContactsItem.setVisibility(View.VISIBLE);
	    		   rlContactsSep.setVisibility(View.GONE);
	    		   // Only the presence of the key counts: any non-null "disabled" value disables
	    		   // the row. setSelectedUnselected runs next and sets the name colour again, so
	    		   // the selection colour is the one shown.
	    		   setEnabledDisabled(map.get("disabled") == null, rlContactsItem);
	    		   setSelectedUnselected(map.get("selected") != null, rlContactsItem);
	    	   } else if(itemType=="itemTypeSeparator"){
	    		   rlContactsItem.setVisibility(View.GONE);
	    		   rlContactsSep.setVisibility(View.VISIBLE);
	    		   // A missing separator character falls back to a single space.
	    		   String sepChar = (String)map.get("separatorChar");
	    		   if(sepChar==null)
	    			   sepChar = " ";
	    		   
	    		   TextView tvSepLabel = (TextView)rlContactsSep.findViewById(R.id.contactsSeparatorLabel);
	    		   
	    		   tvSepLabel.setText(sepChar);
	    		   rlContactsSep.setEnabled(false);
	    	   }
	       }
	    }
	
	    return v;        
	}
	
	/**
	 * Sets the name colour to black or gray and the row's enabled state; a missing name view is
	 * logged, but the enabled state is still applied.
	 */
	private void setEnabledDisabled(boolean enabled, View rlContactsItem) {
		int textColor = enabled? ENABLED_TEXT_COLOR : DISABLED_TEXT_COLOR;
		TextView tvName = 
				(TextView) rlContactsItem.findViewById(R.id.friendlist_item_friend_name_txt);
		
		if (tvName != null) {
			tvName.setTextColor(textColor);
		} else {
			airGLogger.e("Unable to find view with id friendlist_item_friend_name_txt");
		}
		
		rlContactsItem.setEnabled(enabled);
	}

	/**
	 * Sets the name colour from the selected or unselected colour resource and marks the row as
	 * selected or not.
	 */
	private void setSelectedUnselected(boolean selected, View rlContactsItem) {
		Resources res = mContext.getResources();
		int selectionColor = 
			res.getColor(selected ? 
				R.color.ContactListSelectedTextColor : 
				R.color.ContactListUnselectedTextColor);
		
		TextView tvName = 
				(TextView) rlContactsItem.findViewById(R.id.friendlist_item_friend_name_txt);
		if (tvName != null) {
			tvName.setTextColor(selectionColor);
		} else {
			airGLogger.e("Unable to find view with id friendlist_item_friend_name_txt");
		}
		
		rlContactsItem.setSelected(selected);
	}


	/**
	 * Not all items are enabled; see isEnabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position.
		return false;
	}
	
	/**
	 * An item is enabled only if its data is a map without a "disabled" entry.
	 */
	@Override
	public boolean isEnabled(int position) {
		// Any item that is not a HashMap counts as disabled.
		Object item = super.getItem(position);

		boolean enabled = false;

		if (item instanceof HashMap) {
		 @SuppressWarnings("unchecked") HashMap<String, String> map
		 = (HashMap<String, String>) item;
			enabled = map.get("disabled") == null;
		}
		
		return enabled;
	}
}
