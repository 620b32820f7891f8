package com.jaldelor.hookt.datahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.jaldelor.hookt.IMConversation;
import com.jaldelor.hookt.model.Conversation;
import com.jaldelor.hookt.util.airGCursor;
import com.jaldelor.hookt.util.airGDatabase;
import com.jaldelor.hookt.util.airGLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Process-wide singleton over airGIMSessions.db. The session table has one row per sessionId. The
 * participant table has one row per (sessionId, contactId) pair, with active stored as 1 or 0.
 */
public class IMSessionsDataHelper {
	
	private static IMSessionsDataHelper mInstance = null;
	
	private Context mContext = null;
	
	private SQLiteDatabase mDatabase = null;
	
	private static final String DATABASE_NAME = "airGIMSessions.db";
	private static final int DATABASE_VERSION = 2;
	
	private static final String SESSION_TABLE_NAME = "session";
	private static final String PARTICIPANT_TABLE_NAME = "participant";
	
	//column name, and column sets for session table
	public final static String SESSION_COLUMN_SESSION_ID = "sessionId";
	public final static String SESSION_COLUMN_DISPLAYNAME = "sessionName";
	public final static String SESSION_COLUMN_LAST_SYNC_TIME = "lastSyncTime";	
	public final static String SESSION_COLUMN_UNREAD_NUM = "unreadMsgNum";
	
	
	public final static String PARTICIPANT_IS_CONTACT = "participantIsContact";
	private final static String PARTICIPANT_COLUMN_SESSION_ID = "sessionId";
	private final static String PARTICIPANT_COLUMN_CONTACT_ID = "contactId";
	private final static String PARTICIPANT_COLUMN_DISPLAYNAME = "displayName";
	public final static String PARTICIPANT_COLUMN_ACTIVE = "active";
			
	public static synchronized IMSessionsDataHelper getInstance(Context context){
		if (mInstance == null) {
			mInstance = new IMSessionsDataHelper(context);
		}
		
		return mInstance;		
	}
	
	private IMSessionsDataHelper (Context context) {
		mContext = context.getApplicationContext();
		SessionOpenHelper sessionOpenHelper = new SessionOpenHelper(mContext);
		mDatabase =  sessionOpenHelper.getWritableDatabase();
		// This extra reference is the one that close() releases.
		mDatabase.acquireReference();
	}
	
	
	/**
	 * Stores only the id, so the name stays NULL and unreadMsgNum takes its column default. An id
	 * that already exists breaks the unique constraint, and that insert fails.
	 */
	public long insertIMSession(String sessionId) {
		ContentValues value = new ContentValues();
		value.put(SESSION_COLUMN_SESSION_ID, sessionId);
		
		return airGDatabase.dbInsert( mDatabase, SESSION_TABLE_NAME, null, value);
	}

	public boolean doesSessionExist(String sessionId) {
		boolean retValue = false;
		Cursor sessionCursor = airGDatabase.dbQuery(mDatabase, SESSION_TABLE_NAME, 
				new String[]{ SESSION_COLUMN_SESSION_ID }, 
				SESSION_COLUMN_SESSION_ID+"=?", 
				new String[]{ sessionId }, 
				null, null, null, null );	
		
		// A null cursor is reported as a missing session.
		if (sessionCursor != null && sessionCursor.moveToFirst()) {
			retValue = true;
		}
		airGCursor.CloseCursor(sessionCursor);
		
		return retValue;
	}

	/**
	 * Check if participant is in sessionId.
	 * @param sessionId
	 * @param participantId
	 * @return		true if participant is active, false otherwise
	 */
	public boolean isParticipantActive (String sessionId, String participantId)
	{
		boolean result = false;
		Cursor pc = getParticipant( sessionId, participantId );
		result = isParticipantActive(pc);
		airGCursor.CloseCursor(pc);
		return result;
	}

    /**
     * Accepts a cursor that is not yet positioned, which is moved to its first row, or one already
     * on a row, which is read where it stands. The caller keeps ownership and must close it. Any
     * active value above 0 counts as active.
     */
    public boolean isParticipantActive (Cursor pc)
    {
    	boolean result = false;
    	if ( null != pc)
        {
        	// only move when the cursor has not been positioned yet
        	boolean hasRow = pc.getPosition() == -1 ? pc.moveToFirst() : true;
        	if ( hasRow )
        	{
        		int ac = airGCursor.getIntFromCursor(pc, PARTICIPANT_COLUMN_ACTIVE);
        		if (ac > 0) result = true;
        	}
        }
    	return result;
    }



