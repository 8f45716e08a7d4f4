package org.lasque.tusdk.core.utils.anim;

import android.view.View;

import org.lasque.tusdk.core.utils.hardware.InterfaceOrientation;

/** Stand-in for TuSDK's view animations. */
public class AnimHelper {
    public static void alphaHidden(View view) {
        if (view == null) return;
        view.animate().alpha(0f).setDuration(200).withEndAction(() -> view.setVisibility(View.GONE));
    }

    public static void alphaShow(View view) {
        if (view == null) return;
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(200);
    }

    public static void rotateAnimation(View view, InterfaceOrientation orientation, long duration) {
        if (view == null || orientation == null) return;
        view.animate().rotation(orientation.getDegree()).setDuration(duration);
    }
}
