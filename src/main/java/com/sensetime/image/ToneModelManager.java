/*
 * A process-wide holder for native tone model handles and a bitmap cache. prepareModels copies the
 * "tone" asset folder into the app's files directory. loadModels must run after it, because it
 * opens one handle per asset file name from that copied folder. Handles are kept in listing order,
 * so getHandle(index) matches the same position in the asset list. releaseModels frees every
 * handle and allows a later reload. Bitmaps sit in an LRU cache bounded by byte count, and that
 * cache is emptied whenever updateIndex is called.
 */
package com.sensetime.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ToneModelManager {

    private static ToneModelManager instance = null;

    private ArrayList<Long> handles = null;
    private LruCache<String, Bitmap> bitmapCache = null;

    private int selectedIndex = 0;

    /**
     * The instance is created on the first call, and later calls return the same object.
     */
    public static ToneModelManager getInstance() {

        if (instance == null) {
            instance = new ToneModelManager();
        }
        return instance;
    }

    public void prepareModels(Context context) {
        //copy models from assets to filesDir
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            AssetCopyUtil.copyAssetDir(context, "tone", filesDir.getAbsolutePath() + File.separator + "tone");
        }
    }

    public void loadModels(Context context) {
        // This body runs only while no list exists, so repeated calls do nothing until
        // releaseModels sets the list back to null. If the directory is missing, an empty list is
        // left in place, and later calls still do nothing.
        if (handles == null) {
            handles = new ArrayList<>();
            String pictureDir = context.getFilesDir().getAbsolutePath() + File.separator + "tone";

            if (!FileUtil.isDirectoryExist(pictureDir)) {
                Log.e("CvImageDLTone", "Please ensure model directory is exist ");
                return;
            }
            String[] fileNames = null;
            try {

                fileNames = context.getAssets().list("tone");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Handle i belongs to the i-th name in the asset listing, opened from the copy of that
            // file on disk.
            for (String fileName : fileNames) {
                long packageHandle = NativeLibrary.initHandle(pictureDir + File.separator + fileName);
                handles.add(packageHandle);
            }
        }
    }

    public void releaseModels() {
        if (handles != null && handles.size() != 0) {
            for (long handle : handles) {
                NativeLibrary.releaseHandle(handle);
            }
            handles.clear();
            // Resetting the list to null lets loadModels build it again.
            handles = null;
        }
    }

    /**
     * Throws if loadModels has not created the list or if the index is out of range.
     */
    public long getHandle(int index) {
        return handles.get(index);
    }


    public Bitmap getCachedBitmap(String key) {
        if (bitmapCache != null) {
            Bitmap bitmap = bitmapCache.get(key);
            // A recycled bitmap counts as a miss but stays in the cache.
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        return null;
    }

    public void cacheBitmap(String key, Bitmap bitmap) {
        if (bitmapCache == null) {
            // The cache is created on the first put with a budget of 20 * 1024 * 1024 = 20,971,520
            // bytes, and sizeOf charges each bitmap its byte count. For example, a 1920x1080
            // ARGB_8888 bitmap takes 8,294,400 bytes, so only two fit before eviction.
            bitmapCache = new LruCache<String, Bitmap>(20 * 1024 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
        bitmapCache.put(key, bitmap);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void updateIndex(int index) {
        // The cache below is cleared on every call, even when the index is unchanged;
        // setSelectedIndex changes the index without clearing it.
        if (index != selectedIndex) {
            selectedIndex = index;
        }

        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }

    public void clearCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }
}
