package com.zendalia.ssp.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 绘图工具.
 */
public class DrawableUtils {

    /**
     * 正常与按下两种颜色的背景.
     */
    public static StateListDrawable createColorStateDrawable(int normalColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return drawable;
    }

    public static Animation createFadeInAnimation() {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        return animation;
    }

    /**
     * rect 向四周扩大 padding 像素, 不超出 view 的范围.
     */
    public static RectF expandRect(View view, RectF rect, int padding) {
        RectF expanded = new RectF(rect.left - padding, rect.top - padding, rect.right + padding, rect.bottom + padding);
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            expanded.left = Math.max(0, expanded.left);
            expanded.top = Math.max(0, expanded.top);
            expanded.right = Math.min(view.getWidth(), expanded.right);
            expanded.bottom = Math.min(view.getHeight(), expanded.bottom);
        }
        return expanded;
    }

    /**
     * 圆角图片.
     */
    public static Bitmap toRoundedBitmap(Bitmap source, int radius) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return output;
    }
}
