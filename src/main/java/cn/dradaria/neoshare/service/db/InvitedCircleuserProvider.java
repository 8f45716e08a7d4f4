/*
 * Content provider for the invited_circleuser table with two URI shapes: "invited" (1001) for the
 * whole table and "invited/<number>" (1002) for one row by _id. All reads and writes go to the
 * database helper from the XApplication context. Only update notifies observers; insert and delete
 * change data without notifying. Queries default to "_id DESC" ordering and log the final
 * selection and sort order.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;

public class InvitedCircleuserProvider extends ContentProvider {

    /**
     * Only codes 1001 and 1002 are registered. The methods accept different subsets of them.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.dradaria.provider.InvitedCircleuser",
                "invited", 1001);
        uriMatcher.addURI("com.dradaria.provider.InvitedCircleuser", "invited/#",
                1002);
    }

    /**
     * Only the table URI is handled. A single-row URI matches 1002 but falls into default and
     * throws IllegalArgumentException. The helper's count is returned directly and no notification
     * is sent.
     */
    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        final String table = "invited_circleuser";
        switch (uriMatcher.match(arg0)) {
        case 1001:
            return ((XApplication) getContext()).getDatabaseHelper().delete(table,
                    arg1, arg2);
        default:
            throw new IllegalArgumentException("Unknown URI " + arg0);
        }
    }

    @Override
    public String getType(Uri arg0) {
        return null;
    }

    /**
     * Single-row URIs throw here. A positive row id yields a URI under
     * InvitedCircleUserTable.InvitedCircleUserColumns.CONTENT_URI. Otherwise the method returns
     * null, and observers are not notified either way.
     */
    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        final int type = uriMatcher.match(arg0);
        final String table = "invited_circleuser";
        Uri newUri = null;
        switch (type) {
        case 1001:
            long rowId = ((XApplication) getContext()).getDatabaseHelper().insert(table,
                    arg1);
            if (rowId > 0) {
                newUri = ContentUris.withAppendedId(InvitedCircleUserTable.InvitedCircleUserColumns.CONTENT_URI,
                        rowId);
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
     * For the table URI, the caller's selection is used as is and may be null. For "invited/7" it
     * becomes "_id = 7", ANDed with any selection. The cursor comes straight from the helper's
     * query, and this method registers no notification URI on it.
     */
    @Override
    public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3,
            String arg4) {
        final String table = "invited_circleuser";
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
        String orderBy;
        if (TextUtils.isEmpty(arg4)) {
            orderBy = "_id DESC";
        } else {
            orderBy = arg4;
        }
        LogUtil2.logDebugTag("InvitedCircleuserProvider", "query final where:" + where);
        LogUtil2.logDebugTag("InvitedCircleuserProvider", "orderby:" + orderBy);
        return ((XApplication) getContext()).getDatabaseHelper().query(table,
                arg1, where, arg3, orderBy);
    }

    /**
     * Parentheses keep each side's operators grouped under the AND. If either side is empty, the
     * other is returned unchanged.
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

    /**
     * Routes like query, with the row URI adding the _id condition. The incoming URI is notified
     * whenever at least one row changed; this provider does not check key.notify.
     */
    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        final String table = "invited_circleuser";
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
             LogUtil2.logDebugTag("InvitedCircleuserProvider", "update notify");
        }
        return count;
    }
}
