/*
 * Exposes the draft_feeds table as a content provider backed by XApplication's database helper. A
 * static UriMatcher routes drafts to code 1 and drafts/# to code 2. A row URI turns its numeric
 * segment into an _id clause, which combineSelection merges with any caller selection. Queries
 * pass the caller's sort order through unchanged, inserts return a row URI built from CONTENT_URI,
 * and deletes report how many rows were removed.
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

public class  DraftProvider extends ContentProvider{
	private static final UriMatcher uriMatcher;
	/**
	 * Base for the row URIs that insert returns; its authority and path match the ones registered
	 * with uriMatcher.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.dradaria.provider.Draft/drafts");
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.dradaria.provider.Draft",
				"drafts",
				1);
		uriMatcher.addURI("com.dradaria.provider.Draft",
				"drafts/#",
				2);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String where = null;
		// No default ordering is supplied here, so a null sortOrder leaves row order to the
		// database helper.
		String orderBy = sortOrder;
		switch (uriMatcher.match(uri)) {
		case 1:
			where = selection;
			orderBy = sortOrder;
			break;
		case 2:
			// Adding the ID to the original query
			where = "_id = "
					+ uri.getPathSegments().get(1);
			if (selection != null) {
				where = combineSelection(where, selection);
			}
			orderBy = sortOrder;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ((XApplication) getContext()).getDatabaseHelper()
				.query("draft_feeds", projection, where, selectionArgs,
						orderBy);
	}

	/**
	 * For example, "_id = 3" with "type = ?" becomes "(_id = 3) AND (type = ?)", and an empty
	 * selection returns "_id = 3" alone.
	 */
	private String combineSelection(String where, String selection) {
		if (!TextUtils.isEmpty(where)) {
			if (TextUtils.isEmpty(selection)) {
				selection = where;
			} else {
				selection = "(" + where + ") AND (" + selection + ')';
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
		/* Only inserts into one URI are supported */
		int uriType = uriMatcher.match(uri);
		// Only the collection URI accepts inserts; a drafts/# URI throws like an unknown one.
		if ((uriType == UriMatcher.NO_MATCH) || (uriType != 1)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Uri retUri = null;
		long rowID;
		// A null values map skips the database and returns null.
		if (values == null) {
			return retUri;
		} else {
			rowID = ((XApplication) getContext()).getDatabaseHelper()
					.insert("draft_feeds", values);
			;
		}
		// If the insert succeeded the row ID exists.
		if (rowID > 0) {
			retUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(retUri, null);
		}
		return retUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;

		switch (uriMatcher.match(uri)) {
		case 1:
			count = ((XApplication) getContext()).getDatabaseHelper()
					.delete("draft_feeds", selection, selectionArgs);
			break;
		case 2:
			String id = uri.getPathSegments().get(1);
			String where = "_id = " + id;
			if (selection != null) {
				where = combineSelection(where, selection);
			}
			count = ((XApplication) getContext()).getDatabaseHelper()
					.delete("draft_feeds", where,
							selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers hear of a delete only when at least one draft was removed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
