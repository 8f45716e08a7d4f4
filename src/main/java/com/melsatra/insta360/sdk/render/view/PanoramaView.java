/*
 * Hosts one render surface filling a FrameLayout and routes renderer, frame rate, render mode,
 * drawing cache and touch calls to it. Each constructor reads layout attributes first and only
 * then creates the surface. The attributes choose between the texture-backed and surface-backed
 * view and supply the initial frame rate and render mode.
 */
package com.melsatra.insta360.sdk.render.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.renderer.SourceRenderer;

public class PanoramaView extends FrameLayout {

    private SourceRenderer renderer;
    private RenderSurface surfaceView;
    private float frameRate;
    private int renderMode;
    private boolean useTextureView;

    public PanoramaView(Context context) {
        super(context);
        // With no attributes, frameRate and renderMode stay 0 and the SurfaceView-based surface is
        // used.
        readAttributes(context, null);
        initSurface(context);
    }

    public PanoramaView(Context context, AttributeSet attributes) {
        super(context, attributes);
        readAttributes(context, attributes);
        initSurface(context);
    }

    public PanoramaView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        readAttributes(context, attributes);
        initSurface(context);
    }

    @TargetApi(21)
    public PanoramaView(Context context, AttributeSet attributes, int defStyle, int defStyleRes) {
        super(context, attributes, defStyle, defStyleRes);
        readAttributes(context, attributes);
        initSurface(context);
    }

    private void readAttributes(Context context, AttributeSet attributes) {
        if (attributes != null) {
            TypedArray attr = context.obtainStyledAttributes(attributes, R.styleable.PanoramaView);
            int count = attr.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attribute = attr.getIndex(i);
                if (attribute == R.styleable.PanoramaView_frameRate) {
                    // Only attributes present in the layout appear in this loop, so the default of
                    // 60 does not apply when frameRate is absent; the field then stays 0.
                    frameRate = attr.getFloat(i, 60);
                } else if (attribute == R.styleable.PanoramaView_renderMode) {
                    renderMode = attr.getInt(i, 0);
                } else if (attribute == R.styleable.PanoramaView_usedTextureView) {
                    useTextureView = attr.getBoolean(i, false);
                }
            }
            // Recycling returns the TypedArray for reuse, so it must not be read afterwards.
            attr.recycle();
        }
    }

    @Override
    public void setDrawingCacheEnabled(boolean enabled) {
        if (surfaceView != null) {
            surfaceView.setDrawingCacheEnabled(enabled);
        }
    }

    @Override
    public Bitmap getDrawingCache() {
        return surfaceView != null ? surfaceView.getDrawingCache() : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (renderer != null) {
            renderer.onTouchEvent(event);
        }
        // Always reports the event as handled, with or without a renderer, so this view keeps
        // receiving the rest of the gesture.
        return true;
    }

    private void initSurface(Context context) {
        surfaceView = useTextureView ? new PanoramaTextureView(context) : new PanoramaSurfaceView(context);
        ((View) surfaceView).setBackgroundColor(0);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView((View) surfaceView, lp);
        // These must follow surface creation, since they call into surfaceView.
        setFrameRate(frameRate);
        setRenderMode(renderMode);
    }

    public SourceRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(SourceRenderer renderer) {
        this.renderer = renderer;
        // May throw IllegalStateException, as RenderSurface declares.
        setSurfaceRenderer(renderer);
    }

    public void setFrameRate(double frameRate) {
        surfaceView.setFrameRate(frameRate);
    }

    public void setRenderMode(int renderMode) {
        surfaceView.setRenderMode(renderMode);
    }

    private void setSurfaceRenderer(SourceRenderer renderer) {
        surfaceView.setSurfaceRenderer(renderer);
    }
}
