/*
 * Reads image rows, and favorite rows across images and videos, from the Android media store and
 * turns them into Photo objects and MediaBucket summaries. The two image-listing methods share one
 * filter pattern: files larger than 1024 bytes whose path ends in a supported extension, narrowed
 * by a bucketId where -1 means every bucket, 0 means favorites and any other value means one
 * bucket. A non-empty listing result is cached in mBufferedResults under mLock, and every write
 * clears the cache first, so only the latest bucket's list is kept. Panorama status comes from
 * VrImageChecker in one listing path and from the URL list filled by addPanoramaPhotoToBuffer in
 * the other. The remaining methods count buckets and favorites and test URLs by lowercased file
 * suffix.
 */
package cn.dradaria.neoshare.share;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.feed.model.Photo;
import cn.dradaria.neoshare.utils.NeoLog;
import cn.dradaria.neoshare.utils.VrImageChecker;

import java.util.ArrayList;
import java.util.List;

public enum AlbumHelper {
    INSTANCE;
    /**
     * Computed once when the enum is initialized: the external storage path plus /DCIM/Camera,
     * lowercased, then hashed with String.hashCode.
     */
    public static final int CAMERA_BUCKET_ID =
           (Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera")
            .toLowerCase().hashCode();
    private static final String TAG = AlbumHelper.class.getSimpleName();
    private static final int ONE_KILO_BYTE = 1024;
    public static final String IS_FAVORITE_COLUMN = "is_favorite";
    public static final String DATE_FAVORITED_COLUMN = "date_favorited";
    /**
     * Value compared against the is_favorite column; used as a query argument and also inlined
     * into the favorites selection.
     */
    public static final int isFavorite = 1;
    /**
     * Capacity 1 fits how it is used: every put goes through putToSparseArray, and each call site
     * clears the cache first, so at most one bucket's list is held at a time.
     */
    private SparseArray<ArrayList<Photo>> mBufferedResults
           = new SparseArray<ArrayList<Photo>>(1);
    /**
     * Filled only through addPanoramaPhotoToBuffer and read only by
     * containsInPanoramaPhotosBuffer; no method here removes entries.
     */
    private List<String> mPanoramaPhotosBuffer = new ArrayList<String>();
    /**
     * Zero-length array used purely as the monitor for every access to mBufferedResults.
     */
    private final byte[] mLock = new byte[0];

    /**
     * Queries one bucket, all buckets (-1) or favorites (0), marking each photo type 3 when
     * VrImageChecker says it is a panorama and type 1 otherwise; returns every row or only the
     * non-panoramas depending on isShowPanorama.
     */
    public ArrayList<Photo> getImagesByBucketId(int bucketId, boolean supportGif, boolean isShowPanorama) {
        long startTime = System.currentTimeMillis();
        LogUtil2.logDebugTag(TAG, "bucketId="+bucketId);
        ArrayList<Photo> takeList = new ArrayList<>();
        ArrayList<Photo> removePanoramaList = new ArrayList<>();
        ContentResolver contentResolver = XApplication.getContext().getContentResolver();
        Cursor cursor = null;
        String[] cols = null;
        String[] selectionArgs = null;
        // Base filter shared by all branches; with supportGif false it reads "_size >? and (_data
        // like '%.jpg' or _data like '%.jpeg' or _data like '%.png')", and the one placeholder
        // takes 1024.
        String selection = "_size >? and (" + buildImageTypeSelection(supportGif) + ")";
        String sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC, _id DESC";
        // No bucket condition here, so the single argument is the size threshold.
        if (bucketId == -1) {
            cols = new String[] {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED
            };
            selectionArgs = new String[] {
                    "" + ONE_KILO_BYTE};
        }else if(bucketId == 0){
            // Favorites add the date_favorited column so the loop below can read it; the
            // is_favorite condition is prepended, so the arguments must run "1" then "1024" to
            // match the placeholders in order.
            cols = new String[] {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    AlbumHelper.DATE_FAVORITED_COLUMN
            };
            selection = AlbumHelper.IS_FAVORITE_COLUMN + " =? and " + selection;
            selectionArgs = new String[] {
                    "" + AlbumHelper.isFavorite,
                    "" + ONE_KILO_BYTE
            };
            // Favorites are ordered by when they were favorited, with _id as a tie-breaker,
            // instead of by modification time.
            sortOrder = AlbumHelper.DATE_FAVORITED_COLUMN + " DESC, _id DESC";
        } else {
            cols = new String[] {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED
            };
            // A real bucket id is prepended as the first placeholder, so the arguments are the id
            // then the size, e.g. "123", "1024".
            selection = MediaStore.Images.Media.BUCKET_ID + " =? and " + selection;
            selectionArgs = new String[] {
                    bucketId+"",ONE_KILO_BYTE + ""};
        }
        LogUtil2.logInfoTag(TAG,selection);
        try {
            cursor = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols,
                    selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Photo photo = null;
                    long id = cursor.getLong(cursor.getColumnIndex(
                            MediaStore.Images.ImageColumns._ID));
                    String path = cursor.getString(cursor.getColumnIndex(
                            MediaStore.Images.ImageColumns.DATA));
                    long dateModified = 0;
                    LogUtil2.logDebugTag(TAG, "getImagesByBucket path="+path + "imageId=" + id);
                    // For favorites the value stored as the photo's date is the favorited time,
                    // not the file's modification time.
                    if(bucketId == 0){
                        dateModified = cursor.getLong(cursor.getColumnIndex(
                                AlbumHelper.DATE_FAVORITED_COLUMN));
                    }else{
                        dateModified = cursor.getLong(cursor.getColumnIndex(
                                MediaStore.Images.ImageColumns.DATE_MODIFIED));
                    }
                    photo = new Photo();
                    photo.setAttachmentId(id);
                    photo.setUrl(path);
                    photo.setDateTaken(dateModified);
                    // Non-panoramas are added to both lists, so removePanoramaList holds the same
                    // Photo objects as takeList, just without the type-3 entries.
                    if (VrImageChecker.isPanoramaImage(path)) {
                        photo.setType(3);
                    } else {
                        photo.setType(1);
                        removePanoramaList.add(photo);
                    }
                    takeList.add(photo);
                }
            }
        } catch(SQLiteDiskIOException e) {
            // The error stops the loop, but rows read before it stay in takeList, so a partial
            // list can be returned and cached.
            LogUtil2.logDebugTag(TAG,"SQLiteDiskIOException");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        long endTime = System.currentTimeMillis();
        LogUtil2.logDebugTag(TAG, "getImagesByBucketId use time: " + (endTime - startTime) + " ms");
        // An empty result leaves the previous cache untouched; a non-empty one replaces it with
        // the panorama-free list whatever isShowPanorama is.
        if (takeList.size() > 0) {
            clearBufferedImages();
            putToSparseArray(bucketId, removePanoramaList);
            LogUtil2.logDebugTag(TAG, "buffered the result!");
        }
        // When isShowPanorama is false the returned list is the same object just cached, so
        // changes the caller makes to it show up in getBufferedImages.
        return isShowPanorama ? takeList : removePanoramaList;
    }

