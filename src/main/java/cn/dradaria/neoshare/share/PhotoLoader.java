package cn.dradaria.neoshare.share;

import android.content.Context;
import android.widget.ImageView;

import cn.dradaria.neoshare.utils.ImageLoaderHolder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Shows a picked photo (a file on the device) as a thumbnail of the asked size, with a default
 * image while it loads or when the file can't be read; the app's image loader decodes and caches it.
 */
public class PhotoLoader {

    private static PhotoLoader instance;

    private PhotoLoader() {
    }

    public static synchronized PhotoLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoLoader();
        }
        return instance;
    }

    /** The file at the path in the view, decoded no larger than width by height. */
    public void load(ImageView view, String path, int defaultRes, int width, int height) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(defaultRes)
                .showImageForEmptyUri(defaultRes).showImageOnFail(defaultRes).cacheInMemory(true).build();
        ImageLoaderHolder.getImageLoader().displayImage("file://" + path, new ImageViewAware(view), options,
                new ImageSize(width, height), null, null);
    }
}
