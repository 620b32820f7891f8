/*
 * Contract for reading a user's email, Facebook id and phone number from a reply.
 */
package com.jaldelor.hookt.serverapi;

public interface IUserDetailsAdapter extends IServerAPIAdapter {

	public String getEmail();
	public String getFacebookId();
	public String getPhoneNumber();
	public boolean isSuccess();
}
