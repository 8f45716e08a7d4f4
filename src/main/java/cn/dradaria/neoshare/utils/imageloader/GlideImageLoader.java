/*
 * Loads images with Glide into ImageViews and reports progress through an optional LoadCallback.
 * displayUrl and displayResource feed loadInto, which decodes to a Bitmap, applies the
 * DisplayOptions (cache strategy, decode format, size, placeholder, error image, transformation,
 * fade) and installs a BitmapImageViewTarget that can swap in a CircleDrawable for round images.
 * displayBitmap follows the same path with the memory cache skipped, and displayGif keeps Glide's
 * drawable type so animation survives. Failed loads with a URL are passed to
 * ImageLoader.INSTANCE.changeCdnUrl. preload warms the caches through a RequestListener without a
 * view, and loadBitmapSync blocks on a download and then decodes the file.
 */
package cn.dradaria.neoshare.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.animation.ViewPropertyAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import junit.framework.Assert;

/**
 * Image fetcher backed by Glide.
 */
@Instrumented
final class GlideImageLoader implements ImageFetcher {

    /**
     * Single shared instance; the class keeps no fields, so all requests can go through this one
     * object.
     */
    public static final GlideImageLoader INSTANCE = new GlideImageLoader();

    @Override
    public void displayUrl(Context context, ImageView imageView, String imageUrl, DisplayOptions options, LoadCallback callback) {
        // The rewritten URL is both loaded and handed to loadInto, so a failure reports exactly
        // the string that was requested.
        String actualUrl = ImageLoader.INSTANCE.getActualUrl(imageUrl);
        loadInto(actualUrl, imageView, options, callback, Glide.with(context).load(actualUrl));
    }

    @Override
    public void displayResource(Context context, ImageView imageView, int resource, DisplayOptions options, LoadCallback callback) {
        // The id is boxed to Integer so Glide loads it as a resource; the null URL means a failure
        // here never reaches changeCdnUrl.
        loadInto(null, imageView, options, callback, Glide.with(context).load(Integer.valueOf(resource)));
    }

    @Override
    public void displayGif(Context context, ImageView imageView, String gifPath, DisplayOptions options, LoadCallback callback) {
        // The GIF path goes to Glide as given, without passing through getActualUrl.
        loadGifInto(gifPath, imageView, options, callback, Glide.with(context).load(gifPath));
    }

