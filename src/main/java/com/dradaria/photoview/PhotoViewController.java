package com.dradaria.photoview;

/**
 * What a photo preview screen is told by its photo views.
 */
public class PhotoViewController {

    /**
     * Told when the user leaves the preview from a photo.
     */
    public interface OnExitListener {
        void onExit();
    }
}
