/*
 * Turns one parsed server poll response into local content-provider writes and follow-up service
 * requests. process() builds an Inbox from the JSON, then handles the optional summary, the news
 * feed and the message list, in that order. Each handler does one of three things: queues
 * ContentValues in one of seven BulkInserters, queues ContentProviderOperations in a BatchManager,
 * or writes at once through the ContentResolver. Handlers also collect ids of profiles, walls,
 * posts, new friends and chats, plus counters for updates and matched users. Once processing ends,
 * even on failure, commit() flushes every bulk insert and then the batch. postProcess() then
 * starts fetch services and raises notifications from the collected state.
 */
package com.jaldelor.hookt.serverapi.inbox;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.jaldelor.android.core.util.DebugUtils;
import com.jaldelor.android.core.util.Device;
import com.jaldelor.android.core.util.Log;
import com.jaldelor.hookt.R;
import com.jaldelor.hookt.analytics.Analytics;
import com.jaldelor.hookt.auth.AccountProvider;
import com.jaldelor.hookt.emotics.MeactionsPack;
import com.jaldelor.hookt.model.UserTypingReceiver;
import com.jaldelor.hookt.model.contact.Contact;
import com.jaldelor.hookt.model.feed.CommentType;
import com.jaldelor.hookt.model.message.AbstractHooktMessage;
import com.jaldelor.hookt.model.message.MessageFactory;
import com.jaldelor.hookt.model.message.chat.AbstractHooktChatMessage;
import com.jaldelor.hookt.model.message.chat.HooktMessageReadReceipt;
import com.jaldelor.hookt.model.message.chat.HooktRemovedMessage;
import com.jaldelor.hookt.model.message.chat.HooktUserPresenceMessage;
import com.jaldelor.hookt.model.message.chat.HooktUserTypingMessage;
import com.jaldelor.hookt.model.message.system.HooktSystemMessage;
import com.jaldelor.hookt.model.message.system.SysDeliveryReceipt;
import com.jaldelor.hookt.model.message.system.SysFriendRequest;
import com.jaldelor.hookt.model.message.system.SysMatchedFriend;
import com.jaldelor.hookt.model.message.system.SysNewConversation;
import com.jaldelor.hookt.model.message.system.SysNewFriend;
import com.jaldelor.hookt.model.message.system.SysNewMeaction;
import com.jaldelor.hookt.model.message.system.SysProfileUpdate;
import com.jaldelor.hookt.model.message.system.SysRemoveFriend;
import com.jaldelor.hookt.model.message.system.SysRemoveUser;
import com.jaldelor.hookt.model.message.system.SysRemoveWallComment;
import com.jaldelor.hookt.model.message.system.SysRemoveWallItem;
import com.jaldelor.hookt.model.message.system.SysRemoveWallReaction;
import com.jaldelor.hookt.model.message.system.SysReplaceMeaction;
import com.jaldelor.hookt.model.message.system.SysStatusUpdate;
import com.jaldelor.hookt.model.message.system.SysWallUpdate;
import com.jaldelor.hookt.model.pullback.PullbackUtils;
import com.jaldelor.hookt.notification.NotificationBuilder;
import com.jaldelor.hookt.preferences.SessionPreferences;
import com.jaldelor.hookt.provider.BaseServerContentColumns;
import com.jaldelor.hookt.provider.BatchManager;
import com.jaldelor.hookt.provider.BulkInserter;
import com.jaldelor.hookt.provider.ChatColumns;
import com.jaldelor.hookt.provider.CommentColumns;
import com.jaldelor.hookt.provider.FeedColumns;
import com.jaldelor.hookt.provider.FeedOperations;
import com.jaldelor.hookt.provider.MessageColumns;
import com.jaldelor.hookt.provider.ParticipantColumns;
import com.jaldelor.hookt.provider.Queries;
import com.jaldelor.hookt.provider.ReactionColumns;
import com.jaldelor.hookt.provider.UserColumns;
import com.jaldelor.hookt.serverapi.BaseServerApiCallback;
import com.jaldelor.hookt.serverapi.ServerAPI;
import com.jaldelor.hookt.serverapi.objects.Conversation;
import com.jaldelor.hookt.serverapi.objects.FriendRequest;
import com.jaldelor.hookt.serverapi.objects.Inbox;
import com.jaldelor.hookt.serverapi.objects.Profile;
import com.jaldelor.hookt.serverapi.objects.Summary;
import com.jaldelor.hookt.serverapi.objects.User;
import com.jaldelor.hookt.serverapi.objects.feed.AbstractNewsFeedItem;
import com.jaldelor.hookt.serverapi.objects.wall.AbstractWallContent;
import com.jaldelor.hookt.serverapi.objects.wall.WallComment;
import com.jaldelor.hookt.serverapi.objects.wall.WallPost;
import com.jaldelor.hookt.serverapi.objects.wall.WallReaction;
import com.jaldelor.hookt.serverapi.objects.wall.WallReference;
import com.jaldelor.hookt.syncadapter.FriendFinderService;
import com.jaldelor.hookt.syncadapter.Unfriender;
import com.jaldelor.hookt.util.ChatNamer;
import com.jaldelor.hookt.util.PostFetchService;
import com.jaldelor.hookt.util.ProfileFetchService;
import com.jaldelor.hookt.util.WallFetchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State builds up per instance. postProcess() clears the profile, wall and wall-item fetch lists.
 * The new-friend and new-chat lists, the newly-joined set and both counters are never cleared, so
 * they keep their contents if process() runs again on the same instance.
 */
final class PollProcessor
{
    private final Log.Tagged LOG = Log.tag("Inbox");
    
    private final Context mContext;
    
    /**
     * Set by processSummary() when the summary carries a friends list, even an empty one. It picks
     * READ rather than UNREAD for stored feed items and makes every summary friend's wall be
     * fetched. It stays false until a summary is seen and is never set back.
     */
    private boolean isFullSummary;
    
    /**
     * USERS to REACTS index BULKS, and NUM_BULK_INSERTERS is that array's length. MAX_BATCH_SIZE,
     * 200, is handed to the BatchManager.
     */
    private static final int USERS = 0,
                             CHATS = 1,
                             PARTICIPANTS = 2,
                             MESSAGES = 3,
                             FEED = 4,
                             COMMENTS = 5,
                             REACTS = 6,
                             NUM_BULK_INSERTERS = 7,
                             MAX_BATCH_SIZE = 200;

    /**
     * One inserter per table. commit() flushes them in index order: users, chats, participants,
     * messages, feed, comments, reactions.
     */
    private final BulkInserter[] BULKS;
    
    /**
     * Stored as the name of every chat created from a server conversation. Those chat ids are also
     * passed to the ChatNamer service in postProcess().
     */
    private final String DEFAULT_CHAT_NAME;
    
