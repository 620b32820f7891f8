package com.jaldelor.hookt.model.pullback;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.activity.AddFriendsActivity;
import com.jaldelor.hookt.activity.ChatActivity;
import com.jaldelor.hookt.activity.ChatListActivity;
import com.jaldelor.hookt.activity.CommentActivity;
import com.jaldelor.hookt.activity.FriendsActivity;
import com.jaldelor.hookt.activity.HooktStatusEditActivity;
import com.jaldelor.hookt.activity.NewsFeedActivity;
import com.jaldelor.hookt.activity.SuggestedFriendsActivity;
import com.jaldelor.hookt.activity.UserProfileActivity;
import com.jaldelor.hookt.preferences.PreferenceStore;
import com.jaldelor.hookt.preferences.screens.HooktPreferences;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;

import org.json.JSONException;

public final class PullbackUtils
{
    private PullbackUtils()
    {}
    
    /**
     * Obtains the activity from the integer used in the JSON payload
     * @param location - the numeric ID from the payload that indicates the desired activity
     * @param extras - receives the tab to select where the activity needs one
     * @return the new activity class
     */
    static Class<? extends Activity> activity(int location, Bundle extras)
    {
        // Maps the payload's "lo" code to a screen. 1 and 9 share the news feed. 7 and 12 share
        // FriendsActivity and differ only by the tab written into extras, so extras must be
        // non-null for those codes. Unknown codes give null.
        switch(location)
        {
        case 1:
        case 9:
            return NewsFeedActivity.class;
        case 2:
            return UserProfileActivity.class;
        case 3:
            return CommentActivity.class;
        case 4:
            return ChatActivity.class;
        case 5:
            return SuggestedFriendsActivity.class;
        case 6:
            return AddFriendsActivity.class;
        case 7:
            extras.putString("selected_tab", "pending");
            return FriendsActivity.class;
        case 8:
            return HooktStatusEditActivity.class;
        case 10:
            return ChatListActivity.class;
        case 11:
            return HooktPreferences.class;
        case 12:
            extras.putString("selected_tab", "friends");
            return FriendsActivity.class;
        default:
            return null;
        }
    }
    
    
    private static final String LOGTAG = "Pullbacks";
    
    /**
     * Update the server on the pending friends pullback state.
     * If there are pending friend requests, the pullback is enabled;
     * otherwise it is disabled.
     * @param context - the context used for querying pending friend count.
     */
    public static void pendingFriendsUpdated(Context context)
    {
        final int pendingCount = Queries.getPendingFriendCount(context);
        
        final PullbackJSONBuilder msg;
        try
        {
            msg = new PullbackJSONBuilder()
                .set(PullbackType.REMIND_PENDING_FRIENDS, (pendingCount > 0));
        }
        catch (JSONException e)
        {
            Log.e(LOGTAG, e);
            e.printStackTrace();
            return;
        }

        ServerAPI.get().spamControl(new BaseServerApiCallback(), msg);
    }
    

    /**
     * Disables the Comment or React pullback if need be.
     *
     * @param context - the context used for reading preferences.
     */
    public static void disableCORMaybe(Context context)
    {
        if (PreferenceStore.hasDisabledCOR(context))
            return;

        final PullbackJSONBuilder msg;

        try
        {
            msg = new PullbackJSONBuilder()
                    .set(PullbackType.PROMPT_REACT_OR_COMMENT, false);
        }
        catch (JSONException e)
        {
            Log.e(LOGTAG, e);
            e.printStackTrace();
            return;
        }

        ServerAPI.get().spamControl(new BaseServerApiCallback(), msg);
    }

}
