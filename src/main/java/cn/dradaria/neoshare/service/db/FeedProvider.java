/*
 * Exposes the feeds table through a content provider, routing each URI through a matcher to either
 * the whole table (1001) or one row addressed by _id (1002), and sending writes to the database
 * helper reached through the XApplication context. An insert is really an upsert keyed on feed_id:
 * an existing row is updated with a merged remark, otherwise a new row is inserted, with "(TEMP)"
 * added to the remark when the URI marks a temporary feed. Queries skip the helper and run raw SQL
 * that joins feeds with users. A "key.notify" value of "not.notify" silences change notifications,
 * which bulkInsert relies on so it can notify once after its transaction.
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
import cn.dradaria.neoshare.feed.model.Feed;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 分享表数据操作
 * 
 */
@Instrumented
public class FeedProvider extends ContentProvider {

    /**
     * Maps the "feeds" path to 1001 and "feeds/<number>" to 1002. Any other URI gives NO_MATCH,
     * which lands in each method's default branch and throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.dradaria.provider.Feed", "feeds", 1001);
        uriMatcher.addURI("com.dradaria.provider.Feed", "feeds/#", 1002);
    }

    /**
     * Returns the number of deleted rows. For a single-row URI, the id condition is ANDed with any
     * caller selection through combineSelection. Observers of the incoming URI are notified only
     * when something was deleted and the notify flag allows it.
     */
    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        final String table = "feeds";
        int count = 0;
        switch (uriMatcher.match(arg0)) {
        case 1001:
            count = ((XApplication) getContext()).getDatabaseHelper().delete(table,
                    arg1, arg2);
            break;
        case 1002:
            // For "feeds/42" the segments are ["feeds", "42"], so id is "42" and where becomes
            // "_id = 42".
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
            // A missing parameter counts as a request to notify; only the exact value "not.notify"
            // silences it.
            String notify = arg0.getQueryParameter("key.notify");
            if (notify == null || !notify.equals("not.notify")) {
                getContext().getContentResolver().notifyChange(arg0, null);
            }
        }