    /**
     * Written over the content of a chat message once its owner removes it. The row itself is
     * kept.
     */
    private final String REMOVED_MESSAGE_TEXT;
    /**
     * Written over the content of a removed wall comment, which likewise stays in the table with
     * its type switched.
     */
    private final String REMOVED_COMMENT_TEXT;
    
    /**
     * commit() applies these queued operations only after every bulk insert. Updates such as
     * presence, receipts and chat undeletes can therefore reach rows inserted from the same poll.
     */
    private final BatchManager mBatchOps;
    
    /**
     * Counts notifiable changes: friend requests, new friends, storable messages, removals and new
     * feed rows. Any value above zero makes postProcess() build a notification.
     */
    private int mUpdateCount;
    
    /**
     * Incremented once per matched profile in processHUMap(). Above zero, postProcess() adds a
     * suggested-friends feed message.
     */
    private int mMatchedFriends;
    
    /**
     * Shared by all handlers. Direct update() calls through it take effect at once, ahead of
     * everything queued for commit().
     */
    private final ContentResolver mResolver;
    
    // Entries collected during processing, handled in postProcess()
    private final ArrayList<String> mNewFriends, mWalls2Fetch;
    
    /**
     * Comments and reactions whose target post was not in the local feed table. postProcess()
     * groups them by targetOwner for PostFetchService.
     */
    private final ArrayList<WallReference> mWallItems2Fetch;
    
    /**
     * A set, so a user matched twice in one poll is notified about once. Only filled from
     * matched-user messages flagged as new, never from the summary.
     */
    private final HashSet<String> mNewlyOnHookt;
    
    /**
     * Plain lists, so duplicates are kept. For example, a summary conversation adds its id twice,
     * once in processNewConversation() and once in processSummaryConversations().
     */
    private final ArrayList<String> mNewChatIds, mProfiles2Fetch;

    /**
     * Resolves the localized strings, builds one inserter per table and the batch manager, then
     * runs the daily analytics check. Every new instance does that check.
     */
    public PollProcessor(Context context)
    {
        // Called before the first resolver query in this constructor, which the analytics check
        // below performs.
        Device.assertNotMainThread();
        
        mContext = context;
        mResolver = context.getContentResolver();
        
        DEFAULT_CHAT_NAME = context.getString(R.string.fallback_group_chat_name);
        
        REMOVED_MESSAGE_TEXT = context.getString(R.string.removed_message);
        REMOVED_COMMENT_TEXT = context.getString(R.string.removed_comment);
        
        mUpdateCount = 0;
        
        // Each slot is set by its index constant. commit() walks this array in order, so users and
        // chats are inserted before the participants and messages that point to them.
        BULKS = new BulkInserter[NUM_BULK_INSERTERS];
        BULKS[USERS] = new BulkInserter(UserColumns.CONTENT_URI);
        BULKS[CHATS] = new BulkInserter(ChatColumns.CONTENT_URI);
        BULKS[PARTICIPANTS] = new BulkInserter(ParticipantColumns.CONTENT_URI);
        BULKS[MESSAGES] = new BulkInserter(MessageColumns.CONTENT_URI);
        BULKS[FEED] = new BulkInserter(FeedColumns.CONTENT_URI);
        BULKS[COMMENTS] = new BulkInserter(CommentColumns.CONTENT_URI);
        BULKS[REACTS] = new BulkInserter(ReactionColumns.CONTENT_URI);
        
        // Queued operations are grouped in batches of at most MAX_BATCH_SIZE.
        mBatchOps = new BatchManager(mResolver, MAX_BATCH_SIZE, false, "com.jaldelor.hookt");
        
        mMatchedFriends = 0;
        
        mNewFriends = new ArrayList<String>();
        mWalls2Fetch = new ArrayList<String>();
        mWallItems2Fetch = new ArrayList<WallReference>();
        mNewChatIds = new ArrayList<String>();
        mProfiles2Fetch = new ArrayList<String>();
        mNewlyOnHookt = new HashSet<String>();
        
        // Runs here, not in process(), so the check happens once per instance.
        flurryBatchActivitySender(mContext);
    }
    
    /**
     * Sends two analytics events at most once per stored interval. Strictly more than
     * 24*60*60*1000 = 86,400,000 ms must have passed since the stored timestamp, so exactly one
     * day does not send. Activity counts are taken since that timestamp, and the new timestamp is
     * stored only after both events are sent.
     */
    private void flurryBatchActivitySender(Context ctx) {
        long lastUpdateTimestamp = SessionPreferences.getLastFlurryUpdate(ctx);
        long currentTimestamp = System.currentTimeMillis();
        long elapsedTimeSinceLastUpdate = currentTimestamp - lastUpdateTimestamp;
        if (elapsedTimeSinceLastUpdate > 24 * 60 * 60 * 1000) {
            HashMap<String, String> messagesPulledAtUpdate = new HashMap<String, String>();
            // Each count is queried from the local provider for items newer than
            // lastUpdateTimestamp and sent as a string value.
            messagesPulledAtUpdate.put("Messages", String.valueOf(Queries.getNewMessageActivity(ctx, lastUpdateTimestamp)));
            messagesPulledAtUpdate.put("Comments", String.valueOf(Queries.getNewCommentActivity(ctx, lastUpdateTimestamp)));
            messagesPulledAtUpdate.put("Reactions", String.valueOf(Queries.getNewReactionActivity(ctx, lastUpdateTimestamp)));
            messagesPulledAtUpdate.put("Group Chats Created", String.valueOf(Queries.getNewGroupChatsCreated(ctx, lastUpdateTimestamp)));
            messagesPulledAtUpdate.put("Posts", String.valueOf(Queries.getNewPostActivity(ctx, lastUpdateTimestamp)));
            Analytics.bulkActivity(messagesPulledAtUpdate);
            
            // The second event holds totals, not deltas: friend and user counts as of now, plus
            // the unread news count.
            HashMap<String, String> userCountsAtUpdate = new HashMap<String, String>();
            userCountsAtUpdate.put("Friends", String.valueOf(Queries.getHooktFriendsCount(ctx.getContentResolver())));
            userCountsAtUpdate.put("Pending Friends", String.valueOf(Queries.getPendingFriendCount(ctx)));
            userCountsAtUpdate.put("Suggested Friends", String.valueOf(Queries.getSuggestedFriendsCount(ctx.getContentResolver())));
            userCountsAtUpdate.put("On Hookt", String.valueOf(Queries.getHooktUsersCount(ctx.getContentResolver())));
            userCountsAtUpdate.put("Unread News", String.valueOf(Queries.getUnreadFeedCount(ctx)));
            // Raw milliseconds since the last send. Above the threshold this is at least
            // 86,400,001.
            userCountsAtUpdate.put("Elapsed Time", Long.toString(elapsedTimeSinceLastUpdate));
            Analytics.bulkActivity2(userCountsAtUpdate);
            
            // Skipped if anything above throws, so the next instance will try again.
            SessionPreferences.storeLastFlurryUpdate(ctx, currentTimestamp);
        }
    }
    
