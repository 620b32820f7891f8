/*
 * Contract for reading a user's profile: display name, id, photo id and status, with checks for
 * whether a name and a photo exist.
 */
package com.jaldelor.hookt.serverapi;

import com.jaldelor.hookt.model.Status;

public interface IUserProfileAdapter extends IServerAPIAdapter {

	public String getDisplayName();
	public String getHooktId();
	public boolean hasDisplayName();
	public String getPhotoId();
	public boolean hasPhoto();
	public boolean isSuccess();
    public Status getStatus();
}
