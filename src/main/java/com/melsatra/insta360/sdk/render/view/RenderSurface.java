/*
 * Lists the surface calls PanoramaView makes, so it can treat the SurfaceView and TextureView
 * variants alike.
 */
package com.melsatra.insta360.sdk.render.view;

import android.graphics.Bitmap;

public interface RenderSurface {

    void setSurfaceRenderer(org.rajawali3d.renderer.ISurfaceRenderer renderer) throws IllegalStateException;

    void setFrameRate(double value);

    void setRenderMode(int value);

    void setDrawingCacheEnabled(boolean enabled);

    Bitmap getDrawingCache();
}