	/** 
	 * Get participant info from sessionId + participantId
	 * @param sessionId
	 * @param participantId
	 * @return
	 */
	public Cursor getParticipant(String sessionId, String participantId) {
        // Returns an open cursor that the caller must close. It has at most one row, because the
        // (sessionId, contactId) pair is unique.
        String[] columns = { PARTICIPANT_COLUMN_SESSION_ID,
        						PARTICIPANT_COLUMN_CONTACT_ID,
        						PARTICIPANT_COLUMN_DISPLAYNAME,
        						PARTICIPANT_COLUMN_ACTIVE };
        return airGDatabase.dbQuery(mDatabase, PARTICIPANT_TABLE_NAME, 
        		columns, 
        		PARTICIPANT_COLUMN_CONTACT_ID+"=? AND "+ PARTICIPANT_COLUMN_SESSION_ID+"=?",
        		new String[] {participantId, sessionId},
        		null, null, null, null);        		
    }
	
	 public Cursor getParticipants( String sessionId) {
			
		 if (sessionId == null) {
			throw new NullPointerException("sessionId");
		 }
		 
		 String[] columns = { 		PARTICIPANT_COLUMN_SESSION_ID,
									PARTICIPANT_COLUMN_CONTACT_ID,
		                        	PARTICIPANT_COLUMN_DISPLAYNAME,
		                        	PARTICIPANT_COLUMN_ACTIVE };
		 
	        return airGDatabase.dbQuery(mDatabase, PARTICIPANT_TABLE_NAME, columns, 
	        		PARTICIPANT_COLUMN_SESSION_ID+"=?", 
	        		new String[] { sessionId},
	        		null, null, null, null);
	    }
	 
	 /**
	  * Returns an empty set when there is no cursor or no active row. A contact cannot appear
	  * twice, because it is unique within a session.
	  */
	 public HashSet<String> getActiveParticipantIds(String sessionId)
	 {
		 Cursor cursor;
		 HashSet<String> hash = new HashSet<String>();

		 cursor = getActiveParticipantIdsCursor(sessionId);
		 if (cursor != null)
		 {
	       try 
	       {
	    	   if(cursor.moveToFirst())
	    	   { 			
		            int cIdx = cursor.getColumnIndex(PARTICIPANT_COLUMN_CONTACT_ID); 		            
	   	            do
	   	            {
	   	            	String s = cursor.getString(cIdx);
	   	            	hash.add( s);
	   	            	airGLogger.d(s);
	   	            }
	    	   		while (cursor.moveToNext());
	    	   }
	       }
	       finally {
	    	    // Closed in finally so the cursor is released even if reading a row throws.
	    	    cursor.close();
	       }   
		 }
        return hash;
	 }
	 
	 private Cursor getActiveParticipantIdsCursor(String sessionId)
	 {
		 	return airGDatabase.dbQuery(mDatabase, PARTICIPANT_TABLE_NAME, 
				 new String[] { PARTICIPANT_COLUMN_CONTACT_ID }, 
				 PARTICIPANT_COLUMN_SESSION_ID + "=? and "+PARTICIPANT_COLUMN_ACTIVE+"=?",
				 new String[]{sessionId,"1"},
				 null, null, null, null);
	 }
	 
	 public int getActiveParticipantCount(String sessionId)
	 {
		 int retVal = 0;
		 Cursor cursor = getActiveParticipantIdsCursor( sessionId);
		 
		 // An empty result returns 0, not the count of an unpositioned cursor.
		 if ( null != cursor && cursor.moveToFirst())
		 {
			 retVal = cursor.getCount();
		 }
		 airGCursor.CloseCursor( cursor);
        return retVal;
	 }
	 
