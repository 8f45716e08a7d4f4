/*
 * Replaces an ImageView's bitmap with a fade. imageAlpha animates from 255 to 0 over 500 ms, the
 * repeat callback swaps in the new bitmap at full transparency, and REVERSE mode fades it back to
 * 255, about 1000 ms in all. A null view or bitmap does nothing.
 */
package cn.dradaria.neoshare.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageFlashUtils {
    public static void flash(ImageView view, Bitmap bitmap) {
        if (view == null || bitmap == null) {
            return;
        }
        ObjectAnimator alpha = ObjectAnimator.ofInt(view, "imageAlpha", 255, 0);
        alpha.setDuration(500);
        alpha.setRepeatCount(1);
        alpha.setRepeatMode(ObjectAnimator.REVERSE);

        alpha.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                view.setImageBitmap(bitmap);
            }
        });

        alpha.start();
    }
}
