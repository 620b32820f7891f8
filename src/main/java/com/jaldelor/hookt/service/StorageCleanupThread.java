/*
 * Background thread that prunes the profile photo directory: it lists the files there and deletes
 * each one that lacks a recognized image extension or whose extension-stripped name matches
 * neither a stored contact nor the signed-in user's own picture. The directory path comes from
 * StorageManager, contact lookups go through ContactDataHelper and the current user id comes from
 * SessionPreferences. run makes a single pass and then the thread ends, pausing between files so
 * the disk and database work is spread out.
 */
package com.jaldelor.hookt.service;

import android.content.Context;

import com.jaldelor.hookt.AppHelper;
import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.datahelper.IMMessagesDataHelper;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.util.StorageManager;

import java.io.File;

public class StorageCleanupThread extends Thread {
	
	private Context mContext = null;
	
	public StorageCleanupThread(final Context context) {
		super();
		// Only the application context is kept, so the thread does not hold an activity alive
		// while it runs.
		mContext=context.getApplicationContext();
	}
	
	/**
	 * Pause in milliseconds after each examined file, whether it is kept or deleted; for a
	 * directory of 100 files the pauses alone add about 30 seconds.
	 */
	private static final int SLEEP_INTERVAL=300;
	
	@Override
	public void run() {
		cleanUpProfilePhotos();
	}
	
	private void cleanUpProfilePhotos() {
		String profileDirStr=StorageManager.getInstance(mContext).getDirectory("profile");	
		if(profileDirStr!=null) {
			File profileDir=new File(profileDirStr);
			if(profileDir.exists() && profileDir.isDirectory()) {
				String[] fileLists=profileDir.list();
				if(fileLists!=null) {
					for(String fileName:fileLists) {
						if(fileName!=null) {
							if(AppHelper.hasValidImageFileExtension(fileName)) {
								String nameOnly=AppHelper.getImageFileNameWithoutExtension(fileName);
								if(!isValidContactProfilePhoto(nameOnly) && !isValidMyProfilePhoto(nameOnly))
									deleteFile(profileDirStr, fileName);
							} else 
								deleteFile(profileDirStr, fileName);
							try{
								// An interruption only ends this pause early; the loop goes on
								// with the next file.
								sleep(SLEEP_INTERVAL);
							} catch(Exception ex){}
						}	
					}
				}
			}
		}
	}
	
	private void cleanupMessagePhotos() {
		String messageDirStr=StorageManager.getInstance(mContext).getDirectory("msg");
		if(messageDirStr!=null) {
			File messageDir=new File(messageDirStr);
			if(messageDir.exists() && messageDir.isDirectory()) {
				String[] fileLists=messageDir.list();
				if(fileLists!=null) {
					for(String fileName:fileLists) {
						if(fileName!=null) {
							if(AppHelper.hasValidImageFileExtension(fileName)) {
								String nameOnly=AppHelper.getImageFileNameWithoutExtension(fileName);
								if(!IMMessagesDataHelper.getInstance(mContext).doesMessageExist(nameOnly))
									deleteFile(messageDirStr,fileName);
							} else
								deleteFile(messageDirStr, fileName);
							try {
								sleep(SLEEP_INTERVAL);
							} catch(Exception ex){}
						}
					}
				}
			}
		}
	}

	private boolean isValidMyProfilePhoto(String fileName) {
		boolean retValue=false;
		
		if(fileName!=null) {
			// Own picture names are "userpic" followed by the user id, so "userpic42" is kept only
			// when the session user id is "42".
			if(fileName.startsWith("userpic")) {
				String userId=fileName.substring("userpic".length());
				if(userId!=null)
					retValue=userId.equals(SessionPreferences.getUserId(mContext));
			}
		} 
		
		return retValue;
	}
	
	private boolean isValidContactProfilePhoto(String fileName) {
		boolean retValue=false;
		retValue=ContactDataHelper.getInstance(mContext).doesContactExist(fileName);
		
		return retValue;
	}
	
	
	private void deleteFile(String directory, String fileName) {
		// The path is the two strings joined with nothing between them, so directory must already
		// end with a separator for the file to be found.
		String tmpfilePath = directory + fileName;
		File tmpFile = new File(tmpfilePath);
		if (tmpFile.exists()) 
			tmpFile.delete();
	}
}