	 /**
	  * Maps contactId to (displayName, active), and displayName may be null. A null sessionId
	  * throws from getParticipants.
	  */
	 public HashMap<String, Pair<String, Boolean>> getParticipantHash(String sessionId){
		 Cursor participantCursor = getParticipants( sessionId);
		 HashMap<String, Pair<String, Boolean>> participantHash = new HashMap<String, Pair<String, Boolean>>();
		 
		 if (participantCursor != null  && participantCursor.moveToFirst()) {
			 int cIdx = participantCursor.getColumnIndex(PARTICIPANT_COLUMN_CONTACT_ID); 		            
	         int dIdx = participantCursor.getColumnIndex(PARTICIPANT_COLUMN_DISPLAYNAME); 		            
	         int aIdx = participantCursor.getColumnIndex(PARTICIPANT_COLUMN_ACTIVE); 	
	         do {
	        	String participantId = participantCursor.getString(cIdx);
	        	String displayName = participantCursor.getString(dIdx);
				int active = participantCursor.getInt(aIdx);
				if (participantId != null) {
		        	// Here only exactly 1 counts as active, while isParticipantActive(Cursor)
		        	// accepts any value above 0.
		        	participantHash.put(participantId, new Pair<String, Boolean>(displayName, new Boolean(active == 1))); 
				}
         	} while(participantCursor.moveToNext());
		 }
		 airGCursor.CloseCursor(participantCursor);
		 
		 return participantHash;
	 }
	 

	 public Cursor getParticipantSessions(String participantId) {
	        return airGDatabase.dbQuery(mDatabase, PARTICIPANT_TABLE_NAME, 
	        		new String[] { PARTICIPANT_COLUMN_SESSION_ID }, 
	    			PARTICIPANT_COLUMN_CONTACT_ID+"=?", 
	    			new String[] { participantId },
	    			null, null, null);
	    }
	 
	/**
	 * Returns the sessions where this contact is the only participant row. For example, a session
	 * holding only {contact} qualifies, but one holding {contact, other} does not. The lock is the
	 * same one the batch writers take, so none of them runs between these nested queries.
	 */
	public ArrayList<String> getOneOneChatForContact(String contactId) {
		
		ArrayList<String> oneOneChatIdList = new ArrayList<String>();
		Cursor participantSessionCursor = null;
		Cursor sessionParticipantsCursor = null;
		synchronized (mDatabase) {
			participantSessionCursor = getParticipantSessions(contactId);
			if (participantSessionCursor != null && participantSessionCursor.moveToFirst()) {
				int sessionIdIndex = participantSessionCursor.getColumnIndex(PARTICIPANT_COLUMN_SESSION_ID); 
				
				do {
					String sessionId = participantSessionCursor.getString(sessionIdIndex);
					sessionParticipantsCursor = getParticipants(sessionId);
					if (sessionParticipantsCursor != null && sessionParticipantsCursor.moveToFirst()) {
						if (sessionParticipantsCursor.getCount() == 1) {
							oneOneChatIdList.add(sessionId); 
						}
					}
					
					// Each inner cursor is closed on every loop pass, not only after the loop.
					airGCursor.CloseCursor(sessionParticipantsCursor);
				}while (participantSessionCursor.moveToNext());
			}
			
			airGCursor.CloseCursor(participantSessionCursor);
		}		
		
		return oneOneChatIdList;
	}

	public long insertParticipant(String sessionId, String participantId, String participantDisplayName, boolean active) {
		ContentValues value = new ContentValues();
		
		value.put(PARTICIPANT_COLUMN_SESSION_ID, sessionId);			
		value.put(PARTICIPANT_COLUMN_CONTACT_ID, participantId);
		value.put(PARTICIPANT_COLUMN_ACTIVE, active ? 1: 0); 		
		// When the name is omitted the column stays NULL, so a later updateParticipantDisplayName
		// can fill it in.
		if (participantDisplayName != null) {
			value.put(PARTICIPANT_COLUMN_DISPLAYNAME, participantDisplayName);
		}
		
		return airGDatabase.dbInsert( mDatabase, PARTICIPANT_TABLE_NAME, null, value);
	}

