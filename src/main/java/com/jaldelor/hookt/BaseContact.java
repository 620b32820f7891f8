package com.jaldelor.hookt;

import com.jaldelor.hookt.util.airGString;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class BaseContact {
	protected String mId;
	protected String mName;
	private Object mTag;

	public BaseContact() {
		mId = null;
		mName = null;
		mTag = null;
	}
	/**
	 * Init a contact from an id and a name
	 * 
	 */
	public BaseContact(String id, String name) {
		mId = id;
		mName = name;
		mTag = null;
	}

	public Object getTag() {
		return mTag;
	}
	public void setTag(Object tag) {
		mTag = tag;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public String getDisplayName(String noNameDefault) {
		return airGString.isDefined(mName) ? mName : noNameDefault;
	}

	public void setDisplayName(String name) {
		mName = name;
	}

	/**
	 * Names compare ignoring case. A contact with a null name sorts after one with a name, and a
	 * null argument sorts after this contact.
	 */
	public int compare(BaseContact o) {
		int ret;
		if (this == o)
			ret = 0;
		else if (o == null)
			ret = -1;
		else if (mName == null && o.getName() == null)
			ret = 0;
		else if (o.getName() == null)
			ret = -1;
		else if (mName == null)
			ret = 1;
		else
			ret = mName.compareToIgnoreCase(o.mName);

		return ret;
	}

	@Override
	public boolean equals(Object o) {
		// Two contacts are equal when they are the same class and have the same id. A contact
		// without an id equals no other contact.
		boolean ret = this == o;
		if (!ret && o != null) {
			// both objects are not null
			if (getClass().equals(o.getClass())) {
				if (mId != null && mId.equals(((BaseContact) o).mId)) {
					ret = true;
				}
			}
		}

		return ret;
	}

	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}

	public abstract ArrayList<String> getHashes();

	/**
	 * Copy the fields of another contact into this one
	 */
	public abstract void copy(BaseContact o);

	public static class ContactIdComparator implements Comparator<BaseContact> {
		@Override
		public int compare(BaseContact object1, BaseContact object2) {
			int ret = 0;

			String id1 = object1.getId();
			String id2 = object2.getId();

			// Contacts with a null id sort before those with an id.
			if (id1 == id2)
				return ret;// same reference or both null.

			if (id1 == null)
				ret = -1;
			else if (id2 == null)
				ret = 1;
			else if (object1.getClass().equals(object2.getClass())) {
				ret = id1.compareTo(id2);
			} else {
				// Contacts of different classes are ordered by class name.
				ret = object1.getClass().getName().compareTo(object2.getClass().getName());
			}

			return ret;
		}
	}

	public static class ContactComparator implements Comparator<BaseContact> {
		@Override
		public int compare(BaseContact object1, BaseContact object2) {
			int ret = 0;
			if (object1 == object2)
				return ret;

			// A null first contact sorts first. Otherwise the order is by name, following compare.
			if (object1 == null)
				ret = -1;
			else
				ret = object1.compare(object2);

			return ret;
		}
	}
}
