/*
 * Reads contacts from the older Contacts.People and Contacts.Phones provider tables.
 * getUniqueNativeContacts calls getNativeContactPhoneNumbers once per person to keep only people
 * with a number, and both list methods return one string map per row. Each cursor is closed
 * through airGCursor once its rows are copied.
 */
package com.jaldelor.hookt;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.ContactsContract;

import com.jaldelor.hookt.model.Contact;
import com.jaldelor.hookt.util.airGCursor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class NativeContactSync16 extends NativeContactSync {
	
	
	@Override
	public Uri getContactUri() {
		return Contacts.People.CONTENT_URI;
	}
	
	@Override
	public InputStream getContactPhotoInputStream(Context c, Uri contact) {

		return Contacts.People.openContactPhotoInputStream(c.getContentResolver(), contact);
	}
	
	@Override
	public ArrayList<HashMap<String, String>> getNativeContacts(Context c) {
		
		ArrayList<HashMap<String,String>> retList = new ArrayList<HashMap<String,String>>();
		// Phone rows are sorted by display name, so a person with two numbers gives two maps with
		// the same "displayName".
		Cursor phoneNumCursor = c.getContentResolver().query(Contacts.Phones.CONTENT_URI,
		new String[] { Contacts.PhonesColumns.NUMBER,Contacts.PeopleColumns.DISPLAY_NAME,Contacts.Phones.PERSON_ID }, null, null,
		Contacts.PeopleColumns.DISPLAY_NAME);
		
		if(phoneNumCursor.moveToFirst())
		{
			do
			{
				 String phoneNumber = airGCursor.getStringFromCursor(phoneNumCursor, Contacts.PhonesColumns.NUMBER);
				 String displayName = airGCursor.getStringFromCursor(phoneNumCursor, Contacts.PeopleColumns.DISPLAY_NAME);
				 HashMap <String, String> contactMap = new HashMap<String,String>();
				 contactMap.put("displayName", displayName);
				 contactMap.put("phonenumber", phoneNumber);
				 retList.add(contactMap);
				
			}while (phoneNumCursor.moveToNext());
		}
		// Closed after the loop, so the returned maps hold copies and no open cursor.
		airGCursor.CloseCursor(phoneNumCursor);
		
		return retList;
		
	}
	
	@Override
	protected void checkContactChanges(Context c, Contact contactToBeChecked, ArrayList <Contact> contactsToBeDeleted, ArrayList<Contact> contactsToBeUpdated) {
	}
	
	
	@Override
	public ArrayList<HashMap<String,String>> getUniqueNativeContacts(Context c) {
		ArrayList<HashMap<String,String>> retList = new ArrayList<HashMap<String,String>>();
		// Sorting on lower(name) makes the order ignore case, so "adam" and "Adam" sort together.
		Cursor phoneNumCursor = c.getContentResolver().query(Contacts.People.CONTENT_URI,
		new String[] { Contacts.PeopleColumns.DISPLAY_NAME,Contacts.People._ID }, null, null,
		"lower(" + Contacts.PeopleColumns.DISPLAY_NAME + ")");
		
		if(phoneNumCursor.moveToFirst())
		{
			do
			{
				 
				 String nativeUID = airGCursor.getStringFromCursor(phoneNumCursor, Contacts.People._ID);
				 String displayName = airGCursor.getStringFromCursor(phoneNumCursor, Contacts.PeopleColumns.DISPLAY_NAME);
				 // This runs one extra provider query for every person row.
				 ArrayList <String> phoneNumArray = getNativeContactPhoneNumbers(c, nativeUID);
				 // only contacts that have at least one phone number are listed
				 if(phoneNumArray.size() >= 1)
				 {
					 HashMap <String, String> contactMap = new HashMap<String,String>();
					 contactMap.put("displayName", displayName);
					 contactMap.put("nativeUID", nativeUID);
					 // The photo URI is the People URI with the numeric id appended, so id "42"
					 // gives a URI ending in "/42"; Long.parseLong throws if the id is not a
					 // number.
					 contactMap.put("localPhotoUri", ContentUris.withAppendedId(Contacts.People.CONTENT_URI, Long.parseLong(nativeUID)).toString());
		            
					 retList.add(contactMap);
				 }
				
			}while (phoneNumCursor.moveToNext());
		}
		airGCursor.CloseCursor(phoneNumCursor);
		
		return retList;
		
	}
	
	@Override
	public ArrayList <String> getNativeContactPhoneNumbers(Context c, String nativeUID) {
		 ArrayList <String> phoneNumList = new ArrayList <String>();
		 // The id is bound as a selection argument rather than joined into the SQL text.
		 Cursor phoneCursor = c.getContentResolver().query(Contacts.Phones.CONTENT_URI,  new String[] {Contacts.PhonesColumns.NUMBER}, Contacts.Phones.PERSON_ID 
					+ "=?", new String[]{nativeUID},null);
		 if(phoneCursor.moveToFirst())
			{
				do
				{
					String phoneNum = airGCursor.getStringFromCursor(phoneCursor, Contacts.PhonesColumns.NUMBER);
					// Null and empty numbers are dropped, so a person whose only number is empty
					// counts as having none.
					if(phoneNum != null && phoneNum.length() > 0)
						phoneNumList.add(phoneNum);
				}while (phoneCursor.moveToNext());
			}
		 airGCursor.CloseCursor(phoneCursor);
		 return phoneNumList;
	}

	 @Override
	 public Intent addNewContact(String phoneNumber, String displayName)
	 {
		 // The tel: URI makes the contacts app look up this number; the description is added only
		 // when a name differs from the number, so "Ann" with "5551234" gives "Ann (5551234)".
		 Intent addPersonIntent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:"+ phoneNumber));
		 addPersonIntent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
		 if(displayName != null && !phoneNumber.equals(displayName)){
			 addPersonIntent.putExtra(ContactsContract.Intents.EXTRA_CREATE_DESCRIPTION, displayName + " (" + phoneNumber + ")");
		 }
		 return addPersonIntent;
	 }

}