    /**
     * 
     * @param fetchWall if <code>true</code>, will fetch the logged in user's wall
     * @param json to be parsed into an {@link Inbox}
     * @throws PollProcessorException if the inbox could not be parsed or an item failed to process
     * @return <code>true</code> if a once-per-session summary was included
     */
    boolean process(boolean fetchWall, JSONObject json) throws PollProcessorException
    {
        // The whole JSON is logged at debug level before it is parsed.
        LOG.d(json.toString());

        Device.assertNotMainThread();

        // Character count of the serialized JSON, used only in the timing log.
        final long len = json.toString().length();
        
        final long start = System.currentTimeMillis();
        
        // A null result is thrown before the try block is entered. In that case nothing is
        // committed and postProcess() does not run.
        final Inbox inbox = Inbox.fromJSON(json);
        
        if( inbox == null )
            throw new PollProcessorException(new NullPointerException("Inbox"));
        
        // Read before processing so the return value reports the summary even if a handler throws.
        final boolean gotSummary = inbox.hasSummary();
        
        try
        {
            // The caller asks for the user's own wall. processSummaryUser() may queue the same id
            // again, and duplicates reach WallFetchService unchanged.
            if( fetchWall )
                mWalls2Fetch.add(AccountProvider.userId());
            
            // The summary runs first so isFullSummary is set before the feed picks its read state.
            // Summary friends are only queued, though, so the isMyFriend checks in processFeed()
            // and processMessages() see rows that were already stored, not friends from this same
            // poll.
            if( gotSummary )
                processSummary(inbox.summary);
            
            // false marks these as regular feed items, so a post from a non-friend queues that
            // author's profile and wall.
            processFeed(inbox.newsFeed, false);
                
            processMessages(inbox.messages);
        }
        finally
        {
            // Always commit and post-process, even when processing failed
            commit();
            // If commit() lets an exception out, postProcess() and the timing log are skipped.
            postProcess();
            
            final long elapsed = System.currentTimeMillis() - start;
            
            // elapsed is in milliseconds and is logged as seconds; for example, 1530 ms prints as
            // 1.53.
            LOG.d("Processed %d char json in %.2f seconds", len, ((float) elapsed / 1000.0f));
        }
        
        return gotSummary;
    }
    
    /**
     * This method is responsible to fire up batch insertions of data previously accumulated during
     * {@link #process(boolean, JSONObject)} processing.
     */
    private void commit()
    {
        LOG.w("Committing");
        
        // Each inserter has its own try. As long as DebugUtils.logThenFailOrRethrow returns, one
        // failing table does not stop the later ones or the batch.
        for( BulkInserter bulk : BULKS )
        {
            try
            {
                // Sends the rows queued for this table and returns how many were inserted.
                final int amt = bulk.insert(mResolver);
                
                LOG.i("Inserted %d rows into %s", amt, bulk.uri);
            }
            catch( Exception ex )
            {
                Analytics.inboxElementProcessFailed(Inbox.class, ex);
                
                DebugUtils.logThenFailOrRethrow("Inbox", ex);
            }
        }
        
        // Runs after all bulk inserts, so its updates and deletes can match rows inserted just
        // above.
        try
        {
            // The queued count, taken before apply() and used only for the log line.
            int amt = mBatchOps.size();
            
            mBatchOps.apply();
            
            LOG.i("Applied %d batch operations", amt);
        }
        catch( Exception ex )
        {
            Analytics.inboxElementProcessFailed(Inbox.class, ex);
            
            DebugUtils.logThenFailOrRethrow("Inbox", ex);
        }
    }
    
