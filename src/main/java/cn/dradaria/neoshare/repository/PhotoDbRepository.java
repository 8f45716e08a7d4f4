/*
 * Queues photo reads and writes against local storage. Each method wraps PhotoDao calls in an
 * anonymous DatabaseTask, submits it to TaskDispatcher.getInstance() and returns the task. Only
 * getPhotos, updatePhotoPath and savePhotos post a result; deletePhotos and saveExifInfo only
 * write. Every PhotoDao call except setRealUrl receives the application context captured in the
 * constructor.
 */
package cn.dradaria.neoshare.repository;

import android.content.Context;

import cn.dradaria.neoshare.database.DataCallback;
import cn.dradaria.neoshare.database.DatabaseTask;
import cn.dradaria.neoshare.database.TaskDispatcher;
import cn.dradaria.neoshare.feed.model.ExifInfo;
import cn.dradaria.neoshare.feed.model.Feed;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.service.db.PhotoDao;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PhotoDbRepository {
    private final TaskDispatcher dbExecutor;
    private final Context appContext;


    public PhotoDbRepository(Context context) {
        this.appContext = context.getApplicationContext();
        this.dbExecutor = TaskDispatcher.getInstance();
    }


    /**
     * Takes no callback: it hands feedId to PhotoDao.deletePhotosByFeed and posts no result.
     */
    public DatabaseTask deletePhotos(final String feedId) {
        DatabaseTask<Void> task = new DatabaseTask<Void>() {
            @Override
            protected void doInBackground() {
                PhotoDao.deletePhotosByFeed(appContext, feedId);
            }
        };
        dbExecutor.submit(task);
        return task;
    }


    public DatabaseTask getPhotos(final String feedId, DataCallback<List<Photo>> callback) {
        DatabaseTask<List<Photo>> task = new DatabaseTask<List<Photo>>(callback) {
            @Override
            protected void doInBackground() {
                // The list from queryPhotosByFeed is posted unchanged.
                List<Photo> result = PhotoDao.queryPhotosByFeed(appContext, feedId);
                postResult(result);
            }
        };
        dbExecutor.submit(task);
        return task;
    }

    public DatabaseTask updatePhotoPath(final String photoId,
                                        final String url,
                                        DataCallback<Void> callback) {

        DatabaseTask<Void> task = new DatabaseTask<Void>(callback) {
            @Override
            protected void doInBackground() {
                // Unlike the other calls in this class, this one takes no context.
                PhotoDao.setRealUrl(photoId, url);
                postResult(null);
            }
        };
        dbExecutor.submit(task);
        return task;
    }


    /**
     * Makes one PhotoDao.updateExif call per map entry, using the key and its ExifInfo. An empty
     * map writes nothing, and a null map throws inside the task at keySet(). The task is built
     * with a null callback and posts nothing.
     */
    public DatabaseTask saveExifInfo(final Map<String, ExifInfo> exifMap) {
        DatabaseTask<Feed> task = new DatabaseTask<Feed>(null) {
            @Override
            protected void doInBackground() {
                // Entries are visited in the map's own iteration order.
                Iterator<String> iterator = exifMap.keySet().iterator();
                String key = null;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    PhotoDao.updateExif(appContext, key, exifMap.get(key));
                }
            }
        };
        dbExecutor.submit(task);
        return task;
    }

    public DatabaseTask savePhotos(final String fid,
                                   final List<Photo> photos,
                                   DataCallback<Void> callback) {
        DatabaseTask<Void> task = new DatabaseTask<Void>(callback) {
            @Override
            protected void doInBackground() {
                // Posts a null result once the photos are saved.
                PhotoDao.saveFeedPhotos(appContext, fid, photos);
                postResult(null);
            }
        };
        dbExecutor.submit(task);
        return task;
    }
}