        return count;
    }

    /**
     * 获取下载分享的状态，判断是否存在，如果存在，返回该分享的备注信息
     * 
     * @param feedId
     * @param result
     */
    private void queryFeedState(String feedId, Object[] result) {
        // Fills the caller's two-slot array in place. Slot 0 becomes a Boolean telling whether any
        // row has this feed_id, and slot 1 holds the first match's remark. Both slots get defaults
        // before the query, so they hold a value even when the row is absent.
        result[0] = true;
        result[1] = "";
        Cursor cursor = null;
        try {
            cursor = ((XApplication) getContext()).getDatabaseHelper().query(
                    "feeds", null,
                    "feed_id=?", new String[] { String.valueOf(feedId) }, null);
            // A null cursor is treated like zero rows, so insert falls through to a plain insert.
            if (cursor == null || cursor.getCount() == 0) {
                result[0] = false;
            } else {
                if (cursor.moveToFirst()) {
                    // Only the first matching row's remark is read. The value can be null when
                    // that column is NULL.
                    result[1] = cursor.getString(cursor.getColumnIndex("remark"));
                }
            }

        } finally {
            // Closing in finally releases the cursor even when the query or the read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null for every URI, so the provider advertises no MIME type.
     */
    @Override
    public String getType(Uri arg0) {

        return null;
    }

    /**
     * True only when the URI carries key.temp=temp.feed; any other value, or none, means a regular
     * feed. Both insert and mergeRemark call this on the same URI, so they agree on temp status.
     */
    private boolean isTempFeed(Uri uri) {
        String key = uri.getQueryParameter("key.temp");
        return "temp.feed".equals(key);
    }

    /**
     * Accepts only the table URI. It returns null for null values, for an existing feed_id (the
     * row is updated instead), and when the helper returns a row id of 0 or less.
     */
    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        final int type = uriMatcher.match(arg0);
        final String table = "feeds";
        Uri newUri = null;
        switch (type) {
        case 1001:
            if (arg1 == null) {
                break;
            }
            String feedId = arg1.getAsString("feed_id");
            // Out-parameter for queryFeedState: [Boolean exists, String savedRemark].
            Object[] result = new Object[2];
            queryFeedState(feedId, result);
            boolean exist = (Boolean) result[0];

            if (exist) {
                String savedRemark = (String)result[1];
                String newRemark = arg1.getAsString("remark");
                // When the merge yields an empty remark, the remark already in the caller's values
                // stays as it is.
                String remark = mergeRemark(arg0, newRemark, savedRemark);
                if (!TextUtils.isEmpty(remark)) {
                    arg1.put("remark", remark);
                }
                // The update is keyed on feed_id. Its count is not used, so the notification below
                // fires whenever the flag allows, whether or not a row changed.
                int count = ((XApplication) getContext()).getDatabaseHelper()
                        .update(table, arg1,
                                  "feed_id=?", new String[] { String.valueOf(feedId) });

                String notify = arg0.getQueryParameter("key.notify");
                if (!"not.notify".equals(notify)) {
                    getContext().getContentResolver().notifyChange(arg0, null);
                }
                // Returning null here means bulkInsert does not count an upsert as an inserted
                // row.
                newUri=null;
                break;
            }
            // 如果是临时的分享，备注上增加temp标志，如果是正式分享直接插入
            if (isTempFeed(arg0)) {
                // For example, remark "a" becomes "a(TEMP)", and a null remark becomes "(TEMP)".
                String remark = arg1.getAsString("remark");
                remark = addTempTag(remark);
                arg1.put("remark", remark);
            }
            long rowId = ((XApplication) getContext()).getDatabaseHelper().insert(
                    table, arg1);
            if (rowId > 0) {
                // The new URI is built from FeedTables.FeedColumns.CONTENT_URI plus the row id.
                // The notification goes to this row URI, not to the incoming one.
                newUri = ContentUris.withAppendedId(
                        FeedTables.FeedColumns.CONTENT_URI,
                        rowId);

                String notify = arg0.getQueryParameter("key.notify");
                if (!"not.notify".equals(notify)) {
                    getContext().getContentResolver()
                            .notifyChange(newUri, null);
                }

            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + arg0);
        }

        return newUri;
    }

    /**
     * With a stored remark, each parenthesised tag in the new remark is appended unless the stored
     * text already contains it. "(TEMP)" is then stripped unless this call is still a temp insert.
     * Without a stored remark, the new one is returned as is. Example: saved "x(A)", new "(B)(A)",
     * regular URI gives "x(A)(B)". Saved "x(TEMP)" with a null new remark on a regular URI gives
     * "x".
     */
    private String mergeRemark(Uri arg0, String newRemark, String savedRemark) {
        String remark = "";
        if (!TextUtils.isEmpty(savedRemark)) {
            if (!TextUtils.isEmpty(newRemark)) {
                ArrayList<String> tags = extractRemarkTags(newRemark);

                for (String item : tags) {
                    if (!savedRemark.contains(item)) {
                        savedRemark += item;
                    }
                }
            }
            if (!isTempFeed(arg0)) {
                remark = removeTempTag(savedRemark);
            } else {
                remark = savedRemark;
            }
        } else {
            remark = newRemark;
        }
        return remark;
    }

    /**
     * Pushes characters until a ')' arrives, then pops back to the nearest '(' to rebuild "(...)".
     * It clears the stack after each tag, so text before the tag is dropped. Example: "ab(X)c(Y)"
     * yields ["(X)", "(Y)"]. A ')' with no '(' on the stack pops everything and adds nothing.
     * Nested "((a))" yields only "(a)".
     */
    private ArrayList<String> extractRemarkTags(String remark) {
        ArrayList<String> tags = new ArrayList<String>();
        Stack<Character> stack = new Stack<Character>();
        char[] chars = remark.toCharArray();
        for (char c : chars) {
            if (c == ')') {
                String item = ")";
                while (!stack.empty()) {
                    char it = stack.pop();
                    item = it + item;
                    if (it == '(') {
                        tags.add(item);
                        stack.clear();
                        break;
                    }
                }
            } else {
                stack.push(c);
            }
        }
        return tags;
    }

    /**
     * Removes every occurrence of "(TEMP)", built from the enum constant's name in parentheses.
     * Null or empty input comes back unchanged.
     */
    private String removeTempTag(String remark) {
        String tempTag = "(" + Feed.Remark.TEMP.name() + ")";
        if (!TextUtils.isEmpty(remark) && remark.contains(tempTag)) {
            remark = remark.replace(tempTag, "");
        }
        return remark;
    }

    /**
     * Adds the tag only once. A remark that already holds it is left alone, and a null or empty
     * remark becomes just "(TEMP)".
     */
    private static String addTempTag(String remark) {
        String tempTag = "(" + Feed.Remark.TEMP.name() + ")";
        if (!TextUtils.isEmpty(remark)) {
            if (!remark.contains(tempTag)) {
                remark = remark + tempTag;
            }
        } else {
            remark = tempTag;
        }
        return remark;
    }

    /**
     * Nothing to set up here; each call fetches the database helper from the application context.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Builds raw SQL that LEFT JOINs users on user_id, so each feed row also carries its user's
     * columns. The selection, sort order and key.limit value are placed in the SQL text, while
     * selection arguments are bound. The four branches cover each combination of selection present
     * or absent and limit present or absent. Without a sort order, rows come back highest _id
     * first.
     */
    @Override
    public Cursor query(Uri arg0, String[] arg1, String arg2, String[] arg3,
            String arg4) {
        // 这里使用raw query
        final String table = "feeds";
        String orderBy;
        if (TextUtils.isEmpty(arg4)) {
            orderBy = "_id DESC";
        } else {
            orderBy = arg4;
        }

        // For example, "...feeds?key.limit=20" adds " LIMIT 20" to the statement.
        String limit = arg0.getQueryParameter("key.limit");
        String sql;
        if (limit != null && arg2 != null) {
            sql = "SELECT * FROM " + table + " LEFT JOIN "
                +  "users" + " ON feeds.user_id=users.user_id "
                +  "WHERE " + arg2 + " ORDER BY " + orderBy + " LIMIT " + limit;
        } else if (limit == null && arg2 != null) {
            sql = "SELECT * FROM " + table + " LEFT JOIN "
                    + "users" + " ON feeds.user_id=users.user_id "
                    + "WHERE " + arg2 + " ORDER BY " + orderBy;
        } else if (arg2 == null && limit != null) {
            sql = "SELECT * FROM " + table + " LEFT JOIN "
                    + "users" + " ON feeds.user_id=users.user_id"
                    + " ORDER BY " + orderBy + " LIMIT " + limit;
        } else {
            sql = "SELECT * FROM " + table + " LEFT JOIN "
                    + "users" + " ON feeds.user_id=users.user_id"
                    + " ORDER BY " + orderBy;
        }
        SQLiteDatabase db = ((XApplication) getContext()).getDatabaseHelper()
                .getOpenHelper()
               .getWritableDatabase();
        Cursor cursor = null;
        if (!(db instanceof android.database.sqlite.SQLiteDatabase)) {
            cursor = db.rawQuery(sql, arg3);
        } else {
            cursor = SQLiteInstrumentation.rawQuery(db, sql, arg3);
        }
        // Registering the incoming URI lets the cursor's observers hear notifyChange calls made on
        // that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), arg0);
        return cursor;
    }

    /**
     * Runs every per-row insert inside one transaction on the helper's writable database. Upserted
     * rows return null from insert, so the result counts only new rows. Null values, or a null
     * database, give 0 with no notification.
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
                    Uri.Builder builder = uri.buildUpon();
                    builder.appendQueryParameter("key.notify", "not.notify");//批量插入不需要通知，所以需要加以标记
                    Uri uriNotify = builder.build();
                    for (int i = 0; i < values.length; i++) {
                        // buildUpon keeps the caller's query parameters, so key.temp still reaches
                        // insert along with the silencing flag.
                        Uri u = insert(uriNotify, values[i]);
                        if (u != null) {
                            numInserted++;
                        }
                    }
                    db.setTransactionSuccessful();

                } catch (Exception e) {
                    // The finally block still runs endTransaction without the success mark, so the
                    // whole batch is rolled back and no notification is sent.
                    numInserted = 0;
                    return numInserted;
                } finally {
                    db.endTransaction();
                }
                // A single notification on the table URI covers the whole batch.
                getContext().getContentResolver().notifyChange(FeedTables.FeedColumns.CONTENT_URI, null);
            }
            return numInserted;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Routes like delete: a table URI uses the caller's selection, and a row URI adds the _id
     * condition. The incoming URI is notified when rows changed, unless key.notify is
     * "not.notify".
     */
    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        final String table = "feeds";
        String notify = arg0.getQueryParameter("key.notify");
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
            if (notify == null || !notify.equals("not.notify")) {
                getContext().getContentResolver().notifyChange(arg0, null);
            }
        }

        return count;
    }

    /**
     * Each side is wrapped in parentheses before the AND, so an OR in the caller's selection stays
     * grouped. For example, "_id = 5" with "a=1 OR b=2" gives "(_id = 5) AND (a=1 OR b=2)". If
     * either side is empty, the other is returned unchanged.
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