    /**
     * Starts services for the collected ids in this order: profiles, walls, missing posts. Then it
     * adds feed items for new friends and the suggested-friends message, raises the update
     * notification, starts the chat namer, and notifies about newly-joined contacts.
     */
    private void postProcess()
    {
        LOG.w("Post processing");
        
        int totalProfiles2Fetch = mProfiles2Fetch.size();
        
        if( totalProfiles2Fetch > 0 )
        {
            LOG.i("%d users to fetch", totalProfiles2Fetch);
            
            final Intent fetchProfiles = new Intent(mContext, ProfileFetchService.class);
            
            // The array is sized exactly, so toArray() fills it rather than allocating a new one.
            final String[] tmp = new String[totalProfiles2Fetch];
            
            // The service receives the ids under "uids". Duplicates are not removed.
            fetchProfiles.putExtra("uids", mProfiles2Fetch.toArray(tmp));
            
            mContext.startService(fetchProfiles);
            
            // Cleared once the intent is built, so a later process() on this instance does not
            // request the same profiles again.
            mProfiles2Fetch.clear();
        }
        
        int totalWalls2Fetch = mWalls2Fetch.size();
        
        if( totalWalls2Fetch > 0 )
        {
            LOG.i("%d user walls to fetch", totalWalls2Fetch);
            
            final Intent fetchWalls = new Intent(mContext, WallFetchService.class);
            
            final String[] tmp = new String[totalWalls2Fetch];
            
            fetchWalls.putExtra("uids", mWalls2Fetch.toArray(tmp));
            // Every wall requested from a poll is sent with "read" set to true.
            fetchWalls.putExtra("read", true);
            
            mContext.startService(fetchWalls);
            
            mWalls2Fetch.clear();
        }
        
        int totalWallItems2Fetch = mWallItems2Fetch.size();
        
        if( totalWallItems2Fetch > 0 )
        {
            LOG.i("%d wall items to fetch", totalWallItems2Fetch);
            
            // Organize all post ids, nested in each wall owner id so we can fetch per wall
            HashMap<String, HashSet<String>> fetchMap = new HashMap<String, HashSet<String>>();
            
            // Compile the set of wall => <post ids>
            for( WallReference ref : mWallItems2Fetch )
            {
                // References without an owner are dropped entirely, since the fetch is keyed by
                // owner.
                if( TextUtils.isEmpty(ref.targetOwner) )
                    continue;
                
                // The owner's set is created before the target is checked. An owner whose
                // references all lack a target therefore ends up with an empty set, which is
                // skipped below.
                HashSet<String> postIds = fetchMap.get(ref.targetOwner);
                
                if( postIds == null )
                {
                    postIds = new HashSet<String>();
                    
                    fetchMap.put(ref.targetOwner, postIds);
                }
                
                // Skip references without a target
                if( TextUtils.isEmpty(ref.target) )
                    continue;
                
                // The set removes repeats. For example, references (A,p1), (A,p1), (A,empty),
                // (B,p2) give A:{p1} and B:{p2}.
                postIds.add(ref.target);
            }
            
            // Convert the HashMap of HashSets to a Bundle of String[]'s
            final Bundle bundle = new Bundle();
            
            final Set<String> wallOwners = fetchMap.keySet();
            
            for( String wallOwner : wallOwners )
            {
                final HashSet<String> postIds = fetchMap.get(wallOwner);
                
                // Owners with no post ids are not put in the bundle, so the service never receives
                // an empty array.
                int size = (postIds != null) ? postIds.size() : 0;
                
                // Skip owners without any post ids
                if( size == 0 )
                    continue;
                
                // Each owner id becomes its own extra key holding that wall's post ids.
                bundle.putStringArray(wallOwner, postIds.toArray(new String[size]));
            }
            
            // If every owner was skipped, no service starts, but the list is still cleared below.
            if( bundle.size() > 0 )
            {
                final Intent fetchPosts = new Intent(mContext, PostFetchService.class);
                
                fetchPosts.putExtras(bundle);
                
                mContext.startService(fetchPosts);
            }
            
            mWallItems2Fetch.clear();
        }
        
        int totalNewFriends = mNewFriends.size();
        
        if( totalNewFriends > 0 )
        {
            LOG.i("%d new friends", totalNewFriends);
            
            // One new-friend feed item is created per queued id, in arrival order. The
            // pending-friends hook then runs once for the whole group.
            for( String friend : mNewFriends )
                FeedOperations.createNewFriendFeed(mContext, friend);

            PullbackUtils.pendingFriendsUpdated(mContext);
        }
        
        if( mMatchedFriends > 0 )
        {
            LOG.i("%d matched friends", mMatchedFriends);
            
            // Created once per poll, however many matches were counted.
            FeedOperations.createSuggestedFriendsMessage(mContext);
        }
        
        if( mUpdateCount > 0 )
        {
            LOG.d("%d updates, building notification", mUpdateCount);
            
            // This path passes false. The removal handlers call notify directly with true.
            NotificationBuilder.notify(mContext, false);
        }
        else
            LOG.d("No updates");
        
        int totalNewChats = mNewChatIds.size();
        
        if( totalNewChats > 0 )
        {
            LOG.d("%d New chats. Starting the namer service", totalNewChats);
            
            final Intent getNames = new Intent(mContext, ChatNamer.class);
            
            // The list is put in as an ArrayList<String> extra, duplicates included. It is not
            // cleared afterwards.
            getNames.putExtra("cid_list", mNewChatIds);
            
            mContext.startService(getNames);
        }
        
        int howManyNewlyOnHookt = mNewlyOnHookt.size();
        
        LOG.d("%d users newly on Hookt", howManyNewlyOnHookt);
        
        // Receives the whole set, so one call covers all users flagged as new in this poll.
        if( howManyNewlyOnHookt > 0 )
            NotificationBuilder.notifyNewContactOnHookt(mContext, mNewlyOnHookt);
    }
    
    /**
     * Processes the inbox summary: the user's account record, profile, meactions pack,
     * friends list, friend requests, matched users and conversations.
     */
    private void processSummary(Summary summary) throws PollProcessorException
    {
        // A non-null friends list marks the summary as complete. That choice affects wall fetching
        // here and the read state of all feed items handled afterwards.
        isFullSummary = (summary.friends != null);
        
        // The order matters. The user's account is updated first, then the profile and friends
        // rows are queued, so the USERS inserter receives them in this sequence.
        processSummaryUser(summary.user);
        processSummaryProfile(summary.profile);
        processSummaryMeactions(summary.meactions);
        processSummaryFriends(summary.friends);
        processFriendRequests(summary.friendRequests);
        // false keeps summary matches out of the newly-joined notification while still counting
        // them as matched friends. processHUMap does no null check of its own.
        processHUMap(summary.matchedUsers, false);
        processSummaryConversations(summary.conversations);
    }
    
    /**
     * Does nothing without a user or without a signed-in account id. Otherwise it updates the
     * account's status, id and API key from the server and queues that user's wall.
     */
    private void processSummaryUser(User user)
    {
        if( user == null )
            return;
        
        // A different User type from the server object passed in, so it is fully qualified.
        final com.jaldelor.hookt.server.api.User.AccountInfo info = AccountProvider.info();
        
        if( TextUtils.isEmpty(info == null ? null : info.userId()) )
            return;
        
        AccountProvider.get().update(user.accountStatus, user.id, user.apiKey);
        
        // The user's own wall should be kept up to date
        mWalls2Fetch.add(user.id);
    }
    
    private void processSummaryProfile(Profile profile)
    {
        if( profile == null )
            return;
        
        ContentValues values = profile.toValues();
        
        // Marks the summary profile with is_system 1. Friend rows from the summary get 0.
        values.put("is_system", 1);
        
        BULKS[USERS].add(values);
    }
    
    /**
     * Queues one friend row per summary profile that has a hash. The new and updated totals only
     * feed the debug log: a hash already present locally counts as updated, any other as new.
     */
    private void processSummaryFriends(List<Profile> friends)
    {
    	if(friends == null || friends.size() == 0)
    		return;
    	
    	// Read once before the loop. Rows queued in this loop are not in it yet, so duplicate
    	// hashes in the list are all counted as new.
    	final HashSet<String> hashes = getLocalUserHashes();
    	
    	int newFriends = 0, updatedFriends = 0;
    	
    	final HashSet<String> ids = new HashSet<String>();
    	
        for( Profile friend : friends )
        {
        	// A friend without a hash is skipped completely, with no row and no wall fetch.
        	if(TextUtils.isEmpty(friend.hash))
        	{
        		LOG.e("Missing hash for friend: %s", friend.userId);
        		continue;
        	}
        	
            ids.add(friend.hash);
            
        	// If this is a complete summary, we'll fetch wall for all summary friends
            if( isFullSummary )
                mWalls2Fetch.add(friend.userId);
            
            // Builds the friend row from the profile through FriendFinderService.markAsFriend.
            final ContentValues values = FriendFinderService.markAsFriend(friend);
            
            values.put("is_system", 0);
            
            BULKS[USERS].add(values);
            
            if( hashes.contains(friend.hash) )
                updatedFriends++;
            else
                newFriends++;
        }
        
        LOG.d("Friends: %d new, %d updated", newFriends, updatedFriends);
    }
    
