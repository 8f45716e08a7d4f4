/*
 * Keeps circle data on the device in two ways. Database work, such as saving a Circle or filling
 * unread counts into fetched items, is wrapped in DatabaseTask objects and submitted to the shared
 * TaskDispatcher. The managed and joined circle lists are stored as raw strings through
 * CircleTrendCache and parsed back with CircleItemsParser when read. The database methods return
 * the submitted task, and queryCircleItems delivers its result through the given callback. The
 * static cache methods run directly on the caller's thread.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;
import android.text.TextUtils;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.circle.model.Circle;
import cn.dradaria.neoshare.circle.model.CircleItem;
import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.network.circle.parser.CircleItemsParser;
import cn.dradaria.neoshare.service.db.CircleDao;

import java.util.List;

public class CircleRepository {
    private final TaskDispatcher circleDb;
    private final Context context;

    /**
     * 构造圈子仓储对象
     *
     * @param context 上下文
     */
    public CircleRepository(Context context) {
        // Holds the application context rather than the passed one, so the repository does not
        // keep an Activity alive.
        this.context = context.getApplicationContext();
        this.circleDb = TaskDispatcher.getInstance();
    }


    /**
     * 更新本次记录
     *
     * @param circle 圈子信息
     */
    public DatabaseTask updateCircle(Circle circle) {
        DatabaseTask updateTask = new DatabaseTask() {
            @Override
            protected void doInBackground() {
                // Checks for an existing row first, so saving the same Circle again updates it
                // instead of inserting a second copy.
                if (CircleDao.isCircleStored(context, circle)) {
                    CircleDao.updateCircle(XApplication.getContext(), circle);
                } else {
                    CircleDao.insertCircle(context, circle);
                }
            }
        };
        circleDb.submit(updateTask);
        return updateTask;
    }

    public DatabaseTask queryCircleItems(final List<CircleItem> items, DataCallback<List<CircleItem>> callback) {
        DatabaseTask<List<CircleItem>> queryTask = new DatabaseTask<List<CircleItem>>(callback) {
            @Override
            protected void doInBackground() {
                // Runs on the dispatcher, and the list returned by fillUnreadCounts is what gets
                // posted to the callback.
                List<CircleItem> requested = CircleDao.fillUnreadCounts(context, items);
                postResult(requested);
            }
        };
        circleDb.submit(queryTask);
        return queryTask;
    }

    public static void saveManagedCircles(String content) {
        CircleTrendCache.saveManagedCircles(content);
    }

    public static void saveParticipatedCircles(String content) {
        CircleTrendCache.saveParticipatedCircles(content);
    }

    /**
     * Returns null, not an empty list, when nothing is cached or the cached text parses with a
     * result code other than 1; the fetch fallback in RepositoryManager treats null and empty
     * alike.
     */
    public static List<CircleItem> getManagedCircles() {
        List<CircleItem> circleItemList = null;
        String content = CircleTrendCache.getManagedCircles();
        if (!TextUtils.isEmpty(content)) {
            CircleItemsParser parser = new CircleItemsParser();
            parser.onRawResponse(content);
            if (parser.getResultCode() == 1) {
                circleItemList = parser.getItems();
            }
        }
        return circleItemList;
    }

    /**
     * Mirrors getManagedCircles but reads the participated-circles entry.
     */
    public static List<CircleItem> getParticipatedCircles() {
        List<CircleItem> circleItemList = null;
        String content = CircleTrendCache.getParticipatedCircles();
        if (!TextUtils.isEmpty(content)) {
            CircleItemsParser parser = new CircleItemsParser();
            parser.onRawResponse(content);
            if (parser.getResultCode() == 1) {
                circleItemList = parser.getItems();
            }
        }
        return circleItemList;
    }
}
