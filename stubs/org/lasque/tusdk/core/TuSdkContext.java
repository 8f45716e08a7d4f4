package org.lasque.tusdk.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import org.lasque.tusdk.core.struct.TuSdkSize;

/**
 * Stand-in for TuSDK's resource helper: the SDK finds its layouts, views, strings, colours and
 * art by name in the host app's resources (the context kept by {@link TuSdk#init}). A name the
 * app does not hold gives 0 or null.
 */
public class TuSdkContext {
    public static Context context() {
        return TuSdk.appContext();
    }

    private static int resId(String name, String type) {
        Context c = context();
        return name == null ? 0 : c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    public static int getLayoutResId(String name) {
        return resId(name, "layout");
    }

    public static int getIDResId(String name) {
        return resId(name, "id");
    }

    public static int getDrawableResId(String name) {
        return resId(name, "drawable");
    }

    public static Drawable getDrawable(String name) {
        int id = getDrawableResId(name);
        if (id == 0) return null;
        Drawable drawable = ContextCompat.getDrawable(context(), id);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    public static String getString(String name, Object... args) {
        int id = resId(name, "string");
        if (id == 0) return null;
        return args.length == 0 ? context().getString(id) : context().getString(id, args);
    }

    public static int getColor(String name) {
        int id = resId(name, "color");
        return id == 0 ? 0 : ContextCompat.getColor(context(), id);
    }

    public static int getDimenSize(String name) {
        int id = resId(name, "dimen");
        return id == 0 ? 0 : context().getResources().getDimensionPixelSize(id);
    }

    public static int dip2px(float dip) {
        return (int) (dip * context().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static TuSdkSize getDisplaySize() {
        DisplayMetrics metrics = context().getResources().getDisplayMetrics();
        return TuSdkSize.create(metrics.widthPixels, metrics.heightPixels);
    }
}