    /**
     * Stores the senders of the friend requests and processes the wall content attached to each request.
     */
    private void processFriendRequests(List<FriendRequest> friendRequests) throws PollProcessorException
    {
        // For each request, this queues the sender's row and gathers the attached wall content.
        // When the sender is a local contact known only by hash, the contact is linked to the
        // server id. When the sender is already a friend, the request is accepted on the server.
        // The gathered content then goes through processFeed.
        if (friendRequests==null){ return; }
        ArrayList<AbstractWallContent> wallFeed = new ArrayList<AbstractWallContent>();
        for(FriendRequest fq : friendRequests)
        {
            BULKS[USERS].add(fq.toValues());
            // Wall items from all requests are merged into one list and processed once after the
            // loop.
            wallFeed.addAll(fq.wall);
            // update local user with the friend's Hookt user id
            if (!Queries.isHooktUser(mResolver, fq.profile.userId) && Queries.isMyFriendByHash(mResolver, fq.profile.hash)) {
                ContentValues cv = new ContentValues();
                cv.put("id", fq.profile.userId);
                mResolver.update(UserColumns.CONTENT_URI, cv, "hash=?", new String[]{ fq.profile.hash });
            }
            
            // A fresh default callback is built for each request. It is used only if the accept
            // call below is made.
            BaseServerApiCallback callback = new BaseServerApiCallback();
            if (Queries.isMyFriend(mResolver, fq.profile.userId)) {
                // The request is accepted on the server right away; no local friend row is written
                // here.
                ServerAPI.get().acceptFriendRequestByUserId(callback, fq.profile.userId);
                Analytics.inviteFromFriend();
            }
            // Every request counts as one update, whether or not it was accepted.
            mUpdateCount++;
        }
        
        // true stops posts from non-friends in this content from queuing their authors' profiles
        // and walls.
        processFeed(wallFeed, true);
    }
    
    // Stores each summary conversation and queues it for naming
    private void processSummaryConversations(List<Conversation> conversations)
    {
        // A null or empty list does nothing.
        if( conversations == null || conversations.size() == 0 )
            return;
        
        for( Conversation convo : conversations )
        {
            // Every summary conversation gets the fallback name until the namer service renames
            // it.
            processNewConversation(convo, DEFAULT_CHAT_NAME);

            // processNewConversation has already added this id, so each summary conversation id
            // appears twice in the list.
            mNewChatIds.add(convo.id);
        }
    }
    
    
    private void processSummaryMeactions(List<String> meactions)
    {
        // Passes the summary's list to MeactionsPack.restore as is, with no check here.
        MeactionsPack.get(mContext).restore(meactions);
    }
    
    /**
     * Add new message in the message table
     */
    public void processMessages(ArrayList<AbstractHooktMessage> messages) throws PollProcessorException
    {
        // System messages go to processSystemMessage and skip the chat update at the end of the
        // loop. Every chat message, whatever its type, ends with that update.
        for( AbstractHooktMessage msg : messages )
        {
            if( msg.isSystem() )
            {
                processSystemMessage((HooktSystemMessage) msg);
                
                continue;
            }
            
            final AbstractHooktChatMessage chatmsg = (AbstractHooktChatMessage) msg;
            
            switch(chatmsg.Type)
            {
                case PRESENCE:
                {
                    // Queues the participant change and also stores the presence message itself as
                    // an unread, complete row.
                    mBatchOps.add(presenceUpdateOperation((HooktUserPresenceMessage) chatmsg));
                    
                    ContentValues values = chatmsg.toContentValues();
                        
                    values.put("read_state", AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal());
                    values.put("state", BaseServerContentColumns.ServerContentState.COMPLETE.ordinal());
                        
                    BULKS[MESSAGES].add(values);
                    
                    // Queue the chat for naming
                    mNewChatIds.add(chatmsg.ChatId);
                    
                    break;
                }
                case TYPING:
                {
                    // Only broadcast to the UI. Apart from the chat update below, nothing from a
                    // typing message is stored.
                    final HooktUserTypingMessage tmsg = (HooktUserTypingMessage) chatmsg;
                    
                    UserTypingReceiver.broadcast(mContext, tmsg.SenderId, tmsg.ChatId, true);
                    
                    break;
                }
                case RECEIPT:
                {
                    // Marks messages read through a queued update. See receiptUpdateOperation for
                    // which rows it matches.
                    mBatchOps.add(receiptUpdateOperation((HooktMessageReadReceipt) chatmsg));
                    
                    break;
                }
                case REMOVED:
                {
                    final HooktRemovedMessage rmsg = (HooktRemovedMessage) chatmsg;
                    
                    // Only the owner of a message may remove it
                    if( Queries.isMessageOwner(mContext, rmsg.SenderId, rmsg.target) )
                        mBatchOps.add(removeUpdateOperation(rmsg));
                    mUpdateCount++;
                    break;
                }
                default:
                {
                    // Regular chat messages are stored unread and complete. Their chat row is only
                    // touched by the update below.
                    ContentValues values = chatmsg.toContentValues();
                    
                    values.put("read_state", AbstractHooktChatMessage.MessageReadState.UNREAD.ordinal());
                    values.put("state", BaseServerContentColumns.ServerContentState.COMPLETE.ordinal());
                    
                    BULKS[MESSAGES].add(values);
                    
                    final String senderId = chatmsg.SenderId;
                    
                    // A message counts as one-to-one when its chat id equals the sender id.
                    // senderId must not be null here.
                    if( senderId.equals(chatmsg.ChatId) ) // this is a 1-to-1 message
                    {
                        if( !Queries.isMyFriend(mResolver, chatmsg.SenderId) )
                        {
                            LOG.d("Received 1 to 1 message from non-friend %s", senderId);
                            
                            Analytics.received1to1MessageFromNonFriend();
                            
                            // A one-to-one sender who is not a local friend has both their profile
                            // and wall queued for fetching.
                            mProfiles2Fetch.add(senderId);
                            mWalls2Fetch.add(senderId);
                        }   
                    }
                    
                    // Only messages that are both storable and notifiable count toward the
                    // notification.
                    if( chatmsg.isStorable() && chatmsg.isNotifiable() )
                        mUpdateCount++;
                    
                    break;
                }
            }
            
            // Always update the chat whenever we receive a message
            mBatchOps.add(ContentProviderOperation.newUpdate(ChatColumns.CONTENT_URI)
                                                  .withSelection("id=?", new String[]{ chatmsg.ChatId })
                                                  .withValue("is_deleted", 0)
                                                  .build());
        }
    }
    
