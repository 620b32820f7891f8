/*
 * Picks one contacts-provider implementation per process from the platform SDK level and exposes a
 * single API for reading native contacts, their phone numbers and photos, and for building an
 * add-contact intent. Callers go through getInstance, which loads NativeContactSync20 or
 * NativeContactSync16 by reflection and caches it in sInstance, so the choice is made only once.
 */
package com.jaldelor.hookt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.jaldelor.hookt.datahelper.ContactDataHelper;
import com.jaldelor.hookt.model.Contact;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

abstract public class NativeContactSync {
		
		public static synchronized NativeContactSync getInstance() {
			if(sInstance == null	){
				String objPrefixPostFix;
				// Build.VERSION.SDK is a string, so it is parsed first; SDK "8" gives the "20"
				// subclass, while "3" or "4" gives the "16" one.
				if(Integer.parseInt(Build.VERSION.SDK) > 4 )
	            {
	                objPrefixPostFix = "20";
	            }
	            else
	            {
	                objPrefixPostFix = "16";
	            }
	            try {
					
		            final Class<? extends NativeContactSync> cls = Class.forName("com.jaldelor.hookt.NativeContactSync" + objPrefixPostFix).asSubclass(NativeContactSync.class);
		            sInstance = cls.newInstance();
				
				} catch (Exception e) {
					// Any reflection failure is rethrown unchecked; sInstance stays null, so the
					// next call tries again.
					throw new IllegalStateException(e);					
				}
			}
			return sInstance;
		}
		
		private static NativeContactSync sInstance;
		
		 public abstract Uri getContactUri();
		 public abstract ArrayList <String> getNativeContactPhoneNumbers(Context c, String nativeUID);
		 public abstract InputStream getContactPhotoInputStream(Context c, Uri contact);
		 public abstract Intent addNewContact(String phoneNumber, String displayName);
		 public abstract ArrayList<HashMap<String, String>> getNativeContacts(Context c);
		 public abstract ArrayList<HashMap<String, String>> getUniqueNativeContacts(Context c);
		 
		 /**
		  * Returns a new empty map; neither subclass here overrides it.
		  */
		 public HashMap<String, ArrayList<Contact>> getContactDataToSync(Context c, ContactDataHelper contactDataHelper){
			 HashMap<String, ArrayList<Contact>> retMap = new HashMap<String, ArrayList<Contact>>();
			 return retMap;
		 }
		 
		 abstract protected void checkContactChanges(Context c, Contact contactToBeChecked,ArrayList <Contact> contactsToBeDeleted, ArrayList <Contact>contactsToBeUpdated);
}
