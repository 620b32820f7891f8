package com.jaldelor.hookt.model;

import com.jaldelor.hookt.util.airGString;

import java.util.Comparator;

/**
 * A base class for the model of any contact that will inhabit the contact list
 *
 */
public abstract class BaseContact
{
	//contact uuid
	protected String mId = null;
	//name of contact
	protected String mName = null;
	//used to attach some information on the fly
	private Object mTag = null;
	/**
	 * Standard default constructor
	 */
	public BaseContact()
	{
	}
	/**
	 *
	 * Standard constructor
	 *
	 * @param id Contacts ID (e.g. identification string that uniquely defines the user in the backend)
	 * @param name name of the contact to be displayed
	 */
	public BaseContact(String id, String name)
	{
		mId = id;
		mName = name;
	}

	public Object getTag()
	{
		return mTag;
	}

	public void setTag(Object tag)
	{
		this.mTag = tag;
	}

	public String getId()
	{
		return mId;
	}
	public void setId(String id)
	{
		this.mId = id;
	}
	public String getName()
	{
		return mName;
	}
	public String getDisplayName(String defaultName)
	{
		return airGString.isDefined(mName) ? mName : defaultName;
	}

	/**
	 * Compare this contact with the other one by name, ignoring case.
	 *
	 * @param other contact to compare with
	 * @return 0 if both are the same or have no name, a negative value if this goes first, a positive value otherwise
	 */
	public int compare(BaseContact other)
	{
		int result = 0;

		// The same object, including null against null, compares as 0.
		if (this != other)
		{
			// A null other gives -1, placing this contact before it.
			if (other == null)
			{
				//all null go first
				result = -1;
			}
			else if (mName != null || other.getName() != null)
			{
				//at least one has a name
				result = (other.getName() == null ? -1 : (mName == null ? 1 : mName.compareToIgnoreCase(other.mName))) ;
			}
		}

		return result;
	}

	/**
	 * True if both objects are of the same class and have the same id
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result = true;

		if (this == obj)
		{
			//same object on the address level
			result = true;
		}
		else
		{
			if (obj == null)
			{
				//apples and oranges
				result = false;
			}
			else
			{
				// Classes must match exactly, so contacts of different subclasses with the same id
				// are never equal.
				if (!getClass().equals(obj.getClass()))
				{
					//not the same class type
					result = false;
				}
				else
				{
					// A contact without an id equals no other contact.
					if(mId == null || !mId.equals(((BaseContact)obj).mId))
					{
						result = false;
					}
				}
			}
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		return mId == null ? 0 : mId.hashCode();
	}

	/**
	 * Class for sorting contacts. Sorting is performed based on the name.
	 * <br/>TODO: displayName
	 *
	 */
	public static class ContactComparator implements Comparator<BaseContact>
	{
		/**
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(BaseContact object1, BaseContact object2)
		{
			// A null first argument sorts before anything else.
			return (object1 == object2 ? 0 : (object1 == null ? -1 : object1.compare(object2)));
		}
	}

	public static class ContactIdComparator implements Comparator<BaseContact>
	{

		@Override
		public int compare(BaseContact o1, BaseContact o2)
		{
			int result = -1;

			String id1 = o1.getId();
			String id2 = o2.getId();

			// Reference equality covers both ids being null and the same id instance.
			if (id1 == id2)
			{
				result = 0;
			}
			else
			{
				if (id1 == null)
				{
					result = -1;
				}
				else
				{
					if (id2 == null)
					{
						result = 1;
					}
					else if (o1.getClass().equals(o2.getClass()))
					{
						result = id1.compareTo(id2);
					}
					else
					{
						result = o1.getClass().getName().compareTo(o2.getClass().getName());
					}
				}
			}

			return result;
		}
	}

	/**
	 * Copy contents of the passed contact into this object
	 *
	 * @param other the other contact
	 */
	public abstract void copy(BaseContact other);
}
