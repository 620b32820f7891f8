/*
 * Models a status with text, creation time and a notify flag, and converts it to and from JSON.
 * toJson writes created, notification as 1 or 0, and the text inside a nested data object, and
 * fromJSON reads the same layout back, so the two round-trip. Equality and hashing use only
 * creation time and text and leave the notify flag out.
 */
package com.jaldelor.hookt.model;

import com.jaldelor.hookt.util.airGLogger;
import com.jaldelor.hookt.util.airGString;

import org.json.JSONException;
import org.json.JSONObject;

public class Status
{
	private long mCreateTime = 0;
    /**
     * Never null: it starts empty and setText turns null into an empty string.
     */
    private String mText = "";
    private boolean mNotify;
    
    public Status()
    {
    }
    
    public Status(final String statusText)
    {
    	setText(statusText);
    }
    
    public void setText(final String text)
    {
    	mText = text == null ? "" : text;
    }
    
    public void setCreatedTime(final long createTime)
	{
		mCreateTime = createTime;
	}
    
    public long getCreatedTime()
	{
		return mCreateTime;
	}
    
    public String getText()
	{
		return mText;
	}
    
    /**
     * Builds a new Status and copies all three fields instead of calling super.clone.
     */
    @Override
    public Status clone()
    {
    	final Status result = new Status();
    	result.setCreatedTime(mCreateTime);
    	result.setText(mText);
    	result.mNotify = mNotify;
    	return result;
    }
    
	public JSONObject toJson()
    {
    	JSONObject result = null;
    	
    	try 
    	{
			result = new JSONObject();
			result.put("created", mCreateTime);
			result.put("notification", mNotify ? 1 : 0);
			
			final JSONObject dataJSON = new JSONObject();
			result.put("data", dataJSON);
			
			if (mText != null)
				dataJSON.put("text", mText);
		} 
    	catch (JSONException e) 
    	{
    		airGLogger.e(e);
    		result = null;
		}
    	
    	return result;
    }
    
    @Override
    public boolean equals(Object object)
    {
    	boolean result = false;

    	if(object instanceof Status)
    	{
    		final Status that = (Status)object;
    		
    		if(mCreateTime == that.mCreateTime)
    		{
    			if(this.mText != null)
    				result = this.mText.equals(that.mText);
    			else if(that.mText != null)
    				result = that.mText.equals(this.mText);
    			else
    				result = true;
    		}
    	}
    	
    	return result;
    }
    
    @Override
    public int hashCode()
    {
    	// Uses the same two fields as equals; for example, created 5 with empty text gives 31 * (5
    	// ^ 0) + 0 = 155.
    	return 31 * (int)(mCreateTime ^ (mCreateTime >>> 32)) + (mText == null ? 0 : mText.hashCode());
    }
    
    @Override
    public String toString()
    {
    	return "Created " + mCreateTime + " text=" + mText; 
    }
    
    /**
     * Blank input or a parse error yields an empty Status with time 0 rather than null.
     */
    public static Status fromJSONString(final String jsonString)
    {
    	Status result = new Status();
    	
    	if(airGString.isDefined(jsonString))
    	{
    		try
    		{
    			final JSONObject statusJSON = new JSONObject(jsonString);
    			result = fromJSON(statusJSON);
    		}
    		catch (JSONException e)
    		{
    			airGLogger.e(e);
    		}
    	}
    	
    	return result;
    }
    
    public static Status fromJSON(final JSONObject statusJSON)
    {
    	final Status result = new Status();
    	
    	if(statusJSON != null)
    	{
    		try 
    		{
    			result.setCreatedTime(statusJSON.optLong("created", 0));
    			result.setNotify(statusJSON.optInt("notification", 0));
    			
    			// Throws when data is missing, so such input keeps the created time and notify
    			// flag already set but leaves the text empty.
    			final JSONObject dataJson = statusJSON.getJSONObject("data");
    			
    			if(dataJson != null && !dataJson.isNull("text"))
    				result.setText(dataJson.optString("text", ""));
    		} 
    		catch (JSONException e)
    		{
    			airGLogger.e(e);
    		}
    	}
    	
    	return result;
    }

	private void setNotify(int notificationIndicatior)
	{
		// Only exactly 1 means notify; 0, 2 or a missing key all read as false.
		mNotify = (1 == notificationIndicatior);
	}
	
	public boolean getNotify()
	{
		return mNotify;
	}
}