    private void loadInto(final String imageUrl, ImageView imageView, DisplayOptions options, final LoadCallback callback, DrawableTypeRequest request) {
        // Null options fall back to defaultOptions(), so every later getter call has an object to
        // read.
        if (options ==   null) {
            options = ImageOptions.defaultOptions();
        }
        // Copied into finals so the anonymous target below can still read them when Glide calls
        // back later.
        final int placeholder = options.getPlaceholder();
        final int error = options.getErrorImage();
        final boolean useCircle = options.isCircle();

        // asBitmap makes Glide deliver a single decoded Bitmap, which setResource needs to build a
        // CircleDrawable.
        BitmapTypeRequest<String> tyeRequest = request.asBitmap();
        BitmapRequestBuilder<String, Bitmap> bitmapRequest;
        // A strategy from the options wins; otherwise ALL caches both the source and the
        // transformed result on disk.
        if (options.getDiskCacheStrategy() !=   null) {
            bitmapRequest = tyeRequest.diskCacheStrategy(options.getDiskCacheStrategy());
        } else {
            bitmapRequest = tyeRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
        }

        // Only ARGB_8888 asks for a full-colour decode; any other config leaves Glide's default
        // format in place.
        if (Bitmap.Config.ARGB_8888 == options.getBitmapConfig()) {
            bitmapRequest.format(DecodeFormat.PREFER_ARGB_8888);
        }

        // An optional transformation from the options is applied to the decoded bitmap before it
        // reaches the target.
        if (options.getTransformation() !=   null) {
            NeoLog.error("GlideImageFetcher", "Transformation is null.");
            bitmapRequest.transform(options.getTransformation());
        }
        
        // Glide calls onLoadStarted first, then either onResourceReady or onLoadFailed on this
        // target.
        BitmapImageViewTarget target = new BitmapImageViewTarget(imageView) {

            // Reached from the parent onResourceReady to put the bitmap on the view; round images
            // get a CircleDrawable instead of the plain bitmap.
            @Override
            protected void setResource(Bitmap resource) {
                NeoLog.debug("GlideImageFetcher", "bitmap:" + resource);
                if (useCircle) {
                    NeoLog.info("GlideImageFetcher", "setResource:" + resource.getWidth() + ";" + resource.getHeight());
                    ImageView view = getView();
                    view.setImageDrawable(new CircleDrawable(resource));
                } else {
                    super.setResource(resource);
                }
            }

            // The parent sets the placeholder drawable on the view, so skipping it when no
            // placeholder id is set leaves the view's current image in place; the callback's
            // onStart2 runs on every start.
            @Override
            public void onLoadStarted(Drawable drawable) {
                NeoLog.debug("GlideImageFetcher", "start");
                if (useCircle) {
                    NeoLog.info("GlideImageFetcher", "onLoadStarted:" + placeholder);
                }
                if (placeholder > 0) {
                    super.onLoadStarted(drawable);
                }
                if (callback !=   null) {
                    callback.onStart2();
                }

            }

            // The error drawable is shown only when an error id is set; the callback is told
            // either way, then a non-empty URL goes to changeCdnUrl, which a null URL from
            // displayResource skips.
            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                NeoLog.debug("GlideImageFetcher", "Exception:" + e);
                if (useCircle) {
                    NeoLog.info("GlideImageFetcher", "onLoadFailed:" + error);
                }
                if (error > 0) {
                    super.onLoadFailed(e, errorDrawable);
                }
                if (callback !=   null) {
                    callback.onFailure(e);
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    ImageLoader.INSTANCE.changeCdnUrl(imageUrl);
                }

            }

            // super runs first, so the view, through setResource and any fade, is updated before
            // the callback receives the bitmap.
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                NeoLog.debug("GlideImageFetcher", "bitmap:" + resource);
                if (useCircle) {
                    NeoLog.info("GlideImageFetcher", "onResourceReady");
                }
                super.onResourceReady(resource, glideAnimation);
                if (callback !=   null) {
                    callback.onResourceReady(resource);
                }

            }

        };
        // The size is overridden only when both sides are positive; for example 200x0 leaves Glide
        // to size the image from the view.
        if (options.getHeight() > 0 && options.getWidth() > 0) {
            bitmapRequest.override(options.getWidth(), options.getHeight());
        }

        if (options.getErrorImage() > 0) {
            bitmapRequest.error(options.getErrorImage());
        }

        if (options.getPlaceholder() > 0) {
            bitmapRequest.placeholder(options.getPlaceholder());
        }

        // A positive duration uses the fadeIn animator, e.g. 300 ms from alpha 0 to 1; otherwise
        // the platform fade_in animation resource is used.
        if (options.isFadeIn()) {
            if (options.getFadeDuration() > 0) {
                bitmapRequest.animate(fadeIn(options.getFadeDuration()));
            } else {
                bitmapRequest.animate(android.R.anim.fade_in);
            }
        }

        // into starts the request, so every builder setting above must be applied before this
        // call.
        bitmapRequest.into(target);

    }

    /**
     * Same flow as loadInto but with the memory cache skipped, Glide's default disk strategy and
     * no transformation.
     */
    @Override
    public void displayBitmap(Context context, ImageView imageView, String imageUrl, DisplayOptions options, final LoadCallback callback) {
        final String actualUrl = ImageLoader.INSTANCE.getActualUrl(imageUrl);
        DrawableTypeRequest<String> request = Glide.with(context).load(actualUrl);

        if (options ==   null) {
            options = ImageOptions.defaultOptions();
        }
        final int placeholder = options.getPlaceholder();
        final int error = options.getErrorImage();
        final boolean useCircle = options.isCircle();
        // skipMemoryCache(true) means this bitmap is neither read from nor stored in Glide's
        // memory cache.
        BitmapRequestBuilder<String, Bitmap> bitmapRequest = request.asBitmap().skipMemoryCache(true);

        if (Bitmap.Config.ARGB_8888 == options.getBitmapConfig()) {
            bitmapRequest.format(DecodeFormat.PREFER_ARGB_8888);
        }

        BitmapImageViewTarget target = new BitmapImageViewTarget(imageView) {

            @Override
            protected void setResource(Bitmap resource) {
                if (useCircle) {
                    NeoLog.info("GlideImageFetcher", "setResource:" + resource.getWidth() + ";" + resource.getHeight());
                    ImageView view = getView();
                    view.setImageDrawable(new CircleDrawable(resource));
                } else {
                    super.setResource(resource);
                }
            }

            @Override
            public void onLoadStarted(Drawable drawable) {
                if (useCircle) {
                    NeoLog.info("GlideImageFetcher", "onLoadStarted:" + placeholder);
                }
                if (placeholder > 0) {
                    super.onLoadStarted(drawable);
                }
                if (callback !=   null) {
                    callback.onStart2();
                }

            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (useCircle) {
                    NeoLog.info("GlideImageFetcher", "onLoadFailed:" + error);
                }
                if (error > 0) {
                    super.onLoadFailed(e, errorDrawable);
                }
                if (callback !=   null) {
                    callback.onFailure(e);
                }
                // The failure reports actualUrl, the rewritten URL that was actually loaded.
                if (!TextUtils.isEmpty(actualUrl)) {
                    ImageLoader.INSTANCE.changeCdnUrl(actualUrl);
                }

            }

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (useCircle) {
                    NeoLog.info("GlideImageFetcher", "onResourceReady");
                }
                super.onResourceReady(resource, glideAnimation);
                if (callback !=   null) {
                    callback.onResourceReady(resource);
                }

            }

        };
        if (options.getHeight() > 0 && options.getWidth() > 0) {
            bitmapRequest.override(options.getWidth(), options.getHeight());
        }

        if (options.getErrorImage() > 0) {
            bitmapRequest.error(options.getErrorImage());
        }

        if (options.getPlaceholder() > 0) {
            bitmapRequest.placeholder(options.getPlaceholder());
        }

        if (options.isFadeIn()) {
            if (options.getFadeDuration() > 0) {
                bitmapRequest.animate(fadeIn(options.getFadeDuration()));
            } else {
                bitmapRequest.animate(android.R.anim.fade_in);
            }
        }
        bitmapRequest.into(target);

    }

    /**
     * The request stays a drawable request rather than asBitmap, so Glide may deliver an animated
     * GlideDrawable, which the parent target plays; no decode format, transformation or fade is
     * applied.
     */
    private void loadGifInto(final String imageUrl, ImageView imageView, DisplayOptions options, final LoadCallback callback, DrawableTypeRequest<String> request) {
        if (options ==   null) {
            options = ImageOptions.defaultOptions();
        }
        final int placeholder = options.getPlaceholder();
        final int error = options.getErrorImage();

        // Disk caching is fixed at ALL here; the strategy in the options is not read.
        DrawableRequestBuilder<String> tyeRequest = request.diskCacheStrategy(DiskCacheStrategy.ALL);

        GlideDrawableImageViewTarget target = new GlideDrawableImageViewTarget(imageView) {
            @Override
            public void onLoadStarted(Drawable placeholderDrawable) {
                super.onLoadStarted(placeholderDrawable);
                if (placeholder > 0) {
                    super.onLoadStarted(placeholderDrawable);
                }
                if (callback !=   null) {
                    callback.onStart2();
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                if (error > 0) {
                    super.onLoadFailed(e, errorDrawable);
                }
                if (callback !=   null) {
                    callback.onFailure(e);
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    ImageLoader.INSTANCE.changeCdnUrl(imageUrl);
                }

            }

            // super runs before the callback so the view already shows the drawable when the
            // callback fires.
            @Override
            public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                super.onResourceReady(resource, glideAnimation);
                if (callback !=   null) {
                    callback.onResourceReady(resource);
                }

            }
        };
        if (options.getHeight() > 0 && options.getWidth() > 0) {
            tyeRequest.override(options.getWidth(), options.getHeight());
        }

        if (options.getErrorImage() > 0) {
            tyeRequest.error(options.getErrorImage());
        }

        if (options.getPlaceholder() > 0) {
            tyeRequest.placeholder(options.getPlaceholder());
        }

        tyeRequest.into(target);

    }

    @Override
    public void clearMemory(Context context) {
        // Drops the images Glide holds in memory; files in the disk cache stay.
        Glide.get(context).clearMemory();
    }

    @Override
    public Bitmap loadBitmapSync(Context context, String imageUrl, int width, int height) {
        // Both sizes must be positive, otherwise the assertion throws before any request is made.
        Assert.assertTrue(width > 0);
        Assert.assertTrue(height > 0);
        // Unlike displayUrl, the URL here is not passed through getActualUrl.
        DrawableTypeRequest<String> request = Glide.with(context).load(imageUrl);

        File imageFile;
        FutureTarget<File> future;
        try {
            // downloadOnly fetches the source file into Glide's disk cache and returns a future;
            // get() blocks until the download ends, so this method must run off the main thread.
            future = request.downloadOnly(width, height);
            if (future !=   null && future.get() !=   null) {
                imageFile = future.get();
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        // The file is decoded with no options, so the bitmap keeps the file's full size whatever
        // width and height were passed.
        return BitmapFactoryInstrumentation.decodeFile(imageFile.getAbsolutePath());

    }

    /** Fades the view in over the given milliseconds. */
    private static ViewPropertyAnimation.Animator fadeIn(final int duration) {
        // Alpha drops to 0 at once and then animates to 1 over duration milliseconds; 500 gives a
        // half-second fade.
        return new ViewPropertyAnimation.Animator() {
            @Override
            public void animate(android.view.View view) {
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(duration);
            }
        };
    }

    /** Empties the disk cache; it blocks, so it must not run on the main thread. */
    @Override
    public void clearDiskCache(Context context) {
        Glide.get(context).clearDiskCache();
    }

    /**
     * Draws the bitmap clipped to a circle that fills the smaller side of the bounds.
     */
    private class CircleDrawable extends Drawable {
        /**
         * Drawing any shape with this paint fills it with the bitmap through the shader.
         */
        protected final Paint paint;
        protected final BitmapShader shader;
        /**
         * Half the smaller side, first of the bitmap and then of the bounds; a 300x200 bitmap
         * gives 100.
         */
        protected float radius;
        /**
         * The whole bitmap rectangle, mapped onto the bounds each time they change.
         */
        protected final RectF sourceRect;
        /**
         * The current bounds moved to start at (0, 0).
         */
        protected final RectF bounds = new RectF();

        public CircleDrawable(Bitmap bitmap) {
            radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            sourceRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
            paint.setFilterBitmap(true);
            paint.setDither(true);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // With 120x80 bounds and a 300x200 bitmap, radius becomes 40 and FILL scales x and y
            // by 0.4 so the bitmap covers the bounds; unequal ratios would stretch it.
            this.bounds.set(0, 0, bounds.width(), bounds.height());
            radius = Math.min(bounds.width(), bounds.height()) / 2;
            Matrix matrix = new Matrix();
            matrix.setRectToRect(sourceRect, this.bounds, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(matrix);
        }

        @Override
        public void draw(Canvas canvas) {
            NeoLog.info("GlideImageFetcher", "displayAvatar setResource draw");
            // Centred at (radius, radius), so with 120x80 bounds the circle covers the left 80x80
            // square.
            canvas.drawCircle(radius, radius, radius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter go to the paint, so fades and tints apply to the drawn
            // circle.
            paint.setAlpha(alpha);
        }

        @Override
        public int getOpacity() {
            // Translucent because everything outside the circle is left transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }
    }

    @Override
    public void preload(Context context, String imageUrl, DisplayOptions options, final LoadCallback callback) {
        // The URL is rewritten by getActualUrl before use, as in displayUrl.
        imageUrl = ImageLoader.INSTANCE.getActualUrl(imageUrl);
        DrawableTypeRequest<String> request = Glide.with(context).load(imageUrl);
        preloadInto(imageUrl, request, options, callback);

    }

    private void preloadInto(final String imageUrl, DrawableTypeRequest<String> request, DisplayOptions options, final LoadCallback callback) {

        if (options ==   null) {
            // Null options become sizedOptions2(0, 0), whose zero size selects the unsized preload
            // below.
            options = ImageOptions.sizedOptions2(0,0);
        }

        BitmapTypeRequest<String> tyeRequest = request.asBitmap();
        BitmapRequestBuilder<String, Bitmap> bitmapRequest;
        // Disk strategy is fixed at ALL; from the options only the bitmap config and size are
        // read.
        bitmapRequest = tyeRequest.diskCacheStrategy(DiskCacheStrategy.ALL);

        if (Bitmap.Config.ARGB_8888 == options.getBitmapConfig()) {
            bitmapRequest.format(DecodeFormat.PREFER_ARGB_8888);
        }

        // Results go straight to the callback; returning true tells Glide the event is handled, so
        // the preload target's own handlers are not run.
        bitmapRequest.listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                if (callback !=   null) {
                    callback.onFailure(e);
                }
                return true;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (callback !=   null) {
                    callback.onResourceReady(resource);
                }
                return true;
            }

        });

        if (callback !=   null) {
            // onStart2 fires synchronously before the request starts, whereas the display paths
            // send it from onLoadStarted.
            callback.onStart2();
        }

        // Positive sizes preload at that size; otherwise preload() uses Glide's original-size
        // target.
        if (options.getWidth() > 0 && options.getHeight() > 0) {
            bitmapRequest.preload(options.getWidth(), options.getHeight());
        } else {
            bitmapRequest.preload();
        }

    }

}
