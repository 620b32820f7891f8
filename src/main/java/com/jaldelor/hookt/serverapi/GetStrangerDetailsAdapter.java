package com.jaldelor.hookt.serverapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Returns the strangers details from the server.
 * i.e.: username, etc.
 * 
 */
public class GetStrangerDetailsAdapter extends BaseGetAdapter {

    private JSONObject mNames; // json object that is returned from the server
    /**
     * Every id, including the last, is followed by a comma. For example, addId("a") then
     * addId("b") gives "a,b,".
     */
    private StringBuilder mIds = new StringBuilder(); // stringbuilder with multiple comma seperated Ids
    /**
     * Counts calls, not distinct ids, so a duplicate is counted twice.
     */
    private int mNumAddedIds = 0;   // the number of ids added to mIds
    /**
     * Requires handleSuccess first, since it reads mNames; the order follows the key iteration of
     * the JSON object.
     */
    public String[] getUserIds() {
        Iterator<String> iter = mNames.keys();  // get the ids returned from the server
        ArrayList<String> list = new ArrayList<String>();
        
        // for each json name returned from the server
        // store the id associated with this user
        while (iter.hasNext()) {
            String id = iter.next();
            list.add(id);
        }
        
        String[] temp = new String[list.size()];
        return list.toArray(temp);
    }

    /**
     * Add a strangers Id to the stringbuilder
     * @param id
     */
    public void addId(String id) {
        mIds.append(id + ",");
        ++mNumAddedIds;
    }

    /**
     * Returns the number of times an id was
     * added to this GetStrangerDetails object
     * @return int
     */
    public int getNumAddedIds() {
        return mNumAddedIds;
    }

    /**
     * Returns null both for ids the server did not return and for ids mapped to JSON null.
     */
    public String getNameFor(String userId) {
        return (mNames.isNull(userId)) ? null
                : mNames.optString(userId);
    }

    /**********************************
     * BaseGetAdapter methods
     *********************************/
    
    @Override
    public void handleSuccess(String jsonData) {
        mNames = AdapterHelper.getJSONObject(jsonData);
    }

    @Override
    public HashMap<String, String> getCGIParams() {
        // No query parameters; all ids travel in the path.
        return null;
    }

    @Override
    public String getPath() {
        return "/profiles/" + mIds.toString() + "/display"; 
    }
}
