package com.dradaria.photoview.listener;

import android.view.View;

/**
 * Told when the user taps a {@link com.dradaria.photoview.PhotoView}, with the tap's position in
 * the view.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
