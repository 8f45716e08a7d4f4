/*
 * Matches two URI shapes, the users collection and one row by numeric _id, and turns each call
 * into a where clause for the application's database helper. Inserts are upserts keyed by user_id:
 * a new user is inserted and its row URI returned, while an existing user is updated and null is
 * returned. bulkInsert reuses insert inside one transaction with per-row relation notices turned
 * off, then sends one notice at the end. Changes to relation, nickname or user_store also notify
 * the feed URI for the user named in the URI.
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

import java.util.ArrayList;
import java.util.Set;

/**
 * Content provider for the "users" table under authority com.dradaria.provider.User; all storage goes
 * through the application's database helper.
 */
public class UserProvider extends ContentProvider {

	private static final UriMatcher uriMatcher;

	private static final int USERS = 1001;
	private static final int USER_ID = 1002;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.dradaria.provider.User", "users", USERS);
		// # matches digits only, so the USER_ID segment read below is always numeric.
		uriMatcher.addURI("com.dradaria.provider.User", "users/#", USER_ID);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String where;
		int count;
		switch (uriMatcher.match(uri)) {
		case USERS:
			where = selection;
			count = ((XApplication) getContext()).getDatabaseHelper().delete("users", where,
					selectionArgs);
			break;
		case USER_ID:
			// Path segment 1 is the id: users/42 gives "_id = 42", and with a caller selection it
			// becomes "(_id = 42) AND (selection)".
			String segment = uri.getPathSegments().get(1);
			where = "_id = " + segment;
			if (selection != null)
				where = appendSelection(where, selection);
			count = ((XApplication) getContext()).getDatabaseHelper().delete("users", where,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * True when at least one row has this user_id; String.valueOf turns a null userId into the
	 * text "null", and that text is what gets matched.
	 */
	private boolean userExists(String userId) {
		boolean bExists = false;
		Cursor cursor = null;
		try {
			String where = "user_id=?";
			cursor = ((XApplication) getContext()).getDatabaseHelper()
					.query("users", null, where, new String[] { String.valueOf(userId) }, null);

			if (cursor != null) {
				int cnt = cursor.getCount();
				if (cnt != 0) {
					bExists = true;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bExists;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = uriMatcher.match(uri);
		Uri rv = null;
		if (match != UriMatcher.NO_MATCH && match == USERS) {
			if (values == null) {
				rv = null;
			} else {
				// Stripping runs before the existence check, so it applies to both the insert path
				// and the update path.
				removeInvalidKeys(values);
				String userId = values.getAsString("user_id");
				if (!userExists(userId)) {
					long rowId = ((XApplication) getContext()).getDatabaseHelper().insert(
							"users", values);
					// A new row yields users/<rowId> plus a notice on that URI; a row id of 0 or
					// less returns null.
					if (rowId > 0L) {
						rv = ContentUris.withAppendedId(UserDatabase.UserColumns.CONTENT_URI, rowId);
						getContext().getContentResolver().notifyChange(rv, null);
					} else {
						rv = null;
					}
				} else {
					// For an existing user the row is updated by user_id instead, and null is
					// returned even on success, so bulkInsert does not count it.
					String where = "user_id=?";
					long nRet = ((XApplication) getContext()).getDatabaseHelper().update(
							"users", values, where, new String[] { String.valueOf(userId) });
					if (nRet > 0) {
						// bulkInsert sets key.notify=not.notify to skip relation notices per row;
						// the flag has no effect on the notice sent for a newly inserted row.
						String bNotify = uri.getQueryParameter("key.notify");
						if (!"not.notify".equals(bNotify)) {
							notifyRelationChange(uri, values);
						}
					}
					rv = null;
				}
			}
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return rv;
	}

	/**
	 * 移除values中值为-1的计数项以及为空的cover项
	 */
	private void removeInvalidKeys(ContentValues values) {
		// Keys are gathered first and removed after the loop so the key set is not changed while
		// it is iterated. Example: {followers=-1, fans=3, cover=""} leaves only fans=3.
		Set<String> keySet = values.keySet();
		if (keySet != null) {
			ArrayList<String> list = new ArrayList<String>();
			for (String key : keySet) {
				if (key.equals("pictures")
						|| key.equals("followers")
						|| key.equals("fans")
						|| key.equals("user_store")
						|| key.equals("likes")
						|| key.equals("circles")) {
					// getAsInteger returns an Integer, which is null for a null or non-numeric
					// value; such a value is kept as it is.
					if (Integer.valueOf(-1).equals(values.getAsInteger(key))) {
						list.add(key);
					}
				} else if (key.equals("cover")
						&& TextUtils.isEmpty(values.getAsString(key))) {
					list.add(key);
				}
			}
			if (list.size() > 0) {
				for (String key : list) {
					values.remove(key);
				}
			}
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String where;
		switch (uriMatcher.match(uri)) {
		case USERS:
			where = selection;
			break;

		case USER_ID:
			String segment = uri.getPathSegments().get(1);
			where = "_id = " + segment;
			if (selection != null) {
				where = appendSelection(where, selection);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			// Without a sort order, the newest _id comes first.
			orderBy = "_id DESC";
		} else {
			orderBy = sortOrder;
		}

		return ((XApplication) getContext()).getDatabaseHelper().query("users",
				projection, where, selectionArgs, orderBy);
	}

	/**
	 * Returns the number of rows newly inserted: for 3 values where 1 user already exists, insert
	 * returns null once and the result is 2.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int rvNum = 0;
		int match = uriMatcher.match(uri);
		if (match != UriMatcher.NO_MATCH && match == USERS) {
			SQLiteDatabase db = ((XApplication) getContext()).getDatabaseHelper().getOpenHelper()
					.getWritableDatabase();
			if (db != null && values != null) {
				rvNum = 0;
				try {
					// Every row insert runs inside one transaction. Any exception is swallowed, so
					// the transaction is not marked successful and the whole batch is rolled back;
					// rvNum is then reset to zero.
					db.beginTransaction();
					Uri.Builder builder = uri.buildUpon();
					// Adding a query parameter leaves the path unchanged, so noNotify still
					// matches USERS.
					builder.appendQueryParameter("key.notify", "not.notify");
					Uri noNotify = builder.build();
					for (int i = 0; i < values.length; ++i) {
						Uri uri2 = insert(noNotify, values[i]);
						if (uri2 != null) {
							rvNum++;
						}
					}
					db.setTransactionSuccessful();
				} catch (Exception ex) {
					rvNum = 0;
				} finally {
					db.endTransaction();
				}
				// One notice on the collection URI is sent after the transaction ends, whether it
				// committed or rolled back.
				getContext().getContentResolver().notifyChange(UserDatabase.UserColumns.CONTENT_URI, null);
			}
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return rvNum;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		removeInvalidKeys(values);

		String where;
		int count;
		switch (uriMatcher.match(uri)) {
		case USERS:
			where = selection;
			count = ((XApplication) getContext()).getDatabaseHelper().update("users", values,
					where, selectionArgs);
			break;

		case USER_ID:
			String segment = uri.getPathSegments().get(1);
			where = "_id = " + segment;
			if (selection != null) {
				where = appendSelection(where, selection);
			}
			count = ((XApplication) getContext()).getDatabaseHelper().update("users", values,
					where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			notifyRelationChange(uri, values);
		}

		return count;
	}

	// 更新用户的关注关系变化后，通知相应的Profile界面数据改变，刷新界面，区分不同的用户数据改变
	private void notifyRelationChange(Uri uri, ContentValues values) {
		// Only relation, nickname or user_store changes reach the feed. The userId query parameter
		// of the incoming URI, not the values, picks which user's feed is notified.
		if (values.containsKey("relation")
				|| values.containsKey("nickname")
				|| values.containsKey("user_store")) {
			String userId = uri.getQueryParameter("userId");
			Uri.Builder builder = FeedTables.FeedColumns.CONTENT_URI.buildUpon();
			builder.appendQueryParameter("type", "user");
			builder.appendQueryParameter("userId", userId);
			getContext().getContentResolver().notifyChange(builder.build(), null);
		}
	}

	/**
	 * Empty parts are dropped; otherwise each side is parenthesized so an OR inside either side
	 * cannot bind across the AND.
	 */
	private String appendSelection(String where1, String where2) {
		if (TextUtils.isEmpty(where1)) {
			return where2;
		}
		if (TextUtils.isEmpty(where2)) {
			return where1;
		}

		StringBuilder sb = new StringBuilder();
		sb.append('(').append(where1).append(") AND (").append(where2).append(')');

		return sb.toString();
	}
}
