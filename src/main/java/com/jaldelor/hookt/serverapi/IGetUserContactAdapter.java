/*
 * Contract for indexed access to parsed contacts, plus their count.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.model.Contact;

public interface IGetUserContactAdapter extends IServerAPIAdapter {

	public Contact getContactAt(final int position);
	public int getContactCount();
}
