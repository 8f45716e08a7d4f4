package cn.dradaria.neoshare.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;

import java.util.List;

/**
 * Static helpers for the circle rows that CircleProvider serves, one row per circle id.
 */
public class CircleDao {

    private static final String CIRCLE_ID = "circle_id";
    private static final String NAME = "name";
    private static final String UNREAD_COUNT = "unread_count";
    private static final String LAST_UPDATE_TIME = "last_update_time";

    private static ContentValues toContentValues(Circle circle) {
        ContentValues values = new ContentValues();
        values.put(CIRCLE_ID, circle.getCircleId());
        values.put(NAME, circle.getName());
        values.put(UNREAD_COUNT, circle.getUnreadCount());
        values.put(LAST_UPDATE_TIME, circle.getLastUpdateTime());
        return values;
    }

    public static boolean isCircleStored(Context context, Circle circle) {
        Cursor cursor = context.getContentResolver().query(CircleTable.CircleColumns.CONTENT_URI,
                new String[]{CIRCLE_ID}, CIRCLE_ID + " = ?",
                new String[]{String.valueOf(circle.getCircleId())}, null);
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void insertCircle(Context context, Circle circle) {
        context.getContentResolver().insert(CircleTable.CircleColumns.CONTENT_URI,
                toContentValues(circle));
    }

    public static int updateCircle(Context context, Circle circle) {
        return context.getContentResolver().update(CircleTable.CircleColumns.CONTENT_URI,
                toContentValues(circle), CIRCLE_ID + " = ?",
                new String[]{String.valueOf(circle.getCircleId())});
    }

    /**
     * Sets on each item's circle the unread count stored for it; items whose circle is not
     * stored keep theirs. Returns the same list.
     */
    public static List<CircleItem> fillUnreadCounts(Context context, List<CircleItem> items) {
        if (items == null) {
            return null;
        }
        for (CircleItem item : items) {
            Circle circle = item.getCircle();
            if (circle == null) {
                continue;
            }
            Cursor cursor = context.getContentResolver().query(CircleTable.CircleColumns.CONTENT_URI,
                    new String[]{UNREAD_COUNT}, CIRCLE_ID + " = ?",
                    new String[]{String.valueOf(circle.getCircleId())}, null);
            if (cursor == null) {
                continue;
            }
            try {
                if (cursor.moveToFirst()) {
                    circle.setUnreadCount(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }
}
