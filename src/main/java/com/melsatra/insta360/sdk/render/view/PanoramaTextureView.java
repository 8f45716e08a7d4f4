/*
 * TextureView counterpart of PanoramaSurfaceView, likewise keeping its EGL context across pause.
 */
package com.melsatra.insta360.sdk.render.view;

import android.content.Context;

import org.rajawali3d.view.TextureView;

class PanoramaTextureView extends TextureView implements RenderSurface {

    public PanoramaTextureView(Context context) {
        super(context);
        setPreserveEGLContextOnPause(true);
    }
}
