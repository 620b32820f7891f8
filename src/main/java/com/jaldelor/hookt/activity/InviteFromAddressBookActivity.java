/*
 * Shows the address-book invite screen, with activity_invite_from_addressbook as its layout,
 * select_from_contacts_ as its title and the add-friend icon in the action bar.
 */
package com.jaldelor.hookt.activity;

import android.os.Bundle;

import com.jaldelor.hookt.R;
import com.jaldelor.hookt.activity.base.BaseHooktFragmentActivity;

public final class InviteFromAddressBookActivity extends BaseHooktFragmentActivity {
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_from_addressbook);
		setTitle(R.string.select_from_contacts_);

		getSupportActionBar().setIcon(R.drawable.ic_action_addfriend);
	}
}
