/*
 * Binds a caller-owned list of contacts to rows, each showing a name and a checkbox, and keeps the
 * set of selected contacts. The list is held by reference, so changes the activity makes to it
 * appear after a notify call. Row clicks go to the listener supplied to the constructor, which
 * finds the row's contact through its tag. Selection uses a HashSet, so membership depends on
 * AndroidContact's equals and hashCode.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldelor.hookt.config.airGConstant;
import com.jaldelor.hookt.util.airGAndroidOS;

import java.util.ArrayList;
import java.util.HashSet;

public class MassInviteListSimpleAdapter extends BaseAdapter {
	
	private LayoutInflater mLayoutInflater;
	private ArrayList<AndroidContact> mAndroidContactList = null;
	View.OnClickListener mClickListener = null;
		
	private HashSet<AndroidContact> mSelectedContacts = new HashSet<AndroidContact>();

	private Context mContext = null;

	public MassInviteListSimpleAdapter(Context context, ArrayList<AndroidContact> data,
			View.OnClickListener clickListener) {
		super();
		
		mContext = context.getApplicationContext();
		mAndroidContactList = data;
		mLayoutInflater = airGAndroidOS.getLayoutInflater(context);
		mClickListener = clickListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AndroidContact contact = (AndroidContact) getItem(position);

		View itemView;

		// A recycled view is reused only when it is a RelativeLayout; otherwise a new row is
		// inflated without attaching it to the parent.
		if (convertView != null && (convertView instanceof RelativeLayout)) {
			itemView = convertView;
		} else {
			itemView = mLayoutInflater.inflate(R.layout.contact_no_pic_item, null);
		}

		TextView nameText;
		nameText = (TextView) itemView.findViewById(R.id.contact_name);
		nameText.setText(contact.getDisplayName(airGConstant.getDefaultDisplayName(mContext)));

		itemView.setClickable(true);
		itemView.setEnabled(true);

		CheckBox selectCheck = (CheckBox) itemView.findViewById(R.id.check_box);
		// The checkbox is not clickable on its own, so taps fall through to the row's click
		// listener, which changes the selection.
		selectCheck.setClickable(false);

		// The activity's onClick reads the contact back from this tag.
		itemView.setTag(contact);
		itemView.setOnClickListener(mClickListener);

		// Recycled rows keep their old checkbox state, so the state is set from the selection set
		// each time a row is bound.
		boolean isSelected = mSelectedContacts.contains(contact);
		selectCheck.setChecked(isSelected);

		return itemView;
	}

	protected boolean isContactSelected(AndroidContact contact) {
		return mSelectedContacts.contains(contact);
	}
	
	/**
	 * Adds only the contacts currently in the bound list, which is the filtered list when a filter
	 * is active.
	 */
	protected void selectAllContacts() {
		mSelectedContacts.addAll(mAndroidContactList);
		notifyDataSetInvalidated();
	}
	
	protected void addSelectedContact(AndroidContact contact) {
		if (null != contact)
			mSelectedContacts.add(contact);
	}
	
	protected void removeSelectedContact(AndroidContact contact) {
		mSelectedContacts.remove(contact);
	}
	
	protected void clearSelectedContacts() {
		mSelectedContacts.clear();
	}
	
	/**
	 * Returns the live set rather than a copy, so changes made by the caller change the selection.
	 */
	protected HashSet<AndroidContact> getSelectedContacts() {
		return mSelectedContacts;
	}
	
	@Override 
	public boolean areAllItemsEnabled () { 
		return true;
	}
	  
	@Override
	public int getCount() {
		return (null == mAndroidContactList) ? 0 : mAndroidContactList.size();
	}
	
	public int getSelectedCount() {
		return mSelectedContacts.size();
	}

	/**
	 * Positions outside the list give null instead of throwing.
	 */
	public Object getItem(int position) {
		if (0 <= position && position < mAndroidContactList.size())
			return mAndroidContactList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
