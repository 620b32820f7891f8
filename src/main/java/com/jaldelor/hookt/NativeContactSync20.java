/*
 * Reads contacts through ContactsContract: aggregated contacts come from Contacts and numbers from
 * CommonDataKinds.Phone rows. getUniqueNativeContacts runs one getNativeContactPhoneNumbers query
 * per contact to drop contacts with no number, and every method closes its cursor before returning
 * copied strings.
 */
package com.jaldelor.hookt;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.util.airGCursor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class NativeContactSync20 extends NativeContactSync {

	@Override
	protected void checkContactChanges(Context c, Contact contactToBeChecked,ArrayList <Contact> contactsToBeDeleted, ArrayList <Contact>contactsToBeUpdated) {
	}

	@Override
	public InputStream getContactPhotoInputStream(Context c, Uri contact) {
		InputStream stream = null;
        // lookupContact turns the caller's lookup URI into a contact URI and yields null when no
        // contact matches, so the method then returns a null stream.
        Uri contactLookupUri = ContactsContract.Contacts.lookupContact(c.getContentResolver(), contact);
        if(contactLookupUri != null)
        {
        	stream = ContactsContract.Contacts.openContactPhotoInputStream(c.getContentResolver(), contactLookupUri);
        }
        return stream; 
	}
	

	@Override
	public Uri getContactUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}
	
	
	 @Override
	 public Intent addNewContact(String phoneNumber, String displayName)
	 {
		 // The same intent as the older provider version: the tel: URI drives the lookup and the
		 // description is set only when the name differs from the number.
		 Intent addPersonIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:"+ phoneNumber));
		 addPersonIntent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
		 if(displayName != null && !phoneNumber.equals(displayName)){
			 addPersonIntent.putExtra(ContactsContract.Intents.EXTRA_CREATE_DESCRIPTION, displayName + " (" + phoneNumber + ")");
		 }
		 return addPersonIntent;
	 }
	 
	 @Override
	 public ArrayList <String> getNativeContactPhoneNumbers(Context c, String nativeUID) {
		 ArrayList <String> phoneNumList = new ArrayList <String>(); 
		 // NOT NULL filters null numbers in the provider, but the Java check below is still needed
		 // to drop empty strings.
		 Cursor phoneCursor = c.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID 
					+ "=? and " + ContactsContract.CommonDataKinds.Phone.NUMBER + " NOT NULL ", new String[]{nativeUID},null);
		 if(phoneCursor.moveToFirst())
			{
				do
				{
					String phoneNum = airGCursor.getStringFromCursor(phoneCursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
					if(phoneNum != null && phoneNum.length() > 0)
						phoneNumList.add(phoneNum);
				}while (phoneCursor.moveToNext());
			}
		 airGCursor.CloseCursor(phoneCursor);
		 return phoneNumList;
	}
		
			@Override
			public ArrayList<HashMap<String, String>> getNativeContacts(Context c) {
				
				ArrayList<HashMap<String,String>> retList = new ArrayList<HashMap<String,String>>();
				// One map per phone data row, ordered by display name; unlike the older version,
				// each map also carries the owning contact id under "nativeUID".
				Cursor phoneNumCursor = c.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID }, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				
				if(phoneNumCursor.moveToFirst())
				{
					do
					{
						 String phoneNumber = airGCursor.getStringFromCursor(phoneNumCursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
						 String nativeUserContactId = airGCursor.getStringFromCursor(phoneNumCursor, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
						 String displayName = airGCursor.getStringFromCursor(phoneNumCursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
						 HashMap <String, String> contactMap = new HashMap<String,String>();
						 contactMap.put("nativeUID", nativeUserContactId);
						 contactMap.put("displayName", displayName);
						 contactMap.put("phonenumber", phoneNumber);
						 retList.add(contactMap);
						
					}while (phoneNumCursor.moveToNext());
				}
				airGCursor.CloseCursor(phoneNumCursor);
				
				return retList;
				
			}
			
			@Override
			public ArrayList<HashMap<String, String>> getUniqueNativeContacts(Context c) {
				ArrayList<HashMap<String,String>> retList = new ArrayList<HashMap<String,String>>();
				// Aggregated contacts are ordered by lowercased display name, so the order ignores
				// case.
				Cursor phoneNumCursor = c.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] {  ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts._ID  }, null, null,
				"lower(" + ContactsContract.Contacts.DISPLAY_NAME + ")");
				
				if(phoneNumCursor.moveToFirst())
				{
					do
					{
						 
						 String nativeUID = airGCursor.getStringFromCursor(phoneNumCursor, ContactsContract.Contacts._ID);
						 String displayName = airGCursor.getStringFromCursor(phoneNumCursor, ContactsContract.Contacts.DISPLAY_NAME);
						 // A second query per contact; a contact counts only if it has at least
						 // one non-empty number.
						 ArrayList <String> phoneNumArray = getNativeContactPhoneNumbers(c, nativeUID);
						 // only contacts that have at least one phone number are listed
						 if(phoneNumArray.size() >= 1)
						 {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("nativeUID",nativeUID);
								map.put("displayName",displayName);
								// Appending the contact id to Contacts.CONTENT_URI gives the photo
								// URI, e.g. id 7 gives ".../contacts/7"; a non-numeric id throws.
								map.put("localPhotoUri", ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(nativeUID)).toString());
									
								retList.add(map);
							}
						
					}while (phoneNumCursor.moveToNext());
				}
				airGCursor.CloseCursor(phoneNumCursor);
				
				return retList;
				
			}
}
