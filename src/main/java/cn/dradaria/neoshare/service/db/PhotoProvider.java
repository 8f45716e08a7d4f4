/*
 * Content provider for the photos table, mapping "photos" (1001) to the whole table and
 * "photos/<number>" (1002) to one row by _id. Every operation goes to the database helper from the
 * XApplication context. Insert, update and delete notify observers whenever they change something,
 * and there is no opt-out parameter. bulkInsert wraps the per-row inserts in one transaction and
 * then sends one table-wide notification. Query forwards the caller's sort order unchanged, so no
 * default order is applied.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;

/**
 * 照片表数据操作
 * 
 */
public class PhotoProvider extends ContentProvider {

    /**
     * Registers the table path as 1001 and the numeric row path as 1002; other URIs throw in every
     * method.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.dradaria.provider.Photo", "photos", 1001);
        uriMatcher.addURI("com.dradaria.provider.Photo", "photos/#", 1002);
    }

    /**
     * For "photos/5", the second path segment becomes "_id = 5", combined with any caller
     * selection. Observers of the incoming URI are notified only when the count is positive.
     */
    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        final String table = "photos";
        int count = 0;
        switch (uriMatcher.match(arg0)) {
        case 1001:
            count = ((XApplication) getContext()).getDatabaseHelper().delete(table,
                    arg1, arg2);
            break;
        case 1002:
            String id = arg0.getPathSegments().get(1);
            String where = "_id = " + id;
            where = arg1 == null ? where : combineSelection(where,
                    arg1);
            count = ((XApplication) getContext()).getDatabaseHelper().delete(table,
                    where, arg2);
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
     * PhotoTable.Columns.CONTENT_URI, and that row URI is notified immediately, even when the call
     * comes from bulkInsert.
     */
    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        final int type = uriMatcher.match(arg0);
        final String table = "photos";
        Uri newUri = null;
        switch (type) {
        case 1001:
            if (arg1 == null) {
                break;
            }
            long rowId = ((XApplication) getContext()).getDatabaseHelper().insert(table,
                    arg1);
            if (rowId > 0) {
                newUri = ContentUris.withAppendedId(PhotoTable.Columns.CONTENT_URI,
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
     * For the table URI the selection passes through as given. For a row URI it becomes "_id = N",
     * ANDed with the selection. The sort order arg4 goes to the helper unchanged, even when null.
     */
    @Override
    public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3,
            String arg4) {
        final String table = "photos";
        String where = "";
        switch (uriMatcher.match(arg0)) {
        case 1001:
            where = arg2;
            break;
        case 1002:

            String id = arg0.getPathSegments().get(1);
            where = "_id = " + id;
            where = arg2 == null ? where : combineSelection(where,
                    arg2);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + arg0);
        }

        return ((XApplication) getContext()).getDatabaseHelper().query(table,
                arg1, where, arg3, arg4);
    }

    /**
     * All inserts share one transaction on the helper's writable database. Each new row also
     * triggers its own notification from insert, and the table URI is notified once more after the
     * commit. Null values or a null database return 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final int type = uriMatcher.match(uri);
        switch (type) {
        case 1001:
            SQLiteDatabase db = ((XApplication) getContext())
                    .getDatabaseHelper().getOpenHelper().getWritableDatabase();
            int numInserted = 0;
            if (db != null && values != null) {
                try {
                    db.beginTransaction();
                    for (int i = 0; i < values.length; i++) {
                        // The rebuilt URI keeps the same path and parameters, so each row goes
                        // through insert's 1001 branch.
                        Uri u = insert(uri.buildUpon().build(),
                                values[i]);
                        if (u != null) {
                            numInserted++;
                        }
                    }
                    db.setTransactionSuccessful();

                } catch (Exception e) {
                    // The finally block still ends the transaction without the success mark,
                    // rolling back every row. The final notification is skipped.
                    return 0;
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(
                        PhotoTable.Columns.CONTENT_URI, null);
            }
            return numInserted;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * A row URI narrows the update with the id condition and any caller selection. The incoming
     * URI is notified whenever the count is positive.
     */
    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        final String table = "photos";
        int count = 0;
        switch (uriMatcher.match(arg0)) {
        case 1001:
            count = ((XApplication) getContext()).getDatabaseHelper().update(table,
                    arg1, arg2, arg3);
            break;
        case 1002:

            String id = arg0.getPathSegments().get(1);
            String where = "_id = " + id;
            where = arg2 == null ? where : combineSelection(where,
                    arg2);
            count = ((XApplication) getContext()).getDatabaseHelper().update(table,
                    arg1, where, arg3);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + arg0);
        }
        if (count > 0) {
            getContext().getContentResolver().notifyChange(arg0, null);
        }
        return count;
    }

    /**
     * Parentheses keep an OR in either side from binding across the AND. An empty side returns the
     * other unchanged.
     */
    private String combineSelection(String where, String selection) {
        if (TextUtils.isEmpty(where)) {
            return selection;
        }
        if (TextUtils.isEmpty(selection)) {
            return where;
        }
        return "(" + where + ")" + " AND " + "(" + selection + ")";
    }
}
