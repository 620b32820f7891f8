/*
 * Supplies a two-page pager where both pages are FriendsFragment instances, told by a CURRENT_PAGE
 * argument whether they show friends or pending ones.
 */
package com.jaldelor.hookt.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.jaldelor.hookt.fragment.FriendsFragment;

public class FriendPagerAdapter extends FragmentPagerAdapter {

	static final int FRIENDS = 0;
	static final int PENDING = 1;
	static final String CURRENT_PAGE = "current_page";

	/**
	 * getCount returns this, so the pager asks only for positions 0 and 1.
	 */
	final int PAGE_COUNT = 2;

	public FriendPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int possition) {
		Bundle args = new Bundle();
		switch (possition) {
		case PENDING:
			FriendsFragment pending = new FriendsFragment();
			args.putInt(CURRENT_PAGE, PENDING);
			pending.setArguments(args);
			return (pending);

		// Any position other than PENDING, including out-of-range ones, yields the friends page.
		default:
			FriendsFragment approved = new FriendsFragment();
			args.putInt(CURRENT_PAGE, FRIENDS);
			approved.setArguments(args);
			return (approved);
		}
	}

	@Override
	public int getCount() {
		return (PAGE_COUNT);
	}

}
