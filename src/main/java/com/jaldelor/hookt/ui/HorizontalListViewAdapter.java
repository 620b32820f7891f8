/*
 * Adapter base that HorizontalListView.setAdapter casts every adapter to; subclasses also accept a
 * column count per screen.
 */
package com.jaldelor.hookt.ui;

import android.widget.BaseAdapter;

public abstract class HorizontalListViewAdapter extends BaseAdapter {

	public abstract void setColumnPerScreen(int maxItemPerScreen);

	public abstract void adjustRowConfiguration();
}
