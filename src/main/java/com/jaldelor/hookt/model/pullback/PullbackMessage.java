/*
 * Turns a pullback push payload into a title, a body and an Android Intent that opens the screen
 * the payload points to. The constructor reads the note text and the numeric location "lo". It
 * asks PullbackUtils.activity to map that location to an activity class, which may also add a
 * selected_tab extra. It then copies location-specific ids from the optional "p" object into the
 * extras bundle. intent() later reads the activity and the extras, and sends a profile link that
 * names the signed-in user to MyProfileActivity instead.
 */
package com.jaldelor.hookt.model.pullback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jaldelor.hookt.activity.MyProfileActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.auth.AccountProvider;

import org.json.JSONException;
import org.json.JSONObject;

public final class PullbackMessage
{
    public final String title;
    public final String message;
    /**
     * Holds pullback_title from construction onward; PullbackUtils.activity and extractParams add
     * screen-specific keys to it.
     */
    final Bundle extras;
    /**
     * Null when PullbackUtils.activity does not know the location code; intent() then opens the
     * app's launch screen.
     */
    final Class<? extends Activity> activity;
    
    @Override
    public String toString()
    {
        return "PullbackMessage(title=" + title + ", message=" + message + ", activity=" + activity + ", extras=" + extras + ")";
    }
    
    public PullbackMessage(JSONObject json) throws JSONException
    {
        // getJSONObject, getString and getInt throw JSONException when "nt", "tit", "body" or "lo"
        // is missing, so no message is built without a title, a body and a location.
        final JSONObject note = json.getJSONObject("nt");
        // data we always want
        this.title = note.getString("tit");
        this.message = note.getString("body");
        final int type = json.getInt("lo");
        
        this.extras = new Bundle();
        extras.putString("pullback_title", title);
        
        // data we need on a case-by-case basis
        this.activity = PullbackUtils.activity(type, extras);
        
        // load any relevant parameters
        extractParams(type, json);
    }
    
    
    private void extractParams(int type, JSONObject json) throws JSONException
    {
        final JSONObject p = json.optJSONObject("p");
        if (p == null)
            return; // if "p" does not exist, there are no params
        
        // Only locations 2, 3 and 4 carry ids, and any other location ignores "p". These are the
        // codes PullbackUtils.activity maps to UserProfileActivity, CommentActivity and
        // ChatActivity.
        switch(type)
        {
        case 2: // profile
            extractProfileParams(p);
            break;
        case 3: // item
            extractFeedItemParams(p);
            break;
        case 4: // chat
            extractChatParams(p);
            break;
        }
    }
    
    
    private void extractProfileParams(final JSONObject p) throws JSONException
    {
        final String uid = p.getString("uid");
        this.extras.putString("user_id", uid);
    }
    
    
    private void extractFeedItemParams(final JSONObject p) throws JSONException
    {
        final String wid = p.getString("wid");
        // The item owner's id arrives under "uid" but is stored as "oid", next to the item id
        // "wid".
        final String oid = p.getString("uid"); // owner id
        
        this.extras.putString("oid", oid);
        this.extras.putString("wid", wid);
    }
    
    
    private void extractChatParams(final JSONObject p) throws JSONException, IllegalArgumentException
    {
        // A user id takes precedence when both ids are present. With neither, the unchecked
        // exception escapes the constructor rather than producing a message.
        if (p.has("uid"))
        {
            final String uid = p.getString("uid");
            this.extras.putString("uid", uid);
        }
        else if (p.has("cid"))
        {
            final String cid = p.getString("cid");
            this.extras.putString("chat_id", cid);
        }
        else
        {
            throw new IllegalArgumentException("no user id or chat id");
        }
    }
    
    /**
     * Applies only to profile links. A profile link with no uid counts as the user's own.
     * Otherwise the result is true only when both ids are non-empty and equal, e.g. location 2
     * with p {"uid":"abc"} while the account id is "abc".
     */
    private boolean loadSelfProfile()
    {
        // if the activity isn't for a profile, return false
        if (!UserProfileActivity.class.equals(this.activity))
            return false;
        
        // if no user id was provided in the payload's params, it's our own profile
        if (!this.extras.containsKey("user_id"))
            return true;

        // is this my id?
        final String myId = AccountProvider.info().userId();
        if (TextUtils.isEmpty(myId))
            return false;

        // if no other user's id... "return false"
        final String theirId = this.extras.getString("user_id");
        if (TextUtils.isEmpty(theirId))
            return false;

        return myId.equals(theirId);
    }
    
    
    public Intent intent(Context context)
    {
        Intent intent;
        
        // Checked first because a self-profile overrides the UserProfileActivity target stored in
        // activity.
        if (loadSelfProfile())
            intent = new Intent(context, MyProfileActivity.class);
        else if (this.activity == null)
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        else
            intent = new Intent(context, this.activity);
        
        if ((this.extras != null) && (this.extras.size() > 0))
            intent.putExtras(this.extras);
        
        return intent;
    }

}
