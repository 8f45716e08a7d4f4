/*
 * Immutable set of per-request display settings for the image loader, filled in only through the
 * nested Builder. The Builder starts from defaults: -1 for "none" on resource ids, width, height
 * and radius, and RGB_565 for the bitmap config. Its setters chain by returning the builder, and
 * build() copies the current values into a new DisplayOptions. Callers read the result back
 * through getters only; there are no setters on the built object.
 */
package cn.dradaria.neoshare.utils.imageloader;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;

public final class DisplayOptions {
    private int errorId;
    private int width;
    private int height;
    private int fallbackId;
    private int placeholderId;
    private Bitmap.Config bitmapConfig;
    private boolean centerCrop;
    private Transformation<Bitmap> transformation;
    private boolean rounded;
    private int radius;
    private DiskCacheStrategy diskCacheStrategy;
    private boolean circle;
    private boolean fadeIn;
    private int fadeDuration;

    /**
     * Reads every field from the builder. The earlier assignments to rounded and radius are always
     * replaced by the builder's values, so the builder's defaults are the ones that take effect.
     */
    private DisplayOptions(Builder builder) {
        rounded = false;
        radius = -1;
        errorId = builder.errorId;
        width = builder.width;
        height = builder.height;
        fallbackId = builder.fallbackId;
        placeholderId = builder.placeholderId;
        bitmapConfig = builder.bitmapConfig;
        centerCrop = builder.centerCrop;
        rounded = builder.rounded;
        radius = builder.radius;
        transformation = builder.transformation;
        diskCacheStrategy = builder.diskCacheStrategy;
        circle = builder.circle;
        fadeIn = builder.fadeIn;
        fadeDuration = builder.fadeDuration;
    }

    /**
     * Returns the same field as getErrorImage(), so both report the value given to setErrorId or
     * setFailImage.
     */
    public int getErrorId() {
        return errorId;
    }

    /**
     * Returns -1 when setHeight was never called.
     */
    public int getHeight() {
        return height;
    }

    /** The picture shown while loading; -1 for none. */
    public int getPlaceholder() {
        return placeholderId;
    }

    /** The picture shown when loading fails; -1 for none. */
    public int getErrorImage() {
        return errorId;
    }

    public boolean isCircle() {
        return circle;
    }

    public boolean isFadeIn() {
        return fadeIn;
    }

    public int getFadeDuration() {
        return fadeDuration;
    }

    /**
     * Returns -1 when setWidth was never called.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Holds whatever setFallbackId or setEmptyImage stored last, or -1 if neither was called.
     */
    public int getFallbackId() {
        return fallbackId;
    }

    /**
     * Returns the same value as getPlaceholder(), set through setPlaceholderId or setLoadingImage.
     */
    public int getPlaceholderId() {
        return placeholderId;
    }

    /**
     * Never null, because the builder starts at RGB_565 and ignores null configs.
     */
    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    public boolean isCenterCrop() {
        return centerCrop;
    }

    public boolean isRounded() {
        return rounded;
    }

    /**
     * Returns -1 unless setRounded supplied a radius; it is stored even when the rounded flag is
     * false.
     */
    public int getRadius() {
        return radius;
    }

    public Transformation<Bitmap> getTransformation() {
        return transformation;
    }

    /**
     * Returns null when setDiskCacheStrategy was never called, since the builder gives this field
     * no default.
     */
    public DiskCacheStrategy getDiskCacheStrategy() {
        return diskCacheStrategy;
    }

    /**
     * Mutable staging object; calling build() again after further setter calls yields a separate
     * DisplayOptions, and options built earlier keep their primitive values.
     */
    public static class Builder {
        private int errorId;
        private int fallbackId;
        private int placeholderId;
        private Bitmap.Config bitmapConfig;
        private boolean centerCrop;
        private boolean rounded;
        private int radius;
        private int width;
        private int height;
        private Transformation<Bitmap> transformation;
        private DiskCacheStrategy diskCacheStrategy;
        private boolean circle;
        private boolean fadeIn;
        private int fadeDuration;

        /**
         * Fields not set here take Java defaults: circle and fadeIn are false, fadeDuration is 0,
         * and transformation and diskCacheStrategy are null. RGB_565 uses 2 bytes per pixel,
         * against 4 for ARGB_8888.
         */
        public Builder() {
            errorId = -1;
            fallbackId = -1;
            placeholderId = -1;
            width = -1;
            height = -1;
            bitmapConfig = Bitmap.Config.RGB_565;
            centerCrop = false;
            rounded = false;
            radius = -1;
        }

        public Builder setErrorId(int errId) {
            errorId = errId;
            return this;
        }

        /**
         * The parameter keeps the name errId, but the value is stored as the width; -1 means
         * unset.
         */
        public Builder setWidth(int errId) {
            width = errId;
            return this;
        }

        public Builder setHeight(int errId) {
            height = errId;
            return this;
        }

        public Builder setFallbackId(int errId) {
            fallbackId = errId;
            return this;
        }

        public Builder setPlaceholderId(int errId) {
            placeholderId = errId;
            return this;
        }

        /**
         * A null argument is ignored, so the previous config, RGB_565 by default, stays in place.
         */
        public Builder setBitmapConfig(Bitmap.Config config) {
            if (config != null) {
                bitmapConfig = config;
            }

            return this;
        }

        public Builder setCenterCrop(boolean crop) {
            centerCrop = crop;
            return this;
        }

        /**
         * The flag and the radius are always set together, so turning rounding off still
         * overwrites the radius with the value passed.
         */
        public Builder setRounded(boolean rounded, int radius) {
            this.rounded = rounded;
            this.radius = radius;
            return this;
        }

        /** The picture is shown cut to a circle, e.g. an avatar. */
        public Builder setCircle(boolean circle) {
            this.circle = circle;
            return this;
        }

        /**
         * Alias of setPlaceholderId: both write the same field, so whichever is called last wins.
         */
        public Builder setLoadingImage(int resId) {
            return setPlaceholderId(resId);
        }

        /**
         * Alias of setErrorId, writing the same field.
         */
        public Builder setFailImage(int resId) {
            return setErrorId(resId);
        }

        /** The picture shown for an empty address. */
        public Builder setEmptyImage(int resId) {
            return setFallbackId(resId);
        }

        /** The picture fades in over the given milliseconds once loaded. */
        public Builder setFadeIn(boolean fadeIn, int duration) {
            this.fadeIn = fadeIn;
            this.fadeDuration = duration;
            return this;
        }

        public Builder setDiskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
            this.diskCacheStrategy = diskCacheStrategy;
            return this;
        }

        /**
         * Snapshots the builder's current values; later setter calls on this builder do not change
         * the returned object's int and boolean fields.
         */
        public DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }
}
