/*
 * Backs a spinner of countries. It lists first the country whose abbreviation matches the device
 * country, and callers can narrow the list to names that contain a given text, ignoring case.
 */
package com.jaldelor.hookt.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jaldelor.android.core.util.Device;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.util.Country;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class CountrySpinnerAdapter extends BaseAdapter {
	private final String mCountry;
	private final LayoutInflater mInflater;
	private Pattern mFilter = null;
	private ArrayList<Country> mFilteredList;

	public CountrySpinnerAdapter(Context context) {
		mCountry = Device.getCountry(context)
				.toLowerCase(Locale.ENGLISH);
		mFilteredList = new ArrayList<Country>();
		for (Country c : Country.values()) {
			// Both sides are lower-cased under Locale.ENGLISH, so the match does not depend on the
			// default locale's casing rules.
			if (mCountry.equals(c.Abbreviation.toLowerCase(Locale.ENGLISH))) {
				mFilteredList.add(0, c);
			} else {
				mFilteredList.add(c);
			}
		}
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mFilteredList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFilteredList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an item's id changes whenever the filter changes the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled view is reused only if it is a country row; any other view is replaced by a
		// newly inflated one.
		if (view == null || R.id.country_item != view.getId()) {
			view = mInflater.inflate(R.layout.country_item,
					null);
		}
		TextView title = (TextView) view.findViewById(android.R.id.title);
		Country c = mFilteredList.get(position);
		// A Name of X and a Code of 44 shows as "X (+44)".
		title.setText(String.format("%s (+%d)", c.Name, c.Code));
		return (view);
	}

	public void setSearchFilter(String filter) {
		if (TextUtils.isEmpty(filter)) {
			mFilter = null;
		} else {
			// Pattern.quote makes the filter literal, so "a.b" matches only names containing that
			// exact text, in any case.
			String regex = "^.*(" + Pattern.quote(filter) + ").*$"; 
			mFilter = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		}
		mFilteredList.clear();
		if (mFilter == null) {
			 // This rebuild keeps Country.values() order, so the device country is not moved to
			 // the front here.
			 for (Country c : Country.values()) {
				 mFilteredList.add(c);
			 }
		} else {
			for (Country c : Country.values()) {
				if (mFilter.matcher(c.Name).matches()) {
					mFilteredList.add(c);
				}
			}
		}
		notifyDataSetChanged();
	}
}
