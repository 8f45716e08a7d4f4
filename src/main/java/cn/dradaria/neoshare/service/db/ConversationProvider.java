/*
 * Serves the conversation table to content resolvers, and reads return each conversation joined to
 * the users row whose user_id equals its talker_id. A static UriMatcher separates the
 * conversations collection (code 1) from conversations/# rows (code 2). A row URI becomes an "_id
 * = n" clause placed before any caller selection. Insert fills in defaults for columns the caller
 * omits and throws when no row is created, while delete and update notify the ContentResolver
 * after every call whatever the count. Reads run raw SQL on the helper's writable database and
 * register the cursor for change notifications on the queried URI, which is how observers learn to
 * reload after writes.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class ConversationProvider extends ContentProvider {
    private static final UriMatcher uriMatcher;
    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI( "com.dradaria.provider.Conversation", "conversations", 1);
        uriMatcher.addURI("com.dradaria.provider.Conversation", "conversations/#", 2);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (uriMatcher.match( uri )) {
        case 1:
        {
        	NeoLog.debug("ConversationProvider", "delete CONVERSATIONS " + selection );
            count = ( (XApplication) getContext() ).getDatabaseHelper().delete( ConversationTable.TABLE_NAME, selection, selectionArgs );
            NeoLog.debug("ConversationProvider", "count = " + count );
        }
        break;
        case 2:
        	String id = uri.getPathSegments().get( 1 );
            String where = "_id = " + id;
            // The caller's clause is appended with a bare AND, so conversations/7 with
            // "unread_message_count > 0" gives "_id = 7 AND unread_message_count > 0".
            if ( selection != null )
                where = where + " AND " + selection;
            LogUtil2.logInfoTag("ConversationProvider", "delete CONVERSATIONS_ID=" + where);
            count = ( (XApplication) getContext() ).getDatabaseHelper().delete( ConversationTable.TABLE_NAME, where, selectionArgs );
            LogUtil2.logInfoTag("ConversationProvider", "delete count=" + count);
        break;
        default:
            throw new IllegalArgumentException( "Unknown URI " + uri );
        }
        // Notifies even when nothing was deleted, so observers re-query after every delete call.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String mimeType = null;
        // Collection URIs report the dir MIME type and single rows the item type; any other URI
        // throws rather than returning null.
        switch (uriMatcher.match( uri )) {
        case 1:
        	mimeType = "vnd.android.cursor.dir/vnd.nubia.conversation";
        break;
        case 2:
        	mimeType = "vnd.android.cursor.item/vnd.nubia.conversation";
        break;
        default:
        throw new IllegalArgumentException( "Unknown URI " + uri );
        }
        return mimeType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	
        if ( uriMatcher.match( uri ) != 1) {
            throw new IllegalArgumentException( "Unknown URI " + uri );
        }
        ContentValues conversation;
        // Works on a copy so the defaults added below do not appear in the caller's map; a null
        // map still produces a row made only of defaults.
        if (values != null)
        {
            conversation = new ContentValues(values);
        }else {
            conversation = new ContentValues();
        }

        // Each default applies only when its key is absent, so a value the caller supplied is
        // kept. For example, values holding only talker_id gain a date of the current time in
        // milliseconds, an unread_message_count of 0, and an empty snippet and maxMsgId.
        Long now = System.currentTimeMillis();
        if (!conversation.containsKey("date")) {
        	conversation.put("date",now);
        }
        if (!conversation.containsKey("unread_message_count")) {
        	conversation.put("unread_message_count", 0);
        }
        if (!conversation.containsKey("snippet")) {
        	conversation.put("snippet", "");
        }
        if (!conversation.containsKey("talker_id")) {
        	conversation.put("talker_id","");
        }
        if (!conversation.containsKey("maxMsgId")) {
        	conversation.put("maxMsgId","");
        }
        long rowID = ( (XApplication) getContext() ).getDatabaseHelper().insert( ConversationTable.TABLE_NAME, conversation);

        // Unlike the other providers here, a failed insert throws SQLException instead of
        // returning null.
        if (rowID <= 0) throw new SQLException( "Failed to insert row into " + uri );
        Uri retUri = ContentUris.withAppendedId(ConversationTable.Entry.CONTENT_URI, rowID );
        getContext().getContentResolver().notifyChange( retUri, null );
        
        LogUtil2.logInfoTag("ConversationProvider", "insert conversation succ:" + retUri);
        
        return retUri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
    	
    	Cursor cursor = null;
    	
    	LogUtil2.logDebugTag("conversationprovider", "selection：" + selection);
    	
    	// Stays null for the collection URI without a selection, which selects the statement with
    	// no WHERE clause below.
    	String where = null;
        switch (uriMatcher.match( uri )) {
        case 1:
        	LogUtil2.logDebugTag("conversationprovider", "CONVERSATIONS");
        	where = selection;
        break;
        case 2:
        {
        	LogUtil2.logDebugTag("conversationprovider", "CONVERSATIONS_ID");
        	String id = uri.getPathSegments().get(1);
            where = "_id = " + id;
            if ( selection != null )
                where = where + " AND " + selection;
        }
        break;
        default:
            throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // If no sort order is specified sort by _id, newest first
        String orderBy = null;
        // Without a caller sort order, conversations are listed by _id descending.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id DESC";
        } else {
        	orderBy = sortOrder;
        }
        
        LogUtil2.logDebugTag("conversationprovider", "final where=" +where);
        
        String sql = null;
        if (where != null)
        {
        	// The LEFT JOIN keeps conversations that have no matching user. The conversationID
        	// alias gives callers the conversation's own _id alongside the joined user columns.
        	sql = "SELECT *, conversation._id As conversationID FROM " + ConversationTable.TABLE_NAME 
    		+ " LEFT JOIN users ON " + ConversationTable.TABLE_NAME + ".talker_id=users.user_id"
    		+ " WHERE " 
    		+ where
    		+ " ORDER BY "
            + orderBy;
        }
        else
        {
        	// Same statement without a WHERE clause, used when the collection URI is queried with
        	// no selection.
        	sql = "SELECT *, conversation._id As conversationID FROM " + ConversationTable.TABLE_NAME 
        		+ " LEFT JOIN users ON " + ConversationTable.TABLE_NAME + ".talker_id=users.user_id"
        		+ " ORDER BY "
                + orderBy;
        }
        

        LogUtil2.logDebugTag("conversationprovider", "query string=" + sql);
        
        SQLiteDatabase db = ( (XApplication) getContext() ).getDatabaseHelper().getOpenHelper().getWritableDatabase();
        // A non-null db always passes this instanceof test, so the query runs through
        // SQLiteInstrumentation.rawQuery with the same SQL and selectionArgs.
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.rawQuery(sql, selectionArgs);
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
        }
        
        // Ties the cursor to the queried URI, so a notifyChange from insert, update or delete on
        // that URI or a row URI beneath it tells the cursor's observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        
        LogUtil2.logDebugTag("conversationprovider", "query count=" + cursor.getCount());
        
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (uriMatcher.match( uri )) {
        case 1:
        	
        	count = ( (XApplication) getContext() ).getDatabaseHelper().update( ConversationTable.TABLE_NAME, values, selection, selectionArgs );
        	
        	break;
        case 2:
        {
        	String id = uri.getPathSegments().get( 1 );
            // Same id-plus-bare-AND construction as delete, so the row filter and caller clause
            // share one WHERE.
            String where = "_id = " + id;
            if ( selection != null )
            where = where + " AND " + selection;
            
            count = ( (XApplication) getContext() ).getDatabaseHelper().update( ConversationTable.TABLE_NAME, values, where, selectionArgs );
            
        }
        break;
        default:
            throw new IllegalArgumentException( "Unknown URI " + uri );
        }
        
        LogUtil2.logInfoTag("WorkingMessageListActivity", "update");

        // As with delete, observers of the URI are notified whatever the count is, including zero.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }
}
