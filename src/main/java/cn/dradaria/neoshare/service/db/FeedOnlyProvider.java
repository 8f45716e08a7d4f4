/*
 * Gives read access to the feeds table through a content provider. The query method hands
 * projection, selection, arguments and sort order straight to XApplication's database helper
 * without consulting the UriMatcher, so any URI for this authority reads the same table. The
 * insert, delete and update methods change nothing and return null or 0.
 */
package cn.dradaria.neoshare.service.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import cn.dradaria.neoshare.XApplication;

public class FeedOnlyProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.dradaria.provider.FeedOnly/feeds");
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("com.dradaria.provider.FeedOnly",
				"feeds",
				1001);
		uriMatcher.addURI("com.dradaria.provider.FeedOnly",
				"feeds/#",
				1002);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// No default sort order is applied; a null sortOrder reaches the helper unchanged.
		return ((XApplication) getContext()).getDatabaseHelper().query(
				"feeds", projection,
				selection, selectionArgs, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