    /**
     * Marks as read every message in the receipt's chat whose timestamp is at or before the
     * receipted message. For example, a receipt for m5 (timestamp 500) in chat c marks every
     * message in c with timestamp up to 500. If the id is unknown, both subqueries yield NULL and
     * no rows match.
     */
    private ContentProviderOperation receiptUpdateOperation(HooktMessageReadReceipt msg)
    {
        return ContentProviderOperation.newUpdate(MessageColumns.CONTENT_URI)
                                       .withSelection("chat=(SELECT chat FROM message WHERE id=?) AND " +
                                                      "timestamp<=(SELECT timestamp FROM message WHERE id=?)",
                                                      new String[]{ msg.ReceiptMsgId, msg.ReceiptMsgId })
                                       .withValue("read_state", AbstractHooktChatMessage.MessageReadState.READ.ordinal())
                                       .build();
    }
    
    private ContentProviderOperation removeUpdateOperation(HooktRemovedMessage msg)
    {
        // The row keeps its id and position but gets the removed text and the REMOVED type.
        return ContentProviderOperation.newUpdate(MessageColumns.CONTENT_URI)
                                       .withSelection("id=?", new String[]{ msg.target })
                                       .withValue("content", REMOVED_MESSAGE_TEXT)
                                       .withValue("type", MessageFactory.MessageType.REMOVED.ordinal())
                                       .build();
    }
    
    /**
     * A join inserts an active participant row for this chat and user. A leave only sets is_active
     * to 0 on the existing row for that chat and user.
     */
    private ContentProviderOperation presenceUpdateOperation(HooktUserPresenceMessage pmsg)
    {
        if( pmsg.joined )
        {
            return ContentProviderOperation.newInsert(ParticipantColumns.CONTENT_URI)
                                           .withValue("chat", pmsg.ChatId)
                                           .withValue("is_active",   1)
                                           .withValue("user", pmsg.SenderId)
                                           .build();
        }

        return ContentProviderOperation.newUpdate(ParticipantColumns.CONTENT_URI)
                                       .withSelection("chat=? AND user=?",
                                                      new String[]{ pmsg.ChatId, pmsg.SenderId })
                                       .withValue("is_active", 0)
                                       .build();
    }
    
    /**
     * Dispatches by signal. Handlers either queue work for commit() or write at once through the
     * resolver, and only WALL can throw. An exception here leaves process() through its finally
     * block, so everything queued so far is still committed.
     */
    public void processSystemMessage(HooktSystemMessage msg) throws PollProcessorException
    {
        switch (msg.signal)
        {
            case MATCHED_FRIEND:
                processMatchedContacts((SysMatchedFriend) msg);
                break;
            case FRIEND_REQUEST:
                // Handled like summary requests, including wall processing through processFeed.
                processFriendRequests(((SysFriendRequest) msg).requests);
                break;
            case NEW_FRIEND: 
                processNewFriend( (SysNewFriend) msg);
                break;
            case PROFILE_UPDATE:
            {
                // Update the local record of the sender with the new profile
                
                SysProfileUpdate profileMsg = (SysProfileUpdate) msg;
                
                // Overwrites the sender's local row with the new profile values. Applied in the
                // batch, so it runs after the poll's bulk inserts.
                mBatchOps.add(ContentProviderOperation.newUpdate(UserColumns.CONTENT_URI)
                                                      .withSelection("id=?", new String[]{ profileMsg.sender })
                                                      .withValues(profileMsg.profile.toValues())
                                                      .build());
                break;
            }
            case DELIVERY:
                processMessageDelivered((SysDeliveryReceipt) msg);
                break;
            case WALL:
                // If this is a complete summary, mark the items as read
                final AbstractHooktChatMessage.MessageReadState readState = ( isFullSummary ? AbstractHooktChatMessage.MessageReadState.READ
                                                                                          : AbstractHooktChatMessage.MessageReadState.UNREAD );
                
                SysWallUpdate wallMsg = (SysWallUpdate) msg;
                
                WallPost oldschoolWallPost = wallMsg.wall;
                
                try
                {
                    // The post goes through the feed-item helper, which writes into the FEED
                    // inserter.
                    AbstractNewsFeedItem.processFeedItem(mContext, oldschoolWallPost, readState, BULKS[FEED]);
                }
                catch( JSONException jex )
                {
                    Analytics.inboxElementProcessFailed(WallPost.class, jex);
                    
                    // Reported first, then wrapped, so process() fails after committing what came
                    // before.
                    throw PollProcessorException.wrap(jex);
                }
                
                break;
            case REMOVE_FRIEND: 
                processRemoveFriend((SysRemoveFriend) msg);
                break;
            case NEW_CONVERSATION:
                // The message's field is named convresation.
                processNewConversation(((SysNewConversation) msg).convresation, DEFAULT_CHAT_NAME);
                break;
            case STATUS_UPDATE:
            	processStatusUpdate( (SysStatusUpdate) msg );
            	break;
            case REMOVE_USER:
            	processRemoveUser( (SysRemoveUser) msg );
            	break;
            case REMOVE_WALL_ITEM:
            	processRemoveWallItem( (SysRemoveWallItem) msg );
            	break;
            case REMOVE_WALL_COMMENT:
            	processRemoveWallComment( (SysRemoveWallComment) msg );
            	break;
            case REMOVE_WALL_REACTION:
            	processRemoveWallReaction( (SysRemoveWallReaction) msg );
            	break;
            case NEW_MEACTION:
            	processNewMeaction( (SysNewMeaction) msg );
            	break;
            case REPLACE_MEACTION:
            	processReplacedMeaction( (SysReplaceMeaction) msg );
            	break;
            case UNSUPPORTED:
            	// After logging, control falls through to the default case, which does nothing.
            	LOG.e("Unrecognized system message (%s)", msg.signal);
            default:
            	// NO OP
            	
            	break;
        }
        
    }
    
    private void processNewMeaction( SysNewMeaction msg )
    {
    	// Pass through to the meaction manager
    	
    	MeactionsPack.get(mContext).processNewMeaction(msg);
    }
    
    private void processReplacedMeaction( SysReplaceMeaction msg )
    {
    	// Pass through to the meaction manager
    	
    	MeactionsPack.get(mContext).processReplacedMeaction(msg);
    }
    
    /**
     * Writes only the status fields that are present, straight to the sender's row. The update
     * runs at once, so it can only reach a row that existed before this poll.
     */
    private void processStatusUpdate( SysStatusUpdate msg )
    {
    	ContentValues values = new ContentValues();
    	
    	if( msg.status != null )
    		values.put("status", msg.status);
    	
    	if( msg.photo !=null )
    		values.put("status_photo", msg.photo);
    	
    	// A message with neither field does nothing.
    	if( values.size() == 0 )
    	{
    		LOG.d("Empty status update");
    		
    		return;
    	}
    	
    	mResolver.update(UserColumns.CONTENT_URI, values, "id=?", new String[]{ msg.sender });
    }
    
