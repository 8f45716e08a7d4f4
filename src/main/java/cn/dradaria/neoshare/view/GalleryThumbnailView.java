/*
 * A PhotoView that still runs its own touch handling but drops IllegalArgumentException from it
 * and never consumes the event.
 */
package cn.dradaria.neoshare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dradaria.photoview.PhotoView;

public class GalleryThumbnailView extends PhotoView {

    public GalleryThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // touch errors from the underlying view are ignored
        }
        // Returning false reports the event as unhandled, so dispatch passes it on to the parent.
        return false;
    }
}
