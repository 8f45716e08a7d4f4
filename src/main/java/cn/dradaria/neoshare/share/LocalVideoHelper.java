/*
 * Queries the Android MediaStore for external video files and turns the rows into LocalVideo
 * objects or per-folder MediaBucket entries. The video queries and the folder counts keep only
 * videos lasting from 3 s up to but not including 30 min, with a size above 0 and below 300 MiB,
 * whose path ends in a supported suffix. The folder id picks the query: -1 for all videos, 0 for
 * favourites ordered by date_favorited, and any other value for that one bucket. A path list
 * filled by addPanoramaVideoToBuffer marks panorama videos in one query variant. loadThumbnails
 * fills a path-to-thumbnail map on a background thread, and getThumbnail reads that map.
 */
package cn.dradaria.neoshare.share;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.share.model.LocalVideo;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.VrImageChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地视频工具类
 */
public enum LocalVideoHelper {

    INSTANCE;

    public static final String TAG = LocalVideoHelper.class.getSimpleName();

    /**
     * Suffixes matched against the end of the file path by buildVideoTypeSelection; adding an
     * entry widens every video query and every folder count.
     */
    String[] mSupportVideoType = new String[]{".mp4", ".mpg4", ".3gp"};

    /**
     * A plain list that is only appended to, so duplicates stay and each lookup is a linear scan
     * by exact path string.
     */
    private List<String> mPanoramaVideosBuffer = new ArrayList<String>(); // 全景视频列表缓存

    /** Each video's thumbnail file, by the video's path, as loadThumbnails made it. */
    private Map<String, String> mThumbnails = new ConcurrentHashMap<String, String>();