	/**
	 * All inserts share one transaction. A failed insert, such as a duplicate id, only makes the
	 * result false, and the rows that did insert are still committed. An exception rolls back the
	 * whole batch. A null or empty list returns true.
	 */
	public boolean batchInsertNewSessions (ArrayList<Conversation> newSessionList) {
		
		boolean retValue = true;
		
		if (newSessionList != null && newSessionList.size() != 0) {
		
			retValue = true;
			ContentValues value;
			synchronized (mDatabase) {
				int sessionNum = newSessionList.size();
				try {				
					mDatabase.beginTransaction();
					for (int ii = 0; ii < sessionNum; ii++) {
						Conversation session = newSessionList.get(ii);
						if (session != null) {
	        				value = new ContentValues();
	        				value.put(SESSION_COLUMN_SESSION_ID, session.getConversationId() );
					        if (session.getName() != null) {
					        	value.put(SESSION_COLUMN_DISPLAYNAME, session.getName() );				        	
					        }
					        long retCode = airGDatabase.dbInsert( mDatabase, SESSION_TABLE_NAME, null, value);
					        if (retCode < 0) {
					    		airGLogger.e("save session failed, sessId=" + session.getConversationId(), true);
					    		retValue = false;
					        }					       
						}
					}
					// Reached even when some inserts failed, so the rows that succeeded are kept.
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
				 airGLogger.e("-- batchInsertNewSessions error: " + e.toString(), true);
				 retValue = false; 
				}
				finally {
					// If the transaction was not marked successful, this rolls back every insert
					// in the batch.
					mDatabase.endTransaction();
				}
			}
		}
		
		return retValue;
	}

