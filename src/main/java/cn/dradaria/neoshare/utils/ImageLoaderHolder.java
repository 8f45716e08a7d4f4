package cn.dradaria.neoshare.utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import cn.dradaria.neoshare.XApplication;

/**
 * The app's one Universal Image Loader, set up with the app's context on first use.
 */
public class ImageLoaderHolder {

    public static ImageLoader getImageLoader() {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            synchronized (ImageLoaderHolder.class) {
                if (!loader.isInited()) {
                    loader.init(new ImageLoaderConfiguration.Builder(XApplication.getContext())
                            .threadPoolSize(3).denyCacheImageMultipleSizesInMemory().build());
                }
            }
        }
        return loader;
    }

    public static ImageLoader getInstance() {
        return getImageLoader();
    }

    public static ImageLoader getLoader() {
        return getImageLoader();
    }

    public static ImageLoader get() {
        return getImageLoader();
    }
}
