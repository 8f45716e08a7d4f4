/*
 * Loads local media, the list of buckets or the items in one bucket, as DatabaseTasks submitted to
 * the shared TaskDispatcher. Each method wraps a LocalMediaHelper call whose result is handed to
 * the given DataCallback through postResult. The submitted task is returned so the caller can keep
 * a reference to it.
 */
package cn.dradaria.neoshare.share.loader;

import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.feed.model.Attachment;
import cn.dradaria.neoshare.share.LocalMediaHelper;
import cn.dradaria.neoshare.share.MediaBucket;

import java.util.List;

/**
 * 显示本地图库
 */

public class LocalMediaLoader{

    /**
     * A single dispatcher instance is shared by both loaders.
     */
    private final TaskDispatcher database = TaskDispatcher.getInstance();

    public DatabaseTask loadMediaBuckets(final int type, final boolean isToCompress, DataCallback<List<MediaBucket>> dataCallback) {
        DatabaseTask<List<MediaBucket>> task = new DatabaseTask<List<MediaBucket>>(dataCallback) {
            @Override
            protected void doInBackground() {
                List<MediaBucket> list = LocalMediaHelper.INSTANCE.getMediaBucketList(type, isToCompress);
                // Whatever list the helper returns is posted unchanged to the callback.
                postResult(list);
            }
        };

        database.submit(task);
        return task;
    }

    public DatabaseTask loadMediaList(final int type, final boolean isToCompress, final int bucketId, DataCallback<List<Attachment>> dataCallback) {
        DatabaseTask<List<Attachment>> task = new DatabaseTask<List<Attachment>>(dataCallback) {
            @Override
            protected void doInBackground() {
                // bucketId selects the bucket, and the trailing true is passed to the helper on
                // every call from this loader.
                List<Attachment> list = LocalMediaHelper.INSTANCE.getMediaListByBucketIdIfAsyncTaskIsRunning(type, bucketId, isToCompress, true);
                postResult(list);
            }
        };

        database.submit(task);
        return task;
    }
}