	/**
	 * Each pair is (sessionId, participantId), inserted as active with no name. Null pairs and
	 * pairs with a null side are logged and skipped without making the result false.
	 */
	public boolean batchInsertNewParticipants(ArrayList<Pair<String, String>> sessionNewParticipants) {
		
		boolean retValue = true;
		
		if (sessionNewParticipants != null && sessionNewParticipants.size() != 0 ) {
			
			retValue = true;
			synchronized (mDatabase) {			
				try {
					mDatabase.beginTransaction();
					int num = sessionNewParticipants.size();
					for (int ii = 0; ii < num; ii++) {
						Pair<String, String> sessionParticipantPair = sessionNewParticipants.get(ii);
						if (sessionParticipantPair == null) {
							airGLogger.e("null sessionParticipantPair");
						} else {
							String sessId = sessionParticipantPair.first;
							String partId = sessionParticipantPair.second;
							
							if (sessId != null && partId != null) {
								long result = insertParticipant(sessId, partId, null, true);
								if ( result < 0) {
									airGLogger.e(" batchInsertNewParticipants error for ssId=" + sessId + " partId=" + partId, true );
									retValue = false;
								}
							} else {
								airGLogger.e("invalid sessionid or participant");
							}
						}
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(" batchInsertNewParticipants " + e.toString(), true);
					retValue = false;
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}		
		
		return retValue;	
	}

	/**
	 * Sets active to 0 for each (sessionId, participantId) pair and keeps the rows. A pair that
	 * matches no row updates 0 rows and still counts as success.
	 */
	public boolean batchInactiveParticipants(
			ArrayList<Pair<String, String>> sessionParticipants) {
		boolean retValue = true;
		if (sessionParticipants != null && sessionParticipants.size() != 0 ) {						
			synchronized (mDatabase) {			
				try {
					mDatabase.beginTransaction();
					int num = sessionParticipants.size();
					for (int ii = 0; ii < num; ii++) {
						Pair<String, String> sessionParticipantPair = sessionParticipants.get(ii);
						if (sessionParticipantPair == null) {
							airGLogger.e("null sessionParticipantPair");
						} else {
							String sessId = sessionParticipantPair.first;
							String partId = sessionParticipantPair.second;
							
							if (sessId != null && partId != null) {
								long result = updateParticipantActivity(sessId, partId, false);
								if ( result < 0) {
									retValue = false;
								}
							} else {
								airGLogger.e("invalid sessionid or participant");
							}
						}
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e.toString());
					retValue = false;
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		
		return retValue;
	}
	
	/**
	 * Rewrites the cached name in every session this contact belongs to, not in just one.
	 */
	public long updateParticipantDisplayName(String participantId, String displayName){
		ContentValues value = new ContentValues();
		value.put(PARTICIPANT_COLUMN_DISPLAYNAME, displayName);
		
		return airGDatabase.dbUpdate(mDatabase, PARTICIPANT_TABLE_NAME, 
						value,
						PARTICIPANT_COLUMN_CONTACT_ID+"=?",
						new String[]{participantId});
		
	}
	
	/**
	 * Each pair is (contactId, name), and the method returns the total rows updated. For example,
	 * contacts found in 3 sessions and 1 session give 4. A null pair throws inside the try, which
	 * rolls back every update in the batch.
	 */
	public long batchUpdateParticipantsDisplayNames(ArrayList<Pair<String, String>> strangerIdNamePairs) {
			
		long updatedNum = 0;
		if (strangerIdNamePairs != null && strangerIdNamePairs.size() != 0){
			synchronized (mDatabase) {	
				try {
					mDatabase.beginTransaction();
					int strangerNum = strangerIdNamePairs.size();
					for (int ii = 0; ii < strangerNum; ii++) {
						Pair<String, String> strangerData = strangerIdNamePairs.get(ii);
						ContentValues value = new ContentValues();
						value.put(PARTICIPANT_COLUMN_DISPLAYNAME, strangerData.second);
						
						long ret = airGDatabase.dbUpdate(mDatabase, PARTICIPANT_TABLE_NAME, 
											value,
											PARTICIPANT_COLUMN_CONTACT_ID+"=?",
											new String[]{strangerData.first});
						updatedNum += ret;						
					}
					mDatabase.setTransactionSuccessful();
				}
			    catch (Exception e) {
			    	 airGLogger.e(e);
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		return updatedNum;
	}
	
	public long updateParticipantActivity(String sessionId, String participantId, boolean active) {
		ContentValues value = new ContentValues();
		value.put(PARTICIPANT_COLUMN_ACTIVE, active ? 1: 0);
		
		return airGDatabase.dbUpdate(mDatabase, PARTICIPANT_TABLE_NAME, 
				value,
				PARTICIPANT_COLUMN_SESSION_ID + "=? AND " + PARTICIPANT_COLUMN_CONTACT_ID+"=?",
				new String[]{sessionId, participantId});		
	}
	
	public boolean batchUpdateSessionsDisplayName(ArrayList<Conversation> sessionList) {
		boolean result = true;		

		if (sessionList != null && sessionList.size() != 0) {			
			synchronized (mDatabase) {			
				try {
					mDatabase.beginTransaction();
					int num = sessionList.size();
					for (int ii = 0; ii < num; ii++) {
						Conversation session = sessionList.get(ii);
						int updateCode = updateConversationName(session.getConversationId(), session.getName());
						// The non-short-circuit & keeps the result false once any update reports
						// failure. An update that matches 0 rows still counts as success.
						result = result & (updateCode >= 0 ? true: false);
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
					result = false;
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		
		return result;
	}
	
	public int deleteParticipant(String sessionId, String contactId) {
		return airGDatabase.dbDelete(mDatabase, PARTICIPANT_TABLE_NAME, 
									PARTICIPANT_COLUMN_SESSION_ID + "=? AND " + PARTICIPANT_COLUMN_CONTACT_ID + "=?", 
									new String[] {sessionId, contactId});
	}
	
	public int deleteParticipants(String sessionId){
		return airGDatabase.dbDelete(mDatabase, PARTICIPANT_TABLE_NAME, 
						PARTICIPANT_COLUMN_SESSION_ID + "=?", 
						new String[] {sessionId});
	}
	
	/**
	 * Get a cursor over all conversations
	 * @return
	 */
	public Cursor getAllConversations() {
		// The caller owns the returned cursor and must close it.
		return airGDatabase.dbQuery(mDatabase, SESSION_TABLE_NAME, 
				new String[]{ SESSION_COLUMN_SESSION_ID, SESSION_COLUMN_DISPLAYNAME}, 
				null, null, null, null, null);
	}
	
	/**
	 * Get a cursor over a conversation
	 * @return
	 */
	public Cursor getConversation(String conversationId) {		
		return airGDatabase.dbQuery(mDatabase, SESSION_TABLE_NAME, 
				new String[]{ SESSION_COLUMN_SESSION_ID, SESSION_COLUMN_DISPLAYNAME}, 
				SESSION_COLUMN_SESSION_ID+"=?" , 
				new String[]{ conversationId }, 
				null, null, null);
	}
	
	/**
	 * get a conversation name from session id
	 * @param sessionId
	 * @return
	 */
	public String getConversationName(String sessionId) {
		String convName = null;
		Cursor conversationCursor = getConversation(sessionId);
		if (conversationCursor != null) {
			if (conversationCursor.moveToFirst ()) {
				convName = airGCursor.getStringFromCursor(conversationCursor, SESSION_COLUMN_DISPLAYNAME);
			}
			airGCursor.CloseCursor(conversationCursor);
		}
		return convName;
	}
	
	/**
	 * update the displayname field in session table.
	 * @param conversationId
	 * @param name
	 * @return
	 */
	public int updateConversationName(String conversationId, String name ) {
		ContentValues values = new ContentValues();
		values.put(SESSION_COLUMN_DISPLAYNAME, name);
		return airGDatabase.dbUpdate(mDatabase, SESSION_TABLE_NAME, 
				values, 
				SESSION_COLUMN_SESSION_ID+"=?", 
				new String[]{conversationId });
	}
	
	/**
	 * Sets the session's unreadMsgNum, where -1 means no count is known.
	 */
	public int updateUnreadMsgNum(String sessionId, int unreadMsgNum) {
		ContentValues values = new ContentValues();
		values.put(SESSION_COLUMN_UNREAD_NUM, unreadMsgNum);
		return airGDatabase.dbUpdate(mDatabase, SESSION_TABLE_NAME, 
				values, 
				SESSION_COLUMN_SESSION_ID+"=?", 
				new String[]{sessionId });
	}
	
	public int resetAllUnreadMsgNum() {
		ContentValues values = new ContentValues();
		values.put(SESSION_COLUMN_UNREAD_NUM, -1);
		return airGDatabase.dbUpdate(mDatabase, SESSION_TABLE_NAME, values, null, null);
	}
	
	/**
	 * Stores each conversation's unread count, or -1 for all of them when reset is true. False when
	 * an update failed.
	 */
	public boolean batchUpdateUnreadNum(ArrayList<IMConversation> sessionList, boolean reset) {
		boolean result = true;
		if (sessionList != null && sessionList.size() != 0) {
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					for (IMConversation session : sessionList) {
						if (session != null) {
							int updateCode = updateUnreadMsgNum(session.getConversationId(), reset ? -1 : session.getUnreadMsgNum());
							result = result & (updateCode >= 0);
						}
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
					result = false;
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		return result;
	}
	
	/**
	 * Sets the same value in one session column, such as unreadMsgNum or lastSyncTime, for every
	 * listed session. False when an update failed.
	 */
	public boolean batchUpdateSessionData(ArrayList<String> sessionIdList, String column, String value) {
		boolean result = true;
		if (sessionIdList != null && sessionIdList.size() != 0) {
			synchronized (mDatabase) {
				try {
					mDatabase.beginTransaction();
					ContentValues values = new ContentValues();
					values.put(column, value);
					for (String sessionId : sessionIdList) {
						int updateCode = airGDatabase.dbUpdate(mDatabase, SESSION_TABLE_NAME, 
								values, 
								SESSION_COLUMN_SESSION_ID+"=?", 
								new String[]{sessionId });
						result = result & (updateCode >= 0);
					}
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					airGLogger.e(e);
					result = false;
				}
				finally {
					mDatabase.endTransaction();
				}
			}
		}
		return result;
	}
	
	/**
	 * Stores the time (ms since epoch) the session's messages were last synced.
	 */
	public int updateLastSyncTime(String sessionId, long lastSyncTime) {
		ContentValues values = new ContentValues();
		values.put(SESSION_COLUMN_LAST_SYNC_TIME, String.valueOf(lastSyncTime));
		return airGDatabase.dbUpdate(mDatabase, SESSION_TABLE_NAME, 
				values, 
				SESSION_COLUMN_SESSION_ID+"=?", 
				new String[]{sessionId });
	}
	
	/**
	 * 0 when the session has no sync time stored.
	 */
	public long getLastSyncTime(String sessionId) {
		long lastSyncTime = 0;
		Cursor sessionCursor = airGDatabase.dbQuery(mDatabase, SESSION_TABLE_NAME, 
				new String[]{ SESSION_COLUMN_LAST_SYNC_TIME }, 
				SESSION_COLUMN_SESSION_ID+"=?", 
				new String[]{ sessionId }, 
				null, null, null);
		String value = airGCursor.getValueAndCloseCursor(sessionCursor, SESSION_COLUMN_LAST_SYNC_TIME);
		if (value != null) {
			try {
				lastSyncTime = Long.parseLong(value);
			} catch (NumberFormatException e) {
				airGLogger.e(e);
			}
		}
		return lastSyncTime;
	}
	
	/**
	 * 
	 * batch delete multiple conversations
	 * @param toDeleteList
	 * @return the deleted sessions.
	 */
    public long batchDeleteConversation(ArrayList<String> toDeleteList) {
    	
    	long deleteNum = 0;
    	if (toDeleteList != null && toDeleteList.size() != 0) {
    		synchronized (mDatabase) {
    			int sessionNum = toDeleteList.size();
				try {				
					mDatabase.beginTransaction();
					for (int ii = 0; ii < sessionNum; ii++) {
						String sessionId = toDeleteList.get(ii);
						if (sessionId != null) {
							deleteNum += deleteConversation(sessionId);
						}
					}					
					mDatabase.setTransactionSuccessful();
				}
				catch (Exception e) {
					 airGLogger.e(e.toString());
				}
				finally {
					mDatabase.endTransaction();					
				}			
			}        		
    	}    
    	return deleteNum;
    }
	
	
	/**
	 * delete the conversation with session id (conversationId)
	 * @param conversationId
	 * @return
	 */
	public int deleteConversation(String conversationId) {
		deleteParticipants(conversationId);
		return airGDatabase.dbDelete(mDatabase, SESSION_TABLE_NAME, 
				SESSION_COLUMN_SESSION_ID+"=?", 
				new String[]{conversationId });
	}
	
	public void close( ) {
		synchronized (mDatabase) {
			mDatabase.releaseReference();
			airGDatabase.dbClose(mDatabase);
			synchronized (IMSessionsDataHelper.class) {
				if (mInstance == this) {
					mInstance = null;
				}
			}
		}
	}
	
	/* clean up all items in all tables */
	public void cleanUpTables() {
		// Participants are cleared before sessions, in the same order as deleteConversation.
		synchronized (mDatabase) {
			airGDatabase.dbDelete(mDatabase, PARTICIPANT_TABLE_NAME, null, null);
			airGDatabase.dbDelete(mDatabase, SESSION_TABLE_NAME, null, null);
		}
	}
	
	private void createTables(SQLiteDatabase db){
		String createSessionTableSql = "CREATE TABLE "+SESSION_TABLE_NAME+" (";
		createSessionTableSql += SESSION_COLUMN_SESSION_ID+" TEXT NOT NULL, ";
		createSessionTableSql += SESSION_COLUMN_DISPLAYNAME+" TEXT,";
		createSessionTableSql += SESSION_COLUMN_LAST_SYNC_TIME+" TEXT,";
		createSessionTableSql += SESSION_COLUMN_UNREAD_NUM+" INTEGER NOT NULL DEFAULT -1 ,";
		createSessionTableSql += "CONSTRAINT u_sessionId UNIQUE ("+SESSION_COLUMN_SESSION_ID+"))";
		airGDatabase.dbExecSQL(db, createSessionTableSql);
		
		String createParticipantSql = "CREATE TABLE "+PARTICIPANT_TABLE_NAME+" (";
		createParticipantSql += PARTICIPANT_COLUMN_SESSION_ID+" TEXT NOT NULL,";
		createParticipantSql += "contactId TEXT NOT NULL,";
		createParticipantSql += "displayName TEXT, ";  // this is a cache of displayname of the contact.
		createParticipantSql += "active INTEGER, ";
		// Uses SESSION_COLUMN_SESSION_ID, which is the same string as
		// PARTICIPANT_COLUMN_SESSION_ID, so the constraint covers the participant's sessionId
		// column.
		createParticipantSql += "CONSTRAINT u_sessionContact UNIQUE ("+SESSION_COLUMN_SESSION_ID+",contactId) )";			
		airGDatabase.dbExecSQL(db, createParticipantSql);	
	}
	
	private class SessionOpenHelper extends SQLiteOpenHelper {
									
		public SessionOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		/**
		 * Empty, so a version change keeps the existing schema and rows as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
    }

}