    /**
     * Needs both the user id and the hash. It applies Unfriender's removed values plus a new id to
     * the row matching both. It then notifies with true and deletes that user's joined feed item.
     */
    private void processRemoveUser( SysRemoveUser msg )
    {
    	if( ( msg.userId == null ) || ( msg.hash == null ) )
    	{
    		LOG.d("Not enough info to mark user as no longer on Hookt");
    		
    		return;
    	}
    	
    	// The user record is matched by both id and hash
    	
    	ContentValues values = Unfriender.markUserAsRemoved();
    	
    	// The id column is overwritten as well as the values from Unfriender.
    	values.put("id", "");
    	
    	mResolver.update(UserColumns.CONTENT_URI, values, "id=? AND hash=?",
    			                                                 new String[]{ msg.userId, msg.hash });
    	
    	NotificationBuilder.notify(mContext, true);
    	
    	FeedOperations.deleteJoinedHooktFeedItem( mContext, msg.userId );
    }
    
    private void processRemoveWallItem( SysRemoveWallItem msg )
    {
    	if( msg.wallId == null )
    	{
    		LOG.d("Not enough info to remove wall item.");
    		return;
    	}
    	
        // Deletes the feed row through the batch, so a post inserted from this same poll is also
        // removed.
        mBatchOps.add(ContentProviderOperation.newDelete(FeedColumns.CONTENT_URI)
                                              .withSelection("id=?", new String[]{ msg.wallId })
                                              .build());
        mUpdateCount++;
    }
    
    private void processRemoveWallReaction( SysRemoveWallReaction msg )
    {
        if( msg.reactionId == null )
        {
            LOG.d("Not enough info to remove wall item.");
            return;
        }
        
        // Deletes the reaction row by id through the batch, after the poll's inserts.
        mBatchOps.add(ContentProviderOperation.newDelete(ReactionColumns.CONTENT_URI)
                .withSelection("id=?", new String[]{ msg.reactionId })
                .build());
        mUpdateCount++;
    }
    
    /**
     * Keeps the comment row but replaces its content and type, the same way removed chat messages
     * are handled.
     */
    private void processRemoveWallComment( SysRemoveWallComment msg )
    {
    	if( msg.commentId == null )
    	{
    		LOG.d("Not enough info to remove wall comment.");
    		return;
    	}
    	
        ContentValues cv = new ContentValues();
        
        cv.put("content", REMOVED_COMMENT_TEXT);
        cv.put("type", CommentType.REMOVED.ordinal());
        
        mBatchOps.add(ContentProviderOperation.newUpdate(CommentColumns.CONTENT_URI)
                                              .withSelection("id=?", new String[]{ msg.commentId })
                                              .withValues(cv)
                                              .build());
        mUpdateCount++;
    }
    
    /**
     * This method factors out the newsfeed processing inside the process method.
     * @param feedItems newsfeed contents (typically {@link Inbox#newsFeed}).
     * @param isSystemGenerated <code>true</code> if the items came with friend requests; posts from
     * non-friends are then not fetched.
     * @throws PollProcessorException
     */
    private void processFeed(ArrayList<AbstractWallContent> feedItems, boolean isSystemGenerated) throws PollProcessorException
    {
    	// Read state for every item in this call, picked once from isFullSummary.
    	final AbstractHooktChatMessage.MessageReadState readState = ( isFullSummary ? AbstractHooktChatMessage.MessageReadState.READ
                                                         : AbstractHooktChatMessage.MessageReadState.UNREAD );
    	
    	// The signed-in user's id. It is compared with authors and post owners to set the isMine
    	// flags.
    	final String userId = AccountProvider.info().userId();
    	
    	for( AbstractWallContent wallItem : feedItems )
    	{
    	    switch(wallItem.type)
            {
                case POST:
                {
                    // The duplicate check queries stored rows only. Two copies of one post in the
                    // same poll are both queued.
                    if ( Queries.haveWallItem(mResolver, wallItem.id) )
                        continue;
                    
                    // For posts, isMine means the user wrote the post.
                    final boolean isMine = userId.equals(wallItem.userId); 
                    
                    try
                    {
                        BULKS[FEED].add(WallPost.getFeedContentValues(mContext, (WallPost) wallItem, isMine, readState));
                    }
                    catch( JSONException jex )
                    {
                        Analytics.inboxElementProcessFailed(wallItem.getClass(), jex);
                        
                        throw PollProcessorException.wrap(jex);
                    }
                    
                    mUpdateCount++;
                    
                    // A post from a non-friend queues the author's profile and wall. This is
                    // skipped for friend-request content and for the user's own posts.
                    if( !isSystemGenerated && !isMine && !Queries.isMyFriend(mResolver, wallItem.userId) )
                    {
                        LOG.e("Received a wall post from non-friend %s", wallItem.userId);
                        
                        Analytics.wallPostFromNonFriend();
                        
                        mProfiles2Fetch.add(wallItem.userId);
                        mWalls2Fetch.add(wallItem.userId);
                    }
                    
                    break;
                }
                case COMMENT:
                {
                    WallComment commentItem = (WallComment) wallItem;
                    
                    if ( Queries.haveComment(mResolver, wallItem.id) )
                        continue;
                    
                    // Here isMine means the user owns the post being commented on. The separate
                    // flag passed to toValues() says whether the user wrote the comment.
                    final boolean isMine = userId.equals(commentItem.targetOwner);
                    
                    BULKS[COMMENTS].add(commentItem.toValues(mContext, userId.equals(commentItem.userId), readState));
                    
                    mUpdateCount++;
                    
                    // The comment row is queued even when its post is missing. The post is then
                    // requested through mWallItems2Fetch, and the friend checks below are skipped.
                    if( !Queries.haveWallItem(mResolver, commentItem.target) )
                    {
                        mWallItems2Fetch.add( commentItem );
                        
                        Analytics.referencedMissingWallItem();
                        
                        LOG.w("Missing wall item %s owned by %s was referenced", commentItem.target, commentItem.targetOwner);
                        
                        continue;
                    }
                    
                    // A comment on a post owned by a non-friend queues that owner's profile and
                    // wall.
                    if( !isMine && !Queries.isMyFriend(mResolver, commentItem.targetOwner) )
                    {
                        LOG.e("Received a comment by %s on a non-friend post %s owned by %s",
                              wallItem.userId, commentItem.target, commentItem.targetOwner);
                        
                        Analytics.commentForNonFriendPost();
                        
                        mProfiles2Fetch.add(commentItem.targetOwner);
                        
                        mWalls2Fetch.add(commentItem.targetOwner);
                    }
                    
                    // The commenter's profile alone is fetched when they are not a friend. Their
                    // wall is not.
                    if( !Queries.isMyFriend(mResolver, wallItem.userId) )
                        mProfiles2Fetch.add(wallItem.userId);
                    
                    break;
                }
                case REACTION:
                {
                    WallReaction reactionItem = (WallReaction) wallItem;
                    
                    if ( Queries.haveReaction(mResolver, wallItem.id) )
                        continue;
                    
                    // As with comments, isMine refers to the target post's owner, and toValues()
                    // gets the author check.
                    final boolean isMine = userId.equals(reactionItem.targetOwner);
                    
                    BULKS[REACTS].add(reactionItem.toValues(mContext, userId.equals(reactionItem.userId), readState));
                    
                    mUpdateCount++;
                    
                    // A missing target post is queued for fetching, and the owner and author
                    // checks are skipped.
                    if( !Queries.haveWallItem(mResolver, reactionItem.target) )
                    {
                        mWallItems2Fetch.add( reactionItem );
                        
                        Analytics.referencedMissingWallItem();
                        
                        LOG.w("Missing wall item %s owned by %s was referenced", reactionItem.target, reactionItem.targetOwner);
                        
                        continue;
                    }
                    
                    // A reaction on a post whose owner is not a friend queues the owner's profile
                    // and wall.
                    if( !isMine && !Queries.isMyFriend(mResolver, reactionItem.targetOwner) )
                    {
                        LOG.e("Received a reaction by %s on a non-friend post %s owned by %s",
                              wallItem.userId, reactionItem.target, reactionItem.targetOwner);
                        
                        Analytics.reactionForNonFriendPost();
                        
                        mProfiles2Fetch.add(reactionItem.targetOwner);
                        
                        mWalls2Fetch.add(reactionItem.targetOwner);
                    }
                    
                    // A reactor who is not a friend has only their profile queued.
                    if( !Queries.isMyFriend(mResolver, wallItem.userId) )
                        mProfiles2Fetch.add(wallItem.userId);
                    
                    break;
                }
                default:
                    // Types other than post, comment and reaction are only logged and not stored.
                    LOG.e("Unsupported feed item", wallItem);
            }
    		
    	}
    }
    
