/*
 * Exposes the circle_topics table as a content provider, mapping content URIs onto the database
 * helper held by XApplication in the same way CircleProvider does for circles. The static
 * UriMatcher separates the circle_topics collection URI from circle_topics/# row URIs. For a row
 * URI, the numeric segment becomes an _id clause ANDed with any caller selection. Inserts go only
 * to the collection URI and return the new row's URI. Updates and deletes return the affected
 * count and notify observers only when that count is positive.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;

public class CircleTopicProvider extends ContentProvider {
    private static final UriMatcher uriMatcher;
    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Code 1001 is the whole table and 1002 a single topic row; unregistered paths match
        // NO_MATCH and reach the default branches, which throw.
        uriMatcher.addURI("com.dradaria.provider.CircleTopic", "circle_topics", 1001);
        uriMatcher.addURI("com.dradaria.provider.CircleTopic", "circle_topics/#", 1002);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        switch ( uriMatcher.match( uri ) ) {
            case 1001:
                break;
            case 1002:
                // getPathSegments() for circle_topics/42 is [circle_topics, 42], so index 1 holds
                // the row id.
                String id = uri.getPathSegments().get(1);
                String where = "_id = " + id;
                if (selection != null) {
                    where = combineSelection(where, selection);
                }
                // The id filter replaces the caller's selection, so the helper sees one combined
                // WHERE clause, while selectionArgs still bind only the caller's placeholders.
                selection = where;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified sort by _id, newest first
        String orderBy;
        // An empty or null sort order falls back to newest _id first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id DESC";
        } else {
            orderBy = sortOrder;
        }
        // Get the database and run the query
        return ( (XApplication) getContext() ).getDatabaseHelper().query("circle_topics",projection, selection, selectionArgs, orderBy);
    }

    /**
     * Same merge rule as in CircleProvider: an empty selection yields just where, and otherwise
     * the result is "(where) AND (selection)".
     */
    private String combineSelection(String where, String selection)
    {
        if (!TextUtils.isEmpty(where)) {
            if (TextUtils.isEmpty(selection)) {
                selection = where;
            } else {
                selection = "(" + where +") AND (" + selection + ')';
            }
        }
        return selection;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = uriMatcher.match( uri );
        // Row URIs are refused, so an insert cannot pick its own _id through the path.
        if ( ( uriType == UriMatcher.NO_MATCH ) || ( uriType != 1001 ) ) {
            throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        Uri retUri = null;
        long rowID;
        if (values == null) {
            return retUri;
        }
        else
        {
            rowID = ( (XApplication) getContext() ).getDatabaseHelper().insert("circle_topics",
                    values);
        };
        // A successful insert of row 17 returns the topic content URI with /17 appended, and
        // observers of that row URI are notified; a failed insert returns null silently.
        if (rowID > 0) {
            retUri = ContentUris.withAppendedId( CircleTopicTable.CircleTopicColumns.CONTENT_URI, rowID );
            getContext().getContentResolver().notifyChange( retUri, null );
        }

        return retUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;

        switch ( uriMatcher.match( uri ) ) {
            case 1001:
                count = ((XApplication) getContext()).getDatabaseHelper().delete("circle_topics",selection, selectionArgs);
                break;
            case 1002:
                String id = uri.getPathSegments().get(1);
                String where = "_id = " + id;
                if (selection != null) {
                    where = combineSelection(where, selection);
                }
                count = ((XApplication) getContext()).getDatabaseHelper().delete("circle_topics",where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange( uri, null );
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (uriMatcher.match( uri ) ) {
            case 1001:
                // Collection updates pass the caller's selection and arguments to the helper
                // untouched.
                count = ((XApplication) getContext()).getDatabaseHelper().update("circle_topics",values, selection, selectionArgs);
                break;
            case 1002:
                String id = uri.getPathSegments().get(1);
                String where = "_id = " + id;
                if (selection != null) {
                    where = combineSelection(where, selection);
                }
                count = ((XApplication) getContext()).getDatabaseHelper().update("circle_topics", values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        if (count > 0) {
            getContext().getContentResolver().notifyChange( uri, null );
        }

        return count;
    }

}