    /**
     * Same query as getImagesByBucketId, but panorama status comes from the in-memory URL list
     * instead of checking each file, and the full list is always returned.
     */
    public ArrayList<Photo> getImagesByBucketIdIfAsyncTaskIsRunning(int bucketId,boolean supportGif,boolean isShowPanorama) {
        ArrayList<Photo> takeList = new ArrayList<>();
        ArrayList<Photo> removePanoramaList = new ArrayList<>();
        ContentResolver contentResolver = XApplication.getContext().getContentResolver();
        Cursor cursor = null;
        String[] cols = null;
        String[] selectionArgs = null;
        String selection = "_size >? and (" + buildImageTypeSelection(supportGif) + ")";
        String sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC, _id DESC";
        if (bucketId == -1) {
            cols = new String[] {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED
            };
            selectionArgs = new String[] {
                    "" + ONE_KILO_BYTE};
        }else if(bucketId == 0){
            cols = new String[] {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    AlbumHelper.DATE_FAVORITED_COLUMN
            };
            selection = AlbumHelper.IS_FAVORITE_COLUMN + " =? and " + selection;
            selectionArgs = new String[] {
                    "" + AlbumHelper.isFavorite,
                    "" + ONE_KILO_BYTE
            };
            sortOrder = AlbumHelper.DATE_FAVORITED_COLUMN + " DESC, _id DESC";
        } else {
            cols = new String[] {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED
            };
            selection = MediaStore.Images.Media.BUCKET_ID + " =? and " + selection;
            selectionArgs = new String[] {
                    bucketId+"",ONE_KILO_BYTE + ""};
        }
        try {
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols,
                    selection, selectionArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(
                            MediaStore.Images.ImageColumns._ID));
                    String path = cursor.getString(cursor.getColumnIndex(
                            MediaStore.Images.ImageColumns.DATA));
                    long dateModified = 0;
                    Photo photo = null;
                    if(bucketId == 0){
                        dateModified = cursor.getLong(cursor.getColumnIndex(
                                AlbumHelper.DATE_FAVORITED_COLUMN));
                    }else{
                        dateModified = cursor.getLong(cursor.getColumnIndex(
                                MediaStore.Images.ImageColumns.DATE_MODIFIED));
                    }
                    photo = new Photo();
                    photo.setAttachmentId(id);
                    photo.setUrl(path);
                    photo.setDateTaken(dateModified);
                    // With isShowPanorama false no photo becomes type 3, so every photo lands in
                    // removePanoramaList and both lists have the same contents.
                    if (isShowPanorama && containsInPanoramaPhotosBuffer(path)) {
                        photo.setType(3);
                    } else {
                        photo.setType(1);
                        removePanoramaList.add(photo);
                    }
                    takeList.add(photo);
                }
            }
        } catch(SQLiteDiskIOException e) {
            NeoLog.debug(TAG,"SQLiteDiskIOException");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (takeList.size() > 0) {
            clearBufferedImages();
            // Either branch caches a list without type-3 photos: removePanoramaList when panoramas
            // were marked, and takeList when none could be.
            if (isShowPanorama) {
                putToSparseArray(bucketId, removePanoramaList);
            } else {
                putToSparseArray(bucketId, takeList);
            }
        }
        // Unlike getImagesByBucketId, isShowPanorama does not choose the returned list; it only
        // controls whether buffered panoramas are marked type 3.
        return takeList;
    }
    
    public List<MediaBucket> getImagesBucketList() {
        // Defaults to counting gif files as well.
        return getImagesBucketList(true);
    }
    
    public List<MediaBucket> getImagesBucketList(boolean isGif) {
       LogUtil2.logInfoTag(TAG, "getImagesBucketList");
       long startTime = System.currentTimeMillis();
       List<MediaBucket> list
              = new ArrayList<MediaBucket>();
       ContentResolver cr = XApplication.getContext().getContentResolver();

       String[] projection6 = { Media._ID,Media.BUCKET_ID,Media.DATA,Media.BUCKET_DISPLAY_NAME };
       Cursor cur =null;
       // The extra ")" and the GROUP BY rely on the provider wrapping the selection in
       // parentheses, giving WHERE (0 = 0) GROUP BY (bucket_id), so one row comes back per bucket.
       String selection = "0 = 0";
       selection += ")";
       selection += " GROUP BY (" + ImageColumns.BUCKET_ID;
       try {
           // Buckets are ordered by display name; the _data of each grouped row becomes that
           // bucket's cover path.
           cur = cr.query(Media.EXTERNAL_CONTENT_URI, projection6, selection, null,
               ImageColumns.BUCKET_DISPLAY_NAME + " ASC");
           if (cur != null) {
              while (cur.moveToNext()) {
                  int bucketId = cur.getInt(cur.getColumnIndex(ImageColumns.BUCKET_ID));
                  String bucketName = cur.getString(cur.getColumnIndex(
                              ImageColumns.BUCKET_DISPLAY_NAME));
                  String bucketMediaPath = cur.getString(cur.getColumnIndex(Media.DATA));
                  LogUtil2.logDebugTag(TAG, "getImagesBucketList,bucketMediaPath=" + bucketMediaPath);
                  // One more query per bucket applies the size and extension filter, so buckets
                  // holding only small or unsupported files are left out of the list.
                  int bucketCount = getBucketCount(bucketId,isGif);
                  if (bucketCount > 0) {
                     MediaBucket bucket =
                            new MediaBucket(MediaBucket.TYPE.IMAGE);
                     bucket.setBucketName(bucketName);
                     bucket.setBucketMediaPath(bucketMediaPath);
                     bucket.setBucketId(bucketId);
                     bucket.setCount(bucketCount);
                     list.add(bucket);
                  }
              }
           }
       } catch(SQLiteDiskIOException e) {
           LogUtil2.logDebugTag(TAG,"SQLiteDiskIOException");
       } finally {
           if (cur != null) {
              cur.close();
           }
       }

        long endTime = System.currentTimeMillis();
        LogUtil2.logDebugTag(TAG, "buildImagesBucketList use time: " + (endTime - startTime) + " ms");
       return list;
    }

    /**
     * Builds one bucket for all favorites: favorite images are counted, and favorite videos are
     * added when isZtevideo is true; returns null when nothing is favorited.
     */
    public MediaBucket getStoreBucket(boolean isZtevideo) {
        int count = 0;
        Cursor cursor = null;
        MediaBucket storeBucket = null;
        String bucketMediaPath = "";
        try {
            // A null projection returns every column; the favorite condition is written into the
            // selection literally rather than passed as an argument.
            cursor = XApplication.getXContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    AlbumHelper.IS_FAVORITE_COLUMN + " = " + AlbumHelper.isFavorite,null, AlbumHelper.DATE_FAVORITED_COLUMN + " DESC, _id DESC");
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    bucketMediaPath = cursor.getString(cursor.getColumnIndex(
                            MediaStore.Images.ImageColumns.DATA));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                // Reset so that if the video query throws before assigning, the finally block
                // below does not close the image cursor a second time.
                cursor = null;
            }
        }
        if(isZtevideo){
            try {
                cursor = XApplication.getXContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                        AlbumHelper.IS_FAVORITE_COLUMN + " = " + AlbumHelper.isFavorite,null, AlbumHelper.DATE_FAVORITED_COLUMN + " DESC, _id DESC");
                if (cursor != null && cursor.getCount() > 0){
                    count += cursor.getCount();
                    // The video row supplies the cover only when no favorite image did, i.e. the
                    // path is still empty; the Images DATA constant names the same _data column.
                    if(TextUtils.isEmpty(bucketMediaPath.trim()) && cursor.moveToFirst()){
                        bucketMediaPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        LogUtil2.logErrorTag("store","----------->bucketMediaPath: " + bucketMediaPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // A count of 0 leaves storeBucket null, which is what the caller gets.
        if(count > 0){
            storeBucket = new MediaBucket(MediaBucket.TYPE.BOTH);
            storeBucket.setBucketMediaPath(bucketMediaPath);
            storeBucket.setCount(count);
        }
            return storeBucket;
    }

    /** A bucket's photos, panoramas too, as photos of the post being written ({@code feedId}). */
    public ArrayList<Photo> loadImages(int bucketId, boolean supportGif, String feedId) {
        // Passes true, so panoramas stay in the list; the Photo objects non-panoramas share with
        // the cached list also get the feedId.
        ArrayList<Photo> photos = getImagesByBucketId(bucketId, supportGif, true);
        for (Photo photo : photos) {
            photo.setFeedId(feedId);
        }
        return photos;
    }

    public ArrayList<Photo> getBufferedImages(int bucketId) {
        LogUtil2.logDebugTag(TAG, "getBufferedImages,bucketId="+bucketId);
        // SparseArray.get returns null when the id has no cached list, so callers get null rather
        // than an empty list.
        return getFromSparseArray(bucketId);
    }

    public void clearBufferedImages() {
        LogUtil2.logDebugTag(TAG, "clearBufferedImages");
        clearSparseArray();
    }

    /**
     * @return: 支持的图片格式，isGif为true时包含gif
     */
    private String[] getSupportMediaType(boolean isGif) {
        // The array order is also the order of the OR terms in buildImageTypeSelection.
        return isGif ? new String[] {
                ".jpg", ".jpeg",".gif",".png"} : new String[] {".jpg", ".jpeg", ".png"};
    }
    
    private String[] getSupportVideoType(){
        return new String[] {".mp4", ".3gp"};
    }

    /**
     * Counts images in one bucket with the same size and extension filter as the listing queries;
     * a disk I/O error yields 0.
     */
    private int getBucketCount(int bucketId,boolean isGif) {
       int count = 0;
       ContentResolver cr = XApplication.getContext().getContentResolver();
       Cursor cur = null;
       // Values are inlined rather than bound, e.g. bucket 123 with gif gives "bucket_id=123 and
       // _size>1024 and (_data like '%.jpg' or _data like '%.jpeg' or _data like '%.gif' or _data
       // like '%.png')".
       String selection = "bucket_id=" + bucketId
               + " and " + MediaStore.Images.Media.SIZE + ">" + ONE_KILO_BYTE;
       selection += " and (" + buildImageTypeSelection(isGif) + ")";
       LogUtil2.logInfoTag(TAG,selection);
       try {
            cur = cr.query(Media.EXTERNAL_CONTENT_URI, null, selection, null,
                    null);
            if (cur != null) {
               // Only the row count is used, so the null projection costs nothing extra in the
               // result.
               count = cur.getCount();
            }
       }  catch(SQLiteDiskIOException e) {
           LogUtil2.logDebugTag(TAG,"SQLiteDiskIOException");
           return 0;
       } finally {
           if (cur != null) {
               cur.close();
           }
       }
       return count;
    }

    /** 是否是支持的格式不包含GIF*/
    public boolean isSuppotedImageNoGif(String url) {
         // Matches the lowercased suffix, so "IMG.JPG" is accepted and "a.gif" is not; an empty or
         // null url gives false.
         boolean isSuppoted = false;
         String[] type = getSupportMediaType(false);
         if(!TextUtils.isEmpty(url)){
            for(String t : type) {
                if(url.toLowerCase().endsWith(t)) {
                    isSuppoted = true;
                    break;
                }
            }
         }else{
             isSuppoted = false;
         }
         return isSuppoted;
    }
    
    /** gif检测*/
    public boolean isSupportedGif(String url) {
         // Same suffix test with the single ".gif" entry; "anim.GIF" passes, a null or empty url
         // gives false.
         boolean isSuppoted = false;
         String[] type =new String[] {".gif"};
         if(!TextUtils.isEmpty(url)){
            for(String t : type) {
                if(url.toLowerCase().endsWith(t)) {
                    isSuppoted = true;
                    break;
                }
            }
         }else{
             isSuppoted = false;
         }
         return isSuppoted;
    }
    
    /** 是否支持的格式包含GIF */
    public boolean isSuppotedImage(String url) {
         // Same suffix test over jpg, jpeg, gif and png.
         boolean isSuppoted = false;
         String[] type = getSupportMediaType(true);
         if(!TextUtils.isEmpty(url)){
            for(String t : type) {
                if(url.toLowerCase().endsWith(t)) {
                    isSuppoted = true;
                    break;
                }
            }
         }else{
             isSuppoted = false;
         }
         return isSuppoted;
    }
    
    public boolean isSuppotedVideo(String url){
        // Same suffix test against .mp4 and .3gp, e.g. "clip.MP4" returns true.
        boolean isSuppoted = false;
        String[] type = getSupportVideoType();
        if(!TextUtils.isEmpty(url)){
            for(String t : type){
                if(url.toLowerCase().endsWith(t)){
                    isSuppoted = true;
                    break;
                }
            }
        }else{
            isSuppoted = false;
        }
        return isSuppoted;
    }
    
    /**
     * Stores the list reference itself, so later changes to that list by any holder show up in the
     * cache.
     */
    private void putToSparseArray(int bucketId, ArrayList<Photo> imageList) {
        synchronized (mLock) {
            mBufferedResults.put(bucketId, imageList);
        }
    }

    /**
     * Reads under the same lock as put and clear, so a lookup never runs during a write from
     * another thread.
     */
    public ArrayList<Photo> getFromSparseArray(int bukcketId) {
        synchronized (mLock) {
            return mBufferedResults.get(bukcketId);
        }
    }

    public void clearSparseArray() {
        synchronized (mLock) {
            if (mBufferedResults != null) {
                mBufferedResults.clear();
            }
        }
    }
    // 按文件后缀拼接 _data like 的查询条件
    private String buildImageTypeSelection(boolean isGif) {
        StringBuffer imageType = new StringBuffer();
        String[] type = getSupportMediaType(isGif);
        // Terms are joined with " or " except after the last one; SQLite's LIKE ignores ASCII
        // case, so "%.jpg" also matches ".JPG" paths.
        for (int i = 0;i < type.length;i++) {
            imageType.append("_data like '%" + type[i] + "'");
            if (i<type.length-1) {
                imageType.append(" or ");
            }
        }
        return imageType.toString();
    }
    
    public void addPanoramaPhotoToBuffer(String url) {
        // Duplicates are kept, since List.add does not check for an existing entry.
        mPanoramaPhotosBuffer.add(url);
    }
    
    public boolean containsInPanoramaPhotosBuffer(String url) {
        // Exact string match against the file path, scanning the whole list on each call.
        return mPanoramaPhotosBuffer.contains(url);
    }
    
}
