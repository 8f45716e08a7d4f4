/*
 * Content provider for the unsend_feeds table, routing "unsend_feeds" (1001) to the whole table
 * and "unsend_feeds/<number>" (1002) to one row. For single-row URIs, withId and withIdArgs add
 * "_id=?" to the selection and bind the parsed id as the last argument, so the id never enters the
 * SQL text. Writes go through the database helper and notify the incoming URI, or the new row URI,
 * when they change something. Queries run raw SQL on the helper's writable database and register
 * the incoming URI for change notifications.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * 未发送数据操作
 * 
 */
@Instrumented
public class UnsendFeedProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.dradaria.provider.UnsendFeed", "unsend_feeds", 1001);
        uriMatcher.addURI("com.dradaria.provider.UnsendFeed", "unsend_feeds/#", 1002);
    }

    /**
     * A row URI adds "_id=?" to the caller's selection and binds the id after the caller's
     * arguments. Observers of the incoming URI are notified only when rows were deleted.
     */
    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        final String table = "unsend_feeds";
        int count = 0;
        switch (uriMatcher.match(arg0)) {
        case 1001:
            count = ((XApplication) getContext()).getDatabaseHelper().delete(table,
                    arg1, arg2);
            break;
        case 1002:
            count = ((XApplication) getContext()).getDatabaseHelper().delete(table,
                    withId(arg1), withIdArgs(arg0, arg2));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + arg0);
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange(arg0, null);
        }

        return count;
    }

    @Override
    public String getType(Uri arg0) {
        return null;
    }

    /**
     * Null values return null without touching the database. A positive row id yields a URI under
     * UnsendFeedTable.UnsendFeedColumns.CONTENT_URI, and that row URI is notified.
     */
    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        final int type = uriMatcher.match(arg0);
        final String table = "unsend_feeds";
        Uri newUri = null;
        switch (type) {
        case 1001:
            if (arg1 == null) {
                break;
            }
            long rowId = ((XApplication) getContext()).getDatabaseHelper().insert(table,
                    arg1);
            if (rowId > 0) {
                newUri = ContentUris.withAppendedId(UnsendFeedTable.UnsendFeedColumns.CONTENT_URI,
                        rowId);
                getContext().getContentResolver().notifyChange(newUri, null);
            }

            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + arg0);
        }

        return newUri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * DatabaseUtils.concatenateWhere returns "_id=?" alone for an empty selection. Otherwise it
     * returns "(selection) AND (_id=?)", so the id placeholder is always last.
     */
    private static String withId(String selection) {
        return DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    /** The row id of a single-item uri goes last, after the selection's own arguments. */
    private static String[] withIdArgs(Uri uri, String[] selectionArgs) {
        // For example, arguments ["x"] with ".../unsend_feeds/9" give ["x", "9"], and null
        // arguments give just ["9"]. This order matches the placeholder position from withId.
        return DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[] {String.valueOf(ContentUris.parseId(uri))});
    }

    /**
     * Without a sort order, rows come back by "_id DESC". For a row URI the id condition is added
     * before the SQL is built, so the no-selection branch is reached only by the table URI. The
     * selection text and sort order are placed into the statement, and the arguments are bound.
     */
    @Override
    public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3,
            String arg4) {
        // 这里使用raw query
        final String table = "unsend_feeds";
        String orderBy;
        if (TextUtils.isEmpty(arg4)) {
            orderBy = "_id DESC";
        } else {
            orderBy = arg4;
        }
        String sql ;
        if (uriMatcher.match(arg0) == 1002) {
            arg2 = withId(arg2);
            arg3 = withIdArgs(arg0, arg3);
        }
        if(arg2 != null){
            sql = "SELECT * FROM " + table + " WHERE " + arg2
                    + " ORDER BY " + orderBy;
        }else{
            sql = "SELECT * FROM " + table + " ORDER BY " + orderBy;
        }
        SQLiteDatabase db;
        db = ((XApplication) getContext()).getDatabaseHelper().getOpenHelper().getWritableDatabase();
        Cursor cursor = null;
        if (!(db instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = db.rawQuery(sql, arg3);
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, sql, arg3);
        }
        // Lets the cursor's observers hear notifyChange calls made on the incoming URI.
        cursor.setNotificationUri(getContext().getContentResolver(), arg0);
        return cursor;
    }

    /**
     * A row URI uses the same withId and withIdArgs pairing as delete. Any positive count notifies
     * the incoming URI.
     */
    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        final String table = "unsend_feeds";
        int count = 0;
        switch (uriMatcher.match(arg0)) {
        case 1001:
            count = ((XApplication) getContext()).getDatabaseHelper().update(table,
                    arg1, arg2, arg3);
            break;
        case 1002:
            count = ((XApplication) getContext()).getDatabaseHelper().update(table,
                    arg1, withId(arg2), withIdArgs(arg0, arg3));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + arg0);
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange(arg0, null);
        }

        return count;
    }

}
