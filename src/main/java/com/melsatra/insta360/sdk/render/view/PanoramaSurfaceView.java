/*
 * A Rajawali SurfaceView usable as a RenderSurface, whose interface methods are met by inherited
 * ones.
 */
package com.melsatra.insta360.sdk.render.view;

import android.content.Context;
import android.util.AttributeSet;

import org.rajawali3d.view.SurfaceView;

class PanoramaSurfaceView extends SurfaceView implements RenderSurface {


    public PanoramaSurfaceView(Context context) {
        super(context);
        // Keeps the EGL context across pause so GL resources need not be recreated on resume; both
        // constructors set it.
        setPreserveEGLContextOnPause(true);
    }

    public PanoramaSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPreserveEGLContextOnPause(true);
    }
}