    private void processMessageDelivered(SysDeliveryReceipt msg)
    {
        // Sets the message's state to DELIVERED through the batch, so a message inserted in this
        // poll is also matched.
        mBatchOps.add(ContentProviderOperation.newUpdate(MessageColumns.CONTENT_URI)
                                              .withSelection("id=?", new String[]{ msg.messageId })
                                              .withValue("state", BaseServerContentColumns.ServerContentState.DELIVERED.ordinal())
                                              .build());
    }
    
    /**
     * Each entry updates the local row with that hash, setting is_suggested to 1 and is_removed to
     * 0. Because it is an update, a hash with no local row changes nothing, yet mMatchedFriends is
     * still incremented.
     */
    private void processHUMap(Map<String, Profile> matches, boolean isNew)
    {
    	for( String hash : matches.keySet() )
        {
            Profile prof = matches.get(hash);
            
            LOG.d("%s new on Hookt? %s", prof.userId, isNew);
            
            // Only entries flagged as new go into the notification set. Summary matches pass
            // false.
            if(isNew)
            	mNewlyOnHookt.add(prof.userId);
            
            ContentValues cv = prof.toValues();
            
            cv.put("is_suggested", 1);
            cv.put("is_removed", 0);
            
            mBatchOps.add(ContentProviderOperation.newUpdate(UserColumns.CONTENT_URI)
                                                  .withSelection("hash=?", new String[]{ hash })
                                                  .withValues(cv)
                                                  .build());
            
            mMatchedFriends++;
        }
    }
    
    public void processMatchedContacts(SysMatchedFriend msg)
    {
        Map<String, Profile> matches = msg.matchedUsers;
        
        // A null or empty map is ignored, leaving the matched count unchanged.
        if( matches == null )
            return;
        if( matches.size() == 0 )
            return;
        
        processHUMap(matches, msg.isNew);
    }
    
    public void processRemoveFriend(SysRemoveFriend msg)
    {
        // An empty id is logged and ignored.
        if( TextUtils.isEmpty(msg.userId) )
        {
            LOG.e("Unable to remove friend, given user id was null.");
            
            return;
        }

        // Runs immediately, not through the batch, and is followed by a notify with true.
        Unfriender.resetById(mResolver, msg.userId);
        NotificationBuilder.notify(mContext, true);
    }
    
    private void processNewConversation(Conversation conversation, String defaultName)
    {
        // Every profile is queued as a user row. A missing hash is only logged and the row is
        // still added.
        for( Profile profile : conversation.profiles )
        {
            if( TextUtils.isEmpty(profile.hash) )
            {
                LOG.e("No hash received for user %s", profile.userId);
            }
            
            BULKS[USERS].add(profile.toValues());
        }
        
        ContentValues values = new ContentValues();
        
        // The new chat row gets the fallback name, COMPLETE state, server-generated flag, owner
        // and id.
        values.put("name", defaultName);
        values.put("state", BaseServerContentColumns.ServerContentState.COMPLETE.ordinal());
        values.put("is_server_generated", 1);
        values.put("owner", conversation.owner);
        values.put("id", conversation.id);
        
        BULKS[CHATS].add(values);
        
        // One participant row per id in participants. Those rows set no is_active value here.
        for( String user : conversation.participants )
        {
            values = new ContentValues();
            
            values.put("chat", conversation.id);
            
            values.put("user", user);
            
            BULKS[PARTICIPANTS].add(values);
        }
        
        // Queued for the namer service in postProcess().
        mNewChatIds.add(conversation.id);
    }
    
    /**
     * Add new local user records and queue the new user's wall to be fetched from the server
     * @param msg to be processed. It should contain the new friend's profile.
     */
    public void processNewFriend(SysNewFriend msg)
    {
        // Builds the friend row from the profile values, the user id and the message's Created
        // value.
        ContentValues values = Contact.makeFriendValues(msg.profile.toValues(), msg.profile.userId, msg.Created);
        
        BULKS[USERS].add(values);
        
        // The id gets a new-friend feed item in postProcess() and its wall is fetched.
        mNewFriends.add(msg.profile.userId);
        mWalls2Fetch.add(msg.profile.userId);
        
        mUpdateCount++;
    }
    
    private HashSet<String> getLocalUserHashes()
    {
    	HashSet<String> hashset = new HashSet<String>();

    	// Queries only the hash column, so column 0 of each row is the hash.
    	Cursor cursor = Queries.getHooktUsers(mResolver, "hash");
    	
        try
        {
            // An empty cursor returns the empty set, and the finally block still closes the
            // cursor.
            if( !cursor.moveToFirst() )
                return hashset;
            
            do
            {
                hashset.add(cursor.getString(0));
            }
            while( cursor.moveToNext() );
        }
        finally
        {
            if( cursor != null )
                cursor.close();
        }
        
        return hashset;
    }

}