    /**
     * 获取本地视频数据
     *
     * @param loadOne 是否只加载一个 bucketId 视频文件夹ID
     * @return 本地视频集合
     */
    public ArrayList<LocalVideo> getLocalVideos(boolean loadOne, int bucketId) {

        // Returns whatever rows were read before any exception, so a failing query yields an empty
        // or partial list instead of an error; the cursor is closed in finally either way. With
        // loadOne set, only the first row in sort order is kept.
        final ArrayList<LocalVideo> videos = new ArrayList<LocalVideo>();
        // The selection is left open with "and(" so each branch can append the suffix clause and
        // the closing parenthesis. The branches differ only in a leading folder condition, the
        // extra date_favorited column and the sort order.
        String selection = MediaStore.Video.Media.DURATION
                + ">=? and " + MediaStore.Video.Media.DURATION
                + "<? and " + MediaStore.Video.Media.SIZE + ">? and "
                + MediaStore.Video.Media.SIZE + "<? and(";
        String[] projection;
        String sortOrder;

        if (bucketId == -1) {
            projection = new String[]{MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE
            };
            selection = selection + buildVideoTypeSelection() + ")";
            sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC, "
                    + MediaStore.Video.Media._ID + " DESC";
        } else if (bucketId == 0) { // 我的收藏
            projection = new String[]{MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
                    "date_favorited"
            };
            selection = "is_favorite" + " = 1 and " + selection
                    + buildVideoTypeSelection() + ")";
            sortOrder = "date_favorited" + " DESC, "
                    + MediaStore.Video.Media._ID + " DESC";
        } else {
            projection = new String[]{MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE
            };
            // bucketId is concatenated into the SQL text, not bound. Example for bucket 5:
            // "bucket_id =5 and duration>=? and duration<? and _size>? and _size<? and(_data like
            // '%.mp4' or _data like '%.mpg4' or _data like '%.3gp')".
            selection = MediaStore.Video.Media.BUCKET_ID + " =" + bucketId + " and " + selection
                    + buildVideoTypeSelection() + ")";
            sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC, "
                    + MediaStore.Video.Media._ID + " DESC";
        }
        LogUtil2.logInfoTag(TAG, selection);
        // The four values bind the ? marks in order: duration in milliseconds from 3000 inclusive
        // to 1800000 exclusive, and size in bytes strictly between 0 and 314572800 (300 × 1024 ×
        // 1024).
        String[] selectionArgs = new String[]{"3000", "1800000", "0", "314572800"}; // 3s到30min(ms)
        ContentResolver resolver = XApplication.getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long videoId = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Video.Media._ID)); // The
                    // video
                    // id
                    // 类型
                    String type = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
                    // 路径
                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Video.Media.DATA));
                    LogUtil2.logCtError(TAG, "getVideos   videoId = " + videoId
                            + "    type = " + type + "    path = " + path);
                    // 文件名
                    String name = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    long dateTaken = 0;
                    // date_favorited is only read when bucketId is 0, the only case in which it
                    // is projected.
                    if (bucketId == 0) {
                        dateTaken = cursor
                            .getLong(cursor
                                .getColumnIndex("date_favorited"));
                    }else {
                        dateTaken = cursor
                            .getLong(cursor
                                .getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                    }
                    // 时长
                    long _duration = cursor
                            .getLong(cursor
                                    .getColumnIndex(MediaStore.Video.Media.DURATION));

                    LocalVideo video = new LocalVideo();
                    video.setVideoId(videoId);
                    video.setAttachmentId(videoId);
                    video.setDisplayName(name);
                    video.setMimeType(type); // 类型
                    video.setDuration(_duration); // 时长
                    video.setDateTaken(dateTaken);
                    video.setUrl(path); // 路径
                    // Type 4 is the value the other query sets for panorama videos; here it is
                    // chosen by VrImageChecker.isMonoVideo on the path, and every other row gets
                    // 2.
                    if (VrImageChecker.isMonoVideo(path)) {
                        video.setType(4);
                    } else {
                        video.setType(2);
                    }
                    videos.add(video);
                    if (loadOne) {
                        break; // 添加一次循环，随即跳出
                    }
                }
            }
        } catch (SQLiteDiskIOException sqliteIOException) {
            LogUtil2.logCtError(TAG, "SQLiteDiskIOException");
        } catch (Exception e) {
            LogUtil2.logCtError(TAG, "Exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return videos;
    }

    /**
     * 查询本地视频数据，并按全景视频缓存标记全景视频
     */
    public ArrayList<LocalVideo> getLocalVideosIfAsyncTaskIsRunning(boolean load, boolean isNeedPanoramaPfd, int bucketId) {

        // Unlike getLocalVideos, only SQLiteDiskIOException is caught here; any other exception
        // leaves the method after the finally block closes the cursor. The selection writes out
        // the same column names that the other method takes from MediaStore constants.
        final ArrayList<LocalVideo> videos = new ArrayList<LocalVideo>();
        String selection = "duration>=? and duration<? and _size>? and _size<? and(";
        String[] projection;
        String sortOrder;

        if (bucketId == -1) {
            projection = new String[]{MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE
            };
            selection = selection + buildVideoTypeSelection() + ")";
            sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC, "
                    + MediaStore.Video.Media._ID + " DESC";
        } else if (bucketId == 0) { // 我的收藏
            projection = new String[]{MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE,
                    "date_favorited"
            };
            selection = "is_favorite" + " = 1 and " + selection
                    + buildVideoTypeSelection() + ")";
            sortOrder = "date_favorited" + " DESC, "
                    + MediaStore.Video.Media._ID + " DESC";
        } else {
            projection = new String[]{MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.MIME_TYPE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_MODIFIED,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.SIZE
            };
            selection = MediaStore.Video.Media.BUCKET_ID + " =" + bucketId + " and " + selection
                    + buildVideoTypeSelection() + ")";
            sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC, "
                    + MediaStore.Video.Media._ID + " DESC";
        }
        LogUtil2.logInfoTag(TAG, selection);
        String[] selectionArgs = new String[]{"3000", "1800000", "0", "314572800"}; // 3s到30min(ms)
        ContentResolver resolver = XApplication.getContext().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long videoId = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Video.Media._ID)); // The
                    // video
                    // id
                    // 类型
                    String type = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
                    // 路径
                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Video.Media.DATA));
                    // 文件名
                    String name = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    long dateTaken = 0;
                    if (bucketId == 0) {
                        dateTaken = cursor
                            .getLong(cursor
                                .getColumnIndex("date_favorited"));
                    }else {
                        dateTaken = cursor
                            .getLong(cursor
                                .getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                    }
                    // 时长
                    long _duration = cursor
                            .getLong(cursor
                                    .getColumnIndex(MediaStore.Video.Media.DURATION));

                    LocalVideo video = new LocalVideo();
                    video.setVideoId(videoId);
                    video.setAttachmentId(videoId);
                    video.setDisplayName(name);
                    video.setMimeType(type); // 类型
                    video.setDuration(_duration); // 时长
                    video.setDateTaken(dateTaken);
                    video.setUrl(path); // 路径

                    // Panorama marking depends only on the in-memory buffer, so a video counts as
                    // panorama only after its exact path was passed to addPanoramaVideoToBuffer;
                    // with isNeedPanoramaPfd false, every row is type 2.
                    if (isNeedPanoramaPfd && containsInPanoramaVideosBuffer(video.getUrl())) {
                        video.setType(4);
                    } else {
                        video.setType(2);
                    }
                    videos.add(video);
                    // load plays the same role as loadOne in getLocalVideos: the loop stops after
                    // the first row in sort order.
                    if (load) {
                        break; // 添加一次循环，随即跳出
                    }
                }
            }
        } catch (SQLiteDiskIOException sqliteIOException) {
            NeoLog.debug(TAG, "SQLiteDiskIOException");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return videos;
    }

    /**
     * Joins one LIKE clause per suffix with " or " and no trailing separator. With the three
     * default suffixes it gives "_data like '%.mp4' or _data like '%.mpg4' or _data like '%.3gp'".
     * Callers wrap it in parentheses so the ORs do not bind with the preceding ANDs.
     */
    private String buildVideoTypeSelection() {
        StringBuffer videoTypeSelection = new StringBuffer();
        for (int i = 0; i < mSupportVideoType.length; i++) {
            videoTypeSelection.append("_data" + " like '%" + mSupportVideoType[i] + "'");
            if (i < mSupportVideoType.length - 1) {
                videoTypeSelection.append(" or ");
            }
        }
        return videoTypeSelection.toString();
    }

    /**
     * Lists one MediaBucket per video folder, ordered by folder display name. The grouping query
     * applies no duration, size or suffix filter, so each folder's count comes from a separate
     * getBucketCount query, and a folder with no matching video is dropped.
     */
    public List<MediaBucket> getVideosBucketList() {
        LogUtil2.logInfoTag(TAG, "getVideosBucketList");
        long beginTime = System.currentTimeMillis();
        ArrayList<MediaBucket> tmps = new ArrayList<MediaBucket>();
        ContentResolver resolver = XApplication.getContext().getContentResolver();

        String[] projection = new String[]{MediaStore.Video.Media._ID,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
        // 借助selection拼接GROUP BY，按bucket分组
        String selection = "0" + " = 0" + ") GROUP BY (" + MediaStore.Video.Media.BUCKET_ID;
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME
                            + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                    String name = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                    String data = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Video.Media.DATA));
                    LogUtil2.logCtError(TAG, "getImagesBucketList,bucketMediaPath=" + data);

                    // One extra query per folder; a disk error in that query also yields 0, which
                    // drops the folder.
                    int count = getBucketCount(id);
                    if (count > 0) {
                        MediaBucket bucket = new MediaBucket(MediaBucket.TYPE.VIDEO);
                        bucket.setBucketName(name);
                        bucket.setBucketMediaPath(data);
                        bucket.setBucketId(id);
                        bucket.setCount(count);
                        tmps.add(bucket);
                    }
                }
            }
        } catch (SQLiteDiskIOException sqliteIOException) {
            LogUtil2.logCtError(TAG, "SQLiteDiskIOException");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        long endTime = System.currentTimeMillis();
        LogUtil2.logCtError(TAG, "buildVideosBucketList use time: " + (endTime - beginTime) + " ms");
        return tmps;
    }

    /**
     * Counts the rows in one folder that match the same filters as the video lists. It returns 0
     * when the cursor is null or a disk I/O error occurs. A null projection is enough because only
     * getCount is used.
     */
    private int getBucketCount(final int id) {
        ContentResolver resolver = XApplication.getContext().getContentResolver();
        Cursor cursor = null;
        int count = 0;
        String selection = "bucket_id=" + id + " and duration>=? and duration<? and _size>? and _size<? and(" + buildVideoTypeSelection() + ")";
        String[] selectionArgs = new String[]{"3000", "1800000", "0", "314572800"}; // 3s到30min(ms)
        LogUtil2.logInfoTag(TAG, selection);
        try {
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, selection, selectionArgs, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
            return count;
        } catch (SQLiteDiskIOException sqliteIOException) {
            LogUtil2.logCtError(TAG, "SQLiteDiskIOException");
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Not deduplicated: adding the same path twice stores it twice, which does not change what
     * containsInPanoramaVideosBuffer returns.
     */
    public void addPanoramaVideoToBuffer(String path) {
        mPanoramaVideosBuffer.add(path);
    }

    public boolean containsInPanoramaVideosBuffer(String path) {
        return mPanoramaVideosBuffer.contains(path);
    }

    /** Told on the main thread once loadThumbnails has made the thumbnails. */
    public interface LoadCallback {
        void onLoaded();
    }

    /**
     * Makes each video's thumbnail off the main thread (the media store's, kept as a file by
     * LocalVideo.saveThumbnail), then tells the callback.
     */
    public void loadThumbnails(final Context context, List<LocalVideo> videos,
            final LoadCallback callback) {
        // Copied so the caller may change its own list while the background loop runs.
        final List<LocalVideo> pending = new ArrayList<LocalVideo>(videos);
        final Handler main = new Handler(Looper.getMainLooper());
        // Each call starts its own thread; overlapping calls write into the same concurrent map,
        // and whichever write for a path comes last stays.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (LocalVideo video : pending) {
                    String thumbnail = video.saveThumbnail(context);
                    // A null result is skipped because ConcurrentHashMap rejects null values; that
                    // video then has no entry, and getThumbnail returns null for it.
                    if (thumbnail != null) {
                        mThumbnails.put(video.getUrl(), thumbnail);
                    }
                }
                // Posted after the whole loop, so the callback runs on the main thread once per
                // call, even when no thumbnail could be made.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded();
                    }
                });
            }
        }).start();
    }

    /** The thumbnail file that loadThumbnails made for this video, or null. */
    public String getThumbnail(String path) {
        // The null check matters because ConcurrentHashMap.get throws NullPointerException for a
        // null key.
        return path == null ? null : mThumbnails.get(path);
    }

}
