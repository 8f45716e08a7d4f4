/*
 * Factory methods that build DisplayOptions presets through DisplayOptions.Builder for the loaders
 * in this package. Each preset picks a bitmap config, the circle flag, optional resource ids for
 * the loading, fail and empty images, and sometimes a size, disk cache strategy or fade. Factories
 * that take a config replace null with RGB_565, except iconOptions, which uses ARGB_8888; only
 * ARGB_8888 makes GlideImageLoader request a full-colour decode. imageFileOptions is the only one
 * that reads the file system.
 */
package cn.dradaria.neoshare.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.dradaria.neoshare.R;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

@Instrumented
 public class ImageOptions {

    /**
     * Sets no disk cache strategy of its own; loading and fail images are the default avatar, the
     * empty image default_pic.
     */
    public static DisplayOptions noCacheOptions() {
        return new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.RGB_565).setCircle(false)
                .setLoadingImage(R.drawable.icon_default_avator)
                .setFailImage(R.drawable.icon_default_avator)
                .setEmptyImage(R.drawable.default_pic)
                .build();
    }

    /**
     * Width and height are set as given, even zero; GlideImageLoader overrides the size only when
     * both are positive.
     */
    public static DisplayOptions sizedOptions(int width, int height, Bitmap.Config config) {
           if (config ==   null){
                   config = Bitmap.Config.RGB_565;
        }
        return new DisplayOptions.Builder().setBitmapConfig(config).setCircle(false)
                .setLoadingImage(R.drawable.default_pic)
                .setFailImage(R.drawable.default_pic)
                .setEmptyImage(R.drawable.default_pic)
                .setHeight(height).setWidth(width)
                .build();
    }

    /**
     * Builds the same options as sizedOptions(width, height, config).
     */
    public static DisplayOptions sizedOptions2(int width, int height, Bitmap.Config config) {
         if (config ==   null){
             config = Bitmap.Config.RGB_565;
        }
        return new DisplayOptions.Builder().setBitmapConfig(config).setCircle(false)
                .setLoadingImage(R.drawable.default_pic)
                .setFailImage(R.drawable.default_pic)
                .setEmptyImage(R.drawable.default_pic)
                .setHeight(height).setWidth(width)
                .build();
    }

    /**
     * GlideImageLoader uses this preset whenever a display call receives null options.
     */
    public static DisplayOptions defaultOptions() {
        return new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.RGB_565).setCircle(false)
                .setLoadingImage(R.drawable.default_pic)
                .setFailImage(R.drawable.default_pic)
                .setEmptyImage(R.drawable.default_pic)
                .build();
    }
    /**
     * The only preset here with a disk strategy: RESULT keeps only the final transformed image on
     * disk, replacing the ALL that loadInto uses otherwise.
     */
    public static DisplayOptions diskCacheOptions() {
        return new DisplayOptions.Builder().setDiskCacheStrategy(DiskCacheStrategy.RESULT).setBitmapConfig(Bitmap.Config.RGB_565).setCircle(false)
                .setLoadingImage(R.drawable.default_pic)
                .setFailImage(R.drawable.default_pic)
                .setEmptyImage(R.drawable.default_pic)
                .build();
    }

    /**
     * Unlike the three-argument version, the size is set only when both sides are positive, so
     * sizedOptions(0, 100) yields an unsized preset.
     */
    public static DisplayOptions sizedOptions(int width, int height) {
        DisplayOptions.Builder options = new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.RGB_565)
                .setCircle(false)
                .setLoadingImage(R.drawable.default_pic)
                .setFailImage(R.drawable.default_pic)
                .setEmptyImage(R.drawable.default_pic);
        if (width > 0 && height > 0) {
            options.setWidth(width).setHeight(height);
        }
        return options.build();
    }



    /**
     * profile_cover fills the loading, fail and empty slots.
     */
    public static DisplayOptions coverOptions() {
        return new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.RGB_565).setCircle(false)
                .setLoadingImage(R.drawable.profile_cover)
                .setFailImage(R.drawable.profile_cover)
                .setEmptyImage(R.drawable.profile_cover)
                .build();
    }

    /**
     * Same chain as defaultOptions().
     */
    public static DisplayOptions defaultOptions2() {
        return new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.RGB_565).setCircle(false)
                .setLoadingImage(R.drawable.default_pic)
                .setFailImage(R.drawable.default_pic)
                .setEmptyImage(R.drawable.default_pic)
                .build();
    }

    /**
     * The only factory that sets circle to true, which makes GlideImageLoader wrap loaded bitmaps
     * in its CircleDrawable.
     */
    public static DisplayOptions avatarOptions() {
        return new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.RGB_565).setCircle(true)
                .setLoadingImage(R.drawable.icon_default_avator)
                .setFailImage(R.drawable.icon_default_avator)
                .setEmptyImage(R.drawable.icon_default_avator)
                .build();
    }

    /**
     * ARGB_8888 makes GlideImageLoader request PREFER_ARGB_8888; colorRes serves as both loading
     * and fail image, with white as the empty image.
     */
    public static DisplayOptions colorOptions(int colorRes, int width, int height) {
        return new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.ARGB_8888).setCircle(false)
                .setLoadingImage(colorRes)
                .setFailImage(colorRes)
                .setWidth(width)
                .setHeight(height)
                .setEmptyImage(R.color.white)
                .build();
    }

    /**
     * Sets only the config and the circle flag, with no images and no size.
     */
    public static DisplayOptions plainOptions(Bitmap.Config config) {
        if (config ==   null){
            config = Bitmap.Config.RGB_565;
        }
        return new DisplayOptions.Builder().setBitmapConfig(config).setCircle(false)
                .build();
    }

    /**
     * default_loadfail_pic shows while loading and on failure, white when empty; failBlackOptions
     * differs only in its black empty colour.
     */
    public static DisplayOptions failOptions() {
        return new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.RGB_565).setCircle(false)
                .setLoadingImage(R.drawable.default_loadfail_pic)
                .setFailImage(R.drawable.default_loadfail_pic)
                .setEmptyImage(R.color.white)
                .build();
    }
    public static DisplayOptions failBlackOptions() {
        return new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.RGB_565).setCircle(false)
                .setLoadingImage(R.drawable.default_loadfail_pic)
                .setFailImage(R.drawable.default_loadfail_pic)
                .setEmptyImage(R.color.black)
                .build();
    }

    /**
     * Sizes the placeholder for a local photo from the photo's own dimensions, falling back to a
     * square of the comment_remark_photo_width dimension.
     */
    public static DisplayOptions imageFileOptions(Context context, String path) {
        boolean isFileExist = false;
        // Any exception from the existence check, such as from a null path, is swallowed and the
        // file counts as missing.
        try {
            isFileExist = new File(path).exists();
        } catch (Exception e) {
        }
        int placeHolderWidth = context.getResources().getDimensionPixelSize(
                R.dimen.comment_remark_photo_width);
        // A missing file keeps this square, e.g. 300x300 for a 300 px dimension.
        int placeHolderHeight = placeHolderWidth;
        if (isFileExist) {
            // Scale the local image down to the remark photo width, keeping its aspect ratio.
            int max = placeHolderWidth;
            BitmapFactory.Options option = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            option.inJustDecodeBounds = true;
            BitmapFactoryInstrumentation.decodeFile(path, option);
            placeHolderWidth = option.outWidth;
            placeHolderHeight = option.outHeight;
            // Only the width is capped: with max 300, a 1200x900 image gives scale 4.0 and
            // 300x225, while 200x2000 stays unchanged.
            if (placeHolderWidth > max) {
                float scale = ((float) placeHolderWidth) / max;
                placeHolderWidth = max;
                placeHolderHeight = (int) (placeHolderHeight / scale);
            }
        }
        DisplayOptions.Builder builder = new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.RGB_565)
                .setCircle(false)
                .setLoadingImage(R.drawable.default_pic)
                .setFailImage(R.drawable.default_pic)
                .setEmptyImage(R.drawable.default_pic);
        // A failed bounds decode can leave non-positive sizes, and then no size is set.
        if (placeHolderWidth > 0 && placeHolderHeight > 0) {
            builder.setHeight(placeHolderHeight).setWidth(placeHolderWidth);
        }
        return builder.build();
    }

    /**
     * The 500 ms fade makes GlideImageLoader use its fadeIn animator rather than the platform
     * fade_in resource; no images are set.
     */
    public static DisplayOptions fadeOptions(Bitmap.Config config) {
        if (config ==   null){
            config = Bitmap.Config.RGB_565;
        }
        return new DisplayOptions.Builder().setBitmapConfig(config).setCircle(false)
                .setFadeIn(true, 500)
                .build();
    }

    /**
     * Same images as defaultOptions but with the caller's config.
     */
    public static DisplayOptions configOptions(Bitmap.Config config) {
        if (config ==   null){
            config = Bitmap.Config.RGB_565;
        }
        return new DisplayOptions.Builder().setBitmapConfig(config).setCircle(false)
                .setLoadingImage(R.drawable.default_pic)
                .setFailImage(R.drawable.default_pic)
                .setEmptyImage(R.drawable.default_pic)
                .build();
    }

    /**
     * A null config becomes ARGB_8888 here, unlike the other factories; ic_add_img fills all three
     * image slots.
     */
    public static DisplayOptions iconOptions(Bitmap.Config config) {
         if (config ==   null){
            config = Bitmap.Config.ARGB_8888;
        }
        return new DisplayOptions.Builder().setBitmapConfig(config)
                .setLoadingImage(R.drawable.ic_add_img)
                .setFailImage(R.drawable.ic_add_img)
                .setEmptyImage(R.drawable.ic_add_img)
                .setCircle(false)
                .build();
    }

    /**
     * No images and an unconditional size; preloadInto uses sizedOptions2(0, 0) for null options,
     * and the zero size sends it to an unsized preload.
     */
    public static DisplayOptions sizedOptions2(int width, int height) {
        return new DisplayOptions.Builder().setBitmapConfig(Bitmap.Config.RGB_565)
                .setCircle(false)
                .setWidth(width)
                .setHeight(height)
                .build();
    }

    /**
     * Same settings as sizedOptions(width, height, config).
     */
    public static DisplayOptions sizedOptions3(int width, int height, Bitmap.Config config) {
        if (config ==   null){
            config = Bitmap.Config.RGB_565;
        }
        return new DisplayOptions.Builder().setBitmapConfig(config).setCircle(false)
                .setWidth(width)
                .setHeight(height)
                .setLoadingImage(R.drawable.default_pic)
                .setFailImage(R.drawable.default_pic)
                .setEmptyImage(R.drawable.default_pic)
                .build();
    }
}
